/*
 * VAT summary. getKäibemaksud walks the document rows and finds or creates one bucket per rate.
 * Into each bucket it adds the row amount, quantity times getHind(), and the tax on that amount.
 * Each instance holds its rate and two running totals that start at zero.
 */
package kma.tellikma.data;

import java.util.ArrayList;

public class Kaibemaks {
    /**
     * Groups lines by VAT rate in first-seen order; an empty list gives an empty result.
     */
    public static ArrayList<Kaibemaks> getKäibemaksud(ArrayList<DokumendiRida> ridad) {
        ArrayList<Kaibemaks> kmd = new ArrayList<>();

        for (DokumendiRida dr : ridad) {
            // otsi, kas juba oleme selle määraga arvestanud
            Kaibemaks km = null;
            // Linear search over the buckets found so far; there are few rates, so this is cheap.
            for (Kaibemaks k : kmd) {
                // Rates are matched with exact double equality, so 20 and 20.0000001 form separate
                // groups.
                if (k.määr == dr.km) {
                    km = k;
                    break;
                }
            }

            if (km == null) {
                km = new Kaibemaks(dr.km);
                kmd.add(km);
            }

            km.summaEnne += (dr.kogus * dr.getHind());
            // Rate is a percentage; quantity 2 at price 10 with rate 20 adds 20 * 0.2 = 4.
            km.kmSumma += (dr.kogus * dr.getHind()) * (km.määr / 100);
        }

        return kmd;
    }

    /**
     * Percentage value: 20 means 20 %.
     */
    public double määr;
    public double kmSumma = 0;
    public double summaEnne = 0;

    public Kaibemaks(double määr) {
        this.määr = määr;
    }
}
