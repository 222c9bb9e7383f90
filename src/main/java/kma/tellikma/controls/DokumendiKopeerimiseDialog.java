/*
 * A dialog for copying a document to a client. The user picks a client from a searchable list and
 * chooses to copy quantities or quantities with prices, and the result goes to a
 * DokumendiKopeerimiseListener. Each search change starts a new asynchronous database query, and
 * the listener of the previous query is detached so that its results are dropped. On OK, the
 * chosen client's data may first be imported from the server, and the dialog closes once that
 * import succeeds or fails. All async listeners are detached in onStop.
 */
package kma.tellikma.controls;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.common.BaseDialogFragment;
import kma.tellikma.data.Crm;
import kma.tellikma.data.Klient;
import kma.tellikma.data.TelliKmaServer;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.data.TellikmaDBAsync;

public class DokumendiKopeerimiseDialog extends BaseDialogFragment {

    public static final String TAG = "dokumendi_kopeerimis_dialog";

    KliendiValik kliendiValik;

    RadioButton radioKogused;
    RadioButton radioKogusedHinnad;

    Button buttonKatkesta;
    Button buttonOK;

    TellikmaDBAsync kliendiDB;
    TelliKmaServer klientServer;

    int dokLiik;
    String kliendikood;

    /**
     * The values are stored both in fields and in the arguments Bundle, so that onCreate can
     * restore them when the system recreates the fragment.
     */
    public static DokumendiKopeerimiseDialog newInstance(String kliendikood, int dokLiik) {
        DokumendiKopeerimiseDialog dcf = new DokumendiKopeerimiseDialog();

        dcf.kliendikood = kliendikood;
        dcf.dokLiik = dokLiik;

        Bundle args = new Bundle();
        args.putString("kliendikood", kliendikood);
        args.putInt("dokLiik", dokLiik);
        dcf.setArguments(args);

        return dcf;
    }

    public DokumendiKopeerimiseDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            kliendikood = args.getString("kliendikood");
            dokLiik = args.getInt("dokLiik");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_dokumendi_kopeerimine, container);

        kliendiValik = (KliendiValik) v.findViewById(R.id.viewKliendiValik);
        radioKogused = (RadioButton) v.findViewById(R.id.radioKogused);
        radioKogusedHinnad = (RadioButton) v.findViewById(R.id.radioKogusedHinnad);
        buttonKatkesta = (Button) v.findViewById(R.id.buttonKatkesta);
        buttonOK = (Button) v.findViewById(R.id.buttonOK);

        kliendiValik.setListener(new KliendiValik.KliendiValikListener() {
            @Override
            public void valikMuutus() {
                sisestusMuutus();
            }

            @Override
            public void ostingMuutus(String otsing) {
                kuvaKliendidAsync(otsing);
            }
        });

        // Both radio buttons re-evaluate whether OK can be pressed.
        radioKogused.setOnCheckedChangeListener((buttonView, isChecked) -> sisestusMuutus());

        radioKogusedHinnad.setOnCheckedChangeListener((buttonView, isChecked) -> sisestusMuutus());

        buttonOK.setOnClickListener(view -> {
            Klient valitudKlient = kliendiValik.getValitudKlient();

            // Whether the server import is needed is decided only when OK is pressed, for the
            // client chosen at that moment.
            if (kasKliendiAndmeteLaadimine(valitudKlient)) {
                getKlientAsync(valitudKlient);
            } else {
                klientValitud(valitudKlient);
            }
        });

        buttonKatkesta.setOnClickListener(view -> getDialog().dismiss());

        // Pre-selects the given client and document kind before the first search runs with the
        // picker's current search text.
        kliendiValik.set(kliendikood, dokLiik);
        kuvaKliendidAsync(kliendiValik.getOtsing());

        return v;
    }

    /**
     * True only when kasTelema is set, syncMode is 1, a visit is not required and no visit for
     * today has been imported for this client; otherwise the copy goes ahead without contacting
     * the server.
     */
    private boolean kasKliendiAndmeteLaadimine(Klient klient) {
        if (!Seaded.kasTelema) {
            return false;
        }

        return Seaded.kasutaja.syncMode == 1 && !Seaded.kasutaja.visiitKohustuslik
                && !TellikmaDB.getInstance(getContext()).kasImporditudTänaseksVisiit(klient.kood);
    }

    private void getKlientAsync(Klient valitudKlient) {
        if (klientServer != null) {
            // Detaches any earlier request so that its callback cannot also close the dialog.
            klientServer.setListener(null);
        }
        klientServer = getUusTelliKmaServer(true);
        klientServer.setListener(new TelliKmaServer.VeebiserverListener() {
            @Override
            public void onResult(Object result) {
                klientValitud(valitudKlient);
            }

            @Override
            public void onError(Exception ex) {
                // An import failure still finishes the selection, so the copy goes ahead with
                // whatever local data there is.
                klientValitud(valitudKlient);
            }
        });

        näitaOotamiseAkent();
        klientServer.importKliendiAndmed(valitudKlient.kood);
    }

    /**
     * Does nothing, and leaves the dialog open, when no client is selected or no listener is set.
     */
    private void klientValitud(final Klient klient) {
        if (klient != null && listener != null) {

            Crm visiit = kliendiValik.getKliendiVisiit(klient);

            listener.valitud(klient, radioKogusedHinnad.isChecked(),
                    (visiit != null) && (Seaded.kasutaja.visiitKohustuslik || !Seaded.kasTelema) ? visiit.ID : 0);
            getDialog().dismiss();
        }
    }

    @Override
    public void onStop() {
        // Detaching both listeners keeps late async results from touching views or dismissing a
        // dialog that has stopped.
        if (kliendiDB != null) {
            kliendiDB.setListener(null);
        }
        if (klientServer != null) {
            klientServer.setListener(null);
        }

        super.onStop();
    }

    private void kuvaKliendidAsync(String otsing) {
        // Drops the previous query's callbacks, so a slower earlier search cannot overwrite newer
        // results.
        if (kliendiDB != null) {
            kliendiDB.setListener(null);
        }
        kliendiDB = getUusTellikmaDB();
        kliendiDB.setListener(new TellikmaDBAsync.TellikmaDBListener() {
            @Override
            public void onResult(Object result) {
                Util.lõpetaOotamine(kliendiValik.listKliendid);
                kliendiValik.kuvaKliendid((ArrayList) result);
            }

            @Override
            public void onError(Exception ex) {
                Util.lõpetaOotamine(kliendiValik.listKliendid);
            }
        });

        // The list's waiting state is ended on both success and error.
        Util.alustaOotamist(kliendiValik.listKliendid);
        kliendiDB.getKliendid(otsing, false, false, 0,false, null, true);
    }

    DokumendiKopeerimiseListener listener;

    public interface DokumendiKopeerimiseListener {
        void valitud(Klient klient, boolean hinnadaKa, long visiidiID);
    }

    public void setListener(DokumendiKopeerimiseListener listener) {
        this.listener = listener;
    }

    /**
     * OK is enabled only when a client is selected and one of the two copy modes is checked; any
     * exception is swallowed, which leaves the button as it was.
     */
    private void sisestusMuutus() {
        try {
            buttonOK.setEnabled(kliendiValik.getValitudKlient() != null &&
                    (radioKogused.isChecked() || radioKogusedHinnad.isChecked()));
        } catch (Exception ex) {}
    }
}
