/*
 * Shows the client list: it inflates the layout, wires the search field, the location toggle, the
 * today and tomorrow checkboxes, the date picker and the filter chips, and every one of these
 * calls kuvaKliendid. kuvaKliendid reloads the adapter from TellikmaDB using all current filter
 * values, recolors the filters button and recomputes whether the adapter sorts. A long press opens
 * a popup menu that either asks the listener for a new document or marks the client as planned for
 * today or tomorrow by replacing a Crm record. After marking, the list reloads.
 */
package kma.tellikma.controls;

import android.content.Context;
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
import android.widget.PopupMenu;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;

import kma.tellikma.Olekud;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.TellikmaTheme;
import kma.tellikma.Util;
import kma.tellikma.Viga;
import kma.tellikma.data.Crm;
import kma.tellikma.data.Klient;
import kma.tellikma.data.Punkt;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.kliendid.KliendidAdapter;

public class ViewKliendid extends BaseViewMVC  {
    /**
     * Callbacks to the host screen: klientValitud fires on a row tap, and uusDokument fires from
     * the popup menu with document type 1.
     */
    public interface ViewKliendidListener {
        void klientValitud(Klient klient);
        void uusDokument(Klient klient, int doktyyp);
    }

    /**
     * Set once in init. If getInstance throws, this stays null, and later database calls fail
     * inside their try blocks: kuvaKliendid then shows the error, while the other methods silently
     * do nothing.
     */
    TellikmaDB db = null;
    Context context;
    View rootView;

    EditText editOtsing;
    ImageButton buttonAsukohaFilter;
    ImageButton buttonFiltrid;
    View viewFiltrid;
    CheckBox checkBoxTänased;
    CheckBox checkBoxHomsed;
    KuupaevaValik kuupäevaValik;
    ListView listViewKliendid;
    ChipGroup viewDünaamilisedFiltreeringud;
    KliendidAdapter adapter;
    ViewKliendidListener listener;
    /**
     * Flipped by buttonAsukohaFilter and passed to db.getKliendid as the location filter flag.
     */
    boolean asukohaFilter = false;

    public ViewKliendid(LayoutInflater inflater, ViewGroup parent) {
        rootView = inflater.inflate(R.layout.view_kliendid, parent, false);
        context = inflater.getContext();

        // findViews must run before init, because init dereferences every view field it fills.
        findViews(rootView);
        init(context);
    }

    private void init(Context context) {
        // Avame andmebaasi
        try {
            if (db == null)
                db = TellikmaDB.getInstance(context);
        } catch (Exception ignored) {
        }

        editOtsing.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reloads only while the field has focus, so text set programmatically while it is
                // unfocused does not trigger a reload.
                if (editOtsing.isFocused()) {
                    kuvaKliendid();
                }
            }
        });

        buttonAsukohaFilter.setOnClickListener(v -> {
            asukohaFilter = !asukohaFilter;
            kuvaAsukohaFilter();
            kuvaKliendid();
        });
        kuvaAsukohaFilter();

        buttonFiltrid.setOnClickListener(v -> {
            if (viewFiltrid.getVisibility() == View.GONE) {
                viewFiltrid.setVisibility(View.VISIBLE);
            } else {
                viewFiltrid.setVisibility(View.GONE);
            }
            // Sorting depends on the filter panel being visible, so it is recomputed each time the
            // panel is shown or hidden.
            uuendaJärjestamist();
        });
        // The panel starts hidden whatever the layout declares.
        viewFiltrid.setVisibility(View.GONE);

        checkBoxTänased.setOnClickListener(view -> {
            kuvaKliendid();
        });
        checkBoxHomsed.setOnClickListener(view -> {
            kuvaKliendid();
        });

        adapter = new KliendidAdapter(context, 0);

        // Lets the adapter request a full reload through kuvaKliendid.
        adapter.setListener(this::kuvaKliendid);

        listViewKliendid.setAdapter(adapter);
        // Fast scroll is turned on only when Seaded.kasTelema is set.
        listViewKliendid.setFastScrollEnabled(Seaded.kasTelema);

        listViewKliendid.setOnItemClickListener((parent, row, itemPosition, itemId) -> {
            if (listener != null) {
                Klient klient = (Klient) parent.getItemAtPosition(itemPosition);
                listener.klientValitud(klient);
            }
        });
        // Returning true consumes the long press so the normal item click does not also fire.
        listViewKliendid.setOnItemLongClickListener((parent, row, itemPosition, itemId) -> {
            Klient klient = (Klient) parent.getItemAtPosition(itemPosition);
            näitaPopupMenu(row, klient);
            return true;
        });

        // Klaviatuuri peitmine kerimise alustamisel
        listViewKliendid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Hides the keyboard only when the user starts dragging the list; fling and idle
                // states leave it alone.
                if (i == SCROLL_STATE_TOUCH_SCROLL) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editOtsing.getApplicationWindowToken(), 0);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
        });

        kuupäevaValik.setListener(kpv -> {
            kuvaKliendid();
        });

        // Telefonides vaikimisi näitame tänaseid planeeritud kliente
        try {
            // Arguments are in the same order as in kuvaKliendid: empty search, today only, no
            // tomorrow, no date, no location filter, no chips. If any client is planned for today,
            // the box is checked before the first load. setChecked does not fire the click
            // listener, so the list still loads only once, at the end of init.
            if (!Seaded.kasTelema && db.getKliendid("", true, false,0, false, null ).size() > 0) {
                checkBoxTänased.setChecked(true);
            }
        } catch (Exception ignored) { }

        // Chips are built before the first load so that getFiltreeringud reads the new,
        // all-unchecked set.
        kuvaDünaamilisedFiltrid();
        kuvaKliendid();
    }

    /**
     * Returns the labels of the checked chips, which are passed to the database as filter values.
     * The cast holds because kuvaDünaamilisedFiltrid clears the group before adding chips to it.
     */
    private ArrayList<String> getFiltreeringud() {
        ArrayList<String> filtreeringud = new ArrayList<>();
        for (int i = 0; i < viewDünaamilisedFiltreeringud.getChildCount(); i++) {
            Chip b = (Chip) viewDünaamilisedFiltreeringud.getChildAt(i);
            if (b.isChecked())
                filtreeringud.add(b.getText().toString());
        }
        return filtreeringud;
    }

    /**
     * Rebuilding from scratch avoids duplicate chips on repeated calls but drops any previous
     * checked state. If the query fails, the list stays empty and the whole group is hidden.
     */
    public void kuvaDünaamilisedFiltrid() {
        // Olemasolevad nupud välja
        viewDünaamilisedFiltreeringud.removeAllViews();

        ArrayList<String> kliendiFiltreeringud = new ArrayList<>();
        try {
            kliendiFiltreeringud = db.getKlientideFiltreeringud();
        } catch (Exception ignored) { }

        for (String filtreering : kliendiFiltreeringud) {
            Chip b = new Chip(context);
            b.setText(filtreering);
            b.setCheckable(true);
            b.setOnCheckedChangeListener((buttonView, isChecked) -> {
                kuvaKliendid();
            });

            viewDünaamilisedFiltreeringud.addView(b);
        }

        viewDünaamilisedFiltreeringud.setVisibility(kliendiFiltreeringud.size() > 0 ? View.VISIBLE : View.GONE);
    }

    private void findViews(View view) {
        editOtsing = view.findViewById(R.id.editOtsing);
        buttonAsukohaFilter = view.findViewById(R.id.buttonAsukohaFilter);
        buttonFiltrid = view.findViewById(R.id.buttonFiltrid);
        viewFiltrid = view.findViewById(R.id.viewFiltrid);
        checkBoxTänased = view.findViewById(R.id.checkBoxTänased);
        checkBoxHomsed = view.findViewById(R.id.checkBoxHomsed);
        // The layout's list must be an IndexableListView, or this cast throws.
        listViewKliendid = (IndexableListView) view.findViewById(R.id.listViewKliendid);
        kuupäevaValik = view.findViewById(R.id.kuupäevaValik);
        viewDünaamilisedFiltreeringud = view.findViewById(R.id.viewDünaamilisedFiltreeringud);
    }

    public void setListener(ViewKliendidListener listener) {
        this.listener = listener;
    }

    /**
     * Reads only the items currently in the adapter, that is, the filtered list. Clients with a
     * null or zero latitude or longitude are skipped, and collection stops at 500 points; for
     * example, 600 located clients yield 500 points. On an error the points gathered so far are
     * returned.
     */
    public ArrayList<Punkt> getKlientideKoordinaadid() {
        ArrayList<Punkt> out = new ArrayList<>();
        try {
            int cnt = 0;
            for (int i = 0; i < adapter.getCount(); i++) {
                Klient klient = adapter.getItem(i);
                if (klient.laiuskraad != null && klient.pikkuskraad != null && klient.laiuskraad != 0 && klient.pikkuskraad != 0) {
                    out.add(new Punkt(klient.laiuskraad, klient.pikkuskraad));
                    cnt++;
                    if (cnt >= 500) break;
                }
            }
        } catch (Exception e) {
            Viga.Näita(context, e);
        }
        return out;
    }

    private void näitaPopupMenu(View row, Klient klient) {
        PopupMenu popup = new PopupMenu(context, row);
        popup.getMenuInflater().inflate(R.menu.klient_context_menu, popup.getMenu());

        // Kas klient on juba tänaste või homsete planeeritud klientide hulgas?
        boolean tänane = false, homne = false;
        try {
            // Membership is checked by comparing kood against the lists planned for today and for
            // tomorrow. If either lookup throws, both flags keep their values so far and the menu
            // simply shows them unchecked.
            ArrayList<Klient> tänané_kliendid = db.getKliendid("", true, false, 0, false, null);
            for (Klient k : tänané_kliendid) {
                if (k.kood.equals(klient.kood)) {
                    tänane = true;
                    break;
                }
            }

            ArrayList<Klient> homsed_kliendid = db.getKliendid("", false, true, 0, false, null);
            for (Klient k : homsed_kliendid) {
                if (k.kood.equals(klient.kood)) {
                    homne = true;
                    break;
                }
            }
        } catch (Exception ignored) { }

        popup.getMenu().findItem(R.id.menuItemTänaneKlient).setChecked(tänane);
        popup.getMenu().findItem(R.id.menuItemHomneKlient).setChecked(homne);
        // Ordering is allowed only when the user may create documents and a visit is not
        // mandatory; Seaded.kasutaja must be non-null here.
        popup.getMenu().findItem(R.id.menuItemTellimus).setEnabled(Seaded.kasutaja.kasVõibDokumentiTeha() && !Seaded.kasutaja.visiitKohustuslik);

        popup.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.menuItemTellimus) {
                if (listener != null) {
                    listener.uusDokument(klient, 1);
                }
                return true;
            } else if (item.getItemId() == R.id.menuItemTänaneKlient) {
                // A popup menu does not toggle checkable items by itself, so the state is flipped
                // first and the new value is then saved.
                item.setChecked(!item.isChecked());
                märgiKlientTänaseks(klient, item.isChecked());
                kuvaKliendid();
                return true;
            } else if (item.getItemId() == R.id.menuItemHomneKlient) {
                item.setChecked(!item.isChecked());
                märgiKlientHomseks(klient, item.isChecked());
                kuvaKliendid();
                return true;
            }
            return false;
        });
        popup.show();
    }

    /**
     * Any planned entry already recorded for today is deleted first, so unmarking removes it and
     * repeated marking replaces it rather than adding another. Marking then saves a Crm with olek
     * 2 and järgmine set to today's date-only millis.
     */
    private void märgiKlientTänaseks(Klient klient, boolean märgitud) {
        try {
            long tänaneKpv = Util.getDateOnlyMillis(System.currentTimeMillis());

            // Kas on juba midagi täna sellele kliendile planeeritud?
            Crm crm = db.getSisestatudPlaneeritudCrm(klient.kood, tänaneKpv);
            if (crm != null) {
                db.kustutaCrm(crm.ID);
            }
            if (märgitud) {
                crm = new Crm();
                crm.olek = 2;
                crm.kliendikood = klient.kood;
                crm.järgmine = tänaneKpv;
                db.salvestaCrm(crm);
            }
        } catch (Exception ignored) { }
    }

    private void märgiKlientHomseks(Klient klient, boolean märgitud) {
        try {
            // Tomorrow is now plus 86,400,000 ms, truncated to the date; for example, at 23:30
            // this gives the next calendar day, not the day after.
            long homneKpv = Util.getDateOnlyMillis(System.currentTimeMillis() + 24 * 3600000L);

            // Kas on juba midagi homme sellele kliendile planeeritud?
            Crm crm = db.getSisestatudPlaneeritudCrm(klient.kood, homneKpv);
            if (crm != null) {
                db.kustutaCrm(crm.ID);
            }
            if (märgitud) {
                crm = new Crm();
                crm.olek = 2;
                crm.kliendikood = klient.kood;
                crm.järgmine = homneKpv;
                db.salvestaCrm(crm);
            }
        } catch (Exception ignored) { }
    }

    private void kuvaAsukohaFilter() {
        buttonAsukohaFilter.setImageResource(asukohaFilter ? R.drawable.ic_location : R.drawable.ic_location_off);
        // The toggle is visible only for users with gps == 1. Hiding it does not reset
        // asukohaFilter, which is still sent with each query.
        buttonAsukohaFilter.setVisibility(Seaded.kasutaja != null && Seaded.kasutaja.gps == 1 ? View.VISIBLE : View.GONE);
    }

    public void kuvaKliendid() {
        try {
            String otsingutekst = editOtsing.getText().toString();
            // No selected date is passed to the query as 0.
            long kpv = kuupäevaValik.kpv != null ? kuupäevaValik.kpv.getTime() : 0;
            // Clearing before addAll makes the query result replace the old contents instead of
            // adding to them.
            adapter.clear();
            adapter.addAll(db.getKliendid(otsingutekst, checkBoxTänased.isChecked(), checkBoxHomsed.isChecked(), kpv, asukohaFilter, getFiltreeringud()));
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            Viga.Näita(context, e);
        }
        // Esmalt ongi null ja teeb ka Exceptioni
        if (Olekud.homeActivity != null)
            Olekud.homeActivity.invalidateOptionsMenu();

        kuvaFiltriteNupp();
        uuendaJärjestamist();
    }

    protected void kuvaFiltriteNupp() {
        // The button is highlighted when any filter inside the panel is active; the search text
        // and the location toggle are not counted.
        if (checkBoxTänased.isChecked() || checkBoxHomsed.isChecked() || kuupäevaValik.kpv != null || getFiltreeringud().size() > 0) {
            buttonFiltrid.setColorFilter(context.getResources().getColor(R.color.kampaania));
        } else {
            buttonFiltrid.setColorFilter(TellikmaTheme.getAttrColor(context, R.attr.colorAccent));
        }
    }

    public boolean kasNäitabKaardivaadet() {
        // True only when kasTelema is off and at least one displayed client has coordinates.
        return !Seaded.kasTelema && getKlientideKoordinaadid().size() > 0;
    }

    public void asukohtMuutus() {
        // Location changes reload the list only when kasTelema is off, matching where the map view
        // is offered.
        if (!Seaded.kasTelema) {
            kuvaKliendid();
        }
    }

    private void uuendaJärjestamist() {
        // Järjestamine ainult autojuhile, kui filtrid on lahti ja päev on valitud
        adapter.setJärjestamine(      Seaded.kasutaja.autojuht
                && viewFiltrid.getVisibility() == View.VISIBLE
                && (checkBoxTänased.isChecked() || checkBoxHomsed.isChecked() || kuupäevaValik.kpv != null));
    }

    @Override
    public View getRootView() {
        return rootView;
    }

}
