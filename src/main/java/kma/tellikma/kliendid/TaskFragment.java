/*
 * Shows one task of a client and either creates it or marks an existing one done by sending it to
 * the server. newInstance packs the task's fields and an optional CRM id into the arguments;
 * onCreate rebuilds a fresh Task from them and loads the client and CRM from TellikmaDB, and
 * onCreateView fills the views and picks the new-task or existing-task layout by taskID. Three
 * TelliKmaServer fields carry the agent list, photo download and save requests; each is detached
 * before being replaced, and all three are detached in onStop. Photo files arrive through
 * EventBus, which is registered only between onStart and onStop.
 */
package kma.tellikma.kliendid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.Viga;
import kma.tellikma.common.BaseFragment;
import kma.tellikma.common.MessageEvent;
import kma.tellikma.controls.KuupaevaValik;
import kma.tellikma.controls.OtsingListView;
import kma.tellikma.controls.PiltideNimekiri;
import kma.tellikma.data.Crm;
import kma.tellikma.data.Kasutaja;
import kma.tellikma.data.Klient;
import kma.tellikma.data.Pilt;
import kma.tellikma.data.Task;
import kma.tellikma.data.TelliKmaServer;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.usecase.FailiHaldus;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TaskFragment extends BaseFragment {
    private static final String PARAM_CRM = "crm";
    private static final String PARAM_ID = "id";
    private static final String PARAM_KLIENT = "kliendikood";
    private static final String PARAM_NIMETUS = "nimetus";
    private static final String PARAM_KOMMENTAAR = "kommentaar";
    private static final String PARAM_PILT = "pilt";
    private static final String PARAM_KASUTAJA = "kasutaja";

    private Klient klient = null;
    private TellikmaDB db = null;
    private Task task = null;
    /**
     * Agents loaded from the server for this client, with a placeholder entry named by
     * R.string.kõik inserted at index 0; null until that load finishes.
     */
    private ArrayList<Kasutaja> kliendiAgendid = null;

    public ArrayList<Pilt> pildid = new ArrayList<>();
    /**
     * CRM projekt, mille all see task käib.
     */
    private Crm crm;

    /**
     * One server object per kind of request, so a new request of one kind can detach the previous
     * request of that kind without touching the others.
     */
    TelliKmaServer agendidServer, saatmineServer, pildidServer;

    Spinner listKasutaja;
    TextView textTaskiNimetus;
    EditText editTaskiKommentaar;
    EditText editTaskiNimetus;
    KuupaevaValik kuupäevaValik;
    Button buttonSalvesta;
    ImageButton buttonKasutajaOtsing;
    ImageButton buttonKaamera;
    View viewFoto;
    /**
     * Taski fotode nimekiri.
     */
    PiltideNimekiri piltideNimekiri;
    View viewKasutaja;

    /**
     * Bundle key of the saved task's name in the fragment result that is set under this class's
     * name.
     */
    public static final String RESULT_TASKI_NIMETUS = "taskinimetus";

    public TaskFragment() {
        super();
    }

    /**
     * Only the fields put here reach the fragment: tähtaeg and täidetud are not stored, so the
     * rebuilt Task keeps whatever new Task() gives them. Photos travel as the string from
     * getPildidString and are restored with setPildid.
     */
    public static Fragment newInstance(Task task, Crm crm) {
        TaskFragment fragment = new TaskFragment();
        Bundle args = new Bundle();
        args.putLong(PARAM_ID, task.taskID);
        args.putString(PARAM_KLIENT, task.kliendikood);
        args.putString(PARAM_NIMETUS, task.nimetus);
        args.putString(PARAM_KOMMENTAAR, task.kommentaar);
        args.putString(PARAM_PILT, task.getPildidString());
        args.putString(PARAM_KASUTAJA, task.kasutaja);
        // The CRM is stored only by its ID and looked up again in onCreate; with no CRM the key is
        // absent and crm stays null.
        if (crm != null)
            args.putLong(PARAM_CRM, crm.ID);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db = TellikmaDB.getInstance(getContext());
        // A Task is created even when there are no arguments, so the view code always has an
        // object to fill.
        task = new Task();

        Bundle bundle = getArguments();
        if (bundle != null) {
            try {
                // An exception stops the copying at the step where it happens and is ignored, so
                // the remaining fields keep their defaults.
                klient = db.getKlient(bundle.getString(PARAM_KLIENT));
                task.taskID = bundle.getLong(PARAM_ID);
                task.kliendikood = bundle.getString(PARAM_KLIENT);
                task.nimetus = bundle.getString(PARAM_NIMETUS);
                task.kommentaar = bundle.getString(PARAM_KOMMENTAAR);
                task.setPildid(bundle.getString(PARAM_PILT));
                // Falls back to an empty string when the key is absent.
                task.kasutaja = bundle.getString(PARAM_KASUTAJA, "");

                if (bundle.containsKey(PARAM_CRM)) {
                    crm = db.getCrm(bundle.getLong(PARAM_CRM));
                }

            } catch (Exception ex) {}
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.task, null);

        findViews(v);

        textTaskiNimetus.setText(task.nimetus);
        editTaskiNimetus.setText(task.nimetus);
        editTaskiKommentaar.setText(task.kommentaar);
        ((TextView) v.findViewById(R.id.textKliendiNimi)).setText(klient.nimi);

        // The picked date is reduced to date-only millis with Util.getDateOnlyMillis; clearing the
        // picker stores 0, which TaskAdapter shows as no due date.
        kuupäevaValik.setListener(value -> {
            if (value != null)
                task.tähtaeg = Util.getDateOnlyMillis(value.getTime());
            else
                task.tähtaeg = 0L;
        });

        buttonSalvesta.setOnClickListener(v1 -> {
            saadaValitudTaskAsync();
        });

        piltideNimekiri.setListener(new PiltideNimekiri.PiltideNimekiriListener() {
            @Override
            public void piltValitud(Pilt pilt) {
                näitaPiltiSuurelt(pilt);
            }

            @Override
            public void märgistusMuutus(ArrayList<Pilt> märgitudPildid) {
            }
        });

        buttonKaamera.setOnClickListener(v1 -> {
            // paneme nupu mõneks ajaks kustumisele, et vältida topeltvajutamist
            buttonKaamera.setEnabled(false);
            buttonKaamera.postDelayed(() -> {
                buttonKaamera.setEnabled(true);
            }, 500);

            String failiNimi = getTaskiPildiFailiNimi();
            File file = new File(new File(FailiHaldus.getTaskiPildiKataloog()), failiNimi);

            // The file is only named here, inside the task photo directory, and posted in a
            // MessageEvent of kind 22; a File that later arrives in a kind-23 event is added by
            // uusFoto.
            EventBus.getDefault().post(new MessageEvent(22, file));
        });

        buttonKasutajaOtsing.setOnClickListener(v1 -> {
            kuvaKasutajaOtsing();
        });

        // The photo section is shown only when the current user's taskiPilt setting is on and a
        // CRM was found; otherwise it is hidden.
        if (!Seaded.kasutaja.taskiPilt || crm == null)
            viewFoto.setVisibility(View.GONE);
        else
            viewFoto.setVisibility(View.VISIBLE);

        // A positive taskID means an existing task, whose save button marks it done. Otherwise the
        // new-task form is shown and the client's agents are fetched for the user spinner.
        if (task.taskID > 0) { // Olemasolev task
            v.findViewById(R.id.viewVanaTask).setVisibility(View.VISIBLE);
            v.findViewById(R.id.viewUusTask).setVisibility(View.GONE);
            buttonSalvesta.setText(getString(R.string.taskTehtud));
        } else {
            v.findViewById(R.id.viewUusTask).setVisibility(View.VISIBLE);
            v.findViewById(R.id.viewVanaTask).setVisibility(View.GONE);
            buttonSalvesta.setText(getString(R.string.salvesta));

            getKliendiAgendidAsync();
        }

        // Photos named in the arguments are downloaded first; kuvaFotod runs only once that
        // download reports a result.
        if (task.pildid.size() > 0) {
            laePildidAsync();
        }

        return v;
    }

    private void findViews(View v) {
        textTaskiNimetus = (TextView) v.findViewById(R.id.textTaskiNimetus);
        editTaskiKommentaar = (EditText) v.findViewById(R.id.editTaskiKommentaar);
        editTaskiNimetus = (EditText) v.findViewById(R.id.editTaskiNimetus);
        kuupäevaValik = (KuupaevaValik) v.findViewById(R.id.kuupäevaValik);
        listKasutaja = (Spinner) v.findViewById(R.id.spinnerKasutaja);
        buttonSalvesta = v.findViewById(R.id.buttonSalvesta);
        buttonKasutajaOtsing = v.findViewById(R.id.buttonKasutajaOtsing);
        viewFoto = v.findViewById(R.id.viewFoto);
        piltideNimekiri = v.findViewById(R.id.piltideNimekiri);
        buttonKaamera = v.findViewById(R.id.buttonKaamera);
        viewKasutaja = v.findViewById(R.id.viewKasutaja);
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(getString(R.string.task));
        // Registered here and unregistered in onStop, so photo events reach this fragment only
        // while it is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // With the listeners cleared, a request that finishes after the stop calls back nothing on
        // this fragment.
        if (agendidServer != null)
            agendidServer.setListener(null);
        if (saatmineServer != null)
            saatmineServer.setListener(null);
        if (pildidServer != null)
            pildidServer.setListener(null);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPop() {
        super.onPop();
        setTitle(getString(R.string.task));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Only the fragment the navigator reports as current handles the event, so another
        // registered TaskFragment does not add the same photo.
        if (event.liik == 23 && this == getScreenNavigator().getCurrentFrag()) {
            uusFoto((File) event.data);
        }
    }

    private void kuvaKasutajaOtsing() {
        // The search popup is built from the spinner's adapter, which is set only after the agents
        // have loaded with more than the placeholder entry.
        if (listKasutaja.getAdapter() == null)
            return;

        OtsingListView lv = new OtsingListView(getContext());
        lv.koostaSpinnerile(listKasutaja);
        lv.kuvaPopup(listKasutaja);
    }

    /**
     * Asünkroonselt Internetist kliendi agendid alla.
     */
    private void getKliendiAgendidAsync() {
        // The previous request is detached first, so a slower earlier response can't overwrite the
        // result of this one.
        if (agendidServer != null)
            agendidServer.setListener(null);

        agendidServer = getUusTelliKmaServer(true);

        agendidServer.setListener(new TelliKmaServer.VeebiserverListener() {
            @Override
            public void onResult(Object result) {
                kliendiAgendid = (ArrayList<Kasutaja>) result;

                Kasutaja k = new Kasutaja(); k.kasutajanimi = getString(R.string.kõik);
                // The placeholder goes to index 0, so spinner position 0 means no particular user
                // and saadaValitudTaskAsync ignores it.
                kliendiAgendid.add(0, k);

                kuvaKliendiAgendid();
            }

            @Override
            public void onError(Exception ex) {
                Viga.Näita(getContext(), ex);
            }
        });

        näitaOotamiseAkent();
        agendidServer.getKliendiAgendid(task.kliendikood);
    }

    /**
     * Laeb asünkroonselt serverist taski pildid alla.
     */
    private void laePildidAsync() {
        if (pildidServer != null)
            pildidServer.setListener(null);

        pildidServer = getUusTelliKmaServer(true);

        pildidServer.setListener(new TelliKmaServer.VeebiserverListener() {
            @Override
            public void onResult(Object result) {
                // The result object is not used; kuvaFotod works from task.pildid and the task
                // photo directory.
                kuvaFotod();
            }

            @Override
            public void onError(Exception ex) {
                Viga.Näita(getContext(), ex);
            }
        });

        näitaOotamiseAkent();
        // A copy of the list is sent, so the request does not share task.pildid, which uusFoto and
        // kuvaFotod change.
        pildidServer.getTaskiPildid(new ArrayList<>(task.pildid));
    }

    private void kuvaFotod() {
        // Puuduvad pildid eemaldatakse nimekirjast
        task.eemaldaPuuduvadPildid();

        // An empty photo list hides the list view instead of binding it.
        if (task == null || task.pildid.size() == 0) {
            piltideNimekiri.setVisibility(View.GONE);
            return;
        }

        try {
            piltideNimekiri.bindPildid(FailiHaldus.getTaskiPildiKataloog(), task.pildid, false);
        } catch (Exception ex) {
            Viga.Näita(getContext(), ex);
        }
    }

    /**
     * Kuvab kliendi agentide nimekirja valikus.
     */
    public void kuvaKliendiAgendid() {
        // More than one entry is needed because index 0 is the placeholder, e.g. two agents from
        // the server give three entries and a visible spinner, while none hides the user row.
        if (kliendiAgendid != null && kliendiAgendid.size() > 1) {

            ArrayAdapter<Kasutaja> arrayAdapter = new ArrayAdapter<Kasutaja>(getContext(), android.R.layout.simple_spinner_item, kliendiAgendid);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            listKasutaja.setAdapter(arrayAdapter);

            // Preselects the entry whose kasutajanimi equals the task's user, without animation;
            // with no match the spinner stays at its first entry.
            for (Kasutaja k : kliendiAgendid) {
                if (k.kasutajanimi.equals(task.kasutaja)) {
                    listKasutaja.setSelection(kliendiAgendid.indexOf(k), false);
                    break;
                }
            }
        } else
            viewKasutaja.setVisibility(View.GONE);
    }

    /**
     * Talletab salvestatud pildi taski alla.
     */
    private void uusFoto(File file) {
        // A null or nonexistent file adds nothing.
        if (file == null || !file.exists())
            return;

        Pilt uusPilt = new Pilt();
        // The photo is flagged with kasUus and tied to this task and client; the same flag is
        // later passed to navigatePilt when the photo is shown large.
        uusPilt.kasUus = true;
        uusPilt.taskID = task.taskID;
        uusPilt.aeg = System.currentTimeMillis();
        uusPilt.kliendikood = task.kliendikood;
        uusPilt.failinimi = file.getName();

        task.pildid.add(uusPilt);

        kuvaFotod();
    }

    /**
     * Saadab taski asünkroonselt serverisse.
     */
    protected void saadaValitudTaskAsync() {
        // For an existing task only the comment and the done flag change; the name field is read
        // only for a new task.
        if (task.taskID > 0) {
            // olemasoleva taski salvestamine märgib ta tehtuks
            task.kommentaar = editTaskiKommentaar.getText().toString().trim();
            task.täidetud = true;
        }
        else {
            // uue taski puhul võetakse nimetus ja valitud kasutaja
            task.nimetus = editTaskiNimetus.getText().toString().trim();

            // Choosing position 0, the placeholder, leaves task.kasutaja as it came from the
            // arguments.
            if (listKasutaja.getSelectedItemPosition() > 0 && listKasutaja.getSelectedItem() != null)
                task.kasutaja = ((Kasutaja) listKasutaja.getSelectedItem()).kasutajanimi;
        }

        if (saatmineServer != null)
            saatmineServer.setListener(null);

        saatmineServer = getUusTelliKmaServer(true);

        saatmineServer.setListener(new TelliKmaServer.VeebiserverListener() {
            @Override
            public void onResult(Object result) {
                // On success the task's name is published as a fragment result under this class's
                // name with key RESULT_TASKI_NIMETUS, and only then does the screen navigate back.
                Bundle bundle = new Bundle();
                bundle.putString(RESULT_TASKI_NIMETUS, TaskFragment.this.task.nimetus);
                getParentFragmentManager().setFragmentResult(TaskFragment.class.getName(), bundle);
                getScreenNavigator().navigateBack();
            }

            @Override
            public void onError(Exception ex) {
                Viga.Näita(getContext(), ex);
            }
        });

        näitaOotamiseAkent();
        // crm is null when no CRM was given, and the task is still sent.
        saatmineServer.saadaTask(task, crm);
    }

    /**
     * The photo's local file is turned into a URL string for the viewer; if that conversion fails,
     * nothing is shown.
     */
    private void näitaPiltiSuurelt(Pilt pilt) {
        try {
            URL url = FailiHaldus.getTaskiPildiFail(pilt).toURL();

            getScreenNavigator().navigatePilt(url.toString(), 0, null, pilt.kasUus);
        } catch (MalformedURLException malformedURLException) {
        }
    }

    /**
     * Koostab uue pildi faili nime.
     * @return Koostatud jpg laiendiga faili nimi
     */
    protected String getTaskiPildiFailiNimi() {
        // Built from the client code and a seconds-precision timestamp, e.g. code K1 gives K1_
        // plus 14 digits and .jpg, after which Util.eemaldaFailiNimesKeelatudMärgid is applied. A
        // null code becomes the text null through string concatenation, and two photos in the same
        // second get the same name.
        String failiNimi = "" + task.kliendikood;
        failiNimi += "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis());
        failiNimi = Util.eemaldaFailiNimesKeelatudMärgid(failiNimi + ".jpg");
        return failiNimi;
    }
}
