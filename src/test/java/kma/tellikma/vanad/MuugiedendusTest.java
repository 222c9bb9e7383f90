/*
 * Robolectric tests for the older layer's goods list, out-of-stock and price surveys and picture
 * screen. Each survey test opens the survey screen for K001, after which a document of that
 * survey's liik exists, and viimane finds it. It enters one item through the item screen by
 * document id, then finishes the survey from the menu and checks olek 2 and the product code in
 * the shared server's op-5 log.
 */
package kma.tellikma.vanad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

import kma.tellikma.PiltActivity;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.kaubad.KaubadActivity;
import kma.tellikma.kaubad.KaupFragment;
import kma.tellikma.muugiedendus.HinnaKaupActivity;
import kma.tellikma.muugiedendus.HinnauuringActivity;
import kma.tellikma.muugiedendus.OOSActivity;
import kma.tellikma.muugiedendus.OOSKaupActivity;

/** Goods, out-of-stock and price surveys and the picture screen of the older layer. */
public class MuugiedendusTest extends VanadTest {

	/** The group view menu item puts a header row before each group of the list, and takes them away again. */
	private static void grupiVaade(Activity a) {
		RecyclerView list = a.findViewById(R.id.listKaubad);
		// The row count before the toggle is kept, so the second toggle must return exactly to it.
		// This holds only if group view starts off, which callers set through
		// Seaded.grupiVaadeDokumendis.
		int read = list.getAdapter().getItemCount();
		menüü(a, R.id.menuGrupiVaade);
		assertTrue(list.getAdapter().getItemCount() > read);
		menüü(a, R.id.menuGrupiVaade);
		assertEquals(read, list.getAdapter().getItemCount());
	}

	private static Dokument viimane(TellikmaDB db, int liik) {
		// Walks all of K001's documents and keeps the last one of the given liik in list order, or
		// null if none matches.
		Dokument d = null;
		for (Dokument x : db.getTellimused("K001")) if (x.liik == liik) d = x;
		return d;
	}

	@Test
	public void kaupadeNimekiriJaSkännitudKaup() {
		andmed();
		KaubadActivity kaubad = ava(KaubadActivity.class, intent(KaubadActivity.class, "kliendikood", "K001"));
		oota(() -> tekstid(kaubad.getWindow().getDecorView()).contains("Piim 2,5% 1 l"));
		Fragment nimekiri = kaubad.screenNavigator.getCurrentFrag();
		// A scan result is fed straight to the list fragment with the zxing request code, and the
		// barcode's product then opens in KaupFragment.
		nimekiri.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4740000000011"));
		oota(() -> kaubad.screenNavigator.getCurrentFrag() instanceof KaupFragment);
	}

	@Test
	public void oosLõpetatakseJaSaadetakse() {
		TellikmaDB db = andmed();
		Seaded.grupiVaadeDokumendis = false;
		OOSActivity oos = ava(OOSActivity.class, intent(OOSActivity.class, "kliendikood", "K001"));
		grupiVaade(oos);
		Dokument d = viimane(db, 11);
		assertNotNull(d);
		OOSKaupActivity kaup = ava(OOSKaupActivity.class, intent(OOSKaupActivity.class, "kaup", "P001", "dok", d.ID));
		((EditText) kaup.findViewById(R.id.editKogusRiiulil)).setText("3");
		// Saving 3 on the shelf closes the item screen at once and stores one row for P001.
		kaup.findViewById(R.id.buttonSalvesta).performClick();
		assertTrue(kaup.isFinishing());
		assertEquals(1, db.getDokumendiRead(d.ID, "P001").size());
		menüü(oos, R.id.menuLõpeta);
		oota(() -> db.getDokument(d.ID).olek == 2);
		assertTrue(server.received(5).toString().contains("P001"));
		// the sent survey reopens by its id, as the client card's list opens it, and is shared as a file
		OOSActivity saadetud = ava(OOSActivity.class, intent(OOSActivity.class, "dokument", d.ID));
		menüü(saadetud, R.id.menuJaga);
		Intent jaga = järgmine(saadetud);
		assertEquals(Intent.ACTION_SEND, jaga.getAction());
		// The share intent's stream must point at a file that is not empty.
		assertTrue(new File(((android.net.Uri) jaga.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
	}

	@Test
	public void hinnauuringuHindSalvestatakse() {
		TellikmaDB db = andmed();
		Seaded.grupiVaadeDokumendis = false;
		HinnauuringActivity uuring = ava(HinnauuringActivity.class, intent(HinnauuringActivity.class, "kliendikood", "K001"));
		grupiVaade(uuring);
		Dokument d = viimane(db, 12);
		assertNotNull(d);
		HinnaKaupActivity kaup = ava(HinnaKaupActivity.class, intent(HinnaKaupActivity.class, "kaup", "P002", "dok", d.ID));
		((EditText) kaup.findViewById(R.id.editMüügihind)).setText("0,89");
		kaup.findViewById(R.id.buttonSalvesta).performClick();
		assertTrue(kaup.isFinishing());
		assertEquals(1, db.getDokumendiRead(d.ID, "P002").size());
		// finishing sends the survey (op 5) and closes the screen
		menüü(uuring, R.id.menuLõpeta);
		oota(uuring::isFinishing);
		assertEquals(2, db.getDokument(d.ID).olek);
		assertTrue(server.received(5).toString().contains("P002"));
	}

	@Test
	public void piltKustutatakse() throws Exception {
		andmed();
		File fail = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "task_1.jpg");
		// An empty file is created in the cache directory so that its removal after the confirmed
		// delete can be checked on disk.
		new FileOutputStream(fail).close();
		PiltActivity pilt = ava(PiltActivity.class, intent(PiltActivity.class, "pilt", fail.toURI().toURL().toString(), "kustutamine", true));
		menüü(pilt, R.id.menuKustuta);
		jah();
		assertFalse(fail.exists());
	}
}
