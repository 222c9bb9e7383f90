/*
 * Builds the dashboard screen from four collapsible cards: the milk-truck driver view, the workday
 * view, the report view and a WebView with goals. The constructor inflates the layout and creates
 * the three sub-views. It attaches them, wires each card header to show or hide its content and
 * sets the arrows to match. It also sets up the WebView, hides cards according to the user
 * settings and relays the workday view's events to this view's listener. Callers then fill the
 * cards through bindTööpäev, kuvaAruanne and bindEesmärgid, which hand the data straight to the
 * matching sub-view or to the WebView.
 */
package kma.tellikma.toolaud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import java.util.ArrayList;

import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.TellikmaTheme;
import kma.tellikma.Util;
import kma.tellikma.controls.BaseViewMVC;
import kma.tellikma.data.Crm;
import kma.tellikma.data.Veoring;

public class ToolaudView extends BaseViewMVC {

    WebView webViewEesmärgid;
    View rootView;
    PiimaautojuhtView viewPiimaautojuht;
    ToopaevView viewTööpäev;
    AruanneView viewAruanne;
    Context context;

    /**
     * Null until setListener is called; the relayed workday events check it on every event, so it
     * can be set or cleared at any time after construction.
     */
    ToolaudViewListener listener;

    public ToolaudView(LayoutInflater inflater, ViewGroup container) {
        // Inflated without attaching, so the caller must add getRootView() to its container
        // itself.
        rootView = inflater.inflate(R.layout.view_toolaud, container, false);
        // Kept for the theme font size and for the theme colours applied to the goals HTML.
        context = inflater.getContext();

        // The sub-views are inflated with no parent and attached by findViews, which must run
        // before webViewEesmärgid is used below.
        viewPiimaautojuht = new PiimaautojuhtView(inflater, null);
        viewTööpäev = new ToopaevView(inflater, null);
        viewAruanne = new AruanneView(inflater, null);

        findViews(rootView);

        rootView.findViewById(R.id.viewTööpäevaPealkiri).setOnClickListener(view -> {
            Util.transition((ViewGroup) rootView);
            // Each header toggles its section between VISIBLE and GONE and swaps the arrow to
            // match: up when open, down when closed.
            viewTööpäev.getRootView().setVisibility(viewTööpäev.getRootView().getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            ((ImageButton) rootView.findViewById(R.id.buttonTööpäev)).setImageResource(viewTööpäev.getRootView().getVisibility() == View.VISIBLE ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
        });

        ((ImageButton) rootView.findViewById(R.id.buttonTööpäev)).setImageResource(viewTööpäev.getRootView().getVisibility() == View.VISIBLE ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);

        rootView.findViewById(R.id.viewAruandePealkiri).setOnClickListener(view -> {
            Util.transition((ViewGroup) rootView);
            viewAruanne.getRootView().setVisibility(viewAruanne.getRootView().getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            ((ImageButton) rootView.findViewById(R.id.buttonAruanne)).setImageResource(
                viewAruanne.getRootView().getVisibility() == View.VISIBLE ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
        });
        ((ImageButton) rootView.findViewById(R.id.buttonAruanne)).setImageResource(viewAruanne.getRootView().getVisibility() == View.VISIBLE ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);

        // As with the other two headers, the arrow is also set once right after the listener is
        // wired, from the layout's starting visibility, because the click handler only updates it
        // on a toggle.
        rootView.findViewById(R.id.viewEesmärgidPealkiri).setOnClickListener(view -> {
            Util.transition((ViewGroup) rootView);
            // This section toggles the WebView itself rather than a sub-view's root.
            webViewEesmärgid.setVisibility(webViewEesmärgid.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            ((ImageButton) rootView.findViewById(R.id.buttonEesmärgid)).setImageResource(webViewEesmärgid.getVisibility() == View.VISIBLE ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
        });
        ((ImageButton) rootView.findViewById(R.id.buttonEesmärgid)).setImageResource(webViewEesmärgid.getVisibility() == View.VISIBLE ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);

        // Colour 0 is fully transparent, so the card's background shows through the web content.
        webViewEesmärgid.setBackgroundColor(0); // läbipaistev taust
        // Zoom off and an initial scale of 100 percent show the page at its own size.
        webViewEesmärgid.getSettings().setSupportZoom(false);
        webViewEesmärgid.setInitialScale(100);
        webViewEesmärgid.getSettings().setDefaultFontSize(TellikmaTheme.getWebViewTekstiSuurus(context));

        // The report card is hidden for drivers and for the G4S mode, matching the fragment, which
        // never loads the report in those cases.
        rootView.findViewById(R.id.cardViewAruanne).setVisibility(Seaded.kasutaja.autojuht || Seaded.kasG4S() ? View.GONE : View.VISIBLE);
        // The milk-truck driver card is the reverse of the report card: it is shown only when
        // kasPiimaautoJuht is true.
        rootView.findViewById(R.id.cardViewPiimaautojuht).setVisibility(Seaded.kasPiimaautoJuht() ? View.VISIBLE : View.GONE);

        // Only the workday view gets a listener here; the report and driver views report nothing
        // back through this class.
        viewTööpäev.setListener(new ToopaevView.ToopaevViewListener() {
            @Override
            public void muudaTööpäeva() {
                // Clicks are forwarded only while a listener is set; the fragment clears it in
                // onStop, so taps after that are dropped.
                if (listener != null) {
                    listener.muudaTööpäeva();
                }
            }

            @Override
            public void muudaVeoringi(Veoring veoring) {
                if (listener != null) {
                    listener.muudaVeoringi(veoring);
                }
            }
        });
    }

    /**
     * Each sub-view root is added to its placeholder container with full width and content height.
     * This may run only once, because Android throws IllegalStateException when a view that
     * already has a parent is added again.
     */
    private void findViews(View rootView) {
        ((ViewGroup) rootView.findViewById(R.id.viewPiimaautojuht)).addView(viewPiimaautojuht.getRootView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((ViewGroup) rootView.findViewById(R.id.viewTööpäev)).addView(viewTööpäev.getRootView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((ViewGroup) rootView.findViewById(R.id.viewAruanne)).addView(viewAruanne.getRootView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        webViewEesmärgid = (WebView) rootView.findViewById(R.id.webViewEesmärgid);
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    /**
     * Passes the model on unchanged; all field logic lives in ToopaevView.bindTööpäev.
     */
    public void bindTööpäev(ToopaevViewModel tööpäevViewModel) {
        viewTööpäev.bindTööpäev(tööpäevViewModel);
    }

    /**
     * Both lists go straight to the report view, which does all the rendering.
     */
    public void kuvaAruanne(ArrayList<Crm> visiidid, ArrayList<Crm> päevad) {
        viewAruanne.kuvaAruanne(visiidid, päevad);
    }

    public void setListener(ToolaudViewListener listener) {
        this.listener = listener;
    }

    /**
     * Each call replaces the whole page; with a null base URL the content loads as about:blank.
     */
    public void bindEesmärgid(String eesmärgid) {
        // The HTML is loaded as data with theme colours applied, so the page follows the app's
        // colours.
        webViewEesmärgid.loadDataWithBaseURL(null, Util.htmlThemeVärvid(context, eesmärgid), "text/html", "utf-8", null);
    }

    /**
     * muudaTööpäeva is the start/end day button press; muudaVeoringi carries the transport round
     * picked in the workday view.
     */
    public interface ToolaudViewListener {
        void muudaTööpäeva();
        void muudaVeoringi(Veoring veoring);
    }
}
