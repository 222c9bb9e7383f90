/*
 * Keeps Kasutaja records in a local SQLite database with two child tables, pangad and
 * usersettings, whose kasutaja column holds the owning record's rowid. onCreate builds all three
 * tables in their current form, and onUpgrade brings an older file forward one numbered step at a
 * time, so the two paths must describe the same columns. Reads go through readKasutaja, which maps
 * each column onto a Kasutaja field, and then attach that record's usersettings pairs.
 * salvestaKasutaja writes every field back with an insert or an update, chosen by the ID. Bank
 * rows and settings are saved by deleting the owner's rows and reinserting the given list, while
 * getJärgmineArveNr and getKasutajaPangad work on the globally selected Seaded.kasutaja rather
 * than on a parameter.
 */
package kma.tellikma.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.util.ArrayList;

import kma.tellikma.Seaded;

/**
 * Most data methods are synchronized on this instance, so only one caller at a time runs them.
 * Most public methods get the database and close it themselves before returning.
 */
public class KasutajadDB extends BaseDB {
    /**
     * Schema version handed to the base constructor. It must equal the highest step number in
     * onUpgrade, currently 61. A new column needs both a new step there and a bump here, otherwise
     * files already at 61 never run the step.
     */
    private static final int DB_VER = 61;
    /**
     * Serves both as the database name passed to the base constructor and as the main table name.
     * onUpgrade spells the table as the literal kasutajad, so renaming this value means changing
     * those statements too.
     */
    static final String dbName = "kasutajad";

    /**
     * Passes null as the cursor factory, so queries use the platform's default cursor.
     */
    public KasutajadDB(Context context) {
        super(context, dbName, null, DB_VER);
    }

    /**
     * Builds the schema in its final form in one go, and none of onUpgrade's steps run for a fresh
     * file. The column list in kasutajateTabel must therefore already hold every column the
     * upgrade steps add.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        kasutajateTabel(db);
        pankadeTabel(db);
        userSettingsTabel(db);
    }

    /**
     * The statement is built by string concatenation and declares no key column. Records are
     * identified by SQLite's implicit rowid, which the queries select explicitly.
     */
    private void kasutajateTabel(SQLiteDatabase db) {
        // Dropping first lets the method run against a file that already holds the table, but any
        // rows in it are lost.
        db.execSQL("DROP TABLE IF EXISTS " + dbName);
        String sql = "CREATE TABLE " + dbName + " (kasutaja TEXT, parool TEXT, joonkood TEXT";
        sql += ", ettevõte TEXT";
        sql += ", server TEXT";
        sql += ", andmebaas TEXT";
        sql += ", kirjeldus TEXT";
        sql += ", doktellimus INTEGER";
        sql += ", doksoovitusliktellimus INTEGER";
        sql += ", dokarve INTEGER";
        sql += ", doktagastustaotlus INTEGER";
        sql += ", doktagastus INTEGER";
        sql += ", doklaoseisureg INTEGER";
        sql += ", dokläbimüüdud INTEGER";
        sql += ", dokgallup INTEGER NOT NULL DEFAULT 0";
        sql += ", dokkliendikontakt INTEGER NOT NULL DEFAULT 0";
        sql += ", crm INTEGER";
        sql += ", laoseisukontroll INTEGER NOT NULL DEFAULT 0";
        // A fresh schema has only this text column. The integer column järgminearvenr exists only
        // in files upgraded through step 4, and step 19 copies its value into this column.
        sql += ", järgminearvenrtext TEXT NOT NULL DEFAULT ''";
        sql += ", eesnimi TEXT";
        sql += ", perekonnanimi TEXT";
        sql += ", telefon TEXT";
        sql += ", jurtelefon TEXT";
        sql += ", fax TEXT";
        sql += ", mobiiltelefon TEXT";
        sql += ", ettevõttenimi TEXT";
        sql += ", gln TEXT";
        sql += ", regnr TEXT";
        sql += ", kmregnr TEXT";
        sql += ", aadress TEXT";
        sql += ", linn TEXT";
        sql += ", postiindeks TEXT";
        sql += ", maakond TEXT";
        sql += ", riik TEXT";
        sql += ", riigikood TEXT";
        sql += ", email TEXT";
        sql += ", url TEXT";
        sql += ", branchcode TEXT NOT NULL DEFAULT ''";
        sql += ", pildiserver TEXT NOT NULL DEFAULT ''";
        sql += ", kaubainfokliendijuures INTEGER NOT NULL DEFAULT 0";
        // -1 is a sentinel value, which readKasutaja may replace with 1 depending on
        // Seaded.kasVäljapanekuinfoVaikimisi().
        sql += ", kasutajaväljapanekuinfo INTEGER NOT NULL DEFAULT -1";
        sql += ", piltidegakaubakataloog INTEGER NOT NULL DEFAULT 0";
        sql += ", kaubapilt INTEGER NOT NULL DEFAULT 0";
        sql += ", onlinekliendiinfo INTEGER NOT NULL DEFAULT 0";
        sql += ", onlinekaubainfo INTEGER NOT NULL DEFAULT 0";
        sql += ", kiirsisestus INTEGER NOT NULL DEFAULT 3";
        sql += ", ajalugu INTEGER NOT NULL DEFAULT 0";
        sql += ", ridadearv INTEGER NOT NULL DEFAULT 200";
        sql += ", keel TEXT NOT NULL DEFAULT ''";
        // The default is fixed when the table is created: 1 if Seaded.kasTelema is true at that
        // moment, otherwise 2. Changing the flag later does not alter an existing table's default,
        // though salvestaKasutaja always supplies this column anyway.
        sql += ", kaubaühik INTEGER NOT NULL DEFAULT " + (Seaded.kasTelema ? 1 : 2);
        sql += ", kaubaühikdokumendil INTEGER NOT NULL DEFAULT 0";
        sql += ", dokumendirealisainfo INTEGER NOT NULL DEFAULT 0";
        sql += ", pildistamine INTEGER NOT NULL DEFAULT 0";
        sql += ", telemagalerii INTEGER NOT NULL DEFAULT 0";
        sql += ", asendamine INTEGER NOT NULL DEFAULT 0";
        sql += ", müügiajalugu INTEGER NOT NULL DEFAULT 0";
        sql += ", ftpaadress TEXT NOT NULL DEFAULT ''";
        sql += ", lisainfo1 INTEGER NOT NULL DEFAULT 1";
        sql += ", lisainfo2 INTEGER NOT NULL DEFAULT 1";
        sql += ", lisainfo3 INTEGER NOT NULL DEFAULT 1";
        sql += ", päevaalustamisehoiatus INTEGER NOT NULL DEFAULT 0";
        sql += ", taskipilt INTEGER NOT NULL DEFAULT 0";
        sql += ", fotosuurus INTEGER NOT NULL DEFAULT 0";
        sql += ", gps INTEGER NOT NULL DEFAULT 0";
        sql += ", gpssagedus INTEGER NOT NULL DEFAULT 0";
        sql += ", odomeeter INTEGER NOT NULL DEFAULT 1";
        sql += ", laoseisusagedus INTEGER NOT NULL DEFAULT 0";
        sql += ", kliendiseisusagedus INTEGER NOT NULL DEFAULT 0";
        sql += ", sortväli INTEGER NOT NULL DEFAULT 0";
        sql += ", sortkasvav INTEGER NOT NULL DEFAULT 1";
        sql += ", sortsortiment INTEGER NOT NULL DEFAULT 0";
        sql += ", sortsaadaval INTEGER NOT NULL DEFAULT 0";
        sql += ", kaubalistpiltidega INTEGER NOT NULL DEFAULT 1";
        sql += ", kaubalistkliendihindadega INTEGER NOT NULL DEFAULT 1";
        sql += ", hinnakpv INTEGER NOT NULL DEFAULT 0";
        sql += ", syncmode INTEGER NOT NULL DEFAULT 0";
        sql += ", asendatav TEXT NOT NULL DEFAULT ''";
        sql += ", päevalustatud INTEGER NOT NULL DEFAULT 0";
        sql += ", läbisõit INTEGER NOT NULL DEFAULT 0";
        sql += ", valuuta TEXT NOT NULL DEFAULT 'EUR'";
        sql += ", heletaust INTEGER NOT NULL DEFAULT 0";
        sql += ", tekstisuurus INTEGER NOT NULL DEFAULT 0";
        sql += ", skänner TEXT NOT NULL DEFAULT ''";
        sql += ", taskiloomine INTEGER NOT NULL DEFAULT 0";
        sql += ", asukohafilter INTEGER NOT NULL DEFAULT 1000";
        sql += ", visiidifotokohustuslik INTEGER NOT NULL DEFAULT 1";
        sql += ", autojuht INTEGER NOT NULL DEFAULT 0";
        sql += ", hinnakalkulaator INTEGER NOT NULL DEFAULT 0";
        sql += ", pildiaken INTEGER NOT NULL DEFAULT 0";
        sql += ", login INTEGER NOT NULL DEFAULT 0";
        sql += ");";
        db.execSQL(sql);
    }

    /**
     * Nothing in the schema links these rows to their owner. The code keeps the link only by
     * filtering on the kasutaja column, which holds the owner's rowid.
     */
    private void pankadeTabel(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS pangad");
        String sql = "CREATE TABLE pangad (kasutaja INTEGER, nimi TEXT, arvenr TEXT";
        sql += ", iban TEXT";
        sql += ", bic TEXT";
        sql += ");";
        db.execSQL(sql);
    }

    /**
     * Holds name and value strings per owner rowid with no uniqueness constraint, so the same name
     * can appear more than once and getUserSettings returns every copy.
     */
    private void userSettingsTabel(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS usersettings");
        String sql = "CREATE TABLE usersettings (kasutaja INTEGER, name TEXT, value TEXT";
        sql += ");";
        db.execSQL(sql);
    }

    /**
     * The steps are independent if blocks tested in ascending order. A file at version 17 runs
     * every step from 18 through 61 in turn, and a file at 60 runs only step 61. ADD COLUMN fails
     * if the column already exists, so step numbers must not be changed or reordered once a file
     * may have run them.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        if (oldVer < 2) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN kirjeldus TEXT;");
        }
        if (oldVer < 3) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN doktellimus INTEGER;");
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN doksoovitusliktellimus INTEGER;");
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN dokarve INTEGER;");
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN doktagastustaotlus INTEGER;");
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN doktagastus INTEGER;");
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN doklaoseisureg INTEGER;");
        }
        if (oldVer < 4) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN crm INTEGER;");
            // Adds the integer column that step 19 later copies into järgminearvenrtext.
            // readKasutaja and salvestaKasutaja never use this column.
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN järgminearvenr INTEGER;");
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN eesnimi TEXT;");
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN perekonnanimi TEXT;");
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN telefon TEXT;");
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN fax TEXT;");
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN mobiiltelefon TEXT;");
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN ettevõttenimi TEXT;");
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN gln TEXT;");
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN regnr TEXT;");
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN kmregnr TEXT;");
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN aadress TEXT;");
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN linn TEXT;");
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN postiindeks TEXT;");
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN maakond TEXT;");
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN riik TEXT;");
        }
        if (oldVer < 5) {
            // Builds pangad only for files older than version 5. The helper drops the table first,
            // so any rows already in it are discarded.
            pankadeTabel(db);
        }
        if (oldVer < 6) {
            // SQLite needs a non-null default when adding a NOT NULL column, which is why every
            // such step here carries DEFAULT. Existing rows receive that default value.
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN pildiserver TEXT NOT NULL DEFAULT '';");
        }
        if (oldVer < 7) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN email TEXT NOT NULL DEFAULT '';");
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN url TEXT NOT NULL DEFAULT '';");
        }
        if (oldVer < 8) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN jurtelefon TEXT NOT NULL DEFAULT '';");
        }
        if (oldVer < 9) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN kaubainfokliendijuures INTEGER NOT NULL DEFAULT 0;");
        }
        if (oldVer < 10) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN piltidegakaubakataloog INTEGER NOT NULL DEFAULT 0;");
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN kaubapilt INTEGER NOT NULL DEFAULT 0;");
        }
        if (oldVer < 11) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN onlinekliendiinfo INTEGER NOT NULL DEFAULT 0;");
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN onlinekaubainfo INTEGER NOT NULL DEFAULT 0;");
        }
        if (oldVer < 12) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN kiirsisestus INTEGER NOT NULL DEFAULT 3;");
        }
        if (oldVer < 13) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN ajalugu INTEGER NOT NULL DEFAULT 0;");
        }
        if (oldVer < 14) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN dokgallup INTEGER NOT NULL DEFAULT 0;");
        }
        if (oldVer < 15) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN ridadearv INTEGER NOT NULL DEFAULT 200;");
        }
        if (oldVer < 16) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN keel TEXT NOT NULL DEFAULT '';");
        }
        if (oldVer < 17) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN dokumendirealisainfo INTEGER NOT NULL DEFAULT 0;");
        }
        if (oldVer < 18) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN pildistamine INTEGER NOT NULL DEFAULT 0;");
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN ftpaadress TEXT NOT NULL DEFAULT '';");
        }
        if (oldVer < 19) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN järgminearvenrtext TEXT;");
            // Copies the old integer into the new text column for every row. The column's TEXT
            // affinity stores the number as text, so 1042 becomes '1042', and rows holding NULL
            // stay NULL. This step depends on step 4 having created järgminearvenr, which the
            // ascending order ensures.
            db.execSQL("update kasutajad set järgminearvenrtext=järgminearvenr;");
        }
        if (oldVer < 20) {
            // As on the create path, the default depends on the value of Seaded.kasTelema when
            // this step runs.
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN kaubaühik INTEGER NOT NULL DEFAULT " + (Seaded.kasTelema ? 1 : 2) + ";");
        }
        if (oldVer < 21) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN kaubaühikdokumendil INTEGER NOT NULL DEFAULT 0;");
        }
        if (oldVer < 22) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN laoseisukontroll INTEGER NOT NULL DEFAULT 0;");
        }
        if (oldVer < 23) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN lisainfo1 INTEGER NOT NULL DEFAULT 1;");
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN lisainfo2 INTEGER NOT NULL DEFAULT 1;");
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN lisainfo3 INTEGER NOT NULL DEFAULT 1;");
        }
        if (oldVer < 24) {
            // When kasTelema is false, this sets kaubaühik to 2 on every existing row, replacing
            // whatever step 20 or a save had stored. When kasTelema is true, the step changes
            // nothing.
            if (!Seaded.kasTelema) {
                db.execSQL("update kasutajad set kaubaühik=2;");
            }
        }
        if (oldVer < 25) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN dokkliendikontakt INTEGER NOT NULL DEFAULT 0;");
        }
        if (oldVer < 26) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN sortväli INTEGER NOT NULL DEFAULT 0;");
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN sortkasvav INTEGER NOT NULL DEFAULT 1;");
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN sortsortiment INTEGER NOT NULL DEFAULT 0;");
        }
        if (oldVer < 27) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN hinnakpv INTEGER NOT NULL DEFAULT 0;");
        }
        if (oldVer < 28) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN dokläbimüüdud INTEGER;");
        }
        if (oldVer < 29) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN syncmode INTEGER NOT NULL DEFAULT 0;");
        }
        if (oldVer < 30) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN asendamine INTEGER NOT NULL DEFAULT 0;");
        }
        if (oldVer < 31) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN asendatav TEXT NOT NULL DEFAULT '';");
        }
        if (oldVer < 32) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN branchcode TEXT NOT NULL DEFAULT '';");
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN riigikood TEXT;");
        }
        if (oldVer < 33) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN päevalustatud INTEGER NOT NULL DEFAULT 0;");
        }
        if (oldVer < 34) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN läbisõit INTEGER NOT NULL DEFAULT 0;");
        }
        if (oldVer < 35) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN kaubalistpiltidega INTEGER NOT NULL DEFAULT 1;");
        }
        if (oldVer < 36) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN müügiajalugu INTEGER NOT NULL DEFAULT 0;");
        }
        if (oldVer < 37) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN päevaalustamisehoiatus INTEGER NOT NULL DEFAULT 0;");
        }
        if (oldVer < 38) {
            // Creates usersettings for files older than version 38. The helper drops any existing
            // table of that name first.
            userSettingsTabel(db);
        }
        if (oldVer < 39) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN kaubalistkliendihindadega INTEGER NOT NULL DEFAULT 1;");
        }
        if (oldVer < 40) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN taskipilt INTEGER NOT NULL DEFAULT 0;");
        }
        if (oldVer < 41) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN fotosuurus INTEGER NOT NULL DEFAULT 0;");
        }
        if (oldVer < 42) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN gps INTEGER NOT NULL DEFAULT 0;");
        }
        if (oldVer < 43) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN odomeeter INTEGER NOT NULL DEFAULT 1;");
        }
        if (oldVer < 44) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN sortsaadaval INTEGER NOT NULL DEFAULT 0;");
        }
        if (oldVer < 45) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN valuuta TEXT NOT NULL DEFAULT 'EUR';");
        }
        if (oldVer < 46) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN heletaust INTEGER NOT NULL DEFAULT 0;");
        }
        if (oldVer < 47) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN tekstisuurus INTEGER NOT NULL DEFAULT 0;");
        }
        if (oldVer < 48) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN skänner TEXT NOT NULL DEFAULT '';");
        }
        if (oldVer < 49) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN taskiloomine INTEGER NOT NULL DEFAULT 0;");
        }
        if (oldVer < 50) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN asukohafilter INTEGER NOT NULL DEFAULT 1000;");
        }
        if (oldVer < 51) {
            // Existing rows receive the -1 sentinel that readKasutaja checks for.
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN kasutajaväljapanekuinfo INTEGER NOT NULL DEFAULT -1;");
        }
        if (oldVer < 52) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN visiidifotokohustuslik INTEGER NOT NULL DEFAULT 0;");
        }
        if (oldVer < 53) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN telemagalerii INTEGER NOT NULL DEFAULT 0;");
        }
        if (oldVer < 54) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN autojuht INTEGER NOT NULL DEFAULT 0;");
        }
        if (oldVer < 55) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN hinnakalkulaator INTEGER NOT NULL DEFAULT 0;");
        }
        if (oldVer < 56) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN pildiaken INTEGER NOT NULL DEFAULT 0;");
        }
        if (oldVer < 57) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN gpssagedus INTEGER NOT NULL DEFAULT 0;");
        }
        if (oldVer < 58) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN login INTEGER NOT NULL DEFAULT 0;");
        }
        if (oldVer < 59) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN joonkood TEXT NOT NULL DEFAULT '';");
        }
        if (oldVer < 60) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN laoseisusagedus INTEGER NOT NULL DEFAULT 0;");
        }
        if (oldVer < 61) {
            db.execSQL("ALTER TABLE kasutajad ADD COLUMN kliendiseisusagedus INTEGER NOT NULL DEFAULT 0;");
        }
    }

    /**
     * Returns every stored record with its settings attached, or an empty list when the table has
     * no rows. Each row costs one extra query through getUserSettings.
     */
    public synchronized ArrayList<Kasutaja> getKasutajad(){
        ArrayList<Kasutaja> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // rowid is not included in *, so it is selected by name for readKasutaja to fill in the
        // ID.
        try (Cursor cur = db.rawQuery("select rowid, * from " + dbName, null)) {
            if (cur.moveToFirst()) {
                do {
                    Kasutaja kasutaja = readKasutaja(cur);
                    kasutaja.userSettings = getUserSettings(kasutaja.ID);
                    list.add(kasutaja);
                } while (cur.moveToNext());
            }
        }
        db.close();
        return list;
    }

    /**
     * Looks up one record by rowid and returns null when no row matches. Settings are loaded only
     * after the cursor and the database are closed, and only for a record that was found.
     */
    public synchronized Kasutaja getKasutaja(long id) {
        Kasutaja kasutaja = null;
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor cur = db.rawQuery("select rowid, * from " + dbName + " where rowid=?", new String[]{Long.toString(id)})) {
            if (cur.moveToFirst()) {
                kasutaja = readKasutaja(cur);
            }
        }
        db.close();
        if (kasutaja != null) {
            kasutaja.userSettings = getUserSettings(kasutaja.ID);
        }
        return kasutaja;
    }

    /**
     * Maps the cursor's current row onto a new Kasutaja through the base class's column-name
     * getters; it never moves the cursor, so the caller must position it first. Flags are stored
     * as integers and become booleans either through > 0 or through == 1. The two tests differ
     * only for values other than 0 and 1: for example 2 reads true under > 0 and false under == 1.
     * A new column needs a matching line here and in salvestaKasutaja, or its value is never read
     * back or saved.
     */
    private synchronized Kasutaja readKasutaja(Cursor cur) {
        Kasutaja kasutaja = new Kasutaja();
        kasutaja.ID = getLong(cur, "rowid");
        kasutaja.kasutajanimi = getString(cur, "kasutaja");
        kasutaja.parool = getString(cur, "parool");
        kasutaja.joonkood = getString(cur, "joonkood");
        kasutaja.ettevõte = getString(cur, "ettevõte");
        kasutaja.server = getString(cur, "server");
        kasutaja.andmebaas = getString(cur, "andmebaas");
        kasutaja.kirjeldus = getString(cur, "kirjeldus");
        kasutaja.dokTellimus = getInt(cur, "doktellimus") > 0;
        kasutaja.dokSoovituslikTellimus = getInt(cur, "doksoovitusliktellimus") > 0;
        kasutaja.dokArve = getInt(cur, "dokarve") > 0;
        kasutaja.dokTagastusTaotlus = getInt(cur, "doktagastustaotlus") > 0;
        kasutaja.dokTagastus = getInt(cur, "doktagastus") > 0;
        kasutaja.dokLaoseisuReg = getInt(cur, "doklaoseisureg") > 0;
        kasutaja.dokLäbimüüdudKaubad = getInt(cur, "dokläbimüüdud") > 0;
        kasutaja.dokGallup = getInt(cur, "dokgallup") > 0;
        kasutaja.dokKliendikontakt = getInt(cur, "dokkliendikontakt") > 0;
        kasutaja.visiitKohustuslik = getInt(cur, "crm") > 0;
        kasutaja.väljapanekuinfo = getInt(cur, "kaubainfokliendijuures") == 1;
        kasutaja.kasutajaVäljapanekuinfo = getInt(cur, "kasutajaväljapanekuinfo");
        // -1 becomes 1 only when the global default check returns true, and otherwise the sentinel
        // is passed on unchanged. salvestaKasutaja writes this field back, so a record read with
        // the substitution and then saved stores 1 in place of -1.
        if (kasutaja.kasutajaVäljapanekuinfo == -1 && Seaded.kasVäljapanekuinfoVaikimisi())
            kasutaja.kasutajaVäljapanekuinfo = 1;
        kasutaja.piltidegaKaubakataloog = getInt(cur, "piltidegakaubakataloog") == 1;
        kasutaja.kaubaPilt = getInt(cur, "kaubapilt") == 1;
        kasutaja.onlineKliendiInfo = getInt(cur, "onlinekliendiinfo") == 1;
        kasutaja.onlineKaubaInfo = getInt(cur, "onlinekaubainfo") == 1;
        kasutaja.dokumendiReaLisainfo = getInt(cur, "dokumendirealisainfo") > 0;
        kasutaja.pildistamine = getInt(cur, "pildistamine");
        kasutaja.telemaGalerii = getInt(cur, "telemagalerii") == 1;
        kasutaja.asendamine = getInt(cur, "asendamine") == 1;
        kasutaja.müügiAjalugu = getInt(cur, "müügiajalugu") == 1;
        kasutaja.laoseisuKontroll = getInt(cur, "laoseisukontroll") == 1;
        kasutaja.lisainfo1 = getInt(cur, "lisainfo1") == 1;
        kasutaja.lisainfo2 = getInt(cur, "lisainfo2") == 1;
        kasutaja.lisainfo3 = getInt(cur, "lisainfo3") == 1;
        kasutaja.päevaAlustamiseHoiatus = getInt(cur, "päevaalustamisehoiatus") == 1;
        kasutaja.taskiPilt = getInt(cur, "taskipilt") == 1;
        kasutaja.fotoSuurus = getInt(cur, "fotosuurus");
        kasutaja.gps = getInt(cur, "gps");
        kasutaja.gpsSagedus = getInt(cur, "gpssagedus");
        kasutaja.odomeeter = getInt(cur, "odomeeter") == 1;
        kasutaja.visiidiFotoKohustuslik = getInt(cur, "visiidifotokohustuslik") == 1;
        kasutaja.laoseisuSagedus = getInt(cur, "laoseisusagedus");
        kasutaja.kliendiseisuSagedus = getInt(cur, "kliendiseisusagedus");
        kasutaja.eesnimi = getString(cur, "eesnimi");
        kasutaja.perekonnanimi = getString(cur, "perekonnanimi");
        kasutaja.telefon = getString(cur, "telefon");
        kasutaja.jurTelefon = getString(cur, "jurtelefon");
        kasutaja.fax = getString(cur, "fax");
        kasutaja.mobiiltelefon = getString(cur, "mobiiltelefon");
        kasutaja.ettevõtteNimi = getString(cur, "ettevõttenimi");
        kasutaja.GLN = getString(cur, "gln");
        kasutaja.regNr = getString(cur, "regnr");
        kasutaja.kmRegNr = getString(cur, "kmregnr");
        kasutaja.aadress = getString(cur, "aadress");
        kasutaja.linn = getString(cur, "linn");
        kasutaja.postiIndeks = getString(cur, "postiindeks");
        kasutaja.maakond = getString(cur, "maakond");
        kasutaja.riik = getString(cur, "riik");
        kasutaja.riigikood = getString(cur, "riigikood");
        kasutaja.email = getString(cur, "email");
        kasutaja.url = getString(cur, "url");
        kasutaja.BranchCode = getString(cur, "branchcode");
        kasutaja.pildiServer = getString(cur, "pildiserver");
        // Reads the text column; the older integer column is never read.
        kasutaja.järgmineArveNr = getString(cur, "järgminearvenrtext");
        kasutaja.kiirSisestus = getInt(cur, "kiirsisestus");
        kasutaja.ajalugu = getInt(cur, "ajalugu");
        kasutaja.ridadeArv = getInt(cur, "ridadearv");
        kasutaja.keel = getString(cur, "keel");
        kasutaja.kaubaÜhik = getInt(cur, "kaubaühik");
        kasutaja.kaubaÜhikDokumendil = getInt(cur, "kaubaühikdokumendil");
        kasutaja.ftpAadress = getString(cur, "ftpaadress");
        kasutaja.sortVäli = getInt(cur, "sortväli");
        kasutaja.sortKasvav = getInt(cur, "sortkasvav") == 1;
        kasutaja.sortSortiment = getInt(cur, "sortsortiment") == 1;
        kasutaja.sortSaadaval = getInt(cur, "sortsaadaval") == 1;
        kasutaja.kaubalistPiltidega = getInt(cur, "kaubalistpiltidega") == 1;
        kasutaja.kaubalistKliendihindadega = getInt(cur, "kaubalistkliendihindadega") == 1;
        kasutaja.hinnaKpv = getInt(cur, "hinnakpv");
        kasutaja.valuuta = getString(cur, "valuuta");
        kasutaja.syncMode = getInt(cur, "syncmode");
        kasutaja.asendatav = getString(cur, "asendatav");
        // Read with getLong, so the full 64-bit range of an SQLite INTEGER is kept.
        kasutaja.päevAlustatud = getLong(cur, "päevalustatud");
        kasutaja.läbisõit = getInt(cur, "läbisõit");
        kasutaja.heleTaust = getInt(cur, "heletaust") == 1;
        kasutaja.tekstisuurus = getInt(cur, "tekstisuurus");
        kasutaja.skänner = getString(cur, "skänner");
        kasutaja.taskiLoomine = getInt(cur, "taskiloomine") == 1;
        kasutaja.asukohaFilter = getInt(cur, "asukohafilter");
        kasutaja.autojuht = getInt(cur, "autojuht") == 1;
        kasutaja.hinnaKalkulaator = getInt(cur, "hinnakalkulaator") == 1;
        kasutaja.pildiAken = getInt(cur, "pildiaken") == 1;
        kasutaja.login = getInt(cur, "login") == 1;
        return kasutaja;
    }

    /**
     * Checks, adjusts and then inserts or updates one record. It returns false only when the
     * checks fail, and true otherwise, whatever the insert or update did. server, kasutajanimi,
     * parool and andmebaas must be non-null, or a NullPointerException escapes before anything is
     * written.
     */
    public synchronized boolean salvestaKasutaja(Kasutaja kasutaja) {
        // The 8-character minimum on server keeps both substring calls below in range. An empty
        // parool is accepted only when kasLogin() is true.
        if (kasutaja == null || kasutaja.server.length() < 8 || kasutaja.kasutajanimi.length() == 0 || (kasutaja.parool.length() == 0 && !kasutaja.kasLogin())) return false;
        if (kasutaja.server.substring(0, 7).compareTo("http://") != 0 && kasutaja.server.substring(0, 8).compareTo("https://") != 0) {
            kasutaja.server = "https://" + kasutaja.server;
        }
        if (kasutaja.andmebaas.length() == 0) {
            // An empty andmebaas is replaced by 'tellikma_' followed by the current epoch
            // milliseconds, 13 digits at present. The object itself is changed, so the caller sees
            // the generated name.
            kasutaja.andmebaas = "tellikma_" + Long.toString(System.currentTimeMillis());
        }

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("kasutaja", kasutaja.kasutajanimi);
        cv.put("parool", kasutaja.parool);
        cv.put("joonkood", kasutaja.joonkood);
        cv.put("ettevõte", kasutaja.ettevõte);
        cv.put("server", kasutaja.server);
        cv.put("andmebaas", kasutaja.andmebaas);
        cv.put("kirjeldus", kasutaja.kirjeldus);
        // Boolean fields go through ContentValues' Boolean overload and are stored as 1 or 0,
        // which the > 0 and == 1 tests in readKasutaja read back correctly.
        cv.put("doktellimus", kasutaja.dokTellimus);
        cv.put("doksoovitusliktellimus", kasutaja.dokSoovituslikTellimus);
        cv.put("dokarve", kasutaja.dokArve);
        cv.put("doktagastustaotlus", kasutaja.dokTagastusTaotlus);
        cv.put("doktagastus", kasutaja.dokTagastus);
        cv.put("doklaoseisureg", kasutaja.dokLaoseisuReg);
        cv.put("dokläbimüüdud", kasutaja.dokLäbimüüdudKaubad);
        cv.put("dokgallup", kasutaja.dokGallup);
        cv.put("dokkliendikontakt", kasutaja.dokKliendikontakt);
        cv.put("crm", kasutaja.visiitKohustuslik);
        cv.put("laoseisukontroll", kasutaja.laoseisuKontroll);
        cv.put("asendamine", kasutaja.asendamine);
        cv.put("müügiajalugu", kasutaja.müügiAjalugu);
        cv.put("järgminearvenrtext", kasutaja.järgmineArveNr);
        cv.put("eesnimi", kasutaja.eesnimi);
        cv.put("perekonnanimi", kasutaja.perekonnanimi);
        cv.put("telefon", kasutaja.telefon);
        cv.put("jurtelefon", kasutaja.jurTelefon);
        cv.put("fax", kasutaja.fax);
        cv.put("mobiiltelefon", kasutaja.mobiiltelefon);
        cv.put("ettevõttenimi", kasutaja.ettevõtteNimi);
        cv.put("gln", kasutaja.GLN);
        cv.put("regnr", kasutaja.regNr);
        cv.put("kmregnr", kasutaja.kmRegNr);
        cv.put("aadress", kasutaja.aadress);
        cv.put("linn", kasutaja.linn);
        cv.put("postiindeks", kasutaja.postiIndeks);
        cv.put("maakond", kasutaja.maakond);
        cv.put("riik", kasutaja.riik);
        cv.put("riigikood", kasutaja.riigikood);
        cv.put("email", kasutaja.email);
        cv.put("url", kasutaja.url);
        cv.put("branchcode", kasutaja.BranchCode);
        cv.put("pildiserver", kasutaja.pildiServer);
        cv.put("kaubainfokliendijuures", kasutaja.väljapanekuinfo);
        cv.put("kasutajaväljapanekuinfo", kasutaja.kasutajaVäljapanekuinfo);
        cv.put("piltidegakaubakataloog", kasutaja.piltidegaKaubakataloog);
        cv.put("kaubapilt", kasutaja.kaubaPilt);
        cv.put("onlinekliendiinfo", kasutaja.onlineKliendiInfo);
        cv.put("onlinekaubainfo", kasutaja.onlineKaubaInfo);
        cv.put("kiirsisestus", kasutaja.kiirSisestus);
        cv.put("ajalugu", kasutaja.ajalugu);
        cv.put("ridadearv", kasutaja.ridadeArv);
        cv.put("keel", kasutaja.keel);
        cv.put("kaubaühik", kasutaja.kaubaÜhik);
        cv.put("kaubaühikdokumendil", kasutaja.kaubaÜhikDokumendil);
        cv.put("dokumendirealisainfo", kasutaja.dokumendiReaLisainfo);
        cv.put("pildistamine", kasutaja.pildistamine);
        cv.put("telemagalerii", kasutaja.telemaGalerii);
        cv.put("ftpaadress", kasutaja.ftpAadress);
        cv.put("lisainfo1", kasutaja.lisainfo1);
        cv.put("lisainfo2", kasutaja.lisainfo2);
        cv.put("lisainfo3", kasutaja.lisainfo3);
        cv.put("päevaalustamisehoiatus", kasutaja.päevaAlustamiseHoiatus);
        cv.put("taskipilt", kasutaja.taskiPilt);
        cv.put("fotosuurus", kasutaja.fotoSuurus);
        cv.put("gps", kasutaja.gps);
        cv.put("gpssagedus", kasutaja.gpsSagedus);
        cv.put("odomeeter", kasutaja.odomeeter);
        cv.put("visiidifotokohustuslik", kasutaja.visiidiFotoKohustuslik);
        cv.put("laoseisusagedus", kasutaja.laoseisuSagedus);
        cv.put("kliendiseisusagedus", kasutaja.kliendiseisuSagedus);
        cv.put("sortväli", kasutaja.sortVäli);
        cv.put("sortkasvav", kasutaja.sortKasvav);
        cv.put("sortsortiment", kasutaja.sortSortiment);
        cv.put("sortsaadaval", kasutaja.sortSaadaval);
        cv.put("kaubalistpiltidega", kasutaja.kaubalistPiltidega);
        cv.put("kaubalistkliendihindadega", kasutaja.kaubalistKliendihindadega);
        cv.put("hinnakpv", kasutaja.hinnaKpv);
        cv.put("valuuta", kasutaja.valuuta);
        cv.put("syncmode", kasutaja.syncMode);
        cv.put("asendatav", kasutaja.asendatav);
        cv.put("päevalustatud", kasutaja.päevAlustatud);
        cv.put("läbisõit", kasutaja.läbisõit);
        cv.put("heletaust", kasutaja.heleTaust);
        cv.put("tekstisuurus", kasutaja.tekstisuurus);
        cv.put("skänner", kasutaja.skänner);
        cv.put("taskiloomine", kasutaja.taskiLoomine);
        cv.put("asukohafilter", kasutaja.asukohaFilter);
        cv.put("autojuht", kasutaja.autojuht);
        cv.put("hinnakalkulaator", kasutaja.hinnaKalkulaator);
        // The key differs in case from the created column pildiaken. SQLite column names are
        // case-insensitive, so it still writes that column.
        cv.put("pildiAken", kasutaja.pildiAken);
        cv.put("login", kasutaja.login);
        // An ID of zero or below marks a record that was never inserted. On success the new rowid
        // is written into kasutaja.ID. A failed insert returns -1 and leaves the ID as it was, so
        // the next save tries to insert again.
        if (kasutaja.ID <= 0) {
            long nr = db.insert(dbName, null, cv);
            if (nr > 0) kasutaja.ID = nr;
            cv.clear();
        } else {
            // Updates the row whose rowid equals ID. If no such row exists, nothing is written and
            // no error is raised.
            db.update(dbName, cv, "rowid=" + kasutaja.ID, null);
        }
        cv.clear();

        db.close();
        return true;
    }

    /**
     * Removes the record with the given rowid together with its usersettings rows. It returns true
     * in every case, including when no row matched.
     */
    public synchronized boolean kustutaKasutaja(long id){
        SQLiteDatabase db = getReadableDatabase();
        db.delete(dbName, "rowid=?", new String[]{Long.toString(id)});
        db.delete("usersettings", "kasutaja=?", new String[]{Long.toString(id)});
        db.close();
        return true;
    }

    /**
     * Returns the pangad rows for Seaded.kasutaja rather than for a parameter, so Seaded.kasutaja
     * must be set before the call. The rowid chosen by the query is not copied into Pank.
     */
    public synchronized ArrayList<Pank> getKasutajaPangad(){
        ArrayList<Pank> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor cur = db.rawQuery("select rowid, * from pangad where kasutaja=?", new String[]{Long.toString(Seaded.kasutaja.ID)})) {
            if (cur.moveToFirst()) {
                do {
                    Pank pank = new Pank();
                    pank.kasutaja = getLong(cur, "kasutaja");
                    pank.nimi = getString(cur,"nimi");
                    pank.arveNr = getString(cur, "arvenr");
                    pank.IBAN = getString(cur, "iban");
                    pank.BIC = getString(cur, "bic");
                    list.add(pank);
                } while (cur.moveToNext());
            }
        }
        db.close();
        return list;
    }

    /**
     * Replaces the owner's whole set: all pangad rows for kasutaja.ID are deleted, then one row is
     * inserted per list entry, so an empty list removes them all. salvestaKasutaja must already
     * have inserted the record, because otherwise kasutaja.ID is still zero or below and the rows
     * are stored under that value.
     */
    public synchronized boolean salvestaKasutajaPangad(Kasutaja kasutaja, ArrayList<Pank> list){
        SQLiteDatabase db = getReadableDatabase();
        db.delete("pangad", "kasutaja=?", new String[]{Long.toString(kasutaja.ID)});
        for (Pank pank : list) {
            ContentValues cv = new ContentValues();
            cv.put("kasutaja", kasutaja.ID);
            cv.put("nimi", pank.nimi);
            cv.put("arvenr", pank.arveNr);
            cv.put("iban", pank.IBAN);
            cv.put("bic", pank.BIC);
            db.insert("pangad", null, cv);
        }
        db.close();
        return true;
    }

    /**
     * Returns the current Seaded.kasutaja.järgmineArveNr and advances the stored value by adding
     * one to its trailing digits. For example, with 'INV-0099' the scan collects '0099' and stops
     * at '-', then adds 1 to get 100 and stores 'INV-100', so leading zeros are lost. Likewise
     * '12' becomes '13', while a value without trailing digits, or an empty one, stays unchanged.
     */
    public synchronized String getJärgmineArveNr() {
        String sJrkNrON = Seaded.kasutaja.järgmineArveNr;
        String sJrkNr = "";
        // arve nr lõpust kogutakse numbrid, mis suurendatakse ühe võrra
        try {
            // Walks backwards from the last character one step at a time, putting each digit in
            // front of those already in sJrkNr.
            for (int i = 0; i < sJrkNrON.length(); i++) {
                String ch = sJrkNrON.substring(sJrkNrON.length() - 1 - i, sJrkNrON.length() - i);
                Integer.parseInt(ch); // esimene mittenumber lõpetab otsingu
                sJrkNr = ch + sJrkNr;
            }
        } catch (Exception ex) {
        }
        // An empty run means there were no trailing digits, so the stored value is left alone.
        if (sJrkNr.length() > 0) {
            try {
                // parseInt throws for a run too long for an int, such as ten nines, and the catch
                // then skips the update.
                int intJrkNr = Integer.parseInt(sJrkNr) + 1;
                // Keeps everything before the digit run and appends the incremented number without
                // padding.
                String arve = sJrkNrON.substring(0, sJrkNrON.length() - sJrkNr.length()) + intJrkNr;
                Seaded.kasutaja.järgmineArveNr = arve;
            } catch (Exception ex) {
            }
        }
        // Saves the whole record so the advanced value persists. The result is not checked, so
        // when validation rejects the record only the in-memory value has advanced.
        salvestaKasutaja(Seaded.kasutaja);
        // Returns the value from before the increment, so each call hands out the number that was
        // pending.
        return sJrkNrON;
    }

    /**
     * Uses the same delete-then-insert replacement as salvestaKasutajaPangad, keyed by
     * kasutaja.ID. Entries are stored exactly as given, duplicates included.
     */
    public void salvestaKasutajaSettings(Kasutaja kasutaja, ArrayList<Pair<String,String>> list){
        SQLiteDatabase db = getReadableDatabase();
        db.delete("usersettings", "kasutaja=?", new String[]{Long.toString(kasutaja.ID)});
        for (Pair<String,String> pair : list) {
            ContentValues cv = new ContentValues();
            cv.put("kasutaja", kasutaja.ID);
            cv.put("name", pair.first);
            cv.put("value", pair.second);
            db.insert("usersettings", null, cv);
        }
        db.close();
    }

    /**
     * Private helper used by getKasutajad and getKasutaja. It gets and closes the database itself
     * and returns an empty list when the owner has no rows.
     */
    private ArrayList<Pair<String,String>> getUserSettings(long kasutaja){
        ArrayList<Pair<String,String>> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor cur = db.rawQuery("select rowid, * from usersettings where kasutaja=?", new String[]{Long.toString(kasutaja)})) {
            if (cur.moveToFirst()) {
                do {
                    String name = getString(cur, "name");
                    String value = getString(cur, "value");
                    list.add(new Pair<>(name, value));
                } while (cur.moveToNext());
            }
        }
        db.close();
        return list;
    }

}
