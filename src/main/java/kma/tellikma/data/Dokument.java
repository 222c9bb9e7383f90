/*
 * Holds one document: header fields for the client, times, sums and payment, plus a list of
 * DokumendiRida lines. Constructors fill defaults and, for a client, copy its fields and compute
 * tarneaeg. The kas* methods answer what olek and liik allow: editing, sending, sharing, copying,
 * and whether the sum or delivery date passes. Many checks read global Seaded flags and
 * Seaded.kasutaja permissions, so the same document can give different answers under different
 * settings.
 */
package kma.tellikma.data;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import kma.tellikma.Olekud;
import kma.tellikma.Seaded;
import kma.tellikma.Util;

public class Dokument {
  /**
   * Values of liik, compared directly; kasTellimus groups TELLIMUS, SOOVITUSLIK_TELLIMUS and ARVE.
   */
  public static final int
    TELLIMUS = 1, // Ostutellimus
    ARVE = 3,
    TAGASTUS_TAOTLUS = 4,
    TAGASTUS = 5,
    LAOSEISU_REGISTREERIMINE = 6,
    GALLUP = 7,
    KLIENDIKONTAKT = 8,
    SOOVITUSLIK_TELLIMUS = 2,
    LÄBIMÜÜDUDKAUBAD = 9,
    VÄLJAPANEK = 10,
    OOS = 11,
    HINNAUURING = 12;

  /**
   * Values of olek: OLEK_SAADETUD and OLEK_LUKUSTATUD block kasVõibMuuta, and OLEK_SAATMATA and
   * OLEK_LUKUSTATUD both count as kasSaatmata.
   */
  public static final int
    OLEK_SAATMATA = 0,
    OLEK_OOTEL = 1,
    OLEK_SAADETUD = 2,
    OLEK_LUKUSTATUD = 3;

  public ArrayList<DokumendiRida> read;

  public long ID;
  public String dokNr;
  public String algDokNr;
  public String kliendikood;
  public String kliendinimi;
  public String kliendigln;
  public long aeg; // ms
  /**
   * Milliseconds; 0 means unset, which tarneKpvKontroll lets through.
   */
  public long tarneaeg;
  public String tarneviis;
  public String lisainfo;
  public String lisainfo2;
  public String lisainfo3;
  public double summa;
  public double summaKäibemaksuga;
  public long crm;

  public int liik;
  public int olek;
  public boolean kasPrinditud;
  public String maksetingimus;
  public String makseviis;
  public long saatmiseAeg; // Syncimise aeg
  public String telemaID;
  public String kmaID;
  public boolean kasSularaha;
  public boolean kasPrindi;

  public long gallupID;
  public String kontaktEesnimi;
  public String kontaktPerekonnanimi;
  public String kontaktTelefon;
  public String kontaktEmail;

  public String kasutaja;
  public String probleem;

  /**
   * A new document starts as liik TELLIMUS in OLEK_OOTEL, so kasPooleli is true until olek
   * changes.
   */
  public Dokument() {
    read = new ArrayList<>();
    ID = 0;
    dokNr = "";
    algDokNr = "";
    kliendikood = "";
    kliendinimi = "";
    kliendigln = "";
    aeg = 0;
    tarneaeg = 0;
    tarneviis = "";
    lisainfo = "";
    lisainfo2 = "";
    lisainfo3 = "";
    summa = 0;
    summaKäibemaksuga = 0;
    crm = 0;
    liik = TELLIMUS;
    olek = OLEK_OOTEL;
    kasPrinditud = false;
    maksetingimus = "";
    makseviis = "";
    saatmiseAeg = 0;
    telemaID = "";
    kmaID = "";
    kasSularaha = false;
    kasPrindi = false;
    gallupID = 0;
    kontaktEesnimi = "";
    kontaktPerekonnanimi = "";
    kontaktTelefon = "";
    kontaktEmail = "";
    kasutaja = "";
    probleem = "";
    // Overwrites the 0 set above, so aeg is always the creation moment.
    aeg = System.currentTimeMillis();

    // With Seaded.kasTelema set, tarneaeg stays 0 here and is only filled by setTarneaeg.
    if (!Seaded.kasTelema) {
      Calendar cal = Calendar.getInstance();
      cal.add(Calendar.DAY_OF_YEAR,1);
      tarneaeg = Util.getDateOnlyMillis(cal.getTimeInMillis()); // default tarneaeg on järgmine päev
    }
  }

  public Dokument(Klient klient, int liik) {
    // Runs the default constructor first so aeg is set before setTarneaeg reads it.
    this();
    kliendikood = klient.kood;
    kliendinimi = klient.nimi;
    kliendigln = klient.gln;
    maksetingimus = klient.maksetingimus;
    makseviis = klient.makseviis;
    setTarneaeg(klient);
    this.liik = liik;
    // Zero or negative liik falls back to TELLIMUS.
    if (liik <= 0) this.liik = TELLIMUS;
    int vaikimisiDokumendiLiik = klient.vaikimisiDokumendiLiik();
    // With kasLiviko, a positive client default liik replaces the caller's liik.
    if (Seaded.kasLiviko() && vaikimisiDokumendiLiik > 0) this.liik = vaikimisiDokumendiLiik;
  }

  public CharSequence getDokumendiKpv() {
    return DateFormat.format("dd.MM.yyyy", new Date(aeg));
  }

  public boolean kasVõibMuuta() {
    if (olek == OLEK_SAADETUD || olek == OLEK_LUKUSTATUD) return false;
    return true;
  }

  /**
   * Under kasTelema, passes with at least one line of nonzero kogus and either minSumma 0 or summa
   * strictly above it, or with no such lines but some väljapanek line. With minSumma 100, summa
   * 100 fails and 100.01 passes.
   */
  public boolean kasSummaPiisav(Klient klient) {
    if (Seaded.kasTelema) {
      ArrayList<DokumendiRida> kogusega = new ArrayList<>();
      ArrayList<DokumendiRida> väljapanekuRead = new ArrayList<>();
      for (DokumendiRida rida : read) {
        if (rida.kogus != 0) kogusega.add(rida);
        if (rida.kasVäljapanekuInfo()) väljapanekuRead.add(rida);
      }
      double minSumma = 0;
      if (klient != null) minSumma = klient.minSumma;
      return (kogusega.size() > 0 && ((minSumma > 0 && summa > minSumma) || minSumma == 0))
              || (kogusega.size() == 0 && väljapanekuRead.size() > 0); // ainult väljapaneku info korral summat ei kontrollita
    }

    // Outside kasTelema, a missing client or minimum of 0 or less always passes, and summa equal
    // to minSumma passes; LÄBIMÜÜDUDKAUBAD skips the check.
    if (klient == null || klient.minSumma <= 0) return true;
    if (summa < klient.minSumma && liik != LÄBIMÜÜDUDKAUBAD) return false;
    return true;
  }

  /**
   * Base is the day after aeg's date. Under kasTelema, the client's järgmineTarneKpv is used as
   * stored only if it lies after the start of today.
   */
  public void setTarneaeg(Klient klient) {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(Util.getDateOnlyMillis(aeg));
    cal.add(Calendar.DAY_OF_YEAR,1);
    if (Seaded.kasTelema) {
      if (klient == null || klient.järgmineTarneKpv == null
              || klient.järgmineTarneKpv.longValue() <= Util.getDateOnlyMillis(System.currentTimeMillis())) { // järgmine tarnekpv peab olema tulevikus
        tarneaeg = cal.getTimeInMillis(); // default järgmine päev
      } else {
        tarneaeg = klient.järgmineTarneKpv;
      }
    } else {
      tarneaeg = cal.getTimeInMillis(); // default järgmine päev
    }
  }

  /**
   * Needs a sendable olek and one permission: kasVõibDokumentiTeha for non-gallup documents,
   * dokGallup when gallupID is set, or dokKliendikontakt for KLIENDIKONTAKT.
   */
  public boolean kasVõibSaata() {
    return (olek == OLEK_SAATMATA || olek == OLEK_LUKUSTATUD || (olek == OLEK_SAADETUD && Seaded.kasTelema)) // Telemal saab ka saadetud dok jälle saata
            && (
              (Seaded.kasutaja.kasVõibDokumentiTeha() && gallupID == 0)
              || (Seaded.kasutaja.dokGallup && gallupID > 0)
              || (Seaded.kasutaja.dokKliendikontakt && liik == KLIENDIKONTAKT)
           );
  }

  public boolean kasSaatmataJaVõibSaata() {
    // Drops the OLEK_SAADETUD resend that kasVõibSaata allows under kasTelema.
    return kasVõibSaata() && (olek == OLEK_SAATMATA || olek == OLEK_LUKUSTATUD);
  }

  public boolean kasVõibJagada() {
    // Under kasTelema, only saved ARVE documents in any olek but OLEK_OOTEL; otherwise any saved
    // document with a nonempty kmaID.
    if (Seaded.kasTelema) return ID > 0 && liik == ARVE && (olek == OLEK_SAATMATA || olek == OLEK_SAADETUD || olek == OLEK_LUKUSTATUD);
    return ID > 0 && kmaID.length() > 0;
  }

  public boolean tarneKpvKontroll() {
    // Compares whole days, so a tarneaeg of today passes and yesterday fails.
    if (Seaded.kasTelema && tarneaeg > 0 && Util.getDateOnlyMillis(tarneaeg) < Util.getDateOnlyMillis(System.currentTimeMillis()))
      return false;
    return true;
  }

  public boolean kasVõibKopeerida() {
    // Copying also needs the user's kasVõibDokumentiTeha permission.
    return liik != GALLUP && liik != OOS && liik != HINNAUURING && liik != KLIENDIKONTAKT && Seaded.kasutaja.kasVõibDokumentiTeha();
  }

  public boolean kasPooleli() {
    return olek == OLEK_OOTEL;
  }

  public boolean kasSaatmata() {
    return olek == OLEK_SAATMATA || olek == OLEK_LUKUSTATUD;
  }

  public boolean kasTellimus() {
    return liik == TELLIMUS || liik == ARVE || liik == SOOVITUSLIK_TELLIMUS;
  }

  /**
   * Refills the existing list instead of replacing it; null just empties it.
   */
  public void setRead(ArrayList<DokumendiRida> read) {
    this.read.clear();
    if (read != null) this.read.addAll(read);
  }

  public boolean kasSaadavuseSkännimine(Context ctx) {
    // A liik with no DokLiik found gives false.
    DokLiik dokLiik = Olekud.getDokLiik(ctx, liik);
    return dokLiik != null && dokLiik.saadavuseSkännimine;
  }
}
