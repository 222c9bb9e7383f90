package kma.tellikma.mmt;

import static org.junit.Assert.*;

import android.widget.AdapterView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import kma.tellikma.DokumendidFragment;
import kma.tellikma.HomeActivity;
import kma.tellikma.R;
import kma.tellikma.data.DokumendiRida;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.TellikmaDB;

public class DokumendidTest extends TelemaAppTest {

	private Dokument tellimus(TellikmaDB db) {
		Dokument dok = new Dokument(db.getKlient("TK001"), Dokument.TELLIMUS);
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
		TellikmaDB db = TellikmaDB.getInstance(RuntimeEnvironment.getApplication());
		Dokument dok = tellimus(db);
		DokumendidFragment f = tab(home, DokumendidFragment.class);
		f.uuenda();
		f.getView().findViewById(R.id.buttonSaadaTellimused).performClick();
		jah();
		oota(() -> !telema.received("order").isEmpty() && db.getDokument(dok.ID).olek == Dokument.OLEK_SAADETUD);
		String xml = telema.received("order").get(0);
		assertTrue(xml.contains("<PartyCode>TK001</PartyCode>"));
		assertTrue(xml.contains("<SellerItemCode>TP100</SellerItemCode>"));
		// stock is reloaded after the send; the server keeps the order: the client's history (card, Parhis) holds it
		assertTrue(telema.requests().stream().anyMatch(r -> r.contains("data=invrpt")));
		menüü(kliendikaart(home, "TK001"), R.id.menuParhis);
		oota(() -> db.getParhisDokumendid("TK001").size() == 2);
	}

	@Test
	public void serveriVeateadePäiseltJätabDokumendiSaatmata() {
		HomeActivity home = laeTelemaAndmed(käivitaTelema("mari", "mari123"));
		TellikmaDB db = TellikmaDB.getInstance(RuntimeEnvironment.getApplication());
		Dokument dok = tellimus(db);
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
		oota(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		android.view.View rea = list.getAdapter().getView(0, null, list);
		kontekstiMenüü(f, list, new AdapterView.AdapterContextMenuInfo(rea, 0, 0), R.id.menuItemOotel);
		assertEquals(Dokument.OLEK_SAATMATA, db.getDokument(arve.ID).olek);
		assertFalse(db.getDokument(arve.ID).dokNr.isEmpty());
		kontekstiMenüü(f, list, new AdapterView.AdapterContextMenuInfo(rea, 0, 0), R.id.menuItemSaadaDokument);
		jah();
		oota(() -> !telema.received("invoice").isEmpty());
		assertTrue(telema.received("invoice").get(0).contains("<DocumentNum>" + db.getDokument(arve.ID).dokNr + "</DocumentNum>"));
	}
}
