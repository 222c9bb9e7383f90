/*
 * Drives the app's first screens by hand under Robolectric and prints the visible texts at each
 * step to standard output. It builds the splash activity, clicks its root view, and starts
 * HomeActivity from the intent the splash launched.
 */
package kma.tellikma;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start: runs the app from its launcher activity under Robolectric, against the
 * replacement back-end on this machine, and prints what the first screens show. Not a test.
 */
public class StartApp extends AppTest {

	@Test
	public void start() {
		System.out.println("Replacement back-end: " + server.getUrl());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		System.out.println("== SplashActivity\n" + tekstid(splash.getWindow().getDecorView()));
		splash.findViewById(R.id.rootView).performClick();
		Intent intent = shadowOf(splash).getNextStartedActivity();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
		Intent uus = shadowOf(home).getNextStartedActivity();
		// When HomeActivity has started another activity and is also finishing, a logged-in user
		// has triggered a restart. The printout then follows the HomeActivity built from that new
		// intent.
		if (uus != null && home.isFinishing()) {
			System.out.println("== HomeActivity: " + praegune(home).getClass().getSimpleName()
					+ " (user " + Seaded.kasutaja.kasutajanimi + " logged in, HomeActivity restarts)");
			home = Robolectric.buildActivity(HomeActivity.class, uus).setup().get();
		}
		oota(() -> true);
		System.out.println("== HomeActivity: " + home.getTitle() + " / " + praegune(home).getClass().getSimpleName()
				+ "\n" + tekstid(home.findViewById(R.id.container)));
	}
}
