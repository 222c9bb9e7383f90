/*
 * Shows one client's card: it loads the client named by the "kliendikood" extra, fills the
 * contact, credit and debt fields, lists the client's documents and starts the screens that create
 * orders, CRM entries, surveys, display checks, price surveys and photos. Flags in Seaded and the
 * current user decide which buttons, sections and menu items appear. Screens started with request
 * code 0 close this card when they return RESULT_OK; otherwise the document list is reloaded. A
 * photo path moves from pildista through the camera result to an FTP upload or a share sheet, and
 * after each share or upload outcome the user is asked again whether to send it. That path is kept
 * in fotoFail, which is saved and restored across recreation.
 */
package kma.tellikma.kliendid;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import kma.tellikma.AsyncListener;
import kma.tellikma.BaseActivity;
import kma.tellikma.CrmActivity;
import kma.tellikma.DokumendiSisuActivity;
import kma.tellikma.DokumentActivity;
import kma.tellikma.DokumentAdapter;
import kma.tellikma.FtpServer;
import kma.tellikma.GallupActivity;
import kma.tellikma.GallupidActivity;
import kma.tellikma.NoteActivity;
import kma.tellikma.NotesActivity;
import kma.tellikma.R;
import kma.tellikma.RecentOrdersActivity;
import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.VeebiServer;
import kma.tellikma.Viga;
import kma.tellikma.ViimasedTellimusedActivity;
import kma.tellikma.controls.DokumendiKopeerimiseDialog;
import kma.tellikma.controls.OotamiseAken;
import kma.tellikma.data.Crm;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.Klient;
import kma.tellikma.data.MaksmataArve;
import kma.tellikma.data.Task;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.kaubad.KaubadActivity;
import kma.tellikma.mmt.ParhisListActivity;
import kma.tellikma.muugiedendus.HinnauuringActivity;
import kma.tellikma.muugiedendus.OOSActivity;
import kma.tellikma.usecase.FailiHaldus;

public class KliendikaartActivity extends BaseActivity implements Viga.VigaListener
{
	/**
	 * Request codes for the camera and the share sheet; every other launch here uses 0, which
	 * onActivityResult handles in its last branch.
	 */
	public static final int FOTO = 1;
	public static final int JAGA = 2;
	/**
	 * Set once in onCreate; every later method reads it without a null check because onCreate
	 * finishes the activity when no client is found.
	 */
	private Klient klient = null;
	TextView textKliendikood;
	TextView textRegNo;
	TextView textKliendiNimi;
	TextView textAadress;
	TextView textKontaktisik;
	TextView textTelefon;
	TextView textEmail;
	TextView textKrediidilimiit;
	TextView textMakstaolevSumma;
	TextView textVõlgnevus;
	TextView textSaldo;
	TextView textMinSumma;
	TextView textMakseviis;
	TextView textMaksetingimus;
	TextView textLisainfo;
	Button buttonUusTellimus;
	Button buttonVäljapanek;
	Button buttonUusKüsitlus;
	Button buttonVisiit;
	Button buttonTelefonikõne;
	Button buttonUusOOS;
	Button buttonUusHinnauuring;
	View viewParbal;
	View viewDokumendid;
	View viewVisiidid;
	TextView textMaksmataArvedKuupäeval;
	TextView textMaksmataArvedKuupäeval2;
	TextView textSaldoKpv;
	TextView textSaldoKpv2;
	TextView textMaksmataArved;
	TextView textMaksmataArved2;
	TableLayout tableEsitatudArved;
	TableLayout tableMaksmataArved;
	/**
	 * Target file for the camera and later for upload or sharing; it is written to saved state so
	 * a recreated activity can still find it when the camera result arrives.
	 */
	File fotoFail;
	WebView webViewKliendiInfo;
	ListView listDokumendid;
	TextView textKliendiInfo;
	TextView textDokumendid;
	View viewVõlgnevus;

	TellikmaDB db = null;
	 
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Only the absolute path is stored; onCreate rebuilds the File from it under the same key.
		if (fotoFail != null)
			outState.putString("fotoFail", fotoFail.getAbsolutePath());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    Seaded.setTheme(this);
	    // Restored before anything else so that a pending FOTO result can use the path.
	    if (savedInstanceState != null && savedInstanceState.containsKey("fotoFail"))
	    	fotoFail = new File(savedInstanceState.getString("fotoFail"));
	    db = TellikmaDB.getInstance(this);
	    setContentView(R.layout.kliendikaart);
	    Bundle b = getIntent().getExtras();
	    if (b != null && b.containsKey("kliendikood"))
	    {
	    	// Any lookup failure is swallowed and leaves klient null, which the check below turns
	    	// into finishing the screen.
	    	try
	    	{
		    	klient = db.getKlient(b.getString("kliendikood"));
	    	}
	    	catch (Exception e){};
	    }
	    if (klient == null)
	    {
	    	// Returning before findViews keeps the listeners below from ever running with a null
	    	// client.
	    	finish();
	    	return;
	    }
	    // Must run before any listener is attached, since the fields it fills are used right
	    // after.
	    findViews();
	 
	   	buttonUusTellimus.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				uusTellimus();
			}
	    });
	   	
	   	buttonVäljapanek.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				avaVäljapanek();
			}
	    });
	   	
	   	
	   	buttonUusKüsitlus.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				uusKüsitlus();
			}
	    });
	   	
		// This list is looked up here rather than in findViews; it has to exist before kuvaKlient
		// fills it and before registerForContextMenu.
		listDokumendid = (ListView) findViewById(R.id.listViewDokumendid);
		listDokumendid.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				näitaDokumenti((Dokument) parent.getItemAtPosition(position));
			}
		});
		
		buttonVisiit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// When kasTelema is set, syncMode is 1 and today's visit data for this client is
				// not yet imported, fresh client data is fetched first. The listener then opens
				// the CRM screen even if the fetch failed, since e is not checked. The visit
				// button passes kind 1.
				if (Seaded.kasTelema && Seaded.kasutaja.syncMode == 1 
						&& !db.kasImporditudTänaseksVisiit(klient.kood))
				{
					new KliendiAndmedAsyncTask(KliendikaartActivity.this, klient,
							new AsyncListener()
							{
								@Override
								public void valmis(Exception e)
								{
									uusCrm(1);
								}
							}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				else
				{
					uusCrm(1);
				} 
			}
		});
		
		// Same fetch-then-open flow as the visit button, but it passes kind 2 to uusCrm.
		buttonTelefonikõne.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (Seaded.kasTelema && Seaded.kasutaja.syncMode == 1
						&& !db.kasImporditudTänaseksVisiit(klient.kood))
				{
					new KliendiAndmedAsyncTask(KliendikaartActivity.this, klient,
							new AsyncListener()
							{
								@Override
								public void valmis(Exception e)
								{
									uusCrm(2);
								}
							}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				else
				{
					uusCrm(2);
				} 
			}
		});
		
		
		setTitle(getString(R.string.app_name) + " - " + getString(R.string.kliendikaart));

		// The visit section is hidden only when visits are not mandatory and kasTelema is set; for
		// example, with a mandatory visit it stays visible even when kasTelema is set.
		if (!Seaded.kasutaja.visiitKohustuslik && Seaded.kasTelema)
			viewVisiidid.setVisibility(View.GONE);
		else
			viewVisiidid.setVisibility(View.VISIBLE);


		// When visits are mandatory the document section is hidden, so orders are reached only
		// through the visit flow.
		if (Seaded.kasutaja.visiitKohustuslik)
			viewDokumendid.setVisibility(View.GONE);
		else
			viewDokumendid.setVisibility(View.VISIBLE);

		findViewById(R.id.viewKliendiInfo).setVisibility(Seaded.kasTelema ? View.GONE : View.VISIBLE);
		
		// The header starts with "- " because the web view begins expanded; each tap swaps the
		// prefix to match the new state.
		Util.jooniAlla(textKliendiInfo, "- " + getString(R.string.lisainfo), 2);
		textKliendiInfo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (webViewKliendiInfo.getVisibility() == View.GONE)
				{
					webViewKliendiInfo.setVisibility(View.VISIBLE);
					Util.jooniAlla(textKliendiInfo, "- " + getString(R.string.lisainfo), 2);
				}
				else
				{
					webViewKliendiInfo.setVisibility(View.GONE);
					Util.jooniAlla(textKliendiInfo, "+ " + getString(R.string.lisainfo), 2);
				}
			}
		});
		
		// The header click listener above reads this field only when tapped, after this assignment
		// has already run.
		webViewKliendiInfo = (WebView) findViewById(R.id.webViewKliendiInfo);
		// Colour 0 is fully transparent, so the layout's background shows through the page.
		webViewKliendiInfo.setBackgroundColor(0);
		
		webViewKliendiInfo.setWebViewClient(new WebViewClient() 
		{
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Links with an http or https scheme open in an external viewer through
				// ACTION_VIEW; returning true stops the WebView from loading them, while any other
				// scheme loads in place.
				if (url != null && url.startsWith("http"))
				{
					view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				}
				return false;
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Replaces the error page with an empty document so no error text is left in the
				// card.
				webViewKliendiInfo.loadData("", "text/html", "utf-8");
			}
		});

		webViewKliendiInfo.getSettings().setSupportZoom(false);
		// The page is shown at 200 percent and zoom is turned off, so the user cannot change that
		// scale.
		webViewKliendiInfo.setInitialScale(200);
		Util.jooniAlla(textDokumendid, "- " + getString(R.string.dokumendid), 2);
		
		textDokumendid.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (listDokumendid.getVisibility() == View.GONE)
				{
					listDokumendid.setVisibility(View.VISIBLE);
					Util.jooniAlla(textDokumendid, "- " + getString(R.string.dokumendid), 2);
				}
				else
				{
					listDokumendid.setVisibility(View.GONE);
					Util.jooniAlla(textDokumendid, "+ " + getString(R.string.dokumendid), 2);
				}
			}
		});
		
	
    	// Order matters here: this may make the order button INVISIBLE, and the next check can
    	// then override it with GONE.
    	if (!Seaded.kasutaja.kasVõibDokumentiTeha())
		    buttonUusTellimus.setVisibility(View.INVISIBLE);
    	
    	// Exactly one of the two buttons is removed: with display info on and dokTellimus off the
    	// order button goes, in every other case the display button goes.
    	if (Seaded.kasVäljapanekuinfo() && !Seaded.kasutaja.dokTellimus)
    		buttonUusTellimus.setVisibility(View.GONE);
    	else
		    buttonVäljapanek.setVisibility(View.GONE);
    	
    	if (!Seaded.kasutaja.dokGallup || Seaded.kasMobec())
    		buttonUusKüsitlus.setVisibility(View.INVISIBLE);
    	
    	if (!Seaded.kasutaja.kasVõibVisiitiTeha())
    	{
    		buttonVisiit.setVisibility(View.INVISIBLE);
    		buttonTelefonikõne.setVisibility(View.INVISIBLE);
    	}
    	
    	// OOS and price-survey buttons appear only when the user has väljapanekuinfo and kasTelema
    	// is set.
    	buttonUusOOS.setVisibility(Seaded.kasutaja.väljapanekuinfo && Seaded.kasTelema ? View.VISIBLE : View.GONE);
    	buttonUusHinnauuring.setVisibility(Seaded.kasutaja.väljapanekuinfo && Seaded.kasTelema ? View.VISIBLE : View.GONE);

		buttonUusOOS.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				uusOOS();
			}
		});

		buttonUusHinnauuring.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				uusHinnauuring();
			}
		});

    	// Runs after all views and listeners are ready, because it also fills the document list
    	// and may start the online info load.
    	kuvaKlient();
    	
    	// Long-pressing a document row opens the context menu built in onCreateContextMenu.
    	registerForContextMenu(listDokumendid);

		if (Seaded.kasHammerJack())
		{
			textMinSumma.setVisibility(View.INVISIBLE);
			textMakstaolevSumma.setVisibility(View.INVISIBLE);
		}
		
		// Reminder notes are checked once per creation of the card, and only when kasTelema is
		// set.
		if (Seaded.kasTelema)
			popupNote();

	}
	
	/**
	 * Aborts when the start-of-day warning returns false; otherwise it opens a new document with
	 * liik 1 for this client.
	 */
	private void uusTellimus()
	{
		if (!Util.päevaAlustamiseHoiatus(this)) return;
		Intent intent = new Intent();
		intent.setClass(this, DokumentActivity.class);
		intent.putExtra("kliendikood", klient.kood);
		intent.putExtra("liik", 1);
		startActivityForResult(intent, 0);
	}

	/**
	 * The kind 10 document is saved first so it gets an ID to pass to the goods screen; if saving
	 * fails the error is shown and nothing is opened.
	 */
	private void avaVäljapanek()
	{
		Dokument dokument = new Dokument();
		dokument.liik = 10;
		dokument.kliendikood = klient.kood;
		dokument.kliendinimi = klient.nimi;
		dokument.kliendigln = klient.gln;
		try
		{
			db.salvestaDokument(dokument);
		}
		catch (Exception e)
		{
			Viga.Näita(this, e);
			return;
		}
		
		Intent intent = new Intent();
		intent.setClass(this, KaubadActivity.class);
		intent.putExtra("tellimus", dokument.ID);
    	startActivityForResult(intent, 0);
}

	/**
	 * The survey list receives only the client code; the result comes back with request code 0.
	 */
	private void uusKüsitlus()
	{
		Intent intent = new Intent();
		intent.setClass(this, GallupidActivity.class);
		intent.putExtra("kliendikood", klient.kood);
    	startActivityForResult(intent, 0);
	}	
	
	/**
	 * Opens OOSActivity for this client with request code 0.
	 */
	private void uusOOS()
	{
		Intent intent = new Intent();
		intent.setClass(this, OOSActivity.class);
		intent.putExtra("kliendikood", klient.kood);
    	startActivityForResult(intent, 0);
	}
	/**
	 * Opens HinnauuringActivity for this client with request code 0.
	 */
	private void uusHinnauuring()
	{
		Intent intent = new Intent();
		intent.setClass(this, HinnauuringActivity.class);
		intent.putExtra("kliendikood", klient.kood);
    	startActivityForResult(intent, 0);
	}


	/**
	 * Binds the layout's views to the fields; it must run after setContentView and before any
	 * field is touched.
	 */
	private void findViews() 
	{
		textKliendikood = (TextView) findViewById(R.id.textKliendikood);
		textRegNo= (TextView) findViewById(R.id.textRegNo);
		textKliendiNimi= (TextView) findViewById(R.id.textViewKliendiNimi);
		textAadress= (TextView) findViewById(R.id.textViewAadress);
		textKontaktisik= (TextView) findViewById(R.id.textViewKontaktisik);
		textTelefon= (TextView) findViewById(R.id.textTelefon);
		textEmail= (TextView) findViewById(R.id.textEmail);
		textKrediidilimiit= (TextView) findViewById(R.id.textKrediidilimiit);
		textMakstaolevSumma= (TextView) findViewById(R.id.textMakstaolevSumma);
		textVõlgnevus= (TextView) findViewById(R.id.textVõlgnevus);
		textSaldo= (TextView) findViewById(R.id.textSaldo);
		textMinSumma= (TextView) findViewById(R.id.textMinSumma);
		textMakseviis= (TextView) findViewById(R.id.textMakseviis);
		textMaksetingimus= (TextView) findViewById(R.id.textMaksetingimus);
		textLisainfo= (TextView) findViewById(R.id.textLisainfo);
	    buttonUusTellimus=(Button)findViewById(R.id.buttonUusTellimus);
	    buttonVäljapanek=(Button)findViewById(R.id.buttonVäljapanek);
	    buttonUusKüsitlus=(Button)findViewById(R.id.buttonKüsitlus);
	    viewDokumendid=(View)findViewById(R.id.layoutDokumendid);
	    viewVisiidid=(View)findViewById(R.id.layoutVisiidid);
	    buttonVisiit=(Button)findViewById(R.id.buttonVisiit);
	    buttonTelefonikõne=(Button)findViewById(R.id.buttonTelefonikõne);
	    buttonUusOOS=(Button)findViewById(R.id.buttonOOS);
	    buttonUusHinnauuring=(Button)findViewById(R.id.buttonHinnauuring);
	    viewParbal=findViewById(R.id.viewParbal);
	    textMaksmataArvedKuupäeval=(TextView) findViewById(R.id.textMaksmataArvedKuupäeval);
	    textSaldoKpv=(TextView) findViewById(R.id.textSaldoKpv);
	    textMaksmataArved=(TextView) findViewById(R.id.textMaksmataArved);
	    tableMaksmataArved=(TableLayout) findViewById(R.id.tableMaksmataArved);
	    textMaksmataArvedKuupäeval2=(TextView) findViewById(R.id.textMaksmataArvedKuupäeval2);
	    textSaldoKpv2=(TextView) findViewById(R.id.textSaldoKpv2);
	    textMaksmataArved2=(TextView) findViewById(R.id.textMaksmataArved2);
	    tableEsitatudArved=(TableLayout) findViewById(R.id.tableEsitatudArved);
	    viewVõlgnevus=findViewById(R.id.viewVõlgnevus);
	    textKliendiInfo=(TextView) findViewById(R.id.textKliendiInfo);
	    textDokumendid=(TextView) findViewById(R.id.textDokumendid);
	}


	@Override  
	public void onDestroy() 
	{
		super.onDestroy();
	 
	}	
	
	
	/**
	 * Counts this client's "Note" tasks whose due date is on or before today's date-only millis.
	 * With more than one it opens the notes list; with exactly one it opens that note by ID. For
	 * example, notes due yesterday, today and tomorrow give count 2, so the list opens. Any
	 * exception is only logged.
	 */
	private void popupNote()
	{
		try
		{
			long kpv = Util.getDateOnlyMillis(System.currentTimeMillis());
			long noteID = 0;
			long count = 0;
			for (Task note : db.getTaskid(klient.kood, "Note"))
			{
				if (note.tähtaeg <= kpv)
				{
					// After the loop this holds the ID of the last matching note, which is the
					// only one when count is 1.
					noteID = note.ID;
					count++;
				}
			}
			if (count > 1)
				näitaNotes();
			else if (count == 1)
			{
				Intent intent = new Intent();

				intent.setClass(this, NoteActivity.class);
				intent.putExtra("id", noteID);
				startActivity(intent);
			}
		}
		catch (Exception e)
		{
			Util.log(e.getMessage());
		}
	}

	
	/**
	 * Starts the CRM screen for the given kind; if an unfinished CRM of that kind exists for this
	 * client its id is passed so it is continued rather than a new one started.
	 */
	protected void uusCrm(int liik) 
	{
		if (!Util.päevaAlustamiseHoiatus(this)) return;
		Intent intent = new Intent();
		intent.setClass(this, CrmActivity.class);
		intent.putExtra("kliendikood", klient.kood);
		intent.putExtra("liik", liik);
		
    	Crm crm = db.getLõpetamataCrm(klient.kood, liik);
		if (crm != null)
			intent.putExtra("id", crm.ID);
		
    	startActivityForResult(intent, 0);
	}
	
	/**
	 * On yes, and only if the photo file still exists, it opens a share sheet with an image type,
	 * the file name as subject and the user's photo addresses. That sheet returns with JAGA, which
	 * calls this again, so the prompt repeats until the user declines or the file is gone.
	 */
	private void küsiUuestiSaatmiseKinnitust()
	{
		Util.küsiKinnitust(R.string.teade_fotoSaatmine, this, new Util.LihtneDialogListener()
		{
			@Override
			public void jah()
			{
				if (fotoFail.exists())
				{
					Intent jagamisLeht = Util.getFailiJagamisIntent(KliendikaartActivity.this, fotoFail);
					jagamisLeht.setType("image/*");
					jagamisLeht.putExtra(Intent.EXTRA_SUBJECT, fotoFail.getName());
					jagamisLeht.putExtra(Intent.EXTRA_EMAIL, Seaded.kasutaja.getFotoEmailid());
					startActivityForResult(jagamisLeht, JAGA);
				}
			}
		});
	}
	
	
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) 
    {
		// Camera result: only with kasTelema and RESULT_OK is the client data written onto the
		// photo, the file added to the media index, and then uploaded or shared. An IOException
		// from these steps is shown to the user.
		if (requestCode == FOTO)
		{	
			if (Seaded.kasTelema && resultCode == RESULT_OK)
			{
				try
				{
					Util.kirjutaAndmedFotole(fotoFail, klient, null, null);
    				Util.scanMedia(fotoFail);
					saadaPiltServerisse(fotoFail);
				}
				catch (IOException e)
				{
					Viga.Näita(this, e);
				}
			}
		}
		else if (requestCode == JAGA)
		{
			// After the share sheet closes, whatever its result code, the user is asked again.
			if (Seaded.kasTelema)
			{
				küsiUuestiSaatmiseKinnitust();
			}
		}
		else
		{
			// Results from screens started with code 0: RESULT_OK means the work is done, so the
			// card closes; any other result reloads the documents to show changes.
			if (resultCode == RESULT_OK)
				finish();
			else
				kuvaKliendiDokumendid();
		}
    }

	/**
	 * Menu item visibility repeats the settings logic of onCreate; online info and the last-orders
	 * list are offered only when kasTelema is not set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater infl = getMenuInflater();
		infl.inflate(R.menu.kliendikaart_menu, menu);
		menu.findItem(R.id.menuMuuda).setVisible(Seaded.kasutaja.dokKliendikontakt);
		menu.findItem(R.id.menuOnlineLisainfo).setVisible(!Seaded.kasTelema);
		// setShowAsAction needs API level 11, so older devices keep the item in the overflow menu.
		if (Build.VERSION.SDK_INT >= 11)
			menu.findItem(R.id.menuOnlineLisainfo).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.findItem(R.id.menuMärkmed).setVisible(Seaded.kasTelema && Seaded.kasutaja.kasVõibVisiitiTeha());
		menu.findItem(R.id.menuRecentOrders).setVisible(Seaded.kasTelema && Seaded.kasutaja.müügiAjalugu);
		menu.findItem(R.id.menuViimasedTellimused).setVisible(!Seaded.kasTelema && Seaded.kasutaja.müügiAjalugu);
		menu.findItem(R.id.menuFoto).setVisible(Seaded.kasTelema && Seaded.kasutaja.väljapanekuinfo && !Seaded.kasutaja.telemaGalerii);
		menu.findItem(R.id.menuParhis).setVisible(Seaded.kasTelema);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menuOnlineLisainfo)
		{
			loadOnlineInfo();
			return true;
		}
		else if (item.getItemId() == R.id.menuMuuda)
		{
			Intent intent = new Intent();
			intent.setClass(this, KliendikaartEditActivity.class);
			intent.putExtra("kliendikood", klient.kood);
	    	startActivityForResult(intent, 0);
			return true;
		}
		else if (item.getItemId() == R.id.menuSortiment)
		{
			// With kasTelema the client data is always fetched before the goods screen opens, and
			// the result e is ignored.
			if (Seaded.kasTelema)
			{
				new KliendiAndmedAsyncTask(KliendikaartActivity.this, klient,
						new AsyncListener()
						{
							@Override
							public void valmis(Exception e)
							{
								näitaKliendiSortimenti();
							}
						}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else
			{
				// Without kasTelema a stored price-list time within Seaded.hinnakirjaAegumisAeg of
				// now skips the fetch; for example, a list stored 20 minutes ago with a one-hour
				// limit opens directly. Math.abs means a stored time ahead of the clock also
				// counts by its distance.
				Long hinnakirjaAeg = db.getHinnakirjaAeg(klient.kood);
				if (hinnakirjaAeg != null && Math.abs(System.currentTimeMillis() - hinnakirjaAeg) <= Seaded.hinnakirjaAegumisAeg)
					näitaKliendiSortimenti();
				else
					new KliendiAndmedAsyncTask(KliendikaartActivity.this, klient,
							new AsyncListener()
							{
								@Override
								public void valmis(Exception e)
								{
									näitaKliendiSortimenti();
								}
							}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			return true;
		}
		else if (item.getItemId() == R.id.menuMärkmed)
		{
			näitaNotes();
			return true;
		}
		else if (item.getItemId() == R.id.menuRecentOrders)
		{
			näitaRecentOrders();
			return true;
		}
		else if (item.getItemId() == R.id.menuViimasedTellimused)
		{
			näitaViimaseidTellimusi();
			return true;
		}
		else if (item.getItemId() == R.id.menuFoto)
		{
			pildista();
			return true;
		}
		else if (item.getItemId() == R.id.menuParhis)
		{
			// execute() uses AsyncTask's default serial executor, unlike the thread-pool executor
			// used by the other fetches here.
			if (Seaded.kasTelema)
				new KliendiAndmedAsyncTask(KliendikaartActivity.this, klient,
						new AsyncListener()
						{
							@Override
							public void valmis(Exception e)
							{
								näitaParhist();
							}
						}).execute();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	
	private void näitaKliendiSortimenti()
	{
		Intent intent = new Intent();
		intent.setClass(this, KaubadActivity.class);
		intent.putExtra("kliendikood", klient.kood);
    	startActivity(intent);
	}

	private void näitaParhist()
	{
		Intent intent = new Intent();
		intent.setClass(this, ParhisListActivity.class);
		intent.putExtra("kliendikood", klient.kood);
		startActivity(intent);
	}

	
	/**
	 * Returns early when camera permission is not granted. The photo file name is built from the
	 * client name and stored in fotoFail before the camera starts, so the FOTO result can find it.
	 */
	private void pildista()
	{
		try
		{
		if (!Util.kaameraÕigus(this)) return;
		
		try
		{
			fotoFail = FailiHaldus.getLayoutPhotoFile(klient.nimi);
			Intent intent = Util.getKaameraIntent(this, fotoFail);
			startActivityForResult(intent, FOTO);
		}
		catch (Exception e)
		{
			Viga.Näita(this, e);
		}
		}
		catch (Exception e)
		{};
	}

	/**
	 * Passes the kasTelema flag and user ID along with the client code.
	 */
	private void näitaRecentOrders()
	{
		Intent intent = new Intent();
		intent.setClass(this, RecentOrdersActivity.class);
		intent.putExtra("kliendikood", klient.kood);
		intent.putExtra("kastelema", Seaded.kasTelema);
		intent.putExtra("kasutajaid", Seaded.kasutaja.ID);
    	startActivity(intent);
	}

	private void näitaViimaseidTellimusi()
	{
		Intent intent = new Intent();
		intent.setClass(this, ViimasedTellimusedActivity.class);
		intent.putExtra("kliendikood", klient.kood);
    	startActivityForResult(intent, 0);
	}
	
	private void näitaNotes()
	{
		Intent intent = new Intent();

		intent.setClass(this, NotesActivity.class);
		intent.putExtra("kliendikood", klient.kood);
    	startActivity(intent);
	}

	
	
	/**
	 * Set when the context menu is built and read when an item is chosen, linking the two
	 * callbacks.
	 */
	Dokument contextMenuTellimus = null;
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater infl = getMenuInflater();
		infl.inflate(R.menu.dokument_context_menu, menu);
		// The cast holds because the context menu is registered only for the document list.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		contextMenuTellimus = (Dokument) listDokumendid.getItemAtPosition(info.position);
		// Edit-content, delete, send, pending, print and share actions are always hidden on this
		// screen.
		menu.findItem(R.id.menuItemMuudaDokSisu).setVisible(false);
		menu.findItem(R.id.menuItemKustutaDokument).setVisible(false);
		menu.findItem(R.id.menuItemSaadaDokument).setVisible(false);
		menu.findItem(R.id.menuItemOotel).setVisible(false);
		menu.findItem(R.id.menuItemPrint).setVisible(false); 
		menu.findItem(R.id.menuItemJaga).setVisible(false);
		// Copying is disabled for kinds 7, 8, 11 and 12, and also when the user may not create
		// documents.
		menu.findItem(R.id.menuItemKasutaUueAlusena).setEnabled(contextMenuTellimus.liik != 7 
			&& contextMenuTellimus.liik != 11 && contextMenuTellimus.liik != 12
			&& contextMenuTellimus.liik != 8 && Seaded.kasutaja.kasVõibDokumentiTeha()
		);
		
		// Opening the header is disabled for the same four kinds.
		menu.findItem(R.id.menuItemMuudaDokPealdist).setEnabled(contextMenuTellimus.liik != 7 
			&& contextMenuTellimus.liik != 11 && contextMenuTellimus.liik != 12
			&& contextMenuTellimus.liik != 8);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menuItemMuudaDokPealdist)
		{
			 näitaDokumenti(contextMenuTellimus);
			 return true;
		}
		else if (item.getItemId() == R.id.menuItemKasutaUueAlusena)
		{
			 dokumendiKopeerimiseAlustamine(contextMenuTellimus);
			 return true;
		}
		return super.onContextItemSelected(item);
	}
	
	
	/**
	 * Aborts on the start-of-day warning, then lets the dialog pick a target client, whether
	 * prices are copied and a CRM ID; a null client means the dialog was left without a choice and
	 * nothing happens.
	 */
	private void dokumendiKopeerimiseAlustamine(final Dokument doc)
	{
		if (!Util.päevaAlustamiseHoiatus(this)) return;
		
		DokumendiKopeerimiseDialog dialog = DokumendiKopeerimiseDialog.newInstance(doc.kliendikood, doc.liik);
		dialog.setListener(new DokumendiKopeerimiseDialog.DokumendiKopeerimiseListener() 
		{
			@Override
			public void valitud(final Klient valitudKlient, final boolean hinnad, final long crmID)
			{
				if (valitudKlient != null)
				{
					// Here the fetch runs only when visits are not mandatory. The copy finishes
					// only if the fetch succeeded, so a failed fetch silently drops the copy. The
					// task is given the chosen client, the same one the import check uses.
					if (Seaded.kasTelema && Seaded.kasutaja.syncMode == 1 
							&& !Seaded.kasutaja.visiitKohustuslik && !db.kasImporditudTänaseksVisiit(valitudKlient.kood))
					{
						new KliendiAndmedAsyncTask(KliendikaartActivity.this, valitudKlient,
								new AsyncListener()
								{
									@Override
									public void valmis(Exception e)
									{
										if (e == null)
											dokumendiKopeerimiseLõpetamine(doc.ID, crmID, hinnad, valitudKlient.kood);
									}
								}).execute();
					}
					else
					{
						dokumendiKopeerimiseLõpetamine(doc.ID, crmID, hinnad, valitudKlient.kood);
					}
				}
			}
		});
		dialog.show(getSupportFragmentManager(), DokumendiKopeerimiseDialog.TAG);
	}


	/**
	 * salvestaUusDokument returns the new copy or null; a copy is opened at once, otherwise only
	 * the list is refreshed.
	 */
	private void dokumendiKopeerimiseLõpetamine(long dokumentID, long crm, boolean kopeeriHinnad, String kliendikood) 
	{
		Dokument doc = db.salvestaUusDokument(dokumentID, crm, kopeeriHinnad, kliendikood); 
		if (doc != null)
			näitaDokumenti(doc);			
		else
			kuvaKliendiDokumendid();
	}
	
	
	
	private void kuvaKlient()
	{
		textKliendikood.setText(klient.kood);
		textRegNo.setText(klient.regNr);
		textKliendiNimi.setText(klient.nimi);
		// Spaces in the address become '+' for the map query, so "Pikk 1 Tallinn" yields
		// q=Pikk+1+Tallinn, while the visible text keeps the plain address.
		textAadress.setText(Html.fromHtml("<a href=\"http://maps.google.com/maps?q=" + klient.getAadress().replace(' ', '+') + "\">" + klient.getAadress() + "</a>"));
		textAadress.setMovementMethod(LinkMovementMethod.getInstance());
		textKontaktisik.setText(klient.kontaktEesnimi + " " + klient.kontaktPerekonnanimi);
		// Up to API 15 the platform's phone autolink is used; newer versions build tel: links by
		// hand.
		if (Build.VERSION.SDK_INT <= 15)
		{
			textTelefon.setAutoLinkMask(Linkify.PHONE_NUMBERS);
			textTelefon.setText(klient.telefon);
		}
		else
		{
			String telefonid = klient.telefon;
			// The field is split on ';' or ','. Each part with at least three characters after
			// trimming becomes a tel: link without parentheses, spaces or hyphens. For example,
			// "(5) 123-45, 12" becomes a link to tel:512345 followed by ", 12", since "12" is too
			// short.
			for (String t: telefonid.split("[;,]"))
			{
				if (t.trim().length() >= 3)
				{
					String telNumber = t.replace("(", "").replace(")", "").replace(" ", "").replace("-", "");
					telefonid = telefonid.replace(t.trim(), "<a href=tel:" + telNumber + ">" + t.trim() + "</a>");
				}
			}
			textTelefon.setText(Html.fromHtml(telefonid));
			textTelefon.setMovementMethod(LinkMovementMethod.getInstance());
		}
		textEmail.setText(klient.email);
		textKrediidilimiit.setText(Seaded.numberViewFormat.format(klient.krediidilimiit));
		textMakstaolevSumma.setText(Seaded.numberViewFormat.format(klient.makstaolevSumma));
		textVõlgnevus.setText(Seaded.numberViewFormat.format(klient.võlgnevus));
		// The debt is coloured only when positive; zero or a credit keeps the default colour.
		if (klient.võlgnevus > 0)
			textVõlgnevus.setTextColor(getResources().getColor(R.color.võlgu));
		textSaldo.setText(Seaded.numberViewFormat.format(klient.getSaldo()));
		textMinSumma.setText(Seaded.numberViewFormat.format(klient.minSumma));
		textMakseviis.setText(klient.makseviis);
		textMaksetingimus.setText(klient.maksetingimus);

		// The balance details start collapsed; tapping the debt row toggles them.
		viewParbal.setVisibility(View.GONE);
		// Balance details need both kasTelema and a parbal record; otherwise the debt row has no
		// click handler.
		if (Seaded.kasTelema && klient.parbal != null)
		{
			Util.jooniAlla(textVõlgnevus, Seaded.numberViewFormat.format(klient.võlgnevus));
			viewVõlgnevus.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (viewParbal.getVisibility() == View.GONE)
					{
						viewParbal.setVisibility(View.VISIBLE);
					}
					else
					{
						viewParbal.setVisibility(View.GONE);
					}
				}
			});
			textSaldoKpv.setText(Util.kpvTeisendus(klient.parbal.balanceDate) + ":");
			textMaksmataArvedKuupäeval.setText(Seaded.numberViewFormat.format(klient.parbal.overdueAmount));
			textMaksmataArved.setText(klient.parbal.overdueInvoices);
			
			ArrayList<MaksmataArve> tähtajaIses = new ArrayList<>();
			ArrayList<MaksmataArve> tähtajaEes = new ArrayList<>();
		    Calendar cal = Calendar.getInstance();
			Date tähtaeg;

			// Invoices are split by due date, parsed as yyyy-MM-dd, and unparsable dates are
			// skipped. A date before now goes to the first table and any later one to the second.
			// An invoice due today parses to midnight, which is earlier than the current time, so
			// it lands in the first table.
			for (MaksmataArve a: klient.parbal.maksmataArved)
			{
				tähtaeg = null;
				try
				{
					tähtaeg = new SimpleDateFormat("yyyy-MM-dd").parse(a.openInvoiceDueDate);
				}
				catch (ParseException ignore){}
				if (tähtaeg == null)
					continue;
				
				if (tähtaeg.getTime() < cal.getTimeInMillis())
					tähtajaIses.add(a);
				else
					tähtajaEes.add(a);
			}
			if (tähtajaIses.size() > 0)
			{
				tableMaksmataArved.setVisibility(View.VISIBLE);
				// The first child is kept as the header; removing all rows and re-adding it stops
				// repeated calls from stacking old rows.
				TableRow headerRow = (TableRow) tableMaksmataArved.getChildAt(0);
				tableMaksmataArved.removeAllViews();
				tableMaksmataArved.addView(headerRow);
				for (MaksmataArve a: tähtajaIses)
					kuvaMaksmataArveTabelisse(tableMaksmataArved, a);
			}
			else
				tableMaksmataArved.setVisibility(View.GONE);
			
			textSaldoKpv2.setText(Util.kpvTeisendus(klient.parbal.balanceDate) + ":");
			textMaksmataArvedKuupäeval2.setText(Seaded.numberViewFormat.format(klient.parbal.outstandingAmount));
			textMaksmataArved2.setText(klient.parbal.openInvoices);
			
			if (tähtajaEes.size() > 0)
			{
				tableEsitatudArved.setVisibility(View.VISIBLE);
				TableRow headerRow = (TableRow) tableEsitatudArved.getChildAt(0);
				tableEsitatudArved.removeAllViews();
				tableEsitatudArved.addView(headerRow);
				for (MaksmataArve a: tähtajaEes)
					kuvaMaksmataArveTabelisse(tableEsitatudArved, a);
			}
			else
				tableEsitatudArved.setVisibility(View.GONE);
		}
		else
		{
			viewParbal.setVisibility(View.GONE);
		}
		textLisainfo.setText(klient.lisainfo2);
		kuvaKliendiDokumendid();
		// Online info loads by itself only when kasTelema is off and the user has
		// onlineKliendiInfo; otherwise it waits for the menu item.
		if (!Seaded.kasTelema && Seaded.kasutaja.onlineKliendiInfo) 
			loadOnlineInfo();
	}
	
	/**
	 * Zero widths with weights 5, 4, 4, 4 split the row in proportion. Amount strings that parse
	 * as doubles are shown in the app's number format; anything else is shown as received.
	 */
	private void kuvaMaksmataArveTabelisse(TableLayout tabel, MaksmataArve a)
	{
		TableRow row = new TableRow(this);
		TextView textarveNr = new TextView(this);
		TableRow.LayoutParams textarveNromParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 5);
		textarveNromParams.setMargins(4, 2, 4, 2);
		textarveNr.setLayoutParams(textarveNromParams);
		textarveNr.setText(a.arveNr);
		row.addView(textarveNr);
		
		TextView textSumma = new TextView(this);
		textSumma.setGravity(Gravity.RIGHT);
		TableRow.LayoutParams textSummaParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 4);
		textSummaParams.setMargins(4, 2, 4, 2);
		textSumma.setLayoutParams(textSummaParams);
		String summa = a.openInvoiceAmount;
		try
		{
			summa = Seaded.numberViewFormat.format(Double.parseDouble(summa));
		}
		catch (Exception ignore){}
		textSumma.setText(summa);
		row.addView(textSumma);

		TextView textAvatudSumma = new TextView(this);
		textAvatudSumma.setGravity(Gravity.RIGHT);
		TableRow.LayoutParams textAvatudSummaParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 4);
		textAvatudSummaParams.setMargins(4, 2, 4, 2);
		textAvatudSumma.setLayoutParams(textAvatudSummaParams);
		String avatudSumma = a.openInvoiceAmountOpen;
		try
		{
			avatudSumma = Seaded.numberViewFormat.format(Double.parseDouble(avatudSumma));
		}
		catch (Exception ignore){};
		// The two trailing spaces keep the open amount from touching the due-date column.
		textAvatudSumma.setText(avatudSumma + "  ");
		row.addView(textAvatudSumma);
		
		TextView textTähtaeg = new TextView(this);
		textTähtaeg.setGravity(Gravity.RIGHT);
		TableRow.LayoutParams textTähtaegParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 4);
		textTähtaegParams.setMargins(4, 2, 4, 2);
		textTähtaeg.setLayoutParams(textTähtaegParams);
		textTähtaeg.setText(Util.kpvTeisendus(a.openInvoiceDueDate));
		row.addView(textTähtaeg);
		
		tabel.addView(row);
	}
	
	private void loadOnlineInfo()
	{
		// The client code is URL-encoded before it is appended as the klient parameter.
		String url = VeebiServer.getUrl(6);
		url += "&klient=" + URLEncoder.encode(klient.kood);
		webViewKliendiInfo.loadUrl(url);

	}
	
	private void kuvaKliendiDokumendid()
	{
		try 
		{
			// A new adapter is built on every call, so repeated reloads replace the list contents
			// instead of adding to them.
			DokumentAdapter a = new DokumentAdapter(this, R.layout.item_kliendi_tellimus);
			a.addAll(db.getTellimused(klient.kood));
			listDokumendid.setAdapter(a);
		}
		catch (Exception e) 
		{
			Viga.Näita(this, e);
		}
		Util.setListViewHeightBasedOnChildren(listDokumendid);
	}
	
    /**
     * Kind is checked before gallupID: 8 opens the edit screen, 10 the content screen, 11 OOS and
     * 12 the price survey. Any other kind with a non-zero gallupID opens the survey with its CRM
     * and client, and the rest open the order screen. All use code 0.
     */
    protected void näitaDokumenti(Dokument dokument) 
    {
    	Intent intent = new Intent();
		if (dokument.liik == 8)
		{
			intent.setClass(this, KliendikaartEditActivity.class);
			intent.putExtra("dokument", dokument.ID);
		}
		else if (dokument.liik == 10)
		{
			intent.setClass(this, DokumendiSisuActivity.class);
			intent.putExtra("tellimus", dokument.ID);
		}
		else if (dokument.liik == 11)
		{
			intent.setClass(this, OOSActivity.class);
			intent.putExtra("dokument", dokument.ID);
		}
		else if (dokument.liik == 12)
		{
			intent.setClass(this, HinnauuringActivity.class);
			intent.putExtra("dokument", dokument.ID);
		}
    	else if (dokument.gallupID != 0)
    	{
			intent.setClass(this, GallupActivity.class);
			intent.putExtra("gallup", dokument.gallupID);
			intent.putExtra("crm", dokument.crm);
			intent.putExtra("kliendikood", dokument.kliendikood);
    	}
    	else if (dokument.gallupID == 0)
    	{
			intent.setClass(this, DokumentActivity.class);
			intent.putExtra("tellimus", dokument.ID);
    	}
		startActivityForResult(intent, 0);
	}

	/**
	 * With an upload server configured the photo goes to FTP in the background; otherwise the
	 * share prompt is offered directly.
	 */
	private void saadaPiltServerisse(File fail)
	{
		if (Seaded.kasutaja.getPildiUploadServer().length() > 0)
		{
			new SaadaPiltAsyncTask().execute(fail);
		}
		else
			küsiUuestiSaatmiseKinnitust();
	}

	/**
	 * Shows a wait window, uploads off the UI thread, and returns either the exception or null to
	 * onPostExecute, which hides the window.
	 */
	private class SaadaPiltAsyncTask extends AsyncTask<File, Integer, Object> 
	{
		@Override
		protected void onPreExecute()
		{
			OotamiseAken.näita(KliendikaartActivity.this);
		}
		
		@Override
		protected Object doInBackground(File... fail) 
		{
			try
			{
				String uploadServer = Seaded.kasutaja.getPildiUploadServer();
				if (uploadServer.length() > 0)
				{
					FtpServer server = new FtpServer(KliendikaartActivity.this);
					// The target is the upload server string with the user name appended, then
					// parsed as a URI.
					server.upload(Uri.parse(uploadServer + Seaded.kasutaja.kasutajanimi), fail[0]);
				}
			}
			catch (Exception e)
			{
				return e;
			}
			
			return null;
		}
		
		@Override
		public void onPostExecute(Object result)
		{
			OotamiseAken.peida();
			if (result instanceof Exception)
				Viga.Näita(KliendikaartActivity.this, (Exception) result, KliendikaartActivity.this);
			else
			{
				// After a successful upload the user is still asked whether to share the photo.
				Toast.makeText(KliendikaartActivity.this, getString(R.string.saadetud), Toast.LENGTH_SHORT).show();
				küsiUuestiSaatmiseKinnitust();

			}
		}
   }



	@Override
	public void vigaOK()
	{
		// Called once the upload error has been shown; it falls back to offering the share prompt.
		Util.log("viga oli, saada veel");
		küsiUuestiSaatmiseKinnitust();
	}
  
}
