/*
 * Composite view that pairs a search field with a spinner of customers. The host passes customers
 * to kuvaKliendid, which filters them by the permitted document type and, when visits are
 * mandatory, by whether a visit exists in the list loaded at construction. It then preselects the
 * customer whose code matches the default code. Typing in the focused field sends the trimmed text
 * to the listener through ostingMuutus, and every selection change or reload calls valikMuutus.
 * Call set before kuvaKliendid, because the filtering and the preselection read the values that
 * set stores.
 */
package kma.tellikma.controls;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import java.util.ArrayList;

import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.data.Crm;
import kma.tellikma.data.Klient;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.usecase.DokLiigiSeadistus;

public class KliendiValik extends RelativeLayout {
    ArrayAdapter<Klient> adapter;
    EditText editOtsing;
    public Spinner listKliendid;
    KliendiValikListener listener;
    TellikmaDB db;
    ArrayList<Crm> visiidid = new ArrayList<>();
    String vaikimisKliendikood = "";
    /**
     * 0 means no document-type filtering; any other value is one of the codes listed below and is
     * checked in kasLubatudKlient.
     */
    int lubatudDokLiik = 0;
    //  1 - tellimus
    //  2 - soovituslik tellimus
    //  3 - arve
    //  4 - tagastuse tellimus
    //  5 - tagastus
    //  9 - läbi müüdud kaubad


    public KliendiValik(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

        db = TellikmaDB.getInstance(context);
        // Visits are read once, here. Otherwise the list stays empty and getKliendiVisiit returns
        // null for every customer.
        if (Seaded.kasutaja.visiitKohustuslik || !Seaded.kasTelema) {
            visiidid = db.getEvents(0);
        }
    }

    public void set(String vaikimisKliendikood, int lubatudDokLiik) {
        this.vaikimisKliendikood = vaikimisKliendikood;
        this.lubatudDokLiik = lubatudDokLiik;
    }


    public interface KliendiValikListener {
        void valikMuutus();

        void ostingMuutus(String tekst);
    }

    public void setListener(KliendiValikListener listener) {
        this.listener = listener;
    }


    private void init(Context context) {
        LayoutInflater infl = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = infl.inflate(R.layout.view_kliendivalik, this);
        editOtsing = root.findViewById(R.id.editOtsing);
        listKliendid = root.findViewById(R.id.spinnerKliendid);

        editOtsing.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The focus check means text placed in the field while it is not focused is not
                // reported to the listener.
                if (editOtsing.isFocused() && listener != null) {
                    listener.ostingMuutus(editOtsing.getText().toString().trim());
                }
            }
        });

        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        listKliendid.setAdapter(adapter);
        listKliendid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Both selecting and losing the selection notify the host, which then reads
                // getValitudKlient again; that value can be null.
                if (listener != null) listener.valikMuutus();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (listener != null) listener.valikMuutus();
            }
        });
    }

    public void kuvaKliendid(ArrayList<Klient> kliendid) {
        // The adapter is cleared before the null check, so a null list leaves an empty spinner and
        // does not call valikMuutus.
        adapter.clear();
        if (kliendid == null) return;

        ArrayList<Klient> kliendidFiltreeritud = new ArrayList<>();
        // If filtering throws for some customer, the loop stops there: customers accepted so far
        // are shown and the rest are dropped.
        try {
            for (Klient k : kliendid) {
                if (kasLubatudKlient(k)) kliendidFiltreeritud.add(k);
            }
        } catch (Exception ex) {
        }

        adapter.addAll(kliendidFiltreeritud);
        // The loop does not break, so if several codes match ignoring case, the last one stays
        // selected; animate=false selects without animation.
        for (Klient k : kliendidFiltreeritud) {
            if (k.kood.equalsIgnoreCase(vaikimisKliendikood)) {
                listKliendid.setSelection(adapter.getPosition(k), false);
            }
        }
        // The listener is told after every reload, even when the selected item did not change.
        if (listener != null) listener.valikMuutus();
    }

    private boolean kasLubatudKlient(Klient k) {
        boolean result = true;
        // The filter applies only when a type is set and kasTelema is false. Each term tests a
        // different code, so at most one can be true; a code outside the list, for example 6,
        // makes every term false and excludes every customer.
        if (lubatudDokLiik > 0 && !Seaded.kasTelema) {
            result &=
                    (lubatudDokLiik == 1 && DokLiigiSeadistus.dokTellimus(k.dokumendiLiigid))
                            | (lubatudDokLiik == 2 && DokLiigiSeadistus.dokSoovituslikTellimus(k.dokumendiLiigid))
                            | (lubatudDokLiik == 3 && DokLiigiSeadistus.dokArve(k.dokumendiLiigid))
                            | (lubatudDokLiik == 4 && DokLiigiSeadistus.dokTagastusTaotlus(k.dokumendiLiigid))
                            | (lubatudDokLiik == 5 && DokLiigiSeadistus.dokTagastus(k.dokumendiLiigid))
                            | (lubatudDokLiik == 9 && DokLiigiSeadistus.dokLäbiMüüdudKaubad(k.dokumendiLiigid));
        }
        if (Seaded.kasutaja.visiitKohustuslik && Seaded.kasTelema) {
            // Visits are loaded in the constructor whenever visiitKohustuslik is true, so this
            // lookup sees the loaded list.
            result &= getKliendiVisiit(k) != null;
        }
        return result;
    }

    /**
     * Linear search matching customer codes ignoring case; the first matching visit wins, and a
     * null customer gives null.
     */
    public Crm getKliendiVisiit(Klient klient) {
        if (klient != null) {
            for (Crm visiit : visiidid) {
                if (visiit.kliendikood.equalsIgnoreCase(klient.kood)) return visiit;
            }
        }
        return null;
    }

    public Klient getValitudKlient() {
        // Null when the spinner has no items.
        return (Klient) listKliendid.getSelectedItem();
    }

    public String getOtsing() {
        return editOtsing.getText().toString().trim();
    }

}
