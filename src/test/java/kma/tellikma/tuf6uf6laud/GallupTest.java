package kma.tellikma.tuf6uf6laud;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import kma.tellikma.HomeActivity;
import kma.tellikma.R;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.kliendid.KlientFragment;
import kma.tellikma.kufcsitlused.GallupFragment;
import kma.tellikma.kufcsitlused.GallupidFragment;

public class GallupTest extends I6AppTest {

	/** Client K002's card, a visit started there, and its survey list. */
	private GallupidFragment küsitlused(HomeActivity home) {
		laeAndmed(home);
		home.screenNavigator.navigateKlient("K002");
		oota(() -> praegune(home) instanceof KlientFragment && praegune(home).getView() != null);
		praegune(home).getView().findViewById(R.id.buttonAlusta).performClick();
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
		vali(küsimused, 2);
		leia(küsimused, android.widget.CheckBox.class, new int[] {1}).performClick();
		// autosave: a survey document (kind 7) with the answers, waiting (olek 1)
		TellikmaDB db = TellikmaDB.getInstance(home);
		Dokument dok = db.getGallupiDokument(g.getArguments().getLong("crm"), "K002", 102);
		assertEquals(7, dok.liik);
		assertEquals(1, dok.olek);
		assertEquals(2, db.getGallupiVastused(dok.ID).size());
		g.getView().findViewById(R.id.buttonLõpeta).performClick();
		oota(() -> praegune(home) instanceof GallupidFragment);
		assertEquals(0, db.getDokument(dok.ID).olek);

		home.screenNavigator.navigateBack();
		oota(() -> praegune(home) instanceof KlientFragment);
		praegune(home).getView().findViewById(R.id.buttonLõpeta).performClick();
		jah();
		oota(() -> server.received(12).size() == 1 && server.received(16).size() == 1);
		List<Map<String, Object>> vastused = (List<Map<String, Object>>) server.received(16).get(0).get("andmed");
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
		leia(g.getView(), android.widget.CheckBox.class, new int[] {0}).performClick();
		Dokument dok = TellikmaDB.getInstance(home).getGallupiDokument(g.getArguments().getLong("crm"), "K002", 102);
		android.view.Menu menu = new android.widget.PopupMenu(home, g.getView()).getMenu();
		home.getMenuInflater().inflate(R.menu.gallup_menu, menu);
		g.onOptionsItemSelected(menu.findItem(R.id.menuKustutaGallup));
		jah();
		assertNull(TellikmaDB.getInstance(home).getDokument(dok.ID));
		oota(() -> praegune(home) instanceof GallupidFragment);
	}
}
