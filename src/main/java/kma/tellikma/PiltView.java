/*
 * Builds and fills the picture screen: a WebView showing the image file, plus controls for
 * comment, web visibility, campaign and tags. bind copies a PiltViewModel into these controls and
 * decides what is visible from the model and the Seaded settings. User edits are reported only
 * through PiltViewListener, and the owning fragment reads the control values back when it saves.
 * kuvaTagid can be called again at any time to rebuild the tag chips.
 */
package kma.tellikma;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;

import kma.tellikma.controls.BaseViewMVC;
import kma.tellikma.data.Kampaania;

public class PiltView extends BaseViewMVC
{
	WebView webview;
	EditText editKommentaar;
	CheckBox checkAvalik;
	Spinner listKampaania;
	ChipGroup viewTagid;
	View viewKommentaar;
	View viewKampaania;

	Context context;
	PiltViewListener listener;
	PiltViewModel model;
	// Spinner position shown from the stored campaign; only a different position is a user change.
	int kampaaniaValik;

	public PiltView(LayoutInflater inflater, ViewGroup parent)
	{
		rootView = inflater.inflate(R.layout.pilt, parent, false);
		context = inflater.getContext();

		findViews(rootView);
		webview.setBackgroundColor(Color.TRANSPARENT);
		// Wide viewport with overview mode fits the whole image to the screen width at first, and
		// zoom lets the user enlarge it. File access lets the page load the image from a local
		// path.
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setLoadWithOverviewMode(true); // optimaalne zoom
		webview.getSettings().setSupportZoom(true); // manuaalne zoom
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.getSettings().setAllowFileAccess(true);

		checkAvalik.setOnClickListener( (view)-> {
			// Re-checks campaign visibility for the new checkbox state, because under Mobec the
			// campaign choice is shown only for public pictures.
			viewKampaania.setVisibility( model.kasKampaaniateValikNähtav( checkAvalik.isChecked()) ? View.VISIBLE : View.GONE );
			if ( listener != null )
				listener.nähtavVeebisMuutus();
		});

		editKommentaar.addTextChangedListener( new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				// Fires on every text change, including the text set in bind; that only matters if
				// a listener is already attached.
				if ( listener != null )
					listener.kommentaarMuutus();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});
	}

	private void findViews(View rootView)
	{
		checkAvalik = rootView.findViewById(R.id.checkNähtav);
		viewKommentaar = rootView.findViewById(R.id.viewKommentaar);
		viewKampaania = rootView.findViewById(R.id.viewKampaania);
		editKommentaar = rootView.findViewById(R.id.editKommentaar);
		listKampaania = rootView.findViewById(R.id.spinnerKampaania);
		viewTagid = rootView.findViewById(R.id.viewTagid);
		webview = rootView.findViewById(R.id.webViewPilt);
	}

	public void setListener(PiltViewListener listener)
	{
		this.listener = listener;
	}

	public void bind(PiltViewModel model)
	{
		this.model = model;

		// The image source is the model's full file name, and the style stretches the image to the
		// page width while keeping its proportions.
		String html = "<style type='text/css'>img {width:100%;height:initial;} div,p,span,a {width: 100%;}</style><html><head></head><body><img src=\"" + model.pildifailiTäielikNimi + "\"></body></html>";
		webview.loadDataWithBaseURL("", html, "text/html", "utf-8", "");

		// vaikimisi pole nähtavuse veebis märkimine ega kampaania valik nähtav
		checkAvalik.setVisibility(View.GONE);
		// The checkbox and the campaign choice both start hidden, so a picture without a record or
		// Crm shows neither; the early return below leaves them hidden.
		viewKampaania.setVisibility(View.GONE);

		// Kommenteerimiseks peab pilt olema seotud Crm-i või kaubaga
		viewKommentaar.setVisibility( model.kasSaabKommenteerida() ? View.VISIBLE : View.GONE);

		// kui pilti või Crm-i pole, ei jätka
		if ( model.pilt == null || model.pildiCrm == null )
			return;

		// Every editable control is enabled only when the Crm record allows changes.
		checkAvalik.setChecked(model.pilt.avalik);
		checkAvalik.setEnabled(model.pildiCrm.kasVõibMuuta());
		checkAvalik.setVisibility( Seaded.kasMobec() ? View.VISIBLE : View.GONE );

		editKommentaar.setText(model.pilt.kommentaar);
		editKommentaar.setEnabled(model.pildiCrm.kasVõibMuuta());

		// For a picture with a record and a Crm, this replaces the earlier visibility rule for the
		// comment box with one based on the Seaded settings.
		viewKommentaar.setVisibility( ( Seaded.kasutaja.kasPiltideSaatmineKmaServerisse() || Seaded.kasMobec() ) ? View.VISIBLE : View.GONE);

		// kampaaniate valik
		if ( model.kasKasutabKampaaniaid() )
		{
			ArrayList<Kampaania> kampaaniad = model.getKampaaniad();

			// tühiväärtus lisada
			kampaaniad.add(0, new Kampaania());

			// The list has a blank entry at position 0, so a picture without a campaign can be
			// shown and chosen.
			ArrayAdapter<Kampaania> kiptValiku = new ArrayAdapter<>(context,
				android.R.layout.simple_spinner_item, kampaaniad);
			kiptValiku.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			listKampaania.setAdapter(kiptValiku);

			// Selects the entry whose kood equals the stored campaign code; with no match, the
			// spinner keeps its default position 0.
			for (Kampaania kampaania : kampaaniad)
			{
				if (kampaania.kood.compareTo(model.pilt.kampaania) == 0)
				{
					listKampaania.setSelection(kiptValiku.getPosition(kampaania));
					break;
				}
			}

			// Stored so that the callback the Spinner fires after setup, for the position already
			// shown, is not reported as a user change.
			kampaaniaValik = listKampaania.getSelectedItemPosition();
			listKampaania.setEnabled(model.pildiCrm.kasVõibMuuta());
			listKampaania.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
				{
					if ( i == kampaaniaValik )
						return;
					kampaaniaValik = i;
					if ( listener != null )
						listener.kampaaniaMuutus();
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView)
				{

				}
			});
		}

		viewKampaania.setVisibility( model.kasKampaaniateValikNähtav(model.pilt.avalik) ? View.VISIBLE : View.GONE );

		kuvaTagid();
	}

	public void kuvaTagid()
	{
		// Tagide kuvamine
		if ( model != null && model.pilt != null && model.pildiCrm != null && model.kasKuvadaTagid() )
		{
			// Includes local tags when editing is allowed, plus the picture's own tags, with no
			// duplicates.
			ArrayList<String> tagid = model.valitavadTagidTekstina();

			// chips
			viewTagid.removeAllViews();
			// Clearing the group first makes a repeated call rebuild the chips instead of
			// appending to them.
			for ( String tag : tagid )
			{
				Chip chip = new Chip(context);
				chip.setText(tag);
				chip.setCheckable(true);
				// The checked state is set before the listener is attached, so restoring it does
				// not report a change.
				chip.setChecked( model.kasTagValitud(tag) );
				chip.setEnabled( model.pildiCrm.kasVõibMuuta() );
				chip.setOnCheckedChangeListener( (buttonView, isChecked) -> {
					if ( listener != null )
						listener.tagMuutus();
					} );
				viewTagid.addView(chip);
			}
			viewTagid.setVisibility( viewTagid.getChildCount() > 0 ? View.VISIBLE : View.GONE ); // nähtavus arvestab ka arvu

		}
	}

	public ArrayList<String> getValitudTagid()
	{
		ArrayList<String> valitudTagid = new ArrayList<String>();

		// Every child is cast to Chip because kuvaTagid adds only chips; the result follows chip
		// order.
		for (int i = 0; i < viewTagid.getChildCount(); i++)
		{
			Chip chip = (Chip) viewTagid.getChildAt(i);
			if ( chip.isChecked() )
				valitudTagid.add(chip.getText().toString());
		}
		return valitudTagid;
	}

	public interface PiltViewListener
	{
		void kommentaarMuutus();
		void nähtavVeebisMuutus();
		void kampaaniaMuutus();
		void tagMuutus();
	}
}
