/*
 * Records a problem against one row of a Saateleht: problem id, name, quantity, time and joonkood.
 */
package kma.tellikma.data;

public class SaateleheProbleem
{
    public int reaID = 0;
    public String dokID = "";
    public int probleemID = 0;
    public String nimetus = "";
    public double kogus = 0;
    public long aeg = 0;
    public String joonkood = "";
}
