package kma.tellikma.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import kma.tellikma.Olekud;
import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.common.MessageEvent;

import org.greenrobot.eventbus.EventBus;

public class TellikmaDB extends BaseDB {
  int eelmineProgress;

  // **********************************
  // parhis
  // **********************************

  /**
   * Tekitab tabeli
   *
   * @param db SQLite andmebaas
   */
  private void parhisTabel(SQLiteDatabase db) {
    db.execSQL("DROP TABLE IF EXISTS parhis");
    String sql = "CREATE TABLE parhis (";
    sql += "kliendikood TEXT NOT NULL DEFAULT ''";
    sql += ", dok TEXT NOT NULL DEFAULT ''";
    sql += ", algdok TEXT NOT NULL DEFAULT ''";
    sql += ", kpv TEXT NOT NULL DEFAULT ''";
    sql += ", liik TEXT NOT NULL DEFAULT ''";
    sql += ", kaubakood TEXT NOT NULL DEFAULT ''";
    sql += ", kogus REAL NOT NULL DEFAULT 0";
    sql += ");";
    db.execSQL(sql);
    db.execSQL("CREATE INDEX parhis_kliendikood_index ON parhis(kliendikood);");
    db.execSQL("CREATE INDEX parhis_kaubakood_index ON parhis(kaubakood);");
  }

  // **********************************
  // taskidTabel
  // **********************************

  /**
   * Tekitab tabeli
   *
   * @param db SQLite andmebaas
   */
  private void taskidTabel(SQLiteDatabase db) {
    db.execSQL("DROP TABLE IF EXISTS taskid");
    String sql = "CREATE TABLE taskid (";
    sql += "id INTEGER NOT NULL DEFAULT 0";
    sql += ", kliendikood TEXT NOT NULL DEFAULT ''";
    sql += ", liik TEXT NOT NULL DEFAULT ''";
    sql += ", nimetus TEXT NOT NULL DEFAULT ''";
    sql += ", kohustuslik INTEGER NOT NULL DEFAULT 0";
    sql += ", tähtaeg INTEGER NOT NULL DEFAULT 0";
    sql += ", muudetud INTEGER NOT NULL DEFAULT 0";
    sql += ", olek INTEGER NOT NULL DEFAULT 0";
    sql += ", koostaja TEXT NOT NULL DEFAULT ''";
    sql += ");";
    db.execSQL(sql);
    db.execSQL("CREATE INDEX taskid_id_index ON taskid(id);");
    db.execSQL("CREATE INDEX taskid_kliendikood_index ON taskid(kliendikood);");
  }

  // **********************************
  // kaubainfo
  // **********************************

  /**
   * Tekitab tabeli
   *
   * @param db SQLite andmebaas
   */
  private void kaubainfoTabel(SQLiteDatabase db) {
    db.execSQL("DROP TABLE IF EXISTS kaubainfo");
    String sql = "CREATE TABLE kaubainfo (";
    sql += "kaubakood TEXT NOT NULL DEFAULT ''";
    sql += ", infonimi TEXT NOT NULL DEFAULT ''";
    sql += ", infosisu TEXT NOT NULL DEFAULT ''";
    sql += ");";
    db.execSQL(sql);
    db.execSQL("CREATE INDEX kaubainfo_kaubakood_index ON kaubainfo(kaubakood);");
  }

  // **********************************
  // pildidTabel
  // **********************************

  /**
   * Tekitab tabeli
   *
   * @param db SQLite andmebaas
   */
  private void pildidTabel(SQLiteDatabase db) {
    db.execSQL("DROP TABLE IF EXISTS pildid");
    String sql = "CREATE TABLE pildid (";
    sql += "kaubakood TEXT NOT NULL DEFAULT ''";
    sql += ", kliendikood TEXT NOT NULL DEFAULT ''";
    sql += ", crmid INTEGER NOT NULL DEFAULT 0";
    sql += ", failinimi TEXT NOT NULL DEFAULT ''";
    sql += ", aeg INTEGER NOT NULL DEFAULT 0";
    sql += ", kommentaar TEXT NOT NULL DEFAULT ''";
    sql += ", kampaania TEXT NOT NULL DEFAULT ''";
    sql += ", nähtav INTEGER NOT NULL DEFAULT 0";
    sql += ", tarnija TEXT NOT NULL DEFAULT ''";
    sql += ", brand TEXT NOT NULL DEFAULT ''";
    sql += ", tag TEXT NOT NULL DEFAULT ''";
    sql += ", doknr TEXT NOT NULL DEFAULT ''";
    sql += ");";
    db.execSQL(sql);
    db.execSQL("CREATE INDEX pildid_failinimi_index ON pildid(failinimi);");
  }

  // **********************************
  // saatelehtedeTabel
  // **********************************

  /**
   * Tekitab tabeli
   *
   * @param db SQLite andmebaas
   */
  private void saatelehtedeTabel(SQLiteDatabase db) {
    db.execSQL("DROP TABLE IF EXISTS saatelehed");
    String sql = "CREATE TABLE saatelehed (";
    sql += "dokid TEXT NOT NULL DEFAULT ''";
    sql += ", doknr TEXT NOT NULL DEFAULT ''";
    sql += ", kliendikood TEXT NOT NULL DEFAULT ''";
    sql += ", doklisainfo TEXT NOT NULL DEFAULT ''";
    sql += ", olek INTEGER NOT NULL DEFAULT 0";
    sql += ", reaid INTEGER NOT NULL DEFAULT 0";
    sql += ", kaubakood TEXT NOT NULL DEFAULT ''";
    sql += ", nimetus TEXT NOT NULL DEFAULT ''";
    sql += ", kogus REAL";
    sql += ", probleemivalik INTEGER NOT NULL DEFAULT 0";
    sql += ", liik INTEGER NOT NULL DEFAULT 0";
    sql += ", joonkood TEXT NOT NULL DEFAULT ''";
    sql += ", andmed TEXT NOT NULL DEFAULT ''";
    sql += ");";
    db.execSQL(sql);
    db.execSQL("CREATE INDEX saatelehed_kliendikood_index ON saatelehed(kliendikood);");
  }

  // **********************************
  // saateleheProbleemideTabel
  // **********************************

  /**
   * Tekitab tabeli
   *
   * @param db SQLite andmebaas
   */
  private void saateleheProbleemideTabel(SQLiteDatabase db) {
    db.execSQL("DROP TABLE IF EXISTS saateleheprobleemid");
    String sql = "CREATE TABLE saateleheprobleemid (";
    sql += "reaid INTEGER NOT NULL DEFAULT 0";
    sql += ", dokid TEXT NOT NULL DEFAULT ''";
    sql += ", probleem INTEGER NOT NULL DEFAULT 0";
    sql += ", kogus REAL";
    sql += ", aeg INTEGER NOT NULL DEFAULT 0";
    sql += ", joonkood TEXT NOT NULL DEFAULT ''";
    sql += ");";
    db.execSQL(sql);
    db.execSQL("CREATE INDEX saateleheprobleemid_reaid_index ON saateleheprobleemid(reaid);");
  }

  // **********************************
  // planeeritudCrmTabel
  // **********************************

  /**
   * Luuakse planeeritudcrm tabel
   *
   * @param db SQLite andmebaas
   */
  private void planeeritudCrmTabel(SQLiteDatabase db) {
    db.execSQL("DROP TABLE IF EXISTS planeeritudcrm");
    String sql = "CREATE TABLE planeeritudcrm (";
    sql += "kliendikood TEXT NOT NULL DEFAULT ''";
    sql += ", järgmine INTEGER NOT NULL DEFAULT 0";
    sql += ", liik INTEGER NOT NULL DEFAULT 1";
    sql += ", olek INTEGER NOT NULL DEFAULT 0";
    sql += ", imporditud INTEGER NOT NULL DEFAULT 0";
    sql += ", jrk INTEGER";
    sql += ", filtreering TEXT NOT NULL DEFAULT ''";
    sql += ", lisainfo TEXT NOT NULL DEFAULT ''";
    sql += ");";
    db.execSQL(sql);
    db.execSQL("CREATE INDEX planeeritudcrm_kliendikood_index ON planeeritudcrm(kliendikood);");
    db.execSQL("CREATE INDEX planeeritudcrm_järgmine_index ON planeeritudcrm(järgmine);");
  }

  // **********************************
  // väärtusteTabel
  // **********************************

  /**
   * Tekitab tabeli
   *
   * @param db SQLite andmebaas
   */
  private void väärtusteTabel(SQLiteDatabase db) {
    db.execSQL("DROP TABLE IF EXISTS väärtused");
    String sql = "CREATE TABLE väärtused (";
    sql += "id INTEGER NOT NULL DEFAULT 0";
    sql += ", sisu TEXT NOT NULL DEFAULT ''";
    sql += ");";
    db.execSQL(sql);
    db.execSQL("CREATE INDEX väärtused_id_index ON väärtused(id);");
  }

  // **********************************
  // saatmataTabel
  // **********************************

  /**
   * Saatmata andmete tabel
   *
   * @param db SQLite andmebaas
   */
  private void saatmataTabel(SQLiteDatabase db) {
    db.execSQL("DROP TABLE IF EXISTS saatmata");
    String sql = "CREATE TABLE saatmata (";
    sql += "op INTEGER NOT NULL DEFAULT 0";
    sql += ", aeg INTEGER NOT NULL DEFAULT 0";
    sql += ", nimi TEXT NOT NULL DEFAULT ''";
    sql += ", sisu TEXT NOT NULL DEFAULT ''";
    sql += ");";
    db.execSQL(sql);
  }

  // **********************************
  // kaubaTunnusteTabel
  // **********************************

  /**
   * Tekitab tabeli
   *
   * @param db SQLite andmebaas
   */
  private void kaubaTunnusteTabel(SQLiteDatabase db) {
    db.execSQL("DROP TABLE IF EXISTS kaubatunnused");
    String sql = "CREATE TABLE kaubatunnused (";
    sql += "kliendikood TEXT NOT NULL DEFAULT ''";
    sql += ", kaubakood TEXT NOT NULL DEFAULT ''";
    sql += ", värv TEXT NOT NULL DEFAULT ''";
    sql += ", aeg INTEGER NOT NULL DEFAULT 0";
    sql += ");";
    db.execSQL(sql);
    db.execSQL("CREATE INDEX kaubatunnused_kaupklient_index ON kaubatunnused(kaubakood, kliendikood);");
    db.execSQL("CREATE INDEX kaubatunnused_aeg_index ON kaubatunnused(aeg);");
  }

  // **********************************
  // kliendiJuuresTabel
  // **********************************

  /**
   * Tekitab tabeli
   *
   * @param db SQLite andmebaas
   */
  private void kliendiJuuresTabel(SQLiteDatabase db) {
    db.execSQL("DROP TABLE IF EXISTS kliendijuures");
    String sql = "CREATE TABLE kliendijuures (";
    sql += "kliendikood TEXT NOT NULL DEFAULT ''";
    sql += ", kasutaja TEXT NOT NULL DEFAULT ''";
    sql += ", algus INTEGER NOT NULL DEFAULT 0";
    sql += ", lõpp INTEGER NOT NULL DEFAULT 0";
    sql += ");";
    db.execSQL(sql);
  }

  // **********************************
  // tühjendaTabel
  // **********************************

  /**
   * Tabeli tühjendamine
   *
   * @param tabel tühjendatava tabeli nimi
   */
  private void tühjendaTabel(String tabel) {
    SQLiteDatabase db = this.getWritableDatabase();
    db.delete(tabel, null, null);
  }

  /**
   * Progressi teavitamine EventBusi kaudu, ainult kui protsent muutus
   *
   * @param progress progress vahemikus 0 kuni 1
   */
  public void setProgress(double progress) {
    // Rounds to whole percent, so 0.004 and 0.006 give 0 and 1; posts happen only when this
    // integer changes, at most about 101 events per import instead of one per row.
    int i = (int) Math.round(progress * 100.0);
    // eelmineProgress starts at 0, so a first call that rounds to 0 posts nothing.
    if (i == eelmineProgress) return;
    eelmineProgress = i;
    EventBus.getDefault().post(new MessageEvent(28, i));
  }

  // **********************************
  // importKliendid
  // **********************************

  /**
   * Kliendide massimport kliendid tabelisse
   *
   * @param kliendid ArrayList kliendidest
   */
  public void importKliendid(ArrayList<Klient> kliendid) {
    // Null or empty input returns before the table is emptied, so an empty download never wipes
    // existing clients.
    if (kliendid == null || kliendid.isEmpty()) return;
    // The delete runs outside the transaction below, so if an insert then fails and the
    // transaction rolls back, the table stays empty rather than restored.
    tühjendaTabel("kliendid");
    double progress = 0;
    SQLiteDatabase db = this.getWritableDatabase();
    db.beginTransaction();
    try {
      for (Klient klient : kliendid) {
        ContentValues content = new ContentValues();
        content.put("kood", klient.kood);
        content.put("nimi", klient.nimi);
        content.put("gln", klient.gln);
        content.put("aadress", klient.aadress);
        content.put("aadress2", klient.aadress2);
        content.put("linn", klient.linn);
        content.put("post", klient.post);
        content.put("maakond", klient.maakond);
        content.put("riik", klient.riik);
        content.put("riigikood", klient.riigikood);
        content.put("jurnimi", klient.jurNimi);
        content.put("juraadress", klient.jurAadress);
        content.put("juraadress2", klient.jurAadress2);
        content.put("jurlinn", klient.jurLinn);
        content.put("jurpost", klient.jurPost);
        content.put("jurmaakond", klient.jurMaakond);
        content.put("jurriik", klient.jurRiik);
        content.put("jurriigikood", klient.jurRiigikood);
        content.put("regnr", klient.regNr);
        content.put("kmregnr", klient.kmRegNr);
        content.put("lisainfo", klient.lisainfo);
        content.put("lisainfo2", klient.lisainfo2);
        content.put("hinnakat", klient.hinnaKatKood);
        content.put("kontakteesnimi", klient.kontaktEesnimi);
        content.put("kontaktperekonnanimi", klient.kontaktPerekonnanimi);
        content.put("telefon", klient.telefon);
        content.put("fax", klient.fax);
        content.put("email", klient.email);
        content.put("krediidilimiit", klient.krediidilimiit);
        content.put("lepingulisainfo", klient.lepinguLisainfo);
        content.put("makstaolevsumma", klient.makstaolevSumma);
        content.put("võlgnevus", klient.võlgnevus);
        content.put("makseviis", klient.makseviis);
        content.put("maksetingimus", klient.maksetingimus);
        content.put("minsumma", klient.minSumma);
        content.put("kasutabsortimenti", klient.kasutabSortimenti);
        content.put("hinnadlukus", klient.hinnadLukus);
        content.put("dokliigid", klient.dokumendiLiigid);
        content.put("järgminetarnekpv", klient.järgmineTarneKpv);
        content.put("laiuskraad", klient.laiuskraad);
        content.put("pikkuskraad", klient.pikkuskraad);
        content.put("filtreering", klient.filtreering);
        db.insert("kliendid", null, content);
        progress++;
        // progress is a double so the division is not integer division; with 200 clients the 50th
        // row reports 0.25.
        setProgress(progress / kliendid.size());
      }
      db.setTransactionSuccessful();
    }
    finally {
      db.endTransaction();
    }
    // Resets to 0 after the loop so the next import starts reporting from zero again; this also
    // posts a 0 event because the last value was 100.
    setProgress(0.0);
  }

  // **********************************
  // getKliendid
  // **********************************

  /**
   * Klientide otsimine
   *
   * @param otsi            otsitav väärtus (algustähed)
   * @param kuupaevaNimed   kas näidata ainult tänaseks planeeritud kliente
   * @param asukohaFilter   kas kuvame ainult kasutaja lähiümbruses olevad kliendid
   * @return ArrayList klientidest
   */
  public ArrayList<Klient> getKliendid(String otsi, boolean kuupaevaNimed, boolean homnanedNimed, long soovitudKuupaev, boolean asukohaFilter, ArrayList<String> filtrid) {
    ArrayList<Klient> list = new ArrayList();

    SQLiteDatabase db = this.getReadableDatabase();

    // Only the first word goes into the SQL LIKE; any further words are checked in Java after the
    // row is read, so LIMIT counts rows before that check.
    String[] sõnad = otsi.trim().split(" ");
    // Both upper and lower case forms are searched because SQLite LIKE folds case only for ASCII,
    // and names may contain letters such as õ, ä, ö, ü.
    String suurtähed = sõnad[0].toUpperCase();
    String väiketähed = sõnad[0].toLowerCase();

    Calendar tänaKP = Calendar.getInstance();
    // Planned dates in planeeritudcrm.järgmine are matched by exact equality, so today must be the
    // same date-only millisecond value that was stored.
    tänaKP.setTimeInMillis(Util.getDateOnlyMillis(System.currentTimeMillis()));

    Calendar homneKP = (Calendar) tänaKP.clone();
    // Adding a calendar day rather than 86400000 ms keeps homneKP on the date boundary across
    // daylight saving changes.
    homneKP.add(Calendar.DAY_OF_MONTH, 1);

    boolean kasG4S = Seaded.kasG4S();

    // selekt
    String sql = "SELECT distinct k.kood, k.nimi, k.gln, k.aadress";
    sql += ", k.aadress2";
    sql += ", k.linn";
    sql += ", k.post";
    sql += ", k.maakond";
    sql += ", k.riik";
    sql += ", k.riigikood";
    sql += ", k.jurnimi";
    sql += ", k.juraadress";
    sql += ", k.juraadress2";
    sql += ", k.jurlinn";
    sql += ", k.jurpost";
    sql += ", k.jurmaakond";
    sql += ", k.jurriik";
    sql += ", k.jurriigikood";
    sql += ", k.regnr";
    sql += ", k.kmregnr";
    sql += ", k.lisainfo";
    sql += ", k.lisainfo2";
    sql += ", k.hinnakat";
    sql += ", k.kontakteesnimi";
    sql += ", k.kontaktperekonnanimi";
    sql += ", k.telefon";
    sql += ", k.fax";
    sql += ", k.email";
    sql += ", k.krediidilimiit";
    sql += ", k.lepingulisainfo";
    sql += ", k.makstaolevsumma";
    sql += ", k.võlgnevus";
    sql += ", k.makseviis";
    sql += ", k.maksetingimus";
    sql += ", k.minsumma";
    sql += ", k.kasutabsortimenti";
    sql += ", k.hinnadlukus";
    sql += ", k.dokliigid";
    sql += ", k.järgminetarnekpv";

    // Drivers see today's planned status and order from pc2; other users see their latest event
    // and document time instead, and each branch reads only its own columns later.
    if (Seaded.kasutaja.autojuht) {
      sql += ", max(pc2.olek) as planeeritudolek";
      sql += ", pc2.lisainfo as planeeritudlisainfo";
      if (kuupaevaNimed || kasG4S) {
        // planeeritudcrmid and jrkorder exist only when kuupaevaNimed or kasG4S is set; the ORDER
        // BY below refers to jrkorder under the same condition.
        sql += ", max(pc2.rowid) as planeeritudcrmid";
        sql += ", max(pc2.jrk) as jrkorder";
      }
    }
    else {
      sql += ", max(crm.algus) as viimanesündmus";
      sql += ", max(tellimused.tellimuseaeg) as viimanedokument";
    }
    sql += ", k.laiuskraad";
    sql += ", k.pikkuskraad";
    // tabel kliendid
    sql += " from kliendid k";
    // left join crm
    if (!Seaded.kasutaja.autojuht) {
      sql += " left join crm on(k.kood = crm.kliendikood)";
    }

    // The pc join is added whenever a date or filter condition below refers to pc, and must stay
    // in step with those conditions.
    if (filtrid != null && filtrid.size() > 0 || kuupaevaNimed || homnanedNimed || soovitudKuupaev > 0) {
      sql += " left join planeeritudcrm pc on(k.kood = pc.kliendikood)";
    }

    if (Seaded.kasutaja.autojuht) {
      // pc2 is a separate alias limited to today's plan, so the driver's status columns are not
      // affected by the date filters on pc.
      sql += " left join planeeritudcrm pc2 on (k.kood = pc2.kliendikood and pc2.järgmine=" + tänaKP.getTimeInMillis() + ")";
    }

    // left join tellimused
    sql += " left join tellimused on(k.kood = tellimused.kliendikood)";
    // where
    sql += " where (k.nimi like ? or k.kood like ? or k.nimi like ? or k.kood like ?)";

    ArrayList<String> args = new ArrayList<>();
    args.add("%" + väiketähed + "%");
    args.add("%" + väiketähed + "%");
    args.add("%" + suurtähed + "%");
    args.add("%" + suurtähed + "%");

    // planeeritud kuupäevad
    if (kuupaevaNimed || homnanedNimed || soovitudKuupaev > 0) {
      // 1 <> 1 is always false and lets each date be appended as an OR; if no flag matches, the
      // group stays false.
      sql += " and (1 <> 1";
      if (kuupaevaNimed) {
        // Date values are concatenated as numbers, not bound, so they must stay long values.
        sql += " or pc.järgmine=" + tänaKP.getTimeInMillis();
      }
      if (homnanedNimed) {
        sql += " or pc.järgmine=" + homneKP.getTimeInMillis();
      }
      if (soovitudKuupaev > 0) {
        sql += " or pc.järgmine=" + soovitudKuupaev;
      }
      sql += ")";
    }

    // filtrid (kliendid.filtreering)
    if (filtrid != null && filtrid.size() > 0) {
      // Each filter text matches either the client's own filtreering or a plan from today onward
      // with that filtreering; two bound arguments are added per filter.
      sql += " and (1<>1";
      for (String filtreering : filtrid) {
        sql += " or k.filtreering like ?";
        sql += " or (pc.järgmine>=" + tänaKP.getTimeInMillis() + " and pc.filtreering like ? )";
        args.add("%" + filtreering + "%");
        args.add("%" + filtreering + "%");
      }
      sql += ")";
    }

    // Grouping by kood collapses the duplicate rows produced by the crm, pc and tellimused joins,
    // so max() gives one latest value per client.
    sql += " group by k.kood";

    if (Seaded.kasutaja.autojuht) {
      sql += " order by";
      if (kuupaevaNimed) {
        // Trailing comma is needed because the next clause or k.nimi always follows.
        sql += " planeeritudolek asc, ";
      }
      if (kuupaevaNimed || kasG4S) {
        // Rows without a jrk sort after ordered ones because null becomes 99999.
        sql += " ifnull(jrkorder, 99999) asc,";
      }
      sql += " k.nimi";
    }
    else {
      sql += " order by k.nimi";
    }

    // piirangud
    if (!Seaded.kasTelema && Seaded.kasutaja.ridadeArv > 0 && !asukohaFilter) {
      sql += " limit " + Seaded.kasutaja.ridadeArv;
    }

    try (Cursor cursor = db.rawQuery(sql, args.toArray(new String[0]))) {
      if (cursor.moveToFirst()) {
        do {
          Klient klient = readKlient(cursor);

          if (!Seaded.kasutaja.autojuht) {
            klient.viimaneSündmus = getLong(cursor, "viimanesündmus");
            klient.viimaneDokument = getLong(cursor, "viimanedokument");
          }

          // Multi-word searches are narrowed here by klient.otsingud, so fewer rows than ridadeArv
          // may be returned.
          if (sõnad.length > 1 && !klient.otsingud(sõnad)) {
            continue;
          }

          if (!Seaded.kasTelema) {
            if (Olekud.gpsAsukoht != null && klient.location != null) {
              klient.kaugus = Olekud.gpsAsukoht.distanceTo(klient.location);
            }
            // With the location filter, clients with unknown distance, or when there is no GPS
            // fix, are dropped; this also ensures every kaugus is non-null for the sort below.
            if (asukohaFilter && (Olekud.gpsAsukoht == null || klient.kaugus == null || klient.kaugus > Seaded.kasutaja.asukohaFilter)) {
              continue;
            }
          }

          if (Seaded.kasutaja.autojuht) {
            klient.planeeritudCrmID = getLong(cursor, "planeeritudcrmid");
            klient.planeeritudCrmOlek = getInt(cursor, "planeeritudolek");
            // Planned additional info is appended to lisainfo2 on a new line only if lisainfo2
            // already has text.
            if (klient.lisainfo2.length() > 0) klient.lisainfo2 += "\r\n";
            klient.lisainfo2 += getString(cursor, "planeeritudlisainfo");
          }
          list.add(klient);
        }
        while (cursor.moveToNext());
      }
    }

    if (asukohaFilter && !Seaded.kasTelema) {
      // kaugus cannot be null here because the location filter skipped those clients.
      Collections.sort(list, (klient1, klient2) -> klient1.kaugus.compareTo(klient2.kaugus));
      if (Seaded.kasutaja.ridadeArv > 0 && list.size() > Seaded.kasutaja.ridadeArv) {
        // Copied into a new list so the result does not depend on the larger list through subList.
        list = new ArrayList(list.subList(0, Seaded.kasutaja.ridadeArv));
      }
    }

    return list;
  }

}
