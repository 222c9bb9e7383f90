/*
 * Tests master-data loading from MainFragment's menu: the choice dialog, the wait dialog fragment
 * tagged "andmeteootamine", partial loads chosen with checkboxes, a refused request and
 * cancellation. Two further tests cover the info screen's upgrade and crash reporting to the admin
 * server. The tests see what a load did through request counts per op (päringuid) and through
 * delays and HTTP statuses set on the server. Filter's import flags are static, so the test that
 * changes them restores them in finally.
 */
package kma.tellikma.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.List;
import java.util.Map;

import kma.tellikma.HomeActivity;
import kma.tellikma.InfoActivity;
import kma.tellikma.MainFragment;
import kma.tellikma.R;
import kma.tellikma.data.Filter;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.usecase.FailiHaldus;

/** Master-data import from MainFragment's menu, the info screen's upgrade, reports to the admin server. */
public class AndmedTest extends LoginAppTest {

	/** MainFragment's menu, then the load dialog's "all" button; returns when the wait dialog closes. */
	private static MainFragment laeMenüüst(HomeActivity home) {
		// The caller must be logged in with MainFragment on screen, or this cast throws.
		MainFragment main = (MainFragment) praegune(home);
		assertTrue(menüü(main, R.menu.main_menu, R.id.menuMasterdata));
		Dialog valik = dialoog();
		assertTrue(valik.isShowing());
		valik.findViewById(R.id.buttonKõik).performClick();
		// Without executePendingTransactions the wait dialog fragment might not be added yet, and
		// the assertNotNull would fail.
		main.getChildFragmentManager().executePendingTransactions();
		assertNotNull(main.getChildFragmentManager().findFragmentByTag("andmeteootamine"));
		// The wait dialog's fragment is removed when the load ends, whether it succeeded or
		// failed, which is what lets the refused-load test use this helper too.
		oota(() -> main.getChildFragmentManager().findFragmentByTag("andmeteootamine") == null);
		return main;
	}

	@Test
	public void theMenuLoadsTheMasterDataIntoTheDatabase() {
		HomeActivity home = logiSisse("mari", "mari123");
		laeMenüüst(home);
		TellikmaDB db = TellikmaDB.getInstance(home);
		assertNotNull(db.getKlient("K001"));
		// Each listed op must have been requested at least once; the message names the op that was
		// missing.
		for (int op : new int[] {14, 3, 15, 19, 4, 17, 13})
			assertTrue("op " + op, päringuid(op) > 0);
		// An op 11 request whose data contains "masterdata" may come after the wait dialog closes,
		// hence the wait.
		oota(() -> server.received(11).stream().anyMatch(r -> String.valueOf(r.get("andmed")).contains("masterdata")));
	}

	@Test
	public void theChosenProductsAndPicturesLoadWhileTheWaitDialogShowsTheStep() {
		HomeActivity home = logiSisse("mari", "mari123");
		laeAndmed(home);                                   // the settings name the picture server
		ootaTaustatööd();
		TellikmaDB db = TellikmaDB.getInstance(home);
		// The product picture's file is expected to be absent after the plain load, so the length
		// check at the end shows this load wrote it.
		File pilt = FailiHaldus.getKaubaPildiFail(db.getKaup("P001"));
		assertFalse(pilt.exists());
		server.setViivitus(14, 500);                       // the dialog listens before the first step ends
		server.setViivitus(4, 1500);                       // the products come slowly
		MainFragment main = (MainFragment) praegune(home);
		// The import flags are static and this test's choices change them, so they are saved here
		// for the finally block.
		boolean[] enne = {Filter.importKliendid, Filter.importKaubad, Filter.importPildid, Filter.importKõik};
		assertTrue(menüü(main, R.menu.main_menu, R.id.menuMasterdata));
		Dialog valik = dialoog();
		for (int id : new int[] {R.id.checkBoxKliendid, R.id.checkBoxKaubad, R.id.checkBoxPildid}) {
			android.widget.CheckBox c = valik.findViewById(id);
			// A box is clicked only when its state is wrong: a checked clients box is cleared, and
			// unchecked products or pictures boxes are ticked.
			if (c.isChecked() == (id == R.id.checkBoxKliendid)) c.performClick();  // products and pictures
		}
		try {
			valik.findViewById(R.id.buttonAlusta).performClick();
			main.getChildFragmentManager().executePendingTransactions();
			androidx.fragment.app.DialogFragment ootamine = (androidx.fragment.app.DialogFragment) main.getChildFragmentManager().findFragmentByTag("andmeteootamine");
			// The wait dialog's text starts with the products name, a newline and the loading
			// text; op 4's 1500 ms delay keeps that step on screen long enough to be seen.
			oota(() -> tekstid(ootamine.getDialog().getWindow().getDecorView())
					.startsWith(home.getString(R.string.kaubad) + "\n" + home.getString(R.string.andmeteLaadimine)));
			oota(() -> main.getChildFragmentManager().findFragmentByTag("andmeteootamine") == null);
		} finally {
			// The finally block restores the flags even when a wait or an assertion fails, so
			// later tests start from the same flags.
			Filter.importKliendid = enne[0];
			Filter.importKaubad = enne[1];
			Filter.importPildid = enne[2];
			Filter.importKõik = enne[3];
		}
		assertTrue(pilt.length() > 0);
		assertTrue(FailiHaldus.getKaubaPildiFail(db.getKaup("P003")).length() > 0);
		// Op 4 ran twice, once in laeAndmed and once here, while op 3 ran only in laeAndmed,
		// because clients were unchecked.
		assertEquals(2, päringuid(4));
		assertEquals(1, päringuid(3));                     // the clients were not loaded again
	}

	@Test
	public void aRefusedLoadShowsTheMissingRight() {
		HomeActivity home = logiSisse("mari", "mari123");
		// laeMenüüst still returns, because the wait dialog closes on the error; the missing-right
		// message follows.
		server.setHttpStatus(3, 403);
		laeMenüüst(home);
		ootaDialoogi(home.getString(R.string.teade_puudubÕigus));
	}

	@Test
	public void theCancelButtonStopsARunningLoad() {
		HomeActivity home = logiSisse("mari", "mari123");
		ootaTaustatööd();
		// Clearing the recorded requests makes the counts at the end cover only this load.
		server.clearReceived();
		server.setViivitus(3, 3000); // the clients' list comes slowly
		MainFragment main = (MainFragment) praegune(home);
		assertTrue(menüü(main, R.menu.main_menu, R.id.menuMasterdata));
		dialoog().findViewById(R.id.buttonKõik).performClick();
		main.getChildFragmentManager().executePendingTransactions();
		androidx.fragment.app.DialogFragment ootamine = (androidx.fragment.app.DialogFragment) main.getChildFragmentManager().findFragmentByTag("andmeteootamine");
		// Cancel is clicked only once op 14 has been requested, while op 3's 3000 ms delay keeps
		// the load in flight.
		oota(() -> päringuid(14) > 0); // the load is under way
		android.widget.Button katkesta = ootamine.getDialog().findViewById(R.id.buttonKatkesta);
		katkesta.performClick();
		// The cancel button is disabled at once, before the load has actually stopped.
		assertTrue(!katkesta.isEnabled());
		ootaDialoogi(home.getString(R.string.katkestatud));
		assertTrue(main.getChildFragmentManager().findFragmentByTag("andmeteootamine") == null);
		ootaTaustatööd();
		// The load stopped before clients were stored and before ops 15 and 4 were ever requested.
		assertTrue(TellikmaDB.getInstance(home).getKlient("K001") == null);
		assertEquals(0, päringuid(15) + päringuid(4));
	}

	@Test
	public void theInfoScreenShowsTheVersionAndUpgrades() {
		HomeActivity home = logiSisse("mari", "mari123");
		assertTrue(menüü(praegune(home), R.menu.main_menu, R.id.menuInfo));
		Intent intent = shadowOf(home).getNextStartedActivity();
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
		assertEquals("ver 4.120", ((TextView) info.findViewById(R.id.textVersioon)).getText().toString());
		info.findViewById(R.id.viewVersioon).performClick();
		// Confirming the upgrade question leads to an installer intent with the APK MIME type.
		jah();
		oota(() -> shadowOf(info).peekNextStartedActivity() != null);
		assertEquals("application/vnd.android.package-archive", shadowOf(info).getNextStartedActivity().getType());
	}

	@Test
	public void aCrashIsReportedToTheAdminServer() throws Exception {
		logiSisse("mari", "mari123");
		// The uncaught exception on a fresh thread goes to the default uncaught-exception handler;
		// join makes sure it has been thrown before the wait starts.
		Thread t = new Thread(() -> { throw new IllegalStateException("kokkujooks"); });
		t.start();
		t.join();
		oota(() -> !server.received(30).isEmpty());
		Map<String, Object> viga = (Map<String, Object>) server.received(30).get(0).get("andmed");
		// The crash report carries a fixed error kind, the logged-in user and text containing the
		// exception message.
		assertEquals("käsitlemata", viga.get("viga"));
		assertEquals("mari", viga.get("kasutaja"));
		assertTrue(String.valueOf(viga.get("veainfo")).contains("kokkujooks"));
	}
}
