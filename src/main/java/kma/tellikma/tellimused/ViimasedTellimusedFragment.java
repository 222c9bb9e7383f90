/*
 * Shows a customer's recent orders as server-built HTML in a WebView, and copies an order the user
 * picks into a new local document. onCreate reads the customer code from the arguments, goes back
 * if it is missing, and otherwise clears stored WebView data. onCreateView prepares the WebView
 * and exposes a script bridge named "java", and onStart asks the server for the order list. The
 * page calls uusDokument with an order id, which fetches that order's lines, saves them as a new
 * document through BusinessController and opens it. Each new request detaches the previous server
 * object's listener, and onStop detaches both, so late results cannot reach a stopped fragment.
 */
package kma.tellikma.tellimused;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import kma.tellikma.BusinessController;
import kma.tellikma.R;
import kma.tellikma.ScreenNavigator;
import kma.tellikma.TellikmaTheme;
import kma.tellikma.Util;
import kma.tellikma.Viga;
import kma.tellikma.common.BaseFragment;
import kma.tellikma.data.DokumendiRida;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.TelliKmaServer;

public class ViimasedTellimusedFragment extends BaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because salvestaUusDokument needs it to save the copied lines.
        businessController = new BusinessController(getContext());
        Bundle b = getArguments();
        this.kliendikood = b != null ? b.getString(PARAM_KLIENT, null) : null;
        if (kliendikood == null) {
            getScreenNavigator().navigateBack();
        } else {
            kustutaCache();
        }
    }

    public static final String PARAM_KLIENT = "kliendikood";
    String kliendikood = null;

    /**
     * The customer code travels in the arguments Bundle, which the framework keeps when it
     * re-creates the fragment.
     */
    public static Fragment newInstance(String kliendikood) {
        ViimasedTellimusedFragment fragment = new ViimasedTellimusedFragment();
        Bundle args = new Bundle();
        args.putString(ViimasedTellimusedFragment.PARAM_KLIENT, kliendikood);
        fragment.setArguments(args);
        return fragment;
    }

    WebView webView;
    JavaScriptInterface javascript;
    TextView textOota;
    BusinessController businessController;
    TelliKmaServer tellimuseSisuServer;
    TelliKmaServer tellimusedServer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.recent_orders, null);
        layout.findViewById(R.id.toolbar).setVisibility(View.GONE);
        textOota = layout.findViewById(R.id.textOota);
        textOota.setVisibility(View.VISIBLE);

        webView = layout.findViewById(R.id.webViewOrders);
        // Clearing the cache and disabling it makes every load fetch the list from the server.
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // A transparent background lets the app theme show behind the page.
        webView.setBackgroundColor(0);
        webView.getSettings().setSupportZoom(false);
        webView.setInitialScale(100);
        webView.getSettings().setDefaultFontSize(TellikmaTheme.getWebViewTekstiSuurus(getContext()));
        // The page script reaches this object as window.java, e.g. java.uusDokument("123").
        webView.addJavascriptInterface(javascript = new JavaScriptInterface(getContext()), "java");

        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(getString(R.string.viimasedTellimused));
        // Runs on every start, so the list is fetched again each time the screen becomes visible.
        getTellimusedAsync();
    }

    @Override
    public void onStop() {
        // Requests are not cancelled; clearing the listener only drops their results.
        if (tellimusedServer != null) tellimusedServer.setListener(null);
        if (tellimuseSisuServer != null) tellimuseSisuServer.setListener(null);
        super.onStop();
    }

    private void getTellimusedAsync() {
        // The old request's listener is removed so that only the newest result is shown.
        if (tellimusedServer != null) tellimusedServer.setListener(null);
        // Blanks the previous page while the new list loads.
        webView.loadData("", "text/html", "utf-8");
        tellimusedServer = getUusTelliKmaServer();
        tellimusedServer.setListener(new TelliKmaServer.VeebiserverListener() {
            @Override
            public void onResult(Object tulemus) {
                textOota.setVisibility(View.GONE);
                // The returned HTML string is passed through htmlThemeVärvid before display, with
                // no base URL.
                webView.loadDataWithBaseURL(null, Util.htmlThemeVärvid(ViimasedTellimusedFragment.this.getContext(), (String) tulemus), "text/html", "utf-8", null);
            }

            @Override
            public void onError(Exception ex) {
                textOota.setVisibility(View.GONE);
                Viga.Näita(ViimasedTellimusedFragment.this.getContext(), ex);
            }
        });
        tellimusedServer.getViimasedTellimused(kliendikood);
    }

    private void getTellimuseSisuAsync(long id) {
        if (tellimuseSisuServer != null) tellimuseSisuServer.setListener(null);
        tellimuseSisuServer = getUusTelliKmaServer(true);
        tellimuseSisuServer.setListener(new TelliKmaServer.VeebiserverListener() {
            @Override
            public void onResult(Object tulemus) {
                // tellimuse read salvestatakse uueks dokumendiks
                if (tulemus instanceof ArrayList) {
                    ArrayList<DokumendiRida> ridu = (ArrayList<DokumendiRida>) tulemus;
                    try {
                        salvestaUusDokument(ridu);
                    } catch (Exception ex) {
                        Viga.Näita(ViimasedTellimusedFragment.this.getContext(), ex);
                    }
                }
            }

            @Override
            public void onError(Exception ex) {
                Viga.Näita(ViimasedTellimusedFragment.this.getContext(), ex);
            }
        });
        // The wait dialog is shown before the request is sent.
        näitaOotamiseAkent();
        tellimuseSisuServer.getDokumendiRead(id);
    }

    public class JavaScriptInterface {
        Context mContext;

        JavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void uusDokument(String dokumendiId) {
            try {
                // A non-numeric id throws and is only logged, so nothing is fetched.
                long id = Long.parseLong(dokumendiId);
                getTellimuseSisuAsync(id);
            } catch (Exception ex) {
                Util.log(ex.getMessage());
            }
        }
    }

    /**
     * Removes saved form data, HTTP auth and login data, cookies and the WebView database files,
     * and only logs any failure.
     */
    private void kustutaCache() {
        try {
            // clear db, cookies etc.
            WebViewDatabase.getInstance(getContext()).clearFormData();
            WebViewDatabase.getInstance(getContext()).clearHttpAuthUsernamePassword();
            WebViewDatabase.getInstance(getContext()).clearUsernamePassword();
            CookieSyncManager.createInstance(getContext());
            CookieManager.getInstance().removeAllCookie();
            getActivity().deleteDatabase("webview.db");
            getActivity().deleteDatabase("webviewCache.db");
            getActivity().deleteDatabase("http_auth.db");
        } catch (Exception ex) {
            Util.log("kustutaCache:" + ex.getMessage());
        }
    }

    public void salvestaUusDokument(ArrayList<DokumendiRida> ridu) {
        Dokument doc = businessController.salvestaUusDokument(kliendikood,ridu,false);
        // Navigation happens only when the save returned a document with a positive ID; otherwise
        // the user stays on the list.
        if (doc != null && doc.ID > 0) {
            ScreenNavigator navigator = getScreenNavigator(); // pärast tagasiminekut on fragment eemaldatud
            navigator.navigateBack();
            // Going back first leaves this list before the new document is opened.
            navigator.navigateDokument(doc.ID);
        }
    }
}
