package kma.tellikma.tuf6uf6laud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import kma.tellikma.HomeActivity;
import kma.tellikma.Olekud;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.common.MessageEvent;
import kma.tellikma.data.Kasutaja;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.kufcsitlused.GallupFragment;

import org.greenrobot.eventbus.EventBus;

public class Tuf6uf6laudTest extends I6AppTest {

	private Tuf6uf6laudFragment töölaud(HomeActivity home) {
		Tuf6uf6laudFragment f = tab(home, Tuf6uf6laudFragment.class);
		oota(() -> f.viewTöölaud.viewTööpäev.viewAndmed.getVisibility() == View.VISIBLE);
		return f;
	}

	private static String tekst(View juur, int id) {
		return ((TextView) juur.findViewById(id)).getText().toString();
	}

	private static void päev(Tuf6uf6laudFragment f, String läbisõit, int saadetud) {
		((EditText) f.getView().findViewById(R.id.editLäbisõit)).setText(läbisõit);
		f.getView().findViewById(R.id.buttonAlustaLõpeta).performClick();
		oota(() -> server.received(12).size() == saadetud);
		oota(() -> tekst(f.getView(), R.id.buttonAlustaLõpeta).length() > 0 && f.viewTöölaud.viewTööpäev.viewAndmed.isShown());
	}

	@Test
	public void tööpäevaAlustamineJaLõpetamineSaadabVisiididJaLäbisõidu() {
		HomeActivity home = logiSisse("mari", "mari123");
		Tuf6uf6laudFragment f = töölaud(home);
		View juur = f.getView();
		assertEquals(home.getString(R.string.päevaAlustamine), tekst(juur, R.id.buttonAlustaLõpeta));
		assertEquals(View.VISIBLE, juur.findViewById(R.id.viewImport).getVisibility());
		((android.widget.CheckBox) juur.findViewById(R.id.checkBoxKaubad)).setChecked(false);

		päev(f, "12600", 1);
		Map<String, Object> algus = (Map<String, Object>) server.received(12).get(0).get("andmed");
		assertEquals(3L, algus.get("liik"));
		assertEquals("12600", "" + algus.get("läbisõit"));
		oota(() -> Seaded.kasutaja.päevAlustatud > 0);
		assertFalse(kma.tellikma.data.Filter.importKaubad);
		oota(() -> home.getString(R.string.päevaLõpetamine).equals(tekst(juur, R.id.buttonAlustaLõpeta)));
		assertEquals(View.GONE, juur.findViewById(R.id.viewImport).getVisibility());

		päev(f, "12680", 2);
		Map<String, Object> lõpp = (Map<String, Object>) server.received(12).get(1).get("andmed");
		assertEquals(4L, lõpp.get("liik"));
		oota(() -> Seaded.kasutaja.päevAlustatud == 0 && Seaded.kasutaja.läbisõit == 12680);
		// the report's km of today: end reading less start reading
		oota(() -> "80 km".equals(tekst(juur, R.id.textTänaKm)));
	}

	@Test
	public void aruandeSummadJaKokkupandavadOsad() {
		HomeActivity home = logiSisse("mari", "mari123");
		long täna = Util.getDateOnlyMillis(System.currentTimeMillis());
		visiit(täna + 1000, true, 2, 10);        // 20 €
		visiit(täna + 2000, true, 1, 40);        // 40 €
		visiit(täna + 3000, false, 1, 5);        // open visit: its order counts, the visit does not
		visiit(täna - 86400000L + 1000, true, 3, 10); // yesterday: 30 €
		Tuf6uf6laudFragment f = töölaud(home);
		View juur = f.getView();
		EventBus.getDefault().post(new MessageEvent(10)); // MainFragment.tabVahetus
		oota(() -> "3".equals(tekst(juur, R.id.textTänaTellimusi)));
		assertEquals(Seaded.numberViewFormat.format(65) + " €", tekst(juur, R.id.textTänaSumma));
		assertEquals(Seaded.numberViewFormat.format(65.0 / 3) + " €", tekst(juur, R.id.textTänaKeskmine));
		assertEquals("2", tekst(juur, R.id.textTänaVisiite));
		assertEquals("1", tekst(juur, R.id.textEileTellimusi));
		assertEquals(Seaded.numberViewFormat.format(30) + " €", tekst(juur, R.id.textEileSumma));

		View aruanne = f.viewTöölaud.viewAruanne.getRootView();
		juur.findViewById(R.id.viewAruandePealkiri).performClick();
		assertEquals(View.GONE, aruanne.getVisibility());
		juur.findViewById(R.id.viewAruandePealkiri).performClick();
		assertEquals(View.VISIBLE, aruanne.getVisibility());
		juur.findViewById(R.id.viewTööpäevaPealkiri).performClick();
		assertEquals(View.GONE, f.viewTöölaud.viewTööpäev.getRootView().getVisibility());
		juur.findViewById(R.id.viewEesmärgidPealkiri).performClick();
		assertNotEquals(View.VISIBLE, juur.findViewById(R.id.webViewEesmärgid).getVisibility());
	}

	@Test
	public void eesmärgidTulevadServeristHtmlina() {
		HomeActivity home = logiSisse("mari", "mari123");
		Tuf6uf6laudFragment f = töölaud(home);
		android.webkit.WebView web = f.getView().findViewById(R.id.webViewEesmärgid);
		oota(() -> shadowOf(web).getLastLoadData() != null);
		assertTrue(shadowOf(web).getLastLoadData().data.contains("Müügieesmärk"));
		assertTrue(server.requests().stream().anyMatch(r -> ((Number) r.get("op")).intValue() == 40));
	}

	@Test
	public void autojuhiVeoringiLõpetamineSaadabVisiidi() {
		HomeActivity home = logiSisse("kmademo", "jaan", "jaan123", k -> k.autojuht = true);
		Tuf6uf6laudFragment f = töölaud(home);
		VeoringView veoring = f.getView().findViewById(R.id.viewVeoring);
		oota(() -> veoring.getVisibility() == View.VISIBLE && veoring.listVeoringid.getChildCount() > 0);
		assertEquals(home.getString(R.string.veoringiLõpetamine), veoring.textPealkiri.getText().toString());
		assertEquals(1, veoring.listVeoringid.getChildCount());
		assertEquals(View.GONE, f.getView().findViewById(R.id.cardViewAruanne).getVisibility());
		veoring.listVeoringid.getChildAt(0).performClick();
		jah();
		oota(() -> server.received(12).size() == 1);
		Map<String, Object> crm = (Map<String, Object>) server.received(12).get(0).get("andmed");
		assertEquals(7L, crm.get("liik"));
		assertEquals("R2", crm.get("dokid"));
	}

	@Test
	public void päevaAlustamiseKüsitlusSaadetakseVastustega() {
		server.setSeadistus("alustamisküsitlus", "101");
		try {
			HomeActivity home = logiSisse("mari", "mari123");
			laeAndmed(home);
			Tuf6uf6laudFragment f = töölaud(home);
			f.getView().findViewById(R.id.buttonAlustaLõpeta).performClick();
			oota(() -> praegune(home) instanceof GallupFragment);
			GallupFragment g = (GallupFragment) praegune(home);
			ViewGroup küsimused = g.getView().findViewById(R.id.viewKüsimused);
			vali(küsimused, 1);
			kirjuta(küsimused, EditText.class, 0, "7");
			g.getView().findViewById(R.id.buttonLõpeta).performClick();
			oota(() -> praegune(home) instanceof kma.tellikma.MainFragment);
			oota(() -> server.received(12).size() == 1 && server.received(16).size() == 1);
			List<Map<String, Object>> vastused = (List<Map<String, Object>>) server.received(16).get(0).get("andmed");
			assertTrue(vastused.toString(), vastused.stream().anyMatch(v -> "Jah".equals(v.get("vastus"))));
			assertTrue(vastused.toString(), vastused.stream().anyMatch(v -> "7".equals("" + v.get("vastus"))));
			assertEquals(3L, ((Map<String, Object>) server.received(12).get(0).get("andmed")).get("liik"));
			oota(() -> Seaded.kasutaja.päevAlustatud > 0);
		} finally {
			server.setSeadistus("alustamisküsitlus", null);
		}
	}

	private static long päringuid(int op) {
		return server.requests().stream().filter(r -> ((Number) r.get("op")).intValue() == op).count();
	}

	/** A milk-truck driver of the company whose code Seaded.kasPiimaautoJuht knows; the drivers' list (op 25) on the board. */
	private Spinner autojuhid(HomeActivity home) {
		Spinner s = töölaud(home).getView().findViewById(R.id.listAutojuhid);
		oota(() -> s.getAdapter() != null && s.getAdapter().getCount() > 2 && s.getOnItemSelectedListener() != null);
		return s;
	}

	@Test
	public void piimaautojuhiValikLaebKliendidJaUuendabTöölauda() {
		HomeActivity home = logiSisse("TrE3d5", "toomas", "toomas1", k -> k.autojuht = true);
		Spinner s = autojuhid(home);
		assertEquals("", ((Kasutaja) s.getSelectedItem()).kasutajanimi);
		assertEquals(0, päringuid(3)); // no driver yet: no import
		long eesmärgid = päringuid(40);
		int i = 1;
		while (!"piret".equals(((Kasutaja) s.getAdapter().getItem(i)).kasutajanimi)) i++;
		s.setSelection(i, false); // Robolectric's setSelection(i) calls the listener once more than a device does
		// registered (op 53), then the driver's clients are loaded (op 3) and the board reloads (event 39)
		oota(() -> server.received(53).size() == 1 && TellikmaDB.getInstance(home).getKlient("K003") != null);
		assertEquals(1, päringuid(3));
		assertTrue(päringuid(40) > eesmärgid);
	}

	@Test
	public void salvestatudAutojuhtTaastubJaTühiValikEiLae() {
		Olekud.setPiimaautojuht(RuntimeEnvironment.getApplication(), "PIRET");
		HomeActivity home = logiSisse("TrE3d5", "toomas", "toomas1", k -> k.autojuht = true);
		Spinner s = autojuhid(home);
		assertEquals("piret", ((Kasutaja) s.getSelectedItem()).kasutajanimi);
		ootaTaustatööd();
		assertTrue(server.received(53).isEmpty()); // restoring is no new choice
		long importe = päringuid(3);
		int toaste = ShadowToast.shownToastCount();
		s.setSelection(0, false);
		oota(() -> server.received(53).size() == 1 && ShadowToast.shownToastCount() > toaste);
		assertEquals("", ((Map<String, Object>) server.received(53).get(0).get("andmed")).get("autojuht"));
		assertEquals(home.getString(R.string.nimi) + " " + home.getString(R.string.puudub), ShadowToast.getTextOfLatestToast());
		ootaTaustatööd();
		assertEquals(importe, päringuid(3));
	}
}
