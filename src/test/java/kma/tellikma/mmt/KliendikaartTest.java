/*
 * Robolectric tests of the client card for a Telema-backed user. Each test starts the app with a
 * user's credentials, loads master data from the test server `telema` and opens a client card
 * through helpers of TelemaAppTest. It then clicks menus and buttons and checks what the server
 * received, which screens or activities started, and what TellikmaDB stored. Some tests change
 * Seaded.kasutaja settings or the server's answers to reach other branches of the card. The local
 * helpers open a product card by search and find the first tagged view or the first WebView in a
 * view tree.
 */
package kma.tellikma.mmt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import kma.tellikma.HomeActivity;
import kma.tellikma.R;
import kma.tellikma.RecentOrdersActivity;
import kma.tellikma.Seaded;
import kma.tellikma.kaubad.KaubadFragment;
import kma.tellikma.kaubad.KaupFragment;
import kma.tellikma.kliendid.mmt.KliendikaartEditFragment;
import kma.tellikma.kliendid.mmt.KliendikaartFragment;
import kma.tellikma.CrmFragment;
import kma.tellikma.NoteFragment;
import kma.tellikma.NotesFragment;
import kma.tellikma.Util;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.Task;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.kusitlused.GallupidFragment;
import kma.tellikma.tellimused.DokumentFragment;

public class KliendikaartTest extends TelemaAppTest {

	@Test
	public void kontaktiMuudatusSaadetakseTelemasse() {
		HomeActivity home = laeTelemaAndmed(käivitaTelema("mari", "mari123"));
		KliendikaartFragment kaart = kliendikaart(home, "TK002");
		menüü(kaart, R.id.menuMuuda);
		oota(() -> praegune(home) instanceof KliendikaartEditFragment && praegune(home).getView() != null);
		android.view.View v = praegune(home).getView();
		((EditText) v.findViewById(R.id.editTelefon)).setText("5559999");
		v.findViewById(R.id.buttonSaada).performClick();
		oota(() -> !telema.received("partner").isEmpty());
		assertTrue(telema.received("partner").get(0).contains("<PhoneNum>5559999</PhoneNum>"));
		// the server keeps it: the next master-data load brings the new phone back
		while (!(praegune(home) instanceof kma.tellikma.MainFragment)) {
			home.screenNavigator.navigateBack();
			oota(() -> true);
		}
		laeTelemaAndmed(home);
		oota(() -> "5559999".equals(TellikmaDB.getInstance(home).getKlient("TK002").telefon));
	}

	@Test
	public void parhisLaebKliendiAjalooJaAvabSelle() {
		HomeActivity home = laeTelemaAndmed(käivitaTelema("mari", "mari123"));
		KliendikaartFragment kaart = kliendikaart(home, "TK001");
		menüü(kaart, R.id.menuParhis);
		oota(() -> telema.requests().stream().anyMatch(r -> r.contains("data=customer-specific") && r.contains("client=TK001")));
		oota(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(ParhisListActivity.class.getName(), intent.getComponent().getClassName());
		ParhisListActivity parhis = Robolectric.buildActivity(ParhisListActivity.class, intent).setup().get();
		assertTrue(tekstid(parhis.findViewById(R.id.tableParhis)).contains("T-900"));
		// the order's number opens its rows
		leiaTagiga(parhis.findViewById(R.id.tableParhis)).performClick();
		// The click's intent must name ParhisActivity and carry the order number T-900 as doknr;
		// the activity built from it must list product TP100 and both product names.
		Intent read = shadowOf(parhis).getNextStartedActivity();
		assertEquals(ParhisActivity.class.getName(), read.getComponent().getClassName());
		assertEquals("T-900", read.getStringExtra("doknr"));
		ParhisActivity dok = Robolectric.buildActivity(ParhisActivity.class, read).setup().get();
		String tekst = tekstid(dok.findViewById(R.id.tableParhis));
		assertTrue(tekst.contains("TP100") && tekst.contains("Mahl õun 1l") && tekst.contains("Šokolaad 100g"));
	}

	/** In an order of the client, the product card shows the client's history of that product (KaubaParhisView). */
	@Test
	public void kaubakaartNäitabKliendiKaubaAjalugu() {
		HomeActivity home = laeTelemaAndmed(käivitaTelema("mari", "mari123"));
		// Starts a new order from TK001's card and opens its contents, so the product list opens
		// inside that order.
		kliendikaart(home, "TK001").getView().findViewById(R.id.buttonUusTellimus).performClick();
		oota(() -> praegune(home) instanceof kma.tellikma.tellimused.DokumentFragment && praegune(home).getView() != null);
		praegune(home).getView().findViewById(R.id.buttonTellimuseSisu).performClick();
		String ajalugu = tekstid(kaubakaart(home, "mahl").findViewById(R.id.viewKaubaParhis));
		// The history must contain order T-900 and the amount 6 followed by " ()", formatted with
		// the app's own quantity format so the expected text matches the display.
		assertTrue(ajalugu, ajalugu.contains("T-900") && ajalugu.contains(Seaded.kogusFormat.format(6) + " ()"));
		assertFalse(ajalugu.contains(Seaded.kogusFormat.format(10)));   // TP200's amount of the same order
	}

	/** The debt row opens the client's open invoices: past due ones apart from those still to fall due. */
	@Test
	public void võlgnevusNäitabMaksmataArveid() {
		HomeActivity home = laeTelemaAndmed(käivitaTelema("mari", "mari123"));
		View v = kliendikaart(home, "TK001").getView();
		View parbal = v.findViewById(R.id.viewParbal);
		// The breakdown starts hidden, and each click on the debt row toggles it.
		assertEquals(View.GONE, parbal.getVisibility());
		v.findViewById(R.id.viewVõlgnevus).performClick();
		assertEquals(View.VISIBLE, parbal.getVisibility());
		String kulunud = tekstid(v.findViewById(R.id.tableMaksmataArved));
		String tulevased = tekstid(v.findViewById(R.id.tableEsitatudArved));
		// A-1001 must appear only in the past-due table, and A-1002, with its 94.5 amount, only in
		// the table of invoices still to fall due.
		assertTrue(kulunud, kulunud.contains("A-1001") && !kulunud.contains("A-1002"));
		assertTrue(tulevased, tulevased.contains("A-1002") && tulevased.contains(Seaded.numberViewFormat.format(94.5)) && !tulevased.contains("A-1001"));
		v.findViewById(R.id.viewVõlgnevus).performClick();
		assertEquals(View.GONE, parbal.getVisibility());
	}

	@Test
	public void sortimentLaebKliendiAndmedJaAvabKaubad() {
		HomeActivity home = laeTelemaAndmed(käivitaTelema("mari", "mari123"));
		menüü(kliendikaart(home, "TK003"), R.id.menuSortiment);
		oota(() -> praegune(home) instanceof KaubadFragment && praegune(home).getView() != null);
		// By the time the products list is shown, the server must already have been asked for
		// TK003's customer-specific data.
		assertTrue(telema.requests().stream().anyMatch(r -> r.contains("data=customer-specific") && r.contains("client=TK003")));
		EditText otsing = praegune(home).getView().findViewById(R.id.editTextOtsing);
		otsing.requestFocus();
		otsing.setText("mahl");
		oota(() -> tekstid(praegune(home).getView()).contains("Mahl õun 1l"));
		assertTrue(tekstid(praegune(home).getView()).contains(Seaded.hindViewFormat.format(1.3)));   // TK003's own price
	}

	/** A product card opened from the client's assortment shows that client's history and price. */
	@Test
	public void sortimendiKaubakaartNäitabKliendiAjaluguJaHinda() {
		HomeActivity home = laeTelemaAndmed(käivitaTelema("mari", "mari123"));
		menüü(kliendikaart(home, "TK001"), R.id.menuSortiment);
		// Opened from TK001's assortment, product TP200's card must show its T-900 amount of 10
		// and the client price 2.2.
		View kaart = kaubakaart(home, "TP200");
		String ajalugu = tekstid(kaart.findViewById(R.id.viewKaubaParhis));
		assertTrue(ajalugu, ajalugu.contains("T-900") && ajalugu.contains(Seaded.kogusFormat.format(10) + " ()"));
		assertEquals(Seaded.hindViewFormat.format(2.2), ((android.widget.TextView) kaart.findViewById(R.id.textKliendiHind)).getText().toString());
	}

	/** In the products list that opens, searches for tekst and opens the card of the one product found. */
	private static View kaubakaart(HomeActivity home, String tekst) {
		oota(() -> praegune(home) instanceof KaubadFragment && praegune(home).getView() != null);
		EditText otsing = praegune(home).getView().findViewById(R.id.editTextOtsing);
		otsing.requestFocus();
		otsing.setText(tekst);
		androidx.recyclerview.widget.RecyclerView list = praegune(home).getView().findViewById(R.id.listKaubad);
		// The wait ends only when the filter leaves exactly one row, so a search matching several
		// products or none never satisfies it.
		oota(() -> list.getChildCount() == 1);
		list.getChildAt(0).findViewById(R.id.viewRida).performClick();
		oota(() -> praegune(home) instanceof KaupFragment && praegune(home).getView() != null);
		return praegune(home).getView();
	}

	/** A layout photo: the camera, then (no upload address) the share prompt to the company's photo addresses. */
	@Test
	public void fotoJagatakseFotoaadressidele() throws Exception {
		HomeActivity home = laeTelemaAndmed(käivitaTelema("mari", "mari123"));
		// Adds a photo e-mail address under the ProdImgUploadEmail key; the share intent must then
		// list it as its only recipient.
		Seaded.kasutaja.userSettings.add(new Pair<>("ProdImgUploadEmail", "foto@demo.example"));
		shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		menüü(kliendikaart(home, "TK001"), R.id.menuFoto);
		Intent kaamera = shadowOf(home).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, kaamera.getAction());
		// Writes four bytes to the file named by the capture intent's output URI, so a photo
		// exists when the OK result is delivered.
		java.io.File foto = new java.io.File(((android.net.Uri) kaamera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		java.nio.file.Files.write(foto.toPath(), new byte[] {1, 2, 3, 4});
		shadowOf(home).receiveResult(kaamera, Activity.RESULT_OK, null);
		jah();
		Intent jaga = shadowOf(home).getNextStartedActivity();
		// The share must be a send of an image type whose subject is the photo's file name.
		assertEquals(Intent.ACTION_SEND, jaga.getAction());
		assertEquals("image/*", jaga.getType());
		assertEquals(foto.getName(), jaga.getStringExtra(Intent.EXTRA_SUBJECT));
		assertArrayEquals(new String[] {"foto@demo.example"}, jaga.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	/**
	 * Depth-first search returning the first view, the root included, with a non-null tag, or null
	 * when there is none; it finds the clickable order number in the Parhis table.
	 */
	private static View leiaTagiga(View v) {
		if (v.getTag() != null) return v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				View t = leiaTagiga(((android.view.ViewGroup) v).getChildAt(i));
				if (t != null) return t;
			}
		return null;
	}

	@Test
	public void viimasedTellimusedAvabTelemaLehe() throws Exception {
		HomeActivity home = laeTelemaAndmed(käivitaTelema("mari", "mari123"));
		// The recent-orders menu must start RecentOrdersActivity, whose WebView loads the server's
		// recentOrders.do page with a site language and client TK001.
		menüü(kliendikaart(home, "TK001"), R.id.menuRecentOrders);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(RecentOrdersActivity.class.getName(), intent.getComponent().getClassName());
		RecentOrdersActivity a = Robolectric.buildActivity(RecentOrdersActivity.class, intent).setup().get();
		android.webkit.WebView web = findWebView(a.getWindow().getDecorView());
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(telema.getUrl() + "service/mobile/documents/recentOrders.do?siteLanguage="));
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("&client=TK001"));
		// the host's part: the page's login, answered by the app's WebViewClient, then the page itself
		String[] tunnus = new String[2];
		// Calls the app's WebViewClient with an HTTP auth request from the server host and records
		// the user name and password it passes to proceed.
		shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, new android.webkit.HttpAuthHandler() {
			@Override public void proceed(String kasutaja, String parool) { tunnus[0] = kasutaja; tunnus[1] = parool; }
		}, android.net.Uri.parse(telema.getUrl()).getHost(), "Telema");
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// Repeats the page load outside the WebView with a Basic header, the base64 of
		// "user:password" built from the recorded pair, and expects the page to list T-900.
		c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString((tunnus[0] + ":" + tunnus[1]).getBytes()));
		assertTrue(new String(c.getInputStream().readAllBytes(), "UTF-8").contains("T-900"));
	}

	/**
	 * Depth-first search for the first WebView in the tree, the root included; null when there is
	 * none.
	 */
	private static android.webkit.WebView findWebView(android.view.View v) {
		if (v instanceof android.webkit.WebView) return (android.webkit.WebView) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				android.webkit.WebView w = findWebView(((android.view.ViewGroup) v).getChildAt(i));
				if (w != null) return w;
			}
		return null;
	}

	/**
	 * Rules of the card: a client without balance data has no debt breakdown; when the client's data can't be loaded,
	 * Parhis opens with what is stored; a cancelled camera shares nothing.
	 */
	@Test
	public void kaardiReeglid() {
		HomeActivity home = laeTelemaAndmed(käivitaTelema("mari", "mari123"));
		View v = kliendikaart(home, "TK002").getView();
		// TK002 has no balance data, so a click on the debt row must leave the breakdown hidden.
		v.findViewById(R.id.viewVõlgnevus).performClick();
		assertEquals(View.GONE, v.findViewById(R.id.viewParbal).getVisibility());

		home.screenNavigator.navigateBack();
		// From now on the server answers the master-data download with a USER_LOCKED error, yet
		// the Parhis list must still open and show T-900.
		telema.setViga("downloadMD", "USER_LOCKED");
		KliendikaartFragment kaart = kliendikaart(home, "TK001");
		menüü(kaart, R.id.menuParhis);
		oota(() -> telema.requests().stream().anyMatch(r -> r.contains("client=TK001")));
		oota(() -> shadowOf(home).peekNextStartedActivity() != null);
		ParhisListActivity parhis = Robolectric.buildActivity(ParhisListActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		assertTrue(tekstid(parhis.findViewById(R.id.tableParhis)).contains("T-900"));

		shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		menüü(kaart, R.id.menuFoto);
		Intent kaamera = shadowOf(home).getNextStartedActivity();
		// A cancelled camera result must start no further activity and leave no dialog showing.
		shadowOf(home).receiveResult(kaamera, Activity.RESULT_CANCELED, null);
		oota(() -> true);
		assertNull(shadowOf(home).getNextStartedActivity());
		assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog() != null && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Card buttons: a phone call opens a call event (no mileage); the survey button the client's surveys; with
	 * syncMode 1 a visit loads the client's data first; without orders the display button makes a display document.
	 */
	@Test
	public void kõneKüsitlusVisiidiAndmedJaVäljapanek() {
		HomeActivity home = laeTelemaAndmed(käivitaTelema("mari", "mari123"));
		kliendikaart(home, "TK002").getView().findViewById(R.id.buttonTelefonikõne).performClick();
		oota(() -> praegune(home) instanceof CrmFragment && praegune(home).getView() != null);
		// The call event gets liik 2 in its fragment arguments, and its mileage view is hidden.
		assertEquals(2, praegune(home).getArguments().getInt("liik"));
		assertEquals(View.GONE, praegune(home).getView().findViewById(R.id.viewLäbisõit).getVisibility());
		home.screenNavigator.navigateBack();

		kliendikaart(home, "TK003").getView().findViewById(R.id.buttonKüsitlus).performClick();
		oota(() -> praegune(home) instanceof GallupidFragment && praegune(home).getView() != null);
		oota(() -> tekstid(praegune(home).getView().findViewById(R.id.listKüsitlused)).contains("Riiuli küsitlus"));
		home.screenNavigator.navigateBack();

		// With syncMode 1, the visit button must request TK003's customer-specific data before the
		// visit screen opens.
		Seaded.kasutaja.syncMode = 1;
		kliendikaart(home, "TK003").getView().findViewById(R.id.buttonVisiit).performClick();
		oota(() -> praegune(home) instanceof CrmFragment && praegune(home).getView() != null);
		assertTrue(telema.requests().stream().anyMatch(r -> r.contains("data=customer-specific") && r.contains("client=TK003")));
		home.screenNavigator.navigateBack();

		// With order documents turned off, the display button must store a document of kind 10 for
		// TK002.
		Seaded.kasutaja.dokTellimus = false;
		kliendikaart(home, "TK002").getView().findViewById(R.id.buttonVäljapanek).performClick();
		oota(() -> praegune(home) instanceof KaubadFragment && praegune(home).getView() != null);
		assertTrue(TellikmaDB.getInstance(home).getTellimused("TK002").stream().anyMatch(d -> d.liik == 10));
	}

	/** Without mandatory visits the card lists the client's documents and a row opens one; due notes pop up on opening. */
	@Test
	public void dokumendidJaTähtajalisedMärkmed() {
		HomeActivity home = laeTelemaAndmed(käivitaTelema("mari", "mari123"));
		// Mandatory visits are turned off so that the card shows its document list; the saved
		// order then appears as its first row.
		Seaded.kasutaja.visiitKohustuslik = false;
		TellikmaDB db = TellikmaDB.getInstance(home);
		Dokument dok = new Dokument(db.getKlient("TK001"), Dokument.TELLIMUS);
		dok.aeg = System.currentTimeMillis();
		db.salvestaDokument(dok);
		View v = kliendikaart(home, "TK001").getView();
		android.widget.ListView list = v.findViewById(R.id.listViewDokumendid);
		assertTrue(list.isShown());
		// Clicking the first row must open DokumentFragment with the saved document's ID as the
		// tellimus argument.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		oota(() -> praegune(home) instanceof DokumentFragment && praegune(home).getView() != null);
		assertEquals(dok.ID, praegune(home).getArguments().getLong("tellimus"));

		Task note = new Task();
		note.kliendikood = "TK002";
		note.liik = Task.NOTE;
		// A note for TK002 due at the start of today must pop up alone as a NoteFragment when the
		// client opens.
		note.tähtaeg = Util.getDateOnlyMillis(System.currentTimeMillis());
		note.nimetus = "Too hinnakiri";
		db.salvestaTask(note);
		home.screenNavigator.navigateKlient("TK002");
		oota(() -> praegune(home) instanceof NoteFragment && praegune(home).getView() != null);
		assertTrue(tekstid(praegune(home).getView()).contains("Too hinnakiri"));
		// ID is reset to 0 and the due date moved back one day (86400000 ms) before saving again.
		// The client must then open NotesFragment instead of NoteFragment.
		note.ID = 0;
		note.tähtaeg -= 86400000L;
		db.salvestaTask(note);
		home.screenNavigator.navigateKlient("TK002");
		oota(() -> praegune(home) instanceof NotesFragment && praegune(home).getView() != null);
	}
}
