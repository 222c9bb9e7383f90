/*
 * Shows a dialog asking for the barcode of a case (kohver) for one delivery note. The note is
 * reloaded by ID in onCreate, and the dialog listens on EventBus only between onStart and onStop.
 * A scan event of kind 12 carries the code, which is checked through LogistikaController against
 * the note's case requirement. An accepted code is stored on the note, which is posted in a
 * MessageEvent of kind 1, and the dialog closes; a rejected code shows a message and leaves the
 * dialog open.
 */
package kma.tellikma.logistika;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import kma.tellikma.R;
import kma.tellikma.Util;
import kma.tellikma.common.MessageEvent;
import kma.tellikma.data.Saateleht;
import kma.tellikma.data.TellikmaDB;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class KohvrikoodFragment extends DialogFragment {

    public static final String TAG = "kohvrikood_fragment";
    public static final String PARAM_DOK = "dok";
    Saateleht saateleht;
    TextView textPealkiri;
    Button buttonKatkesta;
    TellikmaDB db;
    LogistikaController logistikaController;

    public KohvrikoodFragment() { }

    /**
     * Only the ID goes into the arguments; the note itself is read again from the database in
     * onCreate.
     */
    public static KohvrikoodFragment newInstance(Saateleht saateleht) {
        KohvrikoodFragment fragment = new KohvrikoodFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_DOK, saateleht.dokID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = TellikmaDB.getInstance(getActivity());

        Bundle args = getArguments();
        if (args != null && args.containsKey(PARAM_DOK)) {
            String dokID = args.getString(PARAM_DOK);
            saateleht = db.getSaateleht(dokID);
        }
        logistikaController = new LogistikaController(getContext());
        // A missing note closes the dialog right away; onStart skips its work when saateleht is
        // missing.
        if (saateleht == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.view_kohvrikood, container);
        textPealkiri = rootView.findViewById(R.id.textPealkiri);
        buttonKatkesta = rootView.findViewById(R.id.buttonKatkesta);
        buttonKatkesta.setOnClickListener(v -> dismiss());
        return rootView;
    }

    @Override
    public  void onStart() {
        super.onStart();
        if (saateleht == null) {
            return;
        }
        // Registration here is paired with unregister in onStop, so scans are received only while
        // the dialog is visible.
        EventBus.getDefault().register(this);
        // Titles exist only for requirement values 1 and 2; any other value keeps the layout's own
        // text.
        if (saateleht.getAndmedKohverKohustuslik() == 1) {
            textPealkiri.setText("Kohvri kasutamine kohustuslik.\nSkänni kohvri joonkood.");
        } else if (saateleht.getAndmedKohverKohustuslik() == 2) {
            textPealkiri.setText("Eraldiseisva kohvri kasutamine kohustuslik.\nSkänni kohvri joonkood.");
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * MAIN delivery runs the handler on the UI thread, so skänn can show messages and dismiss the
     * dialog directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Other event kinds are ignored; kind 12 is expected to carry the scanned code as a
        // String.
        if (event.liik == 12) {
            skänn((String)event.data);
        }
    }

    private void skänn(String valitudKohver) {
        // Any positive requirement needs the code to match a goods barcode; value 2 also rejects a
        // code already set as another note's case code, and each failure returns before anything
        // is stored.
        if (saateleht.getAndmedKohverKohustuslik() > 0) {
            if (!logistikaController.kasKohvrikoodEksisteerib(valitudKohver)) {
                Util.Teade(getContext(), "Kohvri joonkoodi ei tuvastatud.");
                return;
            }
        }
        if(saateleht.getAndmedKohverKohustuslik() == 2) {
            if (logistikaController.kasKohvrikoodKasutusel(valitudKohver)) {
                Util.Teade(getContext(), "Klient nõuab eraldiseisva kohvri kasutamist! Vajadusel ühendu keskusega.");
                return;
            }
        }
        // The code is set only on the in-memory note that is posted; this dialog does not write it
        // to the database.
        saateleht.valitudKohver = valitudKohver;
        EventBus.getDefault().post(new MessageEvent(1, saateleht));
        dismiss();
    }
}
