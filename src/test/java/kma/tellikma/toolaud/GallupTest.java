/*
 * Robolectric tests that drive the survey flow through the real screens: log in, open a client
 * card, start a visit, open its survey list and a survey, then answer by clicking, typing and
 * picking. After each action they read the survey document and its per-question answers back from
 * TellikmaDB, and check the payloads the test server received. They cover autosave, finishing,
 * deletion, product picking, photos, scoring, tasks and prefilling from an earlier visit. The
 * helpers must run in order: klient loads data and opens the card, and küsitlus expects that card
 * to be the current screen. Logging in with other company codes changes which answers are required
 * or prefilled.
 */
package kma.tellikma.toolaud;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import kma.tellikma.HomeActivity;
import kma.tellikma.R;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.data.GallupiVastus;
import kma.tellikma.kaubad.KaubaRidaView;
import kma.tellikma.kaubad.KaubadFragment;
import kma.tellikma.kliendid.KlientFragment;
import kma.tellikma.kliendid.TaskFragment;
import kma.tellikma.kusitlused.GallupFragment;
import kma.tellikma.kusitlused.GallupidFragment;

public class GallupTest extends ToolaudAppTest {

	/** Client K002's card, a visit started there, and its survey list. */
	private GallupidFragment küsitlused(HomeActivity home) {
		// Master data must be loaded before navigating, or client K002 and its survey would not be
		// found.
		laeAndmed(home);
		home.screenNavigator.navigateKlient("K002");
		oota(() -> praegune(home) instanceof KlientFragment && praegune(home).getView() != null);
		praegune(home).getView().findViewById(R.id.buttonAlusta).performClick();
		// The condition always holds, so this is only a pause that lets pending work run before
		// the survey button is clicked.
		oota(() -> true);
		praegune(home).getView().findViewById(R.id.imageButtonKüsitlus).performClick();
		oota(() -> praegune(home) instanceof GallupidFragment && praegune(home).getView() != null);
		return (GallupidFragment) praegune(home);
	}

	@Test
	public void kliendiKüsitlusSalvestubJaSaadetakseVisiidiga() {
		HomeActivity home = logiSisse("mari", "mari123");
		GallupidFragment list = küsitlused(home);
		RecyclerView read = list.getView().findViewById(R.id.listKüsitlused);
		oota(() -> read.getChildCount() > 0);
		assertTrue(tekstid(read).contains("Kliendi rahulolu")); // the survey of K002's gallup task
		read.getChildAt(0).performClick();
		oota(() -> praegune(home) instanceof GallupFragment && praegune(home).getView() != null);
		GallupFragment g = (GallupFragment) praegune(home);
		ViewGroup küsimused = g.getView().findViewById(R.id.viewKüsimused);
		// The spinner pick and the checkbox click below make the two answer rows counted after the
		// autosave.
		vali(küsimused, 2);
		// The counter starts at 1, so this is the second CheckBox in depth-first order, not the
		// first.
		leia(küsimused, android.widget.CheckBox.class, new int[] {1}).performClick();
		// autosave: a survey document (kind 7) with the answers, waiting (olek 1)
		TellikmaDB db = TellikmaDB.getInstance(home);
		// The document is found by the visit id passed to the fragment as "crm", the client code
		// and 102.
		Dokument dok = db.getGallupiDokument(g.getArguments().getLong("crm"), "K002", 102);
		assertEquals(7, dok.liik);
		assertEquals(1, dok.olek);
		assertEquals(2, db.getGallupiVastused(dok.ID).size());
		// Finishing the survey turns the document from waiting to 0 and returns to the survey
		// list.
		g.getView().findViewById(R.id.buttonLõpeta).performClick();
		oota(() -> praegune(home) instanceof GallupidFragment);
		assertEquals(0, db.getDokument(dok.ID).olek);

		// Back on the client card, ending the visit needs the confirmation that jah accepts.
		home.screenNavigator.navigateBack();
		oota(() -> praegune(home) instanceof KlientFragment);
		praegune(home).getView().findViewById(R.id.buttonLõpeta).performClick();
		jah();
		// Ending the visit sends one op 12 request and one op 16 request; the survey answers
		// travel in op 16's "andmed" list.
		oota(() -> server.received(12).size() == 1 && server.received(16).size() == 1);
		List<Map<String, Object>> vastused = (List<Map<String, Object>>) server.received(16).get(0).get("andmed");
		// The whole list is the failure message, so a mismatch shows every answer that was sent.
		assertTrue(vastused.toString(), vastused.stream().anyMatch(v -> "Rahuldav".equals(v.get("vastus"))));
		assertTrue(vastused.toString(), vastused.stream().anyMatch(v -> "Leib".equals(v.get("vastus"))));
	}

	@Test
	public void küsitluseKustutamineMenüüst() {
		HomeActivity home = logiSisse("mari", "mari123");
		RecyclerView read = küsitlused(home).getView().findViewById(R.id.listKüsitlused);
		oota(() -> read.getChildCount() > 0);
		read.getChildAt(0).performClick();
		oota(() -> praegune(home) instanceof GallupFragment && praegune(home).getView() != null);
		GallupFragment g = (GallupFragment) praegune(home);
		// Ticking a box makes an answer, so the survey document exists before it is looked up.
		leia(g.getView(), android.widget.CheckBox.class, new int[] {0}).performClick();
		Dokument dok = TellikmaDB.getInstance(home).getGallupiDokument(g.getArguments().getLong("crm"), "K002", 102);
		// The menu is built on a PopupMenu and passed straight to onOptionsItemSelected, bypassing
		// the action bar.
		android.view.Menu menu = new android.widget.PopupMenu(home, g.getView()).getMenu();
		home.getMenuInflater().inflate(R.menu.gallup_menu, menu);
		g.onOptionsItemSelected(menu.findItem(R.id.menuKustutaGallup));
		jah();
		// After the confirmation the survey document is gone from the database.
		assertNull(TellikmaDB.getInstance(home).getDokument(dok.ID));
		oota(() -> praegune(home) instanceof GallupidFragment);
	}

	/** The client's card (master data loaded first when laadi). */
	private KlientFragment klient(HomeActivity home, String kood) {
		laeAndmed(home);
		home.screenNavigator.navigateKlient(kood);
		oota(() -> praegune(home) instanceof KlientFragment && praegune(home).getView() != null);
		return (KlientFragment) praegune(home);
	}

	/** From the client's card: a visit started, its survey list, the survey of that name opened. */
	private GallupFragment küsitlus(HomeActivity home, String nimi) {
		// Expects the client card to be the current fragment, as klient leaves it.
		praegune(home).getView().findViewById(R.id.buttonAlusta).performClick();
		oota(() -> true);
		praegune(home).getView().findViewById(R.id.imageButtonKüsitlus).performClick();
		oota(() -> praegune(home) instanceof GallupidFragment && praegune(home).getView() != null);
		RecyclerView read = praegune(home).getView().findViewById(R.id.listKüsitlused);
		oota(() -> tekstid(read).contains(nimi));
		// Every row whose text contains the name is clicked, so two matching surveys would each
		// get a click.
		for (int i = 0; i < read.getChildCount(); i++)
			if (tekstid(read.getChildAt(i)).contains(nimi)) read.getChildAt(i).performClick();
		oota(() -> praegune(home) instanceof GallupFragment && praegune(home).getView() != null);
		return (GallupFragment) praegune(home);
	}

	/** The view of the question whose text is küsimus (rating and product questions). */
	private static View küsimus(GallupFragment g, String küsimus) {
		ViewGroup v = g.getView().findViewById(R.id.viewKüsimused);
		int[] n = {0};
		// Each pass asks leia for the next TextView index (n[0]++ passes the current value, then
		// increments), starting again from the root; the loop ends when leia returns null.
		for (TextView t; (t = leia(v, TextView.class, new int[] {n[0]++})) != null; )
			if (t.getId() == R.id.textKüsimus && küsimus.equals(t.getText().toString())) return (View) t.getParent();
		throw new AssertionError(küsimus);
	}

	/**
	 * Always reads the document of client K004 and 103; null when no document exists yet, so
	 * callers can assert that nothing was saved.
	 */
	private static GallupiVastus vastus(GallupFragment g, long küsimuseID) {
		TellikmaDB db = TellikmaDB.getInstance(g.getContext());
		Dokument dok = db.getGallupiDokument(g.getArguments().getLong("crm"), "K004", 103);
		return dok == null ? null : db.getKüsimuseVastus(dok.ID, küsimuseID);
	}

	@Test
	public void kaubaKüsimuseleValitakseKaupKaubanimekirjast() {
		HomeActivity home = logiSisse("mari", "mari123");
		klient(home, "K004");
		GallupFragment g = küsitlus(home, "Poe audit");
		View kaup = küsimus(g, "Enim müüdud toode");
		TextView textKaup = kaup.findViewById(R.id.textKaup);
		// An unanswered product question shows the vali string instead of a product.
		assertEquals(home.getString(R.string.vali), textKaup.getText().toString());
		textKaup.performClick();
		oota(() -> praegune(home) instanceof KaubadFragment && praegune(home).getView() != null);
		KaubadFragment kaubad = (KaubadFragment) praegune(home);
		EditText otsing = kaubad.getView().findViewById(R.id.editTextOtsing);
		otsing.requestFocus();
		// Searching for P003 must narrow the product list to that single row before it is picked.
		otsing.setText("P003");
		RecyclerView list = kaubad.getView().findViewById(R.id.listKaubad);
		oota(() -> list.getChildCount() == 1 && "P003".equals(((KaubaRidaView) list.getChildAt(0)).getKaup().kood));
		list.getChildAt(0).findViewById(R.id.viewRida).performClick();
		// Picking a product returns to the same survey fragment instance, not a new one.
		oota(() -> praegune(home) == g);
		// The stored answer is the product code, while the question shows the product's name.
		assertEquals("P003", vastus(g, 1034).vastusedToString());
		assertEquals("Rukkileib 500 g", textKaup.getText().toString());
		// Deleting removes the answer row entirely, so vastus returns null and the placeholder
		// text returns.
		kaup.findViewById(R.id.buttonKustuta).performClick();
		assertNull(vastus(g, 1034));
		assertEquals(home.getString(R.string.vali), textKaup.getText().toString());
	}

	@Test
	public void küsitluseFotoSalvestubVisiidiPildina() throws Exception {
		HomeActivity home = logiSisse("mari", "mari123");
		klient(home, "K004");
		GallupFragment g = küsitlus(home, "Poe audit");
		View kaamera = g.getView().findViewById(R.id.buttonKaamera);
		kaamera.performClick();                  // no camera permission: it is asked for, no camera
		assertNull(shadowOf(home).getNextStartedActivity());
		// Only after the permission is granted does the second click start the camera intent.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		kaamera.performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.getAction());
		// The photo's target file comes from the intent's EXTRA_OUTPUT uri.
		File fail = new File(((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		kma.tellikma.data.Crm crm = TellikmaDB.getInstance(home).getCrm(g.getArguments().getLong("crm"));
		// The file lies in the visit's picture folder and its name carries the client code and the
		// survey's 103.
		assertEquals(new File(crm.getCrmPildikataloog()), fail.getParentFile());
		assertTrue(fail.getName(), fail.getName().startsWith("K004_") && fail.getName().endsWith("_103_gallup.jpg"));
		// A real 40×30 JPEG is written where the camera would have saved it, before the result is
		// delivered.
		try (FileOutputStream out = new FileOutputStream(fail)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(home).receiveResult(intent, Activity.RESULT_OK, null);
		oota(() -> true);
		// Exactly one picture is recorded for the visit, under the same file name and client.
		List<kma.tellikma.data.Pilt> pildid = TellikmaDB.getInstance(home).getPildid(crm.ID);
		assertEquals(1, pildid.size());
		assertEquals(fail.getName(), pildid.get(0).failinimi);
		assertEquals("K004", pildid.get(0).kliendikood);
		assertEquals(View.VISIBLE, g.getView().findViewById(R.id.viewFotodPeidetav).getVisibility());
		// a marked photo goes out by e-mail; a tap opens it large
		View foto = g.getView().findViewById(R.id.piltideNimekiri).findViewById(R.id.imageView);
		View email = g.getView().findViewById(R.id.buttonEmail);
		// The e-mail button stays hidden until a photo is marked with a long click.
		assertEquals(View.GONE, email.getVisibility());
		foto.performLongClick();
		assertEquals(View.VISIBLE, email.getVisibility());
		email.performClick();
		Intent saatmine = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, saatmine.getAction());
		// The marked photo goes into the send intent as a file uri of the same file.
		assertEquals(Uri.fromFile(fail), saatmine.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));
		foto.performClick();
		oota(() -> praegune(home) instanceof kma.tellikma.PiltFragment);
	}

	@Test
	public void mobecisAgentHinneJaHindestTask() {
		HomeActivity home = logiSisse("Mob34", "malle", "malle1", k -> { });   // the company code as Seaded.kasMobec has it
		klient(home, "K004");
		GallupFragment g = küsitlus(home, "Poe audit");
		android.widget.Spinner agent = g.getView().findViewById(R.id.spinnerKasutaja);
		oota(() -> agent.getAdapter() != null && agent.getAdapter().getCount() == 3);  // no agent + op 25's agents
		oota(() -> true);
		// The search popup is filtered and its first row clicked; that choice becomes the
		// document's kasutaja.
		g.getView().findViewById(R.id.buttonKasutajaOtsing).performClick();
		View otsing = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((EditText) otsing.findViewById(R.id.editOtsing)).setText("Mart");
		((android.widget.ListView) otsing.findViewById(R.id.listView)).performItemClick(null, 0, 0);
		oota(() -> true);
		TellikmaDB db = TellikmaDB.getInstance(home);
		Dokument dok = db.getGallupiDokument(g.getArguments().getLong("crm"), "K004", 103);
		assertEquals("mart", dok.kasutaja);

		// score: 2 → 100; 0 with weight 0.5 → −50; the average as a percentage
		TextView hinne = g.getView().findViewById(R.id.textHinne);
		küsimus(g, "Riiul on korras").findViewById(R.id.radioHinne100).performClick();
		// With one rated question answered, 100 alone gives 100%; the unanswered rating does not
		// count.
		assertEquals("100%", hinne.getText().toString());
		küsimus(g, "Hinnasildid on olemas").findViewById(R.id.radioHinne0).performClick();
		// Worked: (100 + (−50)) / 2 = 25, shown as "25%".
		assertEquals("25%", hinne.getText().toString());
		// The radio0 choice is stored as "0", while radioHinne100 is stored as "2".
		assertEquals("0", vastus(g, 1033).vastusedToString());

		// a task from a rating; its name comes back as the rating's comment
		View riiul = küsimus(g, "Riiul on korras");
		riiul.findViewById(R.id.buttonTask).performClick();
		oota(() -> praegune(home) instanceof TaskFragment && praegune(home).getView() != null);
		View task = praegune(home).getView();
		// The task name is prefilled with text ending in the question's text.
		assertEquals("Riiul Väljapanek Riiul on korras", ((EditText) task.findViewById(R.id.editTaskiNimetus)).getText().toString());
		task.findViewById(R.id.buttonSalvesta).performClick();
		oota(() -> praegune(home) == g);
		// The saved task is sent as op 22, with the client, the name, the agent picked above and
		// saadamail 1.
		Map<String, Object> saadetud = (Map<String, Object>) server.received(22).get(0).get("andmed");
		assertEquals("K004", saadetud.get("klient"));
		assertEquals("Riiul Väljapanek Riiul on korras", saadetud.get("nimetus"));
		assertEquals("mart", saadetud.get("kasutaja"));
		assertEquals(1L, saadetud.get("saadamail"));
		// The rating keeps its "2" value and gains the task name as its comment, also shown on the
		// question view.
		GallupiVastus v = vastus(g, 1032);
		assertEquals("2", v.vastusedToString());
		assertEquals("Riiul Väljapanek Riiul on korras", v.kommentaar);
		assertEquals(v.kommentaar, ((TextView) küsimus(g, "Riiul on korras").findViewById(R.id.textKommentaar)).getText().toString());

		// finishing needs an answer row for every question: the optional category is ticked "does not apply"
		View lõpeta = g.getView().findViewById(R.id.buttonLõpeta);
		// Finishing stays disabled while any question has no answer row.
		assertFalse(lõpeta.isEnabled());
		// Ticking the optional category writes an empty answer for product question 1034, but
		// another question still lacks one.
		kategooria(g, "Tooted").findViewById(R.id.checkValikuline).performClick();
		assertEquals("", vastus(g, 1034).vastusedToString());
		assertFalse(lõpeta.isEnabled());
		kategooria(g, "Kassad").findViewById(R.id.textKategooria).performClick();   // categories open closed
		// After the category is opened, its first text field becomes field 0 in depth-first order.
		kirjuta(g.getView().findViewById(R.id.viewKüsimused), EditText.class, 0, "4");
		assertTrue(lõpeta.isEnabled());
		lõpeta.performClick();
		oota(() -> praegune(home) instanceof GallupidFragment);
		assertEquals(0, db.getDokument(dok.ID).olek);
	}

	/** The header of a category (Mobec). */
	private static View kategooria(GallupFragment g, String nimi) {
		ViewGroup v = g.getView().findViewById(R.id.viewKüsimused);
		for (int i = 0; i < v.getChildCount(); i++) {
			TextView t = v.getChildAt(i).findViewById(R.id.textKategooria);
			// Matched by ending, since the header text may carry more before the category name.
			if (t != null && t.getText().toString().endsWith(nimi)) return v.getChildAt(i);
		}
		throw new AssertionError(nimi);
	}

	/** A first visit to K004: the till count and a rating answered, the survey finished, the visit ended and sent. */
	private GallupFragment esimeneVisiit(HomeActivity home) {
		klient(home, "K004");
		GallupFragment g = küsitlus(home, "Poe audit");
		// Field positions follow the layout; field 0 holds the count later found as answer 1031.
		kirjuta(g.getView().findViewById(R.id.viewKüsimused), EditText.class, 0, "4");
		kirjuta(g.getView().findViewById(R.id.viewKüsimused), EditText.class, 1, "3");   // working tills
		kirjuta(g.getView().findViewById(R.id.viewKüsimused), EditText.class, 2, "3,5"); // price and tills
		kirjuta(g.getView().findViewById(R.id.viewKüsimused), EditText.class, 3, "2");
		küsimus(g, "Riiul on korras").findViewById(R.id.radioHinne100).performClick();
		g.getView().findViewById(R.id.buttonLõpeta).performClick();
		oota(() -> praegune(home) instanceof GallupidFragment);
		home.screenNavigator.navigateBack();
		oota(() -> praegune(home) instanceof KlientFragment);
		praegune(home).getView().findViewById(R.id.buttonLõpeta).performClick();
		jah();
		// Returns only once the ended visit's op 16 request has reached the server.
		oota(() -> server.received(16).size() == 1);
		return g;
	}

	@Test
	public void varasemadVastusedLaetakseServerist() {
		HomeActivity home = logiSisse("mari", "mari123");
		GallupFragment esimene = esimeneVisiit(home);
		// The client card is current again, so a new visit starts and its survey opens empty.
		GallupFragment g = küsitlus(home, "Poe audit");
		// The second survey belongs to a new visit id.
		assertNotEquals(esimene.getArguments().getLong("crm"), g.getArguments().getLong("crm"));
		assertNull(vastus(g, 1031));
		android.view.Menu menu = new android.widget.PopupMenu(home, g.getView()).getMenu();
		// The options menu is created directly so the visibility of the loading item can be
		// checked.
		g.onCreateOptionsMenu(menu, home.getMenuInflater());
		assertTrue(menu.findItem(R.id.menuVastusteLaadimine).isVisible());   // a prefilled survey
		g.onOptionsItemSelected(menu.findItem(R.id.menuVastusteLaadimine));
		oota(() -> vastus(g, 1031) != null);
		// Loading the earlier answers sends an op 18 request.
		assertTrue(server.requests().stream().anyMatch(r -> ((Number) r.get("op")).intValue() == 18));
		assertEquals("4", vastus(g, 1031).vastusedToString());
		// The two fields typed "3,5" and "2" come back as one answer joined by "|".
		assertEquals("3,5|2", vastus(g, 1036).vastusedToString());
		assertNull(vastus(g, 1032));                                      // only till counts and products are taken over
		assertEquals("4", leia(g.getView().findViewById(R.id.viewKüsimused), EditText.class, new int[] {0}).getText().toString());
	}

	@Test
	public void tridensiKüsitlusEeltäidetakseVarasemastDokumendist() {
		HomeActivity home = logiSisse("tr44ghU", "tiit", "tiit1", k -> { });   // the company code as Seaded.kasTridens has it
		esimeneVisiit(home);
		// Clearing what was received leaves only the second visit's traffic to look at.
		server.clearReceived();
		GallupFragment g = küsitlus(home, "Poe audit");
		assertEquals("4", vastus(g, 1031).vastusedToString());
		assertEquals("3,5|2", vastus(g, 1036).vastusedToString());
		assertNull(vastus(g, 1032));
		assertEquals("4", leia(g.getView().findViewById(R.id.viewKüsimused), EditText.class, new int[] {0}).getText().toString());
		// With this company code the prefill happens on opening, with no op 18 request.
		assertTrue(server.requests().stream().noneMatch(r -> ((Number) r.get("op")).intValue() == 18));
	}

	@Test
	public void g4sNõuabKohustuslikkeVastuseid() {
		HomeActivity home = logiSisse("g4s2020", "gert", "gert123", k -> k.autojuht = true);  // the code as Seaded.kasG4S has it; a driver
		klient(home, "K004");
		GallupFragment g = küsitlus(home, "Poe audit");
		View lõpeta = g.getView().findViewById(R.id.buttonLõpeta);
		kirjuta(g.getView().findViewById(R.id.viewKüsimused), EditText.class, 0, "4");
		küsimus(g, "Riiul on korras").findViewById(R.id.radioHinne100).performClick();
		lõpeta.performClick();                                            // "Hinnasildid" unanswered: refused
		// The refusal shows the teade_täidaKüsimustik message and leaves the survey open and its
		// document still at olek 1.
		assertEquals(home.getString(R.string.teade_täidaKüsimustik), teade());
		assertSame(g, praegune(home));
		Dokument dok = TellikmaDB.getInstance(home).getGallupiDokument(g.getArguments().getLong("crm"), "K004", 103);
		assertEquals(1, TellikmaDB.getInstance(home).getDokument(dok.ID).olek);
		küsimus(g, "Hinnasildid on olemas").findViewById(R.id.radioHinne0).performClick();
		lõpeta.performClick();                                            // the optional product may stay empty
		oota(() -> praegune(home) instanceof GallupidFragment);
		assertEquals(0, TellikmaDB.getInstance(home).getDokument(dok.ID).olek);
	}
}
