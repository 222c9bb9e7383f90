/*
 * Shared setup for the driver tests. juhtLaeb stores a user marked autojuht that points at the
 * test server, saves it as the login, starts HomeActivity and loads the data. avaKlient then opens
 * a client by tapping its row in the clients tab. The other helpers lay RecyclerViews out at a
 * fixed size so their rows exist to read or click, read the latest dialog's message, and draw a
 * stroke on a signature pad. The Config qualifiers give every subclass the same phone-sized
 * screen.
 */
package kma.tellikma.logistika;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.simplify.ink.InkView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import kma.tellikma.AppTest;
import kma.tellikma.HomeActivity;
import kma.tellikma.MainFragment;
import kma.tellikma.R;
import kma.tellikma.controls.AllkirjaTahvel;
import kma.tellikma.data.Kasutaja;
import kma.tellikma.data.KasutajadDB;
import kma.tellikma.usecase.Login;
import kma.tellikma.kliendid.KliendidAdapter;
import kma.tellikma.kliendid.KliendidFragment;

import java.time.Duration;

/** Helpers for the driver's jobs. A phone's screen: the signature pad gets the height that the form leaves it. */
@Config(qualifiers = "w411dp-h891dp")
public abstract class LogistikaTestBase extends AppTest {

	/** jaan, whom an earlier load (op 14 "autojuht") made a driver, logs in and loads the data. */
	protected HomeActivity juhtLaeb() {
		return juhtLaeb("kmademo", "jaan", "jaan123");
	}

	protected HomeActivity juhtLaeb(String ettevõte, String nimi, String parool) {
		// The user is saved to KasutajadDB and also as the login before käivita, so the activity
		// starts already logged in as a driver.
		Kasutaja kasutaja = new Kasutaja();
		kasutaja.ettevõte = ettevõte;
		kasutaja.kasutajanimi = nimi;
		kasutaja.parool = parool;
		kasutaja.kirjeldus = "Test";
		kasutaja.server = server.getUrl();
		kasutaja.autojuht = true;
		new KasutajadDB(RuntimeEnvironment.getApplication()).salvestaKasutaja(kasutaja);
		Login.salvestaLogin(RuntimeEnvironment.getApplication(), kasutaja);
		// käivita and laeAndmed must come in this order: the data can be loaded only into a
		// started activity.
		HomeActivity home = käivita();
		laeAndmed(home);
		return home;
	}

	/** Taps the client in the clients tab; what the screen asks of the server has come back. */
	protected LogistikaFragment avaKlient(HomeActivity home, String kood) {
		return (LogistikaFragment) avaKlient(home, kood, LogistikaFragment.class);
	}

	/**
	 * Finds the KliendidFragment among MainFragment's children. It waits until the adapter holds
	 * the client, then finds the client's index and scrolls there. It then lays the list out so
	 * that the row's view holder exists for the click.
	 */
	protected Fragment avaKlient(HomeActivity home, String kood, Class<? extends Fragment> ekraan) {
		MainFragment main = (MainFragment) praegune(home);
		KliendidFragment kliendid = null;
		for (Fragment f : main.getChildFragmentManager().getFragments())
			if (f instanceof KliendidFragment) kliendid = (KliendidFragment) f;
		RecyclerView list = kliendid.getView().findViewById(R.id.listViewKliendid);
		KliendidAdapter adapter = (KliendidAdapter) list.getAdapter();
		oota(() -> adapter.read.stream().anyMatch(k -> k.kood.equals(kood)));
		int i = 0;
		while (!adapter.read.get(i).kood.equals(kood)) i++;
		list.scrollToPosition(i);
		list.measure(0, 0);
		// measure and layout with fixed bounds make the RecyclerView bind rows in the test.
		// Without them, findViewHolderForAdapterPosition finds no holder.
		list.layout(0, 0, 1000, 2000);
		list.findViewHolderForAdapterPosition(i).itemView.performClick();
		// The screen that opens depends on the user, so the caller names the fragment class to
		// wait for.
		oota(() -> ekraan.isInstance(praegune(home)));
		// the client's info from the server comes as a dialog of its own: it is to be there before the next one
		ootaTaustatööd();
		return praegune(home);
	}

	/** The message of the latest dialog (Viga.Teade). */
	protected static String teade() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * Lays the list out before tekstid reads it. The 1000×2000 bounds limit which rows get bound
	 * and read.
	 */
	protected static String read(RecyclerView list) {
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		return tekstid(list);
	}

	protected static void klikiRida(RecyclerView list, int i) {
		// read is called here only so that the rows are laid out before the click.
		read(list);
		list.findViewHolderForAdapterPosition(i).itemView.performClick();
	}

	protected static void allkirjasta(AllkirjaTahvel tahvel) {
		// the pad draws once it has a size: let the frames run
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		InkView ink = tahvel.viewAllkiri;
		long t = SystemClock.uptimeMillis();
		// A three-point stroke: down at (10,10), move to (60,40), up at (90,20), 10 ms apart. The
		// tests expect this to enable the Finish buttons.
		ink.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		ink.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
		ink.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 20, 0));
	}
}
