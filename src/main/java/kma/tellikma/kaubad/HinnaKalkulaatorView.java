/*
 * Two-way price calculator for one product, with a markup percentage field and a resulting price
 * field, each recomputing the other as the user types. The caller supplies the base price through
 * arvutaKalkulaatoriHind, which keeps it in hind so later percentage edits reuse it, and bindKaup
 * supplies the product whose km rate enters the formula. The last typed percentage is kept in the
 * shared Olekud.hinnaKalkulaatoriProtsent so bindKaup can prefill it for the next product, while
 * typing a price clears it.
 */
package kma.tellikma.kaubad;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.material.textfield.TextInputEditText;

import kma.tellikma.Olekud;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.data.Kaup;

public class HinnaKalkulaatorView extends FrameLayout {

    // UI
    TextInputEditText editKalkulaatorProtsent;
    TextInputEditText editKalkulaatorHind;

    // muutujad
    Kaup kaup;
    /**
     * Base price from the last arvutaKalkulaatoriHind call; null or zero leaves the computed field
     * empty.
     */
    Double hind;

    public HinnaKalkulaatorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewTeinel = inflater.inflate(R.layout.view_kauba_hinnakalkulaator, this);

        editKalkulaatorProtsent = viewTeinel.findViewById(R.id.editKalkulaatorProtsent);
        editKalkulaatorHind = viewTeinel.findViewById(R.id.editKalkulaatorHind);
        editKalkulaatorProtsent.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only the user's own typing counts: when the other watcher fills this field by
                // setText, this field is not focused, so the two watchers do not trigger each
                // other endlessly.
                if (editKalkulaatorProtsent.isFocused()) {
                    // Passes the stored base price back in, so only the price field is rewritten.
                    arvutaKalkulaatoriHind(hind);
                    // Remembered so bindKaup can prefill it when another product is shown.
                    Olekud.hinnaKalkulaatoriProtsent = Util.parseDouble(editable.toString());
                }
            }
        });
        editKalkulaatorHind.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editKalkulaatorHind.isFocused()) {
                    arvutaKalkulaatoriProtsent();
                    // Once a price is typed by hand, no percentage is remembered, so bindKaup will
                    // not prefill one.
                    Olekud.hinnaKalkulaatoriProtsent = null;
                }
            }
        });

    }

    public void bindKaup(Kaup kaup) {
        this.kaup = kaup;
        // Prefills only when the user's calculator setting is on; the price field is not
        // recomputed here but waits for arvutaKalkulaatoriHind.
        if (Seaded.kasutaja.hinnaKalkulaator && Olekud.hinnaKalkulaatoriProtsent != null)
            editKalkulaatorProtsent.setText(Seaded.kogusFormat.format(Olekud.hinnaKalkulaatoriProtsent));
    }

    public void arvutaKalkulaatoriHind(Double hind) {
        this.hind = hind;
        Double kalkulaatoriHind = null;
        if (kaup != null) {
            try {
                Double protsent = Util.parseDouble(editKalkulaatorProtsent.getText().toString());
                // Price = base × (1 + percent/100) × (1 + km/100); e.g. base 10, 20 % and km 20
                // give 10 × 1.2 × 1.2 = 14.4. A missing product, percentage or base price, or a
                // zero base, leaves the field empty.
                if (protsent != null && hind != null && hind != 0)
                    kalkulaatoriHind = (hind * (1 + protsent/100) * (1 + kaup.km/100));
            } catch (Exception e) {
            }
        }
        editKalkulaatorHind.setText(kalkulaatoriHind != null ? Seaded.kogusFormat.format(kalkulaatoriHind) : "");
    }

    private void arvutaKalkulaatoriProtsent() {
        Double protsent = null;
        if (kaup != null) {
            try {
                Double kalkulaatoriHind = Util.parseDouble(editKalkulaatorHind.getText().toString());
                if (kalkulaatoriHind != null && hind != null && hind != 0) {
                    // Inverse of the price formula: remove km, divide by base, subtract 1; e.g.
                    // 14.4 / 1.2 = 12, 12 / 10 = 1.2, giving 20 %.
                    protsent = ((kalkulaatoriHind / (1 + kaup.km / 100)) / hind - 1) * 100;
                }
            } catch (Exception e) {
            }
        }
        editKalkulaatorProtsent.setText(protsent != null ? Seaded.kogusFormat.format(protsent) : "");

    }
}
