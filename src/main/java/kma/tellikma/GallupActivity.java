package kma.tellikma;

import android.os.Bundle;

import kma.tellikma.kusitlused.GallupFragment;

/**
 * Hosts GallupFragment for the callers that start this screen as an Activity; the Intent extras
 * ("gallup", "crm", "kliendikood") are the fragment's arguments under the same keys.
 */
public class GallupActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hosti(new GallupFragment(), savedInstanceState);
	}
}
