/*
 * Displays one image file full-width in a WebView and lets the user edit its stored `Pilt` record
 * (visible flag, comment, campaign, supplier) or delete it. The intent must carry the path under
 * "pilt", otherwise the activity finishes at once. It may also carry a `Crm` id, a product code
 * and a delete permission. Every edit from the check box, comment field or spinners calls
 * `salvestaPilt`, which reloads the record by file name and writes the current widget values into
 * it. The back key is held back while the visible flag is set and no supplier is chosen. Deleting
 * removes both the database row and the file, then returns `RESULT_OK`.
 */
package kma.tellikma;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import kma.tellikma.data.Crm;
import kma.tellikma.data.Kampaania;
import kma.tellikma.data.Klient;
import kma.tellikma.data.Pilt;
import kma.tellikma.data.Tag;
import kma.tellikma.data.TellikmaDB;

public class PiltActivity extends BaseActivity {

    WebView webview;
    View viewKommentaar;
    TellikmaDB db = null;

    Pilt pilt;
    EditText editKommentaar;
    Spinner listKampaania;
    Spinner listTarnija;
    View viewKampaania;
    View viewTarnija;
    CheckBox checkNähtav;

    /**
     * The full path is what the WebView loads and what gets deleted; the bare file name is the
     * database key.
     */
    String pildifailiTäielikNimi = null;
    String pildifailiNimi = null;
    Crm pildiCrm = null;
    /**
     * Stays empty unless passed in; a non-empty value alone is enough to show the comment row.
     */
    String pildiKaubakood = "";
    boolean kustutamine = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Seaded.setTheme(this);

        db = TellikmaDB.getInstance(this);

        setContentView(R.layout.pilt);

        checkNähtav = (CheckBox) findViewById(R.id.checkNähtav);
        viewKommentaar = findViewById(R.id.viewKommentaar);
        viewKampaania = findViewById(R.id.viewKampaania);
        viewTarnija = findViewById(R.id.viewTarnija);
        editKommentaar = (EditText) findViewById(R.id.editKommentaar);
        listKampaania = (Spinner) findViewById(R.id.spinnerKampaania);
        listTarnija = (Spinner) findViewById(R.id.spinnerTarnija);
        webview = (WebView) findViewById(R.id.webViewPilt);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
                pildifailiTäielikNimi = extras.getString("pilt");
                // `getName` keeps only the last path component. Example: ".../pildid/a.jpg" gives
                // "a.jpg".
                pildifailiNimi = new File(pildifailiTäielikNimi).getName();
                // Loaded once here for the menu's delete rule; `kuvaLisategevused` and
                // `salvestaPilt` each read the record again.
                pilt = db.getPilt(pildifailiNimi);

                if (extras.containsKey("crm")) pildiCrm = db.getCrm(extras.getLong("crm"));
                if (extras.containsKey("kaubakood")) pildiKaubakood = extras.getString("kaubakood");
                if (extras.containsKey("kustutamine")) kustutamine = extras.getBoolean("kustutamine");
            } catch (Exception e) {
                Util.log(e.getMessage());
            }
        }

        // Without extras or a readable "pilt" path there is nothing to show.
        if (pildifailiTäielikNimi == null) {
            finish();
            return;
        }

        // Fully transparent background, so the activity's own background shows around the image.
        webview.setBackgroundColor(0x00000000);
        // A wide viewport with overview mode fits the page to the screen width; zoom lets the user
        // enlarge the image.
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setBuiltInZoomControls(true);

        // Skipping the cache makes the WebView read the current file contents.
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        String html = "";
        html += "<style type='text/css'>img {width:100%;height:initial;} div,p,span,a {width: 100%;}</style>";
        // The path goes in verbatim as the image source; the same string is later parsed as a
        // `Uri` when deleting.
        html += "<html><head></head><body><img src=\"" + pildifailiTäielikNimi + "\"></body></html>";
        webview.loadDataWithBaseURL("", html, "text/html", "utf-8", "");

        kuvaLisategevused();

        setTitle(getString(R.string.app_name) + " - " + pildifailiNimi);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.galeriipilt_menu, menu);

        MenuItem mi = menu.findItem(R.id.menuKustuta);
        // Delete is offered when the record has a non-empty `dokNr` or the caller passed
        // `kustutamine` as true.
        mi.setVisible((pilt != null && pilt.dokNr.length() > 0) || kustutamine);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {

        int i = mi.getItemId();

        if (i == R.id.menuKustuta) {
            // Deletion runs only after the user confirms.
            Util.küsiKinnitust(R.string.kustuta, this, () -> {
                kustutaPilt();
            });

            return true;
        }

        return super.onOptionsItemSelected(mi);
    }

    // kustutan pildi andmebaasist ja kaustast
    private void kustutaPilt() {
        try {
            // The database row is removed by the record's own file name, before the file itself.
            if (pilt != null) db.kustutaPilt(pilt.failinimi);

            // Failinimi on stringina
            File fail = new File(Uri.parse(pildifailiTäielikNimi).getPath());

            // Kustutan faili ainult juhul, kui see eksisteerib
            if (fail.exists()) fail.delete();

            // `RESULT_OK` is set even when the file was missing or could not be deleted.
            setResult(RESULT_OK);
            finish();

        } catch (Exception e) {
            Viga.Näita(this, e);
        }
    }

    // Kuvan pildi lisaväljad (nähtav, kommentaar, kampaania, tarnija)
    private void kuvaLisategevused() {
        // Everything starts hidden. The comment row depends only on a `Crm` or product code being
        // present, and the other fields appear only when both the record and the `Crm` exist.
        checkNähtav.setVisibility(View.GONE);
        viewKampaania.setVisibility(View.GONE);
        viewTarnija.setVisibility(View.GONE);
        viewKommentaar.setVisibility((pildiCrm != null || pildiKaubakood.length() > 0) ? View.VISIBLE : View.GONE);

        Pilt pilt = null;

        try {
            pilt = db.getPilt(pildifailiNimi);
        } catch (Exception e) {
            Util.log(e.getMessage());
        }

        if (pilt != null && pildiCrm != null) {
            checkNähtav.setChecked(pilt.avalik);
            // Whether the `Crm` may still be changed decides if each field is editable; the check
            // box is shown only under Mobec.
            checkNähtav.setEnabled(pildiCrm.kasVõibMuuta());
            checkNähtav.setVisibility((Seaded.kasMobec()) ? View.VISIBLE : View.GONE);

            // Ticking the box reveals the campaign and supplier rows; both branches save straight
            // away.
            checkNähtav.setOnClickListener(view -> {
                if (checkNähtav.isChecked()) {
                    viewKampaania.setVisibility(View.VISIBLE);
                    viewTarnija.setVisibility(View.VISIBLE);
                    salvestaPilt();
                } else {
                    viewKampaania.setVisibility(View.GONE);
                    viewTarnija.setVisibility(View.GONE);
                    salvestaPilt();
                }
            });

            editKommentaar.setText(pilt.kommentaar);
            editKommentaar.setEnabled(pildiCrm.kasVõibMuuta());
            // Overrides the visibility chosen above whenever a record and a `Crm` exist.
            viewKommentaar.setVisibility((Seaded.kasutaja.kasPiltideSaatmineKmaServerisse() || Seaded.kasMobec()) ? View.VISIBLE : View.GONE);

            // The watcher is added after the text is filled in, so the initial fill does not save;
            // each later keystroke saves the record.
            editKommentaar.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    salvestaPilt();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            if (Seaded.kasMobec() || Seaded.kasEestiPagar()) {
                ArrayList<Kampaania> kampaaniad = new ArrayList<>();
                // If both checks are true, the catalogue list replaces the campaign list.
                if (Seaded.kasMobec()) kampaaniad = Olekud.getKampaaniad();
                if (Seaded.kasEestiPagar()) kampaaniad = Olekud.getKampaaniaKataloogid();

                // A blank entry at position 0 stands for no campaign.
                kampaaniad.add(0, new Kampaania());

                ArrayAdapter<Kampaania> adapter = new ArrayAdapter<Kampaania>(this,
                        android.R.layout.simple_spinner_item, kampaaniad);

                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                listKampaania.setAdapter(adapter);

                // Selects the entry whose `kood` equals the stored campaign; without a match the
                // spinner stays at position 0.
                for (Kampaania k : kampaaniad) {
                    if (k.kood.compareTo(pilt.kampaania) == 0) {
                        listKampaania.setSelection(adapter.getPosition(k));
                        break;
                    }
                }

                listKampaania.setEnabled(pildiCrm.kasVõibMuuta());
                viewKampaania.setVisibility(((Seaded.kasMobec() && pilt.avalik) || Seaded.kasEestiPagar()) ? View.VISIBLE : View.GONE);
                listKampaania.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int
                            pos, long id) {
                        salvestaPilt();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
            }

            if (Seaded.kasMobec()) {
                ArrayList<Klient> tarnijad = new ArrayList<>();
                // Each brand becomes a `Klient` (`kood` from `id`, `nimi` from `nimetus`) so the
                // spinner can show it; a blank entry goes first.
                for (Tag brand : Seaded.kasutaja.getBrandid()) {
                    Klient tarnija = new Klient();
                    tarnija.kood = brand.id;
                    tarnija.nimi = brand.nimetus;
                    tarnijad.add(tarnija);
                }
                tarnijad.add(0, new Klient());

                ArrayAdapter<Klient> adapter = new ArrayAdapter<Klient>(this,
                        android.R.layout.simple_spinner_item, tarnijad);

                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                listTarnija.setAdapter(adapter);

                for (Klient t : tarnijad) {
                    if (t.kood.compareTo(pilt.brand) == 0) {
                        listTarnija.setSelection(adapter.getPosition(t));
                        break;
                    }
                }

                listTarnija.setEnabled(pildiCrm.kasVõibMuuta());
                // The supplier row follows the visible flag, just as the check box listener sets
                // it.
                viewTarnija.setVisibility((Seaded.kasMobec() && pilt.avalik) ? View.VISIBLE : View.GONE);
                listTarnija.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int
                            pos, long id) {
                        salvestaPilt();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
            }
        }
    }

    // Salvestan pildi
    protected void salvestaPilt() {
        try {
            // Reloading means only the fields set here overwrite stored data; with no record
            // nothing is saved.
            Pilt pilt = db.getPilt(pildifailiNimi);
            if (pilt != null) {
                pilt.avalik = checkNähtav.isChecked();
                pilt.kommentaar = editKommentaar.getText().toString().trim();
                pilt.kampaania = (listKampaania.getSelectedItem() != null) ?
                        ((Kampaania) listKampaania.getSelectedItem()).kood : "";
                // The brand is rewritten only under Mobec; otherwise the stored value is kept for
                // the check below.
                if (Seaded.kasMobec())
                    pilt.brand = (listTarnija.getSelectedItem() != null) ? ((Klient) listTarnija.getSelectedItem()).kood : "";
                // Nähtav pilt salvestatakse ainult siis, kui tarnija on valitud
                if (pilt.brand.length() > 0 || !pilt.avalik) db.salvestaPilt(pilt);
            }
        } catch (Exception e) {
            Viga.Näita(this, e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the visible flag is set and the supplier spinner is on blank position 0, back is
        // consumed and the activity stays open; all other keys pass through.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (checkNähtav.isChecked())) {
            if (listTarnija.getSelectedItemPosition() == 0) {
                // The spinner's displayed row is a `TextView` from `simple_spinner_item`; changing
                // its text only changes what is shown, not the selection.
                TextView errorText = (TextView) listTarnija.getSelectedView();
                errorText.setError("");
                errorText.setTextColor(Color.RED);
                errorText.setText(getString(R.string.puudub));
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
