/*
 * Holds one bank account's name, account number, IBAN and BIC, keyed by kasutaja.
 */
package kma.tellikma.data;

public class Pank {
    public long kasutaja = 0;
    public String nimi = "";
    public String arveNr = "";
    public String IBAN = "";
    public String BIC = "";
}
