/*
 * Inflates a table into this frame and fills it with a product's document history, passing row
 * building to ParhisListActivity.kuvaKaubaParhis and hiding the table when the list is empty.
 */
package kma.tellikma.mmt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TableLayout;

import java.util.ArrayList;

import kma.tellikma.R;
import kma.tellikma.Util;
import kma.tellikma.data.Parhis;

public class KaubaParhisView extends FrameLayout {
    TableLayout tableParhis;

    public KaubaParhisView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.view_kauba_parhis, this);
        tableParhis = view.findViewById(R.id.tableParhis);
    }

    /**
     * Rows are appended and never cleared, so a second call on the same view repeats them. A null
     * list throws inside the try and is only logged.
     */
    public void kuvaParhis(ArrayList<Parhis> dokParhis){
        try {
            if (dokParhis.size() > 0) {
                tableParhis.setVisibility(VISIBLE);
                ParhisListActivity.kuvaKaubaParhis(getContext(), tableParhis, dokParhis);
            } else
                tableParhis.setVisibility(GONE);
        }catch (Exception ex){
            Util.log(ex.getMessage());
        }
    }
}
