/*
 * Lets the user create, edit or complete a Task of liik "Note" for one Klient. onCreate loads the
 * task from the "id" extra, or the client from the task's kliendikood or a "kliendikood" extra,
 * and closes if no Klient is found. The screen switches between an edit mode (kuvaNoteEdit) and a
 * read mode (kuvaNoteView), and both read the shared note field. Saving or completing writes the
 * task to TellikmaDB first. SaadaNoteAsyncTask then sends it to the server, updates or deletes the
 * local row, and finishes the activity on success.
 */
package kma.tellikma;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.Date;

import kma.tellikma.controls.KuupaevaValik;
import kma.tellikma.data.Klient;
import kma.tellikma.data.Task;
import kma.tellikma.data.TellikmaDB;

public class NoteActivity  extends BaseActivity
{
	private Klient klient = null;

	TellikmaDB db = null;
	TelemaServer server;

	/**
	 * The task being shown or edited. The date listener can replace it with an already stored
	 * task, so callbacks read this field each time instead of keeping their own reference.
	 */
	Task note = null;

	EditText editSisu;
	TextView textNoteSisu;
	TextView textKpv;

	Button buttonSalvesta;
	Button buttonMuuda;
	Button buttonTehtud;

	KuupaevaValik kuupäevaValik;

	/**
	 * Created in SaadaNoteAsyncTask.onPreExecute and dismissed in its onPostExecute.
	 */
	private ProgressDialog progressDialog = null;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Seaded.setTheme(this);

		db = TellikmaDB.getInstance(this);
		server = new TelemaServer(this);

		setContentView(R.layout.note);

        Intent anInt = getIntent();
        Bundle extras = anInt.getExtras();
		if(extras!=null)
		{
			// If the lookup fails, note stays null and the code falls back to the "kliendikood"
			// extra, as though no id had been given.
			if(extras.containsKey("id"))
				try	{note = db.getTask(extras.getLong("id"));}catch(Exception x){}

			String kliendikood=null;
			// An existing task's own kliendikood takes priority over any "kliendikood" extra.
			if(note!=null) kliendikood = note.kliendikood;
			else if(extras.containsKey("kliendikood"))kliendikood = extras.getString("kliendikood");

			if(kliendikood!=null) try	{klient = db.getKlient(kliendikood);}catch(Exception x){}
		}

		if(klient==null)
		{
			finish();
			return;
		}


		// For a new note, koostaja is the asendatav user when that string is non-empty, and
		// otherwise the logged-in kasutajanimi.
		if(note==null)
		{
			note = new Task();
			note.koostaja = Seaded.kasutaja.kasutajanimi;
			if(Seaded.kasutaja.asendatav.length()>0) note.koostaja = Seaded.kasutaja.asendatav;
			note.kliendikood=klient.kood;
			note.liik="Note";
		}

		TextView textKliendiNimi = (TextView)findViewById(R.id.textKliendiNimi);
		textKliendiNimi.setText(klient.nimi);

		kuupäevaValik = (KuupaevaValik)findViewById(R.id.kuupäevaValik);
		kuupäevaValik.setListener(new KuupaevaValik.KuupaevListener()
		{
			@Override
			public void valitud(Date kpv)
			{
				// Clearing the date resets tähtaeg to 0 and redraws only if a date was set, which
				// in edit mode disables saving again.
				if(kpv==null)
				{
					if(note.tähtaeg!=0)
					{
						note.tähtaeg=0;
						kuvaNoteEdit();
					}
					return;
				}

				// Whole days are compared, so any time today is accepted. Picking yesterday sets
				// tähtaeg to 0, shows an error and reopens the picker.
				if(Util.getDateOnlyMillis(kpv.getTime())>=Util.getDateOnlyMillis(System.currentTimeMillis()))
					note.tähtaeg = kpv.getTime();
				else
				{
					note.tähtaeg = 0;
					Toast.makeText(NoteActivity.this, R.string.teade_noteKpvViga, Toast.LENGTH_SHORT).show();
					kuupäevaValik.näitaKpvValikut();
				}

				// kliendikood, tähtaeg and liik are treated as the key of a note. If one already
				// exists for the picked day, the user is asked whether to edit that note instead.
				Task task = db.getTask(note.kliendikood, note.tähtaeg, note.liik);
				if(task!=null)
				{
					new AlertDialog.Builder(NoteActivity.this)
							.setMessage(R.string.teade_muudaNote)
							.setPositiveButton(R.string.jah, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,int whichButton)
								{
									// On confirmation note is replaced by the stored task, so
									// kuvaNoteEdit shows the stored nimetus and any text typed so
									// far is dropped.
									Task task = db.getTask(note.kliendikood,note.tähtaeg,note.liik);
									if(task!=null)
									{
										note = task; //muudame olemasolevat käskemärget
										kuvaNoteEdit();
									}
								}
							})
							.setNegativeButton(R.string.ei, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,int whichButton)
								{
									// Declining clears the date and reopens the picker, so a
									// different day has to be chosen.
									note.tähtaeg = 0;
									kuvaNoteEdit();
									kuupäevaValik.näitaKpvValikut();
								}
							}).show();
				}
				else
					kuvaNoteEdit();
			}
		});

		textKpv= (TextView)findViewById(R.id.textKpv);

		editSisu = (EditText)findViewById(R.id.editNoteSisu);
		editSisu.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// The focus check keeps programmatic setText calls made while the field is
				// unfocused, such as the one in kuvaNoteEdit, from being copied into nimetus.
				if(editSisu.isFocused())
					note.nimetus = editSisu.getText().toString();
			}
		});
		textNoteSisu= (TextView)findViewById(R.id.textNoteSisu);

		buttonSalvesta = (Button)findViewById(R.id.buttonSalvesta);
		buttonSalvesta.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				salvestaNote();
			}
		});

		buttonMuuda = (Button)findViewById(R.id.buttonMuuda);
		buttonMuuda.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				kuvaNoteEdit();
			}
		});


		buttonTehtud = (Button)findViewById(R.id.buttonTehtud);
		buttonTehtud.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				noteTehtud();
			}
		});



		// A stored task (ID > 0) opens read-only, while a new one opens in edit mode.
		if(note.ID>0) kuvaNoteView();
		else kuvaNoteEdit();

		setTitle(getString(R.string.app_name) + " - " + getString(R.string.märkmed));
	}

	protected void kuvaNoteEdit()
	{
		editSisu.setVisibility(View.VISIBLE);
		kuupäevaValik.setVisibility(View.VISIBLE);
		// A tähtaeg of 0 means no date, so the picker is cleared.
		kuupäevaValik.setKpv(note.tähtaeg > 0 ? new Date(note.tähtaeg) : null);

		textNoteSisu.setVisibility(View.GONE);
		textKpv.setVisibility(View.GONE);
		buttonSalvesta.setVisibility(View.VISIBLE);
		buttonMuuda.setVisibility(View.GONE);
		buttonTehtud.setVisibility(View.GONE);

		// The text field and save button stay disabled until a valid date is chosen, which matches
		// the guard at the start of salvestaNote.
		buttonSalvesta.setEnabled(note.tähtaeg > 0);
		editSisu.setEnabled(note.tähtaeg > 0);

		editSisu.setText(note.nimetus);
	}

	protected void kuvaNoteView()
	{
		editSisu.setVisibility(View.GONE);
		kuupäevaValik.setVisibility(View.GONE);

		textNoteSisu.setVisibility(View.VISIBLE);
		textKpv.setVisibility(View.VISIBLE);

		buttonSalvesta.setVisibility(View.GONE);
		buttonMuuda.setVisibility(View.VISIBLE);
		buttonTehtud.setVisibility(View.VISIBLE);


		// Only reached for a task with ID > 0; tähtaeg is shown as day.month.year.
		textKpv.setText(DateFormat.format("dd.MM.yyyy",new Date(note.tähtaeg)));
		textNoteSisu.setText(note.nimetus);
	}


	protected void salvestaNote()
	{
		// Without a date nothing is saved and nothing is shown, so the activity stays open.
		if(note.tähtaeg <= 0) return;
		note.nimetus = editSisu.getText().toString();
		if(note.nimetus.length()==0)
			Toast.makeText(this, R.string.teade_noteSisuViga, Toast.LENGTH_SHORT).show();
		else
			try
			{
				// If a note already exists for this client, date and liik, its ID is copied so
				// that the save targets that row instead of adding a second one.
				Task task = db.getTask(note.kliendikood, note.tähtaeg, note.liik);
				if (task != null)
					note.ID = task.ID;

				note.muudetud = System.currentTimeMillis();
				// olek 0 marks the local copy as not yet sent; after a successful send the async
				// task sets it to 1.
				note.olek = 0;
				db.salvestaTask(note);
				// The local save comes before the send, so if the send fails the note is still
				// stored with olek 0 and the activity stays open.
				new SaadaNoteAsyncTask().execute(note);
			}catch(Exception x){}
	}

	protected void noteTehtud()
	{
		new AlertDialog.Builder(NoteActivity.this)
				.setMessage(R.string.teade_noteDone)
				.setPositiveButton(R.string.jah, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int whichButton)
					{
						try
						{
							// olek 2 is stored locally before sending. After a successful send the
							// async task deletes the row, and until then NotesActivity hides it.
							note.olek=2;
                            note.muudetud = System.currentTimeMillis();

							db.salvestaTask(note);
							new SaadaNoteAsyncTask().execute(note);
						}catch(Exception x){}
					}
				})
				.setNegativeButton(R.string.ei, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int whichButton)
					{
					}
				}).show();
	}

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is intercepted only when kasNoteMuudetud reports a difference. Returning true
        // consumes the key until the user answers. "Yes" leaves the activity only if
        // salvestaNote's send succeeds, and "no" closes it without saving.
        if (keyCode == KeyEvent.KEYCODE_BACK && kasNoteMuudetud())
        {
        	new AlertDialog.Builder(NoteActivity.this)
            .setMessage(R.string.teade_kasSalvestada)
            .setPositiveButton(R.string.jah, new DialogInterface.OnClickListener()
        	{
        		public void onClick(DialogInterface dialog,int whichButton)
        		{
        			salvestaNote();
        		}
        	})
            .setNegativeButton(R.string.ei, new DialogInterface.OnClickListener()
        	{
        		public void onClick(DialogInterface dialog,int whichButton)
        		{
        			NoteActivity.this.finish();
        		}
        	}).show();
        	return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Returns false outside edit mode. Otherwise, when a date or text is set, it returns true if
     * no stored task matches that client, date and liik, or if the stored date or text differs.
     * Example: a new note with a date but no text and nothing stored returns true. As a side
     * effect it also copies the field text into note.nimetus.
     */
    private boolean kasNoteMuudetud()
    {
    	if(editSisu.getVisibility()!=View.VISIBLE) return false;
    	note.nimetus=editSisu.getText().toString();
    	
    	Task task=null;
		try {task = db.getTask(note.kliendikood, note.tähtaeg, note.liik);}	catch (Exception x){}

    	if(note.tähtaeg>0 || note.nimetus.length()>0)
    	{
    		if(task==null) return true;
    		else if(task!=null && (note.tähtaeg!=task.tähtaeg || note.nimetus.compareTo(task.nimetus)!=0)) 
    			return true;
    	}
    	
    	return false;
    }

	/**
	 * Sends one task off the UI thread and then syncs the local row. Exceptions are returned
	 * rather than thrown, so onPostExecute can show them and keep the activity open; on success it
	 * finishes the activity.
	 */
	private class SaadaNoteAsyncTask extends AsyncTask<Task, Integer, Object>
	{
		@Override
		protected void onPreExecute()
		{
			progressDialog = ProgressDialog.show(NoteActivity.this, getString(R.string.oota), getString(R.string.andmeteLaadimine), true);
		}

		@Override
		protected Object doInBackground(Task... note)
		{
			try
			{
				Task n = note[0];
				server.saadaNote(n);	//send to server
				
				// A task with olek 2 is removed locally once the server has it; any other task is
				// stored again with olek 1.
				if(n.olek==2) db.kustutaTask(n.ID);
				else
				{
					n.olek = 1;
					db.salvestaTask(n);
				}
			}catch (Exception e) {return e;}
			return null;
		}

		@Override
		public void onPostExecute(Object result)
		{
			if (progressDialog != null)
				progressDialog.dismiss();

			if(result instanceof Exception)
				Viga.Näita(NoteActivity.this,(Exception)result);
			else
				NoteActivity.this.finish();
		}
	}

}
