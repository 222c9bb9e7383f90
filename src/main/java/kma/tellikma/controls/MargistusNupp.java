/*
 * Three-state toggle that inflates view_marknupp, a label over a background view. The label text
 * comes from the first attribute of the MärgistusNupp styleable. A click on the label cycles
 * märgistus, recolours text and background tint through kuva, then notifies the listener.
 * setMärgistus recolours without notifying. setEnabled switches the label's clickability and the
 * frame drawable the tint applies to.
 */
package kma.tellikma.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kma.tellikma.R;

/**
 * Three-state toggle: null means unset, true is shown in green and false in red.
 */
public class MargistusNupp extends RelativeLayout {
    TextView textView;
    /**
     * kuva and the click handler compare this by reference with Boolean.TRUE and Boolean.FALSE.
     * Autoboxed true and false are those same instances.
     */
    public Boolean märgistus = null;
    MargistusNuppListener listener;
    View viewTaust;

    public MargistusNupp(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater infl = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = infl.inflate(R.layout.view_marknupp, this);
        textView = root.findViewById(R.id.textTekst);
        viewTaust = root.findViewById(R.id.viewTaust);
        // Index 0 is the first attribute declared in the MärgistusNupp styleable.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MärgistusNupp, 0, 0);
        try {
            textView.setText(a.getText(0));
        } finally {
            // Recycled in finally so the TypedArray is released even if setText throws.
            a.recycle();
        }

        textView.setOnClickListener(v -> {
            if (isEnabled()) {
                // Clicks cycle the state null, true, false and back to null.
                if (märgistus == Boolean.TRUE) {
                    märgistus = false;
                } else if (märgistus == Boolean.FALSE) {
                    märgistus = null;
                } else {
                    märgistus = true;
                }
                kuva();
                if (listener != null) {
                    // Called after the state and colour are updated, so the listener sees the new
                    // märgistus.
                    listener.click();
                }
            }
        });
        // The first draw uses the neutral colour, because märgistus starts as null.
        kuva();
    }

    private void kuva() {
        // Neutral colour for null; it is replaced only for TRUE or FALSE.
        int c = getResources().getColor(R.color.tekst3_color);
        if (märgistus == Boolean.TRUE) {
            c = getResources().getColor(R.color.roheline);
        } else if (märgistus == Boolean.FALSE) {
            c = getResources().getColor(R.color.punane);
        }
        textView.setTextColor(c);
        // Background tinting needs API 21 or later; older devices change only the text colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            viewTaust.setBackgroundTintList(ColorStateList.valueOf(c));
    }

    /**
     * Sets the state from code: it redraws but does not call the listener.
     */
    public void setMärgistus(Boolean märgistus) {
        this.märgistus = märgistus;
        kuva();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        textView.setClickable(enabled);
        textView.setEnabled(enabled);
        // A disabled button loses its frame, so the tint has nothing to colour.
        viewTaust.setBackgroundResource(enabled ? R.drawable.raam : 0);
    }

    public interface MargistusNuppListener {
        void click();
    }

    public void setListener(MargistusNuppListener listener) {
        this.listener = listener;
    }
}
