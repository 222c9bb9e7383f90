package kma.tellikma.kaubad;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import kma.tellikma.data.Dokument;
import kma.tellikma.data.Kaup;

/**
 * List adapter for items. Rows are PildigaKaupView instances that are reused by swapping the item
 * in.
 */
public class KaubadAdapter extends ArrayAdapter<Kaup> {

    public KaubadAdapter(Context context, Dokument tellimus, String kliendikood, KaubaRidaView.KaubaRidaViewListener listener) {
        super(context, 0);
        this.tellimus = tellimus;
        this.kliendikood = kliendikood;
        this.listener = listener;
        // Creating a new adapter clears the statically remembered open cell in both row view
        // types.
        KaubaRidaView.avatudLahtriKaup = null;
        ValjapanekRidaView.avatudLahtriKaup = null;
    }

    Dokument tellimus;
    String kliendikood;
    KaubaRidaView.KaubaRidaViewListener listener;

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Kaup kaup = getItem(position);
        // Rows are PildigaKaupView whatever the list setting: the grid may still ask for a row
        // after the setting is turned off and before its new data comes.
        if (view == null)
            view = new PildigaKaupView(getContext(), kaup, tellimus, kliendikood);
        else
            ((PildigaKaupView) view).setKaup(kaup);
        return view;
    }
}
