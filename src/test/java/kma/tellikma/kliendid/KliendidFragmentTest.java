/*
 * Tests the clients tab of MainFragment by reading the KliendidView list as a space-separated
 * string of client codes. Each step then asserts on the order and membership of the visible rows.
 * kliendid selects tab 1 and waits until the fragment exists and its adapter has rows. Later steps
 * change filters, search text, planning or route order, then wait with oota until the code string
 * matches.
 */
package kma.tellikma.kliendid;

import static org.junit.Assert.*;

import android.text.format.DateUtils;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import kma.tellikma.HomeActivity;
import kma.tellikma.MainFragment;
import kma.tellikma.R;
import kma.tellikma.Util;
import kma.tellikma.data.Klient;

/** The clients tab: list, search, filters, planning by long press, driver's route, opening a client. */
public class KliendidFragmentTest extends KliendidAppTest {

	static KliendidFragment kliendid(HomeActivity home) {
		MainFragment main = (MainFragment) praegune(home);
		((TabLayout) home.findViewById(R.id.tabLayout)).getTabAt(1).select();
		oota(() -> Util.getFragment(main.getChildFragmentManager(), KliendidFragment.class) != null);
		KliendidFragment f = (KliendidFragment) Util.getFragment(main.getChildFragmentManager(), KliendidFragment.class);
		oota(() -> f.viewKliendid != null && f.viewKliendid.adapter.getItemCount() > 0);
		return f;
	}

	static String koodid(KliendidView v) {
		return koodid(v.adapter.read);
	}

	static String koodid(java.util.List<Klient> kliendid) {
		StringBuilder sb = new StringBuilder();
		// Each code is followed by a space, so "K002 " means exactly one row, and startsWith("K001
		// K002 ") fixes the first two.
		for (Klient k : kliendid) sb.append(k.kood).append(' ');
		return sb.toString();
	}

	static String reaIdd(java.util.List<Klient> kliendid) {
		StringBuilder sb = new StringBuilder();
		// Same form, but with each row's planeeritudCrmID, so two lists can be compared row by row
		// in order.
		for (Klient k : kliendid) sb.append(k.planeeritudCrmID).append(' ');
		return sb.toString();
	}

	@Test
	public void searchFindsAClientAndATapOpensItsCard() {
		HomeActivity home = sisseAndmetega("mari", "mari123");
		KliendidView v = kliendid(home).viewKliendid;
		// Today's filter is turned off if it is on, so clients not planned for today are listed
		// too.
		if (v.checkBoxTänased.isChecked()) v.checkBoxTänased.performClick();
		v.editOtsing.requestFocus();
		v.editOtsing.setText("Männi");
		oota(() -> koodid(v).equals("K002 "));
		v.editOtsing.setText("");
		oota(() -> koodid(v).contains("K003"));

		// location filter: the clients within 1 km of the GPS fix
		android.location.Location asukoht = new android.location.Location("gps");
		asukoht.setLatitude(59.434);
		asukoht.setLongitude(24.7536);
		kma.tellikma.Olekud.gpsAsukoht = asukoht;
		v.buttonAsukohaFilter.performClick();
		// With the fix set, only K001 is expected nearby. The button is pressed again to turn the
		// filter off before the fix is cleared.
		oota(() -> koodid(v).equals("K001 "));
		v.buttonAsukohaFilter.performClick();
		kma.tellikma.Olekud.gpsAsukoht = null;
		v.editOtsing.setText("Männi");
		oota(() -> koodid(v).equals("K002 "));
		rida(v.listKliendid).getChildAt(0).performClick();
		oota(() -> praegune(home) instanceof KlientFragment);
		assertTrue(tekstid(praegune(home).getView()).contains("Männi Pood"));
	}

	@Test
	public void longPressPlansAClientForTomorrowAndTheFilterShowsIt() {
		HomeActivity home = sisseAndmetega("mari", "mari123");
		KliendidView v = kliendid(home).viewKliendid;
		if (v.checkBoxTänased.isChecked()) v.checkBoxTänased.performClick();
		oota(() -> koodid(v).contains("K003"));
		// The row index comes from the code string, so the long press hits K003 wherever it sorts.
		int i = java.util.Arrays.asList(koodid(v).split(" ")).indexOf("K003");
		rida(v.listKliendid).getChildAt(i).performLongClick();
		valiPopupist(R.id.menuItemHomneKlient);
		long homme = Util.getDateOnlyMillis(System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS);
		assertNotNull(db(home).getSisestatudPlaneeritudCrm("K003", homme));
		v.checkBoxHomsed.performClick();
		oota(() -> koodid(v).contains("K003") && !koodid(v).contains("K002"));
		v.checkBoxHomsed.performClick();
		oota(() -> koodid(v).contains("K002"));
		valiKuupäev(v.kuupäevaValik, homme);                              // the same day by date
		oota(() -> koodid(v).contains("K003") && !koodid(v).contains("K002"));

		// the filter panel opens from its button; a second press closes it
		v.buttonFiltrid.performClick();
		assertEquals(android.view.View.VISIBLE, v.viewFiltrid.getVisibility());
		v.buttonFiltrid.performClick();
		assertEquals(android.view.View.GONE, v.viewFiltrid.getVisibility());

		// long press again: unplanned
		i = java.util.Arrays.asList(koodid(v).split(" ")).indexOf("K003");
		rida(v.listKliendid).getChildAt(i).performLongClick();
		// The same menu item toggles: picked a second time, it removes the plan entry for
		// tomorrow.
		valiPopupist(R.id.menuItemHomneKlient);
		assertNull(db(home).getSisestatudPlaneeritudCrm("K003", homme));
	}

	@Test
	public void driverGetsTodaysRouteFromTheServerAndReordersIt() {
		HomeActivity home = sisseAndmetega("jaan", "jaan123");
		KliendidFragment f = kliendid(home);
		KliendidView v = f.viewKliendid;
		assertTrue(v.checkBoxTänased.isChecked());
		ootaVaikust();                                    // the route's import (op 13) is in
		// Waits until op 13 was sent, the route's first two clients are at the top, and the
		// adapter's rows carry the same plan ids, in the same order, as the database query.
		oota(() -> KlientFragmentTest.küsitud(13) && koodid(v).startsWith("K001 K002 ") && reaIdd(v.adapter.read).equals(
				reaIdd(db(home).getKliendid("", true, false, 0, false, null))));
		rida(v.listKliendid).getChildAt(0).findViewById(R.id.buttonAlla).performClick();
		// The down button on the first row swaps it with the second, and the database already
		// holds the new order before the list refreshes.
		assertTrue(koodid(db(home).getKliendid("", true, false, 0, false, null)).startsWith("K002 K001 "));
		oota(() -> koodid(v.adapter.read).startsWith("K002 K001 "));

		server.clearReceived();
		MainFragment main = (MainFragment) praegune(home);
		assertTrue(menüü(home, main).findItem(R.id.menuMainUuenda).isVisible());
		f.onOptionsItemSelected(menüü(home, main).findItem(R.id.menuMainUuenda));
		oota(() -> server.requests().stream().anyMatch(r -> Long.valueOf(13).equals(r.get("op"))));
	}
}
