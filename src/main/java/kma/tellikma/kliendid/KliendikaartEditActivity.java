/*
 * Edits a client's contact person (first name, surname, phone and e-mail) and sends it to the
 * Telema server as a document of liik 8. The client comes from the document named by the
 * "dokument" extra, or from the "kliendikood" extra, in which case the client's first liik-8
 * document not in state 2 is reused. Saving writes the fields into that document and creates a new
 * one only when something differs from the client's stored contact. Sending always saves first and
 * runs in SaadaAsyncTask, which sets state 3 while sending and state 2 after success. Documents in
 * state 2 or 3 are shown read-only.
 */
package kma.tellikma.kliendid;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kma.tellikma.BaseActivity;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.TelemaServer;
import kma.tellikma.Viga;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.Klient;
import kma.tellikma.data.TellikmaDB;

public class KliendikaartEditActivity extends BaseActivity {

	TextView textKliendiNimi;
	EditText editEestnimi;
	EditText editPerekonnanimi;
	EditText editTelefon;
	EditText editEmail;
    Button buttonSaada;
    
	private Klient klient = null;
	private Dokument dok = null;
	TellikmaDB db = null;
	
	private ProgressDialog progressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Seaded.setTheme(this);

		db = TellikmaDB.getInstance(this);

		setContentView(R.layout.kliendikaartedit);

		Bundle extras = getIntent().getExtras();
		// Lookup failures are swallowed and end the same way as a missing client: the screen
		// closes.
		try {
			if (extras != null) {
				if (extras.containsKey("dokument")) {
					long dok_id = extras.getLong("dokument");					
					dok = db.getDokument(dok_id);
					if (dok != null)
						klient = db.getKlient(dok.kliendikood);
				}  else if (extras.containsKey("kliendikood")) {
					String klient_kood = extras.getString("kliendikood");					
	
					klient = db.getKlient(klient_kood);
	
					if (klient != null) {
	
						// esimene veel saatmata kontaktandmete dokument
						List<Dokument> dokud = db.getTellimused(klient.kood);
						for (Dokument dok_tmp : dokud) {
							// Documents are checked in the order getTellimused returns them, and
							// the first match wins.
							if (dok_tmp.liik == 8)
								if (dok_tmp.olek != 2) {
									dok = dok_tmp;
									break;
								}
						}			
							
										
					}
				}			
			}
		} catch (Exception e) {
		}
		
		// The return is needed because finish() does not stop onCreate, and the views below would
		// otherwise be filled for a null client.
		if (klient == null) {
			finish();
			return;
		}
		
		textKliendiNimi = (TextView) findViewById(R.id.textViewKliendiNimi);
		editEestnimi = (EditText) findViewById(R.id.editEestnimi);
		editPerekonnanimi = (EditText) findViewById(R.id.editPerekonnanimi);
		editTelefon = (EditText) findViewById(R.id.editTelefon);
		editEmail = (EditText) findViewById(R.id.editEmail);
		buttonSaada = (Button) findViewById(R.id.buttonSaada);

		buttonSaada.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// enne kui saadab, salvestab ka!
				if (salvesta())
					saada();
			}
		});

		// Leaving the phone field cleans the number in place.
		editTelefon.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {					
					EditText editText = (EditText) view;
					editText.setText(parandaTelefoniNr(editText.getText().toString()));
				};				
			}
		});

		editTelefon.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The Done key also cleans the number; returning true marks the action as handled.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					EditText editText = (EditText) v;
					editText.setText(parandaTelefoniNr(editText.getText().toString()));
					return true;
				};				
				
				return false;
			}
		});
		
		kuvaKlient();

	}

	

	protected void saada() {
		// Nothing is sent when no document exists or it was never stored (ID 0 or below), which
		// happens when salvesta found no change and created nothing.
		if ((dok == null) || (dok.ID <= 0)) return;
		
		(new SaadaAsyncTask()).execute(0);		
	}

	/**
	 * Keeps digits, plus signs and spaces and trims the ends, so "(+372) 5-12 34" becomes "+372
	 * 512 34".
	 */
	protected String parandaTelefoniNr(String nr) {
		String uus_nr = "";
		for (int i = 0; i < nr.length(); i++) {
			char c = nr.charAt(i);
			if (Character.isDigit(c) || (c == '+') || (c == ' '))
				uus_nr = uus_nr + c;			
		}
		return uus_nr.trim();
		
	}
	
	private void kuvaKlient() {
		
		textKliendiNimi.setText(klient.nimi);
				
		if (dok != null) {
						
			editEestnimi.setText(dok.kontaktEesnimi);
			editPerekonnanimi.setText(dok.kontaktPerekonnanimi);
			editTelefon.setText(dok.kontaktTelefon);
			editEmail.setText(dok.kontaktEmail);
			
			// These are the states SaadaAsyncTask sets during and after sending, so the fields and
			// the send button are locked.
			if ((dok.olek == 2) || (dok.olek == 3)) {
				editEestnimi.setEnabled(false);
				editPerekonnanimi.setEnabled(false);
				editTelefon.setEnabled(false);
				editEmail.setEnabled(false);
				buttonSaada.setEnabled(false);
			}

		} else {
			editEestnimi.setText(klient.kontaktEesnimi);
			editPerekonnanimi.setText(klient.kontaktPerekonnanimi);
			editTelefon.setText(klient.telefon);
			editEmail.setText(klient.email);			
		}
		
	}

	protected boolean salvesta() {		
		
		String uus_eestnimi = editEestnimi.getText().toString();
		String uus_perekonnanimi = editPerekonnanimi.getText().toString();
		String uus_telefon = parandaTelefoniNr(editTelefon.getText().toString());
		String uus_email = editEmail.getText().toString();
				
		
		// With no document and every field equal to the client's stored contact there is nothing
		// to save; the phone is compared after cleaning.
		if ((dok == null)
				&& (uus_eestnimi.compareTo(klient.kontaktEesnimi) == 0)
				&& (uus_perekonnanimi.compareTo(klient.kontaktPerekonnanimi) == 0)
				&& (uus_telefon.compareTo(klient.telefon) == 0)
				&& (uus_email.compareTo(klient.email) == 0))
			return true;

		// A new contact document starts in state 0 and copies the client's code, name and gln.
		if (dok == null) {
			dok = new Dokument();
			dok.liik = 8;
			dok.olek = 0;
			dok.kliendikood = klient.kood;
			dok.kliendinimi = klient.nimi;
			dok.kliendigln = klient.gln;
		} 			

		dok.kontaktEesnimi = uus_eestnimi;
		dok.kontaktPerekonnanimi = uus_perekonnanimi;
		dok.kontaktTelefon = uus_telefon;
		dok.kontaktEmail = uus_email;

		// A database error is shown and false is returned, so the click handler does not send.
		try {
			db.salvestaDokument(dok);
			return true;
		} catch (Exception e) {
			Viga.Näita(this, e);
		}
		return false;
		
	}
	

	private class SaadaAsyncTask extends AsyncTask<Integer, Integer, Exception> {

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(KliendikaartEditActivity.this,
					getString(R.string.oota), getString(R.string.andmeteLaadimine), true);
		}

		@Override
		protected Exception doInBackground(Integer... params) {
			int vana_olek = dok.olek;
			try {

				// State 3 is stored before sending; a failed send restores the previous state.
				dok.olek = 3;
				db.salvestaDokument(dok);
				
				TelemaServer phs = new TelemaServer(KliendikaartEditActivity.this);
				phs.saadaDokument(dok, new ArrayList<>());

				dok.olek = 2;
				db.salvestaDokument(dok);

			} catch (Exception e) {
				dok.olek = vana_olek;
				// A failure while restoring the old state is ignored, so the caller gets the
				// original send error.
				try {
					db.salvestaDokument(dok);
				} catch (Exception e2) {
				}
				return e;
			}
			return null;
		}

		@Override
		public void onPostExecute(Exception e) {

			// The dialog is kept in the activity's field, which onPreExecute set.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (e != null) {
				Viga.Näita(KliendikaartEditActivity.this, e);
			} else {
				// Only a successful send closes the screen; after an error the user stays and can
				// retry.
				finish();
			}
		}
	}


}
