/*
 * Robolectric tests of KaubadFragment, the products tab, opened inside a new document or as a tab
 * on the main screen. The tests use the options menu, the group dialog, the filter checkboxes, the
 * sort dialog and its picture grid, and three scan sources. They check the list contents, which
 * screen is current, the requests the test server received, or the latest toast. The tests share
 * the inherited home field, which some of them set by logging in.
 */
package kma.tellikma.tellimused;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Menu;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import kma.tellikma.BluetoothLugeja;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.data.Kaubagrupp;
import kma.tellikma.kaubad.KaubaRidaView;
import kma.tellikma.kaubad.KaubadFragment;
import kma.tellikma.kaubad.KaupFragment;

/** The products tab of a document: menu, groups, sort settings and picture grid, scans. */
public class KaubadTest extends TellimusAlus {

	/**
	 * A new PopupMenu is filled on each call, so item titles such as the sum reflect the
	 * fragment's state at the moment of the call.
	 */
	Menu menüü(KaubadFragment kaubad) {
		Menu menu = new PopupMenu(home, kaubad.getView()).getMenu();
		kaubad.onCreateOptionsMenu(menu, home.getMenuInflater());
		return menu;
	}

	@Test
	public void menüüSummaJaHinnakirjaUuendus() {
		DokumentFragment dok = uusDokument("K001");
		KaubadFragment kaubad = avaKaubad(dok);
		kiirsisestus(kaubad, "P001", "10");
		// Quick entry of 10 of P001 must make the sum item's title read 8.9 in numberViewFormat.
		assertEquals(Seaded.numberViewFormat.format(8.9), menüü(kaubad).findItem(R.id.menuSumma).getTitle().toString());
		// Earlier requests are cleared, so the wait can only match a request sent by the
		// price-list refresh.
		server.clearReceived();
		kaubad.onOptionsItemSelected(menüü(kaubad).findItem(R.id.menuUuendaHinnad));
		// Matches a request whose op is 9 and whose query names client K001.
		oota(() -> server.requests().stream().anyMatch(r -> ((Number) r.get("op")).intValue() == 9
				&& "K001".equals(((java.util.Map<?, ?>) r.get("query")).get("klient"))));
	}

	@Test
	public void kaubadTabNäitabKaupuJaKaarti() {
		home = logiSisse("mari", "mari123");
		laeAndmed(home);
		com.google.android.material.tabs.TabLayout tabs = praegune(home).getView().findViewById(R.id.tabLayout);
		// Tabs are matched by their text, not their index, so the test does not depend on tab
		// order.
		for (int i = 0; i < tabs.getTabCount(); i++)
			if (home.getString(R.string.kaubad).equals(String.valueOf(tabs.getTabAt(i).getText()))) tabs.selectTab(tabs.getTabAt(i));
		// The fragment must be resumed before the cast and the list checks below.
		oota(() -> praegune(home).getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof KaubadFragment && f.isResumed()));
		KaubadFragment kaubad = (KaubadFragment) praegune(home).getChildFragmentManager().getFragments().stream()
				.filter(f -> f instanceof KaubadFragment).findFirst().get();
		ootaKaupu(kaubad, "P001", "P002", "P003", "P004", "P005");
		klikk(rida(kaubad, "P004"), R.id.viewRida);
		oota(() -> praegune(home) instanceof KaupFragment);
		android.view.View kaart = praegune(home).getView();
		// The card shows the product name and the price 1.1 in hindViewFormat.
		assertTrue(tekstid(kaart).contains("Sepik 400 g"));
		assertTrue(tekstid(kaart).contains(Seaded.hindViewFormat.format(1.1)));
		assertFalse(kaart.findViewById(R.id.buttonSalvesta).isShown()); // no document: nothing to save into
	}

	@Test
	public void kaubagrupiValikJaOtsing() {
		DokumentFragment dok = uusDokument("K001");
		KaubadFragment kaubad = avaKaubad(dok);
		klikk(kaubad.getView(), R.id.buttonGrupid);
		ListView grupid = ShadowDialog.getLatestDialog().findViewById(R.id.listViewGrupid);
		int leib = -1;
		// Finds the group's position by nimetus, not by a fixed index.
		for (int i = 0; i < grupid.getCount(); i++)
			if ("Leib ja sai".equals(((Kaubagrupp) grupid.getItemAtPosition(i)).nimetus)) leib = i;
		grupid.performItemClick(null, leib, 0);
		RecyclerView list = kaubad.getView().findViewById(R.id.listKaubad);
		// The group "Leib ja sai" is expected to hold exactly two products, and both rows must
		// belong to it.
		oota(() -> list.getChildCount() == 2);
		for (int i = 0; i < 2; i++)
			assertEquals("Leib ja sai", ((KaubaRidaView) list.getChildAt(i)).getKaup().grupp);
		otsi(kaubad, "Sepik");
		// Searching "Sepik" inside the chosen group narrows the list to P004 alone.
		oota(() -> list.getChildCount() == 1 && ((KaubaRidaView) list.getChildAt(0)).getKaup().kood.equals("P004"));
	}

	/** Waits until the list holds just these products. */
	static void ootaKaupu(KaubadFragment kaubad, String... koodid) {
		RecyclerView list = kaubad.getView().findViewById(R.id.listKaubad);
		// Compares the sorted codes in the adapter's read list with koodid in the order given, so
		// callers must list codes in ascending order. The check looks at adapter data, not at the
		// rows on screen.
		oota(() -> ((kma.tellikma.common.BaseRecyclerAdapter<kma.tellikma.data.Kaup, ?>) list.getAdapter()).read.stream()
				.map(k -> k.kood).sorted().collect(java.util.stream.Collectors.toList()).equals(java.util.List.of(koodid)));
	}

	@Test
	public void filtridViimasedTellitudUudistoodeJaPuhastus() {
		// After a sent order of 50 of P003, only P003 passes the last-ordered filter.
		KaubadFragment kaubad = avaKaubad(pärastSaadetutTellimust("P003", "50"));
		klikk(kaubad.getView(), R.id.buttonFiltrid);
		android.widget.CheckBox viimased = kaubad.getView().findViewById(R.id.checkBoxViimased5);
		assertTrue(viimased.isShown());
		viimased.performClick();
		ootaKaupu(kaubad, "P003");
		// The second click clears that filter, so the new-product filter is tested on its own and
		// leaves P002.
		viimased.performClick();
		kaubad.getView().findViewById(R.id.checkBoxUudistoode).performClick();
		ootaKaupu(kaubad, "P002");
		// Clearing brings back all five products.
		klikk(kaubad.getView(), R.id.buttonPuhasta);
		ootaKaupu(kaubad, "P001", "P002", "P003", "P004", "P005");
	}

	@Test
	public void sorteerimiseSeadedJaPildigaNimekiri() {
		DokumentFragment dok = uusDokument("K001");
		Seaded.kasutaja.piltidegaKaubakataloog = true; // the op-14 setting "piltidegatootekataloog"
		// Pictures start off; the checkPildid click in the dialog turns them on, so the grid
		// appears.
		Seaded.kasutaja.kaubalistPiltidega = false;
		{
			KaubadFragment kaubad = avaKaubad(dok);
			kaubad.onOptionsItemSelected(menüü(kaubad).findItem(R.id.menuSorteerimine));
			oota(() -> kaubad.getChildFragmentManager().findFragmentByTag("sorteerimisseaded") != null);
			AlertDialog d = (AlertDialog) ((DialogFragment) kaubad.getChildFragmentManager().findFragmentByTag("sorteerimisseaded")).getDialog();
			d.findViewById(R.id.radioKood).performClick();
			d.findViewById(R.id.radioKahanev).performClick();
			d.findViewById(R.id.checkPildid).performClick();
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			GridView grid = kaubad.getView().findViewById(R.id.gridviewKaubad);
			oota(() -> grid.isShown() && grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
			// Sorting by code in descending order puts P005 first among P001 to P005.
			assertEquals("P005", ((kma.tellikma.data.Kaup) grid.getAdapter().getItem(0)).kood);
			grid.performItemClick(null, 0, 0);
			oota(() -> praegune(home) instanceof KaupFragment);
			tagasi();
			oota(() -> praegune(home) == kaubad);
			// pictures off, as the sort dialog saves it: until the new list comes, the grid still gets its rows
			Seaded.kasutaja.kaubalistPiltidega = false;
			assertNotNull(grid.getAdapter().getView(1, null, grid));
		}
	}

	@Test
	public void pildigaNimekiriLäbimüüdudKaupadeDokumendilEiAvaKaarti() {
		home = logiSisse("mari", "mari123");
		laeAndmed(home);
		Seaded.kasutaja.piltidegaKaubakataloog = true;
		Seaded.kasutaja.kaubalistPiltidega = true;
		// A document of kind 9 with sold-out marking turned on; tapping a grid item here must not
		// open a card.
		Seaded.kasutaja.dokLäbimüüdudKaubad = true; // kind 9, sold-out marking, for clients without their own kinds
		home.screenNavigator.navigateUusDokument("K001", 9, null);
		oota(() -> praegune(home) instanceof DokumentFragment);
		KaubadFragment kaubad = avaKaubad((DokumentFragment) praegune(home));
		GridView grid = kaubad.getView().findViewById(R.id.gridviewKaubad);
		oota(() -> grid.isShown() && grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		grid.performItemClick(null, 0, 0);
		// The condition is already true; the wait only comes before the assertion that the current
		// screen has not changed.
		oota(() -> true);
		assertSame(kaubad, praegune(home));
	}

	@Test
	public void skännidKaameraBluetoothiJaSkänneriga() throws Exception {
		DokumentFragment dok = uusDokument("K001");
		KaubadFragment kaubad = avaKaubad(dok);
		// Each scan opens the product card, and the test goes back before the next scan so that
		// each source starts from the list.
		kaameraSkänn(kaubad.getView(), "4740000000035");
		oota(() -> praegune(home) instanceof KaupFragment);
		tagasi();
		oota(() -> praegune(home) == kaubad);
		// A DataWedge-style broadcast carrying the code in the data_string extra.
		home.sendBroadcast(new Intent("datawedge.kma").putExtra("com.symbol.datawedge.data_string", "4740000000011"));
		oota(() -> praegune(home) instanceof KaupFragment);
		tagasi();
		oota(() -> praegune(home) == kaubad);
		// getDeclaredMethod and invoke with a null target reach the static saadaSõnum directly,
		// sending the code the way a Bluetooth reader message would.
		Method saada = BluetoothLugeja.class.getDeclaredMethod("saadaSõnum", int.class, String.class);
		saada.setAccessible(true);
		saada.invoke(null, BluetoothLugeja.JOONKOOD, "4740000000028");
		oota(() -> praegune(home) instanceof KaupFragment);
		tagasi();
		oota(() -> praegune(home) == kaubad);
		// An unknown code gives the teade_eiLeidnud toast instead of a card.
		saada.invoke(null, BluetoothLugeja.JOONKOOD, "123");
		oota(() -> kaubad.getString(R.string.teade_eiLeidnud).equals(ShadowToast.getTextOfLatestToast()));
	}
}
