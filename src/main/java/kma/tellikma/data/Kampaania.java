/*
 * Holds a campaign code and name, with nimetus used as the display text.
 */
package kma.tellikma.data;

public class Kampaania {
  public String kood;
  public String nimetus;

  public Kampaania() {
    kood = "";
    nimetus = "";
  }

  public String toString() {
    return nimetus;
  }
}
