/*
 * A Runnable that passes its log text to log on a new VeebiServer each time it runs.
 */
package kma.tellikma;

public class LogiRunnable implements Runnable {
	private String logi;

	public LogiRunnable(String logi) {
		this.logi = logi;
	}

	@Override
	public void run() {
		VeebiServer veebiServer = new VeebiServer(null);
		veebiServer.log(logi);
	}

}
