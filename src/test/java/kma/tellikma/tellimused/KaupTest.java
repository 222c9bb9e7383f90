package kma.tellikma.tellimused;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;

import kma.tellikma.HtmlFragment;
import kma.tellikma.R;
import kma.tellikma.data.DokumendiRida;
import kma.tellikma.data.Pakend;
import kma.tellikma.kaubad.KaubadFragment;
import kma.tellikma.kaubad.KaupFragment;

/** The product card: pack, price or discount, batches, online info, barcode and product picture. */
public class KaupTest extends TellimusAlus {

	KaupFragment kaart(KaubadFragment kaubad, String kood) {
		klikk(rida(kaubad, kood), R.id.viewRida);
		oota(() -> praegune(home) instanceof KaupFragment);
		return (KaupFragment) praegune(home);
	}

	static void pakend(KaupFragment kaart, String nimetus) {
		Spinner s = kaart.getView().findViewById(R.id.listPakendid);
		for (int i = 0; i < s.getCount(); i++)
			if (((Pakend) s.getItemAtPosition(i)).nimetus.equals(nimetus)) s.setSelection(i);
		oota(() -> true);
	}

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
		oota(() -> server.requests().stream().anyMatch(r -> ((Number) r.get("op")).intValue() == 7));
		pakend(kaart, "kast");
		sisesta(kaart, R.id.editKogus, "2");
		sisesta(kaart, R.id.editAllahindlus, "10");
		klikk(kaart.getView(), R.id.buttonSalvesta);
		oota(() -> praegune(home) == kaubad);
		DokumendiRida r = read(dok.dokument.ID).get(0);
		assertEquals(24, r.kogus, 0);
		assertEquals("kast", r.müügiühik);
		assertEquals(0.891, r.getHind(), 1e-9);
		assertTrue(r.hindmuudetud);
	}

	@Test
	public void allaMiinimumhinnaEiSalvestata() {
		DokumentFragment dok = uusDokument("K001");
		KaupFragment kaart = kaart(avaKaubad(dok), "P001");
		pakend(kaart, "tk");
		sisesta(kaart, R.id.editKogus, "5");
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
		klikk(kaart.getView(), R.id.pilt);
		java.io.File fail = kma.tellikma.usecase.FailiHaldus.getKaubaPildiFail(kma.tellikma.data.TellikmaDB.getInstance(home).getKaup("P002"));
		oota(fail::exists);
		kaart.joonkoodiPilt();
		oota(() -> praegune(home) instanceof HtmlFragment);
	}
}
