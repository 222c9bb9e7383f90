/*
 * Runs the client list screen: it creates a KliendidView, reloads its client list in the
 * background whenever a filter, event or server import changes something, and sends a chosen
 * client to the matching screen. When no user is signed in, onCreateView returns null, so onStart
 * and onStop check getView() and do nothing else. onStart connects the view listener, EventBus and
 * the fragment result listener, and onStop disconnects them. Each background database query and
 * server import is kept in a field, and the old one's listener is detached before a new one
 * starts, so only the newest result reaches the list.
 */
package kma.tellikma.kliendid;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;

import java.util.ArrayList;

import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.Viga;
import kma.tellikma.common.BaseFragment;
import kma.tellikma.common.MessageEvent;
import kma.tellikma.data.DunaamilineFilter;
import kma.tellikma.data.Klient;
import kma.tellikma.data.Saateleht;
import kma.tellikma.data.TelliKmaServer;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.data.TellikmaDBAsync;
import kma.tellikma.logistika.LogistikaController;
import kma.tellikma.logistika.LogistikaFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class KliendidFragment extends BaseFragment implements KliendidView.ViewKliendidListener, FragmentResultListener {

    public static Fragment newInstance() {
        KliendidFragment f = new KliendidFragment();
        return f;
    }

    KliendidView viewKliendid;

    /**
     * Holds the chip filters chosen last. filterMuutus stores them here, and onCreateView gives
     * them to a newly built view so its chips are re-marked on the next filter bind.
     */
    ArrayList<String> märgitudFiltreeringud;

    TellikmaDBAsync kliendidDB;
    TelliKmaServer crmServer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // kasutaja pole sisse logitud
        if (Seaded.kasutaja == null)
            return null;

        viewKliendid = new KliendidView(inflater, container);
        viewKliendid.märgitudFiltreeringud = märgitudFiltreeringud;
        return viewKliendid.getRootView();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menuMainUuenda) {
            getPlaneeritudCrm();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void näitaKlienteKaardil() {
        try {

            // Takes the coordinates of the clients now listed, at most 500, and builds map HTML
            // from them. Any failure is shown to the user through Viga.Näita.
            getScreenNavigator().navigateKliendidMaakaardil(Util.getPunktidegaKaardiHtml(getContext(), viewKliendid.getKlientideKoordinaadid()));

        } catch (Exception ex) {
            Viga.Näita(getContext(), ex);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // A null view means onCreateView found no user, so viewKliendid is null and nothing below
        // may run.
        if (getView() == null)
            return;

        viewKliendid.setListener(this);

        // autojuhile laaditakse planeeritud visiidid serverist
        if (Seaded.kasutaja.autojuht) {
            getPlaneeritudCrm();
        }

        kuvaDünaamilisedFiltrid();

        kuvaKliendidAsync(true);

        // Paired with unregister in onStop so EventBus registration stays balanced over repeated
        // start and stop cycles.
        EventBus.getDefault().register(this);
        // A result sent under LogistikaFragment's class name reaches onFragmentResult, which
        // imports planned visits again.
        getActivity().getSupportFragmentManager().setFragmentResultListener(LogistikaFragment.class.getName(), this, this);
    }

    @Override
    public void onStop() {
        if (getView() == null) {
            super.onStop();
            return;
        }

        // Listeners are only detached, not cancelled, so a query still running when the fragment
        // stops cannot touch the view.
        viewKliendid.setListener(null);

        if (kliendidDB != null)
            kliendidDB.setListener(null);

        if (crmServer != null)
            crmServer.setListener(null);

        EventBus.getDefault().unregister(this);
        getActivity().getSupportFragmentManager().setFragmentResultListener(LogistikaFragment.class.getName(), this, null);

        super.onStop();
    }

    @Override
    public void onPop() {
        // Only users who are not drivers get a reload here, passing true as onStart does.
        if (!Seaded.kasutaja.autojuht)
            kuvaKliendidAsync(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {

        // Each liik code gets one reaction. Codes 6 and 21 both reload the list, and code 6 also
        // rebuilds the filter chips first.
        if (event.liik == 5) {
            näitaKlienteKaardil();
        } else if (event.liik == 6) {

            kuvaDünaamilisedFiltrid();

            kuvaKliendidAsync(false);
        } else if (event.liik == 21) {
            kuvaKliendidAsync(false);
        } else if (event.liik == 7) {
            viewKliendid.asukohtMuutus();

        } else if (event.liik == 12) {
            // The scan is handled only when this fragment's parent is the navigator's current
            // fragment, so a hidden instance ignores it.
            if (getParentFragment() == getScreenNavigator().getCurrentFrag())
                skänn((String) event.data);

        } else if (event.liik == 27) {
            getPlaneeritudCrm();
        }
    }

    // implements KliendidView.ViewKliendidListener
    public void filterMuutus() {

        märgitudFiltreeringud = viewKliendid.getFiltreeringud();

        kuvaKliendidAsync(false);
    }

    @Override
    public void klientValitud(Klient klient) {
        // Order of checks: a milk-truck driver goes to the piimaauto screen, any other driver goes
        // to logistics, and everyone else opens the client screen.
        if (Seaded.kasPiimaautoJuht()) {
            kuvaPiimaauto(klient);
        } else {
            if (Seaded.kasutaja.autojuht) {

                if (Seaded.kasG4S()) {
                    // G4S: kui punkt nõuab asukoha skännimist, siis otse logistikasse ei minda
                    LogistikaController lc = new LogistikaController(klient, TellikmaDB.getInstance(getContext()));
                    // For G4S, a point that needs its location scanned first only shows a hint.
                    // Navigation then happens through skänn.
                    if (lc.kasAsukohaSkännimiseNõue()) {
                        teade("Punkti tuvastamiseks skänni asukoha joonkoodi kleebist!");
                    }else {
                        getScreenNavigator().navigateLogistika(klient.kood);
                    }
                } else {
                    getScreenNavigator().navigateLogistika(klient.kood);
                }

            } else {
                getScreenNavigator().navigateKlient(klient.kood);
            }
        }
    }

    private void kuvaPiimaauto(Klient klient) {
        // Opens the first saateleht returned. If the list is empty, a toast with R.string.puudub
        // is shown instead.
        ArrayList<Saateleht> saatelehed = TellikmaDB.getInstance(getContext()).getSaatelehed(klient.kood);
        if (saatelehed.size() > 0) {
            getScreenNavigator().navigatePiimaauto(klient, saatelehed.get(0).dokID);
        } else {
            toast(getString(R.string.puudub));
        }
    }

    public void uusDokument(Klient klient, int dokLiik) {
        getScreenNavigator().navigateUusDokument(klient.kood, dokLiik, null);
    }

    private void skänn(String skanniTekst) {

        // Scans are acted on only under G4S. For every other setup they are ignored.
        if (Seaded.kasG4S()) {
            LogistikaController lc = new LogistikaController(getContext());
            String kliendikood = lc.getAsukohaKliendikood(skanniTekst);

            if (kliendikood != null) {
                getScreenNavigator().navigateLogistika(kliendikood);
            } else {
                teade("Sobivat kliendipunkti ei tuvastatud");
            }
        }
    }

    private void getPlaneeritudCrm() {

        // Detach the previous import's listener so its late result does not rebind the list a
        // second time.
        if (crmServer != null)
            crmServer.setListener(null);
        crmServer = getUusTelliKmaServer();
        crmServer.setListener(new TelliKmaServer.VeebiserverListener() {
            public void onResult(Object result) {
                kuvaDünaamilisedFiltrid();
                kuvaKliendidAsync(false);
            }

            // Import errors are ignored, and the list and filters keep their current content.
            public void onError(Exception ex) {
            }
        });
        crmServer.importPlaneeritudVisiidid();
    }

    private void kuvaDünaamilisedFiltrid() {
        // A failure here is swallowed and the chips keep whatever they showed before.
        try {
            TellikmaDB db = TellikmaDB.getInstance(getContext());
            ArrayList<DunaamilineFilter> filtreeringud = db.getKlientideFiltreeringud();

            viewKliendid.bindDünaamilisedFiltreeringud(filtreeringud);
        } catch (Exception ex) {
        }
    }

    private void kuvaKliendidAsync(boolean algne) {
        // Every query parameter is read from the view when the call is made. A date of 0 means no
        // date is chosen.
        String otsisõna = viewKliendid.editOtsing.getText().toString();
        long kuulepäev = viewKliendid.kuupäevaValik.kpv != null ? viewKliendid.kuupäevaValik.kpv.getTime() : 0;

        if (kliendidDB != null)
            kliendidDB.setListener(null);

        kliendidDB = getUusTellikmaDB();
        kliendidDB.setListener(new TellikmaDBAsync.TellikmaDBListener() {
            public void onResult(Object result) {

                // The wait indicator is stopped in both callbacks, so it never stays on after a
                // result or an error.
                Util.lõpetaOotamine(viewKliendid.listKliendid);

                ArrayList<Klient> kliendid = (ArrayList<Klient>) result;
                viewKliendid.bindKliendid(kliendid);

                Activity a = getActivity();
                // The options menu is rebuilt after each list change. The activity may already be
                // gone by then, hence the null check.
                if (a != null)
                    a.invalidateOptionsMenu();
            }

            @Override
            public void onError(Exception ex) {

                Util.lõpetaOotamine(viewKliendid.listKliendid);

                Viga.Näita(getContext(), ex);
            }
        });

        Util.alustaOotamist(viewKliendid.listKliendid);

        // algne is passed straight through, as true from onStart and onPop and false for later
        // filter changes.
        kliendidDB.getKliendid(otsisõna, viewKliendid.checkBoxTänased.isChecked(), viewKliendid.checkBoxHomsed.isChecked(), kuulepäev, viewKliendid.asukohaFilter, viewKliendid.getFiltreeringud(), algne);
    }

    public boolean kasNäitabKaardivaadet() {
        // True when at least one listed client has a location.
        return viewKliendid.kasNäitabKaardivaadet();
    }

    @Override
    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
        if (requestKey.equals(LogistikaFragment.class.getName())) {
            getPlaneeritudCrm();
        }
    }
}
