/*
 * Lists the open notes of one client and opens NoteFragment for a tapped note or for a new one.
 * The client code comes from the arguments, and without it the new-note button is hidden. The list
 * is rebuilt from the database in both onStart and onPop, so returning from a note screen shows
 * its changes, and kuvaNotes keeps the scroll position across each rebuild. TaskAdapter draws
 * notes with a compact layout and other tasks with a generic one.
 */
package kma.tellikma;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import kma.tellikma.common.BaseFragment;
import kma.tellikma.data.Task;
import kma.tellikma.data.TellikmaDB;

public class NotesFragment extends BaseFragment {
    public static final String PARAM_KLIENT = "klient";

    TellikmaDB db = null;
    ListView listViewNotes;
    Button buttonUus;
    private String kliendikood = null;

   public static Fragment newInstance(String klientKood) {
      Bundle arg = new Bundle();
      arg.putString(PARAM_KLIENT, klientKood);
      NotesFragment ret = new NotesFragment();

      ret.setArguments(arg);
      return ret;
   }
   
    @Override
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       db = TellikmaDB.getInstance(getContext());
       Bundle args = getArguments();
       // Reads the same "klient" key that PARAM_KLIENT names; a missing key leaves the code null.
       if (args != null)
          kliendikood = args.getString("klient", null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       View view = inflater.inflate(R.layout.notes, container, false);
       buttonUus = view.findViewById(R.id.buttonUusNote);
       if (kliendikood != null)
          buttonUus.setOnClickListener((View v) -> getScreenNavigator().navigateNote(null, kliendikood));
       else
          buttonUus.setVisibility(View.GONE);
       listViewNotes = view.findViewById(R.id.listViewNotes);
       listViewNotes.setOnItemClickListener((AdapterView<?> parent, View viewItem, int position, long id) -> {
          Task note = (Task) listViewNotes.getAdapter().getItem(position);
          // An existing note passes only its ID, and NoteFragment takes the client from the stored
          // note.
          getScreenNavigator().navigateNote(note.ID, null);
      });
       setTitle(getString(R.string.märkmed));
       return view;
    }

    @Override
    public void onStart() {
       super.onStart();
       kuvaNotes();
       setTitle(getString(R.string.märkmed));
    }

    @Override
    public void onPop() {
       super.onPop();
       kuvaNotes();
       setTitle(getString(R.string.märkmed));
    }

    private void kuvaNotes() {
       // The first visible row and its pixel offset are read before the adapter is replaced and
       // restored by setSelectionFromTop, so a reload does not jump to the top.
       int position = listViewNotes.getFirstVisiblePosition();
       View elem = listViewNotes.getChildAt(0);
       int top = elem != null ? elem.getTop() : 0;
       try {
          ArrayList<Task> tmp = db.getTaskid(kliendikood, "Note");
          Iterator<Task> iter = tmp.iterator();
          ArrayList<Task> notes = new ArrayList<>();
          while (iter.hasNext()) {
             Task cur = iter.next();
             // State 2 is what NoteFragment sets when a note is marked done, so finished notes
             // drop out of the list.
             if (cur.olek != 2)
                notes.add(cur);
          }
          TaskAdapter adapter = new TaskAdapter(getContext(), R.layout.item_lihtne, notes);
          listViewNotes.setAdapter(adapter);

       } catch (Exception ex) {
          Viga.Näita(getContext(), ex);
       }
       listViewNotes.setSelectionFromTop(position, top);
    }

   /**
    * Rows of kind "Note" go to getNoteView with the note layout; all other tasks use the layout
    * passed to the constructor.
    */
   public class TaskAdapter extends ArrayAdapter<Task> {
      private int viewID;
      /**
       * Text colour of the date field taken from the first bound row and reused to undo the red
       * overdue colour on recycled rows.
       */
      private ColorStateList vaikimisiVärv;

      public TaskAdapter(Context context, int resource, ArrayList<Task> items) {
         super(context, resource, items);
         viewID = resource;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         Task task = (Task) getItem(position);
         if (task != null && task.liik.compareTo("Note") == 0)
            return getNoteView(task, convertView);

         View v = convertView;
         if (v == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                  Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(viewID, null);
         }
         if (task != null) {
         try {
            View kasutaja = v.findViewById(R.id.viewKasutaja);
                  if (task.kasutaja == null || task.kasutaja.trim().length() == 0) {
               if (kasutaja != null)
                        kasutaja.setVisibility(View.INVISIBLE);
            }
                  TextView elem = (TextView) v.findViewById(R.id.textKasutaja);
            if (elem != null)
                  elem.setText(task.kasutaja);
                  elem = (TextView) v.findViewById(R.id.textTähtaeg);
               if (elem != null) {
                      if (vaikimisiVärv == null)
                         vaikimisiVärv = elem.getTextColors();
                  if (task.tähtaeg > 0)
                     elem.setText(DateFormat.format("dd.MM.yyyy", new Date(task.tähtaeg)));
                  else
                     elem.setText("");
                  // The date turns red only for a task that is not done, has a deadline and whose
                  // deadline is before the start of today. Example: a deadline at yesterday's
                  // midnight is red, one at today's midnight is not.
                  if (task.täidetud || task.tähtaeg <= 0
                        || task.tähtaeg >= Util.getDateOnlyMillis(System.currentTimeMillis()))
                     elem.setTextColor(vaikimisiVärv);
                  else
                     elem.setTextColor(Color.RED);
            }
                  elem = (TextView) v.findViewById(R.id.textNimetus);
            if (elem != null)
                  elem.setText(task.nimetus);
                  // Done tasks get the theme's highlight background and others are reset to
                  // transparent, so recycled rows do not keep the highlight.
                  if (task.täidetud)
                     v.setBackgroundColor(TellikmaTheme.getColorTegeletud(getContext()));
            else
                     v.setBackgroundColor(Color.TRANSPARENT);
         } catch (Exception ex) {
                  Util.log(ex.getMessage());
         }
         }
         return v;
      }

      private View getNoteView(Task task, View v) {
            if (v == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.item_note, null);
            }
         TextView textKpv = v.findViewById(R.id.textKpv);
         TextView textNimetus = v.findViewById(R.id.textNimetus);
         if (textKpv != null) {
            // The client is looked up once and cached on the task, so later binds of the same row
            // skip the database; a failed lookup leaves it null and the line shows only the date.
            if (task.klient == null)
               try {
                  task.klient = TellikmaDB.getInstance(getContext()).getKlient(task.kliendikood);
               } catch (Exception ex) {
               }
            textKpv.setText(DateFormat.format("dd.MM.yyyy", task.tähtaeg) 
                  + (task.klient != null ? " - " + task.klient.nimi : ""));
         }
         if (textNimetus != null) {
            String note = task.nimetus;
            // Text longer than 50 characters is cut to its first 50 plus "...", so a 60-character
            // note shows 50 characters and the dots, while shorter text appears whole.
            if (task.nimetus.length() > 50)
               note = task.nimetus.substring(0, 50) + "...";
            textNimetus.setText(note);
         }
         return v;
      }
   }
}
