package kma.tellikma.logistika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import kma.tellikma.HomeActivity;
import kma.tellikma.Olekud;
import kma.tellikma.Seaded;
import kma.tellikma.data.Saateleht;
import kma.tellikma.data.TellikmaDB;

/** The G4S rules (company g4s2020, stub user gert): case codes and when a note may be finished. */
public class KohvrikoodTest extends LogistikaTestBase {

	private void skänn(HomeActivity home, String kood) {
		home.sendBroadcast(new Intent("android.intent.action.SCANRESULT").putExtra("value", kood));
		oota(() -> true);
	}

	@Test
	public void kohvrikoodKontrollitakseEnneSaatelehte() {
		HomeActivity home = juhtLaeb("g4s2020", "gert", "gert123");
		Seaded.kasutaja.päevAlustatud = System.currentTimeMillis();
		LogistikaFragment lf = avaKlient(home, "K002");
		SaatelehedFragment nf = (SaatelehedFragment) lf.getChildFragmentManager().findFragmentByTag("saatelehed");
		oota(() -> read(nf.saatelehedView.listSaatlehed).contains("SL-5005"));
		// SL-5005 wants a case of its own (kohverkohustuslik 2)
		klikiRida(nf.saatelehedView.listSaatlehed, 1);
		oota(() -> lf.getChildFragmentManager().findFragmentByTag(KohvrikoodFragment.TAG).isResumed());
		skänn(home, "999");
		assertEquals("Kohvri joonkoodi ei tuvastatud.", teade());
		// a known case that SL-5004 already uses is refused
		skänn(home, "4740000000059");
		assertTrue(teade().startsWith("Klient nõuab eraldiseisva kohvri"));
		skänn(home, "4740000000011");
		oota(() -> lf.getChildFragmentManager().findFragmentByTag("saateleht") != null);
		SaatelehtFragment sf = (SaatelehtFragment) lf.getChildFragmentManager().findFragmentByTag("saateleht");
		oota(sf::isResumed);
		assertEquals("4740000000011", sf.saatelehtView.textKohver.getText().toString());
		assertEquals(View.VISIBLE, sf.saatelehtView.textKohver.getVisibility());

		// under G4S a delivery may be finished only when every row has been scanned
		lf.buttonVisiidiAlustamine.performClick();
		assertFalse(sf.saatelehtView.buttonLõpeta.isEnabled());
		skänn(home, "4740000000035");
		assertTrue(sf.saatelehtView.buttonLõpeta.isEnabled());
		Saateleht leht = TellikmaDB.getInstance(home).getSaateleht("5005");
		assertEquals("4740000000011", TellikmaDB.getInstance(home).getSaateleheProbleemid(leht).get(0).joonkood);
	}

	@Test
	public void saatelehtKeelabVisiidiKaAjavahemikuta() {
		HomeActivity home = juhtLaeb("g4s2020", "gert", "gert123");
		Seaded.kasutaja.päevAlustatud = System.currentTimeMillis();
		LogistikaFragment lf = avaKlient(home, "K001");
		Saateleht keelab = new Saateleht();
		keelab.dokID = "5009";
		keelab.kliendikood = "K001";
		keelab.andmed = "{\"visiitkeelatud\":true}";
		TellikmaDB.getInstance(home).importSaatelehed(new ArrayList<>(List.of(keelab)), "K001");
		lf.buttonVisiidiAlustamine.performClick();
		assertEquals("Visiit ei ole lubatud!", teade());
		assertEquals(0, Olekud.getAutojuhiVisiidiAlgus("K001"));
	}

	@Test
	public void kohvrikoodiReeglid() {
		HomeActivity home = juhtLaeb("g4s2020", "gert", "gert123");
		TellikmaDB db = TellikmaDB.getInstance(home);
		LogistikaController lc = new LogistikaController(db.getKlient("K002"), db);
		Saateleht üks = db.getSaateleht("5004"), kaks = db.getSaateleht("5005");
		assertNotNull(üks);
		// kind 1: any known case, also one in use
		üks.valitudKohver = "4740000000059";
		assertTrue(lc.kasKohvrikoodSobib(üks));
		üks.valitudKohver = "";
		assertFalse(lc.kasKohvrikoodSobib(üks));
		// kind 2: a known case that no note uses
		kaks.valitudKohver = "4740000000059";
		assertFalse(lc.kasKohvrikoodSobib(kaks));
		kaks.valitudKohver = "4740000000011";
		assertTrue(lc.kasKohvrikoodSobib(kaks));
		// a note without the requirement needs none
		assertTrue(lc.kasKohvrikoodSobib(db.getSaateleht("5001")));
		// a finished note may not be finished again
		kaks.olek = Saateleht.OLEK_VALMIS;
		assertFalse(kaks.kasSaabLõpetada());
	}
}
