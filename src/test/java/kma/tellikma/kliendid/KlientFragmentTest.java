/*
 * Tests of the client card, KlientFragment, against the replacement back-end. A visit (Crm) is
 * started, edited, finished and sent, and documents made from the card are moved through the
 * waiting, unsent and sent states. kaart opens a card through the screen navigator and waits until
 * its view exists. kopeeriViimane goes from the card menu to the last-orders web page, through the
 * page's JavaScript bridge to a new document, and back to the card. Checks read the local database
 * through db and the server's request record through küsitud and received.
 */
package kma.tellikma.kliendid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.tabs.TabLayout;

import kma.tellikma.HomeActivity;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.data.Crm;
import kma.tellikma.data.Dokument;
import kma.tellikma.kaubad.KaubadFragment;
import kma.tellikma.tellimused.DokumentFragment;
import kma.tellikma.tellimused.ViimasedTellimusedFragment;

/** The client card: visit, note, next date, documents, last orders, assortment, online info. */
public class KlientFragmentTest extends KliendidAppTest {

	/**
	 * Same op check as in HomeActivityTest, package-visible so that KliendidFragmentTest can use
	 * it too.
	 */
	static boolean küsitud(int op) {
		return server.requests().stream().anyMatch(r -> Long.valueOf(op).equals(r.get("op")));
	}

	static KlientFragment kaart(HomeActivity home, String kood) {
		home.screenNavigator.navigateKlient(kood);
		// Both conditions are needed, because the fragment may already be current before its view
		// is created.
		oota(() -> praegune(home) instanceof KlientFragment && praegune(home).getView() != null);
		return (KlientFragment) praegune(home);
	}

	@Test
	public void aVisitIsStartedNotedAndSentWhenFinished() {
		HomeActivity home = sisseAndmetega("mari", "mari123");
		KlientFragment f = kaart(home, "K001");
		assertTrue(tekstid(f.getView()).contains("Kase Kauplus OÜ"));
		oota(() -> küsitud(6));                                  // online client info

		f.viewKlient.buttonAlusta.performClick();
		Crm crm = db(home).getAktiivneCrm("K001");
		assertNotNull(crm);
		f.viewKlient.editLisainfo.requestFocus();
		f.viewKlient.editLisainfo.setText("Uus väljapanek");
		// Three days back is in the past, so that date is refused with a toast. Seven days ahead
		// is accepted and saved as the visit's next date.
		valiKuupäev(f.viewKlient.kuupäevaValik, System.currentTimeMillis() - 3 * 86400000L);   // past: refused
		assertEquals(home.getString(R.string.teade_kuupäevMöödas), ShadowToast.getTextOfLatestToast());
		valiKuupäev(f.viewKlient.kuupäevaValik, System.currentTimeMillis() + 7 * 86400000L);
		// The note is checked after the date pick, without pressing finish, so it is expected to
		// be stored by this point.
		assertEquals("Uus väljapanek", db(home).getCrm(crm.ID).lisainfo);
		assertTrue(db(home).getCrm(crm.ID).järgmine > System.currentTimeMillis());

		f.viewKlient.buttonLõpeta.performClick();
		vastaDialoogile(DialogInterface.BUTTON_POSITIVE);
		oota(() -> !server.received(12).isEmpty());
		Map<String, Object> saadetud = (Map<String, Object>) server.received(12).get(0).get("andmed");
		assertEquals("K001", saadetud.get("klient"));
		// After sending, the card returns to its start state and the finished visit appears in the
		// history list.
		oota(() -> f.viewKlient.buttonAlusta.getVisibility() == android.view.View.VISIBLE);
		oota(() -> f.viewKlient.ajaluguAdapter.getItemCount() > 0);                 // visit history
	}

	@Test
	public void finishingNeedsTheRequiredPhotoAndAFailedSendKeepsTheVisit() {
		// The required-photo setting is on at the server only for the login and is reset in
		// finally, so other tests never see it even if the login throws.
		server.setSeadistus("visiidifotokohustuslik", 1);
		HomeActivity home;
		try {
			home = sisseAndmetega("mari", "mari123");
		} finally {
			server.setSeadistus("visiidifotokohustuslik", null);
		}
		KlientFragment f = kaart(home, "K003");
		f.viewKlient.buttonAlusta.performClick();
		f.viewKlient.buttonLõpeta.performClick();
		vastaDialoogile(DialogInterface.BUTTON_POSITIVE);
		assertEquals(home.getString(R.string.teade_fotodPuuduvad), ShadowToast.getTextOfLatestToast());
		Crm crm = db(home).getAktiivneCrm("K003");
		// The refused finish leaves the visit open: lõpp stays 0.
		assertEquals(0, crm.lõpp);

		// The local flag is cleared so the next finish gets past the photo check and reaches the
		// server, which is set to fail op 12.
		Seaded.kasutaja.visiidiFotoKohustuslik = false;
		server.setViga(12, "Server on hõivatud");
		f.viewKlient.buttonLõpeta.performClick();
		vastaDialoogile(DialogInterface.BUTTON_POSITIVE);
		oota(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& tekstid(viimaneDialoog().getWindow().getDecorView()).contains(home.getString(R.string.viga)));
		// The failed send leaves olek 3 on the visit, and the server recorded no op 12 data.
		assertEquals(3, db(home).getCrm(crm.ID).olek);
		assertTrue(server.received(12).isEmpty());

		// the visit's menu deletes it
		f.viewKlient.buttonVisiidiMenüü.performClick();
		valiPopupist(R.id.menuKustutaEvent);
		vastaDialoogile(DialogInterface.BUTTON_POSITIVE);
		assertNull(db(home).getAktiivneCrm("K003"));
	}

	/** Last orders of the card's menu (op 23); the page's button copies one (op 24) into a new, waiting order. */
	static Dokument kopeeriViimane(HomeActivity home, KlientFragment f, String id) {
		valiMenüüst(home, f, R.id.menuViimasedTellimused);
		assertTrue(praegune(home) instanceof ViimasedTellimusedFragment);
		oota(() -> küsitud(23));
		WebView web = praegune(home).getView().findViewById(R.id.webViewOrders);
		((ViimasedTellimusedFragment.JavaScriptInterface) shadowOf(web).getJavascriptInterface("java")).uusDokument(id);
		oota(() -> praegune(home) instanceof DokumentFragment);
		assertTrue(küsitud(24));
		home.screenNavigator.navigateBack();
		oota(() -> praegune(home) == f);
		Crm crm = db(home).getAktiivneCrm(f.klient.kood);
		// The copied order is taken as the first document of the client's active visit.
		return db(home).getDokumendid(crm.ID).get(0);
	}

	@Test
	public void aLastOrderIsCopiedTakenOffWaitingSentUsedAsBaseAndDeleted() {
		HomeActivity home = sisseAndmetega("mari", "mari123");
		KlientFragment f = kaart(home, "K002");
		valiMenüüst(home, f, R.id.menuSortiment);       // K002 orders from its assortment: load it (op 9)
		oota(() -> praegune(home) instanceof KaubadFragment);
		home.screenNavigator.navigateBack();
		oota(() -> praegune(home) == f);
		Dokument dok = kopeeriViimane(home, f, "902");
		assertEquals(2, db(home).getDokumendiRead(dok.ID).size());
		assertEquals(Dokument.OLEK_OOTEL, dok.olek);
		oota(() -> f.viewKlient.dokumentAdapter.getItemCount() == 1);
		TabLayout tabs = home.findViewById(R.id.tabLayout);
		// Tab 3 carries a badge with the count of unsent documents, and the one copied order makes
		// it 1.
		assertEquals(1, tabs.getTabAt(3).getBadge().getNumber());         // Ajalugu: unsent documents

		f.viewKlient.dokumendiMenüü(dok, f.viewKlient.buttonUusTellimus);
		// A waiting document is not sent: picking send leaves op 5 unrecorded.
		valiPopupist(R.id.menuItemSaadaDokument);                          // not while waiting
		assertTrue(server.received(5).isEmpty());
		f.viewKlient.dokumendiMenüü(dok, f.viewKlient.buttonUusTellimus);
		// The Ootel item toggles the state, moving a waiting document to OLEK_SAATMATA.
		valiPopupist(R.id.menuItemOotel);
		assertEquals(Dokument.OLEK_SAATMATA, db(home).getDokument(dok.ID).olek);
		// The document is read again from the database, so the menu is built for its current
		// state.
		f.viewKlient.dokumendiMenüü(db(home).getDokument(dok.ID), f.viewKlient.buttonUusTellimus);
		valiPopupist(R.id.menuItemSaadaDokument);
		vastaDialoogile(DialogInterface.BUTTON_POSITIVE);
		oota(() -> !server.received(5).isEmpty());
		assertEquals("K002", ((Map<String, Object>) server.received(5).get(0).get("andmed")).get("klient"));

		// use as base: the copy dialog offers this client, OK makes the new order
		f.viewKlient.dokumendiMenüü(db(home).getDokument(dok.ID), f.viewKlient.buttonUusTellimus);
		valiPopupist(R.id.menuItemKasutaUueAlusena);
		DialogFragment dlg = (DialogFragment) f.getChildFragmentManager().findFragmentByTag("dokumendi_kopeerimis_dialog");
		kma.tellikma.controls.KliendiValik valik = dlg.getView().findViewById(R.id.viewKliendiValik);
		// The dialog's views are laid out on each check, so the client selector can fill in its
		// chosen client.
		oota(() -> {
			laota(dlg.getDialog().getWindow().getDecorView());
			return valik.getValitudKlient() != null;
		});
		assertFalse(dlg.getView().findViewById(R.id.buttonOK).isEnabled());     // no copy mode chosen yet
		dlg.getView().findViewById(R.id.radioKogused).performClick();
		assertTrue(dlg.getView().findViewById(R.id.buttonOK).isEnabled());
		assertEquals("K002", valik.getValitudKlient().kood);
		dlg.getView().findViewById(R.id.buttonOK).performClick();
		oota(() -> praegune(home) instanceof DokumentFragment);
		long crm = db(home).getAktiivneCrm("K002").ID;
		assertEquals(2, db(home).getDokumendid(crm).size());
		home.screenNavigator.navigateBack();
		oota(() -> praegune(home) == f);

		// The new order is the visit's document whose ID differs from the copied one.
		Dokument uus = db(home).getDokumendid(crm).stream().filter(d -> d.ID != dok.ID).findFirst().get();
		f.viewKlient.dokumendiMenüü(uus, f.viewKlient.buttonUusTellimus);
		valiPopupist(R.id.menuItemKustutaDokument);
		vastaDialoogile(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, db(home).getDokumendid(crm).size());
	}

	@Test
	public void belowTheClientsMinimumSumAnOrderStaysWaiting() {
		HomeActivity home = sisseAndmetega("mari", "mari123");
		KlientFragment f = kaart(home, "K001");
		// Because the sum is below the client's minimum, picking the Ootel item leaves the order
		// waiting rather than releasing it.
		Dokument dok = kopeeriViimane(home, f, "901");                    // 34.80 < 50
		f.viewKlient.dokumendiMenüü(dok, f.viewKlient.buttonUusTellimus);
		valiPopupist(R.id.menuItemOotel);
		assertEquals(Dokument.OLEK_OOTEL, db(home).getDokument(dok.ID).olek);
		// a new order from the card's button
		f.viewKlient.buttonUusTellimus.performClick();
		oota(() -> praegune(home) instanceof DokumentFragment);
	}

	@Test
	public void assortmentLoadsTheClientsPricesFirst() {
		HomeActivity home = sisseAndmetega("mari", "mari123");
		KlientFragment f = kaart(home, "K002");
		valiMenüüst(home, f, R.id.menuSortiment);
		oota(() -> praegune(home) instanceof KaubadFragment);
		// Both op 9 and op 46 have been requested by the time the goods list shows.
		assertTrue(küsitud(9));
		assertTrue(küsitud(46));
	}
}
