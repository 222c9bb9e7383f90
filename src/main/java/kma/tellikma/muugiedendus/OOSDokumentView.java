/*
 * Shows a document's product list as a RecyclerView of OOSRidaView rows under a KaubaFiltrid bar.
 * Product clicks, filter changes, drag scrolls and scanner requests are passed on to a single
 * OOSDokumentViewListener. init wires the adapter and its row listener once. setDokument then sets
 * up the filters for the document's client and hands the document to the adapter, and bindKaubad
 * supplies the rows. The adapter tracks the row views that are currently bound, so it can hide the
 * quantity cell on all of them, or on all but one. Quick entry uses the same list to find the next
 * row after scrolling to it.
 */
package kma.tellikma.muugiedendus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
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

public class OOSDokumentView extends RelativeLayout {

    OOSDokumentViewListener listener;
    TellikmaDB db;

    KaubaFiltrid kaubaFiltrid;
    RecyclerView listKaubad;

    Dokument dokument;

    OOSAdapter adapter;

    public OOSDokumentView(Context context) {
        super(context);

        init(context);
    }

    private void init(Context context) {
        // Kept for setDokument, which looks up the document's client.
        db = TellikmaDB.getInstance(context);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_oos_dokument, this);
        findViews();

        listKaubad.setLayoutManager(new LinearLayoutManager(getContext()));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        listKaubad.addItemDecoration(itemDecoration);
        adapter = new OOSAdapter();
        listKaubad.setAdapter(adapter);
        // This must be set before the first layout creates view holders, because each ViewHolder
        // copies the adapter's listener only in its constructor.
        adapter.setListener(new OOSRidaView.OOSRidaViewListener() {
            @Override
            public void koguseLahtriNäitamine(Kaup kaup) {
                // It scrolls only when the product is in the adapter's list, so an unknown product
                // does nothing.
                if (adapter.read.contains(kaup)) {
                    int index = adapter.read.indexOf(kaup);
                    listKaubad.smoothScrollToPosition(index);
                }
            }

            @Override
            public void järgmine(Kaup kaup) {
                // Closes the quantity cell on every bound row, including the current one, before
                // quick entry opens on the next row.
                adapter.peidaKõikLahtrid();

                avaJärgmiseReaKiirsisestus(kaup);
            }

            @Override
            public void kaupKlikk(Kaup kaup) {
                // In quick-entry mode (kiirSisestus 1) with a document set, row clicks are dropped
                // and never reach the outer listener.
                if (dokument != null && Seaded.kasutaja.kiirSisestus == 1) {
                    return;
                }

                if (listener != null) {
                    listener.kaupKlikk(kaup);
                }
            }
        });
        listKaubad.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // only forward dragging
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    if (listener != null) {
                        listener.scroll();
                    }
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        kaubaFiltrid.setListener(new KaubaFiltrid.KaubaFiltridListener() {
            @Override
            public void filterMuutus() {
                if (listener != null) {
                    listener.filterMuutus();
                }
            }

            @Override
            public void kaameraSkänner() {
                if (listener != null) {
                    listener.kaameraSkänner();
                }
            }

            @Override
            public void kaameraFoto() {

            }
        });
    }

    private void findViews() {
        kaubaFiltrid = findViewById(R.id.kaubaFiltrid);
        listKaubad = findViewById(R.id.listKaubad);
    }

    public void setListener(OOSDokumentViewListener listener) {
        this.listener = listener;
    }

    public interface OOSDokumentViewListener {
        void kaupKlikk(Kaup kaup);
        void filterMuutus();
        void scroll();
        void kaameraSkänner();
    }

    public void bindKaubad(ArrayList<Kaup> read) {
        adapter.bind(read);
    }

    /**
     * dokument must not be null, since its kliendikood is read. The filter is cleared first so the
     * previous document's filter does not carry over.
     */
    public void setDokument(Dokument dokument) {
        this.dokument = dokument;

        kaubaFiltrid.puhastaFilter();
        kaubaFiltrid.setup(db.getKlient(dokument.kliendikood), dokument, null);

        // The adapter passes the document to an OOSRidaView only when it creates that view, so
        // rows created before this call keep the value they were built with.
        adapter.setDokument(dokument);
    }

    public void uuendaKaupa() {
        // Rebinds every visible row through onBindViewHolder.
        adapter.notifyDataSetChanged();
    }

    public void peidaFiltrid() {
        kaubaFiltrid.peidaFiltrid();
    }

    //region Adapter

    public class OOSAdapter extends BaseRecyclerAdapter<Kaup, OOSAdapter.ViewHolder> {

        Context context;
        Dokument dokument;

        private OOSRidaView.OOSRidaViewListener listener;

        /**
         * Holds the row views that are currently bound: each one is added on bind and removed on
         * recycle. Rows recycled off screen are therefore neither found by getView nor closed by
         * the peida methods.
         */
        public ArrayList<OOSRidaView> viewList = new ArrayList<>();

        /**
         * OOSRidaView.avatudLahtriKaup is static, so this reset affects every row view; a new
         * adapter starts with no product recorded there.
         */
        OOSAdapter() {
            OOSRidaView.avatudLahtriKaup = null;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Taken from the parent at the first holder creation and reused by later ones.
            context = parent.getContext();

            OOSRidaView view = new OOSRidaView(context, dokument, this);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            viewList.add(holder.ridaView);

            Kaup kaup = read.get(position);
            holder.bind(kaup);
        }

        @Override
        public void onViewRecycled(@NonNull ViewHolder holder) {
            viewList.remove(holder.ridaView);

            super.onViewRecycled(holder);
        }

        public void setListener(OOSRidaView.OOSRidaViewListener listener) {
            this.listener = listener;
        }

        public void setDokument(Dokument dokument) {
            this.dokument = dokument;
        }

        public void peidaTeisedLahtrid(OOSRidaView ridaView) {
            for (OOSRidaView view : viewList) {
                if (view != ridaView) {
                    view.peidaKoguseLahter();
                }
            }
        }

        public void peidaKõikLahtrid() {
            for (OOSRidaView view : viewList) {
                view.peidaKoguseLahter();
            }
        }

        /**
         * Matches on kood rather than identity and returns the first match. It returns null when
         * that product's row is not bound at the moment, for example while it is still off screen.
         */
        public OOSRidaView getView(Kaup kaup) {
            for (OOSRidaView view : viewList) {
                if (view.kaup.kood.equals(kaup.kood)) {
                    return view;
                }
            }

            return null;
        }


        public class ViewHolder extends RecyclerView.ViewHolder {

            OOSRidaView ridaView;

            public ViewHolder(View itemView) {
                super(itemView);

                ridaView = (OOSRidaView)itemView;
                ridaView.setListener(listener);
            }

            public void bind(Kaup kaup) {
                ridaView.setKaup(kaup);
            }
        }
    }

    //endregion

    private void avaJärgmiseReaKiirsisestus(Kaup kaup) {
        // Example: with five items and kaup at index 2, index 3 is chosen, or index 4 if index 3
        // has an empty kood. With kaup at index 3 and an empty kood at index 4, no next item
        // exists. When kaup is last, nothing happens.
        if (adapter.read.contains(kaup)) {
            Kaup järgmineKaup = null;
            int index = adapter.read.indexOf(kaup);
            if (adapter.read.size() > index + 1) {
                järgmineKaup = adapter.read.get(index + 1);
                // Only one empty-kood item is skipped; the item two places ahead is taken whatever
                // its kood.
                if (järgmineKaup.kood.length() == 0) {
                    if (adapter.read.size() > index + 2) {
                        järgmineKaup = adapter.read.get(index + 2);
                    } else {
                        järgmineKaup = null;
                    }
                }
            }
            if (järgmineKaup != null) {
                listKaubad.smoothScrollToPosition(adapter.read.indexOf(järgmineKaup));

                Kaup finalJärgmineKaup = järgmineKaup;
                // The 200 ms delay gives the smooth scroll time to bind the target row. If the row
                // is still not bound, getView returns null and quick entry is not opened.
                listKaubad.postDelayed(() -> {
                    OOSRidaView view = adapter.getView(finalJärgmineKaup);
                    if (view != null) {
                        view.kuvaKiirsisestus(true);
                    }
                }, 200);
            }
        }
    }
}
