/*
 * Builds the product card screen from the `kaubakaart` layout and keeps it in step with a
 * `KaupViewModel`. `bind` stores the model, sets which sections show for the current mode and user
 * settings, then fills the document, row, customer and product sections before wiring the event
 * handlers. Edits to price and discount go into the model, and the view then refreshes the
 * dependent fields: price, discount, margin, calculator and the changed-price marker. Each text
 * watcher acts only while its own field has focus, so the view's own `setText` calls do not feed
 * back into the model. Save, scanning, unit changes, similar products, barcode image and keyboard
 * opening are handed to the `KaupViewListener` set by the caller.
 */
package kma.tellikma.kaubad;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;

import com.google.android.material.textfield.TextInputLayout;

import kma.tellikma.OmaKeyboardManager;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.TellikmaTheme;
import kma.tellikma.Util;
import kma.tellikma.controls.BaseViewMVC;
import kma.tellikma.controls.KaubaHinnaAjaluguView;
import kma.tellikma.controls.PartiiValik;
import kma.tellikma.data.Kaubainfo;
import kma.tellikma.data.Pakend;
import kma.tellikma.data.Partii;
import kma.tellikma.mmt.KaubaParhisView;

/**
 * Wraps the inflated card as `rootView` and shows data from the model it was last bound to.
 */
public class KaupView extends BaseViewMVC {

    /**
     * Callbacks for actions the view does not handle itself; every call site checks for a null
     * listener first, so unset callbacks are ignored.
     */
    public interface KaupViewListener {
        void ühikMuutus(Pakend pakend);
        void kaameraSkänner();          // Kaameraga skännimine
        void sarnasedKaubad();
        void salvesta();
        void joonkoodiPilt();
        void klaviatuuriAvamine();
    }
    /**
     * Optional; with no listener set, the save, scan, tap and long-press actions do nothing.
     */
    KaupViewListener listener;
    public void setListener(KaupViewListener listener) { this.listener = listener; }

    TextView textNimetus;
    TextView textKaubakood;
    TextView textJoonkood;
    TextView textHind;
    TextView textLaoseis;
    TextView textTkKastis;
    TextView textMinHind;
    CheckBox checkErisoodus;
    TextView labelKliendiHind;      // Hinna label
    TextView textKliendiHind;       // Hind
    TextView textMinKogus;          // Min kogus
    Button buttonSalvesta;
    EditText editKogus;
    EditText editAllahindlus;
    CheckBox checkAllahindlusKliendihinnast;
    EditText editHind;
    TextInputLayout inputHind;      // Hinna labeli formateerimiseks
    PakendiValikView pakendiValik;
    PartiiValik partiiValik;
    EditText editLisainfo;
    ImageButton buttonScan;         // Lisainfo juurde
    WebView webView;
    KaubaParhisView kaubaParhisView;
    KaubaViimasedTellimisedView kaubaViimasedTellimisedView;
    HinnaValikView hinnaValikView;
    TableLayout tableKaubainfo;
    KaubaValjapanekView kaubaVäljapanekView;
    View viewFotod;
    HinnaKalkulaatorView viewHinnaKalkulaator;
    TextView textMarginaal;
    View viewMarginaal;
    View dokumendiReaPaneel;
    View viewLisainfo;

    Context context;
    /**
     * Assigned in `bind`; every display and event method reads it, so `bind` must run before any
     * of them.
     */
    KaupViewModel model;

    /**
     * Inflates without attaching to `parent`, so the caller decides where `rootView` goes; the
     * context comes from the inflater.
     */
    public KaupView(LayoutInflater inflater, ViewGroup parent) {
        rootView = inflater.inflate(R.layout.kaubakaart, parent, false);
        context = inflater.getContext();
        findViews(rootView);
    }

    /**
     * Created only in `bind` for Telema when the document is editable; otherwise it stays null.
     */
    OmaKeyboardManager keyboardManager;

    private void findViews(View rootView) {
        textNimetus = rootView.findViewById(R.id.textNimetus);
        textKaubakood = rootView.findViewById(R.id.textKaubakood);
        textJoonkood = rootView.findViewById(R.id.textJoonkood);
        textHind = rootView.findViewById(R.id.textHind);
        textLaoseis = rootView.findViewById(R.id.textLaoseis);
        tableKaubainfo = rootView.findViewById(R.id.tableKaubainfo);
        textTkKastis = rootView.findViewById(R.id.textTkKastis);
        textMinHind = rootView.findViewById(R.id.textMinHind);
        checkErisoodus = rootView.findViewById(R.id.checkErisoodus);
        dokumendiReaPaneel = rootView.findViewById(R.id.tellimuseReaPaneel);
        labelKliendiHind = rootView.findViewById(R.id.labelKliendiHind);
        textKliendiHind = rootView.findViewById(R.id.textKliendiHind);
        textMinKogus = rootView.findViewById(R.id.textMinKogus);
        buttonSalvesta = rootView.findViewById(R.id.buttonSalvesta);
        editKogus = rootView.findViewById(R.id.editKogus);
        editAllahindlus = rootView.findViewById(R.id.editAllahindlus);
        editHind = rootView.findViewById(R.id.editHind);
        inputHind = rootView.findViewById(R.id.inputHind);
        editLisainfo = rootView.findViewById(R.id.editReaLisainfo);
        buttonScan = rootView.findViewById(R.id.buttonScan);
        pakendiValik = rootView.findViewById(R.id.ühikuValik);
        kaubaViimasedTellimisedView = rootView.findViewById(R.id.viewKaubaViimasedTellimised);
        kaubaParhisView = rootView.findViewById(R.id.viewKaubaParhis);
        viewLisainfo = rootView.findViewById(R.id.viewReaLisainfo);
        checkAllahindlusKliendihinnast = rootView.findViewById(R.id.checkAllahindlusKliendihinnast);
        hinnaValikView = rootView.findViewById(R.id.viewHinnaValik);
        partiiValik = rootView.findViewById(R.id.partiiValik);
        kaubaVäljapanekView = rootView.findViewById(R.id.viewKaubaVäljapanek);
        viewFotod = rootView.findViewById(R.id.viewFotod);
        viewHinnaKalkulaator = rootView.findViewById(R.id.viewHinnaKalkulaator);
        viewMarginaal = rootView.findViewById(R.id.viewMarginaal);
        textMarginaal = rootView.findViewById(R.id.textMarginaal);
        webView = rootView.findViewById(R.id.webViewKaubaAndmed);
    }

    /**
     * Order matters here: visibility and mode setup come first, then the four display passes, and
     * `setEvents` last, because it reads the focus and enabled state those passes leave behind.
     */
    public void bind(KaupViewModel model) {
        this.model = model;
        if (Seaded.kasTelema) {
            rootView.findViewById(R.id.viewMinHind).setVisibility(View.GONE);
        }
        if (!Seaded.kasTelema) {
            checkAllahindlusKliendihinnast.setVisibility(View.GONE);
        }
        checkErisoodus.setVisibility(Seaded.kasEstover() ? View.VISIBLE : View.GONE);
        viewHinnaKalkulaator.setVisibility(Seaded.kasutaja.hinnaKalkulaator ? View.VISIBLE : View.GONE);
        viewFotod.setVisibility(model.kasPildistamine() ? View.VISIBLE : View.GONE);

        if (Seaded.kasTelema) {
            webView.setVisibility(View.GONE);
        } else {
            // Html sisu näitamiseks
            webView.setBackgroundColor(0);
            // A colour value of 0 is fully transparent, so the card background shows through the
            // HTML area.
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setDefaultFontSize(TellikmaTheme.getWebViewTekstiSuurus(context));
            webView.setInitialScale(100);
            webView.loadData("","text/html","utf-8");
        }
        rootView.findViewById(R.id.viewTkKastis).setVisibility(Seaded.kasTelema ? View.GONE : View.VISIBLE);

        // TELEMA. Lisa numbriklavatuur sisendväljadele
        if (Seaded.kasTelema && model.dokument != null && model.dokument.kasVõibMuuta()) {
            keyboardManager = new OmaKeyboardManager(context);
            keyboardManager.lisaLahter(editKogus, rootView.findViewById(R.id.viewKogusKeyboard));
            keyboardManager.lisaLahter(editAllahindlus, rootView.findViewById(R.id.viewAllahindlusKeyboard));
            keyboardManager.lisaLahter(editHind, rootView.findViewById(R.id.viewHindKeyboard));
        }
        // The row note field is always shown in Telema and otherwise only when the user setting
        // allows it.
        viewLisainfo.setVisibility(Seaded.kasTelema || Seaded.kasutaja.dokumendiReaLisainfo ? View.VISIBLE : View.GONE);
        buttonScan.setVisibility(model.kasLisainfoSkänn() ? View.VISIBLE : View.GONE);

        // Each of these four passes can also be called alone later, to refresh one section after a
        // change.
        kuvaDokument();
        kuvaDokumendiRida();
        kuvaKlient();
        kuvaKaup();
        setEvents();
    }

    /**
     * Dokumendi tasemel muutused dokumendikaardi kohta
     */
    public void kuvaDokument() {
        kaubaVäljapanekView.bindDokument(model.dokument);
        editKogus.setEnabled(model.kasSaabDokumentiMuuta());
        editAllahindlus.setEnabled(model.kasSaabHindaMuuta());
        editHind.setEnabled(model.kasSaabHindaMuuta());
        editLisainfo.setEnabled(model.kasSaabDokumentiMuuta());
        buttonScan.setEnabled(model.kasSaabDokumentiMuuta());
        checkAllahindlusKliendihinnast.setEnabled(model.kasSaabDokumentiMuuta());
        checkErisoodus.setEnabled(model.kasSaabDokumentiMuuta());
        pakendiValik.listPakendid.setEnabled(model.kasSaabDokumentiMuuta());
        // With a null document the row panel and save button are hidden, so the card then shows
        // product data only.
        dokumendiReaPaneel.setVisibility(model.dokument != null ? View.VISIBLE : View.GONE);       // Kui pole dokumendi juures avatud
        buttonSalvesta.setVisibility(model.dokument != null ? View.VISIBLE : View.GONE);       // Kui pole dokumendi juures avatud

        // Dokumendi liik 10: hinnad, rea paneel, fotod ja tellimiste info peidetakse
        if (model.dokument != null && model.dokument.liik == 10) {
            rootView.findViewById(R.id.viewHinnad).setVisibility(View.GONE);
            dokumendiReaPaneel.setVisibility(View.GONE);
            viewFotod.setVisibility(View.GONE);
            kaubaParhisView.setVisibility(View.GONE);
            kaubaViimasedTellimisedView.setVisibility(View.GONE);
        }
        buttonSalvesta.setEnabled(model.kasSaabDokumentiMuuta());
    }


    /**
     * Dokumendi rea andmete (kogus jne) kuvamine
     */
    public void kuvaDokumendiRida() {
        // Allahindlus kliendihinnast
        checkAllahindlusKliendihinnast.setChecked(KaupViewModel.allahindlusKliendihinnast);

        viewHinnaKalkulaator.bindKaup(model.kaup);
        kaubaVäljapanekView.setVisibility(model.kasVäljapanekuSisestamine() ? View.VISIBLE : View.GONE);
        kaubaVäljapanekView.setListener(muutus -> Util.transition((ViewGroup)rootView.findViewById(R.id.viewRoot)));

        buttonSalvesta.setOnClickListener(v -> {
            if (listener != null) listener.salvesta();
        });

        // Kogus formateeritult
        Double tellitudKogus = model.getTellitudKogusÜhikus();
        // A null quantity leaves the field empty rather than showing zero.
        editKogus.setText(tellitudKogus != null ? Seaded.kogusFormat.format(tellitudKogus) : "");
        // Reselects the text when the field already has focus, so the next key press replaces the
        // old quantity.
        if (editKogus.isFocused() && model.kasSaabDokumentiMuuta()) editKogus.selectAll();

        // TELLIKMA. Hinna valik
        if (!Seaded.kasTelema) {
            hinnaValikView.bind(model.hinnad, rootView.findViewById(R.id.viewHind));
            // The price picker is shown only when there is more than one price to choose from.
            hinnaValikView.setVisibility(model.hinnad.size() > 1 ? View.VISIBLE : View.GONE);
            hinnaValikView.setListener(kaup -> {
                // Picking a price does nothing on a read-only document or when the price may not
                // be changed.
                if (!model.kasSaabDokumentiMuuta() || !model.kasSaabHindaMuuta()) return;
                editHind.setText(Seaded.hindEditFormat.format(kaup.hind));
                editHind.selectAll();
                // The price watcher ignores `setText` when the field lacks focus, so the update
                // has to be pushed here; with focus the watcher already calls `hindMuutus`.
                if (!editHind.hasFocus()) {
                    hindMuutus();
                }
            });

        } else {
            hinnaValikView.setVisibility(View.GONE);
        }

        partiiValik.setVisibility(model.kasPartiiValik() ? View.VISIBLE : View.GONE);
        partiiValik.setKasVõibMuuta(model.kasSaabDokumentiMuuta());
        if (model.dokumendiRida != null)
            partiiValik.setPartiiID(model.dokumendiRida.partiiID);

        kuvaHind();
        kuvaAllahindlus();
        kuvaMuudetudHinnaTunnus();
        checkErisoodus.setChecked(model.dokumendiRida != null && model.dokumendiRida.erisoodus ? true : false);
        // Passes the current unit name so the package list can mark it; a null unit passes null.
        pakendiValik.bindPakendid(model.pakendid, model.ühik != null ? model.ühik.nimetus : null);
        editLisainfo.setText(model.dokumendiRida != null ? model.dokumendiRida.lisainfo : "");

        // TELLIKMA. Väljapanekuinfo
        if (Seaded.kasVäljapanekuinfo() && !Seaded.kasTelema) {
            // Shows display data for the row together with the customer price-list item.
            kaubaVäljapanekView.bindKaubaVäljapanek(model.dokumendiRida, model.hinnakirjaKaup);
        }
    }


    /**
     * Kliendi tasemel muutused
     */
    public void kuvaKlient() {
        ((View) textKliendiHind.getParent()).setVisibility(model.getKliendikood() != null ? View.VISIBLE : View.INVISIBLE);
        ((View) textMinKogus.getParent()).setVisibility(model.getKliendikood() != null ? View.VISIBLE : View.INVISIBLE);
        kaubaViimasedTellimisedView.setVisibility(model.getKliendikood() != null ? View.VISIBLE : View.GONE);

        // Ainult telemas
        kaubaParhisView.setVisibility(Seaded.kasTelema && model.getKliendikood() != null ? View.VISIBLE : View.GONE);
    }


    /**
     * Kauba tasemel muutused laos muutuvad andmed
     */
    public void kuvaKaup() {
        textNimetus.setText(model.kaup.getHtmlKaubaNimetus(context));
        textKaubakood.setText(model.kaup.kood);
        Util.jooniAlla(textJoonkood, model.kaup.joonkood);
        textJoonkood.setTextColor(context.getResources().getColor(R.color.link_color));
        // Concatenating with an empty string turns the numeric pieces-per-box value into text.
        textTkKastis.setText("" + model.kaup.kastis);
        textHind.setText(Seaded.hindViewFormat.format(model.getBaasHind()));
        textKliendiHind.setText(model.hinnakirjaKaup != null ? Seaded.hindViewFormat.format(model.hinnakirjaKaup.hind) : "");
        textMinHind.setText(Seaded.hindViewFormat.format(model.kaup.minHind));
        if (Seaded.kasTelema) kuvaHinnaAjalugu();

        // Dünaamiline kaubainfo
        if (Seaded.kasTelema && !model.dünaamilineKaubainfoLisatud) {
            koostaTelemaDünaamilineKauabaInfo();
            model.dünaamilineKaubainfoLisatud = true;
        }
        kuvaKaubaAndmedÜhikus();
    }


    /**
     * Adds one two-column table row per info item of the product, with the name styled as a label
     * and the value as secondary text.
     */
    private void koostaTelemaDünaamilineKauabaInfo() {
        for (Kaubainfo rida: model.kaup.kaubaInfo) {
            TableRow row = new TableRow(context);

            TextView label = new TextView(context);
            // Two trailing spaces separate the name column from the value column.
            label.setText(rida.infoNimi + "  ");
            label.setTextAppearance(context, TellikmaTheme.getStyleLabel());
            row.addView(label);

            TextView tekst = new TextView(context);
            tekst.setText(rida.infoSisu);
            tekst.setTextAppearance(context, TellikmaTheme.getStyleTekst2());
            row.addView(tekst);

            tableKaubainfo.addView(row);
        }

    }

    /**
     * Kaubakaardi portion sõltub ühikust
     */
    public void kuvaKaubaAndmedÜhikus() {
        // Min kogus
        double minKogus = Seaded.kasTelema ? model.getKaubaMinKogusÜhikus() : model.getKaubaMinKogus();
        textMinKogus.setText(Seaded.kogusFormat.format(minKogus));

        // Kauba laoseis (ühikutes)
        textLaoseis.setText(model.getLaoseisÜhikutes());
    }

    /**
     * Attaches the touch, long-press and edit handlers; on a read-only document only the barcode
     * tap and similar-products handlers are set.
     */
    public void setEvents() {
        // Joonkoodi pildi kuvamine (puudutus)
        GestureDetectorCompat gesture = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener());
        gesture.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                // Called only after a double tap has been ruled out, so a double tap does not open
                // the barcode image.
                if (listener != null) listener.joonkoodiPilt();
                return false;
            }
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                return false;
            }
            @Override
            public boolean onDoubleTapEvent(MotionEvent event) {
                return false;
            }
        });
        textJoonkood.setOnTouchListener((v,e) -> {
            gesture.onTouchEvent(e);
            // Returning false lets the touch carry on to the view's own handling after the gesture
            // detector has seen it.
            return false;
        });

        // Sarnaste valimine
        if (model.sarnasteValimine) {
            textNimetus.setLongClickable(true);
            textNimetus.setOnLongClickListener(v -> {
                if (listener != null) listener.sarnasedKaubad();
                return true;
            });
        }

        // All handlers below change the row, so a read-only document gets none of them.
        if (!model.kasSaabDokumentiMuuta()) return;

        // Pakendi valikud
        pakendiValik.setListener(pakend -> {
            if (listener != null) listener.ühikMuutus(pakend);
        });

        partiiValik.setListener(() -> {
           Partii partii = partiiValik.getPartii();
           // A batch price of 0 is taken as no batch price, and the current price is kept.
           if (partii != null && partii.hind != 0) {
               editHind.setText(Seaded.hindEditFormat.format(partii.hind));
               if (!editHind.hasFocus()) hindMuutus();
           }
        });

        // Allahindluse muutmine
        editAllahindlus.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Keeps `kuvaAllahindlus` from feeding its own `setText` back into the model.
                if (!editAllahindlus.hasFocus()) return;        // Ainult siis kui fookuses
                model.setAllahindlus(Util.parseDouble(s.toString()));
                // The new price goes into `editHind` while this field has focus, so the price
                // watcher ignores it and there is no loop.
                kuvaHind();
                kuvaMuudetudHinnaTunnus();
            }
        });

        // Hinna muutmine
        editHind.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // The same focus rule keeps the price set by `kuvaHind`, the price picker or the
                // batch picker from re-entering the model.
                if (!editHind.hasFocus()) return;
                hindMuutus();
            }
        });

        // Kas arvutada allahindlus kliendihinnast
        checkAllahindlusKliendihinnast.setOnClickListener(v -> {

            // Jätan praeguse fookuse meelde ja taastan selle pärast ümberarvutust
            View focus = Util.getActivity(rootView).getCurrentFocus();

            // Moving focus to the quantity field first means neither the price nor the discount
            // watcher acts on the `setText` calls below.
            editKogus.requestFocus();
            KaupViewModel.allahindlusKliendihinnast = checkAllahindlusKliendihinnast.isChecked();
            kuvaHind();
            kuvaAllahindlus();
            if (focus != null) focus.requestFocus();
        });

        // Kuva klaviatuur. Telemas avab klaviatuuri OmaKeyboardManager
        if (!Seaded.kasTelema && editKogus.isEnabled() && editKogus.isFocused())
            if (listener != null) listener.klaviatuuriAvamine();

        // Kaameraga skännimine
        buttonScan.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (listener != null) listener.kaameraSkänner();
            }
        });
    }

    /**
     * Hind muudeti kasutaja poolt
     */
    private void hindMuutus() {
        // Text that does not parse goes to the model as whatever `Util.parseDouble` returns.
        Double uusHind = Util.parseDouble(editHind.getText().toString());
        model.setHind(uusHind);
        // Refreshing the discount is safe while the price field has focus, because the discount
        // watcher ignores text set without focus.
        kuvaAllahindlus();
        kuvaMarginaal();
        viewHinnaKalkulaator.arvutaKalkulaatoriHind(uusHind);
        kuvaMuudetudHinnaTunnus();
    }

    /**
     * Kui kasutaja muutis müügihinda, siis rõhutan seda tagasiside andmiseks
     */
    private void kuvaMuudetudHinnaTunnus() {
        boolean kasMuudetud = !model.kasVaikimisiHind(Util.parseDouble(editHind.getText().toString()));
        inputHind.setHintTextAppearance(kasMuudetud ? R.style.label1_eri : R.style.label1);
    }

    /**
     * Müügihinna muutmisel arvutatakse turustuse marginaal
     */
    private void kuvaMarginaal() {
        textMarginaal.setText(model.getMarginaalStr());
        viewMarginaal.setVisibility(model.getMarginaalStr().length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Kuvatakse kaubale kliendi hinnaajalugu
     */
    private void kuvaHinnaAjalugu() {
        KaubaHinnaAjaluguView hinnaView = new KaubaHinnaAjaluguView(context, null);
        ViewGroup kaubakaart = rootView.findViewById(R.id.hinnaAjaluguView);
        kaubakaart.removeAllViews();
        kaubakaart.addView(hinnaView);
        hinnaView.kuvaAjalugu(model.kaup.kood, model.getKliendikood());
    }

    /**
     * Shows the model's discount with the quantity number format; a null discount leaves the field
     * empty.
     */
    protected void kuvaAllahindlus() {
        Double allahindlus = model.getAllahindlus();
        editAllahindlus.setText(allahindlus != null ? Seaded.kogusFormat.format(allahindlus) : "");
    }

    /**
     * Does nothing without a document row, leaving the price field as it was; otherwise it shows
     * the row price and passes it to the calculator and margin.
     */
    protected void kuvaHind() {
        if (model.dokumendiRida == null) return;
        editHind.setText(Seaded.hindEditFormat.format(model.dokumendiRida.getHind()));
        viewHinnaKalkulaator.arvutaKalkulaatoriHind(model.dokumendiRida.getHind());
        kuvaMarginaal();
    }

}
