/*
 * Shows one of four kinds of content in a WebView, chosen from the fragment arguments. onCreate
 * copies the arguments into fields and goes back when all four are empty. onCreateView then checks
 * them in a fixed order: map, html, url, joonkood. The first non-empty one decides what is loaded,
 * so later ones are ignored. The content is map HTML, plain HTML, a page fetched by POSTing the
 * user's login, or a barcode page built from the server address.
 */
package kma.tellikma;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import kma.tellikma.common.BaseFragment;

import okhttp3.HttpUrl;

public class HtmlFragment extends BaseFragment {
	WebView webView;
	public static final String PARAM_MAP = "map";
	public static final String PARAM_URL = "url";
	public static final String PARAM_JOONKOOD = "joonkood";
	/**
	 * The fields default to "" rather than null, so the length checks in onCreate and onCreateView
	 * work when an argument is absent.
	 */
	String map = "";
	String html = "";
	String url = "";
	String joonkood = "";

	/**
	 * Only the map and joonkood keys are set here, and only when non-null; the html and url keys
	 * have to come from arguments built elsewhere.
	 */
	public static Fragment newInstance(String joonkood, String map) {
		Fragment fragment = new HtmlFragment();
		Bundle args = new Bundle();
		if (joonkood != null)
			args.putString(PARAM_JOONKOOD, joonkood);
		if (map != null)
			args.putString(PARAM_MAP, map);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			if (args.containsKey(PARAM_MAP))
				map = args.getString(PARAM_MAP);
			if (args.containsKey("html"))
				html = args.getString("html");
			if (args.containsKey("url"))
				url = args.getString("url");
			if (args.containsKey("joonkood"))
				joonkood = args.getString("joonkood");
		}
		// With nothing to show, the screen is left at once.
		if (map.length() == 0 && html.length() == 0 && url.length() == 0 && joonkood.length() == 0)
			getScreenNavigator().navigateBack();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// JavaScript is enabled for every kind of content.
		View baseView = inflater.inflate(R.layout.html, null);
		webView = baseView.findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);

		if (map.length() > 0) {
			// The map HTML is loaded with a fixed base URL, so relative links in it resolve
			// against that host.
			webView.loadDataWithBaseURL("http://maps.google.ee", map, "text/html", "utf-8", null);
		} else if (html.length() > 0) {
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		} else if (url.length() > 0) {
			if (Seaded.kasEestiPagar())
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			// Returning true after loadUrl keeps every followed link inside this WebView.
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return true;
				}
			});
			String loginInfo = "kasutaja=" + Seaded.kasutaja.kasutajanimi + "&parool=" + Seaded.kasutaja.parool + "&login=1";
			// The POST body is the Base64 text of the form string, not the plain form string.
			webView.postUrl(url, Base64.encode(loginInfo.getBytes(), Base64.NO_WRAP));
		} else if (joonkood.length() > 0) {
			if (Seaded.kasEestiPagar())
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			String server = Seaded.kasutaja.server.replace("tellikma.php", "");
			// For example, a server ending in "/app/tellikma.php" becomes ".../app/", and joonkood
			// "123" gives ".../app/barcode/barcode.php?code=123". The chosen base must be a valid
			// http or https URL, because HttpUrl.parse returns null otherwise.
			HttpUrl.Builder builder = HttpUrl.parse(Seaded.kasTelema ? Seaded.adminTelliKMA.replace("tellikma.php", "") : server).newBuilder();
			builder.addEncodedPathSegments("barcode/barcode.php");
			builder.addQueryParameter("code", "" + joonkood);
			webView.loadUrl(builder.build().toString());
		}
		return baseView;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Clearing the menu means a long press shows no context menu items.
		menu.clear();
	}

}
