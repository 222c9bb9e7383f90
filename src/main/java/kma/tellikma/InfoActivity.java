/*
 * Shows the version and contact entries on the splash layout. Each contact entry opens an external
 * intent: view, dial or send-to. Tapping the version asks for confirmation, then downloads an
 * installer through a TelliKmaServer and starts the install intent for it. The current server's
 * listener is detached on stop and before a new request, so only the latest request can reach this
 * activity.
 */
package kma.tellikma;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import kma.tellikma.controls.OotamiseDialog;
import kma.tellikma.data.TelliKmaServer;

public class InfoActivity extends BaseActivity {
	View viewVersioon;
	TextView textVersioon;
	/**
	 * This holds the latest download request; it is null until the first upgrade.
	 */
	TelliKmaServer upgradeServer;
	View viewWiki;
	View viewTelefon;
	View viewEmail;
	View viewWWW;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		findViews();
		textVersioon.setText("ver " + Seaded.versioon);
		viewVersioon.setOnClickListener(view -> küsiKinnitust(getString(R.string.teade_versiooniuuendus), () -> upgradeAsync()));
		viewWiki.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wiki.company.example/books/manual"))));
		viewTelefon.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+000 555 0100"))));
		viewEmail.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "info@company.example", null))));
		viewWWW.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example/"))));
	}

	private void findViews() {
		viewVersioon = findViewById(R.id.viewVersioon);
		textVersioon = (TextView) findViewById(R.id.textVersioon);
		viewWiki = findViewById(R.id.viewWiki);
		viewTelefon = findViewById(R.id.viewTelefon);
		viewEmail = findViewById(R.id.viewEmail);
		viewWWW = findViewById(R.id.viewWWW);
	}

	@Override
	protected void onStop() {
		// This stops a download that finishes after the activity has stopped from calling upgrade
		// or showing an error here.
		if (upgradeServer != null)
			upgradeServer.setListener(null);
		super.onStop();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// In landscape the version and wiki row is laid out horizontally; otherwise it is
		// vertical.
		LinearLayout ll = (LinearLayout) findViewById(R.id.viewVersioonJaWiki);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			ll.setOrientation(LinearLayout.HORIZONTAL);
		} else {
			ll.setOrientation(LinearLayout.VERTICAL);
		}
	}

	private void upgradeAsync() {
		// Detaching the previous server means its late result is dropped.
		if (upgradeServer != null)
			upgradeServer.setListener(null);
		upgradeServer = getUusTelliKmaServer(true);
		upgradeServer.setListener(new TelliKmaServer.VeebiserverListener() {
			@Override
			public void onResult(Object data) {
				// The listener assumes the download result is a File.
				upgrade((File) data);
			}

			@Override
			public void onError(Exception e) {
				Viga.Näita(InfoActivity.this, e);
			}
		});
		try {
			// An earlier installer file is removed before the download; failure to delete is
			// ignored.
			deleteFile(Seaded.getInstallikaNimi());
		} catch (Exception e) {
		}
		OotamiseDialog ootamiseDialog = OotamiseDialog.newInstance(null);
		ootamiseDialog.show(getSupportFragmentManager(), "ootamine");
		upgradeServer.getInstallikasAsync(this);
	}

	protected void upgrade(File fail) {
		// A null file, or one under 10000 bytes, counts as a failed download. For example, 9999
		// bytes shows the failure message.
		if (fail != null && fail.length() >= 10000) {
			try {
				startActivity(Util.getInstallikaIntent(this, fail));
			} catch (Exception e) {
				Toast.makeText(this, getString(R.string.viga), Toast.LENGTH_LONG).show();
			}
		} else
			teade(getString(R.string.teade_uuendamineEbaõnnestus));
	}
}
