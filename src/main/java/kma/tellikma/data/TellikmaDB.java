/*
 * Keeps the app's local SQLite store for the current user as one shared helper, opened under the
 * file name in Seaded.kasutaja.andmebaas. The schema reaches version 113 either by a fresh build
 * in onCreate or by the stepwise blocks of onUpgrade. The read and write methods cover clients,
 * goods, price lists, documents and their rows, visits in crm and planeeritudcrm, surveys, tasks,
 * photos, delivery notes and a queue of unsent requests. Import methods usually empty or narrow a
 * table first, insert a batch inside one transaction, and post percentage progress on the
 * EventBus. Query methods build SQL text from flags in Seaded and a Filter, then map cursor rows
 * to model objects through helpers inherited from BaseDB. Several writes reach into other records:
 * saving a document row can resave its document, and saving a document can clear the end time of
 * its visit.
 */
package kma.tellikma.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.text.format.DateFormat;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import kma.tellikma.Olekud;
import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.Vaartused;
import kma.tellikma.common.MessageEvent;
import kma.tellikma.controls.KaubaFiltrid;
import kma.tellikma.usecase.FailiHaldus;
import org.greenrobot.eventbus.EventBus;


/**
 * One class serves the whole local store. It extends BaseDB, whose cursor helpers (getString,
 * getLong, getDoubleNull and the like) every read method below calls to fetch columns by name, so
 * a column must appear in the query's column list, or in a select-star, under the exact name
 * passed.
 */
public class TellikmaDB extends BaseDB {

    /**
     * The shared helper. getInstance builds it lazily and replaces it when the logged-in user's
     * database name changes; closeInstance closes it and sets it back to null.
     */
    private static TellikmaDB instance = null;
    
	/**
	 * Database file name the current instance was opened with. getInstance compares it with
	 * Seaded.kasutaja.andmebaas on every call; it starts empty and is set in the constructor.
	 */
	private static String andmebaasiNimi = "";
	
	/**
	 * Last whole percentage that setProgress posted. It starts at 0 and is shared by every import,
	 * so a step that rounds to the value already posted sends no event.
	 */
	int eelmineProgress;
	
    /**
     * Private so callers go through getInstance. The base helper receives schema version 113;
     * onCreate builds that version directly and onUpgrade must reach it one step at a time, so
     * raising the number needs a matching new block at the end of onUpgrade.
     */
    private TellikmaDB(Context context) {
		super(context.getApplicationContext (), Seaded.kasutaja.andmebaas, null, 113);
		
		// Recorded after the super call so that getInstance can later tell whether the user has
		// switched to another database file.
		andmebaasiNimi = Seaded.kasutaja.andmebaas;
    }

    /**
     * Returns null when no user is set in Seaded.kasutaja, so every caller must be ready for null.
     * Otherwise the cached helper is reused unless the user's andmebaas name differs from the one
     * it was opened with; for example, switching from database A to B closes A's helper and opens
     * B's. The method is synchronized so two threads cannot build two helpers at once.
     */
    public static synchronized TellikmaDB getInstance(Context context) {
    	if (Seaded.kasutaja == null) return null;
    	
    	if (instance == null || andmebaasiNimi.compareTo(Seaded.kasutaja.andmebaas) != 0) {
    		// The old helper is closed before the new one is built, so at most one file is open
    		// through this class.
    		closeInstance ();
    		
            // Only the application context goes to the helper, so it never keeps a reference to a
            // short-lived screen context.
            instance = new TellikmaDB(context.getApplicationContext ());
    	};
    	
        return instance;
    }
    
    /**
     * Closes and forgets the shared helper; the next getInstance call opens a fresh one. Unlike
     * getInstance it does not take the class lock.
     */
    public static void closeInstance () {
    	if (instance != null) instance.close ();
    	
    	instance = null;
    }
    
	@Override
	public void onCreate(SQLiteDatabase sdb) {
		klientideTabel (sdb);
		kaupadeTabel (sdb);
		kaubagruppideTabel (sdb);
		dokumentideTabel (sdb);
		dokumendiRidadeTabel (sdb);
		hinnakirjadeTabel (sdb);
		seadeteTabel (sdb);
		crmTabel (sdb);
		pakenditeTabel (sdb);
		lemmikuGruppideTabel (sdb);
		gallupiteTabel (sdb);
		gallupiKüsimusteTabel (sdb);
		gallupiVastusteTabel (sdb);
		parbalTabel (sdb);
		maksmataArveteTabel (sdb);
		parhisTabel (sdb);
		taskidTabel (sdb);
		kaubainfoTabel(sdb);
		pildidTabel (sdb);
		saatelehtedeTabel (sdb);
		saateleheProbleemideTabel (sdb);
		planeeritudCrmTabel (sdb);
		väärtusteTabel (sdb);
		saatmataTabel (sdb);
		kaubaTunnusteTabel (sdb);
		kliendiJuuresTabel (sdb);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The oldest step adds a nullable discount. Rows from before it keep null, and every summa
		// formula in this class reads null as zero through ifnull(allahindlus, 0).
		if (oldVersion < 2) {
			// allahindlus
			db.execSQL("ALTER TABLE tellimuseread ADD COLUMN allahindlus REAL;");
		}
		
		// Rebuilding hinnakirjad drops every stored price row. The new table already has all
		// current columns, so each later hinnakirjad addition checks for its column first.
		if (oldVersion < 3) {
			hinnakirjadeTabel (db);
		}
		
		// Both the goods table and the document-row table are dropped and rebuilt at the current
		// schema, so devices upgrading from below version 4 lose all goods and all stored document
		// rows.
		if (oldVersion < 4) {
			kaupadeTabel (db);
			
			dokumendiRidadeTabel (db);
		}
		
		// The indexes at version 6 have no IF NOT EXISTS, so they fail if the index already
		// exists.
		if (oldVersion < 5) {
			// The version 4 step's kaupadeTabel already creates this index, so IF NOT EXISTS lets
			// this step pass on devices that went through it.
			db.execSQL("CREATE INDEX IF NOT EXISTS kaubad_joonkood_index ON kaubad(joonkood);");
		}
		
		if (oldVersion < 6) {
			// Documents already stored get liik 1 and olek 0 from these defaults, whereas a table
			// built by dokumentideTabel defaults both columns to -1.
			db.execSQL("ALTER TABLE tellimused ADD COLUMN liik INTEGER NOT NULL DEFAULT 1;");
			db.execSQL("ALTER TABLE tellimused ADD COLUMN olek INTEGER NOT NULL DEFAULT 0;");
			db.execSQL("CREATE INDEX tellimused_liik_index ON tellimused(liik);");
			db.execSQL("CREATE INDEX tellimused_olek_index ON tellimused(olek);");
		}
		
		if (oldVersion < 7) {
			// kliendid is never rebuilt during upgrade, so this and most later kliendid additions
			// run without a column check; each must run exactly once per device.
			db.execSQL("ALTER TABLE kliendid ADD COLUMN hinnakat TEXT;");
		}
		
		if (oldVersion < 8) {
			db.execSQL("ALTER TABLE kliendid ADD COLUMN aadress TEXT;");
			db.execSQL("ALTER TABLE kliendid ADD COLUMN kontaktisik TEXT;");
			db.execSQL("ALTER TABLE kliendid ADD COLUMN telefon TEXT;");
			db.execSQL("ALTER TABLE kliendid ADD COLUMN email TEXT;");
			db.execSQL("ALTER TABLE kliendid ADD COLUMN krediidilimiit REAL;");
			db.execSQL("ALTER TABLE kliendid ADD COLUMN makstaolevsumma REAL;");
			db.execSQL("ALTER TABLE kliendid ADD COLUMN võlgnevus REAL;");
			db.execSQL("ALTER TABLE kliendid ADD COLUMN makseviis TEXT;");
			db.execSQL("ALTER TABLE kliendid ADD COLUMN maksetingimus TEXT;");
		}
		
		if (oldVersion < 9) {
			// Product groups get their own table here; getAlamKaubagrupid later reads the parent
			// link in ülemgrupp.
			kaubagruppideTabel (db);
		}
		
		if (oldVersion < 10) {
			// hinnakirja lisainfod
			if (!kasTabelisOnVeerg (db, "hinnakirjad", "minkogus")) {
				db.execSQL("ALTER TABLE hinnakirjad ADD COLUMN minkogus REAL;");
			}
			
			// lisainfo
			db.execSQL("ALTER TABLE tellimused ADD COLUMN lisainfo2 TEXT;");
			db.execSQL("ALTER TABLE tellimused ADD COLUMN lisainfo3 TEXT;");
		}
		
		if (oldVersion < 11) {
			// Builds the visit table with every current column, including kliendinimi, telemaid
			// and the four coordinate columns; the later steps that add those columns therefore
			// check first.
			crmTabel (db);
		};
		
		// The visit link column has no default, so older documents get null here, which the
		// getLong reads of getDokumendid and getDokument turn into a number; kustutaAjalugu treats
		// a value of 0 or below as a document without a visit.
		if (oldVersion < 12) {
			// CRM olek
			db.execSQL("ALTER TABLE tellimused ADD COLUMN crm INTEGER;");
		}
		
		// Neither column has a default, so older clients get null; readKlient reads them through
		// getInt and getDouble.
		if (oldVersion < 13) {
			// kliendis
			db.execSQL("ALTER TABLE kliendid ADD COLUMN kasutabsortimenti INTEGER;");
			// Client minimum sum is added only here; fresh installs get it from klientideTabel
			// with a default of 0.
			db.execSQL("ALTER TABLE kliendid ADD COLUMN minsumma REAL;");
			
			// hinnakirjas
			if (!kasTabelisOnVeerg (db, "hinnakirjad", "kampaaniakood")) {
				// hinnakirjad may have been rebuilt by the version 3 step with kampaaniakood
				// already present.
				db.execSQL("ALTER TABLE hinnakirjad ADD COLUMN kampaaniakood TEXT;");
			}
		}
		
		if (oldVersion < 14) {
			// Packaging table for goods; getKaubaPakendid reads it and getDokumendiRead joins it
			// by good code and unit name.
			pakenditeTabel (db);
		}
		
		if (oldVersion < 15) {
			// kauba põhiühik
			if (!kasTabelisOnVeerg (db, "kaubad", "põhiühik")) {
				db.execSQL("ALTER TABLE kaubad ADD COLUMN põhiühik TEXT;");
			}
			
			// algne hind
			if (!kasTabelisOnVeerg (db, "tellimuseread", "baashind")) {
				// tellimuseread may have been rebuilt by the version 4 step with baashind, so the
				// check avoids a duplicate-column error.
				db.execSQL("ALTER TABLE tellimuseread ADD COLUMN baashind REAL;");
			}
		}
		
		if (oldVersion < 16) {
			// CRM kliendi nimi
			if (!kasTabelisOnVeerg (db, "crm", "kliendinimi")) {
				// Only crm tables made before the version 11 step lack kliendinimi; the create in
				// that step already has it.
				db.execSQL("ALTER TABLE crm ADD COLUMN kliendinimi TEXT DEFAULT '';");
			}
		}
		
		if (oldVersion < 17) {
			// Favourite-group table; its UNIQUE grupikood keeps a group from being stored twice by
			// salvestaLemmikGrupp.
			lemmikuGruppideTabel (db);
		}
		
		if (oldVersion < 18) {
			// Existing documents get an empty number and a printed flag of 0; getDokumendid reads
			// any value above 0 as printed.
			db.execSQL("ALTER TABLE tellimused ADD COLUMN doknr TEXT DEFAULT '';");
			db.execSQL("ALTER TABLE tellimused ADD COLUMN prinditud INTEGER DEFAULT 0;");
		}
		
		
		if (oldVersion < 19) {
			db.execSQL("ALTER TABLE tellimused ADD COLUMN maksetingimus TEXT DEFAULT '';");
			db.execSQL("ALTER TABLE tellimused ADD COLUMN makseviis TEXT DEFAULT '';");
		}
		
		// Address and legal-entity columns default to empty text so readKlient's getString reads
		// never meet null on older rows.
		if (oldVersion < 20) {
			// klientide täiendavad veerud
			db.execSQL("ALTER TABLE kliendid ADD COLUMN aadress2 TEXT DEFAULT '';");
			db.execSQL("ALTER TABLE kliendid ADD COLUMN linn TEXT DEFAULT '';");
			db.execSQL("ALTER TABLE kliendid ADD COLUMN post TEXT DEFAULT '';");
			db.execSQL("ALTER TABLE kliendid ADD COLUMN maakond TEXT DEFAULT '';");
			db.execSQL("ALTER TABLE kliendid ADD COLUMN riik TEXT DEFAULT '';");
			
			db.execSQL("ALTER TABLE kliendid ADD COLUMN jurnimi TEXT DEFAULT '';");
			db.execSQL("ALTER TABLE kliendid ADD COLUMN juraadress TEXT DEFAULT '';");
			db.execSQL("ALTER TABLE kliendid ADD COLUMN juraadress2 TEXT DEFAULT '';");
			db.execSQL("ALTER TABLE kliendid ADD COLUMN jurlinn TEXT DEFAULT '';");
			db.execSQL("ALTER TABLE kliendid ADD COLUMN jurpost TEXT DEFAULT '';");
			db.execSQL("ALTER TABLE kliendid ADD COLUMN jurmaakond TEXT DEFAULT '';");
			db.execSQL("ALTER TABLE kliendid ADD COLUMN jurriik TEXT DEFAULT '';");
		}
		
		if (oldVersion < 21) {
			// kaubad may have been rebuilt with this column by an earlier step on this device.
			if (!kasTabelisOnVeerg (db, "kaubad", "uudistoode")) {
				db.execSQL("ALTER TABLE kaubad ADD COLUMN uudistoode INTEGER DEFAULT 0;");
			}
		}
		
		if (oldVersion < 22) {
			db.execSQL("ALTER TABLE kliendid ADD COLUMN lepingulisainfo TEXT DEFAULT '';");
		}
				
		if (oldVersion < 23) {
			if (!kasTabelisOnVeerg (db, "kaubad", "pilt")) {
				// The picture name column is NOT NULL with an empty default, so older goods read
				// back as having no picture name.
				db.execSQL("ALTER TABLE kaubad ADD COLUMN pilt TEXT NOT NULL DEFAULT '';");
			}
		}
				
		if (oldVersion < 24) {
			// All three survey tables are created together, and tellimused.gallupid links a
			// document to the survey it answers; getGallupiDokument looks documents up by that
			// column.
			gallupiteTabel (db);
			gallupiKüsimusteTabel (db);
			gallupiVastusteTabel (db);
			
			db.execSQL("ALTER TABLE tellimused ADD COLUMN gallupid INTEGER NOT NULL DEFAULT 0;");
		}
		
		if (oldVersion < 25) {
			// üksikute tellimusridade parameetrid
			if (!kasTabelisOnVeerg (db, "tellimuseread", "puudubmüügilt")) {
				// Display and out-of-stock fields per document row default to 0, which
				// readDokumendiRida reads as false or zero.
				db.execSQL("ALTER TABLE tellimuseread ADD COLUMN puudubmüügilt INTEGER NOT NULL DEFAULT 0;");
			}
			if (!kasTabelisOnVeerg (db, "tellimuseread", "väljapanek")) {
				db.execSQL("ALTER TABLE tellimuseread ADD COLUMN väljapanek INTEGER NOT NULL DEFAULT 0;");
			}
			if (!kasTabelisOnVeerg (db, "tellimuseread", "väljapandudhind")) {
				db.execSQL("ALTER TABLE tellimuseread ADD COLUMN väljapandudhind REAL NOT NULL DEFAULT 0;");
			}
		}

		if (oldVersion < 26) {
			// Price-lock flag for clients; readKlient reads only the value 1 as true.
			db.execSQL("ALTER TABLE kliendid ADD COLUMN hinnadlukus INTEGER NOT NULL DEFAULT 0;");
		}

		// Allowed document kinds are stored as a text of flags, one character per kind; the
		// dokliik filters in the goods queries test a position for '1'.
		if (oldVersion < 27) {
			// lubatud dokumendiliigid
			db.execSQL("ALTER TABLE kliendid ADD COLUMN dokliigid TEXT NOT NULL DEFAULT '';");
		}

		if (oldVersion < 28) {
			// filtreeringu väli
			if (!kasTabelisOnVeerg (db, "kaubad", "filtreering")) {
				// Comma-separated filter words per good; getKaupadeFiltreeringud splits them and
				// the goods queries match them with LIKE.
				db.execSQL("ALTER TABLE kaubad ADD COLUMN filtreering TEXT NOT NULL DEFAULT '';");
			}
		}
		
		if (oldVersion < 29) {
			// Balance and unpaid-invoice tables are created together, and importParbal always
			// fills both.
			parbalTabel (db);
			maksmataArveteTabel (db);
		}
		
		if (oldVersion < 30) {
			if (!kasTabelisOnVeerg (db, "hinnakirjad", "sortiment")) {
				// Existing price rows default to sortiment 1, the same default hinnakirjadeTabel
				// uses, so they count as part of the client's assortment in sortiment filters.
				db.execSQL("ALTER TABLE hinnakirjad ADD COLUMN sortiment INTEGER NOT NULL DEFAULT 1;");
			}
		}
		
		if (oldVersion < 31) {
			if (!kasTabelisOnVeerg (db, "tellimuseread", "lisainfo")) {
				db.execSQL("ALTER TABLE tellimuseread ADD COLUMN lisainfo TEXT NOT NULL DEFAULT '';");
			}
		}
		
		if (oldVersion < 32) {
			// Only devices that already had the survey tables before this upgrade need the columns
			// added; older devices got gallupiküsimused with min and max from the full create in
			// the version 24 step.
			if (oldVersion >= 24) {
				if (!kasTabelisOnVeerg (db, "gallupiküsimused", "min")) {
					db.execSQL("ALTER TABLE gallupiküsimused ADD COLUMN min REAL;");
				}
				if (!kasTabelisOnVeerg (db, "gallupiküsimused", "max")) {
					db.execSQL("ALTER TABLE gallupiküsimused ADD COLUMN max REAL;");
				}
			}
		}
		
		if (oldVersion < 33) {
			// Rebuilding kaubad again drops all goods rows and gives the table every current goods
			// column in one go.
			kaupadeTabel (db);
		}

		if (oldVersion < 34) {
			// Same reasoning as the min and max step: below version 24 the table was just created
			// with this column.
			if (oldVersion >= 24) {
				if (!kasTabelisOnVeerg (db, "gallupid", "eeltäidetud")) {
					db.execSQL("ALTER TABLE gallupid ADD COLUMN eeltäidetud INTEGER NOT NULL DEFAULT 0;");
				}
			}
		}
		
		if (oldVersion < 35) {
			if (!kasTabelisOnVeerg (db, "kaubad", "hindlukus")) {
				db.execSQL("ALTER TABLE kaubad ADD COLUMN hindlukus INTEGER NOT NULL DEFAULT 0;");
			}
		}
		
		if (oldVersion < 36) {
			// Cash flag for documents; getDokumendid reads any value above 0 as cash.
			db.execSQL("ALTER TABLE tellimused ADD COLUMN sularaha INTEGER DEFAULT 0;");
		}
		
		if (oldVersion < 37) {
			// kauba müügiühik
			if (!kasTabelisOnVeerg (db, "kaubad", "müügiühik")) {
				// Sales unit per good; readers use it with the packaging table to find the unit
				// quantity of a row.
				db.execSQL("ALTER TABLE kaubad ADD COLUMN müügiühik TEXT NOT NULL DEFAULT '';");
			}
		}
		
		if (oldVersion < 38) {
			if (!kasTabelisOnVeerg (db, "hinnakirjad", "kliendibaashind")) {
				db.execSQL("ALTER TABLE hinnakirjad ADD COLUMN kliendibaashind REAL;");
			}
		}
		
		if (oldVersion < 39) {
			// pakendid built by the version 14 step already has laoseis, hence the check.
			if (!kasTabelisOnVeerg (db, "pakendid", "laoseis")) {
				db.execSQL("ALTER TABLE pakendid ADD COLUMN laoseis REAL;");
			}
			
			if (!kasTabelisOnVeerg (db, "tellimuseread", "müügiühik")) {
				db.execSQL("ALTER TABLE tellimuseread ADD COLUMN müügiühik TEXT NOT NULL DEFAULT '';");
			}
		}
		
		if (oldVersion < 40) {
			// Type code and name let getKaupadeTüübid offer goods types and getKaubad_MMT filter
			// by them.
			if (!kasTabelisOnVeerg (db, "hinnakirjad", "tüübikood")) {
				db.execSQL("ALTER TABLE hinnakirjad ADD COLUMN tüübikood TEXT NOT NULL DEFAULT '';");
			}
			if (!kasTabelisOnVeerg (db, "hinnakirjad", "tüübinimi")) {
				db.execSQL("ALTER TABLE hinnakirjad ADD COLUMN tüübinimi TEXT NOT NULL DEFAULT '';");
			}
			// hinnakirjadeTabel also creates this index, so IF NOT EXISTS keeps the step from
			// failing after a rebuild.
			db.execSQL("CREATE INDEX IF NOT EXISTS hinnakirjad_tüübikood_index ON hinnakirjad(tüübikood);");
		}
		
		if (oldVersion < 41) {
			// Purchase-history table, filled by importParhis and importKliendiParhis.
			parhisTabel (db);
		}

		if (oldVersion < 43) {
			// Task table; created at its current schema, so the later taskid additions check
			// first.
			taskidTabel (db);
		}
		
		if (oldVersion < 44) {
			if (!kasTabelisOnVeerg (db, "tellimuseread", "kogusriiulil")) {
				db.execSQL("ALTER TABLE tellimuseread ADD COLUMN kogusriiulil REAL NOT NULL DEFAULT 0;");
			}
		}

		if (oldVersion < 45) {
			// kauba müügiühik
			if (!kasTabelisOnVeerg (db, "kaubad", "müügiühik")) {
				// Repeats the version 37 addition; the check makes it do nothing where the column
				// already exists.
				db.execSQL("ALTER TABLE kaubad ADD COLUMN müügiühik TEXT NOT NULL DEFAULT '';");
			}
		}
		
		if (oldVersion < 46) {
			// kauba miinimumhind
			if (!kasTabelisOnVeerg (db, "kaubad", "minhind")) {
				// Minimum price defaults to 0 for existing goods; getKaubad_MMT and getKaup read
				// it with getDouble.
				db.execSQL("ALTER TABLE kaubad ADD COLUMN minhind REAL NOT NULL DEFAULT 0;");
			}
		}
		
		if (oldVersion < 47) {
			// kauba teine nimetus
			if (!kasTabelisOnVeerg (db, "tellimuseread", "kaubanimetus2")) {
				// Second product name copied onto each document row; salvestaUusDokument refreshes
				// it from the good.
				db.execSQL("ALTER TABLE tellimuseread ADD COLUMN kaubanimetus2 TEXT NOT NULL DEFAULT ''");
			}
			
			if (!kasTabelisOnVeerg (db, "kaubad", "nimetus2")) {
				db.execSQL("ALTER TABLE kaubad ADD COLUMN nimetus2 TEXT NOT NULL DEFAULT '';");
			}
		}
		
		if (oldVersion < 48) {
			// Contact fields on documents and the first- and last-name split on clients; the
			// kliendid additions run unchecked because that table is never rebuilt here.
			db.execSQL("ALTER TABLE tellimused ADD COLUMN kontakteesnimi TEXT DEFAULT '';");
			db.execSQL("ALTER TABLE tellimused ADD COLUMN kontaktperekonnanimi TEXT DEFAULT '';");
			db.execSQL("ALTER TABLE tellimused ADD COLUMN kontakttelefon TEXT DEFAULT '';");
			db.execSQL("ALTER TABLE tellimused ADD COLUMN kontaktemail TEXT DEFAULT '';");

			db.execSQL("ALTER TABLE kliendid ADD COLUMN kontakteesnimi TEXT DEFAULT '';");
			db.execSQL("ALTER TABLE kliendid ADD COLUMN kontaktperekonnanimi TEXT DEFAULT '';");
		}

		if (oldVersion < 49) {
			// Next delivery date is nullable; readKlient reads it through getLongNull so a missing
			// date stays null.
			db.execSQL("ALTER TABLE kliendid ADD COLUMN järgminetarnekpv INTEGER;");
		}
		
		if (oldVersion < 50) {
			// Additional product information as name and value pairs per good.
			kaubainfoTabel(db);
		}
		
		if (oldVersion < 51) {
			// hinnakirja algus- ja lõppaeg
			if (!kasTabelisOnVeerg (db, "hinnakirjad", "algusaeg")) {
				// Validity start and end are nullable; every date query treats a null start as
				// valid from the beginning and a null end as open-ended.
				db.execSQL("ALTER TABLE hinnakirjad ADD COLUMN algusaeg INTEGER;");
			}
			if (!kasTabelisOnVeerg (db, "hinnakirjad", "lõppaeg")) {
				db.execSQL("ALTER TABLE hinnakirjad ADD COLUMN lõppaeg INTEGER;");
			}
		}
		
		if (oldVersion < 52) {
			if (!kasTabelisOnVeerg (db, "hinnakirjad", "km")) {
				// VAT per price row; salvestaUusDokument uses it for Telema documents in place of
				// the good's own VAT.
				db.execSQL("ALTER TABLE hinnakirjad ADD COLUMN km REAL NOT NULL DEFAULT 0;");
			}
		}
		
		if (oldVersion < 53) {
			// indeksid
			db.execSQL("CREATE INDEX IF NOT EXISTS tellimused_kliendikood_index ON tellimused(kliendikood);");
			// These indexes match the ones hinnakirjadeTabel, dokumentideTabel and crmTabel create
			// for fresh installs; IF NOT EXISTS lets the step pass where a rebuild or the version
			// 6 step already made them.
			db.execSQL("CREATE INDEX IF NOT EXISTS tellimused_crm_index ON tellimused(crm);");
			db.execSQL("CREATE INDEX IF NOT EXISTS tellimused_olek_index ON tellimused(olek);");
			
			db.execSQL("CREATE INDEX IF NOT EXISTS hinnakirjad_kampaaniakood_index ON hinnakirjad(kampaaniakood);");
			db.execSQL("CREATE INDEX IF NOT EXISTS hinnakirjad_sortiment_index ON hinnakirjad(sortiment);");
			db.execSQL("CREATE INDEX IF NOT EXISTS hinnakirjad_algusaeg_index ON hinnakirjad(algusaeg);");
			db.execSQL("CREATE INDEX IF NOT EXISTS hinnakirjad_lõppaeg_index ON hinnakirjad(lõppaeg);");
			
			db.execSQL("CREATE INDEX IF NOT EXISTS crm_olek_index ON crm(olek);");
		
			// Below version 24 the survey answer table was just created by gallupiVastusteTabel,
			// which makes this index itself.
			if (oldVersion >= 24) {
				db.execSQL("CREATE INDEX IF NOT EXISTS gallupivastused_küsimuseid_index ON gallupivastused(küsimuseid);");
			}
		}
		
		if (oldVersion < 54) {
			// Registration number for clients, empty by default.
			db.execSQL("ALTER TABLE kliendid ADD COLUMN regnr TEXT DEFAULT '';");
		}

		if (oldVersion < 55) {
			db.execSQL("ALTER TABLE kliendid ADD COLUMN kmregnr TEXT DEFAULT '';");
			db.execSQL("ALTER TABLE kliendid ADD COLUMN jurriigikood TEXT DEFAULT '';");
			db.execSQL("ALTER TABLE kliendid ADD COLUMN fax TEXT DEFAULT '';");
			db.execSQL("ALTER TABLE kliendid ADD COLUMN riigikood TEXT DEFAULT '';");
		}

		if (oldVersion < 56) {
			// taskid created by the version 43 step already has these columns, so each is checked.
			if (!kasTabelisOnVeerg (db, "taskid", "tähtaeg")) {
				db.execSQL("ALTER TABLE taskid ADD COLUMN tähtaeg INTEGER NOT NULL DEFAULT 0;");
			}
			
			if (!kasTabelisOnVeerg (db, "taskid", "muudetud")) {
				db.execSQL("ALTER TABLE taskid ADD COLUMN muudetud INTEGER NOT NULL DEFAULT 0;");
			}
		}
		if (oldVersion < 57) {
			if (!kasTabelisOnVeerg (db, "taskid", "olek")) {
				db.execSQL("ALTER TABLE taskid ADD COLUMN olek INTEGER NOT NULL DEFAULT 0;");
			}
		}
		
		if (oldVersion < 58) {
			// Send time defaults to 0 for older documents; getDokumendid and getDokument read it
			// with getLong.
			db.execSQL("ALTER TABLE tellimused ADD COLUMN saatmiseaeg INTEGER NOT NULL DEFAULT 0;");
		}
		
		if (oldVersion < 59) {
			if (!kasTabelisOnVeerg (db, "taskid", "koostaja")) {
				db.execSQL("ALTER TABLE taskid ADD COLUMN koostaja TEXT DEFAULT '';");
			}
		}
		
		if (oldVersion < 60) {
			// Out-of-stock reason and display comment per document row.
			if (!kasTabelisOnVeerg (db, "tellimuseread", "oosreason")) {
				db.execSQL("ALTER TABLE tellimuseread ADD COLUMN oosreason TEXT DEFAULT '';");
			}
			if (!kasTabelisOnVeerg (db, "tellimuseread", "väljapanekukommentaar")) {
				db.execSQL("ALTER TABLE tellimuseread ADD COLUMN väljapanekukommentaar TEXT DEFAULT '';");
			}
		}
		
		if (oldVersion < 61) {
			if (!kasTabelisOnVeerg (db, "hinnakirjad", "laoseis")) {
				// Stock per price row, nullable so an unknown stock stays null through
				// getDoubleNull.
				db.execSQL("ALTER TABLE hinnakirjad ADD COLUMN laoseis REAL;");
			}
		}

		if (oldVersion < 63) {
			// Sold-out flag and sales price per price row; getHinnakirjaKaubad reads any
			// läbimüüdud above 0 as true.
			if (!kasTabelisOnVeerg (db, "hinnakirjad", "läbimüüdud")) {
				db.execSQL("ALTER TABLE hinnakirjad ADD COLUMN läbimüüdud INTEGER NOT NULL DEFAULT 0;");
			}
			if (!kasTabelisOnVeerg (db, "hinnakirjad", "müügihind")) {
				db.execSQL("ALTER TABLE hinnakirjad ADD COLUMN müügihind REAL;");
			}
		}

		if (oldVersion < 64) {
			// GLN for clients and a copy on documents, both NOT NULL with empty defaults.
			db.execSQL("ALTER TABLE kliendid ADD COLUMN gln TEXT NOT NULL DEFAULT '';");
			db.execSQL("ALTER TABLE tellimused ADD COLUMN kliendigln TEXT NOT NULL DEFAULT '';");
		}

		if (oldVersion < 65) {
			// Document identifier in the Telema format; salvestaDokument builds it when a Telema
			// document reaches olek 3 without one.
			db.execSQL("ALTER TABLE tellimused ADD COLUMN telemaid TEXT NOT NULL DEFAULT '';");
		}

		if (oldVersion < 66) {
			// The version 11 create already includes telemaid, hence the check on crm.
			if (!kasTabelisOnVeerg (db, "crm", "telemaid")) {
				db.execSQL("ALTER TABLE crm ADD COLUMN telemaid TEXT NOT NULL DEFAULT '';");
			}
		}

		if (oldVersion < 67) {
			// Visit start and end coordinates are nullable; uuendaKoordinaadid fills each pair
			// only while it is still null.
			if (!kasTabelisOnVeerg (db, "crm", "alguslaiuskraad")) {
				db.execSQL("ALTER TABLE crm ADD COLUMN alguslaiuskraad REAL;");
			}
			if (!kasTabelisOnVeerg (db, "crm", "alguspikkuskraad")) {
				db.execSQL("ALTER TABLE crm ADD COLUMN alguspikkuskraad REAL;");
			}
			if (!kasTabelisOnVeerg (db, "crm", "lõpplaiuskraad")) {
				db.execSQL("ALTER TABLE crm ADD COLUMN lõpplaiuskraad REAL;");
			}
			if (!kasTabelisOnVeerg (db, "crm", "lõpppikkuskraad")) {
				db.execSQL("ALTER TABLE crm ADD COLUMN lõpppikkuskraad REAL;");
			}
		}

		if (oldVersion < 68) {
			// Client coordinates; readKlient passes both to setLocation, and getKliendid measures
			// distance from the resulting location.
			db.execSQL("ALTER TABLE kliendid ADD COLUMN laiuskraad REAL;");
			db.execSQL("ALTER TABLE kliendid ADD COLUMN pikkuskraad REAL;");
		}

		if (oldVersion < 69) {
			// Campaign code chosen for a document row; salvestaUusDokument and
			// uuendaTellimuseHinnad pass it when looking up the client price.
			if (!kasTabelisOnVeerg (db, "tellimuseread", "kampaania")) {
				db.execSQL("ALTER TABLE tellimuseread ADD COLUMN kampaania TEXT NOT NULL DEFAULT '';");
			}
		}

		if (oldVersion < 70) {
			// Availability is nullable on both tables; getHinnakirjaKaubad reads only the value 1
			// as available.
			if (!kasTabelisOnVeerg (db, "hinnakirjad", "saadaval")) {
				db.execSQL("ALTER TABLE hinnakirjad ADD COLUMN saadaval INTEGER;");
			}
			if (!kasTabelisOnVeerg (db, "tellimuseread", "saadaval")) {
				db.execSQL("ALTER TABLE tellimuseread ADD COLUMN saadaval INTEGER;");
			}
		}

		if (oldVersion < 71) {
			// Print request flag on documents, read as true when above 0.
			db.execSQL("ALTER TABLE tellimused ADD COLUMN prindi INTEGER DEFAULT 0;");
		}

		if (oldVersion < 72) {
			// Picture table; later steps add tarnija, brand, tag and doknr only when absent.
			pildidTabel (db);
		}

		if (oldVersion < 73) {
			// soodusparti tootel märge
			if (!kasTabelisOnVeerg (db, "kaubad", "sooduspartiid")) {
				// Discount-batch marker per good; getKaubad_TelliKMA can filter on it.
				db.execSQL("ALTER TABLE kaubad ADD COLUMN sooduspartiid INTEGER DEFAULT 0;");
			}
		}

		if (oldVersion < 74) {
			// Third rebuild of kaubad; all goods rows are dropped again.
			kaupadeTabel (db);
		}

		if (oldVersion < 75) {
			// rea hind muudetud
			if (!kasTabelisOnVeerg (db, "tellimuseread", "hindmuudetud")) {
				// Marks a row whose price was changed by hand; salvestaUusDokument clears it when
				// it takes the new price-list price.
				db.execSQL("ALTER TABLE tellimuseread ADD COLUMN hindmuudetud INTEGER NOT NULL DEFAULT 0;");
			}
		}

		// Compound index for price lookups by good and client, as used by getHinnakirjaKaubad and
		// the goods joins.
		if (oldVersion < 76) {
			// indeks kliendi / kauba jaoks
			db.execSQL("CREATE INDEX IF NOT EXISTS hinnakirjad_kaupklient_index ON hinnakirjad(kaubakood, kliendikood);");
		}

		// Index on import time, which kustutaAjalugu deletes by.
		if (oldVersion < 77) {
			// indeks aja jaoks
			db.execSQL("CREATE INDEX IF NOT EXISTS hinnakirjad_aeg_index ON hinnakirjad(aeg);");
		}

		if (oldVersion < 78) {
			// Code of the source document a document was made from.
			db.execSQL("ALTER TABLE tellimused ADD COLUMN algdok TEXT DEFAULT '';");
		}

		if (oldVersion < 79) {
			// Supplier on picture rows; the version 72 create already includes it.
			if (!kasTabelisOnVeerg (db, "pildid", "tarnija")) {
				db.execSQL("ALTER TABLE pildid ADD COLUMN tarnija TEXT DEFAULT '';");
			}
		}

		if (oldVersion < 80) {
			// User who made the document, NOT NULL with an empty default.
			db.execSQL("ALTER TABLE tellimused ADD COLUMN kasutaja TEXT NOT NULL DEFAULT '';");
		}

		if (oldVersion < 81) {
			// Survey questions get two category levels; getKüsitluseKüsimused can order by them.
			if (!kasTabelisOnVeerg (db, "gallupiküsimused", "kategooria1")) {
				db.execSQL("ALTER TABLE gallupiküsimused ADD COLUMN kategooria1 TEXT NOT NULL DEFAULT '';");
			}
			if (!kasTabelisOnVeerg (db, "gallupiküsimused", "kategooria2")) {
				db.execSQL("ALTER TABLE gallupiküsimused ADD COLUMN kategooria2 TEXT NOT NULL DEFAULT '';");
			}
		}

		if (oldVersion < 82) {
			// Free comment per survey answer.
			if (!kasTabelisOnVeerg (db, "gallupivastused", "kommentaar")) {
				db.execSQL("ALTER TABLE gallupivastused ADD COLUMN kommentaar TEXT NOT NULL DEFAULT '';");
			}
		}

		if (oldVersion < 83) {
			if (!kasTabelisOnVeerg (db, "gallupiküsimused", "kaal")) {
				// Question weight is nullable and read through getDoubleNull.
				db.execSQL("ALTER TABLE gallupiküsimused ADD COLUMN kaal REAL;");
			}
		}

		if (oldVersion < 84) {
			// Optional-question flag; getKüsitluseKüsimused reads only the value 1 as true.
			if (!kasTabelisOnVeerg (db, "gallupiküsimused", "valikuline")) {
				db.execSQL("ALTER TABLE gallupiküsimused ADD COLUMN valikuline INTEGER DEFAULT 0;");
			}
		}
		
		if (oldVersion < 85) {
			// Special-discount flag per document row.
			if (!kasTabelisOnVeerg (db, "tellimuseread", "erisoodus")) {
				db.execSQL("ALTER TABLE tellimuseread ADD COLUMN erisoodus INTEGER NOT NULL DEFAULT 0;");
			}
		}

		if (oldVersion < 86) {
			// Document identifier stored as text, NOT NULL with an empty default.
			db.execSQL("ALTER TABLE tellimused ADD COLUMN kmaid TEXT NOT NULL DEFAULT '';");
		}

		if (oldVersion < 87) {
			// lisainfo kaubas ja hinnakirjas
			if (!kasTabelisOnVeerg (db, "kaubad", "lisainfo")) {
				// Extra text on goods; the check is needed because kaubad may have been rebuilt
				// with it.
				db.execSQL("ALTER TABLE kaubad ADD COLUMN lisainfo TEXT NOT NULL DEFAULT '';");
			}
			
			// Extra text on price rows; getKaubad_TelliKMA reads it as hlisainfo.
			if (!kasTabelisOnVeerg (db, "hinnakirjad", "lisainfo")) {
				db.execSQL("ALTER TABLE hinnakirjad ADD COLUMN lisainfo TEXT NOT NULL DEFAULT '';");
			}
		}

		if (oldVersion < 88) {
			// partii tellimuse real
			if (!kasTabelisOnVeerg (db, "tellimuseread", "partii")) {
				// Batch code chosen on a document row; salvestaUusDokument clears it when copying
				// rows.
				db.execSQL("ALTER TABLE tellimuseread ADD COLUMN partii TEXT NOT NULL DEFAULT '';");
			}
		}

		if (oldVersion < 89) {
			// kas partiivalik lubatud
			if (!kasTabelisOnVeerg (db, "kaubad", "partiivalik")) {
				// Whether a batch may be chosen for a good; getKaup reads any value above 0 as
				// true.
				db.execSQL("ALTER TABLE kaubad ADD COLUMN partiivalik INTEGER DEFAULT 0;");
			}
		}

		if (oldVersion < 90) {
			// Brand and tag on pictures, both empty by default.
			if (!kasTabelisOnVeerg (db, "pildid", "brand")) {
				db.execSQL("ALTER TABLE pildid ADD COLUMN brand TEXT DEFAULT '';");
			}
			
			if (!kasTabelisOnVeerg (db, "pildid", "tag")) {
				db.execSQL("ALTER TABLE pildid ADD COLUMN tag TEXT DEFAULT '';");
			}
		}

		if (oldVersion < 91) {
			// Delivery-note lines and their reported problems are created together.
			saatelehtedeTabel (db);
			saateleheProbleemideTabel (db);
		}

		if (oldVersion < 92) {
			// Document number on pictures; kustutaAjalugu deletes only pictures that have one.
			if (!kasTabelisOnVeerg (db, "pildid", "doknr")) {
				db.execSQL("ALTER TABLE pildid ADD COLUMN doknr TEXT NOT NULL DEFAULT '';");
			}
		}

		if (oldVersion < 93) {
			// Time of a problem report; kustutaAjalugu deletes problems older than the history
			// period.
			if (!kasTabelisOnVeerg (db, "saateleheprobleemid", "aeg")) {
				db.execSQL("ALTER TABLE saateleheprobleemid ADD COLUMN aeg INTEGER DEFAULT 0;");
			}
		}

		if (oldVersion < 94) {
			// saatelehed is rebuilt again, dropping every stored delivery-note row and giving the
			// table all current columns; the additions after this step then find them present.
			saatelehtedeTabel (db);
		}

		if (oldVersion < 96) {
			// Problems that came from the version 91 create already have dokid.
			if (!kasTabelisOnVeerg (db, "saateleheprobleemid", "dokid")) {
				db.execSQL("ALTER TABLE saateleheprobleemid ADD COLUMN dokid TEXT NOT NULL DEFAULT '';");
			}
		}

		if (oldVersion < 97) {
			// Flag that lets a delivery-note line take a problem choice; getSaatelehed reads only
			// 1 as true.
			if (!kasTabelisOnVeerg (db, "saatelehed", "probleemivalik")) {
				db.execSQL("ALTER TABLE saatelehed ADD COLUMN probleemivalik INTEGER NOT NULL DEFAULT 0;");
			}
		}
		
		if (oldVersion < 98) {
			if (!kasTabelisOnVeerg (db, "kliendid", "filtreering")) {
				// kliendid is altered here with a check, unlike most earlier kliendid steps.
				db.execSQL("ALTER TABLE kliendid ADD COLUMN filtreering TEXT NOT NULL DEFAULT '';");
			}
		}
		
		if (oldVersion < 99) {
			// indeks alguse aja jaoks
			db.execSQL("CREATE INDEX IF NOT EXISTS crm_algus_index ON crm(algus);");
		}
		
		// Moves planned entries out of crm: rows with olek 2 are copied into the new
		// planeeritudcrm table, with järgmiseliik mapped to liik.
		if (oldVersion < 100) {
			// planeeritud crm-i kirjed
			planeeritudCrmTabel (db);

			// A failed copy is swallowed so the upgrade can go on; the delete below runs whether
			// or not the copy succeeded.
			try {
				db.execSQL("INSERT INTO planeeritudcrm (kliendikood, liik, imporditud, järgmine, jrk) SELECT kliendikood, järgmiseliik as liik, imporditud, järgmine, jrk FROM crm where olek=2");
			}
			catch (Exception e) {};
			
			db.delete("crm", "olek=2", null);
		}

		if (oldVersion < 101) {
			// planeeritudCrmTabel already creates both columns, so these checks only matter for
			// tables made in other ways.
			if (!kasTabelisOnVeerg (db, "planeeritudcrm", "filtreering")) {
				db.execSQL("ALTER TABLE planeeritudcrm ADD COLUMN filtreering TEXT NOT NULL DEFAULT '';");
			}
			
			if (!kasTabelisOnVeerg (db, "planeeritudcrm", "lisainfo")) {
				db.execSQL("ALTER TABLE planeeritudcrm ADD COLUMN lisainfo TEXT NOT NULL DEFAULT '';");
			}
		}

		if (oldVersion < 102) {
			// Delivery-note kind and barcode; the version 94 rebuild already added them where it
			// ran.
			if (!kasTabelisOnVeerg (db, "saatelehed", "liik")) {
				db.execSQL("ALTER TABLE saatelehed ADD COLUMN liik NOT NULL DEFAULT 0");
			}
			
			if (!kasTabelisOnVeerg (db, "saatelehed", "joonkood")) {
				db.execSQL("ALTER TABLE saatelehed ADD COLUMN joonkood TEXT NOT NULL DEFAULT '';");
			}
			
			if (!kasTabelisOnVeerg (db, "saateleheprobleemid", "joonkood")) {
				db.execSQL("ALTER TABLE saateleheprobleemid ADD COLUMN joonkood TEXT NOT NULL DEFAULT '';");
			}
		}

		if (oldVersion < 103) {
			// Key and value table read by getVäärtused and written by salvestaVäärtus.
			väärtusteTabel (db);
		}

		if (oldVersion < 104) {
			// Queue of unsent requests, read oldest first by getSaatmataAsjad.
			saatmataTabel (db);
		}

		if (oldVersion < 105) {
			// klientideTabel creates the same index for fresh installs; getKliendid sorts and
			// searches by nimi.
			db.execSQL("CREATE INDEX IF NOT EXISTS kliendid_nimi_index ON kliendid(nimi);");
			
			db.execSQL("CREATE INDEX IF NOT EXISTS planeeritudcrm_järgmine_index ON crm(järgmine);");
		}

		if (oldVersion < 106) {
			// Colour markers of goods per client, used by getKaubad_TelliKMA when
			// Seaded.kasKaubaTunnused() is set.
			kaubaTunnusteTabel (db);
		}		
		
		if (oldVersion < 107) {
			// Free data text per delivery-note line, stored as given by importSaatelehed.
			if (!kasTabelisOnVeerg (db, "saatelehed", "andmed")) {
				db.execSQL("ALTER TABLE saatelehed ADD COLUMN andmed TEXT NOT NULL DEFAULT '';");
			}
		}
		
		if (oldVersion < 108) {
			// Cost price is nullable and read through getDoubleNull.
			if (!kasTabelisOnVeerg (db, "kaubad", "omahind")) {
				db.execSQL("ALTER TABLE kaubad ADD COLUMN omahind REAL;");
			}
		}
		
		if (oldVersion < 109) {
			// Per-good flags of allowed document kinds; each position is tested by the dokliik
			// filters.
			if (!kasTabelisOnVeerg (db, "kaubad", "dokliigid")) {
				db.execSQL("ALTER TABLE kaubad ADD COLUMN dokliigid TEXT NOT NULL DEFAULT '';");
			}
		}
		
		if (oldVersion < 110) {
			// Delivery method on documents.
			if (!kasTabelisOnVeerg (db, "tellimused", "tarneviis")) {
				db.execSQL("ALTER TABLE tellimused ADD COLUMN tarneviis TEXT NOT NULL DEFAULT '';");
			}
		}
		
		if (oldVersion < 111) {
			// Problem text on documents.
			if (!kasTabelisOnVeerg (db, "tellimused", "probleem")) {
				db.execSQL("ALTER TABLE tellimused ADD COLUMN probleem TEXT NOT NULL DEFAULT '';");
			}
		}
		
		if (oldVersion < 112) {
			// Campaign price per document row, 0 by default.
			if (!kasTabelisOnVeerg (db, "tellimuseread", "kampaaniahind")) {
				db.execSQL("ALTER TABLE tellimuseread ADD COLUMN kampaaniahind REAL NOT NULL DEFAULT 0;");
			}
		}
		
		if (oldVersion < 113) {
			// Table of client presence intervals per user; an open stay has lõpp 0.
			kliendiJuuresTabel (db);
		}
	}


	// Kontrollib, kas tabelis on antud nimega veerg; vea korral loetakse, et veerg on olemas
	private boolean kasTabelisOnVeerg(SQLiteDatabase db, String tabel, String veergNimi){
		// The table name is joined straight into the SQL text, so only the literal table names of
		// onUpgrade are passed in.
		try {
			// One row at most is asked for; the cursor's column names exist even when the table is
			// empty, which is all this check needs.
			Cursor c = db.rawQuery("select * from " + tabel + " limit 0,1", null);
			// getColumnIndex returns -1 when no column has that name, the only case reported as
			// absent.
			if ( c.getColumnIndex(veergNimi) == -1)
				return false;

		}
		catch(Exception e){
			// Errors are logged and the method then answers true, so a failing check skips the
			// ALTER instead of running it.
			Util.log(e.getMessage());
		}

		return true;
	}

	private void klientideTabel(SQLiteDatabase db) {
		// Drops and recreates kliendid. Text columns are NOT NULL with empty defaults, while
		// järgminetarnekpv, laiuskraad and pikkuskraad stay nullable so readKlient can keep
		// unknown values as null. kood is indexed but not unique.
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
		qc += ", järgminetarnekpv INTEGER";
		qc += ", laiuskraad REAL";
		qc += ", pikkuskraad REAL";
		qc += ", filtreering TEXT NOT NULL DEFAULT ''";
		qc += ");";
		db.execSQL(qc);
		db.execSQL("CREATE INDEX kliendid_kood_index ON kliendid(kood);");
		// The name index serves the LIKE search and the ordering in getKliendid.
		db.execSQL("CREATE INDEX kliendid_nimi_index ON kliendid(nimi);");
	}

	private void kaupadeTabel(SQLiteDatabase db) {
		// Drops and recreates kaubad. kood is UNIQUE, so when an import holds the same code twice
		// the second insert fails and returns -1 while the batch goes on. laoseis and omahind are
		// nullable; kastis defaults to 1.
		db.execSQL("DROP TABLE IF EXISTS kaubad");
		String qc = "CREATE TABLE kaubad (kood TEXT UNIQUE NOT NULL DEFAULT '', nimetus TEXT NOT NULL DEFAULT '', " +
				"nimetus2 TEXT NOT NULL DEFAULT ''";
		qc += ", joonkood TEXT NOT NULL DEFAULT ''";
		qc += ", kastis INTEGER NOT NULL DEFAULT 1";
		qc += ", hind REAL NOT NULL DEFAULT 0";
		qc += ", km REAL NOT NULL DEFAULT 0";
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
		db.execSQL("CREATE INDEX kaubad_kood_index ON kaubad(kood);");
		db.execSQL("CREATE INDEX kaubad_grupp_index ON kaubad(grupp);");
		// Barcode index used by getKaubadJoonkoodiga.
		db.execSQL("CREATE INDEX kaubad_joonkood_index ON kaubad(joonkood);");
	}

	private void pakenditeTabel(SQLiteDatabase db) {
		// Packaging units per good: kogus is how many base units one package holds, 1 by default;
		// laoseis is nullable.
		db.execSQL("DROP TABLE IF EXISTS pakendid");
		String qc = "CREATE TABLE pakendid (kaubakood TEXT NOT NULL DEFAULT '', nimetus TEXT NOT NULL DEFAULT '', " +
			"kogus REAL NOT NULL DEFAULT 1";
		qc += ", laoseis REAL";
		qc += ");";
		db.execSQL(qc);
		db.execSQL("CREATE INDEX pakendid_kaubakood_index ON pakendid(kaubakood);");
	}
			
        private void kaubagruppideTabel(SQLiteDatabase db) {
		// Product groups form a tree through ülemgrupp; top-level groups have an empty parent,
		// which getAlamKaubagrupid finds with ifnull(ülemgrupp, '') = ''.
		db.execSQL("DROP TABLE IF EXISTS kaubagrupid");
		String qc = "CREATE TABLE kaubagrupid (kood TEXT NOT NULL DEFAULT '', nimetus TEXT NOT NULL DEFAULT '', " +
			"ülemgrupp TEXT NOT NULL DEFAULT '');";
		db.execSQL(qc);
		db.execSQL("CREATE INDEX kaubagrupid_kood_index ON kaubagrupid(kood);");
	}
        
    private void dokumentideTabel(SQLiteDatabase db) {
		// Documents have no declared key: every method addresses them by SQLite's rowid, and
		// tellimuseread.tellimus holds that rowid. liik and olek default to -1 here, though
		// salvestaDokument always writes both.
		db.execSQL("DROP TABLE IF EXISTS tellimused");
		String qc = "CREATE TABLE tellimused (doknr TEXT NOT NULL DEFAULT '', kliendikood TEXT NOT NULL DEFAULT '', " +
			"kliendinimi TEXT NOT NULL DEFAULT ''";
		qc += ", kliendigln TEXT NOT NULL DEFAULT ''";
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
        
        private void dokumendiRidadeTabel(SQLiteDatabase db) {
		// Document rows point at their document through tellimus. hind and allahindlus are
		// nullable: a null hind makes the summa formulas fall back to baashind, and a null
		// allahindlus counts as zero.
		db.execSQL("DROP TABLE IF EXISTS tellimuseread");
		String qc = "CREATE TABLE tellimuseread (tellimus INTEGER NOT NULL DEFAULT 0, kaubakood TEXT NOT NULL DEFAULT '', " +
			"kaubanimetus TEXT NOT NULL DEFAULT ''";
		qc += ", kaubanimetus2 TEXT NOT NULL DEFAULT ''";
		qc += ", kogus REAL NOT NULL DEFAULT 0";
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
        
        private void seadeteTabel(SQLiteDatabase db) {
		// Connection settings; salvestaSeaded keeps the table at one row by updating before it
		// inserts.
		db.execSQL("DROP TABLE IF EXISTS seaded");
                String qc = "CREATE TABLE seaded (omanik TEXT, kasutaja TEXT, parool TEXT, server TEXT);";
		db.execSQL(qc);
	}
        
        private void hinnakirjadeTabel(SQLiteDatabase db) {
		// Price rows are keyed by kliendikood, which holds a client code, a price category code
		// (the client's hinnakat) or Klient.baasKliendikood for the base list. algusaeg and
		// lõppaeg are nullable for open-ended validity; aeg records import time for
		// kustutaAjalugu.
		db.execSQL("DROP TABLE IF EXISTS hinnakirjad");
		String qc = "CREATE TABLE hinnakirjad (kliendikood TEXT NOT NULL DEFAULT '', kaubakood TEXT NOT NULL DEFAULT '', " +
			"hind REAL NOT NULL DEFAULT 0";
		qc += ", km REAL NOT NULL DEFAULT 0";
		qc += ", kliendibaashind REAL";
		qc += ", minkogus REAL NOT NULL DEFAULT 0";
		qc += ", aeg INTEGER NOT NULL DEFAULT 0";
		qc += ", kampaaniakood TEXT NOT NULL DEFAULT ''";
		qc += ", sortiment INTEGER NOT NULL DEFAULT 1";
		qc += ", tüübikood TEXT NOT NULL DEFAULT ''";
		qc += ", tüübinimi TEXT NOT NULL DEFAULT ''";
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
		db.execSQL("CREATE INDEX hinnakirjad_kaupklient_index ON hinnakirjad(kaubakood, kliendikood);");
		db.execSQL("CREATE INDEX hinnakirjad_aeg_index ON hinnakirjad(aeg);");
	}

	private void crmTabel(SQLiteDatabase db) {
		// Visits and other events. liik is declared as text but written from an int; olek, algus,
		// lõpp and järgmine are NOT NULL with 0 defaults, and the four coordinate columns are
		// nullable.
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
		// grupikood is UNIQUE, so marking a group as favourite twice leaves a single row.
		db.execSQL("DROP TABLE IF EXISTS lemmikgrupid");
		String qc = "CREATE TABLE lemmikgrupid (grupikood TEXT UNIQUE);";
		db.execSQL(qc);
		qc = "CREATE INDEX lemmikgrupid_grupikood_index ON lemmikgrupid(grupikood);";
		db.execSQL(qc);
	}

	private void gallupiteTabel(SQLiteDatabase db){
		// Survey headers; an empty kliendikood marks a survey not tied to one client in the
		// non-Telema branch of getGallupid.
		db.execSQL("DROP TABLE IF EXISTS gallupid");
		String qc = "CREATE TABLE gallupid (gallupid INTEGER NOT NULL DEFAULT 0, nimetus TEXT NOT NULL DEFAULT '', kliendikood TEXT NOT NULL DEFAULT ''";
		qc += ", eeltäidetud INTEGER NOT NULL DEFAULT 0";
		qc += ");";
		db.execSQL(qc);
		qc = "CREATE INDEX gallupid_kliendikood_index ON gallupid(kliendikood);";
		db.execSQL(qc);
	}

	private void gallupiKüsimusteTabel(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS gallupiküsimused");
		// Survey questions; vastused holds the answer choices as a single text written by
		// vastusedToString and read back by vastusedFromString.
		String qc = "CREATE TABLE gallupiküsimused (küsimuseid INTEGER NOT NULL DEFAULT 0" +
				", gallupid INTEGER NOT NULL DEFAULT 0" +
				", tekst TEXT NOT NULL DEFAULT ''" +
				", vastuseliik TEXT NOT NULL DEFAULT ''";
		qc += ", vastused TEXT NOT NULL DEFAULT ''";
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

	private void gallupiVastusteTabel(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS gallupivastused");
		// Survey answers per question and per document; dokid is the tellimused rowid, which is
		// how kustutaDokument removes a document's answers.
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
		// Client balance figures; amounts are REAL while counts, flags and the balance date are
		// kept as received text.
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
		// Unpaid invoices per client; amounts and due date are stored as text exactly as imported.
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


  // **********************************
  // parhis
  // **********************************

  /**
   * Tekitab tabeli
   *
   * @param db SQLite andmebaas
   */
  private void parhisTabel(SQLiteDatabase db) {
    // kpv is stored as text, so the ordering by kpv desc in the parhis readers compares text,
    // which follows date order only for formats that sort that way.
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
    // id is the task's external number, separate from rowid. Rows of liik 'Note' live here too and
    // are merged in importTaskid rather than replaced.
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
    // Name and value pairs of extra product information, indexed by good code for getKaubainfo.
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
    // Picture rows point at image files by failinimi and link to a visit through crmid or to a
    // delivery note through doknr; the file name is indexed for getPilt and kustutaPilt.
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
    // One row per delivery-note line, with the header fields repeated on every line; getSaatelehed
    // rebuilds headers by grouping rows on dokid. Lines added locally get reaid values below the
    // imported ones.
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
    // Problem reports for delivery-note lines; salvestaSaateleheProbleem deletes before it
    // inserts, keeping at most one report per reaid and dokid pair.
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
    // Planned visits. imporditud is 1 for rows from an import and 0 for locally entered ones; jrk
    // is a nullable manual order that importKmaPlaneeritudCrm carries over and vahetaCrmJärjestus
    // rewrites.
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
    // Simple id to text store; salvestaVäärtus updates by id and inserts only when no row matched.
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
    // Queue of requests waiting to be sent; rowid order is the order they were stored.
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
    // Colour per client and good, with aeg set at import so kustutaAjalugu can drop old markers.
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
    // Presence at a client per user: salvestaKliendiJuurdeSaabumine inserts with lõpp left at 0,
    // and salvestaKliendiJuurestLahkumine sets lõpp on rows still at 0.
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
    // Deletes every row of the table. It runs outside the callers' import transactions, so the
    // emptying stays committed even when the batch insert that follows is rolled back.
    SQLiteDatabase db = this.getWritableDatabase();
    db.delete(tabel, null, null);
  }

  /**
   * Progressi teavitamine EventBusi kaudu, ainult kui protsent muutus
   *
   * @param progress progress vahemikus 0 kuni 1
   */
  public void setProgress(double progress) {
    // Converts a fraction to a whole percentage and posts it only when it changed; for example
    // 0.124 and 0.118 both round to 12, so the second call sends nothing. Callers pass 0 at the
    // end of an import, which resets the shared value for the next one.
    int i = (int) Math.round(progress * 100.0);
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
    // A null or empty list returns before emptying, so the stored clients stay as they were; a
    // non-empty list replaces the whole table.
    if (kliendid == null || kliendid.isEmpty()) return;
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
        // Inserted inside one transaction, so either all clients are committed or, if an exception
        // leaves the loop, none are.
        db.insert("kliendid", null, content);
        progress++;
        // Progress is the share of clients inserted so far, e.g. the 50th of 200 posts 25.
        setProgress(progress / kliendid.size());
      }
      db.setTransactionSuccessful();
    }
    finally {
      db.endTransaction();
    }
    // Posting 0 after the loop resets the shared progress value; the posted event follows only if
    // the last value was not already 0.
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
    // Builds one SQL statement from the search text and the flags, runs it, and then applies
    // further filters in Java: extra search words, GPS distance and the final distance sort.
    ArrayList<Klient> list = new ArrayList();

    SQLiteDatabase db = this.getReadableDatabase();

    // Only the first word goes into SQL LIKE; every word is later checked through klient.otsingud.
    // For "shop north", SQL matches "shop" and rows that fail otsingud for both words are dropped.
    // An empty text splits to one empty word, giving %% patterns that match every client.
    String[] sõnad = otsi.trim().split(" ");
    // Both case forms are searched because SQLite's LIKE ignores case only for ASCII letters, so a
    // lower and an upper pattern are needed for letters such as õ and Õ.
    String suurtähed = sõnad[0].toUpperCase();
    String väiketähed = sõnad[0].toLowerCase();

    // Midnight of today from Util.getDateOnlyMillis. planeeritudcrm.järgmine is compared to it by
    // equality, so planned dates must be stored as the same date-only millis.
    Calendar tänaKP = Calendar.getInstance();
    tänaKP.setTimeInMillis(Util.getDateOnlyMillis(System.currentTimeMillis()));

    Calendar homneKP = (Calendar) tänaKP.clone();
    homneKP.add(Calendar.DAY_OF_MONTH, 1);

    // Read once because it decides both the extra columns and the ordering below.
    boolean kasG4S = Seaded.kasG4S();

    // selekt
    String sql = "SELECT distinct k.kood, k.nimi, k.gln, k.aadress";
    // Client columns listed one by one so readKlient can fetch them by name; the list must stay in
    // step with readKlient.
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

    // Drivers see today's planned entry through the pc2 join; max() is needed because group by
    // k.kood folds several joined rows into one client row.
    if (Seaded.kasutaja.autojuht) {
      sql += ", max(pc2.olek) as planeeritudolek";
      sql += ", pc2.lisainfo as planeeritudlisainfo";
      if (kuupaevaNimed || kasG4S) {
        sql += ", max(pc2.rowid) as planeeritudcrmid";
        sql += ", max(pc2.jrk) as jrkorder";
      }
    }
    else {
      // Other users get the latest visit start and the latest document time per client, from the
      // crm and tellimused joins.
      sql += ", max(crm.algus) as viimanesündmus";
      sql += ", max(tellimused.tellimuseaeg) as viimanedokument";
    }
    sql += ", k.laiuskraad";
    sql += ", k.pikkuskraad";
    // tabel kliendid
    sql += " from kliendid k";
    // left join crm
    if (!Seaded.kasutaja.autojuht) {
      // crm is joined only for non-drivers, whose select list reads max(crm.algus).
      sql += " left join crm on(k.kood = crm.kliendikood)";
    }

    // The planeeritudcrm join named pc is added only when a date or filter condition below refers
    // to pc.
    if (filtrid != null && filtrid.size() > 0 || kuupaevaNimed || homnanedNimed || soovitudKuupaev > 0) {
      sql += " left join planeeritudcrm pc on(k.kood = pc.kliendikood)";
    }

    if (Seaded.kasutaja.autojuht) {
      // Today's millis are joined into the text as a number, restricting pc2 to entries planned
      // for today.
      sql += " left join planeeritudcrm pc2 on (k.kood = pc2.kliendikood and pc2.järgmine=" + tänaKP.getTimeInMillis() + ")";
    }

    // left join tellimused
    sql += " left join tellimused on(k.kood = tellimused.kliendikood)";
    // where
    sql += " where (k.nimi like ? or k.kood like ? or k.nimi like ? or k.kood like ?)";

    // The four arguments match the four LIKE placeholders in order: lower case for name and code,
    // then upper case for name and code.
    ArrayList<String> args = new ArrayList<>();
    args.add("%" + väiketähed + "%");
    args.add("%" + väiketähed + "%");
    args.add("%" + suurtähed + "%");
    args.add("%" + suurtähed + "%");

    // planeeritud kuupäevad
    if (kuupaevaNimed || homnanedNimed || soovitudKuupaev > 0) {
      // Starting with 1 <> 1 lets each chosen date be added as "or ..."; with kuupaevaNimed and a
      // soovitudKuupaev S the text becomes and (1 <> 1 or pc.järgmine=T or pc.järgmine=S), T being
      // today.
      sql += " and (1 <> 1";
      if (kuupaevaNimed) {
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
      // A filter word matches either the client's own filtreering or that of a planned entry from
      // today on; each word adds two arguments in the same order as its two placeholders.
      sql += " and (1<>1";
      for (String filtreering : filtrid) {
        sql += " or k.filtreering like ?";
        sql += " or (pc.järgmine>=" + tänaKP.getTimeInMillis() + " and pc.filtreering like ? )";
        args.add("%" + filtreering + "%");
        args.add("%" + filtreering + "%");
      }
      sql += ")";
    }

    // Grouping by client code folds the duplicate rows the crm, planeeritudcrm and tellimused
    // joins produce.
    sql += " group by k.kood";

    // Drivers with kuupaevaNimed get today's list ordered by planned state, then by jrk with
    // unnumbered clients last through ifnull(jrkorder, 99999), then by name.
    if (Seaded.kasutaja.autojuht) {
      sql += " order by";
      if (kuupaevaNimed) {
        sql += " planeeritudolek asc, ";
      }
      if (kuupaevaNimed || kasG4S) {
        sql += " ifnull(jrkorder, 99999) asc,";
      }
      sql += " k.nimi";
    }
    else {
      sql += " order by k.nimi";
    }

    // piirangud
    if (!Seaded.kasTelema && Seaded.kasutaja.ridadeArv > 0 && !asukohaFilter) {
      // The row limit applies in SQL only when no distance filter is active; with the distance
      // filter the list is sorted and cut in Java below, so the nearest clients are kept rather
      // than the first by name.
      sql += " limit " + Seaded.kasutaja.ridadeArv;
    }

    // try-with-resources closes the cursor even when a row mapping throws.
    try (Cursor cursor = db.rawQuery(sql, args.toArray(new String[0]))) {
      if (cursor.moveToFirst()) {
        do {
          // readKlient fills the common columns; the mode-specific columns are read afterwards.
          Klient klient = readKlient(cursor);

          if (!Seaded.kasutaja.autojuht) {
            klient.viimaneSündmus = getLong(cursor, "viimanesündmus");
            klient.viimaneDokument = getLong(cursor, "viimanedokument");
          }

          // Multi-word searches keep only clients for which otsingud accepts all words.
          if (sõnad.length > 1 && !klient.otsingud(sõnad)) {
            continue;
          }

          // Distance is worked out only outside Telema mode, and only when both the device
          // position and the client location are known.
          if (!Seaded.kasTelema) {
            if (Olekud.gpsAsukoht != null && klient.location != null) {
              klient.kaugus = Olekud.gpsAsukoht.distanceTo(klient.location);
            }
            // The distance filter drops clients when there is no GPS fix, when the client has no
            // location, or when the distance in metres, as distanceTo returns it, is above
            // Seaded.kasutaja.asukohaFilter.
            if (asukohaFilter && (Olekud.gpsAsukoht == null || klient.kaugus == null || klient.kaugus > Seaded.kasutaja.asukohaFilter)) {
              continue;
            }
          }

          if (Seaded.kasutaja.autojuht) {
            klient.planeeritudCrmID = getLong(cursor, "planeeritudcrmid");
            klient.planeeritudCrmOlek = getInt(cursor, "planeeritudolek");
            // Today's planned remark is appended to lisainfo2 on a new line when lisainfo2 already
            // has text.
            if (klient.lisainfo2.length() > 0) klient.lisainfo2 += "\r\n";
            klient.lisainfo2 += getString(cursor, "planeeritudlisainfo");
          }
          list.add(klient);
        }
        while (cursor.moveToNext());
      }
    }

    // Every client left after the distance filter has a non-null kaugus, so the comparator never
    // meets null.
    if (asukohaFilter && !Seaded.kasTelema) {
      Collections.sort(list, (klient1, klient2) -> klient1.kaugus.compareTo(klient2.kaugus));
      if (Seaded.kasutaja.ridadeArv > 0 && list.size() > Seaded.kasutaja.ridadeArv) {
        // Cut to the configured row count after sorting, so the nearest ridadeArv clients remain.
        list = new ArrayList(list.subList(0, Seaded.kasutaja.ridadeArv));
      }
    }

    return list;
  }


    // Salvestab dokumendi
    public void salvestaDokument(Dokument dokument) {
        // Kui Telema režiimis, siis määrame dokumendile unikaalse ID
        if (dokument == null)
            return;
        // For a stored Telema document reaching olek 3 without an identifier, the identifier
        // already stored for it is reused; otherwise one is built from the user name, a hyphen and
        // the document time in the pattern yyyyMMddHHmmssSS.
        if (Seaded.kasTelema && dokument.ID > 0 && dokument.olek == 3 && dokument.telemaID.length() == 0) {
            Dokument vanaDokument = getDokument(dokument.ID);
            if (vanaDokument != null && vanaDokument.telemaID.length() > 0)
                dokument.telemaID = vanaDokument.telemaID;
            else
                dokument.telemaID = Seaded.kasutaja.kasutajanimi + "-" + new SimpleDateFormat("yyyyMMddHHmmssSS").format(dokument.aeg);
        }

        // Every column is written on each save, so a field left unset on the object overwrites the
        // stored value.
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
            // A new document is inserted and gets the returned rowid; if the insert fails and
            // returns -1, the ID stays at 0 or below, and callers such as salvestaUusDokument see
            // that.
            long id = sqLiteDatabase.insert("tellimused", null, cv);
            if (id > 0)
                dokument.ID = id;
            cv.clear();
        } else
            sqLiteDatabase.update("tellimused", cv, "rowid=" + dokument.ID, null);

        // CRM-i lõpuaja tühistamine
        if (dokument.olek == 1) {
            // Saving with olek 1 reopens the linked visit: if that visit has an end time but its
            // olek is still 0, the end time is cleared and the visit is saved again.
            Crm crm = getCrm(dokument.crm);
            if (crm != null && crm.lõpp > 0 && crm.olek == 0) {
                crm.lõpp = 0;
                salvestaCrm(crm);
            }
        }

        // Posted on every save, insert or update, so listeners refresh after any document change.
        EventBus.getDefault().post(new MessageEvent(18));
    }

    // Dokumentide lugemine
    public ArrayList<Dokument> getDokumendid() {
        // All documents of all clients, with no visit, state or date filter.
        return getDokumendid(null, 0, false, 0);
    }

    /**
     * crm 0 means no visit filter in the main overload, so getDokumendid(0) returns everything.
     */
    public ArrayList<Dokument> getDokumendid(long crm) {
        return getDokumendid(null, crm, false, 0);
    }

    /**
     * With ainultAktiivsed, documents whose olek is 2 are left out.
     */
    public ArrayList<Dokument> getDokumendid(long crm, boolean ainultAktiivsed) {
        return getDokumendid(null, crm, ainultAktiivsed, 0);
    }

    /**
     * Every document of one client, despite the method's name not only orders.
     */
    public ArrayList<Dokument> getTellimused(String kliendikood) {
        return getDokumendid(kliendikood, 0, false, 0);
    }

    /**
     * Adds a condition only for each filter given, joined with and; no filters leaves the where
     * text empty, which returns every document. The date filter is applied in Java after reading.
     */
    public ArrayList<Dokument> getDokumendid(String kliendikood, long crm, boolean ainultAktiivsed, long kuupäev) {
        ArrayList<Dokument> dokumendid = new ArrayList<>();

        SQLiteDatabase sqLiteDatabase = getReadableDatabase();

        String where = "";
        ArrayList<String> arguments = new ArrayList<>();

        // Koostame SQL-i tingimuse ja selle argumendid
        if (kliendikood != null) {
            // The argument list grows in the same order as the placeholders are added to the where
            // text.
            arguments.add(kliendikood);
            where = "kliendikood=?";
        }
        if (crm != 0) {
            if (where.length() > 0)
                where += " and ";
            where += "crm=?";
            // The visit id is sent as text; SQLite compares it with the integer column by numeric
            // affinity.
            arguments.add(crm + "");
        }
        if (ainultAktiivsed) {
            if (where.length() > 0)
                where += " and ";
            where += "olek <> ?";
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
        // Document total without VAT per row: kogus × (hind, or baashind when hind is null) × (100
        // − discount)/100. For kogus 2, hind null, baashind 10 and allahindlus 15 the total is 2 ×
        // 10 × 85/100 = 17.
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

        // Newest documents first, since rowid grows with each insert.
        try (Cursor cur = sqLiteDatabase.query("tellimused", columns.toArray(new String[0]), where, arguments.toArray(new String[0]), null, null, "rowid desc")) {
            if (cur.moveToFirst()) {
                do {
                    Dokument dokument = new Dokument();
                    // The time is read first because the date filter needs it before the rest of
                    // the row is mapped; kuupäev must be date-only millis to compare equal with
                    // Util.getDateOnlyMillis of the document time.
                    dokument.aeg = getLong(cur, "tellimuseaeg");

                    // Kui aktiivne on ka kuupäeva filter, siis see ka rakendame
                    if (kuupäev <= 0 || Util.getDateOnlyMillis(dokument.aeg) == kuupäev) {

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
        // Deletes the rows, then the document, then its survey answers, each by the same id, and
        // posts the same event as a save.
        SQLiteDatabase db = getReadableDatabase();
        db.delete("tellimuseread", "tellimus=?", new String[]{Long.toString(id)});
        db.delete("tellimused", "rowid=?", new String[]{Long.toString(id)});
        db.delete("gallupivastused", "dokid=?", new String[]{Long.toString(id)});
        EventBus.getDefault().post(new MessageEvent(18));
    }

    // Antud dokumendi lugemine
    public Dokument getDokument(long dokID) {
        // Reads the header by rowid and then fills both totals with separate queries, so summa
        // here comes from getDokumendiSumma rather than the subquery getDokumendid uses.
        Dokument dokument = null;

        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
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
            // Both totals are summed from the stored rows, without VAT and with VAT.
            dokument.summa = getDokumendiSumma(dokument.ID, false);
            dokument.summaKäibemaksuga = getDokumendiSumma(dokument.ID, true);
        }

        return dokument;
    }

    // Kaubakirjete importimine baasi
    public void importKaubad(ArrayList<Kaup> kaubad) {
        // The table is emptied before the null check, so a null list leaves no goods at all.
        tühjendaTabel("kaubad");
        if (kaubad == null)
            return;

        ContentValues cv;
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        double done = 0.0;
        int uuisTooteteArv = 0;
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
                // A code already inserted makes this insert fail on the UNIQUE column and return
                // -1; the loop goes on with the next good.
                sqLiteDatabase.insert("kaubad", null, cv);
                done++;
                setProgress(done / kaubad.size());

                // New products are counted during the same pass and the total is stored in
                // Olekud.uudistoodeteArv afterwards.
                if (kaup.uudistoode)
                    uuisTooteteArv++;
            }

            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
        Olekud.uudistoodeteArv = uuisTooteteArv;
        setProgress(0);

        // Raises the flag that KaubaFiltrid reads, since the goods list has changed.
        KaubaFiltrid.uuendaFiltreid = true;
    }

    // Loeb kõigi kaupade koodid ja pildid andmebaasist
    public ArrayList<Kaup> getKõikKaubad() {
        // Only kood and pilt are filled on each good; the other fields keep their defaults.
        ArrayList<Kaup> kaubad = new ArrayList<>();

        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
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
        // Telema mode uses getKaubad_MMT, passing crmID as its date argument; other modes use
        // getKaubad_TelliKMA, passing crmID as its date and tellimusID as its document-kind
        // argument.
        if (Seaded.kasTelema)
            return getKaubad_MMT(filter, crmID, false);
        else
            return getKaubad_TelliKMA(filter, crmID, tellimusID);
    }


    /**
     * Lists goods for the Telema mode. Each good is joined to one chosen price row (hinnakirjaid);
     * goods without a chosen row are left out, and the remaining filters come from the Filter
     * object.
     */
    public ArrayList<Kaup> getKaubad_MMT(Filter filter, Long kuupäev, boolean kuvaGrupeerituna) {
        ArrayList<Kaup> tagastada = new ArrayList<>();

        // The price category code of the client is used when the client exists; otherwise the
        // client code itself stands in for it.
        String hinnakiriToode = filter.kliendikood;
        Klient klient = getKlient(filter.kliendikood);
        if (klient != null)
            hinnakiriToode = klient.hinnaKatKood;

        // Twice the current time sorts rows without an end time after every real end time in the
        // ordering below.
        String nüüdaeg = Long.toString(System.currentTimeMillis() * 2);
        ArrayList<String> veerud = new ArrayList<>();
        ArrayList<String> parameetrid = new ArrayList<>();
        // kuupäeva korral eelistatakse kliendi, siis hinnakategooria ja viimasena baashinnakirja rida
        String hinnakirjad;
        // With a date, price rows are looked up for the client, then for the category, then for
        // the base list, each valid on that date.
        if (kuupäev != null) {
            // Template for one source: for each good k, the rowid of that list's row valid on
            // <kpv>, latest start first, tagged with <jrk>. The outer select keeps only non-null
            // rowids.
            String hinnakiri = "select (select rowid from hinnakirjad where kliendikood='<kliendikood>' and kaubakood=k.kood and (algusaeg<=<kpv> or algusaeg is null) and (lõppaeg >= <kpv> or lõppaeg is null) order by algusaeg desc, ifnull(lõppaeg, " + nüüdaeg + ")) as hid, <jrk> as jrk where hid is not null";
            // The three sources are unioned and, further down, ordered by jrk with limit 1, so the
            // client row wins, then the category row, then the base row. For a good with only a
            // category row and a base row, the category row's rowid is chosen.
            hinnakirjad = "select hid from(" + hinnakiri.replace("<kliendikood>", sqlTekst(filter.kliendikood)).replace("<kpv>", kuupäev.toString()).replace("<jrk>", "1") + " union ";
            hinnakirjad += hinnakiri.replace("<kliendikood>", sqlTekst(hinnakiriToode)).replace("<kpv>", kuupäev.toString()).replace("<jrk>", "2") + " union ";
            // The base list code is put into the text without quote doubling, unlike the client
            // and category codes above.
            hinnakirjad += hinnakiri.replace("<kliendikood>", Klient.baasKliendikood).replace("<kpv>", kuupäev.toString()).replace("<jrk>", "3");
        } else {
            // Without a date only the base list is consulted, again taking the row with the latest
            // start.
            hinnakirjad = "select hid from(" + ("select (select rowid from hinnakirjad where kliendikood='<kliendikood>' and kaubakood=k.kood order by algusaeg desc, ifnull(lõppaeg, " + nüüdaeg + ")) as hid where hid is not null").replace("<kliendikood>", Klient.baasKliendikood);
        }
        hinnakirjad += ")";
        if (kuupäev != null)
            hinnakirjad += " order by jrk";
        hinnakirjad += " limit 1";

        veerud.add("k.kood");
        veerud.add("(" + hinnakirjad + ") as hinnakirjaid");
        veerud.add("k.nimetus");
        veerud.add("k.nimetus2");
        veerud.add("joonkood");
        veerud.add("kastis");
        veerud.add("k.km");
        veerud.add("k.laoseis");
        veerud.add("pilt");
        veerud.add("põhiühik");
        veerud.add("müügiühik");
        veerud.add("minhind");
        veerud.add("h.hind");
        veerud.add("h.kliendikood");
        veerud.add("ifnull(h.kampaaniakood, '') as kampkood");
        veerud.add("ifnull(h.tüübikood, '') as tüüp");
        veerud.add("ifnull(k.grupp, '') as grupp");
        // The mark count is selected only when exactly one of märgitud and märkimata is set; it
        // counts rows of this good in document filter.tellimus.
        if (filter.märgitud ^ filter.märkimata)
            veerud.add("(select counT(*) from tellimuseread t where k.kood=t.kaubakood and t.tellimus=" + Long.toString(filter.tellimus) + ") as märgitud");

        String filtrid = "";

        if (filter.grupp != null) {
            // The chosen group and its direct subgroups match; getAlamKaubagrupid returns one
            // level only, so grandchildren do not match.
            parameetrid.add(filter.grupp.kood);
            filtrid = "(grupp=?";
            for (Kaubagrupp g : getAlamKaubagrupid(filter.grupp.kood, false)) {
                filtrid += " or grupp=?";
                parameetrid.add(g.kood);
            }
            filtrid += ")";
        }

        if (filter.otsing != null) {
            if (filter.otsing.length() > 1) {
                // '=' is the LIKE escape character: '=' is doubled and '_' escaped so an
                // underscore matches itself, while '%' is left as a wildcard. Searching "a_b"
                // gives the pattern %a=_b%. Searches of one character are ignored.
                String otsing1 = "%" + filter.otsing.toLowerCase().replaceAll("=", "==").replaceAll("_", "=_") + "%";
                String otsing2 = "%" + filter.otsing.toUpperCase().replaceAll("=", "==").replaceAll("_", "=_") + "%";

                if (filtrid.length() > 0) filtrid += " and ";
                filtrid += "(k.nimetus like ? escape '=' or k.kood like ? escape '=' or joonkood like ? escape '=' or k.nimetus like ? escape '=' or k.kood like ? escape '=' or joonkood like ? escape '=')";
                parameetrid.add(otsing1);
                parameetrid.add(otsing1);
                parameetrid.add(otsing1);
                parameetrid.add(otsing2);
                parameetrid.add(otsing2);
                parameetrid.add(otsing2);
            }
        }
        if (filter.sortiment) {
            if (filtrid.length() > 0) filtrid += " and ";
            // The assortment filter keeps price rows marked sortiment 1 that belong to the client
            // or to its category.
            filtrid += "(h.sortiment=1 and (h.kliendikood='" + filter.kliendikood.replace("'", "''") + "' or h.kliendikood='" + sqlTekst(hinnakiriToode) + "'))";
        }
        // Limits goods to codes from the client's last five finished orders; with none, the list
        // is empty and "k.kood in ()" matches nothing in SQLite.
        if (filter.viimased5 && filter.kliendikood != null) {
            String kaubakoodid = "";
            for (String k : getViimaseViieTellimuseKaubakoodid(filter.kliendikood)) {
                if (kaubakoodid.length() > 0) kaubakoodid += ", ";
                kaubakoodid += "'" + k.replace("'", "''") + "'";
            }
            if (filtrid.length() > 0) filtrid += " and ";
            filtrid += "k.kood in (" + kaubakoodid + ")";
        }
        if (filter.uudistoode) {
            if (filtrid.length() > 0) filtrid += " and ";
            filtrid += "uudistoode > 0";
        }
        // Each selected filter word must be present, since the conditions are joined with and.
        if (filter.kaupadeFiltreeringud.size() > 0) {
            for (String k : filter.kaupadeFiltreeringud) {
                if (filtrid.length() > 0) filtrid += " and ";
                filtrid += "filtreering like ?";
                parameetrid.add("%" + k + "%");
            }
        }
        // Types are joined with or, and the condition uses the tüüp alias from the column list,
        // which SQLite allows in WHERE.
        if (filter.kaupadeTüübid.size() > 0) {
            String kaubatüübid = "";
            for (HinnakirjaKaup hk : filter.kaupadeTüübid) {
                if (kaubatüübid.length() > 0) kaubatüübid += " or ";
                kaubatüübid += "tüüp=?";
                parameetrid.add(hk.tüübikood);
            }
            if (filtrid.length() > 0) filtrid += " and ";
            filtrid += "(" + kaubatüübid + ")";
        }

        if (filter.märgitud ^ filter.märkimata) {
            if (filtrid.length() > 0) filtrid += " and ";
            // märgitud asks for goods already on the document (count above 0); märkimata asks for
            // goods not yet on it (count 0).
            filtrid += "märgitud " + (filter.märgitud ? ">" : "=") + "0";
        }

        // In Telema mode, when the filter demands at least one condition and none was given, an
        // empty list is returned without querying.
        if (filtrid.length() == 0 && Seaded.kasTelema && filter.filtridNõutud)
            return tagastada;

        if (filtrid.length() > 0) filtrid += " and ";
        // Always added, so only goods with a chosen price row are returned.
        filtrid += "hinnakirjaid is not null";

        SQLiteDatabase db = this.getReadableDatabase();

        // Sort keys: group name when grouped, then the client's or category's own rows first if
        // sortSortiment is set, then code or name. COLLATE NOCASE and the direction attach only to
        // that last key.
        String sort = "";
        if (kuvaGrupeerituna)
            sort = "kg.nimetus";
        if (Seaded.kasutaja.sortSortiment)
            sort += ((sort.length() > 0) ? ", " : "") + "case when (h.kliendikood='" + filter.kliendikood.replace("'", "''") + "' or h.kliendikood='" + sqlTekst(hinnakiriToode) + "') then 1 else 0 end desc";
        if (Seaded.kasutaja.sortVäli == 1)
            sort += ((sort.length() > 0) ? ", k.kood" : "k.kood");
        else sort += ((sort.length() > 0) ? ", k.nimetus" : "k.nimetus");
        sort += " COLLATE NOCASE " + (Seaded.kasutaja.sortKasvav ? "asc" : "desc");

        int ridu = Seaded.kasutaja.ridadeArv;
        // Telema lists without required filters are capped at 500 rows whatever ridadeArv says.
        if (Seaded.kasTelema && !filter.filtridNõutud) ridu = 500;
        String limit = (ridu > 0) ? " limit " + ridu : "";

        // h joins on the rowid chosen per good, and kg supplies the group name for grouped
        // sorting.
        try (Cursor c = db.query("kaubad k left join hinnakirjad h on (h.rowid=hinnakirjaid) left join kaubagrupid kg on (k.grupp=kg.kood)",
                veerud.toArray(new String[0]),
                filtrid,
                parameetrid.toArray(new String[parameetrid.size()]),
                null,
                null,
                sort + limit
        )) {
            if (c.moveToFirst()) {
                do {
                    Kaup kaup = new Kaup();
                    kaup.kood = getString(c, "kood");
                    kaup.nimetus = getString(c, "nimetus");
                    kaup.nimetus2 = getString(c, "nimetus2");
                    kaup.joonkood = getString(c, "joonkood");
                    kaup.kastis = getInt(c, "kastis");
                    kaup.km = getDouble(c, "km");
                    kaup.laoseis = getDoubleNull(c, "laoseis");
                    kaup.pilt = getString(c, "pilt");
                    kaup.põhiÜhik = getString(c, "põhiühik");
                    kaup.müügiÜhik = getString(c, "müügiühik");
                    kaup.hkaup = new HinnakirjaKaup();
                    kaup.hkaup.hind = getDouble(c, "hind");
                    kaup.hkaup.kliendikood = getString(c, "kliendikood");
                    kaup.hkaup.kampaaniakood = getString(c, "kampkood");
                    kaup.hkaup.tüübikood = getString(c, "tüüp");
                    kaup.minHind = getDouble(c, "minhind");
                    kaup.grupp = getString(c, "grupp");
                    tagastada.add(kaup);
                } while (c.moveToNext());
            }
        }

        return tagastada;
    }

    /**
     * Lists goods for the other modes. Each good joins its base price row (bh) and the client's
     * own rows (h); group by k.kood folds them into one row with the lowest client price.
     */
    private ArrayList<Kaup> getKaubad_TelliKMA(Filter filter, Long kuupäev, int dokliik) {
        ArrayList<Kaup> tagastada = new ArrayList<>();

        ArrayList<String> veerud = new ArrayList<>();
        veerud.add("distinct k.kood");
        veerud.add("k.nimetus");
        veerud.add("k.nimetus2");
        veerud.add("k.lisainfo");
        veerud.add("k.joonkood");
        // min(h.hind) picks the lowest client price when several client rows match the good, for
        // example under several campaigns.
        veerud.add("min(h.hind) as kliendihind");
        veerud.add("bh.hind as baashind");
        veerud.add("k.km");
        veerud.add("k.laoseis");
        veerud.add("k.uudistoode");
        veerud.add("k.pilt");
        veerud.add("k.põhiühik");
        veerud.add("k.müügiühik");
        veerud.add("k.grupp");
        veerud.add("ifnull(h.kampaaniakood, '') as kampkood");
        veerud.add("h.saadaval");
        veerud.add("h.lisainfo as hlisainfo");
        if (Seaded.kasKaubaTunnused() && filter.kliendikood != null) {
            veerud.add("kt.värv as kaubatunnus");
        }

        String filtrid = "";
        ArrayList<String> parameetrid = new ArrayList<>();

        if (filter.grupp != null) {
            parameetrid.add(filter.grupp.kood);
            filtrid = "(k.grupp=?";
            for (Kaubagrupp g : getAlamKaubagrupid(filter.grupp.kood, false)) {
                filtrid += " or k.grupp=?";
                parameetrid.add(g.kood);
            }
            filtrid += ")";
        }
        // Every word must match name, code or barcode; "milk 2,5" adds two bracketed groups joined
        // with and. Each word adds six arguments in the order of its placeholders.
        if (filter.otsing != null && filter.otsing.length() > 1) {
            String[] sõnad = filter.otsing.trim().split(" ");
            for (int s = 0; s < sõnad.length; s++) {

                String sõna = sõnad[s].trim();
                if (sõna.length() != 0) {

                    if (filtrid.length() > 0) filtrid += " and ";
                    String otsing1 = "%" + sõna.toLowerCase().replaceAll("=", "==").replaceAll("_", "=_") + "%";
                    String otsing2 = "%" + sõna.toUpperCase().replaceAll("=", "==").replaceAll("_", "=_") + "%";

                    filtrid += "(k.nimetus like ? escape '=' or k.kood like ? escape '=' or k.joonkood like ? escape '=' or k.nimetus like ? escape '=' or k.kood like ? escape '=' or k.joonkood like ? escape '=')";
                    parameetrid.add(otsing1);
                    parameetrid.add(otsing1);
                    parameetrid.add(otsing1);
                    parameetrid.add(otsing2);
                    parameetrid.add(otsing2);
                    parameetrid.add(otsing2);
                }
            }
        }
        // grupp must end with filter.sarnasedKaubadHJ, because the pattern has a leading wildcard
        // only.
        if (Seaded.kasHammerJack() && filter.sarnasedKaubadHJ != null) {
            if (filtrid.length() > 0) filtrid += " and ";
            filtrid += "k.grupp like ?";
            parameetrid.add("%" + filter.sarnasedKaubadHJ);
        }
        if (filter.sortiment) {
            if (filtrid.length() > 0) filtrid += " and ";
            // Assortment rows are those with sortiment 1 and extra-assortment rows those with 2;
            // setting both flags requires both on the same row.
            filtrid += "h.sortiment=1";
        }
        if (filter.lisasortiment) {
            if (filtrid.length() > 0) filtrid += " and ";
            filtrid += "h.sortiment=2";
        }
        if (filter.viimased5 && filter.kliendikood != null) {
            String kaubakoodid = "";
            for (String k : getViimaseViieTellimuseKaubakoodid(filter.kliendikood)) {
                if (kaubakoodid.length() > 0) kaubakoodid += ", ";
                kaubakoodid += "'" + k.replace("'", "''") + "'";
            }
            if (filtrid.length() > 0) filtrid += " and ";
            filtrid += "k.kood in (" + kaubakoodid + ")";
        }
        if (filter.uudistoode) {
            if (filtrid.length() > 0) filtrid += " and ";
            filtrid += "k.uudistoode > 0";
        }
        if (filter.saadaval) {
            if (filtrid.length() > 0) filtrid += " and ";
            filtrid += "h.saadaval > 0";
        }
        if (filter.sooduspartiid) {
            if (filtrid.length() > 0) filtrid += " and ";
            filtrid += "k.sooduspartiid > 0";
        }

        if (filter.kaupadeFiltreeringud.size() > 0) {
            for (String k : filter.kaupadeFiltreeringud) {
                if (filtrid.length() > 0) filtrid += " and ";
                filtrid += "k.filtreering like ?";
                parameetrid.add("%" + k + "%");
            }
        }
        // Campaign codes are quoted with doubled apostrophes and matched against the kampkood
        // alias.
        if (filter.kampaaniad.size() > 0) {
            String k = "";
            for (String kampaania : filter.kampaaniad) {
                if (k.length() > 0) k += ", ";
                k += "'" + kampaania.replace("'", "''") + "'";
            }

            if (filtrid.length() > 0) filtrid += " and ";
            filtrid += "kampkood in (" + k + ")";
        }

        String ainultHinnakirjaKaubad = "";
        // For clients limited to their price list, this text becomes the HAVING clause, dropping
        // goods with no client price.
        if (!Seaded.kasTelema && filter.kliendikood != null) {
            Klient klient = (filter.klient != null) ? filter.klient : getKlient(filter.kliendikood);
            if (klient != null)
                if (klient.kasAinultHinnakirjaKaubad())
                    ainultHinnakirjaKaubad = "kliendihind is not null";
        }

        if (dokliik > 0) {
            if (filtrid.length() > 0) filtrid += " and ";
            // dokliigid holds one flag character per document kind. Kind 2 on "101" reads '0' and
            // the good is left out; kind 4 on "101" is past the end, so the good is allowed.
            filtrid += "(substr(k.dokliigid, " + dokliik + ", 1) = '1' or length(k.dokliigid) < " + dokliik + ")";
        }

        SQLiteDatabase db = this.getReadableDatabase();

        // The base code is joined in unquoted and the client code with doubled apostrophes; with a
        // date, client rows must also be valid on it.
        String tabel = "kaubad k left join hinnakirjad bh on (bh.kaubakood=k.kood and bh.kliendikood='" + Klient.baasKliendikood + "')";
        tabel += " left join hinnakirjad h on (h.kaubakood=k.kood and h.kliendikood='" + filter.kliendikood.replace("'", "''") + "'";
        if (kuupäev != null)
            tabel += " and (h.algusaeg <= " + kuupäev + " or h.algusaeg is null) and (h.lõppaeg >= " + kuupäev + " or h.lõppaeg is null)";
        tabel += ")";
        // Colour markers are joined only when enabled and a client is known, matching the column
        // added to the select list above.
        if (Seaded.kasKaubaTunnused() && filter.kliendikood != null)
            tabel += " left join kaubatunnused kt on (k.kood=kt.kaubakood and kt.kliendikood='" + filter.kliendikood.replace("'", "''") + "')";

        String sort = "";
        // Goods that have a client price above 0 can be sorted first, then by availability, then
        // by code or name.
        if (Seaded.kasutaja.sortSortiment)
            sort = "case when (ifnull(h.hind, 0) > 0) then 1 else 0 end desc";
        if (Seaded.kasutaja.sortSaadaval)
            sort += ((sort.length() > 0) ? ", h.saadaval desc" : "h.saadaval desc");
        if (Seaded.kasutaja.sortVäli == 1)
            sort += ((sort.length() > 0) ? ", k.kood" : "k.kood");
        else sort += ((sort.length() > 0) ? ", k.nimetus" : "k.nimetus");
        sort += " COLLATE NOCASE " + (Seaded.kasutaja.sortKasvav ? "asc" : "desc");

        String limit = (Seaded.kasutaja.ridadeArv > 0) ? " limit " + Seaded.kasutaja.ridadeArv : "";

        // Group by k.kood folds duplicates from the joins; the HAVING text may be empty.
        try (Cursor c = db.query(tabel, veerud.toArray(new String[0]),
                filtrid,
                parameetrid.toArray(new String[parameetrid.size()]),
                "k.kood", /* grupeeri dublikaadid */
                ainultHinnakirjaKaubad,
                sort + limit)) {
            if (c.moveToFirst()) {
                do {
                    Kaup kaup = new Kaup();
                    kaup.kood = getString(c, "kood");
                    kaup.nimetus = getString(c, "nimetus");
                    kaup.nimetus2 = getString(c, "nimetus2");
                    kaup.lisainfo = getString(c, "lisainfo");
                    kaup.joonkood = getString(c, "joonkood");
                    kaup.hind = getDouble(c, "baashind");
                    kaup.km = getDouble(c, "km");
                    kaup.laoseis = getDoubleNull(c, "laoseis");
                    kaup.uudistoode = getInt(c, "uudistoode") > 0;
                    kaup.pilt = getString(c, "pilt");
                    kaup.põhiÜhik = getString(c, "põhiühik");
                    kaup.müügiÜhik = getString(c, "müügiühik");
                    kaup.grupp = getString(c, "grupp");
                    String kampkood = getString(c, "kampkood");
                    kaup.hkaup = new HinnakirjaKaup();
                    // The client price is used when it exists and its campaign is not optional
                    // (its code lacks the prefix Seaded.valikuliseKampaaniaTunnus) or campaign
                    // filters are active; otherwise the base price and base code are used.
                    if ((getDoubleNull(c, "kliendihind") != null) && (!kampkood.startsWith(Seaded.valikuliseKampaaniaTunnus) || filter.kampaaniad.size() > 0)) {
                        kaup.hkaup.hind = getDouble(c, "kliendihind");
                        kaup.hkaup.kliendikood = filter.kliendikood;
                    } else {
                        kaup.hkaup.hind = getDouble(c, "baashind");
                        kaup.hkaup.kliendikood = Klient.baasKliendikood;
                    }
                    // An optional campaign code is shown only while campaign filters are active.
                    if (!kampkood.startsWith(Seaded.valikuliseKampaaniaTunnus) || filter.kampaaniad.size() > 0) {
                        kaup.hkaup.kampaaniakood = kampkood;
                    }
                    kaup.hkaup.saadaval = getBoolNull(c, "saadaval");
                    kaup.hkaup.lisainfo = getString(c, "hlisainfo");
                    // A colour marker object is made only when a colour was found for the good.
                    if (getStringNull(c, "kaubatunnus") != null) {
                        kaup.kaubaTunnus = new KaubaTunnus();
                        kaup.kaubaTunnus.värv = getString(c, "kaubatunnus");
                    }
                    tagastada.add(kaup);
                } while (c.moveToNext());
            }
        }

        return tagastada;
    }

    /**
     * Reads one good by code; a null code or an unknown code gives null.
     */
    public Kaup getKaup(String kaubakood) {
        Kaup tagastada = null;
        if (kaubakood == null) return null;
        SQLiteDatabase db = this.getReadableDatabase();

        try (Cursor c = db.query("kaubad", new String[]{
                        "kood",
                        "nimetus",
                        "nimetus2",
                        "joonkood",
                        "kastis",
                        "hind",
                        "km",
                        "laoseis",
                        "uudistoode",
                        "pilt",
                        "põhiühik",
                        "müügiühik",
                        "hindlukus",
                        "minhind",
                        "sooduspartiid",
                        "partiivalik",
                        "grupp",
                        "omahind"

                }, "kood=?",
                new String[]{
                        kaubakood
                }, null, null, null)) {
            if (c.moveToFirst()) {
                tagastada = new Kaup();
                tagastada.kood = getString(c, "kood");
                tagastada.nimetus = getString(c, "nimetus");
                tagastada.nimetus2 = getString(c, "nimetus2");
                tagastada.joonkood = getString(c, "joonkood");
                tagastada.kastis = getInt(c, "kastis");
                tagastada.hind = getDouble(c, "hind");
                tagastada.km = getDouble(c, "km");
                tagastada.laoseis = getDoubleNull(c, "laoseis");
                tagastada.uudistoode = getInt(c, "uudistoode") > 0;
                tagastada.pilt = getString(c, "pilt");
                tagastada.põhiÜhik = getString(c, "põhiühik");
                tagastada.müügiÜhik = getString(c, "müügiühik");
                tagastada.hindlukus = getInt(c, "hindlukus") > 0;
                tagastada.minHind = getDouble(c, "minhind");
                tagastada.sooduspartiid = getInt(c, "sooduspartiid") > 0;
                tagastada.partiivalik = getInt(c, "partiivalik") > 0;
                tagastada.grupp = getString(c, "grupp");
                tagastada.omahind = getDoubleNull(c, "omahind");
            }
        }
        return tagastada;
    }

    /**
     * Barcode search with no document-kind restriction.
     */
    public ArrayList<Kaup> getKaubadJoonkoodiga(String joonkoodiJupp) {
        return getKaubadJoonkoodiga(joonkoodiJupp, 0);
    }

    /**
     * Doubles apostrophes for use inside a single-quoted SQL literal; null stays null, which
     * string concatenation then writes as the text null.
     */
    private static String sqlTekst(String s) {
        return (s == null) ? null : s.replace("'", "''");
    }

    /**
     * Goods whose barcode contains the given fragment, e.g. "4740" also matches barcodes that only
     * contain it in the middle. With a document kind, the dokliigid flag rule of
     * getKaubad_TelliKMA applies.
     */
    public ArrayList<Kaup> getKaubadJoonkoodiga(String joonkoodiJupp, int dokliik) {
        ArrayList<Kaup> tagastada = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        try (Cursor c = db.query("kaubad", new String[]{
                        "kood",
                        "nimetus",
                        "nimetus2",
                        "lisainfo",
                        "joonkood",
                        "kastis",
                        "hind",
                        "km",
                        "laoseis",
                        "uudistoode",
                        "pilt"

                }, (dokliik > 0) ?
                        "joonkood like ? and (substr(dokliigid, " + dokliik + ", 1) = '1' or length(dokliigid) < " + dokliik + ")"
                        : "joonkood like ?", new String[]{
                        "%" + joonkoodiJupp + "%"
                }, null, null, null)) {
            if (c.moveToFirst()) {
                do {
                    Kaup kaup = new Kaup();
                    kaup.kood = getString(c, "kood");
                    kaup.nimetus = getString(c, "nimetus");
                    kaup.nimetus2 = getString(c, "nimetus2");
                    kaup.lisainfo = getString(c, "lisainfo");
                    kaup.joonkood = getString(c, "joonkood");
                    kaup.kastis = getInt(c, "kastis");
                    kaup.hind = getDouble(c, "hind");
                    kaup.km = getDouble(c, "km");
                    kaup.laoseis = getDoubleNull(c, "laoseis");
                    kaup.uudistoode = getInt(c, "uudistoode") > 0;
                    kaup.pilt = getString(c, "pilt");
                    tagastada.add(kaup);
                } while (c.moveToNext());
            }
        }

        return tagastada;
    }


    // tellimus = dokumendi id
    // Sama kauba kohta võib tellimuses olla mitu rida, seepärast tagastatakse list
    public List<DokumendiRida> getDokumendiRead(long dokumendiId, String kaubakood) {
        // A good can appear on several rows of one document, so each matching rowid is loaded
        // separately through getDokumendiRida.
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

    /**
     * Reads one row by rowid with the stored columns only; fields that come from joins elsewhere
     * stay at their defaults.
     */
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

    /**
     * Shared mapper for document rows. The unit quantity comes from the pakendid join of
     * getDokumendiRead; a value of 0 becomes 1 so it can be used as a multiplier.
     */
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
        rida.müügiühikuKogus = getDouble(cursor, "müügiühikukogus");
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

    /**
     * Saves a row only when its document exists and kasVõibMuuta() allows changes; otherwise the
     * call does nothing.
     */
    public void salvestaDokumendiRida(DokumendiRida dokumendiRida) {
        if (dokumendiRida == null)
            return;

        Dokument dokument = getDokument(dokumendiRida.dokID);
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

            // A new row gets the returned rowid; an existing one is updated by rowid with every
            // column rewritten.
            if (dokumendiRida.ID <= 0) {
                long result = db.insert("tellimuseread", null, cv);
                if (result > 0)
                    dokumendiRida.ID = result;
                cv.clear();
            } else
                db.update("tellimuseread", cv, "rowid=" + dokumendiRida.ID, null);

            // The first row saved on a document in olek 0 moves it to olek 1, and salvestaDokument
            // then posts the change event.
            if (dokument.olek == 0) {
                dokument.olek = 1;
                salvestaDokument(dokument);
            }
        }
    }

    /**
     * Reads all rows of a document with related goods data: group and barcode from kaubad, the
     * cheapest client campaign code from hinnakirjad, and the unit quantity from the package whose
     * name equals the row's sales unit.
     */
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
        // Campaign code of the cheapest client price row for the good, or empty when there is
        // none.
        colList.add("ifnull((select h.kampaaniakood from hinnakirjad h where h.kaubakood=k.kood and h.kliendikood=t.kliendikood order by h.hind asc limit 1), '') as kampaaniakood");
        colList.add("ifnull(k.joonkood, '') as joonkood");
        colList.add("k.laoseis");
        colList.add("ifnull(k.põhiühik, '') as põhiühik");
        // Without a matching package the unit quantity is 1.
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

        // Passed as the ORDER BY argument of query: rows in insert order, or grouped by product
        // group name first when Seaded.grupiVaadeDokumendis is set.
        String groupByFix = "r.rowid";
        if (Seaded.grupiVaadeDokumendis)
            groupByFix = "kg.nimetus, " + "r.rowid";

        // tellimused is joined through the where text, t.rowid = r.tellimus, so every row carries
        // its document's client code for the campaign subquery.
        String sql = "tellimuseread r, tellimused t left join kaubad k on (r.kaubakood=k.kood) " +
                "left join kaubagrupid kg on (k.grupp=kg.kood) " +
                "left join pakendid p on (p.kaubakood=k.kood and p.nimetus=r.müügiühik)";
        try (Cursor cursor = db.query(sql, cols, "t.rowid=r.tellimus and r.tellimus=?", new String[]{Long.toString(dokumendiId)},
                null, null, groupByFix)) {
            if (cursor.moveToFirst()) {
                do {
                    DokumendiRida rida = readDokumendiRida(cursor);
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

    /**
     * A document in olek 0 moves to olek 1 before the row is deleted, the same state change saving
     * a row causes.
     */
    public void kustutaDokumendiRida(long dokumendiReaId) {
        DokumendiRida dokumendiRida = getDokumendiRida(dokumendiReaId);
        if (dokumendiRida != null) {
            Dokument dokument = getDokument(dokumendiRida.dokID);
            if (dokument != null && dokument.olek == 0) {
                dokument.olek = 1;
                salvestaDokument(dokument);
            }
        }

        SQLiteDatabase db = getReadableDatabase();
        db.delete("tellimuseread", "rowid=?", new String[]{Long.toString(dokumendiReaId)});
    }

    /**
     * Reads one client by code; null gives null. In Telema mode the balance and, when a balance
     * exists, its unpaid invoices are attached.
     */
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
        if (Seaded.kasTelema && klient != null) {
            klient.parbal = getParbal(kood);
            if (klient.parbal != null)
                klient.parbal.maksmataArved = getMaksmataArved(kood);
        }
        return klient;
    }

    /**
     * Maps one client row; only the value 1 counts as true for the two flags, and the location is
     * built from the nullable coordinates.
     */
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
        klient.setLocation(klient.laiuskraad, klient.pikkuskraad);
        return klient;
    }

    /**
     * Sums the document's rows; with VAT each row is multiplied by (100 + km)/100. For kogus 3,
     * hind 5, no discount and km 20 the total is 3 × 5 × 1.2 = 18. With no rows the sum is null
     * and the cursor returns 0.
     */
    public double getDokumendiSumma(long dokumendiId, boolean kmKaasa) {
        SQLiteDatabase db = getReadableDatabase();
        String sql;
        if (kmKaasa)
            sql = "SELECT sum(kogus*(ifnull(hind, baashind)*(100-ifnull(allahindlus, 0))/100)*(100+km)/100) from tellimuseread where tellimus=?";
        else
            sql = "SELECT sum(kogus*(ifnull(hind, baashind)*(100-ifnull(allahindlus, 0))/100)) from tellimuseread where tellimus=?";
        try (Cursor cursor = db.rawQuery(sql, new String[]{Long.toString(dokumendiId)})) {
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
        // Updates every row and inserts only when none existed, keeping a single settings row.
        int res = db.update("seaded", cv, null, null);
        if (res == 0)
            db.insert("seaded", null, cv);
        cv.clear();
    }

    public void importHinnakiri(String kliendikood, ArrayList<HinnakirjaKaup> hinnakiri) {
        // A null list or an empty client code returns at once, leaving that code's old rows in
        // place.
        if (hinnakiri == null || kliendikood.length() == 0)
            return;//TODO: Tühjenda hinnakirja kirjed selle kliendi kohta!

        // Outside Telema, importing a non-base price list first runs the history clean-up; its
        // errors are ignored so the import still goes on.
        if (!Seaded.kasTelema && !kliendikood.equals(Klient.baasKliendikood)) {
            try {
                kustutaAjalugu();
            } catch (Exception e) {
                // ajaloo kustutamise vead jäetakse tähelepanuta
            }
        }

        SQLiteDatabase db = getWritableDatabase();
        // The code's old rows are deleted before the transaction starts, so they stay deleted even
        // if the inserts are rolled back.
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
                // Every row gets the import time in aeg, which kustutaAjalugu later compares with
                // its cutoff.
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
                setProgress(step/hinnakiri.size());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        setProgress(0d);
        KaubaFiltrid.uuendaFiltreid = true;
    }

    /**
     * Replaces the whole price table with rows for many codes at once; a null list leaves the
     * table as it was.
     */
    public void importHinnakirjad(ArrayList<HinnakirjaKaup> hinnakiri) {
        if (hinnakiri == null)
            return;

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
        // No progress is posted here, but the filter flag is raised as in importHinnakiri.
        KaubaFiltrid.uuendaFiltreid = true;
    }

    public HinnakirjaKaup getKliendiHinnakirjaKaup(String kliendikood, String kaubakood, Long dokumendiId) {
        // Same lookup with no campaign code, so no campaign row is preferred.
        return getKliendiHinnakirjaKaup(kliendikood, kaubakood, dokumendiId, "");
    }

    // Searches the customer's own price list first, then the price list of the customer's price category
    public HinnakirjaKaup getKliendiHinnakirjaKaup(String kliendikood, String kaubakood, Long dokumendiId, String kampaaniakood) {
        // A null client or good code gives null; a category lookup runs only when the client's own
        // list has no match.
        if (kliendikood == null || kaubakood == null)
            return null;
        HinnakirjaKaup hkaup = getHinnakirjaKaup(kliendikood, kaubakood, dokumendiId, kampaaniakood);
        if (hkaup == null) {
            Klient klient = getKlient(kliendikood);
            if (klient != null) {
                hkaup = getHinnakirjaKaup(klient.hinnaKatKood, kaubakood, dokumendiId, kampaaniakood);
            }
        }
        return hkaup;
    }

    /**
     * Picks one price row among those valid for the code and date, returning null when none fit,
     * except for the base list.
     */
    private HinnakirjaKaup getHinnakirjaKaup(String kliendikood, String kaubakood, Long dokumendiId, String kampaaniakood) {
        if (kliendikood == null || kaubakood == null)
            return null;

        HinnakirjaKaup hkaup = null;
        ArrayList<HinnakirjaKaup> hkaubad = getHinnakirjaKaubad(kliendikood, kaubakood, dokumendiId);
        // A non-empty campaign code is looked for first by exact match.
        if (kampaaniakood.length() > 0) {
            for (HinnakirjaKaup hk : hkaubad) {
                if (hk.kampaaniakood.compareTo(kampaaniakood) == 0) {
                    hkaup = hk;
                    break;
                }
            }
        }

        if (hkaup == null && hkaubad.size() > 0) {
            // Outside Telema the cheapest row whose campaign code lacks the optional prefix is
            // taken, as rows come ordered by price; in Telema the first row of the Telema ordering
            // is taken.
            if (!Seaded.kasTelema) {
                for (HinnakirjaKaup hk : hkaubad) {
                    if (!hk.kampaaniakood.startsWith(Seaded.valikuliseKampaaniaTunnus)) { //Take the first price that is not an optional campaign price
                        hkaup = hk;
                        break;
                    }
                }
            } else
                hkaup = hkaubad.get(0);
        }

        // The base list never answers null: a missing base row becomes a price of 0 for that good.
        if (hkaup == null && kliendikood.equals(Klient.baasKliendikood)) {
            hkaup = new HinnakirjaKaup();
            hkaup.kaubakood = kaubakood;
            hkaup.hind = 0d;
        }

        return hkaup;
    }



    /**
     * Returns price rows for one list code and good, or an empty list when either code is null.
     * The date is cut to midnight, and a row fits when it starts on or before that day and ends on
     * or after it, nulls counting as open.
     */
    public ArrayList<HinnakirjaKaup> getHinnakirjaKaubad(String kliendikood, String kaubakood, Long hinnakuupäev) {
        ArrayList<HinnakirjaKaup> hinnakirjaKaubad = new ArrayList<>();
        if (kliendikood == null || kaubakood == null) return hinnakirjaKaubad;;

        SQLiteDatabase db = this.getReadableDatabase();
        String[] columns = { "kliendikood", "kaubakood", "hind", "km", "kliendibaashind", "minkogus", "aeg", "kampaaniakood", "tüübikood", "tüübinimi",
                "algusaeg", "lõppaeg", "laoseis", "läbimüüdud", "müügihind", "saadaval", "lisainfo" };
        String[] whereArgs;
        String orderBy = "hind asc";
        String where;

        if (hinnakuupäev != null) {
            String hinnakuupäevStr = Long.toString(Util.getDateOnlyMillis(hinnakuupäev));
            whereArgs = new String[] { kliendikood, kaubakood, hinnakuupäevStr, hinnakuupäevStr };

            // Telema orders by the latest start, then the earliest end with open ends last, then
            // price; other modes order by price alone.
            if (Seaded.kasTelema) orderBy = "algusaeg desc, ifnull(lõppaeg, " + (System.currentTimeMillis() * 2 )  + "), hind asc";

            where = "kliendikood=? and kaubakood=? and (algusaeg<=? or algusaeg is null) and (lõppaeg >= ? or lõppaeg is null)";
        } else {
            whereArgs = new String[] { kliendikood, kaubakood };
            where = "kliendikood=? and kaubakood=?";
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
                    hk.kliendiBaashind = getDoubleNull(cursor, "kliendibaashind"); //jätame kui null
                    hk.minKogus = getDouble(cursor, "minkogus");
                    hk.laadimisAeg = getLong(cursor, "aeg");
                    hk.kampaaniakood = getString(cursor, "kampaaniakood");
                    hk.tüübikood = getString(cursor, "tüübikood");
                    hk.tüübinimi = getString(cursor, "tüübinimi");

                    hk.algusAeg = getLongNull(cursor, "algusaeg");
                    hk.lõppAeg = getLongNull(cursor,"lõppaeg");
                    hk.laoseis = getDoubleNull(cursor,"laoseis");
                    hk.läbimüüdud = getInt(cursor, "läbimüüdud") > 0;
                    hk.müügihind = getDoubleNull(cursor,"müügihind");

                    Integer saadavalInt = getIntNull(cursor, "saadaval");
                    // Only a stored 1 counts as available; null and other values give false.
                    hk.saadaval = !(saadavalInt == null || saadavalInt != 1);
                    hk.lisainfo = getString(cursor, "lisainfo");

                    hinnakirjaKaubad.add(hk);
                } while (cursor.moveToNext());
            }
        }
        return hinnakirjaKaubad;
    }


    /**
     * Import time of the first row found for the code, in no particular order, or null when the
     * code has no rows.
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
        // Copies an existing document into a new one, optionally for another client. The rows are
        // read before the old header is checked; a missing header or client gives null.
        Dokument origDoc = getDokument(vanaDokIdlong);
        ArrayList<DokumendiRida> origRead = getDokumendiRead(vanaDokIdlong);
        if (origDoc == null) return null;
        Klient klient;
        if (uuskliendikood != null) {
            klient = getKlient(uuskliendikood);
        } else {
            klient = getKlient(origDoc.kliendikood);
        }
        if (klient == null) return null;

        // The old header object itself is reused and reset, so it no longer describes the old
        // document after this call.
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
        // The delivery time is recomputed for the target client.
        doc.setTarneaeg(klient);

        //kliendi andmed
        doc.kliendikood = klient.kood;
        // Client details are taken from the target client, not the old document.
        doc.kliendigln = klient.gln;
        doc.kliendinimi = klient.nimi;
        doc.maksetingimus = klient.maksetingimus;
        doc.makseviis = klient.makseviis;

        salvestaUusDokument(doc, origRead, klient, saindekshinnad);

        //saadame tagasi ainult siis kui on salvestatud
        return (doc.ID > 0) ? doc : null;
    }

    /**
     * Saves the header first so its new rowid is known, then copies the given rows onto it one by
     * one.
     */
    public void salvestaUusDokument(Dokument doc, ArrayList<DokumendiRida> ridad, Klient klient, boolean saindekshinnad) {
        salvestaDokument(doc);
        //salvestame read uue dokumendi külge
        for (DokumendiRida rida : ridad) {
            // Setting ID to 0 makes salvestaDokumendiRida insert a new row instead of updating the
            // old one.
            rida.ID = 0;
            rida.dokID = doc.ID;

            Kaup kaup = getKaup(rida.kaubakood);
            if (kaup == null) continue; //skip kui kaup puudub
            if (rida.kogus == 0) continue; //skippame read, kus kogust pole

            //baashinnakirja kaup
            HinnakirjaKaup HKkaup = getKliendiHinnakirjaKaup(Klient.baasKliendikood, rida.kaubakood, Seaded.kasutaja.getHinnaKpv(doc));
            //kliendi hinnakirja kaup
            HinnakirjaKaup HKkaupKpv = getKliendiHinnakirjaKaup(doc.kliendikood, rida.kaubakood, Seaded.kasutaja.getHinnaKpv(doc), rida.kampaania);

            //skip kui baashinda pole või sortimenti kasutaval kliendil kaup puudub
            if (HKkaup == null || klient.kasutabSortimenti && HKkaupKpv == null) continue;

            // With saindekshinnad the row keeps its price unless the base price has changed; then
            // the price is replaced by rida.getHind() and the discount cleared.
            if (saindekshinnad) {
                //baashinna muutumisel arvutame hinna uuesti
                if (rida.baasHind != HKkaup.hind) {
                    // Runs while baasHind still holds the old base price, since it is overwritten
                    // only after this branch.
                    rida.hind = rida.getHind();
                    rida.allahindlus = null;
                }
            } else {
                //salvestame uue hinnakirja hinna
                rida.allahindlus = null;
                // Otherwise the current client price list decides: its price and campaign are
                // taken, or null and empty when the client has no row.
                rida.hind = HKkaupKpv != null ? HKkaupKpv.hind : null;
                rida.kampaania = HKkaupKpv != null ? HKkaupKpv.kampaaniakood : "";
                rida.hindmuudetud = false;
            }
            // The current base price is stored for every copied row.
            rida.baasHind = HKkaup.hind; //korjame üles baashinna

            rida.kaubaNimetus = kaup.nimetus;
            rida.kaubaNimetus2 = kaup.nimetus2;
            // In Telema mode the VAT of the client price row wins over the good's own VAT.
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
            rida.saadaval = null;

            // salvestaDokumendiRida reloads the document for each row and saves only while
            // kasVõibMuuta() allows it.
            salvestaDokumendiRida(rida);
        }
    }

    /**
     * The table is emptied before the null check, so null leaves no groups.
     */
    public void importKaubagrupid(ArrayList<Kaubagrupp> ridad) {
        tühjendaTabel("kaubagrupid");
        if (ridad == null) return;

        SQLiteDatabase db = this.getWritableDatabase();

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
     * One group by code, or null when the code is unknown.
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


    /**
     * Direct children of a parent group; a null parent lists the top-level groups. The lemmik
     * column is 1 when the group is in lemmikgrupid, and favourites can be put first.
     */
    public ArrayList<Kaubagrupp> getAlamKaubagrupid(String ülemgrupp, boolean lemmikEsimesena) {
        ArrayList<Kaubagrupp> kaubagrupid = new ArrayList<Kaubagrupp>();
        SQLiteDatabase db = this.getReadableDatabase();

        String[] columns = { "kood", "nimetus", "ülemgrupp", "(case when length(ifnull(l.grupikood, '')) > 0 then 1 else 0 end) as lemmik" };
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


    /**
     * Filters on the computed lemmik alias, which SQLite allows in WHERE.
     */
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
     * Newest unfinished event of the given liik with olek 0 and no end. Without a client code the
     * first such event is returned; with one, rows are scanned newest first until the client
     * matches.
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

    /**
     * First open visit of the client with liik 1 or 2, olek 0 and no end, loaded again in full
     * through getCrm.
     */
    public Crm getAktiivneCrm(String kliendikood) {
        SQLiteDatabase db = this.getReadableDatabase();
        long crmID = 0;
        String query = "SELECT rowid from crm where kliendikood=? and (liik=1 or liik=2) and olek=0 and ifnull(lõpp, 0) = 0";

        try (Cursor c = db.rawQuery(query, new String[] { kliendikood })) {
            if (c.moveToFirst()) crmID = c.getLong(0);
        }

        return crmID > 0 ? getCrm(crmID)  : null;
    }

    /**
     * One event by rowid, or null.
     */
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


    /**
     * Maps one event row; järgmiseliik is stored as text and read back as a number.
     */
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
     * Events stored with olek 1 are not changed again; a new event (ID 0) finds no stored row and
     * is always saved.
     */
    public void salvestaCrm(Crm crm) {
        if (crm == null) return;
        Crm orig = getCrm(crm.ID);
        //muudame ainult seda, mis ei ole lõppenud
        if (orig != null && orig.olek == 1) return;

        // In Telema mode an event without identifier reuses the stored one, or gets the user name,
        // a hyphen and its start time in the pattern yyyyMMddHHmmssSS.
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

        // A new event gets the returned rowid; an existing one is updated with every column
        // rewritten.
        if (crm.ID <= 0) {
            long crmID = db.insert("crm", null, values);
            //paneme ID tagasi, kui lisamine õnnestus
            if (crmID > 0) crm.ID = crmID;
            values.clear();
        } else {
            db.update("crm", values, "rowid=" + crm.ID, null);
        }

        // Posted after every save so listeners refresh.
        EventBus.getDefault().post(new MessageEvent(17));

    }

    /**
     * Inserts or updates a planned entry by rowid; unlike salvestaCrm it posts no event.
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

    /**
     * Reads one planned entry; filtreering is not selected, so it stays at its default on the
     * result.
     */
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


    /**
     * Deletes one planned entry by rowid.
     */
    public void kustutaPlaneeritudCrm(long planeeritudID) {
        SQLiteDatabase db = this.getReadableDatabase();
        String where = "rowid=?";
        String[] whereArgs = new String[] { Long.toString(planeeritudID) };

        db.delete("planeeritudcrm", where, whereArgs);

    }


    /**
     * Same as the two-argument form from time 0, so no start-time filter.
     */
    public ArrayList<Crm> getEvents(int liik) {
        return getEvents(liik, 0);
    }


    /**
     * The liik argument goes to getEvents as its olek filter, and the result is then limited to
     * events of liik 1 or 2. getEvents(1) therefore returns events with olek 1 and liik 1 or 2.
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
        // -1 applies no olek filter; only events of liik 3 or 4 are kept.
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
     * Reads events newest first with the client's address joined. The liik argument filters on
     * crm.olek, and only for 0, 1 or 3; any other value leaves olek unfiltered.
     */
    public ArrayList<Crm> getEvents(String kliendikood, int liik, long alates) {
        ArrayList<Crm> crmid = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();

        String where = "SELECT crm.rowid, kliendikood, kliendinimi, ifnull(k.aadress, '') as aadress, ifnull(k.aadress2, '') as aadress2 , ifnull(k.linn, '') as linn, " +
                "liik, läbisõit, algus, lõpp, crm.lisainfo, olek, järgmine, järgmiseliik, telemaid, alguslaiuskraad, alguspikkuskraad, lõpplaiuskraad, lõpppikkuskraad " +
                "from crm left join kliendid k on(k.kood=crm.kliendikood) where 1=1";
        ArrayList<String> wArgList = new ArrayList<>();
        if (liik == 0 || liik == 1 || liik == 3) {
            where += " and crm.olek = ?";
            // Each optional condition appends its argument in the order the placeholders appear.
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

        String orderBy = "order by crm.rowid desc";

        String[] whereArgs = wArgList.toArray(new String[0]);
        try (Cursor c = db.rawQuery(where + " " + orderBy, whereArgs)) {
            if (c.moveToFirst()) {
                do {
                    Crm crm = readCrm(c);
                    // A light client object is built from the joined columns, so callers need not
                    // load the full client.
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


    /**
     * A null or empty list returns before emptying, so the old packages remain; laoseis is not
     * written and stays null.
     */
    public void importPakendid(ArrayList<Pakend> pakendid) {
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
                setProgress(progress / pakendid.size());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        setProgress(0);
    }

    /**
     * Packages of one good ordered by quantity; a package whose name equals the good's base unit,
     * ignoring case, is moved to the front.
     */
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
                    // kogus is read as text and parsed, which works for the numeric values the
                    // column holds.
                    pakend.kogus = Double.parseDouble(getString(c, "kogus"));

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
     * Removes picture files and rows first, with errors only logged, then every document linked to
     * the event, then the event row. It always answers true.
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

    /**
     * Deletes every file in the event's picture folder and then the folder. In Telema mode the
     * picture files named in the event's picture rows are also deleted from the gallery folder.
     */
    private void kustutaCrmPildiFailid(long crmID) {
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

    /**
     * Removes the picture rows of one event; the files are handled by kustutaCrmPildiFailid.
     */
    private void kustutaCrmPildid(long crmID) {
        SQLiteDatabase db = this.getReadableDatabase();
        db.delete("pildid", "crmid=?", new String[]{Long.toString(crmID)});
    }

    /**
     * Removes picture rows by file name; the file itself is not touched here.
     */
    public void kustutaPilt(String failinimi) {
        SQLiteDatabase db = this.getReadableDatabase();
        db.delete("pildid", "failinimi=?", new String[]{failinimi});
    }

    /**
     * Adds or removes a favourite group by its flag; a duplicate add is rejected by the UNIQUE
     * column and exceptions are swallowed.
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
        // First pass: an imported entry takes the jrk of a locally entered entry with the same
        // client and date, so manual order survives the import.
        if (crmid != null) {
            for (PlaneeritudCrm pc : crmid) {
                PlaneeritudCrm sisestatudCrm = getSisestatudPlaneeritudCrm(pc.kliendikood, pc.järgmine);
                if (sisestatudCrm != null && sisestatudCrm.jrk != null)
                    pc.jrk = sisestatudCrm.jrk;

            }
        }

        // Drivers get the whole table replaced; other users keep entries that the import does not
        // touch.
        if (Seaded.kasutaja.autojuht)
            tühjendaTabel("planeeritudcrm");

        if (crmid == null) return;
        double progress = 0;
        for (PlaneeritudCrm crm : crmid) {
            // For other users the old entry for the same client and date is deleted before saving,
            // so the import replaces it.
            if (!Seaded.kasutaja.autojuht) {
                try {
                    SQLiteDatabase db = this.getReadableDatabase();
                    db.delete("planeeritudcrm", "kliendikood=? and järgmine=?", new String[]{crm.kliendikood, Long.toString(crm.järgmine)});
                } catch (Exception e) {
                }
            }
            salvestaPlaneeritudCrm(crm);
            progress++;
            // Progress per saved entry; no transaction wraps the loop and no final reset to 0 is
            // posted.
            setProgress(progress / crmid.size());
        }
    }

    /**
     * Locally entered (imporditud 0) planned entry for one client and date, or null.
     */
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

    /**
     * filtreering is not read here, so it keeps its default on the object.
     */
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

    /**
     * Distinct goods codes from the client's last five documents with olek 2 and liik 1. The fifth
     * newest rowid is the lower bound; with fewer than five documents the bound stays 0 and all of
     * them count.
     */
    public ArrayList<String> getViimaseViieTellimuseKaubakoodid(String kliendikood) {
        ArrayList<String> kaubakoodid = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        long alates = 0;
        // leian 5. dokumendi ja selle rowid
        try (Cursor c = db.rawQuery("select rowid from tellimused where kliendikood=? and olek=? and liik=? order by rowid desc limit 5",
                new String[]{kliendikood, Long.toString(2L), Long.toString(1L)})) {
            // Position 4 is the fifth row of the newest-first list.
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
     * Quantity history of one good in the client's last five finished documents, newest first. The
     * query for each document sums all rows of the good.
     */
    public ArrayList<DokumendiRida> getKaubaViimased5(String kliendikood, String kaubakood) {
        ArrayList<DokumendiRida> read = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<Dokument> dokumendid = new ArrayList<>();

        String query;
        String[] args;
        // Telema counts documents of every liik; other modes only liik 1.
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

    /**
     * Same idea for shelf data, with the document kind given as kepInfo; documents without the
     * good add no entry.
     */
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

    /**
     * Replaces surveys and their questions; stored answers in gallupivastused are kept. A null
     * list leaves both tables empty.
     */
    public void importGallupid(ArrayList<Gallup> gallupid) {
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

                // Questions are inserted under their survey's id inside the same transaction.
                for (GallupiKusimus kysimus : gallup.küsimused) {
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

    /**
     * Chooses one of three queries. Outside Telema and with no tasks, surveys for the client or
     * for no client; otherwise surveys linked through taskid rows of liik 'gallup', also taking
     * surveys with no task row when Telema does not require a visit.
     */
    public ArrayList<Gallup> getGallupid(String kliendikood) {
        ArrayList<Gallup> gallupid = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        String query;
        String[] args;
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

    /**
     * Loads one survey and, when found, its questions in stored order or grouped by the two
     * categories.
     */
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

    /**
     * Questions of one survey; categories sort first when kategooriadeKaupa is set, rowid keeps
     * insert order within them.
     */
    private ArrayList<GallupiKusimus> getKüsitluseKüsimused(long gallupID, boolean kategooriadeKaupa) {
        ArrayList<GallupiKusimus> küsimused = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String query;
        if (kategooriadeKaupa)
            query = "SELECT * from gallupiküsimused where gallupid = ? order by kategooria1, kategooria2, rowid";
        else
            query = "SELECT * from gallupiküsimused where gallupid = ? order by rowid";
        try (Cursor c = db.rawQuery(query, new String[]{gallupID + ""})) {
            if (c.moveToFirst()) {
                do {
                    GallupiKusimus kysimus = new GallupiKusimus();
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

    /**
     * The document that holds the answers of one survey within one visit, optionally for one
     * client; the first match is used.
     */
    public Dokument getGallupiDokument(long crmID, String kliendikood, long gallupID) {
        Dokument dok = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String query;
        String[] args;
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
     * Latest answer per question: with max(rowid), SQLite takes the other columns from the row
     * holding that maximum, so repeated saves yield the newest answer.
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

    /**
     * First stored answer to one question on one document, or null.
     */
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

    /**
     * Inserts a new answer or updates it by rowid; answer choices are saved as one text through
     * vastusedToString.
     */
    public void salvestaKüsimuseVastus(GallupiVastus vastus) {
        if (vastus == null) return;
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("küsimuseid", vastus.küsimuseID);
        values.put("gallupid", vastus.gallupID);
        values.put("dokid", vastus.dokID);
        values.put("kommentaar", vastus.kommentaar);
        values.put("vastused", vastus.vastusedToString());

        if (vastus.ID <= 0) { // Uus
            long id = db.insert("gallupivastused", null, values);
            if (id > 0) vastus.ID = id;
            values.clear();
        } else{
            db.update("gallupivastused",values,"rowid="+vastus.ID,null);
        }

    }

    // klass kogu andmebaasile
    public boolean kasHinnakiriOn(String kliendikood) {
        // kontrollib, kas sellele kliendile on hinnakiri olemas
        SQLiteDatabase db = getReadableDatabase();
        // True when the code has at least one price row.
        try (Cursor cur = db.query("hinnakirjad", new String[] { "rowid", "kliendikood" }, "kliendikood=?",
                new String[] { kliendikood }, null, null, null)) {
            return cur.moveToFirst();
        }
    }

    /**
     * Deletes history older than Seaded.kasutaja.ajalugu days; 0 or less turns the clean-up off.
     * With 30, the cutoff is now minus 30 days.
     */
    public void kustutaAjalugu() {
        // kustutab ajaloo (CRM, dokumendid, pildid jm)
        if (Seaded.kasutaja.ajalugu <= 0) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -Seaded.kasutaja.ajalugu);

        // CRM
        for (Crm c : getEvents(1)) {
            // getEvents(1) returns events with olek 1 and liik 1 or 2; those ended before the
            // cutoff are deleted with their pictures and documents.
            if (c.lõpp < calendar.getTimeInMillis()) {
                kustutaCrm(c.ID);
            }
        }

        // dokumendid
        for (Dokument d : getDokumendid()) {
            // Only documents with olek 2 and no visit link are deleted here; those with a link
            // went with their visit.
            if (d.aeg < calendar.getTimeInMillis() && d.olek == 2 && d.crm <= 0) {
                kustutaDokument(d.ID);
            }
        }

        SQLiteDatabase db = getWritableDatabase();

        // planeeritud CRM
        db.delete("planeeritudcrm", "järgmine < ? ", new String[] {Long.toString(calendar.getTimeInMillis())});

        // hinnakiri - default hinnakirja ei kustuta
        if (!Seaded.kasTelema) {
            // Outside Telema, price rows imported before the cutoff are dropped, except the base
            // list.
            db.delete("hinnakirjad", "kliendikood <> ? and aeg < ?", new String[]{Klient.baasKliendikood, Long.toString(calendar.getTimeInMillis())});
        }

        // saatelehe probleemid
        db.delete("saateleheprobleemid", "aeg < ?", new String[]{Long.toString(calendar.getTimeInMillis())});

        // pildid
        db.delete("pildid", "length(doknr) > 0 and aeg < ?", new String[]{Long.toString(calendar.getTimeInMillis())});
        // Pictures with a document number and the delivery-note picture files are removed with the
        // same cutoff.
        FailiHaldus.kustutaSaatelehtedePildid(calendar);

        // kaubatunnused
        db.delete("kaubatunnused", "aeg < ?", new String[]{Long.toString(calendar.getTimeInMillis())});
    }

    /**
     * Collects each distinct comma-separated filter word of the goods, optionally only for goods
     * allowed in document kind dokument; Telema ignores the kind. Words are kept untrimmed, so "a"
     * and " a" count as different.
     */
    public ArrayList<String> getKaupadeFiltreeringud(int dokument) { // arvutab kõik kaupade grupeerimised
        ArrayList<String> filtreeringud = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String sql;
        if (dokument <= 0 || Seaded.kasTelema) {
            sql = "SELECT distinct filtreering from kaubad";
        } else { // ainult need mis kuuluvad dokumenti
            sql = "SELECT distinct filtreering from kaubad where (substr(dokliigid, " + dokument + ", 1) = '1' or length(dokliigid) < " + dokument + ")";
        }
        try (Cursor cur = db.rawQuery(sql, null)) {
            if (cur.moveToFirst()) {
                do {
                    String[] filtreering = getString(cur, "filtreering").split(",");
                    for (String fil: filtreering) {
                        if (fil.trim().length() == 0) {
                            continue;
                        }
                        boolean esineb = false;
                        for (String alumine: filtreeringud) {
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

    /**
     * Replaces balances and unpaid invoices together; a null list leaves both tables empty.
     */
    public void importParbal(ArrayList<Parbal> bs) { // salvestab andmebaasi kõik parbalid
        tühjendaTabel("maksmataarved");
        tühjendaTabel("parbal");

        if (bs == null) {
            return;
        }

        SQLiteDatabase db = getWritableDatabase();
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

                // Invoices are stored under the balance's client code in the same transaction.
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

    /**
     * Balance of one client, or null when none was imported.
     */
    public Parbal getParbal(String kliendikood) { // loeb andmebaasist parbali
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor cur = db.query("parbal", new String[] { "restricted", "openinvoices", "overdueinvoices", "outstandingamount", "overdueamount", "currency", "balancedate" },
                "kliendikood=?", new String[] { kliendikood }, null, null, null)) {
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

    /**
     * Unpaid invoices of one client in stored order.
     */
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

    /**
     * Distinct goods types from the base list, plus the client's own and its category's lists when
     * those codes are set; entries lacking a code or a name are skipped.
     */
    public ArrayList<HinnakirjaKaup> getKaupadeTüübid(Klient klient) { // tagastab kliendi ja baashinnakirja järgi
        ArrayList<HinnakirjaKaup> hks = new ArrayList<>();

        String kliendikood = "";
        String hinnaKatKood = "";
        if (klient != null) {
            kliendikood = klient.kood;
            hinnaKatKood = klient.hinnaKatKood;
        }
        ArrayList<String> args = new ArrayList<>();
        String sql = "SELECT distinct tüübikood, tüübinimi from hinnakirjad where kliendikood=?";
        args.add(Klient.baasKliendikood);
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
                    if (hk.tüübikood.length() > 0 && hk.tüübinimi.length() > 0) {
                        hks.add(hk);
                    }
                } while (cur.moveToNext());
            }
        }
        return hks;
    }

    /**
     * Updates only the stock of goods already stored; goods with null stock are skipped and
     * unknown codes change nothing.
     */
    public void importLaoseisud(ArrayList<Kaup> kaubad) { // salvestab andmebaasi kaupa laoseisud
        if (kaubad == null) {
            return;
        }

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Kaup k : kaubad) {
                if (k.laoseis == null) {
                    continue;
                }
                db.execSQL("update kaubad set laoseis=? where kood=?", new String[] {Double.toString(k.laoseis), k.kood});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Goods whose total ordered quantity on the document exceeds stock; 12 ordered against a stock
     * of 10 lists the good, while goods with unknown stock are never listed.
     */
    public ArrayList<String> getTellimuseOtsasKaubad(long tellimus) { // tagastab kaubad, mille tellitud kogus ületab laoseisu
        ArrayList<String> kaubad = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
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

    /**
     * Replaces the whole purchase history; a null list leaves it empty.
     */
    public void importParhis(ArrayList<Parhis> ps) { // salvestab andmebaasi kõik klientide parhiseid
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

    /**
     * History rows of one client, optionally for one good, newest kpv first by text order.
     */
    public ArrayList<Parhis> getParhis(String kliendikood, String kaub) {
        ArrayList<Parhis> ps = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String[] columns = { "kliendikood", "dok", "algdok", "kpv", "liik", "kaubakood", "kogus" };
        String where = "kliendikood=?";
        ArrayList<String> wheres = new ArrayList<>();
        wheres.add(kliendikood);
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

    /**
     * One row per document number; the goods fields are not read.
     */
    public ArrayList<Parhis> getParhisDokumendid(String kliendikood) {
        ArrayList<Parhis> ps = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String[] columns = { "kliendikood", "dok", "algdok", "kpv", "liik", "kaubakood", "kogus" };
        String where = "kliendikood=?";
        ArrayList<String> wheres = new ArrayList<>();
        wheres.add(kliendikood);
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

    /**
     * Lines of one history document with the goods name joined from kaubad, which stays null for
     * unknown goods.
     */
    public ArrayList<Parhis> getDokParhis(String kliendikood, String dok) {
        ArrayList<Parhis> ps = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String[] columns = { "kliendikood", "dok", "algdok", "kpv", "liik", "kaubakood", "kogus", "nimetus" };
        String where = "kliendikood=? and dok=?";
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
        // Replaces imported planned visits only; locally entered entries with imporditud 0 are
        // kept.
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
                // Only client, date and the imported flag are written; the other columns take
                // their defaults.
                db.insert("planeeritudcrm", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * True when an imported planned visit exists for the client at today's midnight millis.
     */
    public boolean kasImporditudTänaseksVisiit(String kliendikood) { // tagastab, kas kliendile on "imporditud" tänaseks visiit
        Calendar aeg = Calendar.getInstance();
        aeg.setTimeInMillis(Util.getDateOnlyMillis(System.currentTimeMillis()));
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor cur = db.query("planeeritudcrm", new String[]{"rowid"}, "kliendikood=? and järgmine=? and imporditud=1", new String[]{kliendikood, Long.toString(aeg.getTimeInMillis())}, null, null, null)) {
            return cur.getCount() > 0;
        }
    }

    // task
    public void importTaskid(ArrayList<Task> taskid, String kliendikood) { // salvestab andmebaasi Telema taskid ja Notes.
        // A null list changes nothing. Without a client code every non-note task is deleted; with
        // one, all of that client's tasks, notes included.
        if (taskid == null) {
            return;
        }

        SQLiteDatabase db = getWritableDatabase();

        // esmalt tühjendame importitud taskid
        if (kliendikood == null) {
            // This SQL comparison of 'Note' is case-sensitive, while the loops below compare
            // ignoring case.
            db.delete("taskid", "liik<>?", new String[]{"Note"});
        }
        if (kliendikood != null) {
            db.delete("taskid", "kliendikood=?", new String[]{kliendikood});
        }

        db.beginTransaction();

        try {
            // Taskid, Notes salvestatakse allpool eraldi
            for (Task t : taskid) {
                // Notes are skipped here and merged after the transaction.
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

            // Note due dates are cut to midnight so they match the stored date.
            t.tähtaeg = Util.getDateOnlyMillis(t.tähtaeg);
            Task vana = getTask(t.kliendikood, t.tähtaeg, "Note");
            // A stored note changed at the same time or later wins, and the imported one is
            // skipped.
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
            // Imported notes are stored with olek 1.
            vana.olek = 1;
            salvestaTask(vana);
        }

        // The count includes notes; getGallupid reads it.
        Olekud.taskideArv = taskid.size();
    }

    /**
     * By rowid only.
     */
    public Task getTask(long ID) { // tagastab taski rowid järgi
        return getTask(ID, 0, null);
    }

    /**
     * By external task id within one client.
     */
    public Task getTask(long taskID, String kliendikood) { // tagastab task ID või rowida järgi
        return getTask(0, taskID, kliendikood);
    }

    /**
     * Builds the condition from whichever of client, rowid and task id are given; the first
     * matching row is returned.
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

    /**
     * All tasks and notes of one client.
     */
    public ArrayList<Task> getTaskid(String kliendikood) { // tagastab Taskid ja Notes
        return getTaskid(kliendikood, null);
    }

    /**
     * Tasks filtered by client and by liik when given; with both null every row is returned.
     */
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
        // Replaces one client's history; a null list or an empty code changes nothing.
        if (ps == null || kliendikood.length() == 0) {
            return;
        }

        SQLiteDatabase db = getWritableDatabase();
        db.delete("parhis", "kliendikood=?", new String[]{kliendikood});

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


    /**
     * Total without VAT of every document row since the given time, whatever the document's state.
     */
    public double getDokumentideSummaAlates(long date) {
        SQLiteDatabase db = this.getReadableDatabase();
        double summa = 0;
        try (Cursor c = db.rawQuery("SELECT sum(kogus*(ifnull(hind, baashind)*(100-ifnull(allahindlus, 0))/100)) from tellimuseread r, tellimused t where r.tellimus=t.rowid and t.tellimuseaeg>=?", new String[]{Long.toString(date)})) {
            if (c.moveToFirst()) {
                summa = c.getDouble(0);
            }
        }
        return summa;
    }

    /**
     * A null list returns before emptying; otherwise each good's extra information is written
     * anew.
     */
    public void importKaubainfo(ArrayList<Kaup> kaubad) {
        if (kaubad == null) return;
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
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Empty list for a null or empty code.
     */
    public ArrayList<Kaubainfo> getKaubainfo(String kood) {
        ArrayList<Kaubainfo> kaubainfo = new ArrayList<>();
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

    /**
     * Number of goods, or only new products when requested.
     */
    public int getKaupadeArv(boolean uudistooted) {
        int cnt = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "select count(*) as arv from kaubad where 1=1";
        if (uudistooted) {
            query += " and uudistoode > 0";
        }
        try (Cursor c = db.rawQuery(query, null)) {
            if (c.moveToFirst()) cnt = getInt(c, "arv");
        }
        return cnt;
    }

    /**
     * Refreshes every row's prices from the current lists and answers whether any price changed.
     * Rows with no base price are skipped.
     */
    public boolean uuendaTellimuseHinnad(Dokument tellimus) {
        // Vaatame kõiki tellimuseridu
        // - võrdleme, kas hind on muutunud
        boolean kasEdastada = false;
        ArrayList<DokumendiRida> read = getDokumendiRead(tellimus.ID);
        Klient klient = getKlient(tellimus.kliendikood);
        if (klient == null) return false;
        for (DokumendiRida rida : read) {
            HinnakirjaKaup hind = getKliendiHinnakirjaKaup(Klient.baasKliendikood, rida.kaubakood, Seaded.kasutaja.getHinnaKpv(tellimus));
            HinnakirjaKaup uusHind = getKliendiHinnakirjaKaup(tellimus.kliendikood, rida.kaubakood, Seaded.kasutaja.getHinnaKpv(tellimus), rida.kampaania);
            if (hind == null) continue;
            // Holds the client price, despite the variable name; null when the client has no row.
            Double allahindlus = uusHind != null ? uusHind.hind : null;
            // A change is a differing client price (null counting) or a differing base price.
            if ((allahindlus == null ? rida.hind != null : !allahindlus.equals(rida.hind)) || rida.baasHind != hind.hind) {
                kasEdastada = true;
            }
            // Rows priced from the base list (hind null) keep null; rows with a client price take
            // the new one, which may be null.
            if (rida.hind != null) {
            	rida.hind = allahindlus;
            }
            rida.baasHind = hind.hind;
            // Each row is saved again, which moves a document in olek 0 to olek 1.
            salvestaDokumendiRida(rida);
        }
        return kasEdastada;
    }

    /**
     * Groups and parent groups of goods in the client's price rows, and in its category's rows
     * when it has one; sortiment 1 or 2 narrows to that kind, other values take all.
     */
    public ArrayList<String> getKliendiSortimendiGrupid(Klient klient, int sortiment) {
        ArrayList<String> grupid = new ArrayList<>();
        SQLiteDatabase db;
        db = getReadableDatabase();

        String query;
        String[] params;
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

                        // Each group and its parent are added once, by scanning the list.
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

    /**
     * False when another document of the same kind in the same calendar year already has this
     * number; every document is loaded for the check.
     */
    public boolean kasArveUnikaalne(Dokument lausArve, String arve) {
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

    /**
     * Number of events started at or after the given time.
     */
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

    /**
     * Number of documents made at or after the given time.
     */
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

    /**
     * First task of the client with exactly this liik (case-sensitive) and due date, or null.
     */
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
        // A new note without an external id gets the current time in seconds as its id.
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
        // Inserts a new task or updates it by rowid.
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

    /**
     * Deletes one task by rowid.
     */
    public void kustutaTask(long ID) {
        SQLiteDatabase db = this.getReadableDatabase();
        db.delete("taskid", "rowid=?", new String[] {
                Long.toString(ID)
        });
    }

    /**
     * Counts events with olek 0 and those with olek 3, each limited to liik 1 or 2.
     */
    public int getSaatmataSündmusteArv() {
        return getEvents(0).size() + getEvents(3).size();
    }

    /**
     * Distinct campaign codes of the client's price rows, oldest start first, optionally for one
     * document kind. Empty codes are skipped.
     */
    public ArrayList<String> getKampaaniateFiltreeringud(String kliendikood, int veerg) {
        // Leiame kõik kampaaniate nimetused, mis on seotud selle kliendikoodiga
        // - kordusi ei lisata
        ArrayList<String> filtreid = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        String query;
        if (veerg > 0) {
            query = "SELECT distinct kampaaniakood, algusaeg from hinnakirjad h, kaubad k where h.kaubakood = k.kood and kliendikood=? and (substr(k.dokliigid, "+veerg+", 1) = '1' or length(k.dokliigid) < "+veerg+")";
        }
        else {
            query = "SELECT distinct kampaaniakood, algusaeg from hinnakirjad h, kaubad k where h.kaubakood = k.kood and kliendikood=?";
        }
        query += " order by algusaeg asc";

        try (Cursor c = db.rawQuery(query, new String[] {kliendikood})) {
            if (c.moveToFirst()) {
                do {
                    String tekst = getString(c, "kampaaniakood");
                    if (tekst.length() == 0) continue;
                    // With Seaded.kasEstover(), a campaign that has not started yet is shown with
                    // a leading #.
                    if (Seaded.kasEstover()) {
                        try {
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

    /**
     * Stamps the current GPS position on open events (olek 0) that started or ended less than 2
     * minutes (120000 ms) ago and still lack those coordinates. An event whose lõpp is 0 is far
     * older than 2 minutes in that check, so its end is not stamped.
     */
    public void uuendaKoordinaadid() {
        ArrayList<Crm> sündmused = getEvents(0);
        for (Crm sündmus : sündmused) {
            long praegu = System.currentTimeMillis();
            if (praegu - sündmus.algus < 2*60*1000 && sündmus.algusLaiuskraad == null) {
                // Olekud.gpsAsukoht is read without a null check.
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

    /**
     * Picture by file name; the first match or null.
     */
    public Pilt getPilt(String failinimi) {
        SQLiteDatabase db = this.getReadableDatabase();
        Pilt pilt = null;
        try (Cursor c = db.rawQuery("SELECT rowid, * from pildid where failinimi = ?", new String[]{failinimi})) {
            if (c.moveToFirst()) {
                pilt = readPilt(c);
            }
        }
        return pilt;
    }

    /**
     * Picture by rowid, or null.
     */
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

    /**
     * Maps one picture row; nähtav is read as avalik and only 1 counts as true.
     */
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
        pilt.avalik = getInt(c, "nähtav") == 1;
        pilt.brand = getString(c, "brand");
        pilt.tag = getString(c, "tag");
        pilt.dokNr = getString(c, "doknr");
        return pilt;
    }

    /**
     * Inserts a new picture or updates it by rowid.
     */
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

    /**
     * All pictures of one event.
     */
    public ArrayList<Pilt> getPildid(long crmID) {
        return getPildid(crmID, null);
    }

    /**
     * Pictures of one event, optionally only for one good.
     */
    public ArrayList<Pilt> getPildid(long crmID, String kaubakood) {
        ArrayList<Pilt> pildid = new ArrayList<>();

        ArrayList<String> params = new ArrayList<>();
        params.add(Long.toString(crmID));
        String query = "SELECT rowid, * from pildid where crmid = ?";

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

    /**
     * Every price row of one good for one list code, latest start first.
     */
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

    /**
     * Deletes one survey answer by rowid.
     */
    public void kustutaKüsimuseVastus(long vastuseId) {
        getReadableDatabase().delete("gallupivastused", "rowid=?", new String[]{Long.toString(vastuseId)});
    }

    /**
     * -1 means any state.
     */
    public ArrayList<Saateleht> getSaatelehed(String kliendikood) {
        return getSaatelehed(kliendikood, -1);
    }

    /**
     * Rebuilds delivery notes from their line rows. Ordering by dokid keeps each note's lines
     * together, so a new header starts whenever dokid changes; e.g. rows A, A, B give two notes
     * with two and one lines.
     */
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

        try (Cursor c = db.query("saatelehed", null, where, params.toArray(new String[0]), null, null, "dokid, nimetus")) {
            if (c.moveToFirst()) {
                Saateleht dokument = null;
                do {
                    // Moodustame andmerea
                    String dokId = getString(c, "dokid");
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
                    // The header's number is refreshed from each line, so the last line's value
                    // remains.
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

	/**
	 * With a client code, that client's imported lines (reaid 0 or above) are replaced and locally
	 * added lines with negative reaid stay; without one, the whole table is replaced.
	 */
	public void importSaatelehed(ArrayList<Saateleht> saatelehed, String kliendikood) {
        SQLiteDatabase db = getWritableDatabase();
        if (kliendikood != null) {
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


    /**
     * Adds a local line with a new reaid and returns that id.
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
     * One below the smallest reaid in the table, e.g. -3 gives -4, so local lines get ids apart
     * from the imported ones.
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
     * Loads all notes, keeps the one with the given id, and attaches each line's stored problem.
     */
    public Saateleht getSaateleht(String docID) {
        Saateleht dockRow = null;
        for (Saateleht noteRow : getSaatelehed(null)) {
            if (noteRow.dokID.equals(docID)) {
                dockRow = noteRow;
                break;
            }
        }

        if (dockRow != null && dockRow.read != null) {
            for (Saateleht noteRow : dockRow.read) {
                noteRow.probleem = getSaateleheProbleem(noteRow.reaID, docID);
            }
        }

        return dockRow;
    }

    /**
     * Deletes before inserting, so each line keeps one problem, stamped with the current time.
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
     * The problem name is looked up in the list from Vaartused.getSaateleheProbleemid by id.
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

                for (SaateleheProbleem e : Vaartused.getSaateleheProbleemid()) {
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

    /**
     * Deletes the problem of one line of one note.
     */
    public void kustutaSaateleheProbleem(int reaID, String dokID) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("saateleheprobleemid", "reaid=? and dokid=?", new String[]{Integer.toString(reaID), dokID});
    }

    /**
     * Pictures attached to one delivery note through doknr.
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
     * Deletes every file in the delivery-note picture folder and the picture rows with the same
     * file names; errors are swallowed.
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
     * Changes the manual order of two planned entries. With no jrk on the second, the first gets
     * one above the largest jrk. With equal values v, every entry from v up moves by one, the
     * first gets v and the second ends at v + 1. Different values are swapped. With only the
     * second set to v, the first gets v and the second v + 1.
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
            String countQuery = "select max(jrk) as maxjrk from planeeritudcrm";
            try (Cursor cursor = db.rawQuery(countQuery, null)) {
                if (cursor.moveToFirst()) {
                    jrk = getInt(cursor, "maxjrk");
                    jrk++;
                } else {
                    jrk = 1;
                }
            }
            if (rida2.jrk == null) {
                uus1 = jrk;
            } else {
                uus1 = rida2.jrk;

                if (rida1.jrk != null) {
                    if (rida1.jrk.equals(rida2.jrk)) {
                        String sql = "update planeeritudcrm set jrk=jrk+1 where jrk>=" + rida1.jrk;
                        db.execSQL(sql);
                    } else {
                        uus2 = rida1.jrk;
                    }
                } else {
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
     * Distinct trimmed filter words from clients and from planned entries dated today or later, in
     * order of first appearance.
     */
    public ArrayList<DunaamilineFilter> getKlientideFiltreeringud() {
        ArrayList<DunaamilineFilter> result = new ArrayList<>();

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
                        for (DunaamilineFilter filter : result) {
                            if (e.equals(filter.filter)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) result.add(new DunaamilineFilter(e));
                    }
                } while (cursor.moveToNext());
            }
        }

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
                        for (DunaamilineFilter filter : result) {
                            if (e.equals(filter.filter)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) result.add(new DunaamilineFilter(e));
                    }
                } while (cursor.moveToNext());
            }
        }

        return result;
    }

    /**
     * Problems of the given note's lines, skipping lines without one.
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
     * Updates the row with this id or inserts it when none matched.
     */
    public void salvestaVäärtus(Vaartus v) {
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

    /**
     * All stored values in table order.
     */
    public ArrayList<Vaartus> getVäärtused() {
        ArrayList<Vaartus> result = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        String countQuery = "select * from väärtused";
        try (Cursor cursor = db.rawQuery(countQuery, null)) {
            if (cursor.moveToFirst()) {
                do {
                    Vaartus v = new Vaartus(getInt(cursor, "id"), getString(cursor, "sisu"));
                    result.add(v);
                } while (cursor.moveToNext());
            }
        }

        return result;
    }

    /**
     * Queues one unsent request with the current time.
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

    /**
     * Number of queued requests.
     */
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
     * Queued request ids, oldest first.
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
     * One queued request by rowid, or null.
     */
    public SaatmataParing getSaatmataPäring(long rowID) {
        SaatmataParing p = null;

        SQLiteDatabase db = this.getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT op, nimi, sisu from saatmata where rowid = ?", new String[]{"" + rowID})) {
            if (cursor.moveToFirst()) {
                p = new SaatmataParing(rowID);
                p.op = getInt(cursor, "op");
                p.nimi = getString(cursor, "nimi");
                p.sisu = getString(cursor, "sisu");
            }
        }
        return p;
    }

    /**
     * Removes one queued request, e.g. once it has been sent.
     */
    public void kustutaSaatmataPäring(long rowID) {
        SQLiteDatabase db = this.getReadableDatabase();
        db.delete("saatmata", "rowid=?", new String[]{Long.toString(rowID)});
    }

    /**
     * Replaces the client's colour markers; markers without a colour are skipped.
     */
    public void importKaubaTunnused(String kliendikood, ArrayList<KaubaTunnus> tunnused) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("kaubatunnused", "kliendikood=?", new String[]{kliendikood});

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
     * Updates only the client name, and only for entries whose name is not blank; unknown codes
     * change nothing.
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
     * Text summary of row counts per main table, one line each, separated by CRLF.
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
     * True when any presence row exists for the client and current user, open or closed.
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
     * Records arrival with lõpp left at 0 and posts an event carrying "saabus " plus the client
     * code.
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
     * Closes every open stay of the client, for any user.
     */
    public void salvestaKliendiJuurestLahkumine(String kliendikood) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("lõpp", System.currentTimeMillis());
        db.update("kliendijuures", values, "kliendikood=? and lõpp=0", new String[]{kliendikood});
        values.clear();
    }

    /**
     * All presence rows, each with the client's location looked up separately; unknown clients
     * leave it null.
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
     * Deletes all presence rows of one client.
     */
    public void kustutaKliendijuures(String kliendikood) {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        readableDatabase.delete("kliendijuures", "kliendikood=?", new String[]{kliendikood});
    }

    /**
     * Plain holder for one presence row. It is a non-static inner class, so each instance is tied
     * to a TellikmaDB instance.
     */
    public class KliendiJuures {
        /**
         * Empty by default; getKliendiJuures fills it from the kasutaja column.
         */
        public String kasutajakood = "";
        public String kliendikood = "";
        public long algus;
        public long lõpp;
        /**
         * Null when the client is unknown or has no coordinates.
         */
        public Location location = null;
    }
}
