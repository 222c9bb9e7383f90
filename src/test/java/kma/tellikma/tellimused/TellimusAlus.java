/*
 * Helpers that take a test through the order screens with the same taps and typing a user makes,
 * built on AppTest's login, data loading and waiting. uusDokument, or a subclass's own login, must
 * run first: it sets home, which praegune, read, tagasi and kaameraSkänn all read. Each helper
 * ends by waiting for the screen it leads to, so calls can be chained one after another.
 */
package kma.tellikma.tellimused;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import kma.tellikma.AppTest;
import kma.tellikma.HomeActivity;
import kma.tellikma.R;
import kma.tellikma.data.DokumendiRida;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.kaubad.KaubaRidaView;
import kma.tellikma.kaubad.KaubadFragment;

import java.util.List;

/** Steps through the order screens as the user does. */
abstract class TellimusAlus extends AppTest {
	/**
	 * The activity of the current test, shared by every helper and test method.
	 */
	HomeActivity home;

	/** Logs mari in, loads the data and opens a new order for the client. */
	DokumentFragment uusDokument(String klient) {
		home = logiSisse("mari", "mari123");
		laeAndmed(home);
		home.screenNavigator.navigateUusDokument(klient, 1, null);
		oota(() -> praegune(home) instanceof DokumentFragment);
		return (DokumentFragment) praegune(home);
	}

	/** mari's order for K001 with kogus of kood, finished and sent; then a new order for K001 is opened. */
	DokumentFragment pärastSaadetutTellimust(String kood, String kogus) {
		DokumentFragment dok = uusDokument("K001");
		kiirsisestus(avaKaubad(dok), kood, kogus);
		tagasi();
		klikk(dok.getView(), R.id.buttonLõpetaTelliKMA);
		// Waits first for the sent state and then for the screen to close. This keeps the new
		// order opened next apart from dok.
		oota(() -> TellikmaDB.getInstance(home).getDokument(dok.dokument.ID).olek == kma.tellikma.data.Dokument.OLEK_SAADETUD);
		oota(() -> praegune(home) != dok);                       // a sent order's screen closes
		home.screenNavigator.navigateUusDokument("K001", 1, null);
		oota(() -> praegune(home) instanceof DokumentFragment && praegune(home) != dok);
		return (DokumentFragment) praegune(home);
	}

	KaubadFragment avaKaubad(DokumentFragment dok) {
		dok.getView().findViewById(R.id.buttonTellimuseSisu).performClick();
		oota(() -> praegune(home) instanceof KaubadFragment);
		return (KaubadFragment) praegune(home);
	}

	/** The list row of the product, once the list shows it. */
	KaubaRidaView rida(KaubadFragment kaubad, String kood) {
		otsi(kaubad, kood);
		RecyclerView list = kaubad.getView().findViewById(R.id.listKaubad);
		// A one-slot array carries the row out of the lambda, which may only capture effectively
		// final locals.
		KaubaRidaView[] r = new KaubaRidaView[1];
		// the search result has come when the code's row is the only one
		oota(() -> {
			r[0] = list.getChildCount() == 1 ? (KaubaRidaView) list.getChildAt(0) : null;
			return r[0] != null && kood.equals(r[0].getKaup().kood);
		});
		return r[0];
	}

	/** Types into the search field of the filters. */
	void otsi(KaubadFragment kaubad, String tekst) {
		EditText otsing = kaubad.getView().findViewById(R.id.editTextOtsing);
		otsing.requestFocus();
		otsing.setText(tekst);
		oota(() -> true);
	}

	/** Quick entry: the tap on the row's entry area opens the field, then the quantity is typed. */
	EditText kiirsisestus(KaubadFragment kaubad, String kood, String kogus) {
		KaubaRidaView r = rida(kaubad, kood);
		// The tap on the entry area gives the row's quantity field focus, and typing only starts
		// once the field has it.
		r.findViewById(R.id.viewKiirsisestus).performClick();
		EditText edit = r.findViewById(R.id.editKogus);
		oota(edit::isFocused);
		edit.setText(kogus);
		oota(() -> true);
		return edit;
	}

	List<DokumendiRida> read(long dokId) {
		return TellikmaDB.getInstance(home).getDokumendiRead(dokId);
	}

	void tagasi() {
		home.screenNavigator.navigateBack();
		oota(() -> true);
	}

	/** The scan button starts the zxing scanner; its result comes back to the screen as the camera gives it. */
	void kaameraSkänn(View v, String kood) {
		klikk(v, R.id.buttonScan);
		// Takes the intent that the scan button started for a result and checks that it asks for
		// the scan action. It then answers with RESULT_OK and the code in SCAN_RESULT.
		android.content.Intent päring = org.robolectric.Shadows.shadowOf(home).getNextStartedActivityForResult().intent;
		org.junit.Assert.assertEquals("com.google.zxing.client.android.SCAN", päring.getAction());
		org.robolectric.Shadows.shadowOf(home).receiveResult(päring, android.app.Activity.RESULT_OK,
				new android.content.Intent().putExtra("SCAN_RESULT", kood));
		oota(() -> true);
	}

	static void klikk(View v, int id) {
		v.findViewById(id).performClick();
		oota(() -> true);
	}
}
