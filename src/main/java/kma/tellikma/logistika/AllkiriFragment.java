/*
 * Runs the signature screen that closes a delivery note (saateleht). The note's ID comes in
 * through the fragment arguments, and the note is reloaded from TellikmaDB on every onStart and
 * shown in AllkiriView. While the fragment is started it is the view's listener, and onStop
 * detaches both that listener and the server listener. Finishing builds a Crm record from the
 * client, the visit start, GPS, the typed fields and the chosen problem, then sends it with the
 * signature, the note's problems and its pictures to the server. A successful reply posts an
 * EventBus message; otherwise an error is shown.
 */
package kma.tellikma.logistika;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;

import kma.tellikma.Olekud;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.Viga;
import kma.tellikma.Vaartused;
import kma.tellikma.common.BaseFragment;
import kma.tellikma.common.MessageEvent;
import kma.tellikma.data.Crm;
import kma.tellikma.data.CrmProbleem;
import kma.tellikma.data.Klient;
import kma.tellikma.data.SaateleheProbleem;
import kma.tellikma.data.Saateleht;
import kma.tellikma.data.ServeriVastus;
import kma.tellikma.data.TelliKmaServer;
import kma.tellikma.data.TellikmaDB;

import org.greenrobot.eventbus.EventBus;

public class AllkiriFragment extends BaseFragment implements AllkiriView.AllkiriViewListener {

    /**
     * Argument key under which newInstance stores the note's document ID for onCreate to read
     * back.
     */
    public final static String PARAM_SAATELEHT = "saateleht";
    Saateleht saateleht;
    String dokID = "";
    AllkiriView allkiriView;
    /**
     * Problem picked in the dialog, or null for none; it is kept across onStop and onStart and
     * shown again on each start.
     */
    CrmProbleem crmProbleem;
    TellikmaDB db;
    TelliKmaServer server;

    public AllkiriFragment() {}

    public static Fragment newInstance(String dokID) {
        AllkiriFragment fragment = new AllkiriFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_SAATELEHT, dokID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = TellikmaDB.getInstance(getActivity());
        Bundle args = getArguments();
        // Without arguments the ID falls back to an empty string.
        dokID = args != null ? args.getString(PARAM_SAATELEHT) : "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        allkiriView = new AllkiriView(inflater, container);
        return allkiriView.getRootView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is attached before the note is shown, so taps after display reach this
        // fragment.
        allkiriView.setListener(this);
        saateleht = db.getSaateleht(dokID);
        allkiriView.kuvaSaateleht(saateleht);
        allkiriView.kuvaSaateleheProbleem(crmProbleem);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing both listeners keeps view taps and late server replies from reaching the
        // fragment while it is stopped.
        allkiriView.setListener(null);
        if (server != null) {
            server.setListener(null);
        }
    }

    @Override
    public void lõpeta(double raha, String lisainfo, String nimi) {
        Klient klient = db.getKlient(saateleht.kliendikood);
        Crm crm = Crm.koostaCrm(klient, 5);
        // The recorded visit start replaces the value set by koostaCrm only when it is a positive
        // timestamp for this client.
        if (Olekud.getAutojuhiVisiidiAlgus(saateleht.kliendikood) > 0L) {
            crm.algus = Olekud.getAutojuhiVisiidiAlgus(saateleht.kliendikood);
        }
        crm.lõpp = System.currentTimeMillis();
        // End coordinates are filled only when the user's gps setting is 1 and a location is
        // known; otherwise they stay as koostaCrm left them.
        if (Seaded.kasutaja.gps == 1 && Olekud.gpsAsukoht != null) {
            crm.lõppLaiuskraad = Olekud.gpsAsukoht.getLatitude();
            crm.lõppPikkuskraad = Olekud.gpsAsukoht.getLongitude();
        }
        crm.lisainfo = lisainfo;
        // The name is appended with a pipe separator: lisainfo "note" and nimi "name" give
        // "note|name", while an empty lisainfo gives just "name".
        if (nimi.length() > 0) {
            crm.lisainfo += (crm.lisainfo.length() > 0 ? "|" + nimi : nimi);
        }
        crm.raha = raha;
        crm.dokID = saateleht.dokID;
        if (crmProbleem != null) {
            crm.probleemID = crmProbleem.ID;
        }

        try {
            // Any exception from reading the signature or starting the request is passed to
            // exception() instead of escaping the click handler.
            saateleht.allkiriBase64 = allkiriView.allkirjaTahvel.getAllkiriBase64();
            lõpetaSaatelehtAsync(saateleht, db.getSaateleheProbleemid(saateleht), crm);
        } catch (Exception ex) {
            exception(ex);
        }
    }

    @Override
    public void probleem() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        final ArrayList<CrmProbleem> probleemid = Vaartused.getCrmProbleemid();
        // An empty CrmProbleem is put at index 0 as the "no problem" row, so the dialog indexes
        // line up with probleemid.
        probleemid.add(0, new CrmProbleem());
        ArrayList<String> nimetusedList = new ArrayList<>() ;
        for (CrmProbleem probleem : probleemid) {
            nimetusedList.add(probleem.nimetus);
        }
        CharSequence[] nimetused = nimetusedList.toArray(new CharSequence[nimetusedList.size()]);

        builder.setItems(nimetused, (dialog, which) -> {
            // Choosing row 0 clears the selection; any other row maps to the same index in
            // probleemid because the names were built in list order.
            crmProbleem = which > 0 ? probleemid.get(which) : null;
            allkiriView.kuvaSaateleheProbleem(crmProbleem);
        });
        builder.create().show();
    }

    private void lõpetaSaatelehtAsync(Saateleht saateleht, ArrayList<SaateleheProbleem> probleemid, Crm crm) {
        näitaOotamiseAkent();
        // The previous server's listener is cleared first, so only the newest request reports
        // back.
        if (server != null) {
            server.setListener(null);
        }
        server = getUusTelliKmaServer(true);
        server.setListener(new TelliKmaServer.VeebiserverListener() {
            @Override
            public void onResult(Object data) {
                ServeriVastus vastus = (ServeriVastus) data;
                // Only kood 1 counts as success; a null reply shows the generic error string, and
                // any other code shows the reply's text.
                if (vastus != null && vastus.kood == 1) {
                    EventBus.getDefault().post(new MessageEvent(4));
                } else {
                    String veateade = vastus != null ? vastus.tekst : getString(R.string.viga);
                    Viga.Teade(getActivity(), veateade);
                }
            }

            @Override
            public void onError(Exception exception) {
                exception(exception);
            }
        });
        // Pictures are looked up by dokNr, not by dokID.
        server.lõpetaSaateleht(saateleht, probleemid, db.getDokumendiPildid(saateleht.dokNr), crm);
    }
}
