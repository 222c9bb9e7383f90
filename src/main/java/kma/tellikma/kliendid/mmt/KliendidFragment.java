/*
 * Shows the client list through ViewKliendid and reloads it with TellikmaDBAsync.getKliendid,
 * using the search text, today/tomorrow checkboxes, chosen date, location filter and dynamic
 * filters read from the view. Reloads follow the refresh menu item (after importing planned visits
 * from the server), returning to this screen, filter changes and EventBus messages. Event kind 5
 * opens the map of clients, 6 rebuilds the dynamic filters and reloads, and 7 passes a location
 * change to the view. Listeners and EventBus registration exist only between onStart and onStop,
 * so results that arrive after stop are dropped.
 */
package kma.tellikma.kliendid.mmt;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import kma.tellikma.R;
import kma.tellikma.Util;
import kma.tellikma.Viga;
import kma.tellikma.common.BaseFragment;
import kma.tellikma.common.MessageEvent;
import kma.tellikma.data.Klient;
import kma.tellikma.data.TelliKmaServer;
import kma.tellikma.data.TellikmaDBAsync;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class KliendidFragment extends BaseFragment implements ViewKliendid.ViewKliendidListener {
    ViewKliendid viewKliendid;
    TelliKmaServer crmServer;
    TellikmaDBAsync kliendidDB;

    public KliendidFragment() {
    }


    public static Fragment newInstance() {
        return new KliendidFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view must exist before onStart, which sets its listener and then reads its fields
        // for every query.
        viewKliendid = new ViewKliendid(inflater, container);
          return viewKliendid.getRootView();
    }

    //Menüü
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Refresh first imports planned visits from the server; the list reloads only when the
        // import succeeds, and errors are ignored.
        if (id == R.id.menuMainUuenda) {
            getPlaneeritudCrm();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void näitaKlienteKaardil() {
        try {
            // Builds a map HTML page from the listed clients' coordinates; any failure is shown to
            // the user instead of navigating.
            String html = Util.getPunktidegaKaardiHtml(getContext(), viewKliendid.getKlientideKoordinaadid());
            getScreenNavigator().navigateKliendidMaakaardil(html);
        }
        catch (Exception e) {
            Viga.Näita(getContext(), e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        viewKliendid.setListener(this);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Detaching every listener here keeps pending database or server results from reaching a
        // stopped fragment whose views may be gone.
        viewKliendid.setListener(null);
        if (kliendidDB != null)
            kliendidDB.setListener(null);
        if (crmServer != null)
            crmServer.setListener(null);

        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onPop() {
        super.onPop();
        uuenda();
    }

    @Override
    public void uuenda() {
        kuvaKliendidAsync(true);
    }

    /**
     * Delivered on the main thread because every branch touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event.liik == 5) {
            näitaKlienteKaardil();
        }
        else if (event.liik == 6) {
            viewKliendid.kuvaDünaamilisedFiltrid();
            kuvaKliendidAsync(true);
        }
        else if (event.liik == 7) {
            viewKliendid.asukohtMuutus();
        }
    }

    @Override
    public void filterMuutus() {
        // Filter changes load with kasUuendus false, while the refresh, return and event paths
        // pass true.
        kuvaKliendidAsync(false);
    }

    @Override
    public void klientValitud(Klient klient) {
        getScreenNavigator().navigateKlient(klient.kood);
    }

    @Override
    public void uusDokument(Klient klient, int dokLiik) {
        getScreenNavigator().navigateUusDokument(klient.kood, dokLiik, null);
    }

    private void getPlaneeritudCrm() {
        // Detaches the previous request's listener, so only the newest import triggers a reload.
        if (crmServer != null)
            crmServer.setListener(null);
        crmServer = getUusTelliKmaServer();
        crmServer.setListener(new TelliKmaServer.VeebiserverListener() {
            @Override
            public void onResult(Object result) {
                viewKliendid.kuvaDünaamilisedFiltrid();
                kuvaKliendidAsync(true);
            }
            @Override
            public void onError(Exception e) {
            }
        });
        crmServer.importPlaneeritudVisiidid();
    }

    private void kuvaKliendidAsync(boolean kasUuendus) {
        String filter = viewKliendid.editOtsing.getText().toString();
        // With no date chosen, 0 is passed.
        long kuupäev = viewKliendid.kuupäevaValik.kpv != null ? viewKliendid.kuupäevaValik.kpv.getTime() : 0;

        // A new query replaces the previous one, whose result is then ignored, so quick filter
        // changes show only the last query's list.
        if (kliendidDB != null)
            kliendidDB.setListener(null);
        kliendidDB = getUusTellikmaDB();
        kliendidDB.setListener(new TellikmaDBAsync.TellikmaDBListener() {
            @Override
            public void onResult(Object result) {
                // Ends the waiting state started before the query; the error path does the same,
                // so the list never stays in waiting mode.
                Util.lõpetaOotamine(viewKliendid.listViewKliendid);
                viewKliendid.bindKliendid((ArrayList<Klient>) result);
                Activity a = getActivity();
                // Rebuilds the options menu after new data; skipped when the fragment is no longer
                // attached to an activity.
                if (a != null)
                    a.invalidateOptionsMenu();
            }
            @Override
            public void onError(Exception e) {
                Util.lõpetaOotamine(viewKliendid.listViewKliendid);
                Viga.Näita(getContext(), e);
            }
        });
        Util.alustaOotamist(viewKliendid.listViewKliendid);
        kliendidDB.getKliendid(filter,
                viewKliendid.checkBoxTänased.isChecked(), viewKliendid.checkBoxHomsed.isChecked(),
                kuupäev, viewKliendid.asukohaFilter, viewKliendid.getFiltreeringud(), kasUuendus);
    }
}
