/*
 * Holds a tag's id and name with a marked flag used for selection.
 */
package kma.tellikma.data;

public class Tag
{
	public String id;
	public String nimetus;
	public boolean märgitud;

	public Tag(String id, String nimetus, boolean märgitud)
	{
		this.id = id;
		this.nimetus = nimetus;
		this.märgitud = märgitud;
	}
}
