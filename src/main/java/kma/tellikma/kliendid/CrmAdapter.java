/*
 * Shows a list of Crm records as cards, each with a client name, a time heading coloured by state,
 * an expandable picture strip loaded from TellikmaDB and a nested DokumentAdapter list of the
 * record's documents. onCreateViewHolder stores the parent's context and the database for the
 * holders to use, and onAttachedToRecyclerView keeps the RecyclerView for the picture toggle
 * transition. User actions on a document, a picture, the row or the popup menu are forwarded to
 * one CrmAdapterListener, which is looked up when the event fires. Whether a row's pictures are
 * open is stored on each Crm and carried over to same-ID records when a new list is bound.
 */
package kma.tellikma.kliendid;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import kma.tellikma.R;
import kma.tellikma.Util;
import kma.tellikma.common.BaseRecyclerAdapter;
import kma.tellikma.controls.DokumentAdapter;
import kma.tellikma.controls.PiltideNimekiri;
import kma.tellikma.data.Crm;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.Pilt;
import kma.tellikma.data.TellikmaDB;

public class CrmAdapter extends BaseRecyclerAdapter<Crm, CrmAdapter.ViewHolder>
{
    /**
     * Set in onCreateViewHolder; the holder constructor, bind and visiidiMenüü all rely on it
     * having been set there first.
     */
    Context context;
    TellikmaDB db;
    CrmAdapterListener listener;
    /**
     * Read in the ViewHolder constructor to decide whether a row reacts to taps, so it must be set
     * before rows are created; bind also reads it to show the client name and the menu button.
     */
    public boolean kuvaKlient = false;
    /**
     * Null until the adapter is attached, in which case the picture button skips the transition.
     */
    RecyclerView recyclerView;

    public interface CrmAdapterListener
    {
        void piltValitud(Pilt pilt);
        void dokumendiMenüü(Dokument dokument, View view);
        void crmValitud(Crm crm);
        void dokumentValitud(Dokument dokument);
        void lõpetaCrm(Crm crm);
        void kustutaCrm(Crm crm);
    }

    @NonNull
    @Override
    public CrmAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        context = parent.getContext();
        db = TellikmaDB.getInstance(context);

        View view = LayoutInflater.from(context).inflate(R.layout.item_crm_ajalugu, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position)
    {
        viewHolder.bind(read.get(position));
    }

    public void setListener(CrmAdapterListener l) {
        listener = l;
    }

    @Override
    public void bind(ArrayList<Crm> list)
    {
        // The lookup runs before super.bind, so getPildidAvatud still sees the rows currently in
        // read; a Crm whose ID was already shown keeps its open state, any other starts closed.
        if (list != null) // säilitame eelmiste ridade piltide avatud oleku
            for (Crm crm : list)
                crm.pildidAvatud = getPildidAvatud(crm);

        super.bind(list);
    }

    /**
     * Matches by ID rather than by object, so a different Crm instance with the same ID inherits
     * the flag; the first match wins and false is returned when none matches.
     */
    private boolean getPildidAvatud(Crm crm) //kas kasutaja klõpsis pildinupule ja üleval kuvatakse pildid
    {
        for (Crm teine : read)
            if (teine.ID == crm.ID)
                return teine.pildidAvatud;
        return false;
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        Crm crm;

        TextView textKlient;
        TextView textPealkiri;
        PiltideNimekiri piltideNimekiri;
        ImageButton buttonPildid;
        ImageButton buttonVisiidiMenüü;

        RecyclerView listDokumendid;
        DokumentAdapter adapter;

        public ViewHolder(@NonNull View itemView)
        {
            super(itemView);

            textKlient = itemView.findViewById(R.id.textKlient);
            textPealkiri = itemView.findViewById(R.id.textPealkiri);
            piltideNimekiri = itemView.findViewById(R.id.piltideNimekiri);
            buttonPildid = itemView.findViewById(R.id.buttonPildid);
            buttonVisiidiMenüü = itemView.findViewById(R.id.buttonVisiidiMenüü);

            listDokumendid = itemView.findViewById(R.id.listAjalooDokumendid);
            listDokumendid.setLayoutManager(new LinearLayoutManager(context));

            // Each row owns one nested document adapter that is reused on rebind; its callbacks
            // check listener only when fired, so a listener set after the rows exist is still
            // reached.
            adapter = new DokumentAdapter();
            adapter.menüüNupp = true;
            listDokumendid.setAdapter(adapter);

            adapter.setListener(new DokumentAdapter.DokumentAdapterListener()
            {
                @Override
                public void valitud(Dokument dokument)
                {
                    if (listener != null)
                        listener.dokumentValitud(dokument);
                }

                @Override
                public void dokumendiMenüü(Dokument dokument, View viewMenüünupp)
                {
                    if (listener != null)
                        listener.dokumendiMenüü(dokument, viewMenüünupp);
                }
            });

            // Decided once per holder; the lambda reads crm from the holder at click time, so a
            // recycled row reports the record it currently shows.
            if (kuvaKlient)
            {
                itemView.setOnClickListener(view -> {
                    if (listener != null)
                        listener.crmValitud(crm);
                });
            }
            else
                itemView.setClickable(false);
        }

        public void bind(Crm crm) {
            this.crm = crm;

            textKlient.setVisibility(kuvaKlient ? View.VISIBLE : View.GONE);
            textKlient.setText(Html.fromHtml(crm.kliendiNimi));

            textPealkiri.setText(crm.getAegStr(context));
            // States are checked in this order, so a Crm that is both pooleli and saatmata gets
            // the hind colour.
            if (crm.kasPooleli())
                textPealkiri.setTextColor(context.getResources().getColor(R.color.hind));
            else if (crm.kasSaatmata())
                textPealkiri.setTextColor(context.getResources().getColor(R.color.võlgu));
            else
                textPealkiri.setTextColor(context.getResources().getColor(R.color.tekst2_color));

            // Pictures are queried on every bind, and the stored open state only counts when at
            // least one picture exists, so an empty list never shows the strip even if
            // pildidAvatud is true.
            ArrayList<Pilt> pildid = db.getPildid(crm.ID);
            boolean avatud = pildid.size() > 0 && crm.pildidAvatud;

            buttonPildid.setVisibility(pildid.size() > 0 ? View.VISIBLE : View.GONE);
            piltideNimekiri.setVisibility(avatud ? View.VISIBLE : View.GONE);
            // Clears the previous record's picture listener, so a recycled row without pictures
            // keeps none.
            piltideNimekiri.setListener(null);

            if (avatud)
                piltideNimekiri.bindPildid(crm.getCrmPildikataloog(), pildid, false);
            else
                piltideNimekiri.bindPildid(null, null, false);

            if (pildid.size() > 0) {
                buttonPildid.setOnClickListener(view -> {
                    if (recyclerView != null)
                        Util.transition(recyclerView);

                    // The new state is the opposite of what is currently visible, and it is
                    // written back to crm so it survives rebinds and list reloads; the pildid list
                    // loaded at bind time is reused.
                    crm.pildidAvatud = piltideNimekiri.getVisibility() != View.VISIBLE;

                    piltideNimekiri.setVisibility(crm.pildidAvatud ? View.VISIBLE : View.GONE);
                    piltideNimekiri.bindPildid(crm.pildidAvatud ? crm.getCrmPildikataloog() : null,
                                               crm.pildidAvatud ? pildid : null, false);
                });

                piltideNimekiri.setListener(new PiltideNimekiri.PiltideNimekiriListener() {
                    @Override
                    public void märgistusMuutus(ArrayList<Pilt> pildid) { //märgistamise funktsiooni ei kasutata
                    }

                    @Override
                    public void piltValitud(Pilt pilt) {
                        if (listener != null && pilt != null && crm != null)
                            listener.piltValitud(pilt);
                    }
                });
            } else
                buttonPildid.setOnClickListener(null);

            // The button is shown only when kasMenüü allows it, though its click handler is set on
            // every bind.
            buttonVisiidiMenüü.setVisibility(kasMenüü(crm) ? View.VISIBLE : View.GONE);
            buttonVisiidiMenüü.setOnClickListener(view -> visiidiMenüü(crm, buttonVisiidiMenüü));

            adapter.bind(crm.dokumendid);
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    /**
     * True only in client view mode and when deleting, sending or editing is allowed.
     */
    private boolean kasMenüü(Crm crm)
    {
        return kuvaKlient && (crm.kasVõibKustutada() || crm.kasVõibSaata() || crm.kasVõibMuuta());
    }

    public void visiidiMenüü(Crm crm, View view)
    {
        PopupMenu menu = new PopupMenu(context, view);

        if (crm.kasVõibKustutada()) {
            menu.getMenu().add(R.string.kustuta).setOnMenuItemClickListener(menuItem -> {
                if (listener != null)
                    listener.kustutaCrm(crm);
                return true;
            });
        }

        if (crm.kasVõibSaata() || crm.kasVõibMuuta()) {
            // The label is saada when lõpp is above zero and lõpeta otherwise, yet both call
            // lõpetaCrm; the entry appears if either sending or editing is permitted.
            menu.getMenu().add(crm.lõpp > 0 ? R.string.saada : R.string.lõpeta).setOnMenuItemClickListener(menuItem -> {
                if (listener != null)
                    listener.lõpetaCrm(crm);
                return true;
            });
        }

        menu.show();
    }
}
