/*
 * Builds the app's file and directory paths on external storage and does file housekeeping.
 * getExternalAppDir is the root for everything else: the picture, layout-photo and installer paths
 * all derive from it, and the picture paths also depend on Seaded.kasutaja and Seaded.kasTelema.
 * The remaining methods write bytes to files, delete pictures or photos by modification time,
 * remove a directory through a shell command and notify the media scanner.
 */
package kma.tellikma.usecase;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateFormat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.data.Kasutaja;
import kma.tellikma.data.Kaup;
import kma.tellikma.data.Pilt;

public class FailiHaldus {

  public static String getExternalAppDir() {
    File directory = null;
    // From API 30 the public Documents directory is the base; earlier versions use the external
    // storage root. The subfolder is created on every call, and a failed mkdirs is not reported.
    if (Build.VERSION.SDK_INT>=30) {
      directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    } else {
      directory = Environment.getExternalStorageDirectory();
    }

    final File appDir = new File(directory + File.separator + (Seaded.kasTelema ? "MMT" : "TelliKMA"));
    //noinspection ResultOfMethodCallIgnored
    appDir.mkdirs();
    return appDir.getAbsolutePath();
  }

  public static String getPildikataloog() {
    return getPildikataloog(Seaded.kasutaja);
  }

  public static String getPildikataloog(Kasutaja kasutaja) {
    final File f = new File(FailiHaldus.getExternalAppDir() + File.separator + "pildid" + File.separator + Util.eemaldaFailiNimesKeelatudMärgid(kasutaja.kasutajanimi) + "_" + kasutaja.andmebaas);
    // With kasTelema set, pictures go under "MMT Product Pictures" in a folder per sanitized user
    // name. Otherwise they go under "pildid" in a folder named from the sanitized user name, "_"
    // and the database name, so each user and database pair gets its own folder.
    if(Seaded.kasTelema){
      return new File(FailiHaldus.getExternalAppDir() + File.separator + "MMT Product Pictures" + File.separator + Util.eemaldaFailiNimesKeelatudMärgid(kasutaja.kasutajanimi)).getAbsolutePath();
    }
    return f.getAbsolutePath();
  }

  public static File koostaPildikataloog() throws IOException {
    // The folder is created and given a .nomedia marker, which keeps media scanners from indexing
    // the product pictures; neither result is checked.
    final File f = new File(getPildikataloog());
    //noinspection ResultOfMethodCallIgnored
    f.mkdirs();
    //noinspection ResultOfMethodCallIgnored
    new File(f, ".nomedia").createNewFile();
    return f;
  }

  public static String getTaskiPildiKataloog() {
    return getPildikataloog() + File.separator + "task";
  }

  public static String getSaatelehePildikataloog() {
    return getPildikataloog() + File.separator + "saateleht";
  }

  public static File getKaubaPildiFail(Kaup kaup) {
    return new File(getPildikataloog(), kaup.getPildiNimi());
  }

  public static File getSaatelehePildiFail(Pilt pilt) {
    return new File(getSaatelehePildikataloog(), pilt.failinimi);
  }

  public static File getTaskiPildiFail(Pilt pilt) {
    return new File(getTaskiPildiKataloog(), pilt.failinimi);
  }

  public static File getLayoutPhotoFile(String marsruutNimi){
    // The timestamp keeps names unique to the second. The whole name, extension included, passes
    // through the file-name sanitizer. The parent folder is created here, but the file itself is
    // not.
    String fileName = Util.eemaldaFailiNimesKeelatudMärgid(marsruutNimi + " " + (DateFormat.format("yyyy-MM-dd kk.mm.ss", System.currentTimeMillis()).toString())+".jpg");
    File file = new File(getExternalAppDir() + File.separator + "MMT Layout Photos", fileName);
    //noinspection ResultOfMethodCallIgnored
    file.getParentFile().mkdirs();
    return file;
  }

  public static File getInstallikaFail(){
    String fileName = FailiHaldus.getExternalAppDir() + File.separator + Seaded.getInstallikaNimi();
    return new File(fileName);
  }

  public static void kustutaSaatelehtedePildid(Calendar kust) {
    try {
      final File saatelehePiltideKataloog = new File(FailiHaldus.getSaatelehePildikataloog());
      File[] saatelehePildid = saatelehePiltideKataloog.listFiles();
      if (saatelehePildid != null) {
        for (File pildiFail : saatelehePildid) {
          // Only files modified before kust are deleted. listFiles returns null when the folder is
          // missing, and any exception is swallowed.
          if (pildiFail.lastModified() < kust.getTimeInMillis()) {
            //noinspection ResultOfMethodCallIgnored
            pildiFail.delete();
          }
        }
      }
    } catch (Exception e) {
    }
  }


  public static void kustutaKataloog(String path) {
    File dir = new File(path);
    if (dir.exists()) {
      // path is passed as a single argument so spaces in it are not split
      final String[] käsk = {"rm", "-r", path};
      Runtime runtime = Runtime.getRuntime();
      try {
        // exec starts rm without waiting for it, so the directory may still exist when this method
        // returns; an IOException is ignored.
        runtime.exec(käsk);
      } catch (IOException e) {
      }
    }
  }

  public static File salvestaSdcardFaili(String sisu, String faili_nimi) throws Exception {
    File fail = new File(getExternalAppDir(), faili_nimi);
    // Characters that Windows-1252 cannot encode are written as '?'.
    salvestaFaili(sisu.getBytes("Windows-1252"), fail);
    return fail;
  }

  public static void salvestaFaili(byte[] data, File fail) throws Exception {
    final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fail));
    bos.write(data);
    bos.close();
  }

  public static void kustutaVanadFotod(Context context) {
    // Calling getLayoutPhotoFile with an empty name serves only to reach, and create, the
    // layout-photo folder.
    File[] files = FailiHaldus.getLayoutPhotoFile("").getParentFile().listFiles();
    if (files == null || files.length == 0) return;
    for (File file : files) {
      // Thirty days is 2,592,000,000 ms, which is beyond int range, so the long literal keeps the
      // product from overflowing. Each deleted file is also reported to the media scanner so
      // galleries drop it.
      if (file.lastModified() + 30 * 24 * 3600000L < System.currentTimeMillis()) {
        file.delete();
        scanMedia(file, context);
      }
    }
  }

  public static void scanMedia(File fail, Context appContext){
    Uri uri = Uri.fromFile(fail);
    Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
    appContext.sendBroadcast(scanFileIntent);
  }
}
