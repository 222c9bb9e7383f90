/*
 * Builds the signature screen from its layout and forwards the finish and problem taps to a single
 * listener. The finish button is enabled only while the signature pad holds a signature or a
 * problem name is displayed. That state is recomputed at construction, on every pad change and
 * whenever a problem is shown. The money field and the pack text are shown or hidden according to
 * the G4S and Kaupmees settings.
 */
package kma.tellikma.logistika;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.Vaartused;
import kma.tellikma.controls.AllkirjaTahvel;
import kma.tellikma.controls.BaseViewMVC;
import kma.tellikma.data.CrmProbleem;
import kma.tellikma.data.Saateleht;

public class AllkiriView extends BaseViewMVC  {

    View rootView;
    AllkiriViewListener listener;
    Button buttonLõpeta;
    AllkirjaTahvel allkirjaTahvel;
    ImageButton buttonProbleem;
    TextView textProbleem;
    TextInputEditText editRaha;
    TextInputEditText editLisainfo;
    TextInputEditText editNimi;
    TextView textPakid;

    public AllkiriView(LayoutInflater inflater, ViewGroup parent) {
        rootView = inflater.inflate(R.layout.view_saatelehe_allkiri, parent, false);
        findViews(rootView);
        // Each change on the pad re-evaluates whether finishing is allowed.
        allkirjaTahvel.setListener(() -> uuendaLõpetamiseNuppu());

        buttonLõpeta.setOnClickListener(v -> {
            double raha;
            // Double.parseDouble needs a dot decimal, so "12.5" gives 12.5, while "12,5", "abc" or
            // an empty field give 0.0.
            try {
                raha = Double.parseDouble(editRaha.getText().toString());
            } catch (Exception ex) {
                raha = 0.0;
            }
            // Taps are dropped while no listener is set, as between the fragment's onStop and
            // onStart.
            if (listener != null) {
                listener.lõpeta(raha, editLisainfo.getText().toString().trim(), editNimi.getText().toString().trim());
            }
        });
        uuendaLõpetamiseNuppu();
        buttonProbleem.setOnClickListener(v -> {
            if (listener != null) {
                listener.probleem();
            }
        });

        // INVISIBLE hides the money field but keeps its space in the layout, whenever either
        // setting is true.
        rootView.findViewById(R.id.viewRaha).setVisibility(Seaded.kasG4S() || Seaded.kasKaupmees() ? View.INVISIBLE : View.VISIBLE);
        // The pack text starts hidden until kuvaSaateleht decides whether to show it.
        textPakid.setVisibility(View.GONE);
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    private void findViews(View rootView) {
        buttonLõpeta = rootView.findViewById(R.id.buttonLõpeta);
        allkirjaTahvel = rootView.findViewById(R.id.allkirjaTahvel);
        editRaha = rootView.findViewById(R.id.editRaha);
        editLisainfo = rootView.findViewById(R.id.editLisainfo);
        editNimi = rootView.findViewById(R.id.editNimi);
        textPakid = rootView.findViewById(R.id.textPakid);
        buttonProbleem = rootView.findViewById(R.id.buttonProbleem);
        textProbleem = rootView.findViewById(R.id.textProbleem);
    }

    public void setListener(AllkiriViewListener listener) {
        this.listener = listener;
    }

    public void kuvaSaateleht(Saateleht saateleht) {
        // The problem button is shown only when problems exist and the app is not in G4S mode; it
        // is enabled only for a loaded note whose olek is not 1.
        buttonProbleem.setVisibility((Vaartused.getCrmProbleemid().size() > 0 && !Seaded.kasG4S()) ? View.VISIBLE : View.GONE);
        buttonProbleem.setEnabled(saateleht != null && saateleht.olek != 1);

        String pakidStr = saateleht != null ? saateleht.getPakidStr() : "";
        textPakid.setText(pakidStr);
        // Pack details are shown only in G4S mode and only when the note yields non-empty text.
        textPakid.setVisibility(Seaded.kasG4S() && pakidStr.length() > 0 ? View.VISIBLE : View.GONE);
    }

    public void kuvaSaateleheProbleem(CrmProbleem crmProbleem) {
        textProbleem.setText(crmProbleem != null ? crmProbleem.nimetus : "");
        // A null problem empties the text, which uuendaLõpetamiseNuppu then reads as "no problem
        // chosen".
        textProbleem.setVisibility(crmProbleem != null ? View.VISIBLE : View.GONE);
        uuendaLõpetamiseNuppu();
    }

    private void uuendaLõpetamiseNuppu() {
        // The shown problem text doubles as the flag: with no signature and an empty or blank
        // name, the button is disabled.
        buttonLõpeta.setEnabled(allkirjaTahvel.kasOnAllkiri() || (textProbleem.getText().toString().trim().length() > 0) );
    }

    interface AllkiriViewListener{
        void lõpeta(double raha, String lisainfo, String nimi);
        void probleem();
    }
}
