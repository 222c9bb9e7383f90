/*
 * Sets up process-wide state when the app starts: it reads the package version into settings,
 * installs a crash handler that sends the error to the server before passing it on, loads a login
 * if no user is set, and picks the day or night theme from the user's choice. It also keeps one
 * background poster and one UI poster, and a static reference to itself, for other code to share.
 */
package kma.tellikma;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

import com.normetec.threadposter.BackgroundThreadPoster;
import com.normetec.threadposter.UiThreadPoster;

import kma.tellikma.usecase.Login;

public class TelliKmaApplication extends Application {

	private final BackgroundThreadPoster backgroundPoster = new BackgroundThreadPoster();
	private final UiThreadPoster uiPoster = new UiThreadPoster();

	private static TelliKmaApplication app;
	private Thread.UncaughtExceptionHandler defaultHandler;

	/**
	 * Chained in front of the previous default handler, so the normal crash handling still runs
	 * after the log call.
	 */
	private Thread.UncaughtExceptionHandler veaHandler = new Thread.UncaughtExceptionHandler() {
		public void uncaughtException(Thread thread, Throwable e) {
			String veainfo = Util.getVeainfo(e);
			// Falls back to the exception's own text when the collected info is under three
			// characters.
			if (veainfo.length()<3) veainfo = e.toString();
			// Text over 4000 characters is cut to its first 3900; for example 5000 characters
			// become 3900, while 4000 are sent whole.
			VeebiServer.vealogAsync("käsitlemata", veainfo.length() > 4000 ? veainfo.substring(0, 3900) : veainfo);
			try {
				// The 200 ms pause gives the asynchronous log call time to run before the previous
				// handler takes over the crash.
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			defaultHandler.uncaughtException(thread, e);
		}
	};

	public void onCreate() {
		super.onCreate();

		try {
			Seaded.versioon = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			Seaded.versiooniKood = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (Exception ignore) {
		}

		// Must be stored before the new handler is set, because veaHandler delegates to this saved
		// reference.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(veaHandler);
		app = this;
		if (Seaded.kasutaja == null) {
			Login.getLogin(getApplicationContext());
		}
		setNightMode();
	}

	public void setNightMode() {
		int nightMode;
		// Dark mode is the default, used with no user or when the user's light background flag is
		// off.
		if (Seaded.kasutaja==null || !Seaded.kasutaja.heleTaust) {
			nightMode = AppCompatDelegate.MODE_NIGHT_YES;
		} else {
			nightMode = AppCompatDelegate.MODE_NIGHT_NO;
		}
		// Only sets the mode when it differs, since changing the default night mode can recreate
		// running activities.
		if (AppCompatDelegate.getDefaultNightMode() != nightMode) {
			AppCompatDelegate.setDefaultNightMode(nightMode);
		}
	}

	public static TelliKmaApplication getApp() {
		return app;
	}

	public UiThreadPoster getUIThreadPoster() {
		return uiPoster;
	}

	public BackgroundThreadPoster getBackgroundThreadPoster() {
		return backgroundPoster;
	}
}
