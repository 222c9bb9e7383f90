/*
 * Shows the workday card with visit counts, the day's sum and length, the odometer input, a
 * comment, import checkboxes, unfinished and unsent document counts, and transport rounds. It also
 * holds the button that starts or ends the day. What is shown is decided by the user settings in
 * Seaded.kasutaja (päevAlustatud, läbisõit, odomeeter, autojuht) and by the G4S mode. The typed
 * odometer reading lives in the static Olekud.sisestatudLäbisõit: the TextWatcher refreshes it
 * through getLäbisõit, and kuvaPäevaLäbisõit and the button read it. The view never starts or ends
 * the day itself; the button checks the reading, copies the import choices into Filter and calls
 * the listener. The data block stays hidden until bindTööpäev runs.
 */
package kma.tellikma.toolaud;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputLayout;

import kma.tellikma.Olekud;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.controls.BaseViewMVC;
import kma.tellikma.data.Filter;
import kma.tellikma.data.Veoring;

/**
 * Screen controller for starting and ending the working day; all button and odometer logic reports
 * back through the listener.
 */
public class ToopaevView extends BaseViewMVC {
    /**
     * Used to look up the string resources for the document and distance lines.
     */
    Context context;

    View viewAndmed;
    TextView textTänasedKliendid;
    TextView textPäevaSumma;
    TextView textPäevaPikkus;
    EditText editLäbisõit;
    TextInputLayout layoutLäbisõit;
    TextView textLäbisõit;    // Läbitud
    /**
     * Only this container is hidden for G4S; editKommentaar stays in place and getKommentaar still
     * reads it.
     */
    View inputKommentaar;
    EditText editKommentaar;
    MaterialCheckBox checkKliendid;
    MaterialCheckBox checkKaubad;
    TextView textDokumentePooleli;
    TextView textDokumenteSaatmata;
    /**
     * Its listener is set in bindTööpäev, so before the first bind a round picked here is not
     * forwarded.
     */
    VeoringView viewVeoring;

    MaterialButton buttonAlustaLõpeta;
    ToopaevViewListener listener;

    public ToopaevView(LayoutInflater layoutInflater, ViewGroup container) {
        context = layoutInflater.getContext();
        rootView = layoutInflater.inflate(R.layout.view_toopaev, container, false);
        findViews(rootView);

        // Both import choices start ticked on every new instance.
        setVaikimisiImport();

        // Sisestatav läbisõit
        editLäbisõit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override public void afterTextChanged(Editable s) {
                // Parsing here refreshes the shared Olekud.sisestatudLäbisõit, so the checks and
                // the distance shown read the current text, not the last committed value.
                getLäbisõit();
                // The error is only cleared here, never set, so a red field appears only after a
                // button press and disappears once the reading reaches the stored one.
                if (Olekud.sisestatudLäbisõit >= Seaded.kasutaja.läbisõit)
                    layoutLäbisõit.setError(null);
                kuvaPäevaLäbisõit();
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        // G4S puhul kommentaari ei näidata
        if (Seaded.kasG4S())
            inputKommentaar.setVisibility(View.GONE);

        // Alusta/Lõpeta tööpäev
        buttonAlustaLõpeta.setOnClickListener( view -> {
            // With no listener the click does nothing at all: no odometer check and no copy into
            // Filter.
            if (listener != null) {
                // The error text is a single space so the layout turns red without showing a
                // message; the click still goes on to the listener either way.
                if (Olekud.sisestatudLäbisõit < Seaded.kasutaja.läbisõit)
                    layoutLäbisõit.setError(" ");
                else
                    layoutLäbisõit.setError(null);

                // The import choices are copied into the global Filter just before the listener
                // runs, so it reads what is ticked at the moment of the click.
                Filter.importKliendid = checkKliendid.isChecked();
                Filter.importKaubad = checkKaubad.isChecked();

                // The listener is called even when the reading is below the stored one, so
                // rejecting a low reading is up to the listener.
                listener.muudaTööpäeva();
            }
        });

        // The data block stays hidden until bindTööpäev has filled it once.
        viewAndmed.setVisibility(View.GONE);
    }

    /**
     * Besides the constructor, bindTööpäev calls this once the day has started, so choices ticked
     * earlier do not carry over to the next start.
     */
    private void setVaikimisiImport() {
        checkKliendid.setChecked(true);
        checkKaubad.setChecked(true);
    }

    private void findViews(View rootView) {
        viewAndmed = rootView.findViewById(R.id.viewAndmed);
        textTänasedKliendid = rootView.findViewById(R.id.textTänasedKliendid);
        textPäevaSumma = rootView.findViewById(R.id.textPäevaSumma);
        textPäevaPikkus = rootView.findViewById(R.id.textPäevaPikkus);
        editLäbisõit = rootView.findViewById(R.id.editLäbisõit);
        layoutLäbisõit = rootView.findViewById(R.id.layoutLäbisõit);
        textLäbisõit = rootView.findViewById(R.id.textLäbisõit);
        inputKommentaar = rootView.findViewById(R.id.inputKommentaar);
        editKommentaar = rootView.findViewById(R.id.editKommentaar);
        checkKliendid = rootView.findViewById(R.id.checkBoxKliendid);
        checkKaubad = rootView.findViewById(R.id.checkBoxKaubad);
        buttonAlustaLõpeta = rootView.findViewById(R.id.buttonAlustaLõpeta);
        textDokumentePooleli = rootView.findViewById(R.id.textDokumentePooleli);
        textDokumenteSaatmata = rootView.findViewById(R.id.textDokumenteSaatmata);
        viewVeoring = rootView.findViewById(R.id.viewVeoring);
    }

    /**
     * Fills every field from the view model and the current user settings; safe to call
     * repeatedly, since each field is overwritten.
     */
    public void bindTööpäev(ToopaevViewModel viewModel) {
        View viewPäevaInfo = rootView.findViewById(R.id.viewPäevaInfo);
        // Day statistics appear only after the day has been started (päevAlustatud > 0).
        viewPäevaInfo.setVisibility(Seaded.kasutaja.päevAlustatud > 0 ? View.VISIBLE : View.GONE);

        // Külastatud kliendid
        String s = "" + viewModel.külastatudKliendid.size() +
                ((viewModel.tänasedKliendid.size() > 0) ? "/" + viewModel.tänasedKliendid.size() : "");
        textTänasedKliendid.setText(s);

        // Päeva summa
        textPäevaSumma.setText(Html.fromHtml("<b>" + Seaded.numberViewFormat.format(viewModel.summa) + "</b> €"));

        // Päeva pikkus
        long h = Math.abs(viewModel.päevaPikkus / 3600 / 1000);
        long min60 = Math.abs(viewModel.päevaPikkus - h * 3600 * 1000) / (60 * 1000);
        textPäevaPikkus.setText(Html.fromHtml("<b>" + h + "</b><small>h</small> <b>" + min60 + "</b><small>min</small>"));

        // Läbisõit
        layoutLäbisõit.setVisibility(Seaded.kasutaja.odomeeter ? View.VISIBLE : View.GONE);
        // An empty field falls back to the stored odometer reading, except for G4S, where the
        // field stays empty until typed in.
        int läbisõit = Olekud.sisestatudLäbisõit;
        if (!Seaded.kasG4S() && läbisõit == 0)
            läbisõit = Seaded.kasutaja.läbisõit;
        // Setting this text fires the TextWatcher, which parses the value again and refreshes the
        // distance shown.
        editLäbisõit.setText(läbisõit != 0 ? "" + läbisõit: "");

        // Kommentaar
        editKommentaar.setText("");

        // Import
        if (Seaded.kasutaja.päevAlustatud > 0)
            setVaikimisiImport();

        View viewImport = rootView.findViewById(R.id.viewImport);
        // The import choices are shown only before the day starts, and never to drivers
        // (autojuht).
        viewImport.setVisibility(Seaded.kasutaja.päevAlustatud <= 0
                && !Seaded.kasutaja.autojuht
                ? View.VISIBLE : View.GONE);

        // Alusta/Lõpeta tööpäev
        buttonAlustaLõpeta.setText(Seaded.kasutaja.päevAlustatud > 0 ? R.string.päevaLõpetamine : R.string.päevaAlustamine);

        // Pooleli ja saatmata dokumendid
        String s1 = context.getString(R.string.pooleliDokumente) + " <b>" + viewModel.pooleliDokumente + "</b>";
        textDokumentePooleli.setText(Html.fromHtml(s1), TextView.BufferType.SPANNABLE);
        textDokumentePooleli.setVisibility(viewModel.pooleliDokumente == 0 ? View.GONE : View.VISIBLE);

        String s2 = context.getString(R.string.saatmataDokumente) + " <b>" + viewModel.saatmataDokumente + "</b>";
        textDokumenteSaatmata.setText(Html.fromHtml(s2));
        textDokumenteSaatmata.setVisibility(viewModel.saatmataDokumente == 0 ? View.GONE : View.VISIBLE);

        // Veoringid
        viewVeoring.setListener( veoring -> {
            if (listener != null)
                listener.muudaVeoringi(veoring);
        });

        // Shown last, after every field has been filled.
        viewAndmed.setVisibility(View.VISIBLE);
    }

    /**
     * Called by the TextWatcher after every edit, after getLäbisõit has refreshed the shared
     * value.
     */
    private void kuvaPäevaLäbisõit() {
        // Distance is the typed reading minus the stored one, e.g. 12500 - 12380 = 120 km; it can
        // be negative while the input is still lower.
        String s = "(" + context.getString(R.string.läbitud) + " <b>" + (Olekud.sisestatudLäbisõit - Seaded.kasutaja.läbisõit) + " km</b>)";
        textLäbisõit.setText(Html.fromHtml(s));
        // INVISIBLE rather than GONE keeps the row's space, so the layout does not jump while
        // typing.
        textLäbisõit.setVisibility(Seaded.kasutaja.päevAlustatud > 0 && Seaded.kasutaja.odomeeter && Olekud.sisestatudLäbisõit > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Null is allowed; every forwarding point checks it at event time.
     */
    public void setListener(ToopaevViewListener listener) {
        this.listener = listener;
    }

    /**
     * Any text that is empty or not a number, including a value outside the int range, stores and
     * returns 0. Writes to the shared Olekud state as a side effect.
     */
    public int getLäbisõit() {
        // Reset first so that a failed parse leaves 0, not the previous reading.
        Olekud.sisestatudLäbisõit = 0;
        try {
            // Only the ends are trimmed, so "12 500" fails to parse and gives 0.
            Olekud.sisestatudLäbisõit = Integer.parseInt(editLäbisõit.getText().toString().trim());
        }
        catch (Exception ignore) { }

        return Olekud.sisestatudLäbisõit;
    }

    /**
     * Trimmed, so a comment of only spaces comes back as an empty string.
     */
    public String getKommentaar() {
        return editKommentaar.getText().toString().trim();
    }


    /**
     * Same events as ToolaudViewListener, which ToolaudView relays one to one.
     */
    public interface ToopaevViewListener {
        void muudaTööpäeva();
        void muudaVeoringi(Veoring veoring);
    }
}
