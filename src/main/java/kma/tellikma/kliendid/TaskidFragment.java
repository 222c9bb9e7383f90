/*
 * Lists one client's tasks from the server in a RecyclerView through TaskAdapter and opens the
 * task screen for a tapped row or for a new task. Ticking a row's checkbox sends that task back to
 * the server and reloads the list, whether the send succeeds or fails. The list is loaded from
 * uuenda and onPop, so coming back from a task screen refreshes it. Each server field's listener
 * is cleared before that field is replaced and again in onStop.
 */
package kma.tellikma.kliendid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import kma.tellikma.R;
import kma.tellikma.Util;
import kma.tellikma.Viga;
import kma.tellikma.common.BaseFragment;
import kma.tellikma.data.Crm;
import kma.tellikma.data.Task;
import kma.tellikma.data.TelliKmaServer;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.usecase.FailiHaldus;

public class TaskidFragment extends BaseFragment {
    private static final String PARAM_KLIENT = "klient";

    public static final String TAG = "taskid";

    public TaskidFragment() {
        super();
    }

    String kliendikood;
    TelliKmaServer taskidServer, taskServer;

    TaskAdapter taskAdapter;

    RecyclerView listTaskid;
    ImageButton imageButtonUusTask;


    public static TaskidFragment newInstance(String kliendikood) {
        TaskidFragment fragment = new TaskidFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_KLIENT, kliendikood);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        kliendikood = bundle != null ? bundle.getString(PARAM_KLIENT) : null;

        // Only on a fresh creation, not on a restore, the task photo directory is deleted,
        // clearing files left there by earlier task screens.
        if (savedInstanceState == null)
            FailiHaldus.kustutaKataloog(FailiHaldus.getTaskiPildiKataloog());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.view_taskid, container, false);

        findViews(rootView);

        taskAdapter = new TaskAdapter();
        taskAdapter.setListener(new TaskAdapter.TaskAdapterListener() {
            @Override
            public void taskTäidetud(Task task) {
                TaskidFragment.this.taskTäidetud(task);
            }

            @Override
            public void taskValitud(Task task) {
                TaskidFragment.this.kuvaTask(task);
            }
        });
        listTaskid.setAdapter(taskAdapter);
        listTaskid.setLayoutManager(new LinearLayoutManager(getContext()));

        imageButtonUusTask.setOnClickListener(view -> {
            uusTask();
        });

        return rootView;
    }

    @Override
    public void onStop() {
        if (taskidServer != null)
            taskidServer.setListener(null);

        if (taskServer != null)
            taskServer.setListener(null);

        super.onStop();
    }

    @Override
    public void onPop() {
        super.onPop();

        // Võis tekkida mõni uus task
        uuenda();
    }

    @Override
    public void uuenda() {
        laeTaskidAsync();
    }

    private void findViews(View rootView) {
        listTaskid = (RecyclerView) rootView.findViewById(R.id.listTaskid);
        imageButtonUusTask = (ImageButton) rootView.findViewById(R.id.imageButtonUusTask);
    }

    /**
     * Asünkroonselt serverist selle kliendi taskid kätte laadib.
     */
    public void laeTaskidAsync() {
        // Without a client code no request is made and the list is bound empty.
        if (kliendikood == null || kliendikood.length() == 0) {
            bindTaskid(new ArrayList<Task>());
            return;
        }

        if (taskidServer != null)
            taskidServer.setListener(null);

        taskidServer = getUusTelliKmaServer();

        taskidServer.setListener(new TelliKmaServer.VeebiserverListener() {
            @Override
            public void onResult(Object result) {
                bindTaskid((ArrayList<Task>)result);
            }

            @Override
            public void onError(Exception ex) {
                Viga.Näita(getContext(), ex);
            }
        });

        taskidServer.getTaskid(kliendikood);
    }

    /**
     * Kuvab antud taskid listis.
     */
    public void bindTaskid(ArrayList<Task> taskid) {
        taskAdapter.bind(taskid);
    }

    /**
     * Hakkab tegema uut taski.
     */
    public void uusTask() {
        Task task = new Task();
        task.kliendikood = kliendikood;

        // The new task carries only the client code; TaskFragment shows its new-task form whenever
        // taskID is not positive.
        kuvaTask(task);
    }

    /**
     * Otsib aktiivse projekti ja näitab taski detailvaadet.
     */
    public void kuvaTask(Task task) {
        // The client's active CRM is looked up; a failed lookup leaves crm null, and TaskFragment
        // then hides its photo section.
        if (task == null)
            return;

        Crm crm= null;

        try {
            crm = TellikmaDB.getInstance(getContext()).getAktiivneCrm(kliendikood);
        } catch (Exception e) {}

        getScreenNavigator().navigateTask(task, crm);
    }

    /**
     * Saadab taski täitmise oleku serverisse ja laeb taskid uuesti.
     */
    public void taskTäidetud(Task task) {
        // TaskAdapter's checkbox handler has already set täidetud on this task; it is sent without
        // a CRM.
        if (taskServer != null)
            taskServer.setListener(null);

        taskServer = getUusTelliKmaServer();

        taskServer.setListener(new TelliKmaServer.VeebiserverListener() {
            @Override
            public void onResult(Object result) {
                // Both outcomes end the waiting indicator and reload the list, so after a failure
                // the rows show the server's state again.
                Util.lõpetaOotamine(listTaskid);
                laeTaskidAsync();
            }

            @Override
            public void onError(Exception ex) {
                Util.lõpetaOotamine(listTaskid);
                laeTaskidAsync();
                Viga.Näita(getContext(), ex);
            }
        });

        Util.alustaOotamist(listTaskid);

        taskServer.saadaTask(task, null);
    }
}
