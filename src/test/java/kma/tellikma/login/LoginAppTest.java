/*
 * Static helpers that the login package's Robolectric tests add on top of AppTest. They store
 * users that point at the test back-end, pick options-menu items the way the toolbar does, read
 * and answer the latest dialog, and count recorded requests per op. They work on the latest dialog
 * and on the shared server, so they assume one test at a time.
 */
package kma.tellikma.login;


import android.app.Dialog;
import android.content.DialogInterface;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;

import kma.tellikma.AppTest;
import kma.tellikma.data.Kasutaja;
import kma.tellikma.data.KasutajadDB;

/** Helpers of the login package's tests: dialogs, menus, stored users. */
public abstract class LoginAppTest extends AppTest {

	/** AppCompat keeps the activities of earlier tests in a static list and would recreate them on a night-mode change. */
	@Before
	@After
	public void unustaVanadTegevused() {
		((java.util.Collection<?>) ReflectionHelpers.getStaticField(androidx.appcompat.app.AppCompatDelegate.class, "sActivityDelegates")).clear();
	}

	/** Stores a user of the replacement back-end without logging it in. */
	protected static Kasutaja kasutaja(String nimi, String parool, boolean login) {
		Kasutaja k = new Kasutaja();
		k.ettevõte = "kmademo";
		k.kasutajanimi = nimi;
		k.parool = parool;
		k.kirjeldus = "Test";
		k.login = login;
		// The stored user's server is the replacement back-end's URL, so all of its requests reach
		// the test server.
		k.server = server.getUrl();
		new KasutajadDB(RuntimeEnvironment.getApplication()).salvestaKasutaja(k);
		return k;
	}

	/** Picks a menu item as the toolbar does: the fragment's own menu, inflated. */
	protected static boolean menüü(Fragment f, int menüü, int id) {
		// A new MenuBuilder is inflated on each call, so the item comes from the fragment's own
		// menu resource; the boolean is onOptionsItemSelected's "handled" result.
		MenuBuilder menu = new MenuBuilder(f.requireContext());
		f.requireActivity().getMenuInflater().inflate(menüü, menu);
		MenuItem item = menu.findItem(id);
		return f.onOptionsItemSelected(item);
	}

	protected static Dialog dialoog() {
		// Returns the most recent dialog, which may already be dismissed; dialoogiTekst checks for
		// that.
		return ShadowDialog.getLatestDialog();
	}

	protected static String dialoogiTekst() {
		Dialog d = dialoog();
		// Gives "" when there is no dialog or it is closed, so waits on contains never hit a null.
		return d == null || !d.isShowing() ? "" : tekstid(d.getWindow().getDecorView());
	}

	/** Answers the latest question with the given button (DialogInterface.BUTTON_POSITIVE / _NEGATIVE). */
	protected static void vasta(int nupp) {
		((AlertDialog) dialoog()).getButton(nupp).performClick();
		oota(() -> true);
	}

	protected static void jah() {
		vasta(DialogInterface.BUTTON_POSITIVE);
	}

	protected static long päringuid(int op) {
		// Counts every request with this op recorded since the last clear; op is read through
		// Number because it may be parsed as Integer or Long.
		return server.requests().stream().filter(r -> ((Number) r.get("op")).intValue() == op).count();
	}

	protected static void ootaDialoogi(String tekst) {
		// A substring match on the showing dialog's texts, repeated until it holds.
		oota(() -> dialoogiTekst().contains(tekst));
	}

}
