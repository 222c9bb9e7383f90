/*
 * Shows a client's recent orders as HTML in a WebView and lets the page turn one of them into a
 * new document. The "kliendikood" extra is required; without it the activity finishes. WebView
 * form data, credentials, cookies and cache databases are cleared first, then one TelliKmaServer
 * fetches the orders page. The page calls java.uusDokument(id); a second TelliKmaServer fetches
 * that order's rows, BusinessController saves them as a new document for the client, and
 * DokumentActivity is opened with its ID. Each server's listener is detached in onStop and
 * whenever a new request replaces it.
 */
package kma.tellikma;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.TextView;

import java.util.ArrayList;

import kma.tellikma.controls.OotamiseAken;
import kma.tellikma.data.DokumendiRida;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.TelliKmaServer;
import kma.tellikma.data.TellikmaDB;

public class ViimasedTellimusedActivity extends BaseActivity {
	
	TellikmaDB db = null;
	String kliendikood = null;
	TextView textOota;
	WebView webView;
	TelliKmaServer tellimusedServer;
	TelliKmaServer tellimuseSisuServer;
	JavaScriptInterface javascript;
	BusinessController businessController;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Seaded.setTheme(this);
        this.businessController = new BusinessController(this);

        Bundle extras = this.getIntent().getExtras();
           
		if (extras != null) { 
			if (extras.containsKey("kliendikood")) {
				kliendikood = extras.getString("kliendikood");
			}
		}
		
		if (kliendikood == null) {
			finish();
			return;
		}
		
		// Clearing runs before the WebView is created and its data is loaded.
		kustutaCache();
        db = TellikmaDB.getInstance(this);

        setContentView(R.layout.recent_orders);
        
        textOota = (TextView) findViewById(R.id.textOota);
        textOota.setVisibility(View.VISIBLE);

		webView = (WebView) this.findViewById(R.id.webViewOrders);
		// Caching is off in both the cache and the settings, so each load goes to the network; the
		// transparent background lets the themed HTML colours show.
		webView.clearCache(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setBackgroundColor(0x0);
		webView.getSettings().setSupportZoom(false);
		webView.setInitialScale(100);
		webView.getSettings().setDefaultFontSize(TellikmaTheme.getWebViewTekstiSuurus(this));
				
		javascript = new JavaScriptInterface(this);
		// "java" is the object name the page's script uses to reach JavaScriptInterface.
		webView.addJavascriptInterface(javascript, "java");
				
		getTellimusedAsync();
				
		this.setTitle(this.getString(R.string.app_name) + " - " + this.getString(R.string.viimasedTellimused));		
        
	}
	
	public class JavaScriptInterface {
        
		Context mContext;

		/**
		 * Instantiate the interface and set the context
		 */
		JavaScriptInterface(Context c) {
			mContext = c;
		}
		
		/**
		 * Called from the page with the ID of an order to copy into a new document.
		 */
		@JavascriptInterface
		public void uusDokument(String dokumendiIdString) {
			try {
				// A non-numeric ID makes parseLong throw; the error is only logged and nothing is
				// requested.
				long dokID = Long.parseLong(dokumendiIdString);
				// Methods annotated with @JavascriptInterface run on a WebView background thread,
				// so the request and its dialog are started on the UI thread.
				runOnUiThread(() -> getTellimuseSisuAsync(dokID));
			} catch (Exception ex) {
				Util.log(ex.getMessage());
			}
		}
	}
	
	@Override
    protected void onStop() {
		// Removing both listeners stops their callbacks, which touch views and dialogs, from being
		// attached after the activity stops.
		if (tellimusedServer != null)
			tellimusedServer.setListener(null);
		if (tellimuseSisuServer != null)
			tellimuseSisuServer.setListener(null);
		super.onStop();
	}
		
	private void getTellimusedAsync() {
		// A previous orders request keeps running but loses its listener, so only the newest
		// result reaches the WebView.
		if (tellimusedServer != null)
			tellimusedServer.setListener(null);
		// The page is blanked while the new result is awaited.
		webView.loadData("", "text/html", "utf-8");
		
		tellimusedServer = getUusTelliKmaServer();
		tellimusedServer.setListener(new TelliKmaServer.VeebiserverListener() {

			@Override
			public void onResult(Object result) {
				textOota.setVisibility(View.GONE);
				// The result is treated as an HTML string, passed through Util.htmlThemeVärvid and
				// loaded with a null base URL.
				webView.loadDataWithBaseURL(null, Util.htmlThemeVärvid(ViimasedTellimusedActivity.this, (String)result), "text/html", "utf-8", null);
			}

			@Override
			public void onError(Exception ex) {
				textOota.setVisibility(View.GONE);
				Viga.Näita(ViimasedTellimusedActivity.this, ex);
			}	
		});
		tellimusedServer.getViimasedTellimused(kliendikood);
	}
	
	private void getTellimuseSisuAsync(long dokId) {
		if (tellimuseSisuServer != null)
			tellimuseSisuServer.setListener(null);
		
		tellimuseSisuServer = getUusTelliKmaServer();
		tellimuseSisuServer.setListener(new TelliKmaServer.VeebiserverListener() {

			@Override
			public void onResult(Object result) {
				OotamiseAken.peida();
				// Any non-list result only hides the dialog and is otherwise ignored.
				if (result instanceof ArrayList) {
					@SuppressWarnings("unchecked")
					ArrayList<DokumendiRida> rread = (ArrayList<DokumendiRida>) result;
					try {
						salvestaUusDokument(rread);
					} catch (Exception ex) {
						Viga.Näita(ViimasedTellimusedActivity.this, ex);
					}
				}			
			}

			@Override
			public void onError(Exception ex) {
				OotamiseAken.peida();
				Viga.Näita(ViimasedTellimusedActivity.this, ex);
			}	
		});
		// The dialog is shown before the request so that each callback path, result or error,
		// hides it again.
		OotamiseAken.näita(this);
		tellimuseSisuServer.getDokumendiRead(dokId);
	}
	
	private void kustutaCache() {
		try {
			WebViewDatabase.getInstance(this).clearFormData();
			WebViewDatabase.getInstance(this).clearHttpAuthUsernamePassword();
			WebViewDatabase.getInstance(this).clearUsernamePassword();
		} catch (Exception e) {
			Util.log("kustutaCache:" + e.getMessage());
		}
		// CookieSyncManager is initialised before CookieManager is used to remove all cookies.
		CookieSyncManager.createInstance(this);
		CookieManager.getInstance().removeAllCookie();

		this.deleteDatabase("webview.db");
		this.deleteDatabase("webviewCache.db");
		this.deleteDatabase("http_auth.db");
	}

	public void salvestaUusDokument(ArrayList<DokumendiRida> tellitud) {
		Dokument tellimus = businessController.salvestaUusDokument(kliendikood, tellitud, false);
		// The new document is opened only when saving returned one with a positive ID; otherwise
		// the user stays on this list.
		if (tellimus != null && tellimus.ID > 0) {
			näitaUutDokumenti(tellimus.ID);
		}
	}

	private void näitaUutDokumenti(long dokumentId) {
		Intent intent = new Intent();
		intent.setClass(this, DokumentActivity.class);
		intent.putExtra("tellimus", dokumentId);
		startActivity(intent);
		// Finishing means Back from the new document does not return to this list.
		finish();
		
	}

}
