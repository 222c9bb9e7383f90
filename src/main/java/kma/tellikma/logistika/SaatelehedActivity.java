/*
 * Shows one client's delivery sheets: the client is loaded by the "kliendikood" extra and the
 * screen closes if none is found. After the name and address are shown, the list fragment is
 * installed on first creation and the client info HTML is requested in the background. EventBus
 * messages of kinds 1, 3 and 4, received only between onStart and onStop, move the container from
 * list to sheet to signature and back. Closing the signature also starts an import of planned
 * visits. Both server listeners are cleared in onStop.
 */
package kma.tellikma.logistika;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import kma.tellikma.BaseActivity;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.Viga;
import kma.tellikma.common.MessageEvent;
import kma.tellikma.controls.WebViewFragment;
import kma.tellikma.data.Klient;
import kma.tellikma.data.Saateleht;
import kma.tellikma.data.TelliKmaServer;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.kliendid.KliendikaartActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SaatelehedActivity extends BaseActivity {
	TextView textAadress;
	TextView textKlient;
	Button buttonKliendikaart;
	TelliKmaServer server;
	TelliKmaServer kliendiInfoServer;
	Klient klient;
	TellikmaDB db;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Seaded.setTheme(this);
        setContentView(R.layout.saatelehed_activity);
        db = TellikmaDB.getInstance(this);
        
        // klient stays null when the extra is missing or the database has no such code, and the
        // check below then closes the screen.
        String kliendikood = Util.getBundleString(getIntent().getExtras(), "kliendikood");
        if (kliendikood != null) {
        	klient = db.getKlient(kliendikood);
        }
        if (klient == null) {
        	finish();
        	return;
        }
        findViews();
        
		textKlient.setText(klient != null ? klient.nimi : "");
		textAadress.setText(klient!=null ? klient.getAadress() : "");
		
		buttonKliendikaart.setOnClickListener(view -> kliendikaart());
		// On recreation the fragment manager restores the container itself, so the list is only
		// added on first creation to avoid stacking a second copy.
		if (savedInstanceState == null) {
			kuvaSaatelehed(klient.kood);
		}
		
		// Runs on every onCreate, including recreation, so the info dialog can appear again after
		// rotation.
		getKliendiInfoAsync();
    }

	// Leia kuvakonfektsioonist kasutatud vaatekomponendid
	private void findViews() {
		textKlient = (TextView) findViewById(R.id.textKlient);
		textAadress = (TextView) findViewById(R.id.textAadress);
		buttonKliendikaart = (Button) findViewById(R.id.buttonKliendikaart);
	}

	// EventBus
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with the unregister in onStop, so fragment events are handled only while the
		// screen is visible.
		EventBus.getDefault().register(this);
	}
	
    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // The listeners are anonymous classes holding this activity; clearing them means a reply
        // arriving after stop finds no listener of this screen.
        if (server != null) server.setListener(null);
        if (kliendiInfoServer != null) kliendiInfoServer.setListener(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(MessageEvent event) {
		// Kind 1 carries a Saateleht and kind 3 a signature file name, so the casts depend on the
		// sender using the matching kind.
		if (event.liik == 1) { // Saateleht
			kuvaSaateleht((Saateleht)event.data);
		} else if (event.liik == 3) { // Saatelehe allkirjastamine
			kuvaSaateleheAllkirjastamine((String)event.data);
		} else if (event.liik == 4) { // Allkirjastamisakna sulgemine
			// The stack is list, then sheet (back stack entry), then signature (back stack entry);
			// two pops undo both entries and return to the list.
			getSupportFragmentManager().popBackStack();
			getSupportFragmentManager().popBackStack();
			
			importPlaneeritudVisiidid();
		}
	}
	
	private void importPlaneeritudVisiidid() {
		// A previous import may still be running; its listener is cleared before the field is
		// replaced.
		if (server != null) server.setListener(null);
		server = getUusTelliKmaServer();
		server.setListener(new TelliKmaServer.VeebiserverListener() {
			@Override
			public void onResult(Object result) {
				try {
					@SuppressWarnings("unchecked")
					ArrayList visiidid = (ArrayList)result;
					if (visiidid != null) {
						db.importKmaPlaneeritudCrm(visiidid);
					}
				} catch (Exception e) {		
				}
			}
			@Override
			public void onError(Exception e) {
				Viga.Näita(SaatelehedActivity.this, e);
			}
		});
		server.importPlaneeritudVisiidid();
	}
	
	
	// Kliendi info kuvamine
	
	private void getKliendiInfoAsync() {
		if (kliendiInfoServer != null) kliendiInfoServer.setListener(null);
		kliendiInfoServer = getUusTelliKmaServer();
		kliendiInfoServer.setListener(new TelliKmaServer.VeebiserverListener() {
			@Override
			public void onResult(Object result) {
				try {
					// A non-String result makes the cast throw, which is swallowed, so no dialog
					// appears.
					String infoHTML = (String)result;
					kuvaKliendiInfo(infoHTML);
				} catch (Exception e) {		
				}
			}
			@Override
			public void onError(Exception e) {
				Viga.Näita(SaatelehedActivity.this, e);
			}
		});
		kliendiInfoServer.getKliendiInfo(klient.kood);
	}
	
	private void kuvaKliendiInfo(String infoHTML) {
		// Null, empty or whitespace-only HTML shows nothing.
		if (infoHTML != null && infoHTML.trim().length() != 0) {
			WebViewFragment.newInstance(infoHTML)
			.show(getSupportFragmentManager(), null);
		}
	}
	
	
    public void kliendikaart() {
        Intent intent = new Intent();
        intent.setClass(this, KliendikaartActivity.class);
      	intent.putExtra("kliendikood", klient.kood);
        startActivity(intent);
    }
    
	// Kuva details
	
	private void kuvaSaatelehed(String kliendikood) {
		// Added without a back stack entry so the list is the base that the pops in onMessageEvent
		// return to.
		getSupportFragmentManager().beginTransaction()
		.replace(R.id.container, SaatelehedFragment.newInstance(kliendikood))
		.commit();
	}
	
	private void kuvaSaateleht(Saateleht saateleht) {
		// Added to the back stack, so Back or one pop returns to the list.
		getSupportFragmentManager().beginTransaction().addToBackStack(null)
		.replace(R.id.container, SaatelehtFragment.newInstance(saateleht))
		.commit();
	}
	
	private void kuvaSaateleheAllkirjastamine(String allkiriFile) {
		getSupportFragmentManager().beginTransaction().addToBackStack(null)
		.replace(R.id.container, AllkiriFragment.newInstance(allkiriFile))
		.commit();
	}
}
