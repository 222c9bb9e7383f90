package kma.tellikma;

import android.os.Bundle;
import android.text.Html;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.ncapdevi.fragnav.FragNavController;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.normetec.threadposter.BackgroundThreadPoster;
import com.normetec.threadposter.UiThreadPoster;

import kma.tellikma.data.TelliKmaServer;

/**
 * Shared base for the app's activities, the activity twin of common.BaseFragment: screen
 * navigation, thread posters, server access and dialogs.
 */
public class BaseActivity extends AppCompatActivity {

	public ScreenNavigator screenNavigator;
	AlertDialog kinnituseDialog;

	/**
	 * Hosts one fragment of the main screen stack for the callers that start it as an Activity, with
	 * the Intent extras as its arguments. Going back from the hosted root closes the Activity.
	 */
	protected void hosti(Fragment fragment, Bundle savedInstanceState) {
		screenNavigator = new ScreenNavigator(new FragNavController(getSupportFragmentManager(), android.R.id.content)) {
			@Override
			public boolean navigateBack() {
				if (!super.navigateBack()) finish();
				return true;
			}

			@Override
			public void navigateBack2() {
				if (getFragNavController().isRootFragment()) finish();
				else super.navigateBack2();
			}
		};
		screenNavigator.getFragNavController().setTransactionListener(screenNavigator.transactionListener);
		if (savedInstanceState == null) {
			fragment.setArguments(getIntent().getExtras());
			screenNavigator.getFragNavController().pushFragment(fragment);
		}
	}

	@Override
	public void onBackPressed() {
		if (screenNavigator == null || !screenNavigator.navigateBack()) super.onBackPressed();
	}

	public TelliKmaServer getUusTelliKmaServer() {
		return getUusTelliKmaServer(false);
	}

	public TelliKmaServer getUusTelliKmaServer(boolean infoteated) {
		return new TelliKmaServer(getBackgroundThreadPoster(), getUIThreadPoster(), this, infoteated);
	}

	public UiThreadPoster getUIThreadPoster() {
		return ((TelliKmaApplication) getApplication()).getUIThreadPoster();
	}

	public BackgroundThreadPoster getBackgroundThreadPoster() {
		return ((TelliKmaApplication) getApplication()).getBackgroundThreadPoster();
	}

	public void toast(String teade) {
		Toast.makeText(this, teade, Toast.LENGTH_LONG).show();
	}

	public void teade(String s) {
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
		builder.setMessage(s);
		builder.setPositiveButton("OK", null);
		builder.create().show();
	}

	public void küsiKinnitust(String küsimus, Util.LihtneDialogListener callback) {
		if (kinnituseDialog != null) {
			kinnituseDialog.dismiss();
		}
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
		builder.setMessage(Html.fromHtml(küsimus.replace("\r\n", "<br>")));
		builder.setPositiveButton(R.string.jah, (dlg, w) -> {
			if (callback != null)
				callback.jah();
			kinnituseDialog = null;
		});
		builder.setNegativeButton(R.string.katkesta, (dlg, w) -> {
			if (callback instanceof Util.JahKatkestaDialogListener)
				((Util.JahKatkestaDialogListener) callback).katkesta();
			kinnituseDialog = null;
		});
		kinnituseDialog = builder.create();
		kinnituseDialog.show();
	}

	public void küsiKinnitust(String küsimus, String jahTekst, String eiTekst, Util.JahEiDialogListener callback) {
		if (kinnituseDialog != null) {
			kinnituseDialog.dismiss();
		}
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
		builder.setMessage(Html.fromHtml(küsimus.replace("\r\n", "<br>")));
		builder.setPositiveButton(jahTekst, (dlg, w) -> {
			if (callback != null)
				callback.jah();
			kinnituseDialog = null;
		});
		builder.setNegativeButton(eiTekst, (dlg, w) -> {
			if (callback != null)
				callback.ei();
			kinnituseDialog = null;
		});
		kinnituseDialog = builder.create();
		kinnituseDialog.show();
	}
}
