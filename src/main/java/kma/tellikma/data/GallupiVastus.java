/*
 * Stores one answer to a gallup question as a list of values. The values are joined and split on
 * "|" so they can be stored as one string.
 */
package kma.tellikma.data;

import java.util.ArrayList;
import java.util.Arrays;

public class GallupiVastus {
  public static final String LIIK_CHECK = "check", LIIK_LIST = "list", LIIK_RADIO = "radio", LIIK_INTEGER = "integer";

  public long ID;
  public long küsimuseID;
  public long gallupID;
  public long dokID;
  public ArrayList<String> vastused;
  public String kommentaar;

  public GallupiVastus() {
    ID = 0;
    küsimuseID = 0;
    gallupID = 0;
    dokID = 0;
    vastused = new ArrayList<>();
    kommentaar = "";
  }

  /**
   * ["a","b"] gives "a|b"; an empty list gives "".
   */
  public String vastusedToString() {
    String _vastused = "";
    for (int i = 0; i < vastused.size(); i++) {
      if (i > 0) _vastused += "|";
      _vastused += vastused.get(i);
    }
    return _vastused;
  }

  public void vastusedFromString(String vastusedString) {
    vastused.clear();
    // An empty input gives one empty value, not an empty list.
    vastused.addAll(Arrays.asList(vastusedString.split("\\|", -1))); // -1 - säilitab ka lõpus olevad tühjad vastused
  }

  public boolean kasVastatud() {
    // Separators and whitespace are ignored, so "|" or " | " counts as unanswered.
    return vastusedToString().replace("|","").trim().length() > 0;
  }
}
