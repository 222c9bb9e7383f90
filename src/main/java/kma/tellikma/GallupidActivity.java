package kma.tellikma;

import android.os.Bundle;

import kma.tellikma.kusitlused.GallupidFragment;

/**
 * Hosts GallupidFragment for the callers that start this screen as an Activity; the Intent extras
 * ("kliendikood") are the fragment's arguments under the same keys.
 */
public class GallupidActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hosti(new GallupidFragment(), savedInstanceState);
	}
}
