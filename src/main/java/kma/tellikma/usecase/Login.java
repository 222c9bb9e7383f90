/*
 * Keeps the logged-in user in Seaded.kasutaja and persists only that user's ID in the default
 * SharedPreferences under "kasutaja". getLogin uses that ID to restore the user from KasutajadDB.
 */
package kma.tellikma.usecase;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import kma.tellikma.Olekud;
import kma.tellikma.Seaded;
import kma.tellikma.Vaartused;
import kma.tellikma.data.Kasutaja;
import kma.tellikma.data.KasutajadDB;
import kma.tellikma.data.TellikmaDB;

public class Login {

  public static void salvestaLogin(Context context, Kasutaja kasutaja) {
    Seaded.kasutaja = kasutaja;
    try {
      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
      SharedPreferences.Editor editor = settings.edit();
      // A null user removes the key, which getLogin then reads as its default 0, meaning nobody is
      // logged in.
      if(kasutaja != null) {
        editor.putLong("kasutaja", kasutaja.ID);
      }else{
        editor.remove("kasutaja");
      }
      editor.apply();
    } catch (Exception ignore) {
    }
  }


  public static void logout(Context context) {
    try {
      TellikmaDB.closeInstance();
      // Failures while closing the database or clearing state are ignored, so the stored login is
      // still removed below.
      Olekud.logiVälja(context);
      Vaartused.logiVälja();
    } catch (Exception e) {
    }
    Login.salvestaLogin(context, null);
  }

  public static void getLogin(Context context) {
    try {
      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
      long kasutajaId = settings.getLong("kasutaja", 0);
      // Any error leaves Seaded.kasutaja as it was.
      if (kasutajaId > 0) {
        KasutajadDB kasutajadDb = new KasutajadDB(context);
        Seaded.kasutaja = kasutajadDb.getKasutaja(kasutajaId);
      }
    } catch (Exception e) {

    }
  }
}
