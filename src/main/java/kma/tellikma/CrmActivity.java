package kma.tellikma;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.ncapdevi.fragnav.FragNavController;

/**
 * Hosts CrmFragment for the callers that start this screen as an Activity; the Intent extras
 * ("kliendikood", "liik", optional "id") are the fragment's arguments under the same keys.
 */
public class CrmActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		screenNavigator = new ScreenNavigator(new FragNavController(getSupportFragmentManager(), android.R.id.content));
		if (savedInstanceState == null) {
			Fragment fragment = new CrmFragment();
			fragment.setArguments(getIntent().getExtras());
			screenNavigator.getFragNavController().pushFragment(fragment);
		}
	}

	/**
	 * Reloads the hosted CRM screen after TaskAdapter has sent a task.
	 */
	public void laeTaskidAsync() {
		((CrmFragment) getSupportFragmentManager().findFragmentById(android.R.id.content)).uuenda();
	}
}
