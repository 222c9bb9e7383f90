package kma.tellikma;

import android.os.Bundle;

import kma.tellikma.tellimused.DokumentFragment;

/**
 * Hosts DokumentFragment for the callers that start this screen as an Activity; the Intent extras
 * ("tellimus", or "kliendikood" and "liik") are the fragment's arguments under the same keys.
 */
public class DokumentActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hosti(new DokumentFragment(), savedInstanceState);
	}
}
