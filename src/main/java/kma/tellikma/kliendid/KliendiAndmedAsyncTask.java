/*
 * Loads one client's data from a server in the background while a wait window is shown. With
 * Seaded.kasTelema set, TelemaServer imports the client data itself; otherwise the client's price
 * list is fetched from VeebiServer and written to the local database. An exception is returned
 * instead of thrown, shown to the user, and passed to the listener, which receives null on
 * success.
 */
package kma.tellikma.kliendid;

import android.app.Activity;
import android.os.AsyncTask;

import java.util.ArrayList;

import kma.tellikma.AsyncListener;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.TelemaServer;
import kma.tellikma.VeebiServer;
import kma.tellikma.Viga;
import kma.tellikma.controls.OotamiseAken;
import kma.tellikma.data.HinnakirjaKaup;
import kma.tellikma.data.Klient;
import kma.tellikma.data.TellikmaDB;

public class KliendiAndmedAsyncTask extends AsyncTask<Integer, Integer, Exception> {

	private Activity activity;
	private AsyncListener listener;
	private TellikmaDB db;
	private Klient klient;

	
	public KliendiAndmedAsyncTask(Activity activity, Klient pKlient, AsyncListener listener) {
		super();
		this.activity = activity;
		this.listener = listener;
		klient = pKlient;
		
		db = TellikmaDB.getInstance(activity);
		
	}
	
	@Override
	protected void onPreExecute() {

		OotamiseAken.näita(R.string.andmeteLaadimine, activity);
	}

	@Override
	protected Exception doInBackground(Integer... params) {
		try {
			if (Seaded.kasTelema) {
				TelemaServer phs = new TelemaServer(activity);
				phs.importKliendiAndmed(klient.kood);
			} else {
				VeebiServer vs = new VeebiServer(activity);
				ArrayList<HinnakirjaKaup> hinnad = vs.importHinnakiri(klient.kood);				
				db.importHinnakiri(klient.kood, hinnad);
			}
		} catch (Exception e) {
			// Returning the exception carries it to onPostExecute on the UI thread, where it can
			// be shown.
			return e;
		}
		return null;
	}
	
    
	@Override
	public void onPostExecute(Exception e) {		
		OotamiseAken.peida();   	
    	if (e != null)
    		Viga.Näita(activity, e);
    	if (listener != null)
    		listener.valmis(e);
	
    }
}
