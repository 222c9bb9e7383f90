package kma.tellikma.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import kma.tellikma.Seaded;

/**
 * Opens the SQLite database named by the current user's andmebaas value. onCreate builds the
 * latest schema, and onUpgrade brings older files up to version 113.
 */
public class TellikmaDB extends BaseDB {

    /**
     * Holds a single shared instance. It is replaced whenever the active user's database name
     * changes.
     */
    private static TellikmaDB instance = null;
    
	/**
	 * Stores the name the current instance was opened with, so getInstance can tell when the user
	 * has switched databases.
	 */
	private static String andmebaasiNimi = "";
	
	int eelmineProgress;
	
    /**
     * Passing the application context prevents the helper from holding a reference to an Activity.
     * Whenever the schema changes, the version number 113 must match the highest oldVersion step
     * in onUpgrade.
     */
    private TellikmaDB(Context context) {
		super(context.getApplicationContext (), Seaded.kasutaja.andmebaas, null, 113);
		
		andmebaasiNimi = Seaded.kasutaja.andmebaas;
    }

    /**
     * Returns null when no user is set. Callers must handle that null before using the result.
     */
    public static synchronized TellikmaDB getInstance(Context context) {
    	if (Seaded.kasutaja == null) return null;
    	
    	// If the user's database name has changed, the old connection is closed first and a new
    	// one is opened for the new name.
    	if (instance == null || andmebaasiNimi.compareTo(Seaded.kasutaja.andmebaas) != 0) {
    		closeInstance ();
    		
            instance = new TellikmaDB(context.getApplicationContext ());
    	};
    	
        return instance;
    }
    
    /**
     * Not synchronized, unlike getInstance. It is safe to call when no instance exists.
     */
    public static void closeInstance () {
    	if (instance != null) instance.close ();
    	
    	instance = null;
    }
    
	/**
	 * Every table that onUpgrade can create must also be created here, because a fresh install
	 * runs only onCreate and skips all upgrade steps.
	 */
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
	
	/**
	 * Each block runs when the stored version is older than its number. For example, a database at
	 * version 110 runs only the steps for 111, 112 and 113.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// This step runs before any tellimuseread table helper in this method, so the table must
		// already exist from version 1.
		if (oldVersion < 2) {
			// allahindlus
			db.execSQL("ALTER TABLE tellimuseread ADD COLUMN allahindlus REAL;");
		}
		
		if (oldVersion < 3) {
			hinnakirjadeTabel (db);
		}
		
		if (oldVersion < 4) {
			kaupadeTabel (db);
			
			dokumendiRidadeTabel (db);
		}
		
		// This statement has no IF NOT EXISTS, so it fails if the index already exists. The same
		// applies to the indexes at versions 6 and 40.
		if (oldVersion < 5) {
			db.execSQL("CREATE INDEX kaubad_joonkood_index ON kaubad(joonkood);");
		}
		
		if (oldVersion < 6) {
			db.execSQL("ALTER TABLE tellimused ADD COLUMN liik INTEGER NOT NULL DEFAULT 1;");
			db.execSQL("ALTER TABLE tellimused ADD COLUMN olek INTEGER NOT NULL DEFAULT 0;");
			db.execSQL("CREATE INDEX tellimused_liik_index ON tellimused(liik);");
			db.execSQL("CREATE INDEX tellimused_olek_index ON tellimused(olek);");
		}
		
		if (oldVersion < 7) {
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
			kaubagruppideTabel (db);
		}
		
		if (oldVersion < 10) {
			// hinnakirja lisainfod
			db.execSQL("ALTER TABLE hinnakirjad ADD COLUMN minkogus REAL;");
			
			// lisainfo
			db.execSQL("ALTER TABLE tellimused ADD COLUMN lisainfo2 TEXT;");
			db.execSQL("ALTER TABLE tellimused ADD COLUMN lisainfo3 TEXT;");
		}
		
		if (oldVersion < 11) {
			crmTabel (db);
		};
		
		if (oldVersion < 12) {
			// CRM olek
			db.execSQL("ALTER TABLE tellimused ADD COLUMN crm INTEGER;");
		}
		
		if (oldVersion < 13) {
			// kliendis
			db.execSQL("ALTER TABLE kliendid ADD COLUMN kasutabsortimenti INTEGER;");
			db.execSQL("ALTER TABLE kliendid ADD COLUMN minsumma REAL;");
			
			// hinnakirjas
			db.execSQL("ALTER TABLE hinnakirjad ADD COLUMN kampaaniakood TEXT;");
		}
		
		if (oldVersion < 14) {
			pakenditeTabel (db);
		}
		
		// kasTabelisOnVeerg guards columns that a table helper called by an earlier step in the
		// same upgrade may already have created. Without the guard, the ALTER would fail with a
		// duplicate column error.
		if (oldVersion < 15) {
			// kauba põhiühik
			if (!kasTabelisOnVeerg (db, "kaubad", "põhiühik")) {
				db.execSQL("ALTER TABLE kaubad ADD COLUMN põhiühik TEXT;");
			}
			
			// algne hind
			db.execSQL("ALTER TABLE tellimuseread ADD COLUMN baashind REAL;");
		}
		
		if (oldVersion < 16) {
			// CRM kliendi nimi
			db.execSQL("ALTER TABLE crm ADD COLUMN kliendinimi TEXT DEFAULT '';");
		}
		
		if (oldVersion < 17) {
			lemmikuGruppideTabel (db);
		}
		
		if (oldVersion < 18) {
			db.execSQL("ALTER TABLE tellimused ADD COLUMN doknr TEXT DEFAULT '';");
			db.execSQL("ALTER TABLE tellimused ADD COLUMN prinditud INTEGER DEFAULT 0;");
		}
		
		
		if (oldVersion < 19) {
			db.execSQL("ALTER TABLE tellimused ADD COLUMN maksetingimus TEXT DEFAULT '';");
			db.execSQL("ALTER TABLE tellimused ADD COLUMN makseviis TEXT DEFAULT '';");
		}
		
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
			if (!kasTabelisOnVeerg (db, "kaubad", "uudistoode")) {
				db.execSQL("ALTER TABLE kaubad ADD COLUMN uudistoode INTEGER DEFAULT 0;");
			}
		}
		
		if (oldVersion < 22) {
			db.execSQL("ALTER TABLE kliendid ADD COLUMN lepingulisainfo TEXT DEFAULT '';");
		}
				
		if (oldVersion < 23) {
			if (!kasTabelisOnVeerg (db, "kaubad", "pilt")) {
				db.execSQL("ALTER TABLE kaubad ADD COLUMN pilt TEXT NOT NULL DEFAULT '';");
			}
		}
				
		// This step creates the questionnaire tables and adds the gallupid flag to orders.
		if (oldVersion < 24) {
			gallupiteTabel (db);
			gallupiKüsimusteTabel (db);
			gallupiVastusteTabel (db);
			
			db.execSQL("ALTER TABLE tellimused ADD COLUMN gallupid INTEGER NOT NULL DEFAULT 0;");
		}
		
		if (oldVersion < 25) {
			// üksikute tellimusridade parameetrid
			db.execSQL("ALTER TABLE tellimuseread ADD COLUMN puudubmüügilt INTEGER NOT NULL DEFAULT 0;");
			db.execSQL("ALTER TABLE tellimuseread ADD COLUMN väljapanek INTEGER NOT NULL DEFAULT 0;");
			db.execSQL("ALTER TABLE tellimuseread ADD COLUMN väljapandudhind REAL NOT NULL DEFAULT 0;");
		}

		if (oldVersion < 26) {
			db.execSQL("ALTER TABLE kliendid ADD COLUMN hinnadlukus INTEGER NOT NULL DEFAULT 0;");
		}

		if (oldVersion < 27) {
			// lubatud dokumendiliigid
			db.execSQL("ALTER TABLE kliendid ADD COLUMN dokliigid TEXT NOT NULL DEFAULT '';");
		}

		if (oldVersion < 28) {
			// filtreeringu väli
			if (!kasTabelisOnVeerg (db, "kaubad", "filtreering")) {
				db.execSQL("ALTER TABLE kaubad ADD COLUMN filtreering TEXT NOT NULL DEFAULT '';");
			}
		}
		
		if (oldVersion < 29) {
			parbalTabel (db);
			maksmataArveteTabel (db);
		}
		
		if (oldVersion < 30) {
			db.execSQL("ALTER TABLE hinnakirjad ADD COLUMN sortiment INTEGER NOT NULL DEFAULT 1;");
		}
		
		if (oldVersion < 31) {
			db.execSQL("ALTER TABLE tellimuseread ADD COLUMN lisainfo TEXT NOT NULL DEFAULT '';");
		}
		
		// The gallupiküsimused table is created by the version 24 step, which already includes
		// these columns, so the ALTER runs only for databases that had the table before this step.
		if (oldVersion < 32) {
			if (oldVersion >= 24) {
				db.execSQL("ALTER TABLE gallupiküsimused ADD COLUMN min REAL;");
				db.execSQL("ALTER TABLE gallupiküsimused ADD COLUMN max REAL;");
			}
		}
		
		// The version 4 step already called kaupadeTabel, and it is called again here and at
		// version 74. The helper is expected to cope with a kaubad table that already exists.
		if (oldVersion < 33) {
			kaupadeTabel (db);
		}

		if (oldVersion < 34) {
			// Same rule as for version 32: the table comes from gallupiteTabel in the version 24
			// step, so only databases that already had it need the column added.
			if (oldVersion >= 24) {
				db.execSQL("ALTER TABLE gallupid ADD COLUMN eeltäidetud INTEGER NOT NULL DEFAULT 0;");
			}
		}
		
		if (oldVersion < 35) {
			if (!kasTabelisOnVeerg (db, "kaubad", "hindlukus")) {
				db.execSQL("ALTER TABLE kaubad ADD COLUMN hindlukus INTEGER NOT NULL DEFAULT 0;");
			}
		}
		
		if (oldVersion < 36) {
			db.execSQL("ALTER TABLE tellimused ADD COLUMN sularaha INTEGER DEFAULT 0;");
		}
		
		if (oldVersion < 37) {
			// kauba müügiühik
			if (!kasTabelisOnVeerg (db, "kaubad", "müügiühik")) {
				db.execSQL("ALTER TABLE kaubad ADD COLUMN müügiühik TEXT NOT NULL DEFAULT '';");
			}
		}
		
		if (oldVersion < 38) {
			db.execSQL("ALTER TABLE hinnakirjad ADD COLUMN kliendibaashind REAL;");
		}
		
		if (oldVersion < 39) {
			db.execSQL("ALTER TABLE pakendid ADD COLUMN laoseis REAL;");
			
			db.execSQL("ALTER TABLE tellimuseread ADD COLUMN müügiühik TEXT NOT NULL DEFAULT '';");
		}
		
		if (oldVersion < 40) {
			db.execSQL("ALTER TABLE hinnakirjad ADD COLUMN tüübikood TEXT NOT NULL DEFAULT '';");
			db.execSQL("ALTER TABLE hinnakirjad ADD COLUMN tüübinimi TEXT NOT NULL DEFAULT '';");
			db.execSQL("CREATE INDEX hinnakirjad_tüübikood_index ON hinnakirjad(tüübikood);");
		}
		
		if (oldVersion < 41) {
			parhisTabel (db);
		}

		if (oldVersion < 43) {
			taskidTabel (db);
		}
		
		if (oldVersion < 44) {
			db.execSQL("ALTER TABLE tellimuseread ADD COLUMN kogusriiulil REAL NOT NULL DEFAULT 0;");
		}

		// The müügiühik column is also added at version 37. The guard makes this second step a
		// no-op when that earlier step already ran.
		if (oldVersion < 45) {
			// kauba müügiühik
			if (!kasTabelisOnVeerg (db, "kaubad", "müügiühik")) {
				db.execSQL("ALTER TABLE kaubad ADD COLUMN müügiühik TEXT NOT NULL DEFAULT '';");
			}
		}
		
		if (oldVersion < 46) {
			// kauba miinimumhind
			if (!kasTabelisOnVeerg (db, "kaubad", "minhind")) {
				db.execSQL("ALTER TABLE kaubad ADD COLUMN minhind REAL NOT NULL DEFAULT 0;");
			}
		}
		
		if (oldVersion < 47) {
			// kauba teine nimetus
			db.execSQL("ALTER TABLE tellimuseread ADD COLUMN kaubanimetus2 TEXT NOT NULL DEFAULT ''");
			
			if (!kasTabelisOnVeerg (db, "kaubad", "nimetus2")) {
				db.execSQL("ALTER TABLE kaubad ADD COLUMN nimetus2 TEXT NOT NULL DEFAULT '';");
			}
		}
		
		if (oldVersion < 48) {
			db.execSQL("ALTER TABLE tellimused ADD COLUMN kontakteesnimi TEXT DEFAULT '';");
			db.execSQL("ALTER TABLE tellimused ADD COLUMN kontaktperekonnanimi TEXT DEFAULT '';");
			db.execSQL("ALTER TABLE tellimused ADD COLUMN kontakttelefon TEXT DEFAULT '';");
			db.execSQL("ALTER TABLE tellimused ADD COLUMN kontaktemail TEXT DEFAULT '';");

			db.execSQL("ALTER TABLE kliendid ADD COLUMN kontakteesnimi TEXT DEFAULT '';");
			db.execSQL("ALTER TABLE kliendid ADD COLUMN kontaktperekonnanimi TEXT DEFAULT '';");
		}

		if (oldVersion < 49) {
			db.execSQL("ALTER TABLE kliendid ADD COLUMN järgminetarnekpv INTEGER;");
		}
		
		if (oldVersion < 50) {
			kaubainfoTabel(db);
		}
		
		if (oldVersion < 51) {
			// hinnakirja algus- ja lõppaeg
			db.execSQL("ALTER TABLE hinnakirjad ADD COLUMN algusaeg INTEGER;");
			db.execSQL("ALTER TABLE hinnakirjad ADD COLUMN lõppaeg INTEGER;");
		}
		
		if (oldVersion < 52) {
			db.execSQL("ALTER TABLE hinnakirjad ADD COLUMN km REAL NOT NULL DEFAULT 0;");
		}
		
		// IF NOT EXISTS is needed here because tellimused_olek_index may already have been created
		// by the version 6 step.
		if (oldVersion < 53) {
			// indeksid
			db.execSQL("CREATE INDEX IF NOT EXISTS tellimused_kliendikood_index ON tellimused(kliendikood);");
			db.execSQL("CREATE INDEX IF NOT EXISTS tellimused_crm_index ON tellimused(crm);");
			db.execSQL("CREATE INDEX IF NOT EXISTS tellimused_olek_index ON tellimused(olek);");
			
			db.execSQL("CREATE INDEX IF NOT EXISTS hinnakirjad_kampaaniakood_index ON hinnakirjad(kampaaniakood);");
			db.execSQL("CREATE INDEX IF NOT EXISTS hinnakirjad_sortiment_index ON hinnakirjad(sortiment);");
			db.execSQL("CREATE INDEX IF NOT EXISTS hinnakirjad_algusaeg_index ON hinnakirjad(algusaeg);");
			db.execSQL("CREATE INDEX IF NOT EXISTS hinnakirjad_lõppaeg_index ON hinnakirjad(lõppaeg);");
			
			db.execSQL("CREATE INDEX IF NOT EXISTS crm_olek_index ON crm(olek);");
		
			// This index is created only when the gallupivastused table existed before this
			// upgrade.
			if (oldVersion >= 24) {
				db.execSQL("CREATE INDEX IF NOT EXISTS gallupivastused_küsimuseid_index ON gallupivastused(küsimuseid);");
			}
		}
		
		if (oldVersion < 54) {
			db.execSQL("ALTER TABLE kliendid ADD COLUMN regnr TEXT DEFAULT '';");
		}

		if (oldVersion < 55) {
			db.execSQL("ALTER TABLE kliendid ADD COLUMN kmregnr TEXT DEFAULT '';");
			db.execSQL("ALTER TABLE kliendid ADD COLUMN jurriigikood TEXT DEFAULT '';");
			db.execSQL("ALTER TABLE kliendid ADD COLUMN fax TEXT DEFAULT '';");
			db.execSQL("ALTER TABLE kliendid ADD COLUMN riigikood TEXT DEFAULT '';");
		}

		if (oldVersion < 56) {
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
			db.execSQL("ALTER TABLE tellimused ADD COLUMN saatmiseaeg INTEGER NOT NULL DEFAULT 0;");
		}
		
		if (oldVersion < 59) {
			if (!kasTabelisOnVeerg (db, "taskid", "koostaja")) {
				db.execSQL("ALTER TABLE taskid ADD COLUMN koostaja TEXT DEFAULT '';");
			}
		}
		
		if (oldVersion < 60) {
			db.execSQL("ALTER TABLE tellimuseread ADD COLUMN oosreason TEXT DEFAULT '';");
			db.execSQL("ALTER TABLE tellimuseread ADD COLUMN väljapanekukommentaar TEXT DEFAULT '';");
		}
		
		if (oldVersion < 61) {
			db.execSQL("ALTER TABLE hinnakirjad ADD COLUMN laoseis REAL;");
		}

		if (oldVersion < 63) {
			db.execSQL("ALTER TABLE hinnakirjad ADD COLUMN läbimüüdud INTEGER NOT NULL DEFAULT 0;");
			db.execSQL("ALTER TABLE hinnakirjad ADD COLUMN müügihind REAL;");
		}

		if (oldVersion < 64) {
			db.execSQL("ALTER TABLE kliendid ADD COLUMN gln TEXT NOT NULL DEFAULT '';");
			db.execSQL("ALTER TABLE tellimused ADD COLUMN kliendigln TEXT NOT NULL DEFAULT '';");
		}

		if (oldVersion < 65) {
			db.execSQL("ALTER TABLE tellimused ADD COLUMN telemaid TEXT NOT NULL DEFAULT '';");
		}

		if (oldVersion < 66) {
			db.execSQL("ALTER TABLE crm ADD COLUMN telemaid TEXT NOT NULL DEFAULT '';");
		}

		if (oldVersion < 67) {
			db.execSQL("ALTER TABLE crm ADD COLUMN alguslaiuskraad REAL;");
			db.execSQL("ALTER TABLE crm ADD COLUMN alguspikkuskraad REAL;");
			db.execSQL("ALTER TABLE crm ADD COLUMN lõpplaiuskraad REAL;");
			db.execSQL("ALTER TABLE crm ADD COLUMN lõpppikkuskraad REAL;");
		}

		if (oldVersion < 68) {
			db.execSQL("ALTER TABLE kliendid ADD COLUMN laiuskraad REAL;");
			db.execSQL("ALTER TABLE kliendid ADD COLUMN pikkuskraad REAL;");
		}

		if (oldVersion < 69) {
			db.execSQL("ALTER TABLE tellimuseread ADD COLUMN kampaania TEXT NOT NULL DEFAULT '';");
		}

		if (oldVersion < 70) {
			db.execSQL("ALTER TABLE hinnakirjad ADD COLUMN saadaval INTEGER;");
			db.execSQL("ALTER TABLE tellimuseread ADD COLUMN saadaval INTEGER;");
		}

		if (oldVersion < 71) {
			db.execSQL("ALTER TABLE tellimused ADD COLUMN prindi INTEGER DEFAULT 0;");
		}

		if (oldVersion < 72) {
			pildidTabel (db);
		}

		if (oldVersion < 73) {
			// soodusparti tootel märge
			if (!kasTabelisOnVeerg (db, "kaubad", "sooduspartiid")) {
				db.execSQL("ALTER TABLE kaubad ADD COLUMN sooduspartiid INTEGER DEFAULT 0;");
			}
		}

		if (oldVersion < 74) {
			kaupadeTabel (db);
		}

		if (oldVersion < 75) {
			// rea hind muudetud
			db.execSQL("ALTER TABLE tellimuseread ADD COLUMN hindmuudetud INTEGER NOT NULL DEFAULT 0;");
		}

		if (oldVersion < 76) {
			// indeks kliendi / kauba jaoks
			db.execSQL("CREATE INDEX IF NOT EXISTS hinnakirjad_kaupklient_index ON hinnakirjad(kaubakood, kliendikood);");
		}

		if (oldVersion < 77) {
			// indeks aja jaoks
			db.execSQL("CREATE INDEX IF NOT EXISTS hinnakirjad_aeg_index ON hinnakirjad(aeg);");
		}

		if (oldVersion < 78) {
			db.execSQL("ALTER TABLE tellimused ADD COLUMN algdok TEXT DEFAULT '';");
		}

		if (oldVersion < 79) {
			db.execSQL("ALTER TABLE pildid ADD COLUMN tarnija TEXT DEFAULT '';");
		}

		if (oldVersion < 80) {
			db.execSQL("ALTER TABLE tellimused ADD COLUMN kasutaja TEXT NOT NULL DEFAULT '';");
		}

		if (oldVersion < 81) {
			db.execSQL("ALTER TABLE gallupiküsimused ADD COLUMN kategooria1 TEXT NOT NULL DEFAULT '';");
			db.execSQL("ALTER TABLE gallupiküsimused ADD COLUMN kategooria2 TEXT NOT NULL DEFAULT '';");
		}

		if (oldVersion < 82) {
			db.execSQL("ALTER TABLE gallupivastused ADD COLUMN kommentaar TEXT NOT NULL DEFAULT '';");
		}

		if (oldVersion < 83) {
			db.execSQL("ALTER TABLE gallupiküsimused ADD COLUMN kaal REAL;");
		}

		if (oldVersion < 84) {
			db.execSQL("ALTER TABLE gallupiküsimused ADD COLUMN valikuline INTEGER DEFAULT 0;");
		}
		
		if (oldVersion < 85) {
			db.execSQL("ALTER TABLE tellimuseread ADD COLUMN erisoodus INTEGER NOT NULL DEFAULT 0;");
		}

		if (oldVersion < 86) {
			db.execSQL("ALTER TABLE tellimused ADD COLUMN kmaid TEXT NOT NULL DEFAULT '';");
		}

		if (oldVersion < 87) {
			// lisainfo kaubas ja hinnakirjas
			if (!kasTabelisOnVeerg (db, "kaubad", "lisainfo")) {
				db.execSQL("ALTER TABLE kaubad ADD COLUMN lisainfo TEXT NOT NULL DEFAULT '';");
			}
			
			if (!kasTabelisOnVeerg (db, "hinnakirjad", "lisainfo")) {
				db.execSQL("ALTER TABLE hinnakirjad ADD COLUMN lisainfo TEXT NOT NULL DEFAULT '';");
			}
		}

		if (oldVersion < 88) {
			// partii tellimuse real
			if (!kasTabelisOnVeerg (db, "tellimuseread", "partii")) {
				db.execSQL("ALTER TABLE tellimuseread ADD COLUMN partii TEXT NOT NULL DEFAULT '';");
			}
		}

		if (oldVersion < 89) {
			// kas partiivalik lubatud
			if (!kasTabelisOnVeerg (db, "kaubad", "partiivalik")) {
				db.execSQL("ALTER TABLE kaubad ADD COLUMN partiivalik INTEGER DEFAULT 0;");
			}
		}

		if (oldVersion < 90) {
			if (!kasTabelisOnVeerg (db, "pildid", "brand")) {
				db.execSQL("ALTER TABLE pildid ADD COLUMN brand TEXT DEFAULT '';");
			}
			
			if (!kasTabelisOnVeerg (db, "pildid", "tag")) {
				db.execSQL("ALTER TABLE pildid ADD COLUMN tag TEXT DEFAULT '';");
			}
		}

		if (oldVersion < 91) {
			saatelehtedeTabel (db);
			saateleheProbleemideTabel (db);
		}

		if (oldVersion < 92) {
			if (!kasTabelisOnVeerg (db, "pildid", "doknr")) {
				db.execSQL("ALTER TABLE pildid ADD COLUMN doknr TEXT NOT NULL DEFAULT '';");
			}
		}

		if (oldVersion < 93) {
			if (!kasTabelisOnVeerg (db, "saateleheprobleemid", "aeg")) {
				db.execSQL("ALTER TABLE saateleheprobleemid ADD COLUMN aeg INTEGER DEFAULT 0;");
			}
		}

		// saatelehtedeTabel was already called at version 91. It is called again here for
		// databases that were upgraded past 91 before this step was added.
		if (oldVersion < 94) {
			saatelehtedeTabel (db);
		}

		if (oldVersion < 96) {
			if (!kasTabelisOnVeerg (db, "saateleheprobleemid", "dokid")) {
				db.execSQL("ALTER TABLE saateleheprobleemid ADD COLUMN dokid TEXT NOT NULL DEFAULT '';");
			}
		}

		if (oldVersion < 97) {
			if (!kasTabelisOnVeerg (db, "saatelehed", "probleemivalik")) {
				db.execSQL("ALTER TABLE saatelehed ADD COLUMN probleemivalik INTEGER NOT NULL DEFAULT 0;");
			}
		}
		
		if (oldVersion < 98) {
			if (!kasTabelisOnVeerg (db, "kliendid", "filtreering")) {
				db.execSQL("ALTER TABLE kliendid ADD COLUMN filtreering TEXT NOT NULL DEFAULT '';");
			}
		}
		
		if (oldVersion < 99) {
			// indeks alguse aja jaoks
			db.execSQL("CREATE INDEX IF NOT EXISTS crm_algus_index ON crm(algus);");
		}
		
		// The order matters here. The planeeritudcrm table is created first, then crm rows with
		// olek=2 are copied into it, and only after that are they deleted from crm.
		if (oldVersion < 100) {
			// planeeritud crm-i kirjed
			planeeritudCrmTabel (db);

			// A failed copy is ignored, and the delete below still runs. In that case the olek=2
			// rows are lost instead of moved.
			try {
				db.execSQL("INSERT INTO planeeritudcrm (kliendikood, liik, imporditud, järgmine, jrk) SELECT kliendikood, järgmiseliik as liik, imporditud, järgmine, jrk FROM crm where olek=2");
			}
			catch (Exception e) {};
			
			db.delete("crm", "olek=2", null);
		}

		if (oldVersion < 101) {
			if (!kasTabelisOnVeerg (db, "planeeritudcrm", "filtreering")) {
				db.execSQL("ALTER TABLE planeeritudcrm ADD COLUMN filtreering TEXT NOT NULL DEFAULT '';");
			}
			
			if (!kasTabelisOnVeerg (db, "planeeritudcrm", "lisainfo")) {
				db.execSQL("ALTER TABLE planeeritudcrm ADD COLUMN lisainfo TEXT NOT NULL DEFAULT '';");
			}
		}

		// No type is declared for liik, so SQLite gives it no type affinity. The value defaults to
		// 0.
		if (oldVersion < 102) {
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
			väärtusteTabel (db);
		}

		if (oldVersion < 104) {
			saatmataTabel (db);
		}

		if (oldVersion < 105) {
			db.execSQL("CREATE INDEX IF NOT EXISTS kliendid_nimi_index ON kliendid(nimi);");
			
			db.execSQL("CREATE INDEX IF NOT EXISTS planeeritudcrm_järgmine_index ON crm(järgmine);");
		}

		if (oldVersion < 106) {
			kaubaTunnusteTabel (db);
		}		
		
		if (oldVersion < 107) {
			if (!kasTabelisOnVeerg (db, "saatelehed", "andmed")) {
				db.execSQL("ALTER TABLE saatelehed ADD COLUMN andmed TEXT NOT NULL DEFAULT '';");
			}
		}
		
		if (oldVersion < 108) {
			if (!kasTabelisOnVeerg (db, "kaubad", "omahind")) {
				db.execSQL("ALTER TABLE kaubad ADD COLUMN omahind REAL;");
			}
		}
		
		if (oldVersion < 109) {
			if (!kasTabelisOnVeerg (db, "kaubad", "dokliigid")) {
				db.execSQL("ALTER TABLE kaubad ADD COLUMN dokliigid TEXT NOT NULL DEFAULT '';");
			}
		}
		
		if (oldVersion < 110) {
			if (!kasTabelisOnVeerg (db, "tellimused", "tarneviis")) {
				db.execSQL("ALTER TABLE tellimused ADD COLUMN tarneviis TEXT NOT NULL DEFAULT '';");
			}
		}
		
		if (oldVersion < 111) {
			if (!kasTabelisOnVeerg (db, "tellimused", "probleem")) {
				db.execSQL("ALTER TABLE tellimused ADD COLUMN probleem TEXT NOT NULL DEFAULT '';");
			}
		}
		
		if (oldVersion < 112) {
			if (!kasTabelisOnVeerg (db, "tellimuseread", "kampaaniahind")) {
				db.execSQL("ALTER TABLE tellimuseread ADD COLUMN kampaaniahind REAL NOT NULL DEFAULT 0;");
			}
		}
		
		// This is the current top step. When adding a new step, also raise the version number in
		// the constructor and add the matching table helper to onCreate.
		if (oldVersion < 113) {
			kliendiJuuresTabel (db);
		}
	}

}
