/*
 * Shows the lines of one client history document as a striped table. onCreate reads the client
 * code and document number from the intent extras and loads the lines with
 * TellikmaDB.getDokParhis. The screen closes when an extra is missing, the query throws or no
 * lines come back. Otherwise kuvaParhis builds one row per line with product code, name and
 * formatted quantity.
 */
package kma.tellikma.mmt;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

import kma.tellikma.BaseActivity;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.TellikmaTheme;
import kma.tellikma.data.Parhis;
import kma.tellikma.data.TellikmaDB;

public class ParhisActivity extends BaseActivity {

    TellikmaDB db = null;
    TableLayout tableParhis;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db = TellikmaDB.getInstance(this);

        // Read extra
        Bundle extras = getIntent().getExtras();
        ArrayList<Parhis> dokParhis = null;

        setContentView(R.layout.parhis);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        tableParhis = findViewById(R.id.tableParhis);

        // Kui tuli tekst
        if( extras != null && extras.containsKey("kliendikood") && extras.containsKey("doknr") ) {
            String doknr = extras.getString("doknr");

            // Kuva tekst
            TextView textDokNr = findViewById(R.id.textDokNr);
            textDokNr.setText(doknr);

            // Koosta logiandmed
            try {
                // Any query exception is swallowed and leaves dokParhis null, which leads to
                // finish().
                dokParhis = db.getDokParhis(extras.getString("kliendikood"), doknr);

            } catch (Exception e) {

            }
        }

        if( dokParhis == null || dokParhis.size() == 0 ){
            // The return is needed because finish() does not end onCreate; without it kuvaParhis
            // would run on a null or empty list.
            finish();
            return;
        }

        kuvaParhis( dokParhis);

        setTitle( getString(R.string.app_name) + " - " + getString(R.string.ajalugu) );
    }

    private void kuvaParhis(ArrayList<Parhis> dokParhis) {
        // Toggles after each row and starts unshaded, so rows 2, 4, 6 and so on get the highlight
        // colour.
        boolean shade=false;

        for( Parhis tellimus : dokParhis){
            // Real
            TableRow row = new TableRow(this);
            TableRow.LayoutParams rowLp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.WRAP_CONTENT);
            row.setLayoutParams(rowLp);
            if( shade )
                row.setBackgroundColor(TellikmaTheme.getColorTegeletud(this));

            shade = !shade;

            // Kaubakood
            TextView textKood = new TextView(this);
            textKood.setTextAppearance( this, TellikmaTheme.getStyleAttribute(this, R.attr.tekst2) );
            TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            // setMargins takes pixels, not dp.
            lp.setMargins(4, 2, 4, 2);
            textKood.setLayoutParams(lp);
            textKood.setGravity(Gravity.LEFT);
            textKood.setSingleLine(true);
            textKood.setText(tellimus.kaubakood);

            row.addView(textKood);

            // Kaubanimi
            TextView textNimetus = new TextView(this);
            textNimetus.setTextAppearance( this, TellikmaTheme.getStyleAttribute(this, R.attr.tekst2) );
            // Width 0 with weight 1 lets the name column take all the width left by the code and
            // quantity columns.
            lp = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1);
            lp.setMargins(4, 2, 4, 2);
            textNimetus.setLayoutParams(lp);
            textNimetus.setGravity(Gravity.LEFT);

            String kaubaNimetus = tellimus.kaubaNimetus;

            if( tellimus.kaubaNimetus != null )
                textNimetus.setText( kaubaNimetus);
            else
                textNimetus.setText( "" );

            row.addView(textNimetus);

            // Kogus
            TextView textKogus = new TextView(this);
            textKogus.setTextAppearance( this, TellikmaTheme.getStyleAttribute(this, R.attr.tekst2) );
            lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            // The quantity column is right-aligned and has a wider right margin, so numbers line
            // up at the table edge.
            lp.setMargins(4, 2, 8, 2);
            textKogus.setLayoutParams(lp);
            textKogus.setGravity(Gravity.RIGHT);
            textKogus.setSingleLine(true);
            textKogus.setText( Seaded.kogusFormat.format(tellimus.kogus) );

            row.addView(textKogus);

            // Lisa real
            TableRow.LayoutParams headLp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
            tableParhis.addView(row, headLp);
        }
    }
}
