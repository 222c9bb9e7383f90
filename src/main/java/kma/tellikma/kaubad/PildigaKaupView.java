/*
 * Shows one Kaup as a tile with its picture, code and name, price and stock level. The constructor
 * inflates the layout, gets the TellikmaDB instance and calls setKaup. setKaup can be called again
 * to rebind the same view to another item. onSizeChanged keeps the picture square at the view's
 * width, deferring the layout change with post so it runs after the current layout pass.
 */
package kma.tellikma.kaubad;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.HinnakirjaKaup;
import kma.tellikma.data.Kaup;
import kma.tellikma.data.Klient;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.usecase.FailiHaldus;

public class PildigaKaupView extends LinearLayout {
    TellikmaDB db = null;

    ImageView imageView;
    TextView textKaup;
    TextView textHind;
    TextView textLaoseis;
    Kaup kaup;

    Dokument tellimus;
    String kliendikood = null;

    /**
     * Last width reported by onSizeChanged; the posted resize compares the image width against it.
     */
    private int laius = 0;
    Context context;

    /**
     * Text colour of textKaup captured on the first setKaup before any recolouring, so later binds
     * can restore it.
     */
    private ColorStateList vaikimisiVärv;

    public PildigaKaupView(Context context, Kaup kaup, Dokument tellimus, String kliendikood) {
        super(context);

        db = TellikmaDB.getInstance(context);
        this.tellimus = tellimus;
        this.kliendikood = kliendikood;
        this.context = context;

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.pildigakaup, this, true);

        imageView = (ImageView) findViewById(R.id.imageView);
        textKaup = (TextView) findViewById(R.id.textKaup);
        textHind = (TextView) findViewById(R.id.textHind);
        textLaoseis = (TextView) findViewById(R.id.textLaoseis);

        setKaup(kaup);
    }

    /**
     * Reads the width from the image's layout params, which onSizeChanged keeps equal to the view
     * width. The cast requires the image to sit inside a RelativeLayout.
     */
    public int getLaius() {
        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
        return layout.width;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        laius = w;

        post(() -> {
            // The check avoids another layout request when the size is already right. For example,
            // a view 300 px wide sets the image to 300×300 once, and later calls with w = 300
            // change nothing.
            if (imageView.getLayoutParams().width != laius) {
                imageView.getLayoutParams().width = laius;
                imageView.getLayoutParams().height = laius;
                imageView.requestLayout();
            }
        });
    }

    public void setKaup(Kaup kaup) {
        this.kaup = kaup;

        // A null item only clears the reference; the shown picture and texts keep their previous
        // content.
        if (kaup == null) return;

        File failitee = new File(FailiHaldus.getPildikataloog(), kaup.getPildiNimi());

        // The picture is loaded from the picture directory only when the item names a file and
        // that file exists. Otherwise the image is cleared, so a rebound view does not keep the
        // previous item's picture. The 200 is passed to Util.getBitmap as is.
        if (kaup.getPildiNimi().length() > 0 && failitee.exists()) {
            Bitmap pilt = Util.getBitmap(failitee,200);
            imageView.setImageBitmap(pilt);
        }  else {
            imageView.setImageBitmap(null);
        }

        if (vaikimisiVärv == null) {
            vaikimisiVärv = textKaup.getTextColors();
        }
        textKaup.setText(kaup.kood + " " + kaup.getNimetusEkraanile());
        // With kasTelema, the name colour comes from hkaup.tüübikood, and codes "1" to "5" each
        // map to a colour resource. Any other code leaves color at 0 and falls back to the default
        // colour. Otherwise a campaign code colours the name, and codes starting with
        // valikuliseKampaaniaTunnus get a separate colour.
        if (Seaded.kasTelema) {
            if (kaup.hkaup != null && kaup.hkaup.tüübikood.length() > 0) {
                String tüüp = kaup.hkaup.tüübikood;
                int color = 0;
                if (tüüp.equals("1")) color = getContext().getResources().getColor(R.color.kaubatüüp1);
                else if (tüüp.equals("2")) color = getContext().getResources().getColor(R.color.kaubatüüp2);
                else if (tüüp.equals("3")) color = getContext().getResources().getColor(R.color.kaubatüüp3);
                else if (tüüp.equals("4")) color = getContext().getResources().getColor(R.color.kaubatüüp4);
                else if (tüüp.equals("5")) color = getContext().getResources().getColor(R.color.kaubatüüp5);

                if (color != 0)
                    textKaup.setTextColor(color);
                else textKaup.setTextColor(vaikimisiVärv);
            } else {
                textKaup.setTextColor(vaikimisiVärv);
            }
        } else if (!Seaded.kasTelema) {
            if (kaup.hkaup != null && kaup.hkaup.kampaaniakood.length() > 0) {
                if (kaup.hkaup.kampaaniakood.startsWith(Seaded.valikuliseKampaaniaTunnus))
                    textKaup.setTextColor(getContext().getResources().getColor(R.color.valik_kampaania));
                else
                    textKaup.setTextColor(getContext().getResources().getColor(R.color.kampaania));
            } else {
                textKaup.setTextColor(vaikimisiVärv);
            }

        }
        String hind = "";
        // Without an hkaup, the price text is empty and its colour stays as it was. A price whose
        // kliendikood equals Klient.baasKliendikood gets the base price colour; any other
        // kliendikood gets the client price colour.
        if (kaup.hkaup != null) {
            hind = Seaded.hindViewFormat.format(kaup.hkaup.hind) + " €";
            if (kaup.hkaup.kliendikood.equals(Klient.baasKliendikood)) {
                textHind.setTextColor(getContext().getResources().getColor(R.color.hind));
            } else { // kliendi erihind
                textHind.setTextColor(getContext().getResources().getColor(R.color.kliendihind));
            }
        }
        textHind.setText(hind);

        String laoseis = "";
        // A null laoseis shows as an empty string rather than zero.
        if (kaup.laoseis != null)
            laoseis = Seaded.kogusFormat.format(kaup.laoseis);
        textLaoseis.setText(laoseis);
    }
}
