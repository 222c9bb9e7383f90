/*
 * A RelativeLayout that inflates a filter control above a RecyclerView of goods rows and forwards
 * filter, camera, click and scroll events to a HinnauuringuDokumentViewListener. Its inner
 * HinnaAdapter builds one HinnaRidaView per row and keeps a list of the row views that are
 * currently bound. That list is used to close price cells on other rows, to find a product's view,
 * and to move quick entry to the next row. The adapter hands its dokument to each row view when
 * the view is created, so setDokument comes before bindKaubad.
 */
package kma.tellikma.muugiedendus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.common.BaseRecyclerAdapter;
import kma.tellikma.controls.KaubaFiltrid;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.Kaup;
import kma.tellikma.data.TellikmaDB;

public class HinnauuringuDokumentView extends RelativeLayout {

	TellikmaDB db;

	KaubaFiltrid kaubaFiltrid;
	RecyclerView listKaubad;

	HinnaAdapter adapter;

	Dokument dokument;

	public interface HinnauuringuDokumentViewListener {
		void kaameraSkänner();
		void filterMuutus();
		void kaupKlikk(Kaup kaup);
		void scroll();
	}

	HinnauuringuDokumentViewListener listener;

	public HinnauuringuDokumentView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		db = TellikmaDB.getInstance(context);

		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.view_hinnauuring_dokument, this);
		findViews();

		listKaubad.setLayoutManager(new LinearLayoutManager(getContext()));
		DividerItemDecoration itemDecorator = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
		listKaubad.addItemDecoration(itemDecorator);

		adapter = new HinnaAdapter();
		listKaubad.setAdapter(adapter);
		adapter.setListener(new HinnaRidaView.HinnaRidaViewListener() {
			@Override
			public void hinnaLahtriNäitamine(Kaup kaup) {
				// The row index comes from adapter.read, and the list scrolls only when the
				// product is in that list.
				int rida = adapter.read.contains(kaup) ? adapter.read.indexOf(kaup) : -1;
				if(rida >= 0) {
					listKaubad.smoothScrollToPosition(rida);
				}
			}

			@Override
			public void järgmine(Kaup kaup) {
				// All open price cells are closed before quick entry moves to the next row.
				adapter.peidaKõikLahtrid();
				avaJärgmiseReaKiirsisestus(kaup);
			}

			@Override
			public void kaupKlikk(Kaup kaup) {
				// When a document is set and kiirSisestus is 1, row clicks are not forwarded, so
				// the fragment does not open the product screen.
				if(dokument != null && Seaded.kasutaja.kiirSisestus == 1) return;
				if(listener != null) listener.kaupKlikk(kaup);
			}
		});

		listKaubad.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				// Only a drag by the user triggers this, not the smooth scrolls that this view
				// starts itself.
				if (newState == RecyclerView.SCROLL_STATE_DRAGGING && listener != null) {
					listener.scroll();
				}
				super.onScrollStateChanged(recyclerView, newState);
			}
		});

		kaubaFiltrid.setListener(new KaubaFiltrid.KaubaFiltridListener() {
			@Override
			public void filterMuutus() {
				if(listener != null) listener.filterMuutus();
			}

			@Override
			public void kaameraSkänner() {
				if(listener != null) listener.kaameraSkänner();
			}
			@Override
			public void kaameraFoto() {}
		});
	}

	private void findViews() {
		kaubaFiltrid = findViewById(R.id.kaubaFiltrid);
		listKaubad = findViewById(R.id.listKaubad);
	}

	public void setListener(HinnauuringuDokumentViewListener listener) {
		this.listener = listener;
	}

	public void setDokument(Dokument dokument) {
		this.dokument = dokument;

		kaubaFiltrid.puhastaFilter();
		// The filter is reset and then set up with the client that is looked up from the
		// document's client code.
		kaubaFiltrid.setup(db.getKlient(dokument.kliendikood), dokument, null);

		adapter.setDokument(dokument);
	}

	public void uuendaKaupa() {
		adapter.notifyDataSetChanged();
	}

	public void peidaFiltrid() {
		kaubaFiltrid.peidaFiltrid();
	}

	public void bindKaubad(ArrayList<Kaup> kaubad) {
		adapter.bind(kaubad);
	}

	/**
	 * For example, with read = [p0, header, p2], moving on from p0 finds an empty kood at index 1
	 * and picks p2 at index 2. Moving on from the last row does nothing, and only one header row
	 * is skipped.
	 */
	private void avaJärgmiseReaKiirsisestus(Kaup kaup) {
		int rida = adapter.read.indexOf(kaup);
		if(rida < 0) return;

		int järgmineRida = adapter.read.size() > rida + 1 ? rida + 1 : -1;
		Kaup järgmine = järgmineRida >= 0 ? adapter.read.get(järgmineRida) : null;
		// grupi päis jäetakse vahele
		if (järgmine != null && järgmine.kood.length() == 0) {
			järgmine = adapter.read.size() > rida + 2 ? adapter.read.get(rida + 2) : null;
		}
		if (järgmine != null) {
			int uusRida = järgmine != null ? adapter.read.indexOf(järgmine) : -1;
			listKaubad.smoothScrollToPosition(uusRida);

			Kaup uusKaup = järgmine;
			// The view lookup waits 200 ms after the scroll starts, because getView finds only
			// rows whose views are currently bound; if the row is still not bound by then, quick
			// entry is not opened.
			listKaubad.postDelayed(() -> {
				HinnaRidaView järgmineView = adapter.getView(uusKaup);
				if (järgmineView != null) järgmineView.kuvaKiirsisestus(true);
			}, 200);
		}
	}

	public class HinnaAdapter extends BaseRecyclerAdapter<Kaup, HinnaAdapter.ViewHolder> {
		/**
		 * Views are added when they are bound and removed when they are recycled.
		 */
		public ArrayList<HinnaRidaView> viewList = new ArrayList<>();
		Context context;
		Dokument dokument;

		HinnaAdapter() {
			// A new adapter resets the shared open-cell marker, so no product starts with an open
			// cell.
			HinnaRidaView.avatudLahtriKaup = null;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			context = viewGroup.getContext();
			View view = new HinnaRidaView(context, dokument, this);
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			return new ViewHolder(view);
		}

		@Override
		public void onBindViewHolder(final ViewHolder holder, int position) {
			viewList.add(holder.ridaView);
			holder.bind(read.get(position));
		}

		@Override
		public void onViewRecycled(ViewHolder holder) {
			viewList.remove(holder.ridaView);

			super.onViewRecycled(holder);
		}

		public class ViewHolder extends RecyclerView.ViewHolder {
			public ViewHolder(View itemView) {
				super(itemView);
				ridaView = (HinnaRidaView) itemView;
				// The adapter's listener is read when the holder is created, so it has to be set
				// before rows exist, as init does.
				ridaView.setListener(listener);
			}

			public void bind(Kaup kaup) {
				ridaView.setKaup(kaup);
			}

			HinnaRidaView ridaView;
		}

		private HinnaRidaView.HinnaRidaViewListener listener;

		public void setListener(HinnaRidaView.HinnaRidaViewListener listener) {
			this.listener = listener;
		}

		public void setDokument(Dokument dokument) {
			this.dokument = dokument;
		}

		/**
		 * Keeps at most the given row's price cell open among the bound rows.
		 */
		public void peidaTeisedLahtrid(HinnaRidaView ridaView) {
			for (HinnaRidaView rida : viewList) {
				if(rida != ridaView) rida.peidaHinnaLahter();
			}
		}

		public void peidaKõikLahtrid() {
			for (HinnaRidaView rida : viewList) {
				rida.peidaHinnaLahter();
			}
		}

		/**
		 * Matches by kood and returns the first bound view found, or null if that row is not
		 * bound.
		 */
		public HinnaRidaView getView(Kaup kaup) {
			for (HinnaRidaView rida : viewList) {
				if(rida.kaup.kood.equals(kaup.kood)) return rida;
			}
			return null;
		}
	}

}
