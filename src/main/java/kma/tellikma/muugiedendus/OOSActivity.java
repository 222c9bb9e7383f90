/*
 * Shows one out-of-stock document and its products. onCreate opens the document whose ID is in the
 * launch extras, or creates and saves a kind-11 document for the given client code, and it
 * finishes if neither gives a document. The client record is kept for sharing. The product list is
 * reloaded from the database, on the main thread, when the filter or group view changes, and
 * tapping a product opens OOSKaupActivity. The menu finishes or sends the document through a
 * background task, deletes it after confirmation, or shares it. Sharing writes the printed text to
 * a file and passes it to a sharing intent, addressed to the client's email when there is one.
 * grupiVaade is static and is also used by HinnauuringActivity.
 */
package kma.tellikma.muugiedendus;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import kma.tellikma.BaseActivity;
import kma.tellikma.Printimine;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.VeebiServer;
import kma.tellikma.Viga;
import kma.tellikma.controls.OotamiseAken;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.Filter;
import kma.tellikma.data.Kaubagrupp;
import kma.tellikma.data.Kaup;
import kma.tellikma.data.Klient;
import kma.tellikma.data.TellikmaDB;

public class OOSActivity extends BaseActivity
{

	protected static final int KAUP_ACTIVITY = 1;
	Kaup valitudKaup;
	Dokument dokument;
	TellikmaDB db;
	OOSDokumentView dokumentView;
	/**
	 * Set when a new document is created or looked up after onCreate's checks; only jagaDokument
	 * reads it, for the email address.
	 */
	Klient klient;

	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Seaded.setTheme(this);
		
		db = TellikmaDB.getInstance(this);
		dokumentView = new OOSDokumentView(this);
		setContentView(dokumentView);
		
		Bundle parameetrid = getIntent().getExtras();
		if(parameetrid != null)
		{
			if(parameetrid.containsKey("dokument"))
			{
				long ID = parameetrid.getLong("dokument");
				dokument = db.getDokument(ID);
			}
			if(dokument == null && parameetrid.containsKey("kliendikood"))
			{
				String kliendikood = parameetrid.getString("kliendikood");
				klient = db.getKlient(kliendikood);
				if (klient == null)
				{
					finish();
					return;
				}

				dokument = new Dokument();
				// Kind 11 is used here, while HinnauuringActivity creates kind 12 documents.
				dokument.liik = 11;
				dokument.kliendikood = klient.kood;
				dokument.kliendigln = klient.gln;
				dokument.kliendinimi = klient.nimi;
				// A missing crm extra gives 0, which is what lets Finish send the document from
				// this screen.
				dokument.crm = parameetrid.containsKey("crm") ? parameetrid.getLong("crm") : 0;
				db.salvestaDokument(dokument);
			}
		}
		
		
		if (dokument == null) //vale parameetritega käiviatud?
		{
			finish();
			return;
		}
		
		// Opening an existing document leaves klient unset, so it is loaded by the document's
		// client code, and it may still be null.
		if (klient == null)
			klient = db.getKlient(dokument.kliendikood);
		
		dokumentView.setDokument(dokument);
		dokumentView.setListener(new OOSDokumentView.OOSDokumentViewListener()
		{
			@Override
			public void kaupKlikk(Kaup kaup)
			{
				valitudKaup = kaup;
				Intent i = new Intent();
				i.setClass(OOSActivity.this, OOSKaupActivity.class);
				i.putExtra("kaup", valitudKaup.kood);
				i.putExtra("dok", dokument.ID);
				startActivityForResult(i, KAUP_ACTIVITY);
			}
			
			@Override
			public void scroll()
			{
				dokumentView.peidaFiltrid();
			}

			@Override
			public void filterMuutus()
			{
				kuvaKaubad();
			}

			@Override
			public void kaameraSkänner()
			{
				// This screen has no barcode scanning.
			}
		});
		kuvaKaubad();
		setTitle(getString(R.string.app_name) + " - " + getString(R.string.oos));
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{  
		if (requestCode == KAUP_ACTIVITY)
		{
			if(valitudKaup != null) 
			{
				// resultCode is not checked, so the rows are redrawn after any return from the
				// product screen.
				dokumentView.uuendaKaupa();
				valitudKaup = null;
			}
		}
	    
	}
	
	
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		getMenuInflater().inflate(R.menu.oos_menu, menu);
		
		MenuItem mnuGrupiVaade = menu.findItem(R.id.menuGrupiVaade);
		mnuGrupiVaade.setChecked(Seaded.grupiVaadeDokumendis);
		
		MenuItem mnuJaga = menu.findItem(R.id.menuJaga);
		// The share item is made visible here, while HinnauuringActivity inflates the same menu
		// and leaves this item as the menu resource defines it.
		mnuJaga.setVisible(true);
		
		return true;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		MenuItem mnuGrupiVaade = menu.findItem(R.id.menuGrupiVaade);
		mnuGrupiVaade.setTitle(mnuGrupiVaade.isChecked() ? R.string.grupiVaadeValitud : R.string.grupiVaade);
		
		// The document is reloaded before every menu display, so the enabled states follow the
		// stored state.
		dokument = db.getDokument(dokument.ID);
		MenuItem mnuLõpeta = menu.findItem(R.id.menuLõpeta);
		// Finish is enabled in state 1, or when crm is 0 and the state is 0 or 3. For example, crm
		// 0 with state 3 is enabled and crm 5 with state 3 is not.
		mnuLõpeta.setEnabled(dokument.olek == 1 || (dokument.crm == 0 && (dokument.olek == 0 || dokument.olek == 3)));
		mnuLõpeta.setTitle(dokument.crm == 0 ? R.string.lõpetaSaada : R.string.lõpeta);
		
		menu.findItem(R.id.menuKustuta).setEnabled(dokument.ID > 0);

		MenuItem mnuJaga = menu.findItem(R.id.menuJaga);
		// Sharing needs a document with ID above 0 in state 0, 2 or 3. For example, state 1
		// disables it.
		mnuJaga.setEnabled(dokument.ID > 0 && (dokument.olek == 0 || dokument.olek == 2 || dokument.olek == 3));
		
		return super.onPrepareOptionsMenu(menu);
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		if(item.getItemId() == R.id.menuGrupiVaade)
		{
			item.setChecked(!item.isChecked()); 
			Seaded.grupiVaadeDokumendis = item.isChecked();
			kuvaKaubad();
			return true;
		}
		else if(item.getItemId() == R.id.menuLõpeta)
		{
			// An editable document is set back to state 0 first, so that with crm 0 it passes the
			// send check below.
			if(dokument.kasVõibMuuta())
			{
				dokument.olek = 0;
				db.salvestaDokument(dokument);
			}
			if (dokument.crm == 0 && (dokument.olek == 0 || dokument.olek == 3))
				new SaadaDokumentAsyncTask().execute();
			else
				finish();
			return true;
		}
		else if (item.getItemId() == R.id.menuKustuta)
		{
			// The document is deleted only after the user confirms, and the screen closes only if
			// the delete succeeded.
			Util.küsiKinnitust(R.string.teade_kustutadaDokument, this, new Util.LihtneDialogListener()
			{
				@Override
				public void jah()
				{
					if (kustutaDokument())
						finish();
				}
			});
			return true;
		}
		else if (item.getItemId() == R.id.menuJaga)
		{
			jagaDokument();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	private void jagaDokument()
	{
		if (dokument == null)
			return;

		try
		{
			// Empty print output ends the method without writing or sharing a file.
			String doc = Printimine.getTelemaOOSDokPrint(dokument.ID, this, false);
			if (doc.length() == 0)
				return;

			// The file name is the client name, a space, the document time as two-digit day and
			// month, four-digit year, hour and minute, and ".txt". Forbidden characters are
			// removed from it, and the file is saved under the MMT folder.
			File fail = Util.salvestaSdcardFaili(doc, "MMT", Util.eemaldaFailiNimesKeelatudMärgid(dokument.kliendinimi + " " + new SimpleDateFormat("ddMMyyyyHHmm").format(dokument.aeg) + ".txt"), this);

			Intent saatmineIntent = Util.getFailiJagamisIntent(this, fail);
			saatmineIntent.setType("text/html");
			// The subject line is the file name.
			saatmineIntent.putExtra(Intent.EXTRA_SUBJECT, fail.getName());
			// An address is added only when the client is known and has a non-empty email.
			if (klient != null && klient.email.length() > 0)
				saatmineIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { klient.email });
			startActivity(saatmineIntent);
		}
		catch (Exception e)
		{
			// Any failure while printing, saving or starting the share is shown, and no share
			// happens.
			Viga.Näita(this, e);
		}
	}

	/**
	 * Loads the document's products into the list; with the group view on, a header row (a Kaup
	 * with an empty code) is put before each group.
	 */
	private void kuvaKaubad()
	{
		Filter filter = dokumentView.kaubaFiltrid.getFilter();
		// The filter object comes from the view and is changed in place before each query.
		filter.filtridNõutud = false;
		ArrayList<Kaup> kaubad = db.getKaubad_MMT(filter, Seaded.kasutaja.getHinnaKpv(dokument), Seaded.grupiVaadeDokumendis);
		dokumentView.bindKaubad(Seaded.grupiVaadeDokumendis ? grupiVaade(db, kaubad) : kaubad);
	}

	/** The products with a header row (a Kaup with an empty code) before each group. */
	static ArrayList<Kaup> grupiVaade(TellikmaDB db, ArrayList<Kaup> kaubad)
	{
		ArrayList<Kaup> nimekiri = new ArrayList<>();
		Kaup eelmine = null;
		for (Kaup k : kaubad)
		{
			// A header is added whenever the group changes, so rows of one group must be next to
			// each other. For example, groups A, B, A give three headers.
			if (eelmine == null || !eelmine.grupp.equals(k.grupp))
			{
				Kaup p = new Kaup();
				p.kood = "";
				Kaubagrupp g = db.getKaubagrupp(k.grupp);
				// When the group is not found, the header is still added but its name is left
				// unset.
				if (g != null)
					p.nimetus = g.nimetus;
				nimekiri.add(p);
			}
			nimekiri.add(k);
			eelmine = k;
		}
		return nimekiri;
	}

	private boolean kustutaDokument()
	{
		try
		{
			db.kustutaDokument(dokument.ID);
			return true;
		}
		catch (Exception e)
		{
			Viga.Näita(this, e);
			return false;
		}
	}

	private class SaadaDokumentAsyncTask extends AsyncTask<Integer, Integer, Object>
	{
		@Override
		protected void onPreExecute()
		{
			OotamiseAken.näita(OOSActivity.this);
		}

		protected Object doInBackground(Integer... parameter)
		{
			try
			{
				// State 3 is stored before contacting the server, so a failed send leaves state 3,
				// which still enables Finish when crm is 0. It becomes 2 only after saadaDokument
				// returns.
				dokument.olek = 3;
				db.salvestaDokument(dokument);
				VeebiServer server = new VeebiServer(OOSActivity.this);
				server.saadaDokument(dokument, db.getDokumendiRead(dokument.ID));
				dokument.olek = 2;
				db.salvestaDokument(dokument);
			}
			catch (Exception e)
			{
				// The exception is returned so that onPostExecute, on the main thread, can show
				// it.
				return e;
			}
			return null;
		}

		@Override
		public void onPostExecute(Object tulemus)
		{
			OotamiseAken.peida();
			
			// A null result means the send succeeded and the screen closes; an Exception is shown
			// and the screen stays open.
			if(tulemus != null)
			{
				if(tulemus instanceof Exception)
					Viga.Näita(OOSActivity.this, (Exception)tulemus);
				else
					finish();
			}
			else
				finish();
		}
	}
}
