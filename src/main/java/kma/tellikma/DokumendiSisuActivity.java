package kma.tellikma;

import android.os.Bundle;

import kma.tellikma.tellimused.DokumendiSisuFragment;

/**
 * Hosts DokumendiSisuFragment for the callers that start this screen as an Activity; the Intent extras
 * ("tellimus") are the fragment's arguments under the same keys.
 */
public class DokumendiSisuActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hosti(new DokumendiSisuFragment(), savedInstanceState);
	}
}
