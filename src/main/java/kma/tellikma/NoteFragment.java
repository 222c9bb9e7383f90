/*
 * Shows and edits one client note, stored as a Task of kind "Note" and looked up by client code,
 * deadline and kind. onCreate finds the note and its client from the arguments, or builds a blank
 * note for the client, and leaves the screen at once when no client is found. onCreateView wires a
 * date picker, a text field and three buttons, and switches between a read-only view for saved
 * notes and an edit view for new ones. Saving or marking done writes the task locally, sends it to
 * the server and navigates back when the server answers or fails. A back press asks whether
 * unsaved edits should be saved first.
 */
package kma.tellikma;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.Date;

import kma.tellikma.common.BaseFragment;
import kma.tellikma.controls.KuupaevaValik;
import kma.tellikma.data.Klient;
import kma.tellikma.data.Task;
import kma.tellikma.data.TelliKmaServer;
import kma.tellikma.data.TellikmaDB;

public class NoteFragment extends BaseFragment {
   private static final String PARAM_ID = "id";
   public static final String PARAM_KLIENT = "klient";
   private Klient klient = null;
   TellikmaDB db = null;
   Task note = null;
   TextView textKpv;
   EditText editSisu;
   KuupaevaValik kuupäevaValik;
   TextView textNoteSisu;
   Button buttonSalvesta;
   Button buttonMuuda;
   Button buttonTehtud;
   /**
    * Holds the server request in flight so its listener can be detached in onStop or replaced by
    * the next send.
    */
   TelliKmaServer salvestaServer;
   TelemaServer server;
   /**
    * Set once the user declines to save on the back prompt, so any later onBackPressed call skips
    * the dialog.
    */
   boolean väljumineKinnitatud = false;

   /**
    * Either argument may be null and only non-null values go into the bundle, so onCreate can tell
    * an existing note from a new note for a client by which keys are present.
    */
   public static Fragment newInstance(Long noteID, String klientKood) {
      Bundle arg = new Bundle();
      if (noteID != null)
         arg.putLong(PARAM_ID, noteID);
      if (klientKood != null)
         arg.putString(PARAM_KLIENT, klientKood);
      NoteFragment ret = new NoteFragment();

      ret.setArguments(arg);
      return ret;
   }

    @Override
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       db = TellikmaDB.getInstance(getContext());
       server = new TelemaServer(getContext());
       Bundle args = getArguments();
       // An ID argument means an existing note, and its own client code wins over any client
       // argument.
       if (args.containsKey(PARAM_ID))
          note = db.getTask(args.getLong(PARAM_ID, 0));
       String klientKood = null;
       if (note != null)
          klientKood = note.kliendikood;
       else
          klientKood = args.getString(PARAM_KLIENT, null);
       if (klientKood != null) {
          // A failed client lookup is swallowed and handled the same as a missing client.
          try {
             klient = db.getKlient(klientKood);
          } catch (Exception ex) {
          }
       }
       // Without a client nothing can be shown, so the screen navigates back and onCreateView
       // later returns null.
       if (klient == null) {
          tagasi();
          return;
       }
       // For a new note the author is the user's name, replaced by the substitute value when that
       // string is not empty.
       if (note == null) {
          note = new Task();
          note.koostaja = Seaded.kasutaja.kasutajanimi;
          if (Seaded.kasutaja.asendatav.length() > 0)
             note.koostaja = Seaded.kasutaja.asendatav;
          note.kliendikood = klient.kood;
          note.liik = "Note";
       }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       View view = inflater.inflate(R.layout.note, container, false);
       // Matches the early exit in onCreate: no views are wired when there is no client.
       if (klient == null)
          return null;
       TextView textKlient = view.findViewById(R.id.textKliendiNimi);
       textKlient.setText(klient.nimi);
       kuupäevaValik = view.findViewById(R.id.kuupäevaValik);
       // Clearing the date resets the deadline to 0 and redraws only if a deadline was set. A date
       // before today, compared by day only, is rejected: the deadline becomes 0, a message is
       // shown and the picker reopens. Example: picking yesterday gives deadline 0, while picking
       // today at any hour is accepted.
       kuupäevaValik.setListener((Date kpv) -> {
             if (kpv == null) {
                if (note.tähtaeg != 0) {
                   note.tähtaeg = 0;
                   kuvaNoteEdit();
                }
                return;
             }
          if (Util.getDateOnlyMillis(kpv.getTime()) >= Util.getDateOnlyMillis(System.currentTimeMillis()))
                note.tähtaeg = kpv.getTime();
             else {
                note.tähtaeg = 0;
                toast(getString(R.string.teade_noteKpvViga));
                kuupäevaValik.näitaKpvValikut();
         }
          // If a stored note already has this client, date and kind, the user picks between
          // editing that note (it replaces the one in memory, ID included) and clearing the date
          // to choose another.
          if (db.getTask(note.kliendikood, note.tähtaeg, note.liik) != null) {
          new AlertDialog.Builder(getContext())
                .setMessage(R.string.teade_muudaNote)
                .setPositiveButton(R.string.jah, (DialogInterface dialog, int which) -> {
                      Task muudetavNote = db.getTask(note.kliendikood, note.tähtaeg, note.liik);
                      if (muudetavNote != null) {
                         note = muudetavNote;
                         kuvaNoteEdit();
                      }
                })
                .setNegativeButton(R.string.ei, (DialogInterface dialog, int which) -> {
                      note.tähtaeg = 0;
                      kuvaNoteEdit();
                      kuupäevaValik.näitaKpvValikut();
                })
                .show();
          } else
                kuvaNoteEdit();
       });
       textKpv = view.findViewById(R.id.textKpv);
       editSisu = view.findViewById(R.id.editNoteSisu);
       editSisu.addTextChangedListener(new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          }

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
          }

          @Override
          public void afterTextChanged(Editable s) {
             // The focus check keeps programmatic setText calls, such as the one in kuvaNoteEdit,
             // from writing into the note, so only typing updates nimetus.
             if (editSisu.isFocused())
                note.nimetus = editSisu.getText().toString();
          }
       });
       textNoteSisu = view.findViewById(R.id.textNoteSisu);
       buttonSalvesta = view.findViewById(R.id.buttonSalvesta);
       buttonSalvesta.setOnClickListener((View v) -> salvestaNote());
       buttonMuuda = view.findViewById(R.id.buttonMuuda);
       buttonMuuda.setOnClickListener((View v) -> kuvaNoteEdit());
       buttonTehtud = view.findViewById(R.id.buttonTehtud);
       buttonTehtud.setOnClickListener((View v) -> noteTehtud());
       // A note with a positive ID counts as saved and opens read-only; any other note opens in
       // edit mode.
       if (note.ID > 0)
               kuvaNoteView();
       else
               kuvaNoteEdit();
       setTitle(getString(R.string.märkmed));
       return view;
    }

    @Override
    public void onStart() {
       super.onStart();
       setTitle(getString(R.string.märkmed));
    }

    @Override
    public void onStop() {
       // Detaching the listener stops a late server reply from calling tagasi after the fragment
       // has stopped.
       if (salvestaServer != null)
          salvestaServer.setListener(null);
       super.onStop();
    }

    /**
     * Edit mode presets the picker from the deadline and keeps the save button and the text field
     * disabled until the deadline is above 0, the same condition salvestaNote checks.
     */
    protected void kuvaNoteEdit() {
       editSisu.setVisibility(View.VISIBLE);
       kuupäevaValik.setVisibility(View.VISIBLE);
       kuupäevaValik.setKpv(note.tähtaeg > 0 ? new Date(note.tähtaeg) : null);
       textNoteSisu.setVisibility(View.GONE);
       textKpv.setVisibility(View.GONE);
       buttonSalvesta.setVisibility(View.VISIBLE);
       buttonMuuda.setVisibility(View.GONE);
       buttonTehtud.setVisibility(View.GONE);
       buttonSalvesta.setEnabled(note.tähtaeg > 0);
       editSisu.setEnabled(note.tähtaeg > 0);
       editSisu.setText(note.nimetus);
    }

    protected void kuvaNoteView() {
       editSisu.setVisibility(View.GONE);
       kuupäevaValik.setVisibility(View.GONE);
       textNoteSisu.setVisibility(View.VISIBLE);
       textKpv.setVisibility(View.VISIBLE);
       buttonSalvesta.setVisibility(View.GONE);
       buttonMuuda.setVisibility(View.VISIBLE);
       buttonTehtud.setVisibility(View.VISIBLE);
       // Read-only mode shows the deadline as day.month.year; the Muuda button switches back to
       // kuvaNoteEdit.
       textKpv.setText(DateFormat.format("dd.MM.yyyy", new Date(note.tähtaeg)));
       textNoteSisu.setText(note.nimetus);
    }

   protected void salvestaNote() {
      // Without a deadline nothing happens, matching the disabled save button.
      if (note.tähtaeg <= 0)
         return;
      note.nimetus = editSisu.getText().toString();
      if (note.nimetus.length() == 0)
         toast(getString(R.string.teade_noteSisuViga));
      else {
         try {
            // Reusing the ID of a stored note with the same client, date and kind makes the save
            // overwrite it instead of adding a second note for that day.
            Task olemasolev = db.getTask(note.kliendikood, note.tähtaeg, note.liik);
            if (olemasolev != null)
               note.ID = olemasolev.ID;
            note.muudetud = System.currentTimeMillis();
            // State 0 marks an open note; noteTehtud sets 2, which the notes list leaves out.
            note.olek = 0;
            db.salvestaTask(note);
            // The local save comes before the send, so the note is kept even if sending fails; an
            // exception in this block is swallowed and no send starts.
            saadaNoteAsync(note);
         } catch (Exception ex) {
         }
      }
   }

   protected void noteTehtud() {
      // After confirmation the note gets state 2 and a new change time, is saved locally and sent,
      // and the send callback then closes the screen.
      new AlertDialog.Builder(getContext())
            .setMessage(R.string.teade_noteDone)
            .setPositiveButton(R.string.jah, (DialogInterface dialog, int which) -> {
                           try {
                              note.olek = 2;
                              note.muudetud = System.currentTimeMillis();
                              db.salvestaTask(note);
                              saadaNoteAsync(note);
                           } catch (Exception ex) {                              
                           }
            })
            .setNegativeButton(R.string.ei, (DialogInterface dialog, int which) -> {
            })
            .show();
   }

   private void saadaNoteAsync(Task note) {
      // Only one send is tracked: the previous request's listener is detached before a new server
      // object replaces it.
      if (salvestaServer != null)
         salvestaServer.setListener(null);
      salvestaServer = getUusTelliKmaServer(true);
      salvestaServer.setListener(new TelliKmaServer.VeebiserverListener() {
         @Override
         public void onResult(Object result) {
            // Success and error both leave the screen; in every path that reaches here the local
            // copy has already been saved.
            tagasi();
         }

         @Override
         public void onError(Exception ex) {
            tagasi();
         }
      });
      näitaOotamiseAkent();
      salvestaServer.saadaNote(note);
   }

    @Override
    public boolean onBackPressed() {
       // Prompts only when kasNoteMuudetud finds unsaved edits, and returns true to consume the
       // back press while the dialog is open. Yes runs salvestaNote, which leaves only after a
       // send starts, so with no deadline or empty text the user stays here. No sets the flag and
       // leaves.
       if (kasNoteMuudetud() && !väljumineKinnitatud) {
          new AlertDialog.Builder(getContext())
                     .setMessage(R.string.teade_kasSalvestada)
                .setPositiveButton(R.string.jah, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                      salvestaNote();
                   }
                })
                .setNegativeButton(R.string.ei, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                      väljumineKinnitatud = true;
                      tagasi();
                   }
                })
                .show();
          return true;
       } else {
          return super.onBackPressed();
       }
    }

   private void tagasi() {
      getScreenNavigator().navigateBack();
   }

   private boolean kasNoteMuudetud() {
      // Read-only mode has nothing unsaved.
      if (editSisu.getVisibility() != View.VISIBLE)
         return false;
      // Copies the text field into the note as a side effect, so a following salvestaNote sees the
      // same text.
      note.nimetus = editSisu.getText().toString();
      Task olemas = null;
      try {
         olemas = db.getTask(note.kliendikood, note.tähtaeg, note.liik);
      } catch (Exception ex) {
      }
      // A blank note, with no deadline and no text, never counts as changed. Otherwise it is
      // changed when no stored note matches its client, date and kind, or when the stored one
      // differs. Example: a new note with a date set, text "abc" and nothing stored returns true.
      if (note.tähtaeg > 0 || note.nimetus.length() > 0) {
         if (olemas == null)
            return true;
         if (olemas != null && (note.tähtaeg != olemas.tähtaeg || note.nimetus.compareTo(olemas.nimetus) != 0))
            return true;
      }
      return false;
   }
}
