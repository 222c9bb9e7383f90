/*
 * Models a Saateleht document and its rows with one class. A header object holds the read list of
 * row objects, and each row carries an item code, quantity, joonkood and an optional
 * SaateleheProbleem. Per-row settings come as a JSON string in andmed and are read by lenient
 * getters, which return a default on any parse failure or missing key. getRida and getPakidStr
 * loop over read without a null check, so read must be filled before they are called.
 */
package kma.tellikma.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import kma.tellikma.Seaded;
import kma.tellikma.Util;

import org.json.JSONObject;

public class Saateleht {
    public static final int LIIK_VÄLJA = 0;
    public static final int LIIK_SISSE = 1;

    public static final int OLEK_MÄÄRAMATA = -1;
    public static final int OLEK_UUS = 0;
    public static final int OLEK_VALMIS = 1;

    /**
     * Builds a new row that copies document and item fields from srl, with the scanned joonkood
     * and quantity 1. The problem choice is on only when Seaded.kasG4S() is true. reaID, olek,
     * andmed and probleem keep their defaults.
     */
    public static Saateleht koostaUusKaubaRida(Saateleht srl, String joonkood) {
        Saateleht sl = new Saateleht();
        sl.dokID = srl.dokID;
        sl.dokNr = srl.dokNr;
        sl.liik = srl.liik;
        sl.kliendikood = srl.kliendikood;
        sl.kaubakood = srl.kaubakood;
        sl.nimetus = srl.nimetus;
        sl.dokLisainfo = srl.dokLisainfo;
        sl.joonkood = joonkood;
        sl.kogus = 1;
        sl.probleemiValik = Seaded.kasG4S();
        return sl;
    }

    //region kood
    public String koostaPildiFailiNimi() {
        String nimi = "";
        nimi += kliendikood;
        nimi += "_" + dokID;
        nimi += "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis());
        nimi += ".jpg";
        nimi = Util.eemaldaFailiNimesKeelatudMärgid(nimi);
        return nimi;
    }
    //endregion

    //region väljad
    public String dokID = "";
    public String dokNr = "";
    public String kliendikood = "";
    public String dokLisainfo = "";
    public int olek = 0;

    public int reaID = 0;
    public String kaubakood = "";
    public String nimetus = "";
    public double kogus = 0;
    public boolean probleemiValik = false;
    public int liik = LIIK_VÄLJA;
    public String joonkood = "";
    public String andmed = "";
    public String allkiriBase64 = "";
    public ArrayList<Saateleht> read;
    public SaateleheProbleem probleem;
    public String valitudKohver = "";
    //endregion

    //region klassimeetodid

    //region andmete getterid
    public String getAllkirjafailinimi() {
        // The signature file name depends only on dokID, so rows copied through koostaUusKaubaRida
        // share the header's name.
        return Util.eemaldaFailiNimesKeelatudMärgid("allkiri_" + dokID + ".jpg");
    }

    public boolean getAndmedVisiitLubatud() {
        // kas väljastatavale kaubale/varale on lubatud visiit?
        // default on näidatud, s.t. kui andmed puudu, siis on lubatud

        try {
            JSONObject o = new JSONObject(andmed);
            return !o.getBoolean("visiitkeelatud");
        } catch (Exception ex) {
            return true;
        }
    }

    /**
     * Returns the integer under kohverkohustuslik, or 0 when andmed is empty, malformed or lacks
     * the key.
     */
    public int getAndmedKohverKohustuslik() {
        try {
            JSONObject o = new JSONObject(andmed);
            return o.getInt("kohverkohustuslik");
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Returns the string under kohvrikood, or an empty string on any failure;
     * getAndmedAsukohaJoonkood below works the same way with asukohajoonkood.
     */
    public String getAndmedKohvrikood() {
        try {
            JSONObject o = new JSONObject(andmed);
            return o.getString("kohvrikood");
        } catch (Exception ex) {
            return "";
        }
    }

    public String getAndmedAsukohaJoonkood() {
        try {
            JSONObject o = new JSONObject(andmed);
            return o.getString("asukohajoonkood");
        } catch (Exception ex) {
            return "";
        }
    }

    public long getAndmedLubatudVisiitAlates() {
        // return 0 = kuupäeva suhtes piiranguid pole

        try {
            JSONObject o = new JSONObject(andmed);
            String v = o.getString("lubatudalates");
            // The value must match yyyy-MM-dd HH:mm:ss and is read in the device's default time
            // zone. Any other form throws and yields 0.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(v).getTime();
        } catch (Exception ex) {
            return 0;
        }
    }

    public long getAndmedLubatudVisiitKuni() {
        // return 0 = kuupäeva suhtes piiranguid pole

        try {
            JSONObject o = new JSONObject(andmed);
            String v = o.getString("lubatudkuni");
            // Same format, time zone and fallback as lubatudalates above.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(v).getTime();
        } catch (Exception ex) {
            return 0;
        }
    }
    //endregion

    public Saateleht getRida(int reaID) {
        for (Saateleht r : read) {
            if (r.reaID == reaID)
                return r;
        }

        return null;
    }

    /**
     * Falls back to joonkood when nimetus is null or empty, so unnamed scanned rows still show a
     * label.
     */
    public String getNimetus() {
        if (nimetus == null || nimetus.length() == 0)
            return joonkood;
        else
            return nimetus;
    }

    /**
     * When kasG4S() is true, an outgoing (LIIK_VÄLJA) document with rows cannot finish while any
     * row lacks a probleem. Once that check passes, or when it does not apply, the document can
     * finish unless olek is already OLEK_VALMIS.
     */
    public boolean kasSaabLõpetada() {
        if (Seaded.kasG4S() && liik == Saateleht.LIIK_VÄLJA && read != null) {
            for (Saateleht r : read) {
                if (r.probleem == null)
                    return false;
            }
        }

        return olek != Saateleht.OLEK_VALMIS;
    }

    /**
     * Counts incoming rows that have no item code, plus "pakk" rows (any case) whose problem id is
     * 0 or below. For example, two such rows give "Pakke (2)", and none gives an empty string.
     */
    public String getPakidStr() {
        int k = 0;
        for (Saateleht srl : read) {
            if ((srl.kaubakood.length() == 0 && srl.liik == Saateleht.LIIK_SISSE)
                    || (srl.kaubakood.equalsIgnoreCase("pakk") && srl.probleem != null && srl.probleem.probleemID <= 0))
                k++;
        }

        String s = "Pakke (" + k + ")";
        return k>0 ? s : "";
    }
    //endregion
}
