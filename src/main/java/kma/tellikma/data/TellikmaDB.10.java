package kma.tellikma.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;
import java.util.ArrayList;

import kma.tellikma.Olekud;
import kma.tellikma.Seaded;

public class TellikmaDB extends BaseDB {

    public double getDokumentideSummaAlates(long date) {
        SQLiteDatabase db = this.getReadableDatabase();
        double summa = 0;
        // Each row adds kogus × price × (100 − allahindlus) / 100. The price falls back to
        // baashind when hind is NULL, and a NULL discount counts as 0. For example, kogus 2, hind
        // NULL, baashind 10 and allahindlus 15 give 2 × 10 × 85 / 100 = 17.
        try (Cursor c = db.rawQuery("SELECT sum(kogus*(ifnull(hind, baashind)*(100-ifnull(allahindlus, 0))/100)) from tellimuseread r, tellimused t where r.tellimus=t.rowid and t.tellimuseaeg>=?", new String[]{Long.toString(date)})) {
            if (c.moveToFirst()) {
                summa = c.getDouble(0);
            }
        }
        return summa;
    }

    public void importKaubainfo(ArrayList<Kaup> kaubad) {
        if (kaubad == null) return;
        // The import fully replaces the table: every existing row is removed first, outside the
        // insert transaction. A null list leaves the table as it is.
        tühjendaTabel("kaubainfo");
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Kaup kaup : kaubad) {
                for (Kaubainfo info : kaup.kaubaInfo) {
                    ContentValues values = new ContentValues();
                    values.put("kaubakood", info.kaubakood);
                    values.put("infonimi", info.infoNimi);
                    values.put("infosisu", info.infoSisu);
                    db.insert("kaubainfo", null, values);
                }
            }
            // Without this call, endTransaction rolls back every insert in the loop.
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    public ArrayList<Kaubainfo> getKaubainfo(String kood) {
        ArrayList<Kaubainfo> kaubainfo = new ArrayList<>();
        // An empty or null code returns an empty list without querying the database.
        if (kood == null || kood.length() == 0) {
            return kaubainfo;
        }
        SQLiteDatabase db = this.getReadableDatabase();
        try (Cursor c = db.query("kaubainfo", new String[] {"infonimi", "infosisu"}, "kaubakood=?", new String[] { kood }, null, null, null)) {
            if (c.moveToFirst()) {
                do {
                    Kaubainfo info = new Kaubainfo();
                    info.kaubakood = kood;
                    info.infoNimi = getString(c, "infonimi");
                    info.infoSisu = getString(c, "infosisu");
                    kaubainfo.add(info);
                } while (c.moveToNext());
            }
        }
        return kaubainfo;
    }

    public int getKaupadeArv(boolean uudistooted) {
        int cnt = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        // "1=1" lets the optional condition be appended with " and" whether or not it is present.
        String query = "select count(*) as arv from kaubad where 1=1";
        if (uudistooted) {
            query += " and uudistoode > 0";
        }
        try (Cursor c = db.rawQuery(query, null)) {
            if (c.moveToFirst()) cnt = getInt(c, "arv");
        }
        return cnt;
    }

    public boolean uuendaTellimuseHinnad(Dokument tellimus) {
        // Vaatame kõiki tellimuseridu
        // - võrdleme, kas hind on muutunud
        boolean kasEdastada = false;
        ArrayList<DokumendiRida> read = getDokumendiRead(tellimus.ID);
        Klient klient = getKlient(tellimus.kliendikood);
        if (klient == null) return false;
        for (DokumendiRida rida : read) {
            // The base price comes from the base client's price list. The client price (with the
            // line's campaign) is looked up for the same price date.
            HinnakirjaKaup hind = getKliendiHinnakirjaKaup(Klient.baasKliendikood, rida.kaubakood, Seaded.kasutaja.getHinnaKpv(tellimus));
            HinnakirjaKaup uusHind = getKliendiHinnakirjaKaup(tellimus.kliendikood, rida.kaubakood, Seaded.kasutaja.getHinnaKpv(tellimus), rida.kampaania);
            // Lines with no base price are left untouched and are not saved.
            if (hind == null) continue;
            Double allahindlus = uusHind != null ? uusHind.hind : null;
            // Any difference on any line makes the method return true, even though every line with
            // a base price is saved regardless.
            if (allahindlus != rida.hind || rida.baasHind != hind.hind) {
                kasEdastada = true;
            }
            // Only lines that already carry a client price get it replaced. A NULL hind stays
            // NULL, so the line keeps using baashind.
            if (rida.hind != null) {
            	rida.hind = allahindlus;
            }
            rida.baasHind = hind.hind;
            salvestaDokumendiRida(rida);
        }
        return kasEdastada;
    }

    public ArrayList<String> getKliendiSortimendiGrupid(Klient klient, int sortiment) {
        ArrayList<String> grupid = new ArrayList<>();
        SQLiteDatabase db;
        db = getReadableDatabase();

        String query;
        String[] params;
        // When the client has a price category, price lists under both the client code and the
        // category code count. sortiment 1 or 2 filters the lists; any other value applies no
        // filter.
        if (klient.hinnaKatKood.length() > 0) {
            query = "select distinct k.grupp, g.ülemgrupp from hinnakirjad h inner join kaubad k on k.kood=h.kaubakood inner join kaubagrupid g on g.kood=k.grupp where (h.kliendikood=? or h.kliendikood=?)";
            if (sortiment == 1) {
                query += " and h.sortiment=1";
            }
            else if (sortiment == 2) {
                query +=" and h.sortiment=2";
            }
            params = new String[] {klient.kood, klient.hinnaKatKood};
        }
        else {
            query = "select distinct k.grupp, g.ülemgrupp from hinnakirjad h inner join kaubad k on k.kood=h.kaubakood inner join kaubagrupid g on g.kood=k.grupp where h.kliendikood=?";
            if (sortiment == 1) {
                query += " and h.sortiment=1";
            }
            else if (sortiment == 2) {
                query +=" and h.sortiment=2";
            }
            params = new String[] {klient.kood};
        }

        try (Cursor c = db.rawQuery(query, params)) {
            if (c.moveToFirst()) {
                do {
                    // Grupeering
                    {
                        String grupp = getString(c, "grupp");
                        boolean lisa = true;

                        // The group and its parent group go into the same flat list, and a name
                        // already in the list is not added again.
                        for (String sGrupp : grupid) {
                            if (grupp.length() == 0 || grupp.compareTo(sGrupp) == 0) {
                                lisa = false;
                                break;
                            }
                        }
                        if (lisa) grupid.add(grupp);
                    }

                    // Ülemgrupeering
                    {
                        String grupp = getString(c, "ülemgrupp");
                        boolean lisa = true;

                        for (String sGrupp : grupid) {
                            if (grupp.length() == 0 || grupp.compareTo(sGrupp) == 0) {
                                lisa = false;
                                break;
                            }
                        }
                        if (lisa) grupid.add(grupp);
                    }

                } while (c.moveToNext());
            }
        }
        return grupid;
    }

    public boolean kasArveUnikaalne(Dokument lausArve, String arve) {
        // An invoice number counts as taken only for a document of the same year and the same
        // liik. Numbers may repeat across years or kinds.
        String lAasta = DateFormat.format("yyyy", lausArve.aeg).toString();
        for (Dokument arv : getDokumendid()) {
            String aasta = DateFormat.format("yyyy", arv.aeg).toString();
            if (lAasta.compareTo(aasta) == 0 && arve.compareTo(arv.dokNr) == 0) {
                if (lausArve.liik == arv.liik) {
                    return false;
                }
            }
        }
        return true;
    }

    public int getSündmusteArvAlates(long date) {
        int nr = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT count(*) from crm where algus>=?", new String[]{Long.toString(date)})) {
            if (c.moveToFirst()) {
                nr = c.getInt(0);
            }
        }
        return nr;
    }

    public int getDokumentideArvAlates(long date) {
        int nr = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT count(*) from tellimused where tellimuseaeg>=?", new String[]{Long.toString(date)})) {
            if (c.moveToFirst()) {
                nr = c.getInt(0);
            }
        }
        return nr;
    }

    public Task getTask(String kliendikood, long tähtaeg, String liik) {
        ArrayList<Task> tasks = getTaskid(kliendikood);
        for (Task task : tasks) {
            if (task.liik.compareTo(liik) == 0 && task.tähtaeg == tähtaeg) {
                return task;
            }
        }
        return null;
    }

    public void salvestaTask(Task task) {
        if (task == null) return;
        // A new Note that has no server id gets the current time in seconds as its id, so it can
        // be stored before any server assigns one.
        if (task.ID <= 0 && task.taskID <= 0 && task.liik.compareToIgnoreCase("Note") == 0) {
            task.taskID = System.currentTimeMillis() / 1000;
        }
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("id", task.taskID);
        cv.put("kliendikood", task.kliendikood);
        cv.put("liik", task.liik);
        cv.put("nimetus", task.nimetus);
        cv.put("kohustuslik", task.kohustuslik);
        cv.put("tähtaeg", task.tähtaeg);
        cv.put("muudetud", task.muudetud);
        cv.put("olek", task.olek);
        cv.put("koostaja", task.koostaja);
        // ID <= 0 means the task is not stored yet. The ID is set only when insert returns a
        // positive rowid; on failure it stays unchanged.
        if (task.ID <= 0) {
            long id = db.insert("taskid", null, cv);
            if (id>0) {
                task.ID = id;
            }
            cv.clear();
        } else {
            db.update("taskid", cv, "rowid="+task.ID, null);
        }
    }

    public void kustutaTask(long ID) {
        SQLiteDatabase db = this.getReadableDatabase();
        db.delete("taskid", "rowid=?", new String[] {
                Long.toString(ID)
        });
    }

    public int getSaatmataSündmusteArv() {
        // Counts events in olek 0 and olek 3 together.
        return getEvents(0).size() + getEvents(3).size();
    }

    public ArrayList<String> getKampaaniateFiltreeringud(String kliendikood, int veerg) {
        // Leiame kõik kampaaniate nimetused, mis on seotud selle kliendikoodiga
        // - kordusi ei lisata
        ArrayList<String> filtreid = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        String query;
        if (veerg > 0) {
            // veerg is a 1-based position in k.dokliigid. An item passes if the character at that
            // position is '1', or if dokliigid is too short to have that position. For example,
            // veerg 3 with dokliigid "10" (length 2) is included.
            query = "SELECT distinct kampaaniakood, algusaeg from hinnakirjad h, kaubad k where h.kaubakood = k.kood and kliendikood=? and (substr(k.dokliigid, "+veerg+", 1) = '1' or length(k.dokliigid) < "+veerg+")";
        }
        else {
            query = "SELECT distinct kampaaniakood, algusaeg from hinnakirjad h, kaubad k where h.kaubakood = k.kood and kliendikood=?";
        }
        // Ordering by start time means the first occurrence of each code is the one kept in the
        // list.
        query += " order by algusaeg asc";

        try (Cursor c = db.rawQuery(query, new String[] {kliendikood})) {
            if (c.moveToFirst()) {
                do {
                    String tekst = getString(c, "kampaaniakood");
                    // Inside do-while, continue jumps to the moveToNext() condition, so empty
                    // campaign codes are skipped without ending the loop.
                    if (tekst.length() == 0) continue;
                    if (Seaded.kasEstover()) {
                        try {
                            // Campaigns that start in the future get a "#" prefix. A code that has
                            // both a past and a future start time can therefore appear twice, once
                            // plain and once prefixed.
                            if (getLong(c, "algusaeg") > System.currentTimeMillis()) {
                                tekst = "#" + tekst;
                            }
                        }
                        catch (Exception ignored) {}
                    }

                    // Kontrollime, kas seda varem pole
                    boolean leidub = false;
                    for (String filter : filtreid) {
                        if (tekst.equals(filter)) {
                            leidub = true;
                            break;
                        }
                    }
                    if (!leidub) {
                        filtreid.add(tekst);
                    }
                } while (c.moveToNext());
            }
        }
        return filtreid;
    }

    public void uuendaKoordinaadid() {
        ArrayList<Crm> sündmused = getEvents(0);
        for (Crm sündmus : sündmused) {
            long praegu = System.currentTimeMillis();
            // A start or end time within the last two minutes (120000 ms) gets the current GPS
            // position, but only if no coordinates are stored yet. One event may be saved twice in
            // a single pass.
            if (praegu - sündmus.algus < 2*60*1000 && sündmus.algusLaiuskraad == null) {
                sündmus.algusLaiuskraad = Olekud.gpsAsukoht.getLatitude();
                sündmus.algusPikkuskraad = Olekud.gpsAsukoht.getLongitude();
                salvestaCrm(sündmus);
            }
            if (praegu - sündmus.lõpp < 2*60*1000 && sündmus.lõppLaiuskraad == null) {
                sündmus.lõppLaiuskraad = Olekud.gpsAsukoht.getLatitude();
                sündmus.lõppPikkuskraad = Olekud.gpsAsukoht.getLongitude();
                salvestaCrm(sündmus);
            }
        }
    }

    public Pilt getPilt(String failinimi) {
        SQLiteDatabase db = this.getReadableDatabase();
        Pilt pilt = null;
        // rowid is selected explicitly because "*" does not include it, and readPilt reads the ID
        // from it.
        try (Cursor c = db.rawQuery("SELECT rowid, * from pildid where failinimi = ?", new String[]{failinimi})) {
            if (c.moveToFirst()) {
                pilt = readPilt(c);
            }
        }
        return pilt;
    }

    public Pilt getPilt(long id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Pilt pilt = null;
        try (Cursor c = db.rawQuery("SELECT rowid, * from pildid where rowid = ?", new String[]{Long.toString(id)})) {
            if (c.moveToFirst()) {
                pilt = readPilt(c);
            }
        }
        return pilt;
    }

    private Pilt readPilt(Cursor c) {
        Pilt pilt = new Pilt();
        pilt.ID = getLong(c, "rowid");
        pilt.kaubakood = getString(c, "kaubakood");
        pilt.kliendikood = getString(c, "kliendikood");
        pilt.crmID = getLong(c, "crmid");
        pilt.failinimi = getString(c, "failinimi");
        pilt.kommentaar = getString(c, "kommentaar");
        pilt.kampaania = getString(c, "kampaania");
        pilt.aeg = getLong(c, "aeg");
        // The flag is stored through a boolean put and read back as true only when the column
        // holds 1.
        pilt.avalik = getInt(c, "nähtav") == 1;
        pilt.brand = getString(c, "brand");
        pilt.tag = getString(c, "tag");
        pilt.dokNr = getString(c, "doknr");
        return pilt;
    }

    public void salvestaPilt(Pilt pilt) {
        if (pilt == null) return;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("kaubakood", pilt.kaubakood);
        cv.put("kliendikood", pilt.kliendikood);
        cv.put("crmid", pilt.crmID);
        cv.put("failinimi", pilt.failinimi);
        cv.put("aeg", pilt.aeg);
        cv.put("kommentaar", pilt.kommentaar);
        cv.put("kampaania", pilt.kampaania);
        cv.put("nähtav", pilt.avalik);
        cv.put("brand", pilt.brand);
        cv.put("tag", pilt.tag);
        cv.put("doknr", pilt.dokNr);
        // Same insert-or-update rule as tasks: ID <= 0 inserts, and the new rowid is kept only
        // when positive.
        if (pilt.ID <= 0) {
            long id = db.insert("pildid", null, cv);
            if (id>0) {
                pilt.ID = id;
            }
            cv.clear();
        } else {
            db.update("pildid", cv, "rowid="+pilt.ID, null);
        }
    }

    public ArrayList<Pilt> getPildid(long crmID) {
        return getPildid(crmID, null);
    }

    public ArrayList<Pilt> getPildid(long crmID, String kaubakood) {
        ArrayList<Pilt> pildid = new ArrayList<>();

        ArrayList<String> params = new ArrayList<>();
        params.add(Long.toString(crmID));
        String query = "SELECT rowid, * from pildid where crmid = ?";

        // A null kaubakood returns all pictures of the event, whatever the item.
        if (kaubakood != null) {
            query += " and kaubakood = ?";
            params.add(kaubakood);
        }

        SQLiteDatabase db = this.getReadableDatabase();
        try (Cursor c = db.rawQuery(query, params.toArray(new String[0]))) {
            if (c.moveToFirst()) {
                do {
                    Pilt pilt = readPilt(c);
                    pildid.add(pilt);
                } while (c.moveToNext());
            }
        }
        return pildid;
    }

    public ArrayList<HinnakirjaKaup> getKaubaHinnaAjalugu(String kaubakood, String kliendikood) {
        ArrayList<HinnakirjaKaup> hinnad = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        try (Cursor c = db.query("hinnakirjad",
                                                    new String[]{"kliendikood", "kaubakood", "hind", "algusaeg", "lõppaeg"},
                                                    "kliendikood=? and kaubakood=?",
                                                    new String[]{kliendikood, kaubakood},
                                                    null, null, "algusaeg desc")) {
            if (c.moveToFirst()) {
                do {
                    HinnakirjaKaup kaup = new HinnakirjaKaup();
                    kaup.kliendikood = getString(c, "kliendikood");
                    kaup.kaubakood = getString(c, "kaubakood");
                    kaup.hind = getDouble(c, "hind");
                    kaup.algusAeg = getLongNull(c, "algusaeg");
                    kaup.lõppAeg = getLongNull(c, "lõppaeg");
                    hinnad.add(kaup);
                } while (c.moveToNext());
            }
        }
        return hinnad;
    }

    public void kustutaKüsimuseVastus(long vastuseId) {
        getReadableDatabase().delete("gallupivastused", "rowid=?", new String[]{Long.toString(vastuseId)});
    }

    public ArrayList<Saateleht> getSaatelehed(String kliendikood) {
        // -1 means no filter on olek.
        return getSaatelehed(kliendikood, -1);
    }

    public ArrayList<Saateleht> getSaatelehed(String kliendikood, int olek) {
        ArrayList<Saateleht> dokumentid = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        String where = "";
        ArrayList<String> params = new ArrayList<>();
        if (kliendikood != null) {
            where = "kliendikood = ?";
            params.add(kliendikood);
        }
        if (olek != -1) {
            if (where.length() > 0) where += " and ";
            where += "olek=?";
            params.add(olek+"");
        }

        // Rows are ordered by dokid, so all lines of one document come one after another. The
        // grouping below depends on this order.
        try (Cursor c = db.query("saatelehed", null, where, params.toArray(new String[0]), null, null, "dokid, nimetus")) {
            if (c.moveToFirst()) {
                Saateleht dokument = null;
                do {
                    // Moodustame andmerea
                    String dokId = getString(c, "dokid");
                    // A new Saateleht header starts only when dokid differs from the previous row.
                    // Every row, the first included, is also added as a line of the current
                    // header.
                    if (dokument == null || !dokument.dokID.equals(dokId)) {
                        dokument = null;
                    }

                    if (dokument == null) {
                        dokument = new Saateleht();
                        dokument.read = new ArrayList<>();

                        dokument.dokID = dokId;
                        dokument.dokNr = getString(c, "doknr");
                        dokument.kliendikood = getString(c, "kliendikood");
                        dokument.dokLisainfo = getString(c, "doklisainfo");
                        dokument.olek = getInt(c, "olek");
                        dokument.liik = getInt(c, "liik");
                        dokument.andmed = getString(c, "andmed");

                        dokumentid.add(dokument);
                    }

                    Saateleht rida = new Saateleht();
                    dokument.dokNr = getString(c, "doknr");
                    rida.reaID = getInt(c, "reaid");
                    rida.dokID = getString(c, "dokid");
                    rida.kaubakood = getString(c, "kaubakood");
                    rida.nimetus = getString(c, "nimetus");
                    rida.kogus = getDouble(c, "kogus");
                    rida.probleemiValik = getInt(c, "probleemivalik") == 1;
                    rida.liik = getInt(c, "liik");
                    rida.joonkood = getString(c, "joonkood");
                    dokument.read.add(rida);

                } while (c.moveToNext());
            }
        }
        return dokumentid;
    }

	public void importSaatelehed(ArrayList<Saateleht> saatelehed, String kliendikood) {
        SQLiteDatabase db = getWritableDatabase();
        if (kliendikood != null) {
            // For a single client, only rows with reaid >= 0 are removed, so rows with a negative
            // reaid survive the import. With no client given, the whole table is cleared. The
            // delete runs before and outside the insert transaction.
            db.delete("saatelehed", "kliendikood=? and reaid>=0", new String[]{kliendikood});
        } else {
            db.delete("saatelehed", null, null);
        }

		db.beginTransaction();
		try {
			for (Saateleht dok : saatelehed) {
			    ContentValues dpv = new ContentValues();
                dpv.put("dokid", dok.dokID);
                dpv.put("doknr", dok.dokNr);
                dpv.put("kliendikood", dok.kliendikood);
                dpv.put("doklisainfo", dok.dokLisainfo);
                dpv.put("olek", dok.olek);
                dpv.put("reaid", dok.reaID);
                dpv.put("kaubakood", dok.kaubakood);
                dpv.put("nimetus", dok.nimetus);
                dpv.put("kogus", dok.kogus);
                dpv.put("probleemivalik", dok.probleemiValik);
                dpv.put("liik", dok.liik);
                dpv.put("joonkood", dok.joonkood);
                dpv.put("andmed", dok.andmed);
                db.insert("saatelehed", null, dpv);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
