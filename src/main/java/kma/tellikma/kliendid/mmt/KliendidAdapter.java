/*
 * Binds Klient objects into rows of the item_klient_mmt layout, showing the name (coloured when in
 * debt), address, distance, balance, last event and document dates and extra info, and shading
 * clients handled today. Row clicks and long clicks go to the KliendidAdapterListener set by the
 * owner. With no listener, clicks do nothing and long clicks are reported as not handled. The
 * adapter also acts as a SectionIndexer over '#' plus A–Z, so a fast-scroll list can jump to the
 * first client whose name starts with a section's character.
 */
package kma.tellikma.kliendid.mmt;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.TellikmaTheme;
import kma.tellikma.data.Klient;
import kma.tellikma.data.TellikmaDB;

public class KliendidAdapter extends ArrayAdapter<Klient> implements SectionIndexer {
    public interface KliendidAdapterListener {
		void klientValitud(Klient klient);
        void longClick(View view, Klient klient);
	}
	
    /**
     * Default text colours captured from the first name view seen, so a recycled row that last
     * showed a debtor can be reset from the debt colour.
     */
    private ColorStateList vaikimisiVärv;
	private TellikmaDB db;

    KliendidAdapterListener listener;

	public KliendidAdapter(Context context, int resource) {
        super(context, resource);
        db = TellikmaDB.getInstance(getContext());
	}

	public void setListener(KliendidAdapterListener listener){
		this.listener = listener;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so inflate only when no view is passed in; a reused row still holds
        // the previous client's values, which is why fields below are set or hidden on every bind.
        if (convertView == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.item_klient_mmt, null);
        }

        final Klient p = getItem(position);
        if (p != null) {
			final View viewRida = convertView.findViewById(R.id.viewRida);
			TextView t1 = (TextView) convertView.findViewById(R.id.textViewKliendiNimi);
			TextView tAadress = (TextView) convertView.findViewById(R.id.textAadress);
			TextView tKaugus = (TextView) convertView.findViewById(R.id.textKaugus);
			TextView tSaldo = (TextView) convertView.findViewById(R.id.textSaldo);
			TextView tViimaneSundmus = (TextView) convertView.findViewById(R.id.textViimaneSündmus);
			TextView tViimaneDokument = (TextView) convertView.findViewById(R.id.textViimaneDokument);
			TextView tLisainfo = (TextView) convertView.findViewById(R.id.textLisainfo);

			// When Seaded.kasTelema is on, parbal is reloaded from the database on every bind,
			// i.e. each time the row comes into view.
			if (Seaded.kasTelema)
				p.parbal = db.getParbal(p.kood);

			if (t1 != null) {
				if (vaikimisiVärv == null)
					vaikimisiVärv = t1.getTextColors();
				t1.setText(p.getHtmlNimi());

				if (p.kasOnVõlgu())
					t1.setTextColor(getContext().getResources().getColor(R.color.võlgu));
				else
					t1.setTextColor(vaikimisiVärv);
			}

			if (tAadress != null)
				tAadress.setText(p.getAadress());

			if (tKaugus != null) {
				if (p.kaugus != null) {
					float meetrit = p.kaugus;
					String ühik;
					// Distance is in metres: below 10000 it shows in metres, from 10000 in rounded
					// kilometres, e.g. 850 → "850 m", 12345 → 12.345 → "12 km".
					if (meetrit >= 10000) {
						meetrit /= 1000;
						ühik = "km";
					}
					else
						ühik = "m";

					tKaugus.setText(Math.round(meetrit) + " " + ühik);
					tKaugus.setVisibility(View.VISIBLE);
				}
				else {
					tKaugus.setText("");
					tKaugus.setVisibility(View.GONE);
				}
			}

			if (tSaldo != null) {
				tSaldo.setText(Seaded.numberViewFormat.format(p.getSaldo()));
			}

			// A timestamp of 0 or less means none and gives empty text; otherwise it shows as
			// day.month.year.
			tViimaneSundmus.setText(p.viimaneSündmus > 0 ? DateFormat.format("dd.MM.yyyy", p.viimaneSündmus).toString() : "");
			tViimaneDokument.setText(p.viimaneDokument > 0 ? DateFormat.format("dd.MM.yyyy", p.viimaneDokument).toString() : "");
			if (tLisainfo != null) {
				if (p.lisainfo2.length() > 0) {
					tLisainfo.setText(p.lisainfo2);
					tLisainfo.setVisibility(View.VISIBLE);
				}
				else
					tLisainfo.setVisibility(View.GONE);
			}
			viewRida.setBackgroundColor(p.kasTänaTegeletud() ? TellikmaTheme.getColorTegeletud(getContext()) : Color.TRANSPARENT);

			// Listeners are replaced on each bind so they capture the current client p, not the
			// one the recycled row showed before.
			viewRida.setOnClickListener(view -> {
				if (listener != null)
					listener.klientValitud(p);
			});

			// Returning true consumes the long press; without a listener, false leaves the event
			// to normal handling.
			viewRida.setOnLongClickListener(view -> {
				if (listener != null) {
					listener.longClick(view, p);
					return true;
				}
				return false;
			});
        }
        return convertView;
    }

    //Indeksid
	private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/**
	 * Returns one single-character string per character of mSections: 27 sections, "#" first, then
	 * A to Z.
	 */
	@Override
	public Object[] getSections() {
		String[] sections = new String[mSections.length()];
		for (int i = 0; i < mSections.length(); i++)
			sections[i] = String.valueOf(mSections.charAt(i));
		return sections;
	}    
	/**
	 * Searches from section i downward. For a letter it finds the first item whose name starts
	 * with it (case-sensitive); for section 0, the first name starting with a digit 0–9. If
	 * nothing matches, it tries i-1, e.g. with no "C" names section C gives the first "B" name,
	 * and falls back to 0. Each call scans the whole list once per section tried.
	 */
	@Override
	public int getPositionForSection(int i) {
		for (; i >= 0; i--) {
			for (int j = 0; j < getCount(); j++) {
				if (i == 0) {
					for (int k = 0; k <= 9; k++) {
						if (getItem(j).nimi.startsWith(String.valueOf(k)))
							return j;
					}
				}
				else {
					if (getItem(j).nimi.startsWith(String.valueOf(mSections.charAt(i))))
						return j;
				}
			}
		}
		return 0;
	}

	/**
	 * Every position maps to section 0.
	 */
	@Override
	public int getSectionForPosition(int i) {
		return 0;
	}

}
