/*
 * Holds the three strings kaubakood, kliendikood and värv, each starting empty.
 */
package kma.tellikma.data;

public class KaubaTunnus {
    public String kaubakood = "", kliendikood = "", värv = "";

    public KaubaTunnus() {
    }
}
