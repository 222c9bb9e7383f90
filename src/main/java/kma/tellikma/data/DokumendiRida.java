/*
 * One line of a document: product, quantity and pricing, plus shelf-check fields for display,
 * out-of-stock and price surveys. The price and discount are derived from each other: an explicit
 * hind or allahindlus is used as given, and the missing value is computed from baasHind. The kas*
 * predicates decide whether a line holds any data for a given check type.
 */
package kma.tellikma.data;

import android.content.Context;
import android.text.Spanned;

public class DokumendiRida {
    public long ID = 0;
    public long dokID = 0;
    public String kaubakood = "";
    public String kaubaNimetus = "";
    public String kaubaNimetus2 = "";
    public double kogus = 0;
    public Double hind = null;          // Määramisel on see rea hind, muidu arvutatakse baashinnast
    public double km = 0;
    public Double allahindlus = null;
    public double baasHind = 0;
    public String lisainfo = "";
    public String müügiühik = "";
    /**
     * Units per sales unit, 1.0 by default.
     */
    public double müügiühikuKogus = 1.0;
    public String partiiID = "";
    public Kaup kaup = null;
    public Dokument dokument = null;
    public boolean puudubMüügilt = false;
    public int väljapanek = 0;
    public double väljapandudHind = 0;
    public double kampaaniahind = 0;
    public double kogusRiiulil = 0;
    public String OOSReason = "";
    public String väljapanekuKommentaar = "";
    /**
     * Null means availability has not been recorded on this line.
     */
    public Boolean saadaval = null;
    public boolean hindmuudetud = false;
    public String kampaania = "";
    public boolean erisoodus = false;

    public DokumendiRida() {
    }

    /**
     * A value recorded on the row always wins. The price-list value is used only when it is TRUE,
     * so a FALSE in the price list gives null rather than FALSE.
     */
    public static Boolean getSaadaval(DokumendiRida dokumendiRida, HinnakirjaKaup hinnakirjaKaup) {
        Boolean saadaval = null;
        if (dokumendiRida != null && dokumendiRida.saadaval != null) {
            saadaval = dokumendiRida.saadaval;
        } else if (hinnakirjaKaup != null && hinnakirjaKaup.saadaval == Boolean.TRUE) {
            saadaval = hinnakirjaKaup.saadaval;
        }
        return saadaval;
    }

    /**
     * An explicit hind takes priority, then the discount is applied to baasHind. For example,
     * baasHind 10 and allahindlus 15 give 10 × 85 / 100 = 8.5.
     */
    public double getHind() {
        return hind != null ? hind : (allahindlus != null ? (baasHind * (100 - allahindlus) / 100) : baasHind);
    }

    /**
     * Without an explicit discount, the percentage is derived from hind. For example, hind 8
     * against baasHind 10 gives 20. A zero baasHind returns 0, which avoids division by zero.
     */
    public double getAllahindlus() {
        return allahindlus != null ? allahindlus : ((hind != null && baasHind != 0) ? 100 * (baasHind - hind) / baasHind : 0);
    }

    // Eemaldab nimetuse algusest "~...~" osa
    public String getNimetusEkraanile() {
        // Examples: "~A~Juust" becomes "Juust". "~A~" is returned unchanged because nothing
        // follows the second tilde, and a name with no closing tilde is also left as it is.
        String nimetus = this.kaubaNimetus;
        if (nimetus.indexOf("~") == 0) {
            int index2 = nimetus.indexOf("~", 1);
            if (index2 > 0) {
                if (nimetus.length() > index2 + 1) {
                    nimetus = nimetus.substring(index2 + 1);
                }
            }
        }
        return nimetus;
    }

    /**
     * True as soon as any shelf-check field differs from its default. The comment must only be
     * non-empty here, so whitespace counts.
     */
    public boolean kasVäljapanekuInfo() {
        return saadaval != null || puudubMüügilt || kogusRiiulil != 0 || väljapanek != 0
                || this.väljapandudHind != 0 || kampaaniahind != 0 || OOSReason.length() > 0 || this.väljapanekuKommentaar.length() > 0;
    }

    /**
     * A narrower test than kasVäljapanekuInfo: it ignores saadaval, both prices and OOSReason. The
     * comment counts only if it is non-blank after trimming.
     */
    public boolean kasOOSSisestatud() {
        return puudubMüügilt || kogusRiiulil != 0 || this.väljapanekuKommentaar.trim().length() > 0 || väljapanek != 0;
    }

    /**
     * A hind that has been set counts even when it is 0, because only null means "not entered".
     */
    public boolean kasHinnauuringSisestatud() {
        return this.väljapandudHind != 0 || this.hind != null || this.väljapanekuKommentaar.trim().length() > 0;
    }

    public Spanned getHtmlKaubaNimetus(Context context) {
        return Kaup.getHtmlKaubaNimetus(context, this.getNimetusEkraanile(), this.kampaania, kaup != null && kaup.uudistoode);
    }
}
