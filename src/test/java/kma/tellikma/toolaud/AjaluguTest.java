/*
 * Exercises the visit history tab (AjaluguFragment), whose list has one entry per visit with that
 * visit's documents and photos inside. Each test makes visits with ToolaudAppTest's visiit, or by
 * saving Crm, Dokument, answer and Pilt records itself. It then opens the tab and narrows it with
 * a filter radio button before acting on a row. Actions go through the rows' menus and
 * confirmation dialogs. Results are read from the local database, from the server's received
 * requests by op, or from which fragment is current. The day-start warning setting decides whether
 * sending and copying may go ahead at all.
 */
package kma.tellikma.toolaud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.fragment.app.DialogFragment;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import kma.tellikma.AjaluguFragment;
import kma.tellikma.HomeActivity;
import kma.tellikma.PiltFragment;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.controls.KliendiValik;
import kma.tellikma.data.Crm;
import kma.tellikma.data.DokumendiRida;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.Klient;
import kma.tellikma.data.Pilt;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.kliendid.KlientFragment;
import kma.tellikma.tellimused.DokumentFragment;

public class AjaluguTest extends ToolaudAppTest {

	private static RecyclerView list(AjaluguFragment a) {
		return a.getView().findViewById(R.id.listAjalugu);
	}

	/** Clicks a filter radio button and waits for the list to hold n visits. */
	private static void filter(AjaluguFragment a, int id, int n) {
		a.getView().findViewById(id).performClick();
		oota(() -> list(a).getAdapter().getItemCount() == n);
	}

	/**
	 * Waits until at least i + 1 rows are laid out, since getChildAt returns only attached row
	 * views.
	 */
	private static View rida(AjaluguFragment a, int i) {
		oota(() -> list(a).getChildCount() > i);
		return list(a).getChildAt(i);
	}

	@Test
	public void filtridKõikPooleliSaatmataJaKuupäev() {
		HomeActivity home = logiSisse("mari", "mari123");
		long nüüd = System.currentTimeMillis();
		// Three visits: a closed one two hours back, an open one ten minutes back and a closed one
		// three days back. The open one is the only visit the open filter lists.
		visiit(nüüd - 7200000, true, 1, 10);
		visiit(nüüd - 600000, false, 1, 10);
		visiit(nüüd - 3 * 86400000L, true, 1, 10);
		AjaluguFragment a = tab(home, AjaluguFragment.class);
		filter(a, R.id.radioKõik, 3);
		// The send button is hidden under the all filter and shown under the unsent one.
		assertEquals(View.GONE, a.getView().findViewById(R.id.buttonSaada).getVisibility());
		filter(a, R.id.radioPooleli, 1);
		filter(a, R.id.radioSaatmata, 3); // the open visit too: its order is unsent
		assertEquals(View.VISIBLE, a.getView().findViewById(R.id.buttonSaada).getVisibility());
		filter(a, R.id.radioKõik, 3);
		// date: three days ago
		leia(a.getView().findViewById(R.id.kuupäevaValik), android.widget.Button.class, new int[] {0}).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(nüüd - 3 * 86400000L);
		d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		oota(() -> list(a).getAdapter().getItemCount() == 1);
	}

	@Test
	public void saadaKõikSaatmataPäevaAlustamiseKontrolliga() {
		HomeActivity home = logiSisse("mari", "mari123");
		laeAndmed(home);
		Crm crm = visiit(System.currentTimeMillis() - 7200000, true, 6, 10);
		AjaluguFragment a = tab(home, AjaluguFragment.class);
		filter(a, R.id.radioSaatmata, 1);
		// With the day-start warning on, pressing send shows a message instead, and no op 12
		// request leaves.
		Seaded.kasutaja.päevaAlustamiseHoiatus = true;
		a.getView().findViewById(R.id.buttonSaada).performClick();
		assertEquals(home.getString(R.string.teade_päevAlustamata), teade());
		ShadowDialog.getLatestDialog().dismiss();
		assertTrue(server.received(12).isEmpty());

		Seaded.kasutaja.päevaAlustamiseHoiatus = false;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		a.getView().findViewById(R.id.buttonSaada).performClick();
		jah();
		// One confirmed send carries both the visit as op 12 and its order as op 5, with its
		// single row. Once the visit is sent, the unsent list is empty.
		oota(() -> server.received(12).size() == 1 && server.received(5).size() == 1);
		Map<String, Object> tellimus = (Map<String, Object>) server.received(5).get(0).get("andmed");
		assertEquals(1, ((List<?>) tellimus.get("read")).size());
		oota(() -> TellikmaDB.getInstance(home).getCrm(crm.ID).olek == Crm.OLEK_SAADETUD);
		oota(() -> list(a).getAdapter().getItemCount() == 0);
	}

	@Test
	public void visiidiKustutamine() {
		HomeActivity home = logiSisse("mari", "mari123");
		Crm crm = visiit(System.currentTimeMillis() - 7200000, true, 1, 10);
		AjaluguFragment a = tab(home, AjaluguFragment.class);
		filter(a, R.id.radioKõik, 1);
		// The row's menu button opens a menu, and its delete entry is chosen by text and
		// confirmed. This removes the visit from the database.
		rida(a, 0).findViewById(R.id.buttonVisiidiMenüü).performClick();
		valiMenüüst(home.getString(R.string.kustuta));
		jah();
		assertNull(TellikmaDB.getInstance(home).getCrm(crm.ID));
		oota(() -> list(a).getAdapter().getItemCount() == 0);
	}

	@Test
	public void pooleliVisiidiLõpetamineJaSaatmine() {
		HomeActivity home = logiSisse("mari", "mari123");
		laeAndmed(home);
		Crm crm = visiit(System.currentTimeMillis() - 600000, false, 2, 10);
		AjaluguFragment a = tab(home, AjaluguFragment.class);
		filter(a, R.id.radioPooleli, 1);
		rida(a, 0).findViewById(R.id.buttonVisiidiMenüü).performClick();
		// Finishing an open visit sets its end time lõpp, sends it and marks it sent, so the open
		// filter then lists nothing.
		valiMenüüst(home.getString(R.string.lõpeta));
		jah();
		oota(() -> server.received(12).size() == 1);
		assertTrue(server.received(5).isEmpty());     // one visit sends its surveys only, not its order
		assertEquals("K001", ((Map<String, Object>) server.received(12).get(0).get("andmed")).get("klient"));
		oota(() -> TellikmaDB.getInstance(home).getCrm(crm.ID).olek == Crm.OLEK_SAADETUD);
		assertTrue(TellikmaDB.getInstance(home).getCrm(crm.ID).lõpp > 0);
		oota(() -> list(a).getAdapter().getItemCount() == 0);
	}

	@Test
	public void visiidiKliendiJaDokumendiAvamine() {
		HomeActivity home = logiSisse("mari", "mari123");
		laeAndmed(home);
		visiit(System.currentTimeMillis() - 7200000, true, 1, 10);
		AjaluguFragment a = tab(home, AjaluguFragment.class);
		filter(a, R.id.radioKõik, 1);
		// Tapping the visit row opens the client. Back returns to MainFragment, where the row's
		// document list gives the document.
		rida(a, 0).performClick();
		oota(() -> praegune(home) instanceof KlientFragment);
		home.screenNavigator.navigateBack();
		oota(() -> praegune(home) instanceof kma.tellikma.MainFragment);
		RecyclerView dokumendid = rida(a, 0).findViewById(R.id.listAjalooDokumendid);
		oota(() -> dokumendid.getChildCount() == 1);
		dokumendid.getChildAt(0).performClick();
		oota(() -> praegune(home) instanceof DokumentFragment);
	}

	@Test
	public void küsitluseDokumentAvabKüsitluseVastustega() {
		HomeActivity home = logiSisse("mari", "mari123");
		laeAndmed(home);
		TellikmaDB db = TellikmaDB.getInstance(home);
		// Builds by hand a finished visit to K002 with one document of liik 7 for gallup 102 and
		// the answer Halb to question 1021.
		Crm crm = new Crm();
		crm.kliendikood = "K002";
		crm.kliendiNimi = "Männi Pood";
		crm.algus = System.currentTimeMillis() - 7200000;
		crm.lõpp = crm.algus + 600000;
		db.salvestaCrm(crm);
		Dokument dok = new Dokument();
		dok.liik = 7;
		dok.gallupID = 102;
		dok.crm = crm.ID;
		dok.kliendikood = "K002";
		dok.aeg = crm.algus + 60000;
		db.salvestaDokument(dok);
		kma.tellikma.data.GallupiVastus v = new kma.tellikma.data.GallupiVastus();
		v.dokID = dok.ID;
		v.gallupID = 102;
		v.küsimuseID = 1021;
		v.vastusedFromString("Halb");
		db.salvestaKüsimuseVastus(v);
		AjaluguFragment a = tab(home, AjaluguFragment.class);
		filter(a, R.id.radioKõik, 1);
		RecyclerView dokumendid = rida(a, 0).findViewById(R.id.listAjalooDokumendid);
		oota(() -> dokumendid.getChildCount() == 1);
		dokumendid.getChildAt(0).performClick();
		oota(() -> praegune(home) instanceof kma.tellikma.kusitlused.GallupFragment && praegune(home).getView() != null);
		View g = praegune(home).getView();
		// The survey's name comes from the loaded data for gallup 102, and the question's spinner
		// starts on the stored answer.
		assertEquals("Kliendi rahulolu", ((android.widget.TextView) g.findViewById(R.id.textNimetus)).getText().toString());
		assertEquals("Halb", "" + leia(g.findViewById(R.id.viewKüsimused), android.widget.Spinner.class, new int[] {0}).getSelectedItem());
	}

	@Test
	public void dokumendiMenüüOotelSaadaJaKustuta() {
		HomeActivity home = logiSisse("mari", "mari123");
		laeAndmed(home);
		long nüüd = System.currentTimeMillis();
		Crm crm = visiit(nüüd - 7200000, true, 6, 10);
		visiit(nüüd - 3600000, true, 6, 10);
		TellikmaDB db = TellikmaDB.getInstance(home);
		AjaluguFragment a = tab(home, AjaluguFragment.class);
		filter(a, R.id.radioKõik, 2);
		// newest first: row 1 is the first visit
		RecyclerView dokumendid = rida(a, 1).findViewById(R.id.listAjalooDokumendid);
		oota(() -> dokumendid.getChildCount() == 1);
		// The older visit's only document, whose state the menu changes next.
		long dokID = db.getDokumendid(crm.ID).get(0).ID;

		dokumendid.getChildAt(0).findViewById(R.id.buttonDokumendiMenüü).performClick();
		valiMenüüst(R.id.menuItemSaadaDokument);
		jah();
		// Sending from the document menu makes an op 5 request and sets the document's olek to 2.
		oota(() -> server.received(5).size() == 1 && db.getDokument(dokID).olek == 2);

		// The second visit is taken to be the one saved right after the first, with the next ID.
		long teineID = db.getDokumendid(crm.ID + 1).get(0).ID;
		RecyclerView teised = rida(a, 0).findViewById(R.id.listAjalooDokumendid);
		oota(() -> teised.getChildCount() == 1);
		teised.getChildAt(0).findViewById(R.id.buttonDokumendiMenüü).performClick();
		valiMenüüst(R.id.menuItemOotel);
		// Putting it on hold gives olek 1.
		oota(() -> db.getDokument(teineID).olek == 1);
		// The list is looked up again for the next menu, since the row's views may be rebound
		// after the change.
		RecyclerView teised2 = rida(a, 0).findViewById(R.id.listAjalooDokumendid);
		oota(() -> teised2.getChildCount() == 1);
		teised2.getChildAt(0).findViewById(R.id.buttonDokumendiMenüü).performClick();
		valiMenüüst(R.id.menuItemKustutaDokument);
		jah();
		oota(() -> db.getDokument(teineID) == null);
	}

	/**
	 * Waits for the row's single document and opens that document's menu.
	 */
	private static void dokumendiMenüü(AjaluguFragment a, int i) {
		RecyclerView dokumendid = rida(a, i).findViewById(R.id.listAjalooDokumendid);
		oota(() -> dokumendid.getChildCount() == 1);
		dokumendid.getChildAt(0).findViewById(R.id.buttonDokumendiMenüü).performClick();
	}

	@Test
	public void dokumendiKoopiaTeiseleKliendileAvatakse() {
		HomeActivity home = logiSisse("mari", "mari123");
		laeAndmed(home);
		Crm crm = visiit(System.currentTimeMillis() - 7200000, true, 3, 10);
		TellikmaDB db = TellikmaDB.getInstance(home);
		AjaluguFragment a = tab(home, AjaluguFragment.class);
		filter(a, R.id.radioKõik, 1);
		// the day is to be started first: no copy dialog
		Seaded.kasutaja.päevaAlustamiseHoiatus = true;
		dokumendiMenüü(a, 0);
		valiMenüüst(R.id.menuItemKasutaUueAlusena);
		assertEquals(home.getString(R.string.teade_päevAlustamata), teade());
		ShadowDialog.getLatestDialog().dismiss();
		// While the warning blocks the copy, its dialog fragment is never added.
		assertNull(a.getChildFragmentManager().findFragmentByTag("dokumendi_kopeerimis_dialog"));

		Seaded.kasutaja.päevaAlustamiseHoiatus = false;
		dokumendiMenüü(a, 0);
		valiMenüüst(R.id.menuItemKasutaUueAlusena);
		// The copy dialog is a child fragment of the tab, found by its tag. Its client chooser
		// must hold more than one client before the search for K004 starts.
		DialogFragment dlg = (DialogFragment) a.getChildFragmentManager().findFragmentByTag("dokumendi_kopeerimis_dialog");
		KliendiValik valik = dlg.getView().findViewById(R.id.viewKliendiValik);
		oota(() -> valik.listKliendid.getAdapter().getCount() > 1);
		int i = 0;
		while (!"K004".equals(((Klient) valik.listKliendid.getAdapter().getItem(i)).kood)) i++;
		valik.listKliendid.setSelection(i, false);
		// With radioKogusedHinnad chosen, the copy's row keeps the original quantity of 3.
		dlg.getView().findViewById(R.id.radioKogusedHinnad).performClick();
		dlg.getView().findViewById(R.id.buttonOK).performClick();
		oota(() -> praegune(home) instanceof DokumentFragment);
		// a new visit to K004 holds the copy with the row, waiting; the original stays
		Dokument koopia = db.getDokumendid(db.getAktiivneCrm("K004").ID).get(0);
		assertEquals("K004", koopia.kliendikood);
		List<DokumendiRida> read = db.getDokumendiRead(koopia.ID);
		assertEquals(1, read.size());
		assertEquals("P001", read.get(0).kaubakood);
		assertEquals(3, read.get(0).kogus, 0);
		// The original visit still has its one document.
		assertEquals(1, db.getDokumendid(crm.ID).size());
	}

	private static PiltFragment avaFoto(HomeActivity home, AjaluguFragment a) {
		View r = rida(a, 0);
		// Opens the row's photo strip only when no photo view is shown yet, so a second tap cannot
		// close a strip that is already open.
		if (r.findViewById(R.id.imageView) == null) r.findViewById(R.id.buttonPildid).performClick();
		oota(() -> r.findViewById(R.id.imageView) != null);
		r.findViewById(R.id.imageView).performClick();
		oota(() -> praegune(home) instanceof PiltFragment && praegune(home).getView() != null);
		return (PiltFragment) praegune(home);
	}

	private static boolean kustutatav(HomeActivity home, PiltFragment p) {
		// Fills a PopupMenu's menu from the photo screen's options menu and reports whether its
		// delete item is visible.
		Menu menüü = new PopupMenu(home, p.getView()).getMenu();
		p.onCreateOptionsMenu(menüü, home.getMenuInflater());
		return menüü.findItem(R.id.menuKustuta).isVisible();
	}

	@Test
	public void visiidiFotoAvanebJaSaadetudVisiidilOnLoetav() throws Exception {
		HomeActivity home = logiSisse("mari", "mari123");
		Crm crm = visiit(System.currentTimeMillis() - 7200000, true, 1, 10);
		File kaust = new File(crm.getCrmPildikataloog());
		// A 40 × 30 JPEG is written into the visit's picture folder, and a Pilt record with the
		// same failinimi points to it.
		kaust.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(kaust, "riiul.jpg"))) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Pilt pilt = new Pilt();
		pilt.crmID = crm.ID;
		pilt.kliendikood = "K001";
		pilt.failinimi = "riiul.jpg";
		pilt.kommentaar = "Riiul";
		TellikmaDB db = TellikmaDB.getInstance(home);
		db.salvestaPilt(pilt);
		AjaluguFragment a = tab(home, AjaluguFragment.class);
		filter(a, R.id.radioKõik, 1);
		PiltFragment p = avaFoto(home, a);
		EditText kommentaar = p.getView().findViewById(R.id.editKommentaar);
		assertEquals("Riiul", kommentaar.getText().toString());
		assertTrue(kommentaar.isEnabled());
		assertTrue(kustutatav(home, p));
		kommentaar.setText("Riiul täis");
		// The comment is saved as it is typed: the database holds the new text at once, with no
		// save step and no wait.
		assertEquals("Riiul täis", db.getPilt("riiul.jpg").kommentaar);

		// once the visit is sent, its photo opens read-only
		crm.olek = Crm.OLEK_SAADETUD;
		db.salvestaCrm(crm);
		home.screenNavigator.navigateBack();
		oota(() -> praegune(home) instanceof kma.tellikma.MainFragment);
		// the reload keeps the photos open
		oota(() -> ((kma.tellikma.kliendid.CrmAdapter) list(a).getAdapter()).read.get(0).olek == Crm.OLEK_SAADETUD);
		p = avaFoto(home, a);
		// Now the comment field is disabled and the delete item is hidden.
		assertFalse(p.getView().findViewById(R.id.editKommentaar).isEnabled());
		assertFalse(kustutatav(home, p));
	}
}
