/*
 * Drives the product card (KaupFragment) the way a user does and checks what reaches the order
 * rows and the server. Each test opens a new order through TellimusAlus, searches the products
 * list for one code and taps its row to open the card. The helpers here pick a pack, type into
 * fields and press save. The results are read back from the local database or from what the test
 * server received. Quantities are stored in base units, so a pack choice multiplies the typed
 * amount, and the card checks the typed price or discount before it saves a row.
 */
package kma.tellikma.tellimused;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.format.DateFormat;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import kma.tellikma.HtmlFragment;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.data.DokumendiRida;
import kma.tellikma.data.Pakend;
import kma.tellikma.kaubad.KaubadFragment;
import kma.tellikma.kaubad.KaupFragment;

/** The product card: pack, price or discount, batches, online info, barcode and product picture. */
public class KaupTest extends TellimusAlus {

	/**
	 * Taps the row that rida has made the only search result, then waits until the card is the
	 * current screen.
	 */
	KaupFragment kaart(KaubadFragment kaubad, String kood) {
		klikk(rida(kaubad, kood), R.id.viewRida);
		oota(() -> praegune(home) instanceof KaupFragment);
		return (KaupFragment) praegune(home);
	}

	/**
	 * Selects the pack whose nimetus matches. With no match the selection stays as it was, and
	 * with several matches the last one wins. The always-met wait lets the selection be handled
	 * before the next step.
	 */
	static void pakend(KaupFragment kaart, String nimetus) {
		Spinner s = kaart.getView().findViewById(R.id.listPakendid);
		for (int i = 0; i < s.getCount(); i++)
			if (((Pakend) s.getItemAtPosition(i)).nimetus.equals(nimetus)) s.setSelection(i);
		oota(() -> true);
	}

	/**
	 * Focuses the field before setting its text, as typing would. It then waits once so the card
	 * reacts to the value before the caller goes on.
	 */
	static void sisesta(KaupFragment kaart, int id, String tekst) {
		EditText e = kaart.getView().findViewById(id);
		e.requestFocus();
		e.setText(tekst);
		oota(() -> true);
	}

	@Test
	public void kaardiltRidaPakendiJaAllahindlusega() {
		DokumentFragment dok = uusDokument("K001");
		KaubadFragment kaubad = avaKaubad(dok);
		KaupFragment kaart = kaart(kaubad, "P001");
		android.webkit.WebView info = kaart.getView().findViewById(R.id.webViewKaubaAndmed);
		// String.valueOf turns a page that is not loaded yet into the text "null", so the wait
		// only ends once the loaded info page holds the product's barcode.
		oota(() -> String.valueOf(org.robolectric.Shadows.shadowOf(info).getLastLoadDataWithBaseURL() == null ? null : org.robolectric.Shadows.shadowOf(info).getLastLoadDataWithBaseURL().data).contains("4740000000011")); // op 7
		pakend(kaart, "kast");
		sisesta(kaart, R.id.editKogus, "2");
		sisesta(kaart, R.id.editAllahindlus, "10");
		klikk(kaart.getView(), R.id.buttonSalvesta);
		oota(() -> praegune(home) == kaubad);
		DokumendiRida r = read(dok.dokument.ID).get(0);
		// Two packs of kast are stored as 24 base units, so one kast holds 12 here.
		assertEquals(24, r.kogus, 0);
		assertEquals("kast", r.müügiühik);
		// 0.891 is the base price 0.99 less the typed 10%, and hindmuudetud records that the price
		// was changed on the card.
		assertEquals(0.891, r.getHind(), 1e-9);
		assertTrue(r.hindmuudetud);
	}

	@Test
	public void allaMiinimumhinnaEiSalvestata() {
		DokumentFragment dok = uusDokument("K001");
		KaupFragment kaart = kaart(avaKaubad(dok), "P001");
		pakend(kaart, "tk");
		sisesta(kaart, R.id.editKogus, "5");
		// The card refuses 0.5 as below the product's minimum price: save keeps it open and writes
		// no row. It accepts 0.85, so the minimum lies between the two.
		sisesta(kaart, R.id.editHind, "0.5");
		klikk(kaart.getView(), R.id.buttonSalvesta);
		assertTrue(praegune(home) == kaart);
		assertTrue(read(dok.dokument.ID).isEmpty());
		sisesta(kaart, R.id.editHind, "0.85");
		klikk(kaart.getView(), R.id.buttonSalvesta);
		oota(() -> praegune(home) != kaart);
		assertEquals(0.85, read(dok.dokument.ID).get(0).getHind(), 1e-9);
	}

	@Test
	public void partiiValitakseServeriNimekirjast() {
		DokumentFragment dok = uusDokument("K001");
		KaupFragment kaart = kaart(avaKaubad(dok), "P003");
		Spinner partiid = kaart.getView().findViewById(R.id.spinnerPartiid);
		// The batch list is filled after the card opens, so the test waits for its three entries
		// before picking L2402 by id.
		oota(() -> partiid.getCount() == 3);
		for (int i = 0; i < partiid.getCount(); i++)
			if (((kma.tellikma.data.Partii) partiid.getItemAtPosition(i)).id.equals("L2402")) partiid.setSelection(i);
		oota(() -> true);
		pakend(kaart, "tk");
		sisesta(kaart, R.id.editKogus, "3");
		klikk(kaart.getView(), R.id.buttonSalvesta);
		oota(() -> praegune(home) != kaart);
		assertEquals("L2402", read(dok.dokument.ID).get(0).partiiID);
	}

	@Test
	public void joonkoodiJaKaubaPilt() {
		DokumentFragment dok = uusDokument("K001");
		KaupFragment kaart = kaart(avaKaubad(dok), "P002");
		// Tapping the picture fetches it, and the test waits until the file FailiHaldus names for
		// P002 exists.
		klikk(kaart.getView(), R.id.pilt);
		java.io.File fail = kma.tellikma.usecase.FailiHaldus.getKaubaPildiFail(kma.tellikma.data.TellikmaDB.getInstance(home).getKaup("P002"));
		oota(fail::exists);
		android.view.View jk = kaart.getView().findViewById(R.id.textJoonkood);
		long t = android.os.SystemClock.uptimeMillis();
		// A down and an up 50 ms apart on the barcode text make one tap. The idle time that
		// follows lets the wait for a second tap run out before the HtmlFragment is awaited.
		jk.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
		jk.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
		org.robolectric.shadows.ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS); // a single tap, not a double one
		oota(() -> praegune(home) instanceof HtmlFragment);
	}

	@Test
	public void väljapanekuInfoJõuabReagaServerisse() {
		DokumentFragment dok = uusDokument("K001");
		Seaded.kasutaja.kasutajaVäljapanekuinfo = 1; // the user's own switch; the company's ("väljapanekuinfo" of op 14) is on
		KaupFragment kaart = kaart(avaKaubad(dok), "P001");
		// The display section may be folded, and tapping its title unfolds it. The check keeps a
		// second tap from folding it again.
		if (!kaart.getView().findViewById(R.id.viewVäljapanek).isShown()) klikk(kaart.getView(), R.id.viewVäljapanekPealkiri);
		sisesta(kaart, R.id.editVäljapanek, "8");
		sisesta(kaart, R.id.editVäljapandudHind, "1.29");
		// Marking the product as missing from sale opens a dialog of reasons. Item 1 is the one
		// that reaches the server as oospõhjus "Kaup otsas laos".
		klikk(kaart.getView(), R.id.checkPuudubMüügilt);
		androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		d.getListView().performItemClick(null, 1, 1); // the reasons of op 14
		oota(() -> true);
		pakend(kaart, "kast");
		sisesta(kaart, R.id.editKogus, "5");
		klikk(kaart.getView(), R.id.buttonSalvesta);
		oota(() -> praegune(home) != kaart);
		tagasi();
		klikk(dok.getView(), R.id.buttonLõpetaTelliKMA);
		oota(() -> server.received(5).size() == 1);
		java.util.Map<String, Object> r = ((java.util.List<java.util.Map<String, Object>>) ((java.util.Map<String, Object>) server.received(5).get(0).get("andmed")).get("read")).get(0);
		// Five packs of kast arrive as 60 base units, together with the display count, displayed
		// price and missing flag typed on the card.
		assertEquals(60, ((Number) r.get("kogus")).doubleValue(), 0);
		assertEquals(8, ((Number) r.get("väljapanek")).intValue());
		assertEquals(1.29, ((Number) r.get("väljapandudhind")).doubleValue(), 1e-9);
		assertEquals(Boolean.TRUE, r.get("puudubmüügilt"));
		assertEquals("Kaup otsas laos", r.get("oospõhjus"));
	}

	@Test
	public void kaardilViimasedTellimusedHinnaga() {
		DokumentFragment dok = pärastSaadetutTellimust("P001", "60");
		KaupFragment kaart = kaart(avaKaubad(dok), "P001");
		TableLayout viimased = kaart.getView().findViewById(R.id.tableViimased5);
		oota(viimased::isShown);
		// Child 0 of the table is its heading, so child 1 is the newest order. Column 0 holds its
		// date, today, and column 2 its price, the client's 0.89.
		TableRow r = (TableRow) viimased.getChildAt(1);
		assertEquals(DateFormat.format("dd.MM.yyyy", System.currentTimeMillis()).toString(), ((TextView) r.getChildAt(0)).getText().toString());
		assertEquals(Seaded.hindViewFormat.format(0.89), ((TextView) r.getChildAt(2)).getText().toString());
	}

	@Test
	public void hinnaValikJaKalkulaator() {
		DokumentFragment dok = uusDokument("K001");
		Seaded.kasutaja.hinnaKalkulaator = true; // as the settings screen's switch sets it
		KaupFragment kaart = kaart(avaKaubad(dok), "P001");
		pakend(kaart, "tk");
		// With the calculator on, a 50% margin on the client price gives 0.89 × 1.5 × 1.22 =
		// 1.6287, shown in kogusFormat in the calculator's price field.
		sisesta(kaart, R.id.editKalkulaatorProtsent, "50");
		assertEquals(Seaded.kogusFormat.format(0.89 * 1.5 * 1.22),
				((EditText) kaart.getView().findViewById(R.id.editKalkulaatorHind)).getText().toString());
		// The price button opens a popup list of prices. The entry that starts with 0.99 is picked
		// instead of the client's 0.89, and the saved row keeps it.
		klikk(kaart.getView(), R.id.buttonHind);
		android.widget.ListView hinnad = (android.widget.ListView) org.robolectric.Shadows.shadowOf(home.getApplication()).getLatestPopupWindow().getContentView();
		for (int i = 0; i < hinnad.getCount(); i++) // the base price beside the client's
			if (hinnad.getItemAtPosition(i).toString().startsWith(Seaded.hindEditFormat.format(0.99)))
				hinnad.performItemClick(null, i, 0);
		oota(() -> true);
		sisesta(kaart, R.id.editKogus, "5");
		klikk(kaart.getView(), R.id.buttonSalvesta);
		oota(() -> praegune(home) != kaart);
		assertEquals(0.99, read(dok.dokument.ID).get(0).getHind(), 1e-9);
	}
}
