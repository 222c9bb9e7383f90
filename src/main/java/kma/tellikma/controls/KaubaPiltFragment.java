/*
 * Shows one product's picture, loaded from a local file and scaled for display, and downloads it
 * from the server when needed. newInstance puts the product code into the arguments, and onCreate
 * reads it to load the Kaup from the database. onStart then draws either the stored picture or a
 * download placeholder. A tap opens the stored file in the large picture screen, or downloads the
 * picture if there is no file. A long press always downloads again. Each download replaces and
 * detaches the previous server listener, and onStop detaches it too, so only the latest request
 * redraws the view while the fragment is started.
 */
package kma.tellikma.controls;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;

import kma.tellikma.R;
import kma.tellikma.Util;
import kma.tellikma.Viga;
import kma.tellikma.common.BaseFragment;
import kma.tellikma.data.Kaup;
import kma.tellikma.data.TelliKmaServer;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.usecase.FailiHaldus;

public class KaubaPiltFragment extends BaseFragment {
    final public static String TAG = "kaubapilt";
    final public static String PARAM_KAUP = "kaubakood";

    ImageView viewPilt;
    TelliKmaServer pildiServer;
    Kaup kaup;

    public static KaubaPiltFragment newInstance(String kaubaKood) {
        KaubaPiltFragment fragment = new KaubaPiltFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_KAUP, kaubaKood);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);

        Bundle args = this.getArguments();
        if (args != null && args.containsKey(PARAM_KAUP)) {
            try {
                TellikmaDB db = TellikmaDB.getInstance(this.getContext());
                // Any failure here is swallowed and leaves kaup null. getKaubaPiltAsync then
                // returns early, and kuvaPilt's null access is caught by its own catch block.
                kaup = db.getKaup(args.getString(PARAM_KAUP));
            }
            catch (Exception ex) {
                // ei tegele
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vaade = inflater.inflate(R.layout.view_kauba_pilt, null);
        viewPilt = (ImageView)vaade.findViewById(R.id.pilt);
        viewPilt.setOnClickListener((View vw) -> {
            try {
                File failinimi = FailiHaldus.getKaubaPildiFail(kaup);
                // An empty picture name means the product has no picture, so the existence check
                // is only meaningful when a name is set.
                if (kaup.getPildiNimi().length() > 0 && failinimi.exists()) {
                    näitaPiltiSuurelt(failinimi);
                }
                else {
                    getKaubaPiltAsync();
                }
            }
            catch (Exception ex) {
                Viga.Näita(getContext(), ex);
            }
        });
        // Returning true consumes the long press, so the normal click handler does not also run;
        // the download happens even when a file already exists.
        viewPilt.setOnLongClickListener((View view) -> {
            getKaubaPiltAsync();
            return true;
        });
        return vaade;
    }

    @Override
    public void onStart() {
        super.onStart();
        kuvaPilt();
    }

    @Override
    public void onStop() {
        // Detaching the listener stops a download that finishes after onStop from calling kuvaPilt
        // on a stopped fragment.
        if (pildiServer != null)
            pildiServer.setListener(null);
        super.onStop();
    }

    private void kuvaPilt() {
        try {
            // kuvatakse ainult siis kui pildi nimi on defineeritud;
            // tühi pildinimi tähendab, et pilt puudub
            viewPilt.setVisibility(kaup.getPildiNimi().length() > 0 ? View.VISIBLE : View.GONE);

            // kasutatakse vaikimisi download pictogrammi
            viewPilt.setImageResource(android.R.drawable.stat_sys_download);
            // The tint applies only to the placeholder icon and is removed once a real bitmap is
            // set.
            viewPilt.setColorFilter(getResources().getColor(R.color.tekst3_color));

            File failinimi = FailiHaldus.getKaubaPildiFail(kaup);
            if (kaup.getPildiNimi().length() > 0 && failinimi.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 1 decodes at full resolution and fills outWidth and outHeight,
                // which the scaling below relies on.
                options.inSampleSize = 1;
                Bitmap vaade = BitmapFactory.decodeFile(failinimi.getAbsolutePath(), options);
                // A file that cannot be decoded leaves the tinted download icon in place.
                if (vaade == null) return;

                // pilt skaleeritakse nii, et pikem külg oleks 480 pikslit
                int pikemKülg = options.outHeight > options.outWidth ? options.outHeight : options.outWidth;
                // For a 1920x1080 image, skaala is 4.0 and the result is 480x270. Smaller images
                // are enlarged: 240x120 gives skaala 0.5 and a size of 480x240.
                double skaala = pikemKülg / 480.0;
                int laius = (int) (options.outWidth / skaala);
                int korgus = (int) (options.outHeight / skaala);
                vaade = Bitmap.createScaledBitmap(vaade, laius, korgus, true);

                if (vaade != null) {
                    viewPilt.setImageBitmap(vaade);
                    viewPilt.setColorFilter(null);
                }
            }
        }
        catch (Exception ex) {
            Viga.Näita(getContext(), ex);
        }
    }

    protected void näitaPiltiSuurelt(File failinimi) {
        if (failinimi != null && failinimi.exists()) {
            try {
                // The picture screen receives the file's URL string rather than the File itself.
                getScreenNavigator().navigatePilt(failinimi.toURL().toString(), 0L, null, false);
            }
            catch (MalformedURLException ignored) {
                // ei näita
            }
        }
    }

    /**
     * Laadib kauba pildi serverist taustal ja kuvab selle.
     */
    private void getKaubaPiltAsync() {
        if (kaup == null) return;
        // Detaching the old request's listener means only the newest download can stop the waiting
        // state and redraw.
        if (pildiServer != null) pildiServer.setListener(null);

        pildiServer = getUusTelliKmaServer();
        pildiServer.setListener(new TelliKmaServer.VeebiserverListener() {
            @Override
            public void onResult(Object tulemus) {
                // The waiting indicator is stopped on both success and error. Only success
                // redraws, and kuvaPilt then finds the newly stored file.
                Util.lõpetaOotamine(viewPilt);
                kuvaPilt();
            }

            @Override
            public void onError(Exception ex) {
                Util.lõpetaOotamine(viewPilt);
            }
        });

        // The waiting state starts before the request, so the indicator is visible while the
        // download runs.
        Util.alustaOotamist(viewPilt);
        // The server call takes a list of products, so the single product is wrapped in a
        // one-element list.
        pildiServer.getKaupadePildid(new ArrayList<>(Arrays.asList(kaup)));
    }
}
