/*
 * Holds the state behind one product's detail view: the document, client, product, client and base
 * price-list entries, available packages and the document row being edited. setup fills in a row
 * when a document exists but no row was given. leiaVaikimisiÜhik picks the shown unit once
 * packages are set, so kaup must be assigned before setPakendid. The price and discount setters
 * each clear the other field, and discounts are converted between client and base price when
 * allahindlusKliendihinnast is set. Quantities are kept in base units and divided by the chosen
 * package's kogus for display.
 */
package kma.tellikma.kaubad;

import java.util.ArrayList;

import kma.tellikma.Seaded;
import kma.tellikma.data.Crm;
import kma.tellikma.data.DokumendiRida;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.HinnakirjaKaup;
import kma.tellikma.data.Kaup;
import kma.tellikma.data.Klient;
import kma.tellikma.data.Pakend;
import kma.tellikma.data.Partii;

public class KaupViewModel {
    Crm crm;
    public Dokument dokument;
    public Klient klient;

    public DokumendiRida dokumendiRida;
    public boolean dünaamilineKaubainfoLisatud = false;
    public boolean sarnasteValimine = false;
    /**
     * Static, so the choice of discount base is shared by every instance.
     */
    public static boolean allahindlusKliendihinnast;

    public Kaup kaup;
    HinnakirjaKaup hinnakirjaKaup;
    HinnakirjaKaup baasHinnakirjaKaup;
    public String kampaania = "";
    public Pakend ühik = null;
    /**
     * Static, so the last package name picked carries over between products; leiaVaikimisiÜhik
     * reuses it when there is no row.
     */
    public static String viimatiValitudPakend;
    public ArrayList<Pakend> pakendid = new ArrayList<Pakend>();

    ArrayList<HinnakirjaKaup> hinnad = new ArrayList<>();
    public Pakend eelmineÜhik = null;

    public void setDokumendiRida(DokumendiRida dokumendiRida) {
        this.dokumendiRida = dokumendiRida;
        // A null row leaves the previous campaign code in place.
        if (dokumendiRida != null)
            kampaania = dokumendiRida.kampaania;
    }

    /**
     * Builds a minimal product from the row's code, name and VAT; requires dokumendiRida to be
     * set.
     */
    public void koostaKaup() {
        kaup = new Kaup();
        kaup.kood = dokumendiRida.kaubakood;
        kaup.nimetus = dokumendiRida.kaubaNimetus;
        kaup.km = dokumendiRida.km;
    }

    /**
     * Needs both a product and a base price-list entry; getKaubaMinKogus relies on the base entry
     * when there is no client entry.
     */
    public boolean kasSaabKuvada() {
        return kaup != null && baasHinnakirjaKaup != null;
    }

    public String getKliendikood() {
        if (klient != null)
            return klient.kood;

        if (dokument != null)
            return dokument.kliendikood;

        return null;
    }

    /**
     * A client-specific base price wins, then the base price list's price, then 0.
     */
    public double getBaasHind() {
        if (hinnakirjaKaup != null && hinnakirjaKaup.kliendiBaashind != null)
            return hinnakirjaKaup.kliendiBaashind;

        if (baasHinnakirjaKaup != null)
            return baasHinnakirjaKaup.hind;

        return 0;
    }

    /**
     * Returns the first package whose name matches ignoring case; null when none does, including
     * for a null name.
     */
    public Pakend getPakend(String ühik) {
        for (Pakend p: pakendid) {
            if (p.nimetus.equalsIgnoreCase(ühik))
                return p;
        }

        return null;
    }

    public void setPakendid(ArrayList<Pakend> pakendid) {
        this.pakendid = pakendid;
        leiaVaikimisiÜhik();
    }

    /**
     * Requires kaup. Starts from the product's default unit. An existing row overrides it with its
     * own sales unit when kaubaÜhikDokumendil is 1. With no row, outside Telema mode and with
     * kaubaÜhik 2, the last chosen package is reused. An override applies only if a matching
     * package exists.
     */
    public void leiaVaikimisiÜhik() {
        ühik = getPakend(kaup.getVaikimisiÜhik());
        Pakend p = null;
        if (dokumendiRida != null) {
            if (Seaded.kasutaja.kaubaÜhikDokumendil == 1)
                p = getPakend(dokumendiRida.müügiühik);
        }
        else if (!Seaded.kasTelema && Seaded.kasutaja.kaubaÜhik == 2)
            p = getPakend(viimatiValitudPakend);

        if (p != null)
            ühik = p;
    }

    public boolean kasSaabDokumentiMuuta() {
        return dokument != null && dokument.kasVõibMuuta();
    }

    public boolean kasVäljapanekuSisestamine() {
        return dokument != null && (Seaded.kasVäljapanekuinfo() && !Seaded.kasTelema);
    }

    public boolean kasPildistamine() {
        return Seaded.kasutaja.pildistamine > 0 && crm != null && !Seaded.kasTelema;
    }

    public boolean kasKaubaPilt() {
        return Seaded.kasutaja.kaubaPilt && kaup != null && kaup.getPildiNimi().length() > 0;
    }

    /**
     * Outside Telema mode both client and product must be present and unlocked; in Telema mode
     * only the document's editability counts.
     */
    public boolean kasSaabHindaMuuta() {
        if (!kasSaabDokumentiMuuta())
            return false;

        if (!Seaded.kasTelema)
            return klient != null && !klient.hinnadLukus
                    && kaup != null && !kaup.hindlukus;

        return true;
    }

    /**
     * Offered when the product allows batch choice or the row already carries a batch id.
     */
    public boolean kasPartiiValik() {
        return dokumendiRida != null && kaup != null &&
                (kaup.partiivalik || dokumendiRida.partiiID.length() > 0) && !Seaded.kasTelema;
    }

    /**
     * Requires dokumendiRida.
     */
    public void setAllahindlus(Double allahindlus) {
        if (allahindlus == null)
            dokumendiRida.allahindlus = null;
        else {
            double a = allahindlus;
            // The entered discount is relative to the client price and is re-expressed against the
            // base price. Example: base 10, client price 8, entered 25: h = 8 × 0.75 = 6, stored
            // (10 − 6) × 100 / 10 = 40.
            if (allahindlusKliendihinnast && hinnakirjaKaup != null && getBaasHind() != 0) {
                double h = hinnakirjaKaup.hind * (100 - a) / 100;
                dokumendiRida.allahindlus = ((getBaasHind() - h) * 100 / getBaasHind());
            }
            else {
                dokumendiRida.allahindlus = a;
            }
        }

        // With no discount the row falls back to the client price or the base price; with a
        // discount the fixed price is cleared.
        if (dokumendiRida.allahindlus == null)
            dokumendiRida.hind = hinnakirjaKaup != null ? hinnakirjaKaup.hind : getBaasHind();
        else
            dokumendiRida.hind = null;
    }

    /**
     * A null price is stored as 0, and setting a price always drops the discount.
     */
    public void setHind(Double hind) {
        dokumendiRida.hind = hind != null ? hind : 0;
        dokumendiRida.allahindlus = null;
    }

    /**
     * When discounting from the client price, the row's price is measured against
     * hinnakirjaKaup.hind, the reverse of setAllahindlus. Otherwise a zero discount is reported as
     * null.
     */
    public Double getAllahindlus() {
        if (dokumendiRida == null)
            return null;

        if (allahindlusKliendihinnast && hinnakirjaKaup != null && hinnakirjaKaup.hind != 0)
            return (hinnakirjaKaup.hind - dokumendiRida.getHind()) * 100 / hinnakirjaKaup.hind;

        return dokumendiRida.getAllahindlus() != 0 ? dokumendiRida.getAllahindlus() : null;
    }

    /**
     * Requires dokument and kaup. VAT comes from the client price entry in Telema mode, else from
     * the product.
     */
    public void koostaDokumendiRida() {
        dokumendiRida = new DokumendiRida();
        dokumendiRida.dokID = dokument.ID;
        dokumendiRida.kaubakood = kaup.kood;
        dokumendiRida.kaubaNimetus = kaup.nimetus;
        dokumendiRida.kaubaNimetus2 = kaup.nimetus2;
        if (hinnakirjaKaup != null) {
            dokumendiRida.hind = hinnakirjaKaup.hind;
            dokumendiRida.kampaania = hinnakirjaKaup.kampaaniakood;
        }
        dokumendiRida.baasHind = getBaasHind();
        dokumendiRida.km = Seaded.kasTelema && hinnakirjaKaup != null ? hinnakirjaKaup.km : kaup.km;
    }

    /**
     * Gives the quantity in the chosen unit: 24 base units with a 6-piece package gives 4, and
     * without a unit the divisor is 1. Null means there is no row or nothing ordered.
     */
    public Double getTellitudKogusÜhikus() {
        if (dokumendiRida == null || dokumendiRida.kogus == 0)
            return null;

        double ü = ühik != null ? ühik.kogus : 1;

        return dokumendiRida.kogus / ü;
    }

    public double getKaubaMinKogusÜhikus() {
        double ü = ühik != null ? ühik.kogus : 1;
        return getKaubaMinKogus() / ü;
    }

    /**
     * Uses the client price entry's minimum first, else the base entry's, which must then be
     * present.
     */
    public double getKaubaMinKogus() {
        return hinnakirjaKaup != null ? hinnakirjaKaup.minKogus : baasHinnakirjaKaup.minKogus;
    }


    /**
     * Outside Telema mode the raw stock is shown. In Telema mode it is divided by the package
     * size, with a zero size counting as 1, and nothing is shown without a unit.
     */
    public String getLaoseisÜhikutes() {
        if (kaup.laoseis == null)
            return "";

        if (!Seaded.kasTelema)
            return Seaded.kogusFormat.format(kaup.laoseis);

        if (ühik != null) {
            double laoseis = kaup.laoseis;
            double kogus = ühik.kogus != 0 ? ühik.kogus : 1;
            laoseis /= kogus;

            return Seaded.kogusFormat.format(laoseis);
        }

        return "";
    }

    public void setup() {
        // algusväärtus kui ei olnud, siis koostatakse
        if (dokument != null && dokumendiRida == null)
            koostaDokumendiRida();

        // For rows not yet ordered in availability or Estover mode, price, base price and VAT are
        // refreshed from the current price lists and any discount is dropped.
        if (dokumendiRida != null && kaup != null && (Seaded.kasKaubaSaadavus() || Seaded.kasEstover()) && dokumendiRida.kogus == 0) {
            if (hinnakirjaKaup != null) {
                dokumendiRida.hind = hinnakirjaKaup.hind;
                dokumendiRida.allahindlus = null;
            }

            dokumendiRida.baasHind = getBaasHind();
            dokumendiRida.km = Seaded.kasTelema && hinnakirjaKaup != null ? hinnakirjaKaup.km : kaup.km;
        }
    }

    /**
     * Margin on the selling price: price 10 and cost 7 give 30%. Empty when cost or price is
     * missing or zero.
     */
    public String getMarginaalStr() {
        if (kaup == null || kaup.omahind == null || kaup.omahind == 0 ||
                dokumendiRida == null || dokumendiRida.getHind() == 0)
            return "";

        double marginaal = (((double)dokumendiRida.getHind()) - kaup.omahind) / dokumendiRida.getHind();

        return Seaded.numberViewFormat.format(marginaal * 100) + "%";
    }

    /**
     * Compares formatted strings, so values equal at display precision count as the default price;
     * null counts as 0.
     */
    public boolean kasVaikimisiHind(Double hind) {
        if (hind == null)
            hind = 0.0;

        double baashind = hinnakirjaKaup != null ? hinnakirjaKaup.hind : getBaasHind();
        return Seaded.hindViewFormat.format(hind).equals(Seaded.hindViewFormat.format(baashind));
    }

    /**
     * A positive batch minimum takes precedence over the product's minimum; with no positive
     * minimum the result is false. Requires dokumendiRida and kaup.
     */
    public boolean kasAllaMinHinna(Partii partii) {
        if (partii != null && partii.minHind > 0)
            return dokumendiRida.getHind() < partii.minHind;
        else if (kaup.minHind > 0)
            return dokumendiRida.getHind() < kaup.minHind;
        else
            return false;
    }

    public boolean kasLisainfoSkänn() {
        return Seaded.kasKaupmees() || Seaded.kasTridens();
    }
}
