package kma.tellikma.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import kma.tellikma.Seaded;
import kma.tellikma.controls.KaubaFiltrid;

/**
 * Data access for order documents ("tellimused"/"tellimuseread"), customers and price lists; rows
 * are keyed by SQLite rowid.
 */
public class TellikmaDB extends BaseDB {

    // tellimus = dokumendi id
    // Sama kauba kohta võib tellimuses olla mitu rida, seepärast tagastatakse list
    public List<DokumendiRida> getDokumendiRead(long dokumendiId, String kaubakood) {
        List<DokumendiRida> dokumendiRead = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String[] cols = new String[]{"rowid"};
        String[] selArgs = new String[]{Long.toString(dokumendiId), kaubakood};
        try (Cursor cursor = db.query("tellimuseread", cols, "tellimus=? and kaubakood=?", selArgs, null, null, null)) {
            if (cursor.moveToFirst()) {
                do {
                    int rid = getInt(cursor, "rowid");
                    dokumendiRead.add(getDokumendiRida(rid));
                } while (cursor.moveToNext());

            }
        }
        return dokumendiRead;
    }

    public DokumendiRida getDokumendiRida(long id) {
        SQLiteDatabase db = getReadableDatabase();
        String[] cols = new String[]{"rowid", "tellimus", "kaubakood", "kaubanimetus", "kaubanimetus2", "kogus",
                "hind", "km", "allahindlus", "baashind",
                "puudubmüügilt", "väljapanek", "väljapandudhind", "kampaaniahind", "kogusriiulil", "oosreason", "väljapanekukommentaar",
                "lisainfo", "müügiühik", "partii", "kampaania", "saadaval", "hindmuudetud", "erisoodus"};
        try (Cursor cursor = db.query("tellimuseread", cols, "rowid=?", new String[]{Long.toString(id)}, null, null, null)) {
            return cursor.moveToFirst() ? readDokumendiRida(cursor) : null;
        }
    }

    private DokumendiRida readDokumendiRida(Cursor cursor) {
        DokumendiRida rida = new DokumendiRida();
        rida.ID = getLong(cursor, "rowid");
        rida.dokID = getLong(cursor, "tellimus");
        rida.kaubakood = getString(cursor, "kaubakood");
        rida.kaubaNimetus = getString(cursor, "kaubanimetus");
        rida.kaubaNimetus2 = getString(cursor, "kaubanimetus2");
        rida.kogus = getDouble(cursor, "kogus");
        rida.hind = getDoubleNull(cursor, "hind");
        rida.km = getDouble(cursor, "km");
        rida.allahindlus = getDoubleNull(cursor, "allahindlus");
        rida.baasHind = getDouble(cursor, "baashind");
        rida.lisainfo = getString(cursor, "lisainfo");
        rida.müügiühik = getString(cursor, "müügiühik");
        // Column "müügiühikukogus" is not selected by getDokumendiRida, only by the joined query
        // in getDokumendiRead(long), so single-row reads fall through to the default below.
        rida.müügiühikuKogus = getDouble(cursor, "müügiühikukogus");
        // A missing or zero unit quantity is treated as 1 so the sales unit never multiplies a
        // quantity to zero; e.g. a row with no matching pakendid entry gets 1.
        if (rida.müügiühikuKogus == 0d) rida.müügiühikuKogus = 1;
        rida.partiiID = getString(cursor, "partii");
        rida.puudubMüügilt  = getInt(cursor, "puudubmüügilt") > 0;
        rida.väljapanek = getInt(cursor, "väljapanek");
        rida.väljapandudHind = getDouble(cursor,"väljapandudhind");
        rida.kampaaniahind = getDouble(cursor,"kampaaniahind");
        rida.kogusRiiulil = getDouble(cursor,"kogusriiulil");
        rida.OOSReason = getString(cursor,"oosreason");
        rida.väljapanekuKommentaar = getString(cursor,"väljapanekukommentaar");
        rida.kampaania = getString(cursor,"kampaania");
        rida.saadaval = getBoolNull(cursor, "saadaval");
        rida.hindmuudetud = getInt(cursor, "hindmuudetud") == 1;
        rida.erisoodus = getInt(cursor, "erisoodus") == 1;
        return rida;
    }

    public void salvestaDokumendiRida(DokumendiRida dokumendiRida) {
        if (dokumendiRida == null)
            return;

        Dokument dokument = getDokument(dokumendiRida.dokID);
        // Lines are only written when their document exists and can still be changed; otherwise
        // the call silently does nothing.
        if (dokument != null && dokument.kasVõibMuuta()) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("tellimus", dokumendiRida.dokID);
            cv.put("kaubakood", dokumendiRida.kaubakood);
            cv.put("kaubanimetus", dokumendiRida.kaubaNimetus);
            cv.put("kaubanimetus2", dokumendiRida.kaubaNimetus2);
            cv.put("kogus", dokumendiRida.kogus);
            cv.put("hind", dokumendiRida.hind);
            cv.put("km", dokumendiRida.km);
            cv.put("allahindlus", dokumendiRida.allahindlus);
            cv.put("baashind", dokumendiRida.baasHind);
            cv.put("lisainfo", dokumendiRida.lisainfo);
            cv.put("müügiühik", dokumendiRida.müügiühik);
            cv.put("partii", dokumendiRida.partiiID);
            cv.put("puudubmüügilt", dokumendiRida.puudubMüügilt);
            cv.put("väljapanek", dokumendiRida.väljapanek);
            cv.put("väljapandudhind", dokumendiRida.väljapandudHind);
            cv.put("kampaaniahind", dokumendiRida.kampaaniahind);
            cv.put("kogusriiulil", dokumendiRida.kogusRiiulil);
            cv.put("oosreason", dokumendiRida.OOSReason);
            cv.put("väljapanekukommentaar", dokumendiRida.väljapanekuKommentaar);
            cv.put("kampaania",dokumendiRida.kampaania);
            cv.put("saadaval",dokumendiRida.saadaval);
            cv.put("hindmuudetud", dokumendiRida.hindmuudetud);
            cv.put("erisoodus", dokumendiRida.erisoodus);

            // An ID of 0 or below marks a row not yet stored; a positive ID updates the existing
            // row.
            if (dokumendiRida.ID <= 0) {
                long result = db.insert("tellimuseread", null, cv);
                // On insert failure db.insert returns -1, so the ID stays unset and the next save
                // tries to insert again.
                if (result > 0)
                    dokumendiRida.ID = result;
                cv.clear();
            } else
                db.update("tellimuseread", cv, "rowid=" + dokumendiRida.ID, null);

            // Any change to a document in state 0 moves it to state 1; it is only saved when the
            // state actually changes.
            if (dokument.olek == 0) {
                dokument.olek = 1;
                salvestaDokument(dokument);
            }
        }
    }

    public ArrayList<DokumendiRida> getDokumendiRead(long dokumendiId) {
        ArrayList<DokumendiRida> dokumentideRead = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        ArrayList<String> colList = new ArrayList<>();
        colList.add("r.rowid");
        colList.add("tellimus");
        colList.add("r.kaubakood");
        colList.add("kaubanimetus");
        colList.add("kaubanimetus2");
        colList.add("r.kogus");
        colList.add("r.hind");
        colList.add("r.km");
        colList.add("allahindlus");
        colList.add("baashind");
        colList.add("r.lisainfo");
        colList.add("r.müügiühik");
        colList.add("ifnull(k.grupp, '') as grupp");
        // Picks the campaign code of the cheapest price-list entry for this item and the
        // document's customer; if several share the lowest price, which one wins is unspecified.
        colList.add("ifnull((select h.kampaaniakood from hinnakirjad h where h.kaubakood=k.kood and h.kliendikood=t.kliendikood order by h.hind asc limit 1), '') as kampaaniakood");
        colList.add("ifnull(k.joonkood, '') as joonkood");
        colList.add("k.laoseis");
        colList.add("ifnull(k.põhiühik, '') as põhiühik");
        // Without a matching package row for the line's sales unit, one sales unit equals one base
        // unit.
        colList.add("ifnull(p.kogus, 1) as müügiühikukogus");
        colList.add("k.kastis");
        colList.add("r.partii");
        colList.add("puudubmüügilt");
        colList.add("väljapanek");
        colList.add("väljapandudhind");
        colList.add("kampaaniahind");
        colList.add("kogusriiulil");
        colList.add("oosreason");
        colList.add("väljapanekukommentaar");
        colList.add("r.kampaania");
        colList.add("saadaval");
        colList.add("hindmuudetud");
        colList.add("erisoodus");
        String[] cols = colList.toArray(new String[colList.size()]);

        // Passed as the orderBy argument of query, not groupBy, so it only sorts; rowid keeps
        // lines in insertion order.
        String groupByFix = "r.rowid";
        // In group view lines are sorted by group name first so lines of one group stay together.
        if (Seaded.grupiVaadeDokumendis)
            groupByFix = "kg.nimetus, " + "r.rowid";

        // tellimused is joined by the where clause (t.rowid=r.tellimus), so lines whose document
        // row is gone are not returned.
        String sql = "tellimuseread r, tellimused t left join kaubad k on (r.kaubakood=k.kood) " +
                "left join kaubagrupid kg on (k.grupp=kg.kood) " +
                "left join pakendid p on (p.kaubakood=k.kood and p.nimetus=r.müügiühik)";
        try (Cursor cursor = db.query(sql, cols, "t.rowid=r.tellimus and r.tellimus=?", new String[]{Long.toString(dokumendiId)},
                null, null, groupByFix)) {
            if (cursor.moveToFirst()) {
                do {
                    DokumendiRida rida = readDokumendiRida(cursor);
                    // The Kaup built here holds only the joined fields; other item data is not
                    // loaded.
                    rida.kaup = new Kaup();
                    rida.kaup.kood = rida.kaubakood;
                    rida.kaup.joonkood = getString(cursor, "joonkood");
                    rida.kaup.grupp = getString(cursor, "grupp");
                    rida.kaup.laoseis = getDoubleNull(cursor, "laoseis");
                    rida.kaup.põhiÜhik = getString(cursor, "põhiühik");
                    rida.kaup.hkaup = new HinnakirjaKaup();
                    rida.kaup.hkaup.kampaaniakood = getString(cursor, "kampaaniakood");
                    rida.kaup.kastis = getInt(cursor, "kastis");
                    dokumentideRead.add(rida);
                } while (cursor.moveToNext());
            }
        }
        return dokumentideRead;
    }

    public void kustutaDokumendiRida(long dokumendiReaId) {
        DokumendiRida dokumendiRida = getDokumendiRida(dokumendiReaId);
        if (dokumendiRida != null) {
            Dokument dokument = getDokument(dokumendiRida.dokID);
            // Deleting a line also moves a document in state 0 to state 1. The delete itself runs
            // even when the line or document is not found.
            if (dokument != null && dokument.olek == 0) {
                dokument.olek = 1;
                salvestaDokument(dokument);
            }
        }

        SQLiteDatabase db = getReadableDatabase();
        db.delete("tellimuseread", "rowid=?", new String[]{Long.toString(dokumendiReaId)});
    }

    public Klient getKlient(String kood) {
        if (kood == null)
            return null;
        Klient klient = null;
        SQLiteDatabase db = getReadableDatabase();
        String[] cols = new String[]{"kood", "nimi", "gln", "aadress", "aadress2", "linn", "post", "maakond", "riik", "riigikood",
                "jurnimi", "juraadress", "juraadress2", "jurlinn", "jurpost", "jurmaakond", "jurriik", "jurriigikood",
                "regnr", "kmregnr", "lisainfo", "lisainfo2", "hinnakat", "kontakteesnimi", "kontaktperekonnanimi", "telefon",
                "fax", "email", "krediidilimiit", "lepingulisainfo", "makstaolevsumma", "võlgnevus", "makseviis", "maksetingimus",
                "minsumma", "kasutabsortimenti", "hinnadlukus", "dokliigid", "järgminetarnekpv", "laiuskraad", "pikkuskraad"};
        try (Cursor cursor = db.query("kliendid", cols, "kood=?", new String[]{kood}, null, null, null)) {
            if (cursor.moveToFirst()) {
                klient = readKlient(cursor);
            }
        }
        // Outstanding balance and unpaid invoices are loaded only in kasTelema mode and only for a
        // found customer.
        if (Seaded.kasTelema && klient != null) {
            klient.parbal = getParbal(kood);
            if (klient.parbal != null)
                klient.parbal.maksmataArved = getMaksmataArved(kood);
        }
        return klient;
    }

    private Klient readKlient(Cursor cursor) {
        Klient klient = new Klient();
        klient.kood = getString(cursor, "kood");
        klient.nimi = getString(cursor, "nimi");
        klient.gln = getString(cursor, "gln");
        klient.aadress = getString(cursor, "aadress");
        klient.aadress2 = getString(cursor, "aadress2");
        klient.linn = getString(cursor, "linn");
        klient.post = getString(cursor, "post");
        klient.maakond = getString(cursor, "maakond");
        klient.riik = getString(cursor, "riik");
        klient.riigikood = getString(cursor, "riigikood");
        klient.jurNimi = getString(cursor, "jurnimi");
        klient.jurAadress = getString(cursor, "juraadress");
        klient.jurAadress2 = getString(cursor, "juraadress2");
        klient.jurLinn = getString(cursor, "jurlinn");
        klient.jurPost = getString(cursor, "jurpost");
        klient.jurMaakond = getString(cursor, "jurmaakond");
        klient.jurRiik = getString(cursor, "jurriik");
        klient.jurRiigikood = getString(cursor, "jurriigikood");
        klient.regNr = getString(cursor, "regnr");
        klient.kmRegNr = getString(cursor, "kmregnr");
        klient.lisainfo = getString(cursor, "lisainfo");
        klient.lisainfo2 = getString(cursor, "lisainfo2");
        klient.hinnaKatKood = getString(cursor, "hinnakat");
        klient.kontaktEesnimi = getString(cursor, "kontakteesnimi");
        klient.kontaktPerekonnanimi = getString(cursor, "kontaktperekonnanimi");
        klient.telefon = getString(cursor, "telefon");
        klient.fax = getString(cursor, "fax");
        klient.email = getString(cursor, "email");
        klient.krediidilimiit = getDouble(cursor, "krediidilimiit");
        klient.lepinguLisainfo = getString(cursor, "lepingulisainfo");
        klient.makstaolevSumma = getDouble(cursor, "makstaolevsumma");
        klient.võlgnevus = getDouble(cursor, "võlgnevus");
        klient.makseviis = getString(cursor, "makseviis");
        klient.maksetingimus = getString(cursor, "maksetingimus");
        klient.minSumma = getDouble(cursor, "minsumma");
        klient.kasutabSortimenti = getInt(cursor, "kasutabsortimenti") == 1;
        klient.hinnadLukus = getInt(cursor, "hinnadlukus") == 1;
        klient.dokumendiLiigid = getString(cursor, "dokliigid");
        klient.järgmineTarneKpv = getLongNull(cursor, "järgminetarnekpv");
        klient.laiuskraad = getDoubleNull(cursor, "laiuskraad");
        klient.pikkuskraad = getDoubleNull(cursor, "pikkuskraad");
        // Location is set from the nullable coordinates, so it may be given nulls.
        klient.setLocation(klient.laiuskraad, klient.pikkuskraad);
        return klient;
    }

    public double getDokumendiSumma(long dokumendiId, boolean kmKaasa) {
        SQLiteDatabase db = getReadableDatabase();
        String sql;
        if (kmKaasa)
            sql = "SELECT sum(kogus*(ifnull(hind, baashind)*(100-ifnull(allahindlus, 0))/100)*(100+km)/100) from tellimuseread where tellimus=?";
        else
            sql = "SELECT sum(kogus*(ifnull(hind, baashind)*(100-ifnull(allahindlus, 0))/100)) from tellimuseread where tellimus=?";
        try (Cursor cursor = db.rawQuery(sql, new String[]{Long.toString(dokumendiId)})) {
            // sum over no rows yields SQL NULL, which getDouble reads as 0, so an empty document
            // totals 0.
            return cursor.moveToFirst() ? cursor.getDouble(0) : 0d;
        }
    }

    public void salvestaSeaded(String omanik, String kasutaja, String parool, String server) {
        if (!server.startsWith("http://") && !server.startsWith("https://"))
            server = "http://" + server;

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("omanik", omanik);
        cv.put("kasutaja", kasutaja);
        cv.put("parool", parool);
        cv.put("server", server);
        // The settings table holds one row: update all rows first and insert only if none existed.
        int res = db.update("seaded", cv, null, null);
        if (res == 0)
            db.insert("seaded", null, cv);
        cv.clear();
    }

    public void importHinnakiri(String kliendikood, ArrayList<HinnakirjaKaup> hinnakiri) {
        if (hinnakiri == null || kliendikood.length() == 0)
            return;//TODO: Tühjenda hinnakirja kirjed selle kliendi kohta!

        // Importing a non-base customer's price list outside kasTelema clears history first;
        // failures there must not stop the import.
        if (!Seaded.kasTelema && !kliendikood.equals(Klient.baasKliendikood)) {
            try {
                kustutaAjalugu();
            } catch (Exception e) {
                // ajaloo kustutamise vead jäetakse tähelepanuta
            }
        }

        SQLiteDatabase db = getWritableDatabase();
        // The old rows for this customer are deleted outside the transaction, so a failed insert
        // leaves the customer without a price list.
        db.delete("hinnakirjad", "kliendikood=?", new String[]{kliendikood});
        db.beginTransaction();
        double step = 0d;
        try {
            for (HinnakirjaKaup hind : hinnakiri) {
                ContentValues cv = new ContentValues();
                cv.put("kliendikood", kliendikood);
                cv.put("kaubakood", hind.kaubakood);
                cv.put("hind", hind.hind);
                cv.put("km", hind.km);
                cv.put("kliendibaashind", hind.kliendiBaashind);
                cv.put("minkogus", hind.minKogus);
                // Every row gets the import time; rows of one import can differ by a few
                // milliseconds.
                cv.put("aeg", System.currentTimeMillis());
                cv.put("kampaaniakood", hind.kampaaniakood);
                cv.put("sortiment", hind.sortiment);
                cv.put("tüübikood", hind.tüübikood);
                cv.put("tüübinimi", hind.tüübinimi);
                cv.put("algusaeg", hind.algusAeg);
                cv.put("lõppaeg", hind.lõppAeg);
                cv.put("laoseis", hind.laoseis);
                cv.put("läbimüüdud", hind.läbimüüdud);
                cv.put("müügihind", hind.müügihind);
                cv.put("saadaval", hind.saadaval);
                cv.put("lisainfo", hind.lisainfo);
                db.insert("hinnakirjad", null, cv);
                step++;
                // Progress runs from 1/n to 1.0 and is reset to 0 when done; step is a double so
                // the division is not integer division.
                setProgress(step/hinnakiri.size());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        setProgress(0d);
        // Item filters depend on price list contents, so they are flagged for rebuild after any
        // import.
        KaubaFiltrid.uuendaFiltreid = true;
    }

    public void importHinnakirjad(ArrayList<HinnakirjaKaup> hinnakiri) {
        if (hinnakiri == null)
            return;

        // Full import replaces every customer's price list, not just those present in the list.
        tühjendaTabel("hinnakirjad");

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (HinnakirjaKaup hind : hinnakiri) {
                ContentValues cv = new ContentValues();
                cv.put("kliendikood", hind.kliendikood);
                cv.put("kaubakood", hind.kaubakood);
                cv.put("hind", hind.hind);
                cv.put("km", hind.km);
                cv.put("kliendibaashind", hind.kliendiBaashind);
                cv.put("minkogus", hind.minKogus);
                cv.put("aeg", System.currentTimeMillis());
                cv.put("kampaaniakood", hind.kampaaniakood);
                cv.put("sortiment", hind.sortiment);
                cv.put("tüübikood", hind.tüübikood);
                cv.put("tüübinimi", hind.tüübinimi);
                cv.put("algusaeg", hind.algusAeg);
                cv.put("lõppaeg", hind.lõppAeg);
                cv.put("laoseis", hind.laoseis);
                cv.put("läbimüüdud", hind.läbimüüdud);
                cv.put("müügihind", hind.müügihind);
                cv.put("saadaval", hind.saadaval);
                cv.put("lisainfo", hind.lisainfo);
                db.insert("hinnakirjad", null, cv);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        KaubaFiltrid.uuendaFiltreid = true;
    }

    public HinnakirjaKaup getKliendiHinnakirjaKaup(String kliendikood, String kaubakood, Long dokumendiId) {
        // An empty campaign code means no campaign is requested, so the normal price selection
        // applies.
        return getKliendiHinnakirjaKaup(kliendikood, kaubakood, dokumendiId, "");
    }

    // Searches the customer's own price list first, then the price list of the customer's price category
    public HinnakirjaKaup getKliendiHinnakirjaKaup(String kliendikood, String kaubakood, Long dokumendiId, String kampaaniakood) {
        if (kliendikood == null || kaubakood == null)
            return null;
        // The customer's own price list wins; the price category list is only consulted when that
        // gives nothing.
        HinnakirjaKaup hkaup = getHinnakirjaKaup(kliendikood, kaubakood, dokumendiId, kampaaniakood);
        if (hkaup == null) {
            Klient klient = getKlient(kliendikood);
            if (klient != null) {
                // hinnaKatKood is used as a kliendikood in the price-list table, so category lists
                // are stored under the category code.
                hkaup = getHinnakirjaKaup(klient.hinnaKatKood, kaubakood, dokumendiId, kampaaniakood);
            }
        }
        return hkaup;
    }

    private HinnakirjaKaup getHinnakirjaKaup(String kliendikood, String kaubakood, Long dokumendiId, String kampaaniakood) {
        if (kliendikood == null || kaubakood == null)
            return null;

        HinnakirjaKaup hkaup = null;
        ArrayList<HinnakirjaKaup> hkaubad = getHinnakirjaKaubad(kliendikood, kaubakood, dokumendiId);
        // kampaaniakood must not be null here; a requested campaign is taken only if one of the
        // entries carries exactly that code.
        if (kampaaniakood.length() > 0) {
            for (HinnakirjaKaup hk : hkaubad) {
                if (hk.kampaaniakood.compareTo(kampaaniakood) == 0) {
                    hkaup = hk;
                    break;
                }
            }
        }

        if (hkaup == null && hkaubad.size() > 0) {
            if (!Seaded.kasTelema) {
                for (HinnakirjaKaup hk : hkaubad) {
                    // Outside kasTelema, optional campaign prices are never chosen unless asked
                    // for by code; if all entries are optional campaigns the result stays null.
                    if (!hk.kampaaniakood.startsWith(Seaded.valikuliseKampaaniaTunnus)) { //Take the first price that is not an optional campaign price
                        hkaup = hk;
                        break;
                    }
                }
            } else
                hkaup = hkaubad.get(0);
        }

        // The base customer always gets an entry, with price 0 when no price-list row exists, so
        // callers of the base list never see null for a non-null item code.
        if (hkaup == null && kliendikood.equals(Klient.baasKliendikood)) {
            hkaup = new HinnakirjaKaup();
            hkaup.kaubakood = kaubakood;
            hkaup.hind = 0d;
        }

        return hkaup;
    }
}
