/*
 * Exercises the clients tab on the loaded data of three clients, TK001 to TK003: the day filters,
 * name search, the fast-scroll section index, the long-press popup menu and the location filter.
 * kliendid renders the adapter as space-separated codes, so filters are checked by exact string.
 * popupMenüü finds the popup's ListView in the newest window Robolectric's window manager holds
 * and clicks an item by id. rida lays the list out so that a visible row can be long-pressed.
 */
package kma.tellikma.mmt;

import static org.junit.Assert.*;

import android.widget.ListView;

import org.junit.Test;

import kma.tellikma.HomeActivity;
import kma.tellikma.R;
import android.widget.EditText;

import kma.tellikma.Seaded;
import kma.tellikma.data.Klient;
import kma.tellikma.tellimused.DokumentFragment;
import kma.tellikma.kliendid.mmt.KliendidFragment;
import kma.tellikma.kliendid.mmt.KliendikaartFragment;

public class KliendidTest extends TelemaAppTest {

	/**
	 * Every code is followed by a space, so a single match reads "TK001 ".
	 */
	private static String kliendid(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) sb.append(((Klient) list.getAdapter().getItem(i)).kood).append(' ');
		return sb.toString();
	}

	/** Kliendid tab: the planned-today and planned-tomorrow filters follow crm.xml's next visits; a row opens the card. */
	@Test
	public void tänasedJaHomsedKliendidNingKliendikaart() {
		HomeActivity home = laeTelemaAndmed(käivitaTelema("mari", "mari123"));
		KliendidFragment f = tab(home, KliendidFragment.class);
		ListView list = f.getView().findViewById(R.id.listViewKliendid);
		oota(() -> kliendid(list).contains("TK003"));
		// Today's filter leaves TK001 and tomorrow's leaves TK002; each checkbox is turned off
		// before the next is set.
		f.getView().findViewById(R.id.checkBoxTänased).performClick();
		oota(() -> kliendid(list).equals("TK001 "));
		f.getView().findViewById(R.id.checkBoxTänased).performClick();
		f.getView().findViewById(R.id.checkBoxHomsed).performClick();
		oota(() -> kliendid(list).equals("TK002 "));
		list.getAdapter().getView(0, null, list).findViewById(R.id.viewRida).performClick();
		oota(() -> praegune(home) instanceof KliendikaartFragment && praegune(home).getView() != null);
		assertTrue(tekstid(praegune(home).getView()).contains("Telema Kiosk Mustamäe"));
	}

	/** A menu item of the popup that is open (the last window), picked as a tap does. */
	private static void popupMenüü(HomeActivity home, int id) {
		oota(() -> true);
		java.util.List<android.view.View> aknad = ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(home.getWindowManager())).getViews();
		// The popup is taken as the newest root view, and nimekiri searches it depth-first for the
		// first ListView.
		ListView menüü = nimekiri(aknad.get(aknad.size() - 1));
		for (int i = 0; i < menüü.getAdapter().getCount(); i++)
			if (((android.view.MenuItem) menüü.getAdapter().getItem(i)).getItemId() == id) {
				menüü.performItemClick(null, i, 0);
				oota(() -> true);
				return;
			}
		fail("menüüs puudub " + id);
	}

	/**
	 * Depth-first search that returns the first ListView found, or null when the subtree has none.
	 */
	private static ListView nimekiri(android.view.View v) {
		if (v instanceof ListView) return (ListView) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				ListView l = nimekiri(((android.view.ViewGroup) v).getChildAt(i));
				if (l != null) return l;
			}
		return null;
	}

	/** The shown row of a client. */
	private static android.view.View rida(ListView list, String kood) {
		// Child views exist only after layout, so the list is measured and laid out first. Child i
		// maps to adapter position getFirstVisiblePosition() + i, and a client that is not on
		// screen raises AssertionError.
		list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1000, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1000, 4000);
		for (int i = 0; i < list.getChildCount(); i++)
			if (((Klient) list.getItemAtPosition(list.getFirstVisiblePosition() + i)).kood.equals(kood))
				return list.getChildAt(i).findViewById(R.id.viewRida);
		throw new AssertionError("rida puudub: " + kood);
	}

	/** Search by name; the index jumps to a letter; a row's long-press menu plans the client for today; the day filter; the menu's new order. */
	@Test
	public void otsingIndeksPäevaplaanJaUusTellimus() {
		HomeActivity home = laeTelemaAndmed(käivitaTelema("mari", "mari123"));
		Seaded.kasutaja.visiitKohustuslik = false;    // the order item is for users without mandatory visits
		KliendidFragment f = tab(home, KliendidFragment.class);
		ListView list = f.getView().findViewById(R.id.listViewKliendid);
		oota(() -> kliendid(list).contains("TK003"));
		EditText otsing = f.getView().findViewById(R.id.editOtsing);
		otsing.requestFocus();
		otsing.setText("Lõuna");
		// "Lõuna" matches only TK003; clearing the search must bring back all three.
		oota(() -> kliendid(list).equals("TK003 "));
		otsing.setText("");
		oota(() -> kliendid(list).contains("TK001") && list.getCount() == 3);

		assertNotNull(org.robolectric.util.ReflectionHelpers.getField(list, "mFastScroll"));    // the index bar, fed by the adapter's sections
		android.widget.SectionIndexer indeks = (android.widget.SectionIndexer) list.getAdapter();
		int t = java.util.Arrays.asList(indeks.getSections()).indexOf("T");
		// The position for section T must point at a client whose name starts with T.
		assertTrue(((Klient) list.getItemAtPosition(indeks.getPositionForSection(t))).nimi.startsWith("T"));
		assertEquals(indeks.getPositionForSection(t), indeks.getPositionForSection(t + 2));   // no V: back to T

		// Planning TK002 for today makes the today filter show TK001 and TK002 but not TK003.
		rida(list, "TK002").performLongClick();
		popupMenüü(home, R.id.menuItemTänaneKlient);
		f.getView().findViewById(R.id.checkBoxTänased).performClick();
		oota(() -> kliendid(list).contains("TK001") && kliendid(list).contains("TK002") && !kliendid(list).contains("TK003"));
		f.getView().findViewById(R.id.checkBoxTänased).performClick();
		f.getView().findViewById(R.id.buttonFiltrid).performClick();      // the filters: visits planned on a chosen day
		assertTrue(f.getView().findViewById(R.id.viewFiltrid).isShown());
		((kma.tellikma.controls.KuupaevaValik) f.getView().findViewById(R.id.kuupäevaValik)).näitaKpvValikut();
		android.app.DatePickerDialog kpv = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		java.util.Calendar homme = java.util.Calendar.getInstance();
		// Calendar.add rolls over month ends, for example 31 January plus one gives 1 February, so
		// the picker always gets a valid date.
		homme.add(java.util.Calendar.DAY_OF_MONTH, 1);
		kpv.updateDate(homme.get(java.util.Calendar.YEAR), homme.get(java.util.Calendar.MONTH), homme.get(java.util.Calendar.DAY_OF_MONTH));
		kpv.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// Only TK002 has a visit planned for tomorrow.
		oota(() -> kliendid(list).equals("TK002 "));

		rida(list, "TK002").performLongClick();
		popupMenüü(home, R.id.menuItemTellimus);
		oota(() -> praegune(home) instanceof DokumentFragment && praegune(home).getView() != null);
		// The order item opens DokumentFragment with the client code as its argument.
		assertEquals("TK002", praegune(home).getArguments().getString("kliendikood"));
	}
	/** The location filter: the user's gps setting shows it, the app's GpsManager gets a fix; in Telema mode the list stays whole, in name order, without distances. */
	@Test
	public void asukohaFilterTelemas() {
		HomeActivity home = laeTelemaAndmed(käivitaTelema("mari", "mari123"));
		Seaded.kasutaja.gps = 1;     // the user's gps setting, as the settings import stores it
		// Permission is granted before the restart, so the rebuilt activity can receive fixes.
		org.robolectric.Shadows.shadowOf(home.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		home.restartHomeActivity();     // as the app does when the user's settings change
		// restartHomeActivity only queues an intent; the test builds that intent into a fresh
		// HomeActivity and rebinds home to it.
		home = org.robolectric.Robolectric.buildActivity(HomeActivity.class, org.robolectric.Shadows.shadowOf(home).getNextStartedActivity()).setup().get();
		oota(() -> true);
		android.location.Location asukoht = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		asukoht.setLatitude(59.437);
		asukoht.setLongitude(24.745);
		asukoht.setTime(System.currentTimeMillis());
		// The simulated fix at 59.437, 24.745 must reach Olekud.gpsAsukoht.
		org.robolectric.Shadows.shadowOf((android.location.LocationManager) home.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(asukoht);
		oota(() -> kma.tellikma.Olekud.gpsAsukoht != null && kma.tellikma.Olekud.gpsAsukoht.getLatitude() == 59.437);

		KliendidFragment f = tab(home, KliendidFragment.class);
		ListView list = f.getView().findViewById(R.id.listViewKliendid);
		oota(() -> list.getCount() == 3);
		String kõik = kliendid(list);
		android.widget.ImageButton nupp = f.getView().findViewById(R.id.buttonAsukohaFilter);
		assertTrue(nupp.isShown());
		nupp.performClick();
		// Turning the filter on switches the button's icon to ic_location.
		assertEquals(R.drawable.ic_location, org.robolectric.Shadows.shadowOf(nupp.getDrawable()).getCreatedFromResId());
		ootaTaustatööd();
		// With the filter on, the code order is unchanged and every row hides textKaugus.
		assertEquals(kõik, kliendid(list));
		for (int i = 0; i < list.getCount(); i++)
			assertEquals(android.view.View.GONE, list.getAdapter().getView(i, null, list).findViewById(R.id.textKaugus).getVisibility());
		// gpsAsukoht is static, so it is cleared to keep this fix from reaching later tests.
		kma.tellikma.Olekud.gpsAsukoht = null;
	}
}
