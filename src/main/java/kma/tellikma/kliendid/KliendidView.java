/*
 * Builds the client list screen from view_kliendid: a search box, a location-filter toggle, today
 * and tomorrow checkboxes, a date picker, a horizontal row of filter chips and the client list.
 * Every filter control reports through listener.filterMuutus. The listener then reads the state
 * back from the public fields and getFiltreeringud, runs the query and hands the result to
 * bindKliendid. A long press on a client opens a popup that marks it as planned for today or
 * tomorrow, writing PlaneeritudCrm rows straight to TellikmaDB. findViews must run before init,
 * because init wires the widgets that findViews looks up.
 */
package kma.tellikma.kliendid;

import android.content.Context;
import android.location.Location;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;

import java.util.ArrayList;

import kma.tellikma.Olekud;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.TellikmaTheme;
import kma.tellikma.Util;
import kma.tellikma.Viga;
import kma.tellikma.common.BaseRecyclerAdapter;
import kma.tellikma.controls.BaseViewMVC;
import kma.tellikma.controls.KuupaevaValik;
import kma.tellikma.data.DunaamilineFilter;
import kma.tellikma.data.Klient;
import kma.tellikma.data.PlaneeritudCrm;
import kma.tellikma.data.TellikmaDB;

public class KliendidView extends BaseViewMVC {

    /**
     * Set in init. If getInstance fails, it stays null, and the later database calls sit in try
     * blocks that swallow the resulting exception.
     */
    TellikmaDB db = null;

    public EditText editOtsing;

    /**
     * Public so the fragment can pass it into its client query.
     */
    public boolean asukohaFilter = false;
    ImageButton buttonAsukohaFilter;
    ImageButton buttonFiltrid;

    public CheckBox checkBoxTänased;
    public CheckBox checkBoxHomsed;
    public KuupaevaValik kuupäevaValik;

    RecyclerView listDünaamilisedFiltreeringud;
    public RecyclerView listKliendid;
    KliendidAdapter adapter;
    FilterAdapter filterAdapter;
    View viewFiltrid;

    public interface ViewKliendidListener {
        void filterMuutus();

        void klientValitud(Klient klient);

        void uusDokument(Klient klient, int dokLiik);
    }

    ViewKliendidListener listener;
    /**
     * Set by the fragment and refreshed on every chip click. bindDünaamilisedFiltreeringud uses it
     * to re-mark filters after a reload.
     */
    ArrayList<String> märgitudFiltreeringud;

    Context context;

    public KliendidView(LayoutInflater inflater, ViewGroup parent) {

        rootView = inflater.inflate(R.layout.view_kliendid, parent, false);

        context = inflater.getContext();

        findViews(rootView);

        init(context);
    }

    private void init(Context context) {

        try {
            if (db == null)
                db = TellikmaDB.getInstance(context);
        } catch (Exception ex) {
        }

        editOtsing.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only edits made while the field has focus start a reload, so text set while it
                // is unfocused does not query again.
                if (editOtsing.isFocused() && listener != null)
                    listener.filterMuutus();
            }
        });

        buttonAsukohaFilter.setOnClickListener((v) -> {
            asukohaFilter = !asukohaFilter;
            kuvaAsukohaFilter();
            if (listener != null)
                listener.filterMuutus();
        });

        // Sets the first icon and visibility before any click.
        kuvaAsukohaFilter();

        buttonFiltrid.setOnClickListener((v) -> {
            Util.transition((ViewGroup) rootView);

            if (viewFiltrid.getVisibility() == View.GONE)
                viewFiltrid.setVisibility(View.VISIBLE);
            else
                viewFiltrid.setVisibility(View.GONE);

            // Reordering depends on the checkbox and date state, so it is worked out again each
            // time the panel is toggled.
            uuendaJärjestamist();
        });
        // Drivers never see the filter panel button, and the panel starts hidden for everyone.
        buttonFiltrid.setVisibility(Seaded.kasutaja.autojuht ? View.GONE : View.VISIBLE);
        viewFiltrid.setVisibility(View.GONE);

        checkBoxTänased.setOnClickListener((v) -> {

            if (listener != null)
                listener.filterMuutus();
        });

        checkBoxHomsed.setOnClickListener((v) -> {

            if (listener != null)
                listener.filterMuutus();
        });

        adapter = new KliendidAdapter();
        adapter.setListener(new KliendidAdapter.KliendidAdapterListener() {
            @Override
            public void järjekordMuutus() {
                if (listener != null)
                    listener.filterMuutus();
            }

            @Override
            public void valitud(Klient klient) {

                if (listener != null) {
                    listener.klientValitud(klient);
                }
            }

            @Override
            public void longClick(View v, Klient klient) {
                näitaPopupMenu(v, klient);
            }
        });
        LinearLayoutManager llm = new LinearLayoutManager(context);
        listKliendid.setLayoutManager(llm);
        listKliendid.setAdapter(adapter);

        kuupäevaValik.setListener((date) -> {
            if (listener != null)
                listener.filterMuutus();
        });

        // tänaste filter märgitakse vaikimisi, kui tänaseid kliente leidub või kasutaja on autojuht
        try {
            // && binds tighter than ||. So the box is ticked when (not kasTelema and today's query
            // returns at least one client) or when the user is a driver. listener is still null
            // here, and setChecked does not fire the click listener, so no reload starts.
            if (!Seaded.kasTelema && db.getKliendid("", true, false, 0, false, null).size() > 0 || Seaded.kasutaja.autojuht)
                checkBoxTänased.setChecked(true);

        } catch (Exception ex) {
        }

        filterAdapter = new FilterAdapter();
        listDünaamilisedFiltreeringud.setAdapter(filterAdapter);
        LinearLayoutManager filterLLM = new LinearLayoutManager(context);
        filterLLM.setOrientation(RecyclerView.HORIZONTAL);
        listDünaamilisedFiltreeringud.setLayoutManager(filterLLM);
    }

    public ArrayList<String> getFiltreeringud() {
        ArrayList<String> filtreeringud = new ArrayList<>();

        // Returns the filter strings of the marked chips, in adapter order. The list is empty when
        // none are marked.
        for (DunaamilineFilter filter : filterAdapter.read) {
            if (filter.märgitud)
                filtreeringud.add(filter.filter);
        }

        return filtreeringud;
    }

    private void findViews(View rootView) {
        editOtsing = rootView.findViewById(R.id.editOtsing);
        buttonAsukohaFilter = rootView.findViewById(R.id.buttonAsukohaFilter);
        buttonFiltrid = rootView.findViewById(R.id.buttonFiltrid);
        viewFiltrid = rootView.findViewById(R.id.viewFiltrid);
        checkBoxTänased = rootView.findViewById(R.id.checkBoxTänased);
        checkBoxHomsed = rootView.findViewById(R.id.checkBoxHomsed);
        listKliendid = rootView.findViewById(R.id.listViewKliendid);
        kuupäevaValik = rootView.findViewById(R.id.kuupäevaValik);
        listDünaamilisedFiltreeringud = rootView.findViewById(R.id.listDünaamilisedFiltreeringud);
    }

    public void setListener(ViewKliendidListener listener) {
        this.listener = listener;
    }

    //----------------------------------------

    public ArrayList<Location> getKlientideKoordinaadid() {

        ArrayList<Location> locations = new ArrayList<>();

        int count = 0;
        try {
            // Walks the clients in list order and skips those without a location. It stops at 500
            // locations, so 600 located clients give the first 500.
            for (int i = 0; i < adapter.getItemCount(); i++) {
                Klient k = adapter.getItem(i);

                if (k.location != null) {
                    locations.add(k.location);

                    count++;
                    if (count >= 500)
                        break;
                }
            }
        } catch (Exception ex) {
            Viga.Näita(context, ex);
        }
        return locations;
    }

    private void näitaPopupMenu(View v, Klient klient) {
        PopupMenu popupMenu = new PopupMenu(context, v);

        popupMenu.getMenuInflater().inflate(R.menu.klient_context_menu, popupMenu.getMenu());

        boolean prgnKlientOLlAntudISI = false;
        boolean prgnKlientOLlAntudHMNE = false;
        try {
            // Today's and tomorrow's lists are queried to set the menu checkmarks. The client is
            // matched by kood. If a query fails, both marks stay unchecked.
            ArrayList<Klient> kliendid = db.getKliendid("", true, false, 0, false, null); // täna
            for (Klient prgnKlient : kliendid) {
                if (prgnKlient.kood.equals(klient.kood)) {
                    prgnKlientOLlAntudISI = true;
                    break;
                }
            }

            kliendid = db.getKliendid("", false, true, 0, false, null); // homme
            for (Klient prgnKlient : kliendid) {
                if (prgnKlient.kood.equals(klient.kood)) {
                    prgnKlientOLlAntudHMNE = true;
                    break;
                }
            }
        } catch (Exception ex) {
        }


        popupMenu.getMenu().findItem(R.id.menuItemTänaneKlient).setChecked(prgnKlientOLlAntudISI);
        popupMenu.getMenu().findItem(R.id.menuItemHomneKlient).setChecked(prgnKlientOLlAntudHMNE);

        boolean topimiseVõimalus = Seaded.kasutaja.kasVõibDokumentiTeha() && !Seaded.kasutaja.visiitKohustuslik;
        popupMenu.getMenu().findItem(R.id.menuItemTellimus).setEnabled(topimiseVõimalus);
        popupMenu.getMenu().findItem(R.id.menuItemTellimus).setVisible(false);

        popupMenu.setOnMenuItemClickListener(item -> {

            if (item.getItemId() == R.id.menuItemTellimus) {

                if (listener != null)
                    listener.uusDokument(klient, 1);

                return true;
            } else if (item.getItemId() == R.id.menuItemTänaneKlient) {

                // The checkable item is toggled by hand, because PopupMenu does not change the
                // checked state itself. The new state is then saved and the list reloaded.
                item.setChecked(!item.isChecked());
                märgiKlientTänaseks(klient, item.isChecked());
                if (listener != null)
                    listener.filterMuutus();

                return true;
            } else if (item.getItemId() == R.id.menuItemHomneKlient) {

                item.setChecked(!item.isChecked());
                märgiKlientHomseks(klient, item.isChecked());
                if (listener != null)
                    listener.filterMuutus();

                return true;
            }

            return false;
        });

        popupMenu.show();
    }

    /**
     * Any existing entry for today is deleted first, and a new one is saved only when märgitud is
     * true. So unmarking just deletes, and marking twice still leaves a single row. Errors are
     * swallowed.
     */
    private void märgiKlientTänaseks(Klient klient, boolean märgitud) {

        try {
            // Today's date without its time of day, used both to look up the entry and to store
            // it.
            long täna = Util.getDateOnlyMillis(System.currentTimeMillis());

            PlaneeritudCrm planeeri = db.getSisestatudPlaneeritudCrm(klient.kood, täna);
            if (planeeri != null) {
                db.kustutaPlaneeritudCrm(planeeri.ID);
            }

            if (märgitud) {
                planeeri = new PlaneeritudCrm();
                planeeri.kliendikood = klient.kood;
                planeeri.järgmine = täna;
                db.salvestaPlaneeritudCrm(planeeri);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Same delete-then-insert rule as märgiKlientTänaseks, but for tomorrow: now plus
     * DAY_IN_MILLIS, cut to the date.
     */
    private void märgiKlientHomseks(Klient klient, boolean märgitud) {

        try {
            long homme = Util.getDateOnlyMillis(System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS);

            PlaneeritudCrm planeeri = db.getSisestatudPlaneeritudCrm(klient.kood, homme);
            if (planeeri != null) {
                db.kustutaPlaneeritudCrm(planeeri.ID);
            }

            if (märgitud) {
                planeeri = new PlaneeritudCrm();
                planeeri.kliendikood = klient.kood;
                planeeri.järgmine = homme;
                db.salvestaPlaneeritudCrm(planeeri);
            }
        } catch (Exception ex) {
        }
    }

    private void kuvaAsukohaFilter() {

        buttonAsukohaFilter.setImageResource(asukohaFilter ? R.drawable.ic_location : R.drawable.ic_location_off);

        // Shown only when a user exists, that user has gps equal to 1, and the user is not a
        // driver.
        buttonAsukohaFilter.setVisibility(Seaded.kasutaja != null && Seaded.kasutaja.gps == 1 && !Seaded.kasutaja.autojuht ? View.VISIBLE : View.GONE);
    }

    public void bindKliendid(ArrayList<Klient> kliendid) {
        adapter.bind(kliendid);
        // Runs after every bind, so the filter button colour always matches the filters in use.
        kuvaFiltriteNupp();

        uuendaJärjestamist();
    }

    protected void kuvaFiltriteNupp() {

        // Highlighted when any filter is active (today, tomorrow, a date or at least one chip).
        // Otherwise it uses the theme accent colour.
        if (checkBoxTänased.isChecked() || checkBoxHomsed.isChecked() || kuupäevaValik.kpv != null || getFiltreeringud().size() > 0) {
            buttonFiltrid.setColorFilter(context.getResources().getColor(R.color.kampaania));
        } else {
            buttonFiltrid.setColorFilter(TellikmaTheme.getAttrColor(context, R.attr.colorAccent));
        }
    }

    public boolean kasNäitabKaardivaadet() {
        ArrayList<Location> kliendid = getKlientideKoordinaadid();
        return kliendid.size() > 0;
    }

    public void asukohtMuutus() {
        // A location change reloads the list only when kasTelema is false.
        if (!Seaded.kasTelema && listener != null)
            listener.filterMuutus();
    }

    private void uuendaJärjestamist() {

        // järjestamine lubatud vaid autojuhile (mitte G4S) ainult tänaste klientide vaates
        adapter.setJärjestamine(Seaded.kasutaja.autojuht &&
                !Seaded.kasG4S() &&
                checkBoxTänased.isChecked() &&
                !checkBoxHomsed.isChecked() &&
                kuupäevaValik.kpv == null);
    }

    public void bindDünaamilisedFiltreeringud(ArrayList<DunaamilineFilter> filtreeringud) {

        // Flags are only set here, never cleared, before the list replaces the adapter's content.
        for (DunaamilineFilter filtreering : filtreeringud) {
            // märgitakse varem valitud filtrid ja autojuhi alustatud veoring
            if ((märgitudFiltreeringud != null && märgitudFiltreeringud.contains(filtreering.filter)) ||
                    filtreering.filter.equals(Olekud.autojuhiAlustatudVeoring)) {

                filtreering.märgitud = true;
            }
        }
        filterAdapter.bind(filtreeringud);
    }

    public class FilterAdapter extends BaseRecyclerAdapter<DunaamilineFilter, FilterAdapter.ViewHolder> {

        Context context;
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The context is taken from the parent so the chip and its margin use that parent's
            // resources.
            context = parent.getContext();
            Chip chip = new Chip(context);
            chip.setCheckable(true);

            // layouti jaoks
            ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutParams;
            // Each chip gets an 8-unit right margin from Util.getMargin so chips in the row do not
            // touch.
            params.setMargins(0,0, Util.getMargin(context, 8), 0);
            chip.setLayoutParams(params);

            return new ViewHolder(chip);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.bind(read.get(position));
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            DunaamilineFilter filter;
            Chip chip;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);

                chip = (Chip) itemView;
                chip.setOnClickListener((v) -> {

                    // A checkable chip has already changed its own state when the click arrives.
                    // The filter copies that state, and the shared selection is rebuilt before the
                    // listener reloads.
                    filter.märgitud = chip.isChecked();
                    märgitudFiltreeringud = getFiltreeringud();
                    if (listener != null)
                        listener.filterMuutus();
                });
            }

            public void bind(DunaamilineFilter val) {
                // The bound filter is kept so the click listener changes the item now shown. Any
                // error while setting the chip's text or state is only logged.
                filter = val;
                try {
                    chip.setText(filter.filter);
                    chip.setChecked(filter.märgitud);
                } catch (Exception ex) {
                    Util.log(ex.getMessage());
                }
            }
        }
    }
}
