/*
 * Lists the Task rows of liik "Note" for the "kliendikood" extra, leaving out rows with olek 2.
 * Tapping a row opens NoteActivity with that task's ID. The new-note button opens NoteActivity
 * with the kliendikood and exists only when one was given. The list is rebuilt each time
 * NoteActivity returns, and the scroll position is kept.
 */
package kma.tellikma;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import kma.tellikma.data.Task;
import kma.tellikma.data.TellikmaDB;

public class NotesActivity extends BaseActivity
{
	Button buttonUus;
	ListView listViewNotes;
	TellikmaDB db = null;

	private String kliendikood = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Seaded.setTheme(this);
		setContentView(R.layout.notes);

		try
		{
			if(db == null)
				db = TellikmaDB.getInstance(this);
		} catch (Exception e)
		{
			Viga.Näita(this, e);
			finish();
			return;
		}

		Intent anInt = getIntent();
        Bundle extras = anInt.getExtras();
		if(extras!=null && extras.containsKey("kliendikood"))
			kliendikood = extras.getString("kliendikood");

		buttonUus = (Button)findViewById(R.id.buttonUusNote);
		// Without a kliendikood there is no client to attach a new note to, so the button is
		// hidden.
		if(kliendikood!=null)
		buttonUus.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(NotesActivity.this, NoteActivity.class);
				intent.putExtra("kliendikood", kliendikood);
				startActivityForResult(intent, 0);
			}
		});
		else buttonUus.setVisibility(View.GONE);

		listViewNotes = (ListView)findViewById(R.id.listViewNotes);
		listViewNotes.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				Task note = (Task)listViewNotes.getAdapter().getItem(position);
				Intent i = new Intent();
				i.setClass(NotesActivity.this, NoteActivity.class);
				i.putExtra("id", note.ID);
				startActivityForResult(i, 0);
			}
		});

		kuvaNotes();
		setTitle(getString(R.string.app_name) + " - " + getString(R.string.märkmed));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The list is rebuilt whatever the result code, because NoteActivity may have saved or
		// deleted a task before it closed.
		kuvaNotes();
	}

	private void kuvaNotes()
	{
		// The first visible row and its pixel offset are saved before the adapter is replaced and
		// restored at the end, so the list does not jump to the top. With no visible child the
		// offset is 0.
		int itemPrev = listViewNotes.getFirstVisiblePosition();
		View v = listViewNotes.getChildAt(0);
		int offset = (v == null) ? 0 : v.getTop();

		try
		{
			ArrayList<Task> notes = new ArrayList<Task>();
			// Rows with olek 2 stay in the database until their send succeeds, so they are
			// filtered out here.
			for(Task note : db.getTaskid(kliendikood, "Note"))
				if(note.olek != 2)	//peitme kustutatud märkmed
					notes.add(note);

			TaskAdapter adapter = new TaskAdapter(this, R.layout.item_lihtne, notes);
			listViewNotes.setAdapter(adapter);
		} catch (Exception e)
		{
			Viga.Näita(this, e);
		}

		listViewNotes.setSelectionFromTop(itemPrev, offset);
	}
}
