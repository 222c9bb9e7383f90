/*
 * Keeps a process-wide cache of document problems that setProbleemid replaces as a whole.
 * setProbleemid also stamps the load time that kasVajabUuendust checks, and getProbleemid returns
 * the names for one document kind.
 */
package kma.tellikma.usecase;

import java.util.ArrayList;

import kma.tellikma.data.DokProbleem;

public class DokProbleemid {
  static ArrayList<DokProbleem> probleemid = new ArrayList<>();
  public static long laadimiseAeg = 0;

  public static void setProbleemid(ArrayList<DokProbleem> probleemid) {
    laadimiseAeg = System.currentTimeMillis();
    DokProbleemid.probleemid.clear();
    if (probleemid != null) {
      DokProbleemid.probleemid.addAll(probleemid);
    }
  }

  public static boolean kasVajabUuendust() {
    // Five minutes is 300000 ms; before the first load laadimiseAeg is 0, so this is true straight
    // away.
    return System.currentTimeMillis() - laadimiseAeg >= 5 * 60 * 1000;
  }

  public static ArrayList<String> getProbleemid(int dokLiik) {
    final ArrayList<String> tulemus = new ArrayList<>();
    if (dokLiik == 0) {
      return tulemus;
    }
    for (DokProbleem probleem : probleemid) {
      if (probleem.dokLiik == dokLiik) {
        tulemus.add(probleem.nimetus);
      }
    }
    // A non-empty result gets a leading empty string; dokLiik 0, or no match, returns an empty
    // list.
    if (tulemus.size() > 0) {
      tulemus.add(0, "");
    }
    return tulemus;
  }
}
