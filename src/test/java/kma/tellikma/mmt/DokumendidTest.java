/*
 * Drives the documents tab through Robolectric after logging in and loading data from the stub
 * server held in TelemaAppTest's telema field, then checks both the database and what the stub
 * received. The helpers tellimus and dokument write a one-row document for client TK001 straight
 * into the TellikmaDB singleton and mark it ready to send, so each test starts from a known list.
 * The fragment reads that database, so it is refreshed with uuenda after direct writes before its
 * list shows them. rida and kopeerimisDialoog turn a list position into context-menu info or an
 * open copy dialog. Results that are not in place right after a click are polled with oota.
 */
package kma.tellikma.mmt;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import kma.tellikma.DokumendidFragment;
import kma.tellikma.HomeActivity;
import kma.tellikma.MainFragment;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.controls.KliendiValik;
import kma.tellikma.data.Crm;
import kma.tellikma.data.DokumendiRida;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.tellimused.DokumendiSisuFragment;
import kma.tellikma.tellimused.DokumentFragment;

public class DokumendidTest extends TelemaAppTest {

	/**
	 * An order built by dokument; its single row is worth 3 × 1.5 = 4.5, which the report test
	 * relies on.
	 */
	private Dokument tellimus(TellikmaDB db) {
		return dokument(db, Dokument.TELLIMUS);
	}

	/**
	 * The header is saved before the row because the row needs dok.ID as its dokID. Callers that
	 * change a field and save again start from the reloaded copy returned here, so the state set
	 * below is kept.
	 */
	private Dokument dokument(TellikmaDB db, int liik) {
		Dokument dok = new Dokument(db.getKlient("TK001"), liik);
		dok.aeg = System.currentTimeMillis();
		db.salvestaDokument(dok);
		DokumendiRida rida = new DokumendiRida();
		rida.dokID = dok.ID;
		rida.kaubakood = "TP100";
		rida.kogus = 3;
		rida.hind = 1.5;
		db.salvestaDokumendiRida(rida);
		// a row saved puts the document on hold; finished, it is to be sent
		dok = db.getDokument(dok.ID);
		dok.olek = Dokument.OLEK_SAATMATA;
		db.salvestaDokument(dok);
		return dok;
	}

	@Test
	public void saadaKõikViibTellimuseTelemasse() {
		HomeActivity home = laeTelemaAndmed(käivitaTelema("mari", "mari123"));
		// TellikmaDB is fetched as the application's singleton, so rows inserted here are the ones
		// the fragment reads.
		TellikmaDB db = TellikmaDB.getInstance(RuntimeEnvironment.getApplication());
		Dokument dok = tellimus(db);
		DokumendidFragment f = tab(home, DokumendidFragment.class);
		// uuenda is needed because the order was written to the database behind the fragment's
		// back.
		f.uuenda();
		f.getView().findViewById(R.id.buttonSaadaTellimused).performClick();
		jah();
		// Both conditions must hold together: an order payload at the stub and the document in
		// OLEK_SAADETUD. The XML must then carry the TK001 client code and the TP100 product code
		// written by tellimus.
		oota(() -> !telema.received("order").isEmpty() && db.getDokument(dok.ID).olek == Dokument.OLEK_SAADETUD);
		String xml = telema.received("order").get(0);
		assertTrue(xml.contains("<PartyCode>TK001</PartyCode>"));
		assertTrue(xml.contains("<SellerItemCode>TP100</SellerItemCode>"));
		// stock is reloaded after the send; the server keeps the order: the client's history (card, Parhis) holds it
		oota(() -> telema.requests().stream().anyMatch(r -> r.contains("data=invrpt")));
		menüü(kliendikaart(home, "TK001"), R.id.menuParhis);
		oota(() -> db.getParhisDokumendid("TK001").size() == 2);
	}

	@Test
	public void serveriVeateadePäiseltJätabDokumendiSaatmata() {
		HomeActivity home = laeTelemaAndmed(käivitaTelema("mari", "mari123"));
		TellikmaDB db = TellikmaDB.getInstance(RuntimeEnvironment.getApplication());
		Dokument dok = tellimus(db);
		// setViga makes the stub answer the order action with FILE_INVALID. The test waits for the
		// request to reach the stub and for the document to reach state 3. The stub's received
		// list must stay empty.
		telema.setViga("order", "FILE_INVALID");
		DokumendidFragment f = tab(home, DokumendidFragment.class);
		f.getView().findViewById(R.id.buttonSaadaTellimused).performClick();
		jah();
		oota(() -> telema.requests().stream().anyMatch(r -> r.contains("action=order")));
		oota(() -> db.getDokument(dok.ID).olek == 3);
		assertTrue(telema.received("order").isEmpty());
	}

	/** Context menu: an invoice on hold is released (it gets the next invoice number), then sent alone. */
	@Test
	public void kontekstimenüüVabastabArveJaSaadabSelle() {
		HomeActivity home = laeTelemaAndmed(käivitaTelema("mari", "mari123"));
		TellikmaDB db = TellikmaDB.getInstance(RuntimeEnvironment.getApplication());
		// Built by hand rather than through dokument, so the state is left as the row save sets
		// it, which the method's doc calls on hold.
		Dokument arve = new Dokument(db.getKlient("TK001"), Dokument.ARVE);
		arve.aeg = System.currentTimeMillis();
		db.salvestaDokument(arve);
		DokumendiRida rida = new DokumendiRida();
		rida.dokID = arve.ID;
		rida.kaubakood = "TP200";
		rida.kogus = 5;
		rida.hind = 2.2;
		db.salvestaDokumendiRida(rida);
		DokumendidFragment f = tab(home, DokumendidFragment.class);
		f.uuenda();
		ListView list = f.getView().findViewById(R.id.listViewTellimused);
		// Exactly one entry confirms that the invoice is the only document in the list.
		oota(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// A row view is built from the adapter so the menu info carries a target view for position
		// 0.
		android.view.View rea = list.getAdapter().getView(0, null, list);
		// Releasing moves the invoice to OLEK_SAATMATA and fills dokNr, which the sent payload
		// must later carry.
		kontekstiMenüü(f, list, new AdapterView.AdapterContextMenuInfo(rea, 0, 0), R.id.menuItemOotel);
		assertEquals(Dokument.OLEK_SAATMATA, db.getDokument(arve.ID).olek);
		assertFalse(db.getDokument(arve.ID).dokNr.isEmpty());
		kontekstiMenüü(f, list, new AdapterView.AdapterContextMenuInfo(rea, 0, 0), R.id.menuItemSaadaDokument);
		jah();
		oota(() -> !telema.received("invoice").isEmpty());
		// The number is read again from the database, because the arve object predates the
		// release.
		assertTrue(telema.received("invoice").get(0).contains("<DocumentNum>" + db.getDokument(arve.ID).dokNr + "</DocumentNum>"));
	}

	/**
	 * Waits until the adapter holds more than n entries, then builds menu info for position n with
	 * id 0. The row view is freshly inflated and not attached to the list.
	 */
	private static AdapterView.AdapterContextMenuInfo rida(DokumendidFragment f, int n) {
		ListView list = f.getView().findViewById(R.id.listViewTellimused);
		oota(() -> list.getAdapter() != null && list.getAdapter().getCount() > n);
		return new AdapterView.AdapterContextMenuInfo(list.getAdapter().getView(n, null, list), n, 0);
	}

	/** The sales report: sums of the rows of today's, this week's and this month's documents. */
	@Test
	public void aruanneNäitabMüügiSummasid() {
		HomeActivity home = laeTelemaAndmed(käivitaTelema("mari", "mari123"));
		TellikmaDB db = TellikmaDB.getInstance(RuntimeEnvironment.getApplication());
		// Two orders of 4.5 each; the second is moved 40 days back, outside any day, week or
		// month, so each sum shows 4.5 rather than 9.
		tellimus(db);
		Dokument vana = tellimus(db);
		// The 40L keeps the product in long arithmetic; in int, 40 × 86,400,000 = 3,456,000,000
		// would overflow.
		vana.aeg = System.currentTimeMillis() - 40L * 24 * 3600 * 1000;
		db.salvestaDokument(vana);
		tab(home, DokumendidFragment.class).getView().findViewById(R.id.buttonAruanne).performClick();
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		// Expected text goes through Seaded.numberViewFormat, so it matches the app's own number
		// formatting.
		for (int id : new int[] {R.id.textPäevaSumma, R.id.textNädalaSumma, R.id.textKuuSumma})
			assertEquals(Seaded.numberViewFormat.format(4.5), ((TextView) d.findViewById(id)).getText().toString());
	}

	/** Context menu of an invoice: print (BlueTxt service) and share (the print text as a file and in the body). */
	@Test
	public void arvePrinditakseJaJagatakse() throws Exception {
		HomeActivity home = laeTelemaAndmed(käivitaTelema("mari", "mari123"));
		TellikmaDB db = TellikmaDB.getInstance(RuntimeEnvironment.getApplication());
		// dokument leaves it in OLEK_SAATMATA; the dokNr A-77 is then searched for in the
		// printout.
		Dokument arve = dokument(db, Dokument.ARVE);
		arve.dokNr = "A-77";
		db.salvestaDokument(arve);
		DokumendidFragment f = tab(home, DokumendidFragment.class);
		f.uuenda();
		ListView list = f.getView().findViewById(R.id.listViewTellimused);
		kontekstiMenüü(f, list, rida(f, 0), R.id.menuItemPrint);
		// Printing starts a service whose "text" extra must hold the invoice number, the code and
		// the shop name from the loaded data.
		Intent prindi = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.mymobilegear.bluetxt.intent.action.ACTION_PRINT_TEXT", prindi.getAction());
		String tekst = prindi.getStringExtra("text");
		assertTrue(tekst, tekst.contains("A-77") && tekst.contains("4740000001001") && tekst.contains("Telema Pood OÜ"));
		// A second service start with the stop action must follow the print.
		assertEquals("com.mymobilegear.bluetxt.intent.action.ACTION_STOP", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

		kontekstiMenüü(f, list, rida(f, 0), R.id.menuItemJaga);
		Intent jaga;
		// Skips activities started earlier until the ACTION_SEND one. If none is left,
		// getNextStartedActivity gives null and the loop throws.
		do jaga = shadowOf(home).getNextStartedActivity(); while (!Intent.ACTION_SEND.equals(jaga.getAction()));
		assertEquals("text/html", jaga.getType());
		java.io.File fail = new java.io.File(((android.net.Uri) jaga.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The shared file must hold exactly the print text in Windows-1252. Any other charset
		// would mangle characters such as Ü.
		assertEquals(tekst, new String(java.nio.file.Files.readAllBytes(fail.toPath()), "Windows-1252"));
		assertTrue(jaga.getStringExtra(Intent.EXTRA_TEXT).contains("A-77"));
		// Printing also sets kasPrinditud in the database.
		assertTrue(db.getDokument(arve.ID).kasPrinditud);
	}

	/** The copy dialog of a context menu's "use as base", laid out, once its client list has come. */
	private static KliendiValik kopeerimisDialoog(DokumendidFragment f, int n) {
		kontekstiMenüü(f, f.getView().findViewById(R.id.listViewTellimused), rida(f, n), R.id.menuItemKasutaUueAlusena);
		DialogFragment dlg = (DialogFragment) f.getChildFragmentManager().findFragmentByTag("dokumendi_kopeerimis_dialog");
		View aken = dlg.getDialog().getWindow().getDecorView();
		// Measuring and laying out the decor view at 1080 × 4000 gives the client picker a size,
		// so its list can produce rows under the test.
		aken.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		aken.layout(0, 0, 1080, 4000);
		return dlg.getView().findViewById(R.id.viewKliendiValik);
	}

	/**
	 * Context menu: a document used as the base of a new one (the copy dialog), then the copy deleted. With visits
	 * mandatory the dialog offers only clients with an open visit.
	 */
	@Test
	public void kontekstimenüüKopeeribJaKustutab() {
		HomeActivity home = laeTelemaAndmed(käivitaTelema("mari", "mari123"));
		TellikmaDB db = TellikmaDB.getInstance(RuntimeEnvironment.getApplication());
		Dokument dok = tellimus(db);
		DokumendidFragment f = tab(home, DokumendidFragment.class);
		f.uuenda();
		KliendiValik valik = kopeerimisDialoog(f, 0);
		// With no open visit yet, the picker ends with no client chosen, and the dialog is
		// cancelled.
		ootaTaustatööd();
		assertNull(valik.getValitudKlient());
		valik.getRootView().findViewById(R.id.buttonKatkesta).performClick();

		// A visit for TK001 is saved. The next dialog preselects that client, and the copy must
		// take the visit's ID as its crm.
		Crm visiit = new Crm();
		visiit.kliendikood = "TK001";
		visiit.liik = 1;
		visiit.algus = System.currentTimeMillis();
		db.salvestaCrm(visiit);
		KliendiValik valik2 = kopeerimisDialoog(f, 0);
		oota(() -> valik2.getValitudKlient() != null);
		assertEquals("TK001", valik2.getValitudKlient().kood);
		// With radioKogused picked, the copy's row must keep kogus 3 from the source.
		valik2.getRootView().findViewById(R.id.radioKogused).performClick();
		valik2.getRootView().findViewById(R.id.buttonOK).performClick();
		oota(() -> praegune(home) instanceof DokumentFragment);
		// The copy is the only document whose ID differs from the source.
		Dokument uus = db.getDokumendid().stream().filter(d -> d.ID != dok.ID).findFirst().get();
		assertEquals(visiit.ID, uus.crm);
		assertEquals(3, db.getDokumendiRead(uus.ID).get(0).kogus, 0);

		home.screenNavigator.navigateBack();
		oota(() -> praegune(home) instanceof MainFragment);
		f.uuenda();
		ListView list = f.getView().findViewById(R.id.listViewTellimused);
		// The order of the two documents is not assumed; the copy's position is found from the
		// adapter's first item.
		int n = ((Dokument) list.getAdapter().getItem(0)).ID == uus.ID ? 0 : 1;
		kontekstiMenüü(f, list, rida(f, n), R.id.menuItemKustutaDokument);
		jah();
		assertNull(db.getDokument(uus.ID));
		// Only the copy is deleted; the source remains.
		assertNotNull(db.getDokument(dok.ID));
	}

	/**
	 * Rules of the context menu: print and share are for invoices only (not for an order, nor for an invoice on hold);
	 * with the day-start warning on and the day not started, "use as base" only warns.
	 */
	@Test
	public void kontekstimenüüReeglid() {
		HomeActivity home = laeTelemaAndmed(käivitaTelema("mari", "mari123"));
		TellikmaDB db = TellikmaDB.getInstance(RuntimeEnvironment.getApplication());
		tellimus(db);
		Dokument ootel = dokument(db, Dokument.ARVE);
		ootel.olek = Dokument.OLEK_OOTEL;
		db.salvestaDokument(ootel);
		DokumendidFragment f = tab(home, DokumendidFragment.class);
		f.uuenda();
		for (int n = 0; n < 2; n++) {
			// The fragment builds its menu into a PopupMenu's Menu through a dynamic proxy. Calls
			// declared on ContextMenu itself return the proxy, and every Menu call goes to the
			// real menu, so item visibility can be read afterwards. Rows 0 and 1 are the order and
			// the held invoice.
			android.view.Menu menu = new android.widget.PopupMenu(f.getContext(), f.getView()).getMenu();
			f.onCreateContextMenu((android.view.ContextMenu) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{android.view.ContextMenu.class},
					(p, m, a) -> m.getDeclaringClass() == android.view.ContextMenu.class ? p : m.invoke(menu, a)), f.getView(), rida(f, n));
			assertFalse(menu.findItem(R.id.menuItemPrint).isVisible());
			assertFalse(menu.findItem(R.id.menuItemJaga).isVisible());
		}

		// With the day-start warning on and päevAlustatud 0, "use as base" shows
		// teade_päevAlustamata and adds no copy dialog.
		Seaded.kasutaja.päevaAlustamiseHoiatus = true;
		Seaded.kasutaja.päevAlustatud = 0;
		kontekstiMenüü(f, f.getView().findViewById(R.id.listViewTellimused), rida(f, 0), R.id.menuItemKasutaUueAlusena);
		TextView teade = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals(home.getString(R.string.teade_päevAlustamata), teade.getText().toString());
		assertNull(f.getChildFragmentManager().findFragmentByTag("dokumendi_kopeerimis_dialog"));
	}

	/** Context menu, edit: the header opens the order's screen, the contents its rows' screen. */
	@Test
	public void kontekstimenüüMuudabPäistJaSisu() {
		HomeActivity home = laeTelemaAndmed(käivitaTelema("mari", "mari123"));
		Dokument dok = tellimus(TellikmaDB.getInstance(RuntimeEnvironment.getApplication()));
		DokumendidFragment f = tab(home, DokumendidFragment.class);
		f.uuenda();
		ListView list = f.getView().findViewById(R.id.listViewTellimused);
		kontekstiMenüü(f, list, rida(f, 0), R.id.menuItemMuudaDokPealdist);
		oota(() -> praegune(home) instanceof DokumentFragment && praegune(home).getView() != null);
		// The header screen must receive the document's ID in its "tellimus" argument.
		assertEquals(dok.ID, praegune(home).getArguments().getLong("tellimus"));
		home.screenNavigator.navigateBack();
		oota(() -> praegune(home) instanceof MainFragment);
		kontekstiMenüü(f, list, rida(f, 0), R.id.menuItemMuudaDokSisu);
		oota(() -> praegune(home) instanceof DokumendiSisuFragment && praegune(home).getView() != null);
		ListView read = praegune(home).getView().findViewById(R.id.listViewTellimuseRead);
		// The rows screen fills its list later, so it is polled until some row's texts contain
		// TP100.
		oota(() -> java.util.stream.IntStream.range(0, read.getAdapter().getCount()).anyMatch(i -> tekstid(read.getAdapter().getView(i, null, read)).contains("TP100")));
	}
}
