/*
 * Kaup holds one product's codes, names, prices, stock and units, plus an optional price-list
 * entry (hkaup) and a package list loaded lazily from TellikmaDB. Its helpers prepare the product
 * for display and calculation. They strip a ~...~ prefix from the name, colour the name as HTML by
 * campaign code or novelty, and convert quantities and stock between the default unit and base
 * units using package sizes. They also build the picture file name and URL through
 * Seaded.kasutaja. Many branches read Seaded.kasTelema and Seaded.kasutaja, so both must be set
 * before these helpers run.
 */
package kma.tellikma.data;

import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;

import java.util.ArrayList;

import kma.tellikma.R;
import kma.tellikma.Seaded;

public class Kaup {
    public String kood;
    public String nimetus;
    public String nimetus2;
    public String lisainfo;
    public String joonkood;
    public int kastis;
    public double hind;
    public double km;
    /**
     * null means the stock is unknown, and getLaoseisÜhikutes then returns "".
     */
    public Double laoseis;

    public String grupp;
    public String põhiÜhik;
    public String müügiÜhik;
    public boolean uudistoode;
    public String pilt;
    public String filtreering;
    public double minHind;
    public boolean sooduspartiid;
    public boolean partiivalik;
    public Double omahind;
    public String dokLiigid;
    public boolean hindlukus;

    /**
     * Stays null until a package lookup first loads it through getPakendid.
     */
    public ArrayList<Kaubainfo> kaubaInfo;
    public HinnakirjaKaup hkaup;
    public ArrayList<Pakend> pakendid;
    public ArrayList<DokumendiRida> viimased5;
    public KaubaTunnus kaubaTunnus;

    public Kaup() {
        kood = "";
        nimetus = "";
        nimetus2 = "";
        lisainfo = "";
        joonkood = "";
        kastis = 1;
        hind = 0;
        km = 0;
        laoseis=null;
        grupp = "";
        põhiÜhik = "";
        müügiÜhik = "";
        uudistoode = false;
        pilt = "";
        filtreering = "";
        minHind = 0;
        sooduspartiid = false;
        partiivalik = false;
        omahind = null;
        dokLiigid = "";
        hindlukus = false;
        kaubaInfo = new ArrayList<>();
        hkaup = null;
        pakendid = null;
        viimased5 = null;
        kaubaTunnus = null;
    }

    /**
     * A name such as "~X1~Milk" is shown as "Milk"; the closing tilde is searched from index 1,
     * and "~X1~" with nothing after it, or a name with no second tilde, is returned unchanged.
     */
    public String getNimetusEkraanile() {
        String tulemus = nimetus;
        if (nimetus.indexOf("~") == 0) {
            int lõpp = nimetus.indexOf("~", 1);
            if (lõpp > 0) {
                if (nimetus.length()>lõpp+1) {
                    tulemus = nimetus.substring(lõpp + 1);
                }
            }
        }
        return tulemus;
    }

    /**
     * Loads the list once; a database failure caches an empty list so callers can still iterate,
     * and because the list is then non-null the load is never retried.
     */
    private void getPakendid(TellikmaDB andmebaas) {
        if (pakendid==null) {
            try {
                pakendid = andmebaas.getKaubaPakendid(this);
            } catch (Exception ex) {
                pakendid = new ArrayList<>();
            }
        }
    }

    /**
     * Returns the first package whose nimetus matches ignoring case, or null if none does.
     */
    public Pakend getPakend(String umberusenimetus, TellikmaDB andmebaas) {
        getPakendid(andmebaas);
        for (Pakend pakend:pakendid) {
            if (pakend.nimetus.equalsIgnoreCase(umberusenimetus)) {
                return pakend;
            }
        }
        return null;
    }

    /**
     * Outside Seaded.kasTelema mode this is always põhiÜhik; VAIKIMISI_VIIMANEÜHIK is not handled
     * here and also falls back to põhiÜhik.
     */
    public String getVaikimisiÜhik() {
        if (Seaded.kasTelema!=true) {
            return põhiÜhik;
        }
        if (Seaded.kasutaja.kaubaÜhik == Kasutaja.VAIKIMISI_MÜÜGIÜHIK && müügiÜhik.length()>0) {
            return müügiÜhik;
        }
        return põhiÜhik;
    }

    /**
     * With a default unit whose package holds 12, a quantity of 3 becomes 36; a package size of 1
     * or less, or no matching package, leaves the quantity unchanged.
     */
    public double teisendaKogusPõhiühikutesse(double kogus, TellikmaDB andmebaas) {
        if (Seaded.kasTelema) {
            Pakend pakend = getPakend(getVaikimisiÜhik(), andmebaas);
            if (pakend != null && pakend.kogus>1) {
                return kogus * pakend.kogus;
            }
        }
        return kogus;
    }

    /**
     * In Seaded.kasTelema mode stock is divided by the package size of the requested unit, e.g. 36
     * with size 12 gives "3"; a size of 0 is treated as 1, and an unknown unit gives "".
     */
    public String getLaoseisÜhikutes(String ühik, TellikmaDB andmebaas) {
        if (laoseis == null) {
            return "";
        }
        if (Seaded.kasTelema != true) {
            return Seaded.kogusFormat.format(laoseis);
        }
        getPakendid(andmebaas);
        for (Pakend pakend:pakendid) {
            if (pakend.nimetus.equalsIgnoreCase(ühik)) {
                return Seaded.kogusFormat.format(laoseis/ (pakend.kogus!=0 ? pakend.kogus:1));
            }
        }
        return "";
    }


    /**
     * In Seaded.kasTelema mode the name is always the product code plus ".jpg"; otherwise an http
     * value gives its last path segment, e.g. ".../img/a.png" gives "a.png".
     */
    public String getPildiNimi() {
        if (Seaded.kasTelema) {
            return kood + ".jpg";
        } else {
            try {
                if (pilt.startsWith("http")) {
                    String tulemus = Uri.parse(pilt).getLastPathSegment();
                    if (tulemus==null) {
                        tulemus = "";
                    }
                    return tulemus;
                }
            } catch (Exception ex) {

            }
            // Reached for values that are not http URLs and when URL parsing throws.
            return pilt.trim();
        }
    }

    @Override
    public String toString() {
        return nimetus;
    }

    /**
     * Maps type codes "1" to "5" to colour resources; every other case returns 0, which callers
     * can read as no colour. tüübikood must not be null.
     */
    public int getTelemaColorID(Context context) {
        if (hkaup != null && hkaup.tüübikood.length() > 0) {
            String tüübikood = hkaup.tüübikood;
            if (tüübikood.equals("1")) {
                return context.getResources().getColor(R.color.kaubatüüp1);
            } else if (tüübikood.equals("2")) {
                return context.getResources().getColor(R.color.kaubatüüp2);
            } else if (tüübikood.equals("3")) {
                return context.getResources().getColor(R.color.kaubatüüp3);
            } else if (tüübikood.equals("4")) {
                return context.getResources().getColor(R.color.kaubatüüp4);
            } else if (tüübikood.equals("5")) {
                return context.getResources().getColor(R.color.kaubatüüp5);
            }
        }
        return 0;
    }

    /**
     * A value that is already an http URL is returned as is; otherwise the file name from
     * getPildiNimi is appended to the user's picture server.
     */
    public String getPildiUrl() {
        if (pilt.startsWith("http")) {
            return pilt;
        } else {
            return Seaded.kasutaja.getPildiServer() + getPildiNimi();
        }
    }

    /**
     * Passes "" as the campaign code when there is no price-list entry, because the static
     * overload calls length() on it.
     */
    public Spanned getHtmlKaubaNimetus(Context context) {
        return getHtmlKaubaNimetus(context, getNimetusEkraanile(), hkaup!=null ? hkaup.kampaaniakood:"", uudistoode);
    }

    /**
     * A campaign code takes priority over novelty: a code with the optional-campaign prefix gets
     * one colour, any other code another, and the novelty colour applies only when
     * Seaded.kasHammerJack() is true.
     */
    public static Spanned getHtmlKaubaNimetus(Context context, String nimetus, String kampaaniakood, boolean uudistoode) {
        int väri = 0;
        if (kampaaniakood.length() > 0) {
            if (kampaaniakood.startsWith(Seaded.valikuliseKampaaniaTunnus)) {
                väri = context.getResources().getColor(R.color.valik_kampaania);
            } else {
                väri = context.getResources().getColor(R.color.kampaania);
            }
        } else if (Seaded.kasHammerJack() && uudistoode) {
            väri = context.getResources().getColor(R.color.kliendihind);
        }
        if (väri != 0) {
            // The mask drops the alpha byte so only RGB goes into the font tag; the name is
            // inserted unescaped, so any markup in it is interpreted by Html.fromHtml.
            nimetus = "<font color='#" + Integer.toHexString(väri & 0x00ffffff) + "'>" + nimetus + "</font>";
        }
        if (Seaded.kasCoomor()) {
            // nime lõpus nurksulgudes olev tekst tõstetakse punasena nime ette
            int algus = nimetus.lastIndexOf("[");
            int lõpp = nimetus.lastIndexOf("]");
            // The bracket must be the very last character, so this runs only when no colour was
            // applied, since otherwise the text ends with the closing font tag; e.g. "Milk [NEW]"
            // becomes red "NEW" followed by " Milk ".
            if (algus >= 0 && algus < lõpp && lõpp == nimetus.length() - 1) {
                String stiil = nimetus.substring(algus, lõpp + 1);
                String stiilTekst = "<font color='#FF4444'>" + stiil.replace("[", "").replace("]", "") + "</font>";
                nimetus = stiilTekst + " " + nimetus.replace(stiil, "");
                return Html.fromHtml(nimetus);
            }
        }
        return Html.fromHtml(nimetus);
    }

    /**
     * Joins the product's own lisainfo and the price-list lisainfo with one space, and adds no
     * space when the first part is empty.
     */
    public String getLisainfoEkraanile() {
        String tekst = lisainfo;
        if (hkaup!=null && hkaup.lisainfo!=null && hkaup.lisainfo.length() > 0) {
            return tekst + (tekst.length() > 0 ? " ":"") + hkaup.lisainfo;
        }
        return tekst;
    }
}
