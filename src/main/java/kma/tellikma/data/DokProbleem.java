/*
 * Plain record linking a document type number to a problem name.
 */
package kma.tellikma.data;

public class DokProbleem {
    public int dokLiik = 0;
    public String nimetus = "";

    public DokProbleem() {
    }

}
