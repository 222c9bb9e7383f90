/*
 * Signs in the stored account whose ID comes in the arguments, using the name and password typed
 * into LoginView or a code delivered as an EventBus event of kind 12. Input that matches the
 * stored account signs in at once; anything else goes to TelliKmaServer.getKasutaja, and on
 * success the returned values are copied into the stored account. logiSisse saves the account and
 * posts MessageEvent 19, first wiping the previous user's database, picture folder and files when
 * the server returns a different user name. The bus and view listeners are attached in onStart
 * and, with the server listener, detached in onStop.
 */
package kma.tellikma.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.io.File;

import kma.tellikma.R;
import kma.tellikma.VarukoopiaHaldus;
import kma.tellikma.VeebiServer;
import kma.tellikma.Viga;
import kma.tellikma.common.BaseFragment;
import kma.tellikma.common.MessageEvent;
import kma.tellikma.data.Kasutaja;
import kma.tellikma.data.KasutajadDB;
import kma.tellikma.data.ServeriVastus;
import kma.tellikma.data.TelliKmaServer;
import kma.tellikma.usecase.FailiHaldus;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginFragment extends BaseFragment implements LoginView.LoginViewListener {

    public static final String PARAM_KASUTAJA = "kasutaja";

    KasutajadDB db;
    LoginView loginView;
    Kasutaja kasutaja;

    TelliKmaServer server;

    public static Fragment newInstance(long kasutajaID)
    {
        Fragment fragment = new LoginFragment();

        Bundle args = new Bundle();
        args.putLong(PARAM_KASUTAJA, kasutajaID);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Missing arguments give ID 0; any ID without a stored account finishes the whole
        // activity, not just this screen.
        long kasutajaID = (args != null) ? args.getLong(PARAM_KASUTAJA) : 0;

        db = new KasutajadDB(getContext());
        kasutaja = db.getKasutaja(kasutajaID);

        if (kasutaja == null) {
            getActivity().finish();
            return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        loginView = new LoginView(inflater, container);
        loginView.bindKasutaja(kasutaja);
        return loginView.getRootView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration in onStart is paired with unregistering in onStop, so EventBus never sees
        // this fragment registered twice.
        EventBus.getDefault().register(this);
        loginView.setListener(this);
        setTitle("");
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        // Detaching the server listener stops a late reply from touching the views of a stopped
        // fragment.
        if (server != null)
            server.setListener(null);
        loginView.setListener(null);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent msg) {
        // Only kind 12 is handled, and only while the fragment is visible; its payload is used as
        // the scanned code string.
        if (msg.liik == 12) {
            if (isVisible()) {
                login((String) msg.data);
            }
        }
    }

    @Override
    public void login() {
        // The empty string marks the button or Enter path rather than a scan.
        login("");
    }

    /**
     * For example, stored joonkood "A1" and scanned "A1" sign in with no server call, while a scan
     * of "B2" is checked by the server; typed name and password must both equal the stored ones
     * exactly to skip the server.
     */
    private void login(String rawBarcode) {
        // Kasutaja klõpsas logi-sisse või skaneeris koodi
        if (rawBarcode.length() > 0) {
            // Kui kasutaja joonkood on sama, mis skaneeritud koodist
            if (kasutaja.joonkood.equals(rawBarcode))
                logiSisse(null);
            else
                getKasutajaAsync(rawBarcode);
            return;
        }

        // Kui kasutaja + parool on sama, mis telefonis, siis logime automaatselt sisse
        if (kasutaja.kasutajanimi.equals(loginView.getKasutajanimi())
                && kasutaja.parool.equals(loginView.getParool())) {
            logiSisse(null);
        } else {
            getKasutajaAsync("");
        }
    }

    // Kasutaja nime ja parooli muutus või skaneeris teise joonkoodi
    private void getKasutajaAsync(String rawBarcode) {
        // The button stays disabled during the request; the error paths and a reply without a user
        // name enable it again.
        loginView.buttonLogin.setEnabled(false);
        näitaOotamiseAkent();
        // The old listener is detached first so an earlier reply still in flight cannot also sign
        // in.
        if (server != null)
            server.setListener(null);
        server = getUusTelliKmaServer(true);
        server.setListener(new TelliKmaServer.VeebiserverListener() {
            @Override
            public void onResult(Object result) {
                ServeriVastus vastus = (ServeriVastus) result;
                // Kood 1 with a non-empty user name signs in, kood 1 without one only re-enables
                // the button, and any other reply shows the server's text or a generic error and
                // recomputes the button from the fields.
                if (vastus != null && vastus.kood == 1) {
                    Kasutaja kasutaja = (Kasutaja) vastus.andmed;
                    if (kasutaja != null && kasutaja.kasutajanimi.length() > 0) {
                        logiSisse(kasutaja);
                    } else {
                        loginView.buttonLogin.setEnabled(true);
                    }
                } else {
                    Viga.Teade(LoginFragment.this.getContext(), (vastus != null) ? vastus.tekst : getString(R.string.viga));
                    loginView.kuvaLoginNupp();
                }
            }
            @Override
            public void onError(Exception ex) {
                loginView.buttonLogin.setEnabled(true);
                Viga.Näita(getContext(), ex);
            }
        });

        // Sends the typed name and password, the scanned code ("" for the button path) and the
        // stored account.
        server.getKasutaja(loginView.getKasutajanimi(), loginView.getParool(), rawBarcode, kasutaja);
    }

    /**
     * A null argument means the stored values already matched, so the account is only saved and
     * announced; läbisõit is copied only when positive, so a 0 from the server keeps the local
     * value.
     */
    private void logiSisse(Kasutaja uuendusega) {
        if (uuendusega != null) {
            if (!uuendusega.kasutajanimi.equals(kasutaja.kasutajanimi)) {
                // Must run before the name is overwritten below, since the comparison needs the
                // old name.
                kustutaEelmiseKasutajaAndmed();
            }
            kasutaja.kasutajanimi = uuendusega.kasutajanimi;
            kasutaja.parool = uuendusega.parool;
            kasutaja.joonkood = uuendusega.joonkood;
            if (uuendusega.läbisõit > 0)
                kasutaja.läbisõit = uuendusega.läbisõit;
        }
        // Saved on both paths, so fields cleared by kustutaEelmiseKasutajaAndmed are persisted.
        db.salvestaKasutaja(kasutaja);

        EventBus.getDefault().post(new MessageEvent(19, kasutaja));
    }

    private void kustutaEelmiseKasutajaAndmed() {
        // Kui ei olnud eelnevat kasutajat
        if (kasutaja == null)
            return;

        // The database is deleted outside the try; failures in the file cleanup are only logged
        // through vealogAsync and do not stop the login.
        getActivity().deleteDatabase(kasutaja.andmebaas);
        try
        {
            // Kustutan piltide kataloogi ja kasutaja failid
            FailiHaldus.kustutaKataloog(FailiHaldus.getPildikataloog(kasutaja));
            VarukoopiaHaldus vhaldus = new VarukoopiaHaldus(getContext(), kasutaja);
            File[] failid = vhaldus.getKasutajaFailid();
            for (File f : failid) {
                f.delete();
            }
        }
        catch (Exception e)
        {
            VeebiServer.vealogAsync(e.getMessage(), "cache kustutamine");
        }

        // These resets are saved with the new credentials; a positive läbisõit from the server is
        // copied afterwards and replaces the 0.
        kasutaja.päevAlustatud = 0;
        kasutaja.läbisõit = 0;
        kasutaja.andmebaas = "";
    }

}
