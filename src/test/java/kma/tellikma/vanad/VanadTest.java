/*
 * Gives the older-layer tests helpers that drive Activities directly under Robolectric: building
 * an Intent with extras, starting an Activity through its whole lifecycle, reading the next
 * started Intent, picking a menu item and confirming a dialog. The static helpers are also used by
 * other test classes through static import.
 */
package kma.tellikma.vanad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;

import androidx.appcompat.view.menu.MenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import kma.tellikma.AppTest;
import kma.tellikma.HomeActivity;
import kma.tellikma.data.TellikmaDB;

/** The older Activity layer: each screen is opened from an Intent built as its callers build it. */
public abstract class VanadTest extends AppTest {

	/** Logs mari in and loads the master data, so the client K001 and the goods are in the database. */
	protected TellikmaDB andmed() {
		HomeActivity home = logiSisse("mari", "mari123");
		laeAndmed(home);
		return TellikmaDB.getInstance(home);
	}

	/**
	 * Extras come as key, value pairs: intent(C, "kliendikood", "K001", "dokument", 5L) puts a
	 * String and a long. The boxed type picks the extra type, so a literal 5 becomes an int extra.
	 * Values of other types are skipped, and an odd count makes lisad[k + 1] throw
	 * ArrayIndexOutOfBoundsException.
	 */
	protected static Intent intent(Class<?> c, Object... lisad) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
		for (int k = 0; k < lisad.length; k += 2) {
			String võti = (String) lisad[k];
			Object v = lisad[k + 1];
			if (v instanceof String) i.putExtra(võti, (String) v);
			else if (v instanceof Long) i.putExtra(võti, (long) (Long) v);
			else if (v instanceof Integer) i.putExtra(võti, (int) (Integer) v);
			else if (v instanceof Boolean) i.putExtra(võti, (boolean) (Boolean) v);
		}
		return i;
	}

	protected static <T extends Activity> T ava(Class<T> c, Intent intent) {
		// setup runs create, start, postCreate, resume and visible, so the returned screen is
		// ready to be clicked.
		T a = Robolectric.buildActivity(c, intent).setup().get();
		oota(() -> true);
		return a;
	}

	protected static Intent järgmine(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** Picks a menu item as the user does: the Activity's own menu, created and prepared, then selected. */
	protected static boolean menüü(Activity a, int id) {
		// A fresh MenuBuilder stands in for the action bar's menu; findItem gives null if the
		// Activity did not put the id in it.
		Menu menu = new MenuBuilder(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		return a.onOptionsItemSelected(menu.findItem(id));
	}

	/** Answers "yes" in the last dialog shown. */
	protected static void jah() {
		Dialog d = ShadowDialog.getLatestDialog();
		// AppCompat and framework alert dialogs are both handled; any other dialog type fails the
		// cast with ClassCastException.
		if (d instanceof androidx.appcompat.app.AlertDialog)
			((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		else
			((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		oota(() -> true);
	}
}
