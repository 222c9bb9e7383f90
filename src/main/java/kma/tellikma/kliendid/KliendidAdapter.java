/*
 * Shows clients as list rows with name, address, distance, last event and document dates, balance
 * and optional extra info, and highlights clients in debt or handled today. Row taps and long
 * presses go to KliendidAdapterListener with the row's Klient. In ordering mode the up and down
 * buttons are shown; for autojuht users their clicks swap the planned CRM order of two
 * neighbouring clients in TellikmaDB and then call järjekordMuutus so the owner can reload. Which
 * parts of a row appear depends on the global Seaded user settings.
 */
package kma.tellikma.kliendid;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.TellikmaTheme;
import kma.tellikma.common.BaseRecyclerAdapter;
import kma.tellikma.data.Klient;
import kma.tellikma.data.TellikmaDB;

public class KliendidAdapter extends BaseRecyclerAdapter<Klient, KliendidAdapter.ViewHolder>
{
    Context context;
    KliendidAdapterListener listener;
    private TellikmaDB db;
    /**
     * Theme text colour shared by all rows, taken from the first bound row before any override.
     */
    private ColorStateList vaikimisiVärv;
    private boolean järjestamine = false; //näidatakse üles/alla noolenuppe järjekorra muutmiseks

    public interface KliendidAdapterListener
    {
        void valitud(Klient klient);
        void longClick(View view, Klient klient);
        void järjekordMuutus(); // muudeti klientide järjekorda
    }

    @NonNull
    @Override
    public KliendidAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        context = parent.getContext();
        db = TellikmaDB.getInstance(context);
        View view = LayoutInflater.from(context).inflate(R.layout.item_klient, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull KliendidAdapter.ViewHolder viewHolder, int position)
    {
        Klient klient = read.get(position);
        viewHolder.bind(klient);
    }

    public void setListener(KliendidAdapterListener l)
    {
        listener = l;
    }

    /**
     * Rebinds every row only when the value actually changes, because it controls the arrow
     * buttons on all rows.
     */
    public void setJärjestamine(boolean järjestamine) //kas järjestuse muutmise võimalus kuvatakse kasutajale
    {
        if (this.järjestamine != järjestamine) {
            this.järjestamine = järjestamine;
            notifyDataSetChanged();
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        View view;
        Klient klient;

        TextView nimi;
        TextView aadress;
        TextView labelViimaneSündmus;
        TextView viimaneSündmus;
        TextView labelViimaneDokument;
        TextView viimaneDokument;
        TextView kaugus;
        TextView saldo;
        TextView lisainfo;
        View viewKolmasRida;
        ImageButton buttonÜles;
        ImageButton buttonAlla;
        View viewKülastatud;

        public ViewHolder(@NonNull View itemView)
        {
            super(itemView);

            view = itemView.findViewById(R.id.view);
            nimi = itemView.findViewById(R.id.textViewKliendiNimi);
            aadress = itemView.findViewById(R.id.textAadress);
            kaugus = itemView.findViewById(R.id.textKaugus);
            saldo = itemView.findViewById(R.id.textSaldo);
            labelViimaneSündmus = itemView.findViewById(R.id.labelViimaneSündmus);
            viimaneSündmus = itemView.findViewById(R.id.textViimaneSündmus);
            labelViimaneDokument = itemView.findViewById(R.id.labelViimaneDokument);
            viimaneDokument = itemView.findViewById(R.id.textViimaneDokument);
            lisainfo = itemView.findViewById(R.id.textLisainfo);
            viewKolmasRida = itemView.findViewById(R.id.viewKolmasRida);
            buttonÜles = itemView.findViewById(R.id.buttonÜles);
            buttonAlla = itemView.findViewById(R.id.buttonAlla);
            viewKülastatud = itemView.findViewById(R.id.viewKülastatudTunnus);

            itemView.setOnClickListener(perspektiiv -> {
                if (listener != null)
                    listener.valitud(klient);
            });

            // The press is consumed only when a listener exists, and the name TextView, not the
            // whole row, is passed as the view.
            itemView.setOnLongClickListener(longview -> {
                if (listener != null) {
                    listener.longClick(nimi, klient);
                    return true;
                }
                return false;
            });
        }

        public void bind(Klient klient)
        {
            this.klient = klient;

            // Captured before nimi's colour is ever changed, so a recycled row that showed the
            // debt colour returns to the theme colour for a client not in debt.
            if (vaikimisiVärv == null)
                vaikimisiVärv = nimi.getTextColors(); // teema vaikimisi tekstivärv

            nimi.setText(klient.getHtmlNimi());
            if (klient.kasOnVõlgu())
                nimi.setTextColor(context.getResources().getColor(R.color.võlgu));
            else
                nimi.setTextColor(vaikimisiVärv);
            aadress.setText(klient.getAadress());

            // Distance is in metres and switches to kilometres from 10000: 9999 gives "9999 m",
            // while 12345 becomes 12.345 and rounds to "12 km".
            if (klient.kaugus != null) {
                float ühiku_kaugus = klient.kaugus; //meetrite kaugus
                String ühik = "m";

                if (ühiku_kaugus >= 10000) { //10000m alates kilomeetrid
                    ühik = "km";
                    ühiku_kaugus = ühiku_kaugus / 1000;
                }

                kaugus.setText(Math.round(ühiku_kaugus) + " " + ühik);
                kaugus.setVisibility(View.VISIBLE);
            }
            else {
                kaugus.setText("");
                kaugus.setVisibility(View.GONE);
            }

            viimaneSündmus.setText(klient.viimaneSündmus > 0 ? DateFormat.format("dd.MM.yyyy",klient.viimaneSündmus).toString() : "");
            // A date of zero or less shows no text, and its label becomes INVISIBLE rather than
            // GONE, so it still takes up its space in the row.
            labelViimaneSündmus.setVisibility(viimaneSündmus.getText().toString().length() > 0 ? View.VISIBLE : View.INVISIBLE);

            viimaneDokument.setText(klient.viimaneDokument > 0 ? DateFormat.format("dd.MM.yyyy",klient.viimaneDokument).toString() : "");
            labelViimaneDokument.setVisibility(viimaneDokument.getText().toString().length() > 0 ? View.VISIBLE : View.INVISIBLE);

            saldo.setText(Seaded.numberViewFormat.format(klient.getSaldo()));

            // findViewById gives null when the layout has no textLisainfo, in which case extra
            // info is skipped.
            if (lisainfo != null) {
                if (klient.lisainfo2.length() > 0) {
                    lisainfo.setText(Html.fromHtml(klient.lisainfo2));

                    lisainfo.setVisibility(View.VISIBLE);
                } else
                    lisainfo.setVisibility(View.GONE);
            }

            // täna tegeletud kliendi taustavärv
            view.setBackgroundColor(klient.kasTänaTegeletud() ? TellikmaTheme.getColorTegeletud(context) : Color.TRANSPARENT );
            viewKülastatud.setVisibility(klient.kasTänaTegeletud() && Seaded.kasG4S() ? View.VISIBLE : View.GONE);

            // autojuht users do not see the third row.
            viewKolmasRida.setVisibility(Seaded.kasutaja.autojuht ? View.GONE : View.VISIBLE);

            buttonÜles.setVisibility(järjestamine ? View.VISIBLE : View.GONE);
            buttonAlla.setVisibility(järjestamine ? View.VISIBLE : View.GONE);
            // nupud ei võta fookust
            buttonÜles.setFocusable(false);
            buttonAlla.setFocusable(false);

            // Click handlers are set only for autojuht users, and the position is captured at bind
            // time, so the buttons act on the index the row had when last bound.
            if (Seaded.kasutaja.autojuht) {
                final int järjekord = getAdapterPosition();

                buttonÜles.setOnClickListener(view -> {
                    if (järjekord > 0) {
                        Klient teine = read.get(järjekord - 1);
                        // In both directions the first argument is the lower client and the second
                        // the one above it: moving row 3 up passes rows 3 and 2, moving row 3 down
                        // passes rows 4 and 3.
                        db.vahetaCrmJärjestus(klient.planeeritudCrmID, teine.planeeritudCrmID);
                        if (listener != null)
                            listener.järjekordMuutus();
                    }
                });

                buttonAlla.setOnClickListener(view -> {
                    // Moving down needs a following row, so on the last row the click does
                    // nothing.
                    if (getItemCount() > järjekord + 1) {
                        Klient teine = read.get(järjekord + 1);
                        db.vahetaCrmJärjestus(teine.planeeritudCrmID, klient.planeeritudCrmID);
                        if (listener != null)
                            listener.järjekordMuutus();
                    }
                });
            }
        }
    }

    public Klient getItem(int position) {
        return read.get(position);
    }
}
