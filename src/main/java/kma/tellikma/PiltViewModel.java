package kma.tellikma;

import java.util.ArrayList;
import java.util.Arrays;

import kma.tellikma.data.Crm;
import kma.tellikma.data.Kampaania;
import kma.tellikma.data.Pilt;

public class PiltViewModel
{
	public String pildifailiTäielikNimi = null;
	public String pildifailiNimi = null;
	public Crm pildiCrm = null;
	public String pildiKaubakood = null;
	public boolean kustutamine = false;
	public Pilt pilt;

	public boolean kasSaabKustutada()
	{
		// && binds tighter: (pilt != null && dokNr non-empty) || kustutamine.
		return pilt != null && pilt.dokNr.length() > 0 || kustutamine;
	}
	/** Fotosid saab ja on vajalik kommenteerida vaid juhul kui Crm kirjega on seotud või nad on
	 *  seotud kaubaga
	 */
	public boolean kasSaabKommenteerida()
	{
		return ( pildiCrm != null ) || ( pildiKaubakood != null && pildiKaubakood.length() > 0 );
	}

	public boolean kasKuvadaTagid()
	{
		// Short-circuits, but pilt must be non-null when Olekud.tagid is empty.
		return Olekud.tagid.size() > 0 || pilt.tag.length() > 0;
	}

	public String getTagidStr(ArrayList<String> tagid)
	{
		// Blank tags are skipped, not trimmed: ["a", " ", "b"] gives "a;b".
		String tagidStrina = "";
		for (String tag : tagid)
		{
			if ( tag.trim().length() == 0 )
				continue;
			if ( tagidStrina.length() > 0 )
				tagidStrina += ";";
			tagidStrina += tag;
		}

		return tagidStrina;
	}

	public boolean kasTagValitud(String tag)
	{
		// tagid on eraldatud semikooloniga, võrdleme terveid tage
		return Arrays.asList(pilt.tag.split("\\;", -1)).contains(tag);
	}

	// valitavad tagid: lokaalsed (kui saab muuta) ja pildi enda tagid
	public ArrayList<String> valitavadTagidTekstina()
	{
		// Local tags come first, then the picture's own, without duplicates or blanks. pildiCrm
		// must be non-null.
		ArrayList<String> tagidStrin = new ArrayList<String>();
		// kui saab muuta lisame listi ka lokaalsed tagid
		if ( pildiCrm.kasVõibMuuta() )
		{
			for (String tag : Olekud.tagid)
			{
				if ( !tagidStrin.contains(tag) )
					tagidStrin.add(tag);
			}
		}

		// lisame ka pildi enda tagid
		String[] tagid = pilt.tag.split("\\;", -1);
		for (String tag : new ArrayList<String>( Arrays.asList(tagid)))
		{
			if ( !tagidStrin.contains(tag) && tag.trim().length() > 0 )
				tagidStrin.add(tag);
		}

		return tagidStrin;
	}

	public boolean kasKasutabKampaaniaid()
	{
		// Campaigns are used only when no local tags exist.
		return (Seaded.kasMobec() || Seaded.kasEestiPagar() || Seaded.kasUrsus()) && Olekud.tagid.size() == 0 ;
	}

	public boolean kasKampaaniateValikNähtav(boolean avalik)
	{
		return kasKasutabKampaaniaid() && ( avalik || (!Seaded.kasMobec()) );
	}

	public ArrayList<Kampaania> getKampaaniad()
	{
		ArrayList<Kampaania> kampaaniad = new ArrayList<Kampaania>();

		// If both apply, kasEestiPagar wins. If none apply, the list is empty.
		if ( Seaded.kasMobec() || Seaded.kasUrsus() )
			kampaaniad = Olekud.getKampaaniad();
		if ( Seaded.kasEestiPagar() )
			kampaaniad = Olekud.getKampaaniaKataloogid();

		return kampaaniad;
	}
}
