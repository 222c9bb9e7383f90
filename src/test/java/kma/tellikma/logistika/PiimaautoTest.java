/*
 * Tests the milk-truck driver of company TrE3d5 (user toomas) in three cases. A milk collection
 * with quantity, temperature, tanks, a camera photo and a signature is sent as op 52. A driver
 * chosen in the dashboard spinner is sent as op 53. A stay at a client detected from GPS changes
 * is sent as an op-12 event. Every test logs in through piimaautojuht and reads results from the
 * requests the test server recorded.
 */
package kma.tellikma.logistika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import kma.tellikma.HomeActivity;
import kma.tellikma.MainFragment;
import kma.tellikma.Olekud;
import kma.tellikma.R;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.toolaud.ToolaudFragment;
import kma.tellikma.usecase.EsiplaaniService;
import kma.tellikma.usecase.KliendiJuuresViibimised;

/** A milk-truck driver: a driver of the company whose code Seaded.kasEstover knows (stub user toomas). */
@SuppressWarnings("unchecked")
public class PiimaautoTest extends LogistikaTestBase {

	private HomeActivity piimaautojuht() {
		return juhtLaeb("TrE3d5", "toomas", "toomas1");
	}

	@Test
	public void piimaKorjeSaadetakseAllkirjaJaFotoga() throws Exception {
		HomeActivity home = piimaautojuht();
		// the foreground service for location tracking runs
		assertEquals(EsiplaaniService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		// The test waits for op 36 to be requested before it opens the client.
		oota(() -> server.requests().stream().anyMatch(r -> "36".equals(String.valueOf(r.get("op")))));
		avaKlient(home, "K003", PiimaautoFragment.class);
		PiimaautoFragment pf = (PiimaautoFragment) praegune(home);
		oota(pf::isResumed);
		PiimaautoView v = pf.piimaautoView;
		// The quantity is typed with a decimal comma and must reach the server as 1250.5.
		v.editKogus.setText("1250,5");
		v.editTemperatuur.setText("4");
		v.viewPaagid.check(R.id.paak2);
		// Tanks 2 and 3 are both checked and are sent together as "2,3".
		v.viewPaagid.check(R.id.paak3);

		// a photo through HomeActivity's camera request
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		v.viewPildid.buttonKaamera.performClick();
		oota(() -> true);
		Intent kaamera = shadowOf(home).getNextStartedActivityForResult().intent;
		File foto = new File(((Uri) kaamera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// Writes a real 20×20 JPEG to the path named in EXTRA_OUTPUT, because the file is uploaded
		// later. Only then is RESULT_OK delivered.
		try (FileOutputStream out = new FileOutputStream(foto)) {
			Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		shadowOf(home).receiveResult(kaamera, Activity.RESULT_OK, null);

		v.buttonAllkiri.performClick();
		assertEquals(View.VISIBLE, v.viewAllkirjastamine.getVisibility());
		// Before signing, the signing panel shows the quantity to confirm.
		assertTrue(v.textAllkirjastamisele.getText().toString().contains("1250"));
		allkirjasta(v.allkirjaTahvel);
		v.buttonValmis.performClick();
		// Both op 52 and op 26 are awaited. The photo is then found on the server by its file
		// name.
		oota(() -> !server.received(52).isEmpty() && !server.received(26).isEmpty());

		Map<String, Object> andmed = (Map<String, Object>) server.received(52).get(0).get("andmed");
		assertEquals("5003", andmed.get("dokid"));
		assertEquals("K003", andmed.get("klient"));
		assertEquals(1250.5, ((Number) andmed.get("kogus")).doubleValue(), 0);
		assertEquals("2,3", andmed.get("paagid"));
		assertNotNull(server.file((String) andmed.get("allkirjafailinimi")));
		assertNotNull(server.file(foto.getName()));
		oota(() -> praegune(home) instanceof MainFragment);
	}

	@Test
	public void autojuhiValikRegistreeritakse() {
		HomeActivity home = piimaautojuht();
		MainFragment main = (MainFragment) praegune(home);
		ToolaudFragment töölaud = null;
		for (Fragment f : main.getChildFragmentManager().getFragments())
			if (f instanceof ToolaudFragment) töölaud = (ToolaudFragment) f;
		Spinner autojuhid = töölaud.getView().findViewById(R.id.listAutojuhid);
		// Waits for more than two entries. The search for Piret starts at index 1, past the first
		// entry.
		oota(() -> autojuhid.getAdapter() != null && autojuhid.getAdapter().getCount() > 2);
		oota(() -> true);
		int i = 1;
		while (!autojuhid.getAdapter().getItem(i).toString().contains("Piret")) i++;
		autojuhid.setSelection(i);
		// Choosing Piret sends op 53 with autojuht "piret" and stores the choice, which
		// Olekud.getPiimaautojuht then returns.
		oota(() -> server.received(53).stream().anyMatch(r -> "piret".equals(((Map<String, Object>) r.get("andmed")).get("autojuht"))));
		assertEquals("piret", Olekud.getPiimaautojuht(home));
	}

	@Test
	public void kliendiJuuresViibimineSaadetakse() {
		HomeActivity home = piimaautojuht();
		Location talu = new Location(LocationManager.GPS_PROVIDER);
		talu.setLatitude(58.0601);
		talu.setLongitude(27.0701);
		// The position is set in Olekud.gpsAsukoht and also passed to gpsMuutus. Being near K003
		// opens a kliendijuures row.
		Olekud.gpsAsukoht = talu;
		KliendiJuuresViibimised.gpsMuutus(talu);
		TellikmaDB db = TellikmaDB.getInstance(home);
		assertTrue(db.kasKliendiJuures("K003"));
		// stayed two minutes, then drove away
		db.getWritableDatabase().execSQL("update kliendijuures set algus = ? where kliendikood = ?",
				new Object[] {System.currentTimeMillis() - 120000, "K003"});
		Location ära = new Location(LocationManager.GPS_PROVIDER);
		ära.setLatitude(58.1);
		ära.setLongitude(27.2);
		Olekud.gpsAsukoht = ära;
		// A position far away ends the stay: an op-12 event of liik 8 for K003 is sent, and the
		// row is then cleared.
		KliendiJuuresViibimised.gpsMuutus(ära);
		oota(() -> !server.received(12).isEmpty());
		Map<String, Object> crm = (Map<String, Object>) server.received(12).get(0).get("andmed");
		assertEquals("K003", crm.get("klient"));
		assertEquals(8L, crm.get("liik"));
		oota(() -> !db.kasKliendiJuures("K003"));
	}
}
