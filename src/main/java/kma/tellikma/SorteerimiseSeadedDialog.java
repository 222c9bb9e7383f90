/*
 * Dialog that edits the logged-in user's sort and catalogue display preferences. onCreate opens
 * the user database, and onCreateDialog inflates the layout, fills each control from
 * Seaded.kasutaja and hides the options that don't apply. The Save button writes the controls back
 * onto that shared object, stores it, then posts a MessageEvent on the default EventBus so
 * listeners can refresh. Seaded.kasutaja must be non-null when the dialog opens; cancelling leaves
 * it unchanged.
 */
package kma.tellikma;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import kma.tellikma.common.BaseDialogFragment;
import kma.tellikma.common.MessageEvent;
import kma.tellikma.data.KasutajadDB;

import org.greenrobot.eventbus.EventBus;

public class SorteerimiseSeadedDialog extends BaseDialogFragment {
    public static final String TAG = "sorteerimisseaded";
    public static SorteerimiseSeadedDialog newInstance() {
        return new SorteerimiseSeadedDialog();
    }

    /**
     * Created in onCreate, which runs before onCreateDialog, so it exists by the time Save is
     * pressed.
     */
    KasutajadDB db = null;
    RadioButton radioNimetus, radioKood, radioKasvav, radioKahanev, radioKliendihind, radioBaashind;
    CheckBox checkSortiment, checkSaadaval, checkPildid;
    View viewHinnad;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = new KasutajadDB(getContext());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.sorteerimine, null);
        radioNimetus = view.findViewById(R.id.radioNimetus);
        radioKood = view.findViewById(R.id.radioKood);
        radioKasvav = view.findViewById(R.id.radioKasvav);
        radioKahanev = view.findViewById(R.id.radioKahanev);
        checkSortiment = view.findViewById(R.id.checkSortiment);
        checkSaadaval = view.findViewById(R.id.checkSaadaval);
        checkPildid = view.findViewById(R.id.checkPildid);
        viewHinnad = view.findViewById(R.id.viewHinnad);
        radioKliendihind = view.findViewById(R.id.radioKliendihind);
        radioBaashind = view.findViewById(R.id.radioBaashind);

        // sortVäli 0 checks name and 1 checks code; any other value leaves both unchecked, and
        // salvesta then stores 0.
        radioNimetus.setChecked(Seaded.kasutaja.sortVäli == 0);
        radioKood.setChecked(Seaded.kasutaja.sortVäli == 1);
        radioKasvav.setChecked(Seaded.kasutaja.sortKasvav);
        radioKahanev.setChecked(!Seaded.kasutaja.sortKasvav);
        checkSortiment.setChecked(Seaded.kasutaja.sortSortiment);
        checkSaadaval.setChecked(Seaded.kasutaja.sortSaadaval);
        // A hidden checkbox keeps the state loaded above and salvesta writes it back, so the
        // stored sortSaadaval does not change.
        if (!Seaded.kasTridens()) checkSaadaval.setVisibility(View.GONE);

        checkPildid.setChecked(Seaded.kasutaja.kaubalistPiltidega);
        checkPildid.setVisibility(Seaded.kasutaja.piltidegaKaubakataloog ? View.VISIBLE : View.GONE);
        radioKliendihind.setChecked(Seaded.kasutaja.kaubalistKliendihindadega);
        radioBaashind.setChecked(!Seaded.kasutaja.kaubalistKliendihindadega);
        // The price choice is hidden under kasTelema, but its radios still hold the loaded value,
        // so kaubalistKliendihindadega is saved unchanged.
        if (Seaded.kasTelema) {
            viewHinnad.setVisibility(View.GONE);
        } else {
            viewHinnad.setVisibility(View.VISIBLE);
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sorteerimine)
                .setPositiveButton(R.string.salvesta, (dialog, which) -> {
                    // salvesta runs before the event is posted, so receivers see the new values on
                    // Seaded.kasutaja.
                    salvesta();
                    EventBus.getDefault().post(new MessageEvent(24));
                })
                .setView(view)
                .create();
    }

    /**
     * Fields on Seaded.kasutaja change before the database write, so even if the write fails the
     * new preferences stay in effect for this session; the failure is only logged.
     */
    protected void salvesta() {
        if (radioKood.isChecked())
            Seaded.kasutaja.sortVäli = 1;
        else
            Seaded.kasutaja.sortVäli = 0;
        Seaded.kasutaja.sortKasvav = radioKasvav.isChecked();
        Seaded.kasutaja.sortSortiment = checkSortiment.isChecked();
        Seaded.kasutaja.sortSaadaval = checkSaadaval.isChecked();
        Seaded.kasutaja.kaubalistPiltidega = checkPildid.isChecked();
        Seaded.kasutaja.kaubalistKliendihindadega = radioKliendihind.isChecked();

        try {
            db.salvestaKasutaja(Seaded.kasutaja);
        } catch (Exception e) {
            Util.log(e.getMessage());
        }
    }

}
