/*
 * Shows one photo with its comment, tags and brand, and lets the user edit or delete it. The photo
 * is found by the id in the "pilt" extra and its Crm through the photo's crmID, and the screen
 * closes if either is missing. Editing and deleting are offered only while the Crm may be changed.
 * Each edit in GaleriiPiltView calls salvesta, which copies the view's values into the Pilt and
 * writes it at once, so there is no separate save step.
 */
package kma.tellikma.galerii;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import java.io.File;

import kma.tellikma.BaseActivity;
import kma.tellikma.R;
import kma.tellikma.data.Crm;
import kma.tellikma.data.Pilt;
import kma.tellikma.data.TellikmaDB;

public class GaleriiPiltActivity extends BaseActivity implements GaleriiPiltView.GaleriiPiltViewListener {
    GaleriiPiltView galeriiPiltView;
    TellikmaDB db;
    Crm crm;
    Pilt pilt;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db = TellikmaDB.getInstance(this);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            if (b.containsKey("pilt")) {
                pilt = db.getPilt(b.getLong("pilt"));
                if (pilt != null)
                    crm = db.getCrm(pilt.crmID);
            }
        }
        // Both fields are used without checks from here on, so a missing photo or Crm ends the
        // screen before any view is built.
        if (pilt==null||crm==null) {
            finish();
            return;
        }

        galeriiPiltView = new GaleriiPiltView(this);
        setContentView(galeriiPiltView);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        galeriiPiltView.setListener(this);

        kuvaPilt();

        setTitle(getString(R.string.app_name)+" - "+getString(R.string.galerii));
    }

    private void kuvaPilt() {
        // The Crm's change flag decides whether the view's fields and tag checkboxes can be
        // edited.
        galeriiPiltView.kuvaPilt(pilt, crm.kasVõibMuuta());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.galeriipilt_menu, menu);
        menu.findItem(R.id.menuKustuta).setVisible(crm.kasVõibMuuta());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menuKustuta) {
            // Deletion runs only after the user confirms in the dialog that küsiKinnitust shows.
            küsiKinnitust(getString(R.string.kustuta), () -> {
               kustutaPilt();
            });

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void kustutaPilt() {
        // The row is removed by file name, then the image file if it exists, then the screen
        // closes, and GaleriiActivity reloads its list on return.
        db.kustutaPilt(pilt.failinimi);

        File galeriiFail = pilt.getGaleriiFail();
        if (galeriiFail.exists())
            galeriiFail.delete();

        finish();
    }

    @Override
    public void salvesta() {
        // The view returns tags as ids joined with "|" and the brand as the selected entry's id,
        // and these strings are stored on the Pilt as they are.
        pilt.kommentaar = galeriiPiltView.getKommentaar();
        pilt.tag = galeriiPiltView.getTagid();
        pilt.brand = galeriiPiltView.getBrand();

        db.salvestaPilt(pilt);
    }
}
