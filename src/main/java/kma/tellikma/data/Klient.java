/*
 * Klient holds a client's codes, names, postal and legal addresses, contacts, payment and credit
 * data, coordinates and recent-activity markers. The constructor starts every String field as "",
 * so the helpers can call length() and toLowerCase() without null checks unless a field is later
 * set to null. The helpers build address lines and choose a default document kind from the
 * dokumendiLiigid flag string. They decide debt status and balance from parbal when it is present
 * and otherwise from local amounts. They also report whether the client was handled today and
 * match search terms against kood and nimi.
 */
package kma.tellikma.data;

import android.location.Location;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;

import kma.tellikma.Seaded;

public class Klient {
    /**
     * Static, so one value is shared by all Klient objects.
     */
    public static String baasKliendikood = "MATNR";

    public String kood;
    public String gln;
    public String nimi, aadress, aadress2, linn, post, maakond, riik, riigikood, kontaktEesnimi, kontaktPerekonnanimi;
    public String regNr, jurNimi, jurAadress, jurAadress2, jurLinn, jurPost, jurMaakond, jurRiik, jurRiigikood, kmRegNr;
    public String telefon, fax, email;
    public String hinnaKatKood;
    public String maksetingimus;
    public double krediidilimiit;
    public Double laiuskraad;
    public Double pikkuskraad;
    public String lisainfo;
    public String lisainfo2;
    public String makseviis;
    /**
     * null until a distance has been set.
     */
    public Float kaugus;
    public boolean kasutabSortimenti;
    public double minSumma;
    public boolean hinnadLukus;
    public String filtreering;
    public double makstaolevSumma;
    public String lepinguLisainfo;
    /**
     * null means there is no balance record, so kasOnVõlgu and getSaldo use the local amount
     * fields instead.
     */
    public Parbal parbal;
    public Location location;
    public long viimaneSündmus;
    public long viimaneDokument;
    public long planeeritudCrmID;
    public int planeeritudCrmOlek;

    public String dokumendiLiigid;
    public Long järgmineTarneKpv;
    public double võlgnevus;

    public Klient() {
        kood = "";
        gln = "";
        nimi = "";
        aadress = "";
        aadress2 = "";
        linn = "";
        post = "";
        maakond = "";
        riik = "";
        riigikood = "";
        regNr = "";
        kmRegNr = "";
        jurNimi = "";
        jurAadress = "";
        jurAadress2 = "";
        jurLinn = "";
        jurPost = "";
        jurMaakond = "";
        jurRiik = "";
        jurRiigikood = "";
        kontaktEesnimi = "";
        kontaktPerekonnanimi = "";
        telefon = "";
        fax = "";
        email = "";
        krediidilimiit = 0;
        lepinguLisainfo = "";
        makstaolevSumma = 0.0;
        võlgnevus = 0;
        makseviis = "";
        maksetingimus = "";
        lisainfo = "";
        lisainfo2 = "";
        hinnaKatKood = "";
        kasutabSortimenti = false;
        minSumma = 0;
        hinnadLukus = false;
        dokumendiLiigid = "";
        järgmineTarneKpv = null;
        viimaneSündmus = 0;
        viimaneDokument = 0;
        planeeritudCrmID = 0;
        planeeritudCrmOlek = 0;

        parbal = null;

        laiuskraad = null;
        pikkuskraad = null;
        kaugus = null;
        location = null;
        filtreering = "";

    }

    @Override
    public String toString() {
        return nimi;
    }

    /**
     * Joins the non-empty address parts with single spaces, in the same way as Kasutaja.getAadress
     * but including aadress2.
     */
    public String getAadress() {
        String tulemus = "" + aadress;
        if (tulemus.length() > 0 && aadress2.length() > 0) {
            tulemus += " ";
        }
        tulemus += aadress2;
        if (tulemus.length() > 0 && linn.length() > 0) {
            tulemus += " ";
        }
        tulemus += linn;
        if (tulemus.length() > 0 && post.length() > 0) {
            tulemus += " ";
        }
        tulemus += post;
        if (tulemus.length() > 0 && maakond.length() > 0) {
            tulemus += " ";
        }
        tulemus += maakond;
        return tulemus;
    }

    /**
     * Builds the legal address with the same joining rule as getAadress.
     */
    public String getJurAadress() {
        String tulemus = "" + jurAadress;
        if (tulemus.length() > 0 && jurAadress2.length() > 0) {
            tulemus += " ";
        }
        tulemus += jurAadress2;
        if (tulemus.length() > 0 && jurLinn.length() > 0) {
            tulemus += " ";
        }
        tulemus += jurLinn;
        if (tulemus.length() > 0 && jurPost.length() > 0) {
            tulemus += " ";
        }
        tulemus += jurPost;
        if (tulemus.length() > 0 && jurMaakond.length() > 0) {
            tulemus += " ";
        }
        tulemus += jurMaakond;
        return tulemus;
    }

    public int vaikimisiDokumendiLiik() {
        // esimese "2" asukoht dokumendiLiigid sees määrab vaikimisi dokumendiliigi
        int index = dokumendiLiigid.indexOf("2");
        // Positions 0 to 5 map to kinds 1 to 6 and position 6 maps to 9; no "2", or a first "2"
        // further along, gives 0. For example "0020000" gives 3.
        switch (index) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 4;
            case 4:
                return 5;
            case 5:
                return 6;
            case 6:
                return 9;
            default:
                return 0;
        }
    }

    /**
     * Only latitude and longitude are set on the Location, with an empty provider name.
     */
    public void setLocation(Double broneng, Double pikkus) {
        // A zero in either coordinate counts as missing, so (59.4, 0.0) clears location; this
        // method does not change laiuskraad or pikkuskraad.
        if (broneng!=null && pikkus!=null && broneng!=0 && pikkus!=0) {
            location = new Location("");
            location.setLatitude(broneng);
            location.setLongitude(pikkus);
        } else {
            location = null;
        }
    }

    public boolean kasOnVõlgu() {
        if (parbal != null) {
            // An explicit restricted value of "yes" or "no" overrides the amounts;
            // parbal.restricted must not be null.
            if (parbal.restricted.equalsIgnoreCase("yes")) {
                return true;
            }
            if (parbal.restricted.equalsIgnoreCase("no")) {
                return false;
            }
            // For example, with krediidilimiit 1000, outstanding 1200 and overdue 0 the client
            // counts as in debt.
            return (parbal.overdueAmount > 0 || parbal.outstandingAmount>krediidilimiit);
        } else {
            return võlgnevus > 0;
        }
    }

    /**
     * For example, limit 1000 minus outstanding 1200 gives -200; without parbal, makstaolevSumma
     * is subtracted instead.
     */
    public double getSaldo() {
        if (parbal != null) {
            return krediidilimiit - parbal.outstandingAmount;
        } else {
            return krediidilimiit - makstaolevSumma;
        }
    }

    public boolean kasTänaTegeletud() {
        // Compares calendar days in the device's local time zone; a zero timestamp formats as
        // 01.01.1970, so an unset event or document never matches today's date.
        String tänane = DateFormat.format("dd.MM.yyyy", System.currentTimeMillis()).toString();
        return
            tänane.equals(DateFormat.format("dd.MM.yyyy", viimaneSündmus).toString()) ||
                    tänane.equals(DateFormat.format("dd.MM.yyyy", viimaneDokument).toString()) ||
                    planeeritudCrmOlek>0;
    }

    /**
     * Element 0 is ignored and elements 1 to 3 must each appear in kood or nimi, ignoring case;
     * for ["x", "ab", "12"] both "ab" and "12" must be found. Elements after index 3 are ignored,
     * and an array of length 1 or less matches everything.
     */
    public boolean otsingud(String[] otsingud) {
        boolean leiti = true;
        if (otsingud.length>1) {
            leiti =kood.toLowerCase().contains(otsingud[1].toLowerCase()) | nimi.toLowerCase().contains(otsingud[1].toLowerCase());
        }
        if (otsingud.length>2) {
            leiti = leiti & (kood.toLowerCase().contains(otsingud[2].toLowerCase()) | nimi.toLowerCase().contains(otsingud[2].toLowerCase()));
        }
        if (otsingud.length>3) {
            leiti = leiti & (kood.toLowerCase().contains(otsingud[3].toLowerCase()) | nimi.toLowerCase().contains(otsingud[3].toLowerCase()));
        }
        return leiti;
    }

    /**
     * kasutabSortimenti means price-list-only outside Seaded.kasTelema mode and assortment-only
     * inside it, so at most one of these two methods returns true.
     */
    public boolean kasAinultHinnakirjaKaubad() {
        if (Seaded.kasTelema) {
            return false;
        }
        return kasutabSortimenti;
    }

    public boolean kasAinultSortimendiKaubad() {
        if (Seaded.kasTelema) {
            return kasutabSortimenti;
        }
        return false;
    }
    /**
     * The name is parsed as HTML, so any markup in it is rendered.
     */
    public Spanned getHtmlNimi() {
        return Html.fromHtml(nimi);
    }
}
