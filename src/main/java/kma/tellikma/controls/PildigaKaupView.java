/*
 * Builds one goods tile with a picture, a code-and-name line, a price and a stock amount, filled
 * from a Kaup and its price-list entry. The constructor inflates the layout, fixes the image
 * height for Cardmen users and calls setKaup; later setKaup calls refill the same tile. For other
 * users onSizeChanged makes the image a square as wide as the tile.
 */
package kma.tellikma.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.HinnakirjaKaup;
import kma.tellikma.data.Kaup;
import kma.tellikma.data.Klient;
import kma.tellikma.data.TellikmaDB;

public class PildigaKaupView extends LinearLayout {
	ImageView imageView;
	TextView textKaup;
	TextView textHind;
	TextView textLaoseis;
	Kaup kaup;
	
	TellikmaDB db = null;
	Dokument tellimus;
	String kliendikood = null;
	
	/**
	 * Remembered on the first setKaup so a tile refilled with another item can return to the
	 * layout's original name color.
	 */
	private ColorStateList vaikimisiVärv;

	public PildigaKaupView(Context context, Kaup kaup, Dokument tellimus, String kliendikood) {
		super(context);

		db = TellikmaDB.getInstance(context);
		
		this.tellimus = tellimus;
		this.kliendikood = kliendikood;
		
		this.context = context;

		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.pildigakaup, this, true);
		
		imageView = (ImageView)findViewById(R.id.imageView);
		textKaup = (TextView) findViewById(R.id.textKaup);
		textHind = (TextView) findViewById(R.id.textHind);
		textLaoseis = (TextView) findViewById(R.id.textLaoseis);
		
		// Cardmeni puhul fikseeritud pildi kõrgus
		if(Seaded.kasutaja.kasCardmen()) {
			// A raw pixel height; onSizeChanged skips resizing for these users, so it stays fixed.
			imageView.getLayoutParams().height = 107;
		}
		
		setKaup(kaup);
	}
	
	/**
	 * Casts the image's layout params to RelativeLayout.LayoutParams, so the image must sit in a
	 * RelativeLayout within the tile layout.
	 */
	public int getLaius() {
		return ((RelativeLayout.LayoutParams)imageView.getLayoutParams()).width;
	}
	
	private int laius = 0; // Pikslites
	
	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh) {
	    super.onSizeChanged(w, h, oldw, oldh);
	    
	    if(Seaded.kasutaja.kasCardmen())
	    	return;
	    
	    laius = w;
	    
	    // Posted so the size change happens after the current layout pass. The width check avoids
	    // another requestLayout when the image already matches, e.g. a 240-pixel tile gives a 240
	    // by 240 image once.
	    post(new Runnable() {
		    public void run() {
		    	// Pilt ruudukujuliseks vaate laiuse järgi
		    	if(imageView.getLayoutParams().width != laius) {
			    	imageView.getLayoutParams().width = laius;
			    	imageView.getLayoutParams().height = laius;
			    	imageView.requestLayout();
		    	}
		    }
		});
	}
	
	Context context;
	
	public void setKaup(Kaup kaup) {
		this.kaup = kaup;
		
		// A null item is stored but leaves the fields showing their previous content.
		if(kaup == null)
			return;

		// Pildid
		File pilt = new File(Seaded.getPildikataloog(), kaup.getPildiNimi());
		// With no picture name or a missing file the image is cleared, so a refilled tile does not
		// keep the previous picture.
		if (kaup.getPildiNimi().length() > 0 && pilt.exists()) {
			imageView.setImageBitmap(Util.getBitmap(pilt, 200));
		} else {
			imageView.setImageBitmap(null);
		}
		
		if(vaikimisiVärv == null)
			vaikimisiVärv = textKaup.getTextColors();
		
		textKaup.setText(kaup.kood + " " + kaup.getNimetusEkraanile());
		// Nime värv kaubatüübi või kampaania järgi
		if(Seaded.kasTelema) {
			if(kaup.hkaup != null && kaup.hkaup.tüübikood.length() > 0) {
				String tüübikood = kaup.hkaup.tüübikood;
				
				int color = 0;
	
				if (tüübikood.equals("1"))
					color = getContext().getResources().getColor(R.color.kaubatüüp1);
				else if (tüübikood.equals("2"))
					color = getContext().getResources().getColor(R.color.kaubatüüp2);
				else if (tüübikood.equals("3"))
					color = getContext().getResources().getColor(R.color.kaubatüüp3);
				else if (tüübikood.equals("4"))
					color = getContext().getResources().getColor(R.color.kaubatüüp4);
				else if (tüübikood.equals("5"))
					color = getContext().getResources().getColor(R.color.kaubatüüp5);
	
				if (color != 0)
					textKaup.setTextColor(color);
				else
					textKaup.setTextColor(vaikimisiVärv);
			}
			else
				textKaup.setTextColor(vaikimisiVärv);
		}
		else {
			if(kaup.hkaup != null && kaup.hkaup.kampaaniakood.length() > 0 && !Seaded.kasutaja.kasFriends()) {
				if (kaup.hkaup.kampaaniakood.startsWith(Seaded.valikuliseKampaaniaTunnus)) {
					textKaup.setTextColor(getContext().getResources().getColor(R.color.valik_kampaania));
				}
				else
					textKaup.setTextColor(getContext().getResources().getColor(R.color.kampaania));
			}
			else
				textKaup.setTextColor(vaikimisiVärv);
		}

		if (kaup.hkaup != null) {
			textHind.setText(Seaded.hindViewFormat.format(kaup.hkaup.hind) + " €");
			// Base-client prices and client-specific prices use different colors.
			if(kaup.hkaup.kliendikood.equals(Klient.baasKliendikood))
				textHind.setTextColor(getContext().getResources().getColor(R.color.hind));
			else
				textHind.setTextColor(getContext().getResources().getColor(R.color.kliendihind));
		} else {
			textHind.setText("");
		}

		// Stock is left blank when it is unknown.
		textLaoseis.setText(kaup.laoseis != null ? Seaded.kogusFormat.format(kaup.laoseis) : "");
	}

}
