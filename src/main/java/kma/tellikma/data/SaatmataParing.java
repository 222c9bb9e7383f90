/*
 * Record for one unsent request. The id is set in the constructor; op, name and content default to
 * 0 and empty strings.
 */
package kma.tellikma.data;

/**
 * Pending transfer queued for sending, identified by id.
 */
public class SaatmataParing {
    public long id=0;
    public int op=0;
    public String nimi="";
    public String sisu = "";
    public SaatmataParing(long id) {
        this.id=id;
    }
}
