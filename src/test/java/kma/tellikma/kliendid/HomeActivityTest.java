/*
 * Robolectric tests of HomeActivity once a user is logged in, run against the replacement back-end
 * through the helpers of KliendidAppTest and AppTest. Each test logs in and then changes app state
 * in Olekud or advances the main looper. It then waits with oota until server requests or UI
 * effects appear. Server traffic is checked through the server's record of requests (requests,
 * received), and clearReceived resets that record between phases. Where a test changes static
 * Olekud state or granted permissions, it sets them back at the end.
 */
package kma.tellikma.kliendid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import kma.tellikma.HomeActivity;
import kma.tellikma.R;
import kma.tellikma.Olekud;
import kma.tellikma.Seaded;
import kma.tellikma.common.MessageEvent;
import kma.tellikma.data.Kasutaja;
import kma.tellikma.data.KasutajadDB;
import kma.tellikma.login.KasutajadFragment;
import kma.tellikma.usecase.FailiHaldus;

import org.greenrobot.eventbus.EventBus;

/** HomeActivity after login: counts, GPS, notifications, stock refresh, intents, exit. */
public class HomeActivityTest extends KliendidAppTest {

	/**
	 * The op is boxed as a Long before equals, because an Integer would never equal the Long held
	 * in the request map.
	 */
	private static boolean küsitud(int op) {
		return server.requests().stream().anyMatch(r -> Long.valueOf(op).equals(r.get("op")));
	}

	@Test
	public void loginCountsTasksAndNewProductsAndUploadsGps() {
		HomeActivity home = logiSisse("mari", "mari123");
		laeAndmed(home);                         // op 14: gps 1, every 300 s
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location asukoht = new Location("gps");
		asukoht.setLatitude(59.4339);
		asukoht.setLongitude(24.7536);
		asukoht.setTime(System.currentTimeMillis());
		// The fix is set directly in Olekud after fine location is granted, so the GPS upload has
		// a position without a real location provider.
		Olekud.gpsAsukoht = asukoht;
		käivita();
		assertEquals(1, Olekud.uudistoodeteArv);
		assertTrue(Olekud.taskideArv > 0);
		oota(() -> !server.received(42).isEmpty());
		Map<String, Object> gps = (Map<String, Object>) server.received(42).get(0).get("andmed");
		assertEquals(59.4339, (Double) gps.get("laiuskraad"), 0.0001);
		// Clearing the fix and denying the permission keeps later tests from inheriting this
		// position.
		Olekud.gpsAsukoht = null;
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	@Test
	public void openTasksOfTheServerBecomeANotification() {
		logiSisse("mari", "mari123");           // kmademo watches tasks
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		oota(() -> !shadowOf(nm).getAllNotifications().isEmpty());
		assertTrue(küsitud(21));
	}

	@Test
	public void dueStockAndClientStatusAreFetched() {
		HomeActivity home = logiSisse("mari", "mari123");
		laeAndmed(home);                         // laoseisusagedus, kliendiseisusagedus 600 s
		server.clearReceived();
		// Zeroing both last-load times makes the stock and client-status loads overdue, so the
		// next five seconds of looper time should send ops 47 and 49.
		Olekud.laoseisuLaadimiseAeg = 0;
		Olekud.kliendiseisuLaadimiseAeg = 0;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		oota(() -> küsitud(47) && küsitud(49));
		assertTrue(Olekud.laoseisuLaadimiseAeg > 0);
		// not due again at once
		server.clearReceived();
		// Six more seconds is far under the 600 s interval, so no new op 47 may appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		oota(() -> true);
		assertFalse(küsitud(47));
	}

	@Test
	public void theCardsContactsOpenMapMailAndPhone() {
		HomeActivity home = sisseAndmetega("mari", "mari123");
		KlientFragment f = KlientFragmentTest.kaart(home, "K001");
		f.getView().findViewById(R.id.viewNimetus).performClick();        // opens the contacts
		assertEquals(View.VISIBLE, f.getView().findViewById(R.id.viewInfo).getVisibility());
		f.getView().findViewById(R.id.chipAadress).performClick();
		Intent i = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("geo:0,0?q=Tartu+mnt+12,+Tallinn", i.getData().toString());
		f.getView().findViewById(R.id.chipEmail).performClick();
		assertEquals("info@kasekauplus.example", shadowOf(home).getNextStartedActivity().getData().getSchemeSpecificPart());
		((ViewGroup) f.getView().findViewById(R.id.viewTelefonid)).getChildAt(0).performClick();
		i = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, i.getAction());
		assertEquals("tel:+37255501001", i.getData().toString());
		assertEquals(View.VISIBLE, f.getView().findViewById(R.id.viewVõlad).getVisibility());   // credit

		home.screenNavigator.navigateBack();
		f = KlientFragmentTest.kaart(home, "K003");                 // no e-mail: no mail app
		f.getView().findViewById(R.id.chipEmail).performClick();
		assertNull(shadowOf(home).getNextStartedActivity());
		assertEquals(View.GONE, f.getView().findViewById(R.id.viewVõlad).getVisibility());

		// An event with code 38 posted on the default EventBus is expected to show its text as a
		// toast.
		EventBus.getDefault().post(new MessageEvent(38, "Tere"));
		assertEquals("Tere", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backAtTheRootSwitchesUserAfterABackupOrExits() {
		Kasutaja jaan = new Kasutaja();
		jaan.ettevõte = "kmademo";
		jaan.kasutajanimi = "jaan";
		jaan.parool = "jaan123";
		// Saved before login, so the stored users hold a second account alongside the one that
		// logs in.
		new KasutajadDB(RuntimeEnvironment.getApplication()).salvestaKasutaja(jaan);
		HomeActivity home = logiSisse("mari", "mari123");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// Pending background work is drained before the back press, so the dialog and the backup
		// that follow start from a quiet state.
		ootaTaustatööd();
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		vastaDialoogile(DialogInterface.BUTTON_NEGATIVE);          // "switch user"
		assertNull(Seaded.kasutaja);
		File[] varukoopiad = new File(FailiHaldus.getExternalAppDir()).listFiles();
		// The backup is recognised by the logged-out user's name, set between double underscores
		// in its file name.
		assertTrue(Arrays.stream(varukoopiad).anyMatch(f -> f.getName().contains("__mari__")));
		// After the switch HomeActivity restarts, and uus follows the started intent to the new
		// instance, which is expected to show the user list.
		home = uus(home);
		assertTrue(praegune(home) instanceof KasutajadFragment);

		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		vastaDialoogile(DialogInterface.BUTTON_POSITIVE);          // exit
		assertTrue(home.isFinishing());
	}
}
