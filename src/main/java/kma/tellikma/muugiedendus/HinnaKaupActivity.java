/*
 * Edits one product's row of a price-survey document. getExtras loads the document and product,
 * reuses the first existing row for that product or builds a new one, and the screen closes if no
 * document or row results. Text watchers write prices and comment into the row as the user types,
 * and the save button stores it and closes. The camera writes to fotoFail, which survives
 * recreation. After a successful shot, when Seaded.kasTelema is set, the photo is annotated, made
 * visible to the gallery, uploaded by FTP when a server is configured, and the user is then
 * repeatedly offered to share it by email.
 */
package kma.tellikma.muugiedendus;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;

import kma.tellikma.BaseActivity;
import kma.tellikma.FtpServer;
import kma.tellikma.OmaKeyboardManager;
import kma.tellikma.PiltActivity;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.Viga;
import kma.tellikma.controls.KaubaPiltView;
import kma.tellikma.controls.OotamiseAken;
import kma.tellikma.data.DokumendiRida;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.Kaup;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.usecase.FailiHaldus;

/** Hinnauuring
 */
public class HinnaKaupActivity extends BaseActivity {
	/**
	 * Request codes told apart in onActivityResult.
	 */
	public static final int FOTO = 1;
	public static final int JAGA = 2;
	
	HinnauuringuViimasedView viewViimasedHinnad;
	Dokument dokument;
	DokumendiRida dokumendiRida;
	Kaup kaup;
	
	// Ekraanielemendid
	EditText editAllahindlusHind;
	EditText editMüügihind;
	EditText editKommentaar;
	ImageButton buttonKaamera;
	TextView textNimetus;
	TextView textKaubakood;
	TextView textJoonkood;
	Button buttonSalvesta;
	KaubaPiltView kaubaPiltView;
	OmaKeyboardManager keyboardManager;
	
	TellikmaDB db;
	/**
	 * Set before the camera starts and read back in onActivityResult; saved in onSaveInstanceState
	 * so it survives the activity being recreated while the camera app runs.
	 */
	File fotoFail;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Seaded.setTheme(this);
        db = TellikmaDB.getInstance(this);
        setContentView(R.layout.view_hinnauuring_kaup);
        getExtras();
        // Restored before any result can arrive, since onActivityResult needs the path.
        if (savedInstanceState != null && savedInstanceState.containsKey("fotoFail")) {
        	fotoFail = new File(savedInstanceState.getString("fotoFail"));
        }
        if (dokument == null) {
        	finish(); 
        	return;
        }
        if (dokumendiRida == null) {
        	finish();
        	return;
        }
        findViews();
        kuvaDokumendiRida();
        setEvents();
        
        
        keyboardManager = new OmaKeyboardManager(this);
		// Both price fields share the same keyboard row container.
		keyboardManager.lisaLahter(editMüügihind, (ViewGroup) findViewById(R.id.viewHindKeyboard));  // Klaviatuurirea lisamine
		keyboardManager.lisaLahter(editAllahindlusHind, (ViewGroup) findViewById(R.id.viewHindKeyboard));  // Klaviatuurirea lisamine

		// kaup is non-null here because getExtras builds one from the row whenever the product
		// lookup fails.
		viewViimasedHinnad.kuva(dokument.kliendikood, kaup.kood);
		// Toote pilt
		if (Seaded.kasutaja.kaubaPilt) {
			// A product with an empty picture name has no image, so the view is hidden.
			if (kaup.getPildiNimi().length() == 0) {
        		kaubaPiltView.setVisibility(View.GONE);
			} else {
				kaubaPiltView.setKaup(kaup, new KaubaPiltView.KaubaPiltViewListener() {
					@Override
					public void näitaSuurelt(File pildiFail) {
						näitaPiltiSuurelt(pildiFail);
					}			
				});
				kaubaPiltView.setVisibility(View.VISIBLE);
			}
        } else {
        	kaubaPiltView.setVisibility(View.GONE);
        }
		
		setTitle(getString(R.string.app_name) + " - " + getString(R.string.hinnauuring));
    }
    
    private void getExtras() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("dok")) {
				// "dok" is a long document ID; "kaup" is a product code string.
				dokument = db.getDokument(extras.getLong("dok"));
			}
			if (extras.containsKey("kaup")) {
				kaup = db.getKaup(extras.getString("kaup"));
			} 
			if (dokument != null && extras.containsKey("kaup")) {
				// The first row found for this product code is used, also when the product is
				// missing from the product table.
				List<DokumendiRida> read = db.getDokumendiRead(dokument.ID, extras.getString("kaup")); // ainult ühelt tootelt üks rida!
				// When several rows exist for the code, only the first is edited.
				if (read.size() > 0) {
					dokumendiRida = read.get(0);  
				}
			}
			// A new row is built only when the product exists; it stays unsaved until salvesta.
			if (dokumendiRida == null && dokument != null && kaup != null) {  // Uuringule
				dokumendiRida = new DokumendiRida();
				dokumendiRida.dokID = dokument.ID; 
				dokumendiRida.dokID = dokument.ID; 
				dokumendiRida.kaubakood = kaup.kood;
				dokumendiRida.kaubaNimetus = kaup.nimetus;
			}
			// A product missing from the product table is rebuilt from the row's code and name, so
			// later code can use kaup safely.
			if (kaup == null && dokumendiRida != null) {
				kaup = new Kaup();
				kaup.kood = dokumendiRida.kaubakood;
				kaup.nimetus = dokumendiRida.kaubaNimetus;
			}
		}
	}
    
    // Leia kuvakonfektsioonist kasutatud vaatekomponendid
  	private void findViews() {
  		textNimetus = (TextView) findViewById(R.id.textNimetus);
  		textKaubakood = (TextView) findViewById(R.id.textKaubakood);
  		textJoonkood = (TextView) findViewById(R.id.textJoonkood);
  		buttonSalvesta = (Button) findViewById(R.id.buttonSalvesta);
  		
  		editMüügihind = (EditText) findViewById(R.id.editMüügihind);
  		editAllahindlusHind = (EditText) findViewById(R.id.editAllahindlusHind);
		editKommentaar = (EditText) findViewById(R.id.editKommentaar);
  		buttonKaamera = (ImageButton) findViewById(R.id.buttonKaamera);
  		viewViimasedHinnad = (HinnauuringuViimasedView) findViewById(R.id.viewHinnauuringViimased);
  		kaubaPiltView = (KaubaPiltView) findViewById(R.id.kaubaPiltView);
  	}
  	
  	private void setEvents() {
  		// Read-only documents get no listeners at all; kuvaDokumendiRida also disables the fields.
  		if (!dokument.kasVõibMuuta()) return;
  		buttonSalvesta.setOnClickListener(new View.OnClickListener() {
  			@Override
  			public void onClick(View v) {
  				// The screen closes only when salvesta returns true, which it does not after a
  				// database error was shown.
  				if (salvesta()) {
  					finish();
  				}
			}
		});
  		
  		editMüügihind.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Only edits made while the field has focus reach the row. Example: "12,50"
				// becomes "12.50" and then 12.5, while an empty or unparseable entry stores 0.0.
				if (editMüügihind.isFocused()) {
					String text = editMüügihind.getText().toString().trim().replace(',', '.');
					try {
						dokumendiRida.väljapandudHind = Double.parseDouble(text);
					} catch (Exception e) { 
						dokumendiRida.väljapandudHind = 0.0;
					}
				}
			}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
  		});
  		
  		editAllahindlusHind.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (editAllahindlusHind.isFocused()) {
					String text = editAllahindlusHind.getText().toString().trim().replace(',', '.');
					try {
						dokumendiRida.hind = Double.parseDouble(text);
					} catch (Exception e) { 
						// Unlike the shelf price, an empty or unparseable discount price is stored
						// as null, which kuvaDokumendiRida shows as blank.
						dokumendiRida.hind = null;
					}
				}
			}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
  		});
  		
  		editKommentaar.addTextChangedListener(new TextWatcher() {
  			@Override
  			public void afterTextChanged(Editable s) {
  				if (editKommentaar.isFocused()) {
  					dokumendiRida.väljapanekuKommentaar = editKommentaar.getText().toString().trim();
  				}
  			}
  			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
  			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
  		});
  		
  		buttonKaamera.setOnClickListener(view -> {
  			try {
  				// Without camera permission the click does nothing; the outer catch also drops any
  				// exception from the permission check.
  				if (!Util.kaameraÕigus(HinnaKaupActivity.this)) return;
  				try {
  					fotoFail = FailiHaldus.getLayoutPhotoFile(dokument.kliendinimi); 
  					startActivityForResult(Util.getKaameraIntent(HinnaKaupActivity.this, fotoFail), FOTO);
  				} catch (Exception e) {
  					Viga.Näita(HinnaKaupActivity.this, e);
  				}
  			} catch (Exception e) {
  			}
  		});
  	}
  	
  	private void kuvaDokumendiRida() {
  		textNimetus.setText(kaup.getNimetusEkraanile());
  		textKaubakood.setText(kaup.kood);
  		textJoonkood.setText(kaup.joonkood);
  		buttonSalvesta.setEnabled(dokument.kasVõibMuuta());
  		// A shelf price of 0 is shown as an empty field, so 0 and empty mean the same here.
  		editMüügihind.setText(dokumendiRida.väljapandudHind != 0 ? Seaded.kogusFormat.format(dokumendiRida.väljapandudHind) : "");
 		editMüügihind.setEnabled(dokument.kasVõibMuuta());
  		// Shown through Double's own text form, e.g. 12.5 gives "12.5", not through kogusFormat.
  		editAllahindlusHind.setText(dokumendiRida.hind != null ? ""+dokumendiRida.hind : "");
 		editAllahindlusHind.setEnabled(dokument.kasVõibMuuta());
		editKommentaar.setText(dokumendiRida.väljapanekuKommentaar);
 		editKommentaar.setEnabled(dokument.kasVõibMuuta());
 		buttonKaamera.setEnabled(dokument.kasVõibMuuta());
 		// The camera button is hidden when telemaGalerii is set.
 		buttonKaamera.setVisibility(Seaded.kasutaja.telemaGalerii ? View.GONE : View.VISIBLE);
  	}
  	
  	private boolean salvesta() {
  		// Returns false for read-only documents, so the save click then leaves the screen open.
  		if (!dokument.kasVõibMuuta()) return false;
  		try {
  			db.salvestaDokumendiRida(dokumendiRida);
  		} catch (Exception e) {
  			Viga.Näita(this, e);
  			return false;
  		}
  		return true;
  	}
  	
  	@Override
  	protected void onSaveInstanceState(Bundle outState) {
  		super.onSaveInstanceState(outState);
  		if (fotoFail != null) {
  			outState.putString("fotoFail", fotoFail.getAbsolutePath());
  		}
  	}
  	
  	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == FOTO) { // Tegi foto 
			// Without kasTelema, or when the shot is cancelled, nothing is done with the file.
			if (resultCode == RESULT_OK && Seaded.kasTelema) { // Salvestab foto kirjeldusega
				try {
					// Uses the comment as typed so far, even if it has not been saved.
					Util.kirjutaAndmedFotole(fotoFail, db.getKlient(dokument.kliendikood), kaup, dokumendiRida.väljapanekuKommentaar);
					Util.scanMedia(fotoFail); // Teeb foto galeriis nähtavaks
					saadaPiltServerisse(fotoFail);  // Saadab foto serverisse laadimiseks
				} catch (IOException e) {
					Viga.Näita(this, e);
				}
			}
		} else if (requestCode == JAGA) { 	
			// Each return from sharing asks again, so the prompt repeats until the user declines.
			if (Seaded.kasTelema) {
				küsiUuestiSaatmiseKinnitust();
			}
		}
	}
  	
  	
  	private void saadaPiltServerisse(File pildiFail) {
		// With no upload server configured, the user goes straight to the share prompt.
		if (Seaded.kasutaja.getPildiUploadServer().length() > 0) { // Laeb foto serverisse
			new SaadaPiltAsyncTask().execute(pildiFail);
		} else {
			küsiUuestiSaatmiseKinnitust();
		}
	}
  	
  	private void küsiUuestiSaatmiseKinnitust() {
  		Util.küsiKinnitust(R.string.teade_fotoSaatmine, this, new Util.LihtneDialogListener() {
			@Override
			public void jah() {
				// A photo file that no longer exists makes the confirmation do nothing.
				if (fotoFail.exists()) {
					Intent emailIntent = Util.getFailiJagamisIntent(HinnaKaupActivity.this, fotoFail); 
					emailIntent.setType("image/*");
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, fotoFail.getName());
					emailIntent.putExtra(Intent.EXTRA_EMAIL, Seaded.kasutaja.getFotoEmailid() );
					startActivityForResult(emailIntent, JAGA);
				}
			}
		});
  	}
  	
  	// Pildi saatmine serverisse
	// Laadimine FTP-ga 
	private class SaadaPiltAsyncTask extends AsyncTask<File, Integer, Object> {
		@Override
		protected void onPreExecute() {
			// The wait window covers the upload and is hidden in onPostExecute before any dialog.
			OotamiseAken.näita(HinnaKaupActivity.this);
		}
		@Override
		protected Object doInBackground(File... params) {
			try {
				String pildiServer = Seaded.kasutaja.getPildiUploadServer();
				if (pildiServer.length() > 0) { // Laeb foto serverisse
					FtpServer ftpServer = new FtpServer(HinnaKaupActivity.this);
					// The user name is appended directly to the server value, with no separator
					// added.
					ftpServer.upload(Uri.parse(pildiServer + Seaded.kasutaja.kasutajanimi), params[0]);
				}
			} catch (Exception e) {
				return e;
			}
			return null;
		}
		@Override
		public void onPostExecute(Object result) {
			OotamiseAken.peida();
			if (result instanceof Exception) 
				Viga.Näita(HinnaKaupActivity.this, (Exception)result, new Viga.VigaListener() {
					@Override public void vigaOK() {
						küsiUuestiSaatmiseKinnitust();
					}
				});
			else {
	        	Toast.makeText(HinnaKaupActivity.this, getString(R.string.saadetud), Toast.LENGTH_SHORT).show();	
	        	küsiUuestiSaatmiseKinnitust();
			}
		}
	}

	/** Näitab pilti suurelt
	 */
	protected void näitaPiltiSuurelt(File pildiFail) {
		// A null or missing file is ignored, so nothing opens.
		if (pildiFail != null && pildiFail.exists()) {
			try {
				Intent intent = new Intent();
				intent.setClass(HinnaKaupActivity.this, PiltActivity.class);
				intent.putExtra("pilt", pildiFail.toURL().toString());
				intent.putExtra("kaubakood", kaup.kood);
				startActivity(intent);
			} catch (MalformedURLException e) {
				Util.log(e.getMessage());
			}
		}
	}
}
