/*
 * In quiet offline mode, queues a failed request locally and answers as if it had succeeded;
 * otherwise rethrows the exception it was given.
 */
package kma.tellikma;

import android.content.Context;

import kma.tellikma.common.MessageEvent;
import kma.tellikma.data.TellikmaDB;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineManager {
   public static String manage(String controller, String data, int liik
         , Context context, Exception ex) throws Exception {
      // Queuing needs a user, a context, non-empty data and one of the two kinds accepted by
      // offileManageeritav.
      if (Seaded.kasutaja != null && Seaded.kasVaikneOffline()
            && context != null && data.length() > 0 && offileManageeritav(liik)) {
         TellikmaDB db = TellikmaDB.getInstance(context);
         db.salvestaSaatmata(liik, controller, data);
         EventBus.getDefault().post(new MessageEvent(14));
         // The reply is the JSON {"kood":1}, the same for every kind.
         return koostaOkVastus(liik);
      } else
         throw ex;
   }

   private static String koostaOkVastus(int liik) throws JSONException {
      JSONObject json = new JSONObject();
      json.put("kood", 1);
      return json.toString();
   }

   private static boolean offileManageeritav(int liik) {
      return liik == 38
            || liik == 26;
   }
}
