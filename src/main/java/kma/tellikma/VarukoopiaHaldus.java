/*
 * Makes and restores password-protected zip backups of one user's database and settings. Backup
 * writes selected user fields as JSON and copies the database into the cache, zips both into a
 * temp file, and copies it into the external app folder after deleting that user's older backups.
 * Restore extracts a chosen zip into the cache and, if both files come out, applies the JSON to
 * the user, saves it, and swaps the database file. The temp files share the cache paths built in
 * the constructor and are cleared before and after each run.
 */
package kma.tellikma;

import android.content.Context;
import android.text.format.DateFormat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import kma.tellikma.data.Kasutaja;
import kma.tellikma.data.KasutajadDB;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.usecase.FailiHaldus;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;

import org.json.JSONObject;

public class VarukoopiaHaldus {
	/**
	 * Gives 14 digits: year, month, day, hour as kk, minute and second, appended after the last
	 * double underscore.
	 */
	public final static String dateFormatString = "yyyyMMddkkmmss";
	private Kasutaja kasutaja;
	private Context context;
	File dbFile;
	File tempDbFile;
	File tempKasutajaFile;
	File tempBackupFile;

	public VarukoopiaHaldus(Context context, Kasutaja kasutaja) {
		this.context = context;
		this.kasutaja = kasutaja;
		dbFile = context.getDatabasePath(kasutaja.andmebaas);
		// Named after the user so the zip entries match these paths again when a backup is
		// extracted into the same cache folder.
		tempDbFile = new File(context.getCacheDir().getAbsolutePath() + File.separator + kasutaja.kasutajanimi+".db");
		tempKasutajaFile = new File(context.getCacheDir().getAbsolutePath() + File.separator + kasutaja.kasutajanimi+".kasutaja");
		tempBackupFile = new File(context.getCacheDir().getAbsolutePath() + File.separator + kasutaja.kasutajanimi+".temp");
	}

	public File [] getKasutajaFailid() {
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// Matches the user name between double underscores anywhere in the name, so files
				// with any description are listed, unlike the deletion filter below.
				return name.contains("__"+kasutaja.kasutajanimi+"__") && name.toLowerCase().endsWith(getFailiLaiend());
			}
		};
		File[] failid = new File(FailiHaldus.getExternalAppDir()).listFiles(filter);
		return failid != null ? failid : new File[0];
	}

	public void backup() throws Exception {
		Util.log("backup:" + (kasutaja != null ? kasutaja.kasutajanimi : "null"));
		// Nothing is backed up when there is no user or no database name.
		if (kasutaja == null || kasutaja.andmebaas.length()==0) return;

		String failinimi = kasutaja.kirjeldus+"__"+kasutaja.kasutajanimi+"__"+ DateFormat.format(dateFormatString, System.currentTimeMillis()).toString();
		File backupFile = new File(FailiHaldus.getExternalAppDir()+ File.separator + failinimi + getFailiLaiend());
		backupFile.delete();
		// Creates and deletes the target file as a probe, so a folder that cannot be written is
		// found before any temp files are made.
		if (!kasSaabVarukoopiatTeha(backupFile)) {
			Util.log("ei saa varukoopia faili teha");
			return;
		}

		kustutaAjutisedFailid();

		salvestaKasutajaFail();
		salvestaBackupParooliga(kasutaja.parool);
		// An empty temp zip means zipping failed and its files were deleted, so the old backups
		// are kept and nothing is copied.
		if (tempBackupFile.length() > 0) {
			// Only one backup per description and user name remains, since all older ones are
			// deleted before the new one is copied in.
			kustutaKasutajaEelmineBackup();
			if (backupFile.exists()) backupFile.delete();
			copyFile(tempBackupFile, backupFile);
			tempBackupFile.delete();
		}
		kustutaAjutisedFailid();
	}

	private boolean kasSaabVarukoopiatTeha(File backupFile) {
		try {
			if (backupFile.createNewFile()) {
					backupFile.delete();
					return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	private void kustutaAjutisedFailid() {
		tempBackupFile.delete();
		tempDbFile.delete();
		tempKasutajaFile.delete();
	}

	private void kustutaKasutajaEelmineBackup() {
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// Needs both description and user name at the start, so backups made under another
				// description are not deleted.
				return name.startsWith(kasutaja.kirjeldus + "__" + kasutaja.kasutajanimi + "__") &&
						name.toLowerCase().endsWith(getFailiLaiend());
			}
		};
		File[] failid = new File(FailiHaldus.getExternalAppDir()).listFiles(filter);
		if (failid == null) return;

		for (int i = 0; i < failid.length; i++) {
			Util.log("kustutab "+failid[i].getName());
			failid[i].delete();
		}
	}

	public void taasta(File backupFile) throws Exception {
		kustutaAjutisedFailid();
		avaBackupParooliga(backupFile, kasutaja.parool);
		// Both extracted files must exist; an archive with other entry names leaves the user and
		// database untouched.
		if (tempKasutajaFile.exists() && tempDbFile.exists()) {
			loeKasutajaFail();
			KasutajadDB kasutajadDB = new KasutajadDB(context);
			kasutajadDB.salvestaKasutaja(kasutaja);
			// The open connection would keep reading the replaced file.
			TellikmaDB.closeInstance();
			dbFile.delete();
			// The database is replaced only after the user record has been saved from the restored
			// JSON.
			tempDbFile.renameTo(dbFile);
		}
		kustutaAjutisedFailid();
	}

	private String getFailiLaiend() {
		return Seaded.kasTelema ? ".mmt" : ".tellikma";
	}

	private void salvestaKasutajaFail() throws Exception {
		JSONObject kasutajaJson = new JSONObject();
		kasutajaJson.put("server", kasutaja.server);
		kasutajaJson.put("järgminearvenr", kasutaja.järgmineArveNr);
		kasutajaJson.put("kiirsisestus", kasutaja.kiirSisestus);
		kasutajaJson.put("ajalugu", kasutaja.ajalugu);
		kasutajaJson.put("keel", kasutaja.keel);
		kasutajaJson.put("kaubaühik", kasutaja.kaubaÜhik);
		kasutajaJson.put("kaubaühikdokumendil", kasutaja.kaubaÜhikDokumendil);

		tempKasutajaFile.delete();
		FileOutputStream out = new FileOutputStream(tempKasutajaFile);
		// JSONObject.toString() writes one line, which is why loeKasutajaFail reads only the first
		// line.
		out.write(kasutajaJson.toString().getBytes("utf-8"));
		out.close();
	}

	private void loeKasutajaFail() throws Exception {
		FileInputStream in = new FileInputStream(tempKasutajaFile);
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String jsonString = reader.readLine();
		// An empty file and any JSON parse or type error both surface as the same invalid data
		// format message.
		if (jsonString == null || jsonString.length() == 0) throw new Exception(context.getString(R.string.teade_viganeAndmeformaat));
		try {
			JSONObject kasutajaJson = new JSONObject(jsonString);

			// Only keys present in the file are applied, so fields missing in the backup keep
			// their current values.
			if (kasutajaJson.has("server")) kasutaja.server = kasutajaJson.getString("server");
			if (kasutajaJson.has("järgminearvenr")) kasutaja.järgmineArveNr = kasutajaJson.getString("järgminearvenr");
			if (kasutajaJson.has("ajalugu")) kasutaja.ajalugu = kasutajaJson.getInt("ajalugu");
			if (kasutajaJson.has("keel")) kasutaja.keel = kasutajaJson.getString("keel");
			if (kasutajaJson.has("kaubaühik")) kasutaja.kaubaÜhik = kasutajaJson.getInt("kaubaühik");
			if (kasutajaJson.has("kaubaühikdokumendil")) kasutaja.kaubaÜhikDokumendil = kasutajaJson.getInt("kaubaühikdokumendil");
		} catch (Exception e) {
			throw new Exception(context.getString(R.string.teade_viganeAndmeformaat));
		}
	}

	private void salvestaBackupParooliga(String parool) throws IOException {
		try {
			tempBackupFile.delete();
			ZipFile zipFile = new ZipFile(tempBackupFile);
			ArrayList<File> filesToAdd = new ArrayList<File>();
			filesToAdd.add(tempKasutajaFile);
			// A copy is zipped so the entry takes the user-named temp file name, not the
			// database's own name.
			copyFile(dbFile, tempDbFile);
			filesToAdd.add(tempDbFile);
			ZipParameters parameters = new ZipParameters();
			// deflate, tihendusaste 5
			parameters.setCompressionMethod(8);
			parameters.setCompressionLevel(5);
			// standardne zip-krüpteering
			parameters.setEncryptFiles(true);
			parameters.setEncryptionMethod(0);
			parameters.setPassword(parool);
			zipFile.addFiles(filesToAdd, parameters);
		} catch (ZipException e) {
			kustutaAjutisedFailid();
		}
	}

	private void avaBackupParooliga(File backupFile, String parool) throws Exception {
		try {
			ZipFile zipFile = new ZipFile(backupFile);
			// Unencrypted archives open without a password.
			if (zipFile.isEncrypted()) zipFile.setPassword(parool);
			String sihtkaust = context.getCacheDir().getAbsolutePath();
			kontrolliFailinimesid(zipFile, sihtkaust);
			zipFile.extractAll(sihtkaust);
		} catch (ZipException e) {
			kustutaAjutisedFailid();
			// Only zip4j's wrong password text gets a translated message; other zip errors are
			// rethrown as they are.
			if (e.getMessage() != null && e.getMessage().contains("Wrong Password")) throw new Exception(context.getString(R.string.valeParool));
			throw e;
		}
	}

	/**
	 * Rejects the archive if any entry would land outside the target folder: with a cache folder
	 * /c, an entry named ../x resolves to /x, which neither equals /c nor starts with /c/, so
	 * nothing is extracted.
	 */
	private void kontrolliFailinimesid(ZipFile zipFile, String kaust) throws Exception {
		String baas = new File(kaust).getCanonicalPath();
		for (Object o : zipFile.getFileHeaders()) {
			String nimi = ((FileHeader) o).getFileName();
			String sihtkoht = new File(kaust, nimi).getCanonicalPath();
			if (!sihtkoht.equals(baas) && !sihtkoht.startsWith(baas + File.separator)) {
				throw new Exception(context.getString(R.string.teade_viganeAndmeformaat));
			}
		}
	}

	void copyFile(File sourceFile, File destFile) throws IOException {
		FileChannel source = null;
		FileChannel destination = null;
		source = new FileInputStream(sourceFile).getChannel();
		destination = new FileOutputStream(destFile).getChannel();
		try {
			// Copies the whole source in a single transferTo call from offset 0.
			source.transferTo(0, source.size(), destination);
		} finally {
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
		}
	}

}
