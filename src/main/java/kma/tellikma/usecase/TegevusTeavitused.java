/*
 * Every five seconds, on the thread whose Looper the Handler was created on, checks whether client
 * balances or stock levels are due for a reload and posts a MessageEvent to EventBus for each one
 * that is due.
 */
package kma.tellikma.usecase;

import android.os.Handler;

import kma.tellikma.Olekud;
import kma.tellikma.Seaded;
import kma.tellikma.common.MessageEvent;

import org.greenrobot.eventbus.EventBus;

public class TegevusTeavitused {
	Handler handler=new Handler();
	/**
	 * Re-posts itself after each run, so one start gives a repeating check until stop removes the
	 * pending callback.
	 */
	private Runnable runnable=new Runnable(){
		@Override
		public void run() {
			TegevusTeavitused.this.teavitused();
			handler.postDelayed(this, 5000);
		}
	};

	public void start() {
		handler.post(runnable);
	}

	public void stop() {
		handler.removeCallbacks(runnable);
	}

	private void teavitused() {
		if (kasKliendiseisuUuendus()) {
			EventBus.getDefault().post(new MessageEvent(25));
		}

		if (kasTehaLaoseisudeImport()) {
			EventBus.getDefault().post(new MessageEvent(26));
		}
	}

	public static boolean kasKliendiseisuUuendus() {
		//Telemal seda ei tee
		boolean kasImportida = false;
		if ((!Seaded.kasTelema) && (Seaded.kasutaja != null) && (Seaded.kasutaja.kliendiseisuSagedus > 0)) {
			// The frequency is in seconds, so 600 gives 600000 ms; Math.abs also triggers a reload
			// when the stored load time lies in the future.
			long millisekundeid = Seaded.kasutaja.kliendiseisuSagedus * 1000L;
			if (Math.abs(System.currentTimeMillis() - Olekud.kliendiseisuLaadimiseAeg) > millisekundeid) {
				kasImportida = true;
			}
		}

		return kasImportida;
	}


	public static boolean kasTehaLaoseisudeImport() {
		//Telemal seda ei tee
		boolean kasImportida = false;
		if ((!Seaded.kasTelema) && (Seaded.kasutaja != null) && (Seaded.kasutaja.laoseisuSagedus > 0)) {
			long millisekundeid = Seaded.kasutaja.laoseisuSagedus * 1000L;
			if (Math.abs(System.currentTimeMillis() - Olekud.laoseisuLaadimiseAeg) > millisekundeid) {
				kasImportida = true;
			}
		}
		return kasImportida;
	}


}
