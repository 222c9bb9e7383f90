/*
 * Checks two screens over the data that TelemaAppTest's setup loads. Picking a group in the
 * products tab's group dialog narrows the list to that group's products. A product card opened
 * from a new order for TK001 shows a price history. Every step goes through the real views and
 * waits until each screen is current and built before reading it.
 */
package kma.tellikma.tellimused;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import kma.tellikma.HomeActivity;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.data.Kaubagrupp;
import kma.tellikma.kaubad.KaubadFragment;
import kma.tellikma.kaubad.KaupFragment;
import kma.tellikma.mmt.TelemaAppTest;

/** The Telema forms of the products tab's group picker (KaubagrupidDialog) and of the card's price history. */
public class TelemaKaubadTest extends TelemaAppTest {

	@Test
	public void grupiValikJaKaardiHinnaAjalugu() {
		HomeActivity home = laeTelemaAndmed(käivitaTelema("mari", "mari123"));
		KaubadFragment kaubad = tab(home, KaubadFragment.class);
		kaubad.getView().findViewById(R.id.buttonGrupid).performClick();
		ListView grupid = ShadowDialog.getLatestDialog().findViewById(R.id.listViewGrupid);
		// Walks the dialog's list until the group named Maiustused; the group is expected to be in
		// the list.
		int i = 0;
		while (!"Maiustused".equals(((Kaubagrupp) grupid.getItemAtPosition(i)).nimetus)) i++;
		grupid.performItemClick(null, i, 0);
		// The group's chocolate is listed, and a juice from another group is not.
		oota(() -> tekstid(kaubad.getView()).contains("Šokolaad 100g"));
		assertFalse(tekstid(kaubad.getView()).contains("Mahl õun 1l"));

		kliendikaart(home, "TK001").getView().findViewById(R.id.buttonUusTellimus).performClick();
		oota(() -> praegune(home) instanceof DokumentFragment && praegune(home).getView() != null);
		praegune(home).getView().findViewById(R.id.buttonTellimuseSisu).performClick();
		oota(() -> praegune(home) instanceof KaubadFragment && praegune(home).getView() != null);
		EditText otsing = praegune(home).getView().findViewById(R.id.editTextOtsing);
		otsing.requestFocus();
		otsing.setText("mahl");
		RecyclerView list = praegune(home).getView().findViewById(R.id.listKaubad);
		// The search for mahl leaves exactly one row, and its tap opens the card.
		oota(() -> list.getChildCount() == 1);
		list.getChildAt(0).findViewById(R.id.viewRida).performClick();
		oota(() -> praegune(home) instanceof KaupFragment && praegune(home).getView() != null);
		String ajalugu = tekstid(praegune(home).getView().findViewById(R.id.hinnaAjaluguView));
		// TK001 has no prices of its own: those of its price category (pricat.xml)
		assertTrue(ajalugu, ajalugu.contains(home.getString(R.string.periood)) && ajalugu.contains(Seaded.hindViewFormat.format(1.5)));
	}
}
