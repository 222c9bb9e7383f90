/*
 * Edits a client's contact details (first name, surname, phone, email) as a client-card document
 * of kind 8 and sends it to the server. The client and document come from the arguments: a
 * document ID loads that document and its client; otherwise a client code loads the client and its
 * first kind-8 document not in state 2. If no client is found, the fragment navigates back and
 * creates no view. Pressing send saves locally through salvesta and, when that succeeds, uploads
 * through saadaAsync, going back once the server confirms.
 */
package kma.tellikma.kliendid.mmt;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import kma.tellikma.R;
import kma.tellikma.Viga;
import kma.tellikma.common.BaseFragment;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.Klient;
import kma.tellikma.data.TelliKmaServer;
import kma.tellikma.data.TellikmaDB;

public class KliendikaartEditFragment extends BaseFragment {
    /**
     * Argument keys; when both are given, the document ID takes precedence over the client code.
     */
    private static final String PARAM_KLIENT = "klient";
    private static final String PARAM_DOK = "dok";

    private Klient klient = null;
    private Dokument dok = null;

    EditText editEestnimi;
    EditText editPerekonnanimi;
    EditText editTelefon;
    EditText editEmail;
    Button buttonSaada;
    TextView textKliendiNimi;

    TelliKmaServer saadaServer;
    TellikmaDB db = null;

    public KliendikaartEditFragment() {
    }

    /**
     * Either argument may be null, and only non-null ones go into the bundle.
     */
    public static Fragment newInstance(Long dokID, String klientKood) {
        KliendikaartEditFragment fragment = new KliendikaartEditFragment();
        Bundle args = new Bundle();
        if (dokID != null)
            args.putLong(PARAM_DOK, dokID);
        if (klientKood != null)
            args.putString(PARAM_KLIENT, klientKood);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = TellikmaDB.getInstance(getContext());

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Lookup errors are swallowed; if the client was not loaded by then, the klient check
            // below navigates back.
            try {
                if (bundle.containsKey(PARAM_DOK)) {
                    dok = db.getDokument(bundle.getLong(PARAM_DOK));
                    if (dok != null)
                        klient = db.getKlient(dok.kliendikood);
                } else if (bundle.containsKey(PARAM_KLIENT)) {
                    klient = db.getKlient(bundle.getString(PARAM_KLIENT));
                    if (klient != null) {
                        // esimene kliendikaardi dokument, mis pole olekus 2
                        for (Dokument d : db.getTellimused(klient.kood)) {
                            if (d.liik == 8 && d.olek != 2) {
                                dok = d;
                                break;
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }

        // Without a client there is nothing to edit, so go back.
        if (klient == null)
            tagasi();
        else
            setTitle(getString(R.string.kliendikaart));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Matches onCreate's back navigation: no view is built for a missing client.
        if (klient == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.kliendikaartedit, container, false);
        textKliendiNimi = view.findViewById(R.id.textViewKliendiNimi);
        editEestnimi = view.findViewById(R.id.editEestnimi);
        editPerekonnanimi = view.findViewById(R.id.editPerekonnanimi);
        editTelefon = view.findViewById(R.id.editTelefon);
        editEmail = view.findViewById(R.id.editEmail);

        buttonSaada = view.findViewById(R.id.buttonSaada);
        // Uploads only after a successful local save; if nothing changed and no document exists,
        // salvesta returns true without saving and saadaAsync does nothing because dok is still
        // null.
        buttonSaada.setOnClickListener(view1 -> {
            if (salvesta())
                saadaAsync();
        });

        // The phone is cleaned when the field loses focus and on the Done action, so the user sees
        // the form that will be saved.
        editTelefon.setOnFocusChangeListener((view2, b) -> {
            if (!b) {
                EditText editText = (EditText) view2;
                editText.setText(parandaTelefoniNr(editText.getText().toString()));
            }
        });
        editTelefon.setOnEditorActionListener((view2, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                EditText editText = (EditText) view2;
                editText.setText(parandaTelefoniNr(editText.getText().toString()));
                return true;
            }
            return false;
        });


        kuvaKlient();

        return view;
    }

    @Override
    public void onStop() {
        if (saadaServer != null)
            saadaServer.setListener(null);
        super.onStop();
    }

    protected void saadaAsync() {
        // Nothing is sent unless a document exists with a non-zero ID; any earlier request's
        // listener is detached so only the newest result navigates back.
        if (dok != null && dok.ID != 0) {
            if (saadaServer != null)
                saadaServer.setListener(null);
            saadaServer = getUusTelliKmaServer(true);
            saadaServer.setListener(new TelliKmaServer.VeebiserverListener() {
                @Override
                public void onResult(Object result) {
                    tagasi();
                }

                @Override
                public void onError(Exception e) {
                    Viga.Näita(getContext(), e);
                }
            });
            näitaOotamiseAkent();
            saadaServer.saadaTelemaKliendikaardiDokument(dok);
        }
    }

    /**
     * Keeps digits, '+' (43) and space (32), drops everything else, then trims outer spaces, e.g.
     * "(+372) 555-1234 " → "+372 5551234".
     */
    protected String parandaTelefoniNr(String telefon) {
        String tulemus = "";
        for (int i = 0; i < telefon.length(); i++) {
            char c = telefon.charAt(i);
            if (Character.isDigit(c) || c == 43 || c == 32)
                tulemus += c; //+ja tühik jäävad
        }
        return tulemus.trim();
    }

    private void kuvaKlient() {
        textKliendiNimi.setText(klient.nimi);
        if (dok != null) {
            editEestnimi.setText(dok.kontaktEesnimi);
            editPerekonnanimi.setText(dok.kontaktPerekonnanimi);
            editTelefon.setText(dok.kontaktTelefon);
            editEmail.setText(dok.kontaktEmail);

            // States 2 and 3 make the card read-only, including the send button.
            if (dok.olek == 2 || dok.olek == 3) {
                editEestnimi.setEnabled(false);
                editPerekonnanimi.setEnabled(false);
                editTelefon.setEnabled(false);
                editEmail.setEnabled(false);
                buttonSaada.setEnabled(false);
            }
        } else {
            editEestnimi.setText(klient.kontaktEesnimi);
            editPerekonnanimi.setText(klient.kontaktPerekonnanimi);
            editTelefon.setText(klient.telefon);
            editEmail.setText(klient.email);
        }
    }

    protected boolean salvesta() {
        String eestnimi = editEestnimi.getText().toString();
        String perekonnanimi = editPerekonnanimi.getText().toString();
        // The phone is normalised before comparing and saving, so formatting-only edits do not
        // count as changes.
        String telefon = parandaTelefoniNr(editTelefon.getText().toString());
        String email = editEmail.getText().toString();

        //Vaadata kas kõik sama jäi või kirjutada üle
        if (dok == null && eestnimi.compareTo(klient.kontaktEesnimi) == 0 &&
                perekonnanimi.compareTo(klient.kontaktPerekonnanimi) == 0 &&
                telefon.compareTo(klient.telefon) == 0 && email.compareTo(klient.email) == 0) {
            return true; //Ei ole midagi muutnud
        }

        // A new document is created only when some field differs from the client data; it starts
        // as kind 8, state 0, with the client's code, name and gln. An existing document is always
        // overwritten.
        if (dok == null) {
            dok = new Dokument();
            dok.liik = 8;
            dok.olek = 0;
            dok.kliendikood = klient.kood;
            dok.kliendinimi = klient.nimi;
            dok.kliendigln = klient.gln;
        }
        dok.kontaktEesnimi = eestnimi;
        dok.kontaktPerekonnanimi = perekonnanimi;
        dok.kontaktTelefon = telefon;
        dok.kontaktEmail = email;
        try {
            // On failure the error is shown and false stops the upload, though dok already holds
            // the new values in memory.
            db.salvestaDokument(dok);
            return true;
        } catch (Exception e) {
            Viga.Näita(getContext(), e);
            return false;
        }
    }

    void tagasi() {
        getScreenNavigator().navigateBack();
    }


}
