/*
 * Lists the surveys (Gallup) for one client and opens the chosen one through the screen navigator;
 * the client comes either from a Crm record found by ID or from a client code passed in the
 * arguments. onCreate resolves the Crm and builds the window title once, onCreateView creates the
 * adapter keyed by the Crm ID and client code, and onStart, onPop and onActivityResult all reload
 * the rows from TellikmaDB through kuvaKüsitlused. When Seaded.kasTelema is set and a Crm is
 * present, surveys tied to a mandatory Task are flagged kohustuslik. Each row looks up its stored
 * document to pick a background, and mandatory rows are drawn in red.
 */
package kma.tellikma.kusitlused;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.TellikmaTheme;
import kma.tellikma.common.BaseFragment;
import kma.tellikma.common.BaseRecyclerAdapter;
import kma.tellikma.data.Crm;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.Gallup;
import kma.tellikma.data.Klient;
import kma.tellikma.data.Task;
import kma.tellikma.data.TellikmaDB;

public class GallupidFragment extends BaseFragment {

    public static final String PARAM_CRM = "crm";
    public static final String PARAM_KLIENT = "kliendikood";

    RecyclerView listKüsitlused;

    KusitlusAdapter adapter;

    String kliendikood;
    Crm crm;
    TellikmaDB db = null;
    String aknaPealkiri = "";

    /**
     * Both values go into the arguments; a crmID of 0 or below makes onCreate skip the Crm lookup
     * and use the client code alone.
     */
    public static Fragment newInstance(String kliendikood, long crmID)
    {
        Fragment fragment = new GallupidFragment();

        Bundle args = new Bundle();
        args.putString(PARAM_KLIENT, kliendikood);
        args.putLong(PARAM_CRM, crmID);
        fragment.setArguments(args);

        return fragment;
    }

    public GallupidFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db = TellikmaDB.getInstance(getContext());

        Bundle args = getArguments();
        // Missing arguments give a null code and crmID 0, which leads to the early exit below.
        kliendikood = (args != null) ? args.getString(PARAM_KLIENT, null) : null;
        long crmID = (args != null) ? args.getLong(PARAM_CRM, 0) : 0;

        // Only positive IDs are looked up; if getCrm finds nothing, crm stays null and the client
        // code is used instead.
        if (crmID > 0)
            crm = db.getCrm(crmID);

        // With neither a Crm nor a client code there is no client to list surveys for, so the
        // screen goes back and the title is left empty.
        if (crm == null && kliendikood == null) {
            tagasi();
            return;
        }

        // The name comes from the Crm when there is one, otherwise from the Klient record; an
        // unknown code leaves it empty, so the title ends in "()".
        String klient = "";
        if (crm == null)
        {
            Klient k = db.getKlient(kliendikood);
            if (k != null)
                klient = k.nimi;
        }
        else
        {
            klient = crm.kliendiNimi;
        }
        // Html.fromHtml turns markup and entities in the stored name into plain text before it is
        // joined into the title.
        aknaPealkiri = getString(R.string.küsitlus) + " (" + Html.fromHtml(klient) + ")";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.gallupid, null);

        listKüsitlused = rootView.findViewById(R.id.listKüsitlused);
        // The same Crm ID and client code pair (ID 0 and the argument code without a Crm) is used
        // later for every row's document lookup.
        adapter = new KusitlusAdapter((crm != null) ? crm.ID : 0, (crm != null) ? crm.kliendikood : kliendikood);
        listKüsitlused.setAdapter(adapter);
        listKüsitlused.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter.setListener(item -> {
            // Passes the selected gallupID and the Crm ID, or 0 without a Crm, along with the
            // argument client code.
            getScreenNavigator().navigateKüsitlus(item.gallupID, (crm != null) ? crm.ID : 0, kliendikood);
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The list is reloaded every time the fragment starts, so changes made on the survey
        // screen show up on return.
        setTitle(aknaPealkiri);
        kuvaKüsitlused();
    }

    @Override
    public void onPop() {
        kuvaKüsitlused();
        setTitle(aknaPealkiri);
    }

    private void kuvaKüsitlused() {
        // Uses the Crm's client code when a Crm exists, matching the code the adapter was built
        // with.
        ArrayList<Gallup> küsitlused = db.getGallupid((crm != null) ? crm.kliendikood : kliendikood);

        // The flag is only ever set to true here, never cleared, so a survey already marked
        // mandatory stays marked.
        if (Seaded.kasTelema && crm != null) {
            for (Gallup küsitlus : küsitlused) {
                // Kontrollin kas telemal on küsitlus (gallupID) ülesande (Task) sees ja on kohustuslik
                Task task = db.getTask(küsitlus.gallupID, crm.kliendikood);
                if (task != null && task.kohustuslik)
                    küsitlus.kohustuslik = true;
            }
        }

        adapter.bind(küsitlused);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result reloads the list; requestCode and resultCode are not checked.
        kuvaKüsitlused();
    }

    void tagasi()
    {
        getScreenNavigator().navigateBack();
    }

    public interface KusitlusAdapterListener {
        void valitud(Gallup küsitlus);
    }

    public class KusitlusAdapter extends BaseRecyclerAdapter<Gallup, KusitlusAdapter.ViewHolder> {

        Context context;
        private KusitlusAdapterListener listener;
        private long crmID;
        private String kliendikood;

        /**
         * Captured from the first row bound, before any setTextColor call, so later rows can be
         * reset to the layout's own color after being shown in red.
         */
        private ColorStateList vaikimisiVärv;

        public KusitlusAdapter(long crmID, String kliendikood)
        {
            this.crmID = crmID;
            this.kliendikood = kliendikood;
        }

        @Override
        public KusitlusAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            context = parent.getContext();
            View view = LayoutInflater.from(context).inflate(R.layout.item_tekst, parent, false);
            return new KusitlusAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(KusitlusAdapter.ViewHolder viewHolder, int position) {
            Gallup item = read.get(position);
            viewHolder.bind(item);
        }

        public class ViewHolder extends RecyclerView.ViewHolder{

            Gallup item;
            View view;
            TextView tekst;

            public ViewHolder(View itemView) {
                super(itemView);

                view = itemView.findViewById(R.id.view);
                tekst = itemView.findViewById(R.id.textTekst);

                // Set once per holder but reads item at click time, so a recycled holder reports
                // the row it was bound to last.
                itemView.setOnClickListener(v -> {
                    if (listener != null)
                        listener.valitud(item);
                });
            }

            public void bind(Gallup küsitlus)
            {
                this.item = küsitlus;
                if (tekst != null) {
                    if (vaikimisiVärv == null)
                        vaikimisiVärv = tekst.getTextColors();
                    tekst.setText(küsitlus.nimetus);
                }
                // One database query per bind, using the adapter's Crm ID and client code plus
                // this row's gallupID.
                Dokument dokument = db.getGallupiDokument(crmID, kliendikood, küsitlus.gallupID);
                // Both branches set the background explicitly, so a recycled view never keeps the
                // previous row's color; a document whose olek is 1 looks the same as no document.
                if (dokument != null && dokument.olek != 1)
                    view.setBackgroundColor(TellikmaTheme.getColorTegeletud(getContext()));
                else
                    view.setBackgroundColor(Color.TRANSPARENT);
                // Text color is likewise always reset, either to red or to the saved default.
                if (küsitlus.kohustuslik)
                    tekst.setTextColor(Color.RED);
                else
                    tekst.setTextColor(vaikimisiVärv);
            }

        }

        public void setListener(KusitlusAdapterListener listener)
        {
            this.listener = listener;
        }

    }

}
