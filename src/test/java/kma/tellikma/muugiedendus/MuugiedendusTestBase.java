package kma.tellikma.muugiedendus;

import android.app.Dialog;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;

import kma.tellikma.HomeActivity;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.DokumendiRida;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.kliendid.mmt.KliendikaartFragment;
import kma.tellikma.mmt.TelemaAppTest;

import java.util.List;

/** Telema mode against the Telema replacement server; the merchandising screens reached as the app reaches them. */
public abstract class MuugiedendusTestBase extends TelemaAppTest {

	protected HomeActivity home;
	protected TellikmaDB db;

	/** Splash, Telema user mari, HomeActivity, then the master-data load (client TK001, products TP100, TP200). */
	protected void käivitaAndmetega() {
		Seaded.grupiVaadeDokumendis = true;
		home = laeTelemaAndmed(käivitaTelema("mari", "mari123"));
		db = TellikmaDB.getInstance(home);
		oota(() -> db.getKlient("TK001") != null && db.getKaup("TP200") != null);
	}

	/** The Telema client card of TK001. */
	protected KliendikaartFragment kliendikaart() {
		home.screenNavigator.navigateKlient("TK001");
		oota(() -> praegune(home) instanceof KliendikaartFragment && praegune(home).getView() != null);
		return (KliendikaartFragment) praegune(home);
	}

	/** A button of the current screen, then the screen of the given class that it opens. */
	protected <T extends Fragment> T vajuta(int nupp, Class<T> klass) {
		praegune(home).getView().findViewById(nupp).performClick();
		return ekraan(klass);
	}

	protected <T extends Fragment> T ekraan(Class<T> klass) {
		oota(() -> klass.isInstance(praegune(home)) && praegune(home).getView() != null);
		return klass.cast(praegune(home));
	}

	/** The product list of a document screen, laid out so its rows exist. */
	protected RecyclerView list(Fragment f) {
		RecyclerView list = f.getView().findViewById(R.id.listKaubad);
		oota(() -> list.getAdapter().getItemCount() > 0);
		list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1000, 8000);
		return list;
	}

	/** The row that shows a product in the OOS list. */
	protected OOSRidaView oosRida(RecyclerView list, String kood) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (kood.equals(((OOSRidaView) list.getChildAt(i)).kaup.kood)) return (OOSRidaView) list.getChildAt(i);
		throw new AssertionError("rida puudub: " + kood);
	}

	/** The row that shows a product in the price-survey list. */
	protected HinnaRidaView hinnaRida(RecyclerView list, String kood) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (kood.equals(((HinnaRidaView) list.getChildAt(i)).kaup.kood)) return (HinnaRidaView) list.getChildAt(i);
		throw new AssertionError("rida puudub: " + kood);
	}

	/** Types into a field as the user does: focused first, so the screen's watcher saves. */
	protected static void sisesta(EditText e, String tekst) {
		assertTrue(e.isShown() && e.isEnabled());
		e.requestFocus();
		assertTrue(e.isFocused());
		e.setText(tekst);
	}

	/** Picks a menu item as the action bar does: the fragment's own menu, prepared, then selected. */
	protected boolean valiMenüüst(Fragment f, int id) {
		Menu menu = new MenuBuilder(home);
		f.onCreateOptionsMenu(menu, new MenuInflater(home));
		f.onPrepareOptionsMenu(menu);
		if (!menu.findItem(id).isVisible()) return false;
		boolean tulemus = f.onOptionsItemSelected(menu.findItem(id));
		oota(() -> true);
		return tulemus;
	}

	protected static AlertDialog dialoog() {
		oota(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected static void kinnita() {
		dialoog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		oota(() -> true);
	}

	protected static void valiNimekirjast(int pos) {
		AlertDialog d = dialoog();
		d.getListView().performItemClick(null, pos, pos);
		oota(() -> true);
	}

	protected DokumendiRida dokRida(long dokID, String kood) {
		List<DokumendiRida> read = db.getDokumendiRead(dokID, kood);
		return read.isEmpty() ? null : read.get(0);
	}
}
