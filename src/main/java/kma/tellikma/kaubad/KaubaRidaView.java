/*
 * One row of the product list: it shows a product's name, codes, price, stock, ordered quantity
 * and optional sold-out and availability markers, and hosts an inline quantity cell. bindKaup
 * fills the row from a KaubaridaViewModel and rewires its click handlers, so it must run before
 * any click; user actions leave through KaubaRidaViewListener. The open quantity cell is tracked
 * across all rows by the static avatudLahtriKaup: a reused row reopens the cell when rebound to
 * that product, and the adapter is asked to close the cells of other rows. Layout and keyboard
 * differ when Seaded.kasTelema is set.
 */
package kma.tellikma.kaubad;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import kma.tellikma.OmaKeyboardManager;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.TellikmaTheme;
import kma.tellikma.controls.MargistusNupp;
import kma.tellikma.data.DokumendiRida;
import kma.tellikma.data.Kaup;
import kma.tellikma.data.Klient;

public class KaubaRidaView extends LinearLayout {
    KaubaRidaViewListener listener;
    KaubaridaViewModel model;
    /**
     * Owning adapter; rows register in its viewList so it can close their cells. It may be null.
     */
    KaupAdapter adapter;
    /**
     * Product whose quantity cell is open, shared by every row; null when none is open.
     */
    public static Kaup avatudLahtriKaup;

    /**
     * Name colour captured on the first bind, used to undo product-specific colours when the row
     * is reused.
     */
    private ColorStateList vaikimisiVärv;

    View viewRida;
    TextView kaubaNimetus;
    TextView textLisainfo;
    TextView kaubakood;
    TextView hind;
    TextView labelLaoseis;
    TextView laoseis;
    TextView textTellitudKogus;
    EditText editKogus;
    TextView textÜhik;
    CheckBox checkBoxLäbiMüüdud;
    MargistusNupp nuppSaadaval;
    View viewKogus;
    View viewKiirsisestus;
    View viewLäbimüüdud;
    TextView joonkood;
    ImageView kaubaTunnus;

    OmaKeyboardManager keyboardManager;

    public KaubaRidaView(Context context, KaupAdapter adapter) {
        super(context);

        this.adapter = adapter;
        // Creating a row resets the shared open-cell marker, so no earlier cell is reopened on
        // bind.
        avatudLahtriKaup = null;

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(Seaded.kasTelema ? R.layout.item_kaup_mmt : R.layout.item_kaup, this, true);

        viewRida = findViewById(R.id.viewRida);
        kaubaTunnus = findViewById(R.id.imageKaubaTunnus);
        kaubaNimetus = findViewById(R.id.textNimetus);
        textLisainfo = findViewById(R.id.textLisainfo);
        joonkood = findViewById(R.id.textJoonkood);
        kaubakood = findViewById(R.id.textKaubakood);
        hind = findViewById(R.id.textHind);
        labelLaoseis = findViewById(R.id.labelLaoseis);
        laoseis = findViewById(R.id.textLaoseis);
        textTellitudKogus = findViewById(R.id.textTellitudKogus);
        editKogus = findViewById(R.id.editKogus);
        // Starts hidden; keyboardManager is still null at this point, which peidaKoguseLahter
        // tolerates.
        peidaKoguseLahter();
        if (Seaded.kasTelema)
            textÜhik = findViewById(R.id.textÜhik);
        viewKogus = findViewById(R.id.viewKogus);
        viewKiirsisestus = findViewById(R.id.viewKiirsisestus);
        viewLäbimüüdud = findViewById(R.id.viewLäbimüüdud);
        checkBoxLäbiMüüdud = findViewById(R.id.checkBoxLäbiMüüdud);
        nuppSaadaval = findViewById(R.id.nuppSaadaval);

        if (Seaded.kasTelema) {
            keyboardManager = new OmaKeyboardManager(getContext());
            // The custom quick-entry keyboard is attached inside the row, so viewRida must be a
            // ViewGroup in the Telema layout.
            keyboardManager.lisaKiirsisestusKlaviatuur((ViewGroup) viewRida);
        }

        if (adapter != null)
            adapter.viewList.add(this);
    }

    /**
     * Toggles the cell; alati set to true forces it open even when it is already visible.
     */
    View.OnClickListener kiirsisestusClick = view -> kuvaKiirsisestus(false);
    public void kuvaKiirsisestus(boolean alati) {
        // Does nothing when the model does not allow quantity entry.
        if (!model.kasKoguseSisestus())
            return;

        if (editKogus.getVisibility() == GONE || alati) {
            // A product with more than one document row cannot be edited through a single cell, so
            // the cell stays closed.
            if (model.getKaubaDokumendiRead().size() > 1)
                return;
            näitaKoguseLahrtit();
            avatudLahtriKaup = model.kaup;
            // On Telema the custom keyboard is shown by näitaKoguseLahrtit instead of the system
            // one.
            if (!Seaded.kasTelema) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editKogus, InputMethodManager.SHOW_FORCED);
            }
        }
        else {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editKogus.getWindowToken(), 0);
            peidaKoguseLahter();
            avatudLahtriKaup = null;
        }

        // Runs after both opening and closing so the adapter can close the cells of other rows.
        if (adapter != null)
            adapter.peidaTeisedLahtrid(this);
    }

    protected void näitaKoguseLahrtit() {
        // The watcher is detached first and reattached last, so it is never registered twice when
        // the cell is shown repeatedly.
        editKogus.removeTextChangedListener(kogusListener);
        editKogus.setVisibility(VISIBLE);
        if (Seaded.kasTelema && keyboardManager != null) {
            keyboardManager.näitaKiirsisestusKlavitatuuri();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editKogus.getApplicationWindowToken(), 0);
            // Posted to the UI thread so the listener is told only after the current work has
            // finished and the cell is visible and focused.
            editKogus.post(() -> {
                if (listener != null) listener.koguseLahtriNäitamine(model.kaup);
            });
        }
        editKogus.requestFocus();
        // Selecting everything lets the next typed digit replace the old quantity.
        editKogus.selectAll();
        editKogus.addTextChangedListener(kogusListener);
    }

    protected void peidaKoguseLahter() {
        if (editKogus != null) {
            editKogus.removeTextChangedListener(kogusListener);
            editKogus.setError(null);
            editKogus.setVisibility(GONE);
        }
        if (Seaded.kasTelema && keyboardManager != null)
            keyboardManager.peidaKiirsisestusKlavitatuur();
    }

    public void bindKaup(KaubaridaViewModel model) {
        this.model = model;
        Kaup kaup = model.kaup;

        // Reopens the cell when this reused row is bound to the product whose cell was open,
        // matched by kood; any other product gets a closed cell.
        if (avatudLahtriKaup != null && kaup != null && avatudLahtriKaup.kood.equals(kaup.kood))
            näitaKoguseLahrtit();
        else
            peidaKoguseLahter();

        DokumendiRida rida = model.getTellimuseRida();

        viewRida.setOnClickListener(view -> {
            if (listener != null)
                listener.kaupKlikk(model.kaup);
        });
        // Consumes the long click only when a listener handles it.
        viewRida.setOnLongClickListener(view -> {
            if (listener != null) {
                listener.kaupLongKlikk(model.kaup);
                return true;
            }
            return false;
        });

        if (this.kaubaNimetus != null) {
            if (vaikimisiVärv == null)
                vaikimisiVärv = kaubaNimetus.getTextColors();
            kaubaNimetus.setTextColor(vaikimisiVärv);
            kaubaNimetus.setText(kaup.getNimetusEkraanile());
            // Telema colours the plain name; other layouts replace the name with its
            // HTML-formatted version.
            if (Seaded.kasTelema) {
                int colorID = kaup.getTelemaColorID(getContext());
                // A colour ID of 0 means the product has no Telema colour, so the default colour
                // is restored.
                if (colorID != 0)
                    kaubaNimetus.setTextColor(colorID);
                else
                    kaubaNimetus.setTextColor(vaikimisiVärv);

            } else
                kaubaNimetus.setText(kaup.getHtmlKaubaNimetus(getContext()));
            }

        if (this.textLisainfo != null) {
            String lisainfo = kaup != null ? kaup.getLisainfoEkraanile() : "";
            textLisainfo.setText(lisainfo);
            textLisainfo.setVisibility(lisainfo.length() > 0 ? VISIBLE: GONE);
        }

        if (this.kaubakood != null)
            kaubakood.setText(kaup.kood);
        if (this.joonkood != null)
            joonkood.setText(kaup.joonkood);
        if (this.hind != null) {
            if (kaup != null && kaup.hkaup != null) {
                // With kaubalistKliendihindadega the hkaup price is shown, otherwise the product's
                // own price; the client-price colour marks an hkaup whose kliendikood differs from
                // the base client code.
                hind.setText(Seaded.hindViewFormat.format(Seaded.kasutaja.kaubalistKliendihindadega ? kaup.hkaup.hind : kaup.hind));
                if (!kaup.hkaup.kliendikood.equals(Klient.baasKliendikood) && Seaded.kasutaja.kaubalistKliendihindadega)
                    hind.setTextColor(getContext().getResources().getColor(R.color.kliendihind));
                else
                    hind.setTextColor(getContext().getResources().getColor(R.color.hind));
            }
            else
                hind.setText("");
        }

        if (labelLaoseis != null && !Seaded.kasTelema) {
            String text = getContext().getString(R.string.laoseis);
            // The default unit is appended to the stock label except for Liviko.
            if (!Seaded.kasLiviko() && kaup != null)
                text += " (" + kaup.getVaikimisiÜhik() + ")";
            labelLaoseis.setText(text);
        }
        if (laoseis != null)
            laoseis.setText(model.getLaoseisStr());

        if (viewLäbimüüdud != null) {
            if (model.kasLäbimüüdudMärgistamine()) {
                checkBoxLäbiMüüdud.setOnClickListener(view -> {
                    if (listener != null) listener.läbimüüdudMärgistatud(kaup, checkBoxLäbiMüüdud.isChecked());
                    // Rebinds at once so the row shows whatever the listener changed.
                    bindKaup(model);
                });
                checkBoxLäbiMüüdud.setChecked(rida != null && rida.puudubMüügilt);
            }
            else
                viewLäbimüüdud.setVisibility(GONE);
        }

        if (nuppSaadaval != null) {
            if (model.kasKaubaSaadavuseMärgistamine()) {
                nuppSaadaval.setVisibility(VISIBLE);
                nuppSaadaval.setListener(() -> {
                    if (listener != null) listener.salvestaSaadaval(kaup, nuppSaadaval.märgistus);
                    bindKaup(model);
                });
            }
            else
                nuppSaadaval.setVisibility(GONE);

            if (Seaded.kasKaubaSaadavus() && kaup != null)
                nuppSaadaval.setMärgistus(DokumendiRida.getSaadaval(rida, kaup.hkaup));

        }

        // The quantity area needs a document and is hidden on document kind 9 when sold-out
        // marking is in use; e.g. liik 9 with marking on shows no quantity.
        viewKogus.setVisibility(model.dokument != null && (!model.kasLäbimüüdudMärgistamine() || model.dokument.liik != 9) ? VISIBLE : GONE);
        if (model.getTellitudKogus()!= null) {
            kuvaTellitudKogus();
            if (editKogus != null) {
                // Prefills the cell with the ordered quantity, cursor at the end, then selects it
                // all so typing replaces the value.
                editKogus.setText(model.getTellitudKogusStr());
                editKogus.setSelection(editKogus.getText().length());
                editKogus.selectAll();
            }
        }
        else {
            if (this.textTellitudKogus != null) textTellitudKogus.setText("");
            if (editKogus != null) editKogus.setText("");
        }

        if (Seaded.kasTelema) {
            // On Telema the touch still reaches the field, then the cell is opened with the custom
            // keyboard; returning true consumes the event.
            editKogus.setOnTouchListener((view, motionEvent) -> {
                view.onTouchEvent(motionEvent);

                näitaKoguseLahrtit();

                return true;
            });
        }

        if (model.kasKoguseSisestus()) {
            // kiirSisestus 3 opens the cell from the dedicated area, 1 from the whole row,
            // replacing the kaupKlikk handler set above; other values keep the plain row click.
            if (Seaded.kasutaja.kiirSisestus == 3 && viewKiirsisestus != null) {
                viewKiirsisestus.setOnClickListener(kiirsisestusClick);
            }
            else if (Seaded.kasutaja.kiirSisestus == 1) {
                viewRida.setOnClickListener(kiirsisestusClick);
            }
        }

        if (viewKiirsisestus != null) {
            // A frame marks rows where the model offers smart quick entry.
            viewKiirsisestus.setBackgroundResource(viewKiirsisestus != null && model.kasNutikasKiirsisestus() ? R.drawable.raam : 0);
        }

        if (Seaded.kasTelema) {
            if (textÜhik != null) textÜhik.setText(model.getPakendStr());
        }
        if (kaubaTunnus != null) {

            // An unparsable colour string makes Color.parseColor throw, and the catch hides the
            // marker.
            if (kaup.kaubaTunnus != null && kaup.kaubaTunnus.värv != null) {
                try {
                    kaubaTunnus.setColorFilter(Color.parseColor(kaup.kaubaTunnus.värv));
                    kaubaTunnus.setVisibility((Seaded.kasKaubaTunnused() && kaup.kaubaTunnus != null)? VISIBLE : GONE);
                }
                catch (Exception e) {
                    kaubaTunnus.setVisibility(GONE);
                }
            }
            else
                kaubaTunnus.setVisibility(GONE);

        }
        kuvaTaustaVärv();
    }

    private void kuvaTellitudKogus() {
        if (textTellitudKogus == null)
            return;
        String kogus = model.getTellitudKogusStr();
        // The unit is appended only to a non-empty quantity, and never on Telema.
        if (kogus.length() > 0)
            kogus += (Seaded.kasTelema ? "" : " " + model.kaup.getVaikimisiÜhik() );
        textTellitudKogus.setText(kogus);
    }

    protected void kuvaTaustaVärv() {
        // Rows whose product has any document row get the handled colour; 0 clears the background.
        int värv = model.getKaubaDokumendiRead().size() > 0 ? TellikmaTheme.getColorTegeletud(getContext()) : 0;

        viewRida.setBackgroundColor(värv);
    }

    TextWatcher kogusListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Commas become dots, so "1,5" parses as 1.5; empty or unparsable text yields 0.
            String sKogus = editKogus.getText().toString().trim().replace(',', '.');
            double kogus = 0d;
            try {
                kogus = Double.parseDouble(sKogus);
            }
            catch (Exception e){}

            // Only typing in the focused cell is reported, not text set by bindKaup on a cell
            // without focus.
            if (editKogus.isFocused()) {
                if (listener != null) {
                    listener.kogusMuutus(model.kaup, kogus, KaubaRidaView.this);
                    // Refreshes the quantity summary and background after the listener has
                    // received the change.
                    kuvaTellitudKogus();
                    kuvaTaustaVärv();
                }
            }
        }
    };

    /**
     * Callbacks for row actions; each is called only when a listener is set.
     */
    public interface KaubaRidaViewListener {
        void kogusMuutus(Kaup kaup, double kogus, KaubaRidaView rida);
        void kaupKlikk(Kaup kaup);
        void kaupLongKlikk(Kaup kaup);
        void nägudeArvMuutus(Kaup kaup, int uusNägudeArv);
        void läbimüüdudMärgistatud(Kaup kaup, boolean puudubMüügilt);
        void salvestaSaadaval(Kaup kaup, Boolean saadaval);
        void koguseLahtriNäitamine(Kaup kaup);
    }

    public Kaup getKaup() {
        return model != null ? model.kaup : null;
    }

    public void setListener(KaubaRidaViewListener listener) {
        this.listener = listener;
    }
}
