/*
 * In-memory model of one CRM activity record: a visit, a phone call, the start or end of a day or
 * delivery round, and similar. It is built with koostaCrm, and then its state is queried through
 * the kas* predicates. Its start time, client code and current user settings from Seaded are
 * combined into several derived names: a string ID, a local picture directory, picture file names
 * and a remote upload directory. Picture counting goes through getCrmPildikataloog, which feeds
 * getPiltideFailid, then getPiltideArv, then getProgressMax. All of these depend on ID being
 * positive.
 */
package kma.tellikma.data;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import kma.tellikma.Olekud;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.usecase.FailiHaldus;

public class Crm {
    // Liigid
    public static final int VISIIT = 1;
    public static final int TELEFONIKÕNE = 2;
    public static final int PÄEVA_ALUSTAMINE = 3;
    public static final int PÄEVA_LÕPETAMINE = 4;
    public static final int KAUBA_VEDU = 5;
    public static final int VEORINGI_ALUSTAMINE = 6;
    public static final int VEORINGI_LÕPETAMINE = 7;
    public static final int KLIENDI_POSITSIOONIL = 8;

    // Olekud
    public static final int OLEK_SAATMATA = 0;
    public static final int OLEK_SAADETUD = 1;
    public static final int OLEK_LUKUSTATUD = 3;

    /**
     * Stays 0 until the record is stored. Any value of 0 or less makes getCrmPildikataloog return
     * null, so the record has no pictures.
     */
    public long ID = 0;
    public String kliendikood = "";
    public String kliendiNimi = "";
    public int liik = VISIIT;
    /**
     * Start and end are epoch milliseconds. lõpp stays 0 while the activity is still open, which
     * is what kasPooleli, kasVõibPildistada and kasSaatmata test.
     */
    public long algus = 0;
    public long lõpp = 0;
    public String läbisõit = "";
    public String lisainfo = "";
    public long järgmine = 0;
    public int järgmiseLiik = VISIIT;
    public int olek = OLEK_SAATMATA;
    public String telemaID = "";
    public Klient klient = null;
    public boolean pildidSaadetud = false;

    public Double algusLaiuskraad = null;  // null => asukoht puudub
    public Double algusPikkuskraad = null;
    public Double lõppLaiuskraad = null;
    public Double lõppPikkuskraad = null;

    public double raha = 0;
    public String dokID = "";
    public int probleemID = 0;

    // Mälus vajalikud andmed
    public ArrayList<String> piltdeAadressidFtps = new ArrayList<>();
    public ArrayList<Dokument> dokumendid = new ArrayList<>();

    public boolean pildidAvatud = false;

    public Crm() {
    }

    /**
     * With a null client, the method returns a blank record: liik stays VISIIT, the liik argument
     * is ignored, and algus is 0. Coordinates are copied only when the user's gps setting is 1 and
     * a fix exists; otherwise they stay null.
     */
    public static Crm koostaCrm(Klient klient, int liik) {
        Crm crm = new Crm();
        if (klient != null) {
            crm.kliendikood = klient.kood;
            crm.kliendiNimi = klient.nimi;
            crm.liik = liik;
            crm.algus = System.currentTimeMillis();
            if (Seaded.kasutaja.gps == 1 && Olekud.gpsAsukoht != null) {
                crm.algusLaiuskraad = Olekud.gpsAsukoht.getLatitude();
                crm.algusPikkuskraad = Olekud.gpsAsukoht.getLongitude();
            }
        }
        return crm;
    }

    /**
     * In SimpleDateFormat, "SS" prints milliseconds with at least two digits. 5 ms becomes "05"
     * and 123 ms becomes "123", so the ID's length can vary by one character.
     */
    public static String getStringID(long algus) {
        return Seaded.kasutaja.kasutajanimi
                + ":CRM"
                + new SimpleDateFormat("yyyyMMddHHmmssSS").format(algus);
    }

    /**
     * The folder name joins the sanitized client code and the start time to the second. Two
     * records for the same client started in the same second would share a folder.
     */
    public String getCrmPildikataloog() {
        if (ID <= 0) {
            return null;
        }
        return FailiHaldus.getPildikataloog()
                + File.separator
                + "crm"
                + File.separator
                + Util.eemaldaFailiNimesKeelatudMärgid(kliendikood)
                + "_"
                + new SimpleDateFormat("yyyyMMddHHmmss").format(algus);
    }

    public boolean kasVõibMuuta() {
        return olek != OLEK_SAADETUD && olek != OLEK_LUKUSTATUD;
    }

    public int getPiltideArv() {
        File[] failid = getPiltideFailid();
        return failid != null ? failid.length : 0;
    }

    /**
     * Joins the picture addresses with ";" and no trailing separator. ["a","b"] gives "a;b", and
     * an empty list gives "".
     */
    public String pildiFailidString() {
        String result = "";
        for (String piltAadress : piltdeAadressidFtps) {
            if (result.length() > 0) {
                result += ";";
            }
            result += piltAadress;
        }
        return result;
    }

    public String getCrmPildiFailiNimi(Klient klient) {
        return getCrmPildiFailiNimi(klient, null);
    }

    /**
     * The name is made of the client part, the start time, an optional product part, the current
     * time and ".jpg", then sanitized as a whole. For example, client code K1 and product code X
     * give "K1_<start>_X_<now>.jpg". In the Svensky case, the client name and product display name
     * are used instead, and the current time is shortened to HHmmss. Because the last part has
     * one-second resolution, two calls within the same second produce the same name.
     */
    public String getCrmPildiFailiNimi(Klient klient, Kaup kaup) {
        String failinimi = "";
        if (Seaded.kasSvensky()) {
            if (klient != null) {
                failinimi += klient.nimi;
            } else {
                failinimi += kliendikood;
            }
        } else {
            failinimi += kliendikood;
        }
        failinimi += "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(algus);
        if (kaup != null) {
            failinimi += "_" + (Seaded.kasSvensky() ? kaup.getNimetusEkraanile() : kaup.kood);
        }
        failinimi += "_" + new SimpleDateFormat(Seaded.kasSvensky() ? "HHmmss" : "yyyyMMddHHmmss").format(System.currentTimeMillis());
        failinimi += ".jpg";
        return Util.eemaldaFailiNimesKeelatudMärgid(failinimi);
    }

    public boolean kasVõibSaata() {
        return olek != OLEK_SAADETUD;
    }

    public String getAegStr(Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(algus);
        String format, result = "";
        // The year is left out for records from the current year. In the pattern, "kk" is the 1–24
        // hour, so midnight shows as 24.
        if (calendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
            format = "dd.MM" + "  " + "kk:mm";
        } else {
            format = "dd.MM.yyyy" + "  " + "kk:mm";
        }
        // Only TELEFONIKÕNE gets the phone-call label; every other type, including day start and
        // delivery round, is labelled as a visit.
        result += context.getString(liik == TELEFONIKÕNE ? R.string.telefonikõne : R.string.visiit);
        result += "  " + new SimpleDateFormat(format).format(algus);
        if (lõpp > 0) {
            result += "  -  " + new SimpleDateFormat(format).format(lõpp);
        }
        return result;
    }

    /**
     * getDokumendid and getKüsitlused split dokumendid on type 7, the survey type in DokLiik.
     * Together they return every document exactly once.
     */
    public ArrayList<Dokument> getDokumendid() {
        ArrayList<Dokument> alamlist = new ArrayList<>();
        for (Dokument dokument : dokumendid) {
            if (dokument.liik != 7) {
                alamlist.add(dokument);
            }
        }
        return alamlist;
    }

    public ArrayList<Dokument> getKüsitlused() {
        ArrayList<Dokument> alamlist = new ArrayList<>();
        for (Dokument dokument : dokumendid) {
            if (dokument.liik == 7) {
                alamlist.add(dokument);
            }
        }
        return alamlist;
    }

    public boolean kasVõibKustutada() {
        return olek != OLEK_SAADETUD;
    }

    public boolean kasPooleli() {
        return lõpp == 0;
    }

    /**
     * A finished record still counts as unsent when it is locked (OLEK_LUKUSTATUD), because only
     * OLEK_SAADETUD is excluded.
     */
    public boolean kasSaatmata() {
        return this.lõpp > 0 && olek != Crm.OLEK_SAADETUD;
    }

    public boolean kasVõibPildistada() {
        return lõpp == 0;
    }

    /**
     * An empty or non-integer value such as "12.5" gives 0 instead of throwing.
     */
    public int getLäbisõit() {
        int läbisõituInt = 0;
        try {
            läbisõituInt = Integer.parseInt(läbisõit);
        } catch (Exception e) {
        }
        return läbisõituInt;
    }

    public File[] getPiltideFailid() {
        String pildikataloog = getCrmPildikataloog();
        // listFiles returns null when the folder does not exist, and getPiltideArv turns that into
        // 0.
        return pildikataloog != null ? new File(pildikataloog).listFiles() : null;
    }

    /**
     * The checks run in sequence and each one overwrites ftpKataloog, so if several company flags
     * are true, the last matching one wins. The Eesti Pagar variant adds a subfolder named after
     * the current upload date, not the record's start date. The three first-name variants fall
     * back to the username when the first name is blank.
     */
    public String getFtpKataloog() {
        // Kataloogi nimi sõltub kliendifirmast
        String ftpKataloog = Util.eemaldaFailiNimesKeelatudMärgid(kliendikood + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(algus));
        if (Seaded.kasLiviko()) {
            ftpKataloog = new SimpleDateFormat("yyyyMMddHHmmss").format(algus) + "_" + Seaded.kasutaja.kasutajanimi;
            ftpKataloog = ftpKataloog + "_" + kliendikood;
            ftpKataloog = Util.eemaldaFailiNimesKeelatudMärgid(ftpKataloog + "_" + kliendiNimi);
        }
        if (Seaded.kasSvensky()) {
            String eesnimi = Seaded.kasutaja.eesnimi;
            ftpKataloog = (eesnimi.trim().length() == 0 ? Seaded.kasutaja.kasutajanimi : eesnimi);
            ftpKataloog = Util.eemaldaFailiNimesKeelatudMärgid(ftpKataloog);
        }
        if (Seaded.kasEestiPagar()) {
            String eesnimi = Seaded.kasutaja.eesnimi;
            ftpKataloog = (eesnimi.trim().length() == 0 ? Seaded.kasutaja.kasutajanimi : eesnimi);
            ftpKataloog = Util.eemaldaFailiNimesKeelatudMärgid(ftpKataloog) + File.separator + new SimpleDateFormat("yyyy.MM.dd").format(System.currentTimeMillis());
        }
        if (Seaded.kasEstover()) {
            String eesnimi = Seaded.kasutaja.eesnimi;
            ftpKataloog = (eesnimi.trim().length() == 0 ? Seaded.kasutaja.kasutajanimi : eesnimi);
            ftpKataloog = Util.eemaldaFailiNimesKeelatudMärgid(ftpKataloog);
        }
        return ftpKataloog;
    }

    /**
     * For example, with 3 pictures and uploads to both the client server and the KMA server, the
     * result is 3 + 1 + 3 = 7. With neither upload enabled, it is 1.
     */
    public float getProgressMax() {
        int progressMax = 0;
        int pilte = getPiltideArv();
        if (Seaded.kasutaja.kasPiltideSaatmineKliendiServerisse()) {
            progressMax = pilte + 1;
        } else {
            progressMax = 1;
        }
        if (Seaded.kasutaja.kasPiltideSaatmineKmaServerisse()) {
            progressMax = progressMax + pilte;
        }
        return progressMax;
    }

}
