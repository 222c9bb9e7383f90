/*
 * Robolectric tests for the older layer's notes, tasks, recent orders, settings, users, map and
 * notification screens. Each screen is opened with ava on data loaded by andmed. The tests check
 * what a button starts through järgmine, what was stored in TellikmaDB or KasutajadDB, and what
 * the shared server logged under op 22 for tasks.
 */
package kma.tellikma.vanad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import kma.tellikma.DokumentActivity;
import kma.tellikma.KasutajadActivity;
import kma.tellikma.MaakaartActivity;
import kma.tellikma.NoteActivity;
import kma.tellikma.NotesActivity;
import kma.tellikma.NotificationActivity;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.SeadedActivity;
import kma.tellikma.TaskActivity;
import kma.tellikma.TaskidActivity;
import kma.tellikma.ViimasedTellimusedActivity;
import kma.tellikma.data.KasutajadDB;
import kma.tellikma.data.Task;
import kma.tellikma.data.TellikmaDB;

/** Notes, tasks, recent orders, settings and the small screens of the older layer. */
public class MuudTest extends VanadTest {

	@Test
	public void märkmedJaUusMärge() {
		TellikmaDB db = andmed();
		// A stored task of kind Note for K001 is what the notes list must show.
		Task t = new Task();
		t.kliendikood = "K001";
		t.liik = "Note";
		t.nimetus = "Vana märge";
		t.tähtaeg = System.currentTimeMillis();
		db.salvestaTask(t);
		NotesActivity notes = ava(NotesActivity.class, intent(NotesActivity.class, "kliendikood", "K001"));
		assertTrue(tekstid(notes.getWindow().getDecorView()).contains("Vana märge"));
		// The new-note button passes the client code on to NoteActivity.
		notes.findViewById(R.id.buttonUusNote).performClick();
		Intent uus = järgmine(notes);
		assertEquals(NoteActivity.class.getName(), uus.getComponent().getClassName());
		assertEquals("K001", uus.getStringExtra("kliendikood"));
		// a note of the list opens by its id alone
		shadowOf((ListView) notes.findViewById(R.id.listViewNotes)).performItemClick(0);
		NoteActivity note = ava(NoteActivity.class, järgmine(notes));
		assertFalse(note.isFinishing());
		assertTrue(tekstid(note.getWindow().getDecorView()).contains("Vana märge"));
	}

	@Test
	public void viimaseTellimuseKoopia() {
		TellikmaDB db = andmed();
		ViimasedTellimusedActivity viimased = ava(ViimasedTellimusedActivity.class, intent(ViimasedTellimusedActivity.class, "kliendikood", "K001"));
		// The recent orders arrive after a wait, and the hidden waiting text marks that the HTML
		// with order 901 is loaded.
		oota(() -> viimased.findViewById(R.id.textOota).getVisibility() != android.view.View.VISIBLE);
		WebView web = viimased.findViewById(R.id.webViewOrders);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("901"));
		((ViimasedTellimusedActivity.JavaScriptInterface) shadowOf(web).getJavascriptInterface("java")).uusDokument("901");
		oota(viimased::isFinishing);
		Intent dok = järgmine(viimased);
		assertEquals(DokumentActivity.class.getName(), dok.getComponent().getClassName());
		assertEquals(2, db.getDokumendiRead(dok.getLongExtra("tellimus", 0)).size());
	}

	@Test
	public void seadeteSalvestamine() {
		andmed();
		long id = Seaded.kasutaja.ID;
		SeadedActivity seaded = ava(SeadedActivity.class, intent(SeadedActivity.class, "kasutaja", id));
		((EditText) seaded.findViewById(R.id.editKirjeldus)).setText("Uus kirjeldus");
		// Saving from the menu closes the screen, and the new description is read back from
		// KasutajadDB under the same user id.
		menüü(seaded, R.id.menuSalvesta);
		oota(seaded::isFinishing);
		assertEquals("Uus kirjeldus", new KasutajadDB(seaded).getKasutaja(id).kirjeldus);
	}

	@Test
	public void seadetestKasutajateNimekirja() {
		andmed();
		SeadedActivity seaded = ava(SeadedActivity.class, intent(SeadedActivity.class, "kasutaja", Seaded.kasutaja.ID));
		menüü(seaded, R.id.menuKasutajad);
		Intent i = järgmine(seaded);
		assertEquals(KasutajadActivity.class.getName(), i.getComponent().getClassName());
		KasutajadActivity kasutajad = ava(KasutajadActivity.class, i);
		assertTrue(tekstid(kasutajad.getWindow().getDecorView()).contains("mari"));
	}

	@Test
	public void uusTaskSaadetakse() {
		andmed();
		TaskActivity task = ava(TaskActivity.class, intent(TaskActivity.class, "kliendikood", "K001"));
		((EditText) task.findViewById(R.id.editTaskiNimetus)).setText("Tellida sildid");
		// Saving returns RESULT_OK and sends the task name in an op-22 request.
		task.findViewById(R.id.buttonSalvesta).performClick();
		oota(task::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(task).getResultCode());
		List<Map<String, Object>> saadetud = server.received(22);
		assertTrue(saadetud.toString().contains("Tellida sildid"));
	}

	@Test
	public void taskTehtuks() {
		andmed();
		TaskidActivity taskid = ava(TaskidActivity.class, intent(TaskidActivity.class, "kliendikood", "K001"));
		ListView list = taskid.findViewById(R.id.listViewTaskid);
		oota(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		// The task list loads after a wait. Clicking row 0 selects the task that the comment and
		// the Done button then apply to, and the comment goes out in op 22.
		shadowOf(list).performItemClick(0);
		((EditText) taskid.findViewById(R.id.editTaskiKommentaar)).setText("Sildid korras");
		taskid.findViewById(R.id.buttonTehtud).performClick();
		oota(() -> server.received(22).size() > 0);
		assertTrue(server.received(22).toString().contains("Sildid korras"));
	}

	@Test
	public void maakaartJaTeavitus() {
		andmed();
		assertFalse(ava(MaakaartActivity.class, intent(MaakaartActivity.class)).isFinishing());
		// Without extras the map screen stays open, while the notification screen finishes at
		// once.
		assertTrue(ava(NotificationActivity.class, intent(NotificationActivity.class)).isFinishing());
	}
}
