/*
 * Lists a client's history documents and builds product history tables for other screens. onCreate
 * needs a kliendikood extra, loads that client's documents through TellikmaDB.getParhisDokumendid,
 * and lets kuvaParhis add one row per document showing the dates and numbers of the source order
 * and of the document itself. Tapping an underlined number opens ParhisActivity for that document.
 * The static kuvaKaubaParhis, used by KaubaParhisView, first picks which entries to show by
 * pairing follow-up documents with their source through algDokNr; kuvaKaubaParhisRida then draws
 * each picked entry. Entries whose liik is "order" are rendered differently from all others.
 */
package kma.tellikma.mmt;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Objects;

import kma.tellikma.BaseActivity;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.TellikmaTheme;
import kma.tellikma.Util;
import kma.tellikma.data.Parhis;
import kma.tellikma.data.TellikmaDB;

public class ParhisListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_parhis_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TableLayout table = findViewById(R.id.tableParhis);

        // Read extra
        Bundle extras = getIntent().getExtras();

        // Without a client code there is nothing to list, so the activity closes. Any exception
        // while loading or drawing is swallowed and leaves the table as far as it got.
        if( extras != null && extras.containsKey("kliendikood") ) {

            try {
                // Kuva parhismenüü
                kuvaParhis( table, extras.getString("kliendikood") );

            } catch (Exception e) {

            }
        }else{
            finish();
            return;
        }

        setTitle( getString(R.string.app_name) + " - " + getString(R.string.ajalugu) );
    }


    private void kuvaParhis(TableLayout table, String kliendikood) {
        TellikmaDB db = TellikmaDB.getInstance(this);
        ArrayList<Parhis> parhisDokumendid = db.getParhisDokumendid(kliendikood);

        kuvaParhis(this, table, parhisDokumendid);
    }

    /**
     * The columns are source date, source number, own date and own number. An "order" entry puts
     * its own date and a clickable number in the first two and "-" in the last two. Any other
     * entry looks up its source by algDokNr; for example, invoice B7 made from order A1 shows A1's
     * date, A1, B7's date and a clickable B7. algDokNr must be non-null because its length is
     * read.
     */
    public void kuvaParhis(Context context, TableLayout table, ArrayList<Parhis> parhisDokumendid) {
        View.OnClickListener onRowClick =  new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the Parhis stored on the tapped number view. Its dokNr and
                // kliendikood become the two extras ParhisActivity requires.
                Parhis dok = (Parhis) v.getTag();

                Intent intent = new Intent();
                intent.setClass(ParhisListActivity.this, ParhisActivity.class);

                intent.putExtra("doknr", dok.dokNr);
                intent.putExtra("kliendikood", dok.kliendikood);

                // Start Activity
                context.startActivity(intent);
            }
        };

        // Pane andmed tabelisse
        for (Parhis dok : parhisDokumendid) {
            // Real
            TableRow row = new TableRow(context);
            TableRow.LayoutParams rowLP = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT);
            row.setLayoutParams(rowLP);

            // The source lookup scans the whole list again for every row.
            Parhis algDok = getDok(parhisDokumendid, dok.algDokNr);

            // Kuupäev
            TextView textKpv = koostaTableiVäli(context);

            if( dok.liik.toLowerCase().equals("order") )
                textKpv.setText( Util.kpvTeisendus(dok.kpv, false) );
            else
            if (algDok != null)
                textKpv.setText( Util.kpvTeisendus(algDok.kpv, false) );
            else
                textKpv.setText( "-" );

            row.addView(textKpv);

            // Alginumber
            TextView textAlgnumber = koostaTableiVäli(context);

            // In this column only an order's own number is clickable; a source number shown for
            // other entries is plain text.
            if( Objects.equals(dok.liik.toLowerCase(), "order") ) {
                Util.jooniAlla(textAlgnumber, dok.dokNr);
                textAlgnumber.setTag(dok);
                textAlgnumber.setOnClickListener(onRowClick);
            } else if( dok.algDokNr.length() > 0 )
                textAlgnumber.setText(dok.algDokNr);
            else
                textAlgnumber.setText( "-" );

            row.addView(textAlgnumber);

            // Kuupäev
            textKpv = koostaTableiVäli(context);

            if( Objects.equals(dok.liik.toLowerCase(), "order") )
                textKpv.setText( "-" );
            else
                textKpv.setText( Util.kpvTeisendus(dok.kpv, false));

            row.addView(textKpv);

            // Dokumendinumber
            TextView textNumber = koostaTableiVäli(context);

            if( Objects.equals(dok.liik.toLowerCase(), "order") )
                textNumber.setText( "-" );
            else {
                Util.jooniAlla(textNumber, dok.dokNr);
                textNumber.setTag(dok);
                textNumber.setOnClickListener(onRowClick);
            }

            row.addView(textNumber);

            // Lisa real
            TableRow.LayoutParams headLp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
            table.addView(row, headLp);
        }
    }

    /**
     * Returns the first entry whose dokNr equals algDokNr, or null when algDokNr is empty or
     * nothing matches; with duplicate numbers, the earliest entry wins.
     */
    private Parhis getDok(ArrayList<Parhis> parhisDokumendid, String algDokNr){
        if( algDokNr.length() == 0 )
            return null;

        for (Parhis dok : parhisDokumendid)
            if (dok.dokNr.equals(algDokNr))
                return dok;

        return null;
    }

    /**
     * Builds one cell with wrap width, full row height, 8-pixel margins, the tekst2 style resolved
     * against this activity's theme, and left-aligned text centered vertically.
     */
    private TextView koostaTableiVäli(Context context) {
        TextView text = new TextView(context);
        TableRow.LayoutParams LP3 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        LP3.setMargins(8, 8, 8, 8);
        text.setLayoutParams(LP3);
        text.setTextAppearance( this, TellikmaTheme.getStyleAttribute(this, R.attr.tekst2) );
        text.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        return text;
    }

    /**
     * Picks the rows first. For each order (liik compared ignoring case), every entry whose
     * algDokNr equals the order's number is shown in place of the order, and the order itself is
     * shown only if there is no such entry. Any other entry is shown only when no entry in the
     * list has its algDokNr as dokNr. For example, order O1, invoice I1 from O1 and invoice I2
     * from an absent O9 give the rows I1 and I2.
     */
    public static void kuvaKaubaParhis(Context context, TableLayout tableParhis, ArrayList<Parhis> dokParhis) {
        ArrayList<Parhis> kuvatavRead = new ArrayList<Parhis>();

        for( Parhis logi : dokParhis){
           if (logi.liik.equalsIgnoreCase("order")){
               boolean leitud = false;

               for( Parhis seotudLogi : dokParhis)
                   if (seotudLogi.algDokNr.equals(logi.dokNr)){
                       kuvatavRead.add(seotudLogi);
                       leitud = true;
                   }

               if ( !leitud)
                   kuvatavRead.add(logi);

           }else{
                // Kas real on ka Order`ist seotud
               boolean orderKuvatud = false;
               for( Parhis kuvatudLogi : dokParhis)
                   if( kuvatudLogi.dokNr.equals(logi.algDokNr)){
                       orderKuvatud = true;
                       break;
                   }

               if( !orderKuvatud)
                   kuvatavRead.add(logi);
           }
        }

        // Kuva logiridu
        for( Parhis kuvatudLogi : kuvatavRead){
            String kpv = "";
            String kogus = "";

            Parhis algDok = null;

            // The source is the first entry whose dokNr matches a non-empty algDokNr; otherwise it
            // stays null.
            for( Parhis logi : dokParhis)
                if( kuvatudLogi.algDokNr.length() > 0 &&  logi.dokNr.equals(kuvatudLogi.algDokNr)){
                    algDok = logi;
                    break;
                }

            // The text cells read "source (own)". An entry whose liik is exactly "order" shows its
            // own date and quantity followed by empty parentheses. Any other entry shows the
            // source's value, or nothing without a source, and then its own value in parentheses;
            // for example, source quantity 10 and own quantity 8 give "10 (8)" when kogusFormat
            // prints plain integers.
            if( kuvatudLogi.liik.equals("order")) {
                kpv = Util.kpvTeisendus(kuvatudLogi.kpv, false) + " ()" ;
                kogus = Seaded.kogusFormat.format(kuvatudLogi.kogus) + " ()";
            }else{
                kpv = (algDok != null ? Util.kpvTeisendus(algDok.kpv, false) : "") + " (" + Util.kpvTeisendus(kuvatudLogi.kpv, false) + ")";
                kogus = (algDok != null ? Seaded.kogusFormat.format(algDok.kogus) : "") + " ("+Seaded.kogusFormat.format(kuvatudLogi.kogus)+")";
            }

            kuvaKaubaParhisRida(context, tableParhis, kpv, kogus, algDok,  kuvatudLogi);
        }
    }

    /**
     * Adds one row: date and quantity texts, then a right-aligned group holding the document
     * numbers in the same "source (own)" form.
     */
    private static void kuvaKaubaParhisRida(Context context, TableLayout table, String kpv, String kogus, Parhis algDok, Parhis dok) {

        // Real
        TableRow row = new TableRow(context);
        TableRow.LayoutParams LP = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(LP);

        // Kuupäev
        TextView text = new TextView(context);
        text.setTextAppearance(context, TellikmaTheme.getStyleAttribute(context, R.attr.tekst2));
        text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        LP = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.MATCH_PARENT);
        text.setLayoutParams(LP);
        text.setText(kpv);
        row.addView(text);

        // Kogus
        text = new TextView(context);
        text.setTextAppearance(context, TellikmaTheme.getStyleAttribute(context,R.attr.tekst2));
        text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        LP = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.MATCH_PARENT);
        LP.setMargins(8, 0, 0, 0);
        text.setLayoutParams(LP);
        text.setText( kogus );
        row.addView(text);

        // Number
        LinearLayout layoutNumber = new LinearLayout(context);
        layoutNumber.setGravity(Gravity.RIGHT);

        // Weight 1 lets the number group take the rest of the row, and its right gravity pushes
        // the numbers to the row end.
        LP = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT, 1);
        LP.setMargins(4, 8, 0, 8);
        layoutNumber.setLayoutParams(LP);

        TextView textDokNr = new TextView(context);
        textDokNr.setTextAppearance(context, TellikmaTheme.getStyleAttribute(context, R.attr.tekst2));

        TableRow.LayoutParams textParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        textDokNr.setLayoutParams(textParams);

        TextView textAlgDokNr = new TextView(context);
        textAlgDokNr.setTextAppearance(context, TellikmaTheme.getStyleAttribute(context, R.attr.tekst2));

        textParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = 4;
        textAlgDokNr.setLayoutParams(textParams);

        // Opens ParhisActivity through the given context for whichever Parhis is tagged on the
        // tapped number.
        View.OnClickListener onRowClick =  new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Parhis dok = (Parhis) v.getTag();

                Intent intent = new Intent();
                intent.setClass(context, ParhisActivity.class);

                intent.putExtra("doknr", dok.dokNr);
                intent.putExtra("kliendikood", dok.kliendikood);

                // Start Activity
                context.startActivity(intent);
            }
        };

        if( dok.liik.equals("order")){
            Util.jooniAlla(textDokNr, dok.dokNr);

            textDokNr.setTag(dok);
            textDokNr.setOnClickListener(onRowClick);

            layoutNumber.addView(textDokNr);

            textAlgDokNr.setText("()");
            layoutNumber.addView(textAlgDokNr);
        }else{
            // Without a source, only the own number in parentheses is shown. Each shown number
            // opens its own document, the source number through algDok's tag.
            if( algDok != null) {
                Util.jooniAlla(textDokNr, algDok.dokNr);

                textDokNr.setTag(algDok);
                textDokNr.setOnClickListener(onRowClick);

                layoutNumber.addView(textDokNr);
            }

            Util.jooniAlla(textAlgDokNr, " (" + dok.dokNr + ")");

            textAlgDokNr.setTag(dok);
            textAlgDokNr.setOnClickListener(onRowClick);

            layoutNumber.addView(textAlgDokNr);
        }
        row.addView(layoutNumber);

        TableRow.LayoutParams headLp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        table.addView(row, headLp);
    }
}
