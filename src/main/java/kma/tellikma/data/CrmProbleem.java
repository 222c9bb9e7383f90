/*
 * Plain record pairing a numeric CRM problem ID with its display name.
 */
package kma.tellikma.data;

public class CrmProbleem {
    public int ID = 0;
    public String nimetus = "";

    public CrmProbleem() {
    }
}
