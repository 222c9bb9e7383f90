/*
 * Hosts the product list screen. It applies the user's theme, installs the toolbar as the action
 * bar, and places a KaubadFragment in the fragmentKaubad container through a ScreenNavigator built
 * on FragNavController. The intent extras (order id, client code, search text, selection flag) are
 * passed to a new fragment only when the container is empty, so a recreated activity keeps the
 * fragment the system restored. A fragment result keyed by the fragment's class name closes the
 * activity and returns the chosen product. A change of orientation reloads the list when the
 * user's settings show products with pictures.
 */
package kma.tellikma.kaubad;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentResultListener;

import com.ncapdevi.fragnav.FragNavController;

import kma.tellikma.BaseActivity;
import kma.tellikma.R;
import kma.tellikma.ScreenNavigator;
import kma.tellikma.Seaded;

public class KaubadActivity extends BaseActivity {
	
	KaubadFragment kaubadFragment;


	/**
	 * Last orientation handled; 0 equals Configuration.ORIENTATION_UNDEFINED, so the first
	 * portrait or landscape value reported counts as a change.
	 */
	int orientation = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Seaded.setTheme(this);
        // The app's theme brings a window action bar back; the toolbar takes its place.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.kaubad);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        screenNavigator = new ScreenNavigator(new FragNavController(getSupportFragmentManager(), R.id.fragmentKaubad));
        // After recreation this finds the fragment the system restored; on a fresh start it is
        // null.
        kaubadFragment = (KaubadFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentKaubad);

        // Defaults used when the intent carries no extras: order 0, no client code, no search text
        // and no selection mode.
        long tellimus = 0;
        String kliendikood = null;
        String otsing = null;
        boolean valik = false;
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	tellimus = extras.getLong("tellimus");        	
        	kliendikood = extras.getString("kliendikood");        	
        	otsing = extras.getString("otsing");        	
        	valik = extras.getBoolean("valik");        	
        }
        if (kaubadFragment == null) {
        	kaubadFragment = (KaubadFragment) KaubadFragment.newInstance(tellimus, kliendikood, otsing, valik);
        	screenNavigator.getFragNavController().pushFragment(kaubadFragment);
        }
        // In selection mode the fragment returns the chosen product as a fragment result, which
        // ends this activity with RESULT_OK.
        getSupportFragmentManager().setFragmentResultListener(KaubadFragment.class.getName(), this, new FragmentResultListener() {
			
			@Override
			public void onFragmentResult(String requestKey, Bundle result) {
				
				Intent intent = new Intent();
				// The chosen product's value is returned to the caller under the "kaup" extra.
				intent.putExtra("kaup",  result.getString(KaubadFragment.RESULT_VALITUD_KAUP));
				setResult(RESULT_OK, intent);
				finish();
				
			}
		});
        
        setTitle(getString(R.string.app_name) + " - " + getString(R.string.kaupadeNimekiri));
        
    	
    }
   
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
		// Other configuration changes do not reload anything; only a new orientation does.
		if (newConfig.orientation != orientation) {
			orientation = newConfig.orientation;
			if (Seaded.kasutaja.kasPiltidegaKaupadeNimkiri())
				kaubadFragment.kuvaKaubadAsync();
		}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

}
