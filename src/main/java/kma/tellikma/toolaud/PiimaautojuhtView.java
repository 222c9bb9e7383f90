/*
 * Shows a Spinner of Kasutaja entries and preselects the one whose kasutajanimi matches, ignoring
 * case, the value stored by Olekud.getPiimaautojuht. When the user picks an entry, its
 * kasutajanimi is stored through Olekud.setPiimaautojuht and a MessageEvent(39) is posted on the
 * default EventBus. bindAutojuhid must come after the constructor, because it needs listAutojuhid,
 * and each call sets a new adapter and attaches a new listener.
 */
package kma.tellikma.toolaud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;

import kma.tellikma.Olekud;
import kma.tellikma.R;
import kma.tellikma.Util;
import kma.tellikma.common.MessageEvent;
import kma.tellikma.controls.BaseViewMVC;
import kma.tellikma.data.Kasutaja;

import org.greenrobot.eventbus.EventBus;

public class PiimaautojuhtView extends BaseViewMVC {
    Spinner listAutojuhid;

    /**
     * Taken from the inflater and used both for the adapter and for reading and writing the stored
     * kasutajanimi through Olekud.
     */
    Context context;

    public PiimaautojuhtView(LayoutInflater inflater, ViewGroup parent) {
        context = inflater.getContext();

        rootView = inflater.inflate(R.layout.view_piimaautojuht, parent, false);
        findViews(rootView);
    }

    private void findViews(View view) {
        listAutojuhid = view.findViewById(R.id.listAutojuhid);
    }

    public void bindAutojuhid(ArrayList<Kasutaja> kasutajad) {
        // The default ArrayAdapter draws each row from the item's toString.
        ArrayAdapter<Kasutaja> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, kasutajad);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        listAutojuhid.setAdapter(arrayAdapter);
        for (Kasutaja kasutaja : kasutajad) {
            // The first case-insensitive match wins; if none matches, the spinner keeps its
            // default position.
            if (kasutaja.kasutajanimi.equalsIgnoreCase(Olekud.getPiimaautojuht(context))) {
                // The false argument selects without animation.
                listAutojuhid.setSelection(arrayAdapter.getPosition(kasutaja), false);
                break;
            }
        }
        Util.vaikimisiValik(listAutojuhid);

        // Listener is attached after layout so the initial selection does not trigger a save
        listAutojuhid.post(() -> listAutojuhid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                salvestaAutojuht();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        }));
    }

    /**
     * The null check covers an empty list, where the Spinner has no selected item to save.
     */
    private void salvestaAutojuht() {
        if (listAutojuhid.getSelectedItem() != null) {
            Olekud.setPiimaautojuht(context, ((Kasutaja) listAutojuhid.getSelectedItem()).kasutajanimi);
            EventBus.getDefault().post(new MessageEvent(39));
        }
    }
}
