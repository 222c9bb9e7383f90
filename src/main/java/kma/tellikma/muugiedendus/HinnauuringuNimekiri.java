/*
 * A list view that loads products for a document on a background task and shows them through
 * HinnaAdapter, with one HinnaRidaView per row. kuvaKaubadAsync cancels any load still running and
 * starts a new one. A finished load replaces the adapter, with group header rows (a Kaup with an
 * empty code) inserted when group view is on. Row taps and touch scrolls go to the listener. Row
 * views call back to scroll to a row or to open quick entry on the next product. The document
 * given to setDokument is used by the query and handed to every new adapter.
 */
package kma.tellikma.muugiedendus;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.Viga;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.Filter;
import kma.tellikma.data.Kaubagrupp;
import kma.tellikma.data.Kaup;
import kma.tellikma.data.TellikmaDB;

public class HinnauuringuNimekiri extends LinearLayout
{
	public interface HinnauuringuNimekiriListener
	{
		void kaupKlikk(Kaup kaup);
		void scroll();
	}

	ListView listKaubad;
	HinnauuringuNimekiriListener listener;
	TellikmaDB db;
	/**
	 * The most recent load, kept so that a newer request can cancel it.
	 */
	KaubadAsyncTask kaubadAsyncTask = null;
	Dokument dokument;
	Filter filter;
	
	public HinnauuringuNimekiri(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	
	private void init(Context context)
	{
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    li.inflate(R.layout.view_hinnauuring_nimekiri, this);
		
	    db = TellikmaDB.getInstance(context);
	    listKaubad = (ListView) findViewById(R.id.listKaubad);
		
	    listKaubad.setOnItemClickListener(new AdapterView.OnItemClickListener()
      	{
  			@Override
  			public void onItemClick(AdapterView<?> a, View view, int position, long id)
  			{
  				// When a document is set and the user's kiirSisestus is 1, row taps are ignored
  				// and the listener is not told.
  				if (dokument != null && Seaded.kasutaja.kiirSisestus == 1)
  					return;
  				
	  			if (listener != null)
  					listener.kaupKlikk((Kaup)a.getItemAtPosition(position));
  			}
      	});		

	    listKaubad.setOnScrollListener(new AbsListView.OnScrollListener()
	    {
	           @Override
	           public void onScrollStateChanged(AbsListView view, int scrollState) 
	           {
	        	  // Only a scroll the user drives by touch notifies the listener; flings and the
	        	  // idle state do not.
	        	  if (scrollState == SCROLL_STATE_TOUCH_SCROLL && listener != null)
	        		  listener.scroll();
	           }

	           @Override
	           public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
	           {
	           }
	    });		
	    
	}

	public void setListener(HinnauuringuNimekiriListener listener)
	{
		this.listener = listener;
	}

	public void kuvaKaubadAsync(Filter filter)
	{
		this.filter = filter;
		// The caller's filter object is stored and changed in place, and the background task reads
		// it later.
		filter.filtridNõutud = false;
		try
		{
			if(kaubadAsyncTask != null)
				kaubadAsyncTask.cancel(false);
			kaubadAsyncTask = new KaubadAsyncTask();
			// THREAD_POOL_EXECUTOR runs the load in parallel rather than queuing it behind
			// AsyncTasks on the default serial executor.
			kaubadAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		catch (Exception e)
		{
			Viga.Näita(Util.getActivity(this), e);
		}
	}

	private class KaubadAsyncTask extends AsyncTask<Integer, Integer, ArrayList<Kaup>>
	{
		@Override
		protected void onPreExecute()
		{
			Util.alustaOotamist(listKaubad, false, 2);
		}

		protected ArrayList<Kaup> doInBackground(Integer... parameter)
		{
			try
			{
				if (!isCancelled())
				{
					ArrayList<Kaup> kaubad = db.getKaubad_MMT(filter, Seaded.kasutaja.getHinnaKpv(dokument), Seaded.grupiVaadeDokumendis);
					if (!isCancelled())
						return kaubad;
				}
			}
			catch (Exception e)
			{
				// A failed query is only logged, and the null result keeps the list that was
				// already shown.
				Util.log(e.getMessage());
			}
			
			return null;
		}

		@Override
		public void onPostExecute(ArrayList<Kaup> tulemus)
		{
			// The waiting state is ended before the null check, so it stops even when the load
			// failed.
			Util.lõpetaOotamine(listKaubad);
			if (tulemus == null)
				return;
			
			kuvaKaubad(tulemus);
		}
	}
	
	private void kuvaKaubad(ArrayList<Kaup> kaubad)
	{
		ArrayList<Kaup> readeKaupadeGa;
		if (Seaded.grupiVaadeDokumendis)
		{
			readeKaupadeGa = new ArrayList<Kaup>();

			Kaup eelmineKaup = null;
			for (Kaup rida : kaubad)
			{
				// A header is added whenever the group differs from the previous row's, which
				// assumes that rows of one group come together. For example, groups A, A, B give:
				// header A, a1, a2, header B, b1.
				if (eelmineKaup == null || !eelmineKaup.grupp.equals(rida.grupp))
				{
					Kaup grupp = new Kaup();
					// The empty code marks a header row; isEnabled and avaJärgmiseReaKiirsisestus
					// both test for it.
					grupp.kood = "";
					Kaubagrupp kaubagrupp = db.getKaubagrupp(rida.grupp);
					// When the group is not found, the header is still added but its name is left
					// unset.
					if (kaubagrupp != null)
						grupp.nimetus = kaubagrupp.nimetus;
					readeKaupadeGa.add(grupp);
				}
				eelmineKaup = rida;
				readeKaupadeGa.add(rida);
			}
		}
		else
			readeKaupadeGa = kaubad;
		
		// A new adapter is built for every result, and its constructor resets HinnaRidaView's
		// static state.
		HinnaAdapter adapter = new HinnaAdapter(getContext(), R.layout.item_hinnauuring, readeKaupadeGa, dokument);
		listKaubad.setAdapter(adapter);
	}

	public void setDokument(Dokument dokument)
	{
		this.dokument = dokument;
	}
	
	public class HinnaAdapter extends ArrayAdapter<Kaup>
	{
		private ArrayList<Kaup> items;
		Dokument dokument;
		
		public HinnaAdapter(Context context, int textViewResourceId, ArrayList<Kaup> items, Dokument dokument)
		{
			super(context, textViewResourceId, items);
			this.items = items;
			this.dokument = dokument;
			// This clears the static open-cell product and the list of row views that
			// HinnaRidaView.getView(Kaup) searches, so rows from the previous list cannot be
			// found.
			HinnaRidaView.avatudLahtriKaup = null; 
			HinnaRidaView.viewList.clear();
		}

		@Override
		public boolean isEnabled (int position)
		{
			Kaup kaup = items.get(position);
			// Header rows (empty code) cannot be clicked, and a null item counts as enabled.
			return kaup == null || kaup.kood.length() != 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final Kaup kaup = items.get(position);
			if (convertView == null)
			{
				// The row listener is attached only when a view is first created; recycled views
				// keep it and only get the new product.
				convertView = new HinnaRidaView(getContext(), dokument);
				HinnaRidaView ridaView = (HinnaRidaView)convertView;
				ridaView.setKaup(kaup);
				ridaView.setListener(new HinnaRidaView.HinnaRidaViewListener()
				{
					@Override
					public void järgmine(Kaup kaup)
					{
						avaJärgmiseReaKiirsisestus(kaup);
					}

					@Override
					public void hinnaLahtriNäitamine(Kaup kaup)
					{
						// ArrayAdapter.getPosition gives the product's index in the current
						// adapter, and that row is scrolled into view.
						listKaubad.smoothScrollToPosition(((HinnaAdapter)listKaubad.getAdapter()).getPosition(kaup));
					}
				});
			}
			else
			{
				HinnaRidaView ridaView = (HinnaRidaView)convertView;
				ridaView.setKaup(kaup);
			}

			return convertView;
		}
	}

	public void uuendaKaupa(Kaup valitudKaup)
	{
		// This redraws every visible row so that each one re-reads its product.
		listKaubad.invalidateViews();
	}
	
	private void avaJärgmiseReaKiirsisestus(Kaup kaup)
	{
		HinnaAdapter adapter = (HinnaAdapter) this.listKaubad.getAdapter();
		ArrayList<Kaup> kaubad = adapter.items;
		int kauba_index = kaubad.indexOf(kaup);
		// Nothing happens when the product is not in the list or is the last row.
		if(kauba_index < 0 || kaubad.size() <= kauba_index + 1) //äkki viimane rida
			return;
		
		Kaup järgmineKaup = kaubad.get(kauba_index + 1);
		// A header is skipped by taking the row after it. For example, with a product at 4, a
		// header at 5 and a product at 6, quick entry opens on 6.
		if (järgmineKaup.kood.length() == 0) //kas grupi pealkiri
			järgmineKaup = kaubad.size() > kauba_index + 2 ? kaubad.get(kauba_index + 2) : null;
		if (järgmineKaup == null)
			return;
		
		final int järgmineKaubaIndex = kaubad.indexOf(järgmineKaup);
		listKaubad.smoothScrollToPosition(järgmineKaubaIndex);
		// If the target is below the last visible row, the code waits 200 ms so the smooth scroll
		// can bind its row view first; otherwise there is no delay.
		long viivitus = listKaubad.getLastVisiblePosition() < järgmineKaubaIndex ? 200 : 0;
		final Kaup finalKaup = järgmineKaup;
		listKaubad.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// The row view is looked up by product and may be null if that row is not bound,
				// in which case nothing opens.
				HinnaRidaView ridaView = HinnaRidaView.getView(finalKaup);
				if (ridaView != null)
					ridaView.kuvaKiirsisestus(true);
			}
		}, viivitus);
		
	}
}
