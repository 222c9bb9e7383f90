/*
 * Describes a photo linked to a client, item, CRM event, document or task, and resolves its file
 * and its tag labels. Its file is found by joining failinimi to the gallery folder or to a Crm's
 * picture folder. Tags and brand are matched against the current user's lists in Seaded.kasutaja.
 */
package kma.tellikma.data;

import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;

import kma.tellikma.Seaded;

public class Pilt
{
	public long ID = 0;
	public String kliendikood = "";
	public String kaubakood = "";
	public long crmID = 0;
	public String failinimi = "";
	public long aeg = 0;
	public String kommentaar = "";
	public String kampaania = "";
	public boolean avalik = false;
	public String dokNr = "";
	public long taskID=0;

	public String brand="";
	public String tag="";

	public Bitmap bitmap=null;
	public boolean kasUus=false;
	public boolean märgitud=false;

	public File getGaleriiFail()
	{
		return new File(Seaded.getGaleriiFotoKataloog(), failinimi);
	}

    public File getCrmPildiFail(Crm crm) {
        return new File(crm.getCrmPildikataloog(), failinimi);
    }

    public boolean kasTag(Tag tag) {
    	// Tags are stored as "id|" pieces; a leading "|" is added so only whole pieces
    	// match.
    	return ("|" + this.tag).contains("|" + tag.id + "|");
	}

	/**
	 * Returns fresh Tag copies, marked true, for every user tag this picture carries; the order
	 * follows the user's tag list.
	 */
	public ArrayList<Tag> getTagid() {
		ArrayList<Tag> l = new ArrayList<>();

		for (Tag t : Seaded.kasutaja.getTagid())
		{
			if (kasTag(t))
				l.add(new Tag(t.id, t.nimetus, true));
		}

		return l;
	}

	/**
	 * Joins the matching tag names with single spaces; gives an empty string when no tag matches.
	 */
	public String getTagString() {
		String s="";

		for (Tag t : getTagid())
			s += t.nimetus + " ";

		return s.trim();

	}

	/**
	 * Returns a marked copy of the user brand whose id equals brand, or null when none matches.
	 */
	public Tag getBrand() {
		for (Tag t : Seaded.kasutaja.getBrandid())
		{
			if (t.id.equals(brand)) {
				return new Tag(t.id, t.nimetus, true);
			}
		}

		return null;
	}

	/**
	 * A picture belongs to a survey when its file name holds the id between underscores, e.g. id
	 * 42 matches "x_42_y.jpg". When Seaded.kasSvensky() is true, the name must also contain
	 * "_gallup".
	 */
	public boolean kasKüsitlusePilt(long küsitluseID) {
        if(Seaded.kasSvensky())
            return failinimi.contains("_" + küsitluseID + "_") && failinimi.contains("_gallup");
        else
            return failinimi.contains("_" + küsitluseID + "_");
    }
}
