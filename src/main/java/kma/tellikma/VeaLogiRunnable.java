/*
 * Runnable that sends one error name and its details to the server log.
 */
package kma.tellikma;

public class VeaLogiRunnable implements Runnable {
	private String viga;
	private String veainfo;

	public VeaLogiRunnable(String viga, String veainfo) {
		this.viga = viga;
		this.veainfo = veainfo;
	}

	@Override
	public void run() {
		VeebiServer server = new VeebiServer(null);
		server.vealog(viga, veainfo);
	}
}
