/*
 * Runs as a foreground service whose only job is to keep a notification visible; tapping the
 * notification opens HomeActivity. The channel is created before the notification is built,
 * because on Android 8.0 and later a notification needs an existing channel.
 */
package kma.tellikma.usecase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import kma.tellikma.HomeActivity;
import kma.tellikma.R;

public class EsiplaaniService extends Service {

  private static final String CHANNEL_ID = "EsiplaaniService";

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    createNotificationChannel();
    Intent notificationIntent = new Intent(this, HomeActivity.class);

    PendingIntent pendingIntent =
        PendingIntent.getActivity(this,
            0, notificationIntent,
            PendingIntent.FLAG_IMMUTABLE);
    Notification notification =
        new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("See on siin GPS-i jälgimiseks")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .build();
    // Id 1 ties this notification to the service; START_NOT_STICKY means the system does not
    // recreate the service after killing it.
    startForeground(1, notification);
    return START_NOT_STICKY;
  }

  private void createNotificationChannel() {
    // Channels exist only from API 26, so older versions skip this step and NotificationCompat
    // ignores the channel id.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel serviceChannel = new NotificationChannel(
          CHANNEL_ID,
          getBaseContext().getString(R.string.app_name),
          NotificationManager.IMPORTANCE_DEFAULT
      );
      // Creates a system notification channel
      NotificationManager notificationManager =
          getSystemService(NotificationManager.class);
      notificationManager.createNotificationChannel(serviceChannel);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Returning null means clients cannot bind; the service can only be started.
    return null;
  }

}
