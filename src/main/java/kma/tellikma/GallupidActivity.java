package kma.tellikma;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import kma.tellikma.kufcsitlused.GallupidFragment;

/**
 * Hosts GallupidFragment for the callers that start this screen as an Activity; the Intent extras
 * ("kliendikood") are the fragment's arguments under the same keys.
 */
public class GallupidActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			Fragment fragment = new GallupidFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		}
	}
}
