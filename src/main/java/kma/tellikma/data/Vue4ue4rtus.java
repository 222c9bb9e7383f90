package kma.tellikma.data;

/**
 * Value with a numeric id and text content.
 */
public class Vue4ue4rtus {
    public int id;
    public String sisu;

    public Vue4ue4rtus(int id, String sisu) {
        this.id = id;
        this.sisu = sisu;
    }
}
