package kma.tellikma;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ncapdevi.fragnav.FragNavController;

import kma.tellikma.tellimused.DokumendiSisuFragment;

/**
 * Hosts DokumendiSisuFragment for the callers that start this screen as an Activity; the Intent extras
 * ("tellimus") are the fragment's arguments under the same keys.
 */
public class DokumendiSisuActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		screenNavigator = new ScreenNavigator(new FragNavController(getSupportFragmentManager(), android.R.id.content));
		if (savedInstanceState == null) {
			Fragment fragment = new DokumendiSisuFragment();
			fragment.setArguments(getIntent().getExtras());
			screenNavigator.getFragNavController().pushFragment(fragment);
		}
	}
}
