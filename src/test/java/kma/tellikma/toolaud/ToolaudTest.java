/*
 * Robolectric tests of the home board's working-day screen. Each test logs a user in through the
 * inherited helpers, then drives the fragment's views while the shared test server records what
 * the app sends. töölaud reaches the board and waits until the day's data panel is visible. päev
 * types an odometer reading and presses start/end, then waits until the server holds the expected
 * number of op-12 requests and the button shows its new label. Assertions read the requests'
 * andmed maps, the board's texts and the static Seaded and Filter state.
 */
package kma.tellikma.toolaud;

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
import kma.tellikma.kusitlused.GallupFragment;

import org.greenrobot.eventbus.EventBus;

/**
 * The server is static, so settings put on it with setSeadistus persist into later tests unless
 * taken back, as the start-survey test does in its finally block.
 */
public class ToolaudTest extends ToolaudAppTest {

	/**
	 * Returns the board fragment only once the day's data panel is visible, so callers can read
	 * and click its views without racing the first load.
	 */
	private ToolaudFragment töölaud(HomeActivity home) {
		ToolaudFragment f = tab(home, ToolaudFragment.class);
		oota(() -> f.viewTöölaud.viewTööpäev.viewAndmed.getVisibility() == View.VISIBLE);
		return f;
	}

	private static String tekst(View juur, int id) {
		return ((TextView) juur.findViewById(id)).getText().toString();
	}

	/**
	 * saadetud is the running total of op-12 requests, not the ones from this call alone: a start
	 * passes 1 and the end that follows passes 2. The second wait makes sure the button has a
	 * label and the panel is shown again before the caller reads the board.
	 */
	private static void päev(ToolaudFragment f, String läbisõit, int saadetud) {
		((EditText) f.getView().findViewById(R.id.editLäbisõit)).setText(läbisõit);
		f.getView().findViewById(R.id.buttonAlustaLõpeta).performClick();
		oota(() -> server.received(12).size() == saadetud);
		oota(() -> tekst(f.getView(), R.id.buttonAlustaLõpeta).length() > 0 && f.viewTöölaud.viewTööpäev.viewAndmed.isShown());
	}

	@Test
	public void tööpäevaAlustamineJaLõpetamineSaadabVisiididJaLäbisõidu() {
		HomeActivity home = logiSisse("mari", "mari123");
		ToolaudFragment f = töölaud(home);
		View juur = f.getView();
		assertEquals(home.getString(R.string.päevaAlustamine), tekst(juur, R.id.buttonAlustaLõpeta));
		assertEquals(View.VISIBLE, juur.findViewById(R.id.viewImport).getVisibility());
		((android.widget.CheckBox) juur.findViewById(R.id.checkBoxKaubad)).setChecked(false);
		kma.tellikma.data.Filter.importKõik = false;          // as a login leaves it (an earlier test's "load all" stays static)

		// The start is the first op-12 request, so index 0 holds it, and its andmed carry liik 3
		// and the typed reading.
		päev(f, "12600", 1);
		Map<String, Object> algus = (Map<String, Object>) server.received(12).get(0).get("andmed");
		assertEquals(3L, algus.get("liik"));
		assertEquals("12600", "" + algus.get("läbisõit"));
		oota(() -> Seaded.kasutaja.päevAlustatud > 0);
		assertFalse(kma.tellikma.data.Filter.importKaubad);
		oota(() -> päringuid(3) == 1);                        // the day's import: clients (op 3), no products (op 4)
		assertEquals(0, päringuid(4));
		oota(() -> home.getString(R.string.päevaLõpetamine).equals(tekst(juur, R.id.buttonAlustaLõpeta)));
		assertEquals(View.GONE, juur.findViewById(R.id.viewImport).getVisibility());

		// The end is the second op-12 request and carries liik 4. Afterwards the day-start time is
		// back to 0 and the stored reading is the end value.
		päev(f, "12680", 2);
		Map<String, Object> lõpp = (Map<String, Object>) server.received(12).get(1).get("andmed");
		assertEquals(4L, lõpp.get("liik"));
		// With 12600 at start and 12680 at end, the report must read 12680 − 12600 = 80 km.
		oota(() -> Seaded.kasutaja.päevAlustatud == 0 && Seaded.kasutaja.läbisõit == 12680);
		// the report's km of today: end reading less start reading
		oota(() -> "80 km".equals(tekst(juur, R.id.textTänaKm)));
	}

	@Test
	public void aruandeSummadJaKokkupandavadOsad() {
		HomeActivity home = logiSisse("mari", "mari123");
		// Midnight of today in millis. The visits are placed a few seconds after it, and one a day
		// (86400000 ms) earlier for yesterday.
		long täna = Util.getDateOnlyMillis(System.currentTimeMillis());
		visiit(täna + 1000, true, 2, 10);        // 20 €
		visiit(täna + 2000, true, 1, 40);        // 40 €
		visiit(täna + 3000, false, 1, 5);        // open visit: its order counts, the visit does not
		visiit(täna - 86400000L + 1000, true, 3, 10); // yesterday: 30 €
		ToolaudFragment f = töölaud(home);
		View juur = f.getView();
		// The tab-change event is posted so the figures below come from a refresh made after the
		// visits above were stored.
		EventBus.getDefault().post(new MessageEvent(10)); // MainFragment.tabVahetus
		// Today has three orders, the open visit's included: 2 × 10 + 1 × 40 + 1 × 5 = 65 €,
		// average 65 / 3 ≈ 21.67 €. Visits count only the two closed ones. Yesterday has one order
		// of 3 × 10 = 30 €.
		oota(() -> "3".equals(tekst(juur, R.id.textTänaTellimusi)));
		assertEquals(Seaded.numberViewFormat.format(65) + " €", tekst(juur, R.id.textTänaSumma));
		assertEquals(Seaded.numberViewFormat.format(65.0 / 3) + " €", tekst(juur, R.id.textTänaKeskmine));
		assertEquals("2", tekst(juur, R.id.textTänaVisiite));
		assertEquals("1", tekst(juur, R.id.textEileTellimusi));
		assertEquals(Seaded.numberViewFormat.format(30) + " €", tekst(juur, R.id.textEileSumma));

		View aruanne = f.viewTöölaud.viewAruanne.getRootView();
		// Each header click toggles its section: the first click hides the report and the second
		// shows it again.
		juur.findViewById(R.id.viewAruandePealkiri).performClick();
		assertEquals(View.GONE, aruanne.getVisibility());
		juur.findViewById(R.id.viewAruandePealkiri).performClick();
		assertEquals(View.VISIBLE, aruanne.getVisibility());
		juur.findViewById(R.id.viewTööpäevaPealkiri).performClick();
		assertEquals(View.GONE, f.viewTöölaud.viewTööpäev.getRootView().getVisibility());
		juur.findViewById(R.id.viewEesmärgidPealkiri).performClick();
		// Only asserts that the goals view is not visible after the click, GONE and INVISIBLE
		// alike.
		assertNotEquals(View.VISIBLE, juur.findViewById(R.id.webViewEesmärgid).getVisibility());
	}

	@Test
	public void eesmärgidTulevadServeristHtmlina() {
		HomeActivity home = logiSisse("mari", "mari123");
		ToolaudFragment f = töölaud(home);
		android.webkit.WebView web = f.getView().findViewById(R.id.webViewEesmärgid);
		// Waits until the web view's shadow records HTML loaded with a base URL, then checks that
		// the text holds the server's goal heading and that an op-40 request was logged.
		oota(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Müügieesmärk"));
		assertTrue(server.requests().stream().anyMatch(r -> ((Number) r.get("op")).intValue() == 40));
	}

	@Test
	public void autojuhiVeoringiLõpetamineJaAlustamineSaadavadVisiidid() {
		// Logs in under another company code with a user whose autojuht flag the lambda sets,
		// which brings the delivery-round view onto the board.
		HomeActivity home = logiSisse("kmademo", "jaan", "jaan123", k -> k.autojuht = true);
		ToolaudFragment f = töölaud(home);
		VeoringView veoring = f.getView().findViewById(R.id.viewVeoring);
		// The round list fills after the board opens, so the wait covers both visibility and at
		// least one row.
		oota(() -> veoring.getVisibility() == View.VISIBLE && veoring.listVeoringid.getChildCount() > 0);
		assertEquals(home.getString(R.string.veoringiLõpetamine), veoring.textPealkiri.getText().toString());
		assertEquals(1, veoring.listVeoringid.getChildCount());
		// A driver's board hides the report card.
		assertEquals(View.GONE, f.getView().findViewById(R.id.cardViewAruanne).getVisibility());
		// Clicking the running round and confirming ends it. The first op-12 request carries liik
		// 7 and the round's document id in dokid.
		veoring.listVeoringid.getChildAt(0).performClick();
		jah();
		oota(() -> server.received(12).size() == 1);
		Map<String, Object> crm = (Map<String, Object>) server.received(12).get(0).get("andmed");
		assertEquals(7L, crm.get("liik"));
		assertEquals("R2", crm.get("dokid"));
		// no round running: the rounds to start are offered; starting one is sent as a visit of kind 6
		oota(() -> home.getString(R.string.veoringiAlustamine).equals(veoring.textPealkiri.getText().toString())
				&& veoring.listVeoringid.getChildCount() == 1);
		// Confirming sends the started round as the second op-12 request with liik 6, and the
		// title switches back to ending a round.
		veoring.listVeoringid.getChildAt(0).performClick();
		jah();
		oota(() -> server.received(12).size() == 2);
		crm = (Map<String, Object>) server.received(12).get(1).get("andmed");
		assertEquals(6L, crm.get("liik"));
		assertEquals("R1", crm.get("dokid"));
		oota(() -> home.getString(R.string.veoringiLõpetamine).equals(veoring.textPealkiri.getText().toString()));
	}

	@Test
	public void tööpäevaNäitajad() {
		HomeActivity home = logiSisse("mari", "mari123");
		laeAndmed(home);
		ToolaudFragment f = töölaud(home);
		View juur = f.getView();
		// The day info panel stays hidden until a day is started.
		assertEquals(View.GONE, juur.findViewById(R.id.viewPäevaInfo).getVisibility());
		päev(f, "12600", 1);
		oota(() -> Seaded.kasutaja.päevAlustatud > 0);
		long nüüd = System.currentTimeMillis();
		// A minute old, closed but not sent yet, this visit alone makes the day sum 2 × 10 = 20 €.
		visiit(nüüd - 60000, true, 2, 10);                     // sent not yet: 20 €
		TellikmaDB db = TellikmaDB.getInstance(home);
		// The second visit's first document is set to olek 1 and stored. It then counts in the
		// pending line (ending in 1) and adds nothing to the 20 € sum.
		kma.tellikma.data.Dokument pooleli = db.getDokumendid(visiit(nüüd, false, 1, 5).ID).get(0);
		pooleli.olek = 1;                                      // waiting: counted apart, not summed
		db.salvestaDokument(pooleli);
		EventBus.getDefault().post(new MessageEvent(10));
		// K001 visited of today's three planned clients (K001, K002, K003)
		oota(() -> "1/3".equals(tekst(juur, R.id.textTänasedKliendid)));
		assertEquals(View.VISIBLE, juur.findViewById(R.id.viewPäevaInfo).getVisibility());
		assertEquals(Seaded.numberViewFormat.format(20) + " €", tekst(juur, R.id.textPäevaSumma));
		// The day started moments ago, so its length shows as 0h 0min.
		assertEquals("0h 0min", tekst(juur, R.id.textPäevaPikkus));
		assertTrue(tekst(juur, R.id.textDokumentePooleli).endsWith(" 1"));
		assertTrue(tekst(juur, R.id.textDokumenteSaatmata).endsWith(" 1"));
	}

	@Test
	public void g4sTööpäevEiMuutuLäbisõiduta() {
		HomeActivity home = logiSisse("g4s2020", "gert", "gert123", k -> { });  // the code as Seaded.kasG4S has it
		ToolaudFragment f = töölaud(home);
		assertEquals("", tekst(f.getView(), R.id.editLäbisõit));              // G4S: no reading offered
		// Pressing start with the reading empty shows the reading message and sends nothing.
		f.getView().findViewById(R.id.buttonAlustaLõpeta).performClick();
		assertEquals(home.getString(R.string.läbisõit), teade());
		assertTrue(server.received(12).isEmpty());
		// The message dialog is closed before the real start, after which päev sends one op-12
		// request carrying the typed 250.
		org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
		päev(f, "250", 1);
		assertEquals("250", "" + ((Map<String, Object>) server.received(12).get(0).get("andmed")).get("läbisõit"));
	}

	@Test
	public void päevaLõpetamiseKüsitlusKõigiVastuseliikidega() {
		// Before login, the server is given survey 104 as the end-of-day survey. No start survey
		// is set, so the start below goes out at once.
		server.setSeadistus("lõpetamisküsitlus", "104");
		HomeActivity home = logiSisse("mari", "mari123");
		laeAndmed(home);
		ToolaudFragment f = töölaud(home);
		päev(f, "12600", 1);                                  // no start survey: the start goes at once
		oota(() -> Seaded.kasutaja.päevAlustatud > 0);
		// With a day running, the same button opens the survey screen instead of sending the end.
		// The wait covers both the fragment and its view.
		f.getView().findViewById(R.id.buttonAlustaLõpeta).performClick();
		oota(() -> praegune(home) instanceof GallupFragment && praegune(home).getView() != null);
		GallupFragment g = (GallupFragment) praegune(home);
		ViewGroup k = g.getView().findViewById(R.id.viewKüsimused);
		vali(k, 2);                                           // list (item 0: no answer)
		kirjuta(k, EditText.class, 0, "Vihmane päev");        // text
		kirjuta(k, EditText.class, 1, "42,5");                // decimal, one place
		kirjuta(k, EditText.class, 2, "1,5");                 // several numbers: one not a number stays empty
		kirjuta(k, EditText.class, 3, "x");
		kirjuta(k, EditText.class, 4, "2,1");                 // price and tills: no working tills known, no till count
		kirjuta(k, EditText.class, 5, "3");
		// a photo of the day's survey: kept apart from visits, sent with the day (op 26), then removed
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
		g.getView().findViewById(R.id.buttonKaamera).performClick();
		android.content.Intent kaamera = shadowOf(home).getNextStartedActivity();
		// The target file comes from the intent's EXTRA_OUTPUT URI, and a 40 × 30 JPEG is written
		// there so the returned result points at a real picture.
		java.io.File foto = new java.io.File(((android.net.Uri) kaamera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath());
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(foto)) {
			android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		shadowOf(home).receiveResult(kaamera, android.app.Activity.RESULT_OK, null);
		oota(() -> true);
		g.getView().findViewById(R.id.buttonLõpeta).performClick();
		// Finishing sends the end as the second op-12 request plus one op-16 answers request. The
		// photo reaches the server under its own file name and the local file is removed
		// afterwards.
		oota(() -> server.received(12).size() == 2 && server.received(16).size() == 1);
		assertNotNull(server.file(foto.getName()));
		oota(() -> !foto.exists());
		assertEquals(4L, ((Map<String, Object>) server.received(12).get(1).get("andmed")).get("liik"));
		List<Map<String, Object>> vastused = (List<Map<String, Object>>) server.received(16).get(0).get("andmed");
		// Expected answers are list item 2, the text, 42.5 in the one-place decimal format, and
		// the two number pairs. In those pairs, the non-number and the missing till count each
		// leave the part after the bar empty.
		for (String v : new String[] {"Vihm", "Vihmane päev", Seaded.getDecimalFormat(1).format(42.5), "1,5|", "2,1|"})
			assertTrue(v + " " + vastused, vastused.stream().anyMatch(m -> v.equals("" + m.get("vastus"))));
		oota(() -> Seaded.kasutaja.päevAlustatud == 0);
	}

	@Test
	public void päevaAlustamiseKüsitlusSaadetakseVastustega() {
		// Sets survey 101 as the start-of-day survey. The finally block clears it so other tests
		// on the shared server start their day without it.
		server.setSeadistus("alustamisküsitlus", "101");
		try {
			HomeActivity home = logiSisse("mari", "mari123");
			laeAndmed(home);
			ToolaudFragment f = töölaud(home);
			// With a start survey set, pressing start opens the survey instead of sending at once.
			f.getView().findViewById(R.id.buttonAlustaLõpeta).performClick();
			oota(() -> praegune(home) instanceof GallupFragment);
			GallupFragment g = (GallupFragment) praegune(home);
			ViewGroup küsimused = g.getView().findViewById(R.id.viewKüsimused);
			// Item 1 of the list is expected back as the answer Jah, and the text field as 7.
			vali(küsimused, 1);
			kirjuta(küsimused, EditText.class, 0, "7");
			g.getView().findViewById(R.id.buttonLõpeta).performClick();
			// The start (liik 3) is sent only after the survey is finished and the main screen is
			// back, together with one op-16 answers request.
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
		// Counts the requests in the shared server's log whose op field has the given value. Tests
		// compare counts before and after a step because earlier requests may already be there.
		return server.requests().stream().filter(r -> ((Number) r.get("op")).intValue() == op).count();
	}

	/** A milk-truck driver of the company whose code Seaded.kasPiimaautoJuht knows; the drivers' list (op 25) on the board. */
	private Spinner autojuhid(HomeActivity home) {
		Spinner s = töölaud(home).getView().findViewById(R.id.listAutojuhid);
		// Waits for more than two entries and a listener. Entry 0 is the empty choice, and a
		// selection made before the listener is set would trigger no callback.
		oota(() -> s.getAdapter() != null && s.getAdapter().getCount() > 2 && s.getOnItemSelectedListener() != null);
		return s;
	}

	@Test
	public void piimaautojuhiValikLaebKliendidJaUuendabTöölauda() {
		HomeActivity home = logiSisse("TrE3d5", "toomas", "toomas1", k -> k.autojuht = true);
		Spinner s = autojuhid(home);
		// No driver is stored yet, so the empty entry is selected and no client import has run.
		assertEquals("", ((Kasutaja) s.getSelectedItem()).kasutajanimi);
		assertEquals(0, päringuid(3)); // no driver yet: no import
		// The goal requests so far, kept to show the board reloading after the choice.
		long eesmärgid = päringuid(40);
		int i = 1;
		while (!"piret".equals(((Kasutaja) s.getAdapter().getItem(i)).kasutajanimi)) i++;
		s.setSelection(i, false); // Robolectric's setSelection(i) calls the listener once more than a device does
		// registered (op 53), then the driver's clients are loaded (op 3) and the board reloads (event 39)
		oota(() -> server.received(53).size() == 1 && TellikmaDB.getInstance(home).getKlient("K003") != null);
		// Exactly one client import follows the choice, and the extra goal requests show the board
		// reloaded.
		assertEquals(1, päringuid(3));
		assertTrue(päringuid(40) > eesmärgid);
	}

	@Test
	public void salvestatudAutojuhtTaastubJaTühiValikEiLae() {
		// The driver is stored before login in upper case, while the restored entry's user name is
		// in lower case.
		Olekud.setPiimaautojuht(RuntimeEnvironment.getApplication(), "PIRET");
		HomeActivity home = logiSisse("TrE3d5", "toomas", "toomas1", k -> k.autojuht = true);
		Spinner s = autojuhid(home);
		assertEquals("piret", ((Kasutaja) s.getSelectedItem()).kasutajanimi);
		ootaTaustatööd();
		assertTrue(server.received(53).isEmpty()); // restoring is no new choice
		long importe = päringuid(3);
		int toaste = ShadowToast.shownToastCount();
		// Picking the empty entry still registers the choice (op 53 with an empty autojuht) and
		// shows the name-missing toast. It starts no import, so the op-3 count stays as it was.
		s.setSelection(0, false);
		oota(() -> server.received(53).size() == 1 && ShadowToast.shownToastCount() > toaste);
		assertEquals("", ((Map<String, Object>) server.received(53).get(0).get("andmed")).get("autojuht"));
		assertEquals(home.getString(R.string.nimi) + " " + home.getString(R.string.puudub), ShadowToast.getTextOfLatestToast());
		ootaTaustatööd();
		assertEquals(importe, päringuid(3));
	}
}
