/*
 * Wraps one item and the open document so a list row can ask what to show and which inputs to
 * offer. Every row-based answer starts from getKaubaDokumendiRead, which matches rows by kaubakood
 * against the item's kood. The first match, the summed non-zero quantity and the quantity text all
 * come from that list. Input-mode flags combine the document type (liik) with global settings in
 * Seaded. The stock text is computed once per instance and then cached.
 */
package kma.tellikma.kaubad;

import java.util.ArrayList;
import java.util.List;

import kma.tellikma.Seaded;
import kma.tellikma.data.DokumendiRida;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.Kaup;
import kma.tellikma.data.Pakend;
import kma.tellikma.data.TellikmaDB;

public class KaubaridaViewModel {
    public Kaup kaup;
    public Dokument dokument;
    public DokumendiRida dokumendiRida;   //selle kauba esimene rida dokumendis

    /**
     * Cached stock text: null means not computed yet, and an empty string is stored when there is
     * no item, so later calls return at once.
     */
    String laoseisÜhikutes = null;

    TellikmaDB db;

    KaubaridaViewModel(Kaup kaup, Dokument dokument, TellikmaDB db) {
        this.kaup = kaup;
        this.dokument = dokument;
        this.db = db;
    }

    public DokumendiRida getTellimuseRida() {
        // The field is reset first, so it ends up null when no row matches and is refreshed on
        // every call rather than kept from an earlier one.
        dokumendiRida = null;
        List<DokumendiRida> read = getKaubaDokumendiRead();
        if (read.size() > 0) {
            dokumendiRida = read.get(0);
        }
        return dokumendiRida;
    }

    public List<DokumendiRida> getKaubaDokumendiRead() {
        List<DokumendiRida> tellimuseRead = new ArrayList<>();
        // A null document or null row list yields an empty list, so callers can test size()
        // without null checks.
        if (dokument != null && dokument.read != null) {
            for (DokumendiRida rida : dokument.read) {
                if (rida.kaubakood.equals(kaup.kood)) {
                    tellimuseRead.add(rida);
                }
            }
        }
        return  tellimuseRead;
    }

    public boolean kasLäbimüüdudMärgistamine() {
        // The Telema setting wins over everything else; only after that do the document checks
        // apply.
        if (Seaded.kasTelema) return false;

        if (dokument == null) return false;

        return dokument.liik == 9 || Seaded.kasEstover();
    }

    public boolean kasKaubaSaadavuseMärgistamine() {
        return Seaded.kasKaubaSaadavus() && dokument != null;
    }

    public boolean kasKoguseSisestus() {
        // For a non-null document, quantity entry and face entry (type 10 only) never hold at the
        // same time, and type 9 gets neither.
        return dokument != null &&
                dokument.liik != 9 &&
                dokument.liik != 10;
    }

    public boolean kasNägudeSisestus() {
        return dokument != null &&
                dokument.liik == 10;
    }

    public String getLaoseisStr() {
        //lao jääk
        if (laoseisÜhikutes == null) {
            if (kaup != null) {
                laoseisÜhikutes = kaup.getLaoseisÜhikutes(kaup.getVaikimisiÜhik(), db);
            } else {
                laoseisÜhikutes = "";
            }
        }
        return laoseisÜhikutes;
    }


    public String getTellitudKogusStr() {
        String tellitudKogStr = "";
        Double tellitudKogus = getTellitudKogus();
        if (tellitudKogus == null) return tellitudKogStr;  //sellest kaubast pole tellimust veel

        tellitudKogStr = Seaded.kogusFormat.format(tellitudKogus);
        if (Seaded.kasTelema) {
            //Telemas kuvatakse kogus vaikimisi pakendites
            Pakend p = kaup.getPakend(kaup.getVaikimisiÜhik(), db);
            if (p != null && p.kogus > 1) {
                // Example: 24 ordered units with a default package of 6 are shown as 4; packages
                // of 1 or less leave the unit count as is.
                tellitudKogStr = Seaded.kogusFormat.format(tellitudKogus / p.kogus);
            }
        }
        return tellitudKogStr;
    }

    public Double getTellitudKogus() {
        // kauba kõigi nullist erineva kogusega ridade summa
        Double tellitudKogus = null;
        for (DokumendiRida rida : getKaubaDokumendiRead()) {
            // Zero-quantity rows are skipped, so rows 2, 0 and 3 give 5, while rows that are all 0
            // give null, the same as having no row.
            if (rida.kogus != 0) {
                if (tellitudKogus == null) {
                    tellitudKogus = rida.kogus;
                } else {
                    tellitudKogus = tellitudKogus + rida.kogus;
                }
            }
        }
        return tellitudKogus;
    }

    public String getPakendStr() {
        String pakendiInfo = "";
        Pakend p = kaup.getPakend(kaup.getVaikimisiÜhik(), db);
        if (p != null) {
            pakendiInfo = p.toString(false);
        }
        return pakendiInfo;
    }

    public boolean kasNutikasKiirsisestus() {
        // Quick entry needs one of the two entry modes, the user's kiirSisestus set to 3, and at
        // most one row for this item.
        return (kasKoguseSisestus() || kasNägudeSisestus()) &&
                Seaded.kasutaja.kiirSisestus == 3 &&
                getKaubaDokumendiRead().size() <= 1;
    }
}
