/*
 * Creates and stores one default account when the user list in KasutajadDB is empty and
 * Seaded.kasTelema is false; otherwise it does nothing.
 */
package kma.tellikma.usecase;

import android.content.Context;

import kma.tellikma.Seaded;
import kma.tellikma.data.Kasutaja;
import kma.tellikma.data.KasutajadDB;

public class VaikimisiKasutaja {
	public static void koostaKuiVaja(Context context) {
		//kui kasutajate loetelu on tühi ja tegu pole Telemaga, koostame vaikimisikasutaja
		KasutajadDB kasutajadDB = new KasutajadDB(context);
		if ((kasutajadDB.getKasutajad().size() == 0) && (!Seaded.kasTelema)) {
			Kasutaja kasutaja = new Kasutaja();
			kasutaja.ettevõte = "kmademo";
			kasutaja.kirjeldus = "TelliKMA demoandmetega baas";
			kasutaja.kasutajanimi = "demokasutaja";
			kasutaja.parool = "<PASSWORD>";

			// Saved only when the list is empty, so repeated calls add no duplicates once any user
			// exists.
			kasutajadDB.salvestaKasutaja(kasutaja);
		}
	}
}
