/*
 * Kasutaja holds one user's account and configuration as public fields, plus a userSettings list
 * of name/value pairs. Most getters combine these fields with global flags in Seaded, and
 * Seaded.kasTelema chooses between two behaviours for the default server, price date, picture
 * server, visit rule and default unit. getSeadistus and getSeadistused scan userSettings
 * case-insensitively. The picture upload URL, photo e-mails, tags, brands, gallery address and
 * survey ids are all built on those scans, so userSettings must be assigned before any of them is
 * called.
 */
package kma.tellikma.data;

import android.util.Pair;

import java.util.ArrayList;

import kma.tellikma.Seaded;
import kma.tellikma.Util;

public class Kasutaja {

    public final static int TEKST_NORM = 0;
    public final static int TEKST_VÄIKE = 1;
    public final static int TEKST_SUUR = 2;

    public final static int SYNC_MODE_FULL = 0;
    public final static int SYNC_MODE_DUAL = 1;

    public final static int SORT_KAUBANIMETUS = 0;
    public final static int SORT_KAUBAKOOD = 1;

    public final static int HIND_DOKKPV = 0;
    public final static int HIND_TARNEKPV = 1;

    public final static int KIIRSISESTUS_SEES = 1;
    public final static int KIIRSISESTUS_VÄLJAS = 2;
    public final static int KIIRSISESTUS_NUTIKAS = 3;

    public long ID = 0;
    public String kasutajanimi = "";
    public String parool = "";
    public String joonkood = "";
    public String kirjeldus = "";
    public String ettevõte = "";
    public String server = "";
    public String andmebaas = "";
    public boolean visiitKohustuslik = false;
    public boolean dokTellimus = false;
    public boolean dokSoovituslikTellimus = false;
    public boolean dokTagastusTaotlus = false;
    public boolean dokArve = false;
    public boolean dokTagastus = false;
    public boolean dokLaoseisuReg = false;
    public boolean dokLäbimüüdudKaubad = false;
    public boolean dokGallup = false;
    public boolean dokKliendikontakt = false;
    public boolean väljapanekuinfo = false;
    /**
     * getSeadistus and getSeadistused iterate this list directly, so while it is still null they
     * throw NullPointerException; only the two survey getters catch that and return 0.
     */
    public int kasutajaVäljapanekuinfo = -1; // -1 - väärtus puudub
    public boolean piltidegaKaubakataloog = false;
    public boolean kaubaPilt = false;
    public boolean onlineKliendiInfo = false;
    public boolean onlineKaubaInfo = false;
    public boolean dokumendiReaLisainfo = false;
    public boolean taskiLoomine = false;
    public boolean taskiPilt = false;
    public int fotoSuurus = 0;
    public int gps = 0;
    public int gpsSagedus = 0;
    public boolean odomeeter = true;
    public boolean visiidiFotoKohustuslik = false;
    public int laoseisuSagedus = 0;
    public int kliendiseisuSagedus = 0;
    public int pildistamine = 0; // 1 - KMA server, 2 - kliendi FTP, 3 - mõlemasse
    public boolean asendamine = false;
    public boolean müügiAjalugu = false;
    public boolean telemaGalerii = false;
    public boolean lisainfo1 = true;
    public boolean lisainfo2 = true;
    public boolean lisainfo3 = true;
    public boolean laoseisuKontroll = false;
    public boolean päevaAlustamiseHoiatus = false;
    public String järgmineArveNr = "1";
    public String GLN = "";
    public String eesnimi = "";
    public String perekonnanimi = "";
    public String telefon = "";
    public String jurTelefon = "";
    public String fax = "";
    public String mobiiltelefon = "";
    public String ettevõtteNimi = "";
    public String regNr = "";
    public String kmRegNr = "";
    public String aadress = "";
    public String linn = "";
    public String postiIndeks = "";
    public String maakond = "";
    public String riik = "";
    public String riigikood = "";
    public String email = "";
    public String url = "";
    public String BranchCode = "";
    public String ftpAadress = "";
    public String pildiServer = "";
    /**
     * Starts at the KIIRSISESTUS_NUTIKAS value (3) unless overwritten.
     */
    public int kiirSisestus = KIIRSISESTUS_NUTIKAS;
    public String keel = "";
    /**
     * Read by getHinnaKpv: only the value 1 (equal to HIND_TARNEKPV) switches to the delivery
     * date, and only when Seaded.kasTelema is set.
     */
    public int hinnaKpv = 0;
    public String valuuta = "EUR";
    /**
     * This initializer reads Seaded.kasTelema when the object is built, so that flag must be set
     * before any Kasutaja is created.
     */
    public int kaubaÜhik = Seaded.kasTelema ? 1 : 2; // 0-põhiühik, 1-müügiühik, 2-viimane ühik
    public static final int VAIKIMISI_PÕHIÜHIK = 0, VAIKIMISI_MÜÜGIÜHIK = 1, VAIKIMISI_VIIMANEÜHIK = 2;
    public int kaubaÜhikDokumendil = 0; // 0-põhiühik, 1-müügiühik
    public int asukohaFilter = 1000;
    public int ajalugu = 0;
    public int ridadeArv = 200;
    public int sortVäli = 0;
    public boolean sortKasvav = true;
    public boolean sortSortiment = false;
    public boolean sortSaadaval = false;
    public boolean kaubalistPiltidega = true;
    public boolean kaubalistKliendihindadega = true;
    public int syncMode = 0;
    public String asendatav = "";

    public ArrayList<Pair<String, String>> userSettings;
    public long päevAlustatud = 0;
    public int läbisõit = 0;

    public boolean heleTaust = false;
    public int tekstisuurus = 0;

    public String skänner = "";

    public ArrayList<String> asendatavad;

    public boolean autojuht = false;

    public boolean hinnaKalkulaator = false;

    public boolean pildiAken = false;

    public boolean login = false;

    public ArrayList<Pank> pangad;

    /**
     * Replaces the empty server default with a mode-dependent address, chosen from
     * Seaded.kasTelema at construction time.
     */
    public Kasutaja() {
        if (Seaded.kasTelema) {
            server = "https://service.example";
        } else {
            server = Seaded.adminTelliKMA;
        }
    }

    @Override
    public String toString() {
        // kirjeldus starts as "", so the null branch is reached only if it was set to null;
        // otherwise a description "Ladu" with user name "u1" gives "Ladu u1", or just "Ladu" when
        // Seaded.kasPiimaautoJuht() is true.
        if (kirjeldus != null) {
            if (Seaded.kasPiimaautoJuht()) {
                return kirjeldus;
            }
            return kirjeldus + " " + kasutajanimi;
        } else {
            return kasutajanimi;
        }
    }

    /**
     * Joins the non-empty parts with single spaces and adds no leading or trailing space, e.g.
     * aadress "Pikk 1", linn "" and postiIndeks "10115" give "Pikk 1 10115"; linn, postiIndeks and
     * maakond must not be null.
     */
    public String getAadress() {
        String tulemus = "" + aadress;
        if (tulemus.length() > 0 && linn.length() > 0) {
            tulemus += " ";
        }
        tulemus += linn;
        if (tulemus.length() > 0 && postiIndeks.length() > 0) {
            tulemus += " ";
        }
        tulemus += postiIndeks;
        if (tulemus.length() > 0 && maakond.length() > 0) {
            tulemus += " ";
        }
        tulemus += maakond;
        return tulemus;
    }

    /**
     * Treats a picture server value of five characters or fewer (e.g. "http:") as unusable.
     */
    public boolean saabPilteLaadida() {
        return getPildiServer() != null && getPildiServer().length() > 5;
    }

    /**
     * dokGallup and dokKliendikontakt are not part of this check, so a user who has only those two
     * enabled gets false.
     */
    public boolean kasVõibDokumentiTeha() {
        return dokTellimus || dokSoovituslikTellimus || dokArve || dokLaoseisuReg || dokTagastus || dokTagastusTaotlus || dokLäbimüüdudKaubad;
    }

    /**
     * Always true when Seaded.kasTelema is off; with it on, only visiitKohustuslik decides.
     */
    public boolean kasVõibVisiitiTeha() {
        return visiitKohustuslik ||
                !Seaded.kasTelema;
    }

    /**
     * With no document the current time is used; every branch passes its timestamp through
     * Util.getDateOnlyMillis.
     */
    public Long getHinnaKpv(Dokument dok) {
        if (dok == null) {
            return Util.getDateOnlyMillis(System.currentTimeMillis());
        }
        // In this mode hinnaKpv 1 prefers tarneaeg and, when it is 0, falls back to aeg plus 86
        // 400 000 ms (one day); any other hinnaKpv uses aeg.
        if (Seaded.kasTelema) {
            if (hinnaKpv == 1) {
                return Util.getDateOnlyMillis(dok.tarneaeg != 0 ? dok.tarneaeg : dok.aeg + 86400000);
            } else {
                return Util.getDateOnlyMillis(dok.aeg);
            }
        } else {
            // Outside that mode the delivery time is always preferred, and aeg is used only when
            // tarneaeg is 0.
            return Util.getDateOnlyMillis(dok.tarneaeg != 0 ? dok.tarneaeg : dok.aeg);
        }
    }

    /**
     * Both flags are taken from Seaded.kasutaja and both must be true.
     */
    public boolean kasPiltidegaKaupadeNimkiri() {
        if (!Seaded.kasutaja.piltidegaKaubakataloog) {
            return false;
        }
        return Seaded.kasutaja.kaubalistPiltidega;
    }

    /**
     * Returns one of three sources: the ProductImageUrl setting, ftpAadress followed by
     * Seaded.ftpKaubaPiltideKataloog, or the pildiServer field.
     */
    public String getPildiServer() {
        if (Seaded.kasTelema) {
            return getSeadistus("ProductImageUrl", "");
        } else if (Seaded.kasEstover()) {
            return ftpAadress + Seaded.ftpKaubaPiltideKataloog;
        } else {
            return pildiServer;
        }
    }

    /**
     * A trailing "/" is added so a file name can be appended directly; outside Seaded.kasTelema
     * mode the result is always "".
     */
    public String getPildiUploadServer() {
        if (Seaded.kasTelema) {
            String tulemus = getSeadistus("ProdImgUploadUrl", "");
            if (tulemus.length() > 0 && !tulemus.endsWith("/")) {
                tulemus += "/";
            }
            return tulemus;
        } else {
            return "";
        }
    }

    /**
     * Collects every ProdImgUploadEmail setting in its stored order; passing a zero-length array
     * lets toArray allocate one of the right size.
     */
    public String[] getFotoEmailid() {
        String[] tulemus = new String[0];
        ArrayList<String> emailid = getSeadistused("ProdImgUploadEmail");
        tulemus = emailid.toArray(tulemus);
        return tulemus;
    }

    /**
     * Each Tag setting must split on '|' into exactly two parts, e.g. "A1|Sale" becomes Tag("A1",
     * "Sale", false); "A1", "a|b|c" and "A1|" are skipped, the last because split drops trailing
     * empty strings.
     */
    public ArrayList<Tag> getTagid() {
        ArrayList<Tag> tagid = new ArrayList<>();
        ArrayList<String> seadistused = getSeadistused("Tag");
        for (String seadistus : seadistused) {
            String[] tag_nimi = seadistus.split("\\|");
            if (tag_nimi.length==2) {
                tagid.add(new Tag(tag_nimi[0], tag_nimi[1], false));
            }
        }
        return tagid;
    }

    /**
     * Parses Brand settings the same way as getTagid and returns them as Tag objects.
     */
    public ArrayList<Tag> getBrandid() {
        ArrayList<Tag> brandid = new ArrayList<>();
        ArrayList<String> seadistused = getSeadistused("Brand");
        for (String seadistus : seadistused) {
            String[] brand_nimi = seadistus.split("\\|");
            if (brand_nimi.length==2) {
                brandid.add(new Tag(brand_nimi[0], brand_nimi[1], false));
            }
        }
        return brandid;
    }

    /**
     * Unlike getPildiUploadServer, this applies in every mode; a non-empty value always ends with
     * "/".
     */
    public String getTelemaGaleriiFtp() {
        String tulemus = getSeadistus("PICTURE_GALLERY_SFTP_URL", "");
        if (tulemus.length() > 0 && !tulemus.endsWith("/")) {
            tulemus += "/";
        }
        return tulemus;
    }

    /**
     * Mode 2 always sends to the client server, and mode 3 does so only when ftpAadress is
     * non-empty; 0, 1 and any other value give false.
     */
    public boolean kasPiltideSaatmineKliendiServerisse() {
        switch (pildistamine) {
            case 2: return true;
            case 3: return (ftpAadress!=null && ftpAadress.length()>0);
            default: return false;
        }
    }

    /**
     * Modes 1 and 3 send to the server, so mode 3 may send both ways at once.
     */
    public boolean kasPiltideSaatmineKmaServerisse() {
        return pildistamine == 1 || pildistamine == 3;
    }

    /**
     * The first entry whose name matches ignoring case decides the result: if its value is null
     * the default is returned, and later entries with the same name are not checked.
     */
    public String getSeadistus(String nimi, String vaikimisi) {
        for(Pair<String, String> seadistus:userSettings) {
            if (!seadistus.first.equalsIgnoreCase(nimi)) {
                continue;
            }
            if (seadistus.second!=null) {
                return seadistus.second;
            } else {
                return vaikimisi;
            }
        }
        return vaikimisi;
    }

    /**
     * Returns every matching value in list order, including null values and duplicates, or an
     * empty list if none match.
     */
    public ArrayList<String> getSeadistused(String nimi) {
        ArrayList<String> tulemus = new ArrayList<>();
        for(Pair<String, String> seadistus:userSettings) {
            if (seadistus.first.equalsIgnoreCase(nimi)) {
                tulemus.add(seadistus.second);
            }
        }
        return tulemus;
    }

    /**
     * A missing setting yields "" and Integer.parseInt throws, so the result is 0; a non-numeric
     * value or a null userSettings also end in 0 through the catch.
     */
    public long getAlustamiseKüsitlus() {
        int tulemus;
        try {
            String val = getSeadistus("alustamisküsitlus", "");
            tulemus = Integer.parseInt(val);
        } catch (Exception ex) {
            return 0;
        }
        return tulemus;
    }

    /**
     * Same parsing and 0 fallback as getAlustamiseKüsitlus, for the lõpetamisküsitlus setting.
     */
    public long getLõpetamiseKüsitlus() {
        int tulemus;
        try {
            String val = getSeadistus("lõpetamisküsitlus", "");
            tulemus = Integer.parseInt(val);
        } catch (Exception ex) {
            return 0;
        }
        return tulemus;
    }

    public boolean kasLogin() {
        return login;
    }
}
