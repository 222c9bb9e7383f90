/*
 * Process-wide static settings: the logged-in user, shared number formats, remote picture folders,
 * feature flags and company checks. Most kas... methods compare kasutaja.ettevõte with fixed codes
 * and return false when no user is set, and the compound checks combine them into feature
 * switches. The formats are shared mutable objects whose symbols the static block adjusts once
 * when the class loads. Because kasutaja and kasTelema drive nearly every result here, they must
 * be set before screens read these checks.
 */
package kma.tellikma;

import android.app.Activity;
import android.text.format.DateFormat;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

import kma.tellikma.data.Crm;
import kma.tellikma.data.Kasutaja;
import kma.tellikma.usecase.FailiHaldus;

public class Seaded {
    /**
     * Null until a user is chosen; most checks below return false while it is null, and setTheme
     * falls back to the default theme.
     */
    public static Kasutaja kasutaja;
    /**
     * With the space grouping separator set below, 1234567.891 shows as 1 234 567 plus .89 written
     * with the locale's decimal separator.
     */
    public static DecimalFormat numberViewFormat = new DecimalFormat("###,##0.00");   // näitamiseks, 2 kohta peale koma
    public static DecimalFormat hindViewFormat = new DecimalFormat("###,##0.000");   // näitamiseks, 3 kohta peale koma
    /**
     * Drops trailing zeros: 2.50 shows as 2.5 and 3.0 as 3.
     */
    public static NumberFormat kogusFormat = new DecimalFormat("0.##");          // koguse kuvamiseks või sisestamiseks
    public static NumberFormat hindEditFormat = new DecimalFormat("0.###");       // hinna sisestamiseks, ilma tuh eraldajata
    public static NumberFormat hindXmlFormat = new DecimalFormat("0.#####");       // arvud tellimusele, ilma tuh eraldajata
    public static String ftpKaubaPiltideKataloog = "images/kaubad/tellikma";
    public static String ftpVisiidiPiltideKataloog = "images/crm";
    public static String ftpTaskiPiltideKataloog = "images/crm/task";
    public static String ftpKampaaniaPiltideKataloog = "images/crm/kampaaniad";
    public static String adminTelliKMA = "https://admin-server.example/admin.php";
    public static String valikuliseKampaaniaTunnus = "[*]";
    public static boolean kasTelema = false;
    public static String versioon = "";
    public static int versiooniKood = 0;
    /**
     * 1000*60*60*12 is 43 200 000 milliseconds; the int product fits before it is widened to long.
     */
    public static long hinnakirjaAegumisAeg = 1000*60*60*12;  // dokumendile uue alghinna arvutamise aegumise aeg ~ 12 tundi
    public static boolean õigusedMuutusid = false;
    public static boolean grupiVaadeDokumendis = true;

    static {
        // getDecimalFormatSymbols returns a copy, so the changed symbols must be set back; both
        // view formats then use the default locale's symbols with a space for grouping.
        DecimalFormatSymbols decimalFormatSymbols = numberViewFormat.getDecimalFormatSymbols();
        decimalFormatSymbols.setGroupingSeparator(' ');
        numberViewFormat.setDecimalFormatSymbols(decimalFormatSymbols);
        hindViewFormat.setDecimalFormatSymbols(decimalFormatSymbols);
        ((DecimalFormat) hindXmlFormat).setNegativePrefix("-");
    }

    public static String getInstallikaNimi() {
        return Seaded.kasTelema ? "MMT.apk" : "TelliKMA.apk";
    }

    /**
     * Formats with up to five decimals, then turns a comma decimal separator into a dot:
     * 12.3456789 becomes 12.34568 whatever the locale. A null hind makes the format call throw.
     */
    public static String arvTellimusele(Double hind) {
        return hindXmlFormat.format(hind).replace(',', '.');
    }

    /**
     * The mask starts with one decimal and adds komakohti-1 zeros: 3 gives 0.000, while 0 or 1
     * both give 0.0.
     */
    public static DecimalFormat getDecimalFormat(int komakohti) {
        String mask = "0.0";
        for (int i=0; i<komakohti-1; i++) mask += "0";
        return new DecimalFormat(mask);
    }

    public static File getGaleriiFotoFail(Crm crm) {
        // The name joins telemaID, kliendikood and the current time to the second, with forbidden
        // characters stripped, so two calls for the same crm within one second produce the same
        // name.
        String failinimi = Util.eemaldaFailiNimesKeelatudMärgid(crm.telemaID + "_" + crm.kliendikood + "_" + DateFormat.format("ddMMyyyyHHmmss", System.currentTimeMillis()).toString() + ".jpg");
        File file = new File(getGaleriiFotoKataloog(), failinimi);
        // Creates the folder as a side effect; the result of mkdirs is not checked.
        file.getParentFile().mkdirs();
        return file;
    }

    public static String getGaleriiFotoKataloog() {
        return FailiHaldus.getExternalAppDir() + File.separator + "MMT Layout Photos";
    }

    /**
     * tekstisuurus 1 picks the small theme and 2 the large one; any other value, or no user, gets
     * the default. Like any setTheme call, it must come before the activity inflates its views.
     */
    public static void setTheme(Activity activity) {
        if (Seaded.kasutaja != null) {
            if (Seaded.kasutaja.tekstisuurus == 1) activity.setTheme(R.style.Theme_TelliKMA_Väike);
            else if (Seaded.kasutaja.tekstisuurus == 2) activity.setTheme(R.style.Theme_TelliKMA_Suur);
            else activity.setTheme(R.style.Theme_TelliKMA);
        } else {
            activity.setTheme(R.style.Theme_TelliKMA);
        }
    }

    public static String getAdminServer() {
        return adminTelliKMA;
    }

    public static boolean kasSvensky() {
        // compareTo == 0 is plain string equality here; a null ettevõte throws
        // NullPointerException once a user is set.
        return (kasutaja != null && Seaded.kasutaja.ettevõte.compareTo("X6frSi") == 0);
    }

    public static boolean kasHammerJack() {
        return (kasutaja != null && Seaded.kasutaja.ettevõte.compareTo("H4rJ7") == 0);
    }

    public static boolean kasLiviko() {
        return (kasutaja != null && (Seaded.kasutaja.ettevõte.compareTo("Liv1") == 0 || Seaded.kasutaja.ettevõte.compareTo("Liv2") == 0));
    }

    public static boolean kasEestiPagar() {
        return (kasutaja != null && Seaded.kasutaja.ettevõte.compareTo("EeP67") == 0);
    }

    public static boolean kasTridens() {
        // The second code is matched by prefix, so any code starting with it counts, as in
        // kasEstover and kasKaupmees.
        return (kasutaja != null && (Seaded.kasutaja.ettevõte.equals("tr44ghU") || Seaded.kasutaja.ettevõte.startsWith("tr30ghU")));
    }

    public static boolean kasKmaTest() {
        return (kasutaja != null && Seaded.kasutaja.ettevõte.compareTo("kmademo") == 0);
    }

    public static boolean kasEstover() {
        return (kasutaja != null && Seaded.kasutaja.ettevõte.startsWith("TrE3d5"));
    }

    public static boolean kasMobec() {
        return (kasutaja != null && (Seaded.kasutaja.ettevõte.compareTo("Mob34") == 0
                || Seaded.kasutaja.ettevõte.compareTo("Mob35") == 0
                || Seaded.kasutaja.ettevõte.compareTo("Mob36") == 0
                || Seaded.kasutaja.ettevõte.compareTo("Mob37") == 0
                || Seaded.kasutaja.ettevõte.compareTo("Mob34TEST") == 0));
    }

    public static boolean kasCoolclips() {
        return (kasutaja != null && Seaded.kasutaja.ettevõte.compareTo("CC") == 0);
    }

    public static boolean kasAbestock() {
        return (kasutaja != null && Seaded.kasutaja.ettevõte.compareTo("AB55") == 0);
    }

    public static boolean kasCoomor() {
        return (kasutaja != null && Seaded.kasutaja.ettevõte.compareTo("Coo64F") == 0);
    }

    public static boolean kasNicorex() {
        return (kasutaja != null && Seaded.kasutaja.ettevõte.compareTo("NiC63G") == 0);
    }

    public static boolean kasUrsus() {
        return (kasutaja != null && Seaded.kasutaja.ettevõte.compareTo("Ur53dfr") == 0);
    }

    public static boolean kasG4S() {
        return (kasutaja != null && Seaded.kasutaja.ettevõte.compareTo("g4s2020") == 0);
    }

    public static boolean kasKaupmees() {
        return (kasutaja != null && Seaded.kasutaja.ettevõte.startsWith("kpm"));
    }

    public static boolean kasAutojuhtSkännib() {
        // Switches from here down are derived from the company checks above rather than from their
        // own settings.
        return kasG4S() || kasKmaTest();
    }

    public static boolean kasVaikneOffline() {
        return kasG4S();
    }

    public static boolean kasKaubaTunnused() {
        return kasMobec() || kasKmaTest();
    }

    public static boolean kasMiinimumKogusKohustuslik() {
        // Under kasTelema the user's MinAmountRestriction setting decides, true only for STRICT in
        // any case; otherwise it is true for every company except the one kasAbestock matches, and
        // also true with no user.
        return kasTelema ? (kasutaja != null && kasutaja.getSeadistus("MinAmountRestriction", "").equalsIgnoreCase("STRICT")) : !kasAbestock();
    }

    public static boolean kasTLSFTP() {
        return (kasSvensky() || kasNicorex());
    }

    public static boolean kasKaubaSaadavus() {
        // kasVäljapanekuinfo lets kasTelema stand in for the per-user value, but this check
        // excludes kasTelema, so it effectively needs kasutajaVäljapanekuinfo == 1.
        return (kasVäljapanekuinfo() && !kasTelema);
    }

    public static boolean kasVäljapanekuinfo() {
        return (kasutaja != null && kasutaja.väljapanekuinfo && (kasutaja.kasutajaVäljapanekuinfo == 1 || Seaded.kasTelema));
    }

    public static boolean kasVäljapanekuinfoVaikimisi() {
        return (kasTridens() || kasUrsus() || kasKmaTest());
    }

    public static boolean kasPiimaautoJuht() {
        // Needs both the company prefix and the user's autojuht flag.
        return (kasEstover() && kasutaja != null && kasutaja.autojuht);
    }
}
