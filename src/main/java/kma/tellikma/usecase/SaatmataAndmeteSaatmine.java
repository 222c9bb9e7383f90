/*
 * Sends queued unsent requests to the server one at a time. saadaAsync loads their IDs from
 * TellikmaDB. saadaAsyncRec sends the first ID, removes it from the list and, from the server
 * callback, calls itself again with the rest. The static saatminePooleli flag, shared by all
 * instances, blocks a second send while one is in flight, and event 14 is posted each time the
 * flag changes.
 */
package kma.tellikma.usecase;

import java.util.ArrayList;

import kma.tellikma.Seaded;
import kma.tellikma.TelliKmaApplication;
import kma.tellikma.common.MessageEvent;
import kma.tellikma.data.SaatmataParing;
import kma.tellikma.data.TelliKmaServer;
import kma.tellikma.data.TellikmaDB;

import org.greenrobot.eventbus.EventBus;

public class SaatmataAndmeteSaatmine {
  public static boolean saatminePooleli = false;
  TellikmaDB db;
  TelliKmaServer server;
  Listener listener;

  public SaatmataAndmeteSaatmine(TellikmaDB db) {
    this.db = db;
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  public void saadaAsync() {
    final ArrayList<Long> saatmata = db.getSaatmataAsjad();
    saadaAsyncRec(saatmata);
  }

  private void saadaAsyncRec(final ArrayList<Long> saatmata) {
    if (saatminePooleli) {
      return;
    }
    if (Seaded.kasutaja == null) return;
    // Detaching the previous server's listener keeps late callbacks from an earlier server from
    // driving this chain.
    if (server != null) {
      server.setListener(null);
    }
    server = getUusTelliKmaServer();
    server.setListener(new TelliKmaServer.VeebiserverListener() {
      @Override
      public void onResult(Object tulemus) {
        saatminePooleli = false;
        EventBus.getDefault().post(new MessageEvent(14));
        if (saatmata.size() > 0) {
          saadaAsyncRec(saatmata);
        } else if (listener!=null) {
          listener.lõpetatud();
        }
      }

      @Override
      public void onError(Exception e) {
        saatminePooleli = false;
        EventBus.getDefault().post(new MessageEvent(14));
        // After an error the remaining items are still sent and viga is reported for each failure;
        // lõpetatud is called only when the last item succeeds.
        if (saatmata.size() > 0) {
          saadaAsyncRec(saatmata);
        }
        if (listener!=null) {
          listener.viga(e);
        }
      }
    });


    // With an empty list nothing is sent and no callback fires. Example: IDs [5, 9] send 5, then
    // 9, then call lõpetatud.
    if (saatmata.size() > 0) {
      final Long päringuId = saatmata.get(0);
      saatmata.remove(0);
      final SaatmataParing saatmataPäring = db.getSaatmataPäring(päringuId);
      saatminePooleli = true;
      EventBus.getDefault().post(new MessageEvent(14));
      server.saadaSaatmata(saatmataPäring, db);
    }
  }


  public interface Listener {
    void lõpetatud();
    void viga(Exception e);
  }
  public TelliKmaServer getUusTelliKmaServer() {
    return new TelliKmaServer(TelliKmaApplication.getApp().getBackgroundThreadPoster(),
    TelliKmaApplication.getApp().getUIThreadPoster(), TelliKmaApplication.getApp().getApplicationContext());
  }
}
