package kma.tellikma.mmt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import kma.tellikma.AppTest;
import kma.tellikma.HomeActivity;
import kma.tellikma.MainFragment;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.SplashActivity;
import kma.tellikma.data.Kasutaja;
import kma.tellikma.data.KasutajadDB;
import kma.tellikma.stubs.TelemaStubServer;
import kma.tellikma.usecase.Login;

/** Starts the app with Seaded.kasTelema set after the splash, against the Telema replacement server. */
public abstract class TelemaAppTest extends AppTest {

	protected static TelemaStubServer telema;

	@Before
	public void alustaTelema() throws Exception {
		if (telema == null) telema = new TelemaStubServer().start();
		telema.clear();
	}

	/** Splash, then kasTelema and a Telema user (its permits as company.xml gives them), then HomeActivity. */
	protected HomeActivity käivitaTelema(String nimi, String parool) {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Seaded.kasTelema = true;
		Kasutaja kasutaja = new Kasutaja();
		kasutaja.kasutajanimi = nimi;
		kasutaja.parool = parool;
		kasutaja.kirjeldus = "Telema";
		kasutaja.server = telema.getUrl();
		kasutaja.dokTellimus = kasutaja.dokArve = kasutaja.dokGallup = kasutaja.dokKliendikontakt = true;
		kasutaja.visiitKohustuslik = kasutaja.väljapanekuinfo = kasutaja.müügiAjalugu = kasutaja.asendamine = true;
		new KasutajadDB(RuntimeEnvironment.getApplication()).salvestaKasutaja(kasutaja);
		Login.salvestaLogin(RuntimeEnvironment.getApplication(), kasutaja);
		splash.findViewById(R.id.rootView).performClick();
		Intent intent = shadowOf(splash).getNextStartedActivity();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
		Intent uus = shadowOf(home).getNextStartedActivity();
		if (uus != null && home.isFinishing())
			home = Robolectric.buildActivity(HomeActivity.class, uus).setup().get();
		oota(() -> true);
		return home;
	}

	/** The master-data load as MainFragment's menu starts it; waits for the wait dialog to close. */
	protected HomeActivity laeTelemaAndmed(HomeActivity home) {
		MainFragment main = (MainFragment) praegune(home);
		main.importMasterdada();
		oota(() -> telema.requests().stream().anyMatch(r -> r.contains("downloadMD.do")));
		oota(() -> home.getSupportFragmentManager().findFragmentByTag("ootamine") == null && main.getChildFragmentManager().findFragmentByTag("ootamine") == null);
		ootaTaustatööd();           // the lists that the load refreshes
		return home;
	}

	/** The fragment of a MainView tab, after selecting that tab. */
	@SuppressWarnings("unchecked")
	protected <T extends Fragment> T tab(HomeActivity home, Class<T> klass) {
		MainFragment main = (MainFragment) praegune(home);
		TabLayout tabs = main.getView().findViewById(R.id.tabLayout);
		for (int i = 0; i < tabs.getTabCount(); i++) {
			tabs.selectTab(tabs.getTabAt(i));
			oota(() -> true);
			Fragment f = main.getChildFragmentManager().getFragments().stream().filter(klass::isInstance).findFirst().orElse(null);
			if (f != null && f.isResumed()) return (T) f;
		}
		throw new AssertionError("tab puudub: " + klass);
	}

	/** Picks an item of a fragment's options menu as the toolbar does: the real menu, inflated and prepared. */
	protected static void menüü(Fragment f, int id) {
		android.widget.PopupMenu popup = new android.widget.PopupMenu(f.getContext(), f.getView());
		f.onCreateOptionsMenu(popup.getMenu(), popup.getMenuInflater());
		f.onPrepareOptionsMenu(popup.getMenu());
		assertTrue(popup.getMenu().findItem(id).isVisible());
		f.onOptionsItemSelected(popup.getMenu().findItem(id));
		oota(() -> true);
	}

	/** Picks an item of a fragment's context menu for view v: the real menu as the fragment builds it, the item carrying info. */
	protected static void kontekstiMenüü(Fragment f, android.view.View v, android.view.ContextMenu.ContextMenuInfo info, int id) {
		android.view.Menu menu = new android.widget.PopupMenu(f.getContext(), v).getMenu();
		android.view.ContextMenu cm = (android.view.ContextMenu) java.lang.reflect.Proxy.newProxyInstance(f.getClass().getClassLoader(),
				new Class[]{android.view.ContextMenu.class}, (p, m, a) -> m.getDeclaringClass() == android.view.ContextMenu.class ? p : m.invoke(menu, a));
		f.onCreateContextMenu(cm, v, info);
		android.view.MenuItem item = menu.findItem(id);
		assertTrue(item.isVisible());
		f.onContextItemSelected((android.view.MenuItem) java.lang.reflect.Proxy.newProxyInstance(f.getClass().getClassLoader(),
				new Class[]{android.view.MenuItem.class}, (p, m, a) -> m.getName().equals("getMenuInfo") ? info : m.invoke(item, a)));
		oota(() -> true);
	}

	/** The client card of a client, opened as the client list does. */
	protected static kma.tellikma.kliendid.mmt.KliendikaartFragment kliendikaart(HomeActivity home, String kood) {
		home.screenNavigator.navigateKlient(kood);
		oota(() -> praegune(home) instanceof kma.tellikma.kliendid.mmt.KliendikaartFragment && praegune(home).getView() != null);
		return (kma.tellikma.kliendid.mmt.KliendikaartFragment) praegune(home);
	}

	/** Answers yes to the confirmation dialog that is open. */
	protected static void jah() {
		oota(() -> ShadowDialog.getLatestDialog() != null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		oota(() -> true);
	}
}
