/*
 * Shows a client's recent EDI orders in a WebView page from TelemaServer. onCreate reads the
 * client code, optional user id and Telema flag from the intent extras and closes the activity
 * without a client code; it then clears stored WebView data and loads the page for that client.
 * HTTP authentication is answered with the current user's name and password only when the request
 * comes from the host of the loaded page. Back steps through the page history; on the first page
 * it closes the activity and sets kill, so that onStop clears the cache again and ends the
 * process.
 */
package kma.tellikma;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.net.MalformedURLException;

import kma.tellikma.data.KasutajadDB;
import kma.tellikma.data.TellikmaDB;

/**
 * Viimased EDI tellimused veebivaates
 */
public class RecentOrdersActivity extends BaseActivity {

    WebView webView;
    TellikmaDB db = null;
    String kliendikood = null;
    long crmID = 0;
    TextView textOota;
    /**
     * Set only when Back closes the activity from the first page; read in onStop.
     */
    boolean kill = false;
    /**
     * Host of the loaded page; stays null until the URL is parsed, so any auth request before that
     * is cancelled.
     */
    private String serveriHost = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A separate WebView data directory suffix is set once per process, before any WebView is
        // created, as Android 9+ requires. It is done only on API 28 and later, where the method exists.
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                WebView.setDataDirectorySuffix("EDI");
            } catch (IllegalStateException e) {
                Util.log("setDataDirectorySuffix:" + e.getMessage());
            }
        }

        //kliendikood ja kasutaja parameetrina
        Bundle b = getIntent().getExtras();
        if (b != null) {
            if (b.containsKey("kliendikood")) {
                kliendikood = b.getString("kliendikood");
                if (b.containsKey("crm")) crmID = b.getLong("crm");
                // A user id in the extras replaces the global current user with the one read from
                // KasutajadDB.
                if (b.containsKey("kasutajaid"))
                    Seaded.kasutaja = new KasutajadDB(this).getKasutaja(b.getLong("kasutajaid"));
                if (b.containsKey("kastelema")) Seaded.kasTelema = b.getBoolean("kastelema");
                // Without a current user there are no credentials for the page, so the activity
                // closes.
                if ((Seaded.kasutaja == null) && (Seaded.kasutaja == null)) {
                    finish();
                    return;
                }
            }
        }
        if (kliendikood == null) {
            finish();
            return;
        }


        //kustutan cache
        kustutaCache();

        db = TellikmaDB.getInstance(this);

        setContentView(R.layout.recent_orders);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        textOota = findViewById(R.id.textOota);
        // The waiting text is shown only when the Telema flag is off.
        if (Seaded.kasTelema) textOota.setVisibility(View.GONE);
        else textOota.setVisibility(View.VISIBLE);

        webView = findViewById(R.id.webViewOrders);
        webView.clearCache(true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpAuthRequest(WebView view,
                                                  HttpAuthHandler handler, String host, String realm) {
                Util.log("HttpAuthRequest:" + host + ":" + realm+":"+((Seaded.kasutaja != null) ? Seaded.kasutaja.kasutajanimi : "null"));
                // Requests from any other host, or without a known host, are cancelled so the
                // credentials go only to the server of the loaded page.
                if (host == null || serveriHost == null || !host.equalsIgnoreCase(serveriHost)) {
                    handler.cancel();
                    return;
                }
                if (Seaded.kasutaja != null)
                    handler.proceed(Seaded.kasutaja.kasutajanimi, Seaded.kasutaja.parool);
            }
        });

        try {
            String page = TelemaServer.getUrl(11) + "&client=" + kliendikood;
            if (page.length() > 0) {
                // The host is stored before loading, so the first auth challenge can already be
                // matched.
                serveriHost = Uri.parse(page).getHost();
                webView.loadUrl(page);
            }
        } catch (MalformedURLException e) {
            Viga.Näita(this, e);
        }
        setTitle(getString(R.string.app_name) + " - " + getString(R.string.lastEDIOrders));
    }

    /**
     * kustutab webviewi andmed kettalt
     */
    private void kustutaCache() {
        try {
            // Each clear is wrapped together so a failure is only logged and cookie and database
            // removal below still run.
            WebViewDatabase.getInstance(this).clearFormData();
            WebViewDatabase.getInstance(this).clearHttpAuthUsernamePassword();
            WebViewDatabase.getInstance(this).clearUsernamePassword();
        } catch (Exception e) {
            Util.log("kustutaCache:"+e.getMessage());
        }
        CookieSyncManager.createInstance(this);
        CookieManager cm = CookieManager.getInstance();
        // Removing all cookies means no earlier session is reused when the page loads.
        cm.removeAllCookie();

        // Deletes the WebView's own storage files by name; deleteDatabase simply returns false
        // when a file does not exist.
        this.deleteDatabase("webview.db");
        this.deleteDatabase("webviewCache.db");
        this.deleteDatabase("http_auth.db");
    }

    /**
     * Tagasi-nupp liigub veebivaates lehe võrra tagasi, esimeselt lehelt suletakse aken
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the key-down event of Back is handled, and it is consumed so the default Back
        // handling does not also run.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                if (webView.canGoBack())
                    webView.goBack();
                else {
                    finish();
                    kill = true;
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ending the process with System.exit also means the next launch gets a new process, where
        // setDataDirectorySuffix may be called again.
        if (kill) {
            Util.log("RecentOrdersActivity.onStop() kill");
            if (webView != null)
                webView.clearCache(true);
            kustutaCache();
            System.exit(0);
        }

    }

}
