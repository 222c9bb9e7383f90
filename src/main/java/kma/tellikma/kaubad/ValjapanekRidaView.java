/*
 * Shows one item row with a count field (editNäod) whose value is kept as väljapanek on the item's
 * document row. The row is bound from a KaubaridaViewModel and sends clicks, counts and sold-out
 * and availability marks to a KaubaRidaViewListener. Each row adds itself to the KaupAdapter's
 * viewList so the adapter can close other rows' fields. The static avatudLahtriKaup holds the item
 * whose field is open, so rebinding a reused view to that item reopens the field. Typing reports
 * the new count, and the row then rereads the count and background from the model.
 */
package kma.tellikma.kaubad;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.TellikmaTheme;
import kma.tellikma.controls.MargistusNupp;
import kma.tellikma.data.DokumendiRida;
import kma.tellikma.data.Kaup;

public class ValjapanekRidaView extends LinearLayout {
    KaubaridaViewModel model;
    KaubaRidaView.KaubaRidaViewListener listener;
    KaupAdapter adapter;

    View viewRida;
    ImageView kaubaTunnus;
    TextView kaubaNimetus;
    TextView textLisainfo;
    TextView joonkood;
    TextView kaubakood;
    TextView väljapanekuHind;
    View viewVäljapanekuHind;
    TextView labelLaoseis;
    TextView laoseis;
    TextView textNäod;
    EditText editNäod;
    View viewNäod;
    View viewKiirsisestus;
    View viewLäbimüüdud;
    CheckBox checkBoxLäbiMüüdud;
    MargistusNupp nuppSaadaval;

    private ColorStateList vaikimisiVärv;

    public static Kaup avatudLahtriKaup; // mis hetkel koguselahter lahti

    public ValjapanekRidaView(Context context, KaupAdapter adapter) {
        super(context);

        this.adapter = adapter;
        // Constructing any row clears the shared open-field item, so new rows start with no field
        // open.
        avatudLahtriKaup = null;
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.item_kaup_merc, this, true);

        viewRida = findViewById(R.id.viewRida);
        kaubaTunnus = (ImageView) findViewById(R.id.imageKaubaTunnus);
        kaubaNimetus = (TextView) findViewById(R.id.textNimetus);
        textLisainfo = (TextView) findViewById(R.id.textLisainfo);
        joonkood = (TextView) findViewById(R.id.textJoonkood);
        kaubakood = (TextView) findViewById(R.id.textKaubakood);
        väljapanekuHind = (TextView) findViewById(R.id.textHind);
        viewVäljapanekuHind = findViewById(R.id.viewHind);
        labelLaoseis = (TextView) findViewById(R.id.labelLaoseis);
        laoseis = (TextView) findViewById(R.id.textLaoseis);
        textNäod = (TextView) findViewById(R.id.textNäod);
        editNäod = (EditText) findViewById(R.id.editNäod);
        viewNäod = findViewById(R.id.viewNäod);
        viewKiirsisestus = findViewById(R.id.viewKiirsisestus);
        viewLäbimüüdud = findViewById(R.id.viewLäbimüüdud);
        checkBoxLäbiMüüdud = (CheckBox) findViewById(R.id.checkBoxLäbiMüüdud);
        nuppSaadaval = (MargistusNupp) findViewById(R.id.nuppSaadaval);

        if (adapter != null) adapter.viewList.add(this);
    }

    /**
     * Rebinds every widget, listener and colour from the model. Because views are reused, each
     * branch sets both the shown and the hidden state. The open field is matched by kood, not by
     * object identity.
     */
    public void bindKaup(KaubaridaViewModel model) {
        this.model = model;
        Kaup kaup = model.kaup;
        if (avatudLahtriKaup != null && kaup != null && avatudLahtriKaup.kood.equals(kaup.kood))
            näitaKoguseLahrtit();
        else peidaKoguseLahter();

        DokumendiRida tellimuseRida = model.getTellimuseRida();

        // This plain click may be replaced further down by the quick-entry click when kiirSisestus
        // is 1.
        viewRida.setOnClickListener((v) -> {
            if (listener != null) listener.kaupKlikk(model.kaup);
        });
        viewRida.setOnLongClickListener((v) -> {
            if (listener != null) {
                listener.kaupLongKlikk(model.kaup);
                return true;
            }
            return false;
        });

        // The default colour is captured before any recolouring and reapplied first, so a previous
        // item's colour does not carry over. Without kasTelema, the text is replaced by the
        // HTML-formatted name.
        if (kaubaNimetus != null) {
            if (vaikimisiVärv == null) {
                vaikimisiVärv = kaubaNimetus.getTextColors();
            }
            kaubaNimetus.setTextColor(vaikimisiVärv);
            kaubaNimetus.setText(kaup.getNimetusEkraanile());

            if (Seaded.kasTelema) {
                int color = kaup.getTelemaColorID(getContext());
                if (color != 0)
                    kaubaNimetus.setTextColor(color);
                else kaubaNimetus.setTextColor(vaikimisiVärv);
            } else {
                kaubaNimetus.setText(kaup.getHtmlKaubaNimetus(getContext()));
            }
        }
        if (textLisainfo != null) {
            String info = "";
            if (kaup != null) info = kaup.getLisainfoEkraanile();
            textLisainfo.setText(info);
            textLisainfo.setVisibility(info.length() > 0 ? VISIBLE : GONE);
        }
        if (kaubakood != null) kaubakood.setText(kaup.kood);
        if (joonkood != null) joonkood.setText(kaup.joonkood);

        if (väljapanekuHind != null) {
            // INVISIBLE keeps the price area's space when there is no document row. A stored price
            // of 0 shows as empty.
            viewVäljapanekuHind.setVisibility((tellimuseRida != null) ? VISIBLE : INVISIBLE);

            if (tellimuseRida != null && tellimuseRida.väljapandudHind != 0)
                väljapanekuHind.setText(Seaded.numberViewFormat.format(tellimuseRida.väljapandudHind));
            else väljapanekuHind.setText("");
        }
        if (viewLäbimüüdud != null) {
            if (model.kasLäbimüüdudMärgistamine()) {
                viewLäbimüüdud.setVisibility(VISIBLE);
                // After notifying the listener, the row rebinds itself from the same model, so the
                // checkbox and other fields show what the listener stored.
                checkBoxLäbiMüüdud.setOnClickListener((v) -> {
                    if (listener != null) listener.läbimüüdudMärgistatud(kaup, checkBoxLäbiMüüdud.isChecked() );
                    bindKaup(model);
                });
                checkBoxLäbiMüüdud.setChecked(tellimuseRida != null && tellimuseRida.puudubMüügilt);
            }
            else {
                viewLäbimüüdud.setVisibility(GONE);
            }
        }
        if (nuppSaadaval != null) {

            if (model.kasKaubaSaadavuseMärgistamine()) {
                nuppSaadaval.setVisibility(VISIBLE);
                nuppSaadaval.setListener(() -> {
                    if (listener != null) listener.salvestaSaadaval(kaup, nuppSaadaval.märgistus );
                    bindKaup(model);
                });
            }
            else {
                nuppSaadaval.setVisibility(GONE);
            }

            // The availability mark is set whenever the setting is on, even when the button itself
            // is hidden.
            if (Seaded.kasKaubaSaadavus() && kaup != null)
                nuppSaadaval.setMärgistus(DokumendiRida.getSaadaval(tellimuseRida, kaup.hkaup));
        }

        if (textNäod != null) {
            String näod = "";
            // A count of 0 shows as empty; the read-only text and the edit field both get the same
            // value.
            if (tellimuseRida != null && tellimuseRida.väljapanek != 0) {
                näod = Seaded.kogusFormat.format(tellimuseRida.väljapanek);
            }
            textNäod.setText(näod);
            editNäod.setText(näod);
        }

        if (labelLaoseis != null) {
            if (!Seaded.kasTelema) {
                String text = getContext().getString(R.string.laoseis);
                if (!Seaded.kasLiviko() && kaup!=null) {
                    text = text + " (" + kaup.getVaikimisiÜhik() + ")";
                }
                labelLaoseis.setText(text);
            }
        }
        if (laoseis != null) {
            laoseis.setText(model.getLaoseisStr());
        }
        // An unparsable colour string makes Color.parseColor throw, and the catch hides the marker
        // instead of ending the bind.
        if (kaubaTunnus != null) {
            if (kaup.kaubaTunnus != null && kaup.kaubaTunnus.värv != null) {
                try {
                    kaubaTunnus.setColorFilter(Color.parseColor(kaup.kaubaTunnus.värv));
                    kaubaTunnus.setVisibility((Seaded.kasKaubaTunnused() && kaup.kaubaTunnus != null) ? VISIBLE : GONE);
                } catch (Exception ex) {
                    kaubaTunnus.setVisibility(GONE);
                }
            }
            else kaubaTunnus.setVisibility(GONE);
        }

        // When kiirSisestus is 3, quick entry goes on the dedicated area. When it is 1, quick
        // entry replaces the plain click on the whole row. Other values keep the plain click.
        if (model.kasNägudeSisestus()) {
            if (Seaded.kasutaja.kiirSisestus == 3 && viewKiirsisestus != null)
                viewKiirsisestus.setOnClickListener(kiirsisestusClick);
            else if (Seaded.kasutaja.kiirSisestus == 1)
                viewRida.setOnClickListener(kiirsisestusClick);
        }
        if (viewKiirsisestus != null) {
            // Without nutikas kiirsisestus, the quick-entry area's background is removed.
            if (!model.kasNutikasKiirsisestus()) {
                viewKiirsisestus.setBackgroundResource(0);
            }
        }
        kuvaTaustaVärv();
    }

    OnClickListener kiirsisestusClick = (v) -> kuvaKiirsisestus(false);

    // kasAva: lahter avatakse ka siis, kui see on juba nähtav
    public void kuvaKiirsisestus(boolean kasAva) {
        // A visible field is hidden together with the soft keyboard unless kasAva forces it open.
        // Opening is refused when the model holds more than one document row for the item. That
        // early return also skips closing the other rows' fields.
        if (!model.kasNägudeSisestus()) return;

        if (editNäod.getVisibility() != GONE && !kasAva) {
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editNäod.getWindowToken(), 0);

            peidaKoguseLahter();
            avatudLahtriKaup = null;
        }
        else {
            if (model.getKaubaDokumendiRead().size() > 1) {
                return; // nutikas kiirsisestus
            }
            näitaKoguseLahrtit();
            avatudLahtriKaup = model.kaup;
        }
        if (adapter != null) adapter.peidaTeisedLahtrid(this);
    }


    /**
     * The watcher is removed before and added after the visibility and focus changes, so it is
     * attached only once even when this is called repeatedly.
     */
    protected void näitaKoguseLahrtit() {
        editNäod.removeTextChangedListener(kogusListener);
        editNäod.setVisibility(VISIBLE);
        editNäod.requestFocus();
        editNäod.selectAll();
        editNäod.addTextChangedListener(kogusListener);
    }

    protected void peidaKoguseLahter() {
        if (editNäod!=null) {
            editNäod.removeTextChangedListener(kogusListener);
            editNäod.setVisibility(GONE);
        }
    }

    TextWatcher kogusListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

        @Override
        public void afterTextChanged(Editable editable) {
            // Commas become dots, but the value is parsed as an int. So "3" gives 3, while "2,5"
            // becomes "2.5", fails to parse and gives 0. Empty text also gives 0.
            String arvStr = editNäod.getText().toString().trim();
            arvStr = arvStr.replace(',', '.');
            int arv = 0;
            try {
                arv = Integer.parseInt(arvStr);
            } catch (Exception ignored) {}

            // Changes are reported only while the field has focus. The shown count and background
            // are then reread from the model rather than copied from the typed text.
            if (editNäod.isFocused() && listener != null) {
                listener.nägudeArvMuutus(model.kaup, arv);
                kuvaNägudeArv();
                kuvaTaustaVärv();
            }
        }
    };

    private void kuvaNägudeArv() {
        if (textNäod == null) return;
        DokumendiRida tellimuseRida = model.getTellimuseRida();
        String näod = "";
        if (tellimuseRida != null && tellimuseRida.väljapanek != 0) {
            näod = Seaded.kogusFormat.format(tellimuseRida.väljapanek);
        }
        textNäod.setText(näod);
    }

    /**
     * A row whose item has at least one document row gets the theme's tegeletud colour. Otherwise
     * color stays 0, which is fully transparent.
     */
    protected void kuvaTaustaVärv() {
        int color = 0;
        if (model.getKaubaDokumendiRead().size() > 0) {
            color = TellikmaTheme.getColorTegeletud(getContext());
        }
        viewRida.setBackgroundColor(color);
    }

    /**
     * Returns null until the first bindKaup.
     */
    public Kaup getKaup() {
        return model != null ? model.kaup : null;
    }


    public void setListener(KaubaRidaView.KaubaRidaViewListener listener) {
        this.listener = listener;
    }
}
