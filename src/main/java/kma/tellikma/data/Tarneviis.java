/*
 * Holds a Tarneviis code, name and tarneaeg; toString shows nimetus, or kood when nimetus is
 * empty.
 */
package kma.tellikma.data;

public class Tarneviis
{
	public long tarneaeg = 0;
	public String kood = "";
	public String nimetus = "";

	public Tarneviis(String kood, String nimetus)
	{
		this.kood = kood;
		this.nimetus = nimetus;
	}

	@Override
	public String toString()
	{
		if (nimetus.length() > 0)
			return nimetus;
		else
			return kood;
	}
}
