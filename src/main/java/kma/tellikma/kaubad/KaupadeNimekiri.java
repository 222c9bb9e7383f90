/*
 * Shows a vertical product list backed by a RecyclerView and KaupAdapter, handing the adapter the
 * current document with its rows freshly read from the database. setup creates the adapter, so it
 * must run before bindKaubad, the scan method or the refresh methods; init calls it only once a
 * user is loaded. Row events from the adapter go to the outer listener. Where they change the
 * document, its rows are then reloaded from the database. Barcode scans jump to the matching
 * product and may open quick entry on it.
 */
package kma.tellikma.kaubad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.Kaup;
import kma.tellikma.data.Klient;
import kma.tellikma.data.TellikmaDB;

public class KaupadeNimekiri extends RelativeLayout {
    KaupadeNimekiriListener listener;

    TellikmaDB db = null;

    KaupAdapter kaubadAdapter;
    RecyclerView listKaubad;

    Dokument dokument;
    Klient klient;


    public KaupadeNimekiri(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Inflates the layout into this view itself and takes the shared database instance.
     */
    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.view_kaupadenimekiri,this);

        listKaubad = rowView.findViewById(R.id.listKaubad);

        db = TellikmaDB.getInstance(getContext());

        if (Seaded.kasutaja != null)
            setup(null, null);
    }

    public void setListener(KaupadeNimekiriListener listener) {
        this.listener = listener;
    }

    /**
     * Each call replaces the adapter, so state from an earlier document does not carry over.
     */
    public void setup(Dokument dokument, Klient klient) {
        this.dokument = dokument;
        this.klient = klient;

        kaubadAdapter = new KaupAdapter();

        // Rows are read from the database before the adapter receives the document.
        if (dokument != null)
            dokument.setRead(db.getDokumendiRead(dokument.ID));

        kaubadAdapter.setDokument(dokument);

        if (klient != null)
            kaubadAdapter.setKliendikood(klient.kood);

        kaubadAdapter.setListener(new KaubaRidaView.KaubaRidaViewListener() {
            @Override
            public void koguseLahtriNäitamine(Kaup kaup) {
                // Scrolls so the row whose quantity field is being shown becomes visible; products
                // not in the list are ignored.
                if (kaubadAdapter.read.contains(kaup))
                    listKaubad.smoothScrollToPosition(kaubadAdapter.read.indexOf(kaup));
            }

            @Override
            public void kogusMuutus(Kaup kaup, double uusKogus, KaubaRidaView kaubaRidaView) {
                if (listener != null)
                    listener.kogusMuutus(kaup, uusKogus, kaubaRidaView);

                // Reloaded after the listener has handled the change, keeping the document's rows
                // in step with the database.
                uuendaDokumendiRead();
            }

            @Override
            public void nägudeArvMuutus(Kaup kaup, int uusArv) {
                if (listener != null)
                    listener.nägudeArvMuutus(kaup, uusArv);

                uuendaDokumendiRead();
            }

            @Override
            public void läbimüüdudMärgistatud(Kaup kaup, boolean uusStaatus) {
                if (listener != null)
                    listener.läbimüüdudMärgistatud(kaup, uusStaatus);

                uuendaDokumendiRead();
            }

            @Override
            public void kaupKlikk(Kaup kaup) {
                if (listener != null)
                    listener.kaupKlikk(kaup);
            }

            @Override
            public void kaupLongKlikk(Kaup kaup) {
                if (listener != null)
                    listener.kaupLongKlikk(kaup);
            }

            @Override
            public void salvestaSaadaval(Kaup kaup, Boolean saadaval) {
                if (listener != null)
                    listener.salvestaSaadaval(kaup, saadaval);

                uuendaDokumendiRead();
            }
        });

        listKaubad.setLayoutManager(new LinearLayoutManager(getContext()));
        listKaubad.setAdapter(kaubadAdapter);

        listKaubad.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Only the start of a user drag is reported, not flings or the idle state.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && listener != null)
                    listener.scroll();
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }

    /**
     * Replaces the Dokument object's rows with those in the database; does nothing without a
     * document.
     */
    public void uuendaDokumendiRead() {
        if (dokument != null)
            dokument.setRead(db.getDokumendiRead(dokument.ID));
    }

    /**
     * Returns whether a product with this barcode is in the list. The first match is scrolled to
     * the top, posted so it runs after pending layout.
     */
    public boolean hammerjackSkänn(String joonkood) {
        Kaup kaup = null;
        for (Kaup k: kaubadAdapter.read) {
            if (k.joonkood != null && k.joonkood.equals(joonkood)) {
                kaup = k;
                Kaup finalKaup = kaup;
                listKaubad.post(() -> ((LinearLayoutManager)listKaubad.getLayoutManager()).scrollToPositionWithOffset(kaubadAdapter.read.indexOf(finalKaup), 0));
                break;
            }
        }

        // In quick-entry modes 1 and 3, while a document is open, the scanned product's quick
        // entry opens automatically.
        if (kaup != null && dokument != null && (Seaded.kasutaja.kiirSisestus == 1 || Seaded.kasutaja.kiirSisestus == 3)) {
            // Only rows currently attached as children are searched, so the 500 ms delay gives the
            // posted scroll time to bring the match on screen; every visible row with the barcode
            // is opened.
            listKaubad.postDelayed(() -> {
                for (int i = 0; i < listKaubad.getChildCount(); i++) {
                    KaubaRidaView v = (KaubaRidaView) listKaubad.getChildAt(i);
                    if (v != null) {
                        Kaup kv = v.getKaup();
                        if (kv != null && kv.joonkood != null && kv.joonkood.compareTo(joonkood) == 0) {
                            v.kuvaKiirsisestus(true);
                        }
                    }
                }
            }, 500);
        }

        return kaup != null;
    }

    /**
     * Rows are reloaded first so the bound products reflect the document's current contents.
     */
    public void bindKaubad(ArrayList<Kaup> read) {
        uuendaDokumendiRead();
        kaubadAdapter.bind(read);
    }

    /**
     * Reloads rows and makes every visible item rebind.
     */
    public void uuendaDokumendiAndmeid() {
        uuendaDokumendiRead();
        kaubadAdapter.notifyDataSetChanged();
    }

    public interface KaupadeNimekiriListener {
        void kaupKlikk(Kaup kaup);
        void kaupLongKlikk(Kaup kaup);
        void scroll();

        void salvestaSaadaval(Kaup kaup, Boolean saadaval);
        void kogusMuutus(Kaup kaup, double uusKogus, KaubaRidaView kaubaRidaView);
        void nägudeArvMuutus(Kaup kaup, int uusArv);
        void läbimüüdudMärgistatud(Kaup kaup, boolean uusStaatus);
    }

}
