/*
 * Keeps one process-wide list of id and text pairs, and reads two of them as JSON lists of problem
 * records. setVäärtused swaps in a new list. The two getters find an entry's text by id with
 * getVäärtus, parse it with Gson and return fresh copies that hold only the id and name. Any
 * failure in a getter gives an empty list instead of an exception. logiVälja empties the current
 * list in place.
 */
package kma.tellikma;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import kma.tellikma.data.CrmProbleem;
import kma.tellikma.data.SaateleheProbleem;
import kma.tellikma.data.Vaartus;

public class Vaartused {
	/**
	 * Ids used to pick a JSON value from väärtused.
	 */
	public final static int SAATELEHE_PROBLEEMID = 1;
	public final static int CRM_PROBLEEMID = 2;

	/**
	 * Starts empty, so the getters return empty lists until setVäärtused has been called.
	 */
	private static ArrayList<Vaartus> väärtused = new ArrayList<>();

	/**
	 * Replaces the whole list at once; readers keep iterating whatever list they already obtained.
	 */
	public static synchronized void setVäärtused(ArrayList<Vaartus> väärtused) {
		Vaartused.väärtused = väärtused;
	}

	/**
	 * Parses the stored JSON again on every call, and the returned list belongs to the caller.
	 */
	public static ArrayList<SaateleheProbleem> getSaateleheProbleemid() {
		ArrayList<SaateleheProbleem> ret = new ArrayList<>();
		try {
			// A missing id, bad JSON or a null result all end up in the catch, so callers get an
			// empty list.
			Gson gson = new Gson();
			String json = getVäärtus(SAATELEHE_PROBLEEMID);
			ArrayList<SaateleheProbleem> vastus = gson.fromJson(json, (new TypeToken<ArrayList<SaateleheProbleem>>() {
			}).getType());

			// Builds new objects holding only the id and name fields.
			for (SaateleheProbleem probleem : vastus) {
				SaateleheProbleem sp = new SaateleheProbleem();
				sp.probleemID = probleem.probleemID;
				sp.nimetus = probleem.nimetus;
				ret.add(sp);
			}
		} catch (Exception ignore) {
		}
		return ret;
	}

	/**
	 * Follows the same steps as getSaateleheProbleemid for CRM_PROBLEEMID and copies ID and
	 * nimetus. A missing entry or bad JSON likewise gives an empty list.
	 */
	public static ArrayList<CrmProbleem> getCrmProbleemid () {
		ArrayList<CrmProbleem> ret = new ArrayList<>();
		try {
			Gson gson = new Gson();
			String json = getVäärtus(CRM_PROBLEEMID);
			ArrayList<CrmProbleem> vastus = gson.fromJson(json, (new TypeToken<ArrayList<CrmProbleem>>() {
			}).getType());

			for (CrmProbleem probleem : vastus) {
				CrmProbleem sp = new CrmProbleem();
				sp.ID = probleem.ID;
				sp.nimetus = probleem.nimetus;
				ret.add(sp);
			}
		} catch (Exception ignore) {
		}
		return ret;
	}

	/**
	 * Linear search over the current list; when two entries share an id, the first one wins.
	 */
	private static String getVäärtus(int id) {
		for (Vaartus väärtus : väärtused) {
			if (väärtus.id == id) {
				return väärtus.sisu;
			}
		}
		// No value with this id; fromJson then returns null, and the caller catches the exception
		// from the loop.
		return null;
	}

	/**
	 * Clears the list object itself, so a list the caller passed to setVäärtused is emptied too.
	 */
	public static void logiVälja() {
		väärtused.clear();
	}

}
