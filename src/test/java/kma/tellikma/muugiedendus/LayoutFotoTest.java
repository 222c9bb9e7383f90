package kma.tellikma.muugiedendus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.util.Pair;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import kma.tellikma.R;
import kma.tellikma.Seaded;

/** The layout photo of a product under Telema: camera, then FTP upload to ProdImgUploadUrl, then the share prompt. */
public class LayoutFotoTest extends MuugiedendusTestBase {

	private org.apache.ftpserver.FtpServer ftp;

	@After
	public void peataFtp() {
		if (ftp != null) ftp.stop();
	}

	private String käivitaFtp(File kaust) throws Exception {
		FtpServerFactory serverid = new FtpServerFactory();
		ListenerFactory kuulaja = new ListenerFactory();
		kuulaja.setServerAddress("127.0.0.1");
		kuulaja.setPort(0);
		serverid.addListener("default", kuulaja.createListener());
		BaseUser kasutaja = new BaseUser();
		kasutaja.setName("foto");
		kasutaja.setPassword("foto123");
		kasutaja.setHomeDirectory(kaust.getAbsolutePath());
		kasutaja.setAuthorities(List.of(new WritePermission()));
		serverid.getUserManager().save(kasutaja);
		ftp = serverid.createServer();
		ftp.start();
		return "ftp://foto:foto123@127.0.0.1:" + ((DefaultFtpServer) ftp).getListener("default").getPort() + "/layout/";
	}

	@Test
	public void layoutFotoLäheFtpServerisse() throws Exception {
		File kaust = Files.createTempDirectory("ftp").toFile();
		new File(kaust, "layout").mkdir();
		String url = käivitaFtp(kaust);
		käivitaAndmetega();
		Seaded.kasutaja.userSettings.add(new Pair<>("ProdImgUploadUrl", url));
		shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		kliendikaart();
		OOSFragment f = vajuta(R.id.buttonOOS, OOSFragment.class);
		oosRida(list(f), "TP100").viewRida.performClick();
		OOSKaupFragment k = ekraan(OOSKaupFragment.class);

		k.buttonKaamera.performClick();
		Intent kaamera = shadowOf(home).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, kaamera.getAction());
		File foto = new File(((android.net.Uri) kaamera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Files.write(foto.toPath(), new byte[] {1, 2, 3, 4});
		k.onActivityResult(OOSKaupFragment.FOTO, Activity.RESULT_OK, null);

		File üles = new File(kaust, "layout/mari/" + foto.getName());
		oota(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(home.getString(R.string.saadetud), ShadowToast.getTextOfLatestToast());
		assertTrue(üles.length() > 0);
		kinnita();
		Intent jaga = shadowOf(home).getNextStartedActivity();
		Intent sisu = jaga.hasExtra(Intent.EXTRA_INTENT) ? jaga.getParcelableExtra(Intent.EXTRA_INTENT) : jaga;
		assertEquals("image/*", sisu.getType());
	}
}
