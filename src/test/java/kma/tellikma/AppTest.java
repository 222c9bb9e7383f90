/*
 * Base class for the Robolectric app tests. The stub server starts once per JVM; alusta resets it
 * and the app's global state before each test, and lõpeta waits for background work and destroys
 * the remaining activities after it. alusta swaps the background poster's executor for a counting
 * one, which ootaTaustatööd relies on when it casts it. The helpers drive the main looper: oota
 * polls a condition, and ootaTaustatööd also waits until the counting executor has no tasks left.
 * käivita goes from splash to home, logiSisse first saves a user that points at the stub server,
 * and laeAndmed starts a master data load.
 */
package kma.tellikma;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.greenrobot.eventbus.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.junit.runners.model.InitializationError;

import java.nio.file.spi.FileSystemProvider;
import java.util.Collection;
import java.util.EnumSet;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import java.util.function.BooleanSupplier;

import kma.tellikma.data.Filter;
import kma.tellikma.data.Kasutaja;
import kma.tellikma.data.KasutajadDB;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.usecase.Login;
import kma.tellikma.stubs.TelliKmaStubServer;

/**
 * Runs the app as its launcher does, against the replacement back-end in stubs/ on this machine.
 */
@RunWith(AppTest.Käivitaja.class)
public abstract class AppTest {

	/**
	 * Robolectric's runner, which looks up the JVM's file-system providers before any sandbox does. Looked
	 * up first inside a sandbox (Robolectric's first copy of its fonts to the temp directory), sshd-sftp's
	 * provider loads its classes twice and fails, and with it the native runtime.
	 */
	public static class Käivitaja extends RobolectricTestRunner {
		public Käivitaja(Class<?> testClass) throws InitializationError {
			super(testClass);
			FileSystemProvider.installedProviders();
		}
	}

	/**
	 * Static, so all tests in the JVM share one server; alusta clears what it received, its errors
	 * and its settings before each test.
	 */
	protected static TelliKmaStubServer server;

	/**
	 * The background poster's pool as Executors.newCachedThreadPool makes it, counting the tasks that it was given and
	 * has not finished: a task handed to a thread that hasn't started it yet is neither active nor queued.
	 */
	static class LoendavTäitja extends ThreadPoolExecutor {
		final AtomicInteger pooleli = new AtomicInteger();

		LoendavTäitja() {
			// Core size 0, no upper limit, 60 s keep-alive and a SynchronousQueue mean every task
			// gets a thread at once.
			super(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<>());
		}

		@Override
		public void execute(Runnable töö) {
			// Counted before the hand-off, so the count is never 0 between handing a task over and
			// its start.
			pooleli.incrementAndGet();
			super.execute(töö);
		}

		@Override
		protected void afterExecute(Runnable töö, Throwable viga) {
			// afterExecute also runs when the task throws, so a failed task is uncounted too.
			pooleli.decrementAndGet();
		}
	}

	@Before
	public void alusta() throws Exception {
		if (server == null) server = new TelliKmaStubServer().start();
		server.clearReceived();
		server.clearErrors();
		server.clearSeadistused();
		// Replaced before each test, so tasks left over from an earlier test are not counted in
		// this one.
		ReflectionHelpers.setField(TelliKmaApplication.getApp().getBackgroundThreadPoster(), "mExecutor", new LoendavTäitja());
		// Activities, subscribers and sticky events of earlier tests must not answer in this one.
		ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
		((Collection<?>) ReflectionHelpers.getStaticField(AppCompatDelegate.class, "sActivityDelegates")).clear();
		// Each test starts logged out, with kasTelema off and the admin URL pointing at the stub
		// server.
		Login.logout(RuntimeEnvironment.getApplication());
		Seaded.kasutaja = null;
		Seaded.kasTelema = false;
		Seaded.adminTelliKMA = server.getAdminUrl();
	}

	/**
	 * Background work of this test ends in this test, not in the next one. Its Activities are then destroyed as the
	 * system destroys them, so that their loops stop (HomeActivity's task notifications and GPS); an exit that the
	 * test asked for ends nothing more than that.
	 */
	@After
	public void lõpeta() {
		ootaTaustatööd();
		// EnumSet.range includes both ends, so every stage from CREATED to RESTARTED is covered,
		// that is, every activity not yet destroyed.
		for (Stage etapp : EnumSet.range(Stage.CREATED, Stage.RESTARTED))
			for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(etapp)) {
				if (a instanceof HomeActivity) ReflectionHelpers.setField(a, "exit", false);
				try {
					InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a);
				} catch (RuntimeException eiSaa) {
					// a screen that can't be taken down here holds no loop
				}
			}
		// A second wait catches work that the onDestroy calls posted.
		ootaTaustatööd();
	}

	/** Runs the main looper until neither it nor the app's background thread poster has anything left to do. */
	protected static void ootaTaustatööd() {
		LoendavTäitja täitja = ReflectionHelpers.getField(TelliKmaApplication.getApp().getBackgroundThreadPoster(), "mExecutor");
		// After 10 seconds the loop stops and the method returns without failing, unlike oota.
		long lõpp = System.currentTimeMillis() + 10000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			// The sleep lets background threads run and post their results to the looper.
			try { Thread.sleep(20); } catch (InterruptedException ignored) { }
		} while ((täitja.pooleli.get() > 0 || !shadowOf(Looper.getMainLooper()).isIdle()) && System.currentTimeMillis() < lõpp);
		// A last idle runs whatever was posted in the final round.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** SplashActivity, a tap on it, then the HomeActivity that it starts. */
	protected HomeActivity käivita() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The tap on the splash root is what starts HomeActivity; its intent is read from the
		// shadow.
		splash.findViewById(R.id.rootView).performClick();
		Intent intent = shadowOf(splash).getNextStartedActivity();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
		// A login restarts HomeActivity with the same intent.
		Intent uus = shadowOf(home).getNextStartedActivity();
		// The home is replaced only when it is finishing, so a restart that does not finish the
		// first instance keeps it.
		if (uus != null && home.isFinishing())
			home = Robolectric.buildActivity(HomeActivity.class, uus).setup().get();
		// An always-true condition idles the main looper once and returns.
		oota(() -> true);
		return home;
	}

	/** Saves a user of the replacement back-end (stubs/data/kasutajad.json), logs it in and starts the app. */
	protected HomeActivity logiSisse(String nimi, String parool) {
		Kasutaja kasutaja = new Kasutaja();
		kasutaja.ettevõte = "kmademo";
		kasutaja.kasutajanimi = nimi;
		kasutaja.parool = parool;
		kasutaja.kirjeldus = "Test";
		// Points the user at the stub server, so the login and the data loads go there.
		kasutaja.server = server.getUrl();
		new KasutajadDB(RuntimeEnvironment.getApplication()).salvestaKasutaja(kasutaja);
		Login.salvestaLogin(RuntimeEnvironment.getApplication(), kasutaja);
		return käivita();
	}

	/** Loads all master data as MainFragment's menu does with the load dialog's "all" choice. */
	protected void laeAndmed(HomeActivity home) {
		MainFragment main = (MainFragment) praegune(home);
		// Filter.importKõik is static and stays set after this call; alusta does not reset it.
		Filter.importKõik = true;
		main.importMasterdada();
		// The load is taken as finished once the waiting dialog fragment with this tag is gone.
		oota(() -> main.getChildFragmentManager().findFragmentByTag("andmeteootamine") == null);
		ootaTaustatööd();           // the loads beside it (tags, document kinds) and the lists that the load refreshes
	}

	/** Runs the main looper until the condition holds; background threads post to it. */
	protected static void oota(BooleanSupplier tingimus) {
		long lõpp = System.currentTimeMillis() + 10000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (tingimus.getAsBoolean()) return;
			} catch (AssertionError | RuntimeException eiVeel) {
				// what the condition looks at is not there yet
			}
			try { Thread.sleep(20); } catch (InterruptedException ignored) { }
		} while (System.currentTimeMillis() < lõpp);
		// A last check after the timeout fails with "ootamine aegus", or with whatever the
		// condition throws.
		assertTrue("ootamine aegus", tingimus.getAsBoolean());
	}

	protected static Fragment praegune(HomeActivity home) {
		return home.screenNavigator.getFragNavController().getCurrentFrag();
	}

	/** Every text that the views under v show, one a line. */
	protected static String tekstid(View v) {
		StringBuilder sb = new StringBuilder();
		// A view that is not VISIBLE contributes nothing, including its children.
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(tekstid(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}
}
