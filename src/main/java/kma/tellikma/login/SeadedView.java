/*
 * Builds the settings screen, copies a Kasutaja object's preferences into its widgets, and reads
 * the edited values back into that same object. The constructor inflates the layout, hides or
 * shows sections according to Seaded.kasTelema and Seaded.kasutaja, fills the fixed spinners and
 * wires the click handlers. A caller then sets a SeadedViewListener, calls bindKasutaja, and later
 * calls getKasutaja, which writes into the object passed to bindKasutaja and returns it. Backup
 * files go through bindVarukoopiaFailid, which parses file names into VarukoopiaFail entries, and
 * kuvaVarukoopiateNimekiri, which shows a list whose row clicks are reported back to the listener.
 */
package kma.tellikma.login;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import kma.tellikma.OmaKeyboardManager;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.controls.BaseViewMVC;
import kma.tellikma.data.Kasutaja;

public class SeadedView extends BaseViewMVC {

    /**
     * Separator inside backup file names; bindVarukoopiaFailid splits names on it and takes the
     * first part as the description and the third as the timestamp.
     */
    private static final String VARUKOOPIA_SUFIKS = "__";

    View rootView;
    Context context;
    OmaKeyboardManager keyboardManager;

    TextView textViewVersioon;
    EditText editKasutaja;
    EditText editParool;
    EditText editServer;
    MaterialButtonToggleGroup taustaValik;
    MaterialButtonToggleGroup tekstiSuuruseValik;
    MaterialButtonToggleGroup vaikimisiÜhik;
    MaterialButtonToggleGroup vaikimisiÜhikDokumendil;
    Spinner listKeel;
    Spinner listAsukohaFilter;
    Spinner listHinnaKpv;
    Spinner listSyncMode;
    Spinner listAsendatav;
    EditText editOmanik;
    EditText editKirjeldus;
    EditText editValuuta;
    EditText editJärgmineArveNr;
    MaterialButtonToggleGroup kiirSisestus;
    EditText editAjalugu;
    ListView listVarukoopiad;
    Button buttonTaastaVarukoopia;
    Button buttonLaeProfiil;
    View viewJärgmineArveNr;
    View viewAsendatav;
    TextView textAsendatav;
    SwitchMaterial checkPildiAken;
    SwitchMaterial checkVäljapanek;
    SwitchMaterial checkHinnaKalkulaator;

    Spinner spinnerSeadmed;
    ImageView buttonKmaInfo;

    /**
     * Filled by bindVarukoopiaFailid, which clears it first; the list shown on screen comes from
     * the argument given to kuvaVarukoopiateNimekiri.
     */
    ArrayList<VarukoopiaFail> varukoopiaFailid = new ArrayList<>();

    SeadedViewListener listener;
    /**
     * Set by bindKasutaja and mutated in place by getKasutaja, so getKasutaja must not be called
     * before a bind.
     */
    Kasutaja kasutaja;

    /**
     * Callbacks for user actions; every call site checks listener for null, so actions taken
     * before setListener are dropped.
     */
    interface SeadedViewListener {
        void laeProfiil(Kasutaja taidetudKasutaja);
        void taastaVarukoopiast();
        void varukoopiaFailValitud(VarukoopiaFail varukoopiaFail);
        void upgrade();
        void skännerValiti(String skänner);
        void kmaInfo();
    }

    /**
     * Visibility is fixed here from static Seaded flags read once, so later changes to those flags
     * do not change an already built view.
     */
    public SeadedView(LayoutInflater layoutInflater, ViewGroup container) {
        rootView = layoutInflater.inflate(R.layout.seaded, container, false);
        context = layoutInflater.getContext();
        findViews(rootView);

        rootView.findViewById(R.id.viewValuuta).setVisibility(Seaded.kasTelema ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.vaikimisiMüügiÜhik).setVisibility(Seaded.kasTelema ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.vaikimisiViimaneÜhik).setVisibility(Seaded.kasTelema ? View.GONE : View.VISIBLE);
        listVarukoopiad.setVisibility(View.GONE);
        viewAsendatav.setVisibility(View.GONE);

        if (Seaded.kasTelema) // Telema seaded
        {
            rootView.findViewById(R.id.inputOmanik).setVisibility(View.GONE);
            rootView.findViewById(R.id.viewSyncMode).setVisibility(View.VISIBLE);
        } else // tellikma-seaded
        {
            viewJärgmineArveNr.setVisibility(View.GONE);
            rootView.findViewById(R.id.viewHinnaKpv).setVisibility(View.GONE);
            rootView.findViewById(R.id.viewSyncMode).setVisibility(View.GONE);
            buttonLaeProfiil.setVisibility(View.GONE);
        }

        rootView.findViewById(R.id.viewKaubaühikDokumendil).setVisibility(!Seaded.kasTelema && !Seaded.kasHammerJack() ? View.GONE : View.VISIBLE);
        // The distance filter is shown only outside kasTelema mode and only when a user exists who
        // is not marked autojuht; with Seaded.kasutaja null it stays hidden.
        rootView.findViewById(R.id.viewAsukohaFilter).setVisibility(!Seaded.kasTelema && Seaded.kasutaja != null && !Seaded.kasutaja.autojuht ? View.VISIBLE : View.GONE);

        if (Seaded.kasTelema)
            rootView.findViewById(R.id.viewSkänner).setVisibility(View.GONE);

        rootView.findViewById(R.id.viewServer).setVisibility(!Seaded.kasTelema ? View.GONE : View.VISIBLE);

        // sync-mode spinner
        ArrayAdapter<String> syncModeAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        // The two entries are added in the order full, dual; bindKasutaja and getKasutaja look
        // them up by their string, not by position.
        syncModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        syncModeAdapter.add(context.getString(R.string.syncFull));
        syncModeAdapter.add(context.getString(R.string.syncDual));
        listSyncMode.setAdapter(syncModeAdapter);
        Util.vaikimisiValik(listSyncMode);

        // keelte spinner
        ArrayAdapter<String> keelAdapter = new ArrayAdapter<>(context, R.layout.item_lihtne);
        keelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        keelAdapter.add(context.getString(R.string.keel_inglise));
        keelAdapter.add(context.getString(R.string.keel_eesti));
        keelAdapter.add(context.getString(R.string.keel_läti));
        keelAdapter.add(context.getString(R.string.keel_leedu));
        keelAdapter.add(context.getString(R.string.keel_soome));
        // The Russian entry exists only outside kasTelema mode, so a bound "ru" finds no position
        // in this adapter there.
        if (!Seaded.kasTelema) // Telemale ei lisa
            keelAdapter.add(context.getString(R.string.keel_vene));
        listKeel.setAdapter(keelAdapter);
        Util.vaikimisiValik(listSyncMode);

        // asukoha spinner
        ArrayAdapter<String> asukohaAdapter = new ArrayAdapter<>(context, R.layout.item_lihtne);
        asukohaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Index order matters: bindKasutaja and getKasutaja map positions 0 to 5 to 500, 1000,
        // 3000, 10000, 25000 and 100000 metres.
        asukohaAdapter.add("500m");
        asukohaAdapter.add("1km");
        asukohaAdapter.add("3km");
        asukohaAdapter.add("10km");
        asukohaAdapter.add("25km");
        asukohaAdapter.add("100km");
        listAsukohaFilter.setAdapter(asukohaAdapter);
        Util.vaikimisiValik(listSyncMode);

        // hinna-kpv spinner
        ArrayAdapter<String> hinnaKpvAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        hinnaKpvAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        hinnaKpvAdapter.add(context.getString(R.string.tellimuseAeg));
        hinnaKpvAdapter.add(context.getString(R.string.tarneaeg));
        listHinnaKpv.setAdapter(hinnaKpvAdapter);
        Util.vaikimisiValik(listSyncMode);

        setEvents();

        // Only kasTelema mode registers editAjalugu with the custom keyboard manager; otherwise
        // keyboardManager stays null.
        if (Seaded.kasTelema) {
            keyboardManager = new OmaKeyboardManager(context);
            keyboardManager.lisaLahter(editAjalugu, (ViewGroup) rootView.findViewById(R.id.viewAjalugu));
        }

        // KMA info
        buttonKmaInfo.setVisibility(View.GONE);
        // The button starts hidden; the text watcher below is the only code here that shows it.
        buttonKmaInfo.setOnClickListener(v -> { if (listener != null) listener.kmaInfo(); });

        editKasutaja.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the button when the trimmed user name equals "kma" ignoring case, so "KMA
                // " shows it and "kmax" hides it; setText in bindKasutaja also fires this watcher.
                buttonKmaInfo.setVisibility(
                        editKasutaja.getText().toString().trim().equalsIgnoreCase("kma")
                        ? View.VISIBLE
                        : View.GONE
                    );
            }
        });
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    /**
     * Resolves the widget fields from the inflated layout; it must run before any code that
     * touches them, which is why the constructor calls it first.
     */
    private void findViews(View rootView) {
        textViewVersioon = rootView.findViewById(R.id.textViewVersioon);
        buttonKmaInfo = rootView.findViewById(R.id.buttonKmaInfo);
        editOmanik = rootView.findViewById(R.id.editOmanik);
        editKirjeldus = rootView.findViewById(R.id.editKirjeldus);
        editKasutaja = rootView.findViewById(R.id.editKasutaja);
        editParool = rootView.findViewById(R.id.editParool);
        editServer = rootView.findViewById(R.id.editServer);
        editJärgmineArveNr = rootView.findViewById(R.id.editJärgmineArveNr);
        buttonTaastaVarukoopia = rootView.findViewById(R.id.buttonTaastaVarukoopia);
        viewJärgmineArveNr = rootView.findViewById(R.id.viewJärgmineArveNr);
        kiirSisestus = rootView.findViewById(R.id.kiirSisestus);
        editAjalugu = rootView.findViewById(R.id.editAjalugu);
        listKeel = rootView.findViewById(R.id.spinnerKeel);
        vaikimisiÜhik = rootView.findViewById(R.id.vaikimisiÜhik);
        vaikimisiÜhikDokumendil = rootView.findViewById(R.id.vaikimisiÜhikDokumendil);
        listAsukohaFilter = rootView.findViewById(R.id.spinnerAsukohafilter);
        listHinnaKpv = rootView.findViewById(R.id.spinnerHinnaKpv);
        editValuuta = rootView.findViewById(R.id.editValuuta);
        listVarukoopiad = rootView.findViewById(R.id.listVarukoopiad);
        listSyncMode = rootView.findViewById(R.id.spinnerSyncMode);
        buttonLaeProfiil = rootView.findViewById(R.id.buttonLaeProfiil);
        viewAsendatav = rootView.findViewById(R.id.viewAsendatav);
        listAsendatav = rootView.findViewById(R.id.spinnerAsendatav);
        textAsendatav = rootView.findViewById(R.id.textAsendatav);
        taustaValik = rootView.findViewById(R.id.taustaValik);
        tekstiSuuruseValik = rootView.findViewById(R.id.tekstiSuuruseValik);
        spinnerSeadmed = rootView.findViewById(R.id.spinnerSeadmed);
        checkVäljapanek = rootView.findViewById(R.id.checkVäljapanek);
        checkHinnaKalkulaator = rootView.findViewById(R.id.checkHinnaKalkulaator);
        checkPildiAken = rootView.findViewById(R.id.checkPildiAken);
    }

    /**
     * Wires the click handlers; the version label gets its handler only when Seaded.kasutaja is
     * non-null at construction.
     */
    private void setEvents() {
        buttonTaastaVarukoopia.setOnClickListener(v -> {if (listener != null) listener.taastaVarukoopiast();});

        if (Seaded.kasutaja != null)
            textViewVersioon.setOnClickListener(v -> {if (listener != null) listener.upgrade();});

        // Builds a new Kasutaja holding only server, user name and password, not the bound object,
        // so other unsaved edits are not included.
        buttonLaeProfiil.setOnClickListener(v -> {
            Kasutaja k = new Kasutaja();

            k.server = editServer.getText().toString().trim();
            k.kasutajanimi = editKasutaja.getText().toString().trim();
            k.parool = editParool.getText().toString().trim();

            if (listener != null)
                listener.laeProfiil(k);
        });

        listVarukoopiad.setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null)
                listener.varukoopiaFailValitud((VarukoopiaFail) parent.getItemAtPosition(position));
        });
    }

    public void setListener(SeadedViewListener listener) {
        this.listener = listener;
    }

    /**
     * Copies every preference of k into the widgets and keeps k for getKasutaja; numeric codes are
     * turned into checked buttons or spinner positions.
     */
    public void bindKasutaja(Kasutaja k) {
        this.kasutaja = k;

        try {
            // Both branches show the package version name; with a user present it goes through
            // Util.jooniAlla, matching the click handler wired in setEvents. If the lookup throws,
            // the label keeps its previous text.
            if (Seaded.kasutaja != null)
                Util.jooniAlla(textViewVersioon, context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            else
                textViewVersioon.setText(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception e) {
        }

        editOmanik.setText(k.ettevõte);
        editKirjeldus.setText(k.kirjeldus);
        editKasutaja.setText(k.kasutajanimi);
        editParool.setText(k.parool);
        editServer.setText(k.server);
        editJärgmineArveNr.setText(k.järgmineArveNr);

        // Code 1 checks on and 2 checks off; anything else checks the third button, which
        // getKasutaja writes back as 3, so a bound 0 is saved as 3.
        if (k.kiirSisestus == 1)
            kiirSisestus.check(R.id.kiirSisestusSees);
        else if (k.kiirSisestus == 2)
            kiirSisestus.check(R.id.kiirSisestusVäljas);
        else
            kiirSisestus.check(R.id.kiirSisestusNutikas);

        String keel = "";

        // Maps the stored language code to its display string; an unknown code leaves keel empty
        // and the spinner selection unchanged.
        if (k.keel.equals("et"))
            keel = context.getString(R.string.keel_eesti);
        else if (k.keel.equals("lv"))
            keel = context.getString(R.string.keel_läti);
        else if (k.keel.equals("lt"))
            keel = context.getString(R.string.keel_leedu);
        else if (k.keel.equals("en"))
            keel = context.getString(R.string.keel_inglise);
        else if (k.keel.equals("fi"))
            keel = context.getString(R.string.keel_soome);
        else if (k.keel.equals("ru"))
            keel = context.getString(R.string.keel_vene);

        // Selection is by display string, so the adapter order in the constructor does not matter;
        // false avoids animating the change.
        if (keel.length() > 0)
            listKeel.setSelection(
                    ((ArrayAdapter<String>) listKeel.getAdapter()).getPosition(keel)
                        , false);

        // Code 2 selects the last used unit and 1 the sales unit; any other value falls back to
        // the base unit.
        if (k.kaubaÜhik == 2)
            vaikimisiÜhik.check(R.id.vaikimisiViimaneÜhik);
        else if (k.kaubaÜhik == 1)
            vaikimisiÜhik.check(R.id.vaikimisiMüügiÜhik);
        else
            vaikimisiÜhik.check(R.id.vaikimisiPõhiÜhik);

        vaikimisiÜhikDokumendil.check(k.kaubaÜhikDokumendil == 1 ? R.id.vaikimisiValitudÜhikDokumendil : R.id.vaikimisiPõhiÜhikDokumendil);

        // Converts metres to a spinner index, for example 3000 gives 2 ("3km") and 10000 gives 3;
        // any value not in the list, such as 2000 or 500, gives index 0 ("500m").
        int ski = k.asukohaFilter == 1000 ? 1 : k.asukohaFilter == 3000 ? 2 : k.asukohaFilter == 10000 ? 3 : k.asukohaFilter == 25000 ? 4 : k.asukohaFilter == 100000 ? 5 : 0;
        listAsukohaFilter.setSelection(ski, false);

        // Only 1 selects delivery time; every other value selects order time.
        if (k.hinnaKpv == 1)
            listHinnaKpv.setSelection(((ArrayAdapter<String>) listHinnaKpv.getAdapter()).getPosition(context.getString(R.string.tarneaeg)), false);
        else
            listHinnaKpv.setSelection(((ArrayAdapter<String>) listHinnaKpv.getAdapter()).getPosition(context.getString(R.string.tellimuseAeg)), false);

        if (k.syncMode == 1)
            listSyncMode.setSelection(((ArrayAdapter<String>) listSyncMode.getAdapter()).getPosition(context.getString(R.string.syncDual)), false);
        else
            listSyncMode.setSelection(((ArrayAdapter<String>) listSyncMode.getAdapter()).getPosition(context.getString(R.string.syncFull)), false);

        taustaValik.check(k.heleTaust ? R.id.taustHele : R.id.taustTume);

        if (k.tekstisuurus == 1)
            tekstiSuuruseValik.check(R.id.suurusVäike);
        else if (k.tekstisuurus == 2)
            tekstiSuuruseValik.check(R.id.suurusSuur);
        else
            tekstiSuuruseValik.check(R.id.suurusNorm);

        editValuuta.setText(k.valuuta);

        // For an existing user in kasTelema mode the load button is hidden, and a stored replaced
        // user is shown as fixed text instead of the spinner.
        if (Seaded.kasTelema && k.ID > 0) {
            buttonLaeProfiil.setVisibility(View.GONE);

            if (k.asendatav.length() > 0) {
                viewAsendatav.setVisibility(View.VISIBLE);
                textAsendatav.setVisibility(View.VISIBLE);
                textAsendatav.setText(k.asendatav);
                listAsendatav.setVisibility(View.GONE);
            }
        }
        // Zero or a negative count is shown as an empty field, which getKasutaja parses back to 0.
        editAjalugu.setText(k.ajalugu > 0 ? Integer.toString(k.ajalugu) : "");
        checkVäljapanek.setVisibility(k.väljapanekuinfo && !Seaded.kasTelema ? View.VISIBLE : View.GONE);
        checkVäljapanek.setChecked(k.kasutajaVäljapanekuinfo == 1);
        checkHinnaKalkulaator.setVisibility(!Seaded.kasTelema ? View.VISIBLE : View.GONE);
        checkHinnaKalkulaator.setChecked(k.hinnaKalkulaator);
        checkPildiAken.setVisibility(!Seaded.kasTelema ? View.VISIBLE : View.GONE);
        checkPildiAken.setChecked(k.pildiAken);

        // A user whose ID is 0 gets no restore button.
        if (k.ID == 0)
            buttonTaastaVarukoopia.setVisibility(View.GONE);
    }

    /**
     * Replaces the replaced-user spinner's items with the given names and reveals its section.
     */
    public void bindAsendatavadKasutajad(ArrayList<String> omanikud) {
        ArrayAdapter<String> asendatavAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, omanikud);
        asendatavAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        listAsendatav.setAdapter(asendatavAdapter);

        viewAsendatav.setVisibility(View.VISIBLE);
    }

    /**
     * Rows show VarukoopiaFail.toString. The list height is set from its rows so the whole list is
     * visible inside the scroll view, and the scroll to the bottom is posted so it runs after the
     * new height is laid out.
     */
    protected void kuvaVarukoopiateNimekiri(ArrayList<VarukoopiaFail> varukoopiaFailid) {
        ArrayAdapter<VarukoopiaFail> varukoopiateAdapter = new ArrayAdapter<>(context, R.layout.item_lihtne, varukoopiaFailid);
        listVarukoopiad.setAdapter(varukoopiateAdapter);
        listVarukoopiad.setVisibility(View.VISIBLE);
        Util.setListViewHeightBasedOnChildren(listVarukoopiad);
        listVarukoopiad.post(() -> {((ScrollView) rootView.findViewById(R.id.scrollViewSeaded)).fullScroll(ScrollView.FOCUS_DOWN);});
    }

    /**
     * True attaches the device selection listener and false removes it, so the spinner can be
     * filled without reporting a choice.
     */
    public void setSkännerSpinnerListener(boolean listener) {
        if (!listener)
            spinnerSeadmed.setOnItemSelectedListener(null);
        else
        {
            // Attaching through post queues it behind messages already waiting, so selection
            // events queued before this call are delivered while no listener is set.
            spinnerSeadmed.post(() -> spinnerSeadmed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (SeadedView.this.listener != null) {
                        // Position 0 and no selection are both reported as null; any later
                        // position reports the item as a String.
                        if (spinnerSeadmed.getSelectedItemPosition() <= 0)
                            SeadedView.this.listener.skännerValiti(null);
                        else
                            SeadedView.this.listener.skännerValiti((String) spinnerSeadmed.getSelectedItem());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            }));
        }
    }

    /**
     * Writes the widget values into the object given to bindKasutaja and returns that same object.
     */
    public Kasutaja getKasutaja() {

        kasutaja.kirjeldus = editKirjeldus.getText().toString().trim();
        kasutaja.kasutajanimi = editKasutaja.getText().toString().trim();
        kasutaja.parool = editParool.getText().toString().trim();
        kasutaja.ettevõte = editOmanik.getText().toString().trim();
        kasutaja.server = editServer.getText().toString().trim();

        try {
            kasutaja.järgmineArveNr = editJärgmineArveNr.getText().toString().trim();
        } catch (Exception e) {
        }

        // The third button is written as 3, not 0.
        if (kiirSisestus.getCheckedButtonId() == R.id.kiirSisestusSees)
            kasutaja.kiirSisestus = 1;
        else if (kiirSisestus.getCheckedButtonId() == R.id.kiirSisestusVäljas)
            kasutaja.kiirSisestus = 2;
        else
            kasutaja.kiirSisestus = 3;

        // keeled
        String keel = (String) listKeel.getSelectedItem();

        // No selection stores an empty code; a selected string matching none of the listed names
        // stores "en".
        if (keel != null) {
            if (keel.equals(context.getString(R.string.keel_eesti)))
                kasutaja.keel = "et";
            else if (keel.equals(context.getString(R.string.keel_läti)))
                kasutaja.keel = "lv";
            else if (keel.equals(context.getString(R.string.keel_leedu)))
                kasutaja.keel = "lt";
            else if (keel.equals(context.getString(R.string.keel_soome)))
                kasutaja.keel = "fi";
            else if (keel.equals(context.getString(R.string.keel_vene)))
                kasutaja.keel = "ru";
            else
                kasutaja.keel = "en";
        } else
            kasutaja.keel = "";

        // kaubaühikud
        if (vaikimisiÜhik.getCheckedButtonId() == R.id.vaikimisiViimaneÜhik)
            kasutaja.kaubaÜhik = 2;
        else if (vaikimisiÜhik.getCheckedButtonId() == R.id.vaikimisiMüügiÜhik)
            kasutaja.kaubaÜhik = 1;
        else
            kasutaja.kaubaÜhik = 0;

        kasutaja.kaubaÜhikDokumendil = vaikimisiÜhikDokumendil.getCheckedButtonId() == R.id.vaikimisiValitudÜhikDokumendil ? 1 : 0;

        // asukoha filter
        if (listAsukohaFilter.getSelectedItemPosition() == 0) kasutaja.asukohaFilter = 500;
        else if (listAsukohaFilter.getSelectedItemPosition() == 1) kasutaja.asukohaFilter = 1000;
        else if (listAsukohaFilter.getSelectedItemPosition() == 2) kasutaja.asukohaFilter = 3000;
        else if (listAsukohaFilter.getSelectedItemPosition() == 3) kasutaja.asukohaFilter = 10000;
        else if (listAsukohaFilter.getSelectedItemPosition() == 4) kasutaja.asukohaFilter = 25000;
        else if (listAsukohaFilter.getSelectedItemPosition() == 5) kasutaja.asukohaFilter = 100000;

        // hinna kpv
        if (listHinnaKpv.getSelectedItem().equals(context.getString(R.string.tarneaeg)))
            kasutaja.hinnaKpv = 1;
        else
            kasutaja.hinnaKpv = 0;

        // Unlike the other text fields, the currency is stored without trimming.
        kasutaja.valuuta = editValuuta.getText().toString();

        if (listSyncMode.getSelectedItem().equals(context.getString(R.string.syncDual)))
            kasutaja.syncMode = 1;
        else
            kasutaja.syncMode = 0;

        kasutaja.heleTaust = taustaValik.getCheckedButtonId() == R.id.taustHele;

        if (tekstiSuuruseValik.getCheckedButtonId() == R.id.suurusVäike)
            kasutaja.tekstisuurus = 1;
        else if (tekstiSuuruseValik.getCheckedButtonId() == R.id.suurusSuur)
            kasutaja.tekstisuurus = 2;
        else
            kasutaja.tekstisuurus = 0;

        // Position 0 and an empty spinner leave skänner unchanged, so clearing the choice here
        // does not clear the stored value.
        if (spinnerSeadmed.getSelectedItemPosition() > 0 && spinnerSeadmed.getSelectedItem() != null)
            kasutaja.skänner = (String) spinnerSeadmed.getSelectedItem();

        // The replaced user is read only in kasTelema mode, and only when the spinner has items.
        if (Seaded.kasTelema && listAsendatav.getSelectedItem() != null)
            kasutaja.asendatav = listAsendatav.getSelectedItem().toString();

        // Empty or non-numeric text stores 0, for example "" or "12a" become 0, while " 30 "
        // becomes 30.
        try {
            kasutaja.ajalugu = Integer.parseInt(editAjalugu.getText().toString().trim());
        } catch (Exception e) {
            kasutaja.ajalugu = 0;
        }

        kasutaja.kasutajaVäljapanekuinfo = checkVäljapanek.isChecked() ? 1 : 0;
        kasutaja.hinnaKalkulaator = checkHinnaKalkulaator.isChecked();
        kasutaja.pildiAken = checkPildiAken.isChecked();

        return kasutaja;
    }

    /**
     * Parses each file name into a VarukoopiaFail, keeping the good ones. Names that fail add
     * their message to one text, and after the loop that text is thrown. The list is filled even
     * when it throws; an empty array gives an empty list and no exception.
     */
    public void bindVarukoopiaFailid(File[] fileArray) throws Exception {
        varukoopiaFailid.clear();

        String veateated = "";

        for (File f : fileArray) {
            try {
                // A name must have at least three "__" parts, such as desc__x__ followed by
                // fourteen digits and an extension; fewer parts throw an index error, which is
                // collected like a parse error.
                String[] tükid = f.getName().split(VARUKOOPIA_SUFIKS);
                // The third part is cut at its first dot and read as yyyyMMddkkmmss in the default
                // time zone, giving epoch milliseconds.
                long aeg = new SimpleDateFormat("yyyyMMddkkmmss").parse(tükid[2].split("\\.")[0]).getTime();
                VarukoopiaFail varukoopiaFail = new VarukoopiaFail(f, tükid[0], aeg);

                varukoopiaFailid.add(varukoopiaFail);
            } catch (Exception e) {
                veateated += e.getMessage() + "\r\n";
            }
        }

        if (veateated.length() > 0)
            throw new Exception(veateated);
    }

    /**
     * One backup file with its description and time in epoch milliseconds; toString is what the
     * backup list displays.
     */
    public class VarukoopiaFail {
        long aeg;
        String kirjeldus;
        File file;

        public VarukoopiaFail(File file, String kirjeldus, long aeg) {
            this.file = file;
            this.kirjeldus = kirjeldus;
            this.aeg = aeg;
        }

        @Override
        public String toString() {
            // Formats the time with the same day, month, year and hour pattern letters used when
            // parsing, followed by a space and the description.
            return DateFormat.format("dd.MM.yyyy kk:mm:ss", aeg) + " " + kirjeldus;
        }
    }
}
