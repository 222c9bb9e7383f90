package kma.tellikma.mmt;

import static org.junit.Assert.*;

import android.widget.ListView;

import org.junit.Test;

import kma.tellikma.HomeActivity;
import kma.tellikma.R;
import kma.tellikma.data.Klient;
import kma.tellikma.kliendid.mmt.KliendidFragment;
import kma.tellikma.kliendid.mmt.KliendikaartFragment;

public class KliendidTest extends TelemaAppTest {

	private static String kliendid(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) sb.append(((Klient) list.getAdapter().getItem(i)).kood).append(' ');
		return sb.toString();
	}

	/** Kliendid tab: the planned-today and planned-tomorrow filters follow crm.xml's next visits; a row opens the card. */
	@Test
	public void tänasedJaHomsedKliendidNingKliendikaart() {
		HomeActivity home = laeTelemaAndmed(käivitaTelema("mari", "mari123"));
		KliendidFragment f = tab(home, KliendidFragment.class);
		ListView list = f.getView().findViewById(R.id.listViewKliendid);
		oota(() -> kliendid(list).contains("TK003"));
		f.getView().findViewById(R.id.checkBoxTänased).performClick();
		oota(() -> kliendid(list).equals("TK001 "));
		f.getView().findViewById(R.id.checkBoxTänased).performClick();
		f.getView().findViewById(R.id.checkBoxHomsed).performClick();
		oota(() -> kliendid(list).equals("TK002 "));
		list.getAdapter().getView(0, null, list).findViewById(R.id.viewRida).performClick();
		oota(() -> praegune(home) instanceof KliendikaartFragment && praegune(home).getView() != null);
		assertTrue(tekstid(praegune(home).getView()).contains("Telema Kiosk Mustamäe"));
	}
}
