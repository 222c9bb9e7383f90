/*
 * Shows one Saateleht, found by dokID, with its rows and photos, and turns view actions, barcode
 * scans and EventBus messages into database writes and further events. onCreate loads the record
 * and applies the kohver from the arguments; onStart goes back if nothing was found, else binds
 * the view, loads photos and registers with EventBus until onStop. A scan result returns through
 * onActivityResult, is re-posted as kind 12 and handled by skänn, which saves a zero-quantity
 * SaateleheProbleem or opens ProbleemFragment. Saving posts kind 2, and handling kind 2 reloads
 * the record from db.
 */
package kma.tellikma.logistika;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.net.MalformedURLException;

import kma.tellikma.Olekud;
import kma.tellikma.PiltActivity;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.Viga;
import kma.tellikma.common.BaseFragment;
import kma.tellikma.common.MessageEvent;
import kma.tellikma.data.Pilt;
import kma.tellikma.data.SaateleheProbleem;
import kma.tellikma.data.Saateleht;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.usecase.FailiHaldus;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SaatelehtFragment extends BaseFragment implements SaatelehtView.SaatelehtViewListener {
    public static final String TAG = "saateleht";
    public static final String PARAM_SAATELEHT = "saateleht";
    public static final String PARAM_KOHVER = "kohver";
    public static final String FRAGMENT_PROBLEEM = "probleem";

    SaatelehtView saatelehtView;
    TellikmaDB db;
    Saateleht saateleht;
    String dokID = "";
    String kohver = "";

    /**
     * Only dokID and valitudKohver go into the arguments; the record itself is reloaded from db in
     * onCreate.
     */
    public static Fragment newInstance(Saateleht saateleht) {
        SaatelehtFragment fragment = new SaatelehtFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_SAATELEHT, saateleht.dokID);
        args.putString(PARAM_KOHVER, saateleht.valitudKohver);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = TellikmaDB.getInstance(getActivity());
        Bundle args = getArguments();
        dokID = args != null ? args.getString(PARAM_SAATELEHT) : "";
        // kohver falls back to an empty string; it is copied onto the record after every db load
        // here and in kuvaSaateleht, so the bound record always carries the argument's value.
        kohver = args != null ? args.getString(PARAM_KOHVER, "") : "";
        saateleht = db.getSaateleht(dokID);
        if (saateleht != null)
            saateleht.valitudKohver = kohver;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        saatelehtView = new SaatelehtView(inflater, container);
        return saatelehtView.getRootView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The scan item exists only when Seaded.kasAutojuhtSkännib is true, so menuSkänn can only
        // be chosen then.
        if (Seaded.kasAutojuhtSkännib())
            inflater.inflate(R.menu.saateleht_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuSkänn) {
            IntentIntegrator.forSupportFragment(this).initiateScan();  // `this` is the current Fragment
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Returns before the view listener and EventBus registration are set up.
        if (saateleht == null) {
            getScreenNavigator().navigateBack();
            return;
        }
        kuvaSaateleht();
        kuvaFotod();
        saatelehtView.setListener(this);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        saatelehtView.setListener(null);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPop() {
        kuvaFotod();
    }

    private void kuvaSaateleht() {
        saateleht = db.getSaateleht(dokID);
        saateleht.valitudKohver = kohver;
        saatelehtView.bindSaateleht(saateleht);
    }

    @Override
    public void saateleheKaupValitud(Saateleht saateleht) {
        // While olek is 1 rows cannot be opened; the same state blocks default quantities and new
        // rows and makes the photo strip read-only.
        if (this.saateleht.olek == 1)
            return;
        ProbleemFragment.newInstance(saateleht).show(getParentFragmentManager(), FRAGMENT_PROBLEEM);
    }

    @Override
    public void lõpeta() {
        EventBus.getDefault().post(new MessageEvent(3, dokID));
    }

    @Override
    public void pildista() {
        // Only the target File is built, from the saatelehe photo directory and
        // koostaPildiFailiNimi, and posted as kind 22; nothing is written here.
        File pildikataloog = new File(FailiHaldus.getSaatelehePildikataloog());
        File pildiFail = new File(pildikataloog, saateleht.koostaPildiFailiNimi());
        EventBus.getDefault().post(new MessageEvent(22, pildiFail));
    }

    @Override
    public void suurPilt(long pildiID) {
        // A missing Pilt row or missing file is ignored, the viewer gets the file's URL, and a
        // MalformedURLException is swallowed.
        Pilt pilt = db.getPilt(pildiID);
        if (pilt == null)
            return;
        File pildifail = FailiHaldus.getSaatelehePildiFail(pilt);
        if (!pildifail.exists())
            return;
        try {
            // Hosted in SaatelehedActivity there is no screen stack: PiltActivity is PiltFragment's twin.
            if (getScreenNavigator() == null)
                startActivity(new Intent(getContext(), PiltActivity.class).putExtra("pilt", pildifail.toURL().toString()).putExtra("kustutamine", true));
            else
                getScreenNavigator().navigatePilt(pildifail.toURL().toString(), 0, null, true);
        } catch (MalformedURLException e) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if  (event.liik == 2) {
            // A kind 2 event from any sender reloads the record; when Olekud reports no visit
            // start for this client, kind 13 is posted first.
            if (Olekud.getAutojuhiVisiidiAlgus(saateleht.kliendikood) <= 0)    // visiit pole veel alanud
                EventBus.getDefault().post(new MessageEvent(13));
            kuvaSaateleht();
        }
        else if (event.liik == 12 && isVisible()) {
            skänn((String) event.data);
        }
        else if (event.liik == 23 && (getScreenNavigator() == null || getParentFragment() == getScreenNavigator().getCurrentFrag())) {
            uusFoto((File) event.data);
        }
    }

    private void skänn(String kood) {
        // While a ProbleemFragment dialog is showing, scans are ignored.
        if (getParentFragmentManager().findFragmentByTag(FRAGMENT_PROBLEEM) != null)
            return;
        // The first row whose joonkood equals the code is handled and the method returns.
        for (Saateleht rida : saateleht.read) {
            if (kood.equals(rida.joonkood)) {
                if (Seaded.kasG4S()) {
                    salvestaVaikimisKogus(rida.reaID);
                }
                else {
                    saateleheKaupValitud(rida);
                }
                return;
            }
        }
        // No row matched: liik 0 shows a not-found message with a warning sound; liik 1 with olek
        // other than 1 stores a new row for the code and gives it a default quantity; any other
        // case does nothing.
        if (saateleht.liik == 0) {
            Util.Teade(getContext(), getString(R.string.teade_eiLeidnud));
            Util.hoiatusHeli();
        } else if (saateleht.liik == 1 && saateleht.olek != 1) {
            int reaID = db.salvestaUusSaateleheRida(Saateleht.koostaUusKaubaRida(saateleht, kood));
            salvestaVaikimisKogus(reaID);
        }
    }

    /**
     * Stores a SaateleheProbleem with kogus 0 for the row, with the selected kohver as joonkood,
     * then posts kind 2 so onMessageEvent reloads and rebinds the record.
     */
    private void salvestaVaikimisKogus(int reaID) {
        if (saateleht.olek == 1)
            return;
        SaateleheProbleem probleem = new SaateleheProbleem();
        probleem.reaID = reaID;
        probleem.dokID = dokID;
        probleem.kogus = 0;
        probleem.joonkood = saateleht.valitudKohver;
        db.salvestaSaateleheProbleem(probleem);
        EventBus.getDefault().post(new MessageEvent(2));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanningResult != null && scanningResult.getContents() != null && scanningResult.getContents().length() > 0)
        {
            // Empty or cancelled results are dropped; a code is posted as kind 12 after 500 ms and
            // passes through the same visibility check as any other scan.
            getView().postDelayed(() -> EventBus.getDefault().post(new MessageEvent(12, scanningResult.getContents()))
                    , 500);
        }
    }

    private void uusFoto(File pildiFail) {
        // A null or missing file is ignored; other failures are shown with Viga.Teade, while
        // database errors are already handled inside salvestaPiltAndmebaasi.
        if (pildiFail == null || !pildiFail.exists())
            return;
        try {
            salvestaPiltAndmebaasi(pildiFail);
            kuvaFotod();
        } catch (Exception e) {
            Viga.Teade(getContext(), e.getMessage());
        }
    }

    private void kuvaUusRida(String kood) {
        ProbleemFragment.newInstance(saateleht, kood, kohver).show(getParentFragmentManager(), FRAGMENT_PROBLEEM);
    }

    private void kuvaFotod() {
        // Photos are matched by dokNr, the same value salvestaPiltAndmebaasi stores, so a newly
        // saved photo appears on the next call.
        saatelehtView.viewPildid.
                kuvaPildid(db.getDokumendiPildid(saateleht.dokNr), FailiHaldus.getSaatelehePildikataloog(), false);
        saatelehtView.viewPildid.muudetav(saateleht.olek != 1);
    }

    private void salvestaPiltAndmebaasi(File pildiFail) {
        // The photo is stored as non-public, stamped with the current time and linked to the
        // client and the document number.
        Pilt pilt = new Pilt();
        pilt.failinimi = pildiFail.getName();
        pilt.kliendikood = saateleht.kliendikood;
        pilt.avalik = false;
        pilt.aeg = System.currentTimeMillis();
        pilt.dokNr = saateleht.dokNr;
        try {
            db.salvestaPilt(pilt);
        } catch (Exception e) {
            exception(e);
        }
    }

    public void visiidiOlekMuutus() {
        saatelehtView.kuvaVisiidiOlek();
    }
}
