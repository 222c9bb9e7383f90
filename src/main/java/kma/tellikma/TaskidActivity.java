/*
 * Shows the tasks of one client, chosen by the "kliendikood" intent extra, and lets the user
 * comment on a task and mark it done. The client is looked up in TellikmaDB; LaeTaskidAsyncTask
 * fetches the client's tasks from VeebiServer off the UI thread and fills the ListView. Tapping a
 * task stores it in valitudTask and switches the ViewSwitcher from child 0 (list) to child 1
 * (detail). The button sends that task through SaadaTaskAsyncTask, and on success the list is
 * reloaded and shown again.
 */
package kma.tellikma;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;

import kma.tellikma.controls.OotamiseAken;
import kma.tellikma.data.Klient;
import kma.tellikma.data.Task;
import kma.tellikma.data.TellikmaDB;

public class TaskidActivity extends BaseActivity {
	
	private Klient klient = null;
	
	private TellikmaDB db = null;
	private VeebiServer server = null;
	
	ListView listTaskid;	
	ViewSwitcher viewSwitcher;
	TextView textTaskiNimetus;
	EditText editTaskiKommentaar;
	Button buttonTehtud;
	private Task valitudTask = null;
		
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Seaded.setTheme(this);  
        db = TellikmaDB.getInstance(this);
        server = new VeebiServer(this);
        setContentView(R.layout.taskid);

        Bundle extras = this.getIntent().getExtras();
		if (extras != null) { 
			if (extras.containsKey("kliendikood")) {
				// Any lookup failure is swallowed and leaves klient null, which the next check
				// turns into finishing the activity.
				try {
					klient = db.getKlient(extras.getString("kliendikood"));
				} catch(Exception ex) {
				}
			}
		}

		// Finishing and returning here means no view is bound and no load starts without a client.
		if (klient == null) {
			finish();
			return;
		}
		TextView textViewKliendiNimi = (TextView) findViewById(R.id.textKliendiNimi);
		textViewKliendiNimi.setText(klient.nimi);
        
		listTaskid = (ListView) this.findViewById(R.id.listViewTaskid);
		listTaskid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
				// The item comes from the ArrayAdapter that LaeTaskidAsyncTask installs, so taps
				// only act once a load has succeeded.
				kuvaTask((Task) listTaskid.getAdapter().getItem(pos));
			}

		});
		
		viewSwitcher = (ViewSwitcher) this.findViewById(R.id.viewSwitcherTaskid);
		textTaskiNimetus = (TextView) this.findViewById(R.id.textTaskiNimetus);
		editTaskiKommentaar = (EditText) this.findViewById(R.id.editTaskiKommentaar);
		buttonTehtud = (Button) this.findViewById(R.id.buttonTehtud);
		buttonTehtud.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saadaValitudTaskAsync();
			}
		});
		

		this.setTitle(this.getString(R.string.app_name) + " - " + this.getString(R.string.taskid));			
	
		kuvaTaskideNimekiriAsync();
	}

	/**
	 * Needs kuvaTask to have set valitudTask first, or the dereference below throws
	 * NullPointerException.
	 */
	protected void saadaValitudTaskAsync() {
		
		// The trimmed comment is written into the same Task object the list adapter holds, so the
		// edit stays in memory even if sending fails.
		valitudTask.kommentaar = editTaskiKommentaar.getText().toString().trim(); 
		new SaadaTaskAsyncTask().execute(valitudTask);
		
	}
	protected void kuvaTaskideNimekiriAsync() {
		// Showing the list child first means the reload also brings the user back from the detail
		// view.
		viewSwitcher.setDisplayedChild(0);
		new LaeTaskidAsyncTask().execute(klient);
		
	}
	
	protected void kuvaTask(Task task) {

		valitudTask = task;
		textTaskiNimetus.setText(task.nimetus);
		editTaskiKommentaar.setText(task.kommentaar);
		
		viewSwitcher.setDisplayedChild(1);
	}
	
	 /**
	  * Back from the task detail view reloads the list and returns true, so the activity is not
	  * closed; on the list view Back behaves normally.
	  */
	 @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	   
	    // Back from the task detail view returns to the task list
	    if (keyCode == KeyEvent.KEYCODE_BACK && viewSwitcher.getDisplayedChild() == 1)
	    {
	    	kuvaTaskideNimekiriAsync();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The result type is Object so doInBackground can return either the task list or the caught
	 * Exception, and onPostExecute sorts them with instanceof on the UI thread.
	 */
	private class LaeTaskidAsyncTask extends AsyncTask<Klient, Integer, Object> {
 
		@Override
		protected void onPreExecute() {
			OotamiseAken.andmeteLaadimine(TaskidActivity.this);
		}
		
		@Override
		protected Object doInBackground(Klient... params) {
			try {
				ArrayList<Task> tasks = server.importTaskid(params[0].kood); 
				return tasks;					
			} catch (Exception ex) {
				return ex;
			}
		}
 
		@Override
		public void onPostExecute(Object result) {
			OotamiseAken.peida();
			if (result instanceof Exception) {
				Viga.Näita(TaskidActivity.this, (Exception) result);
			} 
			if (result instanceof ArrayList<?>) {
				
	    		@SuppressWarnings("unchecked")
				ArrayList<Task> tasks = (ArrayList<Task>) result;
	    		// ArrayAdapter fills each item_lihtne row with the Task's toString().
	    		ArrayAdapter<Task> tasnaStnäArray = new ArrayAdapter<Task>(TaskidActivity.this, R.layout.item_lihtne, tasks);
	    		listTaskid.setAdapter(tasnaStnäArray);	    		
			}
		}
	}	
	
	/**
	 * Uses the same Object-result pattern as LaeTaskidAsyncTask: null means success, an Exception
	 * means failure.
	 */
	private class SaadaTaskAsyncTask extends AsyncTask<Task, Integer, Object> {
		 
		@Override
		protected void onPreExecute() {
			OotamiseAken.näita(TaskidActivity.this);
		}
		
		@Override
		protected Object doInBackground(Task... tasks) {
			try {
				server.saadaTask(tasks[0], null);
				return null;					
			} catch (Exception ex) {
				return ex;
			}
		}
 
		@Override
		public void onPostExecute(Object result) {
			OotamiseAken.peida();
			if (result instanceof Exception) {
				Viga.Näita(TaskidActivity.this, (Exception) result);
			} else {
				// On success the list is fetched again, so it reflects the server's state after
				// the send.
				kuvaTaskideNimekiriAsync();
			}
		}
	}	

}
