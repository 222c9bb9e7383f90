/*
 * Holds the strings kaubakood, infoNimi and infoSisu, all set to empty by the constructor.
 */
package kma.tellikma.data;

// infoNimi, infoSisu
public class Kaubainfo {
    public String kaubakood, infoNimi, infoSisu;

    public Kaubainfo() {
        kaubakood = "";
        infoNimi = "";
        infoSisu = "";
    }
}
