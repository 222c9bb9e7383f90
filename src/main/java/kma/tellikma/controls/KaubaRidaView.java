/*
 * Shows one product row inside an order or document list and lets the user enter an ordered
 * quantity, mark the product as sold out with an optional reason, or mark it as available; each
 * change is written to TellikmaDB as a DokumendiRida for this product's code. The constructor
 * inflates a layout chosen by Seaded.kasTelema, looks up the child views, wires click, touch and
 * text listeners, registers the row in the static viewList and then calls setKaup to fill the
 * views. The static viewList and avatudLahtriKaup are shared by every row, so opening the quantity
 * field in one row closes it in the others. A typed quantity goes from the TextWatcher to
 * salvestaKogus, which prices and stores the row and then calls KaubaRidaViewListener.kogusMuutus.
 */
package kma.tellikma.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import kma.tellikma.OmaKeyboardManager;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.TellikmaTheme;
import kma.tellikma.Util;
import kma.tellikma.Viga;
import kma.tellikma.data.DokumendiRida;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.HinnakirjaKaup;
import kma.tellikma.data.Kaup;
import kma.tellikma.data.Klient;
import kma.tellikma.data.Pakend;
import kma.tellikma.data.TellikmaDB;

import org.apache.http.message.BasicNameValuePair;

/**
 * Kaubarea vaade koos koguse sisestamise lahtriga
 */
public class KaubaRidaView extends LinearLayout {
    /**
     * Registry of constructed rows shared by all instances; peidaTeisedLahtrid walks it to hide
     * every other row's quantity field.
     */
    public static ArrayList<KaubaRidaView> viewList = new ArrayList<KaubaRidaView>();
    /**
     * Product whose quantity field is currently open, or null when none is open; setKaup compares
     * its kood so a row rebound to the same product keeps its field open.
     */
    public static Kaup avatudLahtriKaup;
    TellikmaDB db = null;
    Kaup kaup;
    Dokument tellimus;
    KaubaRidaViewListener listener;
    /**
     * Text colour taken from kaubaNimetus the first time setKaup runs, so later rebinds can
     * restore it after a per-product colour was applied.
     */
    private ColorStateList vaikimisiVärv;
    TextView kaubaNimetus;
    TextView textLisainfo;
    TextView joonkood;
    TextView kaubakood;
    TextView hind;
    TextView labelLaoseis;
    TextView laoseis;
    TextView labelKogus;
    TextView tellitudKogus;
    EditText editKogus;
    TextView textÜhik;
    View viewKogus;
    View viewLäbimüüdud;
    CheckBox checkBoxLäbiMüüdud;
    View viewSaadaval;
    CheckBox checkBoxSaadaval;
    OmaKeyboardManager keyboardManager;

    /**
     * Owner callbacks: koguseLahtriNäitamine is posted after the field opens in kasTelema mode,
     * and kogusMuutus runs after salvestaKogus has saved a quantity.
     */
    public interface KaubaRidaViewListener
    {
        void koguseLahtriNäitamine(Kaup kaup);
        void kogusMuutus();
    }

    public KaubaRidaView(Context context, Kaup kaup, Dokument tellimus, KaubaRidaViewListener listener) {
        super(context);

        db = TellikmaDB.getInstance(context);
        this.tellimus = tellimus;
        this.listener = listener;
        // Building a new row forgets any remembered open field, so freshly created rows start with
        // their quantity fields closed.
        avatudLahtriKaup = null;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The two layouts need not contain the same views, which is why many of the views found
        // below are null-checked before use.
        if (Seaded.kasTelema)
            inflater.inflate(R.layout.item_kaup_mmt, this, true);
        else
            inflater.inflate(R.layout.item_kaup, this, true);

        this.kaubaNimetus = (TextView)findViewById(R.id.textNimetus);
        this.textLisainfo = (TextView)findViewById(R.id.textLisainfo);
        this.joonkood = (TextView)findViewById(R.id.textJoonkood);
        this.kaubakood = (TextView)findViewById(R.id.textKaubakood);
        if (Seaded.kasutaja.kasFriends()) {
            this.kaubakood.setVisibility(View.INVISIBLE);
        }
        this.hind = (TextView)findViewById(R.id.textHind);
        this.labelLaoseis = (TextView)findViewById(R.id.labelLaoseis);
        this.laoseis = (TextView)findViewById(R.id.textLaoseis);
        this.labelKogus = (TextView) findViewById(R.id.labelTellitudKogus);
        this.tellitudKogus = (TextView)findViewById(R.id.textTellitudKogus);
        this.editKogus = (EditText)findViewById(R.id.editKogus);
        // The field is hidden as soon as it is found, before any listener is attached.
        peidaKoguseLahter();
        // textÜhik is only looked up in kasTelema mode; otherwise it stays null, and both the
        // click wiring and setKaup check for that.
        if (Seaded.kasTelema)
            this.textÜhik = (TextView)findViewById(R.id.textÜhik);

        this.viewKogus = findViewById(R.id.viewKogus);
        this.viewLäbimüüdud = findViewById(R.id.viewLäbimüüdud);
        this.checkBoxLäbiMüüdud = (CheckBox)findViewById(R.id.checkBoxLäbiMüüdud);
        this.viewSaadaval = findViewById(R.id.viewSaadaval);
        this.checkBoxSaadaval = (CheckBox)findViewById(R.id.checkBoxSaadaval);

        if (Seaded.kasTelema) {
            // The custom quick-entry keyboard is attached to the viewRida container and needs the
            // hosting Activity.
            this.keyboardManager = new OmaKeyboardManager(Util.getActivity(this));
            this.keyboardManager.lisaKiirsisestusKlaviatuur((ViewGroup) findViewById(R.id.viewRida));
        }

        // Outside kasTelema mode the sold-out checkbox works only for documents with liik 9 or for
        // the kasEstover user; in every other case its section is set to GONE.
        if (!Seaded.kasTelema) {
            if (tellimus != null) {
                // Vaate läbimüüdud osa
                if (tellimus.liik == 9 || Seaded.kasutaja.kasEstover()) {
                    // The first save uses an empty reason, so the flag is stored even if the
                    // reason dialog is dismissed or has no options; choosing a reason saves the
                    // row again with that text.
                    checkBoxLäbiMüüdud.setOnClickListener(v -> {
                        salvestaLäbimüüdud("");
                        if (checkBoxLäbiMüüdud.isChecked())
                            kuvaOOSReasonValik();
                    });
                }
                else
                    viewLäbimüüdud.setVisibility(GONE);
                if (tellimus.liik == 9) {
                    labelKogus.setVisibility(GONE);
                    viewKogus.setVisibility(GONE);
                }
            }
            else
                viewLäbimüüdud.setVisibility(GONE);
        }

        // Kauba saadavuse märkimine
        if (viewSaadaval != null && checkBoxSaadaval != null) {
            // Availability needs an order because salvestaSaadaval writes the row under
            // tellimus.ID.
            if (Seaded.kasutaja.kasKaubaSaadavus() && tellimus != null) {
                viewSaadaval.setVisibility(VISIBLE);
                checkBoxSaadaval.setOnClickListener(v ->
                        salvestaSaadaval());
            }
            else
                viewSaadaval.setVisibility(GONE);
        }

        // määrame kiirsisestuse käitumise
        View.OnClickListener sisestusKuulaja = v -> KaubaRidaView.this.kuvaKiirsisestus(false);

        // Returning false leaves the long press unconsumed by this listener.
        View.OnLongClickListener ninaSõrmenuptKuulaja = new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        };

        if (Seaded.kasTelema) {
            // koguse lahtri puudutus avab oma kiirsisestuse klaviatuuri
            editKogus.setOnTouchListener(new OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // The event is passed to the EditText's own handling first so focus and cursor
                    // still react, then the field is opened with the custom keyboard; returning
                    // true consumes the touch.
                    view.onTouchEvent(motionEvent);
                    näitaKoguseLahrtit();
                    return true;
                }
            });
        }

        // Quick entry and quantity saving are only wired for an existing order whose liik is
        // neither 9 nor 10; kuvaKiirsisestus reads tellimus.liik without a null check, so this
        // guard keeps it from running without an order.
        if (tellimus != null) {
            if (tellimus.liik != 9 && tellimus.liik != 10) {
                // With kiirSisestus 3 only the quantity and stock areas toggle the field; with 1 a
                // tap anywhere on the row does; other values attach no toggle.
                if (Seaded.kasutaja.kiirSisestus == 3) {
                    if (viewKogus != null)
                        viewKogus.setOnClickListener(sisestusKuulaja);
                    labelKogus.setOnClickListener(sisestusKuulaja);
                    tellitudKogus.setOnClickListener(sisestusKuulaja);
                    labelLaoseis.setOnClickListener(sisestusKuulaja);
                    laoseis.setOnClickListener(sisestusKuulaja);
                    if (textÜhik != null)
                        textÜhik.setOnClickListener(sisestusKuulaja);
                } else if (Seaded.kasutaja.kiirSisestus == 1)
                {
                    setOnClickListener(sisestusKuulaja);
                    setOnLongClickListener(ninaSõrmenuptKuulaja);
                }

                editKogus.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        // Saving only while the field has focus means text written by setKaup into
                        // an unfocused field is not stored back as a new quantity.
                        if (editKogus.isFocused()) {
                            // käesolev väli on aktiivne
                            salvestaKogus();
                        }

                        // Friends puhul näitame viga kui laos ei ole piisavalt kaupa
                        if (Seaded.kasutaja.kasFriends()) {
                            // The typed value is normalised like in salvestaKogus, for example
                            // "2,5" becomes 2.5; empty or unparseable text counts as 0, and the
                            // error shows when the number exceeds kaup.laoseis, compared without
                            // unit conversion.
                            String val = editKogus.getText().toString().trim().replace(',', '.');
                            double d = 0;
                            try {
                                d = Double.parseDouble(val);
                            } catch (Exception ex) {
                            }
                            if (d > KaubaRidaView.this.kaup.laoseis) {
                                editKogus.setError(KaubaRidaView.this.getContext().getString(R.string.teade_laosPolePiisavaltKaupa), null);
                            } else
                                editKogus.setError(null);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
            }
        }

        // Registration comes before setKaup because setKaup needs the views found above and reads
        // the shared open-field marker.
        KaubaRidaView.viewList.add(this);
        setKaup(kaup);
    }

    /**
     * Collects, in order, the value of every user setting named "OOSReason" (case-insensitive) as
     * a choice list; picking one calls salvestaLäbimüüdud again, which re-reads the checkbox and
     * stores the chosen reason.
     */
    private void kuvaOOSReasonValik()
    {
        // Seadetes olevad OOSReason valikud
        ArrayList<String> values = new ArrayList<String>();
        for (BasicNameValuePair pair : Seaded.kasutaja.userSettings) {
            if (pair.getName().equalsIgnoreCase("OOSReason")) {
                values.add(pair.getValue());
            }
        }
        if (values.size() == 0)
            return; // nimekiri puudub, ei kuva üldse midagi

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setItems(values.toArray(new String[values.size()]), (dialog, which) ->
                salvestaLäbimüüdud(values.get(which)));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Kuvab koguse sisestuse lahtri või peidab selle
     */
    public void kuvaKiirsisestus(boolean nõudaKogust) {
        // Documents with liik 10 never open the quantity field.
        if (tellimus.liik == 10)
            return;

        // The field opens when it is hidden or when the caller requires a quantity; otherwise the
        // call closes it, so repeated taps toggle.
        if (editKogus.getVisibility() == View.GONE || nõudaKogust) { // näitame
            List<DokumendiRida> read = getTellimuseRead();

            // With more than one document row for this product the field stays closed, because
            // salvestaKogus would only update the first of them.
            if (read.size() > 1)  // ei saa korraga mitut rida muuta
                return;

            näitaKoguseLahrtit();
            avatudLahtriKaup = this.kaup;

            if (!Seaded.kasTelema) {
                InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // The system soft keyboard is requested only outside kasTelema mode; in that mode
                // näitaKoguseLahrtit shows the custom keyboard and hides the system one.
                keyboard.showSoftInput(editKogus, 2);
            }
        } else { // peidame
            InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.hideSoftInputFromWindow(editKogus.getWindowToken(), 0);

            peidaKoguseLahter();
            avatudLahtriKaup = null;
        }
        // Runs after both opening and closing, so this path leaves at most one row's field
        // visible.
        peidaTeisedLahtrid();
    }

    private void peidaTeisedLahtrid()
    {
        for (KaubaRidaView view : viewList) {
            if (view != this)
                view.peidaKoguseLahter();
        }
    }

    /**
     * Opens the field and, in kasTelema mode, swaps the system keyboard for the custom one; the
     * focus request at the end is what lets the TextWatcher start saving typed text.
     */
    protected void näitaKoguseLahrtit() {
        editKogus.setVisibility(View.VISIBLE);

        if (Seaded.kasTelema)
        {
            if (keyboardManager != null) {
                keyboardManager.näitaKiirsisestusKlavitatuuri();
                InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // süsteemne klaviatuur peidetakse, kasutusel on oma klaviatuur
                keyboard.hideSoftInputFromWindow(editKogus.getApplicationWindowToken(), 0);

                // Posting runs the callback later on the view's message queue, after the current
                // visibility and keyboard changes, rather than inside this call.
                editKogus.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.koguseLahtriNäitamine(kaup);
                    }
                });
            }
        }
        editKogus.requestFocus();
    }

    /**
     * peidab koguse lahtri
     */
    protected void peidaKoguseLahter() {
        // Clearing the error before hiding keeps a stale minimum-quantity or stock warning from
        // reappearing when the field opens again.
        if (editKogus != null) {
            editKogus.setError(null);
            editKogus.setVisibility(View.GONE);
        }
        if (Seaded.kasTelema && keyboardManager != null)
            keyboardManager.peidaKiirsisestusKlavitatuur();
    }

    /**
     * Reuses the first stored row for this product or builds a new one, then applies the checkbox
     * state and reason; an unflagged row with quantity 0 is deleted if it was stored (ID above 0)
     * instead of saved, so unchecking an empty row leaves no record, while a row with quantity 3
     * is kept with the flag off.
     */
    protected void salvestaLäbimüüdud(String reason) {
        DokumendiRida rida = null;
        List<DokumendiRida> read = getTellimuseRead();
        if (read.size() > 0)
            rida = read.get(0);

        if (rida == null) {
            rida = new DokumendiRida();
            rida.dokID = this.tellimus.ID;
            rida.kaubakood = this.kaup.kood;
            rida.kaubaNimetus = this.kaup.nimetus;
        }
        rida.puudubMüügilt = checkBoxLäbiMüüdud.isChecked();
        rida.OOSReason = reason;

        try {
            if (!rida.puudubMüügilt && rida.kogus == 0) {
                if (rida.ID > 0)
                    db.kustutaDokumendiRida(rida.ID);
            } else
                db.salvestaDokumendiRida(rida);
            // Rebinding refreshes the checkbox, quantity text and background from the database.
            setKaup(this.kaup);
            if (rida.puudubMüügilt)
                Util.toast(getContext(), rida.OOSReason);

        } catch (Exception e) {
            Viga.Näita(getContext(), e);
        }
    }

    /**
     * Stores the availability checkbox on the product's row, creating the row when none exists;
     * unlike salvestaLäbimüüdud it saves even when the quantity is 0.
     */
    protected void salvestaSaadaval() {
        DokumendiRida rida = null;
        List<DokumendiRida> read = getTellimuseRead();
        if (read.size() > 0)
            rida = read.get(0);

        if (rida == null) {
            rida = new DokumendiRida();
            rida.dokID = this.tellimus.ID;
            rida.kaubakood = this.kaup.kood;
            rida.kaubaNimetus = this.kaup.nimetus;
        }
        rida.saadaval = checkBoxSaadaval.isChecked();

        try {
            db.salvestaDokumendiRida(rida);
            // An unset ordered quantity is filled from the saved row so setKaup shows the row's
            // quantity after the rebind.
            if (kaup.tellitudKogus == null)
                kaup.tellitudKogus = rida.kogus;
            setKaup(this.kaup);
        } catch (Exception e) {
            Viga.Näita(getContext(), e);
        }
    }

    /**
     * Parses the field text, finds the product's base price list entry and the client entry for
     * the row's campaign (or the price list campaign when no row exists yet), builds a new priced
     * row if needed, converts the quantity to base units, checks the minimum quantity and saves.
     */
    protected void salvestaKogus() {
        try {
            String val = editKogus.getText().toString().trim().replace(',', '.');
            double d = 0;
            try {
                d = Double.parseDouble(val);
            } catch (Exception ex) {
            }

            DokumendiRida rida = null;
            List<DokumendiRida> read = getTellimuseRead();
            if (read.size() > 0)
                rida = read.get(0);

            // baashinnakirja kaup
            HinnakirjaKaup hk2 = db.getKliendiHinnakirjaKaup(Klient.baasKliendikood, kaup.kood,
                    Seaded.kasutaja.getHinnaKpv(tellimus));

            // The campaign of an existing row takes precedence, so editing the quantity keeps the
            // price source the row was created with.
            String kampaania = "";

            if (rida != null)
                kampaania = rida.kampaania;
            else if (kaup.hkaup != null)
                kampaania = kaup.hkaup.kampaaniakood;

            HinnakirjaKaup hk = db.getKliendiHinnakirjaKaup(tellimus.kliendikood, kaup.kood,
                    Seaded.kasutaja.getHinnaKpv(tellimus), kampaania);

            if (rida == null) {
                // Empty text with no stored row saves nothing; with a stored row the empty text
                // parses to 0 and the row's quantity is overwritten with 0.
                if (val.length() == 0)
                    return;
                rida = new DokumendiRida();
                rida.dokID = this.tellimus.ID;
                rida.kaubakood = this.kaup.kood;
                rida.kaubaNimetus = this.kaup.nimetus;
                rida.kaubaNimetus2 = this.kaup.nimetus2;
                rida.hind = (hk != null ? hk.hind : null);
                rida.baasHind = hk != null && hk.kliendiBaashind != null ? hk.kliendiBaashind : hk2.hind; // baashind ilma kampaaniata
                rida.kampaania = hk != null ? hk.kampaaniakood : "";
                rida.km = Seaded.kasTelema && hk != null ? hk.km : kaup.km;
                rida.müügiühik = kaup.getVaikimisiÜhik();
            }

            // Tridens ja Estover: nullkogusega real seatakse hind ja allahindlus algseks
            if (Seaded.kasutaja.kasTridens() || Seaded.kasutaja.kasEstover()) {
                // For these users a row whose quantity is 0 gets its price, discount and base
                // price reset from the current price list before the new quantity is applied.
                if (rida.kogus == 0) {
                    rida.hind = hk != null ? hk.hind : null;
                    rida.allahindlus = null;
                    rida.baasHind = hk != null && hk.kliendiBaashind != null ? hk.kliendiBaashind : hk2.hind; // baashind ilma kampaaniata
                }
            }

            // In kasTelema mode a zero or unparseable quantity returns without saving, so clearing
            // the field keeps the stored quantity.
            if (Seaded.kasTelema && d == 0)
                return;

            // Tellimuse rea kogus salvestatakse põhiühiku koguse järgi
            d = kaup.teisendaKogusPõhiühikutesse(d);

            // The minimum comes from the client entry in kasTelema mode when that entry exists,
            // otherwise from the base price list entry.
            double minKogus = hk != null && Seaded.kasTelema?
                hk.minKogus :
                hk2.minKogus;

            // abestocki puhul ei kontrolli miinimumkogust
            if (Seaded.kasutaja.kasAbestock())
                minKogus = 0;

            // For example minimum 6 and quantity 4 sets the error "minimum 6" plus the base unit;
            // the save is skipped only when the minimum is mandatory for the user. A quantity of 0
            // skips the check, so clearing is always allowed.
            if (d > 0 && minKogus > 0 && d < minKogus) {
                editKogus.setError(getContext().getString(R.string.miinimumKogus) + " " + Seaded.kogusFormat.format(minKogus) +
                        kaup.põhiÜhik);
                if (Seaded.kasutaja.kasMiinimumKogusKohustuslik()) {
                    return;
                }
            }

            rida.kogus = d;

            db.salvestaDokumendiRida(rida);

            kaup.tellitudKogus = rida.kogus;

            if (kaup.tellitudKogus != null) {
                // The unit name is appended to the shown quantity except in kasTelema mode, where
                // textÜhik shows the package instead.
                tellitudKogus.setText(kaup.getTellitudKogusVaikimisiÜhikutes() +
                        (!Seaded.kasTelema ? " " + kaup.getVaikimisiÜhik() : ""));
                setBackgroundColor(TellikmaTheme.getColorTegeletud(getContext()));
            } else {
                tellitudKogus.setText("");

                if (rida != null && rida.puudubMüügilt)
                    setBackgroundColor(TellikmaTheme.getColorTegeletud(getContext()));
                else
                    setBackgroundColor(0);
            }
            // The owner is told only after the database write succeeded; any exception goes to
            // Viga.Näita instead.
            if (listener != null)
                listener.kogusMuutus();
        } catch (Exception e) {
            Viga.Näita(getContext(), e);
        }
    }

    /**
     * Returns this product's rows for the order, or an empty list when there is no order or the
     * query throws, so callers treat a failed read the same as no row.
     */
    private List<DokumendiRida> getTellimuseRead() {
        List<DokumendiRida> read = new ArrayList<DokumendiRida>();
        try {
            if (tellimus != null) {
                read = db.getDokumendiRead(tellimus.ID, this.kaup.kood);
            }
        } catch (Exception e) {

        }
        return read;
    }

    /**
     * Binds a product to the row and redraws every view from it and from the stored document row;
     * a null product only shows the text "null" and leaves the other views unchanged.
     */
    public void setKaup(Kaup kaup) {
        this.kaup = kaup;

        if (kaup == null) {
            this.kaubaNimetus.setText("null");
            return;
        }

        // hoiame koguse lahtri endises olekus, kui ta hetkel avatud oli
        if (avatudLahtriKaup != null && avatudLahtriKaup.kood.equals(this.kaup.kood))
            näitaKoguseLahrtit();
        else
            peidaKoguseLahter();

        // The plain display name is set first; outside kasTelema mode it is then replaced by the
        // HTML-formatted name, and in kasTelema mode a product colour of 0 means the default
        // colour is used.
        if (kaubaNimetus != null) {
            if (vaikimisiVärv == null)
                vaikimisiVärv = kaubaNimetus.getTextColors();
            kaubaNimetus.setTextColor(vaikimisiVärv);

            String nimetus = this.kaup.getNimetusEkraanile();
            kaubaNimetus.setText(nimetus);

            if (Seaded.kasTelema) {
                int colorID = this.kaup.getTelemaColorID(getContext());
                if (colorID != 0)
                    kaubaNimetus.setTextColor(colorID);
                else
                    kaubaNimetus.setTextColor(vaikimisiVärv);
            }
            else
                kaubaNimetus.setText(Util.getHtmlKaubaNimetus(this.kaup));
        }

        // täiendav lisainfo
        if (textLisainfo != null) {
            // Product and price list extra info are joined with one space, for example "A" and "B"
            // give "A B", and "" and "B" give "B"; when both are empty the view is hidden.
            String lisainfo = this.kaup.lisainfo;
            if (kaup != null && kaup.hkaup != null && kaup.hkaup.lisainfo != null && kaup.hkaup.lisainfo.length() > 0)
                lisainfo += (lisainfo.length() > 0 ? " " : "") + kaup.hkaup.lisainfo;

            if (lisainfo.length() > 0) {
                textLisainfo.setText(lisainfo);
                textLisainfo.setVisibility(VISIBLE);
            } else {
                textLisainfo.setText("");
                textLisainfo.setVisibility(GONE);
            }
        }

        if (kaubakood != null)
            kaubakood.setText(this.kaup.kood);
        if (joonkood != null)
            joonkood.setText(this.kaup.joonkood);

        // The client price is shown only when the user lists client prices, and it is coloured as
        // a client price when the price list entry belongs to a client other than the base client;
        // without a price list entry the price stays blank.
        if (hind != null) {
            if (this.kaup.hkaup != null) {
                if (Seaded.kasutaja.kaubalistKliendihindadega)
                    hind.setText(Seaded.hindViewFormat.format(this.kaup.hkaup.hind));
                else
                    hind.setText(Seaded.hindViewFormat.format(this.kaup.hind));

                if (!this.kaup.hkaup.kliendikood.equals(Klient.baasKliendikood)
                        && Seaded.kasutaja.kaubalistKliendihindadega)
                    hind.setTextColor(getContext().getResources().getColor(R.color.kliendihind));
                else
                    hind.setTextColor(getContext().getResources().getColor(R.color.hind));
            } else
                hind.setText("");
        }

        // The stock label gets the default unit in brackets unless the user check on the next line
        // holds.
        if (labelLaoseis != null && !Seaded.kasTelema) {
            String laotekst = getContext().getString(R.string.laoseis);
            if (!Seaded.kasutaja.kasLiviko())
                laotekst += " (" + this.kaup.getVaikimisiÜhik() + ")";
            labelLaoseis.setText(laotekst);
        }

        if (this.laoseis != null)
            laoseis.setText(this.kaup.getLaoseisÜhikutes(this.kaup.getVaikimisiÜhik()));

        DokumendiRida rida = null;
        // For liik 9 or kasEstover the sold-out checkbox follows the stored row; on an unflagged
        // row a quantity of exactly 0 is reset to null so the row is not drawn as handled.
        if (this.tellimus != null && (this.tellimus.liik == 9 || Seaded.kasutaja.kasEstover())) {
            List<DokumendiRida> read = getTellimuseRead();
            if (read.size() > 0)
                rida = read.get(0);
            if (rida != null && rida.puudubMüügilt)
                checkBoxLäbiMüüdud.setChecked(true);
            else {
                checkBoxLäbiMüüdud.setChecked(false);
                if (this.kaup.tellitudKogus != null && this.kaup.tellitudKogus == 0)
                    this.kaup.tellitudKogus = null;
            }
        }

        // The stored row's availability wins when set; otherwise the price list entry decides, and
        // anything else leaves the box unchecked.
        if (Seaded.kasutaja.kasKaubaSaadavus()) {
            List<DokumendiRida> read = getTellimuseRead();
            if (read.size() > 0)
                rida = read.get(0);
            if (rida != null && rida.saadaval != null)
                checkBoxSaadaval.setChecked(rida.saadaval == Boolean.TRUE);
            else {
                if (this.kaup.hkaup != null && this.kaup.hkaup.saadaval == Boolean.TRUE)
                    checkBoxSaadaval.setChecked(true);
                else
                    checkBoxSaadaval.setChecked(false);
            }
        }

        // A row counts as handled and gets the highlight when it has an ordered quantity or is
        // flagged sold out; only rows with neither get empty quantity texts and no background.
        // Writing editKogus here passes through the TextWatcher, which saves only if the field has
        // focus.
        if (kaup.tellitudKogus != null) {
            if (tellitudKogus != null)
                tellitudKogus.setText(kaup.getTellitudKogusVaikimisiÜhikutes() +
                        (Seaded.kasTelema ? "" : " " + this.kaup.getVaikimisiÜhik()));
            if (editKogus != null)
                editKogus.setText(this.kaup.getTellitudKogusVaikimisiÜhikutes());
            setBackgroundColor(TellikmaTheme.getColorTegeletud(getContext()));
        } else {
            if (rida != null && rida.puudubMüügilt) {
                setBackgroundColor(TellikmaTheme.getColorTegeletud(getContext()));
            } else {
                if (tellitudKogus != null)
                    tellitudKogus.setText("");
                if (editKogus != null)
                    editKogus.setText("");
                setBackgroundColor(0);
            }
        }

        // Telema puhul kuvatakse vaikimisi ühiku pakend
        if (Seaded.kasTelema && textÜhik != null) {
            // The package of the default unit is shown, or nothing when the product has no package
            // for that unit.
            Pakend pakend = kaup.getPakend(kaup.getVaikimisiÜhik());
            if (pakend != null)
                textÜhik.setText(pakend.toString(false));
            else
                textÜhik.setText("");
        }
    }

    public Kaup getKaup() {
        return kaup;
    }

    private boolean kasLäbimüüdudKaubaRida() {
        return false;
    }
}
