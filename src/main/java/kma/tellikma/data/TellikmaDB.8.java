package kma.tellikma.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;

import kma.tellikma.Olekud;
import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.common.MessageEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Local SQLite access layer: imports clear a table and refill it inside one transaction, and read
 * methods turn cursor rows into model objects.
 */
public class TellikmaDB extends BaseDB  {

    public void importPakendid(ArrayList<Pakend> pakendid) {
        // A null or empty list returns early and leaves the existing packages untouched. The table
        // is cleared only when there is data to replace it with.
        if (pakendid == null || pakendid.size() == 0) return;
        tühjendaTabel("pakendid");
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        double progress = 0;
        try {
            for (Pakend p : pakendid) {
                ContentValues values = new ContentValues();
                values.put("kaubakood", p.kaubakood);
                values.put("nimetus", p.nimetus);
                values.put("kogus", p.kogus);
                db.insert("pakendid", null, values);
                progress++;
                // Progress is a fraction from 0 to 1, for example 50 of 200 inserted gives 0.25.
                // It is set back to 0 once the import finishes.
                setProgress(progress / pakendid.size());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        setProgress(0);
    }

    public ArrayList<Pakend> getKaubaPakendid(Kaup kaup) {
        ArrayList<Pakend> pakendid = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String qry = "SELECT nimetus, kogus, laoseis from pakendid where kaubakood=? order by kogus";
        try (Cursor c = db.rawQuery(qry, new String[]{kaup.kood})) {
            if (c.moveToFirst()) {
                do {
                    Pakend pakend = new Pakend();
                    pakend.kaubakood = kaup.kood;
                    pakend.põhiÜhik = kaup.põhiÜhik;
                    pakend.nimetus = getString(c, "nimetus");
                    // kogus is read as text and parsed, so a null or non-numeric value throws
                    // here.
                    pakend.kogus = Double.parseDouble(getString(c, "kogus"));

                    // A package whose name equals the base unit goes to the front of the list. The
                    // rest stay ordered by kogus as the query returns them.
                    if (pakend.nimetus.equalsIgnoreCase(pakend.põhiÜhik)) {
                        pakendid.add(0, pakend);
                    } else {
                        pakendid.add(pakend);
                    }
                } while (c.moveToNext());
            }
        }
        return pakendid;
    }

    /**
     * Picture files and picture rows are removed first, and a failure there is only logged so the
     * rest of the deletion still runs. Documents are removed before the crm row, then event 17 is
     * posted. The method always returns true.
     */
    public boolean kustutaCrm(long crmID) {
        try {
            kustutaCrmPildiFailid(crmID);
            kustutaCrmPildid(crmID);

        } catch (Exception e) {
            Util.log(e.getMessage());
        }

        ArrayList<Dokument> dokumentid = getDokumendid(crmID);
        for (Dokument dok : dokumentid) {
            kustutaDokument(dok.ID);
        }

        SQLiteDatabase db = this.getReadableDatabase();
        db.delete("crm", "rowid=?", new String[]{Long.toString(crmID)});
        EventBus.getDefault().post(new MessageEvent(17));
        return true;
    }

    private void kustutaCrmPildiFailid(long crmID) {
        // The crm row must still exist here, so this has to run before the row is deleted.
        Crm crm = getCrm(crmID);
        if (crm != null) {
            String crmPildikataloog = crm.getCrmPildikataloog();
            if (crmPildikataloog != null) {
                File crmKat = new File(crmPildikataloog);
                File[] failid = crmKat.listFiles();
                if (failid != null) {
                    for (File f : failid) {
                        f.delete();
                    }
                }
                // File.delete fails on a non-empty directory, which is why the files inside are
                // deleted first.
                crmKat.delete();
            }
            if (Seaded.kasTelema) {
                // Telemas on pildid galerii fotokataloogis
                ArrayList<Pilt> pildid = getPildid(crmID);
                for (Pilt pilt : pildid) {
                    File f = new File(Seaded.getGaleriiFotoKataloog(), pilt.failinimi);
                    if (f.exists()) f.delete();
                }
            }
        }
    }

    private void kustutaCrmPildid(long crmID) {
        SQLiteDatabase db = this.getReadableDatabase();
        db.delete("pildid", "crmid=?", new String[]{Long.toString(crmID)});
    }

    public void kustutaPilt(String failinimi) {
        SQLiteDatabase db = this.getReadableDatabase();
        db.delete("pildid", "failinimi=?", new String[]{failinimi});
    }

    /**
     * A favourite group gets a row inserted, and any other group has its row deleted. Inserting
     * the same group twice can add a duplicate unless the schema prevents it. Errors are ignored.
     */
    public void salvestaLemmikGrupp(Kaubagrupp grupp) {
        if (grupp == null) return;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            if (grupp.kasLemmik) {
                ContentValues values = new ContentValues();
                values.put("grupikood", grupp.kood);
                db.insert("lemmikgrupid", null, values);
            } else {
                db.delete("lemmikgrupid", "grupikood=?", new String[]{grupp.kood});
            }
        } catch (Exception ex) {
        }
    }

    // ----------------------------
    // Planeeritud Crmi
    // ----------------------------

    // juba sisestatud (importimata) ridade järjekord (jrk) jääb imporditud ridadele alles
    public void importKmaPlaneeritudCrm(ArrayList<PlaneeritudCrm> crmid) {
        if (crmid != null) {
            for (PlaneeritudCrm pc : crmid) {
                PlaneeritudCrm sisestatudCrm = getSisestatudPlaneeritudCrm(pc.kliendikood, pc.järgmine);
                if (sisestatudCrm != null && sisestatudCrm.jrk != null)
                    pc.jrk = sisestatudCrm.jrk;

            }
        }

        // A driver gets the whole table replaced. Other users keep their own rows and only lose
        // rows that match an incoming client and time.
        if (Seaded.kasutaja.autojuht)
            tühjendaTabel("planeeritudcrm");

        // A null list still clears the table for a driver, and only after that does it return.
        if (crmid == null) return;
        double progress = 0;
        for (PlaneeritudCrm crm : crmid) {
            // Errors from the delete are ignored, and the row is saved anyway, which can leave a
            // duplicate row.
            if (!Seaded.kasutaja.autojuht) {
                try {
                    SQLiteDatabase db = this.getReadableDatabase();
                    db.delete("planeeritudcrm", "kliendikood=? and järgmine=?", new String[]{crm.kliendikood, Long.toString(crm.järgmine)});
                } catch (Exception e) {
                }
            }
            salvestaPlaneeritudCrm(crm);
            progress++;
            setProgress(progress / crmid.size());
        }
    }

    public PlaneeritudCrm getSisestatudPlaneeritudCrm(String kliendikood, long aeg) {
        SQLiteDatabase db = this.getReadableDatabase();
        PlaneeritudCrm crm = null;
        try (Cursor c = db.query("planeeritudcrm", new String[]{"rowid", "kliendikood", "liik", "olek", "järgmine", "jrk", "lisainfo"},
                "kliendikood=? and järgmine=? and imporditud=0",
                new String[]{kliendikood, aeg + ""}, null, null, null)) {
            if (c.moveToFirst()) {
                crm = readPlaneeritudCrm(c);
            }
        }
        return crm;
    }

    private PlaneeritudCrm readPlaneeritudCrm(Cursor c) {
        PlaneeritudCrm crm = new PlaneeritudCrm();
        crm.ID = getLong(c, "rowid");
        crm.kliendikood = getString(c, "kliendikood");
        crm.liik = getInt(c, "liik");
        crm.olek = getInt(c, "olek");
        crm.järgmine = getLong(c, "järgmine");
        crm.jrk = getIntNull(c, "jrk");
        crm.lisainfo = getString(c, "lisainfo");
        return crm;
    }

    public ArrayList<String> getViimaseViieTellimuseKaubakoodid(String kliendikood) {
        ArrayList<String> kaubakoodid = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        long alates = 0;
        // leian 5. dokumendi ja selle rowid
        try (Cursor c = db.rawQuery("select rowid from tellimused where kliendikood=? and olek=? and liik=? order by rowid desc limit 5",
                new String[]{kliendikood, Long.toString(2L), Long.toString(1L)})) {
            if (c.moveToPosition(4)) {
                alates = getLong(c, "rowid");
            }
        }
        // kaubakoodid alates sellest dokumendist, nullkogustega ridu välja ei tooda
        try (Cursor c = db.query("tellimuseread r, tellimused t", new String[]{"kaubakood"},
                "t.rowid=r.tellimus and kliendikood=? and t.olek=? and t.liik=? and t.rowid>=? and r.kogus <> 0",
                new String[]{kliendikood, Long.toString(2L), Long.toString(1L), Long.toString(alates)},
                "kaubakood", null, null)) {
            if (c.moveToFirst()) {
                do {
                    kaubakoodid.add(getString(c, "kaubakood"));
                } while (c.moveToNext());
            }
        }
        return kaubakoodid;
    }

    /**
     * Returns at most five rows, one per recent confirmed document (olek 2), newest rowid first.
     * Outside Telema only liik 1 counts, and documents without the item are skipped. In Telema an
     * empty row holding just the document is still added, so the list stays aligned with the last
     * five documents.
     */
    public ArrayList<DokumendiRida> getKaubaViimased5(String kliendikood, String kaubakood) {
        ArrayList<DokumendiRida> read = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<Dokument> dokumendid = new ArrayList<>();

        String query;
        String[] args;
        if (Seaded.kasTelema) {
            query = "select rowid from tellimused where kliendikood=? and olek=? order by rowid desc limit 5";
            args = new String[]{kliendikood, Long.toString(2L)};
        } else {
            query = "select rowid from tellimused where kliendikood=? and olek=? and liik=? order by rowid desc limit 5";
            args = new String[]{kliendikood, Long.toString(2L), Long.toString(1L)};
        }

        try (Cursor c = db.rawQuery(query, args)) {
            if (c.moveToFirst()) {
                do {
                    Dokument dok = getDokument(getLong(c, "rowid"));
                    dokumendid.add(dok);
                } while (c.moveToNext());
            }
        }
        db = this.getReadableDatabase();
        for (Dokument dok : dokumendid) {
            DokumendiRida rida = new DokumendiRida();
            rida.dokument = dok;
            try (Cursor c = db.query("tellimuseread r, tellimused t",
                    new String[]{"kaubakood", "sum(kogus) as kogus", "hind", "baashind", "allahindlus", "tellimuseaeg", "tarneaeg"},
                    "t.rowid=r.tellimus and t.rowid=? and r.kaubakood=?", new String[]{Long.toString(dok.ID), kaubakood}, "t.rowid", null, "t.tellimuseaeg desc")) {
                if (c.moveToFirst()) {
                    rida.kaubakood = getString(c, "kaubakood");
                    rida.kogus = getDouble(c, "kogus");
                    rida.baasHind = getDouble(c, "baashind");
                    rida.hind = getDoubleNull(c, "hind");
                    rida.allahindlus = getDoubleNull(c, "allahindlus");
                    read.add(rida);
                } else if (Seaded.kasTelema) {
                    read.add(rida);
                }
            }
        }
        return read;
    }

    public ArrayList<DokumendiRida> getKaubaViimasedMüügiedendused(String kliendikood, String kaubakood, int kepInfo) {
        ArrayList<DokumendiRida> read = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<Dokument> dokumendid = new ArrayList<>();
        try (Cursor c = db.rawQuery("select rowid from tellimused where kliendikood=? and olek=? and liik=? order by rowid desc limit 5",
                new String[]{kliendikood, Long.toString(2L), Long.toString(kepInfo)})) {
            if (c.moveToFirst()) {
                do {
                    Dokument dok = getDokument(getLong(c, "rowid"));
                    dokumendid.add(dok);
                } while (c.moveToNext());
            }
        }

        db = this.getReadableDatabase();

        for (Dokument dok : dokumendid) {
            DokumendiRida rida = new DokumendiRida();
            rida.dokument = dok;
            try (Cursor c = db.query("tellimuseread r, tellimused t",
                    new String[]{"kogusriiulil", "puudubmüügilt", "oosreason", "väljapandudhind", "kampaaniahind", "hind"},
                    "t.rowid=r.tellimus and t.rowid=? and r.kaubakood=?", new String[]{Long.toString(dok.ID), kaubakood},
                    "t.rowid", null, "t.tellimuseaeg desc")) {
                if (c.moveToFirst()) {
                    rida.kogusRiiulil = getDouble(c, "kogusriiulil");
                    rida.puudubMüügilt = getInt(c, "puudubmüügilt") > 0;
                    rida.OOSReason = getString(c, "oosreason");
                    rida.väljapandudHind = getDouble(c, "väljapandudhind");
                    rida.kampaaniahind = getDouble(c, "kampaaniahind");
                    rida.hind = getDouble(c, "hind");
                    read.add(rida);
                }
            }
        }
        return read;
    }

    public void importGallupid(ArrayList<Gallup> gallupid) {
        // Both tables are cleared even when the list is null, so a null import removes all
        // surveys.
        tühjendaTabel("gallupid");
        tühjendaTabel("gallupiküsimused");

        if (gallupid == null) return;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Gallup gallup : gallupid) {
                ContentValues galluplist = new ContentValues();
                galluplist.put("gallupid", gallup.gallupID);
                galluplist.put("nimetus", gallup.nimetus);
                galluplist.put("kliendikood", gallup.kliendikood);
                galluplist.put("eeltäidetud", gallup.eeltäidetud);
                db.insert("gallupid", null, galluplist);

                // gallup.küsimused must not be null, or the loop throws and the transaction is
                // rolled back. The cleared tables stay empty.
                for (GallupiKufcsimus kysimus : gallup.küsimused) {
                    ContentValues kylist = new ContentValues();
                    kylist.put("küsimuseid", kysimus.küsimuseID);
                    kylist.put("gallupid", gallup.gallupID);
                    kylist.put("tekst", kysimus.tekst);
                    kylist.put("vastuseliik", kysimus.vastuseLiik);
                    kylist.put("vastused", kysimus.vastusedToString());
                    kylist.put("min", kysimus.min);
                    kylist.put("max", kysimus.max);
                    kylist.put("kategooria1", kysimus.kategooria1);
                    kylist.put("kategooria2", kysimus.kategooria2);
                    kylist.put("kaal", kysimus.kaal);
                    kylist.put("valikuline", kysimus.valikuline);
                    db.insert("gallupiküsimused", null, kylist);
                }
            }
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }

    public ArrayList<Gallup> getGallupid(String kliendikood) {
        ArrayList<Gallup> gallupid = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        String query;
        String[] args;
        // Outside Telema and with no tasks, surveys for this client and surveys with an empty
        // client code are both shown. In the other cases the client comes from the task joined to
        // the survey.
        if (!Seaded.kasTelema && Olekud.taskideArv <= 0) {
            args = new String[]{kliendikood};
            query = "SELECT * from gallupid where kliendikood = ? or kliendikood = '' order by rowid desc";
        } else {
            // kui visiit pole kohustuslik, tulevad ka gallupid, millel pole klienti määratud
            if (Seaded.kasTelema && !Seaded.kasutaja.visiitKohustuslik) {
                args = new String[]{kliendikood};
                query = "SELECT g.gallupid, g.nimetus, t.kliendikood, g.eeltäidetud " +
                        "from gallupid g " +
                        "left join taskid t on (g.gallupid=t.id and t.liik='gallup') " +
                        "where t.kliendikood = ? or t.kliendikood is null";
            } else {
                args = new String[]{kliendikood};
                query = "SELECT g.gallupid, g.nimetus, t.kliendikood, g.eeltäidetud " +
                        "from gallupid g " +
                        "left join taskid t on (g.gallupid=t.id and t.liik='gallup') " +
                        "where t.kliendikood = ?";
            }
            query += " order by g.rowid desc";
        }
        try (Cursor c = db.rawQuery(query, args)) {
            if (c.moveToFirst()) {
                do {
                    Gallup gallup = new Gallup();
                    gallup.gallupID = getLong(c, "gallupid");
                    gallup.kliendikood = getString(c, "kliendikood");
                    gallup.nimetus = getString(c, "nimetus");
                    gallup.eeltäidetud = getInt(c, "eeltäidetud") == 1;

                    gallupid.add(gallup);
                } while (c.moveToNext());
            }
        }
        return gallupid;
    }

    public Gallup getKüsitlus(long gallupID, boolean kategooriadeKaupa) {
        Gallup küsitlus = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT * from gallupid where gallupid = ?", new String[]{gallupID + ""})) {
            if (c.moveToFirst()) {
                küsitlus = new Gallup();
                küsitlus.gallupID = getLong(c, "gallupid");
                küsitlus.kliendikood = getString(c, "kliendikood");
                küsitlus.nimetus = getString(c, "nimetus");
                küsitlus.eeltäidetud = getInt(c, "eeltäidetud") == 1;
            }
        }

        if (küsitlus != null) {
            küsitlus.küsimused = getKüsitluseKüsimused(küsitlus.gallupID, kategooriadeKaupa);
        }
        return küsitlus;
    }

    private ArrayList<GallupiKufcsimus> getKüsitluseKüsimused(long gallupID, boolean kategooriadeKaupa) {
        ArrayList<GallupiKufcsimus> küsimused = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String query;
        // Grouping by category sorts by kategooria1 and then kategooria2, with rowid keeping the
        // import order inside a category.
        if (kategooriadeKaupa)
            query = "SELECT * from gallupiküsimused where gallupid = ? order by kategooria1, kategooria2, rowid";
        else
            query = "SELECT * from gallupiküsimused where gallupid = ? order by rowid";
        try (Cursor c = db.rawQuery(query, new String[]{gallupID + ""})) {
            if (c.moveToFirst()) {
                do {
                    GallupiKufcsimus kysimus = new GallupiKufcsimus();
                    kysimus.küsimuseID = getLong(c, "küsimuseid");
                    kysimus.gallupID = getLong(c, "gallupid");
                    kysimus.tekst = getString(c, "tekst");
                    kysimus.vastuseLiik = getString(c, "vastuseliik");
                    kysimus.min = getDoubleNull(c, "min");
                    kysimus.max = getDoubleNull(c, "max");
                    kysimus.kategooria1 = getString(c, "kategooria1");
                    kysimus.kategooria2 = getString(c, "kategooria2");
                    kysimus.kaal = getDoubleNull(c, "kaal");
                    kysimus.valikuline = getInt(c, "valikuline") == 1;
                    kysimus.vastusedFromString(getString(c, "vastused"));
                    küsimused.add(kysimus);
                } while (c.moveToNext());
            }
        }
        return küsimused;
    }

    public Dokument getGallupiDokument(long crmID, String kliendikood, long gallupID) {
        Dokument dok = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String query;
        String[] args;
        // A null kliendikood leaves out the client filter. Only the first matching document is
        // returned, or null if there is none.
        if (kliendikood!=null) {
            query="SELECT rowid, * from tellimused where crm = ? and kliendikood=? and gallupid = ?";
            args=new String[]{crmID + "",kliendikood, gallupID + ""};
        } else {
            query = "SELECT rowid, * from tellimused where crm = ? and gallupid = ?";
            args=new String[]{crmID + "", gallupID + ""};
        }
        try (Cursor c = db.rawQuery(query, args)) {
            if (c.moveToFirst()) {
                dok = new Dokument();
                dok.ID = getInt(c, "rowid");
                dok.gallupID = getInt(c, "gallupid");
                dok.kliendikood = getString(c, "kliendikood");
                dok.kliendinimi = getString(c, "kliendinimi");
                dok.kliendigln = getString(c, "kliendigln");
                dok.aeg = getLong(c, "tellimuseaeg");
                dok.liik = getInt(c, "liik");
                dok.olek = getInt(c, "olek");
                dok.crm = getLong(c, "crm");
                dok.kasutaja = getString(c, "kasutaja");
            }
        }
        return dok;
    }


    /**
     * Rows are grouped per question and max(rowid) picks the newest answer for each. SQLite fills
     * the bare columns from the row that holds that maximum.
     */
    public ArrayList<GallupiVastus> getGallupiVastused(long dokID) {
        ArrayList<GallupiVastus> vastused = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT max(rowid) as rowid, * from gallupivastused where dokid = ? group by küsimuseid";
        try (Cursor c = db.rawQuery(query, new String[]{dokID + ""})) {
            if (c.moveToFirst()) {
                do {
                    GallupiVastus vastus = new GallupiVastus();
                    vastus.ID = getInt(c, "rowid");
                    vastus.küsimuseID = getInt(c, "küsimuseid");
                    vastus.gallupID = getInt(c, "gallupid");
                    vastus.dokID = getInt(c, "dokid");
                    vastus.kommentaar = getString(c, "kommentaar");
                    vastus.vastusedFromString(getString(c, "vastused"));
                    vastused.add(vastus);
                } while (c.moveToNext());
            }
        }
        return vastused;
    }

    public GallupiVastus getKüsimuseVastus(long dokID, long küsimuseID) {
        GallupiVastus vastus = null;

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT rowid, * from gallupivastused where dokid = ? and küsimuseid = ?";
        try (Cursor c = db.rawQuery(query, new String[]{dokID + "", küsimuseID + ""})) {
            if (c.moveToFirst()) {
                vastus = new GallupiVastus();
                vastus.ID = getInt(c, "rowid");
                vastus.küsimuseID = getInt(c, "küsimuseid");
                vastus.gallupID = getInt(c, "gallupid");
                vastus.dokID = getInt(c, "dokid");
                vastus.kommentaar = getString(c, "kommentaar");
                vastus.vastusedFromString(getString(c, "vastused"));
            }
        }
        return vastus;
    }

    public void salvestaKüsimuseVastus(GallupiVastus vastus) {
        if (vastus == null) return;
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("küsimuseid", vastus.küsimuseID);
        values.put("gallupid", vastus.gallupID);
        values.put("dokid", vastus.dokID);
        values.put("kommentaar", vastus.kommentaar);
        values.put("vastused", vastus.vastusedToString());

        // An ID of zero or less means the answer is not stored yet. The generated rowid is kept
        // only when the insert returns a positive value, because insert returns -1 on failure.
        if (vastus.ID <= 0) { // Uus
            long id = db.insert("gallupivastused", null, values);
            if (id > 0) vastus.ID = id;
            values.clear();
        } else{
            // The ID is a long taken from the database, so putting it straight into the where
            // clause only ever puts a number there.
            db.update("gallupivastused",values,"rowid="+vastus.ID,null);
        }

    }
}
