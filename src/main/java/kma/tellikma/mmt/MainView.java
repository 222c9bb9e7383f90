/*
 * Builds the home screen: it inflates the layout, sets up a TabHost whose tabs depend on
 * Seaded.kasTelema, and keeps the two badge TextViews that the bind methods fill with counts. With
 * kasTelema the tabs are Kliendid, Kaubad, Sündmused and Dokumendid; without it they are Töölaud,
 * Kliendid, Kaubad and Ajalugu. Each tab change goes to an optional MainViewListener, and the tab
 * index is saved through Olekud. The saved index is restored during construction. The bind methods
 * depend on createTabs, run from the constructor, having set their badge fields.
 */
package kma.tellikma.mmt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import kma.tellikma.Olekud;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.controls.BaseViewMVC;

public class MainView extends BaseViewMVC {
    /**
     * Document count badge; set by whichever of the Dokumendid or Ajalugu indicators is built.
     */
    TextView textDokumentideArv;
    /**
     * Event count badge. It is set whenever the Sündmused indicator is built, which happens in
     * both modes even though that tab is only added with kasTelema.
     */
    TextView textSündmusteArv;

    Context context;
    public TabHost tabHost;
    MainViewListener listener;

    public MainView(LayoutInflater inflater, ViewGroup container) {
        context = inflater.getContext();
        rootView = inflater.inflate(R.layout.home, container, false);

        // Tab handler
        tabHost = rootView.findViewById(R.id.tabhost);
        createTabs();
    }

    public void setListener(MainViewListener listener) {
        this.listener = listener;
    }

    private void createTabs() {
        // setup() must run before any addTab because this TabHost is found with findViewById
        // rather than hosted by a TabActivity.
        tabHost.setup();

        TabHost.TabSpec tabToolaud = tabHost.newTabSpec("tabTöölaud");
        TabHost.TabSpec tabKliendid = tabHost.newTabSpec("tabKliendid");
        TabHost.TabSpec tabKaubad = tabHost.newTabSpec("tabKaubad");
        TabHost.TabSpec tabSündmused = tabHost.newTabSpec("tabSündmused");
        TabHost.TabSpec tabDokumendid = tabHost.newTabSpec("tabDokumendid");
        TabHost.TabSpec tabAjalugu = tabHost.newTabSpec("tabajalugu");

        // Tab Töölaud
        tabToolaud.setIndicator(createTabViewTöölaud(tabHost.getContext(), context.getString(R.string.töölaud)));
        tabToolaud.setContent(R.id.fragmentTöölaud);

        // Tab Kliendid
        tabKliendid.setIndicator(createTabViewKliendid(tabHost.getContext(), context.getString(R.string.kliendid)));
        tabKliendid.setContent(R.id.fragmentKliendid);

        // Tab Kaubad
        tabKaubad.setIndicator(createTabViewKaubad(tabHost.getContext(), context.getString(R.string.kaubad)));
        tabKaubad.setContent(R.id.fragmentKaubad);

        // Tab Sündmused
        tabSündmused.setIndicator(createTabViewCrm(tabHost.getContext(), context.getString(R.string.sündmused)));
        tabSündmused.setContent(R.id.fragmentVisiidid);

        // Only one of the Dokumendid and Ajalugu containers gets a tab. The other is hidden so it
        // does not appear in the tab content area.
        if( Seaded.kasTelema ) {
            tabDokumendid.setIndicator(createTabViewDokumendid(tabHost.getContext(), context.getString(R.string.dokumendid)));
            tabDokumendid.setContent(R.id.fragmentDokumendid);
            rootView.findViewById(R.id.fragmentAjalugu).setVisibility(View.GONE);
        }else{
            // Tab Ajalugu
            tabAjalugu.setIndicator(createTabViewAjalugu(tabHost.getContext(), context.getString(R.string.ajalugu)));
            tabAjalugu.setContent(R.id.fragmentAjalugu);
            rootView.findViewById(R.id.fragmentDokumendid).setVisibility(View.GONE);
        }

        // The order of the addTab calls fixes the indices that Olekud stores, so one index means
        // different tabs in the two modes. For example, index 2 is Kaubad without kasTelema and
        // Sündmused with it.
        if (!Seaded.kasTelema)
            tabHost.addTab(tabToolaud);

        tabHost.addTab(tabKliendid);
        tabHost.addTab(tabKaubad);

        if( Seaded.kasTelema )
            tabHost.addTab(tabSündmused);

        if( Seaded.kasTelema )
            tabHost.addTab(tabDokumendid);
        else
            tabHost.addTab(tabAjalugu);

        // The tabId is ignored; the listener is notified and the current index is persisted.
        tabHost.setOnTabChangedListener((String tabId) -> {
            if( listener != null)
                listener.tabVahetus();

            Olekud.setAktiivneTab(context, tabHost.getCurrentTab());
        });

        // Index 0 is already current after the first addTab, so only a positive saved index that
        // differs is applied. setCurrentTab fires the change listener, which saves the same index
        // again; listener is still null at this point because setListener can only be called after
        // construction.
        if ( Olekud.getAktiivneTab(context) > 0 && tabHost.getCurrentTab() != Olekud.getAktiivneTab(context) )
            tabHost.setCurrentTab( Olekud.getAktiivneTab(context) );
    }

    private View createTabViewTöölaud(Context context, String text) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_tab_toolaud, null);
        TextView textView = (TextView) view.findViewById(R.id.tabsText);
        textView.setText(text);
        return view;
    }

    private View createTabViewKliendid(Context context, String text) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_tab_telema, null);


        TextView textView = view.findViewById(R.id.tabsText);
        textView.setText(text);
        return view;
    }

    private View createTabViewKaubad(Context context, String text) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_tab_kaubad, null);

        // In kasTelema mode the Kaubad indicator uses the same layout as Kliendid, replacing the
        // view inflated just above.
        if( Seaded.kasTelema)
            view = LayoutInflater.from(context)
                    .inflate(R.layout.item_tab_telema, null);

        TextView textView = view.findViewById(R.id.tabsText);
        textView.setText(text);
        return view;
    }

    private View createTabViewCrm(Context context, String text) {
        View view ;
        if (Seaded.kasTelema)
            view = LayoutInflater.from(context)
                    .inflate(R.layout.item_tab_crm_telema, null);
        else
            view = LayoutInflater.from(context)
                .inflate(R.layout.item_tab_crm, null);

        TextView textView = (TextView) view.findViewById(R.id.tabsText);
        textSündmusteArv = (TextView) view.findViewById(R.id.textSündmusteArv);

        textView.setText(text);
        return view;
    }

    private View createTabViewDokumendid(Context context, String text) {
        View view ;
        if (Seaded.kasTelema)
            view = LayoutInflater.from(context)
                    .inflate(R.layout.item_tab_dokumendid_telema, null);
        else
            view = LayoutInflater.from(context)
                    .inflate(R.layout.item_tab_dokumendid, null);

        TextView textView = (TextView) view.findViewById(R.id.tabsText);
        textDokumentideArv = (TextView) view.findViewById(R.id.textDokumentideArv);

        textView.setText(text);
        return view;
    }

    private View createTabViewAjalugu(Context context, String text) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_tab_dokumendid, null);

        TextView textView = (TextView) view.findViewById(R.id.tabsText);
        textDokumentideArv = (TextView) view.findViewById(R.id.textDokumentideArv);

        textView.setText(text);
        return view;
    }

    /**
     * Zero or negative counts clear the badge: 3 shows "3", and 0 shows empty text.
     */
    public void bindSündmusteArv(int sündmusteArv){
        String text = sündmusteArv > 0 ? String.valueOf(sündmusteArv) : "";
        textSündmusteArv.setText(text);
    }

    public void bindDokumentideArv(int dokumentideArv){
        String text = dokumentideArv > 0 ? String.valueOf(dokumentideArv) : "";
        textDokumentideArv.setText(text);
    }

    interface MainViewListener{
        void tabVahetus();
    }
}
