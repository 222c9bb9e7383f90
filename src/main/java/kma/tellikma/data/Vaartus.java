/*
 * Plain id and text pair; Vaartused finds entries by id and parses sisu as JSON.
 */
package kma.tellikma.data;

/**
 * Value with a numeric id and text content.
 */
public class Vaartus {
    public int id;
    public String sisu;

    public Vaartus(int id, String sisu) {
        this.id = id;
        this.sisu = sisu;
    }
}
