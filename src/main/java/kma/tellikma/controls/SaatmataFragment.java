/*
 * Shows the number of unsent records from TellikmaDB and a button that starts
 * SaatmataAndmeteSaatmine.saadaAsync, with a progress bar while its static saatminePooleli flag is
 * set. kuva redraws the count, progress bar and button from the database and that flag, running on
 * start, after each button press and on event 14; event 15 presses the button when it is visible.
 * The fragment is the sender's listener from a button press until onStop and shows a toast on
 * completion or on an error.
 */
package kma.tellikma.controls;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.UnknownHostException;

import kma.tellikma.R;
import kma.tellikma.Util;
import kma.tellikma.common.BaseFragment;
import kma.tellikma.common.MessageEvent;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.usecase.SaatmataAndmeteSaatmine;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SaatmataFragment extends BaseFragment implements SaatmataAndmeteSaatmine.Listener {
    TextView textSaatmata;
    Button   buttonSaada;
    ProgressBar progress;
    View view;

    /**
     * Created with each view; the button handler and onStop use this instance.
     */
    SaatmataAndmeteSaatmine saatmine;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.view_saatmata, container, false);
        findViews(parent);

        saatmine = new SaatmataAndmeteSaatmine(TellikmaDB.getInstance(getContext()));
        buttonSaada.setOnClickListener( view -> {
            // The listener is set again on every press because onStop clears it.
            saatmine.setListener(this);
            saatmine.saadaAsync();
            // Redraws at once so the progress bar and button follow saatminePooleli as it stands
            // when saadaAsync returns.
            kuva();
        });
        return parent;
    }

    private void findViews(View parent) {
        textSaatmata = (TextView) parent.findViewById(R.id.textSaatmata);
        buttonSaada = (Button) parent.findViewById(R.id.buttonSaada);
        progress = (ProgressBar) parent.findViewById(R.id.progress);
        // Container shown only while the unsent count is above zero.
        view = parent.findViewById(R.id.view);
        // Vaata ka @layout/view_saatmata !!!
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        kuva();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        saatmine.setListener(null);
        super.onStop();
    }

    // Message Events -----------------------------------------

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event.liik == 14) {
            kuva();
        } else if (event.liik == 15) {
            if (buttonSaada.getVisibility() == View.VISIBLE) {
                // performClick runs the same handler as a tap, and only while the button is
                // visible, so never while sending is in progress.
                buttonSaada.performClick();
            }
        }
    }

    // Meetodid --------------------------------------------------------

    private void kuva() {
        TellikmaDB db = TellikmaDB.getInstance(getContext());
        int n = db.getSaatmataArv();
        textSaatmata.setText(n + "");

        // Saadetakse
        kuvaProgress(SaatmataAndmeteSaatmine.saatminePooleli);
        // Hiding the button while sending keeps a second run from starting here or through event
        // 15.
        buttonSaada.setVisibility(SaatmataAndmeteSaatmine.saatminePooleli ? View.GONE : View.VISIBLE);
        // With a count of 0 the container is hidden; with 3 it is shown.
        view.setVisibility(n > 0 ? View.VISIBLE : View.GONE);
    }

    private void kuvaProgress(boolean kuva) {
        progress.setVisibility( kuva ? View.VISIBLE : View.GONE);
    }

    // Listener -----------------------------------------------------------------------------------------------

    @Override
    public void lõpetatud() {
        Util.toast( getContext(), getContext().getString(R.string.valmis) );
    }

    @Override
    public void viga(Exception e) {
        // The error is shown unless the device reports no internet and the error is an
        // UnknownHostException, so an offline host lookup failure stays silent while any other
        // exception, or that one while online, is toasted.
        if (Util.kasInternet(getContext()) || !(e instanceof UnknownHostException)) {
            Util.toast( getContext(), e.getMessage() );
        }
    }
}
