/*
 * Builds a settings screen for one Kasutaja object and keeps it in sync with that object. The
 * constructor inflates the layout, looks up every widget and shows or hides sections from the
 * static flags Seaded.kasTelema and Seaded.kasutaja. bindKasutaja copies the object's fields into
 * the widgets, and getKasutaja writes the widget state back into that same stored instance, so
 * bindKasutaja must run first. Button, list, spinner and version-label actions are passed to a
 * SeadedViewListener. Backup files are turned into VarukoopiaFail items by parsing their file
 * names.
 */
package kma.tellikma;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import kma.tellikma.controls.BaseViewMVC;
import kma.tellikma.data.Kasutaja;

public class SeadedView extends BaseViewMVC {

    View rootView = null;
	Context context;
    EditText editKirjeldus, editKasutaja, editParool, editServer, editJärgmineArveNr, editAjalugu,
    editValuuta, editOmanik;
    MaterialButtonToggleGroup kiirSisestus, vaikimisiÜhik, vaikimisiÜhikDokumendil;
    Button buttonLaeProfiil, buttonTaastaVarukoopia;
    Spinner listKeel, listHinnaKpv, listAsukohaFilter, listAsendatav, listSyncMode,
    spinnerSeadmed;
    SeadedViewListener listener;
    TextView textViewVersioon, textAsendatav;
    Kasutaja kasutaja;
    ListView listVarukoopiad;
    /**
     * Filled only by bindVarukoopiaFailid, which clears it at the start of each call, so entries
     * never pile up across calls.
     */
    ArrayList<VarukoopiaFail> varukoopiaFailid = new ArrayList<VarukoopiaFail>();
    OmaKeyboardManager keyboardManager;
    MaterialButtonToggleGroup taustaValik, tekstiSuuruseValik;
    View viewJärgmineArveNr, viewAsendatav;
    SwitchMaterial checkVäljapanek, checkHinnaKalkulaator;

    /**
     * Every call site checks that listener is not null first, so user actions before setListener
     * are silently dropped.
     */
    interface SeadedViewListener {
        void taastaVarukoopiast();
        void laeProfiil(Kasutaja kasutaja);
        void varukoopiaFailValitud(VarukoopiaFail failInfo);
        void skännerValiti(String seade);
        void upgrade();
    }

    /**
     * findViews must run before any visibility call below, because until then every widget field
     * is null. setEvents runs last, once all the fields are assigned.
     */
    public SeadedView(LayoutInflater inflater, ViewGroup container, Activity parent) {
        rootView = inflater.inflate(R.layout.seaded, container, false);
        context = inflater.getContext();
        findViews(rootView);
        // The custom keyboard manager is created only when kasTelema is set. It is tied to
        // editAjalugu and its container, and otherwise stays null.
        if (Seaded.kasTelema) {
        	keyboardManager = new OmaKeyboardManager(parent);
        	keyboardManager.lisaLahter(editAjalugu, (ViewGroup)rootView.findViewById(R.id.viewAjalugu));
        }
        rootView.findViewById(R.id.viewValuuta).setVisibility(Seaded.kasTelema ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.vaikimisiMüügiÜhik).setVisibility(Seaded.kasTelema ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.vaikimisiViimaneÜhik).setVisibility(Seaded.kasTelema ? View.GONE : View.VISIBLE);
        // The backup list and the replacement section start hidden. Later,
        // kuvaVarukoopiateNimekiri, bindAsendatavadKasutajad or bindKasutaja make them visible.
        listVarukoopiad.setVisibility(View.GONE);
        viewAsendatav.setVisibility(View.GONE);
        if (Seaded.kasTelema) {
        	rootView.findViewById(R.id.inputOmanik).setVisibility(View.GONE);
        	rootView.findViewById(R.id.viewSyncMode).setVisibility(View.VISIBLE);
        } else {
        	viewJärgmineArveNr.setVisibility(View.GONE);
        	rootView.findViewById(R.id.viewHinnaKpv).setVisibility(View.GONE);
        	rootView.findViewById(R.id.viewSyncMode).setVisibility(View.GONE);
        	buttonLaeProfiil.setVisibility(View.GONE);
        }
        // Shown when kasTelema is set, or when a Kasutaja is set and kasHammerJack returns true.
        // The short-circuit && means kasHammerJack is only reached once Seaded.kasutaja is
        // non-null.
        rootView.findViewById(R.id.viewKaubaühikDokumendil).setVisibility((Seaded.kasTelema || ((Seaded.kasutaja != null) && (Seaded.kasHammerJack()))) ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.viewAsukohaFilter).setVisibility(!Seaded.kasTelema ? View.VISIBLE : View.GONE);
        if (Seaded.kasTelema) {
	        rootView.findViewById(R.id.viewSkänner).setVisibility(View.GONE);
        }
        rootView.findViewById(R.id.viewServer).setVisibility(Seaded.kasTelema ? View.VISIBLE : View.GONE);
        setEvents();
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    /**
     * Assigns every widget field from the inflated layout; the constructor calls it before
     * touching any of them.
     */
    private void findViews(View rootView) {
    	textViewVersioon = rootView.findViewById(R.id.textViewVersioon);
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
    }

    private void setEvents() {
    	buttonTaastaVarukoopia.setOnClickListener(view -> {
            if (listener != null)
    		    listener.taastaVarukoopiast();
        });

    	// The version label only becomes clickable when Seaded.kasutaja is set at construction
    	// time. This matches bindKasutaja, which underlines the label only in that same case.
    	if (Seaded.kasutaja != null) {
    	    textViewVersioon.setOnClickListener(view -> {
                if (listener != null)
                    listener.upgrade();
            });
        }
    	
        buttonLaeProfiil.setOnClickListener(view -> {
			// Sends a new Kasutaja holding just the trimmed server, user name and password, not
			// the bound object, so the other settings are left out of this request.
			final var kasutaja = new Kasutaja();
			kasutaja.server = editServer.getText().toString().trim();
			kasutaja.kasutajanimi = editKasutaja.getText().toString().trim();
			kasutaja.parool = editParool.getText().toString().trim();
	        if (listener != null)
    		    listener.laeProfiil(kasutaja);
        });
        
        listVarukoopiad.setOnItemClickListener((adapterView, view, i, l) -> {
            // The item is a VarukoopiaFail taken from the adapter that kuvaVarukoopiateNimekiri
            // installs.
            VarukoopiaFail vkf = (VarukoopiaFail)adapterView.getItemAtPosition(i);
            if (listener != null)
                listener.varukoopiaFailValitud(vkf);
        });
    }

    public void setListener(SeadedViewListener listener) {
        this.listener = listener;
    }

    /**
     * kasutaja.keel must be non-null, because equals is called on it directly. The stored
     * reference is kept so that getKasutaja can later write into the same instance.
     */
    public void bindKasutaja(Kasutaja kasutaja) {
        this.kasutaja = kasutaja;
        String keelnimi = "";
        // Any failure while reading the package version is swallowed, and the label keeps its
        // previous text.
        try {
        	if (Seaded.kasutaja != null)
        		Util.jooniAlla(textViewVersioon, context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        	else
        		textViewVersioon.setText(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception e) {
        }
    	editOmanik.setText(kasutaja.ettevõte);
    	editKirjeldus.setText(kasutaja.kirjeldus);
    	editKasutaja.setText(kasutaja.kasutajanimi);
    	editParool.setText(kasutaja.parool);
    	editServer.setText(kasutaja.server);
    	editJärgmineArveNr.setText(kasutaja.järgmineArveNr);
        // 1 maps to on, 2 to off, and any other value to the smart option. getKasutaja writes 3
        // for smart, so a stored 0 comes back as 3 after one round trip.
        if (kasutaja.kiirSisestus == 1)
        	kiirSisestus.check(R.id.kiirSisestusSees);
        else if (kasutaja.kiirSisestus == 2)
        	kiirSisestus.check(R.id.kiirSisestusVäljas);
        else
        	kiirSisestus.check(R.id.kiirSisestusNutikas);
        
        // Maps a language code to its localized display name. An unrecognized code leaves keelnimi
        // empty, and the language spinner keeps its current selection.
        if (kasutaja.keel.equals("et"))
        	keelnimi = context.getString(R.string.keel_eesti);
        else if (kasutaja.keel.equals("lv"))
        	keelnimi = context.getString(R.string.keel_läti);
        else if (kasutaja.keel.equals("lt"))
        	keelnimi = context.getString(R.string.keel_leedu);
        else if (kasutaja.keel.equals("en"))
        	keelnimi = context.getString(R.string.keel_inglise);
        else if (kasutaja.keel.equals("fi"))
            keelnimi = context.getString(R.string.keel_soome);
        else if (kasutaja.keel.equals("ru"))
            keelnimi = context.getString(R.string.keel_vene);
        if (keelnimi.length() > 0) {
        	// The spinner is matched by display text, so its adapter must hold exactly the strings
        	// returned by context.getString.
        	listKeel.setSelection( ((ArrayAdapter<String>)listKeel.getAdapter()).getPosition(keelnimi));
        }
        
        // 2 selects the last used unit, 1 selects the sales unit, and anything else selects the
        // base unit; getKasutaja maps these back the same way.
        if (kasutaja.kaubaÜhik == 2)
        	vaikimisiÜhik.check(R.id.vaikimisiViimaneÜhik);
        else if (kasutaja.kaubaÜhik == 1)
        	vaikimisiÜhik.check(R.id.vaikimisiMüügiÜhik);
        else
        	vaikimisiÜhik.check(R.id.vaikimisiPõhiÜhik);
        vaikimisiÜhikDokumendil.check((kasutaja.kaubaÜhikDokumendil == 1) ? R.id.vaikimisiValitudÜhikDokumendil : R.id.vaikimisiPõhiÜhikDokumendil);
        // Only these six values have a spinner position; any other value leaves the selection
        // unchanged. For example, 3000 selects position 2, and getKasutaja turns position 2 back
        // into 3000.
        if (kasutaja.asukohaFilter == 500)
        	listAsukohaFilter.setSelection(0);
        else if (kasutaja.asukohaFilter == 1000)
        	listAsukohaFilter.setSelection(1);
        else if (kasutaja.asukohaFilter == 3000)
        	listAsukohaFilter.setSelection(2);
        else if (kasutaja.asukohaFilter == 10000)
        	listAsukohaFilter.setSelection(3);
        else if (kasutaja.asukohaFilter == 25000)
        	listAsukohaFilter.setSelection(4);
        else if (kasutaja.asukohaFilter == 100000)
        	listAsukohaFilter.setSelection(5);
        // Only 1 selects the delivery-time entry; every other value falls back to the order-time
        // entry.
        if (kasutaja.hinnaKpv == 1)
        	listHinnaKpv.setSelection( ((ArrayAdapter<String>)listHinnaKpv.getAdapter()).getPosition(context.getString(R.string.tarneaeg)));
        else
        	listHinnaKpv.setSelection( ((ArrayAdapter<String>)listHinnaKpv.getAdapter()).getPosition(context.getString(R.string.tellimuseAeg)));
        if (kasutaja.syncMode == 1)
        	listSyncMode.setSelection( ((ArrayAdapter<String>)listSyncMode.getAdapter()).getPosition(context.getString(R.string.syncDual)));
        else
        	listSyncMode.setSelection( ((ArrayAdapter<String>)listSyncMode.getAdapter()).getPosition(context.getString(R.string.syncFull)));
        taustaValik.check(kasutaja.heleTaust ? R.id.taustHele : R.id.taustTume);
		if (kasutaja.tekstisuurus == 1)
			tekstiSuuruseValik.check(R.id.suurusVäike);
		else if (kasutaja.tekstisuurus == 2)
			tekstiSuuruseValik.check(R.id.suurusSuur);
		else
			tekstiSuuruseValik.check(R.id.suurusNorm);

        editValuuta.setText(kasutaja.valuuta);
        // For a saved profile (ID above 0) under kasTelema, the load button is hidden. A non-empty
        // asendatav is then shown as fixed text instead of the selection spinner.
        if (Seaded.kasTelema && (kasutaja.ID > 0)) {
	        buttonLaeProfiil.setVisibility(View.GONE);
	        if (kasutaja.asendatav.length() > 0) {
		  	    viewAsendatav.setVisibility(View.VISIBLE);
	  	    	textAsendatav.setVisibility(View.VISIBLE);
	    	    textAsendatav.setText(kasutaja.asendatav);
       	  	    listAsendatav.setVisibility(View.GONE);
	        }
        }
        // A value of 0 or less shows an empty field; getKasutaja reads an empty field back as 0.
        editAjalugu.setText((kasutaja.ajalugu > 0) ? Integer.toString(kasutaja.ajalugu) : "");
        checkVäljapanek.setVisibility(kasutaja.väljapanekuinfo && ! Seaded.kasTelema ? View.VISIBLE : View.GONE);
        checkVäljapanek.setChecked(kasutaja.kasutajaVäljapanekuinfo == 1);
        checkHinnaKalkulaator.setVisibility(Seaded.kasTelema ? View.GONE : View.VISIBLE);
        checkHinnaKalkulaator.setChecked(kasutaja.hinnaKalkulaator);

        // An unsaved profile (ID 0) cannot restore a backup, so its button is hidden.
        if (kasutaja.ID == 0) {
        	buttonTaastaVarukoopia.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the replacement spinner with the given names and makes the section visible, even if
     * bindKasutaja had hidden its parts.
     */
    public void bindAsendatavadKasutajad(ArrayList<String> kasutajad) {
        final var ad = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, kasutajad);
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        listAsendatav.setAdapter(ad);
    	viewAsendatav.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the backup list and sizes it to its rows. The scroll to the bottom is posted so that
     * it runs after the new height has been laid out.
     */
    protected void kuvaVarukoopiateNimekiri(ArrayList<VarukoopiaFail> varukoopiad) {
        final var ad = new ArrayAdapter<VarukoopiaFail>(context, R.layout.item_lihtne, varukoopiad);
        listVarukoopiad.setAdapter(ad);
        listVarukoopiad.setVisibility(View.VISIBLE);
        Util.setListViewHeightBasedOnChildren(listVarukoopiad);
		listVarukoopiad.post( () -> ((ScrollView)rootView.findViewById(R.id.scrollViewSeaded)).fullScroll(ScrollView.FOCUS_DOWN));
    }

    /**
     * With false, the listener is removed. With true, installation is posted to the spinner's
     * queue, so selections made before the posted runnable runs never reach the listener.
     */
    public void setSkännerSpinnerListener(boolean seadistaSpinner) {
        if (!seadistaSpinner) {
            spinnerSeadmed.setOnItemSelectedListener(null);
            return;
        }
        spinnerSeadmed.post( () -> spinnerSeadmed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null)
                    if (spinnerSeadmed.getSelectedItemPosition() <= 0)
                        listener.skännerValiti(null);
                    else
                        listener.skännerValiti( (String) spinnerSeadmed.getSelectedItem());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        }));
    }

    /**
     * Writes into and returns the instance passed to bindKasutaja; calling it before bindKasutaja
     * fails on the null field.
     */
    public Kasutaja getKasutaja() {
        kasutaja.kirjeldus = editKirjeldus.getText().toString().trim();
        kasutaja.kasutajanimi = editKasutaja.getText().toString().trim();
        kasutaja.parool = editParool.getText().toString().trim();
        kasutaja.ettevõte = editOmanik.getText().toString().trim();
        kasutaja.server = editServer.getText().toString().trim();
        try {
        	kasutaja.järgmineArveNr = editJärgmineArveNr.getText().toString().trim();
        } catch (Exception e) {};
        if (kiirSisestus.getCheckedButtonId() == R.id.kiirSisestusSees)
        	kasutaja.kiirSisestus = 1;
        else if (kiirSisestus.getCheckedButtonId() == R.id.kiirSisestusVäljas)
        	kasutaja.kiirSisestus = 2;
        else 
        	kasutaja.kiirSisestus = 3;
        // A null selection stores an empty code. Any display name not matched here, including the
        // English one, is stored as "en".
        String valitudKeel = (String) listKeel.getSelectedItem();
        if (valitudKeel != null) {
	        if (valitudKeel.equals(context.getString(R.string.keel_eesti)))
	        	kasutaja.keel = "et";
	        else if (valitudKeel.equals(context.getString(R.string.keel_läti)))
	        	kasutaja.keel = "lv";
	        else if (valitudKeel.equals(context.getString(R.string.keel_leedu)))
	        	kasutaja.keel = "lt";
			else if (valitudKeel.equals(context.getString(R.string.keel_soome)))
				kasutaja.keel = "fi";
			else if (valitudKeel.equals(context.getString(R.string.keel_vene)))
				kasutaja.keel = "ru";
	        else
	        	kasutaja.keel = "en";
        } else {
	       	kasutaja.keel = "";
        }
        // Inverse of the mapping in bindKasutaja: last used unit 2, sales unit 1, and otherwise
        // base unit 0.
        if (vaikimisiÜhik.getCheckedButtonId() == R.id.vaikimisiViimaneÜhik)
        	kasutaja.kaubaÜhik = 2;
        else if (vaikimisiÜhik.getCheckedButtonId() == R.id.vaikimisiMüügiÜhik)
        	kasutaja.kaubaÜhik = 1;
        else
        	kasutaja.kaubaÜhik = 0;
        kasutaja.kaubaÜhikDokumendil = (vaikimisiÜhikDokumendil.getCheckedButtonId() == R.id.vaikimisiValitudÜhikDokumendil) ? 1 : 0;
        // A position outside 0 to 5, such as -1 for an empty spinner, leaves asukohaFilter at its
        // previous value.
        if (listAsukohaFilter.getSelectedItemPosition() == 0)
        	kasutaja.asukohaFilter = 500;
        else if (listAsukohaFilter.getSelectedItemPosition() == 1)
        	kasutaja.asukohaFilter = 1000;
        else if (listAsukohaFilter.getSelectedItemPosition() == 2)
        	kasutaja.asukohaFilter = 3000;
        else if (listAsukohaFilter.getSelectedItemPosition() == 3)
        	kasutaja.asukohaFilter = 10000;
        else if (listAsukohaFilter.getSelectedItemPosition() == 4)
        	kasutaja.asukohaFilter = 25000;
        else if (listAsukohaFilter.getSelectedItemPosition() == 5)
        	kasutaja.asukohaFilter = 100000;
        // getSelectedItem is called without a null check, so this spinner must have a selection;
        // the same holds for listSyncMode below.
        if (listHinnaKpv.getSelectedItem().equals( context.getString(R.string.tarneaeg) ))
        	kasutaja.hinnaKpv = 1;
        else
        	kasutaja.hinnaKpv = 0;
        // Unlike the other text fields, the currency is stored without trimming.
        kasutaja.valuuta = editValuuta.getText().toString();
        if (listSyncMode.getSelectedItem().equals( context.getString(R.string.syncDual) ))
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
        // Only a real device at position 1 or higher overwrites skänner; choosing position 0 keeps
        // the earlier value.
        if ((spinnerSeadmed.getSelectedItemPosition() > 0) && (spinnerSeadmed.getSelectedItem() != null))
            kasutaja.skänner = (String) spinnerSeadmed.getSelectedItem();
        // The replacement is read only under kasTelema and only when the spinner holds an item;
        // otherwise asendatav keeps its old value.
        if (Seaded.kasTelema)
            if (listAsendatav.getSelectedItem() != null)
                kasutaja.asendatav = listAsendatav.getSelectedItem().toString();
        // Empty or non-numeric input throws during parsing and is stored as 0.
        try {
        	kasutaja.ajalugu = Integer.parseInt(editAjalugu.getText().toString().trim());
        } catch (Exception e) {
        	kasutaja.ajalugu = 0;
        }	
        kasutaja.kasutajaVäljapanekuinfo = checkVäljapanek.isChecked() ? 1 : 0;
        kasutaja.hinnaKalkulaator = checkHinnaKalkulaator.isChecked();
        return kasutaja;
    }

    /**
     * ArrayAdapter uses toString for each row's text, so every list row shows the formatted time,
     * a space, and then the description.
     */
    public class VarukoopiaFail {
    	public VarukoopiaFail(File file, String kirjeldus, long aeg) {
    		this.file = file;
    		this.kirjeldus = kirjeldus;
    		this.aeg = aeg;
    	}
    	File file = null;
    	String kirjeldus = "";
    	long aeg = 0;
    	@Override
    	public String toString() {
    		return DateFormat.format("dd.MM.yyyy kk:mm:ss", aeg) + " " + kirjeldus;
    	}
    }
    
    /**
     * File names are expected to look like description__anything__timestamp.ext. Part 0 becomes
     * the description, and part 2 up to its first dot is parsed as yyyyMMddkkmmss. A name with
     * fewer than three "__" parts fails with an index error.
     */
    public void bindVarukoopiaFailid(File[] failid) throws Exception {
    	varukoopiaFailid.clear();
    	String errors = "";
    	for (File file : failid) {
    		try {
    			String[] tykid = file.getName().split("__");
    			long aeg = new SimpleDateFormat("yyyyMMddkkmmss").parse(tykid[2].split("\\.")[0]).getTime();
        		VarukoopiaFail vkf = new VarukoopiaFail(file, tykid[0], aeg);
        		varukoopiaFailid.add(vkf);
    		} catch (Exception e) {
    			errors += e.getMessage() + "\r\n";
    		}
    	}
    	// An empty array leaves the list empty and throws nothing. Otherwise all messages, each
    	// followed by CRLF, are thrown together after the list is filled.
    	if (errors.length() > 0) {
    		throw new Exception(errors);
    	}
    }


}
