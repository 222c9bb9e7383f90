/*
 * Takes orders through their whole life. Rows come in from the products list, the document content
 * screen or a scan. The header gets its delivery way, problem, note, kind and date, and the finish
 * button checks the minimum sum before sending. What the server received as op 5 is read back as
 * the map andmed with its read list. The local Dokument is checked for its state, number and the
 * server's id. Sending later, invoices that take the next invoice number and sharing a sent
 * document as a file are covered too.
 */
package kma.tellikma.tellimused;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.data.DokumendiRida;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.kaubad.KaubadFragment;

/** The order document: header, rows from the products tab, finish and send. */
public class TellimusTest extends TellimusAlus {

	@Test
	public void tellimusKaupadeLististJõuabServerisseRidadega() {
		DokumentFragment dok = uusDokument("K001");
		KaubadFragment kaubad = avaKaubad(dok);
		kiirsisestus(kaubad, "P001", "60");
		long id = dok.dokument.ID;
		// Quick entry saves the row at once, before the products list is left.
		assertEquals(60, read(id).get(0).kogus, 0);
		tagasi();
		// The order screen shows the sum 60 × 0.89 = 53.4.
		assertTrue(tekstid(dok.getView()).contains("53.4"));
		klikk(dok.getView(), R.id.buttonLõpetaTelliKMA);
		oota(() -> server.received(5).size() == 1);
		Map<String, Object> tellimus = (Map<String, Object>) server.received(5).get(0).get("andmed");
		assertEquals("K001", tellimus.get("klient"));
		List<Map<String, Object>> read = (List<Map<String, Object>>) tellimus.get("read");
		assertEquals(1, read.size());
		assertEquals("P001", read.get(0).get("kaubakood"));
		assertEquals(60.0, ((Number) read.get(0).get("kogus")).doubleValue(), 0);
		assertEquals(0.89, ((Number) read.get(0).get("hind")).doubleValue(), 1e-9);
		oota(() -> TellikmaDB.getInstance(home).getDokument(id).olek == Dokument.OLEK_SAADETUD);
		// The id of the server's reply is stored on the document as kmaID.
		assertEquals(server.received(5).get(0).get("id"), TellikmaDB.getInstance(home).getDokument(id).kmaID); // the server's dokid
	}

	@Test
	public void päisTarneviisiProbleemiJaMärkusega() {
		DokumentFragment dok = uusDokument("K001");
		Spinner tarne = dok.getView().findViewById(R.id.tarneValik);
		// The three delivery ways and the problem button appear after the screen opens, so both
		// are awaited before choosing.
		oota(() -> tarne.getAdapter() != null && tarne.getAdapter().getCount() == 3);
		oota(() -> dok.getView().findViewById(R.id.buttonProbleem).isShown());
		tarne.setSelection(1);
		// Spinner item 1 is the KULLER delivery way, which is written straight to the document.
		oota(() -> "KULLER".equals(dok.dokument.tarneviis));
		EditText märkus = dok.getView().findViewById(R.id.editLisainfo);
		märkus.requestFocus();
		märkus.setText("Helista ette");
		klikk(dok.getView(), R.id.buttonProbleem);
		androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// Item 1 of the problem dialog is Kiire tarne, which is sent as probleem.
		assertEquals("Kiire tarne", d.getListView().getAdapter().getItem(1).toString());
		d.getListView().performItemClick(null, 1, 1);
		oota(() -> true);
		kiirsisestus(avaKaubad(dok), "P003", "50");
		tagasi();
		klikk(dok.getView(), R.id.buttonLõpetaTelliKMA);
		oota(() -> server.received(5).size() == 1);
		Map<String, Object> t = (Map<String, Object>) server.received(5).get(0).get("andmed");
		assertEquals("KULLER", t.get("tarneviis"));
		assertEquals("Kiire tarne", t.get("probleem"));
		assertEquals("Helista ette", t.get("lisainfo"));
	}

	@Test
	public void allaMiinimumsummaEiLõpetaJaSaadaHiljemEiSaada() {
		DokumentFragment dok = uusDokument("K001");
		kiirsisestus(avaKaubad(dok), "P001", "5");
		tagasi();
		// Five of P001 make 5 × 0.89 = 4.45, below the minimum sum. Finishing shows a message and
		// leaves the order as OLEK_OOTEL.
		klikk(dok.getView(), R.id.buttonLõpetaTelliKMA);
		assertEquals(dok.getString(R.string.teade_summaOnAllaMiinimumi), ShadowToast.getTextOfLatestToast());
		assertEquals(Dokument.OLEK_OOTEL, TellikmaDB.getInstance(home).getDokument(dok.dokument.ID).olek);
		// enough now, but sent later
		dok.getView().findViewById(R.id.buttonTellimuseSisu).performClick();
		oota(() -> praegune(home) instanceof DokumendiSisuFragment);
		klikk(praegune(home).getView(), R.id.buttonLisaKaup);
		kiirsisestus((KaubadFragment) praegune(home), "P003", "50");
		tagasi();
		// The first step back goes from the products list to the content screen, and the second
		// from there to the order.
		tagasi();
		((android.widget.CheckBox) dok.getView().findViewById(R.id.checkSaadaHiljem)).setChecked(true);
		klikk(dok.getView(), R.id.buttonLõpetaTelliKMA);
		// With send-later checked, finishing stores the order as OLEK_SAATMATA and nothing reaches
		// the server.
		assertEquals(Dokument.OLEK_SAATMATA, TellikmaDB.getInstance(home).getDokument(dok.dokument.ID).olek);
		assertTrue(server.received(5).isEmpty());
	}

	@Test
	public void arveLõpetamineAnnabJärgmiseArvenumbri() {
		// Turns on invoices on the test server. The finally block turns them off again, so later
		// tests start without them.
		server.setSeadistus("dokarve", 1);
		try {
			home = logiSisse("mari", "mari123");
			laeAndmed(home);
			Seaded.kasutaja.järgmineArveNr = "A-41";
			// Kind 3 is an invoice here. Finishing gives it the number A-41 and moves the user's
			// counter on to A-42.
			home.screenNavigator.navigateUusDokument("K001", 3, null);
			oota(() -> praegune(home) instanceof DokumentFragment);
			DokumentFragment dok = (DokumentFragment) praegune(home);
			kiirsisestus(avaKaubad(dok), "P001", "60");
			tagasi();
			((android.widget.CheckBox) dok.getView().findViewById(R.id.checkSaadaHiljem)).setChecked(true);
			klikk(dok.getView(), R.id.buttonLõpetaTelliKMA);
			Dokument arve = TellikmaDB.getInstance(home).getDokument(dok.dokument.ID);
			assertEquals(3, arve.liik);
			assertEquals("A-41", arve.dokNr);
			assertEquals("A-42", Seaded.kasutaja.järgmineArveNr);
		} finally {
			server.setSeadistus("dokarve", null);
		}
	}

	@Test
	public void dokumendiSisusRidaMuudetakseJaKustutatakse() {
		DokumentFragment dok = uusDokument("K001");
		KaubadFragment kaubad = avaKaubad(dok);
		kiirsisestus(kaubad, "P001", "3");
		kiirsisestus(kaubad, "P003", "4");
		tagasi();
		klikk(dok.getView(), R.id.buttonTellimuseSisu);
		oota(() -> praegune(home) instanceof DokumendiSisuFragment);
		DokumendiSisuFragment sisu = (DokumendiSisuFragment) praegune(home);
		android.widget.ListView list = sisu.getView().findViewById(R.id.listViewTellimuseRead);
		// In the group view each row sits under its own header, so two rows give four entries, and
		// two remain after one is deleted.
		oota(() -> list.getAdapter().getCount() == 4); // group view: a header above each row
		// positsioon finds the row's list position by kaubakood.
		list.performItemClick(null, positsioon(list, "P001"), 0);
		oota(() -> praegune(home) instanceof kma.tellikma.kaubad.KaupFragment);
		kma.tellikma.kaubad.KaupFragment kaart = (kma.tellikma.kaubad.KaupFragment) praegune(home);
		EditText kogus = kaart.getView().findViewById(R.id.editKogus);
		kogus.setText("7");
		klikk(kaart.getView(), R.id.buttonSalvesta);
		oota(() -> praegune(home) == sisu);
		// KontekstiMenüü gives the delete item the row's position, as a long press would.
		sisu.onContextItemSelected(new KontekstiMenüü(R.id.menuKustutaTellimuseRida, positsioon(list, "P003")));
		oota(() -> list.getAdapter().getCount() == 2);
		List<DokumendiRida> read = read(dok.dokument.ID);
		assertEquals(1, read.size());
		assertEquals("P001", read.get(0).kaubakood);
		assertEquals(7, read.get(0).kogus, 0);
	}

	/**
	 * Returns the first position whose row has this kaubakood, or -1 when none has.
	 */
	static int positsioon(android.widget.ListView list, String kood) {
		for (int i = 0; i < list.getCount(); i++)
			if (kood.equals(((DokumendiRida) list.getItemAtPosition(i)).kaubakood)) return i;
		return -1;
	}

	@Test
	public void saadetudDokumentJagatakseFailina() throws Exception {
		DokumentFragment dok = uusDokument("K001");
		kiirsisestus(avaKaubad(dok), "P001", "60");
		tagasi();
		long id = dok.dokument.ID;
		klikk(dok.getView(), R.id.buttonLõpetaTelliKMA);
		oota(() -> TellikmaDB.getInstance(home).getDokument(id).olek == Dokument.OLEK_SAADETUD);
		oota(() -> praegune(home) != dok);                       // a sent order's screen closes
		// Opens the sent document again by id, and a new fragment shows it.
		home.screenNavigator.navigateDokument(id);
		oota(() -> praegune(home) instanceof DokumentFragment && praegune(home) != dok);
		DokumentFragment saadetud = (DokumentFragment) praegune(home);
		// The options menu is built on a PopupMenu's menu, and its share item is selected
		// directly.
		android.view.Menu menu = new android.widget.PopupMenu(home, saadetud.getView()).getMenu();
		saadetud.onCreateOptionsMenu(menu, home.getMenuInflater());
		saadetud.onOptionsItemSelected(menu.findItem(R.id.menuJaga));
		// Sharing first sends the server an op 33 request and then writes arve.pdf into the app's
		// external folder. The file's first four bytes are checked for the PDF header.
		oota(() -> server.requests().stream().anyMatch(r -> ((Number) r.get("op")).intValue() == 33));
		java.io.File pdf = new java.io.File(kma.tellikma.usecase.FailiHaldus.getExternalAppDir(), "arve.pdf");
		oota(pdf::exists);
		byte[] b = java.nio.file.Files.readAllBytes(pdf.toPath());
		assertEquals("%PDF", new String(b, 0, 4));
	}

	/** A context-menu item of the row at position, as the list's long press gives it. */
	static class KontekstiMenüü extends org.robolectric.fakes.RoboMenuItem {
		final int positsioon;
		KontekstiMenüü(int id, int positsioon) { super(id); this.positsioon = positsioon; }
		@Override
		public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
			return new android.widget.AdapterView.AdapterContextMenuInfo(null, positsioon, 0);
		}
	}

	/**
	 * Collects the liikID of each DokLiik in the spinner, in the spinner's order.
	 */
	static List<Integer> liigid(Spinner s) {
		List<Integer> l = new java.util.ArrayList<>();
		for (int i = 0; i < s.getCount(); i++) l.add(((kma.tellikma.data.DokLiik) s.getItemAtPosition(i)).liikID);
		return l;
	}

	/**
	 * Opens the date dialog from the first child of the date chooser, sets the year, month and day
	 * of aeg, and presses OK. The time of day of aeg is not used.
	 */
	static void valiKuupäev(DokumentFragment dok, long aeg) {
		((android.view.ViewGroup) dok.getView().findViewById(R.id.kuupäevaValik)).getChildAt(0).performClick();
		android.app.DatePickerDialog d = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTimeInMillis(aeg);
		d.updateDate(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DAY_OF_MONTH));
		d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		oota(() -> true);
	}

	@Test
	public void liigidKasutajaJaKliendiJärgiNingTarnekuupäev() {
		DokumentFragment dok = uusDokument("K001");
		Spinner liik = dok.getView().findViewById(R.id.spinnerDokLiik);
		assertEquals(List.of(1, 2, 4, 6, 10), liigid(liik)); // the user's kinds of op 14; K001 sets none
		long tarneaeg = dok.dokument.tarneaeg;
		// A date two days back is refused with a message and leaves tarneaeg as it was. A date two
		// days ahead is taken and sent as yyyy-MM-dd.
		valiKuupäev(dok, System.currentTimeMillis() - 2 * 86400000L);
		assertEquals(dok.getString(R.string.teade_kuupäevMöödas), ShadowToast.getTextOfLatestToast());
		assertEquals(tarneaeg, dok.dokument.tarneaeg);
		long ülehomme = System.currentTimeMillis() + 2 * 86400000L;
		valiKuupäev(dok, ülehomme);
		// Position 1 of the list 1, 2, 4, 6, 10 is kind 2.
		liik.setSelection(1);
		oota(() -> dok.dokument.liik == 2);
		kiirsisestus(avaKaubad(dok), "P001", "60");
		tagasi();
		klikk(dok.getView(), R.id.buttonLõpetaTelliKMA);
		oota(() -> server.received(5).size() == 1);
		Map<String, Object> t = (Map<String, Object>) server.received(5).get(0).get("andmed");
		assertEquals(2, ((Number) t.get("liik")).intValue());
		assertEquals(android.text.format.DateFormat.format("yyyy-MM-dd", ülehomme).toString(), t.get("tarneaeg"));
		oota(() -> praegune(home) != dok);                       // a sent order's screen closes

		home.screenNavigator.navigateUusDokument("K005", 1, null); // K005 allows orders and invoices
		oota(() -> praegune(home) instanceof DokumentFragment);
		// The kinds also depend on the client: for K005 the list is 1, 3 and 10.
		assertEquals(List.of(1, 3, 10), liigid(praegune(home).getView().findViewById(R.id.spinnerDokLiik)));
	}

	@Test
	public void dokumendiSisusSkännitudKaupLisatakseReaks() {
		DokumentFragment dok = uusDokument("K001");
		kiirsisestus(avaKaubad(dok), "P001", "60");
		tagasi();
		klikk(dok.getView(), R.id.buttonTellimuseSisu);
		oota(() -> praegune(home) instanceof DokumendiSisuFragment);
		DokumendiSisuFragment sisu = (DokumendiSisuFragment) praegune(home);
		// The scanned barcode belongs to P003, so its card opens. Four tk saved there add a P003
		// row beside the P001 one.
		kaameraSkänn(sisu.getView(), "4740000000035");
		oota(() -> praegune(home) instanceof kma.tellikma.kaubad.KaupFragment);
		kma.tellikma.kaubad.KaupFragment kaart = (kma.tellikma.kaubad.KaupFragment) praegune(home);
		KaupTest.pakend(kaart, "tk");
		KaupTest.sisesta(kaart, R.id.editKogus, "4");
		klikk(kaart.getView(), R.id.buttonSalvesta);
		oota(() -> praegune(home) == sisu);
		assertEquals(4, read(dok.dokument.ID).stream().filter(r -> r.kaubakood.equals("P003")).findFirst().get().kogus, 0);
	}
}
