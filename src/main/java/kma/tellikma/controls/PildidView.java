/*
 * Compound layout that inflates view_pildid and connects its camera button, PiltideNimekiri strip
 * and send button to one PildidViewListener. Each callback is forwarded only while a listener is
 * set, so with a null listener taps do nothing. The send button is visible only while at least one
 * image is marked, recomputed both on every marking change and after every kuvaPildid.
 */
package kma.tellikma.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;

import kma.tellikma.R;
import kma.tellikma.data.Pilt;

/**
 * Pildid CRMi tegevusele
 */
public class PildidView extends LinearLayout {

    /**
     * Filled by findViews; PildidFragment reads it directly to get the marked images.
     */
    PiltideNimekiri piltideNimekiri;

    /**
     * Implemented by PildidFragment to handle camera taps, a tapped image and sending the marked
     * images.
     */
    public interface PildidViewListener {
        void kaamera();
        void piltValitud(Pilt pilt);
        void saadaPildid();
    }
    PildidViewListener listener;

    // Disainerelemendid
    public  ImageButton buttonKaamera;
    Button  buttonSaadaPildid;

    public PildidView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View parent = inflater.inflate(R.layout.view_pildid, this);
        findViews(parent);

        // Disabling the button for 500 ms after a tap stops a quick double tap from sending two
        // camera requests, while the listener itself is called at once.
        buttonKaamera.setOnClickListener( v -> {
            buttonKaamera.setEnabled(false);
            buttonKaamera.postDelayed( () -> {
                buttonKaamera.setEnabled(true);
            }, 500);
            if (listener != null) listener.kaamera();
        });

        piltideNimekiri.setListener( new PiltideNimekiri.PiltideNimekiriListener() {
            @Override
            public void piltValitud(Pilt pilt) {
                if (listener != null) listener.piltValitud(pilt);
            }

            @Override
            public void märgistusMuutus(ArrayList<Pilt> märgitudPildid) {
                // Hides the send button as soon as the last mark is removed.
                buttonSaadaPildid.setVisibility( märgitudPildid.size() > 0 ? VISIBLE : GONE );
            }
        });

        buttonSaadaPildid.setOnClickListener( v -> {
            if (listener != null) listener.saadaPildid();
        });
    }

    private void findViews(View parent) {
        piltideNimekiri = (PiltideNimekiri) parent.findViewById(R.id.piltideNimekiri);
        buttonKaamera = (ImageButton) parent.findViewById(R.id.buttonKaamera);
        buttonSaadaPildid = (Button) parent.findViewById(R.id.buttonSaadaPildid);
    }

    public void setListener(PildidViewListener listener) {
        this.listener = listener;
    }

    /**
     * Each Pilt carries its own märgitud flag, so send button visibility is recomputed from the
     * bound rows instead of assumed hidden.
     */
    public void kuvaPildid(ArrayList<Pilt> pildid, String kataloog, boolean märgistamineLubatud) {
        piltideNimekiri.bindPildid( kataloog, pildid, märgistamineLubatud);
        buttonSaadaPildid.setVisibility( piltideNimekiri.getMärgitudPildid().size() > 0 ? VISIBLE : GONE );
    }

    public void muudetav(boolean muudetav) {
        // The button is both disabled and hidden when the list is read-only.
        buttonKaamera.setEnabled(muudetav);
        buttonKaamera.setVisibility( muudetav ? VISIBLE : GONE );
    }

}
