/*
 * Drives a driver's delivery notes from start to end against the test server. The flow is: open a
 * client from the clients tab, pick a note or let it open by itself, record row problems by tap or
 * by scanner, finish through the signature screen, then check what the server received. Each test
 * logs in with juhtLaeb and finds the screens by the tags "saatelehed", "saateleht" and "probleem"
 * in LogistikaFragment's child manager. Sent notes are read from server.received(38), whose
 * "andmed" map holds the note number, the signature file name, the problem rows and the crm part.
 */
package kma.tellikma.logistika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import kma.tellikma.HomeActivity;
import kma.tellikma.MainFragment;
import kma.tellikma.Olekud;
import kma.tellikma.R;
import kma.tellikma.Vaartused;
import kma.tellikma.controls.WebViewFragment;
import kma.tellikma.data.Saateleht;
import kma.tellikma.data.TellikmaDB;

import java.util.List;
import java.util.Map;

/** A driver's delivery notes (stub user jaan), from the clients tab to the sent note. */
@SuppressWarnings("unchecked")
public class LogistikaTest extends LogistikaTestBase {

	@Test
	public void saatelehtAllkirjastatakseJaSaadetakse() {
		HomeActivity home = juhtLaeb();
		LogistikaFragment lf = avaKlient(home, "K001");
		// K001 has one note: it opens by itself
		oota(() -> lf.getChildFragmentManager().findFragmentByTag("saateleht") != null);
		SaatelehtFragment sf = (SaatelehtFragment) lf.getChildFragmentManager().findFragmentByTag("saateleht");
		oota(sf::isResumed);
		// the contacts open with the client's name, and the address button steps aside
		assertTrue(tekstid(lf.viewKontaktid).contains("Kase Kauplus"));
		// The address shows only after the name is tapped, and the separate address button then
		// becomes INVISIBLE.
		lf.viewKontaktid.findViewById(R.id.viewNimetus).performClick();
		assertTrue(tekstid(lf.viewKontaktid).contains("Tartu mnt 12"));
		assertEquals(View.INVISIBLE, lf.buttonAadress.getVisibility());
		// op 6's client info comes up as an HTML dialog
		oota(() -> lf.getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof WebViewFragment));
		// Finish stays disabled until the visit is started with buttonVisiidiAlustamine.
		assertFalse(sf.saatelehtView.buttonLõpeta.isEnabled());
		lf.buttonVisiidiAlustamine.performClick();
		assertTrue(sf.saatelehtView.buttonLõpeta.isEnabled());

		// a problem on the first row
		klikiRida(sf.saatelehtView.listKaubad, 0);
		oota(() -> lf.getChildFragmentManager().findFragmentByTag("probleem") != null);
		ProbleemFragment pf = (ProbleemFragment) lf.getChildFragmentManager().findFragmentByTag("probleem");
		oota(pf::isResumed);
		ProbleemView pv = pf.probleemView;
		pv.editKogus.setText("2");
		// A quantity alone does not enable Save; a problem type from the list must also be chosen.
		assertFalse(pv.buttonSalvesta.isEnabled());
		pv.adapter.getView(0, null, pv.listProbleemid).findViewById(R.id.radio).performClick();
		pv.buttonSalvesta.performClick();
		oota(() -> lf.getChildFragmentManager().findFragmentByTag("probleem") == null);
		// After the problem of 2 is saved, the row's counts read "22/24". The list text is passed
		// as the failure message, so a failure shows the whole list.
		assertTrue(read(sf.saatelehtView.listKaubad), read(sf.saatelehtView.listKaubad).contains("22/24"));

		sf.saatelehtView.buttonLõpeta.performClick();
		oota(() -> lf.getChildFragmentManager().findFragmentById(R.id.container) instanceof AllkiriFragment);
		// Back on the signature goes back to the note, not out of the client
		home.screenNavigator.navigateBack();
		oota(() -> lf.getChildFragmentManager().findFragmentById(R.id.container) == sf && sf.isResumed());
		assertSame(lf, praegune(home));
		sf.saatelehtView.buttonLõpeta.performClick();
		oota(() -> lf.getChildFragmentManager().findFragmentById(R.id.container) instanceof AllkiriFragment);
		AllkiriFragment af = (AllkiriFragment) lf.getChildFragmentManager().findFragmentById(R.id.container);
		oota(af::isResumed);
		// The signature's Finish stays disabled until the pad holds a stroke.
		assertFalse(af.allkiriView.buttonLõpeta.isEnabled());
		allkirjasta(af.allkiriView.allkirjaTahvel);
		assertTrue(af.allkiriView.buttonLõpeta.isEnabled());
		af.allkiriView.editNimi.setText("Mari");
		af.allkiriView.editRaha.setText("12.5");
		af.allkiriView.buttonLõpeta.performClick();
		// The note is sent in the background, so the test polls until the server has an op-38
		// request.
		oota(() -> !server.received(38).isEmpty());

		Map<String, Object> andmed = (Map<String, Object>) server.received(38).get(0).get("andmed");
		assertEquals("5001", andmed.get("saateleht"));
		assertNotNull(server.file((String) andmed.get("allkirjafailinimi")));
		Map<String, Object> probleem = ((List<Map<String, Object>>) andmed.get("probleemid")).get(0);
		// kogus arrives as a parsed number of unknown boxed type, so it is compared through
		// Number.doubleValue.
		assertEquals(2.0, ((Number) probleem.get("kogus")).doubleValue(), 0);
		assertEquals("4740000000011", probleem.get("joonkood"));
		Map<String, Object> crm = (Map<String, Object>) andmed.get("crm");
		assertTrue(crm.toString(), crm.toString().contains("Mari"));
		// the note is done: the app leaves the client
		oota(() -> praegune(home) instanceof MainFragment);
		assertEquals(0, Olekud.autojuhiVisiidiAlgus);
	}

	@Test
	public void saatelehtedeNimekiriAvabValitudSaatelehe() {
		HomeActivity home = juhtLaeb();
		LogistikaFragment lf = avaKlient(home, "K002");
		SaatelehedFragment nf = (SaatelehedFragment) lf.getChildFragmentManager().findFragmentByTag("saatelehed");
		// String.valueOf lets the check match "43" whatever type the parsed op value has.
		oota(() -> server.requests().stream().anyMatch(r -> "43".equals(String.valueOf(r.get("op")))));
		oota(() -> read(nf.saatelehedView.listSaatlehed).contains("SL-5005"));
		assertTrue(read(nf.saatelehedView.listSaatlehed).contains("Õhtune tarne"));
		// two notes: none opens by itself; the problem catalogues (ops 37, 43) are stored
		assertNull(lf.getChildFragmentManager().findFragmentByTag("saateleht"));
		// The stored catalogues must reach sizes 2 and 3 from the server's data before the test
		// goes on.
		oota(() -> Vaartused.getCrmProbleemid().size() == 2 && Vaartused.getSaateleheProbleemid().size() == 3);

		klikiRida(nf.saatelehedView.listSaatlehed, 1);
		oota(() -> lf.getChildFragmentManager().findFragmentByTag("saateleht") != null);
		SaatelehtFragment sf = (SaatelehtFragment) lf.getChildFragmentManager().findFragmentByTag("saateleht");
		oota(sf::isResumed);
		assertEquals("SL-5005", sf.saatelehtView.textDokNr.getText().toString());
		assertTrue(read(sf.saatelehtView.listKaubad).contains("Rukkileib"));
		// back returns to the list
		assertTrue(lf.onBackPressed());
		oota(() -> lf.getChildFragmentManager().findFragmentByTag("saateleht") == null);
	}

	@Test
	public void saatelehedActivityAvabSaatelehe() {
		HomeActivity home = juhtLaeb();
		// Hosts the same SaatelehedFragment in SaatelehedActivity, started with only the
		// "kliendikood" extra. The chosen note replaces the list in R.id.container.
		SaatelehedActivity a = Robolectric.buildActivity(SaatelehedActivity.class,
				new Intent(home, SaatelehedActivity.class).putExtra("kliendikood", "K002")).setup().get();
		SaatelehedFragment nf = (SaatelehedFragment) a.getSupportFragmentManager().findFragmentById(R.id.container);
		oota(() -> read(nf.saatelehedView.listSaatlehed).contains("SL-5005"));
		klikiRida(nf.saatelehedView.listSaatlehed, 1);
		oota(() -> a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SaatelehtFragment);
		SaatelehtFragment sf = (SaatelehtFragment) a.getSupportFragmentManager().findFragmentById(R.id.container);
		oota(sf::isResumed);
		assertEquals("SL-5005", sf.saatelehtView.textDokNr.getText().toString());
		// Back shows the list again without finishing the activity.
		a.onBackPressed();
		oota(() -> a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SaatelehedFragment);
		assertFalse(a.isFinishing());
	}

	@Test
	public void skännerileidabRea() {
		HomeActivity home = juhtLaeb();
		LogistikaFragment lf = avaKlient(home, "K001");
		// K001 has one note: it opens by itself
		oota(() -> lf.getChildFragmentManager().findFragmentByTag("saateleht") != null);
		SaatelehtFragment sf = (SaatelehtFragment) lf.getChildFragmentManager().findFragmentByTag("saateleht");
		oota(sf::isResumed);
		// the device scanner's broadcast reaches the note as event 12: the row's problem dialog opens
		home.sendBroadcast(new Intent("android.intent.action.SCANRESULT").putExtra("value", "4740000000035"));
		oota(() -> lf.getChildFragmentManager().findFragmentByTag("probleem") != null);
		ProbleemFragment pf = (ProbleemFragment) lf.getChildFragmentManager().findFragmentByTag("probleem");
		oota(pf::isResumed);
		ProbleemView pv = pf.probleemView;
		pv.editKogus.setText("4");
		// The third entry of the problem list is chosen; below, it is stored with probleemID 3.
		pv.adapter.getView(2, null, pv.listProbleemid).findViewById(R.id.radio).performClick();   // the row's problem must be chosen
		assertTrue(pv.buttonSalvesta.isEnabled());
		// the same code again saves as the Save button does
		home.sendBroadcast(new Intent("android.intent.action.SCANRESULT").putExtra("value", "4740000000035"));
		oota(() -> lf.getChildFragmentManager().findFragmentByTag("probleem") == null);
		Saateleht leht = TellikmaDB.getInstance(home).getSaateleht("5001");
		assertEquals(4.0, TellikmaDB.getInstance(home).getSaateleheProbleemid(leht).get(0).kogus, 0);
		assertEquals(3, TellikmaDB.getInstance(home).getSaateleheProbleemid(leht).get(0).probleemID);   // "Klient keeldus"
		// After a problem of 4 the row reads "6/10".
		assertTrue(read(sf.saatelehtView.listKaubad).contains("6/10"));
		// an unknown code on a delivery (liik 0) is refused
		home.sendBroadcast(new Intent("android.intent.action.SCANRESULT").putExtra("value", "123"));
		oota(() -> true);
		assertEquals(home.getString(R.string.teade_eiLeidnud), teade());
		assertNull(lf.getChildFragmentManager().findFragmentByTag("probleem"));
	}

	/** A finished collection note, opened again, is locked: a scan of an unknown code adds no row. */
	@Test
	public void lõpetatudKogumislehtEiLisaSkännitudKoodiReaks() {
		HomeActivity home = juhtLaeb();
		// K003's only note is finished once with a signature only (no name or sum), then opened
		// again.
		SaatelehtFragment sf = avaSaateleht(home, "K003");
		LogistikaFragment lf = (LogistikaFragment) praegune(home);
		lf.buttonVisiidiAlustamine.performClick();
		sf.saatelehtView.buttonLõpeta.performClick();
		oota(() -> lf.getChildFragmentManager().findFragmentById(R.id.container) instanceof AllkiriFragment);
		AllkiriFragment af = (AllkiriFragment) lf.getChildFragmentManager().findFragmentById(R.id.container);
		oota(af::isResumed);
		allkirjasta(af.allkiriView.allkirjaTahvel);
		af.allkiriView.buttonLõpeta.performClick();
		// Waits for both the send and the return to MainFragment, because avaSaateleht has to
		// start again from the clients tab.
		oota(() -> !server.received(38).isEmpty() && praegune(home) instanceof MainFragment);

		SaatelehtFragment lukus = avaSaateleht(home, "K003");
		// The reopened note has olek 1. The later scan of an unknown code must leave its row count
		// unchanged.
		assertEquals(1, lukus.saateleht.olek);
		TellikmaDB db = TellikmaDB.getInstance(home);
		int read = db.getSaateleht("5003").read.size();
		home.sendBroadcast(new Intent("android.intent.action.SCANRESULT").putExtra("value", "123"));
		oota(() -> true);
		assertEquals(read, db.getSaateleht("5003").read.size());
	}

	/** The client's only note, opened by itself. */
	private SaatelehtFragment avaSaateleht(HomeActivity home, String klient) {
		LogistikaFragment lf = avaKlient(home, klient);
		oota(() -> lf.getChildFragmentManager().findFragmentByTag("saateleht") != null);
		SaatelehtFragment sf = (SaatelehtFragment) lf.getChildFragmentManager().findFragmentByTag("saateleht");
		// Returns only once the note fragment has resumed, so callers can use its views at once.
		oota(sf::isResumed);
		return sf;
	}

	@Test
	public void allkirjataLõpetatakseVisiidiProbleemiga() {
		HomeActivity home = juhtLaeb();
		LogistikaFragment lf = avaKlient(home, "K002");
		SaatelehedFragment nf = (SaatelehedFragment) lf.getChildFragmentManager().findFragmentByTag("saatelehed");
		oota(() -> read(nf.saatelehedView.listSaatlehed).contains("SL-5004"));
		// Row 0 is note 5004, the first of K002's two notes.
		klikiRida(nf.saatelehedView.listSaatlehed, 0);
		oota(() -> lf.getChildFragmentManager().findFragmentByTag("saateleht") != null);
		SaatelehtFragment sf = (SaatelehtFragment) lf.getChildFragmentManager().findFragmentByTag("saateleht");
		oota(sf::isResumed);
		lf.buttonVisiidiAlustamine.performClick();
		sf.saatelehtView.buttonLõpeta.performClick();
		oota(() -> lf.getChildFragmentManager().findFragmentById(R.id.container) instanceof AllkiriFragment);
		AllkiriFragment af = (AllkiriFragment) lf.getChildFragmentManager().findFragmentById(R.id.container);
		oota(af::isResumed);
		// no signature: finishing waits for a visit problem
		assertFalse(af.allkiriView.buttonLõpeta.isEnabled());
		// Without a signature, the only way to enable Finish is to choose a visit problem.
		af.allkiriView.buttonProbleem.performClick();
		oota(() -> true);
		AlertDialog valik = (AlertDialog) ShadowDialog.getLatestDialog();
		// The third item of the choice dialog sets the text "Juurdepääs puudub". The crm part
		// below carries probleem 2 as a Long from the parsed data.
		valik.getListView().performItemClick(null, 2, 2);
		oota(() -> true);
		assertEquals("Juurdepääs puudub", af.allkiriView.textProbleem.getText().toString());
		assertTrue(af.allkiriView.buttonLõpeta.isEnabled());
		af.allkiriView.buttonLõpeta.performClick();
		oota(() -> !server.received(38).isEmpty());
		Map<String, Object> andmed = (Map<String, Object>) server.received(38).get(0).get("andmed");
		assertEquals("5004", andmed.get("saateleht"));
		// With no signature the "allkiri" key is left out entirely.
		assertFalse(andmed.containsKey("allkiri"));
		assertEquals(2L, ((Map<String, Object>) andmed.get("crm")).get("probleem"));
		// the client has another note: back to the list, where the sent note comes back done
		oota(() -> lf.getChildFragmentManager().findFragmentById(R.id.container) instanceof SaatelehedFragment);
		oota(() -> TellikmaDB.getInstance(home).getSaateleht("5004").olek == Saateleht.OLEK_VALMIS);
		assertTrue(praegune(home) == lf);
	}
}
