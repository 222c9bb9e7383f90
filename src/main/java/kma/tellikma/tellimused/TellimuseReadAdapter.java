/*
 * Renders DokumendiRida items as list rows, inflating item_merch_rida when the adapter was built
 * with type 10 and item_tellimuserida otherwise. getView fills whichever of the known views the
 * inflated row actually contains, so one binding routine serves both layouts. When the user
 * setting kaubaÜhikDokumendil is 1 and the line has a sales unit, the price, quantity and stock
 * are shown in that unit instead of the base unit. Rows whose ID is 0 are disabled and drawn with
 * the theme's highlight background, and product codes passed to setOtsasKaubad get their stock
 * shown in the võlgu color.
 */
package kma.tellikma.tellimused;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.TellikmaTheme;
import kma.tellikma.controls.MargistusNupp;
import kma.tellikma.data.DokumendiRida;
import kma.tellikma.data.Pakend;
import kma.tellikma.data.TellikmaDB;

public class TellimuseReadAdapter extends ArrayAdapter<DokumendiRida> {

	/**
	 * Value given to the constructor; only 10 is tested, and it chooses the merchandising layout.
	 */
	private int dokLiik;
	/**
	 * Name color taken from the first row bound, so that recycled rows can be reset to it.
	 */
	private ColorStateList vaikimisiVärv;
	private ColorStateList vaikimisiLaoseisVärv;
	/**
	 * Codes of products to flag as out of stock, set from outside; while null, no row is flagged.
	 */
	private ArrayList<String> otsasKaubad;
	private TellikmaDB db;

	public TellimuseReadAdapter(Context context, int asukoht) {
		// Resource id 0 is passed because getView inflates its own layouts and never uses the base
		// class one.
		super(context, 0);
		// 10 - väljapanek, kasutab teist rea paigutust
		dokLiik = asukoht;
		db = TellikmaDB.getInstance(context);
	}

	@Override
	public boolean isEnabled(int position) {
		DokumendiRida rida = getItem(position);
		// Rows with ID 0 cannot be clicked, while a missing item still counts as enabled.
		return rida == null || rida.ID != 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rida;

		if (convertView == null) {
			LayoutInflater vaatajat = (LayoutInflater) getContext().getSystemService(
					android.content.Context.LAYOUT_INFLATER_SERVICE);
			rida = vaatajat.inflate(dokLiik == 10 ? R.layout.item_merch_rida : R.layout.item_tellimuserida, null);
		} else {
			rida = convertView;
		}

		DokumendiRida andmed = getItem(position);
		if (andmed != null) {
			TextView nimetusView = (TextView) rida.findViewById(R.id.textNimetus);
			TextView kaubakoodView = (TextView) rida.findViewById(R.id.textKaubakood);
			TextView joonkoodView = (TextView) rida.findViewById(R.id.textJoonkood);
			TextView LaoseisView = (TextView) rida.findViewById(R.id.textLaoseis);
			TextView HindView = (TextView) rida.findViewById(R.id.textHind);
			TextView KoguseView = (TextView) rida.findViewById(R.id.textKogus);
			TextView AllahindlusView = (TextView) rida.findViewById(R.id.textAllahindlus);
			TextView SummaView = (TextView) rida.findViewById(R.id.textSumma);
			TextView MüügihindView = (TextView) rida.findViewById(R.id.textMüügihind);
			TextView VäljapanekView = (TextView) rida.findViewById(R.id.textVäljapanek);
			MargistusNupp nuppSaadaval = rida.findViewById(R.id.nuppSaadaval);
			View teineRida = rida.findViewById(R.id.viewTeineRida);

			// Each view is null-checked because the two row layouts do not contain the same set of
			// views.
			if (nimetusView != null) {
				if (vaikimisiVärv == null) vaikimisiVärv = nimetusView.getTextColors();
				// The color is set on every bind because a recycled convertView may still carry
				// another row's color.
				nimetusView.setTextColor(vaikimisiVärv);
				nimetusView.setText(andmed.getHtmlKaubaNimetus(getContext()));
			}
			if (kaubakoodView != null) {
				kaubakoodView.setText(andmed.kaubakood);
			}
			if (joonkoodView != null) {
				joonkoodView.setText(andmed.kaup != null ? andmed.kaup.joonkood : "");
			}
			if (LaoseisView != null) {
				if (vaikimisiLaoseisVärv == null) vaikimisiLaoseisVärv = nimetusView.getTextColors();
				// Stock is converted into sales units by the package size, e.g. stock 30 with a
				// package kogus of 6 shows 5, and it is left empty when the package or stock is
				// unknown.
				if (Seaded.kasutaja.kaubaÜhikDokumendil == 1 && andmed.müügiühik.length() > 0) {
					Pakend p = andmed.kaup != null ? andmed.kaup.getPakend(andmed.müügiühik, db) : null;
					LaoseisView.setText(p != null && andmed.kaup.laoseis != null ?
							Seaded.kogusFormat.format(andmed.kaup.laoseis / p.kogus) : "");
				} else
					LaoseisView.setText(andmed.kaup != null && andmed.kaup.laoseis != null ? Seaded.kogusFormat.format(andmed.kaup.laoseis) : "");

				// Both branches set a color, since a recycled row may still show the flagged
				// color.
				if (kasKaupOtsas(andmed.kaubakood)) {
					LaoseisView.setTextColor(getContext().getResources().getColor(R.color.võlgu));
				} else {
					LaoseisView.setTextColor(vaikimisiLaoseisVärv);
				}
			}
			if (HindView != null) {
				// Price is per base unit, so it is multiplied by the sales-unit size, e.g. 2.00 ×
				// 6 shows 12.00.
				if (Seaded.kasutaja.kaubaÜhikDokumendil == 1 && andmed.müügiühik.length() > 0)
					HindView.setText(Seaded.hindViewFormat.format(andmed.getHind() * andmed.müügiühikuKogus));
				else
					HindView.setText(Seaded.hindViewFormat.format(andmed.getHind()));
			}
			if (KoguseView != null) {
				if (andmed.kaup != null) {
					if (Seaded.kasutaja.kaubaÜhikDokumendil == 1 && andmed.müügiühik.length() > 0)
						KoguseView.setText(Seaded.kogusFormat.format(andmed.kogus / andmed.müügiühikuKogus) + " " + andmed.müügiühik);
					else
						KoguseView.setText(Seaded.kogusFormat.format(andmed.kogus) + (andmed.kaup.põhiÜhik.length() > 0 ? " " + andmed.kaup.põhiÜhik : ""));
				} else KoguseView.setText("");
			}
			if (AllahindlusView != null) {
				if (andmed.getAllahindlus() != 0 && AllahindlusView != null) {
					AllahindlusView.setVisibility(View.VISIBLE);
					AllahindlusView.setText(Seaded.kogusFormat.format(andmed.getAllahindlus()) + "%");
				} else AllahindlusView.setVisibility(View.INVISIBLE);
			}
			if (SummaView != null)
				SummaView.setText(Seaded.numberViewFormat.format(andmed.getHind() * andmed.kogus));

			if (MüügihindView != null)
				MüügihindView.setText(andmed.väljapandudHind != 0 ? Seaded.numberViewFormat.format(andmed.väljapandudHind) : "");

			if (VäljapanekView != null)
				VäljapanekView.setText(andmed.väljapanek != 0 ? Seaded.kogusFormat.format(andmed.väljapanek) : "");

			if (nuppSaadaval != null) {
				// The button only displays availability and is never clickable here.
				nuppSaadaval.setEnabled(false);
				nuppSaadaval.setVisibility(andmed.saadaval != null ? View.VISIBLE : View.INVISIBLE);
				nuppSaadaval.setMärgistus(andmed.saadaval);
			}

			if (teineRida != null) {
				// Rows with ID 0 are collapsed to one line and highlighted, and other rows reset
				// the background to 0 (transparent) in case the view was recycled from a
				// highlighted row.
				if (andmed.ID == 0) {
					teineRida.setVisibility(View.GONE);
					rida.setBackgroundColor(TellikmaTheme.getColorTegeletud(getContext()));
				} else {
					teineRida.setVisibility(View.VISIBLE);
					rida.setBackgroundColor(0);
				}
			}
		}

		return rida;
	}

	/**
	 * Linear search over the flagged codes; it returns false whenever stock checking is turned off
	 * in the user settings.
	 */
	private boolean kasKaupOtsas(String Kaubakood) {

		if (Seaded.kasutaja.laoseisuKontroll && otsasKaubad != null) {
			for (String o : otsasKaubad) {
				if (Kaubakood.equals(o)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Only the reference is stored and no refresh is triggered, so rows change only when they are
	 * bound again.
	 */
	public void setOtsasKaubad(ArrayList<String> otsasKaubad) {
		this.otsasKaubad = otsasKaubad;
	}
}
