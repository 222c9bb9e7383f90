package kma.tellikma;

import android.os.Bundle;

/**
 * Hosts CrmFragment for the callers that start this screen as an Activity; the Intent extras
 * ("kliendikood", "liik", optional "id") are the fragment's arguments under the same keys.
 */
public class CrmActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hosti(new CrmFragment(), savedInstanceState);
	}

	/**
	 * Reloads the hosted CRM screen after TaskAdapter has sent a task.
	 */
	public void laeTaskidAsync() {
		((CrmFragment) getSupportFragmentManager().findFragmentById(android.R.id.content)).uuenda();
	}
}
