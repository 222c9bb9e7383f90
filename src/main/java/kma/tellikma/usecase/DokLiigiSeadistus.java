/*
 * Answers whether each document kind is enabled by reading one flag character per kind from a
 * settings string. Every public check falls back to the matching boolean on Seaded.kasutaja when
 * the string is empty, and otherwise passes the kind's position to dokLiik.
 */
package kma.tellikma.usecase;

import kma.tellikma.Seaded;

public class DokLiigiSeadistus {
  /**
   * Each constant is a zero-based character index into the settings string, so the character order
   * in that string must match these values.
   */
  public static final int TELLIMUS = 0;
  public static final int SOOVITUSLIK_TELLIMUS = 1;
  public static final int ARVE = 2;
  public static final int TAGASTUS_TAOTLUS = 3;
  public static final int TAGASTUS = 4;
  public static final int LAOSEISU_REGISTREERIMINE = 5;
  public static final int LÄBIMÜÜDUDKAUBAD = 6;

  /**
   * Expects a non-null string; an empty string means there is no per-document setting, so the
   * user-level flag decides.
   */
  public static boolean dokTellimus(String dokLiigiSeadistus){
    if(dokLiigiSeadistus.length()==0){
      return Seaded.kasutaja.dokTellimus;
    }
    return dokLiik(TELLIMUS, dokLiigiSeadistus);
  }

  public static boolean dokSoovituslikTellimus(String dokLiigiSeadistus){
    if(dokLiigiSeadistus.length()==0){
      return Seaded.kasutaja.dokSoovituslikTellimus;
    }
    return dokLiik(SOOVITUSLIK_TELLIMUS, dokLiigiSeadistus);
  }

  public static boolean dokArve(String dokLiigiSeadistus){
    if(dokLiigiSeadistus.length()==0){
      return Seaded.kasutaja.dokArve;
    }
    return dokLiik(ARVE, dokLiigiSeadistus);
  }

  public static boolean dokTagastusTaotlus(String dokLiigiSeadistus){
    if(dokLiigiSeadistus.length()==0){
      return Seaded.kasutaja.dokTagastusTaotlus;
    }
    return dokLiik(TAGASTUS_TAOTLUS, dokLiigiSeadistus);
  }

  public static boolean dokTagastus(String dokLiigiSeadistus){
    if(dokLiigiSeadistus.length()==0){
      return Seaded.kasutaja.dokTagastus;
    }
    return dokLiik(TAGASTUS, dokLiigiSeadistus);
  }

  public static boolean dokLaoseisuReg(String dokLiigiSeadistus){
    if(dokLiigiSeadistus.length()==0){
      return Seaded.kasutaja.dokLaoseisuReg;
    }
    return dokLiik(LAOSEISU_REGISTREERIMINE, dokLiigiSeadistus);
  }

 public static boolean dokLäbiMüüdudKaubad(String dokLiigiSeadistus){
    if(dokLiigiSeadistus.length()==0){
      return Seaded.kasutaja.dokLäbimüüdudKaubad;
    }
    return dokLiik(LÄBIMÜÜDUDKAUBAD, dokLiigiSeadistus);
  }

  /**
   * True only when the string reaches index liik and the character there is '1' or '2'; any other
   * character, or a string that is too short, gives false. Example: for "0120", index 1 is '1' and
   * index 2 is '2' (both true), while index 3 is '0' and index 6 is past the end (both false).
   */
  private static boolean dokLiik(int liik, String dokLiigiSeadistus){
    if(dokLiigiSeadistus.length()>liik&&(dokLiigiSeadistus.substring(liik, liik + 1).equals("1")||dokLiigiSeadistus.substring(liik, liik + 1).equals("2"))) return true;
    return false;
  }
}
