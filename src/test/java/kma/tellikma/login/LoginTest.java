/*
 * Tests the login screen of a single stored user that must log in. The stored password decides
 * whether a typed login is checked by the server (op 44) or matched locally. It also covers a
 * scanned barcode event and two refusals. Seaded.kasutaja and the op 44 request count show which
 * path was taken.
 */
package kma.tellikma.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;

import kma.tellikma.HomeActivity;
import kma.tellikma.MainFragment;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.common.MessageEvent;
import kma.tellikma.data.KasutajadDB;

public class LoginTest extends LoginAppTest {

	/** One stored user that must log in, with the stored password parool: the app opens its login screen. */
	private HomeActivity loginEkraan(String parool) {
		// An empty stored password forces the server check; a stored one lets a matching typed
		// password log in without op 44.
		kasutaja("mari", parool, true);
		HomeActivity home = käivita();
		assertTrue(praegune(home) instanceof LoginFragment);
		return home;
	}

	private static void sisesta(HomeActivity home, String nimi, String parool) {
		((EditText) home.findViewById(R.id.editKasutaja)).setText(nimi);
		((EditText) home.findViewById(R.id.editParool)).setText(parool);
		home.findViewById(R.id.buttonLogin).performClick();
	}

	@Test
	public void passwordLoginIsCheckedByTheServer() {
		HomeActivity home = loginEkraan("");
		sisesta(home, "mari", "mari123");
		oota(() -> Seaded.kasutaja != null);
		assertEquals(1, päringuid(44));
		// The barcode stored for the user comes from the server's login reply.
		assertEquals("2000000000017", new KasutajadDB(home).getKasutaja(Seaded.kasutaja.ID).joonkood);
		// A fresh launch goes straight to MainFragment once the login has succeeded.
		assertTrue(praegune(käivita()) instanceof MainFragment);
	}

	@Test
	public void theStoredPasswordLogsInWithoutTheServer() {
		HomeActivity home = loginEkraan("mari123");
		sisesta(home, "mari", "mari123");
		oota(() -> Seaded.kasutaja != null);
		assertEquals("mari", Seaded.kasutaja.kasutajanimi);
		assertEquals(0, päringuid(44));
	}

	@Test
	public void aScannedBarcodeLogsInTheUserItBelongsTo() {
		loginEkraan("");
		// Only one user is stored, so the user matched to this barcode, with its name and barcode,
		// comes back from the back-end.
		EventBus.getDefault().post(new MessageEvent(12, "2000000000024"));
		oota(() -> Seaded.kasutaja != null);
		assertEquals("jaan", Seaded.kasutaja.kasutajanimi);
		assertEquals("2000000000024", Seaded.kasutaja.joonkood);
	}

	@Test
	public void aWrongPasswordOrAMissingRightIsRefused() {
		HomeActivity home = loginEkraan("");
		sisesta(home, "mari", "vale");
		// A wrong password shows the refusal text; no user is set and the login screen stays.
		ootaDialoogi("Vale kasutajanimi või parool");
		assertNull(Seaded.kasutaja);
		assertTrue(praegune(home) instanceof LoginFragment);

		// A 403 on op 44 shows the missing-right message even with the right password.
		server.setHttpStatus(44, 403);
		sisesta(home, "mari", "mari123");
		ootaDialoogi(home.getString(R.string.teade_puudubÕigus));
		assertNull(Seaded.kasutaja);
	}
}
