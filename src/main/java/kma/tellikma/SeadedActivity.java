/*
 * Runs the settings screen for a single user record: onCreate loads the user named by the
 * "kasutaja" extra, or creates an empty one, fills the view's spinners and binds the record to
 * SeadedView. SeadedView then calls back through the listener methods to restore backups, download
 * an installer, pick a Bluetooth scanner or import a profile. The view listener is attached in
 * onStart and removed in onStop, and the same is done for the two server listeners. Saving outside
 * Telema mode first asks the server for the owner's Admin data and may overwrite the server field.
 * It then stores the user, flags Seaded.õigusedMuutusid when appearance or language changed, and
 * clears history in the background before closing.
 */
package kma.tellikma;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

import kma.tellikma.controls.OotamiseAken;
import kma.tellikma.data.Admin;
import kma.tellikma.data.Kasutaja;
import kma.tellikma.data.KasutajadDB;
import kma.tellikma.data.TelliKmaServer;
import kma.tellikma.data.TellikmaDB;

public class SeadedActivity extends BaseActivity implements SeadedView.SeadedViewListener {

    KasutajadDB dbKasutajad = null;
    VeebiServer server = null;
    Kasutaja kasutaja = null;
    /**
     * Created only when Seaded.kasutaja is set; backup listing and restoring go through it and
     * bind it to the logged-in user, not to the record being edited.
     */
    VarukoopiaHaldus varukoopiaHaldus = null;
    SeadedView seadedView;
    /**
     * Each of these is replaced on every new request, and the previous one's listener is cleared
     * first so only the latest request reports back.
     */
    TelliKmaServer upgradeServer;
    TelliKmaServer adminServer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Seaded.setTheme(this);
        seadedView = new SeadedView(getLayoutInflater(), null, this);
        setContentView(seadedView.getRootView());
        dbKasutajad = new KasutajadDB(this);
        server = new VeebiServer(this);
        if (Seaded.kasutaja != null) {
            varukoopiaHaldus = new VarukoopiaHaldus(this, Seaded.kasutaja);
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("kasutaja")) {
            // If loading fails, the error is shown and the users database closed; kasutaja stays
            // null and the empty user below is used instead.
            try {
                kasutaja = dbKasutajad.getKasutaja(bundle.getLong("kasutaja"));
            }
            catch (Exception e) {
                Viga.Näita(this, e);
                dbKasutajad.close();
            }
        }
        if (kasutaja == null) {
            kasutaja = new Kasutaja();
        }

        ArrayAdapter<String> sycAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        sycAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        seadedView.listSyncMode.setAdapter(sycAdapter);
        sycAdapter.add(getString(R.string.syncFull));
        sycAdapter.add(getString(R.string.syncDual));

        ArrayAdapter<String> keelAdapter = new ArrayAdapter<>(this, R.layout.item_lihtne);
        keelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        seadedView.listKeel.setAdapter(keelAdapter);
        keelAdapter.add(getString(R.string.keel_inglise));
        keelAdapter.add(getString(R.string.keel_eesti));
        keelAdapter.add(getString(R.string.keel_läti));
        keelAdapter.add(getString(R.string.keel_leedu));
        keelAdapter.add(getString(R.string.keel_soome));
        // The Russian entry is added only outside Telema mode, so the language list holds five or
        // six items depending on Seaded.kasTelema.
        if (!Seaded.kasTelema) {
            keelAdapter.add(getString(R.string.keel_vene));
        }

        ArrayAdapter<String> asukohaAdapter = new ArrayAdapter<>(this, R.layout.item_lihtne);
        asukohaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        seadedView.listAsukohaFilter.setAdapter(asukohaAdapter);
        asukohaAdapter.add("500m");
        asukohaAdapter.add("1km");
        asukohaAdapter.add("3km");
        asukohaAdapter.add("10km");
        asukohaAdapter.add("25km");
        asukohaAdapter.add("100km");

        ArrayAdapter<String> hindKuupäevAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        hindKuupäevAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        seadedView.listHinnaKpv.setAdapter(hindKuupäevAdapter);
        hindKuupäevAdapter.add(getString(R.string.tellimuseAeg));
        hindKuupäevAdapter.add(getString(R.string.tarneaeg));

        // Runs only after every adapter is filled, so any spinner selection set from the user
        // record has items to point at.
        seadedView.bindKasutaja(kasutaja);

        // An ID of 0 marks a user not yet saved; such a user gets no backup list, and
        // onCreateOptionsMenu hides the users menu item for it.
        if (kasutaja.ID != 0L) {
            getKasutajaVarukoopiad();
        }

        if (!Seaded.kasTelema) {
            kuvaBluetoothSeadmed();
        }
        setTitle(getString(R.string.app_name) + " - " + getString(R.string.seaded));
    }

    @Override
    protected void onStart() {
        super.onStart();
        seadedView.setListener(this);
    }

    @Override
    protected void onStop() {
        // Listeners are removed before super.onStop so no callback is routed to this screen while
        // it is stopped; onStart reattaches only the view listener.
        seadedView.setListener(null);
        if (upgradeServer != null) {
            upgradeServer.setListener(null);
        }
        if (adminServer != null) {
            adminServer.setListener(null);
        }
        super.onStop();
    }

    @Override
    public void taastaVarukoopiast() {
        // Exactly one backup file is restored straight after confirmation. Several files are shown
        // as a list, and the chosen one arrives through varukoopiaFailValitud. With none, only a
        // message is shown. Cancelling hides the list.
        if (seadedView.varukoopiaFailid.size() == 1) {
            Util.küsiKinnitust(R.string.teade_varukoopiaTaastamine, this, new Util.JahKatkestaDialogListener() {
                @Override
                public void katkesta() {
                    seadedView.listVarukoopiad.setVisibility(View.GONE);
                }

                @Override
                public void jah() {
                    // A successful restore flags Seaded.õigusedMuutusid and closes the screen; a
                    // failed one leaves it open, with the error already shown by
                    // taastaValitudVarukoopia.
                    if (taastaValitudVarukoopia(seadedView.varukoopiaFailid.get(0))) {
                        Seaded.õigusedMuutusid = true;
                        SeadedActivity.this.finish();
                    }
                }
            });
        } else if (seadedView.varukoopiaFailid.size() > 1) {
            seadedView.kuvaVarukoopiateNimekiri(seadedView.varukoopiaFailid);
        } else {
            Viga.Teade(this, getString(R.string.teade_varukoopiaPuudub));
        }
    }

    @Override
    public void upgrade() {
        Util.küsiKinnitust(R.string.teade_versiooniuuendus, this, this::upgradeAsync);
    }

    @Override
    public void laeProfiil(Kasutaja kasutaja) {
        new LaeProfiilAsyncTask().execute(kasutaja);
    }

    @Override
    public void varukoopiaFailValitud(SeadedView.VarukoopiaFail varukoopiaFail) {
        Util.küsiKinnitust(R.string.teade_varukoopiaTaastamine, this, new Util.JahKatkestaDialogListener() {
            @Override
            public void jah() {
                if (taastaValitudVarukoopia(varukoopiaFail)) {
                    Seaded.õigusedMuutusid = true;
                    SeadedActivity.this.finish();
                }
            }

            @Override
            public void katkesta() {
                seadedView.listVarukoopiad.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void skännerValiti(String seade) {
        // Null means no scanner, so the socket is dropped. Otherwise the string is matched against
        // each paired device as name, CRLF, address, the same format kuvaBluetoothSeadmed puts in
        // the spinner. An empty string connects nothing.
        if (seade == null) {
            BluetoothLugeja.disconnectSocket();
        } else {
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> pairedDevices = defaultAdapter.getBondedDevices();
            if (seade.length() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    String deviceName = device.getName() + "\r\n" + device.getAddress();
                    if (seade.equals(deviceName)) {
                        BluetoothLugeja.connectDeviceAsync(device, getString(R.string.teade_skännerÜhendatud));
                    }
                }
            }
        }
    }

    /**
     * Restores the file, rereads the edited user by its ID and closes the shared TellikmaDB
     * instance. Any exception is shown and yields false, and the caller then keeps the screen
     * open.
     */
    protected boolean taastaValitudVarukoopia(SeadedView.VarukoopiaFail varukoopiaFail) {
        try {
            varukoopiaHaldus.taasta(varukoopiaFail.file);
            kasutaja = dbKasutajad.getKasutaja(kasutaja.ID);
            TellikmaDB.closeInstance();
            return true;
        }
        catch (Exception e) {
            Viga.Näita(this, e);
        }
        return false;
    }

    private void kuvaBluetoothSeadmed() {
        // The spinner listener is switched off while the adapter and selection are set and
        // switched back on at the end, so the automatic selection below is not handled as a user
        // choice.
        seadedView.setSkännerSpinnerListener(false);
        ArrayList<String> seadmed = new ArrayList<>();
        // Position 0 is always the "none" entry, which is why the search below starts at index 1.
        seadmed.add(getString(R.string.puudub));
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (defaultAdapter != null) {
            for (BluetoothDevice device : defaultAdapter.getBondedDevices()) {
                seadmed.add(device.getName() + "\r\n" + device.getAddress());
            }
        }

        ArrayAdapter<String> seadmedAdapter = new ArrayAdapter<>(SeadedActivity.this, R.layout.item_lihtne, seadmed);
        seadmedAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        seadedView.spinnerSeadmed.setAdapter(seadmedAdapter);

        if (kasutaja.skänner != null && kasutaja.skänner.length() > 0) {
            // Example: paired devices A and B give [none, A, B]; if the saved scanner string
            // equals B's name-and-address line, position 2 is selected. With no match the spinner
            // stays on "none".
            for (int i=1; i<seadmedAdapter.getCount(); i++) {
                if (seadmedAdapter.getItem(i).equals(kasutaja.skänner)) {
                    seadedView.spinnerSeadmed.setSelection(i);
                    break;
                }
            }
        }
        seadedView.setSkännerSpinnerListener(true);
    }

    private void getKasutajaVarukoopiad() {
        try {
            seadedView.bindVarukoopiaFailid(varukoopiaHaldus.getKasutajaFailid());
        } catch (Exception e) {
            Viga.Näita(this, e);
        }
    }

    /**
     * Reads the edited values back from the view. When a session user exists, a successful save
     * closes the screen only after the history deletion task. Without one it closes at once, and a
     * failed save leaves the screen open.
     */
    public void salvesta() {
        Kasutaja kasutaja = seadedView.getKasutaja();
        if (salvestaKasutaja(kasutaja)) {
            if (Seaded.kasutaja != null) {
                new AjalooKustutamiseAsyncTask().execute(0);
            }
            else {
                finish();
            }
        }
    }

    protected boolean salvestaKasutaja(Kasutaja kasutaja) {
        try {
            // Returns true only when the database save returns true without throwing. A changed
            // light background, text size or language compared with the session user sets
            // Seaded.õigusedMuutusid, and the session user is replaced only when the IDs match.
            if (dbKasutajad.salvestaKasutaja(kasutaja)) {
                if (Seaded.kasutaja != null) {
                    if (kasutaja.heleTaust != Seaded.kasutaja.heleTaust
                            || kasutaja.tekstisuurus != Seaded.kasutaja.tekstisuurus
                            || !kasutaja.keel.equals(Seaded.kasutaja.keel))
                        Seaded.õigusedMuutusid = true;
                    if (Seaded.kasutaja.ID == kasutaja.ID) {
                        Seaded.kasutaja = kasutaja;
                    }
                }
                return true;
            }
        } catch (Exception e) {
            // The users database is closed before the error is shown, and the method then returns
            // false.
            dbKasutajad.close();
            Viga.Näita(this, e);
        }
        return false;
    }

    private void upgradeAsync() {
        if (upgradeServer != null) {
            upgradeServer.setListener(null);
        }
        // A fresh server object is used per attempt; the result it reports is cast to File and
        // passed to upgrade.
        upgradeServer = getUusTelliKmaServer();
        upgradeServer.setListener(new TelliKmaServer.VeebiserverListener() {
            @Override
            public void onResult(Object result) {
                OotamiseAken.peida();
                upgrade((File)result);
            }

            @Override
            public void onError(Exception e) {
                OotamiseAken.peida();
                Viga.Näita(SeadedActivity.this, e);
            }
        });

        try {
            // Any earlier installer file is removed first; failures here are ignored so the
            // download still starts.
            deleteFile(Seaded.getInstallikaNimi());
        } catch (Exception ignored) {}
        OotamiseAken.näita(this);
        upgradeServer.getInstallikasAsync(this);
    }

    protected void upgrade(File installikas) {
        // A missing file or one under 10000 bytes is ignored without a message; only a larger file
        // leads to the install intent, and a failure to start it shows a generic error toast.
        if (installikas != null && installikas.length() >= 10000L) {
            try {
                Intent intent = Util.getInstallikaIntent(this, installikas);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.viga), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every returning activity, whatever its request code or result, re-binds the current user
        // to the view.
        seadedView.bindKasutaja(kasutaja);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.seaded_menu, menu);
        menu.findItem(R.id.menuKasutajad).setVisible(kasutaja.ID != 0L);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuKasutajad) {
            Intent intent = new Intent();
            intent.setClass(SeadedActivity.this, KasutajadActivity.class);
            startActivity(intent);
            return true;
        }

        else if (item.getItemId() == R.id.menuSalvesta) {
            // Outside Telema mode, saving waits for the Admin lookup; in Telema mode it saves
            // directly.
            if (!Seaded.kasTelema) {
                laeAdminAsync();
            }
            else {
                salvesta();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void laeAdminAsync() {
        if (adminServer != null) {
            adminServer.setListener(null);
        }
        adminServer = getUusTelliKmaServer();
        adminServer.setListener(new TelliKmaServer.VeebiserverListener() {
            @Override
            public void onResult(Object result) {
                OotamiseAken.peida();
                Admin admin = (Admin)result;
                // The server field is overwritten only for a non-null Admin that reports a web
                // server. salvesta runs after any result, so the saved user carries that server
                // text; on error nothing is saved.
                if (admin != null && admin.kasVeebiserver()) {
                    seadedView.editServer.setText(admin.server);
                }
                salvesta();
            }

            @Override
            public void onError(Exception e) {
                OotamiseAken.peida();
                Viga.Näita(SeadedActivity.this, e);
            }
        });
        OotamiseAken.näita(this);
        // The owner text is trimmed before the lookup.
        adminServer.getAdmin(seadedView.editOmanik.getText().toString().trim());
    }

    private class AjalooKustutamiseAsyncTask extends AsyncTask<Integer, Integer, Object> {

        @Override
        protected void onPreExecute() {
            OotamiseAken.näita(SeadedActivity.this);
        }

        @Override
        protected Object doInBackground(Integer... params) {
            try {
                TellikmaDB.getInstance(SeadedActivity.this).kustutaAjalugu();
            } catch (Exception e) {
                return e;
            }
            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            OotamiseAken.peida();
            SeadedActivity.this.finish();
        }
    }

    private class LaeProfiilAsyncTask extends AsyncTask<Kasutaja, Integer, Object> {
        @Override
        protected void onPreExecute() {
            OotamiseAken.andmeteLaadimine(SeadedActivity.this);
        }

        @Override
        protected Object doInBackground(Kasutaja... params) {
            try {
                // The profile import runs off the UI thread, and any exception is returned as the
                // result for onPostExecute to show.
                return new TelemaServer(SeadedActivity.this).importProfile(params[0]);
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        public void onPostExecute(Object result) {
            OotamiseAken.peida();
            if (result instanceof Exception) {
                Viga.Näita(SeadedActivity.this, (Exception)result);
            }
            if (result instanceof Kasutaja) {
                Kasutaja kasutaja = (Kasutaja)result;
                // Only a returned user with asendamine set and at least one name to replace fills
                // the replacement list. The names are copied and an empty string is put in front,
                // so ["A", "B"] is bound as ["", "A", "B"] with a blank first choice.
                if (kasutaja.asendamine && kasutaja.asendatavad.size() > 0) {
                    ArrayList<String> asendatavad = new ArrayList<>();
                    asendatavad.addAll(kasutaja.asendatavad);
                    asendatavad.add(0, "");
                    seadedView.bindAsendatavadKasutajad(asendatavad);
                }
            }
        }
    }
}
