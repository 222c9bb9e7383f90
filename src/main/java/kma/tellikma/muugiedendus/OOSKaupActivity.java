/*
 * Edits one product row of a document for out-of-stock reporting. The document is loaded by id and
 * the product by code from the intent extras, and an existing row is reused or a new one is
 * created. The row is shown, and the user's edits are written straight into the row object, which
 * the save button stores before closing. The camera button writes a photo to a file. When the
 * camera returns, client, product and comment data are written onto the photo, which is then
 * uploaded by FTP if a server is set and offered for sharing. The file path survives activity
 * recreation through the saved state, and a document that can't be changed gets no listeners and
 * disabled controls.
 */
package kma.tellikma.muugiedendus;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import kma.tellikma.BaseActivity;
import kma.tellikma.FtpServer;
import kma.tellikma.OmaKeyboardManager;
import kma.tellikma.PiltActivity;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.Viga;
import kma.tellikma.controls.KaubaPiltView;
import kma.tellikma.controls.OotamiseAken;
import kma.tellikma.data.DokumendiRida;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.Kaup;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.usecase.FailiHaldus;

public class OOSKaupActivity extends BaseActivity {

    /**
     * Request codes that onActivityResult dispatches on: JAGA for the share intent, FOTO for the
     * camera intent.
     */
    public final static int JAGA = 2;
    public final static int FOTO = 1;

    Dokument dokument;
    DokumendiRida dokumendiRida;
    Kaup kaup;
    OmaKeyboardManager keyboardManager ;
    TellikmaDB db;
    Button buttonSalvesta;
    TextView textNimetus,textKaubakood,textJoonkood,textOOSReason;
    EditText editKogusRiiulil,editKommentaar,editVäljapanek;
    CheckBox checkOOS;
    ImageButton buttonKaamera;
    OOSViimasedView viewViimasedOOS;
    /**
     * Target file of the latest camera capture. onActivityResult, the share dialog and the upload
     * all read it, so it is saved in onSaveInstanceState and rebuilt in onCreate.
     */
    File fotoFail;

    KaubaPiltView kaubaPiltView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Seaded.setTheme(this);

        db = TellikmaDB.getInstance(this);
        // Restored before anything else, because the activity can be recreated while the camera
        // app is in front and the result then needs this path.
        if (savedInstanceState != null && savedInstanceState.containsKey("fotoFail")) {
            fotoFail = new File(savedInstanceState.getString("fotoFail"));
        }

        setContentView(R.layout.view_oos_kaup);

        getExtras();
        // Without a document, or without a row that getExtras could find or create (for example a
        // missing "dok" extra), there is nothing to edit and the screen closes.
        if (dokument==null) { finish(); return; }
        if (dokumendiRida==null) { finish(); return; }

        findViews();
        kuvaDokumendiRida();
        setEvents();

        keyboardManager = new OmaKeyboardManager(this);
        // Each numeric field gets its own container for the on-screen keyboard.
        keyboardManager.lisaLahter(editKogusRiiulil, (ViewGroup) findViewById(R.id.viewKogusRiiulilKeyboard));
        keyboardManager.lisaLahter(editVäljapanek, (ViewGroup) findViewById(R.id.viewVäljapanekKeyboard));

        // Shows earlier out-of-stock entries for this client and product.
        viewViimasedOOS.kuva(dokument.kliendikood, kaup.kood);

        // The product image is shown only when the user setting allows it and the product has a
        // picture name. An empty name hides the view.
        if (Seaded.kasutaja.kaubaPilt) {
            if (kaup.getPildiNimi().length() == 0) {
                kaubaPiltView.setVisibility(View.GONE);
            }
            else {
                kaubaPiltView.setKaup(kaup, new KaubaPiltView.KaubaPiltViewListener() {
                    @Override
                    public void näitaSuurelt(File pilt) {
                        näitaPiltiSuurelt(pilt);
                    }
                });
                kaubaPiltView.setVisibility(View.VISIBLE);
            }
        }
        else {
            kaubaPiltView.setVisibility(View.GONE);
        }

        setTitle(getString(R.string.app_name) + " - " + getString(R.string.oos));
    }

    /**
     * Resolves three fields in order: the document by id, the product by code, then the row. The
     * later steps depend on the earlier ones.
     */
    private void getExtras() {
           Bundle e = getIntent().getExtras();
           if (e==null) return;

           if ( e.containsKey("dok")) {
               dokument = db.getDokument(e.getLong("dok"));
           }
            if ( e.containsKey("kaup")) {
                kaup = db.getKaup(e.getString("kaup"));
            }
        // An existing row for this document and product is reused, so reopening the screen edits
        // the same row instead of adding a duplicate. Only the first match is used. The product
        // code extra is used, so the row is found also when the product is missing locally.
        if ( dokument!=null && e.containsKey("kaup")) {
            // otsime kõigepealt baasist pooliku, siis teeme uue
            List<DokumendiRida> ridad = db.getDokumendiRead(dokument.ID, e.getString("kaup"));
            if ( ridad.size()>0) dokumendiRida = ridad.get(0);
        }
        // A new row needs the product to exist locally, because its code and name are copied from
        // it.
        if ( dokumendiRida==null && dokument!=null && kaup!=null) {
            dokumendiRida = new DokumendiRida();
            dokumendiRida.dokID = dokument.ID;
            dokumendiRida.dokID = dokument.ID;
            dokumendiRida.kaubakood = kaup.kood;
            dokumendiRida.kaubaNimetus = kaup.nimetus;
        }
        // When the product is missing locally but a row was found, a placeholder Kaup is built
        // from the row's code and name, so the display code that reads kaup fields does not hit
        // null.
        if ( kaup==null && dokumendiRida!=null) {
            kaup = new Kaup();
            kaup.kood = dokumendiRida.kaubakood;
            kaup.nimetus = dokumendiRida.kaubaNimetus;
        }
    }

    private void findViews() {
        textNimetus = (TextView) findViewById(R.id.textNimetus);
        textKaubakood = (TextView) findViewById(R.id.textKaubakood);
        textJoonkood = (TextView) findViewById(R.id.textJoonkood);

        buttonSalvesta = (Button) findViewById(R.id.buttonSalvesta);
        editKogusRiiulil = (EditText) findViewById(R.id.editKogusRiiulil);
        checkOOS = (CheckBox) findViewById(R.id.checkOOS);
        textOOSReason = (TextView) findViewById(R.id.textOOSReason);
        editKommentaar = (EditText) findViewById(R.id.editKommentaar);
        editVäljapanek = (EditText) findViewById(R.id.editVäljapanek);
        buttonKaamera = (ImageButton) findViewById(R.id.buttonKaamera);
        viewViimasedOOS = (OOSViimasedView)findViewById(R.id.viewOosViimased);
        kaubaPiltView = (KaubaPiltView) findViewById(R.id.kaubaPiltView);
    }

    private void setEvents() {

        // For a document that can't be changed, no listener is attached, so no edit reaches the
        // row and salvesta is never called from here.
        if (!dokument.kasVõibMuuta()) { return; }

        buttonSalvesta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (salvesta()) {
                    finish();
                }
            }
        });
        editKogusRiiulil.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only text changes made while the field has focus are written back. The setText
                // calls in kuvaDokumendiRida on an unfocused field therefore don't overwrite the
                // row.
                if (editKogusRiiulil.isFocused()) {
                    // A comma is turned into a dot, so "2,5" parses as 2.5. Empty or unparsable
                    // text stores 0.
                    String txt = editKogusRiiulil.getText().toString().trim().replace(',', '.');
                    try {
                        dokumendiRida.kogusRiiulil = Double.parseDouble(txt);
                    } catch (Exception ex) {
                        dokumendiRida.kogusRiiulil = 0;
                    }
                }
            }
        });
        checkOOS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking the box zeroes the shelf quantity and opens the reason picker, which
                // sets the reason later from its own callback. Unchecking clears the reason. The
                // redraw then disables the shelf field while the box is checked.
                dokumendiRida.puudubMüügilt = checkOOS.isChecked();
                if (dokumendiRida.puudubMüügilt) {
                    kuvaOOSReasonValik();
                    dokumendiRida.kogusRiiulil = 0;
                } else {
                    dokumendiRida.OOSReason = "";
                }
                kuvaDokumendiRida();
            }
        });
        editKommentaar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (editKommentaar.isFocused()) {
                    dokumendiRida.väljapanekuKommentaar = editKommentaar.getText().toString().trim();
                }
            }
        });
        editVäljapanek.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (editVäljapanek.isFocused()) {
                    // The amount is parsed as an integer. "2,5" becomes "2.5", which
                    // Integer.parseInt rejects, so 0 is stored.
                    String txt = editVäljapanek.getText().toString().trim().replace(',', '.');
                    try {
                        dokumendiRida.väljapanek = Integer.parseInt(txt);
                    } catch (Exception ex) {
                        dokumendiRida.väljapanek = 0;
                    }
                }
            }
        });
        buttonKaamera.setOnClickListener(view -> {
            // The button is disabled for 500 ms so that a double tap can't launch two camera
            // intents.
            buttonKaamera.setEnabled(false);
            buttonKaamera.postDelayed(() -> buttonKaamera.setEnabled(true), 500);

            try {
                // Nothing happens unless the permission check returns true. The photo path is
                // chosen from the client name, and the result comes back with request code FOTO.
                if (Util.kaameraÕigus(this)) {
                    try {
                        fotoFail = FailiHaldus.getLayoutPhotoFile(dokument.kliendinimi);

                        Intent myIntent = Util.getKaameraIntent(this, fotoFail);
                        startActivityForResult(myIntent, FOTO);
                    } catch (Exception ex) {
                        Viga.Näita(this, ex);
                    }
                }
            } catch (Exception ex) {}
        });
    }

    private void kuvaDokumendiRida() {
        textNimetus.setText(kaup.getNimetusEkraanile());
        textKaubakood.setText(kaup.kood);
        textJoonkood.setText(kaup.joonkood);

        buttonSalvesta.setEnabled(dokument.kasVõibMuuta());

        // A zero quantity is shown as an empty field rather than "0". The same applies to the
        // amount below.
        editKogusRiiulil.setText(dokumendiRida.kogusRiiulil!=0? Seaded.kogusFormat.format(dokumendiRida.kogusRiiulil) : "");
        editKogusRiiulil.setEnabled(dokument.kasVõibMuuta() && !dokumendiRida.puudubMüügilt);
        checkOOS.setChecked(dokumendiRida.puudubMüügilt);
        checkOOS.setEnabled(dokument.kasVõibMuuta());

        textOOSReason.setText(dokumendiRida.OOSReason);

        editKommentaar.setText(dokumendiRida.väljapanekuKommentaar);
        editKommentaar.setEnabled(dokument.kasVõibMuuta());
        editVäljapanek.setText(dokumendiRida.väljapanek!=0? "" + dokumendiRida.väljapanek : "");
        editVäljapanek.setEnabled(dokument.kasVõibMuuta());

        buttonKaamera.setEnabled(dokument.kasVõibMuuta());
        // The camera button is hidden entirely when telemaGalerii is set.
        buttonKaamera.setVisibility(Seaded.kasutaja.telemaGalerii? View.GONE : View.VISIBLE);
    }

    /**
     * Collects the values of all userSettings pairs whose key equals "OOSReason", ignoring case.
     * With none, no dialog opens and the reason stays empty.
     */
    private void kuvaOOSReasonValik() {
        final List<String> reasons = new ArrayList<>();

        for (Pair<String, String> p : Seaded.kasutaja.userSettings) {
            if (p.first.equalsIgnoreCase("OOSReason")) {
                reasons.add(p.second);
            }
        }

        if (reasons.size() == 0) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(reasons.toArray(new String[reasons.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The chosen reason is stored in the row, and a redraw shows it in the reason
                // text.
                dokumendiRida.OOSReason = reasons.get(item);
                kuvaDokumendiRida();
            }
        });
        builder.create().show();
    }

    /**
     * Returns false only when the document can't be changed, which keeps the screen open. Errors
     * from the database are shown to the user through Viga.
     */
    private boolean salvesta() {
        if (!dokument.kasVõibMuuta()) return false;
        try {
            db.salvestaDokumendiRida(dokumendiRida);
        } catch (Exception ex) {
            Viga.Näita(this, ex);
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the absolute path is stored. onCreate turns it back into a File.
        if (fotoFail != null) outState.putString("fotoFail", fotoFail.getAbsolutePath());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ( requestCode==FOTO) {
            // The photo is processed only when the camera reports success and Seaded.kasTelema is
            // set. Its data is written onto the image, media is scanned, and then it is uploaded
            // or offered for sharing.
            if (resultCode==RESULT_OK && Seaded.kasTelema) {
                try {
                    Util.kirjutaAndmedFotole(fotoFail,db.getKlient(dokument.kliendikood),kaup,dokumendiRida.väljapanekuKommentaar);
                    Util.scanMedia(fotoFail);
                    saadaPiltServerisse(fotoFail);
                } catch (IOException ex) {
                    Viga.Näita(this, ex);
                }
            }
        }
        else if (requestCode==JAGA) {
            // After each share returns, the confirmation is asked again. The user can send the
            // photo repeatedly until they decline.
            if (Seaded.kasTelema) küsiUuestiSaatmiseKinnitust();
        }
    }

    private void saadaPiltServerisse(File fail) {
        // An FTP upload happens only when an upload server is configured. Otherwise the code goes
        // straight to the share confirmation.
        if (Seaded.kasutaja.getPildiUploadServer().length() > 0) {
            // saadame failid serverisse
            new SaadaPiltAsyncTask().execute(fail);
        } else {
            küsiUuestiSaatmiseKinnitust();
        }
    }

    private void küsiUuestiSaatmiseKinnitust() {
        Util.küsiKinnitust(R.string.teade_fotoSaatmine, this, new Util.LihtneDialogListener() {
            @Override
            public void jah() {
                // Sharing only starts if the photo file still exists. The subject is the file
                // name, and the recipients come from the user's settings.
                if (fotoFail.exists()) {
                    Intent myIntent = Util.getFailiJagamisIntent(OOSKaupActivity.this, fotoFail);
                    myIntent.setType("image/*");
                    myIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, fotoFail.getName());
                    myIntent.putExtra(android.content.Intent.EXTRA_EMAIL, Seaded.kasutaja.getFotoEmailid());
                    startActivityForResult(myIntent, JAGA);
                }
            }
        });
    }

    // pildile klõpsates avatakse suures vaates
    protected void näitaPiltiSuurelt(File f) {
        // A null or missing file is ignored. The image goes to PiltActivity as a URL string
        // together with the product code.
        if ( f!=null && f.exists()) {
            try {
                Intent intent = new Intent();
                intent.setClass(this, PiltActivity.class);
                intent.putExtra("pilt",f.toURL().toString());
                intent.putExtra("kaubakood", kaup.kood);
                startActivity(intent);
            } catch (MalformedURLException ex) {
                Util.log(ex.getMessage());
            }
        }
    }

    // faili saatmine
    private class SaadaPiltAsyncTask extends AsyncTask<File, Integer, Object>
    {
        @Override
        protected void onPreExecute() {
            // The waiting window stays up until onPostExecute hides it.
            OotamiseAken.näita(OOSKaupActivity.this);
        }

        @Override
        protected Object doInBackground(File... f) {
            try {
                String page1=Seaded.kasutaja.getPildiUploadServer();
                if (page1.length()>0) {
                    FtpServer ftp = new FtpServer(OOSKaupActivity.this);
                    // The target is the server string with the user name appended directly. Any
                    // separator therefore has to be part of the server string already.
                    ftp.upload(Uri.parse(page1+Seaded.kasutaja.kasutajanimi),f[0]);
                }
                return null;
            }
            catch(Exception e) {
                // The exception is returned rather than thrown, so that onPostExecute can show it
                // on the UI thread.
                return e;
            }
        }

        @Override
        public void onPostExecute(Object result) {

            OotamiseAken.peida();
            // Both outcomes end in the share confirmation: after an error once its dialog is
            // dismissed, and after a success once the toast is shown.
            if (result instanceof Exception) {
                Viga.Näita(OOSKaupActivity.this, (Exception)result, new Viga.VigaListener() {
                    @Override
                    public void vigaOK() {
                        küsiUuestiSaatmiseKinnitust();
                    }
                });
            }
            else {
                Toast.makeText(OOSKaupActivity.this,getString(R.string.saadetud),Toast.LENGTH_SHORT).show();
                küsiUuestiSaatmiseKinnitust();
            }
        }
    }

}
