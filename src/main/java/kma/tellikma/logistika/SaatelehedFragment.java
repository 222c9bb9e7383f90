/*
 * Shows the Saateleht records stored for one kliendikood and refreshes them from the server.
 * onStart binds the locally stored list at once, then getSaatelehedAsync asks a new TelliKmaServer
 * for the list, and its callback rereads db and rebinds the view. The fragment is the view's
 * listener only between onStart and onStop, and a tapped row is posted to EventBus as MessageEvent
 * kind 1 carrying the record. If the first successful refresh yields exactly one record, that
 * record is selected automatically.
 */
package kma.tellikma.logistika;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.common.BaseFragment;
import kma.tellikma.common.MessageEvent;
import kma.tellikma.data.Saateleht;
import kma.tellikma.data.TelliKmaServer;
import kma.tellikma.data.TellikmaDB;

import org.greenrobot.eventbus.EventBus;

public class SaatelehedFragment extends BaseFragment implements SaatelehedView.SaatelehedViewListener {
    public static final String PARAM_KLIENT = "kliendikood";
    public static final String TAG = "saatelehed";

    SaatelehedView saatelehedView;
    TellikmaDB db;
    TelliKmaServer saatelehedServer;
    String kliendikood;
    /**
     * Set to false after the first successful refresh whatever its size, so later refreshes, from
     * the menu or a new onStart on the same instance, never auto-select again.
     */
    boolean kuvaÜksikSaateleht = true; // avamisel automaatselt kuvatakse üksik saateleht, kui see on ainus

    /**
     * Only the client code goes into the arguments, and onCreate reads it back; without arguments
     * kliendikood stays null.
     */
    public static SaatelehedFragment newInstance(String kliendikood) {
        SaatelehedFragment fragment = new SaatelehedFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_KLIENT, kliendikood);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = TellikmaDB.getInstance(getActivity());
        Bundle args = getArguments();
        if (args != null) {
            kliendikood = args.getString(PARAM_KLIENT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        saatelehedView = new SaatelehedView(inflater, container);
        return saatelehedView.getRootView();
    }

    @Override
    public void onStart() {
        super.onStart();
        saatelehedView.setListener(this);
        // Local data is bound first so the list is filled while the request runs; this fragment
        // sets no listener on the two problem requests, which each get their own server instance.
        kuvaSaatelehed(db.getSaatelehed(kliendikood));
        getSaatelehedAsync();
        getUusTelliKmaServer().getSaateleheProbleemid();
        getUusTelliKmaServer().getCrmProbleemid();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only the latest list request holds this fragment's callback, so detaching it here stops
        // the one that can still reach the view.
        if (saatelehedServer != null)
            saatelehedServer.setListener(null);
        saatelehedView.setListener(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.saatelehed_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuUuenda) {
            getSaatelehedAsync();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the progress bar, detaches any earlier request's listener, then starts a new request,
     * so repeated menuUuenda taps leave only the newest callback attached.
     */
    private void getSaatelehedAsync() {
        saatelehedView.kuvaProgress(true);
        if (saatelehedServer != null)
            saatelehedServer.setListener(null);
        saatelehedServer = getUusTelliKmaServer();
        saatelehedServer.setListener(new TelliKmaServer.VeebiserverListener() {
            @Override
            public void onResult(Object tulemus) {
                saatelehedView.kuvaProgress(false);
                // tulemus is ignored and the list is reread from db, so the displayed rows are
                // whatever is stored locally when onResult runs.
                ArrayList<Saateleht> saatelehed = db.getSaatelehed(kliendikood);
                kuvaSaatelehed(saatelehed);
                if (kuvaÜksikSaateleht && saatelehed.size() == 1)
                    saatelehtValitud(saatelehed.get(0));
                kuvaÜksikSaateleht = false;
                EventBus.getDefault().post(new MessageEvent(15));
            }

            @Override
            public void onError(Exception e) {
                // In the silent offline mode an error only hides the progress bar; otherwise it is
                // also passed to exception.
                if (!Seaded.kasVaikneOffline())
                    exception(e);
                saatelehedView.kuvaProgress(false);
            }
        });
        saatelehedServer.getSaatelehed(kliendikood);
    }

    private void kuvaSaatelehed(ArrayList<Saateleht> saatelehed) {
        saatelehedView.bindSaatelehed(saatelehed);
    }

    @Override
    public void saatelehtValitud(Saateleht saateleht) {
        EventBus.getDefault().post(new MessageEvent(1, saateleht));
    }
}
