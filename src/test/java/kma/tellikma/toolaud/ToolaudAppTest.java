/*
 * Helpers shared by survey and other screen tests built on AppTest: logging in a custom user,
 * finding tab fragments, accepting dialogs and picking from popup menus, seeding a finished order
 * visit into TellikmaDB, and locating or filling views by type and position. leia underlies most
 * of them: a depth-first search that counts matches through a shared array. UI helpers end with
 * oota, so queued work runs before the test inspects state.
 */
package kma.tellikma.toolaud;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.Consumer;

import kma.tellikma.AppTest;
import kma.tellikma.HomeActivity;
import kma.tellikma.MainFragment;
import kma.tellikma.data.Crm;
import kma.tellikma.data.DokumendiRida;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.Kasutaja;
import kma.tellikma.data.KasutajadDB;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.usecase.Login;

/** Helpers of the Töölaud / Ajalugu / survey tests. */
public abstract class ToolaudAppTest extends AppTest {

	/** logiSisse for a user of another company of the replacement back-end, with fields set before the start. */
	protected HomeActivity logiSisse(String ettevõte, String nimi, String parool, Consumer<Kasutaja> seadista) {
		// The user points at the test server; seadista runs before saving, so fields it sets are
		// stored with the user.
		Kasutaja kasutaja = new Kasutaja();
		kasutaja.ettevõte = ettevõte;
		kasutaja.kasutajanimi = nimi;
		kasutaja.parool = parool;
		kasutaja.kirjeldus = "Test";
		kasutaja.server = server.getUrl();
		seadista.accept(kasutaja);
		new KasutajadDB(RuntimeEnvironment.getApplication()).salvestaKasutaja(kasutaja);
		// The login is saved first, so the activity started by käivita opens as this user.
		Login.salvestaLogin(RuntimeEnvironment.getApplication(), kasutaja);
		return käivita();
	}

	/** The tab fragment of that class under MainFragment. */
	protected static <T extends Fragment> T tab(HomeActivity home, Class<T> c) {
		// Assumes MainFragment is the current fragment; any other screen fails the cast.
		MainFragment main = (MainFragment) praegune(home);
		for (Fragment f : main.getChildFragmentManager().getFragments())
			if (c.isInstance(f)) return c.cast(f);
		throw new AssertionError(c.getSimpleName());
	}

	/** The "yes" button of the confirmation the app shows last. */
	protected static void jah() {
		// Only an AlertDialog that is still showing matches; other dialog types make this wait
		// fail.
		oota(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		oota(() -> true);
	}

	/** Message of the dialog shown last, or "" when none is showing. */
	protected static String teade() {
		oota(() -> true);
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns "" both when no dialog was ever shown and when the last one is already
		// dismissed.
		if (d == null || !d.isShowing()) return "";
		TextView t = d.findViewById(android.R.id.message);
		return t != null ? t.getText().toString() : "";
	}

	/** A visit to K001 with one order row (kogus x hind); lõpetatud = ended an hour after the start. */
	protected static Crm visiit(long algus, boolean lõpetatud, double kogus, double hind) {
		TellikmaDB db = TellikmaDB.getInstance(RuntimeEnvironment.getApplication());
		Crm crm = new Crm();
		crm.kliendikood = "K001";
		crm.kliendiNimi = "Kase Kauplus OÜ";
		crm.algus = algus;
		db.salvestaCrm(crm);
		Dokument dok = new Dokument();
		dok.liik = Dokument.TELLIMUS;
		dok.crm = crm.ID;
		dok.kliendikood = "K001";
		dok.kliendinimi = "Kase Kauplus OÜ";
		// The order is dated one minute (60000 ms) after the visit starts.
		dok.aeg = algus + 60000;
		dok.olek = 0;
		db.salvestaDokument(dok);
		DokumendiRida rida = new DokumendiRida();
		rida.dokID = dok.ID;
		rida.kaubakood = "P001";
		rida.kogus = kogus;
		rida.hind = hind;
		db.salvestaDokumendiRida(rida);
		dok.olek = 0; // a row sets the order waiting again (and reopens the visit); finished as the order screen does
		db.salvestaDokument(dok);
		if (lõpetatud) {
			// 3600000 ms is one hour after the start.
			crm.lõpp = algus + 3600000;
			db.salvestaCrm(crm);
		}
		return crm;
	}

	/** The n-th view of that type under v, depth first. */
	protected static <T extends View> T leia(View v, Class<T> c, int[] n) {
		// The test happens before the decrement: with {2}, the first two matches drop the counter
		// to 1 and 0 and the third is returned. The root view itself counts, and the caller's
		// array is consumed, so each search needs a fresh one.
		if (c.isInstance(v) && n[0]-- == 0) return c.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				// The same array is passed down, so the count runs across the whole tree rather
				// than per branch.
				T t = leia(((ViewGroup) v).getChildAt(i), c, n);
				if (t != null) return t;
			}
		return null;
	}

	/** Types into the n-th field of that type as a user does: focus first (the survey saves the focused field). */
	protected static <T extends EditText> T kirjuta(View juur, Class<T> c, int n, String tekst) {
		// Throws a NullPointerException when there are fewer than n + 1 fields of that type.
		T e = leia(juur, c, new int[] {n});
		e.requestFocus();
		e.setText(tekst);
		oota(() -> true);
		return e;
	}

	/** Picks item i of the first spinner under juur. */
	protected static void vali(View juur, int i) {
		Spinner s = leia(juur, Spinner.class, new int[] {0});
		// Selecting before the app has attached its listener would change the spinner without the
		// app seeing it.
		oota(() -> s.getOnItemSelectedListener() != null);
		s.setSelection(i);
		oota(() -> true);
	}

	/** Picks the item with that id from the popup menu the app showed last. */
	protected static void valiMenüüst(int id) {
		oota(() -> true);
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView l = leia(w.getContentView(), ListView.class, new int[] {0});
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (((MenuItem) l.getAdapter().getItem(i)).getItemId() == id) {
				l.performItemClick(null, i, 0);
				oota(() -> true);
				return;
			}
		// When no item matches, the error lists every title so the missing id can be traced.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < l.getAdapter().getCount(); i++) sb.append(((MenuItem) l.getAdapter().getItem(i)).getTitle()).append(',');
		throw new AssertionError("menüüs pole " + id + ": " + sb);
	}

	/** Picks the item with that title from the popup menu the app showed last. */
	protected static void valiMenüüst(String pealkiri) {
		oota(() -> true);
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView l = leia(w.getContentView(), ListView.class, new int[] {0});
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (pealkiri.equals(String.valueOf(((MenuItem) l.getAdapter().getItem(i)).getTitle()))) {
				l.performItemClick(null, i, 0);
				oota(() -> true);
				return;
			}
		throw new AssertionError("menüüs pole " + pealkiri);
	}
}
