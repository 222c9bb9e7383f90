package kma.tellikma.mmt;

import static org.junit.Assert.*;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import kma.tellikma.CrmFragment;
import kma.tellikma.HomeActivity;
import kma.tellikma.R;
import kma.tellikma.data.Crm;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.kliendid.mmt.KliendikaartFragment;

public class CrmTest extends TelemaAppTest {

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
		crm.getView().findViewById(R.id.buttonSaada).performClick();
		jah();
		oota(() -> !telema.received("crm").isEmpty());
		assertTrue(telema.received("crm").get(0).contains("<PartnerCode>TK001</PartnerCode>"));
		TellikmaDB db = TellikmaDB.getInstance(RuntimeEnvironment.getApplication());
		oota(() -> db.getEvents(1).stream().anyMatch(c -> c.kliendikood.equals("TK001")));
	}

	@Test
	public void kohustuslikuKüsitlusetaVisiitiEiLõpetata() {
		HomeActivity home = laeTelemaAndmed(käivitaTelema("mari", "mari123"));
		CrmFragment crm = visiit(home, "TK003");
		crm.getView().findViewById(R.id.buttonLõpeta).performClick();
		oota(() -> true);
		assertEquals(crm.getString(R.string.teade_täidaKüsimustik), ShadowToast.getTextOfLatestToast());
		assertSame(crm, praegune(home));
		assertTrue(telema.received("crm").isEmpty());
	}
}
