/*
 * Binds Dokument items from the base adapter's list into rows that show the client name, document
 * kind, date, status and sum, with an optional menu button. Row taps and menu presses go to a
 * single DokumentAdapterListener together with the document that the row currently shows. The
 * context is captured in onCreateViewHolder and is used by every bind.
 */
package kma.tellikma.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.common.BaseRecyclerAdapter;
import kma.tellikma.data.DokLiik;
import kma.tellikma.data.Dokument;

public class DokumentAdapter extends BaseRecyclerAdapter<Dokument, DokumentAdapter.ViewHolder> {

    Context context;

    private DokumentAdapterListener listener;
    public boolean menüüNupp = false;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Saved for bind, which needs it for string and colour lookups; a bind always follows the
        // creation of a holder.
        context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate the custom layout
        View contactView = inflater.inflate(R.layout.item_dokument, parent, false);

        // Return a new holder instance
        ViewHolder viewHolder = new ViewHolder(contactView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        viewHolder.bind(read.get(position));
    }



    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView kliendiNimi;
        TextView dokLiik;
        TextView tellimuseAeg;
        TextView dokOlek;
        TextView dokumendiSummaLabel;
        TextView dokumendiSumma;
        ImageButton buttonDokumendiMenüü;

        /**
         * Updated by every bind, so the row click listener that is set once in the constructor
         * always reports the document the recycled row is showing.
         */
        Dokument dok;

        public ViewHolder(View view) {
            super(view);

            kliendiNimi = (TextView) view.findViewById(R.id.textNimetus);
            dokLiik = (TextView) view.findViewById(R.id.textDokLiik);
            tellimuseAeg = (TextView) view.findViewById(R.id.textDokKpv);
            dokOlek = (TextView) view.findViewById(R.id.textDokOlek);
            dokumendiSummaLabel = (TextView) view.findViewById(R.id.labelDokDumma);
            dokumendiSumma = (TextView) view.findViewById(R.id.textDokSumma);
            buttonDokumendiMenüü = (ImageButton) view.findViewById(R.id.buttonDokumendiMenüü);

            view.setOnClickListener( clickedView -> {
                if (listener != null) {
                    listener.valitud(dok);
                }
            });
        }

        public void bind(Dokument dok) {
            this.dok = dok;

            if (kliendiNimi != null) {
                kliendiNimi.setText(dok != null ? dok.kliendinimi : "");
            }
            if (dokLiik != null) {
                dokLiik.setText(dok != null ? DokLiik.getLiikTekst(context, dok.liik) : "");
            }

            if (tellimuseAeg != null) {
                tellimuseAeg.setText(dok.getDokumendiKpv());
            }
            if (dokOlek != null && dok != null) {
                // States 0 and 3 show the same "not sent" text, 1 shows waiting and 2 shows sent;
                // any other value clears the text.
                switch (dok.olek) {
                    case 0:
                        dokOlek.setText(context.getString(R.string.saatmataSuur));
                        break;
                    case 1:
                        dokOlek.setText(context.getString(R.string.ootelSuur));
                        break;
                    case 2:
                        dokOlek.setText(context.getString(R.string.saadetud));
                        break;
                    case 3:
                        dokOlek.setText(context.getString(R.string.saatmataSuur));
                        break;
                    default:
                        dokOlek.setText("");
                }
            }

            // Colours depend on whether the document is in progress or unsent, and they are
            // applied only when kasTelema is off.
            if (!Seaded.kasTelema) {
                if (dok.kasPooleli()) {
                    dokOlek.setTextColor(context.getResources().getColor(R.color.hind));
                } else if (dok.kasSaatmata()) {
                    dokOlek.setTextColor(context.getResources().getColor(R.color.võlgu));
                } else {
                    dokOlek.setTextColor(context.getResources().getColor(R.color.tekst2_color));
                }
            }

            if (dokumendiSumma != null) {
                dokumendiSumma.setText(Seaded.numberViewFormat.format(dok.summa));
            }

            // osade dokumendiliikide puhul summat ei näita
            boolean kuvaSumma = (dok.liik != 11 && dok.liik != 12 && dok.liik != 7 && dok.liik != 8);

            if (dokumendiSummaLabel != null) dokumendiSummaLabel.setVisibility(kuvaSumma ? View.VISIBLE : View.INVISIBLE);
            if (dokumendiSumma != null) dokumendiSumma.setVisibility(kuvaSumma ? View.VISIBLE : View.INVISIBLE);

            if (buttonDokumendiMenüü != null) {
                // Shown only when the adapter enables the menu and kasTelema is off.
                buttonDokumendiMenüü.setVisibility(menüüNupp && !Seaded.kasTelema ? View.VISIBLE : View.INVISIBLE);
                // The click listener is replaced on each bind so that it refers to this bind's
                // document and button.
                buttonDokumendiMenüü.setOnClickListener(view -> {
                    if (listener != null) {
                        listener.dokumendiMenüü(dok, buttonDokumendiMenüü);
                    }
                });
            }
        }
    }

    public interface DokumentAdapterListener {
        void valitud(Dokument dok);
        void dokumendiMenüü(Dokument dok, View anchor);
    }

    public void setListener(DokumentAdapterListener listener) {
        this.listener = listener;
    }
}
