/*
 * Lets the user pick a batch (Partii) from a spinner, or shows a fixed batch label instead.
 * kuvaPartiid fills the spinner with a leading "no batch" entry whose id is empty and preselects
 * the batch whose id equals the one given to setPartiiID. Only after that does it attach the
 * selection listener. setKasVõibMuuta switches between the label and the spinner. getPartiiID
 * returns the selected id, which is "" for the placeholder or when nothing is selected.
 */
package kma.tellikma.controls;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.data.Partii;

public class PartiiValik extends RelativeLayout {
    TextView textPartii;
    public Spinner spinnerPartiid;
    PartiiAdapter adapter;
    /**
     * The default "" equals the placeholder's id, so the placeholder is preselected until
     * setPartiiID is called.
     */
    String partiiID = "";
    PartiiValikListener listener;

    public PartiiValik(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater infl = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = infl.inflate(R.layout.view_partiivalik, this);
        textPartii = root.findViewById(R.id.textPartii);
        spinnerPartiid = root.findViewById(R.id.spinnerPartiid);
        adapter = new PartiiAdapter(getContext());
        spinnerPartiid.setAdapter(adapter);
    }

    public interface PartiiValikListener {
        void partiiMuutus();
    }

    public void setListener(PartiiValikListener listener) {
        this.listener = listener;
    }

    public void setPartiiID(String partiiID) {
        this.partiiID = partiiID;
        textPartii.setText(getContext().getString(R.string.partii) + " " + partiiID);
    }

    public void setKasVõibMuuta(boolean value) {
        // true shows the spinner's parent container and hides the label; false does the reverse.
        textPartii.setVisibility(value ? GONE : VISIBLE);
        ((ViewGroup) spinnerPartiid.getParent()).setVisibility(value ? VISIBLE : GONE);
    }

    public void kuvaPartiid(ArrayList<Partii> allikad) {
        if (allikad == null) allikad = new ArrayList<>();
        // The selection listener is removed while the list is rebuilt, so filling and preselecting
        // do not call partiiMuutus.
        spinnerPartiid.setOnItemSelectedListener(null);
        // The placeholder is inserted into the caller's list itself. It always sits at position 0,
        // which getCustomView relies on to tell it apart from real batches.
        allikad.add(0, new Partii("", getContext().getString(R.string.partii) + " (" + getContext().getString(R.string.puudub) + ")"));
        adapter.clear();
        adapter.addAll(allikad);
        adapter.notifyDataSetChanged();
        // There is no break, so the last batch with a matching id stays selected.
        for (Partii partii : allikad) {
            if (partii.id.equals(partiiID)) {
                spinnerPartiid.setSelection(adapter.getPosition(partii), false);
            }
        }
        Util.vaikimisiValik(spinnerPartiid);
        spinnerPartiid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.partiiMuutus();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }


    public String getPartiiID() {
        Partii p = (Partii) spinnerPartiid.getSelectedItem();
        // Returns "" instead of null when nothing is selected.
        return p != null ? p.id : "";
    }

    public Partii getPartii() {
        return (Partii) spinnerPartiid.getSelectedItem();
    }


    /**
     * Renders the same single-text layout for both the closed spinner and its dropdown.
     */
    public class PartiiAdapter extends ArrayAdapter<Partii> {
        public PartiiAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, false);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, true);
        }

        public View getCustomView(int position, View convertView, boolean dropDown) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A recycled view is reused as is; only its text and style are reset below.
                convertView = inflater.inflate(R.layout.item_lihtne, null);
            }
            Partii partii = getItem(position);
            if (partii != null) {
                TextView textNimetus = convertView.findViewById(R.id.textNimetus);
                String text = partii.kirjeldus;
                // An empty description falls back to the batch id.
                if (text.length() == 0) text = partii.id;
                if (position > 0) {
                    // Real batches get a second line with the stock quantity; the price is
                    // appended only when it is non-zero. Both are formatted with the formats in
                    // Seaded.
                    text += "\r\n" + getContext().getString(R.string.laoseisKoolon) + " " + Seaded.kogusFormat.format(partii.kogus);
                    if (partii.hind != 0)
                        text += "; " + getContext().getString(R.string.hindKoolon) + " " + Seaded.hindViewFormat.format(partii.hind);
                    textNimetus.setTypeface(null, Typeface.NORMAL);
                } else {
                    // The position-0 placeholder is drawn in italics and has no quantity line.
                    textNimetus.setTypeface(null, Typeface.ITALIC);
                }
                textNimetus.setText(text);
            }
            return convertView;
        }
    }

}
