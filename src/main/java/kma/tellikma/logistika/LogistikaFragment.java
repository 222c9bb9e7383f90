/*
 * Runs the logistics screen for one client. It holds a contacts panel, buttons to start and finish
 * a driver visit, and a child container that switches between the note list (SaatelehedFragment),
 * one note (SaatelehtFragment) and signing (AllkiriFragment). Child screens report back through
 * EventBus MessageEvents handled in onMessageEvent. Back-stack changes refresh the visit controls
 * through kuvaVisiidiInfo. Visit state lives in static Olekud fields shared with the rest of the
 * app: starting a visit writes them, and finishing sends a Crm record through TelliKmaServer, then
 * posts event kind 4 on success. EventBus and back-stack registration happen in onStart and are
 * undone in onStop.
 */
package kma.tellikma.logistika;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import kma.tellikma.Olekud;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.Viga;
import kma.tellikma.Vaartused;
import kma.tellikma.common.BaseFragment;
import kma.tellikma.common.MessageEvent;
import kma.tellikma.controls.WebViewFragment;
import kma.tellikma.data.Crm;
import kma.tellikma.data.CrmProbleem;
import kma.tellikma.data.Klient;
import kma.tellikma.data.Saateleht;
import kma.tellikma.data.TelliKmaServer;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.kliendid.KliendiKontaktidView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LogistikaFragment extends BaseFragment implements FragmentManager.OnBackStackChangedListener, KliendiKontaktidView.KliendiKontaktidViewListener {

    /**
     * Key under which newInstance stores the client code that onCreate reads back to load the
     * Klient.
     */
    public static final String PARAM_KLIENT = "kliendikood";

    KliendiKontaktidView viewKontaktid;
    ImageButton buttonAadress;
    View viewVisiit;
    TextView textVisiidiAlgus;
    Button buttonVisiidiAlustamine;
    Button buttonVisiidiLõpetamine;

    Klient klient;
    /**
     * Each request kind keeps its own TelliKmaServer, so a new request detaches the listener of
     * the previous one of the same kind before replacing it.
     */
    TelliKmaServer kliendiInfoServer;
    TelliKmaServer lõpetamineServer;
    TellikmaDB db;
    LogistikaController logistikaController;

    public static LogistikaFragment newInstance(String klientKood) {
        LogistikaFragment fragment = new LogistikaFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_KLIENT, klientKood);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = TellikmaDB.getInstance(getContext());
        Bundle arg = getArguments();
        if (arg != null) {
            String klientKood = arg.getString(PARAM_KLIENT);
            if (klientKood != null) {
                klient = db.getKlient(klientKood);
            }
        }
        // The controller is built only after klient is resolved; if the arguments carried no code
        // it receives null.
        logistikaController = new LogistikaController(klient, db);
        // Client info is requested in onCreate rather than per view creation, so it runs once per
        // fragment instance; a non-blank result is shown as an HTML dialog.
        getKliendiInfoAsync();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.saatelehed_activity, container, false);

        findViews(root);

        viewKontaktid.kuvaKlient(klient);
        buttonAadress.setOnClickListener(view -> {
            if (klient != null) EventBus.getDefault().post(new MessageEvent(35, klient.getAadress()));
        });
        // The address button is visible only while the contacts panel is closed; kontaktid()
        // re-evaluates this whenever the panel is toggled.
        buttonAadress.setVisibility(viewKontaktid.kasAvatud() ? View.INVISIBLE : View.VISIBLE);
        buttonVisiidiAlustamine.setOnClickListener(view -> visiidiAlustamine());
        // Finishing does not act at once: it first shows the CRM problem list, and the chosen
        // entry is passed to lõpetaVisiit.
        buttonVisiidiLõpetamine.setOnClickListener(view -> kuvaCrmProbleemiValik());

        kuvaVisiidiInfo();
        // The list is added only when the container is empty, so a child restored after
        // recreation, such as an open note, is kept rather than replaced.
        if (getChildFragmentManager().findFragmentById(R.id.container) == null) kuvaSaatelehed(klient.kood);
        return root;
    }

    @Override
    public void kontaktid() {
        Util.transition((ViewGroup) getView().findViewById(R.id.viewRoot));
        buttonAadress.setVisibility(viewKontaktid.kasAvatud() ? View.INVISIBLE : View.VISIBLE);
    }

    private void kuvaCrmProbleemiValik() {
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(getContext());

        ArrayList<String> nimetused = new ArrayList<>();
        for (CrmProbleem probleem : Vaartused.getCrmProbleemid()) nimetused.add(probleem.nimetus);
        CharSequence[] valikud = new CharSequence[nimetused.size()];
        valikud = nimetused.toArray(valikud);
        // Dialog items are built in the same order as Vaartused.getCrmProbleemid(), so `which`
        // maps back by index: tapping the third name passes get(2). This holds only while that
        // list is unchanged between showing and tapping.
        dialogBuilder.setItems(valikud, (dialog, which) -> lõpetaVisiit(Vaartused.getCrmProbleemid().get(which)));
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    private void findViews(View root) {
        viewKontaktid = root.findViewById(R.id.viewKontaktid);
        buttonAadress = root.findViewById(R.id.buttonAadress);
        viewVisiit = root.findViewById(R.id.viewVisiit);
        textVisiidiAlgus = root.findViewById(R.id.textVisiidiAlgus);
        buttonVisiidiAlustamine = root.findViewById(R.id.buttonVisiidiAlustamine);
        buttonVisiidiLõpetamine = root.findViewById(R.id.buttonVisiidiLõpetamine);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here is paired with unregister in onStop, so events are received only while
        // the fragment is started.
        EventBus.getDefault().register(this);
        getChildFragmentManager().addOnBackStackChangedListener(this);
        viewKontaktid.setListener(this);
        setTitle(Seaded.kasutaja.kasutajanimi);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // Clearing these listeners detaches this fragment from requests still in flight once it
        // stops.
        if (kliendiInfoServer != null) kliendiInfoServer.setListener(null);
        if (lõpetamineServer != null) lõpetamineServer.setListener(null);
        getChildFragmentManager().removeOnBackStackChangedListener(this);
    }

    @Override
    public void onPop() {
        super.onPop();
        setTitle(Seaded.kasutaja.kasutajanimi);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuKliendikaart) {
            getScreenNavigator().navigateKlient(klient.kood);
            return true;
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Returns true when the press was consumed. With a note open, it either asks to cancel the
     * document or pops back to the list. With the list visible during a G4S visit, it asks to end
     * the visit. For any other child, it pops when the child back stack is not empty. When nothing
     * is consumed, a fragment result is set and false lets the host handle the press.
     */
    @Override
    public boolean onBackPressed() {
        Fragment saatelehedFragment = getChildFragmentManager().findFragmentByTag("saatelehed");
        Fragment saatelehtFragment = getChildFragmentManager().findFragmentByTag("saateleht");
        if (saatelehtFragment != null && saatelehtFragment.isVisible()) {
            Saateleht saateleht = ((SaatelehtFragment) saatelehtFragment).saateleht;
            // Example: G4S mode, a visit started for this client, two problems stored for the note
            // and olek 2 gives true, so the cancel dialog appears; the same note with olek 1 just
            // pops.
            boolean kasGPSDokUusüheltAutojuhilt = Seaded.kasG4S() &&
                    Olekud.getAutojuhiVisiidiAlgus(klient.kood) > 0 &&
                    db.getSaateleheProbleemid(saateleht).size() > 0 &&
                    saateleht.olek != 1;
            if (kasGPSDokUusüheltAutojuhilt)
                küsiDokumendiTühistamiseKinnitust(saateleht);
            else
                tagasi();
            return true;
        } else if (saatelehedFragment != null && saatelehedFragment.isVisible()) {
            if (Seaded.kasG4S() && Olekud.getAutojuhiVisiidiAlgus(klient.kood) > 0) { // esimeselt dokumendil autojuht tagasi
                küsiKülastuseLõpetamiseKinnitust();
                return true;
            }
            // The fragment result is set under this class name with a null bundle before returning
            // false.
            setFragmentResult(getClass().getName(), null);
        } else {
            if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                tagasi();
                return true;
            }
            setFragmentResult(getClass().getName(), null);
        }
        return false;
    }

    private void küsiKülastuseLõpetamiseKinnitust() {
        küsiKinnitust(getString(R.string.teade_lõpetadaKülastus), getString(R.string.katkestaVisiit), getString(R.string.katkesta), new Util.JahEiDialogListener() {
            @Override
            public void jah() {
                // Reuses the finish button's handler, so "yes" opens the CRM problem choice rather
                // than finishing directly.
                buttonVisiidiLõpetamine.performClick();
            }

            @Override
            public void ei() {
            }
        });
    }

    private void küsiDokumendiTühistamiseKinnitust(final Saateleht saateleht) {
        küsiKinnitust(getString(R.string.tühistaDokument)+"?", getString(R.string.tühistaDokument), getString(R.string.katkesta), new Util.JahEiDialogListener() {
            @Override
            public void jah() {
                // Problem rows are deleted per note line by its reaID and dokID, and only then is
                // the note popped.
                for (Saateleht s : saateleht.read)
                    db.kustutaSaateleheProbleem(s.reaID, s.dokID);
                tagasi();
            }
            @Override
            public void ei() { }
        });
    }

    private void tagasi() {
        getChildFragmentManager().popBackStack();
    }

    private void väljumineLogistikast() {
        // Sets the fragment result and then leaves through navigateBack2.
        setFragmentResult(getClass().getName(), null);
        getScreenNavigator().navigateBack2();
    }

    //event from fragments
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Kind 1 carries a Saateleht to open, kind 3 a document ID to sign, kind 4 is posted by
        // lõpetamineAsync on server success, and kind 13 starts a visit.
        if (event.liik == 1) {
            kuvaSaateleht((Saateleht) event.data);
        } else if (event.liik == 3) {
            kuvaSaateleheAllkirjastamine((String) event.data);
        } else if (event.liik == 4) {
            kuvaVisiidiInfo();
            db.kustutaAutojuhiPildid();
            tagasi();
            // Pops two child entries after a finish and refreshes the visit controls, which
            // kuvaVisiidiInfo also does on each back-stack change.
            tagasi();
            // Outside G4S mode, a client with at most one note leaves logistics entirely; posting
            // to viewVisiit defers the exit to a later main-thread message.
            if (!Seaded.kasG4S() && db.getSaatelehed(klient.kood).size() <= 1)
                viewVisiit.post(this::väljumineLogistikast);
        } else if (event.liik == 13) {
            visiidiAlustamine();
        }
    }



    private void getKliendiInfoAsync() {
        if (kliendiInfoServer != null) kliendiInfoServer.setListener(null);
        kliendiInfoServer = getUusTelliKmaServer();
        kliendiInfoServer.setListener(new TelliKmaServer.VeebiserverListener() {
            @Override
            public void onResult(Object result) {
                try {
                    // The result is expected to be an HTML string; kuvaKliendiInfo ignores blank
                    // content.
                    kuvaKliendiInfo((String) result);
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(Exception ex) {
                // Errors are shown only when Seaded.kasVaikneOffline() is false.
                if (!Seaded.kasVaikneOffline()) Viga.Näita(getContext(), ex);
            }
        });
        kliendiInfoServer.getKliendiInfo(klient.kood);
    }

    private void lõpetaVisiit(CrmProbleem probleem) {
        // The record is built from the client freshly reloaded from the database, and the chosen
        // problem's ID is attached.
        Crm crm = Crm.koostaCrm(db.getKlient(klient.kood), 5);
        crm.probleemID = probleem.ID;
        // When a visit is running its start time becomes crm.algus; the end is now, and end
        // coordinates are added only for users with gps == 1 and a known location.
        if (Olekud.getAutojuhiVisiidiAlgus(klient.kood) > 0) crm.algus = Olekud.getAutojuhiVisiidiAlgus(klient.kood);
        crm.lõpp = System.currentTimeMillis();
        if (Seaded.kasutaja.gps == 1 && Olekud.gpsAsukoht != null) {
            crm.lõppLaiuskraad = Olekud.gpsAsukoht.getLatitude();
            crm.lõppPikkuskraad = Olekud.gpsAsukoht.getLongitude();
        }
        lõpetamineAsync(crm);
    }

    private void lõpetamineAsync(Crm crm) {
        if (lõpetamineServer != null) lõpetamineServer.setListener(null);
        lõpetamineServer = getUusTelliKmaServer();
        lõpetamineServer.setListener(new TelliKmaServer.VeebiserverListener() {
            @Override
            public void onResult(Object result) {
                EventBus.getDefault().post(new MessageEvent(4));
            }

            @Override
            public void onError(Exception ex) {
                Viga.Näita(getContext(), ex);
            }
        });
        // Only the Crm record is sent through lõpetaSaateleht; the other three arguments are null.
        lõpetamineServer.lõpetaSaateleht(null, null, null, crm);
    }

    private void kuvaKliendiInfo(final String html) {
        // Null or whitespace-only HTML returns early, so no empty dialog is shown.
        if (html == null || html.trim().length() == 0) return;
        WebViewFragment.newInstance(html).show(getChildFragmentManager(), null);
    }

    /**
     * Called from onCreateView, each back-stack change, visit start and event kind 4. Example:
     * visit running, not G4S: start button gone, finish button gone, text "visiit HH:mm" shown;
     * the visit panel hides only if a note fragment also exists.
     */
    private void kuvaVisiidiInfo() {
        buttonVisiidiAlustamine.setVisibility(Olekud.getAutojuhiVisiidiAlgus(klient.kood) > 0 ? View.GONE : View.VISIBLE);
        buttonVisiidiLõpetamine.setVisibility(Olekud.getAutojuhiVisiidiAlgus(klient.kood) > 0 && Seaded.kasG4S() ? View.VISIBLE : View.GONE);
        textVisiidiAlgus.setVisibility(Olekud.getAutojuhiVisiidiAlgus(klient.kood) > 0 ? View.VISIBLE : View.GONE);
        // The time shown is formatted from Olekud.autojuhiVisiidiAlgus, while the visibility
        // checks go through getAutojuhiVisiidiAlgus with the client code.
        textVisiidiAlgus.setText(Olekud.getAutojuhiVisiidiAlgus(klient.kood) > 0 ? (getString(R.string.visiit)+" "+new SimpleDateFormat("HH:mm").format(Olekud.autojuhiVisiidiAlgus)) : "");
        SaatelehtFragment saatelehtFragment = (SaatelehtFragment) getChildFragmentManager().findFragmentByTag("saateleht");
        // An open note is told of every visit-state refresh so it can update its own controls.
        if (saatelehtFragment != null) saatelehtFragment.visiidiOlekMuutus();
        viewVisiit.setVisibility(Olekud.getAutojuhiVisiidiAlgus(klient.kood) > 0 && saatelehtFragment != null ? View.GONE : View.VISIBLE);
    }

    public void visiidiAlustamine() {
        if (Seaded.kasG4S()) {
            // In G4S mode, the day-start check and the controller's permission must both pass; in
            // other modes the visit starts unconditionally.
            if (!Util.päevaAlustamiseHoiatus(getContext(), true)) return;
            if (!logistikaController.kasVisiitLubatud()) {
                teade(getString(R.string.teade_visiitKeelatud));
                return;
            }
        }
        Olekud.autojuhiVisiidiAlgus = System.currentTimeMillis();
        // The client code is stored next to the timestamp, and null is stored when no client was
        // loaded.
        Olekud.autojuhiVisiidiKlient = klient != null ? klient.kood : null;
        kuvaVisiidiInfo();
    }

    private void kuvaSaatelehed(String klientKood) {
        getChildFragmentManager().beginTransaction().replace(R.id.container, SaatelehedFragment.newInstance(klientKood), "saatelehed").commit();
    }

    private void kuvaSaateleht(Saateleht saateleht) {
        // In every mode, a note with olek 1 is not opened while a visit is running.
        if (saateleht.olek == 1 && Olekud.getAutojuhiVisiidiAlgus(klient.kood) > 0) return; //on visiit, ei tee midagi
        if (Seaded.kasG4S()) {
            if (!Util.päevaAlustamiseHoiatus(getContext(), true)) return;
        }
        // When no visit is running, the controller's permission is checked in every mode, unlike
        // in visiidiAlustamine where it applies only to G4S.
        if (Olekud.getAutojuhiVisiidiAlgus(klient.kood) == 0 && !logistikaController.kasVisiitLubatud()) {
            teade(getString(R.string.teade_visiitKeelatud));
            return;
        }
        // In G4S mode, a note not yet at olek 1 whose kohvrikood check fails opens the
        // KohvrikoodFragment dialog instead of the note.
        if (Seaded.kasG4S() && !logistikaController.kasKohvrikoodSobib(saateleht) && saateleht.olek != 1) {
            KohvrikoodFragment.newInstance(saateleht).show(getChildFragmentManager(), "kohvrikood_fragment");
        } else {
            // It is added to the back stack so tagasi() returns to the list; the "saateleht" tag
            // is what onBackPressed and kuvaVisiidiInfo look up.
            getChildFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.container, SaatelehtFragment.newInstance(saateleht), "saateleht").commit();
        }
    }

    private void kuvaSaateleheAllkirjastamine(String dokumendiID) {
        // This entry has no tag, so onBackPressed handles it in its last branch by popping.
        getChildFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.container, AllkiriFragment.newInstance(dokumendiID)).commit();
    }

    @Override
    public void onBackStackChanged() {
        kuvaVisiidiInfo();
    }
}
