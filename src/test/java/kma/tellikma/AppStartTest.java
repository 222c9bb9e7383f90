/*
 * Checks four start-up paths of the app: splash to home with the demo user, the user list when
 * several users are saved, a master data load from the stub server, and a login that was saved
 * before the app starts.
 */
package kma.tellikma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import kma.tellikma.data.Kasutaja;
import kma.tellikma.data.KasutajadDB;
import kma.tellikma.login.KasutajadFragment;
import kma.tellikma.usecase.Login;

public class AppStartTest extends AppTest {

	@Test
	public void splashCreatesTheDemoUserAndHomeLogsItIn() {
		// With no saved users, start-up ends logged in as demokasutaja on MainFragment with four
		// tabs.
		HomeActivity home = käivita();
		assertEquals("demokasutaja", Seaded.kasutaja.kasutajanimi);
		assertTrue(praegune(home) instanceof MainFragment);
		TabLayout tabs = home.findViewById(R.id.tabLayout);
		assertEquals(4, tabs.getTabCount());
	}

	@Test
	public void withSeveralUsersHomeShowsTheUserList() {
		KasutajadDB db = new KasutajadDB(RuntimeEnvironment.getApplication());
		// With two saved users, home shows the user list, and it has exactly those two rows.
		for (String nimi : new String[] {"mari", "jaan"}) {
			Kasutaja k = new Kasutaja();
			k.ettevõte = "kmademo";
			k.kasutajanimi = nimi;
			k.kirjeldus = "Test";
			k.parool = nimi + "123";
			db.salvestaKasutaja(k);
		}
		HomeActivity home = käivita();
		assertTrue(praegune(home) instanceof KasutajadFragment);
		ListView list = home.findViewById(R.id.listViewKasutajad);
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void masterDataLoadFillsTheDatabase() {
		HomeActivity home = logiSisse("mari", "mari123");
		laeAndmed(home);
		// K001 must come from the stub server's master data.
		assertTrue(kma.tellikma.data.TellikmaDB.getInstance(home).getKlient("K001") != null);
	}

	@Test
	public void aStoredLoginOpensMainFragmentWithItsTabs() {
		Kasutaja k = new Kasutaja();
		k.ettevõte = "kmademo";
		k.kasutajanimi = "mari";
		k.parool = "mari123";
		new KasutajadDB(RuntimeEnvironment.getApplication()).salvestaKasutaja(k);
		// The login is saved, the in-memory user is cleared and getLogin must restore it from
		// storage before the app starts.
		Login.salvestaLogin(RuntimeEnvironment.getApplication(), k);
		Seaded.kasutaja = null;
		Login.getLogin(RuntimeEnvironment.getApplication());
		HomeActivity home = käivita();
		assertEquals("mari", Seaded.kasutaja.kasutajanimi);
		assertTrue(praegune(home) instanceof MainFragment);
		assertTrue(tekstid(home.findViewById(R.id.tabLayout)).contains(home.getString(R.string.kliendid)));
	}
}
