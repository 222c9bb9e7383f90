/*
 * Renders DokumendiRida rows into item_tellimuserida views for an order's list. Rows with ID 0 are
 * disabled and drawn with the TellikmaTheme background and no second line. When
 * Seaded.kasutaja.kaubaÜhikDokumendil is 1 and the row has a müügiühik, stock, price and quantity
 * are shown per sales unit; otherwise in base units. Codes passed to setOtsasKaubad get their
 * stock painted in R.color.võlgu, but only while laoseisuKontroll is on.
 */
package kma.tellikma;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import kma.tellikma.data.DokumendiRida;
import kma.tellikma.data.Pakend;

public class TellimuseReadAdapter extends ArrayAdapter<DokumendiRida> {
	
	/**
	 * Holds the same list that was handed to the superclass, so get(position) here sees the
	 * adapter's current rows.
	 */
	private ArrayList<DokumendiRida> items;
	public TellimuseReadAdapter(Context context, int textViewResourceId, ArrayList<DokumendiRida> items) {
			super(context, textViewResourceId, items);
			this.items = items;
	}
	
	@Override
	public boolean isEnabled(int position) {
		DokumendiRida rida = items.get(position);
		// Rows with ID 0 cannot be clicked; a null row stays enabled.
		if (rida != null && rida.ID == 0) 
			return false;
		return true;
	}
	
	private ArrayList<String> otsasKaubad = null;
	
	/**
	 * Default colours are captured once from the first bound view and reapplied on every bind, so
	 * a recycled view whose stock text was set to the warning colour gets reset.
	 */
	private ColorStateList vaikimisiVärv;
	private ColorStateList vaikimisiLaoseisVärv;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A view is inflated only when there is no recycled one to reuse.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.item_tellimuserida, null);
		}
		DokumendiRida rida = items.get(position);
		if (rida != null) {

			TextView nimetusText = (TextView) v.findViewById(R.id.textNimetus);
			TextView kaubakoodText = (TextView) v.findViewById(R.id.textKaubakood);
			TextView joonkoodText = (TextView) v.findViewById(R.id.textJoonkood);
			TextView laoseisText = (TextView) v.findViewById(R.id.textLaoseis);
			TextView hindText = (TextView) v.findViewById(R.id.textHind);
			TextView kogusText = (TextView) v.findViewById(R.id.textKogus);
			TextView allahindlusText = (TextView) v.findViewById(R.id.textAllahindlus);
			TextView summaText = (TextView) v.findViewById(R.id.textSumma);
			View teineRidaVaade = (View) v.findViewById(R.id.viewTeineRida);
						
			if (nimetusText != null) {
				if (vaikimisiVärv == null) vaikimisiVärv = nimetusText.getTextColors();
				nimetusText.setTextColor(vaikimisiVärv);
				nimetusText.setText(Util.getHtmlKaubaNimetus(rida));
			}
	        
			if (kaubakoodText != null) {
				kaubakoodText.setText(rida.kaubakood);
				
					
				// INVISIBLE rather than GONE keeps the layout space of the hidden code and its
				// label.
				if (Seaded.kasutaja.kasFriends()) {
					kaubakoodText.setVisibility(View.INVISIBLE);
					v.findViewById(R.id.textViewKaubakoodiKirjeldus).setVisibility(View.INVISIBLE);
				}
			}
			
			if (joonkoodText != null && rida.kaup != null) {
				joonkoodText.setText(rida.kaup.joonkood);
			}
	        
			if (laoseisText != null) {
				if (vaikimisiLaoseisVärv == null) 
					vaikimisiLaoseisVärv = nimetusText.getTextColors();
			
				// Stock is shown in the sales unit when the document uses sales units
				if (Seaded.kasutaja.kaubaÜhikDokumendil == 1 && rida.müügiühik.length() > 0) {
					// Example: laoseis 120 with a pakend of kogus 12 shows 10; with no matching
					// pakend or unknown stock the text is blank.
					Pakend pakend = null;
					if (rida.kaup != null)
						pakend = rida.kaup.getPakend(rida.müügiühik);
					if (pakend == null || rida.kaup.laoseis == null)
						laoseisText.setText("");
					else
						laoseisText.setText(Seaded.kogusFormat.format(rida.kaup.laoseis/pakend.kogus));
				} else {
					// In base units the raw laoseis is shown, or blank when the item or its stock
					// is missing.
					if (rida.kaup == null || rida.kaup.laoseis == null)
						laoseisText.setText("");
					else
						laoseisText.setText(Seaded.kogusFormat.format(rida.kaup.laoseis));
				}
				
				
				// Colour is set on every bind, in both branches, so recycled views never keep a
				// previous row's warning colour.
				if (kasKaupOtsas(rida.kaubakood))
		        	laoseisText.setTextColor(this.getContext().getResources().getColor(R.color.võlgu));
		        else
		        	laoseisText.setTextColor(vaikimisiLaoseisVärv);
				
		  
			}
	        
			if (hindText != null) {
				// Per sales unit the price is multiplied: getHind 2.5 with müügiühikuKogus 6 shows
				// 15.
				if (Seaded.kasutaja.kaubaÜhikDokumendil == 1 && rida.müügiühik.length() > 0) {
					hindText.setText(Seaded.hindViewFormat.format(rida.getHind() * rida.müügiühikuKogus));
				} else {
					hindText.setText(Seaded.hindViewFormat.format(rida.getHind()));
				}
			}
	        
			if (kogusText != null && rida.kaup != null) {
				if (Seaded.kasutaja.kaubaÜhikDokumendil == 1 && rida.müügiühik.length() > 0) {
					// Quantity is divided the opposite way: kogus 24 with müügiühikuKogus 6 shows
					// "4 " followed by the müügiühik.
					kogusText.setText(Seaded.kogusFormat.format(rida.kogus/rida.müügiühikuKogus) + " " + rida.müügiühik);
				} else {
					kogusText.setText(Seaded.kogusFormat.format(rida.kogus) + " " + rida.kaup.põhiÜhik);
				}
			}
	        
			// The discount is shown as a percentage only when non-zero; otherwise it is made
			// INVISIBLE so the row layout does not shift.
			if (rida.getAllahindlus() != 0 && allahindlusText != null) {
				allahindlusText.setVisibility(View.VISIBLE);
				allahindlusText.setText(Seaded.kogusFormat.format(rida.getAllahindlus()) + "%");
			} else {
				allahindlusText.setVisibility(View.INVISIBLE);
			}
	        
			if (summaText != null) {
				// The sum always uses base units; with the numbers above, 2.5 × 24 = 60, the same
				// as 15 × 4.
				summaText.setText(Seaded.numberViewFormat.format(rida.getHind() * rida.kogus));
			}
			
			
			if (teineRidaVaade != null) {
				// ID 0 rows collapse the second line and get the theme colour; other rows restore
				// it and a transparent background, which matters for recycled views.
				if (rida.ID == 0) {
					teineRidaVaade.setVisibility(View.GONE);
					v.setBackgroundColor(TellikmaTheme.getColorTegeletud(this.getContext()));
				} else {
					teineRidaVaade.setVisibility(View.VISIBLE);
					v.setBackgroundColor(0);
				}
			}
			
		}

		return v;
	}
	
	/**
	 * Linear scan of the list; returns false whenever stock control is off or no list has been
	 * set.
	 */
	private boolean kasKaupOtsas(String kaubakood) {
		if (Seaded.kasutaja.laoseisuKontroll && otsasKaubad != null) {
			for (String otsasKaup : otsasKaubad) {
				if (kaubakood.equals(otsasKaup))
					return true;
			}
		}
		
		return false;
	}

	
	/**
	 * The list reference is stored as given and is only read by later getView calls.
	 */
	public void setOtsasKaubad(ArrayList<String> otsasKaubad) {
		this.otsasKaubad = otsasKaubad;
	}
}
