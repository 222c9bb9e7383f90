/*
 * Polls the server for tasks on a background thread and shows one status-bar notification for
 * tasks newer than any seen before. käivitaTeavitusteJälgimine waits 30 seconds between polls: it
 * fetches tasks through VeebiServer and passes them to setTeavitatavadTaskid, which keeps only IDs
 * above suurimTaskiID and may merge them. It then posts the result to näitaTeavitust on the UI
 * thread. suurimTaskiID and uusTaskiTeavitus carry state from one poll to the next. lõpeta stops
 * the loop, resets the ID and clears notifications, and createChannel registers the channel that
 * CHANNEL_ID names.
 */
package kma.tellikma.usecase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.HashSet;

import kma.tellikma.BaseActivity;
import kma.tellikma.NotificationActivity;
import kma.tellikma.R;
import kma.tellikma.VeebiServer;
import kma.tellikma.data.Klient;
import kma.tellikma.data.Task;
import kma.tellikma.data.TellikmaDB;

public class TeavitusedManager {
	public static final String CHANNEL_ID = "tellikma_channel";
	BaseActivity activity;

	public TeavitusedManager(BaseActivity activity) {
		this.activity = activity;
	}

	/**
	 * Read by the worker loop on every pass and on every sleep tick; lõpeta clears it to end the
	 * thread.
	 */
	boolean teavitusteJälgimine = false;
	ArrayList<Task> teavitatavadTaskid = new ArrayList<>();
	/**
	 * Highest task ID already reported; it starts at 0, so the first poll treats every task with a
	 * positive ID as new.
	 */
	long suurimTaskiID = 0;
	/**
	 * Set by setTeavitatavadTaskid when the highest ID rose, and passed to näitaTeavitust so it
	 * cancels and re-posts the notification.
	 */
	boolean uusTaskiTeavitus = false;

	public void käivitaTeavitusteJälgimine() {
		teavitusteJälgimine = true;

		(new Thread(() -> {
			while (teavitusteJälgimine) {
				//taskidest teavitamine
				try {
					// If the import throws, the list and flag from the previous poll stay as they
					// were, so the same notification is posted again below.
					ArrayList<Task> andmed = new VeebiServer(activity).importTeavitatavadTaskid();
					setTeavitatavadTaskid(andmed);
				} catch (Exception e) {
				}

				activity.runOnUiThread(() -> {
					//kuvame teavituse
					try {
						if (teavitatavadTaskid.size() > 0) {
							String tekst = activity.getString(R.string.app_name) + " " + activity.getString(R.string.taskid) + " (" + teavitatavadTaskid.size() + ")";
							String titel = activity.getString(R.string.app_name);
							String content = activity.getString(R.string.taskid) + " (" + teavitatavadTaskid.size() + ")";

							// A single entry is either one new task with its client loaded or the
							// merged group entry whose client name is the group; either way the
							// text names it.
							if (teavitatavadTaskid.size() == 1) {
								Task uusTask = teavitatavadTaskid.get(0);
								if ((uusTask.klient != null)) {
									content = activity.getString(R.string.uusTask) + " " + uusTask.klient.nimi;
								}
							}

							näitaTeavitust(content, titel, tekst, uusTaskiTeavitus);
						}
					} catch (Exception e) {
					}
				});

				//ootame 30 sec
				for (int i = 0; i < 30 && teavitusteJälgimine; i++) {
					// Thirty one-second sleeps instead of one long sleep let lõpeta stop the
					// thread within about a second.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		})).start();
	}

	public void setTeavitatavadTaskid(ArrayList<Task> teavitatavadTaskid) {
		this.teavitatavadTaskid.clear();

		// Tasks are compared against the old suurimTaskiID, so every task above the previous
		// maximum is kept. Example: maximum 10, server sends 8, 12, 15 → the list holds 12 and 15
		// and the new maximum is 15.
		long uusSuurimTaskiID = suurimTaskiID;
		for (Task task : teavitatavadTaskid) {
			if (task.taskID > suurimTaskiID) {
				this.teavitatavadTaskid.add(task);
				if (task.taskID > uusSuurimTaskiID) {
					uusSuurimTaskiID = task.taskID;
				}
			}
		}

		if (this.teavitatavadTaskid.size() == 1) {
			try {
				// Only a lone task gets its client from the local database; if the lookup fails,
				// klient stays unset and the notification falls back to the count text.
				TellikmaDB db = TellikmaDB.getInstance(activity);
				this.teavitatavadTaskid.get(0).klient = db.getKlient(this.teavitatavadTaskid.get(0).kliendikood);
			} catch (Exception e) {
			}

		}

		if (this.teavitatavadTaskid.size() > 1) {
			Task esimene = this.teavitatavadTaskid.get(0);
			HashSet<String> grupid = new HashSet<>();
			for (Task task : this.teavitatavadTaskid) {
				grupid.add(task.grupp);
			}

			// When all tasks share one non-blank group, they collapse into one placeholder Task
			// whose client name is the group, so the count shown becomes 1.
			if ((grupid.size() == 1) && (esimene.grupp.trim().length() > 0)) {
				Task grupiTask = new Task();
				grupiTask.klient = new Klient();
				grupiTask.klient.nimi = esimene.grupp.trim();
				this.teavitatavadTaskid.clear();
				this.teavitatavadTaskid.add(grupiTask);
			}
		}

		uusTaskiTeavitus = false;
		// A poll with nothing new leaves the maximum unchanged and the flag false; the list is
		// then empty and no notification is posted.
		if (suurimTaskiID != uusSuurimTaskiID) {
			suurimTaskiID = uusSuurimTaskiID;
			uusTaskiTeavitus = true;
		}
	}


	private void tühistaTeavitused() {
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			nm.cancelAll();
		}
	}

	private void näitaTeavitust(String sisu, String titel, String tulles, boolean tühistaVanad) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, CHANNEL_ID)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle(titel)
				.setContentText(sisu)
				.setAutoCancel(true)
				.setTicker(tulles);

		//add intent for the notification on click action
		Intent intent = new Intent(activity, NotificationActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Request code 0 makes every notification reuse the same (immutable) pending intent.
		PendingIntent peintent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		builder.setContentIntent(peintent);

		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			if (tühistaVanad) {
				nm.cancel(0);
			}
			// The fixed ID 0 makes each call replace the single notification instead of stacking
			// new ones; cancelling first when new tasks arrived makes it a fresh posting.
			nm.notify(0, builder.build());
		}
	}

	public void lõpeta() {
		// Reset so that a later käivitaTeavitusteJälgimine reports all current tasks again.
		suurimTaskiID = 0;
		teavitusteJälgimine = false;
		tühistaTeavitused();
	}

	public void createChannel() {
		NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// NotificationChannel exists from API 26 on; this channel has low importance, no badge,
		// and its content is shown on the lock screen.
		NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, activity.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
		notificationChannel.setShowBadge(false);
		notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		notificationManager.createNotificationChannel(notificationChannel);
	}

}
