/*
 * Shows one delivery note for photo attachments and a signature, then sends them to the server.
 * onCreate loads the note by document ID into a PiimaautoViewModel with its client and extra info;
 * PiimaautoView renders the model and reports user actions through its listener. New photos arrive
 * as EventBus events of kind 23, are turned into Pilt records by the model and saved in the
 * database. The photo list is redrawn from db.getDokumendiPildid on start, on pop and after each
 * photo. valmis sends the model, signature and stored photos; on success, driver photos are
 * cleared and the screen navigates back.
 */
package kma.tellikma.logistika;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.net.MalformedURLException;

import kma.tellikma.Viga;
import kma.tellikma.common.BaseFragment;
import kma.tellikma.common.MessageEvent;
import kma.tellikma.data.Klient;
import kma.tellikma.data.Pilt;
import kma.tellikma.data.TelliKmaServer;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.usecase.FailiHaldus;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PiimaautoFragment extends BaseFragment implements PiimaautoView.PiimaautoViewListener {

    public static final String PARAM_DOKID = "dokid";
    public static final String PARAM_LISAINFO = "lisainfo";

    PiimaautoView piimaautoView;
    PiimaautoViewModel model;
    TelliKmaServer saadaServer;
    TellikmaDB db;

    public static Fragment newInstance(Klient klient, String dokID) {
        PiimaautoFragment fragment = new PiimaautoFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_DOKID, dokID);
        // The client's lisainfo2 travels as an argument; onCreate reads it with an empty-string
        // default.
        args.putString(PARAM_LISAINFO, klient.lisainfo2);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = TellikmaDB.getInstance(getContext());
        Bundle arg = getArguments();
        this.model = new PiimaautoViewModel();
        if (arg != null) {
            String dokID = arg.getString(PARAM_DOKID);
            // Without a document ID model.saateleht stays null and no client is loaded; kuvaPildid
            // reads model.saateleht.dokNr, so this screen expects a valid ID.
            if (dokID != null) model.saateleht = db.getSaateleht(dokID);
            model.kliendiLisainfo = arg.getString(PARAM_LISAINFO, "");
        }
        if (model.saateleht != null) model.klient = db.getKlient(model.saateleht.kliendikood);

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        piimaautoView = new PiimaautoView(inflater, container);

        piimaautoView.kuva(model);

        return piimaautoView.getRootView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The view listener is set here and cleared in onStop, so user actions are handled only
        // while the fragment is started.
        piimaautoView.setListener(this);
        kuvaPildid();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        piimaautoView.setListener(null);
        if (saadaServer != null) saadaServer.setListener(null);
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onPop() {
        super.onPop();
        kuvaPildid();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // A photo event is taken only by the fragment that is the current screen, so an instance
        // lower in the navigation stack ignores it.
        if (event.liik == 23 && this == getScreenNavigator().getCurrentFrag()) {
            uusFoto((File) event.data);
        }
    }

    private void kuvaPildid() {
        piimaautoView.kuvaPildid(db.getDokumendiPildid(model.saateleht.dokNr));
    }

    private void uusFoto(File fail) {
        if (fail == null || !fail.exists()) return; //fotot ei tehtud
        try {
            // A failure building or saving the picture is reported through exception(), but the
            // list is still redrawn; the outer catch shows the message of a failure during the
            // redraw.
            try {
                Pilt pilt = model.koostaSaatelehePilt(fail);
                db.salvestaPilt(pilt);
            } catch (Exception ex) {
                exception(ex);
            }
            kuvaPildid();
        }  catch (Exception ex) {
            Viga.Teade(getContext(), ex.getMessage());
        }
    }

    private void saadaPiimAsync() {
        if (saadaServer != null) saadaServer.setListener(null);
        saadaServer = getUusTelliKmaServer();
        saadaServer.setListener(new TelliKmaServer.VeebiserverListener() {
            @Override
            public void onResult(Object result) {
                // Stored driver photos are cleared only after the server accepts the send, then
                // the screen goes back.
                db.kustutaAutojuhiPildid();
                getScreenNavigator().navigateBack();
            }

            @Override
            public void onError(Exception ex) {
                exception(ex);
            }
        });
        try {
            // The signature is read just before sending; if reading fails the error is reported
            // and the send still proceeds with whatever allkiriBase64 held.
            model.allkiriBase64 = piimaautoView.allkirjaTahvel.getAllkiriBase64();
        } catch (Exception e) {
            exception(e);
        }
        // Photos are re-read from the database at send time, so every picture saved for the note's
        // dokNr is included.
        saadaServer.saadaKaubavedu(model, db.getDokumendiPildid(model.saateleht.dokNr));
    }

    @Override
    public void suurPilt(Pilt pilt) {
        if (pilt == null) return;
        File fail = FailiHaldus.getSaatelehePildiFail(pilt);
        // Only a picture whose file exists is opened; the last argument is true while the input
        // area is visible.
        if (!fail.exists()) return;
        try {
            getScreenNavigator().navigatePilt(fail.toURL().toString(), 0L, null, piimaautoView.viewSisestus.getVisibility() == View.VISIBLE);
        } catch (MalformedURLException ignored) { }
    }

    @Override
    public void valmis() {
        saadaPiimAsync();
    }
}
