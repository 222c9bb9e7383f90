/*
 * Lists items in a RecyclerView, choosing ValjapanekRidaView rows for a type 10 document and
 * KaubaRidaView rows otherwise. The same document check is repeated when creating a view, when
 * building its holder and when binding. For that reason setDokument must be called before rows are
 * created, so that the casts match the views already made. Each bind builds a fresh
 * KaubaridaViewModel around the item and the current document. viewList lets one row hide the
 * quantity fields of the others.
 */
package kma.tellikma.kaubad;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import kma.tellikma.common.BaseRecyclerAdapter;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.Kaup;
import kma.tellikma.data.TellikmaDB;

public class KaupAdapter extends BaseRecyclerAdapter<Kaup, KaupAdapter.ViewHolder> {
    /**
     * Handed to each row view when its holder is built, so setListener has to come before the list
     * creates holders.
     */
    private KaubaRidaView.KaubaRidaViewListener listener;
    Dokument dokument;
    String kliendikood;
    Context context;

    public ArrayList<View> viewList = new ArrayList<>();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // Stored here for bind, which needs it to get the database instance.
        context = parent.getContext();
        if (dokument != null && dokument.liik == 10) {
            view = new ValjapanekRidaView(context, this);
        } else {
            view = new KaubaRidaView(context, this);
        }

        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Takes the item at this position from the base adapter's read list.
        holder.bind(read.get(position));
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View ridaView;

        public ViewHolder(View itemView) {
            super(itemView);
            ridaView = itemView;
            if (dokument != null && dokument.liik == 10) {
                ((ValjapanekRidaView)itemView).setListener(listener);
            } else {
                ((KaubaRidaView)itemView).setListener(listener);
            }
        }

        public void bind(Kaup kaup) {
            // The context is the one saved in onCreateViewHolder.
            TellikmaDB db = TellikmaDB.getInstance(context);
            KaubaridaViewModel m = new KaubaridaViewModel(kaup, dokument, db);
            if (dokument != null && dokument.liik == 10) {
                ((ValjapanekRidaView)ridaView).bindKaup(m);
            } else {
                ((KaubaRidaView)ridaView).bindKaup(m);
            }
        }
    }


    public void setListener(KaubaRidaView.KaubaRidaViewListener listener) {
        this.listener = listener;
    }

    public void setDokument(Dokument dok) {
        dokument = dok;
    }

    public void setKliendikood(String kood) {
        kliendikood = kood;
    }

    /**
     * Every view in viewList except the pressed one has its quantity field hidden; views of any
     * other class are left alone.
     */
    public void peidaTeisedLahtrid(View esimenevajutus) {
        for (View v: viewList) {
            if (v != esimenevajutus) {
                if (v instanceof KaubaRidaView) {
                    ((KaubaRidaView)v).peidaKoguseLahter();
                } else if (v instanceof ValjapanekRidaView) {
                    ((ValjapanekRidaView)v).peidaKoguseLahter();
                }
            }
        }
    }

}
