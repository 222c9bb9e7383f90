/*
 * Shows the client list screen and turns every filter input into one listener call. Those inputs
 * are the search box, the location toggle, the today and tomorrow checkboxes, the date picker and
 * the database-driven filter chips. A caller registers through setListener, answers filterMuutus
 * by querying clients with the current control values, and hands the result back through
 * bindKliendid, which refills the adapter and recolours the filter button. A long press on a row
 * opens a menu that marks or unmarks the client for today or tomorrow by replacing a
 * PlaneeritudCrm row. Before setListener is called, events from the controls are dropped.
 */
package kma.tellikma.kliendid.mmt;

import android.content.Context;
import android.location.Location;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;

import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.TellikmaTheme;
import kma.tellikma.Util;
import kma.tellikma.Viga;
import kma.tellikma.controls.BaseViewMVC;
import kma.tellikma.controls.KuupaevaValik;
import kma.tellikma.data.DunaamilineFilter;
import kma.tellikma.data.Klient;
import kma.tellikma.data.PlaneeritudCrm;
import kma.tellikma.data.TellikmaDB;

public class ViewKliendid extends BaseViewMVC {

	/**
	 * Callbacks to the controller: filterMuutus for any filter change, klientValitud for a row
	 * tap, and uusDokument with a document type, which the popup menu sends as 1.
	 */
	public interface ViewKliendidListener {
		void filterMuutus();
		void klientValitud(Klient klient);
		void uusDokument(Klient klient, int dokumendiTyyp);
	}

	public EditText editOtsing;
	ImageButton buttonAsukohaFilter;
	ImageButton buttonFiltrid;
	View viewFiltrid;
	public CheckBox checkBoxTänased;
	public CheckBox checkBoxHomsed;
	ChipGroup viewDünaamilisedFiltreeringud;
	public ListView listViewKliendid;
	public KuupaevaValik kuupäevaValik;

	KliendidAdapter adapter;

	Context context;

	TellikmaDB db = null;

    /**
     * Toggled by the location button and drawn by kuvaAsukohaFilter; it starts off.
     */
    public boolean asukohaFilter = false;

    View rootView;
	ViewKliendidListener listener;

	/**
	 * findViews must run before init, because init attaches listeners to the views it finds.
	 */
	public ViewKliendid(LayoutInflater inflater, ViewGroup parent) {
		rootView = inflater.inflate(R.layout.view_kliendid_mmt, parent, false);
		context = inflater.getContext();
		findViews(rootView);
		init(context);
	}

	/**
	 * A failed database lookup is ignored, so db may stay null; later database calls sit in their
	 * own try blocks.
	 */
	private void init(Context context) {
        try {
            if (db == null)
                db = TellikmaDB.getInstance(context);
        } catch (Exception ignored) {}

		editOtsing.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Only edits made while the box has focus report a change, so text set from code
				// while it is unfocused does not refilter.
				if (editOtsing.isFocused() && listener != null)
					listener.filterMuutus();
			}
		});

        buttonAsukohaFilter .setOnClickListener(v -> {
            asukohaFilter = !asukohaFilter;
            kuvaAsukohaFilter();
            if (listener != null)
                listener.filterMuutus();
        });

        kuvaAsukohaFilter();

		buttonFiltrid.setOnClickListener(view -> {
            if (viewFiltrid.getVisibility() == View.GONE)
                viewFiltrid.setVisibility(View.VISIBLE);
            else
                viewFiltrid.setVisibility(View.GONE);
        });
        viewFiltrid.setVisibility(View.GONE);

        checkBoxTänased.setOnClickListener(view -> {
            if (listener != null)
                listener.filterMuutus();
        });

        checkBoxHomsed.setOnClickListener(view -> {
            if (listener != null)
                listener.filterMuutus();
        });

		// The adapter passes row taps on to the listener and sends long presses to the popup menu.
		adapter = new KliendidAdapter(context, 0);
		adapter.setListener(new KliendidAdapter.KliendidAdapterListener() {
			@Override
			public void klientValitud(Klient klient) {
				if (listener != null)
					listener.klientValitud(klient);
			}
			@Override
			public void longClick(View v, Klient klient) {
				näitaPopupMenu(v, klient);
			}
		});
		listViewKliendid.setAdapter(adapter);
		// Fast scroll is enabled only when Seaded.kasTelema is set.
		listViewKliendid.setFastScrollEnabled(Seaded.kasTelema);
		listViewKliendid.setDivider(null);
		listViewKliendid.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {
				// Hides the soft keyboard once the user starts dragging the list by touch.
				if (i == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editOtsing.getApplicationWindowToken(), 0);
				}
			}
			@Override
			public void onScroll(AbsListView absListView, int i, int i1, int i2) {}
		});

		kuupäevaValik.setListener(kpv -> {
            if (listener != null)
                listener.filterMuutus();
        });

        // When Seaded.kasTelema is off and the today query returns at least one client, the today
        // checkbox starts checked. That query uses the same arguments as the today lookup in
        // näitaPopupMenu.
        try {
            // Kui tänaseid kliente on, märgime tänaste filtri
            if (!Seaded.kasTelema && db.getKliendid("", true, false, 0, false, null).size() > 0)
                checkBoxTänased.setChecked(true);
        } catch (Exception ignored) {}
        kuvaDünaamilisedFiltrid();
    }

	/**
	 * Returns the labels of the checked chips in child order, or an empty list if none are
	 * checked.
	 */
	public ArrayList<String> getFiltreeringud() {
		ArrayList<String> filtreeringud = new ArrayList<>();
		for (int i = 0; i < viewDünaamilisedFiltreeringud.getChildCount(); i++) {
			Chip chip = (Chip) viewDünaamilisedFiltreeringud.getChildAt(i);
			if (chip.isChecked())
				filtreeringud.add(chip.getText().toString());
		}
		return filtreeringud;
	}

	/**
	 * Matches the chips against the filter names in the database. It removes chips whose name is
	 * gone and adds the missing ones, so surviving chips keep their checked state. Example: chips
	 * A and B with B checked, and the database returns B and C. A is removed, B stays checked and
	 * C is added unchecked. If the database call fails, the list stays empty, so every chip is
	 * removed and the group is hidden.
	 */
	public void kuvaDünaamilisedFiltrid() {
        // Chipi eemaldamine või lisamine
        ArrayList<String> kliendiFiltreeringud = new ArrayList<>();
        try {
            for (DunaamilineFilter filter : db.getKlientideFiltreeringud())
                kliendiFiltreeringud.add(filter.filter);
        } catch (Exception ignored) {}

        // Eemaldame need, mida enam pole
        ArrayList<Chip> eemaldatavad = new ArrayList<>();
        for (int i = 0; i < viewDünaamilisedFiltreeringud.getChildCount(); i++) {
            Chip chip = (Chip) viewDünaamilisedFiltreeringud.getChildAt(i);
            boolean leitud = false;
            for (String kf: kliendiFiltreeringud) {
                if (kf.equals(chip.getText().toString())) {
                    leitud = true;
                    break;
                }
            }
            if (!leitud)
                eemaldatavad.add(chip);
        }
        for (Chip chip: eemaldatavad)
            viewDünaamilisedFiltreeringud.removeView(chip);

        // Lisame need, mida varem ei olnud
        ArrayList<String> lisatavad = new ArrayList<>();
        for (String kf: kliendiFiltreeringud) {
            boolean leitud = false;
            for (int i = 0; i < viewDünaamilisedFiltreeringud.getChildCount(); i++) {
                Chip chip = (Chip) viewDünaamilisedFiltreeringud.getChildAt(i);
                if (kf.equals(chip.getText().toString())) {
                    leitud = true;
                    break;
                }
            }
            if (!leitud)
                lisatavad.add(kf);
        }
        for (String nimi: lisatavad) {
            Chip chip = new Chip(context);
            chip.setText(nimi);
            chip.setCheckable(true);
            // Every new chip reports a filter change when it is checked or unchecked.
            chip.setOnCheckedChangeListener((compoundButton, b) -> {
                if (listener != null)
                    listener.filterMuutus();
            });
            viewDünaamilisedFiltreeringud.addView(chip);
        }

        viewDünaamilisedFiltreeringud.setVisibility(kliendiFiltreeringud.size() > 0 ? View.VISIBLE : View.GONE);
    }

	private void findViews(View rootView) {
		editOtsing = rootView.findViewById(R.id.editOtsing);
        buttonAsukohaFilter = rootView.findViewById(R.id.buttonAsukohaFilter);
        buttonFiltrid = rootView.findViewById(R.id.buttonFiltrid);
        viewFiltrid = rootView.findViewById(R.id.viewFiltrid);
		checkBoxTänased = rootView.findViewById(R.id.checkBoxTänased);
		checkBoxHomsed = rootView.findViewById(R.id.checkBoxHomsed);
		listViewKliendid = rootView.findViewById(R.id.listViewKliendid);
		kuupäevaValik = rootView.findViewById(R.id.kuupäevaValik);
		viewDünaamilisedFiltreeringud = rootView.findViewById(R.id.viewDünaamilisedFiltreeringud);
	}

	public void setListener(ViewKliendidListener listener) {
		this.listener = listener;
	}

	/**
	 * Walks the adapter items in order, skips clients with no location and stops after 500
	 * locations. An exception is shown through Viga.Näita, and the locations gathered so far are
	 * returned.
	 */
	public ArrayList<Location> getKlientideKoordinaadid() {
		ArrayList<Location> locations = new ArrayList<>();
		try {
			int count = 0;
			for (int i = 0; i < adapter.getCount(); i++) {
				Klient klient = adapter.getItem(i);
				if (klient.location != null) {
					locations.add(klient.location);
					count++;
                    if (count >= 500)
						break;
                }
			}
		} catch (Exception e) {
			Viga.Näita(context, e);
		}
		return locations;
	}

	/**
	 * The menu's check marks come from comparing the client code with the today and tomorrow query
	 * results. If a query fails, both items stay unchecked.
	 */
	private void näitaPopupMenu(View v, Klient klient) {
		PopupMenu popup = new PopupMenu(context, v);
		popup.getMenuInflater().inflate(R.menu.klient_context_menu, popup.getMenu());

		// Menüüd
		boolean tänasKlient = false;
		boolean homneKlient = false;
		try {
			ArrayList<Klient> tänasedKliendid = db.getKliendid("", true, false, 0, false, null);
			for (Klient tk: tänasedKliendid) {
				if (tk.kood.equals(klient.kood)) {
					tänasKlient = true;
					break;
				}
			}

			ArrayList<Klient> homsedKliendid = db.getKliendid("", false, true, 0, false, null);
			for (Klient hk: homsedKliendid) {
				if (hk.kood.equals(klient.kood)) {
					homneKlient = true;
					break;
				}
			}

		} catch (Exception e) {}
		popup.getMenu().findItem(R.id.menuItemTänaneKlient).setChecked(tänasKlient);
		popup.getMenu().findItem(R.id.menuItemHomneKlient).setChecked(homneKlient);
		// The order item is hidden when the user may not create documents or a visit is required.
		popup.getMenu().findItem(R.id.menuItemTellimus).setVisible(!Seaded.kasutaja.kasVõibDokumentiTeha() || Seaded.kasutaja.visiitKohustuslik
				? false : true);

		popup.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.menuItemTellimus) {
                if (listener != null)
                    listener.uusDokument(klient, 1);
                return true;
            }
            if (item.getItemId() == R.id.menuItemTänaneKlient) {
                // PopupMenu does not toggle checkable items by itself, so the item flips its own
                // state. That new state is saved, and filterMuutus lets the list reflect it.
                item.setChecked(!item.isChecked());
                märgiKlientTänaseks(klient, item.isChecked());
                if (listener != null)
                    listener.filterMuutus();
                return true;
            }
            if (item.getItemId() == R.id.menuItemHomneKlient) {
                item.setChecked(!item.isChecked());
                märgiKlientHomseks(klient, item.isChecked());
                if (listener != null)
                    listener.filterMuutus();
                return true;
            }
            return false;
        });
		popup.show();
	}

	/**
	 * Deletes the row found for this client on today's date before adding a new one when märgi is
	 * true. Marking again therefore replaces the row instead of adding a second, and unmarking
	 * only deletes. Errors are ignored.
	 */
	private void märgiKlientTänaseks(Klient klient, boolean märgi) {
		try {
			// Leiame olemasoleva rea
			long täna = Util.getDateOnlyMillis(System.currentTimeMillis());
			PlaneeritudCrm olemasolev = db.getSisestatudPlaneeritudCrm(klient.kood, täna);
			if (olemasolev != null)
				db.kustutaPlaneeritudCrm(olemasolev.ID);

			// Lisame rea, kui vaja
			if (märgi) {
				PlaneeritudCrm uuePlaan = new PlaneeritudCrm();
				uuePlaan.kliendikood = klient.kood;
				uuePlaan.järgmine = täna;
                db.salvestaPlaneeritudCrm(uuePlaan);
            }

		} catch (Exception e) {}
	}

	private void märgiKlientHomseks(Klient klient, boolean märgi) {
		try {
			// Leiame olemasoleva rea
			long homme = Util.getDateOnlyMillis(System.currentTimeMillis() + 86400000L);
			PlaneeritudCrm olemasolev = db.getSisestatudPlaneeritudCrm(klient.kood, homme);
			if (olemasolev != null)
				db.kustutaPlaneeritudCrm(olemasolev.ID);

			// Lisame rea, kui vaja
			if (märgi) {
				PlaneeritudCrm uuePlaan = new PlaneeritudCrm();
				uuePlaan.kliendikood = klient.kood;
				uuePlaan.järgmine = homme;
				db.salvestaPlaneeritudCrm(uuePlaan);
			}
		} catch (Exception e) {}
	}

    private void kuvaAsukohaFilter() {
        // The icon follows the flag, and the button shows only when a user is set and their gps
        // value is 1.
        buttonAsukohaFilter.setImageResource(asukohaFilter ? R.drawable.ic_location : R.drawable.ic_location_off);
        buttonAsukohaFilter.setVisibility(Seaded.kasutaja != null && Seaded.kasutaja.gps == 1 ? View.VISIBLE : View.GONE);
    }

	/**
	 * Replaces the whole adapter contents, then updates the filter button colour to match the
	 * current filters.
	 */
	public void bindKliendid(ArrayList<Klient> kliendid) {
		adapter.clear();
		adapter.addAll(kliendid);
        adapter.notifyDataSetChanged();

        kuvaFiltriteNupp();
    }

	protected void kuvaFiltriteNupp() {
		// The button takes the kampaania colour when the today or tomorrow box is checked, a date
		// is picked or a chip is checked, and the accent colour otherwise. The search text and the
		// location toggle do not affect it.
		if (checkBoxTänased.isChecked() || checkBoxHomsed.isChecked() || kuupäevaValik.kpv != null || getFiltreeringud().size() > 0)
            buttonFiltrid.setColorFilter(context.getResources().getColor(R.color.kampaania));
        else
            buttonFiltrid.setColorFilter(TellikmaTheme.getAttrColor(context, R.attr.colorAccent));
    }

    /**
     * The map view applies only when Seaded.kasTelema is off and at least one listed client has a
     * location. The check builds the capped location list to find this out.
     */
    public boolean kasNäitabKaardivaadet() {
        return !Seaded.kasTelema && getKlientideKoordinaadid().size() > 0;
    }

	/**
	 * Location updates trigger a refilter only when Seaded.kasTelema is off and a listener is set.
	 */
	public void asukohtMuutus() {
		if (!Seaded.kasTelema && listener != null)
			listener.filterMuutus();
	}

	@Override
	public View getRootView() {
		return rootView;
	}
}
