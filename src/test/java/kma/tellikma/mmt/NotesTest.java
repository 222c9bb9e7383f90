package kma.tellikma.mmt;

import static org.junit.Assert.*;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import kma.tellikma.HomeActivity;
import kma.tellikma.NoteFragment;
import kma.tellikma.NotesFragment;
import kma.tellikma.R;
import kma.tellikma.controls.KuupaevaValik;

public class NotesTest extends TelemaAppTest {

	/** Client card, notes: a new note with a due date and text is saved and sent to Telema as a CRM document. */
	@Test
	public void uusMärgeSaadetakseTelemasse() {
		HomeActivity home = laeTelemaAndmed(käivitaTelema("mari", "mari123"));
		menüü(kliendikaart(home, "TK001"), R.id.menuMärkmed);
		oota(() -> praegune(home) instanceof NotesFragment && praegune(home).getView() != null);
		praegune(home).getView().findViewById(R.id.buttonUusNote).performClick();
		oota(() -> praegune(home) instanceof NoteFragment && praegune(home).getView() != null);
		android.view.View v = praegune(home).getView();
		// without a due date the note cannot be saved
		assertFalse(v.findViewById(R.id.buttonSalvesta).isEnabled());
		((KuupaevaValik) v.findViewById(R.id.kuupäevaValik)).näitaKpvValikut();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		oota(() -> v.findViewById(R.id.buttonSalvesta).isEnabled());
		((EditText) v.findViewById(R.id.editNoteSisu)).setText("Helista juhatajale");
		v.findViewById(R.id.buttonSalvesta).performClick();
		oota(() -> !telema.received("crm").isEmpty());
		assertTrue(telema.received("crm").get(0).contains("Helista juhatajale"));
	}

	/** Main menu, notes: every client's open notes; one opened and marked done is sent, deleted and leaves the list. */
	@Test
	public void põhimenüüMärgeTehtudSaadetakse() {
		HomeActivity home = laeTelemaAndmed(käivitaTelema("mari", "mari123"));
		kma.tellikma.data.TellikmaDB db = kma.tellikma.data.TellikmaDB.getInstance(home);
		kma.tellikma.data.Task note = new kma.tellikma.data.Task();
		note.kliendikood = "TK003";
		note.liik = kma.tellikma.data.Task.NOTE;
		note.tähtaeg = kma.tellikma.Util.getDateOnlyMillis(System.currentTimeMillis() + 86400000L);
		note.nimetus = "Uus hinnakiri";
		db.salvestaTask(note);
		menüü(praegune(home), R.id.menuMärkmed);
		oota(() -> praegune(home) instanceof NotesFragment && praegune(home).getView() != null);
		android.widget.ListView list = praegune(home).getView().findViewById(R.id.listViewNotes);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		oota(() -> praegune(home) instanceof NoteFragment && praegune(home).getView() != null);
		praegune(home).getView().findViewById(R.id.buttonTehtud).performClick();
		jah();
		oota(() -> !telema.received("crm").isEmpty());
		assertTrue(telema.received("crm").get(0).contains("Uus hinnakiri"));
		oota(() -> praegune(home) instanceof NotesFragment && db.getTask(note.ID) == null);   // done and sent: gone
		assertEquals(0, ((android.widget.ListView) praegune(home).getView().findViewById(R.id.listViewNotes)).getAdapter().getCount());
	}
}
