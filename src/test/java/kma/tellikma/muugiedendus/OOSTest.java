package kma.tellikma.muugiedendus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;

import java.time.Duration;
import org.robolectric.shadows.ShadowToast;

import kma.tellikma.CrmFragment;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.data.DokumendiRida;
import kma.tellikma.data.Dokument;
import kma.tellikma.kliendid.mmt.KliendikaartFragment;

/** The OOS document (kind 11) under Telema. */
public class OOSTest extends MuugiedendusTestBase {

	private OOSFragment uusOOS() {
		käivitaAndmetega();
		kliendikaart();
		return vajuta(R.id.buttonOOS, OOSFragment.class);
	}

	@Test
	public void kliendikaardiltUusDokumentKaupadega() {
		OOSFragment f = uusOOS();
		Dokument dok = db.getDokument(f.dokument.ID);
		assertEquals(11, dok.liik);
		assertEquals("TK001", dok.kliendikood);
		assertEquals(0, dok.crm);
		list(f);
		String tekst = tekstid(f.getView());
		assertTrue(tekst, tekst.contains("TP100") && tekst.contains("TP200"));
	}

	@Test
	public void kiirsisestusOOSPõhjusegaJaRiiulikogus() {
		OOSFragment f = uusOOS();
		RecyclerView list = list(f);
		OOSRidaView r1 = oosRida(list, "TP100");
		r1.checkOOS.performClick();
		valiNimekirjast(1);
		DokumendiRida rida = dokRida(f.dokument.ID, "TP100");
		assertTrue(rida.puudubMüügilt);
		assertEquals("Laos otsas", rida.OOSReason);
		assertFalse(r1.editKogus.isEnabled());

		OOSRidaView r2 = oosRida(list, "TP200");
		r2.viewKogus.performClick();
		assertEquals(View.VISIBLE, r2.editKogus.getVisibility());
		sisesta(r2.editKogus, "7,5");
		assertEquals(7.5, dokRida(f.dokument.ID, "TP200").kogusRiiulil, 0.001);
		sisesta(r2.editKogus, "");
		assertNull("tühi rida kustutatakse", dokRida(f.dokument.ID, "TP200"));
	}

	@Test
	public void klaviatuuriEdasiAvabJärgmiseRea() {
		OOSFragment f = uusOOS();
		RecyclerView list = list(f);
		OOSRidaView r1 = oosRida(list, "TP100");
		r1.viewKogus.performClick();
		assertEquals(View.VISIBLE, r1.editKogus.getVisibility());
		r1.keyboardManager.onKey(66, new int[] {66});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		oota(() -> oosRida(list, "TP200").editKogus.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, r1.editKogus.getVisibility());
	}

	@Test
	public void grupivaadeJaSorteerimine() {
		OOSFragment f = uusOOS();
		oota(() -> f.dokumentView.adapter.getItemCount() == 4);
		assertTrue(tekstid(f.getView()).contains("Joogid"));

		assertTrue(valiMenüüst(f, R.id.menuGrupiVaade));
		assertFalse(Seaded.grupiVaadeDokumendis);
		oota(() -> f.dokumentView.adapter.getItemCount() == 2);

		assertTrue(valiMenüüst(f, R.id.menuSorteerimine));
		androidx.appcompat.app.AlertDialog d = dialoog();
		d.findViewById(R.id.radioKood).performClick();
		d.findViewById(R.id.radioKahanev).performClick();
		kinnita();
		oota(() -> "TP200".equals(f.dokumentView.adapter.read.get(0).kood));
	}

	@Test
	public void kaameraSkännAvabKauba() {
		OOSFragment f = uusOOS();
		f.getView().findViewById(R.id.buttonScan).performClick();
		Intent skänner = shadowOf(home).getNextStartedActivity();
		assertEquals(Intents.Scan.ACTION, skänner.getAction());

		f.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "0000000000000"));
		assertEquals(home.getString(R.string.teade_eiLeidnud), ShadowToast.getTextOfLatestToast());

		f.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "4740000002008"));
		OOSKaupFragment k = ekraan(OOSKaupFragment.class);
		assertEquals("TP200", k.kaup.kood);
	}

	@Test
	public void kaubaDetailSalvestabRea() {
		OOSFragment f = uusOOS();
		oosRida(list(f), "TP100").viewRida.performClick();
		OOSKaupFragment k = ekraan(OOSKaupFragment.class);
		assertEquals("Mahl õun 1l", k.textNimetus.getText().toString());
		sisesta(k.editKogusRiiulil, "12");
		sisesta(k.editVäljapanek, "3");
		sisesta(k.editKommentaar, "Riiul tühjeneb");
		k.buttonSalvesta.performClick();
		ekraan(OOSFragment.class);
		DokumendiRida rida = dokRida(f.dokument.ID, "TP100");
		assertEquals(12, rida.kogusRiiulil, 0.001);
		assertEquals(3, rida.väljapanek);
		assertEquals("Riiul tühjeneb", rida.väljapanekuKommentaar);
	}

	@Test
	public void lõpetaSaadabRidadegaJaViimasedNäitavad() {
		OOSFragment f = uusOOS();
		RecyclerView list = list(f);
		oosRida(list, "TP100").checkOOS.performClick();
		valiNimekirjast(0);
		oosRida(list, "TP200").viewKogus.performClick();
		sisesta(oosRida(list, "TP200").editKogus, "4");

		assertTrue(valiMenüüst(f, R.id.menuLõpeta));
		ekraan(KliendikaartFragment.class);
		oota(() -> !telema.received("invrpt").isEmpty());
		String xml = telema.received("invrpt").get(0);
		assertTrue(xml, xml.contains("TP100") && xml.contains("TP200") && xml.contains("TK001"));
		assertEquals(2, db.getDokument(f.dokument.ID).olek);

		home.screenNavigator.navigateOOSDokument(f.dokument.ID, null, null);
		OOSFragment saadetud = ekraan(OOSFragment.class);
		assertFalse("saadetud dokumenti ei lõpetata uuesti", valiMenüüst(saadetud, R.id.menuLõpeta));
		assertFalse(oosRida(list(saadetud), "TP100").checkOOS.isEnabled());
		home.screenNavigator.navigateBack();

		OOSFragment uus = vajuta(R.id.buttonOOS, OOSFragment.class);
		assertNotEquals(f.dokument.ID, uus.dokument.ID);
		OOSRidaView r = oosRida(list(uus), "TP100");
		assertEquals("OOS", r.textViimaneKogus.getText().toString());
		Seaded.kasutaja.kaubaPilt = true;
		r.viewRida.performClick();
		OOSKaupFragment k = ekraan(OOSKaupFragment.class);
		assertEquals(View.VISIBLE, k.viewViimasedOOS.viewRida1.getVisibility());
		assertTrue(tekstid(k.viewViimasedOOS).contains("Tellimata"));
		assertNotNull(k.getChildFragmentManager().findFragmentByTag("kaubapilt"));
	}

	@Test
	public void saatmiseVigaJätabDokumendiSaatmata() {
		OOSFragment f = uusOOS();
		RecyclerView list = list(f);
		oosRida(list, "TP200").viewKogus.performClick();
		sisesta(oosRida(list, "TP200").editKogus, "4");
		telema.setViga("invrpt", "FILE_INVALID");
		valiMenüüst(f, R.id.menuLõpeta);
		oota(() -> db.getDokument(f.dokument.ID).olek == 3 && !telema.requests().isEmpty());
		dialoog();
		assertSame(f, praegune(home));
		assertEquals(3, db.getDokument(f.dokument.ID).olek);
	}

	@Test
	public void visiidiDokumentLõpetatakseSaatmataJaJagatakse() {
		käivitaAndmetega();
		kliendikaart();
		CrmFragment crm = vajuta(R.id.buttonVisiit, CrmFragment.class);
		OOSFragment f = vajuta(R.id.buttonOOS, OOSFragment.class);
		assertTrue(f.dokument.crm > 0);
		RecyclerView list = list(f);
		oosRida(list, "TP100").checkOOS.performClick();
		valiNimekirjast(0);

		valiMenüüst(f, R.id.menuLõpeta);
		ekraan(CrmFragment.class);
		assertEquals(0, db.getDokument(f.dokument.ID).olek);
		assertTrue(telema.received("invrpt").isEmpty());

		home.screenNavigator.navigateOOSDokument(f.dokument.ID, null, null);
		OOSFragment avatud = ekraan(OOSFragment.class);
		assertNotSame(f, avatud);
		assertTrue(valiMenüüst(avatud, R.id.menuJaga));
		Intent jaga = shadowOf(home).getNextStartedActivity();
		Intent sisu = jaga.hasExtra(Intent.EXTRA_INTENT) ? jaga.getParcelableExtra(Intent.EXTRA_INTENT) : jaga;
		assertEquals("text/html", sisu.getType());
		assertNotNull(sisu.getExtras().get(Intent.EXTRA_STREAM));
	}

	@Test
	public void kustutaEemaldabDokumendi() {
		OOSFragment f = uusOOS();
		long id = f.dokument.ID;
		valiMenüüst(f, R.id.menuKustuta);
		kinnita();
		ekraan(KliendikaartFragment.class);
		assertNull(db.getDokument(id));
	}
}
