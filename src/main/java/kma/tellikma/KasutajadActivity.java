package kma.tellikma;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ncapdevi.fragnav.FragNavController;

import kma.tellikma.login.KasutajadFragment;

/**
 * Hosts KasutajadFragment (the user list) for SeadedActivity, which starts it as an Activity with
 * no extras.
 */
public class KasutajadActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		screenNavigator = new ScreenNavigator(new FragNavController(getSupportFragmentManager(), android.R.id.content));
		if (savedInstanceState == null) {
			Fragment fragment = new KasutajadFragment();
			fragment.setArguments(getIntent().getExtras());
			screenNavigator.getFragNavController().pushFragment(fragment);
		}
	}
}
