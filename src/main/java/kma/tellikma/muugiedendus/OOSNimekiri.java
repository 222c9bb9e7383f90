/*
 * A list view component that loads products for a filter on a worker thread and shows them through
 * OOSAdapter, optionally with a heading row before each product group. Heading rows are Kaup
 * objects with an empty kood, and the adapter and the next-row logic use that to recognise them.
 * Row clicks and touch scrolls go to the listener, while in quick-entry mode clicks are dropped
 * and rows advance to the next one themselves. setDokument has to be called before
 * kuvaKaubadAsync, because both the load and the adapter read the document. Creating an adapter
 * resets the static state of OOSRidaView.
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

public class OOSNimekiri extends LinearLayout {

    ListView listKaubad;
    KaubadAsyncTask kaubadAsyncTask = null;

	OOSNimekiriListener listener;
	TellikmaDB db;

    Filter filter; // millist informatsiooni hetkel vaja kuvada
    Dokument dokument;

	public OOSNimekiri(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_oos_nimekiri, this);
		
		db=TellikmaDB.getInstance(context);

        listKaubad = (ListView)findViewById(R.id.listKaubad);
        listKaubad.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {

                // kiirsisestusega ei käitu kaubal klõps edasi
                if (dokument!=null && Seaded.kasutaja.kiirSisestus==1) {
                    return;
                }
			
		    	if (listener!=null) {
			    	Kaup kaup=(Kaup)l.getItemAtPosition(position);
			    	listener.kaupKlikk(kaup);
                }
		    }
		});
        listKaubad.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only scrolls started by touch are reported. Flings and stops are not.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL && listener!=null) {
                    listener.scroll();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

            }
        });
	}
	
	public void setListener(OOSNimekiriListener l) {
		listener = l;
	}

    /**
     * The given filter is stored and changed in place. A running load is cancelled without
     * interruption; its result is then discarded, because a cancelled AsyncTask calls onCancelled
     * instead of onPostExecute.
     */
    public void kuvaKaubadAsync(Filter f) {
        filter = f;
        filter.filtridNõutud = false;
        try {
            if (kaubadAsyncTask != null)
                kaubadAsyncTask.cancel(false);

            kaubadAsyncTask = new KaubadAsyncTask();
            // The thread pool is used so that loads don't queue behind other AsyncTasks on the
            // serial executor.
            kaubadAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        catch (Exception e) {
            Viga.Näita(Util.getActivity(this),e);
        }
    }

    private class KaubadAsyncTask extends AsyncTask<Integer, Integer, ArrayList<Kaup>> {

        @Override
        protected void onPreExecute() {
            Util.alustaOotamist(listKaubad, false, 2);
        }

        @Override
        protected ArrayList<Kaup> doInBackground(Integer... params) {
            ArrayList<Kaup> list=null;
            try {
                if (!isCancelled()) {
                    list = db.getKaubad_MMT(filter, Seaded.kasutaja.getHinnaKpv(dokument), Seaded.grupiVaadeDokumendis);
                }
            }
            catch (Exception ex) {
                Util.log(ex.getMessage());
                list=null;
            }
            // A task cancelled during the query returns null, so nothing is displayed.
            return isCancelled()? null : list;
        }

        @Override
        public void onPostExecute(ArrayList<Kaup> list) {
            Util.lõpetaOotamine(listKaubad);
            // An error or a cancellation leaves the current list untouched.
            if (list==null) return;

            kuvaKaubad(list);
        }
    }

	private void kuvaKaubad( ArrayList<Kaup> l) {
        ArrayList<Kaup> nimekiri;
        // A heading is inserted whenever the group differs from the previous product's. Groups A,
        // A, B give [heading A, a1, a2, heading B, b1]. A group that appears in two separate runs
        // gets two headings, and a group not found in the database gives a heading with no name
        // set.
        if (Seaded.grupiVaadeDokumendis) {
            nimekiri = new ArrayList<>();
            Kaup eelmine=null;
            Kaup p ;
            for (Kaup k : l) {
                if (eelmine==null || !eelmine.grupp.equals(k.grupp) ) {
                    p = new Kaup();
                    p.kood = "";
                    Kaubagrupp g = db.getKaubagrupp(k.grupp);
                    if (g!=null) {
                        p.nimetus = g.nimetus;
                    }
                    nimekiri.add(p);
                }

                nimekiri.add(k);
                eelmine = k;
            }
        }
        else {
            nimekiri = l;
        }

        OOSAdapter a = new OOSAdapter(getContext(), R.layout.item_oos, nimekiri,dokument);
		listKaubad.setAdapter(a);
	}

    public void setDokument(Dokument dok) {
        this.dokument = dok;
    }

    public void uuendaKaupa(Kaup k) {
        listKaubad.invalidateViews();
    }

    /**
     * Finds the product's index and takes the next item, skipping one heading row. For example, at
     * index 3 with a heading at 4, the target is 5. At the end of the list nothing happens.
     */
    private void avaJärgmiseReaKiirsisestus(Kaup kaup) {
	    // kiirsisestuse järgmine lahter
        final OOSAdapter a = (OOSAdapter)listKaubad.getAdapter();
        int idx = a.items.indexOf(kaup);
        if (idx>=0) {
            if (a.items.size()>idx+1) {
                // järgmine rida, välja arvatud group
                Kaup järgmine = a.items.get(idx+1);
                if (järgmine.kood.length()==0) {
                    // grupp, võtame järgmise rea
                    järgmine = a.items.size()>idx+2 ? a.items.get(idx+2) : null;
                }
                if (järgmine!=null) {
                    int pos = a.items.indexOf(järgmine);
                    listKaubad.smoothScrollToPosition(pos);
                    // kui rida pole veel nähtav, oodatakse enne kiirsisestuse avamist kerimist
                    long viivis = listKaubad.getLastVisiblePosition()<pos ? 200 : 0;

                    final Kaup finalKaup = järgmine;
                    listKaubad.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            OOSRidaView v = OOSRidaView.getView(finalKaup);
                            if (v!=null) v.kuvaKiirsisestus(true);
                        }
                    }, viivis);

                }
            }
        }
    }

	public class OOSAdapter extends ArrayAdapter<Kaup> {
	    Dokument dokument;
        private ArrayList<Kaup> items;

        public OOSAdapter(Context context, int textViewResourceId, ArrayList<Kaup> items, Dokument dokument) {
                super(context, textViewResourceId, items);
                this.items = items;
                this.dokument=dokument;

                // Clears the static open cell and view list of OOSRidaView, so views from a
                // previous adapter are not found.
                OOSRidaView.avatudLahtriKaup =null;
                OOSRidaView.viewList.clear();
        }

        @Override
        public boolean isEnabled(int position) {
            Kaup k = items.get(position);
            // grupp ?
            return k==null || k.kood.length()!=0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                final Kaup k = items.get(position);

                // The listener is attached only to new views. Recycled views just get a new
                // product, and the listener works from the product passed to it rather than a
                // captured position.
                if (convertView == null) {
                    convertView = new OOSRidaView(getContext(),dokument);
                    ((OOSRidaView) convertView).setKaup(k);
                    ((OOSRidaView) convertView).setListener(new OOSRidaView.OOSRidaViewListener() {
                        @Override
                        public void koguseLahtriNäitamine(Kaup kaup) {
                            // Scrolls to the row whose quantity field is opening, using the
                            // adapter's position for that product.
                            listKaubad.smoothScrollToPosition( ((OOSAdapter)listKaubad.getAdapter()).getPosition(kaup));
                        }

                        @Override
                        public void järgmine(Kaup kaup) {
                            avaJärgmiseReaKiirsisestus(kaup);
                        }
                    });
                }
                else {
                    ((OOSRidaView) convertView).setKaup(k);
                }
                return convertView;
        }
	}

    public interface OOSNimekiriListener {
        void kaupKlikk(Kaup kaup);
        void scroll();
    }
}
