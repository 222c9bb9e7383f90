/*
 * Wraps a Spinner that lets the user pick one Pakend and reports the pick to a
 * PakendiValikViewListener. The constructor inflates the layout and attaches an empty ArrayAdapter
 * once. bindPakendid refills that adapter, preselects the entry matching a given name and only
 * then reattaches the selection listener. getValitudPakend reads the current selection straight
 * from the Spinner.
 */
package kma.tellikma.kaubad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;

import java.util.ArrayList;

import kma.tellikma.R;
import kma.tellikma.Util;
import kma.tellikma.data.Pakend;

public class PakendiValikView extends FrameLayout {

    Spinner listPakendid;
    PakendiValikViewListener listener;
    ArrayAdapter<Pakend> pakendidAdapter;

    public PakendiValikView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.view_kauba_pakendi_valik, this);

        listPakendid = (Spinner) layout.findViewById(R.id.listPakendid);
        pakendidAdapter = new ArrayAdapter<Pakend>
                (getContext(), android.R.layout.simple_spinner_item);
        pakendidAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        listPakendid.setAdapter(pakendidAdapter);
    }

    /**
     * The selection listener is removed first and restored through post(), so selection callbacks
     * caused by this refill and setSelection are not passed on as the user's choice. A null list
     * leaves the adapter empty.
     */
    public void bindPakendid(ArrayList<Pakend> pakendid, String vaikimisiNimetus) {
        listPakendid.setOnItemSelectedListener(null);

        pakendidAdapter.clear();
        if (pakendid != null) pakendidAdapter.addAll(pakendid);

        if (vaikimisiNimetus != null) {
            Pakend pakend = ühikNimetuseJärgi(vaikimisiNimetus, pakendid);
            if (pakend != null) {
                // getPosition finds the index because the match is the same object that was just
                // added to the adapter.
                int position = pakendidAdapter.getPosition(pakend);
                listPakendid.setSelection(position, false);
            }
        }

        Util.vaikimisiValik(listPakendid);

        pakendidAdapter.notifyDataSetChanged();

        listPakendid.post(() -> listPakendid.setOnItemSelectedListener(listListener));
    }

    AdapterView.OnItemSelectedListener listListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (listener != null) {
                // Passes the Spinner's current item rather than looking it up by position.
                listener.pakendValitud((Pakend) listPakendid.getSelectedItem());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) { }
    };

    public void setListener(PakendiValikViewListener listener) {
        this.listener = listener;
    }

    public Pakend getValitudPakend() {
        return (Pakend) listPakendid.getSelectedItem();
    }

    /**
     * Linear search that returns the first Pakend whose nimetus equals the name ignoring case, so
     * "KG" matches "kg". It returns null when the list is null or nothing matches.
     */
    private Pakend ühikNimetuseJärgi(String vaikimisiPakend, ArrayList<Pakend> pakendid) {
        if (pakendid == null) return null;
        for (Pakend ü : pakendid) {
            if (ü.nimetus.equalsIgnoreCase(vaikimisiPakend)) {
                return ü;
            }
        }
        return null;
    }

    public interface PakendiValikViewListener {
        void pakendValitud(Pakend pakend);
    }
}
