/*
 * Holds a group's nimetus, kood and ülemgrupp plus two flags; toString returns nimetus, so the
 * object can be shown directly in lists.
 */
package kma.tellikma.data;

public class Kaubagrupp {
    public String nimetus = "", kood = "", ülemgrupp = "";
    public boolean kasLemmik = false;
    public boolean kasTaandrida = false;

    public Kaubagrupp() {
    }

    @Override
    public String toString() {
        return nimetus;
    }
}
