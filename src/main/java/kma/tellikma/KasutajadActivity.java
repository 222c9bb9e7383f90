package kma.tellikma;

import android.os.Bundle;

import kma.tellikma.login.KasutajadFragment;

/**
 * Hosts KasutajadFragment (the user list) for SeadedActivity, which starts it as an Activity with
 * no extras.
 */
public class KasutajadActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hosti(new KasutajadFragment(), savedInstanceState);
	}
}
