/*
 * Shows the first five rows that the database returns for a product code and client code, with a
 * date, a displayed price and a discount price in each row. The constructor inflates the layout
 * into this view and caches its five row containers and fifteen text fields. kuva then runs the
 * query, shows or hides the whole view and each row by the result count, and fills the visible
 * rows in order.
 */
package kma.tellikma.muugiedendus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.data.DokumendiRida;
import kma.tellikma.data.TellikmaDB;

public class HinnauuringuViimasedView extends LinearLayout {

    /**
     * Each numbered triple is filled from result row N-1 in kuva, next to the row container with
     * the same number.
     */
    TextView textKpv1, textMüügihind1, textAllahindlusHind1;
    TextView textKpv2, textMüügihind2, textAllahindlusHind2;
    TextView textKpv3, textMüügihind3, textAllahindlusHind3;
    TextView textKpv4, textMüügihind4, textAllahindlusHind4;
    TextView textKpv5, textMüügihind5, textAllahindlusHind5;

    View viewRida1, viewRida2, viewRida3, viewRida4, viewRida5;

    /**
     * This two-argument constructor lets the view be declared in an XML layout; init runs
     * inflation straight away.
     */
    public HinnauuringuViimasedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated children directly to this LinearLayout,
        // so findViews must run after this call for findViewById to resolve them.
        inflater.inflate(R.layout.view_hinnauuring_viimased, this);

        findViews();
    }

    private void findViews() {
        viewRida1 = (View)findViewById(R.id.viewRida1);
        viewRida2 = (View)findViewById(R.id.viewRida2);
        viewRida3 = (View)findViewById(R.id.viewRida3);
        viewRida4 = (View)findViewById(R.id.viewRida4);
        viewRida5 = (View)findViewById(R.id.viewRida5);

        textKpv1 = (TextView)findViewById(R.id.textKpv1);
        textMüügihind1 = (TextView)findViewById(R.id.textMüügihind1);
        textAllahindlusHind1 = (TextView)findViewById(R.id.textAllahindlusHind1);

        textKpv2 = (TextView)findViewById(R.id.textKpv2);
        textMüügihind2 = (TextView)findViewById(R.id.textMüügihind2);
        textAllahindlusHind2 = (TextView)findViewById(R.id.textAllahindlusHind2);

        textKpv3 = (TextView)findViewById(R.id.textKpv3);
        textMüügihind3 = (TextView)findViewById(R.id.textMüügihind3);
        textAllahindlusHind3 = (TextView)findViewById(R.id.textAllahindlusHind3);

        textKpv4 = (TextView)findViewById(R.id.textKpv4);
        textMüügihind4 = (TextView)findViewById(R.id.textMüügihind4);
        textAllahindlusHind4 = (TextView)findViewById(R.id.textAllahindlusHind4);

        textKpv5 = (TextView)findViewById(R.id.textKpv5);
        textMüügihind5 = (TextView)findViewById(R.id.textMüügihind5);
        textAllahindlusHind5 = (TextView)findViewById(R.id.textAllahindlusHind5);
    }

    public void kuva(String kaupKood, String klientKood) {
        // The third argument is passed as is; however many rows come back, only indexes 0 to 4 are
        // ever displayed.
        ArrayList<DokumendiRida> read = TellikmaDB.getInstance(getContext()).getKaubaViimasedMüügiedendused(kaupKood, klientKood, 12);

        // An empty result hides the whole view; a later call with rows makes it visible again.
        if (read.size() == 0) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }

        // Row N is visible only when the result has at least N entries; with 3 rows, rows 1 to 3
        // are VISIBLE and rows 4 and 5 are GONE. Hidden rows keep their earlier text, because the
        // fill blocks below skip them.
        viewRida1.setVisibility((read.size()> 0) ? View.VISIBLE : View.GONE);
        viewRida2.setVisibility((read.size()> 1) ? View.VISIBLE : View.GONE);
        viewRida3.setVisibility((read.size()> 2) ? View.VISIBLE : View.GONE);
        viewRida4.setVisibility((read.size()> 3) ? View.VISIBLE : View.GONE);
        viewRida5.setVisibility((read.size()> 4) ? View.VISIBLE : View.GONE);

        if (read.size() > 0) {
            DokumendiRida rida = read.get(0);
            // A new SimpleDateFormat with the default locale and time zone formats the document
            // time as day.month.four-digit year; rida.dokument must not be null.
            String kpv = new SimpleDateFormat("dd.MM.yyyy").format(rida.dokument.aeg);
            textKpv1.setText(kpv);

            // A zero displayed price shows as "-" rather than as a formatted zero.
            String müügihind = (rida.väljapandudHind != 0.0) ? Seaded.hindViewFormat.format(rida.väljapandudHind) : "-";
            textMüügihind1.setText(müügihind);

            // hind can be null, and both null and zero show "-"; the null test must come first,
            // because comparing with 0.0 unboxes the value.
            String allahindlusHind = (rida.hind != null && rida.hind != 0.0) ? Seaded.hindViewFormat.format(rida.hind) : "-";
            textAllahindlusHind1.setText(allahindlusHind);
        }

        // Same steps as the first row, using index 1 and the second set of text fields.
        if (read.size() > 1) {
            DokumendiRida rida = read.get(1);
            String kpv = new SimpleDateFormat("dd.MM.yyyy").format(rida.dokument.aeg);
            textKpv2.setText(kpv);

            String müügihind = (rida.väljapandudHind != 0.0) ? Seaded.hindViewFormat.format(rida.väljapandudHind) : "-";
            textMüügihind2.setText(müügihind);

            String allahindlusHind = (rida.hind != null && rida.hind != 0.0) ? Seaded.hindViewFormat.format(rida.hind) : "-";
            textAllahindlusHind2.setText(allahindlusHind);
        }

        if (read.size() > 2) {
            DokumendiRida rida = read.get(2);
            String kpv = new SimpleDateFormat("dd.MM.yyyy").format(rida.dokument.aeg);
            textKpv3.setText(kpv);

            String müügihind = (rida.väljapandudHind != 0.0) ? Seaded.hindViewFormat.format(rida.väljapandudHind) : "-";
            textMüügihind3.setText(müügihind);

            String allahindlusHind = (rida.hind != null && rida.hind != 0.0) ? Seaded.hindViewFormat.format(rida.hind) : "-";
            textAllahindlusHind3.setText(allahindlusHind);
        }

        if (read.size() > 3) {
            DokumendiRida rida = read.get(3);
            String kpv = new SimpleDateFormat("dd.MM.yyyy").format(rida.dokument.aeg);
            textKpv4.setText(kpv);

            String müügihind = (rida.väljapandudHind != 0.0) ? Seaded.hindViewFormat.format(rida.väljapandudHind) : "-";
            textMüügihind4.setText(müügihind);

            String allahindlusHind = (rida.hind != null && rida.hind != 0.0) ? Seaded.hindViewFormat.format(rida.hind) : "-";
            textAllahindlusHind4.setText(allahindlusHind);
        }

        // This is the last block, so result entries past index 4 are ignored.
        if (read.size() > 4) {
            DokumendiRida rida = read.get(4);
            String kpv = new SimpleDateFormat("dd.MM.yyyy").format(rida.dokument.aeg);
            textKpv5.setText(kpv);

            String müügihind = (rida.väljapandudHind != 0.0) ? Seaded.hindViewFormat.format(rida.väljapandudHind) : "-";
            textMüügihind5.setText(müügihind);

            String allahindlusHind = (rida.hind != null && rida.hind != 0.0) ? Seaded.hindViewFormat.format(rida.hind) : "-";
            textAllahindlusHind5.setText(allahindlusHind);
        }
    }
}
