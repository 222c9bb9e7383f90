/*
 * Shows products as picture tiles in a GridView backed by KaubadAdapter. setup creates the adapter
 * for the document and client and installs click and scroll handlers; bindKaubad then fills it.
 * Per-row callbacks are empty here, so only item clicks and touch scrolling reach the outer
 * listener.
 */
package kma.tellikma.kaubad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.Kaup;
import kma.tellikma.data.Klient;
import kma.tellikma.data.TellikmaDB;

public class KaupadeNimekiriPiltidega extends RelativeLayout {
    KaupadeNimekiri.KaupadeNimekiriListener listener;

    TellikmaDB db = null;

    KaubadAdapter kaubadAdapter;
    GridView gridviewKaubad;

    Dokument dokument;
    Klient klient;


    public KaupadeNimekiriPiltidega(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.view_kaupadenimekiri_piltidega,this);

        gridviewKaubad = rowView.findViewById(R.id.gridviewKaubad);

        db = TellikmaDB.getInstance(getContext());

        // The grid is prepared without a document only once a user is loaded.
        if (Seaded.kasutaja != null)
            setup(null, null);
    }

    public void setListener(KaupadeNimekiri.KaupadeNimekiriListener listener) {
        this.listener = listener;
    }

    public void setup(Dokument dokument, Klient klient) {
        this.dokument = dokument;
        this.klient = klient;

        // Row callbacks do nothing here; only the grid-level click and scroll handlers report to
        // the listener.
        kaubadAdapter = new KaubadAdapter(getContext(), dokument, klient != null ? klient.kood : null, new KaubaRidaView.KaubaRidaViewListener() {
            @Override
            public void koguseLahtriNäitamine(Kaup kaup) {
            }

            @Override
            public void kogusMuutus(Kaup kaup, double uusKogus, KaubaRidaView kaubaRidaView) {

            }

            @Override
            public void nägudeArvMuutus(Kaup kaup, int uusArv) {

            }

            @Override
            public void läbimüüdudMärgistatud(Kaup kaup, boolean uusStaatus) {

            }

            @Override
            public void kaupKlikk(Kaup kaup) {

            }

            @Override
            public void kaupLongKlikk(Kaup kaup) {

            }

            @Override
            public void salvestaSaadaval(Kaup kaup, Boolean saadaval) {

            }
        });
        gridviewKaubad.setAdapter(kaubadAdapter);

        // Documents of kind 9 get no click listener at all (the one of an earlier setup is
        // cleared), so the kind-9 check inside is never true; clicks are also ignored when
        // kiirSisestus is 1.
        gridviewKaubad.setOnItemClickListener(null);
        if (dokument == null || dokument.liik != 9) {
            gridviewKaubad.setOnItemClickListener((parent, view, position, id) -> {
                if (dokument != null && (Seaded.kasutaja.kiirSisestus == 1 ||
                        (dokument.liik == 9 && !Seaded.kasEstover()))) {
                    return;
                }

                // The item is cast to Kaup, since bindKaubad fills the adapter only with products.
                if (listener != null)
                    listener.kaupKlikk((Kaup) parent.getItemAtPosition(position));
            });
        }

        gridviewKaubad.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Reported only when the user starts scrolling by touch.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL && listener != null)
                    listener.scroll();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    /**
     * Replaces the grid's contents; null is treated as an empty list.
     */
    public void bindKaubad(ArrayList<Kaup> kaubad) {
        if (kaubad == null)
            kaubad = new ArrayList<>();

        kaubadAdapter.clear();

        if (kaubad.size() > 0) {
            // Column width comes from a throwaway picture tile built with the client code, so
            // columns fit the tiles. Width and 8-pixel spacing are set only when there is
            // something to show.
            gridviewKaubad.setColumnWidth(new PildigaKaupView(getContext(),
                    null, null, klient != null ? klient.kood : null).getLaius());

            gridviewKaubad.setHorizontalSpacing(8);
            gridviewKaubad.setVerticalSpacing(8);
        }

        kaubadAdapter.addAll(kaubad);
        kaubadAdapter.notifyDataSetChanged();
    }

}
