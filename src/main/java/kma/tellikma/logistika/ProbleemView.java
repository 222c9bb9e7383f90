/*
 * Shows a delivery-document row with its name, barcodes and quantity, a radio list of problem
 * types, a quantity field and save/delete buttons. uuendaNuppe recomputes whether save is enabled
 * whenever the quantity text, the adapter data or selection, the row or the second barcode
 * changes. uuendaNuppe reads rida, so bindSaateleheRida must run before bindProbleemid and
 * bindValitudProbleem. Save sends the selected problem to the listener, and delete only asks the
 * listener.
 */
package kma.tellikma.logistika;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;

import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.controls.BaseViewMVC;
import kma.tellikma.data.SaateleheProbleem;
import kma.tellikma.data.Saateleht;

public class ProbleemView extends BaseViewMVC {
    ProbleemAdapter adapter;
    ProbleemViewListener listener;
    Saateleht rida;
    TextView textNimetus;
    TextView textJoonkood;
    TextView textJoonkood2;
    TextView textKogus;
    ListView listProbleemid;
    TextInputEditText editKogus;
    Button buttonKustuta;
    Button buttonSalvesta;
    /**
     * This field is what the overridden getRootView returns.
     */
    View rootView;

    public ProbleemView(LayoutInflater inflater, ViewGroup parent) {
        rootView = inflater.inflate(R.layout.view_saatelehe_probleem, parent, false);
        findViews(rootView);
        adapter = new ProbleemAdapter(inflater.getContext());
        listProbleemid.setAdapter(adapter);
        editKogus.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable editable) { uuendaNuppe(); }
        });
        // In G4S mode the quantity section is hidden; bindValitudProbleem then fills in "0" so the
        // quantity still parses.
        if(Seaded.kasG4S())rootView.findViewById(R.id.viewKogus).setVisibility(View.GONE);
        buttonSalvesta.setOnClickListener((view) -> salvestaProbleem());
        buttonKustuta.setOnClickListener((view) -> {if(listener!=null) listener.kustutaProbleem();});

        // A radio click calls notifyDataSetChanged, which reaches this observer, so each selection
        // re-checks the save button.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                uuendaNuppe();
            }
        });

    }

    void salvestaProbleem() {
        if(listener==null) return;
        try {
            // If a choice is required and selectedPos is -1, getItem throws and the catch drops
            // the save without calling the listener.
            SaateleheProbleem probleem=rida.probleemiValik?adapter.getItem(adapter.selectedPos):null;
            listener.probleemValitud(probleem);
        }catch (Exception e){}
    }

    // Salvestamine on lubatud, kui kogus on arv ja probleem on valitud (kui valik on nõutud)
    private void uuendaNuppe() {
        // For example, "2.5" counts as entered, while "" or "abc" does not. With probleemiValik
        // true and nothing selected, save stays disabled.
        boolean valitudProbleem=adapter.selectedPos>=0;
        boolean kogusSisestatud=true;
        try {double kogus=Double.parseDouble(editKogus.getText().toString()); }catch (Exception e){kogusSisestatud=false;}

        boolean olekOK= (valitudProbleem || rida.probleemiValik==false) && kogusSisestatud;
        buttonSalvesta.setEnabled(olekOK);
        // In G4S mode a row with an empty barcode keeps save disabled whatever else holds.
        if(Seaded.kasG4S() && rida.joonkood.length()==0)
            buttonSalvesta.setEnabled(false);
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    private void findViews(View rootView){
        textNimetus=rootView.findViewById(R.id.textNimetus);
        textJoonkood=rootView.findViewById(R.id.textJoonkood);
        textJoonkood2=rootView.findViewById(R.id.textJoonkood2);
        textKogus=rootView.findViewById(R.id.textKogus);
        listProbleemid=rootView.findViewById(R.id.listProbleemid);
        editKogus=rootView.findViewById(R.id.editKogus);
        buttonKustuta=rootView.findViewById(R.id.buttonKustuta);
        buttonSalvesta=rootView.findViewById(R.id.buttonSalvesta);
    }

    public void setListener(ProbleemViewListener listener) {
        this.listener=listener;
    }

    public void bindProbleemid(ArrayList<SaateleheProbleem> probleemid) {
        adapter.clear();
        if(probleemid!=null)adapter.addAll(probleemid);
        adapter.notifyDataSetChanged();
    }

    public void bindValitudProbleem(SaateleheProbleem probleem) {
        // The field gets the stored quantity formatted with kogusFormat, or stays empty when no
        // problem is stored.
        editKogus.setText(probleem!=null? Seaded.kogusFormat.format(probleem.kogus) :"");
        if(Seaded.kasG4S() && editKogus.getText().length()==0)
            editKogus.setText("0");

        // 0 stands for no stored problem; setProbleem then selects nothing unless some item has id
        // 0.
        adapter.setProbleem(probleem!=null?probleem.probleemID :0);
        buttonKustuta.setEnabled(probleem!=null);
    }

    public void bindSaateleheRida(Saateleht rida,Context context) {
        this.rida =rida;
        textNimetus.setText(rida !=null? rida.nimetus :"");
        textJoonkood.setText(rida !=null? rida.joonkood :"");
        textJoonkood2.setText(rida !=null && rida.probleem !=null ? rida.probleem.joonkood :"");
        textKogus.setText(rida !=null? Seaded.kogusFormat.format(rida.kogus) :"");

        // The list is shown only when the row needs a problem choice; otherwise only the quantity
        // is asked for, and the keyboard is pushed up.
        listProbleemid.setVisibility(rida.probleemiValik? View.VISIBLE:View.GONE);
        if(!rida.probleemiValik){
            // Posted so it runs after the current layout pass, and only if the field already has
            // focus.
            editKogus.post(()->{
                if (editKogus.isFocused()) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editKogus, InputMethodManager.SHOW_FORCED);
                }
            });
        }
        uuendaNuppe();
    }


    /**
     * Unparsable text gives 0, so the fragment always receives a number.
     */
    public double getKogus() {
        try {
            return Double.parseDouble(editKogus.getText().toString());
        }catch (Exception e){
            return 0;
        }
    }

    /**
     * The second barcode is read back from its label, so it is whatever bindSaateleheRida or
     * setJoonkood2 last set.
     */
    public String getJoonkood2() {
        return textJoonkood2.getText().toString();
    }
    public void setJoonkood2(String joonkood) {
        textJoonkood2.setText(joonkood);
        uuendaNuppe();
    }

    interface ProbleemViewListener {
        void probleemValitud(SaateleheProbleem probleem);
        void kustutaProbleem();
    }

    /**
     * Single-choice adapter: selectedPos is the one checked row, and -1 means none.
     */
    public class ProbleemAdapter extends ArrayAdapter<SaateleheProbleem> {
        int selectedPos=-1;

        public ProbleemAdapter(Context context) {
            super(context,0);
        }


        @Override
        public View getView(int position, View v, ViewGroup parent) {

            View view = v;

            if (view == null)
                view = ((LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_saatelehe_probleem, null);

            SaateleheProbleem probleem = this.getItem(position);

            RadioButton radio = view.findViewById(R.id.radio);

            // The checked state is set on every bind from selectedPos, so recycled rows do not
            // keep a stale check.
            radio.setChecked(position == selectedPos);
            radio.setText(probleem!=null ? probleem.nimetus : "");
            radio.setOnClickListener(
                (v1) -> {
                // The position captured at bind time becomes the selection, and the refresh clears
                // every other radio.
                selectedPos = position;
                notifyDataSetChanged();
                });

            return view;
        }


        /**
         * Selects the first item whose probleemID matches; with no match the selection stays -1.
         */
        public void setProbleem(int probleemID) {
            selectedPos=-1;
            for(int i=0;i<getCount();i++){
                SaateleheProbleem probleem=getItem(i);
                if(probleem.probleemID==probleemID){selectedPos=i;break;}
            }
            notifyDataSetChanged();
        }
    }
}
