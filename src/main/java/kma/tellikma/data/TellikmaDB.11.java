package kma.tellikma.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.Vue4ue4rtused;
import kma.tellikma.common.MessageEvent;
import kma.tellikma.usecase.FailiHaldus;

import org.greenrobot.eventbus.EventBus;

/**
 * Local data access for delivery notes, their problems, photos, planned CRM order, client filters,
 * stored values, the outgoing queue and client visits.
 */
public class TellikmaDB extends BaseDB {

    /**
     * Every call adds a new row with a fresh negative-going row id and returns that id so the
     * caller can attach a problem to the row.
     */
    public int salvestaUusSaateleheRida(Saateleht noteRow) {
        int rowID = getUueSaateleheReaID();

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("dokid", noteRow.dokID);
        values.put("doknr", noteRow.dokNr);
        values.put("kliendikood", noteRow.kliendikood);
        values.put("doklisainfo", noteRow.dokLisainfo);
        values.put("reaid", rowID);
        values.put("kaubakood", noteRow.kaubakood);
        values.put("nimetus", noteRow.nimetus);
        values.put("kliendikood", noteRow.kliendikood);
        values.put("kogus", noteRow.kogus);
        values.put("probleemivalik", noteRow.probleemiValik);
        values.put("liik", noteRow.liik);
        values.put("joonkood", noteRow.joonkood);
        db.insert("saatelehed", null, values);

        return rowID;
    }

    /**
     * The new id is one below the smallest id in the table. If the smallest is 5 the result is 4,
     * and if it is -3 the result is -4, so it never equals any existing id.
     */
    private int getUueSaateleheReaID() {
        SQLiteDatabase db = this.getReadableDatabase();

        String countQuery = "select min(reaid) as minreaid from saatelehed";
        int rowID = 0;
        try (Cursor cursor = db.rawQuery(countQuery, null)) {
            if (cursor.moveToFirst()) {
                rowID = getInt(cursor, "minreaid");
                --rowID;
            }
        }

        return rowID;
    }

    /**
     * All notes are loaded and the first one with a matching document id wins. A null result means
     * no note has that id.
     */
    public Saateleht getSaateleht(String docID) {
        Saateleht dockRow = null;
        for (Saateleht noteRow : getSaatelehed(null)) {
            if (noteRow.dokID.equals(docID)) {
                dockRow = noteRow;
                break;
            }
        }

        // Each row gets its stored problem, or null if none was saved for that row and document.
        if (dockRow != null && dockRow.read != null) {
            for (Saateleht noteRow : dockRow.read) {
                noteRow.probleem = getSaateleheProbleem(noteRow.reaID, docID);
            }
        }

        return dockRow;
    }

    /**
     * Delete then insert keeps at most one problem per row id and document id pair. The time is
     * always set to now, not taken from the argument.
     */
    public void salvestaSaateleheProbleem(SaateleheProbleem probleem) {
        if (probleem == null) return;

        SQLiteDatabase db = this.getWritableDatabase();
        kustutaSaateleheProbleem(probleem.reaID, probleem.dokID);

        ContentValues values = new ContentValues();
        values.put("reaid", probleem.reaID);
        values.put("dokid", probleem.dokID);
        values.put("probleem", probleem.probleemID);
        values.put("kogus", probleem.kogus);
        values.put("aeg", System.currentTimeMillis());
        values.put("joonkood", probleem.joonkood);
        db.insert("saateleheprobleemid", null, values);
        values.clear();
    }

    /**
     * Returns only the first matching row, or null. The name is filled from the known problem list
     * by id and stays unset if no entry matches.
     */
    public SaateleheProbleem getSaateleheProbleem(int reaID, String dokID) {
        SQLiteDatabase db = this.getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT * from saateleheprobleemid where reaid = ? and dokid = ?", new String[]{Integer.toString(reaID), dokID})) {
            if (cursor.moveToFirst()) {
                SaateleheProbleem probleem = new SaateleheProbleem();
                probleem.reaID = getInt(cursor, "reaid");
                probleem.dokID = getString(cursor, "dokid");
                probleem.probleemID = getInt(cursor, "probleem");
                probleem.kogus = getDouble(cursor, "kogus");
                probleem.aeg = getLong(cursor, "aeg");
                probleem.joonkood = getString(cursor, "joonkood");

                for (SaateleheProbleem e : Vue4ue4rtused.getSaateleheProbleemid()) {
                    if (e.probleemID == probleem.probleemID) {
                        probleem.nimetus = e.nimetus;
                        break;
                    }
                }

                return probleem;
            }
        }

        return null;
    }

    public void kustutaSaateleheProbleem(int reaID, String dokID) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("saateleheprobleemid", "reaid=? and dokid=?", new String[]{Integer.toString(reaID), dokID});
    }

    /**
     * Rows are matched by document number, not document id. An empty list means no photos.
     */
    public ArrayList<Pilt> getDokumendiPildid(String noteNr) {
        ArrayList<Pilt> fotoList = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT rowid, * from pildid where doknr = ?", new String[]{noteNr})) {
            if (cursor.moveToFirst()) {
                do {
                    Pilt pilt = readPilt(cursor);
                    fotoList.add(pilt);
                } while (cursor.moveToNext());
            }
        }

        return fotoList;
    }

    /**
     * Every file in the photo folder is removed from disk and its database entry is removed by
     * file name. Any error stops the loop silently.
     */
    public void kustutaAutojuhiPildid() {
        try {
            File directory = new File(FailiHaldus.getSaatelehePildikataloog());
            File[] files = directory.listFiles();

            if (files != null) {
                for (File file : files) {
                    file.delete();
                    kustutaPilt(file.getName());
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Moves the first planned CRM row next to the second. If either row is missing nothing
     * changes, and any error is ignored.
     */
    public void vahetaCrmJärjestus(long rowID1, long rowID2) {
        try {
            PlaneeritudCrm rida1 = getPlaneeritudCrm(rowID1);
            PlaneeritudCrm rida2 = getPlaneeritudCrm(rowID2);
            if (rida1 == null || rida2 == null) return;

            SQLiteDatabase db = this.getReadableDatabase();

            Integer uus1 = null;
            Integer uus2 = null;
            int jrk;
            // The next free position is one above the current largest. With a largest of 7 it is
            // 8.
            String countQuery = "select max(jrk) as maxjrk from planeeritudcrm";
            try (Cursor cursor = db.rawQuery(countQuery, null)) {
                if (cursor.moveToFirst()) {
                    jrk = getInt(cursor, "maxjrk");
                    jrk++;
                } else {
                    jrk = 1;
                }
            }
            // If the second row has no position, the first row goes to the end and the second is
            // left alone.
            if (rida2.jrk == null) {
                uus1 = jrk;
            } else {
                uus1 = rida2.jrk;

                if (rida1.jrk != null) {
                    // With equal positions, every row at or above that value moves up by one and
                    // the first row then takes the old value. With both at 3, the second becomes 4
                    // and the first stays at 3, ahead of it.
                    if (rida1.jrk.equals(rida2.jrk)) {
                        String sql = "update planeeritudcrm set jrk=jrk+1 where jrk>=" + rida1.jrk;
                        db.execSQL(sql);
                    } else {
                        // With different positions the two rows swap values.
                        uus2 = rida1.jrk;
                    }
                } else {
                    // If only the second row has a position, the first takes it and the second
                    // moves one above. Other rows already at that higher value are not shifted.
                    uus2 = rida2.jrk + 1;
                }
            }

            if (uus1 != null) {
                String sql = "update planeeritudcrm set jrk=" + uus1 + " where rowid=" + rowID1;
                db.execSQL(sql);
            }

            if (uus2 != null) {
                String sql = "update planeeritudcrm set jrk=" + uus2 + " where rowid=" + rowID2;
                db.execSQL(sql);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the list of filter names from the comma-separated lists in clients and upcoming
     * plans. Parts are trimmed, blanks are skipped, and each name appears once, in first-seen
     * order.
     */
    public ArrayList<DufcnaamilineFilter> getKlientideFiltreeringud() {
        ArrayList<DufcnaamilineFilter> result = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        String countQuery = "SELECT distinct filtreering from kliendid";
        try (Cursor cursor = db.rawQuery(countQuery, null)) {
            if (cursor.moveToFirst()) {
                do {
                    String filtreering = getString(cursor, "filtreering");
                    String[] arr = filtreering.split(",");
                    for (String e : arr) {
                        e = e.trim();
                        if (e.length() == 0) continue;

                        boolean found = false;
                        for (DufcnaamilineFilter filter : result) {
                            if (e.equals(filter.filter)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) result.add(new DufcnaamilineFilter(e));
                    }
                } while (cursor.moveToNext());
            }
        }

        // Only plans due at or after the start of today add filters, so past plans do not offer
        // stale names.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(Util.getDateOnlyMillis(System.currentTimeMillis()));
        countQuery = "SELECT distinct filtreering from planeeritudcrm where järgmine>=" + c.getTimeInMillis();
        try (Cursor cursor = db.rawQuery(countQuery, null)) {
            if (cursor.moveToFirst()) {
                do {
                    String filtreering = getString(cursor, "filtreering");
                    String[] arr = filtreering.split(",");
                    for (String e : arr) {
                        e = e.trim();
                        if (e.length() == 0) continue;

                        boolean found = false;
                        for (DufcnaamilineFilter filter : result) {
                            if (e.equals(filter.filter)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) result.add(new DufcnaamilineFilter(e));
                    }
                } while (cursor.moveToNext());
            }
        }

        return result;
    }

    /**
     * Keeps only rows that have a saved problem, in row order. The note's row list must not be
     * null.
     */
    public ArrayList<SaateleheProbleem> getSaateleheProbleemid(Saateleht saateleht) {
        ArrayList<SaateleheProbleem> result = new ArrayList<>();

        for (Saateleht noteRow : saateleht.read) {
            SaateleheProbleem probleem = getSaateleheProbleem(noteRow.reaID, saateleht.dokID);
            if (probleem != null) {
                result.add(probleem);
            }
        }

        return result;
    }

    /**
     * Updates by id and inserts only if no row was updated, so each id holds one value.
     */
    public void salvestaVäärtus(Vue4ue4rtus v) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", v.id);
        values.put("sisu", v.sisu);
        int updCount = db.update("väärtused", values, "id = ?", new String[]{Integer.toString(v.id)});
        if (updCount == 0) {
            db.insert("väärtused", null, values);
        }
        values.clear();
    }

    public ArrayList<Vue4ue4rtus> getVäärtused() {
        ArrayList<Vue4ue4rtus> result = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        String countQuery = "select * from väärtused";
        try (Cursor cursor = db.rawQuery(countQuery, null)) {
            if (cursor.moveToFirst()) {
                do {
                    Vue4ue4rtus v = new Vue4ue4rtus(getInt(cursor, "id"), getString(cursor, "sisu"));
                    result.add(v);
                } while (cursor.moveToNext());
            }
        }

        return result;
    }

    /**
     * Adds one entry to the outgoing queue, stamped with the current time.
     */
    public void salvestaSaatmata(int op, String nimi, String sisu) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("op", op);
        values.put("aeg", System.currentTimeMillis());
        values.put("nimi", nimi);
        values.put("sisu", sisu);
        db.insert("saatmata", null, values);
        values.clear();
    }

    public int getSaatmataArv() {
        SQLiteDatabase db = this.getReadableDatabase();

        String countQuery = "select count(*) as arv from saatmata";
        int arv = 0;
        try (Cursor cursor = db.rawQuery(countQuery, null)) {
            if (cursor.moveToFirst()) arv = getInt(cursor, "arv");
        }
        return arv;
    }

    /**
     * Ascending row id returns queued entries oldest first, so they are sent in the order they
     * were saved.
     */
    public ArrayList<Long> getSaatmataAsjad() {
        ArrayList<Long> result = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        String countQuery = "select rowid as id from saatmata order by rowid asc";
        try (Cursor cursor = db.rawQuery(countQuery, null)) {
            if (cursor.moveToFirst()) {
                do {
                    result.add(getLong(cursor, "id"));
                } while (cursor.moveToNext());
            }
        }

        return result;
    }

    /**
     * Returns null if the entry was already deleted.
     */
    public SaatmataPue4ring getSaatmataPäring(long rowID) {
        SaatmataPue4ring p = null;

        SQLiteDatabase db = this.getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT op, nimi, sisu from saatmata where rowid = ?", new String[]{"" + rowID})) {
            if (cursor.moveToFirst()) {
                p = new SaatmataPue4ring(rowID);
                p.op = getInt(cursor, "op");
                p.nimi = getString(cursor, "nimi");
                p.sisu = getString(cursor, "sisu");
            }
        }
        return p;
    }

    public void kustutaSaatmataPäring(long rowID) {
        SQLiteDatabase db = this.getReadableDatabase();
        db.delete("saatmata", "rowid=?", new String[]{Long.toString(rowID)});
    }

    /**
     * All colours of this client are removed first, outside the transaction, so a failed import
     * leaves the client with no colours. Items without a colour are not stored.
     */
    public void importKaubaTunnused(String kliendikood, ArrayList<KaubaTunnus> tunnused) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("kaubatunnused", "kliendikood=?", new String[]{kliendikood});

        // The transaction commits the inserts together and discards them all if any insert throws.
        db.beginTransaction();
        try {
            for (KaubaTunnus tunnus : tunnused) {
                if (tunnus.värv == null || tunnus.värv.length() == 0) continue;

                ContentValues values = new ContentValues();
                values.put("kliendikood", kliendikood);
                values.put("kaubakood", tunnus.kaubakood);
                values.put("värv", tunnus.värv);
                values.put("aeg", System.currentTimeMillis());
                db.insert("kaubatunnused", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Only the name of existing clients is changed. Blank names are skipped so they cannot clear a
     * stored name, and unknown codes update nothing.
     */
    public void importKliendiseisud(ArrayList<Klient> klients) {
        if (klients == null) return;

        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Klient klient : klients) {
                if (klient.nimi == null || klient.nimi.trim().length() == 0) continue;

                String sql = "update kliendid set nimi=? where kood=?";
                db.execSQL(sql, new String[]{klient.nimi, klient.kood});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Builds a summary of row counts, one per line with CRLF breaks. A blank line separates master
     * data from visits, documents and photos.
     */
    public String getKmaInfo() {
        SQLiteDatabase db = this.getReadableDatabase();

        String countQuery;
        int klientideArv = 0;
        countQuery = "select count(*) as arv from kliendid";
        try (Cursor cursor = db.rawQuery(countQuery, null)) {
            if (cursor.moveToFirst()) klientideArv = getInt(cursor, "arv");
        }

        int kaubadArv = 0;
        countQuery = "select count(*) as arv from kaubad";
        try (Cursor cursor = db.rawQuery(countQuery, null)) {
            if (cursor.moveToFirst()) kaubadArv = getInt(cursor, "arv");
        }

        int hinnakirjadArv = 0;
        countQuery = "select count(*) as arv from hinnakirjad";
        try (Cursor cursor = db.rawQuery(countQuery, null)) {
            if (cursor.moveToFirst()) hinnakirjadArv = getInt(cursor, "arv");
        }

        int visiididArv = 0;
        countQuery = "select count(*) as arv from crm";
        try (Cursor cursor = db.rawQuery(countQuery, null)) {
            if (cursor.moveToFirst()) visiididArv = getInt(cursor, "arv");
        }

        int dokumendidArv = 0;
        countQuery = "select count(*) as arv from tellimused";
        try (Cursor cursor = db.rawQuery(countQuery, null)) {
            if (cursor.moveToFirst()) dokumendidArv = getInt(cursor, "arv");
        }

        int dokumendiReadArv = 0;
        countQuery = "select count(*) as arv from tellimuseread";
        try (Cursor cursor = db.rawQuery(countQuery, null)) {
            if (cursor.moveToFirst()) dokumendiReadArv = getInt(cursor, "arv");
        }

        int fotosArv = 0;
        countQuery = "select count(*) as arv from pildid";
        try (Cursor cursor = db.rawQuery(countQuery, null)) {
            if (cursor.moveToFirst()) fotosArv = getInt(cursor, "arv");
        }

        String s = "Kliendid:  " + klientideArv;
        s += "\r\nKaubad:  " + kaubadArv;
        s += "\r\nHinnakirjad:  " + hinnakirjadArv;
        s += "\r\n\r\nVisiidid:  " + visiididArv;
        s += "\r\nDokumendid:  " + dokumendidArv;
        s += "\r\nDokumendiread:  " + dokumendiReadArv;
        s += "\r\nFotod:  " + fotosArv;
        return s;
    }

    /**
     * True if the current user has any visit row for this client, finished or not.
     */
    public boolean kasKliendiJuures(String kliendikood) {
        SQLiteDatabase readableDatabase = getReadableDatabase();

        Cursor cursor = readableDatabase.query("kliendijuures", new String[]{"rowid"},
                "kliendikood=? and kasutaja=?",
                new String[]{kliendikood, Seaded.kasutaja.kasutajanimi},
                null, null, null);
        try {
            if (cursor.moveToFirst())
                return true;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return false;
    }

    /**
     * Records the arrival for the current user and then posts event 38 with the client code.
     */
    public void salvestaKliendiJuurdeSaabumine(String kliendikood) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("kliendikood", kliendikood);
        values.put("kasutaja", Seaded.kasutaja.kasutajanimi);
        values.put("algus", System.currentTimeMillis());
        db.insert("kliendijuures", null, values);
        values.clear();

        EventBus.getDefault().post(new MessageEvent(38, "saabus " + kliendikood));
    }

    /**
     * Closes every visit for this client whose end time is still 0, for all users.
     */
    public void salvestaKliendiJuurestLahkumine(String kliendikood) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("lõpp", System.currentTimeMillis());
        db.update("kliendijuures", values, "kliendikood=? and lõpp=0", new String[]{kliendikood});
        values.clear();
    }

    /**
     * Each visit takes its location from the client record. It stays null if the client is not
     * found.
     */
    public ArrayList<KliendiJuures> getKliendiJuures() {
        ArrayList<KliendiJuures> result = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT * from kliendijuures", null)) {
            if (cursor.moveToFirst()) {
                do {
                    KliendiJuures kj = new KliendiJuures();
                    kj.kliendikood = getString(cursor, "kliendikood");
                    kj.kasutajakood = getString(cursor, "kasutaja");
                    kj.algus = getLong(cursor, "algus");
                    kj.lõpp = getLong(cursor, "lõpp");

                    Klient klient = getKlient(kj.kliendikood);
                    if (klient != null) kj.location = klient.location;

                    result.add(kj);
                } while (cursor.moveToNext());
            }
        }
        return result;
    }

    /**
     * Removes all visits for the client, for every user and whether open or closed.
     */
    public void kustutaKliendijuures(String kliendikood) {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        readableDatabase.delete("kliendijuures", "kliendikood=?", new String[]{kliendikood});
    }

    /**
     * One visit row. Start and end are epoch milliseconds, and an end of 0 marks a visit that is
     * still open.
     */
    public class KliendiJuures {
        public String kasutajakood = "";
        public String kliendikood = "";
        public long algus;
        public long lõpp;
        public Location location = null;
    }
}
