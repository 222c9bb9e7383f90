/*
 * Renders each Kaubagrupp as a row inflated from item_grupp, refilling a recycled view when the
 * list supplies one so each row is inflated only once. Both group dialogs fill this adapter with
 * clear, addAll and notifyDataSetChanged. A row's look then follows the group's name and its
 * kasTaandrida and kasLemmik flags.
 */
package kma.tellikma.kaubad;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import kma.tellikma.R;
import kma.tellikma.data.Kaubagrupp;

public class KaubagrupidAdapter extends ArrayAdapter<Kaubagrupp> {

    public KaubagrupidAdapter(Context context) {
        super(context,0);

    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // loome või taaskasutame listirivi vaadet
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_grupp, null);
        }

        Kaubagrupp grupp = getItem(position);
        if (grupp != null) {
            // määrame vaatega seotud objektidele sisu
            TextView text = view.findViewById(R.id.textNimetus);
            ImageView imageView = view.findViewById(R.id.imageViewLemmik);
            if (text != null) {
                text.setText(grupp.nimetus);
                // Rows with kasTaandrida false, such as roots and favourites, are bold. Rows the
                // dialogs mark as nested under a root are plain.
                text.setTypeface(null, grupp.kasTaandrida ? Typeface.NORMAL : Typeface.BOLD);
            }
            if (imageView != null) {
                if (grupp.kasLemmik)
                    imageView.setVisibility(View.VISIBLE);
                else
                    imageView.setVisibility(View.GONE);
            }
            // The spacer follows the same flag as the typeface, so nested rows are both plain and
            // shifted, while other rows keep their bold text and no spacer.
            view.findViewById(R.id.viewTühik).setVisibility(grupp.kasTaandrida == false ? View.GONE : View.VISIBLE);
        }
        return view;
    }
}
