/*
 * Shows the photos attached to one Crm record and lets the user take new ones with the camera.
 * onCreate loads the Crm by the id in the "crm" extra, closes the screen if none is found, and
 * hands the Crm's photos to GaleriiView. Picking a photo, or finishing a camera shot, opens
 * GaleriiPiltActivity for that photo, and returning from that screen reloads the list. The target
 * file of a shot is kept in fotoFail and saved in the instance state, so it survives the activity
 * being recreated while the camera is in front.
 */
package kma.tellikma.galerii;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import java.io.File;

import kma.tellikma.BaseActivity;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.Viga;
import kma.tellikma.data.Crm;
import kma.tellikma.data.Pilt;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.usecase.FailiHaldus;

public class GaleriiActivity extends BaseActivity implements GaleriiView.GaleriiViewListener {
    /**
     * Request code for the camera intent; onActivityResult uses it to tell a camera result from a
     * return from the photo detail screen, which is started with code 0.
     */
    public static final int FOTO = 1;

    GaleriiView galeriiView;
    TellikmaDB db;
    Crm crm;
    /**
     * File the camera writes to; it is set just before the camera starts and read in
     * onActivityResult to build the new Pilt.
     */
    File fotoFail;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the shot's path, because the activity can be destroyed and recreated before the
        // camera result arrives.
        if (savedInstanceState != null && savedInstanceState.containsKey("fotoFail"))
            fotoFail = new File(savedInstanceState.getString("fotoFail"));

        db = TellikmaDB.getInstance(this);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            if (b.containsKey("crm"))
                crm = db.getCrm(b.getLong("crm"));
        }
        // Without a Crm there is nothing to show or to attach photos to, so the screen closes
        // before any view is built; later methods use crm without null checks.
        if (crm==null) {
            finish();
            return;
        }

        galeriiView = new GaleriiView(this);
        setContentView(galeriiView);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        galeriiView.setListener(this);

        kuvaPildid();

        setTitle(getString(R.string.app_name)+" - "+getString(R.string.galerii));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (fotoFail != null)
            outState.putString("fotoFail", fotoFail.getAbsolutePath());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.galerii_menu, menu);
        // The camera item shows only while the Crm may still be changed.
        menu.findItem(R.id.menuKaamera).setVisible(crm.kasVõibMuuta());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menuKaamera) {
            // If the permission check fails, nothing starts, but the item still counts as handled.
            if (Util.kaameraÕigus(this)) {
                fotoFail = Seaded.getGaleriiFotoFail(crm);
                startActivityForResult(Util.getKaameraIntent(this, fotoFail), FOTO);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //region listener
    @Override
    public void piltValitud(Pilt pilt) {
        kuvaPilt(pilt);
    }
    //endregion

    private void kuvaPilt(Pilt pilt) {
        Intent intent = new Intent();
        intent.setClass(this, GaleriiPiltActivity.class);
        intent.putExtra("pilt", pilt.ID);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A canceled camera shot saves nothing. Any other request code, here the detail screen,
        // reloads the list so edits and deletions made there appear.
        if (requestCode == FOTO) {
            if (resultCode == Activity.RESULT_OK) {
                Pilt pilt = salvestaUusPilt();
                // The detail screen is started with code 0, so the list reloads when the user
                // comes back from it.
                kuvaPilt(pilt);
                FailiHaldus.scanMedia(fotoFail, this);
            }
        } else
            kuvaPildid();
    }

    private void kuvaPildid() {
        galeriiView.kuvaPildid(db.getPildid(crm.ID));
    }

    /**
     * Stores a Pilt row with only the file name, current time and Crm id; comment, tags and brand
     * are filled in later on the detail screen. On a database error the message is shown, but the
     * Pilt is still returned and opened.
     */
    private Pilt salvestaUusPilt() {
        Pilt pilt = new Pilt();

        pilt.failinimi = fotoFail.getName();
        pilt.aeg = System.currentTimeMillis();
        pilt.crmID = crm.ID;

        try {
            db.salvestaPilt(pilt);
        } catch (Exception e) {
            Viga.Näita(this, e);
        }

        return pilt;
    }
}
