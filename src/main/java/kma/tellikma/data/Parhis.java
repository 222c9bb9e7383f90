/*
 * One history row for a client: document numbers, date, kind, item code, quantity and item name.
 */
package kma.tellikma.data;

public class Parhis {
    public String kliendikood = "";
    public String dokNr = "";
    public String algDokNr = "";
    public String kpv = "";
    public String liik = "";
    public String kaubakood = "";
    public double kogus = 0;
    public String kaubaNimetus = "";
}
