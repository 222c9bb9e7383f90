/*
 * Turns Dokument objects into list rows inflated from the layout resource given at construction,
 * showing client name, kind text, date, state text and sum. When Android passes back a recycled
 * row, the fields of a non-null document are filled again, so values from the previous document do
 * not remain. The sum is hidden for some kinds, and outside Telema mode the state text is coloured
 * by the document's progress.
 */
package kma.tellikma;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import kma.tellikma.data.DokLiik;
import kma.tellikma.data.Dokument;

public class DokumentAdapter extends ArrayAdapter<Dokument> {
    /**
     * Layout resource inflated for each row that has no recycled view.
     */
    private int viewID;

    public DokumentAdapter(Context context, int viewID) {
        super(context, viewID);
        this.viewID = viewID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated without a parent only when no recycled view is supplied.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = vi.inflate(viewID, null);
        }

        Dokument dok = getItem(position);

        if (dok != null) {
            TextView textNimetus = convertView.findViewById(R.id.textNimetus);
            TextView textDokLiik = convertView.findViewById(R.id.textDokLiik);
            TextView textDokKpv = convertView.findViewById(R.id.textDokKpv);
            TextView textDokOlek = convertView.findViewById(R.id.textDokOlek);
            TextView labelDokDumma = convertView.findViewById(R.id.labelDokDumma);
            TextView textDokSumma = convertView.findViewById(R.id.textDokSumma);

            // Each text view is null-checked, so a layout that lacks a field still renders the
            // rest.
            if (textNimetus != null) {
                textNimetus.setText(dok.kliendinimi);
            }


            if (textDokLiik != null) {
                textDokLiik.setText(DokLiik.getLiikTekst(getContext(), dok.liik));
            }

            if (textDokKpv != null) {
                textDokKpv.setText(dok.getDokumendiKpv());
            }
            if (textDokOlek != null) {
                // States 0 and 3 share one label and states 1 and 2 each have their own. Any other
                // value clears the text, so a reused row does not show the previous label.
                switch (dok.olek) {
                    case 3:
                        textDokOlek.setText(getContext().getString(R.string.saatmataSuur));
                        break;
                    case 2:
                        textDokOlek.setText(getContext().getString(R.string.saadetud));
                        break;
                    case 0:
                        textDokOlek.setText(getContext().getString(R.string.saatmataSuur));
                        break;
                    case 1:
                        textDokOlek.setText(getContext().getString(R.string.ootelSuur));
                        break;
                    default:
                        textDokOlek.setText("");
                        break;
                }
            }
            // Outside Telema mode kasPooleli is checked before kasSaatmata, so a document matching
            // both gets the first colour. Anything else gets the secondary text colour.
            if (!Seaded.kasTelema) {
                if (dok.kasPooleli()) {
                    textDokOlek.setTextColor(getContext().getResources().getColor(R.color.hind));
                } else if (dok.kasSaatmata()) {
                    textDokOlek.setTextColor(getContext().getResources().getColor(R.color.võlgu));
                } else {
                    textDokOlek.setTextColor(getContext().getResources().getColor(R.color.tekst2_color));
                }
            }
            if (textDokSumma != null) {
                textDokSumma.setText(Seaded.numberViewFormat.format(dok.summa));
            }

            // The sum and its label are hidden for kinds 7, 8, 11 and 12. INVISIBLE keeps the
            // space they occupy in the row.
            boolean näitaSummat = true;

            if (dok.liik == 11 || dok.liik == 12 ||
                    dok.liik == 7 || dok.liik == 8) {
                näitaSummat = false;
            }

            if (labelDokDumma != null) {
                labelDokDumma.setVisibility(näitaSummat ? View.VISIBLE : View.INVISIBLE);
            }
            if (textDokSumma != null) {
                textDokSumma.setVisibility(näitaSummat ? View.VISIBLE : View.INVISIBLE);
            }
        }

        return convertView;

    }

    /**
     * Receiver for dokumendiMenüü callbacks, assigned through setListener.
     */
    private DokumentAdapterListener listener;

    public void setListener(DokumentAdapterListener listener) {
        this.listener = listener;
    }

    public interface DokumentAdapterListener {
        void dokumendiMenüü(Dokument dok, View vaade);
    }

}
