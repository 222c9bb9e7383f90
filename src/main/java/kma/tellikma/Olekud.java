/*
 * Keeps process-wide session state in static fields: loaded lists with their load times, the
 * driver's visit in progress, the screen size and counters. Small settings, namely the active tab,
 * a driver name and the document kinds XML, live in the default shared preferences, and the
 * document kinds are also cached in memory. logiVälja returns most of this state to its start
 * values on logout. Because nothing belongs to an instance, every screen reads and writes the same
 * values.
 */
package kma.tellikma;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Iterator;

import kma.tellikma.data.DokLiik;
import kma.tellikma.data.Kampaania;
import kma.tellikma.usecase.DokProbleemid;

public class Olekud {
   public static ArrayList<Kampaania> kampaaniaKataloogid = new ArrayList<>();
   public static ArrayList<Kampaania> kampaaniad = new ArrayList<>();
   /**
    * Load times stay 0 until set, and logiVälja puts them back to 0 while clearing the matching
    * lists.
    */
   public static long kampaaniateLaadimiseAeg = 0L;
   public static Double hinnaKalkulaatoriProtsent = null;
   public static ArrayList<String> tagid = new ArrayList<>();
   public static long tagideLaadimiseAeg = 0L;
   public static long autojuhiVisiidiAlgus = 0L;
   public static String autojuhiVisiidiKlient = null;
   public static String autojuhiAlustatudVeoring = null;
   public static boolean sisselogimisImportTehtud = false;
   /**
    * Starts at Long.MAX_VALUE so that kasTehaAutojuhiImport reports an import as due before any
    * import time is recorded.
    */
   public static long autojuhiImportTehtud = Long.MAX_VALUE;
   public static ArrayList<Integer> uuendatudKasutajad = new ArrayList<>();
   /**
    * Returns a new list holding the same campaign objects, so callers can iterate or change the
    * list without touching the shared one.
    */
   public static ArrayList<Kampaania> getKampaaniad() {
      ArrayList<Kampaania> ret = new ArrayList<>();
      Iterator<Kampaania> iter = Olekud.kampaaniad.iterator();
      while (iter.hasNext()) {
         ret.add(iter.next());
      }
      return ret;
   }
   public static ArrayList<Kampaania> getKampaaniaKataloogid() {
      ArrayList<Kampaania> ret = new ArrayList<>();
      Iterator<Kampaania> iter = Olekud.kampaaniaKataloogid.iterator();
      while (iter.hasNext()) {
         ret.add(iter.next());
      }
      return ret;
   }
   public static int ekraaniLaius = 0;
   public static int ekraaniKõrgus = 0;
   public static int taskideArv;
   public static int uudistoodeteArv;

   public static int sisestatudLäbisõit = 0;
   public static Location gpsAsukoht;
   public static long laoseisuLaadimiseAeg = 0L;
   public static long kliendiseisuLaadimiseAeg = 0L;
   public static long eesmärkideLaadimiseAeg = 0L;

   /**
    * Resets session state on logout and sets the saved tab back to 0; document kinds are cleared
    * only in memory, and their saved XML stays in preferences.
    */
   public static void logiVälja(Context context) {
      kampaaniateLaadimiseAeg = 0L;
      if (Olekud.kampaaniad != null)
         Olekud.kampaaniad.clear();
      tagideLaadimiseAeg = 0L;
      if (tagid != null)
         tagid.clear();
      autojuhiVisiidiAlgus = 0L;
      autojuhiVisiidiKlient = null;
      autojuhiAlustatudVeoring = null;
      sisselogimisImportTehtud = false;
      if (uuendatudKasutajad != null)
         uuendatudKasutajad.clear();
      sisestatudLäbisõit = 0;
      laoseisuLaadimiseAeg = 0;
      kliendiseisuLaadimiseAeg = 0;
      eesmärkideLaadimiseAeg = 0L;
      setAktiivneTab(context, 0);
      if (dokLiigid != null)
         dokLiigid.clear();
      
      DokProbleemid.setProbleemid(null);
      DokProbleemid.laadimiseAeg = 0L;
   }

   public static long getAutojuhiVisiidiAlgus(String klientKood) {
      // The visit start is returned only for the client whose visit is in progress; any other
      // code, or null, gives 0.
      if (klientKood != null && klientKood.equals(autojuhiVisiidiKlient))
         return autojuhiVisiidiAlgus;
      return 0L;
   }

   public static void setEkraaniOmadused(Context context) {
      try {
         android.util.DisplayMetrics metrics = new DisplayMetrics();
         WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
         windowManager.getDefaultDisplay().getMetrics(metrics);
         ekraaniLaius = metrics.widthPixels;
         ekraaniKõrgus = metrics.heightPixels;
      } catch (Exception ex) {
      }
   }

   public static int getAktiivneTab(Context context) {
      try {
         SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
         // Any failure while reading the preference falls back to tab 0.
         return sp.getInt("tab", 0);
      } catch (Exception ex) {
         return 0;
      }
   }

   public static void setAktiivneTab(Context context, int aktiivne) {
      try {
         SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
         SharedPreferences.Editor editor = sp.edit();
         editor.putInt("tab", aktiivne);
         editor.apply();
      } catch (Exception ex) {
      }
   }

   public static boolean kasTehaAutojuhiImport() {
      if (!Seaded.kasutaja.autojuht)
         return false;
      // Due when more than 15 minutes (900000 ms) separate now from the last import, in either
      // direction. Example: with the start value Long.MAX_VALUE the difference is a huge negative
      // number whose absolute value passes the limit, so the first check returns true.
      return Math.abs(System.currentTimeMillis() - autojuhiImportTehtud) > 15 * 60 * 1000;
   }

   public static void setPiimaautojuht(Context context, String nimi) {
      try {
         SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
         SharedPreferences.Editor editor = sp.edit();
         editor.putString("piimaautojuht", nimi);
         editor.apply();
      } catch (Exception ex) {
      }
   }

   public static String getPiimaautojuht(Context context) {
      try {
         SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
         return sp.getString("piimaautojuht", "");
      } catch (Exception ex) {
         return "";
      }
   }
   private static ArrayList<DokLiik> dokLiigid = new ArrayList<>();

   /**
    * The XML is parsed before it is stored, so if parsing throws neither the cache nor the
    * preference changes. The key includes the user's database, so each database keeps its own
    * list.
    */
   public static synchronized void setDokLiigid(Context context, String liigidXml) {
      try {
         dokLiigid = new VeebiServer().parseDokumendiLiigid(liigidXml);
         SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
         SharedPreferences.Editor editor = sp.edit();
         editor.putString("dokliigid_" + Seaded.kasutaja.andmebaas, liigidXml);
         editor.apply();
      } catch (Exception ex) {          
      }
   }

   public static synchronized ArrayList<DokLiik> getDokLiigid(Context context) {
      // A non-empty memory cache wins; otherwise the list is parsed from the current database's
      // saved XML, and an empty or missing XML leaves the list empty.
      if (dokLiigid.size() > 0)
         return dokLiigid;
      try {
         SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
         String xml = sp.getString("dokliigid_" + Seaded.kasutaja.andmebaas, "");
         if (xml.length() > 0)
               dokLiigid = new VeebiServer().parseDokumendiLiigid(xml);
      } catch (Exception ex) {          
      }
      return dokLiigid;
   }   
   
   /**
    * Linear search by ID that returns null when no kind matches.
    */
   public static DokLiik getDokLiik(Context context, int liikID) {
      ArrayList<DokLiik> liigid = getDokLiigid(context);
      for (DokLiik liik : liigid)
         if (liik.liikID == liikID)
               return liik;
      return null;
   }
}
