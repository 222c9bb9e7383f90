package kma.tellikma.muugiedendus;

import static org.junit.Assert.*;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import kma.tellikma.CrmFragment;
import kma.tellikma.R;
import kma.tellikma.data.DokumendiRida;
import kma.tellikma.kliendid.mmt.KliendikaartFragment;

/** The price survey (kind 12) under Telema. */
public class HinnauuringTest extends MuugiedendusTestBase {

	@Test
	public void visiidiltHinnauuringJaHinnaKiirsisestus() {
		käivitaAndmetega();
		kliendikaart();
		CrmFragment crm = vajuta(R.id.buttonVisiit, CrmFragment.class);
		HinnauuringFragment f = vajuta(R.id.buttonHinnauuring, HinnauuringFragment.class);
		assertEquals(12, db.getDokument(f.dokument.ID).liik);
		assertTrue(f.dokument.crm > 0);
		HinnaRidaView r = hinnaRida(list(f), "TP100");
		r.viewHind.performClick();
		assertEquals(View.VISIBLE, r.editHind.getVisibility());
		sisesta(r.editHind, "1,59");
		assertEquals(1.59, dokRida(f.dokument.ID, "TP100").väljapandudHind, 0.001);
		sisesta(r.editHind, "");
		assertNull(dokRida(f.dokument.ID, "TP100"));
	}

	@Test
	public void kaubaDetailRiiuliJaSoodushinnaga() {
		käivitaAndmetega();
		kliendikaart();
		HinnauuringFragment f = vajuta(R.id.buttonHinnauuring, HinnauuringFragment.class);
		hinnaRida(list(f), "TP200").viewRida.performClick();
		HinnaKaupFragment k = ekraan(HinnaKaupFragment.class);
		sisesta(k.editMüügihind, "2,49");
		sisesta(k.editAllahindlusHind, "1.99");
		sisesta(k.editKommentaar, "Kampaania");
		k.buttonSalvesta.performClick();
		ekraan(HinnauuringFragment.class);
		DokumendiRida rida = dokRida(f.dokument.ID, "TP200");
		assertEquals(2.49, rida.väljapandudHind, 0.001);
		assertEquals(1.99, rida.hind, 0.001);
		assertEquals("Kampaania", rida.väljapanekuKommentaar);
	}

	@Test
	public void saadetudHindKopeeritakseJärgmisseUuringusse() {
		käivitaAndmetega();
		kliendikaart();
		HinnauuringFragment f = vajuta(R.id.buttonHinnauuring, HinnauuringFragment.class);
		HinnaRidaView r = hinnaRida(list(f), "TP100");
		r.viewHind.performClick();
		sisesta(r.editHind, "1.79");
		assertTrue(valiMenüüst(f, R.id.menuLõpeta));
		ekraan(KliendikaartFragment.class);
		oota(() -> !telema.received("invrpt").isEmpty());
		assertTrue(telema.received("invrpt").get(0).contains("TP100"));
		assertEquals(2, db.getDokument(f.dokument.ID).olek);

		HinnauuringFragment uus = vajuta(R.id.buttonHinnauuring, HinnauuringFragment.class);
		HinnaRidaView ur = hinnaRida(list(uus), "TP100");
		assertEquals(View.VISIBLE, ur.buttonKopeeri.getVisibility());
		ur.buttonKopeeri.performClick();
		assertEquals(1.79, dokRida(uus.dokument.ID, "TP100").väljapandudHind, 0.001);

		ur.viewRida.performClick();
		HinnaKaupFragment k = ekraan(HinnaKaupFragment.class);
		assertTrue(tekstid(k.viewViimasedHinnad).contains("1"));
		assertEquals(View.VISIBLE, k.viewViimasedHinnad.viewRida1.getVisibility());
	}
}
