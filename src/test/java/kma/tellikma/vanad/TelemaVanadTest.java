/*
 * Runs the older layer's client card and note screens against the Telema stub server and checks
 * what reaches it. Each test starts with käivitaTelema for mari and laeTelemaAndmed, opens a
 * screen from an Intent made by VanadTest.intent, fills it in, presses send or save, and reads the
 * uploaded E-Document bodies back from telema.received by action. The contact tests cover a normal
 * send and a resend after an upload failure injected with setViga. The note test covers the crm
 * upload and the stored task.
 */
package kma.tellikma.vanad;

import static org.junit.Assert.*;
import static kma.tellikma.vanad.VanadTest.ava;
import static kma.tellikma.vanad.VanadTest.intent;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import kma.tellikma.NoteActivity;
import kma.tellikma.R;
import kma.tellikma.controls.KuupaevaValik;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.kliendid.KliendikaartEditActivity;
import kma.tellikma.mmt.TelemaAppTest;

/** The screens of the older layer that send to the Telema server. */
public class TelemaVanadTest extends TelemaAppTest {

	@Test
	public void kontaktSaadetakse() {
		TellikmaDB db = TellikmaDB.getInstance(laeTelemaAndmed(käivitaTelema("mari", "mari123")));
		KliendikaartEditActivity edit = ava(KliendikaartEditActivity.class, intent(KliendikaartEditActivity.class, "kliendikood", "TK002"));
		((EditText) edit.findViewById(R.id.editTelefon)).setText("(555) 77-88");
		edit.findViewById(R.id.buttonSaada).performClick();
		// The card finishes after a successful send, and waiting for that makes sure the upload is
		// in received before it is read.
		oota(edit::isFinishing);
		assertTrue(telema.received("partner").get(0).contains("<PhoneNum>555 7788</PhoneNum>"));
		// the sent contact document opens from the client card's list by its id, read-only
		Dokument dok = db.getTellimused("TK002").stream().filter(x -> x.liik == 8).findFirst().get();
		KliendikaartEditActivity saadetud = ava(KliendikaartEditActivity.class, intent(KliendikaartEditActivity.class, "dokument", dok.ID));
		assertEquals("555 7788", ((EditText) saadetud.findViewById(R.id.editTelefon)).getText().toString());
		// A document opened by its id shows the stored phone in its new form and cannot be sent a
		// second time.
		assertFalse(saadetud.findViewById(R.id.buttonSaada).isEnabled());
	}

	/** A contact whose send failed can be sent again when the card is reopened. */
	@Test
	public void ebaõnnestunudKontaktSaadetakseUuesti() {
		laeTelemaAndmed(käivitaTelema("mari", "mari123"));
		// Every partner upload now gets the FILE_INVALID header until clear is called.
		telema.setViga("partner", "FILE_INVALID");
		KliendikaartEditActivity edit = ava(KliendikaartEditActivity.class, intent(KliendikaartEditActivity.class, "kliendikood", "TK002"));
		((EditText) edit.findViewById(R.id.editTelefon)).setText("(555) 77-88");
		edit.findViewById(R.id.buttonSaada).performClick();
		// On failure the card shows an AppCompat alert and stays open instead of finishing.
		oota(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
		assertFalse(edit.isFinishing());
		// Drops the injected error and all stored uploads, so received("partner") below holds only
		// the resend.
		telema.clear();
		// A fresh card for the same client still has the unsent contact: its send button is
		// enabled, and the resend carries the number typed earlier without typing it again.
		KliendikaartEditActivity uuesti = ava(KliendikaartEditActivity.class, intent(KliendikaartEditActivity.class, "kliendikood", "TK002"));
		assertTrue(uuesti.findViewById(R.id.buttonSaada).isEnabled());
		uuesti.findViewById(R.id.buttonSaada).performClick();
		oota(uuesti::isFinishing);
		assertTrue(telema.received("partner").get(0).contains("<PhoneNum>555 7788</PhoneNum>"));
	}

	@Test
	public void märgeSalvestatakseJaSaadetakse() {
		TellikmaDB db = TellikmaDB.getInstance(laeTelemaAndmed(käivitaTelema("mari", "mari123")));
		NoteActivity note = ava(NoteActivity.class, intent(NoteActivity.class, "kliendikood", "TK001"));
		((KuupaevaValik) note.findViewById(R.id.kuupäevaValik)).näitaKpvValikut();
		DatePickerDialog kpv = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Tomorrow comes from the device clock; Calendar.add rolls month and year over, so 31
		// December becomes 1 January of the next year.
		Calendar homme = Calendar.getInstance();
		homme.add(Calendar.DAY_OF_MONTH, 1);
		kpv.updateDate(homme.get(Calendar.YEAR), homme.get(Calendar.MONTH), homme.get(Calendar.DAY_OF_MONTH));
		kpv.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The test waits until the save button is enabled after the date is picked.
		oota(() -> note.findViewById(R.id.buttonSalvesta).isEnabled());
		((EditText) note.findViewById(R.id.editNoteSisu)).setText("Helista homme");
		note.findViewById(R.id.buttonSalvesta).performClick();
		oota(note::isFinishing);
		assertTrue(telema.received("crm").get(0).contains("Helista homme"));
		// The saved note is stored as a Note task of TK001 whose olek is 1 after the save and
		// send.
		assertEquals(1, db.getTaskid("TK001", "Note").get(0).olek);
	}
}
