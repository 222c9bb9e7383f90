/*
 * Shows one product's price history as a table. kuvaAjalugu picks a single price list history for
 * the product: the customer's own prices first, then the customer's price category, then the base
 * prices. It hands that history to kuva, which adds a header row followed by one row per entry,
 * with its validity period in the first column and its formatted price in the second. Rows are
 * appended with addView; nothing in this class removes earlier rows. The database handle is taken
 * once, in the constructor, and used on every lookup.
 */
package kma.tellikma.controls;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.TellikmaTheme;
import kma.tellikma.data.HinnakirjaKaup;
import kma.tellikma.data.Klient;
import kma.tellikma.data.TellikmaDB;

/**
 * {@link TableLayout}, milles kuvatakse kauba hindade ajalugu.
 */
public class KaubaHinnaAjaluguView extends TableLayout {
    /**
     * This is the two-argument constructor used when the view is inflated from XML; db must be set
     * here, before kuvaAjalugu is called.
     */
    public KaubaHinnaAjaluguView(Context context, AttributeSet attrs) {
        super(context, attrs);
        db = TellikmaDB.getInstance(context);
    }

    TellikmaDB db = null;

    /**
     * Only one of the three histories is ever shown, never a merge: if the customer has no own
     * entries but the price category has some, only the category entries are shown. A null or
     * unresolved klientKood goes straight to base prices.
     */
    public void kuvaAjalugu(String kaupKood, String klientKood) {
        ArrayList<HinnakirjaKaup> ajalugu = new ArrayList<>();
        // A null klientKood skips the customer lookup, and a lookup that returns null is treated
        // the same way.
        Klient klient = klientKood != null ? db.getKlient(klientKood) : null;
        if (klient == null) {
            // Kui klient puudub, siis kasutame baashinda
            ajalugu = db.getKaubaHinnaAjalugu(kaupKood, Klient.baasKliendikood);
        } else {
            // Kui klient on antud, siis kasutaks esmalt klientspetsiifilist hinda
            ajalugu = db.getKaubaHinnaAjalugu(kaupKood, klient.kood);
            if (ajalugu.size() == 0) {
                // kui kliendi jaoks puudub hind, siis otsime hinnakategooriast
                ajalugu = db.getKaubaHinnaAjalugu(kaupKood, klient.hinnaKatKood);
            }
            if (ajalugu.size() == 0) {
                // kui ka hinnakategoorias hind puudub, siis kasutame baashinda
                ajalugu = db.getKaubaHinnaAjalugu(kaupKood, Klient.baasKliendikood);
            }
        }
        kuva(ajalugu);
    }

    private void kuva(ArrayList<HinnakirjaKaup> ajalugu) {
        kuvaPäis();
        for (HinnakirjaKaup hinnakirja : ajalugu) {
            // The period is "start...end" in dd.MM.yyyy form. A missing start gives "...end", a
            // missing end leaves the period open as "start...", and if both are missing it is just
            // "...".
            String ajavahemik = hinnakirja.algusAeg != null ? DateFormat.format("dd.MM.yyyy", hinnakirja.algusAeg).toString() : "";
            ajavahemik += "...";
            if (hinnakirja.lõppAeg != null) ajavahemik += DateFormat.format("dd.MM.yyyy", hinnakirja.lõppAeg).toString();
            String hind = Seaded.hindViewFormat.format(hinnakirja.hind);

            TextView vaere1 = new TextView(getContext());
            vaere1.setTextAppearance(getContext(), TellikmaTheme.getStyleAttribute(getContext(), R.attr.tekst2));
            vaere1.setText(ajavahemik);

            TextView vaere2 = new TextView(getContext());
            vaere2.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            // MATCH_PARENT height, together with right and center-vertical gravity, keeps the
            // price right-aligned and vertically centred in its cell.
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The margin is in pixels and separates the price column from the period; the header
            // uses 8 instead of 16.
            layoutParams.setMargins(16, 0, 0, 0);
            vaere2.setLayoutParams(layoutParams);
            vaere2.setTextAppearance(getContext(), TellikmaTheme.getStyleAttribute(getContext(), R.attr.tekst2));
            vaere2.setText(hind);

            TableRow rida = new TableRow(getContext());
            rida.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            rida.addView(vaere1);
            rida.addView(vaere2);
            addView(rida);
        }
    }

    /**
     * Builds the header row with the same two-column structure as the data rows, but in the label1
     * style and with localized column titles.
     */
    private void kuvaPäis() {
        TextView vaere1 = new TextView(getContext());
        vaere1.setTextAppearance(getContext(), TellikmaTheme.getStyleAttribute(getContext(), R.attr.label1));
        vaere1.setText(getContext().getString(R.string.periood));

        TextView vaere2 = new TextView(getContext());
        vaere2.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(8, 0, 0, 0);
        vaere2.setLayoutParams(layoutParams);
        vaere2.setTextAppearance(getContext(), TellikmaTheme.getStyleAttribute(getContext(), R.attr.label1));
        vaere2.setText(getContext().getString(R.string.hind));

        TableRow rida = new TableRow(getContext());
        rida.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rida.addView(vaere1);
        rida.addView(vaere2);
        addView(rida);
    }
}
