/*
 * Holds search criteria for goods and client lists, with static import flags shared across the
 * app. Instances start with no criteria and empty lists. The two static setters pick what an
 * import loads.
 */
package kma.tellikma.data;

import java.util.ArrayList;

import kma.tellikma.Seaded;

public class Filter {
    /**
     * Static, so one setting holds for all instances; the setters below rewrite four of the five
     * and leave importTänasedHinnakirjad as it was.
     */
    public static boolean importKaubad, importKliendid, importPildid, importKõik, importTänasedHinnakirjad;
    public Kaubagrupp grupp;
    public String otsing;
    public String kliendikood;
    public Klient klient;
    public boolean sortiment, märgitud, märkimata, lisasortiment, viimased5, uudistoode, saadaval, sooduspartiid;
    public long tellimus;
    public ArrayList<String> kaupadeFiltreeringud;
    public ArrayList<String> kampaaniad;
    public ArrayList<HinnakirjaKaup> kaupadeTüübid;
    public boolean filtridNõutud;
    public String sarnasedKaubadHJ;

    public Filter() {
        grupp = null;
        otsing = null;
        kliendikood = null;
        klient = null;
        sortiment = false;
        lisasortiment = false;
        märgitud = false;
        märkimata = false;
        tellimus = 0;
        viimased5 = false;
        uudistoode = false;
        saadaval = false;
        sooduspartiid = false;
        kaupadeFiltreeringud = new ArrayList<>();
        kampaaniad = new ArrayList<>();
        kaupadeTüübid = new ArrayList<>();
        sarnasedKaubadHJ = null;
        // Every other criterion starts off or empty, but filtridNõutud starts true.
        filtridNõutud = true;
    }

    public static void setSisselogimisImport() {
        importKõik = false;
        importPildid = false;
        importKliendid = true;
        // Goods load unless the user is autojuht; kasG4S loads them for autojuht too.
        importKaubad = !Seaded.kasutaja.autojuht || Seaded.kasG4S(); // G4S impordib kaubad ka autojuhi korral
    }

    /**
     * Loads only clients, whatever the user or settings.
     */
    public static void setAutojuhiImport() {
        importKõik = false;
        importPildid = false;
        importKliendid = true;
        importKaubad = false;
    }
}
