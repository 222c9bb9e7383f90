/*
 * Tests MainFragment's tabs and options menu after login. Tab titles are read as the tab layout's
 * texts joined by newlines, so the set and order of tabs become one string to compare. Menu
 * visibility is checked on a menu rebuilt from the fragment's callbacks each time, so it follows
 * the selected tab and the user's settings.
 */
package kma.tellikma.kliendid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import kma.tellikma.AppTest;
import kma.tellikma.HomeActivity;
import kma.tellikma.HtmlFragment;
import kma.tellikma.InfoActivity;
import kma.tellikma.MainFragment;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.login.SeadedFragment;

/** MainFragment / MainView: the tabs, the restored tab and the options menu. */
public class MainFragmentTest extends KliendidAppTest {

	private static String tabid(HomeActivity home) {
		// Each tab title ends in a newline, as the expected strings show.
		return tekstid(home.findViewById(R.id.tabLayout));
	}

	@Test
	public void agentHasFourTabsAndADriverOnlyDeskAndClients() {
		HomeActivity home = logiSisse("mari", "mari123");
		assertEquals("Töölaud\nKliendid\nKaubad\nAjalugu\n", tabid(home));

		home = sisseAndmetega("jaan", "jaan123");   // op 14 says "autojuht": the rights changed, Home restarts
		assertTrue(Seaded.kasutaja.autojuht);
		assertEquals("Töölaud\nKliendid\n", tabid(home));
	}

	@Test
	public void theLastChosenTabIsShownAtTheNextStart() {
		HomeActivity home = logiSisse("mari", "mari123");
		TabLayout tabs = home.findViewById(R.id.tabLayout);
		tabs.getTabAt(3).select();
		oota(() -> true);
		// käivita starts Home again, and the tab chosen before is expected to be restored.
		home = käivita();
		assertEquals(3, ((TabLayout) home.findViewById(R.id.tabLayout)).getSelectedTabPosition());
	}

	@Test
	public void menuOpensSettingsInfoMapAndCalendar() {
		HomeActivity home = logiSisse("mari", "mari123");
		laeAndmed(home);
		MainFragment main = (MainFragment) praegune(home);
		Menu menu = menüü(home, main);
		assertTrue(menu.findItem(R.id.menuInfo).isVisible());
		assertFalse(menu.findItem(R.id.menuKampaaniaKalender).isVisible());

		valiMenüüst(home, main, R.id.menuInfo);
		Intent info = shadowOf(home).getNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());

		valiMenüüst(home, main, R.id.menuSeaded);
		assertTrue(praegune(home) instanceof SeadedFragment);
		home.screenNavigator.navigateBack();
		oota(() -> praegune(home) == main);

		// Kliendid tab: clients with coordinates offer the map
		((TabLayout) home.findViewById(R.id.tabLayout)).getTabAt(1).select();
		// The map item shows only once the clients tab is current and the menu is rebuilt, so its
		// visibility is polled.
		oota(() -> menüü(home, main).findItem(R.id.menuMainKaardiVaade).isVisible());
		valiMenüüst(home, main, R.id.menuMainKaardiVaade);
		assertTrue(praegune(home) instanceof HtmlFragment);
		home.screenNavigator.navigateBack();
		oota(() -> praegune(home) == main);

		// the campaign calendar is Eesti Pagar's; it opens the calendar page in the app
		Seaded.kasutaja.ettevõte = "EeP67";
		assertTrue(menüü(home, main).findItem(R.id.menuKampaaniaKalender).isVisible());
		valiMenüüst(home, main, R.id.menuKampaaniaKalender);
		assertTrue(praegune(home) instanceof HtmlFragment);
		assertTrue(praegune(home).getArguments().getString(HtmlFragment.PARAM_URL).startsWith("http"));
		Seaded.kasutaja.ettevõte = "kmademo";
	}

	@Test
	public void masterDataMenuLoadsWhatIsChosen() {
		HomeActivity home = logiSisse("mari", "mari123");
		MainFragment main = (MainFragment) praegune(home);
		valiMenüüst(home, main, R.id.menuMasterdata);
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// The master-data dialog's all button starts a full load. The wait ends when the waiting
		// fragment is gone, and the dialog has closed by then.
		d.findViewById(R.id.buttonKõik).performClick();
		oota(() -> main.getChildFragmentManager().findFragmentByTag("andmeteootamine") == null);
		assertFalse(d.isShowing());
		assertNotNull(db(home).getKlient("K002"));
		// Op 3 is expected among the requests the load sent.
		assertTrue(server.requests().stream().anyMatch(r -> Long.valueOf(3).equals(r.get("op"))));
	}
}
