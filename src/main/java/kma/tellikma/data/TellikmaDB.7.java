package kma.tellikma.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.common.MessageEvent;

import org.greenrobot.eventbus.EventBus;

public class TellikmaDB extends BaseDB {


    /**
     * Returns every price-list row of the client for one product, cheapest first unless Telema
     * ordering applies; callers that want one price take the first element, so the order is the
     * selection rule.
     */
    public ArrayList<HinnakirjaKaup> getHinnakirjaKaubad(String kliendikood, String kaubakood, Long hinnakuupäev) {
        ArrayList<HinnakirjaKaup> hinnakirjaKaubad = new ArrayList<>();
        // Missing client or product code yields an empty list, never null, so callers can iterate
        // without a check.
        if (kliendikood == null || kaubakood == null) return hinnakirjaKaubad;;

        SQLiteDatabase db = this.getReadableDatabase();
        String[] columns = { "kliendikood", "kaubakood", "hind", "km", "kliendibaashind", "minkogus", "aeg", "kampaaniakood", "tüübikood", "tüübinimi",
                "algusaeg", "lõppaeg", "laoseis", "läbimüüdud", "müügihind", "saadaval", "lisainfo" };
        String[] whereArgs;
        String orderBy = "hind asc";
        String where;

        if (hinnakuupäev != null) {
            // The date is cut to the start of its day so that any moment of that day matches the
            // same validity window.
            String hinnakuupäevStr = Long.toString(Util.getDateOnlyMillis(hinnakuupäev));
            // The same day value is bound twice, once for the start bound and once for the end
            // bound of the where clause.
            whereArgs = new String[] { kliendikood, kaubakood, hinnakuupäevStr, hinnakuupäevStr };

            // With Telema the newest starting row wins; rows with no end date are given twice the
            // current time so they sort after every dated row with the same start, leaving the
            // nearest-ending campaign first.
            if (Seaded.kasTelema) orderBy = "algusaeg desc, ifnull(lõppaeg, " + (System.currentTimeMillis() * 2 )  + "), hind asc";

            where = "kliendikood=? and kaubakood=? and (algusaeg<=? or algusaeg is null) and (lõppaeg >= ? or lõppaeg is null)";
        } else {
            whereArgs = new String[] { kliendikood, kaubakood };
            where = "kliendikood=? and kaubakood=?";
            // Without a date there is no validity filter, so only start date and price decide the
            // order.
            if (Seaded.kasTelema) orderBy = "algusaeg desc, hind asc";
        };

        try (Cursor cursor = db.query("hinnakirjad", columns, where, whereArgs, null, null, orderBy)) {
            if (cursor.moveToFirst()) {
                do {
                    HinnakirjaKaup hk = new HinnakirjaKaup();
                    hk.kliendikood = getString(cursor, "kliendikood");
                    hk.kaubakood = getString(cursor, "kaubakood");
                    hk.hind = getDouble(cursor, "hind");
                    hk.km = getDouble(cursor, "km");
                    // A missing client base price stays null instead of becoming zero.
                    hk.kliendiBaashind = getDoubleNull(cursor, "kliendibaashind"); //jätame kui null
                    hk.minKogus = getDouble(cursor, "minkogus");
                    hk.laadimisAeg = getLong(cursor, "aeg");
                    hk.kampaaniakood = getString(cursor, "kampaaniakood");
                    hk.tüübikood = getString(cursor, "tüübikood");
                    hk.tüübinimi = getString(cursor, "tüübinimi");

                    hk.algusAeg = getLongNull(cursor, "algusaeg");
                    hk.lõppAeg = getLongNull(cursor,"lõppaeg");
                    hk.laoseis = getDoubleNull(cursor,"laoseis");
                    // Any positive stored value counts as sold out; null or zero means not.
                    hk.läbimüüdud = getInt(cursor, "läbimüüdud") > 0;
                    hk.müügihind = getDoubleNull(cursor,"müügihind");

                    Integer saadavalInt = getIntNull(cursor, "saadaval");
                    // Available only when the stored value is exactly 1; null, 0 or any other
                    // number all mean not available.
                    hk.saadaval = !(saadavalInt == null || saadavalInt != 1);
                    hk.lisainfo = getString(cursor, "lisainfo");

                    hinnakirjaKaubad.add(hk);
                } while (cursor.moveToNext());
            }
        }
        return hinnakirjaKaubad;
    }


    /**
     * Returns the load time of the first matching row only, assuming all rows of one client share
     * it; null when the client has no price list.
     */
    public Long getHinnakirjaAeg(String kliendikood) {
        SQLiteDatabase db = this.getReadableDatabase();
        try (Cursor cursor = db.query("hinnakirjad", new String[] { "aeg" }, "kliendikood=?", new String[] { kliendikood }, null, null, null)) {
            if (cursor.moveToFirst()) {
                return getLong(cursor, "aeg");

            }
        }
        return null;
    }


    /*
     Salvestame uue dokumendi vana dokumendi ja selle ridade põhjal
    */
    public Dokument salvestaUusDokument(long vanaDokIdlong, long crmId, boolean saindekshinnad, String uuskliendikood) {
        // Rows are read before the null check; with a missing document the list is simply
        // discarded.
        Dokument origDoc = getDokument(vanaDokIdlong);
        ArrayList<DokumendiRida> origRead = getDokumendiRead(vanaDokIdlong);
        if (origDoc == null) return null;
        Klient klient;
        // A new client code moves the copy to another client; otherwise the copy stays with the
        // original client.
        if (uuskliendikood != null) {
            klient = getKlient(uuskliendikood);
        } else {
            klient = getKlient(origDoc.kliendikood);
        }
        // Without a client the copy cannot get delivery time or payment terms, so nothing is
        // saved.
        if (klient == null) return null;

        // The loaded original object itself is reused and reset; ID 0 makes the save insert a new
        // record instead of updating the old one.
        Dokument doc = origDoc;
        doc.ID = 0;
        doc.dokNr = "";
        doc.olek = 1;
        doc.aeg = System.currentTimeMillis();
        doc.crm = crmId;
        doc.kasPrinditud = false;
        doc.lisainfo3 = "";
        doc.lisainfo2 = "";
        doc.lisainfo = "";
        doc.telemaID = "";
        // Delivery time is taken from the target client, so it must run after the client is
        // resolved.
        doc.setTarneaeg(klient);

        //kliendi andmed
        doc.kliendikood = klient.kood;
        doc.kliendigln = klient.gln;
        doc.kliendinimi = klient.nimi;
        doc.maksetingimus = klient.maksetingimus;
        doc.makseviis = klient.makseviis;

        // Saving writes the new ID into doc, which the return check below relies on.
        salvestaUusDokument(doc, origRead, klient, saindekshinnad);

        //saadame tagasi ainult siis kui on salvestatud
        return (doc.ID > 0) ? doc : null;
    }

    /**
     * Saves the header first so its ID exists, then attaches every usable row to it; rows are
     * mutated in place and reinserted.
     */
    public void salvestaUusDokument(Dokument doc, ArrayList<DokumendiRida> ridad, Klient klient, boolean saindekshinnad) {
        salvestaDokument(doc);
        //salvestame read uue dokumendi külge
        for (DokumendiRida rida : ridad) {
            // Zero ID makes each row an insert, and dokID moves it under the new document.
            rida.ID = 0;
            rida.dokID = doc.ID;

            Kaup kaup = getKaup(rida.kaubakood);
            // Rows for products no longer in the catalogue are dropped from the copy.
            if (kaup == null) continue; //skip kui kaup puudub
            // Rows with zero quantity are not carried over.
            if (rida.kogus == 0) continue; //skippame read, kus kogust pole

            //baashinnakirja kaup
            HinnakirjaKaup HKkaup = getKliendiHinnakirjaKaup(Klient.baasKliendikood, rida.kaubakood, Seaded.kasutaja.getHinnaKpv(doc));
            //kliendi hinnakirja kaup
            HinnakirjaKaup HKkaupKpv = getKliendiHinnakirjaKaup(doc.kliendikood, rida.kaubakood, Seaded.kasutaja.getHinnaKpv(doc), rida.kampaania);

            //skip kui baashinda pole või sortimenti kasutaval kliendil kaup puudub
            if (HKkaup == null || klient.kasutabSortimenti && HKkaupKpv == null) continue;

            // With index prices kept, the row price is recalculated only when the base price has
            // changed since the original; otherwise the old price and discount stand.
            if (saindekshinnad) {
                //baashinna muutumisel arvutame hinna uuesti
                if (rida.baasHind != HKkaup.hind) {
                    rida.hind = rida.getHind();
                    rida.allahindlus = null;
                }
            } else {
                //salvestame uue hinnakirja hinna
                rida.allahindlus = null;
                // Without a client price-list row the price becomes null and the campaign code
                // empty.
                rida.hind = HKkaupKpv != null ? HKkaupKpv.hind : null;
                rida.kampaania = HKkaupKpv != null ? HKkaupKpv.kampaaniakood : "";
                rida.hindmuudetud = false;
            }
            // Must stay after the comparison above, which needs the old base price.
            rida.baasHind = HKkaup.hind; //korjame üles baashinna

            rida.kaubaNimetus = kaup.nimetus;
            rida.kaubaNimetus2 = kaup.nimetus2;
            // VAT comes from the client price list only with Telema and only when such a row
            // exists; otherwise from the product.
            rida.km = Seaded.kasTelema && HKkaupKpv != null ? HKkaupKpv.km : kaup.km; //korjame ka käibemaksu
            rida.lisainfo = "";
            rida.erisoodus = false;
            rida.partiiID = "";
            rida.puudubMüügilt = false;
            rida.väljapanek = 0;
            rida.väljapandudHind = 0;
            rida.kampaaniahind = 0;
            rida.kogusRiiulil = 0;
            rida.OOSReason = "";
            rida.väljapanekuKommentaar = "";
            // Shelf, display and availability data belong to the original visit and are reset so
            // they are not copied.
            rida.saadaval = null;

            salvestaDokumendiRida(rida);
        }
    }

    public void importKaubagrupid(ArrayList<Kaubagrupp> ridad) {
        // The table is emptied before the null check, so a null list leaves it empty rather than
        // unchanged.
        tühjendaTabel("kaubagrupid");
        if (ridad == null) return;

        SQLiteDatabase db = this.getWritableDatabase();

        // One transaction for all inserts keeps the import all-or-nothing and avoids a commit per
        // row.
        db.beginTransaction();
        try {
            for (Kaubagrupp rida : ridad) {
                ContentValues values = new ContentValues();
                values.put("kood", rida.kood);
                values.put("nimetus", rida.nimetus);
                values.put("ülemgrupp", rida.ülemgrupp);
                db.insert("kaubagrupid", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Returns the first group with this code, or null when none.
     */
    public Kaubagrupp getKaubagrupp(String grupiKood) {
        SQLiteDatabase db = this.getReadableDatabase();

        String[] columns = { "kood", "nimetus", "ülemgrupp" };
        String[] whereArgs = new String[] { grupiKood };
        String where = "kood=?";
        try (Cursor c = db.query("kaubagrupid", columns, where, whereArgs, null, null, null)) {
            if (c.moveToFirst()) {
                Kaubagrupp rida = new Kaubagrupp();
                rida.kood = getString(c, "kood");
                rida.nimetus = getString(c, "nimetus");
                rida.ülemgrupp = getString(c, "ülemgrupp");

                return rida;
            }
        }
        return null;
    }


    public ArrayList<Kaubagrupp> getAlamKaubagrupid(String ülemgrupp, boolean lemmikEsimesena) {
        ArrayList<Kaubagrupp> kaubagrupid = new ArrayList<Kaubagrupp>();
        SQLiteDatabase db = this.getReadableDatabase();

        // A group is a favourite when the left join finds a non-empty favourite code for it.
        String[] columns = { "kood", "nimetus", "ülemgrupp", "(case when length(ifnull(l.grupikood, '')) > 0 then 1 else 0 end) as lemmik" };
        // ifnull maps a missing parent to an empty string, so top-level groups are fetched by
        // passing null or "".
        String where = "ifnull(ülemgrupp, '')=?";

        if (ülemgrupp == null) ülemgrupp = "";
        String[] whereArgs = new String[] { ülemgrupp };
        String tabel = "kaubagrupid g left join lemmikgrupid l on (g.kood = l.grupikood)";

        //Lemmik grupid esimesena
        String orderBy = lemmikEsimesena ? "lemmik desc, nimetus collate nocase" : "nimetus collate nocase";

        try (Cursor c = db.query(tabel, columns, where, whereArgs, null, null, orderBy)) {
            if (c.moveToFirst()) {
                do {
                    Kaubagrupp rida = new Kaubagrupp();
                    rida.kood = getString(c, "kood");
                    rida.nimetus = getString(c, "nimetus");
                    rida.ülemgrupp = getString(c, "ülemgrupp");
                    rida.kasLemmik = getInt(c, "lemmik") > 0;
                    kaubagrupid.add(rida);
                } while (c.moveToNext());
            }
        }
        return kaubagrupid;
    }


    public ArrayList<Kaubagrupp> getLemmikKaubagrupid() {
        ArrayList<Kaubagrupp> kaubagrupid = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        String[] columns = { "kood", "nimetus", "ülemgrupp", "(case when length(ifnull(l.grupikood, '')) > 0 then 1 else 0 end) as lemmik" };
        String where = "lemmik=1";
        String tabel = "kaubagrupid g left join lemmikgrupid l on (g.kood = l.grupikood)";

        try (Cursor c = db.query(tabel, columns, where, null, null, null, "nimetus collate nocase")) {
            if (c.moveToFirst()) {
                do {
                    Kaubagrupp rida = new Kaubagrupp();
                    rida.kood = getString(c, "kood");
                    rida.nimetus = getString(c, "nimetus");
                    rida.ülemgrupp = getString(c, "ülemgrupp");
                    rida.kasLemmik = getInt(c, "lemmik") > 0;
                    kaubagrupid.add(rida);
                } while (c.moveToNext());
            }
        }
        return kaubagrupid;
    }


    /**
     * Returns the newest open record of this kind with state 0 and no end time; with a null client
     * code the first match is returned regardless of client.
     */
    public Crm getLõpetamataCrm(String kliendikood, int liik) {

        SQLiteDatabase db = this.getReadableDatabase();
        String[] columns = { "rowid", "kliendikood", "kliendinimi", "liik", "läbisõit", "algus", "lõpp", "lisainfo", "olek", "järgmine", "järgmiseliik", "telemaid", "alguslaiuskraad", "alguspikkuskraad", "lõpplaiuskraad", "lõpppikkuskraad" };
        String where = "liik=? and olek=? and ifnull(lõpp, 0) = 0";

        String[] whereArgs = new String[] { liik + "", "0" };
        String orderBy = "rowid desc";
        try (Cursor c = db.query("crm", columns, where, whereArgs, null, null, orderBy)) {

            if (c.moveToFirst()) {
                do {
                    Crm crm = readCrm(c);
                    //kliendikoodita võtame esimese leitud
                    if (kliendikood == null) return crm;

                    if (crm.kliendikood.equals(kliendikood)) return crm;
                } while (c.moveToNext());
            }
        }

        return null;
    }

    public Crm getAktiivneCrm(String kliendikood) {
        SQLiteDatabase db = this.getReadableDatabase();
        long crmID = 0;
        // Only kinds 1 and 2 count as an active visit; if several match, the first row returned is
        // used.
        String query = "SELECT rowid from crm where kliendikood=? and (liik=1 or liik=2) and olek=0 and ifnull(lõpp, 0) = 0";

        try (Cursor c = db.rawQuery(query, new String[] { kliendikood })) {
            if (c.moveToFirst()) crmID = c.getLong(0);
        }

        // Zero ID means nothing was found, because SQLite rowids start at 1.
        return crmID > 0 ? getCrm(crmID)  : null;
    }

    public Crm getCrm(long id) {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] columns = { "rowid", "kliendikood", "kliendinimi", "liik", "läbisõit", "algus", "lõpp", "lisainfo", "olek", "järgmine", "järgmiseliik", "telemaid", "alguslaiuskraad", "alguspikkuskraad", "lõpplaiuskraad", "lõpppikkuskraad" };
        String where = "rowid=?";

        String[] whereArgs = new String[] { id + "" };
        try (Cursor c = db.query("crm", columns, where, whereArgs, null, null, null)) {
            if (c.moveToFirst()) {
                return readCrm(c);
            }
        }
        return null;
    }


    private Crm readCrm(Cursor c) {
        Crm crm = new Crm();
        crm.ID = getLong(c, "rowid");
        crm.kliendikood = getString(c, "kliendikood");
        crm.kliendiNimi = getString(c, "kliendinimi");
        crm.liik = getInt(c, "liik");
        crm.läbisõit = getString(c, "läbisõit");
        crm.algus = getLong(c, "algus");
        crm.lõpp = getLong(c, "lõpp");
        crm.lisainfo = getString(c, "lisainfo");
        crm.olek = getInt(c, "olek");
        crm.järgmine = getLong(c, "järgmine");
        crm.järgmiseLiik = getInt(c, "järgmiseliik");
        crm.telemaID = getString(c, "telemaid");
        crm.algusLaiuskraad = getDoubleNull(c, "alguslaiuskraad");
        crm.algusPikkuskraad = getDoubleNull(c, "alguspikkuskraad");
        crm.lõppLaiuskraad = getDoubleNull(c, "lõpplaiuskraad");
        crm.lõppPikkuskraad = getDoubleNull(c, "lõpppikkuskraad");

        return crm;
    }


    /**
     * Inserts when ID is zero or negative, otherwise updates; a stored record with state 1 is
     * final and is left untouched.
     */
    public void salvestaCrm(Crm crm) {
        if (crm == null) return;
        Crm orig = getCrm(crm.ID);
        //muudame ainult seda, mis ei ole lõppenud
        if (orig != null && orig.olek == 1) return;

        // A missing Telema ID is kept from the stored record if it has one, otherwise built from
        // the user name and the start time so it stays the same across later saves.
        if (Seaded.kasTelema && crm.telemaID.length() == 0) {
            if (orig == null || orig.telemaID.length() == 0) {
                crm.telemaID = Seaded.kasutaja.kasutajanimi + "-" +
                        new SimpleDateFormat("yyyyMMddHHmmssSS").format(crm.algus).toString();
            } else {
                crm.telemaID = orig.telemaID;
            }
        }

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("kliendikood", crm.kliendikood);
        values.put("kliendinimi", crm.kliendiNimi);
        values.put("algus", crm.algus);
        values.put("lõpp", crm.lõpp);
        values.put("lisainfo", crm.lisainfo);
        values.put("läbisõit", crm.läbisõit);
        values.put("liik", crm.liik);
        values.put("olek", crm.olek);
        values.put("järgmine", crm.järgmine);
        values.put("järgmiseliik", crm.järgmiseLiik);
        values.put("telemaid", crm.telemaID);
        values.put("alguslaiuskraad", crm.algusLaiuskraad);
        values.put("alguspikkuskraad", crm.algusPikkuskraad);
        values.put("lõpplaiuskraad", crm.lõppLaiuskraad);
        values.put("lõpppikkuskraad", crm.lõppPikkuskraad);

        if (crm.ID <= 0) {
            long crmID = db.insert("crm", null, values);
            //paneme ID tagasi, kui lisamine õnnestus
            if (crmID > 0) crm.ID = crmID;
            values.clear();
        } else {
            db.update("crm", values, "rowid=" + crm.ID, null);
        }

        // Listeners are notified after every save attempt past the state check, whether insert or
        // update.
        EventBus.getDefault().post(new MessageEvent(17));

    }

    /**
     * Same insert-or-update rule as for visits, but without a state check or notification.
     */
    public void salvestaPlaneeritudCrm(PlaneeritudCrm crm) {
        if (crm == null) return;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("kliendikood", crm.kliendikood);
        values.put("liik", crm.liik);
        values.put("olek", crm.olek);
        values.put("järgmine", crm.järgmine);
        values.put("imporditud", crm.imporditud);
        values.put("jrk", crm.jrk);
        values.put("filtreering", crm.filtreering);
        values.put("lisainfo", crm.lisainfo);

        if (crm.ID <= 0) {
            long crmID = db.insert("planeeritudcrm", null, values);
            //paneme ID tagasi, kui lisamine õnnestus
            if (crmID > 0) crm.ID = crmID;
            values.clear();
        } else {
            db.update("planeeritudcrm", values, "rowid=" + crm.ID, null);
        }

    }

    public PlaneeritudCrm getPlaneeritudCrm(long planeeritudId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] columns = { "rowid", "kliendikood", "liik", "olek", "järgmine", "jrk", "lisainfo" };
        String where = "rowid=?";

        String[] whereArgs = new String[] { planeeritudId + "" };
        try (Cursor c = db.query("planeeritudcrm", columns, where, whereArgs, null, null, null)) {

            if (c.moveToFirst()) {
                return readPlaneeritudCrm(c);
            }
        }
        return null;
    }


    public void kustutaPlaneeritudCrm(long planeeritudID) {
        SQLiteDatabase db = this.getReadableDatabase();
        String where = "rowid=?";
        String[] whereArgs = new String[] { Long.toString(planeeritudID) };

        db.delete("planeeritudcrm", where, whereArgs);

    }


    public ArrayList<Crm> getEvents(int liik) {
        return getEvents(liik, 0);
    }


    /**
     * Keeps only kinds 1 and 2 from the list; a zero start time means no date limit.
     */
    public ArrayList<Crm> getEvents(int liik, long alates) {
        ArrayList<Crm> crmid = getEvents(null, liik, alates);
        ArrayList<Crm> korjamiseks = new ArrayList<>();

        for(Crm crm: crmid) {
            if (crm.liik == 1 || crm.liik == 2) {
                korjamiseks.add(crm);
            }
        }
        return korjamiseks;
    }


    //saame ainult tööpäevad
    public ArrayList<Crm> getTööpäevad(long alates) {
        // Passing -1 adds no state filter, and only kinds 3 and 4 are kept from the result.
        ArrayList<Crm> crmid = getEvents(null, -1, alates);
        ArrayList<Crm> korjamiseks = new ArrayList<>();

        for(Crm crm: crmid) {
            if (crm.liik == 3 || crm.liik == 4) {
                korjamiseks.add(crm);
            }
        }
        return korjamiseks;
    }

    /**
     * Builds the query from optional filters; an empty or null client code and a non-positive
     * start time add no condition.
     */
    public ArrayList<Crm> getEvents(String kliendikood, int liik, long alates) {
        ArrayList<Crm> crmid = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();

        // The left join keeps visits whose client is missing from the client table, with address
        // fields turned into empty strings.
        String where = "SELECT crm.rowid, kliendikood, kliendinimi, ifnull(k.aadress, '') as aadress, ifnull(k.aadress2, '') as aadress2 , ifnull(k.linn, '') as linn, " +
                "liik, läbisõit, algus, lõpp, crm.lisainfo, olek, järgmine, järgmiseliik, telemaid, alguslaiuskraad, alguspikkuskraad, lõpplaiuskraad, lõpppikkuskraad " +
                "from crm left join kliendid k on(k.kood=crm.kliendikood) where 1=1";
        ArrayList<String> wArgList = new ArrayList<>();
        if (liik == 0 || liik == 1 || liik == 3) {
            where += " and crm.olek = ?";
            wArgList.add(liik + "");
        }

        if (kliendikood != null && kliendikood.length() > 0) {
            where += " and crm.kliendikood = ?";
            wArgList.add(kliendikood);
        }
        if (alates > 0) {
            where += " and crm.algus >= ?";
            wArgList.add(alates + "");
        }

        // Newest record first, by insertion order rather than start time.
        String orderBy = "order by crm.rowid desc";

        String[] whereArgs = wArgList.toArray(new String[0]);
        try (Cursor c = db.rawQuery(where + " " + orderBy, whereArgs)) {
            if (c.moveToFirst()) {
                do {
                    Crm crm = readCrm(c);
                    crm.klient = new Klient();
                    crm.klient.kood = crm.kliendikood;
                    crm.klient.nimi = getString(c, "kliendinimi");
                    crm.klient.aadress = getString(c, "aadress");
                    crm.klient.aadress2 = getString(c, "aadress2");
                    crm.klient.linn = getString(c, "linn");

                    crmid.add(crm);
                } while (c.moveToNext());
            }
            return crmid;
        }
    }



}
