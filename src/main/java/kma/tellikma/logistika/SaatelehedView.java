/*
 * Builds the Saateleht list screen: a RecyclerView with a vertical layout and dividers, plus a
 * progress bar. The fragment supplies rows through bindSaatelehed and toggles the bar through
 * kuvaProgress, while a row tap goes to whatever SaatelehedViewListener is set at that moment, or
 * nowhere when it is null.
 */
package kma.tellikma.logistika;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import kma.tellikma.R;
import kma.tellikma.TellikmaTheme;
import kma.tellikma.common.BaseRecyclerAdapter;
import kma.tellikma.controls.BaseViewMVC;
import kma.tellikma.data.Saateleht;

public class SaatelehedView extends BaseViewMVC {
    interface SaatelehedViewListener {
        void saatelehtValitud(Saateleht saateleht);
    }

    View rootView;
    SaatelehedViewListener listener;
    RecyclerView listSaatlehed;
    ProgressBar progressBar;

    /**
     * Created once in the constructor and attached to the list, so each bindSaatelehed call goes
     * to this same adapter.
     */
    SaatelehtAdapter dokAdapter;

    public SaatelehedView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.view_saatelehed, container, false);
        findViews(rootView);

        listSaatlehed.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        listSaatlehed.addItemDecoration(new DividerItemDecoration(inflater.getContext(), DividerItemDecoration.VERTICAL));
        dokAdapter = new SaatelehtAdapter();
        listSaatlehed.setAdapter(dokAdapter);
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    private void findViews(View rootView) {
        listSaatlehed = rootView.findViewById(R.id.listSaatelehed);
        progressBar = rootView.findViewById(R.id.progress);
    }

    public void setListener(SaatelehedViewListener listener) {
        this.listener = listener;
    }

    public void bindSaatelehed(ArrayList<Saateleht> saatelehed) {
        dokAdapter.bind(saatelehed);
    }

    public void kuvaProgress(boolean nähtav) {
        // INVISIBLE rather than GONE keeps the bar's space in the layout while it is hidden.
        progressBar.setVisibility(nähtav ? View.VISIBLE : View.INVISIBLE);
    }

    public class SaatelehtAdapter extends BaseRecyclerAdapter<Saateleht, SaatelehtAdapter.ViewHolder> {
        Context context;

        @Override
        public @NonNull
        ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Captured from the parent and read later by ViewHolder.bind for the highlight colour.
            context = parent.getContext();
            View view = LayoutInflater.from(context).inflate(R.layout.item_saateleht, parent, false);
            return new SaatelehtAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull SaatelehtAdapter.ViewHolder holder, int position) {
            // read is the row list held by BaseRecyclerAdapter; each holder is bound to the record
            // at its position.
            holder.bind(read.get(position));
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            View view;
            TextView tekstNimetus;
            TextView tekstLisainfo;
            Saateleht saateleht;

            public ViewHolder(View itemView) {
                super(itemView);
                view = itemView;
                tekstNimetus = itemView.findViewById(R.id.textNimetus);
                tekstLisainfo = itemView.findViewById(R.id.textLisainfo);
                // Both the listener and the holder's saateleht are read at click time, so a
                // recycled holder reports the record last bound to it, and taps while the fragment
                // is stopped do nothing.
                itemView.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.saatelehtValitud(saateleht);
                    }
                });
            }

            public void bind(Saateleht saateleht) {
                this.saateleht = saateleht;
                // dokNr is parsed as HTML, so markup in it is rendered; a null record clears both
                // texts.
                tekstNimetus.setText(saateleht != null ? Html.fromHtml(saateleht.dokNr) : "");
                tekstLisainfo.setText(saateleht != null ? saateleht.dokLisainfo : "");
                // Any nonzero olek paints the row with the theme's tegeletud colour; olek 0 or a
                // null record sets it transparent, which also resets a recycled row.
                view.setBackgroundColor(saateleht != null && saateleht.olek != 0 ? TellikmaTheme.getColorTegeletud(context) : Color.TRANSPARENT);
            }

        }
    }
}
