/*
 * Holds a planned CRM contact for a client: next time, kind (VISIIT by default, or TELEFONIKÕNE),
 * state, import flag, optional order and extra text.
 */
package kma.tellikma.data;

public class PlaneeritudCrm
{
	public static final int VISIIT = 1;
	public static final int TELEFONIKÕNE = 2;

    public long ID = 0;
    public String kliendikood = "";
    public long järgmine = 0;
	public int liik = VISIIT;
	public int olek = 0;
	public boolean imporditud = false;
	public Integer jrk = null;
	public String filtreering="";
	public String lisainfo="";
}
