/*
 * Shows extra information about one client. The client code comes from the "klient" extra and the
 * client is read from the local database. Its lisainfo HTML is rendered into a text view. Unless
 * Seaded.kasTelema is set, a client page is also loaded into a transparent WebView, and a load
 * error blanks that view.
 */
package kma.tellikma.kliendid;

import android.os.Bundle;
import android.text.Html;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import kma.tellikma.BaseActivity;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.VeebiServer;
import kma.tellikma.data.Klient;
import kma.tellikma.data.TellikmaDB;

public class KliendiInfoActivity extends BaseActivity {
	
	TellikmaDB db = null;
	TextView kliendiLisainfo;
	Klient klient;
	WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Seaded.setTheme(this);
        db = TellikmaDB.getInstance(this);
        
        setContentView(R.layout.kliendiinfo);
        kliendiLisainfo = (TextView) findViewById(R.id.textViewKliendiLisainfo);
    	webView = (WebView) findViewById(R.id.webViewKliendiInfo);
    	webView.setWebViewClient(new WebViewClient() {
    	    @Override
    	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    	        super.onReceivedError(view, errorCode, description, failingUrl);
    	        // Empty content replaces whatever the WebView would show for the failed load.
    	        webView.loadData("", "text/html", "utf-8");
    	}
    	});

    	
		// Fully transparent, so the screen's own background shows behind the page.
		webView.setBackgroundColor(0x00000000);

    	
        Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("klient")) {
				String klient_kood = extras.getString("klient");					
				try {
					klient = db.getKlient(klient_kood);
				} catch (Exception e) {}
			}			
		}

		// A missing extra, an unknown code and a lookup exception all leave klient null; finish()
		// does not end onCreate, so kuvaKliendiInfo still runs and returns at its null check.
		if (klient == null)
			finish();
		
        setTitle(getString(R.string.app_name) + " - " + getString(R.string.kliendiAndmed));

		kuvaKliendiInfo();
		
		
    	
    }
	
	private void kuvaKliendiInfo() {
		
		if (klient == null) return;		
		
		kliendiLisainfo.setText(Html.fromHtml(klient.lisainfo));
	
    	// The client code is appended as the klient query parameter.
    	String url = VeebiServer.getUrl(6) + "&klient=" + klient.kood;
		if (!Seaded.kasTelema)
    		webView.loadUrl(url);
		
	}
	

}
