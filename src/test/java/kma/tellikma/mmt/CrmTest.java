/*
 * Tests the visits (CRM events) of a Telema user. It covers a visit started from the client card
 * and sent as XML, the mandatory-survey check, comment, mileage and next date, gallery photos,
 * read-only sent events, and the order and display documents linked to a visit. Each test logs in
 * with käivitaTelema and laeTelemaAndmed, then goes through visiit, which opens the client card
 * and taps its visit button. The private helpers build an activity's real options menu with a
 * PopupMenu and set dates in the picker. Stored state is checked by reading TellikmaDB back.
 */
package kma.tellikma.mmt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import kma.tellikma.CrmFragment;
import kma.tellikma.HomeActivity;
import kma.tellikma.OmaKeyboardManager;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.VisiididFragment;
import kma.tellikma.data.Crm;
import kma.tellikma.data.Pilt;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.galerii.GaleriiActivity;
import kma.tellikma.galerii.GaleriiPiltActivity;
import kma.tellikma.kliendid.mmt.KliendikaartFragment;

public class CrmTest extends TelemaAppTest {

	/**
	 * Opens the client card, waits until it has a view and taps Visit. It returns the CrmFragment
	 * only once its view exists, which every test relies on.
	 */
	private CrmFragment visiit(HomeActivity home, String klient) {
		home.screenNavigator.navigateKlient(klient);
		oota(() -> praegune(home) instanceof KliendikaartFragment && praegune(home).getView() != null);
		praegune(home).getView().findViewById(R.id.buttonVisiit).performClick();
		oota(() -> praegune(home) instanceof CrmFragment && praegune(home).getView() != null);
		return (CrmFragment) praegune(home);
	}

	@Test
	public void visiitKliendikaardiltSaadetakseTelemasse() {
		HomeActivity home = laeTelemaAndmed(käivitaTelema("mari", "mari123"));
		CrmFragment crm = visiit(home, "TK001");
		// Send asks for confirmation, and jah answers yes.
		crm.getView().findViewById(R.id.buttonSaada).performClick();
		jah();
		oota(() -> !telema.received("crm").isEmpty());
		// The recorded request is XML that carries the client code in PartnerCode.
		assertTrue(telema.received("crm").get(0).contains("<PartnerCode>TK001</PartnerCode>"));
		TellikmaDB db = TellikmaDB.getInstance(RuntimeEnvironment.getApplication());
		// The event then appears among the stored events of liik 1 for TK001.
		oota(() -> db.getEvents(1).stream().anyMatch(c -> c.kliendikood.equals("TK001")));
	}

	@Test
	public void kohustuslikuKüsitlusetaVisiitiEiLõpetata() {
		HomeActivity home = laeTelemaAndmed(käivitaTelema("mari", "mari123"));
		CrmFragment crm = visiit(home, "TK003");
		// TK003 has a mandatory survey, so Finish only shows the toast: the screen stays and
		// nothing is sent.
		crm.getView().findViewById(R.id.buttonLõpeta).performClick();
		oota(() -> true);
		assertEquals(crm.getString(R.string.teade_täidaKüsimustik), ShadowToast.getTextOfLatestToast());
		assertSame(crm, praegune(home));
		assertTrue(telema.received("crm").isEmpty());
	}

	/** The real options menu an activity builds, as its toolbar shows it. */
	private static android.view.Menu menüü(Activity a) {
		// Fills a PopupMenu's Menu through onCreateOptionsMenu, so the item visibility the
		// activity sets can be checked without a toolbar.
		PopupMenu popup = new PopupMenu(a, a.getWindow().getDecorView());
		a.onCreateOptionsMenu(popup.getMenu());
		return popup.getMenu();
	}

	private static void menüü(Activity a, int id) {
		MenuItem item = menüü(a).findItem(id);
		// Visibility is asserted first, so a hidden item fails the test instead of being chosen.
		assertTrue(item.isVisible());
		a.onOptionsItemSelected(item);
		oota(() -> true);
	}

	/** The date button's picker, set to a day and accepted. */
	private static void valiKuupäev(View valik, long aeg) {
		((ViewGroup) valik).getChildAt(0).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(aeg);
		// Calendar.MONTH is zero-based, which is the form updateDate expects.
		d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		oota(() -> true);
	}

	/** Comment, mileage typed on the Telema keyboard, next date: stored on the event; the menu deletes it. */
	@Test
	public void kommentaarLäbisõitKlaviatuurigaJärgmineKuupäevJaKustutamine() {
		HomeActivity home = laeTelemaAndmed(käivitaTelema("mari", "mari123"));
		CrmFragment crm = visiit(home, "TK001");
		View v = crm.getView();
		EditText lisainfo = v.findViewById(R.id.editLisainfo);
		lisainfo.requestFocus();
		lisainfo.setText("Riiul täis");
		TellikmaDB db = TellikmaDB.getInstance(RuntimeEnvironment.getApplication());
		// The visit's unfinished liik-1 event already exists, and the typed comment is stored in
		// it without any Save.
		long id = db.getLõpetamataCrm("TK001", 1).ID;
		assertEquals("Riiul täis", db.getCrm(id).lisainfo);

		EditText läbisõit = v.findViewById(R.id.editLäbisõit);
		long t = SystemClock.uptimeMillis();
		// A touch-down on the mileage field opens the app's own keyboard inside
		// viewLäbisõitKlaviatuuriga.
		läbisõit.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		oota(() -> true);
		KeyboardView klaviatuur = v.findViewById(R.id.viewLäbisõitKlaviatuuriga).findViewById(OmaKeyboardManager.KEYBOARD_VIEW);
		for (String märk : new String[]{"1", "2", "0"})
			for (Keyboard.Key k : klaviatuur.getKeyboard().getKeys())
				if (märk.equals(String.valueOf(k.label))) {
					long aeg = SystemClock.uptimeMillis();
					// Each key's centre plus the view's padding gives the touch point. Pressing
					// "1", "2" and "0" in turn types "120".
					float x = k.x + k.width / 2f + klaviatuur.getPaddingLeft(), y = k.y + k.height / 2f + klaviatuur.getPaddingTop();
					klaviatuur.dispatchTouchEvent(MotionEvent.obtain(aeg, aeg, MotionEvent.ACTION_DOWN, x, y, 0));
					klaviatuur.dispatchTouchEvent(MotionEvent.obtain(aeg, aeg + 50, MotionEvent.ACTION_UP, x, y, 0));
				}
		assertEquals("120", läbisõit.getText().toString());
		// The mileage is stored as the string "120", not as a number.
		assertEquals("120", db.getCrm(id).läbisõit);

		long ülehomme = System.currentTimeMillis() + 2 * 86400000L;
		valiKuupäev(v.findViewById(R.id.kuupäevaValik), ülehomme);
		// Two days ahead; the stored järgmine is that moment cut to its date by
		// Util.getDateOnlyMillis.
		assertEquals(Util.getDateOnlyMillis(ülehomme), db.getCrm(id).järgmine);

		// Deleting asks for confirmation. After yes, the card is shown again and the event row is
		// gone.
		menüü(crm, R.id.menuKustutaEvent);
		jah();
		oota(() -> praegune(home) instanceof KliendikaartFragment);
		assertNull(db.getCrm(id));
	}

	/** Gallery of a new visit: the camera's photo becomes a row of the event, is opened, described, listed, counted and deleted. */
	@Test
	public void galeriiFotoSalvestubNäidatakseJaKustutatakse() throws Exception {
		HomeActivity home = laeTelemaAndmed(käivitaTelema("mari", "mari123"));
		// telemaGalerii is set before the visit opens, so the gallery button starts
		// GaleriiActivity.
		Seaded.kasutaja.telemaGalerii = true;      // the company's permit SFA_SALES_PIC_GALLERY
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		CrmFragment crm = visiit(home, "TK002");
		crm.getView().findViewById(R.id.buttonGalerii).performClick();
		Intent galeriiIntent = shadowOf(home).getNextStartedActivity();
		assertEquals(GaleriiActivity.class.getName(), galeriiIntent.getComponent().getClassName());
		TellikmaDB db = TellikmaDB.getInstance(RuntimeEnvironment.getApplication());
		// The gallery gets the event's ID as the "crm" extra. The test builds that activity itself
		// from the recorded intent.
		long id = galeriiIntent.getLongExtra("crm", 0);
		assertEquals("TK002", db.getCrm(id).kliendikood);
		GaleriiActivity galerii = Robolectric.buildActivity(GaleriiActivity.class, galeriiIntent).setup().get();

		menüü(galerii, R.id.menuKaamera);
		Intent kaamera = shadowOf(galerii).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, kaamera.getAction());
		File foto = new File(((Uri) kaamera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// Three bytes are written to the file that EXTRA_OUTPUT names. After RESULT_OK, a Pilt row
		// with that file name is added to the event.
		Files.write(foto.toPath(), new byte[]{1, 2, 3});
		shadowOf(galerii).receiveResult(kaamera, Activity.RESULT_OK, null);
		Pilt rida = db.getPildid(id).get(0);
		assertEquals(foto.getName(), rida.failinimi);

		// After the capture, the gallery opens GaleriiPiltActivity for the new row's ID.
		Intent pildiIntent = shadowOf(galerii).getNextStartedActivity();
		assertEquals(rida.ID, pildiIntent.getLongExtra("pilt", 0));
		GaleriiPiltActivity pilt = Robolectric.buildActivity(GaleriiPiltActivity.class, pildiIntent).setup().get();
		((EditText) pilt.findViewById(R.id.editKommentaar)).setText("Riiuli ots");
		ListView tagid = pilt.findViewById(R.id.listTag);
		// Checking the first tag stores "T1|", and choosing brand position 1 stores "B1". Like the
		// comment, both are saved as they change.
		tagid.getAdapter().getView(0, null, tagid).findViewById(R.id.checkBox).performClick();
		((Spinner) pilt.findViewById(R.id.listBrand)).setSelection(1);
		oota(() -> true);
		Pilt kirjeldatud = db.getPilt(rida.ID);
		assertEquals("Riiuli ots", kirjeldatud.kommentaar);
		assertEquals("T1|", kirjeldatud.tag);
		assertEquals("B1", kirjeldatud.brand);

		// Returning from the picture screen and then from the gallery refreshes the photo list and
		// the visit's photo count, which becomes "1".
		shadowOf(galerii).receiveResult(pildiIntent, Activity.RESULT_CANCELED, null);
		ListView pildid = galerii.findViewById(R.id.listPildid);
		assertEquals(foto.getName(), ((Pilt) pildid.getAdapter().getItem(0)).failinimi);
		shadowOf(home).receiveResult(galeriiIntent, Activity.RESULT_CANCELED, null);
		assertEquals("1", ((TextView) crm.getView().findViewById(R.id.textGaleriiArv)).getText().toString());

		pildid.performItemClick(null, 0, 0);
		pilt = Robolectric.buildActivity(GaleriiPiltActivity.class, shadowOf(galerii).getNextStartedActivity()).setup().get();
		// Deleting on the picture screen, after yes, finishes the activity and removes both the
		// file and the row.
		menüü(pilt, R.id.menuKustuta);
		jah();
		assertTrue(pilt.isFinishing());
		assertFalse(foto.exists());
		assertTrue(db.getPildid(id).isEmpty());
	}

	/** Rules: a sent event (opened from the Sündmused tab) and its gallery are read-only; an unstored visit's
	 *  delete just closes; a past next date is refused and the picker reopens. */
	@Test
	public void saadetudSündmusOnMuutmatuJaMöödunudKuupäevKeeldutakse() {
		HomeActivity home = laeTelemaAndmed(käivitaTelema("mari", "mari123"));
		Seaded.kasutaja.telemaGalerii = true;
		TellikmaDB db = TellikmaDB.getInstance(RuntimeEnvironment.getApplication());
		// A sent event with one photo is stored directly, so the Sündmused tab lists it first.
		Crm saadetud = new Crm();
		saadetud.kliendikood = "TK001";
		saadetud.kliendiNimi = "Telema Pood Kesklinn";
		saadetud.liik = 1;
		saadetud.algus = System.currentTimeMillis() - 600000;
		saadetud.lõpp = System.currentTimeMillis();
		saadetud.olek = Crm.OLEK_SAADETUD;
		db.salvestaCrm(saadetud);
		Pilt foto = new Pilt();
		foto.crmID = saadetud.ID;
		foto.failinimi = "saadetud.jpg";
		db.salvestaPilt(foto);

		VisiididFragment f = tab(home, VisiididFragment.class);
		// Toggling the unsent-only filter twice reloads the list, so it includes the event just
		// stored.
		f.getView().findViewById(R.id.checkBoxSaatmata).performClick();      // unsent only, then all again: the list reloads
		f.getView().findViewById(R.id.checkBoxSaatmata).performClick();
		((ListView) f.getView().findViewById(R.id.listEvents)).performItemClick(null, 0, 0);
		oota(() -> praegune(home) instanceof CrmFragment && praegune(home).getView() != null);
		CrmFragment crm = (CrmFragment) praegune(home);
		View v = crm.getView();
		assertFalse(v.findViewById(R.id.editLisainfo).isEnabled());
		assertFalse(v.findViewById(R.id.buttonSaada).isEnabled());
		((ViewGroup) v.findViewById(R.id.kuupäevaValik)).getChildAt(0).performClick();
		// On a sent event the date button opens no picker.
		assertFalse(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		v.findViewById(R.id.buttonGalerii).performClick();
		GaleriiActivity galerii = Robolectric.buildActivity(GaleriiActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// In the sent event's gallery the camera item is hidden. On its picture screen the delete
		// item is hidden and the comment is disabled.
		assertFalse(menüü(galerii).findItem(R.id.menuKaamera).isVisible());
		((ListView) galerii.findViewById(R.id.listPildid)).performItemClick(null, 0, 0);
		GaleriiPiltActivity pilt = Robolectric.buildActivity(GaleriiPiltActivity.class, shadowOf(galerii).getNextStartedActivity()).setup().get();
		assertFalse(menüü(pilt).findItem(R.id.menuKustuta).isVisible());
		assertFalse(pilt.findViewById(R.id.editKommentaar).isEnabled());

		crm = visiit(home, "TK002");
		// Deleting a new visit closes it without a confirmation and leaves no unfinished event.
		menüü(crm, R.id.menuKustutaEvent);
		oota(() -> praegune(home) instanceof KliendikaartFragment);
		assertNull(db.getLõpetamataCrm("TK002", 1));
		crm = visiit(home, "TK002");
		// A date one day back is refused with a toast, the picker stays open, and järgmine stays
		// 0.
		valiKuupäev(crm.getView().findViewById(R.id.kuupäevaValik), System.currentTimeMillis() - 86400000L);
		assertEquals(crm.getString(R.string.teade_kuupäevMöödas), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, db.getLõpetamataCrm("TK002", 1).järgmine);
	}

	/** The event's survey (the mandatory gallup task) filled: the visit ends, and the Sündmused tab sends it with the survey document. */
	@Test
	public void küsitlusTäidetudVisiitLõpetatakseJaSaadetakseKüsitlusega() {
		HomeActivity home = laeTelemaAndmed(käivitaTelema("mari", "mari123"));
		CrmFragment crm = visiit(home, "TK003");
		crm.getView().findViewById(R.id.buttonKüsitlus).performClick();
		oota(() -> praegune(home) instanceof kma.tellikma.kusitlused.GallupidFragment && praegune(home).getView() != null);
		androidx.recyclerview.widget.RecyclerView read = praegune(home).getView().findViewById(R.id.listKüsitlused);
		oota(() -> tekstid(read).contains("Riiuli küsitlus"));
		read.getChildAt(0).performClick();
		oota(() -> praegune(home) instanceof kma.tellikma.kusitlused.GallupFragment && praegune(home).getView() != null);
		praegune(home).getView().findViewById(R.id.buttonLõpeta).performClick();
		oota(() -> praegune(home) instanceof kma.tellikma.kusitlused.GallupidFragment);
		home.screenNavigator.navigateBack();
		oota(() -> praegune(home) == crm);
		TellikmaDB db = TellikmaDB.getInstance(RuntimeEnvironment.getApplication());
		long id = db.getLõpetamataCrm("TK003", 1).ID;
		// Finishing the survey leaves gallup 501's document for this event with olek 0.
		assertEquals(0, db.getGallupiDokument(id, "TK003", 501).olek);
		crm.getView().findViewById(R.id.buttonLõpeta).performClick();
		// Finishing the visit returns to MainFragment, closing both the event and the card, and
		// sets lõpp.
		oota(() -> praegune(home) instanceof kma.tellikma.MainFragment);   // the event and the card close
		assertTrue(db.getCrm(id).lõpp > 0);
		// Sending from the Sündmused tab, after yes, sends the event and also its survey document.
		tab(home, VisiididFragment.class).getView().findViewById(R.id.buttonSaada).performClick();
		jah();
		oota(() -> !telema.received("crm").isEmpty());
		assertTrue(telema.received("gallup").get(0).contains("<GallupId>501</GallupId>"));
	}

	/** The event's new order (linked to the event) and, for a user without orders, its display document. */
	@Test
	public void visiidiltUusTellimusJaVäljapanek() {
		HomeActivity home = laeTelemaAndmed(käivitaTelema("mari", "mari123"));
		CrmFragment crm = visiit(home, "TK001");
		crm.getView().findViewById(R.id.buttonTellimus).performClick();
		oota(() -> praegune(home) instanceof kma.tellikma.tellimused.DokumentFragment && praegune(home).getView() != null);
		TellikmaDB db = TellikmaDB.getInstance(RuntimeEnvironment.getApplication());
		// The order screen gets the visit's event ID as its "crm" argument.
		assertEquals(db.getLõpetamataCrm("TK001", 1).ID, praegune(home).getArguments().getLong("crm"));
		home.screenNavigator.navigateBack();
		oota(() -> praegune(home) == crm);

		// With both orders and invoices turned off, the order button is GONE and the display
		// button is used instead.
		Seaded.kasutaja.dokTellimus = Seaded.kasutaja.dokArve = false;    // display info instead of orders
		View v = visiit(home, "TK002").getView();
		assertEquals(View.GONE, v.findViewById(R.id.buttonTellimus).getVisibility());
		v.findViewById(R.id.buttonVäljapanek).performClick();
		oota(() -> praegune(home) instanceof kma.tellikma.kaubad.KaubadFragment && praegune(home).getView() != null);
		// The display button adds a document of liik 10 to TK002's documents.
		assertTrue(db.getTellimused("TK002").stream().anyMatch(d -> d.liik == 10));
	}
}
