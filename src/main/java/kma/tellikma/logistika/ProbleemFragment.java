/*
 * Dialog fragment for recording or deleting a problem on one delivery-document row. One factory
 * opens it for an existing row, by row and document id. The other opens it for a new row, by
 * document, barcode and case code. onCreate reads those arguments. onStart loads the document from
 * TellikmaDB, finds or builds the row, binds the row, the problem types and any stored problem
 * into ProbleemView, then registers for EventBus scans. onStop undoes both the listener and the
 * registration. Saving and deleting both write to the database, post event kind 2 and dismiss.
 */
package kma.tellikma.logistika;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.Vaartused;
import kma.tellikma.common.BaseDialogFragment;
import kma.tellikma.common.MessageEvent;
import kma.tellikma.data.SaateleheProbleem;
import kma.tellikma.data.Saateleht;
import kma.tellikma.data.TellikmaDB;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProbleemFragment extends BaseDialogFragment implements ProbleemView.ProbleemViewListener {
    public static final String PARAM_DOK = "dok";
    public static final String PARAM_RIDA = "rida";
    public static final String PARAM_JOONKOOD = "joonkood";
    public static final String PARAM_KOHVER = "kohver";
    /**
     * 0 means no existing row; onStart then builds a new row from joonkood instead of looking one
     * up.
     */
    int reaID = 0;
    String dokID = "";
    String joonkood="";
    Saateleht kaubaRida = null;
    String kohver = "";


    TellikmaDB db;
    ProbleemView probleemView;

    /**
     * For an existing row: no barcode or case code is passed, so both keep their empty defaults.
     */
    public static ProbleemFragment newInstance(Saateleht rida) {
        ProbleemFragment fragment = new ProbleemFragment();
        Bundle args = new Bundle();
        args.putInt(PARAM_RIDA,rida.reaID);
        args.putString(PARAM_DOK, rida.dokID);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * For a new row: no row id is stored, so reaID stays 0 and onStart builds the row from the
     * barcode.
     */
    public static ProbleemFragment newInstance(Saateleht kaupleht,String joonkood,String kohver) {
        ProbleemFragment fragment = new ProbleemFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_DOK, kaupleht.dokID);
        args.putString(PARAM_JOONKOOD, joonkood);
        args.putString(PARAM_KOHVER, kohver);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db=TellikmaDB.getInstance(getActivity());
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(PARAM_RIDA)) reaID = args.getInt(PARAM_RIDA);
            if (args.containsKey(PARAM_DOK)) dokID = args.getString(PARAM_DOK);
            if (args.containsKey(PARAM_JOONKOOD)) joonkood = args.getString(PARAM_JOONKOOD);
            // The "" default covers a missing argument, so the length check in probleemValitud
            // always has a string.
            kohver=args.getString(PARAM_KOHVER,"");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        probleemView = new ProbleemView(inflater, container);
        return probleemView.getRootView();
    }

    @Override
    public void onStart() {
        super.onStart();
        Saateleht leht= db.getSaateleht(dokID);
        // With reaID 7, row 7 of the loaded document is used. With reaID 0, an unsaved row is
        // built from the barcode, and it keeps reaID 0 until probleemValitud saves it.
        kaubaRida=(this.reaID != 0) ? leht.getRida(this.reaID) : Saateleht.koostaUusKaubaRida(leht,joonkood);
        probleemView.bindSaateleheRida(kaubaRida,getContext());
        probleemView.bindProbleemid(Vaartused.getSaateleheProbleemid());
        // The stored problem is looked up by this fragment's reaID and dokID; for a new row that
        // reaID is 0.
        probleemView.bindValitudProbleem(db.getSaateleheProbleem(this.reaID,dokID));
        probleemView.setListener(this);
        // Registering here and unregistering in onStop means scans reach the dialog only while it
        // is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        probleemView.setListener(null);
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        switch (event.liik){
            // Kind 12 carries the scanned code as a String.
            case 12://Skänn
                skänn((String) event.data);
                break;
        }
    }

    /**
     * Scanning the row's own barcode acts as a press of save, but only while save is enabled, so
     * the view's save rules still apply.
     */
    private void skänn(String joonkood) {
        if(kaubaRida.joonkood.equals(joonkood) && probleemView.buttonSalvesta.isEnabled()){
            probleemView.salvestaProbleem();
        }
    }

    @Override
    public void probleemValitud(SaateleheProbleem probleem) {
        // When the view has no selectable list it passes null, and a blank problem is filled in
        // instead.
        if(probleem==null) probleem=new SaateleheProbleem();
        probleem.reaID=reaID;
        probleem.dokID=dokID;
        probleem.kogus=probleemView.getKogus();
        probleem.joonkood=probleemView.getJoonkood2();

        // In G4S mode a non-empty case code replaces the barcode taken from the view.
        if(Seaded.kasG4S() && kohver.length()>0) probleem.joonkood=kohver;

        // A new row is saved first so that its generated id can be put on the problem. Saving the
        // problem before this would store it against row 0.
        if(kaubaRida.reaID==0){
            kaubaRida.reaID=db.salvestaUusSaateleheRida(kaubaRida);
            probleem.reaID=kaubaRida.reaID;
        }
        db.salvestaSaateleheProbleem(probleem);
        EventBus.getDefault().post(new MessageEvent(2));
        this.dismiss();
    }


    @Override
    public void kustutaProbleem() {
        // Deletes only after the user confirms, using the fragment's own reaID and dokID.
        küsiKinnitust(getString(R.string.kustuta),()->{
            db.kustutaSaateleheProbleem(reaID,dokID);
            EventBus.getDefault().post(new MessageEvent(2));
            this.dismiss();
        });
    }

}
