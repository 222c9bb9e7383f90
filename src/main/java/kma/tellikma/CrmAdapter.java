/*
 * Binds Crm records to item_crm list rows, reusing convertView when given and inflating a new row
 * otherwise. Each row shows the client name and address, a label for liik and olek, the start
 * date, optional lisainfo, and a photo icon whose visibility depends on files in the CRM's picture
 * folder. Every view lookup is null-checked, so any view missing from the row is skipped for that
 * field.
 */
package kma.tellikma;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import kma.tellikma.data.Crm;

public class CrmAdapter extends ArrayAdapter<Crm> {

    public CrmAdapter(Context context, ArrayList<Crm> crmid) {
        super(context, 0, crmid);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_crm, null);
        }

        Crm p = getItem(position);
        if (p != null)
        {
            TextView tvKlient = (TextView) convertView.findViewById(R.id.textKlient);
            TextView tvAadress = (TextView) convertView.findViewById(R.id.textAadress);
            TextView tvLiik = (TextView) convertView.findViewById(R.id.textLiik);
            TextView tvOlek = (TextView) convertView.findViewById(R.id.textOlek);
            TextView tvKpv = (TextView) convertView.findViewById(R.id.textKpv);
            TextView tvLisainfo = (TextView) convertView.findViewById(R.id.textLisainfo);
            ImageView ivFoto = (ImageView) convertView.findViewById(R.id.imageFoto);

            if (tvKlient != null)
                tvKlient.setText(p.klient.nimi);
            if (tvAadress != null)
                tvAadress.setText(p.klient.getAadress());
            if (tvLiik != null) {
                // Only liik 1 and 2 have a label; any other value leaves the text as it was.
                if (p.liik == 1)
                    tvLiik.setText(getContext().getString(R.string.visiitSuur));
                else if (p.liik == 2)
                    tvLiik.setText(getContext().getString(R.string.telefonikõneSuur));
            }
            if (tvOlek != null) {
                // For olek 0 or 3, lõpp > 0 shows saatmataSuur and lõpp of 0 or less shows
                // ootelSuur; olek 1 shows saadetud.
                if (p.olek == 0 || p.olek == 3)
                {
                    if (p.lõpp > 0) tvOlek.setText(getContext().getString(R.string.saatmataSuur));
                    else tvOlek.setText(getContext().getString(R.string.ootelSuur));
                }
                else if (p.olek == 1)
                    tvOlek.setText(getContext().getString(R.string.saadetud));
            }
            if (tvKpv != null && p.algus > 0) {
                // The pattern gives a two-digit day and month and a four-digit year in the
                // device's time zone; an algus of 0 or less leaves the date text unchanged.
                tvKpv.setText(DateFormat.format("dd.MM.yyyy", new Date(p.algus)));
            }
            if (tvLisainfo != null) {
                // Empty lisainfo hides the view so it takes no space. VISIBLE is set explicitly
                // because a reused row may have been hidden earlier.
                if (p.lisainfo.length() > 0) {
                    tvLisainfo.setText(p.lisainfo);
                    tvLisainfo.setVisibility(View.VISIBLE);
                }
                else {
                    tvLisainfo.setVisibility(View.GONE);
                }
            }

            // The photo icon starts hidden. It is shown only when Seaded.kasTelema is off, the
            // picture folder exists and it has at least one entry; any exception, including a null
            // listing, keeps it hidden.
            int nähtav = View.GONE;
            if (!Seaded.kasTelema) {
                try {
                    File f = new File(p.getCrmPildikataloog());
                    if (f.exists())
                        nähtav = f.list().length > 0 ? View.VISIBLE : View.GONE;
                }
                catch (Exception e) {
                }
            }
            if (ivFoto != null)
                ivFoto.setVisibility(nähtav);
        }

        return convertView;
    }
}
