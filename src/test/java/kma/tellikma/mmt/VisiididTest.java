package kma.tellikma.mmt;

import static org.junit.Assert.*;

import android.util.Pair;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import kma.tellikma.HomeActivity;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.VisiididFragment;
import kma.tellikma.data.Crm;
import kma.tellikma.data.Pilt;
import kma.tellikma.data.TellikmaDB;

public class VisiididTest extends TelemaAppTest {

	/** Events tab, send all: the finished visit goes to Telema and its gallery photo to the company's SFTP server. */
	@Test
	public void saadaKõikViibVisiidiJaGaleriiFotoSftpServerisse() throws Exception {
		Path failid = Files.createDirectories(Files.createTempDirectory("sftp").resolve("failid"));   // the gallery folder is made
		SshServer sshd = sftpServer(failid);
		try {
			HomeActivity home = laeTelemaAndmed(käivitaTelema("mari", "mari123"));
			Seaded.kasutaja.userSettings.add(new Pair<>("PICTURE_GALLERY_SFTP_URL", "sftp://galerii:galerii1@127.0.0.1:" + sshd.getPort() + "/pildid"));
			TellikmaDB db = TellikmaDB.getInstance(RuntimeEnvironment.getApplication());
			Crm crm = new Crm();
			crm.kliendikood = "TK001";
			crm.kliendiNimi = "Telema Pood Kesklinn";
			crm.algus = System.currentTimeMillis() - 600000;
			crm.lõpp = System.currentTimeMillis();
			db.salvestaCrm(crm);
			Pilt pilt = new Pilt();
			pilt.crmID = crm.ID;
			pilt.kliendikood = "TK001";
			pilt.failinimi = "galerii1.jpg";
			pilt.aeg = System.currentTimeMillis();
			db.salvestaPilt(pilt);
			File foto = new File(Seaded.getGaleriiFotoKataloog(), pilt.failinimi);
			foto.getParentFile().mkdirs();
			Files.write(foto.toPath(), new byte[]{1, 2, 3});

			VisiididFragment f = tab(home, VisiididFragment.class);
			f.getView().findViewById(R.id.buttonSaada).performClick();
			jah();
			oota(() -> !telema.received("crm").isEmpty());
			assertTrue(telema.received("crm").get(0).contains("<PartnerCode>TK001</PartnerCode>"));
			assertTrue(Files.exists(failid.resolve("pildid/galerii1.jpg")));
			oota(() -> db.getEvents(1).size() == 1);
		} finally {
			sshd.stop(true);
		}
	}

	/** A served SFTP server (Apache MINA SSHD) on this machine, user galerii/galerii1, its files under juur. */
	private static SshServer sftpServer(Path juur) throws Exception {
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(juur.getParent().resolve("host.ser")));
		sshd.setPasswordAuthenticator((u, p, s) -> u.equals("galerii") && p.equals("galerii1"));
		sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(juur));
		sshd.start();
		return sshd;
	}

	/** Product pictures from an SFTP picture server (the user's pildiserver): the load dialog's pictures choice fetches them. */
	@Test
	public void kaubaPildidLaetakseSftpServerist() throws Exception {
		Path failid = Files.createDirectories(Files.createTempDirectory("sftp").resolve("failid/pildid")).getParent();
		SshServer sshd = sftpServer(failid);
		boolean pildid = kma.tellikma.data.Filter.importPildid;
		try {
			server.setSeadistus("pildiserver", "sftp://galerii:galerii1@127.0.0.1:" + sshd.getPort() + "/pildid/");
			HomeActivity home = logiSisse("mari", "mari123");
			laeAndmed(home);                                   // the settings name the picture server
			ootaTaustatööd();
			kma.tellikma.data.Kaup kaup = TellikmaDB.getInstance(home).getKaup("P001");
			Files.write(failid.resolve("pildid/" + kaup.getPildiNimi()), new byte[]{7, 7, 7});
			kma.tellikma.MainFragment main = (kma.tellikma.MainFragment) praegune(home);
			menüü(main, R.id.menuMasterdata);
			android.app.Dialog valik = org.robolectric.shadows.ShadowDialog.getLatestDialog();
			android.widget.CheckBox c = valik.findViewById(R.id.checkBoxPildid);
			if (!c.isChecked()) c.performClick();
			valik.findViewById(R.id.buttonKõik).performClick();
			File pilt = kma.tellikma.usecase.FailiHaldus.getKaubaPildiFail(kaup);
			oota(() -> main.getChildFragmentManager().findFragmentByTag("andmeteootamine") == null);
			ootaTaustatööd();
			assertEquals(3, pilt.length());
		} finally {
			kma.tellikma.data.Filter.importPildid = pildid;
			sshd.stop(true);
		}
	}
}
