package kma.tellikma.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import kma.tellikma.Olekud;
import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.common.MessageEvent;
import kma.tellikma.controls.KaubaFiltrid;

import org.greenrobot.eventbus.EventBus;

public class TellikmaDB extends BaseDB {

    // Salvestab dokumendi
    public void salvestaDokument(Dokument dokument) {
        // Kui Telema režiimis, siis määrame dokumendile unikaalse ID
        if (dokument == null)
            return;
        // Assigns a telemaID only when Telema mode is on, the document is already stored (ID > 0),
        // its olek is 3, and it has no telemaID yet. Documents with olek 3 therefore get an ID
        // exactly once, and a later save keeps it.
        if (Seaded.kasTelema && dokument.ID > 0 && dokument.olek == 3 && dokument.telemaID.length() == 0) {
            // Re-reads the stored row so an existing telemaID wins over the empty one in memory.
            // Without this, a stale in-memory copy would get a second, different ID.
            Dokument vanaDokument = getDokument(dokument.ID);
            if (vanaDokument != null && vanaDokument.telemaID.length() > 0)
                dokument.telemaID = vanaDokument.telemaID;
            else
                dokument.telemaID = Seaded.kasutaja.kasutajanimi + "-" + new SimpleDateFormat("yyyyMMddHHmmssSS").format(dokument.aeg);
        }

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("doknr", dokument.dokNr);
        cv.put("kliendikood", dokument.kliendikood);
        cv.put("kliendinimi", dokument.kliendinimi);
        cv.put("kliendigln", dokument.kliendigln);
        cv.put("tarneaeg", dokument.tarneaeg);
        cv.put("lisainfo", dokument.lisainfo);
        cv.put("lisainfo2", dokument.lisainfo2);
        cv.put("lisainfo3", dokument.lisainfo3);
        cv.put("liik", dokument.liik);
        cv.put("olek", dokument.olek);
        cv.put("crm", dokument.crm);
        cv.put("prinditud", dokument.kasPrinditud);
        cv.put("maksetingimus", dokument.maksetingimus);
        cv.put("makseviis", dokument.makseviis);
        cv.put("algdok", dokument.algDokNr);
        cv.put("gallupid", dokument.gallupID);
        cv.put("sularaha", dokument.kasSularaha);
        cv.put("prindi", dokument.kasPrindi);
        cv.put("tellimuseaeg", dokument.aeg);
        cv.put("saatmiseaeg", dokument.saatmiseAeg);
        cv.put("telemaid", dokument.telemaID);
        cv.put("kmaid", dokument.kmaID);
        cv.put("kontakteesnimi", dokument.kontaktEesnimi);
        cv.put("kontaktperekonnanimi", dokument.kontaktPerekonnanimi);
        cv.put("kontakttelefon", dokument.kontaktTelefon);
        cv.put("kontaktemail", dokument.kontaktEmail);
        cv.put("kasutaja", dokument.kasutaja);
        cv.put("tarneviis", dokument.tarneviis);
        cv.put("probleem", dokument.probleem);

        // Kirje salvestamine
        if (dokument.ID <= 0) {
            // If the insert fails, it returns -1. In that case the ID stays at or below 0, so the
            // next save tries to insert again instead of updating.
            long id = sqLiteDatabase.insert("tellimused", null, cv);
            if (id > 0)
                dokument.ID = id;
            cv.clear();
        } else
            sqLiteDatabase.update("tellimused", cv, "rowid=" + dokument.ID, null);

        // CRM-i lõpuaja tühistamine
        if (dokument.olek == 1) {
            // Saving a document with olek 1 clears the end time of its CRM record, but only while
            // that CRM still has olek 0 and an end time is set. This stops the CRM from counting
            // as finished.
            Crm crm = getCrm(dokument.crm);
            if (crm != null && crm.lõpp > 0 && crm.olek == 0) {
                crm.lõpp = 0;
                salvestaCrm(crm);
            }
        }

        // Event 18 is posted after every save, whether it was an insert or an update. Listeners
        // then refresh document lists. kustutaDokument posts the same event.
        EventBus.getDefault().post(new MessageEvent(18));
    }

    // Dokumentide lugemine
    public ArrayList<Dokument> getDokumendid() {
        return getDokumendid(null, 0, false, 0);
    }

    public ArrayList<Dokument> getDokumendid(long crm) {
        return getDokumendid(null, crm, false, 0);
    }

    public ArrayList<Dokument> getDokumendid(long crm, boolean ainultAktiivsed) {
        return getDokumendid(null, crm, ainultAktiivsed, 0);
    }

    public ArrayList<Dokument> getTellimused(String kliendikood) {
        return getDokumendid(kliendikood, 0, false, 0);
    }

    /**
     * Filters are combined with "and". A null kliendikood, a crm of 0, or ainultAktiivsed set to
     * false each turn off that filter. Calling with (null, 0, false, 0) returns every document,
     * newest rowid first.
     */
    public ArrayList<Dokument> getDokumendid(String kliendikood, long crm, boolean ainultAktiivsed, long kuupäev) {
        ArrayList<Dokument> dokumendid = new ArrayList<>();

        SQLiteDatabase sqLiteDatabase = getReadableDatabase();

        String where = "";
        ArrayList<String> arguments = new ArrayList<>();

        // Koostame SQL-i tingimuse ja selle argumendid
        if (kliendikood != null) {
            arguments.add(kliendikood);
            where = "kliendikood=?";
        }
        // The arguments list is filled in the same order as the "?" placeholders in where. Any new
        // filter must keep the two lists in step.
        if (crm != 0) {
            if (where.length() > 0)
                where += " and ";
            where += "crm=?";
            arguments.add(crm + "");
        }
        if (ainultAktiivsed) {
            if (where.length() > 0)
                where += " and ";
            where += "olek <> ?";
            // Aktiivsed means every olek except 2.
            arguments.add("2");
        }

        ArrayList<String> columns = new ArrayList<>();
        columns.add("rowid");
        columns.add("doknr");
        columns.add("kliendikood");
        columns.add("kliendinimi");
        columns.add("kliendigln");
        columns.add("tellimuseaeg");
        columns.add("tarneaeg");
        columns.add("lisainfo");
        columns.add("lisainfo2");
        columns.add("lisainfo3");
        // The total is quantity times the line price less the line discount, summed over the
        // document's rows. If hind is null, baashind is used; a null allahindlus counts as 0. For
        // example, kogus 3, hind 10 and allahindlus 20 give 3*(10*80/100) = 24. A document with no
        // rows gives SQL NULL here.
        columns.add("(select sum(kogus*(ifnull(hind, baashind)*(100-ifnull(allahindlus, 0))/100)) from tellimuseread where tellimuseread.tellimus = tellimused.rowid) as summa");
        columns.add("liik");
        columns.add("olek");
        columns.add("crm");
        columns.add("prinditud");
        columns.add("ifnull(maksetingimus, '') as maksetingimus");
        columns.add("ifnull(makseviis, '') as makseviis");
        columns.add("ifnull(algdok, '') as algdok");
        columns.add("gallupid");
        columns.add("sularaha");
        columns.add("prindi");
        columns.add("kontakteesnimi");
        columns.add("kontaktperekonnanimi");
        columns.add("kontakttelefon");
        columns.add("kontaktemail");
        columns.add("saatmiseaeg");
        columns.add("telemaid");
        columns.add("kmaid");
        columns.add("kasutaja");
        columns.add("tarneviis");
        columns.add("probleem");

        try (Cursor cur = sqLiteDatabase.query("tellimused", columns.toArray(new String[0]), where, arguments.toArray(new String[0]), null, null, "rowid desc")) {
            if (cur.moveToFirst()) {
                do {
                    Dokument dokument = new Dokument();
                    // tellimuseaeg is read first because the date filter needs it before the rest
                    // of the row is read.
                    dokument.aeg = getLong(cur, "tellimuseaeg");

                    // Kui aktiivne on ka kuupäeva filter, siis see ka rakendame
                    if (kuupäev <= 0 || Util.getDateOnlyMillis(dokument.aeg) == kuupäev) {

                        // The rowid is read with getInt, so the ID is limited to int values.
                        dokument.ID = getInt(cur, "rowid");
                        dokument.dokNr = getString(cur, "doknr");
                        dokument.kliendikood = getString(cur, "kliendikood");
                        dokument.kliendinimi = getString(cur, "kliendinimi");
                        dokument.kliendigln = getString(cur, "kliendigln");
                        dokument.tarneaeg = getLong(cur, "tarneaeg");
                        dokument.lisainfo = getString(cur, "lisainfo");
                        dokument.lisainfo2 = getString(cur, "lisainfo2");
                        dokument.lisainfo3 = getString(cur, "lisainfo3");
                        dokument.summa = getDouble(cur, "summa");
                        dokument.liik = getInt(cur, "liik");
                        dokument.olek = getInt(cur, "olek");
                        dokument.crm = getLong(cur, "crm");
                        dokument.kasPrinditud = getLong(cur, "prinditud") > 0;
                        dokument.maksetingimus = getString(cur, "maksetingimus");
                        dokument.makseviis = getString(cur, "makseviis");
                        dokument.algDokNr = getString(cur, "algdok");
                        dokument.gallupID = getLong(cur, "gallupid");
                        dokument.kasSularaha = getLong(cur, "sularaha") > 0;
                        dokument.kasPrindi = getLong(cur, "prindi") > 0;
                        dokument.kontaktEesnimi = getString(cur, "kontakteesnimi");
                        dokument.kontaktPerekonnanimi = getString(cur, "kontaktperekonnanimi");
                        dokument.kontaktTelefon = getString(cur, "kontakttelefon");
                        dokument.kontaktEmail = getString(cur, "kontaktemail");
                        dokument.saatmiseAeg = getLong(cur, "saatmiseaeg");
                        dokument.telemaID = getString(cur, "telemaid");
                        dokument.kmaID = getString(cur, "kmaid");
                        dokument.kasutaja = getString(cur, "kasutaja");
                        dokument.tarneviis = getString(cur, "tarneviis");
                        dokument.probleem = getString(cur, "probleem");

                        dokumendid.add(dokument);
                    }
                } while (cur.moveToNext());
            }
        }

        return dokumendid;
    }

    // Dokumendi, read ja gallupi andmete kustutamine
    public void kustutaDokument(long id) {
        // Rows, the header, and survey answers are deleted as three separate statements, not
        // inside a transaction. If one delete fails, the others remain as they were.
        SQLiteDatabase db = getReadableDatabase();
        db.delete("tellimuseread", "tellimus=?", new String[]{Long.toString(id)});
        db.delete("tellimused", "rowid=?", new String[]{Long.toString(id)});
        db.delete("gallupivastused", "dokid=?", new String[]{Long.toString(id)});
        EventBus.getDefault().post(new MessageEvent(18));
    }

    // Antud dokumendi lugemine
    public Dokument getDokument(long dokID) {
        Dokument dokument = null;

        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        // This column list does not include the subquery total. The totals are computed below by
        // getDokumendiSumma, with and without VAT. Unlike the list query, makseviis and algdok are
        // not wrapped in ifnull here.
        try (Cursor cur = sqLiteDatabase.query("tellimused",
                new String[]{"rowid", "doknr", "kliendikood", "kliendinimi", "kliendigln", "tellimuseaeg",
                        "tarneaeg", "lisainfo", "lisainfo2", "lisainfo3", "liik", "olek", "crm", "prinditud",
                        "ifnull(maksetingimus, '') as maksetingimus", "makseviis",
                        "algdok", "gallupid", "sularaha", "prindi", "kontakteesnimi", "kontaktperekonnanimi", "kontakttelefon",
                        "kontaktemail", "saatmiseaeg", "telemaid", "kmaid", "kasutaja", "tarneviis", "probleem"}, "rowid=" + dokID, null, null, null, null)) {

            if (cur.moveToFirst()) {
                dokument = new Dokument();
                dokument.ID = getInt(cur, "rowid");
                dokument.dokNr = getString(cur, "doknr");
                dokument.kliendikood = getString(cur, "kliendikood");
                dokument.kliendinimi = getString(cur, "kliendinimi");
                dokument.kliendigln = getString(cur, "kliendigln");
                dokument.aeg = getLong(cur, "tellimuseaeg");
                dokument.tarneaeg = getLong(cur, "tarneaeg");
                dokument.lisainfo = getString(cur, "lisainfo");
                dokument.lisainfo2 = getString(cur, "lisainfo2");
                dokument.lisainfo3 = getString(cur, "lisainfo3");
                dokument.liik = getInt(cur, "liik");
                dokument.olek = getInt(cur, "olek");
                dokument.crm = getLong(cur, "crm");
                dokument.kasPrinditud = getLong(cur, "prinditud") > 0;
                dokument.maksetingimus = getString(cur, "maksetingimus");
                dokument.makseviis = getString(cur, "makseviis");
                dokument.algDokNr = getString(cur, "algdok");
                dokument.gallupID = getLong(cur, "gallupid");
                dokument.kasSularaha = getLong(cur, "sularaha") > 0;
                dokument.kasPrindi = getLong(cur, "prindi") > 0;
                dokument.saatmiseAeg = getLong(cur, "saatmiseaeg");
                dokument.telemaID = getString(cur, "telemaid");
                dokument.kmaID = getString(cur, "kmaid");
                dokument.kasutaja = getString(cur, "kasutaja");
                dokument.tarneviis = getString(cur, "tarneviis");
                dokument.probleem = getString(cur, "probleem");

                dokument.kontaktEesnimi = getString(cur, "kontakteesnimi");
                dokument.kontaktPerekonnanimi = getString(cur, "kontaktperekonnanimi");
                dokument.kontaktTelefon = getString(cur, "kontakttelefon");
                dokument.kontaktEmail = getString(cur, "kontaktemail");
            }
        }

        if (dokument != null) {
            // The totals are fetched only after the cursor has been closed, and only when the row
            // was found. A missing dokID returns null.
            dokument.summa = getDokumendiSumma(dokument.ID, false);
            dokument.summaKäibemaksuga = getDokumendiSumma(dokument.ID, true);
        }

        return dokument;
    }

    // Kaubakirjete importimine baasi
    public void importKaubad(ArrayList<Kaup> kaubad) {
        // The table is emptied before the null check. A null list therefore leaves the goods table
        // empty, and uudistoodeteArv is not updated.
        tühjendaTabel("kaubad");
        if (kaubad == null)
            return;

        ContentValues cv;
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        double done = 0.0;
        int uuisTooteteArv = 0;
        // All inserts run in one transaction. If an exception occurs, the transaction ends without
        // being marked successful, so none of these inserts are kept. The earlier table clear runs
        // outside this transaction.
        sqLiteDatabase.beginTransaction();
        try {
            for (Kaup kaup : kaubad) {
                cv = new ContentValues();
                cv.put("kood", kaup.kood);
                cv.put("nimetus", kaup.nimetus);
                cv.put("nimetus2", kaup.nimetus2);
                cv.put("lisainfo", kaup.lisainfo);
                cv.put("joonkood", kaup.joonkood);
                cv.put("kastis", kaup.kastis);
                cv.put("hind", kaup.hind);
                cv.put("km", kaup.km);
                cv.put("laoseis", kaup.laoseis);
                cv.put("grupp", kaup.grupp);
                cv.put("põhiühik", kaup.põhiÜhik);
                cv.put("müügiühik", kaup.müügiÜhik);
                cv.put("uudistoode", kaup.uudistoode);
                cv.put("pilt", kaup.pilt);
                cv.put("filtreering", kaup.filtreering);
                cv.put("hindlukus", kaup.hindlukus);
                cv.put("minhind", kaup.minHind);
                cv.put("sooduspartiid", kaup.sooduspartiid);
                cv.put("partiivalik", kaup.partiivalik);
                cv.put("omahind", kaup.omahind);
                cv.put("dokliigid", kaup.dokLiigid);
                sqLiteDatabase.insert("kaubad", null, cv);
                done++;
                // Progress goes from 1/n up to 1.0, and after the loop it is reset to 0. The list
                // cannot be empty at this point in a way that divides by zero, because the loop
                // body does not run for an empty list.
                setProgress(done / kaubad.size());

                if (kaup.uudistoode)
                    uuisTooteteArv++;
            }

            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
        // The count of new products is published only after the transaction has ended.
        Olekud.uudistoodeteArv = uuisTooteteArv;
        setProgress(0);

        // This tells the goods filter control to rebuild its filters from the new data.
        KaubaFiltrid.uuendaFiltreid = true;
    }

    // Loeb kõigi kaupade koodid ja pildid andmebaasist
    public ArrayList<Kaup> getKõikKaubad() {
        ArrayList<Kaup> kaubad = new ArrayList<>();

        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        // Only kood and pilt are copied into each Kaup. The other fields keep their default
        // values.
        try (Cursor cur = sqLiteDatabase.rawQuery("select * from kaubad", null)) {
            if (cur.moveToFirst()) {
                do {
                    Kaup kaup = new Kaup();
                    kaup.kood = getString(cur, "kood");
                    kaup.pilt = getString(cur, "pilt");
                    kaubad.add(kaup);
                } while (cur.moveToNext());
            }
        }
        return kaubad;
    }

    // Loeb tellija kaubad tellimuse koostamiseks
    public ArrayList<Kaup> getKaubad(Filter filter, Long crmID, int tellimusID) {
        // Telema mode uses a separate query. In that mode tellimusID is ignored and false is
        // passed instead.
        if (Seaded.kasTelema)
            return getKaubad_MMT(filter, crmID, false);
        else
            return getKaubad_TelliKMA(filter, crmID, tellimusID);
    }
}
