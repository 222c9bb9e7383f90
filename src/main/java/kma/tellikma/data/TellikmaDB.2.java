package kma.tellikma.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import kma.tellikma.Util;

/**
 * Each table method below drops its table first and then recreates it with its indexes, so calling
 * one wipes all rows of that table. They must run inside whatever upgrade or create flow expects
 * data loss.
 */
public class TellikmaDB extends BaseDB {

	// Kontrollib, kas tabelis on antud nimega veerg; vea korral loetakse, et veerg on olemas
	private boolean kasTabelisOnVeerg(SQLiteDatabase db, String tabel, String veergNimi){
		try {
			// LIMIT 0,1 reads at most one row; the column list of the cursor is known even when
			// the table is empty, so an empty table still answers correctly. The cursor is never
			// closed here.
			Cursor c = db.rawQuery("select * from " + tabel + " limit 0,1", null);
			if ( c.getColumnIndex(veergNimi) == -1)
				return false;

		}
		catch(Exception e){
			// Only the message is logged; the exception is swallowed and control falls through to
			// return true.
			Util.log(e.getMessage());
		}

		// Reached both when the column index was found and when the query threw, for example
		// because the table does not exist, so a failure is reported as "column present" and
		// callers will not try to add it.
		return true;
	}

	/**
	 * Clients table. Almost every text column is NOT NULL with an empty-string default, so inserts
	 * that omit a field store '' rather than NULL; only next delivery date and the two coordinates
	 * may be NULL.
	 */
	private void klientideTabel(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS kliendid");
		String qc = "CREATE TABLE kliendid (kood TEXT NOT NULL DEFAULT '', nimi TEXT NOT NULL DEFAULT '', " +
				"gln TEXT NOT NULL DEFAULT ''";
		qc += ", aadress TEXT NOT NULL DEFAULT ''";
		qc += ", aadress2 TEXT NOT NULL DEFAULT ''";
		qc += ", linn TEXT NOT NULL DEFAULT ''";
		qc += ", post TEXT NOT NULL DEFAULT ''";
		qc += ", maakond TEXT NOT NULL DEFAULT ''";
		qc += ", riik TEXT NOT NULL DEFAULT ''";
		qc += ", riigikood TEXT NOT NULL DEFAULT ''";
		qc += ", jurnimi TEXT NOT NULL DEFAULT ''";
		qc += ", juraadress TEXT NOT NULL DEFAULT ''";
		qc += ", juraadress2 TEXT NOT NULL DEFAULT ''";
		qc += ", jurlinn TEXT NOT NULL DEFAULT ''";
		qc += ", jurpost TEXT NOT NULL DEFAULT ''";
		qc += ", jurmaakond TEXT NOT NULL DEFAULT ''";
		qc += ", jurriik TEXT NOT NULL DEFAULT ''";
		qc += ", jurriigikood TEXT NOT NULL DEFAULT ''";
		qc += ", regnr TEXT NOT NULL DEFAULT ''";
		qc += ", kmregnr TEXT NOT NULL DEFAULT ''";
		qc += ", lisainfo TEXT NOT NULL DEFAULT ''";
		qc += ", lisainfo2 TEXT NOT NULL DEFAULT ''";
		qc += ", hinnakat TEXT NOT NULL DEFAULT ''";
		qc += ", kontakteesnimi TEXT NOT NULL DEFAULT ''";
		qc += ", kontaktperekonnanimi TEXT NOT NULL DEFAULT ''";
		qc += ", telefon TEXT NOT NULL DEFAULT ''";
		qc += ", fax TEXT NOT NULL DEFAULT ''";
		qc += ", email TEXT NOT NULL DEFAULT ''";
		qc += ", krediidilimiit REAL NOT NULL DEFAULT 0";
		qc += ", lepingulisainfo TEXT NOT NULL DEFAULT ''";
		qc += ", makstaolevsumma REAL NOT NULL DEFAULT 0";
		qc += ", võlgnevus REAL NOT NULL DEFAULT 0";
		qc += ", makseviis TEXT NOT NULL DEFAULT ''";
		qc += ", maksetingimus TEXT NOT NULL DEFAULT ''";
		qc += ", kasutabsortimenti INTEGER NOT NULL DEFAULT 0";
		qc += ", minsumma REAL NOT NULL DEFAULT 0";
		qc += ", hinnadlukus INTEGER NOT NULL DEFAULT 0";
		qc += ", dokliigid TEXT NOT NULL DEFAULT ''";
		// Left nullable so that "no date" can be told apart from a stored 0.
		qc += ", järgminetarnekpv INTEGER";
		// Coordinates are nullable REAL so a client without a location has NULL rather than 0,0.
		qc += ", laiuskraad REAL";
		qc += ", pikkuskraad REAL";
		qc += ", filtreering TEXT NOT NULL DEFAULT ''";
		qc += ");";
		db.execSQL(qc);
		// kood is not UNIQUE here, unlike in kaubad, so duplicate client codes are accepted; the
		// index only speeds lookups.
		db.execSQL("CREATE INDEX kliendid_kood_index ON kliendid(kood);");
		db.execSQL("CREATE INDEX kliendid_nimi_index ON kliendid(nimi);");
	}

	/**
	 * Products table. kood is UNIQUE, so inserting a second row with the same code fails with a
	 * constraint error unless the insert uses a conflict clause.
	 */
	private void kaupadeTabel(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS kaubad");
		String qc = "CREATE TABLE kaubad (kood TEXT UNIQUE NOT NULL DEFAULT '', nimetus TEXT NOT NULL DEFAULT '', " +
				"nimetus2 TEXT NOT NULL DEFAULT ''";
		qc += ", joonkood TEXT NOT NULL DEFAULT ''";
		// Defaults to 1, not 0, so a row without a box quantity still gives a usable divisor or
		// multiplier.
		qc += ", kastis INTEGER NOT NULL DEFAULT 1";
		qc += ", hind REAL NOT NULL DEFAULT 0";
		qc += ", km REAL NOT NULL DEFAULT 0";
		// Stock is nullable so unknown stock stays distinct from zero stock.
		qc += ", laoseis REAL";
		qc += ", grupp TEXT NOT NULL DEFAULT ''";
		qc += ", põhiühik TEXT NOT NULL DEFAULT ''";
		qc += ", müügiühik TEXT NOT NULL DEFAULT ''";
		qc += ", uudistoode INTEGER NOT NULL DEFAULT 0";
		qc += ", pilt TEXT NOT NULL DEFAULT ''";
		qc += ", filtreering TEXT NOT NULL DEFAULT ''";
		qc += ", hindlukus INTEGER NOT NULL DEFAULT 0";
		qc += ", minhind REAL NOT NULL DEFAULT 0";
		qc += ", sooduspartiid INTEGER NOT NULL DEFAULT 0";
		qc += ", lisainfo TEXT NOT NULL DEFAULT ''";
		qc += ", partiivalik INTEGER NOT NULL DEFAULT 0";
		qc += ", omahind REAL";
		qc += ", dokliigid TEXT NOT NULL DEFAULT ''";
		qc += ");";
		db.execSQL(qc);
		// The UNIQUE constraint already makes SQLite build an index on kood; this one is extra.
		db.execSQL("CREATE INDEX kaubad_kood_index ON kaubad(kood);");
		db.execSQL("CREATE INDEX kaubad_grupp_index ON kaubad(grupp);");
		db.execSQL("CREATE INDEX kaubad_joonkood_index ON kaubad(joonkood);");
	}

	private void pakenditeTabel(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS pakendid");
		// Package quantity defaults to 1 for the same reason as kastis.
		String qc = "CREATE TABLE pakendid (kaubakood TEXT NOT NULL DEFAULT '', nimetus TEXT NOT NULL DEFAULT '', " +
			"kogus REAL NOT NULL DEFAULT 1";
		qc += ", laoseis REAL";
		qc += ");";
		db.execSQL(qc);
		db.execSQL("CREATE INDEX pakendid_kaubakood_index ON pakendid(kaubakood);");
	}
			
        private void kaubagruppideTabel(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS kaubagrupid");
		String qc = "CREATE TABLE kaubagrupid (kood TEXT NOT NULL DEFAULT '', nimetus TEXT NOT NULL DEFAULT '', " +
			"ülemgrupp TEXT NOT NULL DEFAULT '');";
		db.execSQL(qc);
		db.execSQL("CREATE INDEX kaubagrupid_kood_index ON kaubagrupid(kood);");
	}
        
    /**
     * Documents table. liik and olek default to -1, so a row inserted without them can be told
     * apart from any state stored as 0 or above.
     */
    private void dokumentideTabel(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS tellimused");
		String qc = "CREATE TABLE tellimused (doknr TEXT NOT NULL DEFAULT '', kliendikood TEXT NOT NULL DEFAULT '', " +
			"kliendinimi TEXT NOT NULL DEFAULT ''";
		qc += ", kliendigln TEXT NOT NULL DEFAULT ''";
		// Times are stored as INTEGER with 0 meaning unset, so code reading them must treat 0 as
		// "no time".
		qc += ", tellimuseaeg INTEGER NOT NULL DEFAULT 0";
		qc += ", tarneaeg INTEGER NOT NULL DEFAULT 0";
		qc += ", lisainfo TEXT NOT NULL DEFAULT ''";
		qc += ", lisainfo2 TEXT NOT NULL DEFAULT ''";
		qc += ", lisainfo3 TEXT NOT NULL DEFAULT ''";
		qc += ", liik INTEGER NOT NULL DEFAULT -1";
		qc += ", olek INTEGER NOT NULL DEFAULT -1";
		qc += ", crm INTEGER NOT NULL DEFAULT 0";
		qc += ", prinditud INTEGER NOT NULL DEFAULT 0";
		qc += ", maksetingimus TEXT NOT NULL DEFAULT ''";
		qc += ", makseviis TEXT NOT NULL DEFAULT ''";
		qc += ", gallupid INTEGER NOT NULL DEFAULT 0";
		qc += ", sularaha INTEGER NOT NULL DEFAULT 0";
		qc += ", prindi INTEGER NOT NULL DEFAULT 0";
		qc += ", kontakteesnimi TEXT NOT NULL DEFAULT ''";
		qc += ", kontaktperekonnanimi TEXT NOT NULL DEFAULT ''";
		qc += ", kontakttelefon TEXT NOT NULL DEFAULT ''";
		qc += ", kontaktemail TEXT NOT NULL DEFAULT ''";
		qc += ", saatmiseaeg INTEGER NOT NULL DEFAULT 0";
		qc += ", telemaid TEXT NOT NULL DEFAULT ''";
		qc += ", kmaid TEXT NOT NULL DEFAULT ''";
		qc += ", algdok TEXT NOT NULL DEFAULT ''";
		qc += ", kasutaja TEXT NOT NULL DEFAULT ''";
		qc += ", tarneviis TEXT NOT NULL DEFAULT ''";
		qc += ", probleem TEXT NOT NULL DEFAULT ''";
		qc += ");";
		db.execSQL(qc);
		db.execSQL("CREATE INDEX tellimused_kliendikood_index ON tellimused(kliendikood);");
		db.execSQL("CREATE INDEX tellimused_crm_index ON tellimused(crm);");
		db.execSQL("CREATE INDEX tellimused_olek_index ON tellimused(olek);");
	}
        
        /**
         * Document rows link to a document through the INTEGER tellimus column, while doknr in
         * tellimused is TEXT; no foreign key is declared, so deleting a document leaves its rows
         * unless the caller removes them.
         */
        private void dokumendiRidadeTabel(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS tellimuseread");
		String qc = "CREATE TABLE tellimuseread (tellimus INTEGER NOT NULL DEFAULT 0, kaubakood TEXT NOT NULL DEFAULT '', " +
			"kaubanimetus TEXT NOT NULL DEFAULT ''";
		qc += ", kaubanimetus2 TEXT NOT NULL DEFAULT ''";
		qc += ", kogus REAL NOT NULL DEFAULT 0";
		// Price and discount are nullable so "not given" differs from a zero price or zero
		// discount.
		qc += ", hind REAL";
		qc += ", km REAL NOT NULL DEFAULT 0";
		qc += ", allahindlus REAL";
		qc += ", baashind REAL NOT NULL DEFAULT 0";
		qc += ", puudubmüügilt INTEGER NOT NULL DEFAULT 0";
		qc += ", kogusriiulil REAL NOT NULL DEFAULT 0";
		qc += ", väljapanek INTEGER NOT NULL DEFAULT 0";
		qc += ", väljapandudhind REAL NOT NULL DEFAULT 0";
		qc += ", kampaaniahind REAL NOT NULL DEFAULT 0";
		qc += ", oosreason TEXT NOT NULL DEFAULT ''";
		qc += ", väljapanekukommentaar TEXT NOT NULL DEFAULT ''";
		qc += ", lisainfo TEXT NOT NULL DEFAULT ''";
		qc += ", müügiühik TEXT NOT NULL DEFAULT ''";
		qc += ", kampaania TEXT NOT NULL DEFAULT ''";
		qc += ", saadaval INTEGER";
		qc += ", hindmuudetud INTEGER NOT NULL DEFAULT 0";
		qc += ", erisoodus INTEGER NOT NULL DEFAULT 0";
		qc += ", partii TEXT NOT NULL DEFAULT ''";
		qc += ");";
		db.execSQL(qc);
		db.execSQL("CREATE INDEX tellimuseread_tellimus_index ON tellimuseread(tellimus);");
		db.execSQL("CREATE INDEX tellimuseread_kaup_index ON tellimuseread(kaubakood);");
	}
        
        /**
         * Settings table with no constraints or defaults; every column may be NULL.
         */
        private void seadeteTabel(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS seaded");
                String qc = "CREATE TABLE seaded (omanik TEXT, kasutaja TEXT, parool TEXT, server TEXT);";
		db.execSQL(qc);
	}
        
        /**
         * Price lists. Many single-column indexes plus a combined one; every insert updates all
         * nine, so bulk loads pay for each.
         */
        private void hinnakirjadeTabel(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS hinnakirjad");
		String qc = "CREATE TABLE hinnakirjad (kliendikood TEXT NOT NULL DEFAULT '', kaubakood TEXT NOT NULL DEFAULT '', " +
			"hind REAL NOT NULL DEFAULT 0";
		qc += ", km REAL NOT NULL DEFAULT 0";
		qc += ", kliendibaashind REAL";
		qc += ", minkogus REAL NOT NULL DEFAULT 0";
		qc += ", aeg INTEGER NOT NULL DEFAULT 0";
		qc += ", kampaaniakood TEXT NOT NULL DEFAULT ''";
		// Defaults to 1, so a price row counts as part of the assortment unless stated otherwise.
		qc += ", sortiment INTEGER NOT NULL DEFAULT 1";
		qc += ", tüübikood TEXT NOT NULL DEFAULT ''";
		qc += ", tüübinimi TEXT NOT NULL DEFAULT ''";
		// Start and end times are nullable, meaning an open-ended range, while aeg uses 0 as its
		// unset value.
		qc += ", algusaeg INTEGER";
		qc += ", lõppaeg INTEGER";
		qc += ", laoseis REAL";
		qc += ", läbimüüdud INTEGER NOT NULL DEFAULT 0";
		qc += ", müügihind REAL";
		qc += ", saadaval INTEGER";
		qc += ", lisainfo TEXT NOT NULL DEFAULT ''";
		qc += ");";
		db.execSQL(qc);
		db.execSQL("CREATE INDEX hinnakirjad_kliendikood_index ON hinnakirjad(kliendikood);");
		db.execSQL("CREATE INDEX hinnakirjad_kaubakood_index ON hinnakirjad(kaubakood);");
		db.execSQL("CREATE INDEX hinnakirjad_tüübikood_index ON hinnakirjad(tüübikood);");
		db.execSQL("CREATE INDEX hinnakirjad_kampaaniakood_index ON hinnakirjad(kampaaniakood);");
		db.execSQL("CREATE INDEX hinnakirjad_sortiment_index ON hinnakirjad(sortiment);");
		db.execSQL("CREATE INDEX hinnakirjad_algusaeg_index ON hinnakirjad(algusaeg);");
		db.execSQL("CREATE INDEX hinnakirjad_lõppaeg_index ON hinnakirjad(lõppaeg);");
		// Column order matters: this index serves lookups by kaubakood alone or by kaubakood with
		// kliendikood, not by kliendikood alone.
		db.execSQL("CREATE INDEX hinnakirjad_kaupklient_index ON hinnakirjad(kaubakood, kliendikood);");
		db.execSQL("CREATE INDEX hinnakirjad_aeg_index ON hinnakirjad(aeg);");
	}

	/**
	 * Visit log. Times default to 0; the four coordinates are nullable so a missing fix is NULL
	 * rather than 0.
	 */
	private void crmTabel(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS crm");
		String qc = "CREATE TABLE crm (kliendikood TEXT NOT NULL DEFAULT '', kliendinimi TEXT NOT NULL DEFAULT '', " +
			"liik TEXT NOT NULL DEFAULT ''";
		qc += ", läbisõit TEXT NOT NULL DEFAULT ''";
		qc += ", algus INTEGER NOT NULL DEFAULT 0";
		qc += ", lõpp INTEGER NOT NULL DEFAULT 0";
		qc += ", lisainfo TEXT NOT NULL DEFAULT ''";
		qc += ", olek INTEGER NOT NULL DEFAULT 0";
		qc += ", järgmine INTEGER NOT NULL DEFAULT 0";
		qc += ", järgmiseliik TEXT NOT NULL DEFAULT ''";
		qc += ", telemaid TEXT NOT NULL DEFAULT ''";
		qc += ", alguslaiuskraad REAL";
		qc += ", alguspikkuskraad REAL";
		qc += ", lõpplaiuskraad REAL";
		qc += ", lõpppikkuskraad REAL";
		qc += ");";
		db.execSQL(qc);
		db.execSQL("CREATE INDEX crm_kliendikood_index ON crm(kliendikood);");
		db.execSQL("CREATE INDEX crm_olek_index ON crm(olek);");
		db.execSQL("CREATE INDEX crm_algus_index ON crm(algus);");
	}

	private void lemmikuGruppideTabel(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS lemmikgrupid");
		// UNIQUE prevents the same group being stored twice; NULL is allowed and several NULLs do
		// not clash.
		String qc = "CREATE TABLE lemmikgrupid (grupikood TEXT UNIQUE);";
		db.execSQL(qc);
		qc = "CREATE INDEX lemmikgrupid_grupikood_index ON lemmikgrupid(grupikood);";
		db.execSQL(qc);
	}

	private void gallupiteTabel(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS gallupid");
		// The column gallupid carries the same name as the table.
		String qc = "CREATE TABLE gallupid (gallupid INTEGER NOT NULL DEFAULT 0, nimetus TEXT NOT NULL DEFAULT '', kliendikood TEXT NOT NULL DEFAULT ''";
		qc += ", eeltäidetud INTEGER NOT NULL DEFAULT 0";
		qc += ");";
		db.execSQL(qc);
		qc = "CREATE INDEX gallupid_kliendikood_index ON gallupid(kliendikood);";
		db.execSQL(qc);
	}

	private void gallupiKüsimusteTabel(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS gallupiküsimused");
		String qc = "CREATE TABLE gallupiküsimused (küsimuseid INTEGER NOT NULL DEFAULT 0" +
				", gallupid INTEGER NOT NULL DEFAULT 0" +
				", tekst TEXT NOT NULL DEFAULT ''" +
				", vastuseliik TEXT NOT NULL DEFAULT ''";
		qc += ", vastused TEXT NOT NULL DEFAULT ''";
		// min, max, kaal and valikuline are nullable so "no limit" or "not set" stays distinct
		// from 0.
		qc += ", min REAL";
		qc += ", max REAL";
		qc += ", kategooria1 TEXT NOT NULL DEFAULT ''";
		qc += ", kategooria2 TEXT NOT NULL DEFAULT ''";
		qc += ", kaal REAL";
		qc += ", valikuline INTEGER";
		qc += ");";
		db.execSQL(qc);
		String indexQC = "CREATE INDEX gallupiküsimused_gallupid_index ON gallupiküsimused(gallupid);";
		db.execSQL(indexQC);
	}

	/**
	 * Answers link to a question through küsimuseid and to a document through dokid; nothing
	 * enforces that either exists.
	 */
	private void gallupiVastusteTabel(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS gallupivastused");
		String qc = "CREATE TABLE gallupivastused (küsimuseid INTEGER NOT NULL DEFAULT 0" +
				", gallupid INTEGER NOT NULL DEFAULT 0" +
				", dokid INTEGER NOT NULL DEFAULT 0" +
				", vastused TEXT NOT NULL DEFAULT ''";
		qc += ", kommentaar TEXT NOT NULL DEFAULT ''";
		qc += ");";
		db.execSQL(qc);
		String indexQC = "CREATE INDEX gallupivastused_dokid_index ON gallupivastused(dokid);";
		db.execSQL(indexQC);
		indexQC = "CREATE INDEX gallupivastused_küsimuseid_index ON gallupivastused(küsimuseid);";
		db.execSQL(indexQC);
	}

	private void parbalTabel(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS parbal");
		// Balance fields such as invoices and date are kept as TEXT, while the two amounts are
		// REAL.
		String qc = "CREATE TABLE parbal (kliendikood TEXT NOT NULL DEFAULT '', restricted TEXT NOT NULL DEFAULT ''" +
				", openinvoices TEXT NOT NULL DEFAULT ''" +
				", overdueinvoices TEXT NOT NULL DEFAULT ''" +
				", outstandingamount REAL NOT NULL DEFAULT 0" +
				", overdueamount REAL NOT NULL DEFAULT 0" +
				", currency TEXT NOT NULL DEFAULT ''" +
				", balancedate TEXT NOT NULL DEFAULT ''" +
				");";
		db.execSQL(qc);
		qc = "CREATE INDEX parbal_kliendikood_index ON parbal(kliendikood);";
		db.execSQL(qc);
	}

	private void maksmataArveteTabel(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS maksmataarved");
		// All amount and due-date fields here are TEXT with '' as default, so sorting or summing
		// needs conversion by the caller.
		String qc = "CREATE TABLE maksmataarved (kliendikood TEXT NOT NULL DEFAULT ''" +
				", arvenr TEXT NOT NULL DEFAULT ''" +
				", openinvoiceamount TEXT NOT NULL DEFAULT ''" +
				", openinvoiceamountopen TEXT NOT NULL DEFAULT ''" +
				", openinvoiceduedate TEXT NOT NULL DEFAULT ''" +
				");";
		db.execSQL(qc);
		qc = "CREATE INDEX maksmataarved_kliendikood_index ON maksmataarved(kliendikood);";
		db.execSQL(qc);
	}
}
