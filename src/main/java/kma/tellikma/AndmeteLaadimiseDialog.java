/*
 * Shows a cancelable dialog where the user picks which master data groups to import, writing each
 * checkbox choice straight into static Filter flags as it is clicked. näita is the entry point: it
 * builds the dialog, then findViews, kuva and setEvents run in that order, because the last two
 * use the views the first one looks up. Both buttons close the dialog and call the listener's
 * valitud. They differ only in the Filter.importKõik value they set, so the caller reads Filter
 * afterwards to decide what to load.
 */
package kma.tellikma;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatDialog;

import kma.tellikma.data.Filter;

public class AndmeteLaadimiseDialog {
    Activity activity;
    AppCompatDialog dialog;
    AndmeteLaadimiseListener listener;

    CheckBox checkBoxKliendid;
    CheckBox checkBoxKaubad;
    CheckBox checkBoxPildid;
    Button buttonKõik;
    Button buttonAlusta;

    public void näita(Activity activity, AndmeteLaadimiseListener listener)
    {
        this.activity = activity;
        this.listener = listener;

        dialog = new AppCompatDialog(activity);
        dialog.setTitle(activity.getString(R.string.importMasterdata));

        dialog.setContentView(R.layout.andmetelaadimine);
        // Cancelling just dismisses the dialog: no button handler runs, so valitud is not called
        // and Filter.importKõik keeps its earlier value.
        dialog.setCancelable(true);

        findViews(dialog);
        kuva();
        setEvents();

        dialog.show();
    }

    private void findViews(Dialog dialog)
    {
        checkBoxKliendid = dialog.findViewById(R.id.checkBoxKliendid);
        checkBoxKaubad = dialog.findViewById(R.id.checkBoxKaubad);
        checkBoxPildid = dialog.findViewById(R.id.checkBoxPildid);
        buttonKõik = dialog.findViewById(R.id.buttonKõik);
        buttonAlusta = dialog.findViewById(R.id.buttonAlusta);
    }

    private void kuva()
    {
        checkBoxKliendid.setChecked(Filter.importKliendid);
        checkBoxKaubad.setChecked(Filter.importKaubad);

        // When the user may not load pictures, the picture checkbox is removed from the layout,
        // Filter.importPildid is left unchanged and no click listener is set for it.
        if (Seaded.kasutaja.saabPilteLaadida())
            checkBoxPildid.setChecked(Filter.importPildid);
        else checkBoxPildid.setVisibility(View.GONE);
    }

    private void setEvents()
    {
        // Each click writes to Filter at once, so a choice made here stays in effect even if the
        // dialog is then cancelled.
        checkBoxKliendid.setOnClickListener(view -> Filter.importKliendid = checkBoxKliendid.isChecked());

        checkBoxKaubad.setOnClickListener(view -> Filter.importKaubad = checkBoxKaubad.isChecked());

        if (Seaded.kasutaja.saabPilteLaadida())
            checkBoxPildid.setOnClickListener(view -> Filter.importPildid = checkBoxPildid.isChecked());

        buttonKõik.setOnClickListener(view -> {
            Filter.importKõik = true;
            dialog.dismiss();
            // The listener may be null; the dialog still closes and the flag is still set.
            if (listener != null)
                listener.valitud();
        });

        buttonAlusta.setOnClickListener(view -> {
            Filter.importKõik = false;
            dialog.dismiss();
            if (listener != null)
                listener.valitud();
        });
    }

    public interface AndmeteLaadimiseListener
    {
        void valitud();
    }
}
