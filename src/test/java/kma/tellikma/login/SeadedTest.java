/*
 * Robolectric tests of the settings screen for the logged-in user mari. Each test reaches
 * SeadedFragment through the main menu with the seaded helper, works the SeadedView widgets or
 * menu items, and then checks the result: the stored Kasutaja row, the started installer intent,
 * the bonded scanner, or the backup files. Seaded.kasutaja is static state shared with the app
 * code, and logging out sets it to null, so the later tests read users back through KasutajadDB.
 */
package kma.tellikma.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import kma.tellikma.BluetoothLugeja;
import kma.tellikma.HomeActivity;
import kma.tellikma.MainFragment;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.data.Kasutaja;
import kma.tellikma.data.KasutajadDB;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.login.SeadedView;
import kma.tellikma.login.SeadedFragment;

public class SeadedTest extends LoginAppTest {

	/** Logged in as mari, the settings opened from MainFragment's menu. */
	private SeadedFragment seaded(HomeActivity home) {
		// The menu action has to succeed first; the wait then makes sure the cast on the return
		// line cannot fail.
		assertTrue(menüü(praegune(home), R.menu.main_menu, R.id.menuSeaded));
		oota(() -> praegune(home) instanceof SeadedFragment);
		return (SeadedFragment) praegune(home);
	}

	private static void vali(Spinner s, String tekst) {
		// getPosition gives -1 for a label the adapter lacks, so the assert names the missing text
		// instead of passing a bad index to setSelection.
		int i = ((ArrayAdapter<String>) s.getAdapter()).getPosition(tekst);
		assertTrue(tekst, i >= 0);
		s.setSelection(i);
	}

	@Test
	public void everySettingIsSavedAfterTheCompanyLookUp() {
		HomeActivity home = logiSisse("mari", "mari123");
		SeadedFragment seaded = seaded(home);
		SeadedView v = seaded.seadedView;
		// Keeps the current background so the opposite radio button is checked below, which makes
		// the saved heleTaust certain to change (asserted as !hele).
		boolean hele = Seaded.kasutaja.heleTaust;
		v.editKirjeldus.setText("Kontor");
		v.editValuuta.setText("USD");
		v.editJärgmineArveNr.setText("A-77");
		v.editAjalugu.setText("14");
		v.kiirSisestus.check(R.id.kiirSisestusSees);
		v.vaikimisiÜhik.check(R.id.vaikimisiMüügiÜhik);
		v.vaikimisiÜhikDokumendil.check(R.id.vaikimisiValitudÜhikDokumendil);
		vali(v.listKeel, home.getString(R.string.keel_soome));
		// Picked by index rather than by label; the assertions expect this position to be stored
		// as asukohaFilter 3000.
		v.listAsukohaFilter.setSelection(2);
		vali(v.listHinnaKpv, home.getString(R.string.tarneaeg));
		vali(v.listSyncMode, home.getString(R.string.syncDual));
		v.taustaValik.check(hele ? R.id.taustTume : R.id.taustHele);
		v.tekstiSuuruseValik.check(R.id.suurusSuur);
		v.checkVäljapanek.setChecked(true);
		v.checkHinnaKalkulaator.setChecked(true);
		v.checkPildiAken.setChecked(true);
		assertTrue(menüü(seaded, R.menu.seaded_menu, R.id.menuSalvesta));
		// Saving finishes the activity, so the stored row is read only after isFinishing; the
		// päringuid(41) check shows the lookup request went out before the save.
		oota(() -> home.isFinishing());
		assertTrue(päringuid(41) > 0);

		// A fresh KasutajadDB read checks the stored row, not the in-memory Seaded.kasutaja that
		// the widgets may already have changed.
		Kasutaja k = new KasutajadDB(home).getKasutaja(Seaded.kasutaja.ID);
		assertEquals("Kontor", k.kirjeldus);
		assertEquals("USD", k.valuuta);
		assertEquals("A-77", k.järgmineArveNr);
		assertEquals(14, k.ajalugu);
		assertEquals(1, k.kiirSisestus);
		assertEquals(1, k.kaubaÜhik);
		assertEquals(1, k.kaubaÜhikDokumendil);
		assertEquals("fi", k.keel);
		assertEquals(3000, k.asukohaFilter);
		assertEquals(1, k.hinnaKpv);
		assertEquals(1, k.syncMode);
		assertEquals(!hele, k.heleTaust);
		assertEquals(2, k.tekstisuurus);
		assertEquals(1, k.kasutajaVäljapanekuinfo);
		assertTrue(k.hinnaKalkulaator && k.pildiAken);
		assertEquals(server.getUrl(), k.server);
	}

	@Test
	public void theUsersMenuOpensTheUserList() {
		HomeActivity home = logiSisse("mari", "mari123");
		assertTrue(menüü(seaded(home), R.menu.seaded_menu, R.id.menuKasutajad));
		oota(() -> praegune(home) instanceof KasutajadFragment);
	}

	@Test
	public void theVersionDownloadsTheUpgradeAndStartsTheInstaller() {
		HomeActivity home = logiSisse("mari", "mari123");
		// The version click asks for confirmation, which jah() accepts; the test expects an
		// APK-typed intent and exactly one request counted by päringuid(1).
		seaded(home).seadedView.textViewVersioon.performClick();
		jah();
		oota(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals(1, päringuid(1));
	}

	@Test
	public void aPickedBluetoothScannerIsConnectedAndSaved() {
		// Permissions and the one bonded device are set up before login, so they are already in
		// place when the settings screen fills spinnerSeadmed.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice seade = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(seade).setName("Skanner");
		shadowOf(adapter).setBondedDevices(java.util.Collections.singleton(seade));
		HomeActivity home = logiSisse("mari", "mari123");
		SeadedFragment seaded = seaded(home);
		Spinner spinner = seaded.seadedView.spinnerSeadmed;
		assertEquals(2, spinner.getCount());
		spinner.setSelection(1);
		// The listener is called directly so the pick is handled now instead of waiting for a
		// later layout pass.
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 1, 1);

		assertTrue(menüü(seaded, R.menu.seaded_menu, R.id.menuSalvesta));
		oota(() -> home.isFinishing());
		// The stored scanner value is the device name and address joined by CRLF.
		assertEquals("Skanner\r\n00:11:22:33:44:55", new KasutajadDB(home).getKasutaja(Seaded.kasutaja.ID).skänner);
		// The static connection opened by the pick is closed so it does not stay open after this
		// test.
		BluetoothLugeja.disconnectSocket();
	}

	@Test
	public void theBackupOnLogoutKeepsABackupOfAnotherUserWhoseNameBeginsTheSame() throws Exception {
		HomeActivity home = logiSisse("mari", "mari123");
		ootaTaustatööd(); // the tabs' first lists are there, as the user sees them before Back
		Kasutaja mari = Seaded.kasutaja;
		// A backup file of another user whose name starts with mari's name. It must survive the
		// logout while only mari's own file is counted.
		java.io.File teise = new java.io.File(kma.tellikma.usecase.FailiHaldus.getExternalAppDir(),
				mari.kirjeldus + "__marika__20260101.tellikma");
		teise.getParentFile().mkdirs();
		assertTrue(teise.createNewFile());
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		vasta(DialogInterface.BUTTON_NEGATIVE);
		// Exactly one file must belong to mari; the assertion after it shows the marika file was
		// not removed.
		oota(() -> new kma.tellikma.VarukoopiaHaldus(home, mari).getKasutajaFailid().length == 1);
		assertTrue(teise.exists());
	}

	@Test
	public void theBackupMadeOnLogoutIsRestoredFromTheSettings() throws Exception {
		// A second user makes the lookup by kasutajanimi below choose among several rows.
		kasutaja("jaan", "jaan123", false);
		HomeActivity home = logiSisse("mari", "mari123");
		laeAndmed(home);
		ootaTaustatööd();
		String andmebaas = Seaded.kasutaja.andmebaas;
		// This value is saved before logout so it goes into the backup; it is later overwritten
		// with "B-1", so reading "A-7" at the end proves that the restore ran.
		Seaded.kasutaja.järgmineArveNr = "A-7";
		new KasutajadDB(home).salvestaKasutaja(Seaded.kasutaja);
		// Back on the main screen asks to exit; "switch user" logs out with a backup.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		vasta(DialogInterface.BUTTON_NEGATIVE);
		assertNull(Seaded.kasutaja);

		// The data is lost; the restore brings it back.
		home.deleteDatabase(andmebaas);
		KasutajadDB kdb = new KasutajadDB(home);
		// Seaded.kasutaja is null after logout, so mari is fetched from the user table by name.
		Kasutaja mari = kdb.getKasutaja(kdb.getKasutajad().stream().filter(k -> k.kasutajanimi.equals("mari")).findFirst().get().ID);
		// The backup made on the way out is a password-protected zip.
		assertTrue(new net.lingala.zip4j.core.ZipFile(new kma.tellikma.VarukoopiaHaldus(home, mari).getKasutajaFailid()[0]).isEncrypted());
		// kmademo requires a login (admin op 41): the logout cleared the password, the next login stores it again.
		assertEquals("", mari.parool);
		mari.parool = "mari123";
		mari.järgmineArveNr = "B-1";
		kdb.salvestaKasutaja(mari);
		kma.tellikma.usecase.Login.salvestaLogin(home, mari);
		// käivita starts the app again with the login stored just above, going past the login
		// screen.
		home = käivita();
		SeadedFragment seaded = seaded(home);
		assertEquals(1, seaded.seadedView.varukoopiaFailid.size());
		seaded.seadedView.buttonTaastaVarukoopia.performClick();
		jah();
		// home is reassigned above, so an effectively final copy is needed for the lambda.
		HomeActivity h = home;
		// Waits for either the main screen or a dialog; an empty dialog text then means the
		// restore ended without an error message.
		oota(() -> praegune(h) instanceof MainFragment || !dialoogiTekst().isEmpty());
		assertEquals("", dialoogiTekst());
		ootaTaustatööd();
		// The user's fields come back from the backup with its database.
		assertEquals("A-7", new KasutajadDB(h).getKasutaja(mari.ID).järgmineArveNr);
	}
}
