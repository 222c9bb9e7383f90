package kma.tellikma.data;

/**
 * Pending transfer queued for sending, identified by id.
 */
public class SaatmataPue4ring {
    public long id=0;
    public int op=0;
    public String nimi="";
    public String sisu = "";
    public SaatmataPue4ring(long id) {
        this.id=id;
    }
}
