/*
 * Hosts the app's fragment screens through ScreenNavigator and, at start, shows the login screen,
 * logs in the single stored user automatically, or finishes setup for the user already in
 * Seaded.kasutaja. While resumed it receives EventBus MessageEvents and turns them into actions
 * such as login, camera capture, server requests, a waiting dialog, map, mail, dialer and toasts.
 * Login and user switching restart the activity through restartHomeActivity, which sets the static
 * restart flag so the next onCreate ignores saved state. The scanner, GPS and notification helpers
 * it creates are released on logout and in onDestroy; the back key first walks the navigation
 * stack and then asks whether to exit, and a confirmed exit ends the process in onDestroy.
 */
package kma.tellikma;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ncapdevi.fragnav.FragNavController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kma.tellikma.common.MessageEvent;
import kma.tellikma.controls.KaubaFiltrid;
import kma.tellikma.controls.OotamiseDialog;
import kma.tellikma.data.Kasutaja;
import kma.tellikma.data.KasutajadDB;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.usecase.GpsManager;
import kma.tellikma.usecase.Login;
import kma.tellikma.usecase.SkannerManager;
import kma.tellikma.usecase.TeavitusedManager;
import kma.tellikma.usecase.TegevusTeavitused;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeActivity extends BaseActivity {

    /**
     * Bundle key that keeps the pending photo path across recreation while the camera app is in
     * front.
     */
    private static final String PARAM_FOTOFAIL = "fotofail";
    private static final int RESULT_FOTO = 1;
    /**
     * Target file of a pending camera capture; set in requestCamera and cleared when the camera
     * result arrives.
     */
    File fotoFail;
    /**
     * Set only when the user confirms exit; onDestroy then calls System.exit(0).
     */
    boolean exit = false;
    GpsManager gpsManager;
    SkannerManager skännerManager;
    TeavitusedManager teavitusedManager;
    TegevusTeavitused tegevusTeavitused;
    /**
     * Static so it outlives the finish/start pair in restartHomeActivity; onCreate reads it and
     * then clears it.
     */
    static boolean restart = false;

    // MANAGE LIFE CYCLE -------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {

        if (restart) // taaskäivitusel salvestatud olekut ei kasutata
            super.onCreate(null);
        else
           super.onCreate(savedInstanceState);

        exit = false;

        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Ekraani omadused
        Olekud.setEkraaniOmadused(this);
        Util.getSeadmeID(this);

        setTitle(getString(R.string.app_name));

        screenNavigator = new ScreenNavigator(
                new FragNavController(getSupportFragmentManager(), R.id.container)
        );

        // The navigator restores its back stack from the bundle unless this start comes from a
        // restart.
        screenNavigator.init(restart ? null : savedInstanceState);

        // Cleared only after both super.onCreate and the navigator have used it.
        restart = false;

        // No scanner exists when kasTelema is set; kasutajaTuvastatud tests the same condition
        // before touching skännerManager.
        if (!Seaded.kasTelema) {
            skännerManager = new SkannerManager(this);
            skännerManager.initSkänner();
        }

        // Without a current user, one stored user leads to the login screen when kasLogin() is
        // true and to an automatic login otherwise; with zero or several users nothing is started
        // here.
        if (Seaded.kasutaja == null) {

            ArrayList<Kasutaja> kasutajad = new KasutajadDB(this).getKasutajad();

            if (kasutajad.size() == 1) {
                if (kasutajad.get(0).kasLogin()) {
                    screenNavigator.navigateLogin(kasutajad.get(0).ID);
                } else
                    logiUusKasutajaSisse(kasutajad.get(0));
            }
        } else
            kasutajaTuvastatud();

        tegevusTeavitused = new TegevusTeavitused();

        // Restores the pending photo path so onActivityResult can still find the file after the
        // activity was recreated.
        if (savedInstanceState != null && savedInstanceState.containsKey(PARAM_FOTOFAIL) && fotoFail == null)
            fotoFail = new File(savedInstanceState.getString(PARAM_FOTOFAIL));
    }

    /**
     * Saves the login, applies night mode and opens the database so a failure shows up before the
     * restart; on failure it shows the error and finishes, and restartHomeActivity still runs
     * afterwards.
     */
    private void logiUusKasutajaSisse(Kasutaja kasutaja){
        Login.salvestaLogin(this, kasutaja);
        TelliKmaApplication.getApp().setNightMode();

        try {
            TellikmaDB db = TellikmaDB.getInstance(this);
        }
        catch (Exception e){
            Viga.Näita(this, e);
            finish();
        }
        restartHomeActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered only while resumed and unregistered in onPause; EventBus refuses a second
        // registration of the same subscriber, so the two calls must stay paired.
        EventBus.getDefault().register(this);

        if (tegevusTeavitused != null)
            tegevusTeavitused.start();
    }

    @Override
    protected void onPause() {
       EventBus.getDefault().unregister(this);

        if (tegevusTeavitused != null)
            tegevusTeavitused.stop();

       super.onPause();
    }

    /**
     * Dispatches on event.liik; each branch casts event.data to the type it expects, and kinds not
     * listed are ignored.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void  onMessageEvent(MessageEvent event) {

        if (event.liik == 19){
            logiUusKasutajaSisse((Kasutaja)event.data);
            return;
        }

        if (event.liik == 22){
            requestCamera((File)event.data);
            return;
        }

        if (event.liik == 25){
            getUusTelliKmaServer().getKliendiseisud();
            return;
        }

        if (event.liik == 26){
            getUusTelliKmaServer().getLaoseisud();
            return;
        }

        if (event.liik == 32){
            OotamiseDialog.newInstance((String)event.data).show(getSupportFragmentManager(), "ootamine");
            return;
        }

        if (event.liik == 35){
            String aadress = (String)event.data;

            if (aadress!= null) {
                // Spaces become '+', e.g. "a b c" turns into "geo:0,0?q=a+b+c", so any map app
                // resolves it as a search query.
                String koordinaadid = "geo:0,0?q=" + aadress.replace(' ', '+');
                Uri geoLocation = Uri.parse(koordinaadid);
                Intent intent = new Intent(Intent.ACTION_VIEW, geoLocation);
                startActivity(intent);
            }
            return;
        }

        if (event.liik == 36){
            String aadress = (String)event.data;
            // Values shorter than 5 characters are ignored without feedback.
            if (aadress!= null && aadress.length() >= 5) {
                startActivity(new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", aadress, null)));
            }
            return;
        }
        if (event.liik == 37){
            String aadress = (String)event.data;

            if (aadress!= null) {

                // Brackets, spaces and dashes are stripped, so "(12) 3-45" dials "tel:12345".
                aadress = aadress.replace("(", "").replace(")", "").replace(" ", "").replace("-", "");

                Uri geoLocation = Uri.parse("tel:" + aadress);
                Intent intent = new Intent(Intent.ACTION_DIAL, geoLocation);
                startActivity(intent);
            }
            return;
        }

        if (event.liik == 38){
            toast((String)event.data);
            return;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);

        // Keeps the pending photo path so a recreated instance can still finish the capture.
        if (fotoFail != null)
            saveState.putString(PARAM_FOTOFAIL, fotoFail.getAbsolutePath());

        screenNavigator.onSaveInstanceState(saveState);
    }

    // RESULT --------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // On success the photo is resized when fotoSuurus is above zero and then posted as event
        // kind 23; any error is shown as a message.
        if (requestCode == RESULT_FOTO) {
            // fotoFail is cleared for both success and cancel.
            if (resultCode == RESULT_OK) {
                try{
                    if (Seaded.kasutaja.fotoSuurus > 0){
                        Util.muudaPildiSuurust(fotoFail.getPath(), Seaded.kasutaja.fotoSuurus);
                    }

                    // The lambda runs later, after fotoFail has been set to null below, so it
                    // needs this local copy.
                    File fotoFailFinal = fotoFail;
                    getUIThreadPoster().post(() -> EventBus.getDefault().post(new MessageEvent(23, fotoFailFinal)));
                }
                catch(Exception e){
                    Viga.Teade(this, e.getMessage());
                }
            }
            fotoFail = null;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    // LOGGED IN -------------------------------------------

    private void kasutajaTuvastatud() {
        // Finishes setup once Seaded.kasutaja is known: reads counters and values from the
        // database, ignoring its errors, hooks the scanner, starts GPS and notification watching
        // where enabled, requests missing permissions, clears WebView cookies, purges old cache
        // files and shows the user name in the title.
        KaubaFiltrid.uuendaFiltreid = true;

        try {
            TellikmaDB db = TellikmaDB.getInstance(this);
            Olekud.taskideArv = db.getTaskid(null).size();
            Olekud.uudistoodeteArv = db.getKaupadeArv(true);
            Vaartused.setVäärtused(db.getVäärtused());
            db.kustutaAjalugu();
        }
        catch(Exception ignored){
        }

        if (!Seaded.kasTelema)
            skännerManager.kasutajaTuvastatud();

        // GPS jälgimise spl käivitatakse ainult siis, kui kasutaja on selle sisse lülitanud
        gpsManager = new GpsManager();
        // GPS starts here only when permission is already granted; otherwise
        // onRequestPermissionsResult starts it once the user grants it.
        if (Seaded.kasutaja.gps == 1){
            int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            if (permission == PackageManager.PERMISSION_GRANTED){
                gpsManager.initGps(this);
            }
        }

        // Käivitame teavituste jälgimise
        if(Seaded.kasKmaTest() || Seaded.kasEestiPagar()) {

            teavitusedManager = new TeavitusedManager(this);
            teavitusedManager.käivitaTeavitusteJälgimine();

            // Notification channels exist only from API 26 (Android O) on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                teavitusedManager.createChannel();
        }

        List<String> permissions = new ArrayList<String>();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (Seaded.kasutaja.gps == 1) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            // Background location is requested in addition only when Seaded.kasPiimaautoJuht() is
            // true.
            if (Seaded.kasPiimaautoJuht()) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                }
            }
        }

        if (permissions.size() > 0) {
            // Request code 0; the result handler does not look at the code.
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 0);
        }

        Util.kustutaWebViewCookied(this);

        // Kustutame vanad failid cache'ist
        try{
            File cacheDir = getBaseContext().getCacheDir();
            File[] cacheFailid = cacheDir.listFiles();

            // A null listing throws inside the outer try and is ignored, which skips the whole
            // cleanup.
            for(File fail : cacheFailid){
                try{
                    // 30 days is 2,592,000,000 ms, more than an int can hold, so the long literals
                    // keep the product from overflowing.
                    if(fail.isFile() && fail.lastModified() < System.currentTimeMillis() - 30L * 24L * 60L * 60L * 1000L) // kui fail on vanem tahja, kui, 30 p on kustutamiseks ok
                        fail.delete();
                }
                catch(Exception e){
                    //
                }
            }
        }
        catch(Exception e){
            //
        }

        setTitle(getString(R.string.app_name) + " - " + Seaded.kasutaja.kasutajanimi);
    }

    /**
     * A granted storage permission is posted as event kind 16, and a granted fine location starts
     * GPS through the gpsManager created in kasutajaTuvastatud, the only place where permissions
     * are requested.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        for(int i=0; i<permissions.length; i++){
            if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    EventBus.getDefault().post(new MessageEvent(16, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                }
            }

            if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    gpsManager.initGps(this);
                }
            }
        }
    }

    // MANAGE BUTTONS -----------------------------------------

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true in both cases so the default back handling, which would finish the
        // activity, never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (!screenNavigator.navigateBack())
                küsiVäljumiseKinnitust();

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    // START ACTIVITIESS ---------------------------------------------------------

    private void requestCamera(File newFile) {
        // Ignores a null file; fotoFail remains set when camera permission is missing.
        if (newFile == null)
            return;

        fotoFail = newFile;

        try {
            // mkdirs also creates the file's own path as a directory, and the delete below removes
            // that empty directory, leaving the parents in place and the file name free.
            fotoFail.mkdirs();
            if (fotoFail.exists())
                fotoFail.delete();

            if (!Util.kaameraÕigus(this))
                return;

            try {
                startActivityForResult(Util.getKaameraIntent(this, fotoFail), RESULT_FOTO);
            }
            catch (Exception e){
                Viga.Näita(this, e);
            }
        }
        catch (Exception e){
            //
        }
    }

    // EXIT HANDLING ---------------------------------------

    private void küsiVäljumiseKinnitust(){

        // Without a logged-in user a single confirmation logs out and exits.
        if (Seaded.kasutaja == null){
            küsiKinnitust(getString(R.string.exit), () -> {
                Login.logout(this);
                exit = true;
                finish();
            });
            return;
        }

        // Stays 1 when the user database cannot be read, which hides the switch-user option unless
        // kasLogin() is true.
        int kasutajateArv = 1;

        try{
            KasutajadDB db = new KasutajadDB(this);
            ArrayList<Kasutaja> kasutajad = db.getKasutajad();
            kasutajateArv = kasutajad.size();
        }
        catch(Exception e){
            //
        }

        // Copy for the anonymous listener, which can only capture effectively final locals.
        int finalKasutajateArv = kasutajateArv;
        küsiKinnitust(getString(R.string.exit),
                getString(R.string.jah),
                (kasutajateArv > 1 || Seaded.kasutaja.kasLogin()) ? getString(R.string.vahetaKasutajat) : getString(R.string.ei),
                new Util.JahEiDialogListener() {
                    @Override
                    public void jah() {
                        logiVälja();
                        exit = true;
                        finish();
                    }

                    @Override
                    public void ei() {
                        if (finalKasutajateArv > 1 || Seaded.kasutaja.kasLogin()) {
                            logiVälja();
                            restartHomeActivity();
                        }
                    }
                });
    }

    /**
     * Runs the backup while Seaded.kasutaja is still set, stops GPS and notifications, clears the
     * stored password and barcode of kasLogin users so the next start asks for them again, removes
     * the fragments, and only then logs out.
     */
    private void logiVälja(){
        backup();
        sulgeGps();
        sulgeKasutajaTeavitused();

        try {
            if (Seaded.kasutaja.kasLogin()){
                Seaded.kasutaja.parool = "";
                Seaded.kasutaja.joonkood = "";
                new KasutajadDB(this).salvestaKasutaja(Seaded.kasutaja);
            }
        }
        catch (Exception e){
            //
        }

        screenNavigator.eemaldaFragmendid();

        Login.logout(this);
    }

    private void sulgeSkännerid() {
        if (skännerManager != null) {
            skännerManager.unregister();
            skännerManager = null;
        }
    }

    private void sulgeGps(){
        if (gpsManager != null) {
            gpsManager.unregister();
            gpsManager = null;
        }
    }
    private void sulgeKasutajaTeavitused(){
        if (teavitusedManager != null) {
            teavitusedManager.lõpeta();
            teavitusedManager = null;
        }
    }

    /**
     * Errors are only printed so that logout goes on even when the backup fails.
     */
    protected void backup(){
        try{
            new VarukoopiaHaldus(this, Seaded.kasutaja).backup();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        sulgeKasutajaTeavitused();
        sulgeGps();
        sulgeSkännerid();

        super.onDestroy();

        // Called after super.onDestroy so the helpers above are released before the process ends.
        if (exit)
            System.exit(0);
    }

    // HELPERS ----------------------------------------

    public void restartHomeActivity(){

        // Removes each fragment in its own transaction so none is restored, then finishes and
        // restarts with the same intent; the restart flag makes the new onCreate ignore saved
        // state.
        Seaded.õigusedMuutusid = false;

        restart = true;
        for (Fragment f : getSupportFragmentManager().getFragments())
            getSupportFragmentManager().beginTransaction().remove(f).commit();
        final Intent intent = getIntent();
        finish();
        startActivity(intent);
    }
}
