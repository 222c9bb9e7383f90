/*
 * Renders one Saateleht: its document number, the selected kohver, a PildidView photo strip, a
 * RecyclerView of its rows and a finish button. The constructor wires the photo strip and button
 * to whatever SaatelehtViewListener is set at tap time. bindSaateleht fills everything and then
 * calls kuvaVisiidiOlek, which enables the button only when Olekud reports a visit start for the
 * client and kasSaabLõpetada allows it. Each row shows its planned kogus, and when a probleem is
 * attached, the remaining amount and the probleem text in colour.
 */
package kma.tellikma.logistika;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kma.tellikma.Olekud;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.TellikmaTheme;
import kma.tellikma.common.BaseRecyclerAdapter;
import kma.tellikma.controls.BaseViewMVC;
import kma.tellikma.controls.PildidView;
import kma.tellikma.data.Pilt;
import kma.tellikma.data.Saateleht;

public class SaatelehtView extends BaseViewMVC {
    interface SaatelehtViewListener {
        void saateleheKaupValitud(Saateleht saateleht);
        void lõpeta();
        void pildista();
        void suurPilt(long pildiID);
    }

    View rootView;
    SaatelehtViewListener listener;
    TextView textDokNr;
    TextView textKohver;
    PildidView viewPildid;
    RecyclerView listKaubad;
    Context context;
    LayoutInflater inflater;
    Saateleht saateleht;
    SaateleheKaupAdapter kaupAdapter;
    Button buttonLõpeta;

    public SaatelehtView(LayoutInflater inflater, ViewGroup container) {
        this.context = inflater.getContext();
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.view_saateleht, container, false);
        findViews(rootView);

        listKaubad.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        listKaubad.addItemDecoration(new DividerItemDecoration(inflater.getContext(), DividerItemDecoration.VERTICAL));
        kaupAdapter = new SaateleheKaupAdapter();
        listKaubad.setAdapter(kaupAdapter);
        // Camera and photo taps are forwarded only while a listener is set; the fragment clears it
        // in onStop. saadaPildid has no effect on this screen.
        viewPildid.setListener(new PildidView.PildidViewListener() {
            @Override
            public void kaamera() {
                if (listener != null)
                    listener.pildista();
            }

            @Override
            public void saadaPildid() {
            }

            @Override
            public void piltValitud(Pilt pilt) {
                if (listener != null)
                    listener.suurPilt(pilt.ID);
            }
        });
        buttonLõpeta.setOnClickListener(v -> {
            if (listener != null) {
                listener.lõpeta();
            }
        });
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    private void findViews(View rootView) {
        textDokNr = rootView.findViewById(R.id.textDokNr);
        textKohver = rootView.findViewById(R.id.textKohver);
        viewPildid =rootView.findViewById(R.id.viewPildid);
        listKaubad =rootView.findViewById(R.id.listKaubad);
        buttonLõpeta =rootView.findViewById(R.id.buttonLõpeta);
    }

    public void setListener(SaatelehtViewListener listener) {
        this.listener = listener;
    }

    public void bindSaateleht(Saateleht saateleht) {
        this.saateleht = saateleht;
        textDokNr.setText(saateleht != null ? Html.fromHtml(saateleht.dokNr) : "");
        textKohver.setText(saateleht != null ? saateleht.valitudKohver : "");
        // The kohver label shows only in G4S mode with a nonempty kohver; INVISIBLE keeps its
        // space.
        textKohver.setVisibility(Seaded.kasG4S() && saateleht != null && saateleht.valitudKohver.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        // The rows are the record's read list, each itself a Saateleht.
        kaupAdapter.bind(saateleht.read);
        kuvaVisiidiOlek();
    }

    public class SaateleheKaupAdapter extends BaseRecyclerAdapter<Saateleht, SaateleheKaupAdapter.ViewHolder> {
        Context context;

        @Override
        public @NonNull
        ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Kept for bind, which resolves colours from it.
            context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view =  inflater.inflate(R.layout.item_saatelehekaup, parent, false);
            return new SaateleheKaupAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull SaateleheKaupAdapter.ViewHolder holder, int position) {
            holder.bind(read.get(position));
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            View view;
            TextView tekstNimetus;
            TextView tekstProbleem;
            TextView tekstKogus;
            Saateleht saateleht;

            public ViewHolder(View itemView) {
                super(itemView);
                view = itemView;
                tekstNimetus = itemView.findViewById(R.id.textNimetus);
                tekstProbleem = itemView.findViewById(R.id.textPRobleem);
                tekstKogus = itemView.findViewById(R.id.textKogus);
                itemView.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.saateleheKaupValitud(saateleht);
                    }
                });
            }

            public void bind(Saateleht saateleht) {
                this.saateleht = saateleht;
                tekstNimetus.setText(saateleht != null ? saateleht.getNimetus() : "");
                // The name turns võlgu when the probleem kogus exceeds the row's kogus, e.g. 5
                // against 3; otherwise it gets the primary text colour, which also resets recycled
                // rows.
                if (saateleht != null && saateleht.probleem != null && saateleht.probleem.kogus > saateleht.kogus)
                     tekstNimetus.setTextColor( context.getResources().getColor(R.color.võlgu));
                else
                    tekstNimetus.setTextColor(TellikmaTheme.getAttrColor(context, android.R.attr.textColorPrimary));
                String probleem = saateleht != null && saateleht.probleem != null ? saateleht.probleem.nimetus : "";
                tekstProbleem.setText(probleem);
                // Shown only in G4S mode with a nonempty probleem name; GONE frees its space.
                tekstProbleem.setVisibility(Seaded.kasG4S() && probleem.length() > 0 ? View.VISIBLE : View.GONE);
                if (saateleht != null && saateleht.probleem != null && saateleht.probleem.kogus > saateleht.kogus)
                    tekstProbleem.setTextColor( context.getResources().getColor(R.color.võlgu));
                else
                    tekstProbleem.setTextColor(TellikmaTheme.getAttrColor(context, android.R.attr.textColorPrimary));
                // With a probleem the text reads remaining/planned: kogus 10 with probleem kogus 3
                // gives 7 and 10, each run through kogusFormat, as 7/10; without one just 10.
                String kogus = saateleht != null ? Seaded.kogusFormat.format(saateleht.kogus) : "";
                if (saateleht != null && saateleht.probleem != null)
                    kogus = Seaded.kogusFormat.format(saateleht.kogus - saateleht.probleem.kogus) + "/" + kogus;
                tekstKogus.setText(saateleht != null ? kogus : "");
                // Quantity colour: primary text without a probleem, võlgu with one, and kampaania
                // instead in G4S mode when probleemID is 0.
                int taust = TellikmaTheme.getAttrColor(context, android.R.attr.textColorPrimary);
                if (saateleht != null && saateleht.probleem != null) {
                    taust = context.getResources().getColor(R.color.võlgu);
                    if (Seaded.kasG4S() && saateleht.probleem.probleemID == 0)
                        taust = context.getResources().getColor(R.color.kampaania);
                }
                tekstKogus.setTextColor(taust);
                // Any attached probleem highlights the whole row; otherwise it is reset to
                // transparent.
                view.setBackgroundColor(saateleht != null && saateleht.probleem != null ? TellikmaTheme.getColorTegeletud(context) : Color.TRANSPARENT);
            }
        }
    }

    public void kuvaVisiidiOlek() {
        // Reads the record last bound, so bindSaateleht must have run first; it is called from
        // there and from the fragment's visiidiOlekMuutus.
        buttonLõpeta.setEnabled(Olekud.getAutojuhiVisiidiAlgus(saateleht.kliendikood) > 0 && saateleht.kasSaabLõpetada());
        viewPildid.muudetav(saateleht.olek != 1);
    }
}
