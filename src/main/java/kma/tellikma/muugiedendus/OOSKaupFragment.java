/*
 * Shows and edits one document row for one product on a screen titled with the oos string, and
 * also records a shelf photo for it. onCreate loads the document and product from the arguments
 * and finds the row, or builds a new one, so that both objects exist. Each listener writes
 * straight into that shared row, and salvesta stores it before the screen navigates back. The
 * camera button saves a photo to fotoFail, and onActivityResult stamps it and uploads it over FTP
 * when an upload server is set. Either way, the flow ends with a prompt to share the photo through
 * an intent, and returning from that share asks again.
 */
package kma.tellikma.muugiedendus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kma.tellikma.OmaKeyboardManager;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.Viga;
import kma.tellikma.common.BaseFragment;
import kma.tellikma.controls.KaubaPiltFragment;
import kma.tellikma.data.DokumendiRida;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.Kaup;
import kma.tellikma.data.TelliKmaServer;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.usecase.FailiHaldus;

/**
 * Its state lives in fields that the lifecycle methods, listeners and upload callbacks all share,
 * so dokument and dokumendiRida must be set in onCreate before any view code runs.
 */
public class OOSKaupFragment extends BaseFragment {
    /**
     * Argument keys, written by newInstance and read back in onCreate through containsKey.
     */
    private static final String PARAM_DOK = "dok";
    private static final String PARAM_KAUP = "kaup";

    TellikmaDB db;

    Dokument dokument;
    /**
     * The row being edited; every listener mutates it in place and salvesta persists the whole
     * object.
     */
    DokumendiRida dokumendiRida;
    Kaup kaup;

    TextView textNimetus;
    TextView textKaubakood;
    TextView textJoonkood;
    Button buttonSalvesta;
    EditText editKogusRiiulil;
    CheckBox checkOOS;
    TextView textOOSReason;
    EditText editKommentaar;

    EditText editVäljapanek;
    ImageButton buttonKaamera;

    OOSViimasedView viewViimasedOOS;

    /**
     * The current upload client, kept so that onStop or a newer upload can detach its listener.
     */
    TelliKmaServer saadaPiltServer;

    OmaKeyboardManager keyboardManager;

    /**
     * Request codes for startActivityForResult, told apart in onActivityResult.
     */
    public static final int FOTO = 1;
    public static final int JAGA = 2;

    /**
     * A null argument is simply not stored, so onCreate's containsKey checks treat it as absent
     * rather than as a value.
     */
    public static OOSKaupFragment newInstance(Long dokumentId, String kaaupKood) {
        OOSKaupFragment fragment = new OOSKaupFragment();
        Bundle args = new Bundle();
        if (dokumentId != null) {
            args.putLong(PARAM_DOK, dokumentId);
        }
        if (kaaupKood != null) {
            args.putString(PARAM_KAUP, kaaupKood);
        }
        fragment.setArguments(args);
        return fragment;
    }

    public OOSKaupFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = TellikmaDB.getInstance(getContext());
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(PARAM_DOK)) {
                dokument = db.getDokument(args.getLong(PARAM_DOK));
            }
            if (args.containsKey(PARAM_KAUP)) {
                kaup = db.getKaup(args.getString(PARAM_KAUP));
            }
            if (dokument != null && args.containsKey(PARAM_KAUP)) {
                // Only reached when the document was found and a product code was given; the code
                // from the arguments is used, so a row is found even without a local product.
                List<DokumendiRida> read = db.getDokumendiRead(dokument.ID, args.getString(PARAM_KAUP));
                if (read.size() > 0) {
                    dokumendiRida = read.get(0);
                }
            }

            // No stored row exists yet, so an unsaved one is built from the document id and the
            // product code and name; it reaches the database only through salvesta.
            if (dokumendiRida == null && dokument != null && kaup != null) {
                dokumendiRida = new DokumendiRida();
                dokumendiRida.dokID = dokument.ID;
                dokumendiRida.kaubakood = kaup.kood;
                dokumendiRida.kaubaNimetus = kaup.nimetus;
            }

            if (kaup == null && dokumendiRida != null) {
                kaup = new Kaup();
                kaup.kood = dokumendiRida.kaubakood;
                kaup.nimetus = dokumendiRida.kaubaNimetus;
            }

        }

        // Without a document or a row the screen has nothing to edit, so it navigates back;
        // onCreateView checks the same condition and returns no view.
        if (dokument == null || dokumendiRida == null) {
            tagasi();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (dokument == null || dokumendiRida == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.view_oos_kaup, container, false);
        findViews(view);

        keyboardManager = new OmaKeyboardManager(getContext());
        // Each editable number field is registered with the keyboard manager together with its own
        // container from the layout.
        keyboardManager.lisaLahter(editKogusRiiulil,(ViewGroup) view.findViewById(R.id.viewKogusRiiulilKeyboard));
        keyboardManager.lisaLahter(editVäljapanek,(ViewGroup) view.findViewById(R.id.viewVäljapanekKeyboard));

        // The row is shown before setEvents attaches the watchers, so this first fill triggers
        // none of them.
        kuvaDokumendiRida();
        setEvents();

        // Lists the latest entries for this client and product code.
        viewViimasedOOS.kuva(dokument.kliendikood, kaup.kood);

        setTitle(getString(R.string.oos));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // kaubapildi fragment lisatakse ainult siis, kui seda veel pole
        if (Seaded.kasutaja.kaubaPilt) {
            Fragment phFragment = getChildFragmentManager().findFragmentByTag("kaubapilt");
            if (phFragment == null) {
                getChildFragmentManager().beginTransaction().replace(R.id.kaubaPiltContainer,
                        KaubaPiltFragment.newInstance(kaup.kood), "kaubapilt").commit();
            }
        }
    }

    @Override
    public void onStop() {
        // Detaching the listener keeps an upload that finishes after stop from calling toasts and
        // dialogs on a stopped fragment.
        if (saadaPiltServer != null) {
            saadaPiltServer.setListener(null);
        }
        super.onStop();
    }

    private void findViews(View view) {
        textNimetus = view.findViewById(R.id.textNimetus);
        textKaubakood = view.findViewById(R.id.textKaubakood);
        textJoonkood = view.findViewById(R.id.textJoonkood);
        buttonSalvesta = view.findViewById(R.id.buttonSalvesta);
        editKogusRiiulil = view.findViewById(R.id.editKogusRiiulil);

        checkOOS = view.findViewById(R.id.checkOOS);
        textOOSReason = view.findViewById(R.id.textOOSReason);
        editKommentaar = view.findViewById(R.id.editKommentaar);

        editVäljapanek = view.findViewById(R.id.editVäljapanek);
        buttonKaamera = view.findViewById(R.id.buttonKaamera);
        viewViimasedOOS = view.findViewById(R.id.viewOosViimased);
    }

    private void setEvents() {
        // For a document that cannot be changed, no listener is attached at all; kuvaDokumendiRida
        // also disables the inputs and buttons.
        if (!dokument.kasVõibMuuta()) {
            return;
        }
        // A confirmed single tap on the barcode text opens the barcode picture; the touch listener
        // returns false, so the view still handles the touch itself.
        GestureDetectorCompat detektorCompat = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener());
        detektorCompat.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                getScreenNavigator().navigateJoonkoodiPilt(kaup.joonkood);
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });
        textJoonkood.setOnTouchListener((view, motionEvent) -> {
            detektorCompat.onTouchEvent(motionEvent);
            return false;
        });

        // Navigates back only when salvesta reports true.
        buttonSalvesta.setOnClickListener(view -> {
            if (salvesta())
                tagasi();
        });

        editKogusRiiulil.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The focus check stores only typed edits; kuvaDokumendiRida calls setText again
                // after the checkbox or the reason dialog, and those fills are ignored.
                if (editKogusRiiulil.isFocused()) {
                    // A comma is accepted as the decimal mark, so "2,5" is stored as 2.5; empty or
                    // unparseable text is stored as 0.
                    String kogusTekst = editKogusRiiulil.getText().toString().trim().replace(',', '.');
                    try {
                        dokumendiRida.kogusRiiulil = Double.parseDouble(kogusTekst);
                    } catch (Exception ex) {
                        dokumendiRida.kogusRiiulil = 0;
                    }
                }
            }
        });

        checkOOS.setOnClickListener(view -> {
            // Checking marks the product as off sale, opens the reason picker and zeroes the shelf
            // quantity; unchecking clears the reason. The redisplay then disables the quantity
            // field while the box is checked.
            dokumendiRida.puudubMüügilt = checkOOS.isChecked();
            if (dokumendiRida.puudubMüügilt) {
                kuvaOOSReasonValik();
                dokumendiRida.kogusRiiulil = 0;
            } else {
                dokumendiRida.OOSReason = "";
            }
            kuvaDokumendiRida();
        });

        editKommentaar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editKommentaar.isFocused()) {
                    // The comment is stored trimmed; it is later written onto the photo in
                    // onActivityResult.
                    dokumendiRida.väljapanekuKommentaar = editKommentaar.getText().toString().trim();
                }
            }
        });

        editVäljapanek.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editVäljapanek.isFocused()) {
                    // The comma is replaced here too, but the value is parsed as an integer, so
                    // "3,5" becomes "3.5", fails to parse and is stored as 0.
                    String väljapanekTekst = editVäljapanek.getText().toString().trim().replace(',', '.');
                    try {
                        dokumendiRida.väljapanek = Integer.parseInt(väljapanekTekst);
                    } catch (Exception ex) {
                        dokumendiRida.väljapanek = 0;
                    }
                }
            }
        });

        buttonKaamera.setOnClickListener((v) -> {
            // Disabling the button for 500 ms keeps a double tap from launching the camera twice.
            buttonKaamera.setEnabled(false);
            buttonKaamera.postDelayed(() -> {
                buttonKaamera.setEnabled(true);
            }, 500);

            try {
                if (!Util.kaameraÕigus(getActivity())) {
                    return;
                }
                try {
                    // The file is kept in fotoFail because onActivityResult and the share prompt
                    // both work on it later.
                    fotoFail = FailiHaldus.getLayoutPhotoFile(dokument.kliendinimi);
                    startActivityForResult(Util.getKaameraIntent(getContext(), fotoFail), FOTO);
                } catch (Exception ex) {
                    Viga.Näita(getContext(), ex);
                }
            } catch (Exception ex) {
            }
        });
    }

    private void kuvaDokumendiRida() {
        textNimetus.setText(kaup.getNimetusEkraanile());
        textKaubakood.setText(kaup.kood);
        Util.jooniAlla(textJoonkood, kaup.joonkood);
        textJoonkood.setTextColor(getResources().getColor(R.color.link_color));

        buttonSalvesta.setEnabled(dokument.kasVõibMuuta());

        // A zero quantity is shown as an empty field, so a blank field and 0 mean the same.
        editKogusRiiulil.setText(dokumendiRida.kogusRiiulil != 0 ? Seaded.kogusFormat.format(dokumendiRida.kogusRiiulil) : "");
        editKogusRiiulil.setEnabled(dokument.kasVõibMuuta() && !dokumendiRida.puudubMüügilt);

        checkOOS.setChecked(dokumendiRida.puudubMüügilt);
        checkOOS.setEnabled(dokument.kasVõibMuuta());
        textOOSReason.setText(dokumendiRida.OOSReason);
        editKommentaar.setText(dokumendiRida.väljapanekuKommentaar);
        editKommentaar.setEnabled(dokument.kasVõibMuuta());

        editVäljapanek.setText(dokumendiRida.väljapanek != 0 ? dokumendiRida.väljapanek + "" : "");
        editVäljapanek.setEnabled(dokument.kasVõibMuuta());

        buttonKaamera.setEnabled(dokument.kasVõibMuuta());
        // The camera button is hidden when the user's telemaGalerii setting is on.
        buttonKaamera.setVisibility(Seaded.kasutaja.telemaGalerii ? View.GONE : View.VISIBLE);
    }

    private void kuvaOOSReasonValik() {
        // Reasons come from the user's settings under "OOSReason"; with an empty list no dialog is
        // shown and the row keeps its current reason.
        ArrayList<String> list = Seaded.kasutaja.getSeadistused("OOSReason");
        if (list.size() == 0) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setItems(list.toArray(new String[list.size()]), (dialogInterface, i) -> {
            // The picked reason is stored and the views are refreshed, because the dialog answers
            // after the checkbox handler has already redisplayed the row.
            dokumendiRida.OOSReason = list.get(i);
            kuvaDokumendiRida();
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns false only for a document that cannot be changed, which keeps the screen open;
     * otherwise it returns true after trying the save, and any exception is shown through
     * Viga.Näita.
     */
    private boolean salvesta() {
        if (!dokument.kasVõibMuuta()) {
            return false;
        }
        try {
            db.salvestaDokumendiRida(dokumendiRida);
        } catch (Exception e) {
            Viga.Näita(getContext(), e);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case FOTO:
                // A photo is processed only when the camera returned RESULT_OK and
                // Seaded.kasTelema is set. Client, product and comment are written onto the file,
                // the file is scanned for media, and then it is uploaded.
                if (resultCode == Activity.RESULT_OK && Seaded.kasTelema) {
                    try {
                        Util.kirjutaAndmedFotole(fotoFail, db.getKlient(dokument.kliendikood), kaup, dokumendiRida.väljapanekuKommentaar);
                        FailiHaldus.scanMedia(fotoFail, getContext());
                        saadaPiltServerisse(fotoFail);
                    } catch (IOException ex) {
                        Viga.Näita(getContext(), ex);
                    }
                }
                break;
            case JAGA:
                // The share result code is ignored; the prompt simply appears again so the photo
                // can be sent once more.
                if (Seaded.kasTelema) {
                    küsiUuestiSaatmiseKinnitust();
                }
                break;
        }
    }

    private void saadaPiltServerisse(File failinimi) {
        // With no upload server configured, the flow goes straight to the share prompt.
        if (Seaded.kasutaja.getPildiUploadServer().length() > 0) {
            saadaPiltAsync(failinimi);
        } else {
            küsiUuestiSaatmiseKinnitust();
        }
    }

    private void saadaPiltAsync(File failinimi) {
        // The previous client's listener is cleared, so an older upload cannot trigger a second
        // prompt.
        if (saadaPiltServer != null) {
            saadaPiltServer.setListener(null);
        }
        saadaPiltServer = getUusTelliKmaServer(true);
        saadaPiltServer.setListener(new TelliKmaServer.VeebiserverListener() {
            @Override
            public void onResult(Object result) {
                Util.toast(getContext(), getString(R.string.saadetud));
                küsiUuestiSaatmiseKinnitust();
            }

            @Override
            public void onError(Exception ex) {
                Viga.Näita(getContext(), ex, () -> {
                    küsiUuestiSaatmiseKinnitust();
                });
            }
        });

        String pildiUploadServer = Seaded.kasutaja.getPildiUploadServer();
        if (pildiUploadServer.length() > 0) {
            näitaOotamiseAkent();
            // The target URI is the server string with the user name appended directly, with no
            // separator added; the waiting window is shown before the transfer starts.
            saadaPiltServer.saadaFtpFail(getContext(), Uri.parse(pildiUploadServer + Seaded.kasutaja.kasutajanimi), failinimi);
        }
    }

    private void küsiUuestiSaatmiseKinnitust() {
        küsiKinnitust(R.string.teade_fotoSaatmine, () -> {
            // The share intent is built only if the photo file still exists. It uses an image
            // type, the file name as subject and the user's photo addresses as recipients, and it
            // is started with JAGA so that returning loops back here.
            if (fotoFail.exists()) {
                Intent intent = Util.getFailiJagamisIntent(getContext(), fotoFail);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_SUBJECT, fotoFail.getName());
                intent.putExtra(Intent.EXTRA_EMAIL, Seaded.kasutaja.getFotoEmailid());
                startActivityForResult(intent, JAGA);
            }
        });
    }

    private void tagasi() {
        // Used both when there is nothing to show and after a successful save.
        getScreenNavigator().navigateBack();
    }
}
