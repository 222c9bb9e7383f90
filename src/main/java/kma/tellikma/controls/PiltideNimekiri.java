/*
 * Horizontal scrolling strip with one thumbnail per Pilt whose file exists in the given directory,
 * with optional marking by long press or checkbox. The marking state lives in each Pilt's märgitud
 * flag and is read back through the Pilt stored as each row's tag, so getMärgitudPildid sees only
 * rows bound with marking enabled. While any image is marked, checkboxes show on every row,
 * otherwise on none. A tap reports the image, and each marking change reports the current marked
 * list to the listener.
 */
package kma.tellikma.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;

import kma.tellikma.R;
import kma.tellikma.Util;
import kma.tellikma.data.Pilt;

/**
 * Piltide horisontaalne nimekiri koos märgistamisega
 */
public class PiltideNimekiri extends HorizontalScrollView {
    /**
     * A HorizontalScrollView holds a single child, so every row goes into this inner horizontal
     * layout.
     */
    LinearLayout viewPildid;

    public interface PiltideNimekiriListener {
        void piltValitud(Pilt pilt);
        void märgistusMuutus(ArrayList<Pilt> märgitudPildid);
    }
    PiltideNimekiriListener listener;

    public PiltideNimekiri(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        viewPildid = new LinearLayout( getContext());
        viewPildid.setOrientation(LinearLayout.HORIZONTAL);
        addView(viewPildid);
    }

    public void bindPildid(String kataloog, ArrayList<Pilt> pildid, boolean märgistamineLubatud) {
        // Old rows are removed first, so a null directory or list leaves the strip empty.
        viewPildid.removeAllViews();
        if (kataloog == null || pildid == null) return;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (final Pilt pilt : pildid) {
            File segTeeLokaalne = new File( kataloog, pilt.failinimi );
            // Records whose file is missing get no row, so the strip may be shorter than the list.
            if (!segTeeLokaalne.exists()) continue;

            View view = inflater.inflate( R.layout.item_saatelehe_pilt, null);

            ImageView imgPilt = (ImageView) view.findViewById(R.id.imageView);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);

            final Bitmap bitmapThumb = Util.getBitmapThumb(segTeeLokaalne, getContext() );
            imgPilt.setImageBitmap(bitmapThumb);
            imgPilt.setOnClickListener( v -> {
                if (listener != null) listener.piltValitud(pilt);
            });

            if (märgistamineLubatud) {
                imgPilt.setOnLongClickListener(v -> {
                    // Long press toggles only while nothing is marked and otherwise clears every
                    // mark; with two of three marked, a long press on any image unmarks both, and
                    // a second long press then marks that image.
                    if (getMärgitudPildid().size() > 0) tühistaMärgistused();
                    else {
                        pilt.märgitud = !pilt.märgitud;
                        checkBox.setChecked( pilt.märgitud );
                    }
                    uuendaView();
                    if (listener != null) listener.märgistusMuutus( getMärgitudPildid() );
                    return true;
                });

                checkBox.setChecked( pilt.märgitud );
                // This uses only the rows added so far, so the uuendaView call after the loop sets
                // the final visibility for all rows.
                checkBox.setVisibility( getMärgitudPildid().size() > 0 ? VISIBLE : GONE);
                checkBox.setOnClickListener( v -> {
                    pilt.märgitud = checkBox.isChecked();
                    uuendaView();
                    if (listener != null) listener.märgistusMuutus( getMärgitudPildid() );
                });

                // The tag is how getMärgitudPildid, tühistaMärgistused and uuendaView find each
                // row's Pilt.
                view.setTag(pilt);
            }

            viewPildid.addView(view);
        }
        if (märgistamineLubatud) uuendaView();

    }

    public ArrayList<Pilt> getMärgitudPildid() {
        ArrayList<Pilt> pildid = new ArrayList<>();
        for (int n = 0; n < viewPildid.getChildCount(); n++) {
            // Rows bound without marking have no tag and are skipped.
            Pilt pilt = (Pilt) viewPildid.getChildAt(n).getTag();
            if (pilt != null && pilt.märgitud) pildid.add(pilt);
        }
        return pildid;
    }

    private void tühistaMärgistused() {
        for (int n = 0; n < viewPildid.getChildCount(); n++) {
            Pilt pilt = (Pilt) viewPildid.getChildAt(n).getTag();
            // Called only from the long-press handler, which exists only when marking is enabled,
            // so every row here has a Pilt tag.
            pilt.märgitud = false;
            CheckBox checkBox = (CheckBox) viewPildid.getChildAt(n).findViewById(R.id.checkBox);
            checkBox.setChecked(pilt.märgitud);
        }
    }

    private void uuendaView(){
        // One mark anywhere shows the checkboxes on every row.
        int kasNäha = getMärgitudPildid().size() > 0 ? VISIBLE : GONE;
        for (int n = 0; n < viewPildid.getChildCount(); n++) {
            CheckBox checkBox = (CheckBox) viewPildid.getChildAt(n).findViewById(R.id.checkBox);
            checkBox.setVisibility(kasNäha);
        }
    }

    public void setListener(PiltideNimekiriListener listener) {
        this.listener = listener;
    }


}
