/*
 * Date control built from one text-styled button that shows the chosen date or a placeholder. A
 * click on an enabled control opens a DatePickerDialog set to kpv, or to today. Both a picked date
 * and a cancel go through kuupäevMuutus, which stores the value, redraws the text and notifies the
 * listener. setKpv redraws but does not notify. tühistatav is read each time the picker opens and
 * decides whether the negative button clears the date or is hidden.
 */
package kma.tellikma.controls;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatButton;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import kma.tellikma.R;

/**
 * Date button that opens a date picker; kpv is null while no date is chosen.
 */
public class KuupaevaValik extends RelativeLayout {
    AppCompatButton buttonKpv;
    KuupaevListener listener;
    /**
     * Assigning kpv directly does not redraw the button; setKpv does.
     */
    public Date kpv = null;
    /**
     * True by default, so a new control lets the user clear the date.
     */
    private boolean tühistatav = true;

    public KuupaevaValik(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // The tekstNupp style is used both as the theme wrapper and as the default style.
        buttonKpv = new AppCompatButton(new ContextThemeWrapper(context, R.style.tekstNupp), null, R.style.tekstNupp);
        addView(buttonKpv);
        kuvaKuupäev();

        buttonKpv.setOnClickListener((View v) -> {
            // The layout's enabled state decides; the button itself stays clickable.
            if (isEnabled()) {
                näitaKpvValikut();
            }
        });
    }

    /**
     * Runs after every change of kpv so the text always matches it.
     */
    private void kuvaKuupäev() {
        String text;
        if (kpv != null) {
            // Only the date part is shown, in the form 14.03.2024.
            text = DateFormat.format("dd.MM.yyyy", kpv.getTime()).toString();
        } else {
            text = getContext().getString(R.string.kuupäev);
        }
        buttonKpv.setText(text);
    }

    public interface KuupaevListener {
        void valitud(Date d);
    }

    public void setListener(KuupaevListener listener) {
        this.listener = listener;
    }

    public void näitaKpvValikut() {
        // With no date chosen, the picker opens on today.
        Calendar c = Calendar.getInstance();
        if (kpv != null) c.setTime(kpv);

        // Calendar months are 0-based, and DatePickerDialog takes the same 0-based month
        // unchanged.
        int a = c.get(Calendar.YEAR);
        int k = c.get(Calendar.MONTH);
        int p = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(getContext(), (view, year, month, dayOfMonth) -> {
            // The set callback is ignored if the picker view is no longer shown.
            if (view.isShown()) {
                // The month is 0-based, as Calendar uses it, and the time is midnight in the
                // device time zone.
                Date datum = new GregorianCalendar(year, month, dayOfMonth).getTime();
                kuupäevMuutus(datum);
            }
        }, a, k, p);

        // The cancel button clears the date to null and tells the listener so.
        if (tühistatav) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.tühista),
                    (DialogInterface dialog1, int which1) -> {
                        // Only the negative button clears the date; it reports null to the
                        // listener.
                        if (which1 == DialogInterface.BUTTON_NEGATIVE) {
                            kuupäevMuutus(null);
                        }
                    });
        }

        dialog.show();
        // getButton only returns a button after show(), so the default negative button can be
        // hidden only at this point.
        if (!tühistatav) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
        }
    }

    /**
     * The single path for user changes, where null means cleared. The listener runs after kpv and
     * the text are updated, so it can read either.
     */
    private void kuupäevMuutus(Date datum) {
        setKpv(datum);
        if (listener != null) listener.valitud(datum);
    }

    /**
     * For setting the date from code; the listener is not called.
     */
    public void setKpv(Date kpv) {
        this.kpv = kpv;
        kuvaKuupäev();
    }

    /**
     * Takes effect the next time the picker opens, not in a dialog already shown.
     */
    public void setTühistatav(boolean tühistatav) {
        this.tühistatav = tühistatav;
    }

}
