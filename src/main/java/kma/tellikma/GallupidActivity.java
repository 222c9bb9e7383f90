package kma.tellikma;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ncapdevi.fragnav.FragNavController;

import kma.tellikma.kufcsitlused.GallupidFragment;

/**
 * Hosts GallupidFragment for the callers that start this screen as an Activity; the Intent extras
 * ("kliendikood") are the fragment's arguments under the same keys.
 */
public class GallupidActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		screenNavigator = new ScreenNavigator(new FragNavController(getSupportFragmentManager(), android.R.id.content));
		if (savedInstanceState == null) {
			Fragment fragment = new GallupidFragment();
			fragment.setArguments(getIntent().getExtras());
			screenNavigator.getFragNavController().pushFragment(fragment);
		}
	}
}
