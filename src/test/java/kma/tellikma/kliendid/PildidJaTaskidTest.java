/*
 * Drives the client card screen under Robolectric to cover two areas: a visit photo is taken
 * through a faked camera result, then e-mailed, commented, tagged and deleted, and tasks are
 * ticked done, created for another agent and opened to fetch their photos. Each test logs in with
 * sisseAndmetega and opens a client card with KlientFragmentTest.kaart. It then works the views
 * directly and checks the result in two places: the database through db(home), and the requests
 * the replacement back-end recorded, looked up by op number. server.clearReceived separates the
 * phases of a test, so that received(op).get(0) is the request of the current step.
 */
package kma.tellikma.kliendid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import kma.tellikma.HomeActivity;
import kma.tellikma.PiltFragment;
import kma.tellikma.R;
import kma.tellikma.Util;
import kma.tellikma.controls.PildidFragment;
import kma.tellikma.data.Crm;
import kma.tellikma.data.Pilt;

/** Visit photos (camera through HomeActivity, one photo's comment and delete, e-mail) and tasks. */
public class PildidJaTaskidTest extends KliendidAppTest {

	/** Answers the camera intent that HomeActivity started with a picture in the file it asked for. */
	static void pildista(HomeActivity home) throws Exception {
		// getNextStartedActivity takes the oldest queued start, so this helper must run right
		// after the camera button; any other activity started in between would fail the action
		// check.
		Intent kaamera = shadowOf(home).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, kaamera.getAction());
		// The picture is written to the path the app itself put in EXTRA_OUTPUT, which is why the
		// result below can carry null data.
		File fail = new File(((Uri) kaamera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The parent folder may not exist in the test file system, and FileOutputStream would
		// throw without it.
		fail.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(fail)) {
			// A 40×30 bitmap compressed to JPEG at quality 90 gives a real, decodable, non-empty
			// image file.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// RESULT_OK with null data is enough, because the app finds the photo at its own output
		// path.
		shadowOf(home).receiveResult(kaamera, Activity.RESULT_OK, null);
		oota(() -> true);
	}

	@Test
	public void aVisitPhotoIsTakenCommentedMailedAndDeleted() throws Exception {
		HomeActivity home = sisseAndmetega("mari", "mari123");
		// Robolectric denies permissions until they are granted, and the camera button needs
		// CAMERA.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		KlientFragment f = KlientFragmentTest.kaart(home, "K001");
		// Starting the visit creates the active Crm that the next line reads, so the two lines
		// cannot swap.
		f.viewKlient.buttonAlusta.performClick();
		Crm crm = db(home).getAktiivneCrm("K001");
		// PildidFragment is added as a child of the card only after the visit starts, so it is
		// awaited before the lookup.
		oota(() -> Util.getFragment(f.getChildFragmentManager(), PildidFragment.class) != null);
		PildidFragment pf = (PildidFragment) Util.getFragment(f.getChildFragmentManager(), PildidFragment.class);
		pf.getView().findViewById(R.id.buttonKaamera).performClick();
		pildista(home);
		// The single photo is now stored against the visit's ID; the later get(0) relies on this
		// count being 1.
		assertEquals(1, db(home).getPildid(crm.ID).size());

		// e-mail of the chosen photos
		ViewGroup pildid = (ViewGroup) ((ViewGroup) pf.getView().findViewById(R.id.piltideNimekiri)).getChildAt(0);
		((android.widget.CheckBox) pildid.getChildAt(0).findViewById(R.id.checkBox)).setChecked(true);
		// Only the first photo's checkbox is ticked, and send must start one ACTION_SEND_MULTIPLE
		// intent.
		pf.getView().findViewById(R.id.buttonSaadaPildid).performClick();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, shadowOf(home).getNextStartedActivity().getAction());

		// one photo: comment, then delete
		if (!(praegune(home) instanceof PiltFragment))
			pildid.getChildAt(0).findViewById(R.id.imageView).performClick();
		// The thumbnail click is skipped if PiltFragment is already showing; either way the test
		// waits until it is the current screen.
		oota(() -> praegune(home) instanceof PiltFragment);
		PiltFragment pilt = (PiltFragment) praegune(home);
		android.widget.EditText kommentaar = pilt.getView().findViewById(R.id.editKommentaar);
		// There is no save button: the next database read must already see the typed comment.
		kommentaar.setText("Riiul korras");
		Pilt kirje = db(home).getPildid(crm.ID).get(0);
		assertEquals("Riiul korras", db(home).getPilt(kirje.failinimi).kommentaar);
		ViewGroup tagid = pilt.getView().findViewById(R.id.viewTagid);      // tags of op 50
		Chip tag = (Chip) tagid.getChildAt(0);
		tag.setChecked(true);
		// Checking the first chip stores that chip's own text as the photo's tag.
		assertEquals(tag.getText().toString(), db(home).getPilt(kirje.failinimi).tag);
		// a refresh of the tag list (event 34) shows the tag just chosen
		org.greenrobot.eventbus.EventBus.getDefault().post(new kma.tellikma.common.MessageEvent(34));
		oota(() -> true);
		// The rebuilt chip list must show the stored tag as checked again.
		assertTrue(((Chip) tagid.getChildAt(0)).isChecked());
		valiMenüüst(home, pilt, R.id.menuKustuta);
		// Confirming the delete removes the record and returns to the client card, as the next two
		// asserts show.
		vastaDialoogile(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, db(home).getPildid(crm.ID).size());
		assertTrue(praegune(home) instanceof KlientFragment);
	}

	@Test
	public void tasksAreTickedDoneAndANewOneIsGivenToAnAgent() {
		HomeActivity home = sisseAndmetega("mari", "mari123");
		KlientFragment f = KlientFragmentTest.kaart(home, "K001");
		TaskidFragment t = (TaskidFragment) f.getChildFragmentManager().findFragmentByTag("taskid");
		// Rows appear only after the task list has loaded, so the first row is awaited before its
		// checkbox is clicked.
		oota(() -> t.taskAdapter.getItemCount() > 0);
		rida(t.listTaskid).getChildAt(0).findViewById(R.id.checkBoxTehtud).performClick();
		// Ticking a task done sends an op 22 request asynchronously, so the test waits for it.
		oota(() -> !server.received(22).isEmpty());
		Map<String, Object> tehtud = (Map<String, Object>) server.received(22).get(0).get("andmed");
		// The recorded request's numbers are Long, so the id is written 201L; an int literal would
		// box to Integer and equals would fail.
		assertEquals(201L, tehtud.get("id"));

		// The earlier tick's op 22 request is cleared, so get(0) below is the new task's.
		server.clearReceived();
		t.getView().findViewById(R.id.imageButtonUusTask).performClick();
		// The agent list adapter is set only after the user list arrives (op 25), so both
		// conditions are awaited.
		oota(() -> praegune(home) instanceof TaskFragment && ((TaskFragment) praegune(home)).listKasutaja.getAdapter() != null);
		TaskFragment uus = (TaskFragment) praegune(home);
		assertTrue(KlientFragmentTest.küsitud(25));
		uus.editTaskiNimetus.setText("Uuenda hinnasildid");
		uus.buttonKasutajaOtsing.performClick();                      // the agent search (OtsingListView)
		// The agent search opens in a popup window, whose content view holds the filter field and
		// the result list.
		android.view.View otsing = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((android.widget.EditText) otsing.findViewById(R.id.editOtsing)).setText("jaan");
		((android.widget.ListView) otsing.findViewById(R.id.listView)).performItemClick(null, 0, 0);
		// Filtering and then clicking row 0 must select the matching agent in listKasutaja.
		assertEquals("jaan", ((kma.tellikma.data.Kasutaja) uus.listKasutaja.getSelectedItem()).kasutajanimi);
		// 5 × 86 400 000 ms gives a deadline five days from now.
		long tähtaeg = System.currentTimeMillis() + 5 * 86400000L;
		valiKuupäev(uus.kuupäevaValik, tähtaeg);
		server.setViga(22, "Agent puudub");                 // refused: the screen stays
		uus.buttonSalvesta.performClick();
		// The refusal shows a dialog containing R.string.viga, and the next line checks that the
		// task screen was not left.
		oota(() -> tekstid(viimaneDialoog().getWindow().getDecorView()).contains(home.getString(R.string.viga)));
		assertSame(uus, praegune(home));
		server.clearErrors();
		uus.buttonSalvesta.performClick();
		oota(() -> !server.received(22).isEmpty());
		Map<String, Object> saadetud = (Map<String, Object>) server.received(22).get(0).get("andmed");
		assertEquals("Uuenda hinnasildid", saadetud.get("nimetus"));
		assertEquals("jaan", saadetud.get("kasutaja"));
		// The deadline is sent as yyyy-MM-dd; the same formatter on the same millis gives the
		// expected string in local time.
		assertEquals(android.text.format.DateFormat.format("yyyy-MM-dd", tähtaeg).toString(), saadetud.get("tähtaeg"));
		// Once the save succeeds, the screen returns to the same client card instance.
		oota(() -> praegune(home) == f);
	}

	@Test
	public void aTasksPhotosAreFetched() {
		HomeActivity home = sisseAndmetega("mari", "mari123");
		KlientFragment f = KlientFragmentTest.kaart(home, "K002");
		TaskidFragment t = (TaskidFragment) f.getChildFragmentManager().findFragmentByTag("taskid");
		oota(() -> t.taskAdapter.getItemCount() > 0);
		RecyclerView list = rida(t.listTaskid);
		// Every visible row whose texts contain the task name is clicked, so the test does not
		// depend on the row's position.
		for (int i = 0; i < list.getChildCount(); i++)
			if (tekstid(list.getChildAt(i)).contains("Pildista väljapanek")) list.getChildAt(i).performClick();
		oota(() -> praegune(home) instanceof TaskFragment);
		// Opening this task must request op 39, which the test awaits through
		// KlientFragmentTest.küsitud.
		oota(() -> KlientFragmentTest.küsitud(39));
	}
}
