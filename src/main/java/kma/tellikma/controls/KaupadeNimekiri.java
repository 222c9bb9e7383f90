/*
 * Shows goods from the local database in a list and passes taps, long presses, quantity changes
 * and finger scrolls to one registered listener. init inflates the layout and calls setup, which
 * stores the current document and client and rebuilds the click, scroll and long-click handlers.
 * kuvaKaubadAsync stores the filter, cancels any running load and starts GetKaubadAsyncTask, whose
 * result is installed as a new adapter. hammerjackSkänn and uuendaTellitudKogust work on that
 * adapter, so they need at least one finished load first.
 */
package kma.tellikma.controls;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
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

public class KaupadeNimekiri extends RelativeLayout {
	ListView listViewKaubad;

	TellikmaDB db = null;
	/**
	 * The last load that was started, kept so the next kuvaKaubadAsync call can cancel it.
	 */
	GetKaubadAsyncTask getKaubadAsyncTask = null;
	/**
	 * The background task reads this field, not a copy, so it uses the value current when its
	 * query runs.
	 */
	Filter filter;
	Dokument dokument;
	Klient klient;
	KaupadeNimekiriListener listener;

	public KaupadeNimekiri(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater layoutInflater = (LayoutInflater)
		context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.view_kaupadenimekiri, this);
		listViewKaubad = (ListView)view.findViewById(R.id.listViewKaubad);
		db = TellikmaDB.getInstance(getContext());
		// Runs once with no document, so item clicks are wired before any setup call; a later
		// setup with a liik 9 document removes that listener.
		setup(null, null);
	}
	
	/**
	 * Empties the current adapter in place; before the first load there is no adapter and nothing
	 * happens.
	 */
	public void puhasta() {
		if(listViewKaubad.getAdapter() != null)
			((KaubadAdapter)listViewKaubad.getAdapter()).clear();
	}
	
	public void setListener(KaupadeNimekiriListener listener) {
		this.listener = listener;		
	}
	
	public void setup(Dokument dokument, Klient klient) {
		this.dokument = dokument;
		this.klient = klient;
		
		// For liik 9 documents no click listener is set here, and one registered by an earlier
		// setup call is removed.
		listViewKaubad.setOnItemClickListener(null);
		if(dokument == null || dokument.liik != 9) {
			listViewKaubad.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Kiirsisestuse korral klikk kaupa ei ava
					if(dokument == null || Seaded.kasutaja.kiirSisestus != 1 && !(dokument.liik == 9 && !Seaded.kasutaja.kasEstover())) {
						// Reached when there is no document, or when kiirSisestus is not 1; with a
						// document and kiirSisestus 1 a tap does nothing, and the long press below
						// reports the click instead.
						if(listener != null)
							listener.kaupKlikk((Kaup)parent.getItemAtPosition(position));
					}
				}
			});			
		}
		
		// Only the start of a finger-driven scroll is reported; fling and idle states are ignored.
		listViewKaubad.setOnScrollListener(new AbsListView.OnScrollListener() {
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
		
		listViewKaubad.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long arg3) {
				Kaup kaup = (Kaup)arg0.getItemAtPosition(position);
				// HammerJack users get kaupLongKlikk and the press is consumed, so no context menu
				// opens.
				if(Seaded.kasutaja.kasHammerJack()) {
					if(listener != null)
						listener.kaupLongKlikk(kaup);
					return true;
				}
				else {
					if(dokument != null && Seaded.kasutaja.kiirSisestus == 1) {
						if(listener != null)
							listener.kaupKlikk(kaup);
					}
					return false; // Tekitab contextMenu
				}
			}
		});
	}
	
	/**
	 * Finds the first item whose barcode equals the scanned code, scrolls the list to it and
	 * returns whether it was found. In quick-entry modes 1 and 3, and only with a document, it
	 * also opens quick entry on the matching row.
	 */
	public boolean hammerjackSkänn(final String tempJoonkood) {
		KaubadAdapter kaubadAdapter = (KaubadAdapter)listViewKaubad.getAdapter();
		
		int index = -1;
		// Leia vastav kaup kogu listist
		for(int i = 0; i < kaubadAdapter.getCount(); i++) {
			if(((Kaup)kaubadAdapter.getItem(i)).joonkood.equals(tempJoonkood)) {
				index = i;
				listViewKaubad.setSelection(index);
				break;
			}
		}
		
		if(index >= 0) {
			if(dokument != null && (Seaded.kasutaja.kiirSisestus == 1 || Seaded.kasutaja.kiirSisestus == 3)) {
				// Kuva rea kiirsisestus
				listViewKaubad.post(new Runnable() {
				     public void run() {
				    	// Leia vastav kaup nähtavate ridade hulgast
						for(int i = 0; i < listViewKaubad.getChildCount(); i++) {
							KaubaRidaView kaubaRidaView = (KaubaRidaView)listViewKaubad.getChildAt(i);
							if(kaubaRidaView != null) {
								Kaup kaup = kaubaRidaView.getKaup();
								if(kaup != null && kaup.joonkood.compareTo(tempJoonkood) == 0) {
									kaubaRidaView.kuvaKiirsisestus(true);
								}
							}
						}
				    }
				});
			}			
			return true;
		}
		
		return false;
	}

	/**
	 * Rereads from the database the quantity of this item's code on the current document and
	 * writes it into the matching list item, then redraws the rows. Any exception, including a
	 * null dokument, leaves kogus null, so the shown ordered quantity is cleared.
	 */
	public void uuendaTellitudKogust(Kaup kaup) {
		KaubadAdapter kaubadAdapter = (KaubadAdapter)listViewKaubad.getAdapter();
		// Leia muutmisega kaubale vastav konkreetsel dokumendil tellitud kogus
		Double kogus = null;
		try {
			kogus = db.getKaubaKogusDokumendil(dokument.ID, kaup.kood);
		} catch(Exception ex) {}
		for(int i = 0; i < kaubadAdapter.getCount(); i++) {
			Kaup kaupIList = kaubadAdapter.getItem(i);
			// Only the first item with the same kood is updated.
			if(kaupIList.kood.equals(kaup.kood)) {
				kaupIList.tellitudKogus = kogus;
				listViewKaubad.invalidateViews();
				break;
			}
		}
	}

	/**
	 * kaupKlikk, kaupLongKlikk and scroll come from this view's own handlers; kogusMuutus is
	 * relayed from the adapter's rows.
	 */
	public interface KaupadeNimekiriListener {
		void kaupKlikk(Kaup kaup);
		void kaupLongKlikk(Kaup kaup);
		void kogusMuutus();
		void scroll();
	}

	public void kuvaKaubadAsync(Filter filter) {
		this.filter = filter;
		
		try {
			// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so only the newest
			// load replaces the adapter.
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
			// Shows the waiting indicator on the list; onPostExecute removes it.
			Util.alustaOotamist(listViewKaubad, false, 2);
		}
		
		// Kutsutakse esile background threadis
		@Override
		protected ArrayList<Kaup> doInBackground(Integer... params) {
			ArrayList<Kaup> kaubad = null;
			try {
				// Prices are read for the date that the user settings derive from the document.
				// Errors are only logged and leave kaubad null.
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
			Util.lõpetaOotamine(listViewKaubad);
			
			// For HammerJack users the filter's similar-goods list is cleared after every finished
			// load, even a failed one, so the next load does not reuse it.
			if(Seaded.kasutaja.kasHammerJack())
				filter.sarnasedKaubadHJ = null;

			if(kaubad == null) // Näiteks canceli või vea korral
				return;
			// Each load builds a new adapter bound to the document and client code current at
			// completion. Rows relay quantity changes to the listener, and koguseLahtriNäitamine
			// smoothly scrolls to that item's position in the adapter.
			KaubadAdapter kaubadAdapter = new KaubadAdapter(getContext(), R.layout.item_kaup, kaubad, dokument, klient != null ? klient.kood : null, new KaubaRidaView.KaubaRidaViewListener() {
				@Override
				public void kogusMuutus() {
					if(listener != null)
						listener.kogusMuutus();
				}

				@Override
				public void koguseLahtriNäitamine(Kaup kaup) {
					KaubadAdapter kaubadAdapter = (KaubadAdapter)listViewKaubad.getAdapter();
					int position = kaubadAdapter.getPosition(kaup);
					listViewKaubad.smoothScrollToPosition(position);
				}
			});
			listViewKaubad.setAdapter(kaubadAdapter);
		}
	}
}
