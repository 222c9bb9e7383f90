/*
 * Holds a gallup and its questions, looked up by ID or by kategooria1, and checks answer lists
 * against them. Answers are matched to questions by küsimuseID with a linear scan.
 * kasKohustuslikudVastatud checks answers only when kasG4S is set.
 */
package kma.tellikma.data;

import java.util.ArrayList;

import kma.tellikma.Seaded;

public class Gallup {
  public long gallupID;
  public String nimetus;
  public String kliendikood;
  public boolean eeltäidetud;
  public ArrayList<GallupiKusimus> küsimused;

  public boolean kohustuslik;

  public String töötavadKassad;
  public String kassadeArv;

  public Gallup() {
    this.gallupID = 0;
    this.nimetus = "";
    this.kliendikood = "";
    this.küsimused = new ArrayList<>();
    this.eeltäidetud = false;
    this.kohustuslik = false;
    this.töötavadKassad = "";
    this.kassadeArv = "";
  }

  public String toString() {
    return nimetus;
  }

  /**
   * Returns the first question with that ID, or null if none matches.
   */
  public GallupiKusimus getKüsimus(long küsimuseID) {
    if (küsimused != null) {
      for (GallupiKusimus küsimus : küsimused) {
        if (küsimus.küsimuseID == küsimuseID) return küsimus;
      }
    }
    return null;
  }

  /**
   * An empty category gives false; otherwise true only if every question in it is valikuline.
   */
  public boolean kasValikulinePeakategooria(String peaKategooria) {
    ArrayList<GallupiKusimus> peaKategooriaKüsimused = getPeakategooriaKüsimused(peaKategooria);
    boolean kasLeitud = false;
    for (GallupiKusimus küsimus : peaKategooriaKüsimused) {
      if (!küsimus.valikuline) return false;
      kasLeitud = true;
    }

    return kasLeitud;
  }

  /**
   * True only if every question in the category has a matching answer whose joined text is empty;
   * a question with no answer at all gives false, as does an empty category.
   */
  public boolean kasPeakatergooriaVastusedTühjad(ArrayList<GallupiVastus> vastused, String peaKategooria) {
    ArrayList<GallupiKusimus> peaKategooriaKüsimused = getPeakategooriaKüsimused(peaKategooria);

    boolean leitudTühi = false;
    for (GallupiKusimus küsimus : peaKategooriaKüsimused) {
      leitudTühi = false;
      for (GallupiVastus vastus : vastused) {
        if (vastus.küsimuseID != küsimus.küsimuseID) continue;
        if (vastus.vastusedToString().length() == 0) {
          leitudTühi = true;
          break;
        }
      }

      if (!leitudTühi) return leitudTühi;
    }

    return leitudTühi;
  }

  public ArrayList<GallupiKusimus> getPeakategooriaKüsimused(String peaKategooria) {
    ArrayList<GallupiKusimus> peaKategooriaKüsimused = new ArrayList<>();
    for (GallupiKusimus küsimus : this.küsimused) {
      if (küsimus.kategooria1.equals(peaKategooria)) peaKategooriaKüsimused.add(küsimus);
    }
    return peaKategooriaKüsimused;
  }

  /**
   * Only under kasG4S: each required non-check question needs an answer with nonempty joined text.
   * Values ["",""] join to "|", so they pass here though kasVastatud is false.
   */
  public boolean kasKohustuslikudVastatud(ArrayList<GallupiVastus> vastused) {
    if (Seaded.kasG4S()) {
      for (GallupiKusimus küsimus : küsimused) {
        if (küsimus.valikuline) continue;
        GallupiVastus vastus = getVastus(vastused, küsimus);
        if (!küsimus.vastuseLiik.equals(GallupiVastus.LIIK_CHECK) && (vastus == null || vastus.vastusedToString().length() == 0)) return false;
      }
    }

    return true;
  }

  private GallupiVastus getVastus(ArrayList<GallupiVastus> vastused, GallupiKusimus küsimus) {
    for (GallupiVastus vastus : vastused) {
      if (küsimus.küsimuseID == vastus.küsimuseID) return vastus;
    }
    return null;
  }
}
