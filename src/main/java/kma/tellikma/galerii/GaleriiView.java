/*
 * Lists photos in a ListView, each row with a thumbnail, file name, tags, brand and comment, and
 * tells GaleriiViewListener which Pilt was tapped. kuvaPildid replaces the whole list with the
 * given photos. A thumbnail is loaded only when its row is drawn and is then kept on the Pilt
 * object, so rows that scroll back into view reuse it.
 */
package kma.tellikma.galerii;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import kma.tellikma.R;
import kma.tellikma.Util;
import kma.tellikma.data.Pilt;

public class GaleriiView extends LinearLayout {
    ListView listPildid;
    GaleriiAdapter galeriiAdapter;
    GaleriiViewListener listener;

    public interface GaleriiViewListener {
        void piltValitud(Pilt pilt);
    }

    public GaleriiView(Context context) {
        super(context);

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_galerii, this, true);

        findViews();

        galeriiAdapter = new GaleriiAdapter(getContext());
        listPildid.setAdapter(galeriiAdapter);

        // The tapped item is read from the adapter by position and passed on; without a listener a
        // tap does nothing.
        listPildid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                if (listener!=null)
                    listener.piltValitud((Pilt)a.getItemAtPosition(i));
            }
        });
    }

    public class GaleriiAdapter extends ArrayAdapter<Pilt> {
        public GaleriiAdapter(@NonNull Context context) {
            super(context, 0);
        }

        @Override
        @NonNull
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.item_galeriipilt, null);
            }

            // pilt is used directly in the thumbnail lookup below, so the later null checks only
            // affect the text fields.
            Pilt pilt = getItem(position);

            ImageView foto = v.findViewById(R.id.imageFoto);
            TextView fail = (TextView)v.findViewById(R.id.textFail);
            TextView tag = (TextView)v.findViewById(R.id.textTag);
            TextView brand = (TextView)v.findViewById(R.id.textBrand);
            TextView kommentaar = (TextView)v.findViewById(R.id.textKommentaar);

            // Looks for the thumbnail in this order: the bitmap already on the Pilt, then Util's
            // cache by file name, then the gallery file decoded and cut to 128 by 128 with
            // ThumbnailUtils.extractThumbnail. A newly made thumbnail is written to the cache so
            // that later loads skip decoding. If decoding fails, the bitmap stays null and the
            // next draw tries again.
            if (pilt.bitmap==null) {
                pilt.bitmap = Util.getBitmapCache(pilt.failinimi, getContext());
                if (pilt.bitmap==null) {
                    pilt.bitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(pilt.getGaleriiFail().getPath()), 128, 128);
                    if (pilt.bitmap!=null)
                        Util.salvestaBitmapCache(pilt.bitmap, pilt.failinimi, getContext());
                }
            }

            foto.setImageBitmap(pilt!=null?pilt.bitmap:null);
            fail.setText(pilt!=null?pilt.failinimi:"");
            tag.setText(pilt!=null?pilt.getTagString():"");
            // The brand text is blank when the Pilt has no brand object.
            brand.setText(pilt!=null&&pilt.getBrand()!=null?pilt.getBrand().nimetus:"");
            kommentaar.setText(pilt!=null?pilt.kommentaar:"");

            return v;
        }

    }

    private void findViews() {
        listPildid = (ListView)findViewById(R.id.listPildid);
    }

    public void setListener(GaleriiViewListener listener) {
        this.listener = listener;
    }

    /**
     * Clears the list before adding, so it shows exactly the given photos; the earlier Pilt
     * objects and the thumbnails held on them are dropped with each call.
     */
    public void kuvaPildid(ArrayList<Pilt> pildid) {
        galeriiAdapter.clear();
        galeriiAdapter.addAll(pildid);
        galeriiAdapter.notifyDataSetChanged();
    }
}
