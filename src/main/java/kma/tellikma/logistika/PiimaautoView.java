/*
 * Builds the milk-collection stop screen: the constructor inflates the layout, finds the views,
 * wires the listeners and opens in entry mode. The quantity and temperature fields and the tank
 * toggle group write into the current PiimaautoViewModel on every edit. The signature button
 * switches to the signing panel, whose summary text comes from that model, and the change button
 * switches back. kuva swaps in a new model, so edits made before it stay in the model it replaces.
 * Photo, large-picture and done actions go out through EventBus or the listener.
 */
package kma.tellikma.logistika;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.button.MaterialButtonToggleGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kma.tellikma.R;
import kma.tellikma.Util;
import kma.tellikma.common.MessageEvent;
import kma.tellikma.controls.AllkirjaTahvel;
import kma.tellikma.controls.BaseViewMVC;
import kma.tellikma.controls.PildidView;
import kma.tellikma.data.Pilt;
import kma.tellikma.kliendid.KliendiKontaktidView;
import kma.tellikma.usecase.FailiHaldus;

import org.greenrobot.eventbus.EventBus;

public class PiimaautoView extends BaseViewMVC {
    public KliendiKontaktidView viewKontaktid;
    TextView textKliendiLisainfo;
    View viewSaateleht;
    PildidView viewPildid;
    MaterialButtonToggleGroup viewPaagid;
    EditText editKogus;
    EditText editTemperatuur;
    View viewSisestus;
    View viewAllkirjastamine;
    TextView textAllkirjastamisele;
    AllkirjaTahvel allkirjaTahvel;
    Button buttonAllkiri;
    Button buttonMuuda;
    Button buttonValmis;
    Context context;

    /**
     * An empty model exists from the start so the text watchers and tank listener always have
     * somewhere to write before kuva supplies the real one.
     */
    PiimaautoViewModel model = new PiimaautoViewModel();
    PiimaautoViewListener listener;
    public PiimaautoView(LayoutInflater inflater, ViewGroup parent) {
        rootView = inflater.inflate(R.layout.view_piimaauto, parent, false);
        this.context=inflater.getContext();
        findViews(rootView);
        // When the contacts view calls back, layout changes under viewRoot are animated through
        // Util.transition.
        viewKontaktid.setListener(() -> Util.transition((ViewGroup) rootView.findViewById(R.id.viewRoot)));
        viewPildid.setListener(new PildidView.PildidViewListener() {
            @Override
            public void saadaPildid() {

            }

            @Override
            public void kaamera() {
                // The photo file goes in the delivery-document picture directory, with a name
                // built from model.saateleht, so this needs kuva to have set a saateleht first.
                File pildifail=new File(new File(FailiHaldus.getSaatelehePildikataloog()),model.saateleht.koostaPildiFailiNimi());
                // Posts a MessageEvent of kind 22 that carries the target file, for an EventBus
                // subscriber to act on.
                EventBus.getDefault().post(new MessageEvent(22, pildifail));
            }

            @Override
            public void piltValitud(Pilt pilt) {
                if(listener!=null)listener.suurPilt(pilt);
            }
        });
        buttonAllkiri.setOnClickListener((view) -> kuvaAllkirjaSisestus() );
        // Going back to entry also clears the signature pad, so a signature drawn for the earlier
        // values is not carried over.
        buttonMuuda.setOnClickListener((view) -> {
            kuvaSisestus();
            allkirjaTahvel.viewAllkiri.clear();
        });
        buttonValmis.setOnClickListener((view) -> {if(listener!=null)listener.valmis();} );
        editKogus.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            // The field is parsed on every change, so model.kogus follows the current text.
            @Override public void afterTextChanged(Editable editable) { model.kogus=Util.parseDouble(editable.toString()); }
        });
        editTemperatuur.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable editable) { model.temperatuur=Util.parseDouble(editable.toString()); }
        });
        // The tank list is rebuilt from all checked ids on each toggle instead of changing one
        // entry, so it can't go out of step or hold duplicates. For example, with paak2 and paak5
        // checked, paagid holds 2 and 5.
        viewPaagid.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            model.paagid.clear();
            List<Integer> valitudIds=viewPaagid.getCheckedButtonIds();
            for(Integer id:valitudIds){
                if(id==R.id.paak1)model.paagid.add(1);
                if(id==R.id.paak2)model.paagid.add(2);
                if(id==R.id.paak3)model.paagid.add(3);
                if(id==R.id.paak4)model.paagid.add(4);
                if(id==R.id.paak5)model.paagid.add(5);
                if(id==R.id.paak6)model.paagid.add(6);
            }
        });
        // The screen always opens in entry mode.
        kuvaSisestus();
    }

    /**
     * Entry mode: hides the signing panel, shows the input fields and lets pictures be edited.
     */
    void kuvaSisestus(){
        buttonMuuda.setVisibility(View.GONE);
        buttonAllkiri.setVisibility(View.VISIBLE);
        viewPildid.muudetav(true);
        viewAllkirjastamine.setVisibility(View.GONE);
        viewSisestus.setVisibility(View.VISIBLE);
    }
    /**
     * Signing mode: locks the pictures and builds the summary from the model at the moment the
     * button is pressed. It also hides the soft keyboard through editKogus's window token.
     */
    private void kuvaAllkirjaSisestus() {
        buttonAllkiri.setVisibility(View.GONE);
        buttonMuuda.setVisibility(View.VISIBLE);
        viewPildid.muudetav(false);
        viewSisestus.setVisibility(View.GONE);
        viewAllkirjastamine.setVisibility(View.VISIBLE);
        textAllkirjastamisele.setText(model.getAllkirjastamiseleTekst(context));
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editKogus.getWindowToken(), 0);
    }


    private void findViews(View v) {
        viewKontaktid=v.findViewById(R.id.viewKontaktid);
        textKliendiLisainfo=v.findViewById(R.id.textKliendiLisainfo);
        viewSaateleht=v.findViewById(R.id.viewSaateleht);
        buttonAllkiri=v.findViewById(R.id.buttonAllkiri);
        buttonMuuda=v.findViewById(R.id.buttonMuuda);
        buttonValmis=v.findViewById(R.id.buttonValmis);
        viewPildid=v.findViewById(R.id.viewPildid);
        viewPaagid=v.findViewById(R.id.viewPaagid);
        editKogus=v.findViewById(R.id.editKogus);
        editTemperatuur=v.findViewById(R.id.editTemperatuur);
        viewSisestus=v.findViewById(R.id.viewSisestus);
        viewAllkirjastamine=v.findViewById(R.id.viewAllkirjastamine);
        textAllkirjastamisele=v.findViewById(R.id.textAllkirjastamisele);
        allkirjaTahvel=v.findViewById(R.id.allkirjaTahvel);
    }


    public void setListener(PiimaautoViewListener listener) {
        this.listener=listener;
    }
    /**
     * kliendiLisainfo must be non-null, because its length decides visibility and an empty string
     * hides the text. The delivery-document section is shown only when the model has a saateleht.
     */
    public void kuva(PiimaautoViewModel model) {
        this.model=model;
        viewKontaktid.kuvaKlient(this.model.klient);
        textKliendiLisainfo.setText(Html.fromHtml(model.kliendiLisainfo));
        textKliendiLisainfo.setVisibility(model.kliendiLisainfo.length()>0?View.VISIBLE:View.GONE);
        viewSaateleht.setVisibility(model.saateleht==null?View.GONE:View.VISIBLE);
    }

    /**
     * Pictures are read from the same delivery-document directory that the camera callback writes
     * to.
     */
    public void kuvaPildid(ArrayList<Pilt> pildid) {
        viewPildid.kuvaPildid(pildid, FailiHaldus.getSaatelehePildikataloog(),false);
    }

    /**
     * Host callbacks: valmis runs from the done button, and suurPilt runs when a picture is
     * picked.
     */
    interface PiimaautoViewListener {
        void valmis();
        void suurPilt(Pilt pilt);
    }
}
