package kma.tellikma.mmt;

import static org.junit.Assert.*;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.shadows.ShadowDialog;

import kma.tellikma.HomeActivity;
import kma.tellikma.R;
import kma.tellikma.MainFragment;
import kma.tellikma.Seaded;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.kliendid.mmt.KliendidFragment;

public class MasterdataTest extends TelemaAppTest {

	@Test
	public void andmeteLaadimineTäidabKliendinimekirja() {
		HomeActivity home = laeTelemaAndmed(käivitaTelema("mari", "mari123"));
		TellikmaDB db = TellikmaDB.getInstance(RuntimeEnvironment.getApplication());
		oota(() -> db.getKlient("TK001") != null);
		assertEquals("Telema Pood Kesklinn", db.getKlient("TK001").nimi);
		assertEquals("DEMO01", Seaded.kasutaja.BranchCode);
		MainFragment main = (MainFragment) praegune(home);
		oota(() -> main.getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof KliendidFragment));
		Fragment kliendid = main.getChildFragmentManager().getFragments().stream().filter(f -> f instanceof KliendidFragment).findFirst().get();
		oota(() -> tekstid(kliendid.getView()).contains("Telema Kiosk Mustamäe"));
	}

	@Test
	public void valeParoolTeatatakseTelemaPäisest() {
		HomeActivity home = laeTelemaAndmed(käivitaTelema("mari", "vale"));
		oota(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && tekstid(ShadowDialog.getLatestDialog().getWindow().getDecorView())
				.contains(home.getString(R.string.teade_valeKasutajaVõiParool)));
		assertNull(TellikmaDB.getInstance(RuntimeEnvironment.getApplication()).getKlient("TK001"));
	}
}
