/*
 * Edits one user record on a settings screen. The user ID comes from the fragment arguments; if it
 * is missing or unknown, a blank user is used instead. The record is bound to SeadedView, which
 * reports user actions back through the listener methods: restoring a backup, downloading an app
 * upgrade, loading a profile, picking a Bluetooth scanner and saving. When kasTelema is false,
 * saving first asks the server for admin data keyed by the owner field, then stores the record.
 * Each kind of server request keeps its own TelliKmaServer, whose listener is replaced on every
 * new request and cleared in onStop. Changes to the logged-in user are also written to the static
 * Seaded state.
 */
package kma.tellikma.login;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kma.tellikma.BluetoothLugeja;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.TelliKmaApplication;
import kma.tellikma.Util;
import kma.tellikma.VarukoopiaHaldus;
import kma.tellikma.VeebiServer;
import kma.tellikma.Viga;
import kma.tellikma.common.BaseFragment;
import kma.tellikma.data.Admin;
import kma.tellikma.data.Kasutaja;
import kma.tellikma.data.KasutajadDB;
import kma.tellikma.data.TelliKmaServer;
import kma.tellikma.data.TellikmaDB;

public class SeadedFragment extends BaseFragment implements SeadedView.SeadedViewListener {
    /**
     * Bundle key for the user ID. A value of 0 or below, or no key at all, means a new user is
     * created.
     */
    public static final String PARAM_KASUTAJA = "kasutaja";

    SeadedView seadedView;

    KasutajadDB dbKasutajad = null;
    VeebiServer server = null;
    Kasutaja kasutaja = null;

    VarukoopiaHaldus varukoopiaHaldus = null;

    /**
     * One server per request kind is kept so that its listener can be detached when the request is
     * repeated or the screen stops.
     */
    TelliKmaServer upgradeServer;
    TelliKmaServer adminServer;
    TelliKmaServer profiilServer;

    public static Fragment newInstance(long kasutajaID) {
        SeadedFragment fragment = new SeadedFragment();
        Bundle args = new Bundle();
        args.putLong(PARAM_KASUTAJA, kasutajaID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dbKasutajad = new KasutajadDB(getContext());
        server = new VeebiServer(getContext());
        // Backups are handled for the logged-in user, not for the user being edited. When nobody
        // is logged in this stays null, and no backups are listed.
        if (Seaded.kasutaja != null) {
            varukoopiaHaldus = new VarukoopiaHaldus(getContext(), Seaded.kasutaja);
        }

        long kasutajaID = 0;
        Bundle arguments = getArguments();
        if (arguments != null) {
            kasutajaID = arguments.getLong(PARAM_KASUTAJA);
        }
        dbKasutajad = new KasutajadDB(getContext());
        // Only positive IDs are looked up. After this block kasutaja is never null, because a
        // failed lookup falls back to a blank Kasutaja whose ID stays 0.
        if (kasutajaID > 0) {
            kasutaja = dbKasutajad.getKasutaja(kasutajaID);
        }
        if (kasutaja == null) {
            kasutaja = new Kasutaja();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        seadedView = new SeadedView(inflater, null);

        seadedView.bindKasutaja(kasutaja);
        // A new user has no backups yet, so the backup list is only loaded for a stored user
        // while someone is logged in.
        if (kasutaja.ID != 0 && varukoopiaHaldus != null) {
            getKasutajaVarukoopiad();
        }

        return seadedView.getRootView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The view listener is attached here and detached in onStop, so view callbacks reach the
        // fragment only while it is started.
        seadedView.setListener(this);
        setTitle(getString(R.string.seaded));
        // Scanners are listed only when kasTelema is false. If permissions are missing on Android
        // 12 and later, the list is filled later from the permission callback instead.
        if (!Seaded.kasTelema && bluetoothÕiguseKontroll()) {
            kuvaBluetoothSeadmed();
        }
    }

    @Override
    public void onStop() {
        // Clears every listener set in onStart or by the async requests, in reverse of how they
        // were attached.
        seadedView.setListener(null);
        if (upgradeServer != null) {
            upgradeServer.setListener(null);
        }
        if (adminServer != null) {
            adminServer.setListener(null);
        }
        if (profiilServer != null) {
            profiilServer.setListener(null);
        }
        super.onStop();
    }

    @Override
    public void onPop() {
        setTitle(getString(R.string.seaded));
    }

    @Override
    public void taastaVarukoopiast() {
        // One backup is restored directly after confirmation. Several backups open a list, and the
        // chosen one comes back through varukoopiaFailValitud. With none, a message is shown.
        if (seadedView.varukoopiaFailid.size() == 1) {
            küsiKinnitust(R.string.teade_varukoopiaTaastamine,
                    new Util.JahKatkestaDialogListener() {
                @Override
                public void katkesta() {
                    seadedView.listVarukoopiad.setVisibility(View.GONE);
                }

                @Override
                public void jah() {
                    if (taastaValitudVarukoopia(seadedView.varukoopiaFailid.get(0))) {
                        // The flag is raised only after a successful restore, before leaving the
                        // screen.
                        Seaded.õigusedMuutusid = true;
                        getScreenNavigator().navigateBack();
                    }
                }
            });
        } else if (seadedView.varukoopiaFailid.size() > 1) {
            seadedView.kuvaVarukoopiateNimekiri(seadedView.varukoopiaFailid);
        } else {
            Viga.Teade(getContext(), getString(R.string.teade_varukoopiaPuudub));
        }
    }

    @Override
    public void upgrade() {
        // upgradeAsync is passed as the confirmation callback, so the download starts only after
        // the user agrees.
        küsiKinnitust(R.string.teade_versiooniuuendus, this::upgradeAsync);
    }

    @Override
    public void laeProfiil(Kasutaja kasutaja) {
        laeTelemaProfiilAsync(kasutaja);
    }

    @Override
    public void varukoopiaFailValitud(SeadedView.VarukoopiaFail varukoopiaFail) {
        küsiKinnitust(R.string.teade_varukoopiaTaastamine, new Util.JahKatkestaDialogListener() {
            @Override
            public void katkesta() {
                seadedView.listVarukoopiad.setVisibility(View.GONE);
            }

            @Override
            public void jah() {
                if (taastaValitudVarukoopia(varukoopiaFail)) {
                    Seaded.õigusedMuutusid = true;
                    getScreenNavigator().navigateBack();
                }
            }
        });
    }

    @Override
    public void skännerValiti(String name) {
        // A null name drops the current scanner connection, and an empty name does nothing.
        // Otherwise bonded devices are matched against the "name\r\naddress" label built in
        // kuvaBluetoothSeadmed. The loop does not stop at the first match, so every device whose
        // label matches is connected.
        if (name == null) {
            BluetoothLugeja.disconnectSocket();
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        if (name.length() > 0) {
            for (BluetoothDevice device : devices) {
                if (name.equals(device.getName() + "\r\n" + device.getAddress())) {
                    BluetoothLugeja.connectDeviceAsync(device, getContext().getString(R.string.teade_skännerÜhendatud));
                }
            }
        }
    }

    @Override
    public void kmaInfo() {
        try {
            TellikmaDB db = TellikmaDB.getInstance(getContext());
            String kmaInfo = db.getKmaInfo();
            // The text from getKmaInfo is shown as a message. Any failure appears as a toast
            // holding the exception message.
            teade(kmaInfo);
        } catch (Exception e) {
            toast(e.getMessage());
        }
    }

    /**
     * Reads the edited user from the view and continues only if the database save succeeds. If the
     * saved user has the same ID as the logged-in user (for example, both are 5), Seaded.kasutaja
     * is replaced and the follow-up steps run. Saving any other user just navigates back.
     */
    public void salvesta() {
        try {
            kasutaja = seadedView.getKasutaja();
            if (dbKasutajad.salvestaKasutaja(kasutaja)) {
                if (Seaded.kasutaja != null && Seaded.kasutaja.ID == kasutaja.ID) {
                    // The previous logged-in user is kept only to compare display preferences with
                    // the new values.
                    Kasutaja vanaKasutaja = Seaded.kasutaja;
                    Seaded.kasutaja = kasutaja;
                    // Kui see oma andmete muutmine, siis kustutame ajaloo
                    TellikmaDB.getInstance(getContext()).kustutaAjalugu();
                    // Kas kasutaja on muutnud ööreziimi eelistust
                    if (Seaded.kasutaja.heleTaust != vanaKasutaja.heleTaust) {
                        TelliKmaApplication.getApp().setNightMode();
                    }
                    if (Seaded.kasutaja.tekstisuurus != vanaKasutaja.tekstisuurus
                            || !Seaded.kasutaja.keel.equals(vanaKasutaja.keel)) {
                        // Tekstisuuruse või keele muutumisel käivitatakse kodu aktiivsus uuesti
                        restartHomeActivity();
                    } else {
                        getScreenNavigator().navigateBack();
                    }
                } else {
                    getScreenNavigator().navigateBack();
                }
            }
        } catch (Exception e) {
            // On failure the user database is closed and the error is shown; the screen stays
            // open.
            dbKasutajad.close();
            Viga.Näita(getContext(), e);
        }
    }

    private void upgradeAsync() {
        if (upgradeServer != null) {
            upgradeServer.setListener(null);
        }
        // The previous upgrade request is detached first, so only the newest request can call
        // back.
        this.upgradeServer = getUusTelliKmaServer(true);
        upgradeServer.setListener(new TelliKmaServer.VeebiserverListener() {
            @Override
            public void onResult(Object result) {
                // The result is treated as the downloaded installer file. upgrade(File) rejects
                // null or too-small files.
                SeadedFragment.this.upgrade((File)result);
            }

            @Override
            public void onError(Exception e) {
                Viga.Näita(getContext(), e);
            }
        });
        try {
            // Any installer left from an earlier download is removed before the new download
            // starts.
            getActivity().deleteFile(Seaded.getInstallikaNimi());
        } catch (Exception ex) {
            // Vana installifaili kustutamise viga ei takista uuendamist
        }
        näitaOotamiseAkent();
        upgradeServer.getInstallikasAsync(getContext());
    }

    private void laeTelemaProfiilAsync(Kasutaja kasutaja) {
        if (profiilServer != null) {
            profiilServer.setListener(null);
        }
        profiilServer = getUusTelliKmaServer(true);
        profiilServer.setListener(new TelliKmaServer.VeebiserverListener() {

            @Override
            public void onResult(Object obj) {
                if (obj instanceof Kasutaja) {
                    Kasutaja kasutaja = (Kasutaja) obj;
                    // The substitute list is bound only when substitution is on and the list is
                    // not empty. It is copied with an empty string at index 0, so ["A","B"]
                    // becomes ["","A","B"] and the first choice is blank.
                    if (kasutaja.asendamine && kasutaja.asendatavad.size() > 0) {
                        ArrayList<String> list = new ArrayList<>();
                        list.addAll(kasutaja.asendatavad);
                        list.add(0, "");
                        seadedView.bindAsendatavadKasutajad(list);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                Viga.Näita(getContext(), e);
            }
        });
        näitaOotamiseAkent();
        profiilServer.getTelemaProfiil(kasutaja, getContext());
    }


    /**
     * Restores the backup file through varukoopiaHaldus, reloads the edited user by its ID, and
     * closes the shared TellikmaDB instance. Returns true on success; on any exception it shows
     * the error and returns false.
     */
    protected boolean taastaValitudVarukoopia(SeadedView.VarukoopiaFail varukoopiaFail) {
        try {
            varukoopiaHaldus.taasta(varukoopiaFail.file);
            kasutaja = dbKasutajad.getKasutaja(kasutaja.ID);
            TellikmaDB.closeInstance();
            return true;
        } catch (Exception ex) {
            Viga.Näita(getContext(), ex);
        }
        return false;
    }

    /**
     * Registered as a field initializer, so registration happens when the fragment is constructed.
     * The callback lists devices whatever the outcome, because kuvaBluetoothSeadmed checks the
     * permissions again; if they were denied, only the "none" entry appears.
     */
    private ActivityResultLauncher<String[]> bluetoothPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(), isGranted -> {
                        kuvaBluetoothSeadmed();
                    });

    /**
     * Returns true below Android 12 or when the permissions are already held. Otherwise it
     * launches the permission request and returns false.
     */
    private boolean bluetoothÕiguseKontroll() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean õigused = Util.kasBluetoothÕigused(getContext());
            if (!õigused) {
                bluetoothPermissionLauncher.launch(new String[] {
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN});
                return false;
            }
        }
        return true;
    }

    private void kuvaBluetoothSeadmed() {
        // The spinner listener is switched off while the list and its selection are rebuilt, and
        // switched back on at the end.
        seadedView.setSkännerSpinnerListener(false);
        ArrayList<String> seadmed = new ArrayList<>();
        // Index 0 always holds the "none" entry, which is why the matching loop below starts at 1.
        seadmed.add(getString(R.string.puudub));
        BluetoothAdapter adapter = null;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (Util.kasBluetoothÕigused(getContext())) {
                adapter = BluetoothAdapter.getDefaultAdapter();
            }
        } else {
            adapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (adapter != null) {
            Set<BluetoothDevice> devices = adapter.getBondedDevices();
            for (BluetoothDevice device : devices) {
                seadmed.add(device.getName() + "\r\n" + device.getAddress());
            }
        }

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getContext(), R.layout.item_lihtne, seadmed);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        seadedView.spinnerSeadmed.setAdapter(arrayAdapter);
        // The saved scanner is preselected only on an exact match with a device label. If nothing
        // matches, the spinner keeps its default selection.
        if (kasutaja.skänner != null && kasutaja.skänner.length() > 0) {
            for (int i = 1; i < arrayAdapter.getCount(); i++) {
                String item = arrayAdapter.getItem(i);
                if (item.equals(kasutaja.skänner)) {
                    seadedView.spinnerSeadmed.setSelection(i);
                    break;
                }
            }
        }
        seadedView.setSkännerSpinnerListener(true);
    }

    private void getKasutajaVarukoopiad() {
        try {
            // If reading the backup files fails, the error is shown and no files are bound to the
            // view.
            File[] varukoopiaFailid = varukoopiaHaldus.getKasutajaFailid();
            seadedView.bindVarukoopiaFailid(varukoopiaFailid);
        } catch (Exception ex) {
            Viga.Näita(getContext(), ex);
        }
    }

    protected void upgrade(File file) {
        // Files under 10000 bytes count as a failed download. For example, a 5000-byte file shows
        // the failure message instead of starting the installer.
        if (file == null || file.length() < 10000) {
            teade(getContext().getString(R.string.teade_uuendamineEbaõnnestus));
        } else {
            try {
                startActivity(Util.getInstallikaIntent(getActivity(), file));
            } catch (Exception ex) {
                Toast.makeText(getContext(), getString(R.string.viga), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.seaded_menu, menu);
        // The users menu item is shown only for a stored user, meaning one with a non-zero ID.
        menu.findItem(R.id.menuKasutajad).setVisible(kasutaja.ID != 0);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menuKasutajad) {
            getScreenNavigator().navigateKasutajad();
            return true;
        } else if (item.getItemId() == R.id.menuSalvesta) {
            // When kasTelema is false, saving waits for the admin lookup, which may fill in the
            // server field first.
            if (!Seaded.kasTelema) {
                laeAdminAsync();
            } else {
                salvesta();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void laeAdminAsync() {
        if (adminServer != null) {
            adminServer.setListener(null);
        }
        adminServer = getUusTelliKmaServer(true);
        adminServer.setListener(new TelliKmaServer.VeebiserverListener() {

            @Override
            public void onResult(Object result) {
                // The server field is overwritten only when the admin data reports a web server,
                // and the record is saved either way. If the lookup fails, the record is still
                // saved when the server field is not empty; otherwise only the error is shown.
                Admin admin = (Admin) result;
                if (admin != null) {
                    if (admin.kasVeebiserver()) {
                        seadedView.editServer.setText(admin.server);
                    }
                }
                salvesta();
            }

            @Override
            public void onError(Exception e) {
                if (seadedView.getKasutaja().server.length() > 0) {
                    salvesta();
                } else {
                    Viga.Näita(getContext(), e);
                }
            }
        });
        näitaOotamiseAkent();
        // The owner field, trimmed of surrounding spaces, is the key for the admin lookup.
        adminServer.getAdmin(seadedView.editOmanik.getText().toString().trim());
    }
}
