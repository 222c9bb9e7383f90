/*
 * Shows and edits one client's card: the client is loaded from the local database by the code
 * passed in the arguments, bound to a KlientView, and refreshed through uuenda with the active CRM
 * event, unsent documents, photos, history and, if enabled, online client info. User actions come
 * back from the view through the KlientViewListener methods, which start, finish or delete CRM
 * events and create, send, copy or delete documents, then redraw the affected blocks. Async server
 * and database helpers are kept in fields. Before a helper is replaced and again in onStop, its
 * listener is cleared so late callbacks do not reach a stopped fragment. Registration with the
 * view and EventBus in onStart is undone in onStop.
 */
package kma.tellikma.kliendid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;

import kma.tellikma.BusinessController;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.VeebiServer;
import kma.tellikma.Viga;
import kma.tellikma.common.BaseFragment;
import kma.tellikma.common.MessageEvent;
import kma.tellikma.controls.AndmeteOotamiseDialog;
import kma.tellikma.controls.DokumendiKopeerimiseDialog;
import kma.tellikma.controls.PildidFragment;
import kma.tellikma.data.Crm;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.Klient;
import kma.tellikma.data.Pilt;
import kma.tellikma.data.TelliKmaServer;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.data.TellikmaDBAsync;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

//-----------------------------------------------
// KlientFragment - kliendi andmed + crm
//              argumendis ainult kliendi kood
//-----------------------------------------------
public class KlientFragment extends BaseFragment implements KlientView.KlientViewListener {
    /**
     * Bundle key under which newInstance stores the client code and onCreate reads it back.
     */
    private static final String PARAM_KLIENT = "klient";

    /**
     * Shared database instance used for direct reads and saves on the calling thread.
     */
    TellikmaDB db;
    /**
     * Each async helper field holds only the latest request of its kind, so its listener can be
     * detached when a new one starts or the fragment stops.
     */
    TellikmaDBAsync ajaluguDB;
    TelliKmaServer crmServer;
    TelliKmaServer dokumentServer;
    TelliKmaServer hinnakiriServer;
    TelliKmaServer kliendiInfoServer;

    BusinessController businessController;

    Klient klient;
    KlientView viewKlient;
    /**
     * Active CRM event of the client as last read by kuvaCrm, or null when there is none; many
     * actions return early on null.
     */
    Crm crm;

    /**
     * Only the client code is passed; onCreate loads the full client from the database itself.
     */
    public static Fragment newInstance(String klient) {
        KlientFragment fragment = new KlientFragment();
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_KLIENT, klient);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String klientKood = null;
        Bundle arg = getArguments();
        if(arg!=null)
            klientKood = arg.getString(PARAM_KLIENT);

        db = TellikmaDB.getInstance(getContext());

        // Lookup exceptions are swallowed, so klient stays null if the read fails.
        try {
            klient = db.getKlient(klientKood);
        } catch (Exception e) {}

        businessController = new BusinessController(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; its root view becomes the fragment's view.
        viewKlient = new KlientView(getLayoutInflater(), null);
        viewKlient.bindKlient(klient);
        return viewKlient.getRootView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.klient_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuViimasedTellimused) {
            getScreenNavigator().navigateViimasedTellimused(klient.kood);
            return true;
        } else if (item.getItemId() == R.id.menuSortiment) {
            Long viimaseUuendamiseAeg = db.getHinnakirjaAeg(klient.kood);
            // The price list is refetched if it was never loaded or its age exceeds the limit;
            // Math.abs also treats a timestamp far in the future as stale. Example: limit
            // 3,600,000 ms and last update two hours ago gives 7,200,000 > limit, so data is
            // fetched first.
            if (viimaseUuendamiseAeg == null || Math.abs(System.currentTimeMillis() - viimaseUuendamiseAeg) > Seaded.hinnakirjaAegumisAeg)
                getKliendiAdmedAsync();
            else
                näitaKliendiSortimenti();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // küsitakse klienadmed ja hinnakiri veebiserverist
    private void getKliendiAdmedAsync() {
        // Detaching the old listener keeps an earlier request from navigating to the assortment a
        // second time.
        if(hinnakiriServer!=null)
            hinnakiriServer.setListener(null);

        hinnakiriServer = getUusTelliKmaServer(true);
        hinnakiriServer.setListener(new TelliKmaServer.VeebiserverListener() {
            @Override public void onResult(Object obj) {
                näitaKliendiSortimenti();
            }
            @Override public void onError(Exception e) {
                Viga.Näita(getContext(), e);
            }
        });
        // The waiting window is shown before the import starts; the listener then opens the
        // assortment or shows the error.
        näitaOotamiseAkent();
        hinnakiriServer.importKliendiAndmed(klient.kood);
    }

    private void getKliendiInfoAsync() {
        if(kliendiInfoServer!=null) kliendiInfoServer.setListener(null);
        kliendiInfoServer = getUusTelliKmaServer();
        kliendiInfoServer.setListener(new TelliKmaServer.VeebiserverListener() {
            @Override public void onResult(Object obj) {
                viewKlient.bindHtmlInfo((String) obj);
            }
            // Errors are ignored, so the HTML info block keeps whatever it showed before.
            @Override public void onError(Exception e) {}
        });
        kliendiInfoServer.getKliendiInfo(klient.kood);
    }

    private void näitaKliendiSortimenti() {
        getScreenNavigator().navigateKaubad(0, klient.kood, null);
    }

    private void kuvaAjalugu() {
        if(ajaluguDB !=null)
            ajaluguDB.setListener(null);

        ajaluguDB = getUusTellikmaDB();
        ajaluguDB.setListener(new TellikmaDBAsync.TellikmaDBListener() {
            @Override public void onResult(Object result) {
                // The async result is cast to a raw ArrayList for the history list.
                viewKlient.bindAjalugu((ArrayList) result);
            }
            @Override
            public void onError(Exception e) {

            }
        });
        ajaluguDB.getKliendiAjalugu(klient.kood);
    }

    // saadetavad dokumendid(välja arvatud crm event'i dokumendid)
    private void kuvaSaatmataDokumendid() {
        ArrayList<Dokument> saatmataDokumendid = new ArrayList<>();
        try {
            ArrayList<Dokument> dokumendid = db.getDokumendid(klient.kood, 0, true, 0);
            // Documents of the active CRM are listed in the CRM block, so they are left out here;
            // with no CRM every document is kept. Example: crm.ID 5 drops a document with crm 5
            // and keeps one with crm 3.
            for(Dokument d : dokumendid)
                if (crm == null || d.crm != crm.ID)
                    saatmataDokumendid.add(d);
        } catch (Exception e) { }

        viewKlient.bindSaatmataDokumendid(saatmataDokumendid);
    }

    // kuva crm ja selle kõik kannete dokumendid
    private void kuvaCrm() {
        try {
            // If this read throws, the assignment is skipped and crm keeps its previous value.
            crm = db.getAktiivneCrm(klient.kood);
            if (crm != null)
                crm.dokumendid = db.getDokumendid(crm.ID);
        } catch (Exception e) { }

        // Binding and the unsent list are wrapped separately so a failure in one is logged and the
        // other still runs.
        try {
            viewKlient.bindCrm(crm);
        } catch (Exception e) {
            VeebiServer.vealogAsync(e.getMessage(), "viga crm-i kuvamisel kliendiaknas");
        }

        try {
            kuvaSaatmataDokumendid();
        } catch (Exception e) {
            VeebiServer.vealogAsync(e.getMessage(), "viga saatmata dokumentide kuvamisel kliendiaknas");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listener and EventBus registration here are undone in onStop.
        viewKlient.setListener(this);
        EventBus.getDefault().register(this);

        // add TaskidFragment
        if(getChildFragmentManager().findFragmentByTag("taskid")==null)
            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.viewTaskid,TaskidFragment.newInstance(klient.kood),"taskid")
                    .commit();
    }

    @Override
    public void onStop() {
        // All listeners are cleared so results arriving after stop do not update the view.
        viewKlient.setListener(null);
        if(crmServer !=null) crmServer.setListener(null);
        if(dokumentServer !=null) dokumentServer.setListener(null);
        if(hinnakiriServer !=null) hinnakiriServer.setListener(null);
        if(kliendiInfoServer !=null) kliendiInfoServer.setListener(null);
        if(ajaluguDB !=null) ajaluguDB.setListener(null);
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onPop() {
        super.onPop();
        // Refreshes on return from another screen, which may have changed the CRM or its
        // documents.
        uuenda();
    }

    @Override
    public void uuenda() {
        // kuvaCrm runs first because kuvapildid and the unsent-document filter read the crm field
        // it sets.
        kuvaCrm();
        kuvapildid();
        kuvaAjalugu();
        // Online client info is requested only when the user's setting allows it.
        if(Seaded.kasutaja.onlineKliendiInfo)
            getKliendiInfoAsync();

        setTitle(getString(R.string.kliendikaart));
    }

    /**
     * Sticky subscription on the main thread, so the last posted event of this type is also
     * delivered on registration; kind 11 carries a Crm, sent with a helper that is not stored and
     * gets no listener.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if(event.liik == 11) {
            Crm crm = (Crm) event.data;
            // saada crm serverisse
            getUusTelliKmaServer().saadaCrm(crm, false);
        }
    }

    // alusta uus crm, kui aktiivset pole
    @Override
    public void alustaCrm(int liik) {
        // Only one active CRM is allowed; the local variable below shadows the field, and kuvaCrm
        // reloads the field from the database.
        if(crm!=null) return;

        Crm crm = businessController.alustaCrm(klient, liik);
        if(crm!=null) {
            kuvaCrm();
            kuvapildid();
            kuvaAjalugu();
        }
    }

    // lõpetada aktiivne crm ja saadab selle serverisse
    @Override
    public void lõpetaCrm() {
        // After confirmation, saadaCrmAsync gets the current crm before kuvaCrm replaces the field
        // with the database state.
        küsiKinnitust(R.string.teade_lõpetadaSaata, () -> {
            if(businessController.lõpetaCrm(crm)) {
                saadaCrmAsync(crm);
                kuvaCrm();
                kuvaAjalugu();
            }
        });
    }

    @Override
    public void dokumentValitud(Dokument dok) {
        // küsitlus
        if (dok.gallupID != 0) {
            getScreenNavigator().navigateKüsitlus(dok.gallupID, dok.crm);

        // muu dokument
        } else if(dok.gallupID == 0) {
            getScreenNavigator().navigateDokument(dok.ID);
        }
    }

    @Override
    public void uusTellimus() {
        // uueDokumendiAlustamine returns true only with a non-null crm, so crm.ID can be read
        // here.
        if(!uueDokumendiAlustamine()) return;
        getScreenNavigator().navigateUusDokument(klient.kood, 1, crm.ID);
    }

    @Override
    public void uusKüsitlus() {
        if(!uueDokumendiAlustamine()) return;
        getScreenNavigator().navigateKüsitlused(null, crm.ID);
    }

    // kustutatakse crm pärast kinnitust
    @Override
    public void kustutaCrm(Crm crm) {
        // The confirmation text puts the event's time above the delete warning.
        küsiKinnitust(crm.getAegStr(getContext())+ "\r\n\r\n"+getString(R.string.teade_kustutadaEvent), () -> {
            try {
                db.kustutaCrm(crm.ID);
                kuvaAjalugu();
                kuvaCrm();
                kuvapildid();
            } catch (Exception e) {
                Viga.Näita(getContext(), e);
            }
        });
    }

    @Override
    public void lisainfoMuutus(String lis) {
        // Edits are ignored when there is no CRM or it may no longer be changed.
        if(crm == null || !crm.kasVõibMuuta()) return;
        crm.lisainfo = lis;
        try {
            db.salvestaCrm(crm);
        } catch (Exception e) {
            Viga.Näita(getContext(), e);
        }
    }

    @Override
    public void järgmineVisiit(Date date) {
        if(crm == null) return;
        // A null date clears the next visit, stored as 0.
        if(date == null)
            crm.järgmine = 0;
        else {
            // The date is cut to the day and accepted only for today or later. Example: picking
            // yesterday gives a value below today's midnight, so a toast shows, the picker reopens
            // and crm.järgmine stays unchanged.
            long kp = Util.getDateOnlyMillis(date!=null?date.getTime():0);
            if (kp >= Util.getDateOnlyMillis(System.currentTimeMillis()))
                crm.järgmine = kp;
            else {
                Toast.makeText(getContext(), getString(R.string.teade_kuupäevMöödas), Toast.LENGTH_SHORT).show();
                viewKlient.kuupäevaValik.näitaKpvValikut();
            }
        }
        // Saving runs in every branch, including a rejected past date, where the unchanged value
        // is written again.
        try {
            db.salvestaCrm(crm);
        } catch (Exception e) {
            Viga.Näita(getContext(), e);
        }
    }

    @Override
    public void kustutaAktiivneCrm() {
        if(crm == null) return;
        kustutaCrm(crm);
    }

    @Override
    public void kustutaDokument(Dokument dok) {
        // After confirmation the document is deleted and the CRM block and history are redrawn.
        küsiKinnitust(R.string.teade_kustutadaDokument, () -> {
            db.kustutaDokument(dok.ID);
            kuvaCrm();
            kuvaAjalugu();
        });
    }

    // saadab salvestatud dokumendi serverisse
    @Override
    public void saadaDokument(Dokument dok) {
        küsiKinnitust(R.string.saadaDokument, () -> {
            // A previous send's listener is dropped before a new helper is created; both result
            // and error redraw the lists, since the document's state may have changed either way.
            if(dokumentServer !=null) dokumentServer.setListener(null);
            dokumentServer = getUusTelliKmaServer(true);
            dokumentServer.setListener(new TelliKmaServer.VeebiserverListener() {
                @Override public void onResult(Object obj) {
                    kuvaCrm();
                    kuvaAjalugu();
                }
                @Override public void onError(Exception e) {
                    kuvaCrm();
                    kuvaAjalugu();
                    Viga.Näita(getContext(), e);
                }
            });
            näitaOotamiseAkent();
            dokumentServer.saadaDokument(dok);
        });
    }

    @Override
    public void kopeeriDokument(Dokument dok) {
        // Copying proceeds only when the day-start warning check passes.
        if(!Util.päevaAlustamiseHoiatus(getContext())) return;
        DokumendiKopeerimiseDialog dlg = DokumendiKopeerimiseDialog.newInstance(dok.kliendikood, dok.liik);
        dlg.setListener((kopeeritavadKliendid, lisaSelle, kuupäev) -> {
            if (kopeeritavadKliendid != null) {
                // The source document's rows are saved as a new document for the chosen client,
                // and the new document is opened if one was created.
                Dokument dokUus = businessController.salvestaUusDokument(kopeeritavadKliendid.kood, db.getDokumendiRead(dok.ID), lisaSelle);
                kuvaCrm();
                kuvaAjalugu();
                if (dokUus!= null) dokumentValitud(dokUus);
            }
        });
        dlg.show(getChildFragmentManager(),"dokumendi_kopeerimis_dialog");
    }

    // tellimuse staatuse muudatus mustandiks või mustandi salvestus
    @Override
    public void mustand(Dokument dok, boolean salvesta) {
        // The lists are redrawn only when the state change reports success.
        if(businessController.muudaDokumendiOlekut(dok, salvesta)) {
            kuvaCrm();
            kuvaAjalugu();
        }
    }

    @Override
    public void piltValitud(Pilt pilt) {
        try {
            // The photo's own CRM is looked up by its crmID, so photos of older events open with
            // that event's edit permission.
            Crm crm = db.getCrm(pilt.crmID);
            näitaPiltiSuurelt(pilt.getCrmPildiFail(crm), crm);
        } catch (Exception e) {}
    }

    private void näitaPiltiSuurelt(File pildifail, Crm crm) {
        // A missing file is skipped; an existing one is passed on as a file URL string.
        if(pildifail.exists()) {
            try {
                getScreenNavigator().navigatePilt(pildifail.toURL().toString(), crm.ID, null, crm.kasVõibMuuta());
            } catch (MalformedURLException e) {
                Util.log(e.getMessage());
            }
        }
    }

    private void kuvapildid() {
        // Keeps the photos child fragment in step with crm: removed when there is no CRM, added
        // when one appears.
        PildidFragment pf = (PildidFragment)Util.getFragment(getChildFragmentManager(),PildidFragment.class);

        if(crm == null && pf!=null)
            getChildFragmentManager().beginTransaction().remove(pf).commit();

        if(crm != null && pf == null) {
            pf = PildidFragment.newInstance(crm.ID);
            getChildFragmentManager().beginTransaction().add(R.id.viewFotodFragment, pf).commit();
        }
    }

    // kontrollime, kas dokumenti võib alustada ja crm on olemas
    private boolean uueDokumendiAlustamine() {
        if(!Util.päevaAlustamiseHoiatus(getContext())) return false;

        // With no CRM, one is started with the type chosen in the view; alustaCrm refreshes the
        // field, so the final check shows whether that worked.
        if (crm == null)
            alustaCrm(viewKlient.getCrmLiik());
        else if(!crm.kasVõibMuuta())
            return false;

        return (this.crm != null);
    }

    private void saadaCrmAsync(Crm crm) {
        if(crmServer!=null) crmServer.setListener(null);
        crmServer = getUusTelliKmaServer(true);
        crmServer.setListener(new TelliKmaServer.VeebiserverListener() {
            @Override public void onResult(Object obj) {
                kuvaCrm();
                kuvapildid();
                kuvaAjalugu();
            }
            @Override
            public void onError(Exception e) {
                Viga.Näita(getContext(), e);
            }
        });
        // The waiting dialog is shown before the CRM is sent; the listener then redraws or shows
        // the error.
        AndmeteOotamiseDialog.newInstance(false).show(getChildFragmentManager(),"andmeteootamine");
        crmServer.saadaCrm(crm, false);
    }

}
