/*
 * Fills a fixed table with a product's recent order lines, one table row per line showing order
 * date, quantity, price and delivery date. kuvaViimased5 writes into rows that already exist in
 * the inflated layout instead of adding any, and hides the whole table when the list is empty.
 */
package kma.tellikma.kaubad;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.data.DokumendiRida;
import kma.tellikma.data.Pakend;

public class KaubaViimasedTellimisedView extends FrameLayout {

    // UI
    TableLayout tableViimased;


    public KaubaViimasedTellimisedView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewTeinel = inflater.inflate(R.layout.view_kauba_viimased_tellimised, this);

        tableViimased = viewTeinel.findViewById(R.id.tableViimased5);

    }

    public void kuvaViimased5(ArrayList<DokumendiRida> viimased5, Pakend pakend) {
        try {
            if (viimased5.size() > 0)
                tableViimased.setVisibility(VISIBLE);
            else
                tableViimased.setVisibility(GONE);

            for (DokumendiRida viimaneRida : viimased5) {
                // List position i goes to table child i + 1, so the first child is skipped;
                // entries beyond the table's rows find null and are ignored.
                TableRow readVaade = (TableRow) tableViimased.getChildAt(viimased5.indexOf(viimaneRida) + 1);
                if (readVaade != null) {
                    TextView kuupäevaText = (TextView) readVaade.getChildAt(0);
                    if (kuupäevaText != null)
                        kuupäevaText.setText(DateFormat.format("dd.MM.yyyy", viimaneRida.dokument.aeg));
                    TextView kogusText = (TextView) readVaade.getChildAt(1);
                    // Quantity is shown in packages when a pakend is given, e.g. 24 divided by a
                    // pakend kogus of 6 shows 4; a zero quantity shows "-" for both quantity and
                    // price.
                    if (kogusText != null)
                        kogusText.setText(viimaneRida.kogus != 0 ? Seaded.kogusFormat.format(viimaneRida.kogus / (pakend != null ? pakend.kogus : 1)) : "-");
                    TextView hindText = (TextView) readVaade.getChildAt(2);
                    if (hindText != null)
                        hindText.setText(viimaneRida.kogus != 0 ? Seaded.hindViewFormat.format(viimaneRida.getHind()) : "-");
                    TextView tarneaegText = (TextView) readVaade.getChildAt(3);
                    // A tarneaeg of zero or less counts as unset and shows "-".
                    if (tarneaegText != null)
                        tarneaegText.setText(viimaneRida.dokument.tarneaeg > 0 ? (DateFormat.format("dd.MM.yyyy", viimaneRida.dokument.tarneaeg)) : "-");
                }
            }

        }
        catch (Exception e) {
            // Any failure, such as a null list or a line without dokument, is only logged, and the
            // rows already filled stay as they are.
            Util.log(e.getMessage());
        }
    }

}
