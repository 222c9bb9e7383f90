/*
 * One price-list row for a kaubakood, with price, minimum quantity, validity, VAT and client
 * fields. Boxed fields left null mark values that were not given. toString shows the price with
 * its load date.
 */
package kma.tellikma.data;

import android.text.format.DateFormat;

import java.util.Date;

import kma.tellikma.Seaded;

public class HinnakirjaKaup {
    public String kaubakood;
    public double hind;
    public double minKogus;
    public long laadimisAeg;
    /**
     * Null means no bound; algusAeg and lõppAeg start null.
     */
    public Long algusAeg;
    public Long lõppAeg;
    public double km;
    public String kliendikood;
    public String kampaaniakood;
    public String tüübikood;
    public String tüübinimi;
    public int sortiment;
    public Double kliendiBaashind;
    public Double laoseis;
    public boolean läbimüüdud;
    public Double müügihind;
    public Boolean saadaval;
    public String lisainfo;

    public HinnakirjaKaup() {
        kaubakood = "";
        hind = 0;
        minKogus = 0;
        algusAeg = null;
        lõppAeg = null;
        km = 0;
        kliendikood = "";
        kampaaniakood = "";
        tüübikood = "";
        tüübinimi = "";
        // Defaults to 1, not 0.
        sortiment = 1;
        kliendiBaashind = null;
        laoseis = null;
        läbimüüdud = false;
        müügihind = null;
        saadaval = null;
        lisainfo = "";
    }

    public String toString() {
        // laadimisAeg is not set by the constructor, so it shows the date of 0 ms until assigned.
        return Seaded.hindViewFormat.format(hind) + " (" + DateFormat.format("dd.MM.yyyy", new Date(laadimisAeg)) + ")";
    }
}
