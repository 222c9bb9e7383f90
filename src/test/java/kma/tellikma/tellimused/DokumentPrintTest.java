/*
 * Runs the order document's print, share and PDF paths for users of different companies against
 * the test server, checking the options menu, the started intents and services, and the requests
 * the server received. logiSisse has to run first: it assigns home, which every other helper and
 * check uses. saadetud builds, fills and sends a document through its own screen, ava opens it
 * again by id, and menüü builds the menu that the tests click. Seaded fields are changed after
 * logiSisse and before the menu is built again, so the new menu reflects them.
 */
package kma.tellikma.tellimused;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.widget.PopupMenu;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import kma.tellikma.HomeActivity;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.Kasutaja;
import kma.tellikma.data.KasutajadDB;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.usecase.Login;

/** The order document's print, PDF and share paths: Printimine and the print app, op 29, op 33. */
public class DokumentPrintTest extends TellimusAlus {

	/** Logs a user of another company in (a row of stubs/data/kasutajad.json) and loads the data. */
	HomeActivity logiSisse(String ettevõte, String nimi, String parool) {
		Kasutaja k = new Kasutaja();
		k.ettevõte = ettevõte;
		k.kasutajanimi = nimi;
		k.parool = parool;
		k.kirjeldus = "Test";
		// The server address comes from the test server, so every request the app makes during the
		// test reaches it.
		k.server = server.getUrl();
		new KasutajadDB(RuntimeEnvironment.getApplication()).salvestaKasutaja(k);
		Login.salvestaLogin(RuntimeEnvironment.getApplication(), k);
		home = käivita();
		laeAndmed(home);
		return home;
	}

	/** A new document of kind liik for K001 with 60 of P001, finished and sent; returns its id. */
	long saadetud(int liik) {
		// The screen is opened asynchronously, so oota polls until a DokumentFragment is on top;
		// the cast below relies on that wait.
		home.screenNavigator.navigateUusDokument("K001", liik, null);
		oota(() -> praegune(home) instanceof DokumentFragment);
		DokumentFragment dok = (DokumentFragment) praegune(home);
		// 60 of P001 is entered on the goods screen, and tagasi returns to the document so that
		// the finish button is in dok's view.
		kiirsisestus(avaKaubad(dok), "P001", "60");
		tagasi();
		// The id is read before finishing, because the screen closes after sending and the checks
		// below still need it.
		long id = dok.dokument.ID;
		klikk(dok.getView(), R.id.buttonLõpetaTelliKMA);
		// Waits for the stored state, not just the click, so the send has really finished before
		// the caller goes on.
		oota(() -> TellikmaDB.getInstance(home).getDokument(id).olek == Dokument.OLEK_SAADETUD);
		oota(() -> praegune(home) != dok);                       // a sent document's screen closes
		return id;
	}

	/** The sent document opened again, as the documents list opens it. */
	DokumentFragment ava(long id) {
		// Without the screen remembered from before, the wait could accept a DokumentFragment that
		// was already on top.
		Object enne = praegune(home);
		home.screenNavigator.navigateDokument(id);
		oota(() -> praegune(home) instanceof DokumentFragment && praegune(home) != enne);
		return (DokumentFragment) praegune(home);
	}

	static Menu menüü(DokumentFragment f) {
		// The PopupMenu only supplies an empty Menu. onCreateOptionsMenu fills it and sets which
		// items are visible, so each call gives a fresh menu for the current Seaded values.
		Menu menu = new PopupMenu(f.getContext(), f.getView()).getMenu();
		f.onCreateOptionsMenu(menu, f.requireActivity().getMenuInflater());
		return menu;
	}

	/** The next activity started with this action (the print path may first ask to turn Bluetooth on). */
	Intent järgmine(String action) {
		// The one-element array keeps the last intent taken across polls. Each poll pulls started
		// activities one by one and skips those with another action, which are consumed and not
		// seen again. When none is left it returns false, so oota tries again.
		Intent[] i = new Intent[1];
		oota(() -> {
			while (i[0] == null || !action.equals(i[0].getAction()))
				if ((i[0] = shadowOf(home).getNextStartedActivity()) == null) return false;
			return true;
		});
		return i[0];
	}

	@Test
	public void arvePrinditakseJaJagatakseTelemaMenüüst() throws Exception {
		// The setting is put before logiSisse, because laeAndmed loads the data there.
		server.setSeadistus("dokarve", 1);
		logiSisse("kmademo", "mari", "mari123");
		Seaded.kasutaja.järgmineArveNr = "A-41";
		DokumentFragment arve = ava(saadetud(3));
		Menu menu = menüü(arve);
		assertFalse(menu.findItem(R.id.menuPrint).isVisible());
		assertFalse(menu.findItem(R.id.menuJaga).isVisible());

		Seaded.kasTelema = true; // the menu prints for Telema users only
		Seaded.kasutaja.keel = "et"; // the printout's language, as the settings screen sets it
		menu = menüü(arve);
		assertTrue(menu.findItem(R.id.menuPrint).isVisible());
		arve.onOptionsItemSelected(menu.findItem(R.id.menuPrint));
		// Printing starts a service rather than an activity, so it is read from the application's
		// started services; a second service with the stop action has to follow it.
		Intent prindi = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.mymobilegear.bluetxt.intent.action.ACTION_PRINT_TEXT", prindi.getAction());
		String tekst = prindi.getStringExtra("text");
		assertTrue(tekst, tekst.contains("ARVE-SAATELEHT NR A-41"));
		assertTrue(tekst, tekst.contains("4740000000011 Piim 2,5% 1 l"));
		assertTrue(tekst, tekst.endsWith("Kinnitan, et olen kauba vastu võtnud vigastamata."));
		assertEquals("com.mymobilegear.bluetxt.intent.action.ACTION_STOP",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

		assertTrue(menu.findItem(R.id.menuJaga).isVisible());
		arve.onOptionsItemSelected(menu.findItem(R.id.menuJaga));
		Intent jaga = järgmine(Intent.ACTION_SEND);
		assertEquals("text/html", jaga.getType());
		assertTrue(jaga.getStringExtra(Intent.EXTRA_TEXT).startsWith("<html>"));
		assertTrue(jaga.getStringExtra(Intent.EXTRA_TEXT).contains("ARVE-SAATELEHT NR A-41"));
		// The attached file must hold exactly the printed text. It is decoded as Windows-1252, so
		// the non-ASCII letters in the closing sentence match only if the file was written in that
		// encoding.
		File fail = new File(((Uri) jaga.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(tekst, new String(Files.readAllBytes(fail.toPath()), "Windows-1252"));
		// After printing and sharing, the stored document carries kasPrinditud.
		assertTrue(TellikmaDB.getInstance(home).getDokument(arve.dokument.ID).kasPrinditud);
	}

	@Test
	public void hammerJackiTellimusSaadetakseTrükisoovigaServerisse() {
		logiSisse("H4rJ7", "hanna", "hanna1"); // the company that Seaded.kasHammerJack knows
		// This document is built here rather than through saadetud, because the print box has to
		// be ticked before finishing.
		home.screenNavigator.navigateUusDokument("K001", 1, null);
		oota(() -> praegune(home) instanceof DokumentFragment);
		DokumentFragment dok = (DokumentFragment) praegune(home);
		kiirsisestus(avaKaubad(dok), "P001", "60");
		tagasi();
		android.widget.CheckBox prindi = dok.getView().findViewById(R.id.checkBoxPrint);
		assertTrue(prindi.isShown());
		prindi.performClick();
		// The tick is stored at once, so the database copy has kasPrindi before the document is
		// sent.
		assertTrue(TellikmaDB.getInstance(home).getDokument(dok.dokument.ID).kasPrindi);
		klikk(dok.getView(), R.id.buttonLõpetaTelliKMA);
		oota(() -> server.received(5).size() == 1);
		assertEquals(Boolean.TRUE, ((Map<String, Object>) server.received(5).get(0).get("andmed")).get("prindi"));
	}

	@Test
	public void estoveriSoovituslikTellimusSaadetakseKaPdfinaEpostiga() throws Exception {
		logiSisse("TrE3d5", "ene", "ene123"); // the company that Seaded.kasEstover knows
		saadetud(2);
		// Sending a kind 2 document for this user makes one op 29 request; its andmed hold the
		// recipient address and the rows, and the quantity 60 arrives as a number.
		oota(() -> server.received(29).size() == 1);
		Map<String, Object> päring = (Map<String, Object>) server.received(29).get(0).get("andmed");
		assertEquals("info@kasekauplus.example", päring.get("saajaemail"));
		List<Map<String, Object>> read = (List<Map<String, Object>>) päring.get("read");
		assertEquals("4740000000011", read.get(0).get("joonkood"));
		assertEquals(60.0, ((Number) read.get(0).get("kogus")).doubleValue(), 0);
		Intent kiri = järgmine(Intent.ACTION_SEND);
		assertEquals("application/pdf", kiri.getType());
		assertEquals("info@kasekauplus.example", kiri.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		File pdf = new File(((Uri) kiri.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// ISO-8859-1 maps each byte to one char, so the raw PDF can be searched as text for its
		// signature and the row.
		String sisu = new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
		assertTrue(sisu.startsWith("%PDF") && sisu.contains("Piim 2,5% 1 l  4740000000011  60"));
	}

	@Test
	public void nicorexJagabSaadetudTellimusePdfLugejasse() throws Exception {
		logiSisse("NiC63G", "nils", "nils123"); // the company that Seaded.kasNicorex knows
		DokumentFragment dok = ava(saadetud(1));
		Menu menu = menüü(dok);
		// For this user the menu offers sharing but not printing.
		assertFalse(menu.findItem(R.id.menuPrint).isVisible());
		assertTrue(menu.findItem(R.id.menuJaga).isVisible());
		Intent lugeja = new Intent(Intent.ACTION_VIEW);
		lugeja.setDataAndType(Uri.fromFile(new File(kma.tellikma.usecase.FailiHaldus.getExternalAppDir(), "arve.pdf")), "application/pdf");
		android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = "pdf.lugeja";
		info.activityInfo.name = "pdf.lugeja.Vaade";
		// The viewer activity is registered for a view intent of arve.pdf in the app's external
		// directory, so that intent resolves. Sharing is then expected to start an ACTION_VIEW of
		// a PDF rather than a send.
		shadowOf(home.getPackageManager()).addResolveInfoForIntent(lugeja, info);
		dok.onOptionsItemSelected(menu.findItem(R.id.menuJaga));
		Intent vaade = järgmine(Intent.ACTION_VIEW);
		assertEquals("application/pdf", vaade.getType());
		byte[] b = Files.readAllBytes(new File(vaade.getData().getPath()).toPath());
		// Only the first four bytes are compared, which is the PDF signature.
		assertEquals("%PDF", new String(b, 0, 4));
		// The earliest op 33 request must carry the document's kmaID as dokid in its query. When
		// there is no such request, null fails the comparison.
		assertEquals(dok.dokument.kmaID, server.requests().stream().filter(r -> ((Number) r.get("op")).intValue() == 33)
				.map(r -> ((Map<?, ?>) r.get("query")).get("dokid")).findFirst().orElse(null));
	}
}
