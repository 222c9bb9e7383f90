/*
 * Holds the current questionnaire and its photos in static fields, so they last across screens
 * until replaced or cleared. Photos are files in the pildid folder of the app cache. uusPilt
 * records a file by name and time, getPildid returns only the records whose file still exists, and
 * kustutaPildid deletes the files and empties the list.
 */
package kma.tellikma.usecase;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import kma.tellikma.Seaded;
import kma.tellikma.data.Gallup;
import kma.tellikma.data.Pilt;

/**
 * Static state shared by the whole app: the current questionnaire and the photos taken for it.
 */
public class ToopaevaKusitlus {
	/**
	 * Photos are kept by file name only, and the file is looked up in getDir on every use.
	 */
	static ArrayList<Pilt> pildid = new ArrayList<>();
	static Gallup küsitlus = null;

	//kas antud küsitlus on tööpäeva alustamise või lõpetamise küsitlus
	public static boolean kasTööpäevaküsitlus() {
		// Seaded.kasutaja must not be null once a questionnaire with an ID above 0 is set.
		return (küsitlus!=null && küsitlus.gallupID>0 && (küsitlus.gallupID == Seaded.kasutaja.getAlustamiseKüsitlus() || küsitlus.gallupID == Seaded.kasutaja.getLõpetamiseKüsitlus()));
	}

	/**
	 * Only builds the path; the file itself is not created.
	 */
	public static File koostaKüsitlusePildiFail(Context context, String failinimi) {
		return new File(getDir(context), failinimi);
	}

	private static File getDir(Context context) {
		// Photos go in the app cache, which the system may clear.
		File dir = new File(context.getCacheDir() + File.separator + "pildid");
		// Created on every call so the folder exists before files are written.
		dir.mkdirs();
		return dir;
	}

	/**
	 * Returns only photos whose file still exists on disk.
	 */
	public static ArrayList<Pilt> getPildid(Context context) {
		ArrayList<Pilt> kasutusPildid = new ArrayList<>();

		for (Pilt pilt : ToopaevaKusitlus.pildid) {
			File file = new File(getDir(context), pilt.failinimi);
			if (file.exists()) {
				kasutusPildid.add(pilt);
			}
		}

		return kasutusPildid;
	}

	public static String getPiltideDir(Context context) {
		return getDir(context).toString();
	}

	/**
	 * Only the name is kept, so the file must lie in getDir's folder for getPildid and
	 * kustutaPildid to find it.
	 */
	public static void uusPilt(File file) {
		Pilt pilt = new Pilt();
		pilt.failinimi = file.getName();
		pilt.aeg = System.currentTimeMillis();

		pildid.add(pilt);
	}

	public static void setKüsitlus(Gallup k) {
		küsitlus = k;
	}

	public static void kustutaPildid(Context context) {
		for (Pilt pilt : pildid) {
			File file = koostaKüsitlusePildiFail(context, pilt.failinimi);
			if (file.exists()) {
				// The result of delete is ignored.
				file.delete();
			}
		}

		// The list is cleared even if deleting a file failed.
		pildid.clear();
	}

}
