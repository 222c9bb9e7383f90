package kma.tellikma.vanad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;

import kma.tellikma.CrmActivity;
import kma.tellikma.DokumendiSisuActivity;
import kma.tellikma.DokumentActivity;
import kma.tellikma.GallupActivity;
import kma.tellikma.GallupidActivity;
import kma.tellikma.R;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.kaubad.KaubadFragment;
import kma.tellikma.kliendid.KliendiInfoActivity;
import kma.tellikma.kliendid.KliendikaartActivity;
import kma.tellikma.kufcsitlused.GallupFragment;
import kma.tellikma.logistika.SaatelehedActivity;
import kma.tellikma.tellimused.DokumentFragment;

/** The client card of the older layer and the screens that it starts. */
public class KliendikaartTest extends VanadTest {

	@Test
	public void saatelehtedeltKliendikaardileJaUueleTellimusele() {
		andmed();
		SaatelehedActivity saatelehed = ava(SaatelehedActivity.class, intent(SaatelehedActivity.class, "kliendikood", "K001"));
		saatelehed.findViewById(R.id.buttonKliendikaart).performClick();
		Intent kaart = järgmine(saatelehed);
		assertEquals(KliendikaartActivity.class.getName(), kaart.getComponent().getClassName());

		KliendikaartActivity kliendikaart = ava(KliendikaartActivity.class, kaart);
		assertTrue(tekstid(kliendikaart.getWindow().getDecorView()).contains("Kase Kauplus OÜ"));
		kliendikaart.findViewById(R.id.buttonUusTellimus).performClick();
		Intent uus = järgmine(kliendikaart);
		assertEquals(DokumentActivity.class.getName(), uus.getComponent().getClassName());

		DokumentActivity dokument = ava(DokumentActivity.class, uus);
		assertTrue(dokument.screenNavigator.getFragNavController().getCurrentFrag() instanceof DokumentFragment);
	}

	@Test
	public void kliendiInfoLaebKliendikaardiLehe() {
		andmed();
		KliendiInfoActivity info = ava(KliendiInfoActivity.class, intent(KliendiInfoActivity.class, "klient", "K001"));
		assertFalse(info.isFinishing());
		WebView web = info.findViewById(R.id.webViewKliendiInfo);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("&klient=K001"));
	}

	@Test
	public void crmAvabUueTellimuse() {
		andmed();
		CrmActivity crm = ava(CrmActivity.class, intent(CrmActivity.class, "kliendikood", "K001", "liik", 1));
		crm.findViewById(R.id.buttonTellimus).performClick();
		oota(() -> true);
		assertTrue(crm.screenNavigator.getFragNavController().getCurrentFrag() instanceof DokumentFragment);
	}

	@Test
	public void dokumendiSisustLisatakseKaupu() {
		TellikmaDB db = andmed();
		Dokument d = new Dokument(db.getKlient("K001"), 1);
		db.salvestaDokument(d);
		DokumendiSisuActivity sisu = ava(DokumendiSisuActivity.class, intent(DokumendiSisuActivity.class, "tellimus", d.ID));
		sisu.findViewById(R.id.buttonLisaKaup).performClick();
		oota(() -> true);
		assertTrue(sisu.screenNavigator.getFragNavController().getCurrentFrag() instanceof KaubadFragment);
	}

	@Test
	public void küsitlusedJaKüsitlus() {
		andmed();
		GallupidActivity gallupid = ava(GallupidActivity.class, intent(GallupidActivity.class, "kliendikood", "K002"));
		assertTrue(tekstid(gallupid.getWindow().getDecorView()).contains("Kliendi rahulolu"));

		GallupActivity gallup = ava(GallupActivity.class, intent(GallupActivity.class, "gallup", 101L, "crm", 0L, "kliendikood", "K001"));
		assertTrue(gallup.screenNavigator.getFragNavController().getCurrentFrag() instanceof GallupFragment);
		assertTrue(tekstid(gallup.getWindow().getDecorView()).contains("Kas meie tooted on riiulil?"));
		// finishing the survey goes back from the hosted screen, which closes the Activity
		gallup.findViewById(R.id.buttonLõpeta).performClick();
		oota(gallup::isFinishing);
		assertEquals(0, TellikmaDB.getInstance(gallup).getGallupiDokument(0, "K001", 101).olek);
	}
}
