/*
 * Carries a server reply: kood is OK (1) or VIGA (2), and 0 when unset, with text, document id,
 * file name and an untyped data payload.
 */
package kma.tellikma.data;

public class ServeriVastus {
    public ServeriVastus() {
    }

    public ServeriVastus(int kood) {
        this.kood = kood;
    }

    public static final int OK = 1;
    public static final int VIGA = 2;

    public int kood = 0;
    public String tekst = "";
    public String dokID="";
    public String fail = "";
    public Object andmed;
}
