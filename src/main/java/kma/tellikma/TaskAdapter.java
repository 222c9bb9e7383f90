/*
 * List adapter for tasks that draws two kinds of row: entries whose liik is "Note" use item_note,
 * and all others use the layout id given to the constructor. Task rows show assignee, deadline and
 * name, colour overdue open deadlines red and shade done rows. Outside Seaded.kasTelema a checkbox
 * toggles done and sends the change through SaadaTaskAsyncTask. When the context is a CrmActivity,
 * each send ends by asking it to reload its tasks.
 */
package kma.tellikma;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import kma.tellikma.data.Task;
import kma.tellikma.data.TellikmaDB;

public class TaskAdapter extends ArrayAdapter<Task>
{
	/**
	 * Set only when the context is a CrmActivity. Otherwise a finished send triggers no reload.
	 */
	private CrmActivity crmActivity = null;
	/**
	 * Captured from the first deadline view bound, then used to restore the colour on recycled
	 * rows that were painted red.
	 */
	private ColorStateList vaikimisiVärv;
	private int viewID;
	/**
	 * Set in onPreExecute and dismissed in onPostExecute of the send task.
	 */
	private ProgressDialog progressDialog = null;

	public TaskAdapter(Context context, int viewID, ArrayList<Task> objects)
	{
		super(context, viewID, objects);	
		if (context instanceof CrmActivity)
		{
			crmActivity = (CrmActivity) context;
		}
		this.viewID = viewID;
	}

	@Override
	public int getViewTypeCount()
	{
		// Two types keep recycled note views and task views apart, matching getItemViewType: 1 for
		// Note, 0 for everything else.
		return 2;
	}

	@Override
	public int getItemViewType(int position)
	{
		Task task = getItem(position);
		return task != null && task.liik.compareTo("Note") == 0 ? 1 : 0;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		Task task = super.getItem(position);

		if (task != null && task.liik.compareTo("Note") == 0)
		{
			return getNoteView(task, convertView);
		}
		View view = convertView;
		if (view == null)
		{
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(viewID, null);
		}
		
		if (task != null)
		{				
			try
			{
				if (!Seaded.kasTelema)
				{
					CheckBox checkBoxTäidetud = (CheckBox) view.findViewById(R.id.checkBoxTehtud);
					// The click handler reads the task back from the tag, so a recycled view sends
					// the task it currently shows, not the one it was first bound to.
					checkBoxTäidetud.setTag(task);
					checkBoxTäidetud.setChecked(task.täidetud);
					checkBoxTäidetud.setOnClickListener(v -> {
						Task t = (Task) v.getTag();
						// The flag changes on the Task before sending and is not reverted on
						// failure, so the row keeps the new state.
						t.täidetud = ((CheckBox) v).isChecked();
						new SaadaTaskAsyncTask().execute(t);
					});
				}

				View viewKasutaja = view.findViewById(R.id.viewKasutaja);
										
				// A blank assignee uses INVISIBLE rather than GONE, so the view still takes up its
				// space.
				if (task.kasutaja == null || task.kasutaja.trim().length() == 0)
				{
					if (viewKasutaja != null)
					{
						viewKasutaja.setVisibility(View.INVISIBLE);
					}
				}
				else if (viewKasutaja != null)
				{
					viewKasutaja.setVisibility(View.VISIBLE);
				}
				TextView textKasutaja = (TextView) view.findViewById(R.id.textKasutaja);							
				if (textKasutaja != null)
				{
					textKasutaja.setText(task.kasutaja);
				}
				
				TextView textTähtaeg = (TextView) view.findViewById(R.id.textTähtaeg);
				if (textTähtaeg != null)
				{
					if (vaikimisiVärv == null)
					{
						vaikimisiVärv = textTähtaeg.getTextColors();
					}
					if (task.tähtaeg > 0)
					{
						textTähtaeg.setText(DateFormat.format("dd.MM.yyyy", new Date(task.tähtaeg)));
					}
					else
					{
						textTähtaeg.setText("");
					}
	
					// Red applies only to open tasks whose deadline falls before today's date-only
					// millis. A deadline of today keeps the default colour.
					if (!task.täidetud && task.tähtaeg > 0 && task.tähtaeg < Util.getDateOnlyMillis(System.currentTimeMillis()))
					{
						textTähtaeg.setTextColor(0xFFFF0000);
					}
					else
					{
						textTähtaeg.setTextColor(vaikimisiVärv);
					}
				}
				TextView textNimetus = (TextView) view.findViewById(R.id.textNimetus);
				if (textNimetus != null)
				{
					textNimetus.setText(task.nimetus);
				}
	
				if (task.täidetud)
				{
					view.setBackgroundColor(TellikmaTheme.getColorTegeletud(getContext()));
				}
				else
				{
					view.setBackgroundColor(Color.TRANSPARENT);
				}
			}
			catch (Exception ex)
			{
				Util.log(ex.getMessage());
			}
		}
		return view;
	}
	
	/** tagastab märkme rea vaate
	 * @param rida märge
	 * @param reavaade taaskasutatav vaade või null
	 * @return rea vaade
	 */
	private View getNoteView(Task rida, View reavaade)
	{
		View view = reavaade;
		if (view == null)
		{
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.item_note, null);
		}
		TextView textKpv = (TextView) view.findViewById(R.id.textKpv);
		TextView textNimetus = (TextView) view.findViewById(R.id.textNimetus);

		if (textKpv != null)
		{
			// The client is looked up once and cached on the row. A failed lookup is ignored, and
			// the date shows without a name.
			if (rida.klient == null)
			{
				try
				{
					rida.klient = TellikmaDB.getInstance(getContext()).getKlient(rida.kliendikood);
				}
				catch (Exception ex)
				{
				}
			}
			textKpv.setText(DateFormat.format("dd.MM.yyyy", rida.tähtaeg) + (rida.klient != null ? " - " + rida.klient.nimi : ""));
		}
		if (textNimetus != null)
		{
			String nimetus = rida.nimetus;
			// Names over 50 characters are cut to 50 plus "...", so a 60-character name shows as
			// 53 characters.
			textNimetus.setText(rida.nimetus.length() > 50 ? rida.nimetus.substring(0, 50) + "..." : nimetus);
		}
		return view;
	}
	
	/** saadab taski muudatuse serverisse, näidates ootamise dialoogi */
    private class SaadaTaskAsyncTask extends AsyncTask<Task, Integer, Object>
    {
        @Override
        protected void onPreExecute()
        {
        	progressDialog = ProgressDialog.show(getContext(), getContext().getString(R.string.oota), getContext().getString(R.string.andmeteLaadimine), true);
        }

    	@Override
		protected Object doInBackground(Task... parms)
    	{
            try
            {
		        // Runs off the main thread. An exception is returned as the result rather than
		        // thrown, so onPostExecute can show it.
		        VeebiServer server = new VeebiServer(getContext());
		        server.saadaTask(parms[0], null);
            }
            catch (Exception ex)
            {
            	return ex;
            }
            return null;
		}
    	
    	@Override
    	public void onPostExecute(Object result)
        {
    		if (progressDialog != null)
    		{
    			progressDialog.dismiss();
    		}
    		if (result instanceof Exception)
    		{
    			Viga.Näita(getContext(), (Exception)result);
    		}
 
    		// CRM aknas laeb taskid uuesti
    		if (crmActivity != null)
    		{
    			crmActivity.laeTaskidAsync();
    		}
        }
    }
}
