/*
 * Fills the local database with random demo data. koostaAndmed takes up to klientideArv clients
 * and saves kliendiVisiitideArv visits for each, each visit with an order document of
 * dokumendiKaupadeArv lines. It then writes each of those clients a price list from the first 1000
 * goods. koostaAndmed seeds random, so it must run before the other methods.
 */
package kma.tellikma.usecase;

import java.util.ArrayList;
import java.util.Random;

import kma.tellikma.Util;
import kma.tellikma.data.Crm;
import kma.tellikma.data.DokumendiRida;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.Filter;
import kma.tellikma.data.HinnakirjaKaup;
import kma.tellikma.data.Kaup;
import kma.tellikma.data.Klient;
import kma.tellikma.data.TellikmaDB;

public class TestAndmed {
	private static Random random;
	private static int kliendiVisiitideArv = 30;
	private static int dokumendiKaupadeArv = 20;
	private static int klientideArv = 100;
	private static int visiitidePeriood = 180; //päeva

	public static void koostaAndmed(TellikmaDB db) {
		// Seeded from the clock, so each run produces different data.
		random = new Random(System.currentTimeMillis());

		//klientideVisiidid
		ArrayList<Klient> kliendid = db.getKliendid("", false, false, 0, false, null);
		Filter filter = new Filter();
		filter.kliendikood = Klient.baasKliendikood;
		ArrayList<Kaup> kaubad = db.getKaubad(filter, null, 1);

		// Stops at whichever is smaller, the client count or klientideArv.
		for (int i = 0; i < klientideArv; i++) {
			Util.log("klient " + i);

			if (kliendid.size() > i) {
				salvestaKliendiVisiidid(kliendid.get(i), kaubad, db);
			} else {
				break;
			}
		}

		//hinnakirjad
		for (int i = 0; i < klientideArv; i++) {
			Util.log("hinnakiri " + i);

			if (kliendid.size() > i) {
				salvestaKliendiHinnakiri(kliendid.get(i), kaubad, db);
			} else {
				break;
			}
		}

	}

	private static void salvestaKliendiHinnakiri(Klient klient, ArrayList<Kaup> kaubad, TellikmaDB db) {
		ArrayList<HinnakirjaKaup> hinnad = new ArrayList<>();
		for (int i = 0; i < 1000; i++) {
			if (kaubad.size() > i) {
				Kaup kaup = kaubad.get(i);
				HinnakirjaKaup hind = new HinnakirjaKaup();
				hind.kaubakood = kaup.kood;
				// Each client's price is the base price plus 0.5, e.g. 2.00 becomes 2.50.
				hind.hind = kaup.hind + 0.5; //suurendame algset hinda
				hind.laadimisAeg = System.currentTimeMillis();
				hinnad.add(hind);
			} else {
				break;
			}

		}

		db.importHinnakiri(klient.kood, hinnad);
	}

	private static void salvestaKliendiVisiidid(Klient klient, ArrayList<Kaup> kaubad, TellikmaDB db) {
		for (int i = 0; i < kliendiVisiitideArv; i++) {
			Crm crm = koostaKliendiVisiit(klient);
			db.salvestaCrm(crm);

			// Built after the visit is saved and linked to it through crm.ID; its rows likewise
			// use dok.ID after the first save, and the second save stores olek 2.
			Dokument dok = koostaDokument(crm);
			db.salvestaDokument(dok);

			salvestaDokumendiRead(dok, db, kaubad);

			dok.olek = 2;
			db.salvestaDokument(dok);
		}
	}

	private static void salvestaDokumendiRead(Dokument dok, TellikmaDB db, ArrayList<Kaup> kaubad) {
		for (int i = 0; i < dokumendiKaupadeArv; i++) {
			// Needs more than 13 goods, or nextInt gets a non-positive bound and throws. With 100
			// goods, nextInt(87) + 1 gives indices 1 to 87.
			Kaup k = kaubad.get(random.nextInt(kaubad.size() - 13) + 1); //juhuslik kaup, välja arvatud esimene ja viimased 12

			db.salvestaDokumendiRida(koostaTestDokumendiRida(dok.ID, k));
		}
	}

	private static Crm koostaKliendiVisiit(Klient klient) {
		Crm crm = new Crm();
		crm.liik = 1;
		crm.olek = 1;
		crm.kliendikood = klient.kood;
		crm.kliendiNimi = klient.nimi;

		//visiiti alustatud kuni x päeva tagasi
		long suvalineTagasiminek = random.nextInt(visiitidePeriood) * 1000L * 3600L * 24L; //päevades
		crm.lõpp = System.currentTimeMillis() - suvalineTagasiminek;
		crm.algus = crm.lõpp - (1000L * 3600L); //1 tund

		return crm;
	}

	private static Dokument koostaDokument(Crm crm) {
		Dokument dok = new Dokument();
		dok.liik = 1;
		dok.crm = crm.ID;
		dok.kliendikood = crm.kliendikood;
		dok.kliendinimi = crm.kliendiNimi;
		// Both times fall inside the one-hour visit: one minute after its start and one minute
		// before its end.
		dok.aeg = crm.algus + (1000 * 60); //+ 1 min
		dok.saatmiseAeg = crm.lõpp - (1000 * 60); //-1 min

		return dok;
	}

	private static DokumendiRida koostaTestDokumendiRida(long dokID, Kaup k) {
		DokumendiRida rida = new DokumendiRida();

		rida.dokID = dokID;
		rida.kaubakood = k.kood;
		rida.kaubaNimetus = k.nimetus;
		rida.hind = k.hind;
		// Quantity from 1 to 10.
		rida.kogus = random.nextInt(10) + 1;

		return rida;
	}

}
