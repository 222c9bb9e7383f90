/*
 * Shared helpers for the clients-area tests, built on AppTest's server, oota and praegune. They
 * drive UI that Robolectric does not lay out or show by itself. Menus are built by calling the
 * fragment's own create and prepare callbacks on a throwaway PopupMenu. Dialogs and popups are
 * found through Robolectric's shadows, and views get a fixed-size layout pass so that lists have
 * rows. Most helpers end with oota, so the app's reaction is in before the caller asserts.
 */
package kma.tellikma.kliendid;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import kma.tellikma.AppTest;
import kma.tellikma.HomeActivity;
import kma.tellikma.data.TellikmaDB;

/** Helpers of the clients-area tests: menus, dialogs, list rows, a restarted HomeActivity. */
public abstract class KliendidAppTest extends AppTest {

	/** The fragment's options menu as the toolbar builds it (inflate, then prepare). */
	protected static Menu menüü(HomeActivity home, Fragment f) {
		// A PopupMenu anchored on the toolbar only supplies an empty Menu of the right type; it is
		// never shown.
		Menu menu = new PopupMenu(home, home.findViewById(kma.tellikma.R.id.toolbar)).getMenu();
		f.onCreateOptionsMenu(menu, home.getMenuInflater());
		f.onPrepareOptionsMenu(menu);
		return menu;
	}

	protected static void valiMenüüst(HomeActivity home, Fragment f, int id) {
		// The menu is rebuilt on every call, so an item's visibility reflects the fragment's state
		// at this moment.
		f.onOptionsItemSelected(menüü(home, f).findItem(id));
		oota(() -> true);
	}

	/** Presses a button of the latest AlertDialog (DialogInterface.BUTTON_POSITIVE / _NEGATIVE). */
	protected static void vastaDialoogile(int nupp) {
		((AlertDialog) viimaneDialoog()).getButton(nupp).performClick();
		oota(() -> true);
	}

	/** The AlertDialog shown last and still showing. */
	protected static Dialog viimaneDialoog() {
		java.util.List<Dialog> d = ShadowDialog.getShownDialogs();
		// Searches from the newest dialog backwards, skipping dismissed dialogs and
		// non-AlertDialogs such as date pickers, so an older dialog still open underneath is
		// found.
		for (int i = d.size() - 1; i >= 0; i--)
			if (d.get(i) instanceof AlertDialog && d.get(i).isShowing()) return d.get(i);
		throw new AssertionError("dialoog puudub");
	}

	/** After a restart (login, rights changed), the HomeActivity started in place of the finished one. */
	protected static HomeActivity uus(HomeActivity home) {
		Intent uus = shadowOf(home).getNextStartedActivity();
		// No started intent, or an activity that is not finishing, means no restart happened, and
		// the same instance is returned.
		if (uus == null || !home.isFinishing()) return home;
		HomeActivity h = Robolectric.buildActivity(HomeActivity.class, uus).setup().get();
		oota(() -> true);
		return h;
	}

	/** Lays out a RecyclerView so that its rows exist. */
	protected static RecyclerView rida(RecyclerView list) {
		laota(list);
		return list;
	}

	/** A layout pass, as the screen's next frame would do. */
	protected static void laota(View list) {
		// Exact specs of 1080 by 4000 pixels, tall enough that the rows the tests click by index
		// get created.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 4000);
	}

	/** Picks an item of the PopupMenu shown last (its list in the latest popup window). */
	protected static void valiPopupist(int id) {
		android.widget.PopupWindow aken = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull("menüü puudub", aken);
		android.widget.ListView list = leiaList(aken.getContentView());
		// Items are matched by menu item id, so the test does not depend on the order of items in
		// the popup.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == id) {
				list.performItemClick(null, i, 0);
				oota(() -> true);
				return;
			}
		throw new AssertionError("menüüs pole " + id);
	}

	/**
	 * Depth-first search for the first ListView under v; returns null when there is none.
	 */
	private static android.widget.ListView leiaList(View v) {
		if (v instanceof android.widget.ListView) return (android.widget.ListView) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				android.widget.ListView l = leiaList(((android.view.ViewGroup) v).getChildAt(i));
				if (l != null) return l;
			}
		return null;
	}

	/** Logs in and loads the master data; a user whose rights change with the load gets the restarted Home. */
	protected HomeActivity sisseAndmetega(String nimi, String parool) {
		HomeActivity home = logiSisse(nimi, parool);
		kma.tellikma.MainFragment main = (kma.tellikma.MainFragment) praegune(home);
		// Sets the static Filter.importKõik before the import starts; it stays set after this
		// call.
		kma.tellikma.data.Filter.importKõik = true;
		main.importMasterdada();
		// The wait ends on any of three signs: Home finishing for a restart, the main fragment
		// detached, or the waiting fragment tagged andmeteootamine gone.
		oota(() -> home.isFinishing() || !main.isAdded() || main.getChildFragmentManager().findFragmentByTag("andmeteootamine") == null);
		return uus(home);
	}

	/** Picks a day in the date selector's picker, as the user does. */
	protected static void valiKuupäev(kma.tellikma.controls.KuupaevaValik valik, long aeg) {
		valik.getChildAt(0).performClick();
		android.app.DatePickerDialog d = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTimeInMillis(aeg);
		d.updateDate(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DAY_OF_MONTH));
		d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		oota(() -> true);
	}

	/** Waits until the app has sent nothing to the server for a second (its answers are in). */
	protected static void ootaVaikust() {
		// aeg[0] is when the request count last changed and aeg[1] the count seen then; -1 makes
		// the first check count as a change. With 5 requests seen at time t and none after, the
		// wait ends once more than 1000 ms have passed since t.
		long[] aeg = {System.currentTimeMillis(), -1};
		oota(() -> {
			if (server.requests().size() != aeg[1]) {
				aeg[1] = server.requests().size();
				aeg[0] = System.currentTimeMillis();
			}
			return System.currentTimeMillis() - aeg[0] > 1000;
		});
	}

	protected static TellikmaDB db(HomeActivity home) {
		return TellikmaDB.getInstance(home);
	}
}
