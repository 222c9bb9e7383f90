/*
 * Shows one survey as a form built at run time, for a client or a CRM visit, and saves each answer
 * to TellikmaDB as soon as it changes; it also lets the user finish, delete or prefill the survey
 * and attach photos. onCreate resolves the survey, CRM record, client and any existing answer
 * document from the arguments. onCreateView then builds the question views through kuvaKüsitlus,
 * which picks a builder method for each question by its vastuseLiik. Every builder sends edits
 * through salvestaVastus, which creates the Dokument on the first answer, writes the
 * GallupiVastus, sets the document's olek to 1 and refreshes the finish button; the finish button
 * sets olek back to 0 and navigates back. Task and product screens report back through
 * onFragmentResult, and the camera through onActivityResult; many branches also switch on Seaded
 * flags and on ToopaevaKusitlus.kasTööpäevaküsitlus().
 */
package kma.tellikma.kusitlused;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;

import java.io.File;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import kma.tellikma.OmaKeyboardManager;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.TellikmaTheme;
import kma.tellikma.Util;
import kma.tellikma.Viga;
import kma.tellikma.common.BaseFragment;
import kma.tellikma.common.MessageEvent;
import kma.tellikma.controls.OtsingListView;
import kma.tellikma.controls.PiltideNimekiri;
import kma.tellikma.data.Crm;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.Gallup;
import kma.tellikma.data.GallupiKusimus;
import kma.tellikma.data.GallupiVastus;
import kma.tellikma.data.Kasutaja;
import kma.tellikma.data.Kaup;
import kma.tellikma.data.Klient;
import kma.tellikma.data.Pilt;
import kma.tellikma.data.Task;
import kma.tellikma.data.TelliKmaServer;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.kaubad.KaubadFragment;
import kma.tellikma.kliendid.TaskFragment;
import kma.tellikma.usecase.ToopaevaKusitlus;

import org.greenrobot.eventbus.EventBus;

public class GallupFragment extends BaseFragment implements FragmentResultListener {

    /**
     * Argument keys written by newInstance and read back in onCreate; each key must match on both
     * sides or onCreate falls back to its defaults.
     */
    public static final String PARAM_PÄEV = "päev";
    public static final String PARAM_GALLUP = "gallup";
    public static final String PARAM_CRM = "crm";
    public static final String PARAM_KLIENT = "kliendikood";

    /**
     * Copied from the arguments; when true a missing client is replaced by an empty Klient, and
     * finishing posts a sticky MessageEvent(20).
     */
    boolean päevaKüsitlemine;
    LayoutInflater inflater;
    TelliKmaServer agendidServer;
    TellikmaDB db = null;
    Gallup küsitlus;
    Dokument dok;
    Crm crm;
    Klient klient;
    /**
     * Filled asynchronously by getKliendiAgendidAsync, with an empty Kasutaja inserted at index 0
     * as the "no user" choice; stays null until the server answers.
     */
    private ArrayList<Kasutaja> kliendiAgendid = null;
    /**
     * Holds the kategooria1 names whose question blocks are hidden; onCreateView puts every
     * category in it, and kuvaKategooria consults and updates it so open or closed state survives
     * a full rebuild of the form.
     */
    private ArrayList<String> suletudKategooriad = new ArrayList<String>();
    /**
     * Cached answers of the current document, replaced (not merged) by each getVastused call; it
     * is empty while no document exists.
     */
    ArrayList<GallupiVastus> vastused = new ArrayList<GallupiVastus>();
    /**
     * Comment field of the grade question whose task button was pressed last; onFragmentResult
     * writes the returned task name into it.
     */
    TextView aktiivneKommentaarView = null;
    /**
     * Product question view whose product picker was opened last; its tag carries the
     * GallupiKusimus that the returned product code is saved for.
     */
    View aktiivneKaubaKüsimuseView = null;
    /**
     * Separate from agendidServer so that loading prefilled answers and loading client users can
     * run without replacing each other's listener.
     */
    TelliKmaServer vastusedServer;
    /**
     * Created only when Seaded.kasTelema is set; the integer and decimal builders call it only
     * under the same flag.
     */
    OmaKeyboardManager keyboardManager;

    /**
     * Packs the survey ID, CRM ID, client code and workday flag into the argument Bundle; onCreate
     * treats a zero ID as "not given" via the database lookups.
     */
    public static Fragment newInstance(long küsitlusID, long crmID, String kliendikood, boolean päevaKüsitlemine) {
        GallupFragment fragment = new GallupFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_KLIENT, kliendikood);
        args.putLong(PARAM_CRM, crmID);
        args.putLong(PARAM_GALLUP, küsitlusID);
        args.putBoolean(PARAM_PÄEV, päevaKüsitlemine);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Resolves the survey, CRM record, client and existing answer document before any view exists.
     * If the survey is missing, or both CRM and client are missing, it navigates back and
     * onCreateView then returns no view. Without a client code the client comes from the CRM
     * record's kliendikood. A failed document lookup is swallowed and leaves dok null, so the
     * document is created on the first saved answer.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = TellikmaDB.getInstance(getContext());
        Bundle args = getArguments();
        if (args != null) {
            päevaKüsitlemine = args.getBoolean(PARAM_PÄEV, false);
            küsitlus = db.getKüsitlus(args.getLong(PARAM_GALLUP, 0), Seaded.kasMobec());
            crm = db.getCrm(args.getLong(PARAM_CRM, 0));
            // The client code is optional; with both a code and a CRM the explicit code wins over
            // crm.kliendikood.
            if (args.getString(PARAM_KLIENT, null) != null) {
                klient = db.getKlient(args.getString(PARAM_KLIENT, null));
            }
            // A workday survey may run without any client, so an empty Klient stands in to keep
            // the later klient dereferences working.
            if (klient == null && päevaKüsitlemine) {
                klient = new Klient();
            }
        }

        // The && binds tighter than ||, so this reads as: no survey, or neither a CRM nor a
        // client.
        if (küsitlus == null || crm == null && klient == null) {
            tagasi();
            return;
        }
        if (klient == null) {
            klient = db.getKlient(crm.kliendikood);
        }
        // The document is keyed by CRM ID (0 when there is no CRM), client code and survey ID, so
        // reopening the same survey for the same visit finds the earlier answers.
        try {
            dok = db.getGallupiDokument(crm != null ? crm.ID : 0, klient != null ? klient.kood : null, küsitlus.gallupID);
        } catch (Exception e) {
        }
    }

    private void tagasi() {
        getScreenNavigator().navigateBack();
    }

    /**
     * Builds the whole form: optional prefill, finish button, photo section, user chooser and the
     * question list. The order matters: prefill runs before kuvaKüsitlus so its saved answers are
     * drawn, and every category is put into suletudKategooriad before the first draw.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.gallup, null);
        findViews(view);
        // Matches the early return in onCreate; without a survey or client there is nothing to
        // draw.
        if (küsitlus == null || klient == null) {
            return null;
        }

        // Prefill from an earlier document only runs when Seaded.kasTridens() is set, and only
        // when no document exists yet.
        if (Seaded.kasTridens()) {
            tridensiKüsitluseEeltäitmine();
        }

        // Finishing creates the document if needed, then requires every mandatory question to be
        // answered; only an editable document or a workday survey is then stamped with the current
        // time, set to olek 0, saved and closed.
        buttonLõpeta.setOnClickListener(v -> {
            try {
                if (dok == null) {
                    salvestaUusDokument();
                }
                if (küsitlus.kasKohustuslikudVastatud(vastused)) {
                    if (dok.kasVõibMuuta() || ToopaevaKusitlus.kasTööpäevaküsitlus()) {
                        dok.olek = 0;
                        dok.aeg = System.currentTimeMillis();
                        db.salvestaDokument(dok);
                        // The sticky event lets a subscriber registered later still see that the
                        // workday survey was finished.
                        if (päevaKüsitlemine) {
                            EventBus.getDefault().postSticky(new MessageEvent(20));
                        }
                        tagasi();
                    }
                } else {
                    Util.Teade(getContext(), getString(R.string.teade_täidaKüsimustik));
                }
            } catch (Exception e) {
                Viga.Näita(getContext(), e);
            }
        });
        // Drivers (Seaded.kasutaja.autojuht) see the "valmis" label instead of "lõpeta"; the
        // action is the same.
        buttonLõpeta.setText(getString(Seaded.kasutaja.autojuht ? R.string.valmis : R.string.lõpeta));
        buttonKasutajaOtsing.setOnClickListener(v -> kuvaKasutajaOtsing());

        initPildistamine(view);

        View viewKasutaja = view.findViewById(R.id.viewKasutaja);
        // The user chooser row, the grade total and the client-user request below all appear only
        // when Seaded.kasMobec() is set.
        viewKasutaja.setVisibility(!Seaded.kasMobec() ? View.GONE : View.VISIBLE);

        if (Seaded.kasTelema) {
            keyboardManager = new OmaKeyboardManager(getContext());
        }
        if (Seaded.kasMobec()) {
            getKliendiAgendidAsync(klient.kood);
        }
        textHinne.setVisibility(!Seaded.kasMobec() ? View.GONE : View.VISIBLE);
        // Alguses on kõik kategooriad suletud:
        for (GallupiKusimus q : küsitlus.küsimused) {
            if (!suletudKategooriad.contains(q.kategooria1)) {
                suletudKategooriad.add(q.kategooria1);
            }
        }

        // kuvaKüsitlus fills vastused, which kuvaLõpetamiseNupp then re-reads to decide whether
        // finishing is allowed.
        kuvaKüsitlus();
        kuvaLõpetamiseNupp();
        return view;
    } // onCreateView

    TextView textNimetus;
    Spinner listKasutaja;
    ImageButton buttonKasutajaOtsing;
    Button buttonLõpeta;
    ViewGroup viewKüsimused;
    TextView textHinne;

    private void findViews(View view) {
        textNimetus = view.findViewById(R.id.textNimetus);
        listKasutaja = view.findViewById(R.id.spinnerKasutaja);
        buttonKasutajaOtsing = view.findViewById(R.id.buttonKasutajaOtsing);
        buttonLõpeta = view.findViewById(R.id.buttonLõpeta);
        viewKüsimused = view.findViewById(R.id.viewKüsimused);
        textHinne = view.findViewById(R.id.textHinne);
    }

    /**
     * Asks the server for the users linked to the client and fills the chooser when the list
     * arrives. Any earlier request's listener is detached first, so a late answer from it cannot
     * overwrite the list. A result that is not an ArrayList is ignored.
     */
    private void getKliendiAgendidAsync(String kliendikood) {
        if (agendidServer != null) {
            agendidServer.setListener(null);
        }
        agendidServer = getUusTelliKmaServer(true);
        agendidServer.setListener(new TelliKmaServer.VeebiserverListener() {
            @Override
            public void onResult(Object result) {
                if (result instanceof ArrayList) {
                    kliendiAgendid = (ArrayList<Kasutaja>) result;
                    kliendiAgendid.add(0, new Kasutaja()); // Tühi valik.
                    kuvaKliendiAgendid();
                }
            }

            @Override
            public void onError(Exception e) {
                Viga.Näita(getContext(), e);
            }
        });
        // The wait window is shown before the request starts, so it covers the whole server round
        // trip.
        näitaOotamiseAkent();
        agendidServer.getKliendiAgendid(kliendikood);
    }

    /**
     * Listens for results keyed by the class names of TaskFragment and KaubadFragment; those
     * screens must use the same keys for onFragmentResult to see them.
     */
    @Override
    public void onStart() {
        super.onStart();
        getParentFragmentManager().setFragmentResultListener(TaskFragment.class.getName(), this, this);
        getParentFragmentManager().setFragmentResultListener(KaubadFragment.class.getName(), this, this);
        if (klient != null) {
            setTitle(getString(R.string.küsitlus) + " (" + klient.getHtmlNimi() + ")");
        }
    }

    /**
     * Detaching both server listeners stops callbacks from touching views after the fragment has
     * stopped; the result listeners are cleared in the same way, and both are restored by onStart.
     */
    @Override
    public void onStop() {
        if (agendidServer != null) {
            agendidServer.setListener(null);
        }
        if (vastusedServer != null) {
            vastusedServer.setListener(null);
        }
        getParentFragmentManager().setFragmentResultListener(TaskFragment.class.getName(), this, null);
        getParentFragmentManager().setFragmentResultListener(KaubadFragment.class.getName(), this, null);
        super.onStop();
    }

    /**
     * Runs when returning from a child screen: the photo list is reloaded because a photo may have
     * been changed or removed there, and the title is set again.
     */
    @Override
    public void onPop() {
        if (kasPildistamine()) {
            kuvaFotod();
        }
        setTitle(getString(R.string.küsitlus) + " (" + klient.getHtmlNimi() + ")");
    }

    /**
     * Receives the task and product choices started from this form. A task name is written into
     * the remembered comment field and saved as that question's comment only; the three-argument
     * salvestaVastus is used so the answer values stay as they are. A product code is saved as the
     * answer, and the row is redrawn from the database.
     */
    @Override
    public void onFragmentResult(String requestKey, Bundle result) {
        if (requestKey.equals(TaskFragment.class.getName())) {
            String taskinimetus = result.getString("taskinimetus", null);
            // Nothing happens if no task button was pressed in this instance, because
            // aktiivneKommentaarView is still null.
            if (taskinimetus != null && aktiivneKommentaarView != null) {
                aktiivneKommentaarView.setText(taskinimetus);
                salvestaVastus((GallupiKusimus) aktiivneKommentaarView.getTag(), null, taskinimetus);
            }
        } else if (requestKey.equals(KaubadFragment.class.getName())) {
            String kaup = result.getString("kaup", null);
            if (kaup != null && aktiivneKaubaKüsimuseView != null) {
                GallupiKusimus q = (GallupiKusimus) aktiivneKaubaKüsimuseView.getTag();
                if (q != null) {
                    salvestaVastus(q, kaup);
                }
                // The row is redrawn from the stored answer rather than from the raw code, so it
                // shows the product's display name when the product is known.
                kuvaKaubaKüsimuseVastus(db.getKüsimuseVastus(dok.ID, q.küsimuseID), aktiivneKaubaKüsimuseView);
            }
        }
    }

    /**
     * Disables finishing for a document that can no longer be changed. Otherwise it reloads
     * answers; under Seaded.kasMobec() it enables the button only when the answer count equals the
     * question count, e.g. 12 answers for 12 questions. A workday survey overrides both rules and
     * is always enabled.
     */
    private void kuvaLõpetamiseNupp() {
        if (dok != null && !dok.kasVõibMuuta()) {
            buttonLõpeta.setEnabled(false);
        } else {
            getVastused();
            // Mobec küsitluse fikseerime kui on kõik küsimused täidetud.
            if (Seaded.kasMobec()) {
                buttonLõpeta.setEnabled(küsitlus.küsimused.size() == vastused.size());
            }
        }
        // Tööpäevaküsitlus on alati lõpetatav.
        if (ToopaevaKusitlus.kasTööpäevaküsitlus()) {
            buttonLõpeta.setEnabled(true);
        }
    }

    View viewFotod;
    View viewFotodPeidetav;
    PiltideNimekiri piltideNimekiri;
    Button buttonEmail;
    ImageButton buttonFotod;
    ImageButton buttonKaamera;
    private static final int FOTO = 1;
    /**
     * Static, so whether the photo panel was left open carries over to later instances of this
     * fragment in the same process.
     */
    private static boolean fotodNäha = false;

    /**
     * Wires up the photo section: the panel toggle, the camera and email buttons, and the photo
     * list. When kasPildistamine() is false the whole section is hidden and none of these
     * listeners exist.
     */
    private void initPildistamine(View v) {
        viewFotod = v.findViewById(R.id.viewFotod);
        viewFotodPeidetav = v.findViewById(R.id.viewFotodPeidetav);
        piltideNimekiri = v.findViewById(R.id.piltideNimekiri);
        buttonEmail = v.findViewById(R.id.buttonEmail);
        // Registers the survey with ToopaevaKusitlus before the kasPildistamine() check below asks
        // it whether this is a workday survey.
        ToopaevaKusitlus.setKüsitlus(küsitlus);
        if (kasPildistamine()) {
            v.findViewById(R.id.viewFotodPealkiri).setOnClickListener((View vaade) -> {
                Util.transition((ViewGroup) v.findViewById(R.id.viewRoot));
                // The header toggles the panel, swaps the arrow icon to match, and remembers the
                // state in fotodNäha for the next rebuild.
                viewFotodPeidetav.setVisibility(viewFotodPeidetav.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                ((ImageButton) v.findViewById(R.id.buttonFotod)).setImageResource(viewFotodPeidetav.getVisibility() == View.VISIBLE ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
                fotodNäha = viewFotodPeidetav.getVisibility() == View.VISIBLE;
            });
            buttonFotod = v.findViewById(R.id.buttonFotod);
            buttonKaamera = v.findViewById(R.id.buttonKaamera);
            // The camera is usable for a CRM that allows photos or for a workday survey; otherwise
            // it starts disabled.
            buttonKaamera.setEnabled((crm != null && crm.kasVõibPildistada()) || ToopaevaKusitlus.kasTööpäevaküsitlus());
            buttonKaamera.setOnClickListener((View vaade) -> {
                // The button is disabled for 500 ms so a double tap cannot start two camera
                // intents.
                buttonKaamera.setEnabled(false);
                buttonKaamera.postDelayed((Runnable) () -> {
                    buttonKaamera.setEnabled(true);
                }, 500);
                try {
                    // A photo needs an editable CRM unless it belongs to a workday survey; in that
                    // case the click does nothing.
                    if ((crm == null || !crm.kasVõibMuuta()) && !ToopaevaKusitlus.kasTööpäevaküsitlus()) {
                        return;
                    }

                    // Without camera permission the click ends here; Util.kaameraÕigus is given
                    // the activity so it can deal with the permission itself.
                    if (!Util.kaameraÕigus(getActivity())) {
                        return;
                    }

                    try {
                        koostaKüsitlusePildiFail();
                        Intent intent = Util.getKaameraIntent(getContext(), fotoFail);
                        startActivityForResult(intent, FOTO);
                    } catch (Exception ex) {
                        Viga.Näita(getContext(), ex);
                    }
                } catch (Exception e) {
                }
            });

            buttonEmail.setOnClickListener((View vaade) -> {
                saadaPildidEmailiga();
            });

            // Tapping a photo opens it large from the folder that matches the survey type;
            // changing the marked set only re-evaluates the email button.
            piltideNimekiri.setListener(new PiltideNimekiri.PiltideNimekiriListener() {
                @Override
                public void piltValitud(Pilt pilt) {
                    if (ToopaevaKusitlus.kasTööpäevaküsitlus()) {
                        näitaPiltiSuurelt(ToopaevaKusitlus.koostaKüsitlusePildiFail(getContext(), pilt.failinimi));
                    } else {
                        näitaPiltiSuurelt(pilt.getCrmPildiFail(crm));
                    }
                }

                @Override
                public void märgistusMuutus(ArrayList<Pilt> märgitudPildid) {
                    Util.transition((ViewGroup) v.findViewById(R.id.viewRoot));
                    kuvaEmailiNupp();
                }
            });

            kuvaFotod();
        } else {
            viewFotod.setVisibility(View.GONE);
        }
    }

    /**
     * Sets fotoFail to the target path before the camera intent starts, so onActivityResult knows
     * which file was written. Workday survey photos go to ToopaevaKusitlus's own folder; others go
     * to the CRM's picture folder, which is created if absent.
     */
    private void koostaKüsitlusePildiFail() {
        if (ToopaevaKusitlus.kasTööpäevaküsitlus()) {
            fotoFail = ToopaevaKusitlus.koostaKüsitlusePildiFail(getContext(), getGallupiPildiFailiNimi());
        } else {
            // Salvestame crm-i katalooki
            File crmPildikataloog = new File(crm.getCrmPildikataloog());
            crmPildikataloog.mkdirs();
            String failinimi = getGallupiPildiFailiNimi();
            fotoFail = new File(crmPildikataloog, failinimi);
        }
    }

    /**
     * Operator precedence makes this (not Telema AND a CRM exists AND one of the listed Seaded
     * flags) OR a workday survey, so a workday survey always allows photos. The single & and |
     * evaluate every operand.
     */
    private boolean kasPildistamine() {
        return !Seaded.kasTelema & crm != null & (Seaded.kasEstover() || Seaded.kasEestiPagar() || Seaded.kasMobec() || Seaded.kasKmaTest()) | ToopaevaKusitlus.kasTööpäevaküsitlus();
    }

    /**
     * Collects the files of the marked photos and hands them to an email activity titled with the
     * client name; if starting the activity fails, the message is only logged.
     */
    private void saadaPildidEmailiga() {
        ArrayList<Pilt> märgitudPildid = piltideNimekiri.getMärgitudPildid();
        ArrayList<File> failid = new ArrayList<>();
        for (Pilt pilt : märgitudPildid) {
            // Workday survey pictures live in that survey's own folder, others in the crm folder.
            failid.add(ToopaevaKusitlus.kasTööpäevaküsitlus() ? ToopaevaKusitlus.koostaKüsitlusePildiFail(getContext(), pilt.failinimi) : pilt.getCrmPildiFail(crm));
        }
        try {
            startActivity(Util.getPildiEmailActivity(failid, klient.nimi, getContext()));
        } catch (Exception e) {
            Util.log(e.getMessage());
        }
    }

    /**
     * Only the FOTO request is handled. A confirmed shot is processed first, and the photo list is
     * then reloaded for any FOTO result, including a cancelled one.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FOTO && resultCode == Activity.RESULT_OK) {
            uusKüsitluseFoto();
        }
        if (requestCode == FOTO) {
            kuvaFotod();
        }
    }

    /**
     * Shrinks the new photo when a size is configured (fotoSuurus greater than 0), stores it with
     * ToopaevaKusitlus or in the database depending on the survey type, and opens it large when
     * the user's pildiAken setting asks for that.
     */
    private void uusKüsitluseFoto() {
        if (Seaded.kasutaja.fotoSuurus > 0) {
            Util.muudaPildiSuurust(fotoFail.getPath(), Seaded.kasutaja.fotoSuurus);
        }
        if (ToopaevaKusitlus.kasTööpäevaküsitlus()) {
            ToopaevaKusitlus.uusPilt(fotoFail);
        } else {
            salvestaPiltAndmebaasi(fotoFail);
        }
        if (Seaded.kasutaja.pildiAken) {
            näitaPiltiSuurelt(fotoFail);
        }
    }

    /**
     * Fills the user chooser from kliendiAgendid and selects the document's user when one is
     * recorded. Editing is allowed only for a new or editable document. The selection listener is
     * attached through post, after the initial setSelection, so drawing the chooser does not save
     * anything by itself.
     */
    public void kuvaKliendiAgendid() {
        ArrayAdapter<Kasutaja> adapter = new ArrayAdapter<Kasutaja>(getContext(), android.R.layout.simple_spinner_item, kliendiAgendid);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        listKasutaja.setAdapter(adapter);
        listKasutaja.setEnabled(dok == null || dok.kasVõibMuuta());
        if (dok != null) {
            for (Kasutaja a : kliendiAgendid) {
                // compareTo equal to 0 means an exact text match; the first matching entry is
                // selected and the loop stops.
                if (a.kasutajanimi.compareTo(dok.kasutaja) == 0) {
                    listKasutaja.setSelection(adapter.getPosition(a), false);
                    break;
                }
            }
        }
        Util.vaikimisiValik(listKasutaja);
        listKasutaja.post(() -> {
            listKasutaja.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // selekteerimisel salvestame Dokumendi, kui pole veel salvestatud
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View vaade, int i, long l) {
                    salvestaKasutaja();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        });
    }

    /**
     * The search popup needs the adapter set by kuvaKliendiAgendid, so it does nothing until the
     * user list has arrived.
     */
    private void kuvaKasutajaOtsing() {
        if (listKasutaja.getAdapter() == null) return;
        OtsingListView otsing = new OtsingListView(getContext());
        otsing.koostaSpinnerile((Spinner) listKasutaja);
        otsing.kuvaPopup((Spinner) listKasutaja);
    }

    /**
     * A first selection creates the document, and salvestaUusDokument reads the chosen user
     * itself. Later selections only rewrite dok.kasutaja, and only while the document is editable.
     */
    private void salvestaKasutaja() {
        try {
            if (dok == null) {
                // 1. Salvestame dokumendi
                salvestaUusDokument();
            } else {
                // 2. Uuendame dokumendi kasutajat
                if (dok.kasVõibMuuta() && listKasutaja.getSelectedItem() != null) {
                    dok.kasutaja = ((Kasutaja) listKasutaja.getSelectedItem()).kasutajanimi;
                    db.salvestaDokument(dok);
                }
            }
        } catch (Exception e) {
            Viga.Näita(getContext(), e);
        }
    }

    /**
     * Reloads answers for the current document; with no document the cache is reset to an empty
     * list.
     */
    private void getVastused() {
        if (dok != null) {
            vastused = db.getGallupiVastused(dok.ID);
        } else {
            vastused = new ArrayList<GallupiVastus>();
        }
    }

    /**
     * Rebuilds every question view from the current answers; it is called again after a category's
     * "no answer" toggle and after server prefill. Under Seaded.kasMobec() the questions are
     * grouped into category containers, and the grade total is recomputed at the end. Each
     * question's answer type selects the builder; a type that matches none gets only its label.
     */
    private void kuvaKüsitlus() {
        getVastused();
        GallupiKusimus eelmineKüsimus = null;
        // Clearing first keeps repeated calls from stacking duplicate views.
        viewKüsimused.removeAllViews();
        ViewGroup vaade = viewKüsimused;
        textNimetus.setText(küsitlus.nimetus);
        for (GallupiKusimus küsimus : küsitlus.küsimused) {
            GallupiVastus vastus = getVastus(küsimus.küsimuseID);
            if (Seaded.kasMobec()) {
                vaade = kuvaKategooria(küsimus, eelmineKüsimus, vaade);
            }
            // Product, grade and tridens_kaup questions draw their own question text inside their
            // row, so the plain label is skipped for them.
            if (!küsimus.vastuseLiik.equals("tridens_kaup")  && !küsimus.vastuseLiik.startsWith("hinne")  && !küsimus.vastuseLiik.startsWith("kaup")) {
                vaade.addView(koostaKüsimus(küsimus));
            }
            if (küsimus.vastuseLiik.equals("text") || küsimus.vastuseLiik.equals("tridens_kassadearv") || küsimus.vastuseLiik.equals("tridens_töötavadkassad")) {
                koostaTextKüsimus(küsimus, vastus, vaade);
            }
            if (küsimus.vastuseLiik.equals("radio") || küsimus.vastuseLiik.equals("list")) {
                koostaListKüsimus(küsimus, vastus, vaade);
            }
            if (küsimus.vastuseLiik.equals("check")) {
                kuvaCheckKüsimus(küsimus, vastus, vaade);
            }
            if (küsimus.vastuseLiik.equals("integer")) {
                koostaIntegerKüsimus(küsimus, vastus, vaade);
            }
            // This requires at least nine characters starting with "decimal", so the place count
            // that the decimal code derives from the length is at least 1.
            if (küsimus.vastuseLiik.length() >= 9 && küsimus.vastuseLiik.substring(0, 7).equals("decimal")) {
                koostaDecimalKüsimus(küsimus, vastus, vaade);
            }
            if (küsimus.vastuseLiik.equals("tridens_kaup")) {
                koostaTridensiEriKaupKüsimus(küsimus, vastus, vaade);
            }
            if (küsimus.vastuseLiik.startsWith("hinne")) {
                koostaHinneKüsimus(küsimus, vastus, vaade);
            }
            if (küsimus.vastuseLiik.equals("kaup")) {
                koostaKaubaKüsimus(küsimus, vastus, vaade);
            }
            if (küsimus.vastuseLiik.equals("mitmik_arv")) {
                koostaMitmikDecimalKüsimus(küsimus, vastus, vaade);
            }
            eelmineKüsimus = küsimus;
        }
        // The total has to be computed after every grade answer has been read by getVastused
        // inside it.
        if (Seaded.kasMobec()) {
            kuvaMobecKoondHinne();
        }
    }

    /**
     * Returns the container the next question should be added to. When kategooria1 changes, a
     * header and a new vertical container are added to the root list and returned; otherwise the
     * container passed in is returned. A kategooria2 sub-header is added when either category
     * level changes, e.g. questions in (A,x), (A,x), (A,y) give one A header and sub-headers x and
     * y.
     */
    private ViewGroup kuvaKategooria(GallupiKusimus küsimus, GallupiKusimus eelmineKüsimus, ViewGroup viewKüsimused) {
        // The first question always starts a category, because there is no previous question to
        // compare with.
        if (eelmineKüsimus == null || !(küsimus.kategooria1.equals(eelmineKüsimus.kategooria1))) {
            LinearLayout viewKategooria = new LinearLayout(getContext());
            viewKategooria.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            viewKategooria.setOrientation(LinearLayout.VERTICAL);
            View viewPealkiri = inflater.inflate(R.layout.item_gallup_kategooria, null);
            viewPealkiri.setBackgroundColor(Seaded.kasutaja.heleTaust ? 0x660099CC : 0x6666CCFF);
            boolean valikulineKategooria = küsitlus.kasValikulinePeakategooria(küsimus.kategooria1);
            // The optional category's "no answer" box starts checked when all of its answers are
            // empty, as judged by küsitlus.kasPeakatergooriaVastusedTühjad.
            boolean eiVastaKategooriat = küsitlus.kasPeakatergooriaVastusedTühjad(vastused, küsimus.kategooria1);
            CheckBox checkValikuline = (CheckBox) viewPealkiri.findViewById(R.id.checkValikuline);
            checkValikuline.setVisibility(valikulineKategooria ? View.VISIBLE : View.INVISIBLE);
            checkValikuline.setChecked(eiVastaKategooriat);
            checkValikuline.setEnabled(dok == null || dok.kasVõibMuuta());
            // Checking the box saves an empty answer for every question in the category;
            // unchecking deletes those answers. The form is then rebuilt so visibility and header
            // text follow the new state.
            checkValikuline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (GallupiKusimus q : küsitlus.getPeakategooriaKüsimused(küsimus.kategooria1)) {
                        if (checkValikuline.isChecked()) {
                            salvestaVastus(q, "");
                        } else {
                            kustutaVastus(q);
                        }
                    }
                    kuvaKüsitlus();
                }
            });
            // A category stays hidden when the user has collapsed it or when it is optional and
            // marked as not answered.
            if (valikulineKategooria && eiVastaKategooriat
                    || suletudKategooriad.contains(küsimus.kategooria1)) {
                viewKategooria.setVisibility(View.GONE);
            }
            TextView textKategooria = viewPealkiri.findViewById(R.id.textKategooria);
            // The "-" or "+" prefix doubles as the state: the click handler below reads it back to
            // decide whether to collapse or expand.
            if (viewKategooria.getVisibility() == View.VISIBLE) {
                Util.jooniAlla(textKategooria, "- " + küsimus.kategooria1, 2);
            } else if (valikulineKategooria && eiVastaKategooriat) {
                textKategooria.setText(küsimus.kategooria1);
            } else {
                Util.jooniAlla(textKategooria, "+ " + küsimus.kategooria1, 2);
            }
            textKategooria.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Valikulised kategooriad mis kasutaja valis et 'ei vasta' ei saa sisse/välja lülitada.
                    if (valikulineKategooria && eiVastaKategooriat) return;
                    if (textKategooria.getText().toString().startsWith("-")) {
                        Util.jooniAlla(textKategooria, "+ " + küsimus.kategooria1, 2);
                        viewKategooria.setVisibility(View.GONE);
                        if (!suletudKategooriad.contains(küsimus.kategooria1)) {
                            suletudKategooriad.add(küsimus.kategooria1);
                        }
                    } else {
                        Util.jooniAlla(textKategooria, "- " + küsimus.kategooria1, 2);
                        viewKategooria.setVisibility(View.VISIBLE);
                        suletudKategooriad.remove(küsimus.kategooria1);
                    }
                }
            });
            // Kategooria pealkiri ja sisu lähevad küsimuste juurvaatesse
            this.viewKüsimused.addView(viewPealkiri);
            // The container is added right after its header, and later questions of the same
            // category are placed inside it, so collapsing the container hides them all.
            this.viewKüsimused.addView(viewKategooria);
            viewKüsimused = viewKategooria;
        }
        // Runs for every question, including the first of a new category, so each category starts
        // with its own sub-header.
        if (eelmineKüsimus == null || !(küsimus.kategooria1.equals(eelmineKüsimus.kategooria1)) || !(küsimus.kategooria2.equals(eelmineKüsimus.kategooria2))) {
            TextView viewKategooria2 = new TextView(getContext());
            viewKategooria2.setText(küsimus.kategooria2);
            viewKategooria2.setTextAppearance(getContext(), getTekstiSuurus());
            viewKategooria2.setBackgroundColor(TellikmaTheme.getColorTegeletud(getContext()));
            setPadding(viewKategooria2, 4);
            viewKüsimused.addView(viewKategooria2);
        }
        return viewKüsimused;
    }

    /**
     * Builds the question label at full width; mandatory questions get the underline background
     * unless Seaded.kasTelema is set.
     */
    private TextView koostaKüsimus(GallupiKusimus küsimus) {
        TextView vastusView = new TextView(getContext());
        vastusView.setText(küsimus.tekst);
        vastusView.setTextAppearance(getContext(), getTekstiSuurus());
        vastusView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (!küsimus.valikuline && !Seaded.kasTelema) {
            vastusView.setBackgroundResource(R.drawable.ic_allajoonitud);
        }
        setMargin(vastusView, 0, 32, 0, 4);
        setPadding(vastusView, 8);
        return vastusView;
    }

    /**
     * Converts dp values to pixels with the display density, e.g. 32 dp at density 2.0 gives 64
     * px. Existing layout params are cast to LinearLayout.LayoutParams, so the view must not yet
     * have another parent's params.
     */
    private void setMargin(View vaade, int vasak, int ülal, int parem, int all) {
        int vasakPx = (int) (vasak * getResources().getDisplayMetrics().density);
        int ülalPx = (int) (ülal * getResources().getDisplayMetrics().density);
        int paremPx = (int) (parem * getResources().getDisplayMetrics().density);
        int allPx = (int) (all * getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) vaade.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        layoutParams.setMargins(vasakPx, ülalPx, paremPx, allPx);
        vaade.setLayoutParams(layoutParams);
    }

    /**
     * Same dp-to-pixel conversion as setMargin, applied equally to all four sides.
     */
    private void setPadding(View vaade, double padding) {
        int paddingPx = (int) (padding * getResources().getDisplayMetrics().density);
        vaade.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
    }

    /**
     * Free-text answer field; the two tridens count types reuse it with numeric input. The stored
     * answers for these counts are copied into küsitlus.kassadeArv and küsitlus.töötavadKassad
     * while building, so the cross-checks work before the user edits anything.
     */
    private void koostaTextKüsimus(final GallupiKusimus küsimus, GallupiVastus vastus, final ViewGroup viewGroup) {
        final AppCompatEditText textView = new AppCompatEditText(getContext());
        textView.setTag(küsimus);
        if (dok != null && !dok.kasVõibMuuta()) {
            textView.setEnabled(false);
        }
        if (küsimus.vastuseLiik.equals("tridens_kassadearv") || küsimus.vastuseLiik.equals("tridens_töötavadkassad")) {
            textView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            if (vastus != null && küsimus.vastuseLiik.equals("tridens_kassadearv")) {
                küsitlus.kassadeArv = vastus.vastusedToString();
            }
            if (vastus != null && küsimus.vastuseLiik.equals("tridens_töötavadkassad")) {
                küsitlus.töötavadKassad = vastus.vastusedToString();
            }
        }
        if (vastus != null) {
            textView.setText(vastus.vastusedToString());
        }
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The field is found through the focused child of the group, so only edits the
                // user makes in a focused field are saved; text set while building is not.
                View v = viewGroup.getFocusedChild();
                if (v != null && v instanceof EditText) {
                    EditText muudetudText = (EditText)v;
                    GallupiKusimus q = (GallupiKusimus)muudetudText.getTag();
                    String vastus = s.toString();
                    // Answers are cut to 256 characters before saving, e.g. 300 typed characters
                    // keep the first 256.
                    if (vastus.length() > 256) {
                        vastus = vastus.substring(0, 256);
                    }
                    salvestaVastus(q, vastus);

                    if (q.vastuseLiik.equals("tridens_kassadearv")) {
                        küsitlus.kassadeArv = muudetudText.getText().toString().trim();
                    }
                    if (q.vastuseLiik.equals("tridens_töötavadkassad")) {
                        // The number of working registers may not exceed the register count: if it
                        // is higher the field turns red and a toast shows the limit. If either
                        // value fails to parse, including an empty register count, the field is
                        // cleared.
                        try {
                            int kaArv = Integer.parseInt(küsitlus.kassadeArv);
                            int tkArv = Integer.parseInt(muudetudText.getText().toString().trim());
                            if (tkArv > kaArv) {
                                muudetudText.setTextColor(Color.RED);
                                Toast.makeText(getContext(), "Max = " + kaArv, Toast.LENGTH_SHORT).show();
                            } else {
                                muudetudText.setTextColor(TellikmaTheme.getAttrColor(getContext(), android.R.attr.textColorPrimary));
                            }
                        } catch (Exception e) {
                            muudetudText.getEditableText().clear();
                        }
                        küsitlus.töötavadKassad = muudetudText.getText().toString().trim();
                    }
                }
            }
        });
        viewGroup.addView(textView);
    }

    /**
     * Draws one checkbox per variant and ticks those found in the stored answer. Each tick or
     * untick reloads the stored answer and saves the full list again.
     */
    private void kuvaCheckKüsimus(GallupiKusimus küsimus, GallupiVastus vastus, ViewGroup viewKüsimused) {
        for (String variant : küsimus.vastused) {
            final AppCompatCheckBox vaade = new AppCompatCheckBox(getContext());
            vaade.setTextAppearance(getContext(), getTekstiSuurus());
            setMargin(vaade, 4, 4, 0, 4);
            vaade.setTag(küsimus);
            vaade.setText(variant);
            if (dok != null && !dok.kasVõibMuuta()) {
                vaade.setEnabled(false);
            }
            if (vastus != null) {
                for (String vastusVariant : vastus.vastused) {
                    if (vastusVariant.equals(variant)) {
                        vaade.setChecked(true);
                    }
                }
            }

            vaade.setOnClickListener((View klikk) -> {
                CheckBox vaade2 = (CheckBox) klikk;
                String variant2 = vaade2.getText().toString();
                GallupiKusimus q = (GallupiKusimus) vaade2.getTag();
                GallupiVastus v = null;
                if (dok != null) {
                    v = db.getKüsimuseVastus(dok.ID, q.küsimuseID);
                }
                String vastus2 = variant2;
                // A tick appends the variant to the stored list; with no stored answer the saved
                // value is just this variant.
                if (vaade2.isChecked()) {
                    if (v != null) {
                        v.vastused.add(variant2);
                        vastus2 = v.vastusedToString();
                    }
                } else {
                    // An untick removes only the first equal entry. With no stored answer an empty
                    // value is saved.
                    if (v != null) {
                        for (String vana : v.vastused) {
                            if (vana.equals(variant2)) {
                                v.vastused.remove(vana);
                                break;
                            }
                        }
                        vastus2 = v.vastusedToString();
                    } else {
                        vastus2 = "";
                    }
                }
                salvestaVastus(q, vastus2);
            });
            viewKüsimused.addView(vaade);
        }
    }

    /**
     * A whole-number field 100 dp wide, wrapped in a LinearLayout. Under Seaded.kasTelema an
     * editable field is registered with the custom keyboard manager. Values outside the question's
     * min or max show a toast with the limit, and text that fails to parse is cleared.
     */
    private void koostaIntegerKüsimus(final GallupiKusimus küsimus, GallupiVastus vastus, final ViewGroup viewGroup) {
        AppCompatEditText view = new AppCompatEditText(getContext());
        view.setLayoutParams(new LinearLayout.LayoutParams((int) (100 * getResources().getDisplayMetrics().density), LinearLayout.LayoutParams.WRAP_CONTENT));
        view.setInputType(InputType.TYPE_CLASS_NUMBER);
        view.setTag(küsimus);
        if (dok != null && !dok.kasVõibMuuta()) {
            view.setEnabled(false);
        }
        if (vastus != null) {
            view.setText(vastus.vastusedToString());
        }
        view.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The field sits inside a wrapper layout, so the focused child of the group is the
                // wrapper and one more level is needed to reach the EditText.
                View v = viewGroup.getFocusedChild();
                if (v instanceof ViewGroup) {
                    v = ((ViewGroup) v).getFocusedChild();
                }
                if (v != null && v instanceof EditText) {
                    EditText muudetudText = (EditText) v;
                    GallupiKusimus q = (GallupiKusimus) muudetudText.getTag();
                    String vastus = s.toString().trim();
                    if (vastus.length() > 256) {
                        vastus = vastus.substring(0, 256);
                    }
                    try {
                        int vastuseArv = Integer.parseInt(vastus);
                        if (q.min != null && vastuseArv < q.min) {
                            muudetudText.setTextColor(Color.RED);
                            Toast.makeText(getContext(), "Min = " + q.min, Toast.LENGTH_SHORT).show();
                        } else {
                            muudetudText.setTextColor(TellikmaTheme.getAttrColor(getContext(), android.R.attr.textColorPrimary));
                        }
                        if (q.max != null && vastuseArv > q.max) {
                            Toast.makeText(getContext(), "Max = " + q.max, Toast.LENGTH_SHORT).show();
                            muudetudText.setTextColor(Color.RED);
                        } else {
                            muudetudText.setTextColor(TellikmaTheme.getAttrColor(getContext(), android.R.attr.textColorPrimary));
                        }
                    } catch (Exception e) {
                        muudetudText.getEditableText().clear();
                    }
                    salvestaVastus(q, vastus);
                }
            }
        });
        if (Seaded.kasTelema && view.isEnabled()) {
            LinearLayout lin = new LinearLayout(getContext());
            lin.setOrientation(LinearLayout.VERTICAL);
            lin.addView(view);
            this.keyboardManager.lisaLahter(view, lin);
            viewGroup.addView(lin);
        } else {
            LinearLayout lin = new LinearLayout(getContext());
            lin.setOrientation(LinearLayout.HORIZONTAL);
            lin.setBaselineAligned(false);
            lin.addView(view);
            viewGroup.addView(lin);
        }
    }

    /**
     * Starts task creation for a grade question, naming the task from kategooria1, kategooria2 and
     * the question text joined by single spaces, with empty parts skipped: "A", "" and "Q" give "A
     * Q". The user of the document, if any, is preset. The result comes back through
     * onFragmentResult.
     */
    private void lisaTask(GallupiKusimus q) {
        String nimetus = q.kategooria1;
        if (q.kategooria2.length() > 0) {
            nimetus += (nimetus.length() > 0 ? " " : "") + q.kategooria2;
        }

        nimetus += (nimetus.length() > 0 ? " " : "") + q.tekst;
        Task task = new Task();
        task.kliendikood = klient.kood;
        task.nimetus = nimetus;
        if (dok != null) {
            task.kasutaja = dok.kasutaja;
        }
        getScreenNavigator().navigateTask(task, crm);
    }

    /**
     * Decimal answer field. While typing, the saved value is the parsed number formatted to the
     * question's place count, but the field text is only rewritten by decimalEditEnd on Done or on
     * losing focus. A lone "," or "." is saved as typed so the user can keep entering.
     */
    private void koostaDecimalKüsimus(final GallupiKusimus küsimus, GallupiVastus vastus, final ViewGroup viewGroup) {
        AppCompatEditText view = new AppCompatEditText(getContext());
        view.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        view.setTag(küsimus);
        if (dok != null && !dok.kasVõibMuuta()) {
            view.setEnabled(false);
        }
        if (vastus != null) {
            view.setText(vastus.vastusedToString());
        }

        view.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                View v = viewGroup.getFocusedChild();
                if (v instanceof ViewGroup) {
                    v = ((ViewGroup) v).getFocusedChild();
                }
                if (v != null && v instanceof EditText) {
                    EditText muudetudText = (EditText) v;
                    GallupiKusimus q = (GallupiKusimus) muudetudText.getTag();
                    String vastus = s.toString();
                    // The place count is the answer type's length minus 8, e.g. a 10-character
                    // type gives 2 decimal places.
                    int komakohti = q.vastuseLiik.length() - 8;
                    if (vastus.length() > 0 && !vastus.equals(",") && !vastus.equals(".")) {
                        try {
                            vastus = Seaded.getDecimalFormat(komakohti).format(Double.parseDouble(vastus.replace(',', '.')));
                        } catch (Exception e) {
                            Viga.Näita(getContext(), e);
                        }
                    }
                    salvestaVastus(q, vastus);
                }
            }
        });
        // Done normalises the text and consumes the action; other editor actions go on to the
        // default handling.
        view.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    decimalEditEnd((EditText) textView);
                    return true;
                }
                return false;
            }
        });
        if (Seaded.kasTelema && view.isEnabled()) {
            LinearLayout lin = new LinearLayout(getContext());
            lin.setOrientation(LinearLayout.VERTICAL);
            lin.addView(view);
            this.keyboardManager.lisaLahter(view, lin);
            viewGroup.addView(lin);
        } else {
            viewGroup.addView(view);
        }
        // Losing focus normalises the text; the focus change is also forwarded to the custom
        // keyboard when one exists.
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                if (!focused) {
                    decimalEditEnd((EditText) view);
                }
                if (keyboardManager != null) {
                    keyboardManager.focusChange(view, focused);
                }
            }
        });
    }

    /**
     * Drop-down answer with a "vali" placeholder at index 0 in front of the question's variants.
     * Choosing a real variant saves it, and going back to the placeholder deletes the answer. The
     * listener is attached through post so the selection set while building is not saved again.
     */
    private void koostaListKüsimus(GallupiKusimus küsimus, GallupiVastus vastus, final ViewGroup viewKüsimused) {
        final AppCompatSpinner vaade = (AppCompatSpinner)inflater.inflate(R.layout.spinner, null);
        setMargin(vaade, 0, 8, 0, 0);
        vaade.setTag(küsimus);
        if (dok != null && !dok.kasVõibMuuta()) {
            vaade.setEnabled(false);
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, küsimus.vastused);
        adapter.insert("   - " + getString(R.string.vali) + " -   ", 0);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vaade.setAdapter(adapter);
        int idx = -1;
        // The stored text is looked up among the variants; a stored value that is no longer a
        // variant gives position -1.
        if (vastus != null) {
            idx = adapter.getPosition(vastus.vastusedToString());
            vaade.setSelection(idx, false);
        }
        Util.vaikimisiValik(vaade);

        RelativeLayout relLayout = new RelativeLayout(getContext());
        relLayout.addView(vaade);
        viewKüsimused.addView(relLayout);

        vaade.post(() -> {
            vaade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    GallupiKusimus q = (GallupiKusimus) adapterView.getTag();
                    if (i > 0) {
                        salvestaVastus(q, (String)adapterView.getSelectedItem());
                    } else {
                        kustutaVastus(q);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        });
    }

    /**
     * Draws one numeric cell per variant next to the question label and keeps the cells in
     * küsimus.textlistLahtrid. Any edit joins all cells with "|" and saves them as one answer. The
     * first cell is a price checked against min and max; the second is cleared when the price is
     * not positive and turns red above küsitlus.töötavadKassad.
     */
    private void koostaTridensiEriKaupKüsimus(final GallupiKusimus küsimus, GallupiVastus vastus, final ViewGroup viewGroup) {
        RelativeLayout relativeLayout = new RelativeLayout(getContext());
        TextView view2 = koostaKüsimus(küsimus);
        relativeLayout.addView(view2);
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) view2.getLayoutParams();
        params2.addRule(RelativeLayout.CENTER_VERTICAL);

        LinearLayout view = new LinearLayout(getContext());
        view.setOrientation(LinearLayout.HORIZONTAL);
        relativeLayout.addView(view);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        view.setLayoutParams(params);
        // The list is replaced on each rebuild, so the watchers always read the cells that are
        // currently shown.
        küsimus.textlistLahtrid = new ArrayList<EditText>();
        for (int væärtusteIndeks = 0; væärtusteIndeks < küsimus.vastused.size(); væärtusteIndeks++) {
            String variant1 = küsimus.vastused.get(væärtusteIndeks);
            LinearLayout variant = new LinearLayout(getContext());
            variant.setOrientation(LinearLayout.VERTICAL);

            TextView vaade2 = new TextView(getContext());
            vaade2.setTextAppearance(getContext(), getTekstiSuurus());
            vaade2.setText(variant1);
            if (vaade2.getText().length() > 0) // tühja pealkirja ei lisa
                variant.addView(vaade2);
            AppCompatEditText vaade3 = new AppCompatEditText(getContext());
            vaade3.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            vaade3.setWidth(150);
            vaade3.setSelectAllOnFocus(true); // et elementi saaks kohe üle kirjutada ilma backspace-ka, keyboardiga
            küsimus.textlistLahtrid.add(vaade3);
            vaade3.setTag(küsimus);
            variant.addView(vaade3);
            if (dok != null && !dok.kasVõibMuuta()) {
                vaade3.setEnabled(false);
            }
            // Stored parts fill the cells by position; extra cells stay empty when the stored
            // answer has fewer parts.
            if (vastus != null && vastus.vastused.size() > væärtusteIndeks) {
                vaade3.setText(vastus.vastused.get(væärtusteIndeks));
            }
            vaade3.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Walks down through nested focused groups until it reaches the edited
                    // EditText, because each cell sits inside two wrapper layouts.
                    View v = viewGroup.getFocusedChild();
                    while (v != null && !(v instanceof EditText)) {
                        v = ((ViewGroup) v).getFocusedChild();
                    }
                    if (v != null && v instanceof EditText) {
                        EditText muudetudText = (EditText)v;
                        GallupiKusimus q = (GallupiKusimus)muudetudText.getTag();
                        double hind = 0;
                        String vastus = "";
                        // Every cell is appended raw, e.g. cells "2,5" and "3" give "2,5|3". Range
                        // checks only recolor the cell being edited, while the clearing rules
                        // apply to any cell.
                        for (int lahter = 0; lahter < q.textlistLahtrid.size(); lahter++) {
                            EditText lahter2 = q.textlistLahtrid.get(lahter);
                            if (lahter == 0) {
                                try {
                                    hind = Double.parseDouble(lahter2.getText().toString().trim().replace(',', '.'));
                                    if (lahter2 == muudetudText) {
                                        if (q.min != null && hind < q.min) {
                                            lahter2.setTextColor(Color.RED);
                                            Toast.makeText(getContext(), "Min = " + q.min, Toast.LENGTH_SHORT).show();
                                        } else {
                                            lahter2.setTextColor(TellikmaTheme.getAttrColor(getContext(), android.R.attr.textColorPrimary));
                                        }
                                        if (q.max != null && hind > q.max) {
                                            Toast.makeText(getContext(), "Max = " + q.max, Toast.LENGTH_SHORT).show();
                                            lahter2.setTextColor(Color.RED);
                                        } else {
                                            lahter2.setTextColor(TellikmaTheme.getAttrColor(getContext(), android.R.attr.textColorPrimary));
                                        }
                                    }
                                } catch (Exception e) {
                                    lahter2.getEditableText().clear();
                                }
                            }
                            if (lahter == 1) { // teine lahter on kassade arv
                                try {
                                    int kassadeArv = Integer.parseInt(lahter2.getText().toString().trim());
                                    int max = Integer.parseInt(küsitlus.töötavadKassad);
                                    // Without a positive price the second cell is emptied, so a
                                    // count cannot be kept for a product with no price.
                                    if (hind <= 0) {
                                        lahter2.getEditableText().clear();
                                    } else if (kassadeArv > max && lahter2 == muudetudText) {
                                        lahter2.setTextColor(Color.RED);
                                        Toast.makeText(getContext(), "Max = " + max, Toast.LENGTH_SHORT).show();
                                    } else {
                                        lahter2.setTextColor(TellikmaTheme.getAttrColor(getContext(), android.R.attr.textColorPrimary));
                                    }
                                } catch (Exception e) {
                                    lahter2.getEditableText().clear();
                                }
                            }
                            if (lahter > 0) {
                                vastus += "|";
                            }
                            vastus += lahter2.getText();
                        }
                        salvestaVastus(q, vastus);
                    }
                }
            });
            view.addView(variant);
        }
        viewGroup.addView(relativeLayout);
    }

    /**
     * Same layout as the tridens product question, but every cell is a free decimal: the cells are
     * joined with "|", and a cell that does not parse as a number is saved as empty, e.g. "1,5",
     * "x" and "" give "1,5||".
     */
    private void koostaMitmikDecimalKüsimus(final GallupiKusimus küsimus, GallupiVastus vastus, final ViewGroup viewGroup) {
        RelativeLayout relativeLayout = new RelativeLayout(getContext());
        TextView view2 = koostaKüsimus(küsimus);
        relativeLayout.addView(view2);
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) view2.getLayoutParams();
        params2.addRule(RelativeLayout.CENTER_VERTICAL);

        LinearLayout view = new LinearLayout(getContext());
        view.setOrientation(LinearLayout.HORIZONTAL);
        relativeLayout.addView(view);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        view.setLayoutParams(params);
        küsimus.textlistLahtrid = new ArrayList<EditText>();
        for (int væärtusteIndeks = 0; væärtusteIndeks < küsimus.vastused.size(); væärtusteIndeks++) {
            String variant1 = küsimus.vastused.get(væärtusteIndeks);
            LinearLayout variant = new LinearLayout(getContext());
            variant.setOrientation(LinearLayout.VERTICAL);

            TextView vaade2 = new TextView(getContext());
            vaade2.setTextAppearance(getContext(), getTekstiSuurus());
            vaade2.setText(variant1);
            if (vaade2.getText().length() > 0) // tühja pealkirja ei lisa
                variant.addView(vaade2);
            AppCompatEditText vaade3 = new AppCompatEditText(getContext());
            vaade3.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            vaade3.setWidth(150);
            vaade3.setSelectAllOnFocus(true); // et elementi saaks kohe üle kirjutada ilma backspace-ka, keyboardiga
            küsimus.textlistLahtrid.add(vaade3);
            vaade3.setTag(küsimus);
            variant.addView(vaade3);
            if (dok != null && !dok.kasVõibMuuta()) {
                vaade3.setEnabled(false);
            }
            if (vastus != null && vastus.vastused.size() > væärtusteIndeks) {
                vaade3.setText(vastus.vastused.get(væärtusteIndeks));
            }
            vaade3.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    View v = viewGroup.getFocusedChild();
                    while (v != null && !(v instanceof EditText)) {
                        v = ((ViewGroup) v).getFocusedChild();
                    }
                    if (v != null && v instanceof EditText) {
                        EditText muudetudText = (EditText)v;
                        GallupiKusimus q = (GallupiKusimus)muudetudText.getTag();
                        String vastus = "";
                        for (int lahter = 0; lahter < q.textlistLahtrid.size(); lahter++) {
                            EditText lahter2 = q.textlistLahtrid.get(lahter);

                            if (lahter > 0) {
                                vastus += "|";
                            }
                            String hind = lahter2.getText().toString().trim();
                            try {
                                Double.parseDouble(hind.replace(',', '.'));
                            } catch (Exception e) {
                                hind = "";
                            }
                            vastus += hind;
                        }
                        salvestaVastus(q, vastus);
                    }
                }
            });
            view.addView(variant);
        }
        viewGroup.addView(relativeLayout);
    }

    /**
     * Three-step grade stored as "0", "1" or "2" for the three radio buttons, with an optional
     * comment and a task button. The type "hinne1" hides the middle step, which leaves a
     * two-choice grade. Each click saves the grade and recomputes the grade total.
     */
    private void koostaHinneKüsimus(final GallupiKusimus küsimus, GallupiVastus vastus, final ViewGroup viewKüsimused) {
        View hindeView = inflater.inflate(R.layout.item_kysimus_hinne, null);
        final TextView textKüsimus = hindeView.findViewById(R.id.textKüsimus);
        final RadioButton radioHinne0 = hindeView.findViewById(R.id.radioHinne0);
        final RadioButton radioHinne50 = hindeView.findViewById(R.id.radioHinne50);
        final RadioButton radioHinne100 = hindeView.findViewById(R.id.radioHinne100);
        final TextView kommentaar = hindeView.findViewById(R.id.textKommentaar);
        final Button buttonTask = hindeView.findViewById(R.id.buttonTask);
        radioHinne0.setEnabled(dok == null || dok.kasVõibMuuta());
        radioHinne50.setEnabled(dok == null || dok.kasVõibMuuta());
        radioHinne100.setEnabled(dok == null || dok.kasVõibMuuta());
        textKüsimus.setText(küsimus.tekst);
        if (küsimus.vastuseLiik.equals("hinne1")) {
            radioHinne50.setVisibility(View.INVISIBLE);
        }
        // A missing answer reads as an empty string, so no button starts checked.
        String hinne = vastus != null ? vastus.vastusedToString() : "";
        radioHinne0.setChecked(hinne.equals("0"));
        radioHinne50.setChecked(hinne.equals("1"));
        radioHinne100.setChecked(hinne.equals("2"));
        View.OnClickListener hinneKlikk = klikk -> {
            String uusHinne = "";
            if (((RadioButton) klikk).isChecked()) {
                if (klikk == radioHinne0) {
                    uusHinne = "0";
                } else if (klikk == radioHinne50) {
                    uusHinne = "1";
                } else if (klikk == radioHinne100) {
                    uusHinne = "2";
                } else {
                    uusHinne = "";
                }
            }
            salvestaVastus(küsimus, uusHinne);
            kuvaMobecKoondHinne();
        };
        // Click handlers are attached only for a new or editable document; a locked document shows
        // the grade but cannot change it.
        if (dok == null || dok.kasVõibMuuta()) {
            radioHinne0.setOnClickListener(hinneKlikk);
            radioHinne50.setOnClickListener(hinneKlikk);
            radioHinne100.setOnClickListener(hinneKlikk);
        }
        kommentaar.setText(vastus != null ? vastus.kommentaar : "");
        kommentaar.setTag(küsimus);
        // The task button only works when Seaded.kasMobec() and the user's taskiLoomine setting
        // are both set; it remembers this comment field so the returned task name lands here.
        if (Seaded.kasMobec() && Seaded.kasutaja.taskiLoomine) {
            buttonTask.setEnabled(dok == null || dok.kasVõibMuuta());
            buttonTask.setOnClickListener((View vaade) -> {
                aktiivneKommentaarView = kommentaar;
                lisaTask(küsimus);
            });
        } else {
            buttonTask.setVisibility(View.INVISIBLE);
        }
        viewKüsimused.addView(hindeView);
    }

    /**
     * Product answer row: tapping the product text opens product selection for the client, and the
     * delete button removes the answer. The row's tag holds the question, and onFragmentResult
     * uses it when a product comes back.
     */
    private void koostaKaubaKüsimus(final GallupiKusimus küsimus, GallupiVastus vastus, final ViewGroup viewKüsimused) {
        View kaubaView = inflater.inflate(R.layout.item_kysimus_kaup, null);
        TextView textKüsimus = kaubaView.findViewById(R.id.textKüsimus);
        TextView textKaup = kaubaView.findViewById(R.id.textKaup);
        ImageButton buttonKustuta = kaubaView.findViewById(R.id.buttonKustuta);
        if (dok != null && !dok.kasVõibMuuta()) {
            textKaup.setEnabled(false);
            buttonKustuta.setEnabled(false);
        }
        textKüsimus.setText(küsimus.tekst);
        kaubaView.setTag(küsimus);
        kuvaKaubaKüsimuseVastus(vastus, kaubaView);
        // The view is remembered so the product code returned by KaubadFragment is saved for this
        // question.
        textKaup.setOnClickListener((View vaade) -> {
            getScreenNavigator().navigateKaubaValik(klient.kood);
            aktiivneKaubaKüsimuseView = kaubaView;
        });
        // After deletion the stored answer is re-read, which is null, so the row falls back to the
        // "vali" placeholder.
        buttonKustuta.setOnClickListener((View vaade) -> {
            kustutaVastus(küsimus);
            kuvaKaubaKüsimuseVastus(db.getKüsimuseVastus(dok.ID, küsimus.küsimuseID), kaubaView);
        });
        viewKüsimused.addView(kaubaView);
    }

    /**
     * Shows the product's display name when its stored code is found, otherwise the raw code; with
     * no answer it shows the "vali" placeholder and hides the delete button.
     */
    private void kuvaKaubaKüsimuseVastus(GallupiVastus vastus, View kaubaView) {
        ImageButton kustuta = kaubaView.findViewById(R.id.buttonKustuta);
        TextView textKaup = kaubaView.findViewById(R.id.textKaup);
        String kaubanimi = getString(R.string.vali);
        if (vastus != null && vastus.vastusedToString().length() > 0) {
            Kaup k = db.getKaup(vastus.vastusedToString());
            kaubanimi = k != null ? k.getNimetusEkraanile() : vastus.vastusedToString();
            kustuta.setVisibility(View.VISIBLE);
        } else {
            kustuta.setVisibility(View.INVISIBLE);
        }
        Util.jooniAlla(textKaup, kaubanimi);
    }

    /**
     * Averages the answered grade questions that have a weight. A grade maps to grade × 50, and
     * anything below 100 is reduced by 100 × weight: grades "2" and "1" with weights 0.3 and 0.2
     * give 100 and 30, so the total is 65%. With no such answer the text is empty.
     */
    private void kuvaMobecKoondHinne() {
        getVastused();
        double summa = 0;
        int kokku = 0;
        for (GallupiVastus vastus : vastused) {
            GallupiKusimus küsimus = küsitlus.getKüsimus(vastus.küsimuseID);
            if (vastus.vastusedToString().length() != 0 && küsimus != null && küsimus.vastuseLiik.startsWith("hinne") && küsimus.kaal != null) {
                // Only hinne answers reach this point, so the stored text is "0", "1" or "2".
                double yks = Integer.parseInt(vastus.vastusedToString()) * 50;
                if (yks < 100) {
                    // alla maksimumi lahutame küsimuse kaalu
                    yks -= 100 * küsimus.kaal;
                }
                summa += yks;
                kokku++;
            }
        }
        // The integer cast truncates, e.g. 130 / 3 = 43.3 shows as "43%".
        textHinne.setText(kokku > 0 ? (int) (summa / kokku) + "%" : "");
    }

    /**
     * Linear search over the cached answers; returns null when the question has none, which the
     * builders treat as unanswered.
     */
    private GallupiVastus getVastus(long küsimuseID) {
        for (GallupiVastus vastus : vastused) {
            if (vastus.küsimuseID == küsimuseID) {
                return vastus;
            }
        }
        return null;
    }

    /**
     * Rewrites the field with the value formatted to the question's place count, e.g. "283,7336"
     * with 2 places is parsed as 283.7336 and formatted to two decimals. An empty field is left
     * alone.
     */
    protected void decimalEditEnd(EditText text) {
        String vastus = text.getText().toString(); // nt 283,7336
        if (vastus.length() == 0) {
            return;
        }

        GallupiKusimus q = (GallupiKusimus)text.getTag();
        int komakohti = q.vastuseLiik.length() - 8;
        try {
            vastus = Seaded.getDecimalFormat(komakohti).format(Double.parseDouble(vastus.replace(',', '.')));
            // Text is set only when it actually changes, since setText fires the text watcher and
            // saves the value again.
            if (!vastus.equals(text.getText().toString())) text.setText(vastus);
        } catch (Exception e) {
            Viga.Näita(getContext(), e);
        }
    }

    /**
     * Creates and saves the answer document for this survey, CRM and client, with the user taken
     * from the chooser when one is selected. Invalidating the options menu makes the delete item
     * appear, since onCreateOptionsMenu shows it only once dok exists.
     */
    protected void salvestaUusDokument() {
        dok = new Dokument();
        dok.liik = 7;
        dok.crm = crm != null ? crm.ID : 0;
        dok.gallupID = küsitlus.gallupID;
        dok.kliendikood = klient.kood;
        dok.kliendinimi = klient.nimi;
        dok.kliendigln = klient.gln;
        if (listKasutaja.getSelectedItem() != null) {
            dok.kasutaja = ((Kasutaja)listKasutaja.getSelectedItem()).kasutajanimi;
        }
        db.salvestaDokument(dok);
        getActivity().invalidateOptionsMenu();
    }
    /**
     * The form's common save path: it stores the value, marks the document as changed (olek 1) and
     * refreshes the finish button.
     */
    protected void salvestaVastus(GallupiKusimus q, String vastus) {
        salvestaVastus(q, vastus, null);
        dokumentOotele();
        kuvaLõpetamiseNupp();
    }

    /**
     * Stores one question's answer, creating the document on the first call. The existing answer
     * for this document and question is updated, or a new one is built. A null value or comment
     * leaves that field unchanged. A locked document is never written.
     */
    protected void salvestaVastus(GallupiKusimus q, String vastus, String kommentaar) {
        if (q == null) return;
        try {
            if (dok == null) {
                // 1. Salvestame dokumendi
                salvestaUusDokument();
            }
            // Looking the answer up by document and question keeps to one stored answer per
            // question.
            GallupiVastus v = db.getKüsimuseVastus(dok.ID, q.küsimuseID);
            if (v == null) {
                v = new GallupiVastus();
                v.dokID = dok.ID;
                v.gallupID = dok.gallupID;
                v.küsimuseID = q.küsimuseID;
            }
            if (vastus != null) v.vastusedFromString(vastus);
            if (kommentaar != null) v.kommentaar = kommentaar;
            if (dok.kasVõibMuuta())
                db.salvestaKüsimuseVastus(v);
        } catch (Exception e) {
            Viga.Näita(getContext(), e);
        }
    }

    /**
     * Deletes the stored answer when both a document and an answer exist, then marks the document
     * changed and refreshes the finish button; otherwise it does nothing.
     */
    private void kustutaVastus(GallupiKusimus q) {
        if (dok != null && q != null) {
            GallupiVastus v = db.getKüsimuseVastus(dok.ID, q.küsimuseID);
            if (v != null) {
                db.kustutaKüsimuseVastus(v.ID);
                dokumentOotele();
                kuvaLõpetamiseNupp();
            }
        }
    }

    /**
     * Sets olek 1 after each change to an editable document; the write is skipped when it is
     * already 1, so repeated edits cost one save.
     */
    private void dokumentOotele() {
        if (dok != null && dok.kasVõibMuuta() && dok.olek != 1) {
            dok.olek = 1;
            db.salvestaDokument(dok);
        }
    }

    /**
     * The load-answers item needs a prefilled survey and a new or editable document; the delete
     * item needs an existing document.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.gallup_menu, menu);
        menu.findItem(R.id.menuVastusteLaadimine).setVisible(küsitlus != null && küsitlus.eeltäidetud && (dok == null || dok.kasVõibMuuta()));
        menu.findItem(R.id.menuKustutaGallup).setVisible(dok == null ? false : true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Delete asks for confirmation and leaves the screen only when the database delete succeeded;
     * load-answers fetches prefill data from the server.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuKustutaGallup) {
            küsiKinnitust(R.string.teade_kustutadaDokument, () -> {
                if (kustutaDokument(dok.ID)) {
                    tagasi();
                }
            });
            return true;
        } else if (item.getItemId() == R.id.menuVastusteLaadimine) {
            tridensiKüsitluseEeltäitmineServerist();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns false and shows the error when the database delete throws, so the caller stays on
     * the form.
     */
    protected boolean kustutaDokument(long dokID) {
        try {
            db.kustutaDokument(dokID);
            return true;
        } catch (Exception e) {
            Viga.Näita(getContext(), e);
            return false;
        }
    }


    /* Tridensi küsitluse eeltäitmine. */
    private void tridensiKüsitluseEeltäitmine() {
        // Prefill only runs for a survey marked eeltäidetud that has no document yet and has a
        // client. It copies answers from the first of the client's documents that used the same
        // survey.
        if (dok != null || !küsitlus.eeltäidetud || klient == null) return;
        for (Dokument d : db.getTellimused(klient.kood)) {
            if (d.gallupID > 0 && küsitlus.gallupID == d.gallupID) {
                tridensiSalvestaEeltäidetudVastused(db.getGallupiVastused(d.ID));
                break;
            }
        }
    }

    /**
     * Fetches prefill answers for the client and survey from the server, saves them into this
     * form's document and redraws the form. The document is created first so the answers have a
     * dokID to attach to.
     */
    private void tridensiKüsitluseEeltäitmineServerist() {
        if (!küsitlus.eeltäidetud || klient == null) return;
        if (dok == null) salvestaUusDokument();
        // A previous request's listener is detached so only the newest answer is applied.
        if (vastusedServer != null) {
            vastusedServer.setListener(null);
        }
        vastusedServer = getUusTelliKmaServer(true);
        vastusedServer.setListener(new TelliKmaServer.VeebiserverListener() {
            @Override
            public void onResult(Object result) {
                if (result instanceof ArrayList) {
                    ArrayList<GallupiVastus> yo = (ArrayList<GallupiVastus>) result;
                    tridensiSalvestaEeltäidetudVastused(yo);
                    kuvaKüsitlus();
                    Toast.makeText(getContext(), getString(R.string.valmis), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Exception e) {
                Viga.Näita(getContext(), e);
            }
        });
        näitaOotamiseAkent();
        vastusedServer.getKüsitluseVastused(klient.kood, küsitlus.gallupID);
    }

    /**
     * Copies only tridens_kassadearv and tridens_kaup answers into the current document; answers
     * for other questions, or for question IDs this survey lacks, are skipped. The objects passed
     * in are modified and saved.
     */
    private void tridensiSalvestaEeltäidetudVastused(ArrayList<GallupiVastus> vastused) {
        if (dok == null) salvestaUusDokument();
        for (GallupiVastus v : vastused) {
            for (GallupiKusimus q : küsitlus.küsimused) {
                if (q.küsimuseID == v.küsimuseID
                        && (q.vastuseLiik.equals("tridens_kassadearv")
                        || q.vastuseLiik.equals("tridens_kaup")))
                {
                    // Reusing the ID of this document's existing answer makes the save update that
                    // row; with no existing answer the ID is set to 0.
                    GallupiVastus uusV = db.getKüsimuseVastus(dok.ID, v.küsimuseID);
                    v.ID = uusV != null ? uusV.ID : 0;
                    v.dokID = dok.ID;
                    db.salvestaKüsimuseVastus(v);
                    break;
                }
            }
        }
    }

    /**
     * Reloads the photo list: a workday survey takes its pictures from ToopaevaKusitlus, otherwise
     * the CRM's pictures are filtered to those belonging to this survey. The panel opens when it
     * was left open or when there is at least one photo; any exception is shown, not thrown.
     */
    private void kuvaFotod() {
        try {
            ArrayList<Pilt> fotod = new ArrayList<>();
            if (ToopaevaKusitlus.kasTööpäevaküsitlus()) {
                fotod = ToopaevaKusitlus.getPildid(getContext());
            } else {
                for (Pilt foto : db.getPildid(crm.ID)) {
                    if (foto.kasKüsitlusePilt(küsitlus.gallupID)) {
                        fotod.add(foto);
                    }
                }
            }
            String pildipath = ToopaevaKusitlus.kasTööpäevaküsitlus() ? ToopaevaKusitlus.getPiltideDir(getContext()) : crm.getCrmPildikataloog();
            // The folder passed must match the source of the list; the last argument is true only
            // for CRM photos.
            piltideNimekiri.bindPildid(pildipath, fotod, !ToopaevaKusitlus.kasTööpäevaküsitlus());
            kuvaEmailiNupp();
            viewFotodPeidetav.setVisibility(fotodNäha || fotod.size() > 0 ? View.VISIBLE : View.GONE);
            buttonFotod.setImageResource(viewFotodPeidetav.getVisibility() == View.VISIBLE ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
        } catch (Exception e) {
            Viga.Näita(getContext(), e);
        }
    }

    /**
     * The email button shows only when at least one photo is marked, and never under
     * Seaded.kasTelema.
     */
    public void kuvaEmailiNupp() {
        if (Seaded.kasTelema) {
            buttonEmail.setVisibility(View.GONE);
        } else {
            buttonEmail.setVisibility(piltideNimekiri.getMärgitudPildid().size() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Opens a photo full screen by its file URL; a null or missing file is ignored. Editing is
     * allowed when the CRM is editable, or, without a CRM, when this is a workday survey.
     */
    protected void näitaPiltiSuurelt(File f) {
        if (f == null || !f.exists()) {
            return;
        }
        try {
            boolean muudetav = crm != null ? crm.kasVõibMuuta() : ToopaevaKusitlus.kasTööpäevaküsitlus();
            getScreenNavigator().navigatePilt(f.toURL().toString(), crm != null ? crm.ID : 0, null, muudetav);
        } catch (MalformedURLException e) {
            Util.log(e.getMessage());
        }
    }

    /**
     * Records a new CRM photo for the client with the current time and the CRM ID; only the
     * non-workday path calls it, and that path requires a CRM.
     */
    private void salvestaPiltAndmebaasi(File fotoFail) {
        Pilt pilt = new Pilt();
        pilt.failinimi = fotoFail.getName();
        pilt.kliendikood = klient.kood;
        pilt.avalik = false; // private by default
        pilt.aeg = System.currentTimeMillis();
        pilt.crmID = crm.ID;
        try {
            db.salvestaPilt(pilt);
        } catch (Exception e) {
            Viga.Näita(getContext(), e);
        }
    }

    /**
     * Builds the photo file name as <client code>_<CRM start as yyyyMMddHHmmss>_<current time as
     * yyyyMMddHHmmss>_<survey ID>_gallup.jpg. Without a CRM the prefix is the user name followed
     * by "_". The survey ID part lets survey photos be told apart from other CRM photos.
     */
    protected String getGallupiPildiFailiNimi() {
        String timestamp2 = crm != null ? "" + crm.kliendikood + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(crm.algus) + "_" : "";
        if (timestamp2.length() == 0) {
            timestamp2 = Seaded.kasutaja.kasutajanimi + "_";
        }
        String failinimi = timestamp2 + new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis());
        failinimi += "_" + küsitlus.gallupID + "_gallup.jpg"; // nii on gallup konkreetselt kui vaja eraldi leida
        // Util.eemaldaFailiNimesKeelatudMärgid strips characters that are not allowed in file
        // names, e.g. ones that may occur in a client code or user name.
        failinimi = Util.eemaldaFailiNimesKeelatudMärgid(failinimi);
        return failinimi;
    }

    /**
     * Resolves the tekst1 theme attribute to the text style used by every question label and
     * answer view.
     */
    private int getTekstiSuurus() {
        return TellikmaTheme.getStyleAttribute(getContext(), R.attr.tekst1);
    }
}
