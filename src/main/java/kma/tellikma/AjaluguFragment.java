/*
 * Loads the logged-in user's Crm list into AjaluguView and carries out the actions the view
 * reports through AjaluguViewListener: deleting, sending, copying and opening documents and Crm
 * entries. Successful changes are followed by kuvaAjaluguAsync, which reloads the list using the
 * view's current filter values. Each database load and each server send uses a new async object,
 * and the previous object's listener is cleared first. onStop clears every listener, so a late
 * result does not reach a stopped fragment. When Seaded.kasutaja is null, no view is created and
 * the lifecycle methods do nothing.
 */
package kma.tellikma;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;

import kma.tellikma.common.BaseFragment;
import kma.tellikma.common.MessageEvent;
import kma.tellikma.controls.AndmeteOotamiseDialog;
import kma.tellikma.controls.DokumendiKopeerimiseDialog;
import kma.tellikma.data.Crm;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.Pilt;
import kma.tellikma.data.TelliKmaServer;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.data.TellikmaDBAsync;

import org.greenrobot.eventbus.EventBus;

public class AjaluguFragment extends BaseFragment implements AjaluguView.AjaluguViewListener {
    TelliKmaServer dokumentServer;
    TelliKmaServer crmServer;
    TellikmaDBAsync ajaluguDB;
    TellikmaDB db;
    AjaluguView ajaluguView;
    BusinessController businessController;

    public static AjaluguFragment newInstance() {
        return new AjaluguFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no user, db and businessController stay unset. onCreateView then returns null, and
        // onStart returns at its ajaluguView check.
        if (Seaded.kasutaja == null) return;

        db = TellikmaDB.getInstance(getContext());
        businessController = new BusinessController(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (Seaded.kasutaja == null) return null;
        ajaluguView = new AjaluguView(inflater, container);
        return ajaluguView.getRootView();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (ajaluguView == null) return;
        ajaluguView.setListener(this);

        kuvaAjaluguAsync();
    }

    @Override
    public void onStop() {
        if (ajaluguView != null) ajaluguView.setListener(null);
        if (dokumentServer != null) dokumentServer.setListener(null);
        if (crmServer != null) crmServer.setListener(null);
        if (ajaluguDB != null) ajaluguDB.setListener(null);
        super.onStop();
    }

    @Override
    public void onPop() {
        kuvaAjaluguAsync();
    }

    private void kuvaAjaluguAsync() {
        // The previous loader is detached so that an older, slower query cannot overwrite the list
        // after a newer filter has been chosen.
        if (ajaluguDB != null) ajaluguDB.setListener(null);
        ajaluguDB = getUusTellikmaDB();
        ajaluguDB.setListener(new TellikmaDBAsync.TellikmaDBListener() {
            @Override
            public void onResult(Object result) {
                Util.lõpetaOotamine(ajaluguView.listAjalugu);
                ajaluguView.bindAjalugu((ArrayList<Crm>) result);
            }

            @Override
            public void onError(Exception e) {
                Util.lõpetaOotamine(ajaluguView.listAjalugu);
            }
        });
        // The list's waiting state is ended by both onResult and onError.
        Util.alustaOotamist(ajaluguView.listAjalugu);
        // The three radio states and the chosen date are passed to the query. When no date is
        // selected, the time passed is 0.
        ajaluguDB.getAjalugu(ajaluguView.radioKõik.isChecked(), ajaluguView.radioPooleli.isChecked(), ajaluguView.radioSaatmata.isChecked(), ajaluguView.kuupäevaValik.kpv != null ? ajaluguView.kuupäevaValik.kpv.getTime() : 0);
    }

    @Override
    public void filterMuutus() {
        kuvaAjaluguAsync();
    }

    @Override
    public void kustutaDokument(Dokument dokument) {
        // The document is deleted only after the user confirms. The reload then removes it from
        // the list.
        küsiKinnitust(R.string.teade_kustutadaDokument, () -> {
            db.kustutaDokument(dokument.ID);
            kuvaAjaluguAsync();
        });
    }

    @Override
    public void saadaDokument(Dokument dokument) {
        küsiKinnitust(R.string.saadaDokument, () -> {
            // The previous server object is detached first, the same way as in kuvaAjaluguAsync.
            if (dokumentServer != null) dokumentServer.setListener(null);
            dokumentServer = getUusTelliKmaServer(true);
            dokumentServer.setListener(new TelliKmaServer.VeebiserverListener() {
                @Override
                public void onResult(Object result) {
                    kuvaAjaluguAsync();
                }

                @Override
                public void onError(Exception e) {
                    // The list is reloaded even when sending fails, so it shows the stored state
                    // after the attempt.
                    kuvaAjaluguAsync();
                    Viga.Näita(getContext(), e);
                }
            });
            näitaOotamiseAkent();
            dokumentServer.saadaDokument(dokument);
        });
    }

    @Override
    public void kopeeriDokument(Dokument dokument) {
        // Nothing happens when Util.päevaAlustamiseHoiatus returns false.
        if (!Util.päevaAlustamiseHoiatus(getContext())) return;
        DokumendiKopeerimiseDialog dialog = DokumendiKopeerimiseDialog.newInstance(dokument.kliendikood, dokument.liik);
        dialog.setListener((klient, kasMustand, kpv) -> {
            if (klient != null){
                // A new document is built for the client chosen in the dialog, from the copied
                // document's rows, and kasMustand is passed along. If a document is created, it
                // opens right away through dokumentValitud. The kpv value from the dialog is not
                // used here.
                Dokument uusDokument = businessController.salvestaUusDokument(klient.kood,db.getDokumendiRead(dokument.ID),kasMustand);
                kuvaAjaluguAsync();
                if (uusDokument != null) dokumentValitud(uusDokument);
            }
        });
        dialog.show(getChildFragmentManager(),"dokumendi_kopeerimis_dialog");
    }

    @Override
    public void mustand(Dokument dokument, boolean olek) {
        // The list is reloaded only when the controller reports that the state change succeeded.
        if (businessController.muudaDokumendiOlekut(dokument,olek)) kuvaAjaluguAsync();
    }

    @Override
    public void kustutaCrm(Crm crm) {
        if (!crm.kasVõibKustutada()) return;
        // The confirmation text is the Crm entry's time, then a blank line, then the question.
        küsiKinnitust(crm.getAegStr(getContext()) + "\r\n\r\n" + getString(R.string.teade_kustutadaEvent), () -> {
            try {
                db.kustutaCrm(crm.ID);
                // Event code 21 is posted on the default EventBus after the delete. Any exception
                // from deleting or posting is shown to the user, and the list is then not
                // reloaded.
                EventBus.getDefault().post(new MessageEvent(21));
                kuvaAjaluguAsync();
            } catch (Exception e) {
                Viga.Näita(getContext(), e);
            }
        });
    }

    @Override
    public void dokumentValitud(Dokument dokument) {
        // A document with a gallupID opens the survey screen together with its crm. Any other
        // document opens by its ID.
        if (dokument.gallupID != 0) {
            getScreenNavigator().navigateKüsitlus(dokument.gallupID, dokument.crm);
        } else if (dokument.gallupID == 0) {
            getScreenNavigator().navigateDokument(dokument.ID);
        }
    }

    @Override
    public void crmValitud(Crm crm) {
        getScreenNavigator().navigateKlient(crm.kliendikood);
    }

    @Override
    public void lõpetaCrm(Crm crm) {
        küsiKinnitust(R.string.teade_lõpetadaSaata, () -> {
            // The entry is sent only if the controller finished it. It is sent alone, in a
            // one-element list with kasKõigile false, unlike the path used by saada.
            if (businessController.lõpetaCrm(crm)){
                saadaCrmAsync(new ArrayList<>(Arrays.asList(crm)), false);
                kuvaAjaluguAsync();
            }
        });
    }

    @Override
    public void saada() {
        if (!Util.päevaAlustamiseHoiatus(getContext())) return;
        küsiKinnitust(R.string.saadaEventid, () -> {
            // The view's entries are copied into a new list, so the send holds its own list object
            // rather than the adapter's.
            ArrayList<Crm> visiidid = new ArrayList<>();
            for (Crm crm : ajaluguView.getVisiidid()){
                visiidid.add(crm);
            }
            saadaCrmAsync(visiidid, true);
        });
    }

    @Override
    public void piltValitud(Pilt pilt) {
        try {
            Crm crm = db.getCrm(pilt.crmID);
            // The image file's URL is passed along with the entry ID and kasVõibMuuta. If the URL
            // cannot be built, only the stack trace is printed and nothing opens.
            getScreenNavigator().navigatePilt(pilt.getCrmPildiFail(crm).toURL().toString(), crm.ID, null, crm.kasVõibMuuta());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    private void saadaCrmAsync(ArrayList<Crm> visiidid, boolean kasKõigile) {
        // The earlier server object is detached, so only the newest send can call back.
        if (crmServer != null) crmServer.setListener(null);
        crmServer = getUusTelliKmaServer(true);
        crmServer.setListener(new TelliKmaServer.VeebiserverListener() {
            @Override
            public void onResult(Object result) {
                kuvaAjaluguAsync();
            }

            @Override
            public void onError(Exception e) {
                kuvaAjaluguAsync();
                Viga.Näita(getContext(), e);
            }
        });
        // A waiting dialog is shown before the send starts. Both outcomes reload the list, and
        // errors are also shown to the user.
        AndmeteOotamiseDialog.newInstance(false).show(getChildFragmentManager(),"andmeteootamine");
        crmServer.saadaMituCrm(visiidid, kasKõigile);
    }
}
