/*
 * Drives location tracking for an activity. initGps first tears down any earlier setup through
 * unregister. When Seaded.kasutaja.gpsSagedus is positive it subscribes to continuous updates and
 * uploads the position every gpsSagedus seconds on one background thread; otherwise it asks for a
 * single fix and refreshes a stale fix when the screen turns on. Every fix goes through gpsMuutus,
 * which decides whether it replaces the shared Olekud.gpsAsukoht, forwards it to
 * KliendiJuuresViibimised and posts an event. unregister clears everything so initGps can run
 * again.
 */
package kma.tellikma.usecase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kma.tellikma.BaseActivity;
import kma.tellikma.Olekud;
import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.VeebiServer;
import kma.tellikma.common.MessageEvent;
import kma.tellikma.data.TellikmaDB;

import org.greenrobot.eventbus.EventBus;

public class GpsManager {
  LocationListener locationListener;
  LocationManager locationManager;
  ScheduledExecutorService gpsLogTaskExecutor;
  BroadcastReceiver ekraaniReceiver = null;
  BaseActivity activity;

  public void initGps(BaseActivity activity) {
    unregister();
    this.activity = activity;
    // unregister() has just cleared locationListener, so a new listener is built on every call.
    if (locationListener == null) {
      locationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onLocationChanged(Location location) {
          gpsMuutus(location);
        }
      };
    }
    locationManager = (LocationManager) activity.getApplication()
            .getSystemService(Context.LOCATION_SERVICE);
    if (Seaded.kasutaja.gpsSagedus > 0) {
      käivitaPerioodilineGPS();
    } else {
      requestSingleLocation();
    }

    if (Seaded.kasutaja.gpsSagedus > 0) {
      gpsLogTaskExecutor = Executors.newScheduledThreadPool(1);
      // Starts at once and repeats every gpsSagedus seconds; upload exceptions are caught because
      // a task that throws would stop all later runs.
      gpsLogTaskExecutor.scheduleAtFixedRate(() -> {
        try {
          final VeebiServer veebiServer = new kma.tellikma.VeebiServer(null);
          veebiServer.saadaGps();
        } catch (Exception ignored) {
        }
      }, 0, Seaded.kasutaja.gpsSagedus, TimeUnit.SECONDS);
    }
    IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    filter.addAction(Intent.ACTION_SCREEN_OFF);

    ekraaniReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
          // A fix is refreshed only when none exists or it is older than 60 s, and only in
          // single-fix mode, since periodic mode already receives updates.
          if ((Olekud.gpsAsukoht == null || System.currentTimeMillis() - Olekud.gpsAsukoht.getTime() > 60000) && Seaded.kasutaja.gpsSagedus <= 0) {
            requestSingleLocation();
          }
        }
      }
    };
    activity.registerReceiver(ekraaniReceiver, filter);
  }

  private void setGPS(Location location) {
    Olekud.gpsAsukoht = location;
    // db.uuendaKoordinaadid is called only for a real fix; clearing with null skips it.
    if (location != null) {
      try {
        TellikmaDB db = TellikmaDB.getInstance(activity.getApplicationContext());
        db.uuendaKoordinaadid();
      } catch (Exception e) {
        Util.log(e.getMessage());
      }
    }
  }

  protected void käivitaPerioodilineGPS() {
    // A fix older than 120 s is cleared first, so it is not treated as current while a new one is
    // awaited.
    if (Olekud.gpsAsukoht != null && System.currentTimeMillis() - Olekud.gpsAsukoht.getTime() > 120000) {
      gpsMuutus(null);
    }
    if (locationManager != null && locationListener != null) {
      // If the network request throws (missing permission or absent provider), the exception is
      // swallowed and the GPS request is not attempted.
      try {
        int intervall = Seaded.kasutaja.gpsSagedus;
        // Polling is capped at 30 s. A gpsSagedus of 45 asks for 45000 ms, while 120 asks for
        // 30000 ms. The 1 m minimum distance filters out tiny movements.
        if (intervall >= 60) intervall = 30;
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
            intervall * 1000, 1, locationListener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
            intervall * 1000, 1, locationListener);
      } catch (SecurityException ignored) {
      } catch (IllegalArgumentException e) {
      }
    }
  }

  protected void requestSingleLocation() {
    if (Olekud.gpsAsukoht != null && System.currentTimeMillis() - Olekud.gpsAsukoht.getTime() > 120000) {
      gpsMuutus(null);
    }
    if (locationManager != null && locationListener != null) {
      try {
        // A null Looper makes the callback run on the calling thread's Looper, so this must be
        // called from a thread that has one.
        locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);
        locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, null);
      } catch (SecurityException ignored) {
      } catch (IllegalArgumentException e) {
      }
    }
  }

  private void gpsMuutus(Location location) {
    if (location == null) {
      setGPS(location);
    } else if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
      setGPS(location);
    } else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER) && Olekud.gpsAsukoht == null) {
      setGPS(location);
    }

    KliendiJuuresViibimised.gpsMuutus(location);
    EventBus.getDefault().post(new MessageEvent(7));
  }

  public void unregister() {
    if (gpsLogTaskExecutor != null) {
      gpsLogTaskExecutor.shutdownNow();
    }

    if (locationManager != null && locationListener != null) {
      try {
        locationManager.removeUpdates(locationListener);
      } catch (SecurityException e) {
      }
    }
    if (ekraaniReceiver != null) {
      // The receiver is unregistered through the same activity that registered it, before activity
      // is cleared.
      activity.unregisterReceiver(ekraaniReceiver);
    }
    gpsLogTaskExecutor = null;
    locationManager = null;
    locationListener = null;
    ekraaniReceiver = null;
    activity = null;
  }

}
