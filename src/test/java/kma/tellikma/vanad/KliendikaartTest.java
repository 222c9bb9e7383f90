/*
 * Robolectric tests that open the older layer's client-card screens one at a time with ava, using
 * built intents and the stored data from andmed. Each test checks through järgmine which Activity
 * a button or menu item starts. Where that screen is opened next, the test passes on the captured
 * intent, so the extras one screen writes are exactly what the next one reads. Sent orders are
 * checked in the shared server's op-5 log and stored ones through TellikmaDB.
 */
package kma.tellikma.vanad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.lang.reflect.Proxy;

import kma.tellikma.CrmActivity;
import kma.tellikma.DokumendiSisuActivity;
import kma.tellikma.DokumentActivity;
import kma.tellikma.GallupActivity;
import kma.tellikma.GallupidActivity;
import kma.tellikma.R;
import kma.tellikma.ViimasedTellimusedActivity;
import kma.tellikma.controls.DokumendiKopeerimiseDialog;
import kma.tellikma.controls.KliendiValik;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.kaubad.KaubaRidaView;
import kma.tellikma.kaubad.KaubadActivity;
import kma.tellikma.kaubad.KaubadFragment;
import kma.tellikma.kliendid.KliendiInfoActivity;
import kma.tellikma.kliendid.KliendikaartActivity;
import kma.tellikma.kusitlused.GallupFragment;
import kma.tellikma.logistika.SaatelehedActivity;
import kma.tellikma.tellimused.DokumentFragment;

/** The client card of the older layer and the screens that it starts. */
public class KliendikaartTest extends VanadTest {

	@Test
	public void saatelehtedeltKliendikaardileJaUueleTellimusele() {
		andmed();
		// The delivery-notes screen is opened for K001, and its card button must start
		// KliendikaartActivity with an intent the test then opens itself.
		SaatelehedActivity saatelehed = ava(SaatelehedActivity.class, intent(SaatelehedActivity.class, "kliendikood", "K001"));
		saatelehed.findViewById(R.id.buttonKliendikaart).performClick();
		Intent kaart = järgmine(saatelehed);
		assertEquals(KliendikaartActivity.class.getName(), kaart.getComponent().getClassName());

		KliendikaartActivity kliendikaart = ava(KliendikaartActivity.class, kaart);
		assertTrue(tekstid(kliendikaart.getWindow().getDecorView()).contains("Kase Kauplus OÜ"));
		kliendikaart.findViewById(R.id.buttonUusTellimus).performClick();
		Intent uus = järgmine(kliendikaart);
		assertEquals(DokumentActivity.class.getName(), uus.getComponent().getClassName());

		DokumentActivity dokument = ava(DokumentActivity.class, uus);
		// The order screen hosts its fragments through a navigator, and the first one shown is the
		// document.
		DokumentFragment dok = (DokumentFragment) dokument.screenNavigator.getFragNavController().getCurrentFrag();
		// the goods list, a quantity, Back: the order shows its rows again and is sent
		dok.getView().findViewById(R.id.buttonTellimuseSisu).performClick();
		oota(() -> dokument.screenNavigator.getFragNavController().getCurrentFrag() instanceof KaubadFragment);
		KaubadFragment kaubad = (KaubadFragment) dokument.screenNavigator.getFragNavController().getCurrentFrag();
		EditText otsing = kaubad.getView().findViewById(R.id.editTextOtsing);
		// The search field is focused before text is typed, and the list is awaited until P001 is
		// its only row.
		otsing.requestFocus();
		otsing.setText("P001");
		RecyclerView list = kaubad.getView().findViewById(R.id.listKaubad);
		oota(() -> list.getChildCount() == 1 && "P001".equals(((KaubaRidaView) list.getChildAt(0)).getKaup().kood));
		// The row's quick-entry area moves focus to its quantity field, which is awaited before 60
		// is typed.
		list.getChildAt(0).findViewById(R.id.viewKiirsisestus).performClick();
		EditText kogus = list.getChildAt(0).findViewById(R.id.editKogus);
		oota(kogus::isFocused);
		kogus.setText("60");
		oota(() -> true);
		// Back returns to the same document fragment instance. Finishing then sends exactly one
		// op-5 request.
		dokument.onBackPressed();
		oota(() -> dokument.screenNavigator.getFragNavController().getCurrentFrag() == dok);
		dok.getView().findViewById(R.id.buttonLõpetaTelliKMA).performClick();
		oota(() -> server.received(5).size() == 1);
	}

	@Test
	public void kliendikaardiNupudMenüüJaDokumendid() {
		TellikmaDB db = andmed();
		// A stored order of K001 gives the documents list the row 0 that the item click below
		// opens.
		Dokument d = new Dokument(db.getKlient("K001"), 1);
		db.salvestaDokument(d);
		KliendikaartActivity kaart = ava(KliendikaartActivity.class, intent(KliendikaartActivity.class, "kliendikood", "K001"));
		kaart.findViewById(R.id.buttonVisiit).performClick();
		Intent crm = järgmine(kaart);
		assertEquals(CrmActivity.class.getName(), crm.getComponent().getClassName());
		// The visit button passes liik 1 to CrmActivity.
		assertEquals(1, crm.getIntExtra("liik", 0));
		kaart.findViewById(R.id.buttonKüsitlus).performClick();
		assertEquals(GallupidActivity.class.getName(), järgmine(kaart).getComponent().getClassName());
		menüü(kaart, R.id.menuViimasedTellimused);
		assertEquals(ViimasedTellimusedActivity.class.getName(), järgmine(kaart).getComponent().getClassName());
		// the assortment waits for the client's price list (op 9)
		menüü(kaart, R.id.menuSortiment);
		oota(() -> shadowOf(kaart).peekNextStartedActivity() != null);
		Intent kaubad = järgmine(kaart);
		assertEquals(KaubadActivity.class.getName(), kaubad.getComponent().getClassName());
		// The price-list time of K001 is set once the op-9 answer is stored, and the goods screen
		// is opened only after that.
		oota(() -> db.getHinnakirjaAeg("K001") != null);
		KaubadActivity ka = ava(KaubadActivity.class, kaubad);
		assertTrue(tekstid(ka.findViewById(R.id.toolbar)).contains(ka.getString(R.string.kaupadeNimekiri)));   // the toolbar is the action bar
		oota(() -> tekstid(ka.getWindow().getDecorView()).contains("Piim 2,5% 1 l"));

		// the client's order in the documents list opens in DokumentActivity
		shadowOf((ListView) kaart.findViewById(R.id.listViewDokumendid)).performItemClick(0);
		Intent dok = järgmine(kaart);
		assertEquals(d.ID, dok.getLongExtra("tellimus", 0));
		// only the document's id comes: the screen finds its client through it, or would close
		DokumentActivity dokument = ava(DokumentActivity.class, dok);
		assertFalse(dokument.isFinishing());
		assertTrue(dokument.screenNavigator.getFragNavController().getCurrentFrag() instanceof DokumentFragment);
	}

	/** The documents list's context menu: "use as base" copies the order through the copy dialog. */
	@Test
	public void kliendikaardiDokumentKopeeritakse() {
		TellikmaDB db = andmed();
		Dokument d = new Dokument(db.getKlient("K001"), 1);
		db.salvestaDokument(d);
		KliendikaartActivity kaart = ava(KliendikaartActivity.class, intent(KliendikaartActivity.class, "kliendikood", "K001"));
		ListView list = kaart.findViewById(R.id.listViewDokumendid);
		// A context-menu info for row 0 carries the stored order's id, as a long press on that row
		// would.
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list.getAdapter().getView(0, null, list), 0, d.ID);
		Menu menu = new PopupMenu(kaart, list).getMenu();
		// A Proxy implements ContextMenu. Calls declared on ContextMenu itself return the proxy so
		// chained header calls work, while every Menu call goes to the PopupMenu's real menu, so
		// the items the screen adds can be found by id.
		kaart.onCreateContextMenu((ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ContextMenu.class},
				(p, m, a) -> m.getDeclaringClass() == ContextMenu.class ? p : m.invoke(menu, a)), list, info);
		MenuItem kasuta = menu.findItem(R.id.menuItemKasutaUueAlusena);
		assertTrue(kasuta.isEnabled());
		kaart.onContextItemSelected(kasuta);
		oota(() -> true);
		// The copy dialog is found by its tag. Its client picker fills in after a wait and must
		// preselect the order's client K001.
		DialogFragment dlg = (DialogFragment) kaart.getSupportFragmentManager().findFragmentByTag(DokumendiKopeerimiseDialog.TAG);
		KliendiValik valik = dlg.getView().findViewById(R.id.viewKliendiValik);
		oota(() -> valik.getValitudKlient() != null);
		assertEquals("K001", valik.getValitudKlient().kood);
		dlg.getView().findViewById(R.id.buttonOK).performClick();
		Intent uus = järgmine(kaart);
		assertEquals(DokumentActivity.class.getName(), uus.getComponent().getClassName());
		// OK starts DokumentActivity with a new document id, and the stored document under it
		// belongs to K001.
		assertNotEquals(d.ID, uus.getLongExtra("tellimus", d.ID));
		assertEquals("K001", db.getDokument(uus.getLongExtra("tellimus", 0)).kliendikood);
	}

	@Test
	public void kliendiInfoLaebKliendikaardiLehe() {
		andmed();
		KliendiInfoActivity info = ava(KliendiInfoActivity.class, intent(KliendiInfoActivity.class, "klient", "K001"));
		assertFalse(info.isFinishing());
		WebView web = info.findViewById(R.id.webViewKliendiInfo);
		// The info page is loaded as a URL ending in the client parameter.
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("&klient=K001"));
	}

	@Test
	public void crmAvabUueTellimuse() {
		andmed();
		// Opened for K001 with liik 1, the order button puts a DokumentFragment on top of the
		// navigator.
		CrmActivity crm = ava(CrmActivity.class, intent(CrmActivity.class, "kliendikood", "K001", "liik", 1));
		crm.findViewById(R.id.buttonTellimus).performClick();
		oota(() -> true);
		assertTrue(crm.screenNavigator.getFragNavController().getCurrentFrag() instanceof DokumentFragment);
	}

	@Test
	public void dokumendiSisustLisatakseKaupu() {
		TellikmaDB db = andmed();
		Dokument d = new Dokument(db.getKlient("K001"), 1);
		db.salvestaDokument(d);
		// The contents screen takes the order by id alone, and adding goods opens KaubadFragment.
		DokumendiSisuActivity sisu = ava(DokumendiSisuActivity.class, intent(DokumendiSisuActivity.class, "tellimus", d.ID));
		sisu.findViewById(R.id.buttonLisaKaup).performClick();
		oota(() -> true);
		assertTrue(sisu.screenNavigator.getFragNavController().getCurrentFrag() instanceof KaubadFragment);
	}

	@Test
	public void küsitlusedJaKüsitlus() {
		andmed();
		GallupidActivity gallupid = ava(GallupidActivity.class, intent(GallupidActivity.class, "kliendikood", "K002"));
		// The surveys listed for K002 include the one checked here by its title.
		assertTrue(tekstid(gallupid.getWindow().getDecorView()).contains("Kliendi rahulolu"));

		// Survey 101 is opened with crm 0 for K001. After finishing, the survey document stored
		// under crm 0, K001 and 101 must have olek 0.
		GallupActivity gallup = ava(GallupActivity.class, intent(GallupActivity.class, "gallup", 101L, "crm", 0L, "kliendikood", "K001"));
		assertTrue(gallup.screenNavigator.getFragNavController().getCurrentFrag() instanceof GallupFragment);
		assertTrue(tekstid(gallup.getWindow().getDecorView()).contains("Kas meie tooted on riiulil?"));
		// finishing the survey goes back from the hosted screen, which closes the Activity
		gallup.findViewById(R.id.buttonLõpeta).performClick();
		oota(gallup::isFinishing);
		assertEquals(0, TellikmaDB.getInstance(gallup).getGallupiDokument(0, "K001", 101).olek);
	}
}
