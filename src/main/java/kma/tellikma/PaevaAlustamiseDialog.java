/*
 * Shows a dialog that either starts or ends the user's working day, depending on whether
 * `Seaded.kasutaja.päevAlustatud` is positive. The constructor inflates the layout and sets up the
 * mileage field, which checks the typed value against the stored mileage. It also sets up three
 * import check boxes that write straight into static `Filter` flags, and today's document totals.
 * `Näita` must be called after construction: it stores the listener and assigns the dialog that
 * the background task later dismisses. The button builds a `Crm` record and sends it through
 * `VeebiServer` off the UI thread. Only after a successful send does the task toggle the day
 * state, save the mileage and persist the user.
 */
package kma.tellikma;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Calendar;

import kma.tellikma.controls.OotamiseAken;
import kma.tellikma.data.Crm;
import kma.tellikma.data.Filter;
import kma.tellikma.data.KasutajadDB;
import kma.tellikma.data.TellikmaDB;

public class PaevaAlustamiseDialog {
    Activity activity;
    PaevaAlustamiseListener listener;
    View view;
    TellikmaDB db;
    /**
     * Assigned only in `Näita`, and dismissed in `onPostExecute` once the send succeeds.
     */
    AlertDialog dialog;
    VeebiServer server;

    public PaevaAlustamiseDialog(Activity activity) {
        this.activity = activity;
        db = TellikmaDB.getInstance(activity);
        server = new VeebiServer(activity);

        view = activity.getLayoutInflater().inflate(R.layout.start_end_day, null);

        EditText editLäbisõit = view.findViewById(R.id.editLäbisõit);
        TextInputLayout textLäbisõit = view.findViewById(R.id.layoutLäbisõit);
        TextView textPäevaSumma = view.findViewById(R.id.textPäevaSumma);
        TextView textDokumentideArv = view.findViewById(R.id.textDokumentideArv);
        TextView textSündmusteArv = view.findViewById(R.id.textSündmusteArv);
        View viewAndmeteLaadimine = view.findViewById(R.id.viewAndmeteLaadimine);
        Button buttonAlustaLõpeta = view.findViewById(R.id.buttonAlustaLõpeta);

        // With no day started, the loading section is shown and all three import flags default to
        // true; with a day started they default to false. The flags are static, so this overwrites
        // whatever value they held before the dialog opened.
        viewAndmeteLaadimine.setVisibility(Seaded.kasutaja.päevAlustatud > 0 ? View.GONE : View.VISIBLE);
        Filter.importKliendid = Seaded.kasutaja.päevAlustatud <= 0;
        Filter.importKaubad = Seaded.kasutaja.päevAlustatud <= 0;
        Filter.importTänasedHinnakirjad = Seaded.kasutaja.päevAlustatud <= 0;
        buttonAlustaLõpeta.setText(Seaded.kasutaja.päevAlustatud > 0 ? R.string.päevaLõpetamine : R.string.päevaAlustamine);

        view.findViewById(R.id.viewPäevaAruanne).setVisibility(Seaded.kasutaja.päevAlustatud > 0 ? View.VISIBLE : View.GONE);

        editLäbisõit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Empty or non-numeric input leaves `läbisõit` at 0. Example: stored mileage 1200
                // and input 1250 gives no error and a day distance of 50; input 1100 sets the
                // error and shows -100.
                int läbisõit = 0;
                try {
                    läbisõit = Integer.parseInt(editLäbisõit.getText().toString().trim());
                } catch (Exception e) {
                }

                // A single-space error switches the layout into its error state without a readable
                // message.
                textLäbisõit.setError((läbisõit < Seaded.kasutaja.läbisõit) ? " " : null);

                TextView textPäevaLäbisõit = view.findViewById(R.id.textPäevaLäbisõit);
                textPäevaLäbisõit.setText(Integer.toString(läbisõit - Seaded.kasutaja.läbisõit));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // The watcher is already attached, so this initial fill runs it once, showing a day
        // distance of 0. The cursor is then moved to the end of the text.
        editLäbisõit.setText(Seaded.kasutaja.läbisõit + "");
        editLäbisõit.setSelection(editLäbisõit.getText().length());

        // Each check box starts from the flag chosen above and writes the flag back on every
        // click.
        CheckBox checkBoxKliendid = (CheckBox) view.findViewById(R.id.checkBoxKliendid);
        checkBoxKliendid.setChecked(Filter.importKliendid);
        checkBoxKliendid.setOnClickListener(v -> Filter.importKliendid = checkBoxKliendid.isChecked());

        CheckBox checkBoxKaubad = (CheckBox) view.findViewById(R.id.checkBoxKaubad);
        checkBoxKaubad.setChecked(Filter.importKaubad);
        checkBoxKaubad.setOnClickListener(v -> Filter.importKaubad = checkBoxKaubad.isChecked());

        CheckBox checkBoxTänasedHinnakirjad = (CheckBox) view.findViewById(R.id.checkBoxTänasedHinnakirjad);
        checkBoxTänasedHinnakirjad.setChecked(Filter.importTänasedHinnakirjad);
        checkBoxTänasedHinnakirjad.setOnClickListener(v -> Filter.importTänasedHinnakirjad = checkBoxTänasedHinnakirjad.isChecked());

        buttonAlustaLõpeta.setOnClickListener(v -> {
            // Kind 4 when a day is already started, 3 otherwise; `onPostExecute` relies on kind 3
            // to choose between calling the listener and showing a toast.
            Crm crm = new Crm();
            if (Seaded.kasutaja.päevAlustatud > 0) {
                crm.liik = 4;
            } else {
                crm.liik = 3;
            }
            // Start and end are the same moment, since the record marks a single point in time.
            crm.algus = System.currentTimeMillis();
            crm.lõpp = System.currentTimeMillis();
            // Kept as raw text; it is parsed into the user's mileage only after the send succeeds.
            crm.läbisõit = editLäbisõit.getText().toString();

            // The same location fills both start and end coordinates, and only when GPS is enabled
            // with value 1 and a fix exists. Otherwise the coordinates keep the `Crm` defaults.
            if (Seaded.kasutaja.gps == 1 && Olekud.gpsAsukoht != null) {
                crm.algusLaiuskraad = Olekud.gpsAsukoht.getLatitude();
                crm.algusPikkuskraad = Olekud.gpsAsukoht.getLongitude();
                crm.lõppLaiuskraad = Olekud.gpsAsukoht.getLatitude();
                crm.lõppPikkuskraad = Olekud.gpsAsukoht.getLongitude();
            }

            new PaevaAlustamiseLopetamiseAsyncTask().execute(crm);
        });

        // Kuvan tänaste dokumentide andmed
        Calendar tänakuu = Calendar.getInstance();
        tänakuu.setTimeInMillis(Util.getDateOnlyMillis(System.currentTimeMillis()));
        // The three queries share one try block, so a failure skips any texts not yet set and is
        // only logged.
        try {
            textPäevaSumma.setText(Seaded.numberViewFormat.format(db.getDokumentideSummaAlates(tänakuu.getTimeInMillis())));
            textDokumentideArv.setText(db.getDokumentideArvAlates(tänakuu.getTimeInMillis()) + "");
            textSündmusteArv.setText(db.getSündmusteArvAlates(tänakuu.getTimeInMillis()) + "");
        } catch (Exception e) {
            Util.log(e.getMessage());
        }
    }

    /**
     * `builder.show()` both creates and displays the dialog; the message repeats the start or end
     * title chosen in the constructor.
     */
    public void Näita(Activity activity, PaevaAlustamiseListener listener) {
        this.listener = listener;
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setView(view);
        builder.setMessage(Seaded.kasutaja.päevAlustatud > 0 ? R.string.päevaLõpetamine : R.string.päevaAlustamine);
        dialog = builder.show();
    }

    /**
     * Returns the exception instead of throwing it, so the error can be shown on the UI thread in
     * `onPostExecute`.
     */
    private class PaevaAlustamiseLopetamiseAsyncTask extends AsyncTask<Crm, Integer, Exception> {

        Crm crm;

        @Override
        protected void onPreExecute() {
            // Shows the waiting window before the send starts; `onPostExecute` hides it first on
            // both the success and the error path.
            OotamiseAken.näita(activity);
        }

        @Override
        protected Exception doInBackground(Crm... crm) {
            try {
                // Kept on the task so `onPostExecute` can read its kind and mileage.
                this.crm = crm[0];
                server.saadaCrm(this.crm);
            } catch (Exception e) {
                return e;
            }

            return null;
        }

        @Override
        public void onPostExecute(Exception e) {
            OotamiseAken.peida();

            if (e != null) {
                Viga.Näita(activity, e);
            } else {

                // Toggles the day state: a positive timestamp becomes 0 (day ended), otherwise the
                // current time is stored (day started).
                Seaded.kasutaja.päevAlustatud = (Seaded.kasutaja.päevAlustatud > 0) ? 0 : System.currentTimeMillis();
                try {
                    // A non-numeric mileage keeps the previous stored value; the user is then
                    // saved with either value.
                    Seaded.kasutaja.läbisõit = Integer.parseInt(crm.läbisõit);
                } catch (Exception exception) {
                }
                new KasutajadDB(activity).salvestaKasutaja(Seaded.kasutaja);

                dialog.dismiss();
                // The listener is only notified when a day was started; ending a day only shows a
                // toast.
                if (crm.liik == 3) {
                    if (listener != null) listener.päevAlustatud();
                } else {
                    Toast.makeText(activity, activity.getString(R.string.tehtud), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public interface PaevaAlustamiseListener {
        void päevAlustatud();
    }
}
