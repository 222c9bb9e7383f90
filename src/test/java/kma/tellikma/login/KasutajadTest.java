/*
 * Tests the user list that the app starts on when two users are stored. It covers picking a user,
 * which either logs in at once or asks for a password; adding a user through the settings screen,
 * where the company look-up (op 41) supplies or fails to supply the server; and deleting a user
 * from the list's context menu. Results are checked in KasutajadDB and in Seaded.kasutaja.
 */
package kma.tellikma.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import kma.tellikma.HomeActivity;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.data.Kasutaja;
import kma.tellikma.data.KasutajadDB;

public class KasutajadTest extends LoginAppTest {

	/** Two stored users: the app starts on the user list. */
	private HomeActivity nimekiri() {
		// One user needs a login and the other does not, so picking each one takes a different
		// path.
		kasutaja("mari", "mari123", true);
		kasutaja("jaan", "jaan123", false);
		HomeActivity home = käivita();
		assertTrue(praegune(home) instanceof KasutajadFragment);
		return home;
	}

	/**
	 * Returns the user's position by name, or throws AssertionError naming the user so the failure
	 * says who was missing.
	 */
	private static int rida(ListView list, String nimi) {
		for (int i = 0; i < list.getCount(); i++)
			if (((Kasutaja) list.getItemAtPosition(i)).kasutajanimi.equals(nimi)) return i;
		throw new AssertionError(nimi);
	}

	private static void klõpsa(HomeActivity home, String nimi) {
		ListView list = home.findViewById(R.id.listViewKasutajad);
		int i = rida(list, nimi);
		// The row view is built fresh from the adapter because the clicked row need not be laid
		// out; its position is passed as the id as well.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		oota(() -> true);
	}

	@Test
	public void pickingAUserLogsItInOrAsksForThePassword() {
		HomeActivity home = nimekiri();
		klõpsa(home, "mari");
		// The user stored with login true opens the password screen instead of logging in.
		assertTrue(praegune(home) instanceof LoginFragment);

		// Seaded.kasutaja is cleared so the next assert can pass only if picking the second user
		// sets it again.
		Seaded.kasutaja = null;
		home = käivita();
		klõpsa(home, "jaan");
		assertNotNull(Seaded.kasutaja);
		assertEquals("jaan", Seaded.kasutaja.kasutajanimi);
	}

	@Test
	public void aNewUserGetsItsServerFromTheCompanyLookUp() {
		HomeActivity home = nimekiri();
		home.findViewById(R.id.buttonUusKasutaja).performClick();
		oota(() -> praegune(home) instanceof SeadedFragment);
		SeadedFragment seaded = (SeadedFragment) praegune(home);
		seaded.seadedView.editOmanik.setText("proovifirma");
		seaded.seadedView.editKirjeldus.setText("Proov");
		seaded.seadedView.editKasutaja.setText("peeter");
		seaded.seadedView.editParool.setText("peeter1");
		assertTrue(menüü(seaded, R.menu.seaded_menu, R.id.menuSalvesta));
		oota(() -> praegune(home) instanceof KasutajadFragment);
		// The first op 41 request must carry the typed company under "omanik".
		assertEquals("proovifirma", server.requests().stream()
				.filter(r -> ((Number) r.get("op")).intValue() == 41).findFirst().get().get("omanik"));
		ListView list = home.findViewById(R.id.listViewKasutajad);
		Kasutaja uus = (Kasutaja) list.getItemAtPosition(rida(list, "peeter"));
		// The new user's stored server is the URL the look-up answered with.
		assertEquals(server.getUrl(), new KasutajadDB(home).getKasutaja(uus.ID).server);
	}

	@Test
	public void aCompanyLookUpWithoutAServerSavesOnlyWithATypedServer() {
		HomeActivity home = nimekiri();
		home.findViewById(R.id.buttonUusKasutaja).performClick();
		oota(() -> praegune(home) instanceof SeadedFragment);
		SeadedFragment seaded = (SeadedFragment) praegune(home);
		seaded.seadedView.editOmanik.setText("tundmatu");
		seaded.seadedView.editKasutaja.setText("peeter");
		seaded.seadedView.editParool.setText("peeter1");
		seaded.seadedView.editServer.setText("");
		assertTrue(menüü(seaded, R.menu.seaded_menu, R.id.menuSalvesta));   // reply kood 2, no server: not saved
		// After exactly one op 41 request and the background work, the screen is unchanged and
		// still only the two original users are stored.
		oota(() -> päringuid(41) == 1);
		ootaTaustatööd();
		assertSame(seaded, praegune(home));
		assertEquals(2, new KasutajadDB(home).getKasutajad().size());

		// This time the look-up is refused with 403, yet the typed server lets the save go
		// through, so op 41 is asked twice in all and the typed company is kept.
		server.setHttpStatus(41, 403);
		seaded.seadedView.editServer.setText(server.getUrl());
		assertTrue(menüü(seaded, R.menu.seaded_menu, R.id.menuSalvesta));
		oota(() -> praegune(home) instanceof KasutajadFragment);
		assertEquals(2, päringuid(41));
		ListView list = home.findViewById(R.id.listViewKasutajad);
		assertEquals("tundmatu", new KasutajadDB(home).getKasutaja(((Kasutaja) list.getItemAtPosition(rida(list, "peeter"))).ID).ettevõte);
	}

	@Test
	public void theContextMenuDeletesAUser() {
		HomeActivity home = nimekiri();
		ListView list = home.findViewById(R.id.listViewKasutajad);
		int i = rida(list, "jaan");
		// ListView children cover only the visible rows, so the child index is the position minus
		// the first visible position.
		View rida = list.getChildAt(i - list.getFirstVisiblePosition());
		// performLongPress is not public, so reflection calls it to build the context menu the way
		// a real long press does.
		ReflectionHelpers.callInstanceMethod(android.widget.AbsListView.class, list, "performLongPress",
				ClassParameter.from(View.class, rida), ClassParameter.from(int.class, i), ClassParameter.from(long.class, (long) i));
		// The built context menu is read from the window's mContextMenu field.
		Menu menu = ReflectionHelpers.getField(home.getWindow(), "mContextMenu");
		assertTrue(menu.findItem(R.id.menuKustuta).isVisible());
		menu.performIdentifierAction(R.id.menuKustuta, 0);
		jah();
		// After the confirmation one user remains, both in the list and in the database, and
		// Seaded.kasutaja is left null.
		assertEquals(1, list.getCount());
		assertEquals(1, new KasutajadDB(home).getKasutajad().size());
		assertNull(Seaded.kasutaja);
	}
}
