/*
 * Shows goods from the local database as a grid of picture tiles and passes taps, quantity changes
 * and finger scrolls to a listener of the list view's listener type. init inflates the layout and
 * calls setup, which stores the document and client and rebuilds the tap and scroll handlers.
 * kuvaKaubadAsync sizes the grid columns, cancels any running load and starts GetKaubadAsyncTask,
 * whose result becomes a new adapter. Unlike the list view, there is no long-press handler.
 */
package kma.tellikma.controls;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.Viga;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.Filter;
import kma.tellikma.data.Kaup;
import kma.tellikma.data.Klient;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.kaubad.KaubadAdapter;

public class KaupadeNimekiriPiltidega extends RelativeLayout {
	GridView gridviewKaubad;
	
	TellikmaDB db = null;
	GetKaubadAsyncTask getKaubadAsyncTask = null;
	Filter filter;
	Dokument dokument;
	Klient klient;
	KaupadeNimekiri.KaupadeNimekiriListener listener;

	public KaupadeNimekiriPiltidega(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater layoutInflater = (LayoutInflater)
		context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.view_kaupadenimekiri_piltidega, this);
		gridviewKaubad = (GridView)view.findViewById(R.id.gridviewKaubad);
		db = TellikmaDB.getInstance(getContext());
		// Runs once with no document, so item clicks are wired before any setup call; a later
		// setup with a liik 9 document removes that listener.
		setup(null, null);
	}
	
	public void puhasta() {
		if(gridviewKaubad.getAdapter() != null)
			((KaubadAdapter)gridviewKaubad.getAdapter()).clear();
	}
	
	public void setListener(KaupadeNimekiri.KaupadeNimekiriListener listener) {
		this.listener = listener;		
	}
	
	public void setup(Dokument dokument, Klient klient) {
		this.dokument = dokument;
		this.klient = klient;
		// Cleared first so that a liik 9 document set after an earlier setup leaves taps with no
		// handler.
		gridviewKaubad.setOnItemClickListener(null);
		
		if(dokument == null || dokument.liik != 9) {
			gridviewKaubad.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Kiirsisestuse korral klikk kaupa ei ava
					if(dokument == null || Seaded.kasutaja.kiirSisestus != 1 && !(dokument.liik == 9 && !Seaded.kasutaja.kasEstover())) {
						// Reached when there is no document, or when kiirSisestus is not 1; in
						// that mode a tap on a tile does nothing.
						if(listener != null)
							listener.kaupKlikk((Kaup)parent.getItemAtPosition(position));
					}
				}
			});			
		}
		
		// Only the start of a finger-driven scroll is reported to the listener.
		gridviewKaubad.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        if(listener != null)
                        	listener.scroll();
                        break;
                }
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
            }
        });
	}

	public void kuvaKaubadAsync(Filter filter) {
		this.filter = filter;
		
		// Veeru laius võetakse pildiga kauba vaate pildi laiusest
		gridviewKaubad.setColumnWidth((new PildigaKaupView(getContext(), null, null, klient != null ? klient.kood : null)).getLaius());
		// The column width comes from a tile built with no goods, so it is the image width from
		// the tile layout, before any onSizeChanged resize. Spacing is a fixed 8 pixels each way.
		gridviewKaubad.setHorizontalSpacing(8);
		gridviewKaubad.setVerticalSpacing(8);
		
		try {
			// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an older load
			// never replaces the newer adapter.
			if(getKaubadAsyncTask != null)
				getKaubadAsyncTask.cancel(false);
			getKaubadAsyncTask = new GetKaubadAsyncTask();
			getKaubadAsyncTask.execute(new Integer[]{
					0
			});
		} catch(Exception ex) {
			Viga.Näita(Util.getActivity(this), ex);
		}
	}

	private class GetKaubadAsyncTask extends AsyncTask<Integer, Integer, ArrayList<Kaup>> {
		@Override
		protected void onPreExecute() {
			Util.alustaOotamist(gridviewKaubad, false, 2);
		}
		
		// Kutsutakse esile background threadis
		@Override
		protected ArrayList<Kaup> doInBackground(Integer... params) {
			ArrayList<Kaup> kaubad = null;
			try {
				// Errors are only logged and leave kaubad null, which onPostExecute treats like a
				// cancel.
				if(!isCancelled())
					kaubad = db.getKaubad(filter, Seaded.kasutaja.getHinnaKpv(dokument));
			} catch (Exception ex) {
				Util.log(ex.getMessage());
			}		
			if(isCancelled())
				return null;
			else
				return kaubad;
		}
		
		// Kuvab saadud andmete põhjal vaates kaubad
		@Override
		public void onPostExecute(ArrayList<Kaup> kaubad) {
			Util.lõpetaOotamine(gridviewKaubad);

			// For HammerJack users the filter's similar-goods list is cleared after each finished
			// load, even a failed one.
			if(Seaded.kasutaja.kasHammerJack())
				filter.sarnasedKaubadHJ = null;

			if(kaubad == null) { // Näiteks canceli või vea korral
				return;
			}
			// A new adapter per load; rows relay quantity changes to the listener, and
			// koguseLahtriNäitamine smoothly scrolls the grid to that item.
			KaubadAdapter kaubadAdapter = new KaubadAdapter(getContext(), R.layout.item_kaup, kaubad, dokument, klient != null ? klient.kood : null, new KaubaRidaView.KaubaRidaViewListener() {
				@Override
				public void kogusMuutus() {
					if(listener != null)
						listener.kogusMuutus();
				}

				@Override
				public void koguseLahtriNäitamine(Kaup kaup) {
					KaubadAdapter kaubadAdapter = (KaubadAdapter)gridviewKaubad.getAdapter();
					int position = kaubadAdapter.getPosition(kaup);
					gridviewKaubad.smoothScrollToPosition(position);
				}
			});
			gridviewKaubad.setAdapter(kaubadAdapter);
		}
	}
}
