/*
 * Hosts a PildidView listing the image records of one Crm entry, optionally narrowed to one Kaup,
 * and handles the view's callbacks. The arguments from newInstance are resolved in onCreate into
 * crm, klient and kaup, which the later methods read. The view listener and the EventBus
 * subscription exist only between onStart and onStop. A camera request posts event 22 with a
 * target File in the Crm image directory. An event 23 carrying a File, when this fragment's parent
 * is the current screen, stores a Pilt record for that file, reloads the list and may open it full
 * size, while marked images are passed to an email Intent.
 */
package kma.tellikma.controls;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;

import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.Viga;
import kma.tellikma.common.BaseFragment;
import kma.tellikma.common.MessageEvent;
import kma.tellikma.data.Crm;
import kma.tellikma.data.Kaup;
import kma.tellikma.data.Klient;
import kma.tellikma.data.Pilt;
import kma.tellikma.data.TellikmaDB;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Pildid CRM tegevusele või kaubale
 */
public class PildidFragment extends BaseFragment implements PildidView.PildidViewListener {
    /**
     * Created in onCreateView; onStart and onStop attach and clear its listener.
     */
    PildidView pildidView;
    TellikmaDB db;
    /**
     * klient, crm and kaup are resolved once in onCreate and stay null when the matching argument
     * is absent or zero.
     */
    Klient klient;
    Crm crm;
    Kaup kaup;

    private static final String PARAM_CRM = "crm";
    private static final String PARAM_KAUP = "kaup";
    public static final String TAG = "pildid";

    /**
     * Passing a null code means no PARAM_KAUP argument is stored, so kaup stays null in onCreate.
     */
    public static PildidFragment newInstance(long crmID) { return newInstance(crmID, null);  }

    public static PildidFragment newInstance(long crmID, String kaubaKood) {
        PildidFragment frag = new PildidFragment();
        Bundle args = new Bundle();
        args.putLong(PARAM_CRM, crmID);
        // The key is stored only when given, so onCreate's getString falls back to null.
        if (kaubaKood != null) args.putString(PARAM_KAUP, kaubaKood);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = TellikmaDB.getInstance(getContext());
        Bundle args = getArguments();
        long crmID = 0;
        // A zero ID, or no arguments at all, leaves crm null without a database query.
        if (args != null) crmID = args.getLong(PARAM_CRM);
        crm = crmID != 0 ? db.getCrm(crmID) : null;
        // The client is found through the Crm record's client code, so there is no client without
        // a Crm.
        klient = crm != null ? db.getKlient(crm.kliendikood) : null;
        String kaubaKood = args.getString(PARAM_KAUP, null);
        kaup = kaubaKood != null ? db.getKaup(kaubaKood) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pildidView = new PildidView(getContext(), null);
        return pildidView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clearing this in onStop means view callbacks reach the fragment only while it is
        // started.
        pildidView.setListener(this);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        pildidView.setListener(null);
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onPop() {
        super.onPop();
        // Reloads the list when this fragment shows again after the screen above it is popped.
        uuenda();
    }

    // Message Events -------------------------------

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Every started instance receives the event, and the parent check lets only the fragment
        // under the current screen act on it, so one file is not recorded by several fragments.
        if (event.liik == 23
                && getParentFragment() == getScreenNavigator().getCurrentFrag()) {
            File f = (File) event.data;
            uusFoto(f);
        }
    }

    private void uusFoto(File pildiFail) {
        // A null or missing file is ignored and no record is written.
        if (pildiFail == null || !pildiFail.exists()) return;
        try {
            // Lisa andmebaasi kirje
            salvestaPiltAndmebaasi(pildiFail);
            // The record is saved before the reload so the new image is part of the queried list.
            kuvaPildid();

            // Opening the image full size depends on the user's pildiAken setting.
            if (Seaded.kasutaja.pildiAken) { // Näita ka suurelt pilti
                näitaPiltiSuurelt(pildiFail, crm);
            }
        } catch (Exception ee) {
            // Any failure is shown to the user with the exception message.
            Viga.Teade(getContext(), ee.getMessage());
        }
    }

    @Override
    public void uuenda() {
        kuvaPildid();
    }

    private void kuvaPildid() {
        // Without a Crm, kataloog is null and PiltideNimekiri.bindPildid shows nothing, while the
        // query still gets ID 0 and the goods code or null.
        String kataloog = crm != null ? crm.getCrmPildikataloog() : null;
        pildidView.kuvaPildid(
                db.getPildid(crm != null ? crm.ID : 0, kaup != null ? kaup.kood : null),
                kataloog,
                true
        );
        // The camera button is shown only when a Crm exists and kasVõibMuuta allows changes.
        pildidView.muudetav(crm != null && crm.kasVõibMuuta());
    }

    // Pildid View liidese meetodid ---------------------------------------

    @Override
    public void kaamera() {
        // The name comes from the Crm for the current client and goods; this method only posts the
        // target path as event 22 and does not create the file.
        File pildifail = new File(new File(crm.getCrmPildikataloog()), crm.getCrmPildiFailiNimi(klient, kaup) );
        EventBus.getDefault().post( new MessageEvent(22, pildifail) );
    }

    @Override
    public void piltValitud(Pilt pilt) {
        try {
            // The Pilt's own Crm is looked up rather than using this.crm, so the directory and the
            // edit flag follow the record.
            Crm koht = db.getCrm(pilt.crmID);
            File pildiFail = pilt.getCrmPildiFail(koht);
            näitaPiltiSuurelt(pildiFail, koht);
        } catch (Exception e) {
        }
    }

    @Override
    public void saadaPildid() {
        ArrayList<File> pildifailid = new ArrayList<>();
        // Only marked images whose file is still on disk are attached, with paths resolved through
        // this fragment's crm.
        for (Pilt pilt : pildidView.piltideNimekiri.getMärgitudPildid()) {
            File failiNimi = pilt.getCrmPildiFail(crm);
            if (failiNimi.exists()) pildifailid.add(failiNimi);
        }

        try {
            // The subject data uses the client name; a failure to build or start the Intent is
            // only logged.
            Intent intent = Util.getPildiEmailActivity(pildifailid, klient.nimi, getContext());
            startActivity(intent);
        } catch (Exception e) {
            Util.log( e.getMessage() );
        }
    }

    // Pildi salvestamine------------------------------------------------------------------------------------

    private void salvestaPiltAndmebaasi(File pildiFail) {
        Pilt kirje = new Pilt();
        kirje.failinimi = pildiFail.getName();
        kirje.kliendikood = klient.kood;
        if (kaup != null) kirje.kaubakood = kaup.kood;
        // New records are stored as not public, stamped with the current epoch milliseconds and
        // tied to this Crm, plus the goods code when kaup is set.
        kirje.avalik = false;
        kirje.aeg = System.currentTimeMillis();
        kirje.crmID = crm.ID;

        // Salvesta andmebaasi
        db.salvestaPilt(kirje);
    }

    // Suure pildi näitamine--------------------------------------------------------------------------------------------

    private void näitaPiltiSuurelt(File pildiFail, Crm crm) {
        // Nothing opens for a file that is not on disk.
        if (!pildiFail.exists()) return;

        try {
            // File.toURL gives a file: URL, which navigatePilt gets with the Crm ID and edit flag;
            // a MalformedURLException is only logged.
            String url = pildiFail.toURL().toString();
            getScreenNavigator().navigatePilt(url, crm.ID, null, crm.kasVõibMuuta());
        } catch (MalformedURLException e) {
            Util.log( e.getMessage() );
        }
    }

}
