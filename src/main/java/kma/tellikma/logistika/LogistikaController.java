/*
 * Evaluates rules stored in delivery-note data: whether a visit to the client is allowed, whether
 * a chosen case code is acceptable, whether a location scan is required, and which client a
 * location barcode belongs to. Each check queries TellikmaDB afresh. The client-based constructor
 * is needed for the client checks; with the context constructor klient stays null, so
 * kasVisiitLubatud and kasAsukohaSkännimiseNõue return false.
 */
package kma.tellikma.logistika;

import android.content.Context;

import kma.tellikma.Seaded;
import kma.tellikma.data.Klient;
import kma.tellikma.data.Saateleht;
import kma.tellikma.data.TellikmaDB;

public class LogistikaController {

    TellikmaDB db;
    Klient klient;

    public LogistikaController(Klient klient, TellikmaDB db) {
        this.klient = klient;
        this.db = db;
    }

    public LogistikaController(Context context) {
        this.db = TellikmaDB.getInstance(context);
    }

    /**
     * Outside G4S mode a known client may always be visited. In G4S mode, suppose no note permits
     * the visit but one note sets a window from 8:00 to 10:00: at 9:00 the visit is allowed
     * through the window, and with no windows at all it is denied.
     */
    public boolean kasVisiitLubatud() {
        if (klient == null) {
            return false;
        }
        boolean visiitLubatud = true;
        if (Seaded.kasG4S()) {
            visiitLubatud = true;
            for (Saateleht saateleht : db.getSaatelehed(this.klient.kood)) {
                if (!saateleht.getAndmedVisiitLubatud()) {
                    visiitLubatud = false;
                    break;
                }
            }
            boolean visiitLubatudAjaVahemik = true;
            boolean ajaVahemikMääratud = false;
            for (Saateleht saateleht : db.getSaatelehed(this.klient.kood)) {
                long lubatudVisiitAlates = saateleht.getAndmedLubatudVisiitAlates();
                long lubatudVisiitKuni = saateleht.getAndmedLubatudVisiitKuni();
                long aeg = System.currentTimeMillis();
                // Only notes with both bounds positive take part, and the bounds themselves count
                // as inside the window.
                if (lubatudVisiitAlates > 0 && lubatudVisiitKuni > 0) {
                    ajaVahemikMääratud = true;
                    if (aeg < lubatudVisiitAlates || lubatudVisiitKuni < aeg) {
                        visiitLubatudAjaVahemik = false;
                        break;
                    }
                }
            }
            // The visit is allowed if every note permits it or, where notes set windows, every
            // window contains now; one condition is enough.
            visiitLubatud = visiitLubatud || (ajaVahemikMääratud && visiitLubatudAjaVahemik);
        }
        return visiitLubatud;
    }

    /**
     * Value 1 needs a code that exists in goods, value 2 needs one that exists and is unused, and
     * any other value accepts anything.
     */
    public boolean kasKohvrikoodSobib(Saateleht saateleht) {
        if (saateleht.getAndmedKohverKohustuslik() == 1) {
            if (!kasKohvrikoodEksisteerib(saateleht.valitudKohver)) {
                return false;
            }
        }
        if (saateleht.getAndmedKohverKohustuslik() == 2) {
            if (!kasKohvrikoodEksisteerib(saateleht.valitudKohver) || kasKohvrikoodKasutusel(saateleht.valitudKohver)) {
                return false;
            }
        }
        return true;
    }

    public boolean kasKohvrikoodEksisteerib(String koodStr) {
        if (koodStr.length() == 0) {
            return false;
        }
        // A code exists when at least one goods item carries it as its barcode.
        return db.getKaubadJoonkoodiga(koodStr).size() > 0;
    }

    public boolean kasKohvrikoodKasutusel(String koodStr) {
        // A null or empty code counts as unused.
        if (koodStr == null || koodStr.length() == 0) {
            return false;
        }
        // The first note from getSaatelehed(null) whose case code equals this one makes the code
        // in use.
        for (Saateleht saateleht : db.getSaatelehed(null)) {
            if (koodStr.equals(saateleht.getAndmedKohvrikood())) {
                return true;
            }
        }
        return false;
    }

    public boolean kasAsukohaSkännimiseNõue() {
        if (klient == null) {
            return false;
        }
        // A single note of this client with a non-empty location barcode is enough to require the
        // scan.
        for (Saateleht saateleht : db.getSaatelehed(klient.kood)) {
            if (saateleht.getAndmedAsukohaJoonkood().length() > 0) {
                return true;
            }
        }
        return false;
    }

    public String getAsukohaKliendikood(String asukohaKood) {
        for (Saateleht saateleht : db.getSaatelehed(null)) {
            String kood = saateleht.getAndmedAsukohaJoonkood();
            // Notes with an empty barcode are skipped; matching ignores case, the first match's
            // client code is returned, and null means no match.
            if (kood.length() > 0 && kood.equalsIgnoreCase(asukohaKood)) {
                return saateleht.kliendikood;
            }
        }
        return null;
    }
}
