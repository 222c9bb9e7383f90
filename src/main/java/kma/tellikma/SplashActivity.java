/*
 * Shows a splash screen with the app version, then opens the home screen and closes itself. With a
 * user already in settings it starts at once; otherwise the root view starts on tap and the
 * contact views open the dialer, mail app or browser. Each onStart runs a polling thread that
 * starts anyway after about three seconds unless onStop interrupts it. käivitamine and käivitatud
 * are shared between the UI and that thread, so home opens at most once per activity instance.
 */
package kma.tellikma;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import kma.tellikma.usecase.VaikimisiKasutaja;

public class SplashActivity extends AppCompatActivity {

	/**
	 * Upper bound for the polling loop, counted in 100 ms steps, so 3000 gives at most 30 sleeps.
	 */
	protected int splashTime = 3000;
	/**
	 * True while an automatic start is still allowed; onStop clears it to end the polling loop,
	 * and käivitamine() clears it once home is opened.
	 */
	private boolean käivitamine = true;
	private boolean käivitatud = false;
	View viewRoot;
	TextView textVersioon;
	View viewTelefon;
	View viewEmail;
	View viewWWW;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.splash);
		findViewById(R.id.viewWiki).setVisibility(View.GONE);
		findViewById(R.id.imageVersioon).setVisibility(View.GONE);

		findViews();
		// The backup code reads this flag to choose its file extension, so it gets the non-Telema
		// extension from here on.
		Seaded.kasTelema = false;
		textVersioon.setText("ver "+Seaded.versioon);

		if (Seaded.kasutaja != null) {
			käivitamine();
		} else {
			viewRoot.setOnClickListener(view -> käivitamine());
			viewTelefon.setOnClickListener(view -> {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+372 555 0100"));
				startActivity(intent);
			});
			viewEmail.setOnClickListener(view -> {
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
						"mailto", "info@firma.example", null));
				startActivity(intent);
			});
			viewWWW.setOnClickListener(view -> {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("https://www.firma.example/"));
				startActivity(i);
			});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		käivitamine = true;

		// Polls instead of sleeping once, so onStop can end the wait within about 100 ms rather
		// than after the full splashTime.
		new Thread(() -> {
			int ms = 0;
			try {
				while (käivitamine && (ms < splashTime)) {
					Thread.sleep(100);
					ms += 100;
				}
				// Runs on the worker thread even when the loop ended because of onStop; the guard
				// inside then returns early, and only the delayed finish is posted.
				käivitamine();
			} catch (Exception ignored) {
			}
		}).start();

	}

	@Override
	protected void onStop() {
		käivitamine = false;
		super.onStop();
	}


	private void findViews() {
		viewRoot = findViewById(R.id.rootView);
		textVersioon = findViewById(R.id.textVersioon);
		viewTelefon = findViewById(R.id.viewTelefon);
		viewEmail = findViewById(R.id.viewEmail);
		viewWWW = findViewById(R.id.viewWWW);
	}

	private void käivitamine() {
		// Posted before the guard, so every call schedules finish a second later, even repeated
		// ones that open nothing.
		viewRoot.postDelayed(() -> finish(), 1000);

		// With a user present, onCreate already ran this, so the later call from the polling
		// thread stops here because käivitatud is set.
		if (!käivitamine || käivitatud) return;
		käivitamine = false;
		VaikimisiKasutaja.koostaKuiVaja(SplashActivity.this);
		home();
		käivitatud = true;
	}

	private void home() {
		Intent intent = new Intent();
		// Reorders an existing HomeActivity to the front instead of creating a second one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.setClass(SplashActivity.this, HomeActivity.class);
		startActivity(intent);
	}

}
