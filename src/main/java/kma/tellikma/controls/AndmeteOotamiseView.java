/*
 * Holds the views of the waiting screen: a description, a status line, a loaded-size label, a
 * percentage progress bar and a cancel button. The constructor inflates the layout without
 * attaching it, sets every field to its idle state and forwards cancel presses to an optional
 * listener. The owner adds the root view and then calls kuvaProgress and kuvaLaetudBaidid as work
 * proceeds.
 */
package kma.tellikma.controls;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import kma.tellikma.R;
import kma.tellikma.TellikmaTheme;

public class AndmeteOotamiseView extends BaseViewMVC {

    Context context;
    TextView textLaadimiselKirjeldus;
    TextView textOlek;
    TextView textLaetudBaidid;
    ProgressBar progressBar;
    Button buttonKatkesta;

    /**
     * Package-private, so only classes in this package can receive cancel presses.
     */
    interface AndmeteOotamiseViewListener {
        void katkesta();
    }

    AndmeteOotamiseViewListener listener;

    public AndmeteOotamiseView(LayoutInflater inflater, @Nullable ViewGroup parent) {
        context = inflater.getContext();
        // Not attached to the parent; the caller returns the root view itself, as
        // AndmeteOotamiseDialog does.
        rootView = inflater.inflate(R.layout.andmeteootamine, parent, false);

        findViews();

        // A maximum of 100 makes the values passed to kuvaProgress percentages.
        progressBar.setMax(100);
        // Tints the bar with the theme's accent colour.
        progressBar.getProgressDrawable().setColorFilter(TellikmaTheme.getAttrColor(context, R.attr.colorAccent), PorterDuff.Mode.SRC_IN);

        buttonKatkesta.setOnClickListener(view -> {
            if (listener != null) {
                listener.katkesta();
            }
        });

        textLaadimiselKirjeldus.setText(context.getString(R.string.oota));
        textOlek.setText("");
        textLaetudBaidid.setText("");
        progressBar.setVisibility(View.INVISIBLE);

        kuvaProgress(0);
    }

    private void findViews() {
        textLaadimiselKirjeldus = (TextView) rootView.findViewById(R.id.textObjekt);
        textOlek = (TextView) rootView.findViewById(R.id.textOlek);
        textLaetudBaidid = (TextView) rootView.findViewById(R.id.textLaetudBaidid);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        buttonKatkesta = (Button) rootView.findViewById(R.id.buttonKatkesta);
    }

    public void setListener(AndmeteOotamiseViewListener listener) {
        this.listener = listener;
    }


    /**
     * Zero hides the bar while keeping its space; any other value shows it, for example 40 shows a
     * bar 40% full.
     */
    public void kuvaProgress(int protsent) {
        if (protsent == 0) {
            progressBar.setVisibility(View.INVISIBLE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
        progressBar.setProgress(protsent);
    }

    /**
     * Zero hides the label but keeps its space in the layout.
     */
    protected void kuvaLaetudBaidid(long baidid) {
        if (baidid == 0) {
            textLaetudBaidid.setVisibility(View.INVISIBLE);
        } else {
            textLaetudBaidid.setVisibility(View.VISIBLE);
        }

        // The division is integer division on a long, so the result is truncated: 1536 bytes shows
        // "1KB" and 2047 bytes also shows "1KB".
        String laetudBaidid = Math.round(baidid / 1024) + "KB";
        textLaetudBaidid.setText(laetudBaidid);
    }

}
