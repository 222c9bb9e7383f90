/*
 * Shows one price-survey document and its products. onCreate opens the document whose ID is in the
 * launch extras. If that finds nothing, it creates and saves a kind-12 document for the given
 * client code, and it finishes at once if neither step gives a document. The product list is read
 * from the database on the main thread, using the view's filter and the shared group-view setting,
 * and is reloaded whenever either of them changes. Tapping a product opens HinnaKaupActivity, and
 * returning from it refreshes the rows. The finish item either sends the document through a
 * background task or just closes the screen, depending on its crm link and state.
 */
package kma.tellikma.muugiedendus;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

import kma.tellikma.BaseActivity;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.VeebiServer;
import kma.tellikma.Viga;
import kma.tellikma.controls.OotamiseAken;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.Filter;
import kma.tellikma.data.Kaup;
import kma.tellikma.data.Klient;
import kma.tellikma.data.TellikmaDB;

public class HinnauuringActivity extends BaseActivity
{

	protected static final int KAUP_ACTIVITY = 1;
	/**
	 * Set when a product is tapped and cleared once onActivityResult has refreshed the rows; while
	 * it is null, a returning result causes no refresh.
	 */
	Kaup valitudKaup;
	Dokument dokument;
	TellikmaDB db;
	HinnauuringuDokumentView dokumentView;

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Seaded.setTheme(this);
		
		db = TellikmaDB.getInstance(this);
		dokumentView = new HinnauuringuDokumentView(this);
		setContentView(dokumentView);
		
		Bundle parameetrid = getIntent().getExtras();
		if(parameetrid != null)
		{
			if(parameetrid.containsKey("dokument"))
			{
				long ID = parameetrid.getLong("dokument");
				// If this lookup leaves dokument null, the kliendikood branch below still gets the
				// chance to create a new document.
				dokument = db.getDokument(ID);
			}
			if(dokument == null && parameetrid.containsKey("kliendikood"))
			{
				String kliendikood = parameetrid.getString("kliendikood");
				Klient klient = db.getKlient(kliendikood);
				if(klient == null)
				{
					finish();
					return;
				}

				dokument = new Dokument();
				// Kind 12 is used here, while OOSActivity creates kind 11 documents in the same
				// way.
				dokument.liik = 12;
				dokument.kliendikood = klient.kood;
				dokument.kliendigln = klient.gln;
				dokument.kliendinimi = klient.nimi;
				// A missing crm extra gives 0, and 0 is what lets the finish item send the
				// document from this screen.
				dokument.crm = parameetrid.containsKey("crm") ? parameetrid.getLong("crm") : 0;
				// The new document is stored before the view and the menu use it, because
				// onPrepareOptionsMenu reloads it from the database through dokument.ID.
				db.salvestaDokument(dokument);
			}
		}
		
		if(dokument == null) //vale parameetritega käiviatud?
		{
			finish();
			return;
		}
		
		dokumentView.setDokument(dokument);
		dokumentView.setListener(new HinnauuringuDokumentView.HinnauuringuDokumentViewListener()
		{
			@Override
			public void kaupKlikk(Kaup kaup)
			{
				valitudKaup = kaup;
				Intent i = new Intent();
				i.setClass(HinnauuringActivity.this, HinnaKaupActivity.class);
				i.putExtra("kaup", valitudKaup.kood);
				i.putExtra("dok", dokument.ID);
				// The KAUP_ACTIVITY request code is how onActivityResult tells this return apart
				// from others.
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
		setTitle(getString(R.string.app_name) + " - " + getString(R.string.hinnauuring));
	}
	
	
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
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.oos_menu, menu);
		menu.findItem(R.id.menuGrupiVaade).setChecked(Seaded.grupiVaadeDokumendis);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		MenuItem mnuGrupiVaade = menu.findItem(R.id.menuGrupiVaade);
		mnuGrupiVaade.setTitle(mnuGrupiVaade.isChecked() ? R.string.grupiVaadeValitud : R.string.grupiVaade);
		
		// The document is reloaded before every menu display, so the enabled states below follow
		// the stored state rather than the copy held in memory.
		dokument = db.getDokument(dokument.ID);
		MenuItem mnuLõpeta = menu.findItem(R.id.menuLõpeta);
		// Finish is enabled in state 1, or when crm is 0 and the state is 0 or 3. For example, crm
		// 0 with state 3 is enabled, so a failed send can be retried, but crm 5 with state 3 is
		// disabled.
		mnuLõpeta.setEnabled(dokument.olek == 1 || (dokument.crm == 0 && (dokument.olek == 0 || dokument.olek == 3)));
		mnuLõpeta.setTitle(dokument.crm == 0 ? R.string.lõpetaSaada : R.string.lõpeta);
		
		menu.findItem(R.id.menuKustuta).setEnabled(dokument.ID > 0);
		return super.onPrepareOptionsMenu(menu);
	}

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
		else if(item.getItemId() == R.id.menuKustuta)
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
		
		return super.onOptionsItemSelected(item);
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
		// In group view the rows go through OOSActivity.grupiVaade, which puts a header row before
		// each group.
		dokumentView.bindKaubad(Seaded.grupiVaadeDokumendis ? OOSActivity.grupiVaade(db, kaubad) : kaubad);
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
			// On failure the error is shown and false keeps the screen open.
			Viga.Näita(this, e);
			return false;
		}
	}

	private class SaadaDokumentAsyncTask extends AsyncTask<Integer, Integer, Object>
	{
		@Override
		protected void onPreExecute()
		{
			OotamiseAken.näita(HinnauuringActivity.this);
		}

		protected Object doInBackground(Integer... parameter)
		{
			try
			{
				// State 3 is stored before contacting the server, so if the send throws, the saved
				// document stays in state 3, which still enables Finish when crm is 0. It becomes
				// 2 only after saadaDokument returns.
				dokument.olek = 3;
				db.salvestaDokument(dokument);
				VeebiServer server = new VeebiServer(HinnauuringActivity.this);
				server.saadaDokument(dokument, db.getDokumendiRead(dokument.ID));
				dokument.olek = 2;
				db.salvestaDokument(dokument);
			}
			catch (Exception e)
			{
				// The exception is returned instead of thrown so that onPostExecute, on the main
				// thread, can show it.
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
			if (tulemus != null)
			{
				if(tulemus instanceof Exception)
					Viga.Näita(HinnauuringActivity.this, (Exception)tulemus);
				else
					finish();
			}
			else
				finish();
		}
	}
}
