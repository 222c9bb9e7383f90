/*
 * Collects barcode input for one activity. initSkänner registers two broadcast receivers on that
 * activity: one for the two DataWedge actions and one for the i-Data scan result. Both receivers
 * call onSkänn, which posts the code on the default EventBus. kasutajaTuvastatud connects the
 * Bluetooth reader named in the user settings through BluetoothLugeja. unregister undoes all of
 * this, and each initSkänner must later be matched by unregister, because the receivers stay
 * registered on the activity until then.
 */
package kma.tellikma.usecase;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import kma.tellikma.BaseActivity;
import kma.tellikma.BluetoothLugeja;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.common.MessageEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives barcode scans from DataWedge and i-Data broadcasts and from a Bluetooth reader, and
 * forwards every scan as one event.
 */
public class SkannerManager {
	/**
	 * The receivers are registered and unregistered on this activity, so it must be the same
	 * instance for both calls.
	 */
	BaseActivity activity;
	/**
	 * Null while not registered; unregister checks this because Android throws
	 * IllegalArgumentException when unregistering a receiver that is not registered.
	 */
	BroadcastReceiver zebraReceiver = null;
	BroadcastReceiver iDataReceiver = null;

	public SkannerManager(BaseActivity activity) {
		this.activity = activity;
	}

	public void unregister() {
		// Closes any Bluetooth reader socket too, so unregistering stops all scan sources at once.
		BluetoothLugeja.disconnectSocket();

		if (zebraReceiver != null) {
			activity.unregisterReceiver(zebraReceiver);
			zebraReceiver = null;
		}

		if (iDataReceiver != null) {
			activity.unregisterReceiver(iDataReceiver);
			iDataReceiver = null;
		}
	}

	/**
	 * Calls unregister first so calling this again does not leave the previous receivers
	 * registered twice.
	 */
	public void initSkänner() {
		unregister();

		//zebra skanner
		zebraReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The code may be null if the extra is missing; it is passed on unchanged.
				String kood = intent.getStringExtra("com.symbol.datawedge.data_string");
				String barcodeTüüp = intent.getStringExtra("com.symbol.datawedge.label_type");
				// Falls back to the older label type extra when the current one is missing or
				// empty.
				if ((barcodeTüüp == null) || (barcodeTüüp.length() == 0)){
					barcodeTüüp = intent.getStringExtra("com.motorolasolutions.emdk.datawedge.label_type");
				}
				onSkänn(kood, barcodeTüüp);
			}
		};

		//register to receive broadcasts via DataWedge scanning
		IntentFilter filter = new IntentFilter();
		//ACTION for Zebra
		filter.addAction("datawedge.kma");
		// Both actions go to the same receiver, so a scan profile sending either one is accepted.
		filter.addAction("datawedge.laomees");

		activity.registerReceiver(zebraReceiver, filter);

		//i-Data skänner
		if (iDataReceiver == null) {
			iDataReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// i-Data sends only the code, under "value", so no barcode type is passed.
					String result = intent.getStringExtra("value");
					onSkänn(result, null);
				}
			};
		}

		// Always true here, since the block above creates the receiver when it is null.
		if (iDataReceiver != null) {
			IntentFilter iDataFilter = new IntentFilter();
			iDataFilter.addAction("android.intent.action.SCANRESULT");
			activity.registerReceiver(iDataReceiver, iDataFilter);
		}

	}

	/**
	 * Receivers registered without a handler run on the main thread, so the event is posted from
	 * there.
	 */
	public void onSkänn(String kood, String barcodeTüüp) {
		// The barcode type is not passed on; subscribers get only the code under event 12.
		EventBus.getDefault().post(new MessageEvent(12, kood));
	}

	/**
	 * Drops any current reader link and reconnects only when the logged-in user has a non-empty
	 * scanner setting.
	 */
	public void kasutajaTuvastatud() {
		BluetoothLugeja.disconnectSocket();

		if ((Seaded.kasutaja != null) && (Seaded.kasutaja.skänner != null) && (Seaded.kasutaja.skänner.length() > 0)) {
			// Device lookup and connection run off the UI thread.
			activity.getBackgroundThreadPoster().post(() -> {
				// When no device matches the stored setting, nothing is connected and no message
				// is shown.
				BluetoothDevice seadistatudDevice = BluetoothLugeja.getSeadistatudDevice(Seaded.kasutaja.skänner);
				if (seadistatudDevice != null) {
					BluetoothLugeja.connectDeviceAsync(seadistatudDevice, activity.getString(R.string.teade_skännerÜhendatud));
				}
			});
		}
	}
}
