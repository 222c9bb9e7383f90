/*
 * Runs an embedded Apache FtpServer on loopback with one writable user whose home is a temp
 * folder, and points the user settings at it through the back-end's settings. The test then takes
 * a visit photo and ends the visit. The photo must arrive in the visit's own folder under the FTP
 * path with the same size, and the sent visit must list it. @After stops the server and resets the
 * four settings, so other tests don't inherit FTP upload.
 */
package kma.tellikma.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import kma.tellikma.HomeActivity;
import kma.tellikma.R;
import kma.tellikma.Util;
import kma.tellikma.controls.PildidFragment;
import kma.tellikma.data.Crm;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.kliendid.KlientFragment;

/** A visit photo goes to the client's FTP (user setting pildistamine 2) when the visit is sent. */
public class FtpPiltTest extends LoginAppTest {

	/**
	 * Null until käivitaFtp runs, which is why peata checks it before stopping.
	 */
	private org.apache.ftpserver.FtpServer ftp;

	@After
	public void peata() {
		if (ftp != null) ftp.stop();
		// Each of the four settings is put back to null so later tests see no FTP configuration.
		for (String võti : new String[] {"pildistamine", "ftpaadress", "ftpkasutaja", "ftpparool"})
			server.setSeadistus(võti, null);
	}

	private int käivitaFtp(File kaust) throws Exception {
		FtpServerFactory serverid = new FtpServerFactory();
		ListenerFactory kuulaja = new ListenerFactory();
		kuulaja.setServerAddress("127.0.0.1");
		// Port 0 lets the system choose a free port; the real port is read back after start.
		kuulaja.setPort(0);
		serverid.addListener("default", kuulaja.createListener());
		BaseUser kasutaja = new BaseUser();
		kasutaja.setName("klient");
		kasutaja.setPassword("klient123");
		kasutaja.setHomeDirectory(kaust.getAbsolutePath());
		// WritePermission lets the app create the visit's folder and upload into it.
		kasutaja.setAuthorities(List.of(new WritePermission()));
		serverid.getUserManager().save(kasutaja);
		ftp = serverid.createServer();
		ftp.start();
		// The listener and its bound port are reached through DefaultFtpServer, so the server is
		// cast to it.
		return ((DefaultFtpServer) ftp).getListener("default").getPort();
	}

	@Test
	public void aVisitPhotoReachesTheClientsFtp() throws Exception {
		File kaust = Files.createTempDirectory("ftp").toFile();
		new File(kaust, "pildid/images/crm").mkdirs();        // the client's folders; the visit's own is made
		server.setSeadistus("pildistamine", 2);
		// The address ends in /pildid, so uploads land under kaust/pildid inside the user's home.
		server.setSeadistus("ftpaadress", "ftp://127.0.0.1:" + käivitaFtp(kaust) + "/pildid");
		server.setSeadistus("ftpkasutaja", "klient");
		server.setSeadistus("ftpparool", "klient123");
		HomeActivity home = logiSisse("mari", "mari123");
		laeAndmed(home);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

		home.screenNavigator.navigateKlient("K001");
		// The test waits for the view as well, because the buttons are looked up on it.
		oota(() -> praegune(home) instanceof KlientFragment && praegune(home).getView() != null);
		KlientFragment f = (KlientFragment) praegune(home);
		f.getView().findViewById(R.id.buttonAlusta).performClick();
		Crm crm = TellikmaDB.getInstance(home).getAktiivneCrm("K001");
		oota(() -> Util.getFragment(f.getChildFragmentManager(), PildidFragment.class) != null);
		PildidFragment pf = (PildidFragment) Util.getFragment(f.getChildFragmentManager(), PildidFragment.class);
		pf.getView().findViewById(R.id.buttonKaamera).performClick();
		// This is the same faked camera answer as pildista in PildidJaTaskidTest: a small JPEG is
		// written to EXTRA_OUTPUT and RESULT_OK is delivered.
		Intent kaamera = shadowOf(home).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, kaamera.getAction());
		File foto = new File(((Uri) kaamera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		foto.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(foto)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(home).receiveResult(kaamera, Activity.RESULT_OK, null);
		oota(() -> true);
		// The visit now holds exactly one picture file.
		assertEquals(1, crm.getPiltideFailid().length);

		// Ending the visit asks for confirmation; after jah the visit is sent, which shows as an
		// op 12 request.
		f.getView().findViewById(R.id.buttonLõpeta).performClick();
		oota(() -> dialoogiTekst().length() > 0);
		jah();
		oota(() -> !server.received(12).isEmpty());
		// The expected upload path is kaust/pildid/images/crm/<getFtpKataloog>/<photo file name>.
		File üles = new File(kaust, "pildid/images/crm/" + crm.getFtpKataloog() + "/" + foto.getName());
		assertTrue(üles.getPath(), üles.length() > 0);
		// Equal lengths show that the whole file went up, not just a part of it.
		assertEquals(foto.length(), üles.length());
		Map<String, Object> saadetud = (Map<String, Object>) server.received(12).get(0).get("andmed");
		// The count is read through Number, so it passes whether the parser gave Integer or Long.
		assertEquals(1L, ((Number) saadetud.get("pildid")).longValue());
		assertTrue(saadetud.get("pildifailid").toString().endsWith(foto.getName()));
	}
}
