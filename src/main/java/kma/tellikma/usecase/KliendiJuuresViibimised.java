/*
 * Detects visits to client locations from position changes. One static instance, created by
 * onCreate and dropped by onDestroy, holds the clients that have coordinates. GpsManager calls
 * gpsMuutus, which records arrivals and departures in TellikmaDB and then reports finished visits
 * to the server. kliendidMuutusid reloads the client list.
 */
package kma.tellikma.usecase;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;

import kma.tellikma.Olekud;
import kma.tellikma.Seaded;
import kma.tellikma.TelliKmaApplication;
import kma.tellikma.VeebiServer;
import kma.tellikma.data.Crm;
import kma.tellikma.data.Klient;
import kma.tellikma.data.TelliKmaServer;
import kma.tellikma.data.TellikmaDB;

public class KliendiJuuresViibimised {
  /**
   * Arrival radius in metres; departure uses twice this, 200 m.
   */
  double kliendiRaadius = 100;
  /**
   * One minute (60000 ms); shorter visits are deleted rather than reported.
   */
  long minViibimisAeg = 1 * 60 * 1000;
  Context context;
  ArrayList<Klient> kliendid = new ArrayList<>();
  TellikmaDB db;
  static KliendiJuuresViibimised kliendiJuuresViibimised;


  public KliendiJuuresViibimised(Context context) {
    this.context = context;
    db = TellikmaDB.getInstance(context);
    uuendaKliendid();
  }

  public static void onCreate(Context context) {
    kliendiJuuresViibimised = new KliendiJuuresViibimised(context);
  }

  public static void onDestroy() {
    kliendiJuuresViibimised = null;
  }

  public static void gpsMuutus(Location location) {
    // Nothing happens before onCreate, for a null fix, or when no user is logged in.
    if (kliendiJuuresViibimised != null && location != null && Seaded.kasutaja != null) {
      kliendiJuuresViibimised.kontrolliAsukohta(location);
      kliendiJuuresViibimised.saadaLahkumised();
    }
  }

  public static void kliendidMuutusid() {
    if (kliendiJuuresViibimised != null) {
      kliendiJuuresViibimised.uuendaKliendid();
    }
  }

  public void uuendaKliendid() {

    final ArrayList<Klient> klientArrayList = db.getKliendid("", false, false, 0, false, null);
    kliendid.clear();
    for (Klient klient : klientArrayList) {

      if (klient.location != null) {
        // Only kood and location are copied, which is all the distance checks use.
        Klient asukohaKlient = new Klient();
        asukohaKlient.kood = klient.kood;
        asukohaKlient.location = klient.location;
        kliendid.add(asukohaKlient);
      }
    }
  }

  public void kontrolliAsukohta(Location location) {
    // Checks are skipped while no shared position is stored.
    if (Olekud.gpsAsukoht == null) {
      return;
    }
    try {
      for (Klient klient : kliendid) {
        if (klient.location.distanceTo(location) < kliendiRaadius) {
          // An arrival is saved only when the database does not already report the client as
          // visited, so repeated fixes inside the radius do not save it again.
          if (!db.kasKliendiJuures(klient.kood)) {
            db.salvestaKliendiJuurdeSaabumine(klient.kood);
          }
        }
      }
      final ArrayList<TellikmaDB.KliendiJuures> kliendiJuures = db.getKliendiJuures();
      for (TellikmaDB.KliendiJuures juures : kliendiJuures) {
        // Departure needs more than 200 m while arrival needs under 100 m, so a position wobbling
        // near the 100 m edge does not toggle the visit. An entry with no location is closed at
        // once.
        if (juures.location == null || juures.location.distanceTo(location) > kliendiRaadius * 2) {
          db.salvestaKliendiJuurestLahkumine(juures.kliendikood);
        }
      }
    } catch (Exception e) {
      VeebiServer.vealogAsync(e.getMessage(), e);
    }
  }


  private void saadaLahkumised() {
    try {
      final ArrayList<TellikmaDB.KliendiJuures> kliendiJuures = db.getKliendiJuures();
      for (TellikmaDB.KliendiJuures juures : kliendiJuures) {
        // Only closed visits (lõpp above 0) are handled. Example: algus 0 and lõpp 45000 is under
        // the 60000 ms minimum and is deleted, while lõpp 90000 is reported.
        if (juures.lõpp > 0) {
          if (juures.lõpp - juures.algus > minViibimisAeg) {
            saadaLahkumine(juures);
          } else {
            db.kustutaKliendijuures(juures.kliendikood);
          }
        }
      }
    } catch (Exception e) {
      VeebiServer.vealogAsync(e.getMessage(), e);
    }
  }

  private void saadaLahkumine(TellikmaDB.KliendiJuures juures) {
    Crm crm = new Crm();
    crm.kliendikood = juures.kliendikood;
    crm.liik = 8;
    // Start and end coordinates are both the stored visit location; without one they are left
    // unset.
    if (juures.location != null) {
      crm.algusLaiuskraad = juures.location.getLatitude();
      crm.algusPikkuskraad = juures.location.getLongitude();
      crm.lõppLaiuskraad = juures.location.getLatitude();
      crm.lõppPikkuskraad = juures.location.getLongitude();
    }
    crm.algus = juures.algus;
    crm.lõpp = juures.lõpp;
    getUusTelliKmaServer().saadaKliendiJuures(crm);
  }



  public TelliKmaServer getUusTelliKmaServer() {
        // A new server object is built on each call from the application's background and UI
        // posters.
        return new TelliKmaServer(TelliKmaApplication.getApp().getBackgroundThreadPoster(),
        TelliKmaApplication.getApp().getUIThreadPoster(), TelliKmaApplication.getApp().getApplicationContext());
    }
}
