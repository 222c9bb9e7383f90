/*
 * Shows a product's picture from the local picture folder in an image view, with a tinted download
 * icon as placeholder until a picture file exists. setKaup must be called first: it stores the
 * product and listener, looks up the hosting activity, wires the click handlers and draws the
 * picture. Tapping when there is no picture, or any long press, starts a background download
 * behind a waiting dialog and redraws afterwards. Tapping an existing picture passes its file to
 * the listener for full-size display.
 */
package kma.tellikma.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.VeebiServer;
import kma.tellikma.Viga;
import kma.tellikma.data.Kaup;
import kma.tellikma.usecase.FailiHaldus;

public class KaubaPiltView extends ImageView {
    Kaup kaup;
    Activity activity;

    KaubaPiltViewListener listener;

    /**
     * Holds the latest download task so that a new request can cancel the previous one.
     */
    PildiLaadimiseAsyncTask pildiAsyncTask = null;

    public KaubaPiltView
        (Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setKaup(Kaup kaup, KaubaPiltViewListener listener) {
        this.kaup = kaup;
        this.listener = listener;
        this.activity = Util.getActivity(this);
        setEvents();
        kuvaPilt();
    }

    private void kuvaPilt()
    {
        try {
            setImageResource(android.R.drawable.stat_sys_download);
            TypedValue value = new TypedValue();
            getContext().getTheme().resolveAttribute(R.attr.tekst3_color, value, true);
            // The placeholder keeps this theme-colored tint unless a bitmap is decoded below.
            setColorFilter(value.data);

            File f = new File(FailiHaldus.getPildikataloog(), kaup.getPildiNimi());
            // An empty picture name counts as no picture, whatever the file check says.
            if (kaup.getPildiNimi().length() > 0 && f.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;

                // With inSampleSize 1 the file is decoded at full size before scaling.
                Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
                //skaleeritud bitmapi loomine, pikem külg 480 pikslit
                if (bitmap != null) {
                    // Scales so the longer side becomes 480 px, e.g. 1920x1080 gives scale 4.0 and
                    // 480x270, while a smaller 240x120 picture gets scale 0.5 and is enlarged to
                    // 480x240.
                    int maxDim = (options.outWidth > options.outHeight) ? options.outWidth : options.outHeight;
                    double resizeScale = maxDim / 480.0;
                    int resizeWidth = (int)(options.outWidth / resizeScale);
                    int resizeHeight = (int)(options.outHeight / resizeScale);
                    bitmap = Bitmap.createScaledBitmap(bitmap, resizeWidth, resizeHeight, true);

                    if (bitmap != null) {
                        setImageBitmap(bitmap);
                        // Removes the placeholder tint so the photo shows in its own colors.
                        setColorFilter(null);
                    }
                }
            }
        }
        catch (Exception ex) {
            // Any failure is reported through the hosting activity instead of being thrown to the
            // caller.
            Viga.Näita(Util.getActivity(this), ex);
        }
    }

    private void setEvents() {
        // kui klikitakse, siis kas näitame suurelt või laadime
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view)
            {
                try {
                    File f = new File(FailiHaldus.getPildikataloog(), kaup.getPildiNimi());
                    // The same no-picture test as kuvaPilt decides between downloading and
                    // full-size display.
                    if (kaup.getPildiNimi().length()<=0 || !f.exists()) {
                        // laeme põhimõtteliselt pildi lehe peale panemiseks
                        LaadiPiltAsync();
                    }
                    else {
                        if (listener!=null) {
                            listener.näitaSuurelt(f);
                        }
                    }
                }
                catch (Exception ex) {
                    Viga.Näita(Util.getActivity(KaubaPiltView.this), ex);
                }
            }
        });

        this.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // laeme põhimõtteliselt pildi lehe peale panemiseks
                LaadiPiltAsync();
                return false;
            }
        });
    }

    protected void LaadiPiltAsync()
    {
        if (this.pildiAsyncTask != null) {
            // cancel(false) does not interrupt a running download; it only skips that task's
            // onPostExecute, so only the newest task redraws the view.
            this.pildiAsyncTask.cancel(false);
        }
        this.pildiAsyncTask = new PildiLaadimiseAsyncTask();
        this.pildiAsyncTask.execute();
    }



    private class PildiLaadimiseAsyncTask extends AsyncTask<Integer, Integer, Exception> {
        @Override
        protected void onPreExecute() {
            OotamiseAken.andmeteLaadimine(activity);
        }

        @Override
        protected Exception doInBackground(Integer... params) {
            try {
                VeebiServer serv = new VeebiServer(getContext());
                // The server method takes a list, so the single product is wrapped in a
                // one-element list.
                serv.downloadKaupadePildid(new ArrayList<>(Arrays.asList(kaup)));
                return null;
            } catch (Exception ex) {
                return ex;
            }
        }

        @Override
        public void onPostExecute(Exception ex) {
            // The dialog closes on success and on failure; a failure is only logged and the
            // placeholder stays.
            OotamiseAken.peida();
            if (ex!=null) {
                Util.log(ex.getMessage());
            }
            else {
                kuvaPilt();
            }
        }
    }

    /**
     * Callback that receives an existing picture file for showing it at full size.
     */
    public interface KaubaPiltViewListener {
        void näitaSuurelt(File pildiFail);
    }
}
