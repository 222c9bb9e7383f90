/*
 * Shows and edits one price-survey row of a document for a single product: a displayed price, a
 * discount price, a comment and an optional photo. onCreate resolves the document, product and row
 * from the arguments built by newInstance, creating the row or product in memory when one is
 * absent, and navigates back when the document or row cannot be resolved. onCreateView fills the
 * fields from the row, and text watchers write each user edit straight into the shared
 * dokumendiRida, which salvesta then stores. When Seaded.kasTelema is set, a camera result stamps
 * the photo, registers it with the media store, uploads it by FTP if a server is configured, and
 * then offers to share it; returning from sharing offers again.
 */
package kma.tellikma.muugiedendus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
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

public class HinnaKaupFragment extends BaseFragment
{
    private static final String PARAM_DOK = "dok";
    private static final String PARAM_KAUP = "kaup";
    /**
     * Request codes that onActivityResult uses to tell a camera result (FOTO) from a return from
     * sharing (JAGA).
     */
    public static final int FOTO = 1;
    public static final int JAGA = 2;

    TextView textNimetus;
    TextView textKaubakood;
    TextView textJoonkood;

    Button buttonSalvesta;

    EditText editMüügihind;
    EditText editAllahindlusHind;
    EditText editKommentaar;

    HinnauuringuViimasedView viewViimasedHinnad;
    ImageButton buttonKaamera;

    TellikmaDB db;
    Dokument dokument;
    DokumendiRida dokumendiRida;
    Kaup kaup;

    OmaKeyboardManager keyboardManager;
    TelliKmaServer saadaPiltServer;

    /**
     * Null arguments are left out of the bundle, so getExtras treats them as absent instead of
     * reading a default id or code.
     */
    public static HinnaKaupFragment newInstance(Long dokID, String kaupkood)
    {
        HinnaKaupFragment fragment = new HinnaKaupFragment();

        Bundle args = new Bundle();
        if(dokID != null)
            args.putLong(PARAM_DOK, dokID);
        if(kaupkood != null)
            args.putString(PARAM_KAUP, kaupkood);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        db = TellikmaDB.getInstance(getActivity());
        getExtras(getArguments());

        // When nothing could be resolved the fragment only asks to go back, and onCreateView
        // checks the same condition and returns null, so no views are built.
        if(dokument == null || dokumendiRida == null)
            tagasi();
    }

    /**
     * Order matters: the document is loaded before its rows are searched, and the row is built
     * from the product before the product is rebuilt from the row. Example: a code that has a
     * saved row but no product entry leaves kaup null at first, the row is found, and kaup is then
     * made from the row's code and name. With neither a row nor a product, both stay null.
     */
    private void getExtras(Bundle extras)
    {
        if(extras == null)
            return;

        if(extras.containsKey(PARAM_DOK))
            dokument = db.getDokument(extras.getLong(PARAM_DOK));
        if(extras.containsKey(PARAM_KAUP))
            kaup = db.getKaup(extras.getString(PARAM_KAUP));

        if(dokument != null && extras.containsKey(PARAM_KAUP))
        {
            // Rows are looked up by the product code argument, so a product that is missing from
            // the product table can still be found. Only the first matching row is used.
            List<DokumendiRida> read = db.getDokumendiRead(dokument.ID, extras.getString(PARAM_KAUP));
            if(read.size() > 0)
                dokumendiRida = read.get(0);
        }

        // A row created here has no database id yet and is only written when salvesta runs.
        if(dokumendiRida == null && dokument != null && kaup != null)
        {
            dokumendiRida = new DokumendiRida();
            dokumendiRida.dokID = dokument.ID;
            dokumendiRida.kaubakood = kaup.kood;
            dokumendiRida.kaubaNimetus = kaup.nimetus;
        }

        if(kaup == null && dokumendiRida != null)
        {
            kaup = new Kaup();
            kaup.kood = dokumendiRida.kaubakood;
            kaup.nimetus = dokumendiRida.kaubaNimetus;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        // Same check as in onCreate; returning early keeps the code below from using a missing
        // document or row.
        if(dokument == null || dokumendiRida == null)
            return null;

        View rootView = inflater.inflate(R.layout.view_hinnauuring_kaup, container, false);

        findViews(rootView);
        keyboardManager = new OmaKeyboardManager(getContext());
        // Both price fields share one keyboard container.
        keyboardManager.lisaLahter(editMüügihind, (ViewGroup)rootView.findViewById(R.id.viewHindKeyboard));
        keyboardManager.lisaLahter(editAllahindlusHind, (ViewGroup)rootView.findViewById(R.id.viewHindKeyboard));
        // The fields are filled before setEvents attaches the watchers, and the watchers also
        // react only while a field has focus, so this initial setText never writes back into the
        // row.
        kuvaDokumendiRida();
        setEvents();

        viewViimasedHinnad.kuva(dokument.kliendikood, kaup.kood);
        setTitle(getString(R.string.hinnauuring));

        return rootView;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The product image child fragment is added only when the user setting allows it, and the
        // tag lookup keeps it from being added again on every start.
        if(Seaded.kasutaja.kaubaPilt)
        {
            if(getChildFragmentManager().findFragmentByTag("kaubapilt") == null)
            {
                getChildFragmentManager().beginTransaction().replace(R.id.kaubaPiltContainer,
                    KaubaPiltFragment.newInstance(kaup.kood), "kaubapilt").commit();
            }
        }
    }

    @Override
    public void onStop()
    {
        // Detaching the listener keeps a late upload result from showing a toast or dialog on a
        // stopped fragment; the upload itself is not cancelled here.
        if(saadaPiltServer != null)
            saadaPiltServer.setListener(null);

        super.onStop();
    }

    private void findViews(View rootView)
    {
        textNimetus = (TextView) rootView.findViewById(R.id.textNimetus);
        textKaubakood = (TextView) rootView.findViewById(R.id.textKaubakood);
        textJoonkood = (TextView) rootView.findViewById(R.id.textJoonkood);
        buttonSalvesta = (Button) rootView.findViewById(R.id.buttonSalvesta);
        editMüügihind = (EditText) rootView.findViewById(R.id.editMüügihind);
        editAllahindlusHind = (EditText) rootView.findViewById(R.id.editAllahindlusHind);
        editKommentaar = (EditText) rootView.findViewById(R.id.editKommentaar);
        buttonKaamera = (ImageButton) rootView.findViewById(R.id.buttonKaamera);

        viewViimasedHinnad = (HinnauuringuViimasedView) rootView.findViewById(R.id.viewHinnauuringViimased);
    }

    private void setEvents()
    {
        // A read-only document gets no listeners at all, matching the disabled controls set in
        // kuvaDokumendiRida.
        if(!dokument.kasVõibMuuta())
            return;

        buttonSalvesta.setOnClickListener(v ->
        {
            // Goes back only when salvesta returns true.
            if(salvesta())
                tagasi();
        });

        editMüügihind.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // The focus check means only user typing updates the row, not text set from code.
                if(editMüügihind.isFocused())
                {
                    // The comma is turned into a dot so input such as "1,25" parses as 1.25.
                    String hind = editMüügihind.getText().toString().trim().replace(',', '.');
                    try
                    {
                        dokumendiRida.väljapandudHind = Double.parseDouble(hind);
                    }
                    catch(Exception ex)
                    {
                        // Empty or unparsable text stores 0, which kuvaDokumendiRida shows as an
                        // empty field.
                        dokumendiRida.väljapandudHind = 0;
                    }
                }
            }
        });

        editAllahindlusHind.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if(editAllahindlusHind.isFocused())
                {
                    String hind = editAllahindlusHind.getText().toString().trim().replace(',', '.');
                    try
                    {
                        dokumendiRida.hind = Double.parseDouble(hind);
                    }
                    catch(Exception ex)
                    {
                        // The discount price is nullable, so empty or unparsable input clears it
                        // to null rather than 0.
                        dokumendiRida.hind = null;
                    }
                }
            }
        });

        editKommentaar.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if(editKommentaar.isFocused())
                dokumendiRida.väljapanekuKommentaar = editKommentaar.getText().toString().trim();
            }
        });

        buttonKaamera.setOnClickListener(v ->
        {
            try
            {
                // If Util.kaameraÕigus reports no permission, the click does nothing further.
                if(!Util.kaameraÕigus(getActivity()))
                    return;

                try
                {
                    // The photo file is kept in fotoFail so onActivityResult and the share dialog
                    // work on the same file after the camera returns.
                    fotoFail = FailiHaldus.getLayoutPhotoFile(dokument.kliendinimi);
                    startActivityForResult(Util.getKaameraIntent(getContext(), fotoFail), FOTO);
                }
                catch(Exception ex)
                {
                    Viga.Näita(getContext(), ex);
                }
            }
            catch(Exception ignored)
            {
            }
        });
    }

    private void kuvaDokumendiRida()
    {
        textNimetus.setText(kaup.getNimetusEkraanile());

        textKaubakood.setText(kaup.kood);
        textJoonkood.setText(kaup.joonkood);

        buttonSalvesta.setEnabled(dokument.kasVõibMuuta());

        // A price of 0 is shown as empty text, the inverse of the watcher storing 0 for empty
        // input.
        editMüügihind.setText(dokumendiRida.väljapandudHind != 0 ? Seaded.kogusFormat.format(dokumendiRida.väljapandudHind) : "");
        editMüügihind.setEnabled(dokument.kasVõibMuuta());

        // The discount is shown by plain string concatenation of the Double rather than
        // kogusFormat, so 1.5 appears as "1.5".
        editAllahindlusHind.setText(dokumendiRida.hind != null ? "" + dokumendiRida.hind : "");
        editAllahindlusHind.setEnabled(dokument.kasVõibMuuta());

        editKommentaar.setText(dokumendiRida.väljapanekuKommentaar);
        editKommentaar.setEnabled(dokument.kasVõibMuuta());

        buttonKaamera.setEnabled(dokument.kasVõibMuuta());
        buttonKaamera.setVisibility(Seaded.kasutaja.telemaGalerii ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns false only for a read-only document; a database error is shown through Viga.Näita
     * and the method still returns true.
     */
    private boolean salvesta()
    {
        if(!dokument.kasVõibMuuta())
            return false;

        try
        {
            db.salvestaDokumendiRida(dokumendiRida);
        }
        catch(Exception ex)
        {
            Viga.Näita(getContext(), ex);
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == FOTO)
        {
            // A cancelled capture leaves everything as it is.
            if(resultCode != Activity.RESULT_OK)
                return;

            if(Seaded.kasTelema)
            {
                try
                {
                    // Stamping happens before scanMedia and the upload, so both see the stamped
                    // file. Only IOException is caught around these three steps.
                    Util.kirjutaAndmedFotole(fotoFail, db.getKlient(dokument.kliendikood), kaup, dokumendiRida.väljapanekuKommentaar);

                    FailiHaldus.scanMedia(fotoFail, getContext());

                    saadaPiltServerisse(fotoFail);
                }
                catch(IOException ex)
                {
                    Viga.Näita(getContext(), ex);
                }
            }
        }
        else if(requestCode == JAGA)
        {
            // Coming back from the share activity asks again, so the photo can be shared once
            // more.
            if(Seaded.kasTelema)
                küsiUuestiSaatmiseKinnitust();
        }
    }

    private void saadaPiltServerisse(File file)
    {
        // An empty upload server setting skips FTP and goes straight to the share confirmation.
        if(Seaded.kasutaja.getPildiUploadServer().length() > 0)
            saadaPiltAsync(file);
        else
            küsiUuestiSaatmiseKinnitust();
    }

    /**
     * Any previous upload's listener is removed before the server object is replaced, so only the
     * latest upload reports to the screen. Both success and error end in the share confirmation.
     */
    private void saadaPiltAsync(File file)
    {
        if(saadaPiltServer != null)
            saadaPiltServer.setListener(null);
        saadaPiltServer = getUusTelliKmaServer(true);
        saadaPiltServer.setListener(new TelliKmaServer.VeebiserverListener()
        {
            @Override
            public void onResult(Object result)
            {
                Util.toast(getContext(), getString(R.string.saadetud));
                küsiUuestiSaatmiseKinnitust();
            }

            @Override
            public void onError(Exception ex)
            {
                Viga.Näita(getContext(), ex, () -> küsiUuestiSaatmiseKinnitust());
            }
        });

        String ftpServer = Seaded.kasutaja.getPildiUploadServer();
        if(ftpServer.length() > 0)
        {
            näitaOotamiseAkent();
            // The user name is appended to the server setting with no separator, so any separator
            // has to be part of the setting.
            saadaPiltServer.saadaFtpFail(getContext(), Uri.parse(ftpServer + Seaded.kasutaja.kasutajanimi), file);
        }
    }

    private void küsiUuestiSaatmiseKinnitust()
    {
        küsiKinnitust(R.string.teade_fotoSaatmine, () ->
        {
            // Confirming launches sharing only if the photo file still exists; otherwise it does
            // nothing.
            if(fotoFail.exists())
            {
                Intent intent = Util.getFailiJagamisIntent(getContext(), fotoFail);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_SUBJECT, fotoFail.getName());
                intent.putExtra(Intent.EXTRA_EMAIL, Seaded.kasutaja.getFotoEmailid());
                // Started with JAGA so the return from sharing triggers this confirmation again in
                // onActivityResult.
                startActivityForResult(intent, JAGA);
            }
        });
    }

    private void tagasi()
    {
        getScreenNavigator().navigateBack();
    }
}
