package kma.tellikma.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import java.util.Calendar;

import kma.tellikma.Olekud;
import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.usecase.FailiHaldus;

// klass kogu andmebaasile
public class TellikmaDB extends BaseDB {
    public boolean kasHinnakiriOn(String kliendikood) {
        // kontrollib, kas sellele kliendile on hinnakiri olemas
        SQLiteDatabase db = getReadableDatabase();
        // Only existence is tested, so any row for this client code counts; the first column
        // selected is never read.
        try (Cursor cur = db.query("hinnakirjad", new String[] { "rowid", "kliendikood" }, "kliendikood=?",
                new String[] { kliendikood }, null, null, null)) {
            return cur.moveToFirst();
        }
    }

    public void kustutaAjalugu() {
        // kustutab ajaloo (CRM, dokumendid, pildid jm)
        if (Seaded.kasutaja.ajalugu <= 0) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        // Cutoff is now minus the retention days, e.g. 30 days gives everything older than a
        // month.
        calendar.add(Calendar.DAY_OF_YEAR, -Seaded.kasutaja.ajalugu);

        // CRM
        for (Crm c : getEvents(1)) {
            // Only CRM events whose end time is before the cutoff are removed.
            if (c.lõpp < calendar.getTimeInMillis()) {
                kustutaCrm(c.ID);
            }
        }

        // dokumendid
        for (Dokument d : getDokumendid()) {
            // A document is removed only when old, in state 2 and not linked to a CRM event, so
            // documents still tied to CRM survive until their event goes.
            if (d.aeg < calendar.getTimeInMillis() && d.olek == 2 && d.crm <= 0) {
                kustutaDokument(d.ID);
            }
        }

        // The remaining deletes run as separate statements without a transaction; a failure midway
        // leaves earlier tables already trimmed.
        SQLiteDatabase db = getWritableDatabase();

        // planeeritud CRM
        db.delete("planeeritudcrm", "järgmine < ? ", new String[] {Long.toString(calendar.getTimeInMillis())});

        // hinnakiri - default hinnakirja ei kustuta
        if (!Seaded.kasTelema) {
            // The base price list rows (Klient.baasKliendikood) are always kept, and in Telema
            // mode no price list is deleted at all.
            db.delete("hinnakirjad", "kliendikood <> ? and aeg < ?", new String[]{Klient.baasKliendikood, Long.toString(calendar.getTimeInMillis())});
        }

        // saatelehe probleemid
        db.delete("saateleheprobleemid", "aeg < ?", new String[]{Long.toString(calendar.getTimeInMillis())});

        // pildid
        db.delete("pildid", "length(doknr) > 0 and aeg < ?", new String[]{Long.toString(calendar.getTimeInMillis())});
        // Image files on disk are cleared with the same cutoff as the pildid rows above, and only
        // rows with a document number are deleted.
        FailiHaldus.kustutaSaatelehtedePildid(calendar);

        // kaubatunnused
        db.delete("kaubatunnused", "aeg < ?", new String[]{Long.toString(calendar.getTimeInMillis())});
    }

    public ArrayList<String> getKaupadeFiltreeringud(int dokument) { // arvutab kõik kaupade grupeerimised
        ArrayList<String> filtreeringud = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String sql;
        // Telema mode and a non-positive document both skip the per-document filter and list every
        // grouping.
        if (dokument <= 0 || Seaded.kasTelema) {
            sql = "SELECT distinct filtreering from kaubad";
        } else { // ainult need mis kuuluvad dokumenti
            // dokliigid is a string of per-document flags where character N (1-based, as SQLite
            // substr counts) is '1' when goods apply to document type N. A flag string shorter
            // than N counts as allowed, so dokliigid "10" with dokument 3 still matches. dokument
            // is an int, so concatenating it into the SQL cannot inject text.
            sql = "SELECT distinct filtreering from kaubad where (substr(dokliigid, " + dokument + ", 1) = '1' or length(dokliigid) < " + dokument + ")";
        }
        try (Cursor cur = db.rawQuery(sql, null)) {
            if (cur.moveToFirst()) {
                do {
                    // One filtreering value may hold several comma-separated groupings; each is
                    // collected separately, so "a,b" adds both "a" and "b".
                    String[] filtreering = getString(cur, "filtreering").split(",");
                    for (String fil: filtreering) {
                        // Blank pieces from empty values or doubled commas are skipped.
                        if (fil.trim().length() == 0) {
                            continue;
                        }
                        // Linear duplicate check keeps first-seen order; the cost grows with the
                        // square of the grouping count, which is fine for short lists.
                        boolean esineb = false;
                        for (String alumine: filtreeringud) {
                            // The comparison is on the untrimmed piece, so " a" and "a" are stored
                            // as two groupings.
                            if (fil.equals(alumine)) {
                                esineb = true;
                                break;
                            }
                        }
                        if (!esineb) {
                            filtreeringud.add(fil);
                        }
                    }
                } while (cur.moveToNext());
            }
        }
        return filtreeringud;
    }

    public void importParbal(ArrayList<Parbal> bs) { // salvestab andmebaasi kõik parbalid
        // Both tables are emptied before the null check, so passing null clears all balances and
        // unpaid invoices.
        tühjendaTabel("maksmataarved");
        tühjendaTabel("parbal");

        if (bs == null) {
            return;
        }

        SQLiteDatabase db = getWritableDatabase();
        // All inserts share one transaction; if any throws, none of the new rows are kept, though
        // the tables above are already empty.
        db.beginTransaction();
        try {
            for (Parbal b : bs) {
                ContentValues values = new ContentValues();
                values.put("kliendikood", b.kliendikood);
                values.put("restricted", b.restricted);
                values.put("openinvoices", b.openInvoices);
                values.put("overdueinvoices", b.overdueInvoices);
                values.put("outstandingamount", b.outstandingAmount);
                values.put("overdueamount", b.overdueAmount);
                values.put("currency", b.currency);
                values.put("balancedate", b.balanceDate);
                db.insert("parbal", null, values);

                // Unpaid invoices are keyed by the parent balance's client code, not by a code of
                // their own.
                for (MaksmataArve a: b.maksmataArved) {
                    values = new ContentValues();
                    values.put("kliendikood", b.kliendikood);
                    values.put("arvenr", a.arveNr);
                    values.put("openinvoiceamount", a.openInvoiceAmount);
                    values.put("openinvoiceamountopen", a.openInvoiceAmountOpen);
                    values.put("openinvoiceduedate", a.openInvoiceDueDate);
                    db.insert("maksmataarved", null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public Parbal getParbal(String kliendikood) { // loeb andmebaasist parbali
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor cur = db.query("parbal", new String[] { "restricted", "openinvoices", "overdueinvoices", "outstandingamount", "overdueamount", "currency", "balancedate" },
                "kliendikood=?", new String[] { kliendikood }, null, null, null)) {
            // Only the first matching row is used; with no row the method returns null.
            if (cur.moveToFirst()) {
                Parbal p = new Parbal();
                p.kliendikood = kliendikood;
                p.restricted = getString(cur, "restricted");
                p.openInvoices = getString(cur, "openinvoices");
                p.overdueInvoices = getString(cur, "overdueinvoices");
                p.outstandingAmount = getDouble(cur, "outstandingamount");
                p.overdueAmount = getDouble(cur, "overdueamount");
                p.currency = getString(cur, "currency");
                p.balanceDate = getString(cur, "balancedate");
                return p;
            }
        }
        return null;
    }

    public ArrayList<MaksmataArve> getMaksmataArved(String kliendikood) { // loeb andmebaasist maksmata arved
        ArrayList<MaksmataArve> arved = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor cur = db.query("maksmataarved", new String[] { "arvenr", "openinvoiceamount", "openinvoiceamountopen", "openinvoiceduedate" },
                "kliendikood=?", new String[] { kliendikood }, null, null, null)) {
            if (cur.moveToFirst()) {
                do {
                    MaksmataArve a = new MaksmataArve();
                    a.arveNr = getString(cur, "arvenr");
                    a.openInvoiceAmount = getString(cur, "openinvoiceamount");
                    a.openInvoiceAmountOpen = getString(cur, "openinvoiceamountopen");
                    a.openInvoiceDueDate = getString(cur, "openinvoiceduedate");
                    arved.add(a);
                } while (cur.moveToNext());
            }
        }
        return arved;
    }

    public ArrayList<HinnakirjaKaup> getKaupadeTüübid(Klient klient) { // tagastab kliendi ja baashinnakirja järgi
        ArrayList<HinnakirjaKaup> hks = new ArrayList<>();

        // A null client leaves both codes empty so only the base price list is queried.
        String kliendikood = "";
        String hinnaKatKood = "";
        if (klient != null) {
            kliendikood = klient.kood;
            hinnaKatKood = klient.hinnaKatKood;
        }
        ArrayList<String> args = new ArrayList<>();
        String sql = "SELECT distinct tüübikood, tüübinimi from hinnakirjad where kliendikood=?";
        args.add(Klient.baasKliendikood);
        // Client code and price category code are ORed in as extra price lists, so types from all
        // three sources are merged; distinct removes exact duplicates.
        if (kliendikood.length() > 0) {
            sql = sql + " or kliendikood=?";
            args.add(kliendikood);
        }
        if (hinnaKatKood.length() > 0) {
            sql = sql + " or kliendikood=?";
            args.add(hinnaKatKood);
        }

        SQLiteDatabase db = getReadableDatabase();
        try (Cursor cur = db.rawQuery(sql, args.toArray(new String[] {}))) {
            if (cur.moveToFirst()) {
                do {
                    HinnakirjaKaup hk = new HinnakirjaKaup();
                    hk.tüübikood = getString(cur, "tüübikood");
                    hk.tüübinimi = getString(cur, "tüübinimi");
                    // Types lacking either a code or a name are dropped.
                    if (hk.tüübikood.length() > 0 && hk.tüübinimi.length() > 0) {
                        hks.add(hk);
                    }
                } while (cur.moveToNext());
            }
        }
        return hks;
    }

    public void importLaoseisud(ArrayList<Kaup> kaubad) { // salvestab andmebaasi kaupa laoseisud
        // A null list changes nothing, unlike the other imports which clear their table first.
        if (kaubad == null) {
            return;
        }

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Kaup k : kaubad) {
                // Goods with no stock value are skipped, so their previous stock stays as it was.
                if (k.laoseis == null) {
                    continue;
                }
                // Codes not present in kaubad update no row and raise no error.
                db.execSQL("update kaubad set laoseis=? where kood=?", new String[] {Double.toString(k.laoseis), k.kood});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public ArrayList<String> getTellimuseOtsasKaubad(long tellimus) { // tagastab kaubad, mille tellitud kogus ületab laoseisu
        ArrayList<String> kaubad = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // Quantities are summed per product over all lines of the order before comparing with
        // stock, so two lines of 3 against stock 5 count as exceeding.
        try (Cursor cur = db.query("tellimuseread t, kaubad k", new String[] { "t.kaubakood, sum(kogus) as koguskokku, k.laoseis" },
                "tellimus=? and t.kaubakood=k.kood and k.laoseis is not null",
                new String[] { Long.toString(tellimus) }, "kaubakood", null, null)) {
            if (cur.moveToFirst()) {
                do {
                    Double laox = getDoubleNull(cur, "laoseis");
                    if (laox != null && getDouble(cur, "koguskokku") > laox) {
                        kaubad.add(getString(cur, "kaubakood"));
                    }
                } while (cur.moveToNext());
            }
        }
        return kaubad;
    }

    public void importParhis(ArrayList<Parhis> ps) { // salvestab andmebaasi kõik klientide parhiseid
        // The whole table is emptied even when the new list is null.
        tühjendaTabel("parhis");

        if (ps == null) {
            return;
        }

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Parhis p : ps) {
                ContentValues values = new ContentValues();
                values.put("kliendikood", p.kliendikood);
                values.put("dok", p.dokNr);
                values.put("algdok", p.algDokNr);
                values.put("kpv", p.kpv);
                values.put("liik", p.liik);
                values.put("kaubakood", p.kaubakood);
                values.put("kogus", p.kogus);
                db.insert("parhis", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public ArrayList<Parhis> getParhis(String kliendikood, String kaub) {
        ArrayList<Parhis> ps = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String[] columns = { "kliendikood", "dok", "algdok", "kpv", "liik", "kaubakood", "kogus" };
        String where = "kliendikood=?";
        ArrayList<String> wheres = new ArrayList<>();
        wheres.add(kliendikood);
        // A null product code returns the client's full history, newest date first.
        if (kaub != null) {
            where = where + " and kaubakood=?";
            wheres.add(kaub);
        }
        try (Cursor cur = db.query("parhis", columns, where, wheres.toArray(new String[] {}), null, null, "kpv desc")) {
            if (cur.moveToFirst()) {
                do {
                    Parhis p = new Parhis();
                    p.kliendikood = getString(cur, "kliendikood");
                    p.dokNr = getString(cur, "dok");
                    p.algDokNr = getString(cur, "algdok");
                    p.kpv = getString(cur, "kpv");
                    p.liik = getString(cur, "liik");
                    p.kaubakood = getString(cur, "kaubakood");
                    p.kogus = getDouble(cur, "kogus");
                    ps.add(p);
                } while (cur.moveToNext());
            }
        }
        return ps;
    }

    public ArrayList<Parhis> getParhisDokumendid(String kliendikood) {
        ArrayList<Parhis> ps = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String[] columns = { "kliendikood", "dok", "algdok", "kpv", "liik", "kaubakood", "kogus" };
        String where = "kliendikood=?";
        ArrayList<String> wheres = new ArrayList<>();
        wheres.add(kliendikood);
        // Grouping by document number gives one row per document; product and quantity are not
        // read because they come from an arbitrary row of the group.
        try (Cursor cur = db.query("parhis", columns, where, wheres.toArray(new String[] {}), "dok", null, "kpv desc")) {
            if (cur.moveToFirst()) {
                do {
                    Parhis p = new Parhis();
                    p.kliendikood = getString(cur, "kliendikood");
                    p.dokNr = getString(cur, "dok");
                    p.algDokNr = getString(cur, "algdok");
                    p.kpv = getString(cur, "kpv");
                    p.liik = getString(cur, "liik");
                    ps.add(p);
                } while (cur.moveToNext());
            }
        }
        return ps;
    }

    public ArrayList<Parhis> getDokParhis(String kliendikood, String dok) {
        ArrayList<Parhis> ps = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String[] columns = { "kliendikood", "dok", "algdok", "kpv", "liik", "kaubakood", "kogus", "nimetus" };
        String where = "kliendikood=? and dok=?";
        // Left join keeps history rows whose product is missing from kaubad; their name is then
        // null.
        String table = "parhis p left join kaubad k on (p.kaubakood=k.kood)";
        try (Cursor cur = db.query(table, columns, where, new String[]{kliendikood, dok}, null, null, null)) {
            if (cur.moveToFirst()) {
                do {
                    Parhis p = new Parhis();
                    p.kliendikood = getString(cur, "kliendikood");
                    p.dokNr = getString(cur, "dok");
                    p.algDokNr = getString(cur, "algdok");
                    p.kpv = getString(cur, "kpv");
                    p.liik = getString(cur, "liik");
                    p.kaubakood = getString(cur, "kaubakood");
                    p.kogus = getDouble(cur, "kogus");
                    p.kaubaNimetus = getStringNull(cur, "nimetus");
                    ps.add(p);
                } while (cur.moveToNext());
            }
        }
        return ps;
    }

    // telema
    public void importTelemaPlaneeritudCrm(ArrayList<PlaneeritudCrm> crms) { // salvestab andmebaasi Telema CRM külastused.
        if (crms == null) {
            return;
        }

        SQLiteDatabase db = getWritableDatabase();

        // esmalt tühjendame importitud visiidid
        db.delete("planeeritudcrm", "imporditud=?", new String[]{Long.toString(1)});
        db.beginTransaction();

        try {
            for (PlaneeritudCrm c : crms) {
                ContentValues values = new ContentValues();
                values.put("kliendikood", c.kliendikood);
                values.put("järgmine", c.järgmine);
                values.put("imporditud", c.imporditud);
                db.insert("planeeritudcrm", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public boolean kasImporditudTänaseksVisiit(String kliendikood) { // tagastab, kas kliendile on "imporditud" tänaseks visiit
        Calendar aeg = Calendar.getInstance();
        // Visit dates are stored as date-only millis, so today is normalised the same way for the
        // equality match.
        aeg.setTimeInMillis(Util.getDateOnlyMillis(System.currentTimeMillis()));
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor cur = db.query("planeeritudcrm", new String[]{"rowid"}, "kliendikood=? and järgmine=? and imporditud=1", new String[]{kliendikood, Long.toString(aeg.getTimeInMillis())}, null, null, null)) {
            return cur.getCount() > 0;
        }
    }

    // task
    public void importTaskid(ArrayList<Task> taskid, String kliendikood) { // salvestab andmebaasi Telema taskid ja Notes.
        if (taskid == null) {
            return;
        }

        SQLiteDatabase db = getWritableDatabase();

        // esmalt tühjendame importitud taskid
        if (kliendikood == null) {
            // A full import replaces every non-Note task but keeps Notes, which are merged below
            // instead of replaced.
            db.delete("taskid", "liik<>?", new String[]{"Note"});
        }
        if (kliendikood != null) {
            // A client-level import deletes all of that client's rows, Notes included, before the
            // merge below.
            db.delete("taskid", "kliendikood=?", new String[]{kliendikood});
        }

        db.beginTransaction();

        try {
            // Taskid, Notes salvestatakse allpool eraldi
            for (Task t : taskid) {
                // Notes are skipped here; they are merged one by one after the transaction.
                if (t.liik.compareToIgnoreCase("Note") == 0) {
                    continue;
                }

                ContentValues values = new ContentValues();
                values.put("id", t.taskID);
                values.put("kliendikood", t.kliendikood);
                values.put("liik", t.liik);
                values.put("nimetus", t.nimetus);
                values.put("kohustuslik", t.kohustuslik ? 1 : 0);
                db.insert("taskid", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        for (Task t : taskid) {
            if (t.liik.compareToIgnoreCase("Note") != 0) {
                continue;
            }

            // Deadline is reduced to the date so a Note is matched per client and day.
            t.tähtaeg = Util.getDateOnlyMillis(t.tähtaeg);
            Task vana = getTask(t.kliendikood, t.tähtaeg, "Note");
            // The stored Note wins when it was changed at the same time or later, so local edits
            // are not overwritten by older imports.
            if (vana != null && vana.muudetud >= t.muudetud) { // midagi pole enam teha
                continue;
            }

            if (vana == null) {
                vana = new Task();
                vana.liik = "Note";
                vana.kliendikood = t.kliendikood;
                vana.tähtaeg = t.tähtaeg;
            }

            vana.taskID = t.taskID;
            vana.nimetus = t.nimetus;
            vana.muudetud = t.muudetud;
            // Merged Notes are given state 1 whether new or updated.
            vana.olek = 1;
            salvestaTask(vana);
        }

        // The count includes Notes and tasks alike.
        Olekud.taskideArv = taskid.size();
    }

    public Task getTask(long ID) { // tagastab taski rowid järgi
        return getTask(ID, 0, null);
    }

    public Task getTask(long taskID, String kliendikood) { // tagastab task ID või rowida järgi
        return getTask(0, taskID, kliendikood);
    }

    /**
     * Zero ID, zero taskID and null client code each drop their condition; with all three absent
     * the where is empty and the first task of the table is returned.
     */
    private Task getTask(long ID, long taskID, String kliendikood) { // tagastab task ID või rowida järgi
        Task task = null;
        SQLiteDatabase db = getReadableDatabase();
        String[] columns = { "rowid", "id", "kliendikood", "liik", "nimetus", "kohustuslik", "tähtaeg", "muudetud", "olek", "koostaja" };

        String where = "";
        ArrayList<String> wheres = new ArrayList<>();
        if (kliendikood != null) {
            where = where + "kliendikood=?";
            wheres.add(kliendikood);
        }
        if (ID > 0) {
            if (where.length() > 0) {
                where = where + " and ";
            }
            where = where + "rowid=?";
            wheres.add("" + ID);
        }
        if (taskID > 0) {
            if (where.length() > 0) {
                where = where + " and ";
            }
            where = where + "id=?";
            wheres.add("" + taskID);
        }

        try (Cursor cur = db.query("taskid", columns, where, wheres.toArray(new String[] {}), null, null, null)) {
            if (cur.moveToFirst()) {
                task = new Task();
                task.ID = getLong(cur, "rowid");
                task.taskID = getLong(cur, "id");
                task.kliendikood = getString(cur, "kliendikood");
                task.liik = getString(cur, "liik");
                task.nimetus = getString(cur, "nimetus");
                task.kohustuslik = getInt(cur, "kohustuslik") == 1;
                task.tähtaeg = getLong(cur, "tähtaeg");
                task.muudetud = getLong(cur, "muudetud");
                task.olek = getInt(cur, "olek");
                task.koostaja = getString(cur, "koostaja");
            }
        }
        return task;
    }

    public ArrayList<Task> getTaskid(String kliendikood) { // tagastab Taskid ja Notes
        return getTaskid(kliendikood, null);
    }

    public ArrayList<Task> getTaskid(String kliendikood, String liik) { // tagastab Taskid ja Notes
        ArrayList<Task> taskid = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String[] columns = { "rowid", "id", "kliendikood", "liik", "nimetus", "kohustuslik", "tähtaeg", "muudetud", "olek", "koostaja"};

        String where = "";
        ArrayList<String> wheres = new ArrayList<>();
        if (kliendikood != null) {
            where = where + "kliendikood=?";
            wheres.add(kliendikood);
        }
        if (liik != null) {
            if (where.length() > 0) {
                where = where + " and ";
            }
            where = where + "liik=?";
            wheres.add(liik);
        }
        // An empty where string returns every task.
        try (Cursor cur = db.query("taskid", columns, where, wheres.toArray(new String[] {}), null, null, null)) {
            if (cur.moveToFirst()) {
                do {
                    Task t = new Task();
                    t.ID = getLong(cur, "rowid");
                    t.taskID = getLong(cur, "id");
                    t.kliendikood = getString(cur, "kliendikood");
                    t.liik = getString(cur, "liik");
                    t.nimetus = getString(cur, "nimetus");
                    t.kohustuslik = getInt(cur, "kohustuslik") == 1;
                    t.tähtaeg = getLong(cur, "tähtaeg");
                    t.muudetud = getLong(cur, "muudetud");
                    t.olek = getInt(cur, "olek");
                    t.koostaja = getString(cur, "koostaja");
                    taskid.add(t);
                } while (cur.moveToNext());
            }
        }
        return taskid;
    }

    // parhis
    public void importKliendiParhis(String kliendikood, ArrayList<Parhis> ps) {
        // A null list or empty client code leaves the existing history untouched.
        if (ps == null || kliendikood.length() == 0) {
            return;
        }

        SQLiteDatabase db = getWritableDatabase();
        // Deleting runs outside the transaction, so a failed insert leaves this client with no
        // history.
        db.delete("parhis", "kliendikood=?", new String[]{kliendikood});

        db.beginTransaction();
        try {
            for (Parhis p : ps) {
                ContentValues values = new ContentValues();
                // Rows keep the code carried by each record, not the argument, so a record for
                // another client is inserted under its own code.
                values.put("kliendikood", p.kliendikood);
                values.put("dok", p.dokNr);
                values.put("algdok", p.algDokNr);
                values.put("kpv", p.kpv);
                values.put("liik", p.liik);
                values.put("kaubakood", p.kaubakood);
                values.put("kogus", p.kogus);
                db.insert("parhis", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
