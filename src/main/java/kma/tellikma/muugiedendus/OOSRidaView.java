/*
 * Shows one product as a row of an out-of-stock (OOS) document and lets the user mark it out of
 * stock or type a shelf quantity. setKaup reads the product's document line from the database and
 * fills the texts, the checkbox and the quantity cell. Checkbox and quantity edits go through
 * salvesta, which saves or deletes that line and recolours the row. The static avatudLahtriKaup
 * records which product's quantity cell is open across all rows, so setKaup can reopen the cell
 * when a row is bound to that product again. The adapter is asked to close the other rows' cells
 * before one opens.
 */
package kma.tellikma.muugiedendus;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kma.tellikma.OmaKeyboardManager;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.TellikmaTheme;
import kma.tellikma.Viga;
import kma.tellikma.data.DokumendiRida;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.Kaup;
import kma.tellikma.data.Pakend;
import kma.tellikma.data.TellikmaDB;

public class OOSRidaView extends LinearLayout
{
	/**
	 * Callbacks to the owner: kaupKlikk fires on a row click for products with a non-empty code,
	 * koguseLahtriNäitamine is posted after the cell opens, and järgmine fires when the
	 * quick-entry keyboard's listener is called.
	 */
	public interface OOSRidaViewListener
	{
		public void kaupKlikk( Kaup kaup );
		public void koguseLahtriNäitamine( Kaup kaup );
		void järgmine(Kaup kaup);
	}

	OOSRidaViewListener listener;
	TellikmaDB db = null;
	Kaup kaup;
	DokumendiRida dokumendiRida;
	/**
	 * Name text colour taken from the layout, restored when the product has no colour id of its
	 * own.
	 */
	ColorStateList vaikimisiVärv;
	OmaKeyboardManager keyboardManager;

	//Komponendid
	ViewGroup viewRida;
	TextView textNimetus;
	TextView textJoonkood;
	TextView textKaubakood;
	TextView textViimaneKpv;
	TextView textViimaneKogus;
	CheckBox checkOOS;
	TextView textLaoseis;
	TextView textÜhik;
	TextView textKogus;
	EditText editKogus;
	View viewKogus;
	View viewTeineRida;

	Dokument dokument;
	/**
	 * Static, so it is shared by every row; null means no cell is open.
	 */
	static Kaup avatudLahtriKaup;
	OOSDokumentView.OOSAdapter adapter;

	public OOSRidaView(Context context, Dokument dokument, OOSDokumentView.OOSAdapter adapter)
	{
		super(context);
		this.dokument = dokument;
		this.adapter = adapter;
		init(context);
	}

	private void init( Context context )
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.item_oos, this);

		db = TellikmaDB.getInstance(context);
		
		findViews();
		
		setEvents();

		// keyboardManager is still null here, so only the field is hidden; peidaKoguseLahter
		// checks both for null.
		peidaKoguseLahter();
		
		keyboardManager = new OmaKeyboardManager(getContext());
		keyboardManager.lisaKiirsisestusKlaviatuur(viewRida);
		keyboardManager.setListener( () -> {
			if ( listener != null )
				listener.järgmine(kaup);
		});

		// Read before setKaup ever calls setTextColor, so it holds the layout's colour.
		if ( vaikimisiVärv == null )
			vaikimisiVärv = textNimetus.getTextColors();
	}
	
	private void findViews()
	{
		viewRida = (ViewGroup) findViewById(R.id.viewRida);
		textNimetus = (TextView) findViewById(R.id.textNimetus);
		textJoonkood = (TextView) findViewById(R.id.textJoonkood);
		textKaubakood = (TextView) findViewById(R.id.textKaubakood);
		textViimaneKpv = (TextView) findViewById(R.id.textViimaneKpv);
		textViimaneKogus = (TextView) findViewById(R.id.textViimaneKogus);
		checkOOS = (CheckBox) findViewById(R.id.checkOOS);
		textLaoseis = (TextView) findViewById(R.id.textLaoseis);
		textÜhik = (TextView) findViewById(R.id.textÜhik);
		textKogus = (TextView) findViewById(R.id.textKogus);
		editKogus = (EditText) findViewById(R.id.editKogus);
		viewKogus = findViewById(R.id.viewKogus);
		viewTeineRida = findViewById(R.id.viewTeineRida);
	}

	/**
	 * Toggles the quantity cell without forcing it open.
	 */
	View.OnClickListener kiirSisestusClick = view -> OOSRidaView.this.kuvaKiirsisestus(false);

	private void setEvents()
	{
		// Documents that cannot be changed get no listeners at all, so their rows stay read-only.
		if ( !dokument.kasVõibMuuta() )
			return;
		
		// Setting value 3 opens the cell only from the quantity area and value 1 from anywhere on
		// the row; other values attach neither.
		if ( Seaded.kasutaja.kiirSisestus == 3 )
			viewKogus.setOnClickListener(kiirSisestusClick);
		
		if ( Seaded.kasutaja.kiirSisestus == 1 )
			setOnClickListener(kiirSisestusClick);

		checkOOS.setOnClickListener((view) ->
		{
			// Saves first so that setKaup re-reads the stored line; salvesta may have set
			// dokumendiRida to null after deleting it.
			salvesta();
			setKaup(kaup);
			if ( checkOOS.isChecked() )
			{
				peidaKoguseLahter();
				avatudLahtriKaup = null;
			}

			// The reason dialog is offered only when the line still exists and is marked out of
			// stock.
			if ( dokumendiRida != null && dokumendiRida.puudubMüügilt )
				kuvaOOSReasonValik();
		});
		
		editKogus.setOnTouchListener((view, motionEvention) ->
		{
			// Passes the touch on to the field for cursor handling, then opens the cell; returning
			// true consumes the event.
			view.onTouchEvent(motionEvention);
			näitaKoguseLahrtit();
			return true;
		});

		editKogus.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// The focus check keeps text set by setKaup on an unfocused field from triggering
				// a save.
				if ( OOSRidaView.this.editKogus.isFocused() )
					OOSRidaView.this.salvesta();
			}
		});
	}
	
	public void setListener( OOSRidaViewListener listener )
	{
		this.listener = listener;
	}

	public void setKaup( Kaup kaup )
	{
		this.kaup = kaup;
		dokumendiRida = getDokumendiRida();
		// History is fetched once per Kaup object (at most 11 rows) and cached on it for later
		// binds.
		if ( kaup.viimased5 == null )
			kaup.viimased5 = db.getKaubaViimasedMüügiedendused(dokument.kliendikood,kaup.kood, 11);

		textNimetus.setText( kaup != null ? kaup.getNimetusEkraanile() : "" );
		int id = kaup.getTelemaColorID(getContext());
		if ( id != 0 )
			textNimetus.setTextColor(id);
		else
			textNimetus.setTextColor(vaikimisiVärv);
		textJoonkood.setText( kaup != null ? kaup.joonkood : "" );
		textKaubakood.setText( kaup != null ? kaup.kood : "" );
		if ( kaup.viimased5.size() > 0 )
		{
			int color;
			DokumendiRida viimaneRida = kaup.viimased5.get(0);
			String tekst = "";
			color = getResources().getColor(R.color.tekst2_color);

			// A nonzero shelf quantity is shown as is; a zero quantity marked out of stock shows
			// "OOS" in the debt colour; otherwise the text stays empty.
			if ( viimaneRida.kogusRiiulil != 0 )
				tekst = Seaded.kogusFormat.format(viimaneRida.kogusRiiulil);
			else if ( viimaneRida.puudubMüügilt )
			{
				color = getResources().getColor(R.color.võlgu);
				tekst = "OOS";
			}

			textViimaneKogus.setText(tekst);
			textViimaneKogus.setTextColor(color);
			textViimaneKpv.setText( new SimpleDateFormat( "dd.MM.yy" ).format(new Date(viimaneRida.dokument.aeg)) );
			textViimaneKpv.setVisibility(VISIBLE);
			textViimaneKogus.setVisibility(VISIBLE);
		}
		else
		{
			textViimaneKogus.setText( "" );
			textViimaneKpv.setText( "" );
			textViimaneKpv.setVisibility(INVISIBLE);
			textViimaneKogus.setVisibility(INVISIBLE);
		}
		textLaoseis.setText( kaup.laoseis != null ? Seaded.kogusFormat.format(kaup.laoseis) : "" );
		checkOOS.setChecked( dokumendiRida != null ? dokumendiRida.puudubMüügilt : false );
		checkOOS.setEnabled(dokument.kasVõibMuuta());
		
		editKogus.setText( dokumendiRida != null && dokumendiRida.kogusRiiulil != 0 ? Seaded.kogusFormat.format(dokumendiRida.kogusRiiulil) : "" );
		// The quantity field is locked while the line is marked out of stock.
		editKogus.setEnabled(dokumendiRida == null || !dokumendiRida.puudubMüügilt);
		kuvaKogusJaTaust();

		Pakend pakend = kaup.getPakend(kaup.getVaikimisiÜhik(), db);
		textÜhik.setText( pakend != null ? pakend.toString(false) : "" );

		// Reopens the cell if this product's cell was the one left open.
		if ( avatudLahtriKaup != null && avatudLahtriKaup.kood.equals(kaup.kood) )
			näitaKoguseLahrtit();
		else
			peidaKoguseLahter();

		// A product with an empty code gets no quantity area or second row, a highlighted
		// background and no click listener.
		if ( kaup.kood.length() == 0 )
		{
			viewKogus.setVisibility(GONE);
			viewTeineRida.setVisibility(GONE);
			setBackgroundColor( TellikmaTheme.getColorTegeletud(getContext()) );
		}
		else
		{
			viewKogus.setVisibility(VISIBLE);
			viewTeineRida.setVisibility(VISIBLE);
		}

		if ( kaup.kood.length() > 0 )
			viewRida.setOnClickListener(view -> {
				if ( listener != null )
					listener.kaupKlikk(kaup);
			});
		else
			viewRida.setOnClickListener(null);
	}
	
	private DokumendiRida getDokumendiRida()
	{
		// Takes the first stored line for this document and product code, or null when there is
		// none.
		List<DokumendiRida> read = db.getDokumendiRead(dokument.ID, kaup.kood);
		return read.size() > 0 ? read.get(0) : null;
	}

	/**
	 * Builds the line from the checkbox and quantity field, then stores it or removes it depending
	 * on kasOOSSisestatud.
	 */
	private void salvesta()
	{
		if ( dokumendiRida == null )
		{
			dokumendiRida = new DokumendiRida();
			dokumendiRida.dokID = dokument.ID;
			dokumendiRida.kaubakood = kaup.kood;
			dokumendiRida.kaubaNimetus = kaup.nimetus;
		}
		
		dokumendiRida.puudubMüügilt = checkOOS.isChecked();

		// Accepts a decimal comma: " 2,5 " becomes 2.5; empty or unparseable text becomes 0.
		String txt = editKogus.getText().toString().trim().replace(',','.');
		try
		{
			dokumendiRida.kogusRiiulil = Double.parseDouble(txt);
		}
		catch( Exception e )
		{
			dokumendiRida.kogusRiiulil = 0;
		}

		// An out-of-stock line never keeps a shelf quantity.
		if ( dokumendiRida.puudubMüügilt )
			dokumendiRida.kogusRiiulil = 0d;

		try
		{
			if ( dokumendiRida.kasOOSSisestatud() )
				db.salvestaDokumendiRida(dokumendiRida);
			else
			{
				// Only lines that have a database ID are deleted; the in-memory line is dropped
				// either way.
				if ( dokumendiRida.ID > 0 )
					db.kustutaDokumendiRida(dokumendiRida.ID);
				dokumendiRida = null;
			}
		}
		catch( Exception e )
		{
			// Database errors are shown to the user and not rethrown.
			Viga.Näita(getContext(), e);
		}

		kuvaKogusJaTaust();
	}

	private void kuvaKogusJaTaust()
	{
		textKogus.setText(dokumendiRida != null && dokumendiRida.kogusRiiulil != 0 ? Seaded.kogusFormat.format(dokumendiRida.kogusRiiulil) : "");
		// Highlights the row only once the line has been stored, i.e. has a positive ID.
		setBackgroundColor(dokumendiRida != null && dokumendiRida.ID > 0 ? TellikmaTheme.getColorTegeletud(getContext()) : Color.TRANSPARENT);
	}

	protected void näitaKoguseLahrtit()
	{
		editKogus.setVisibility(VISIBLE);
		keyboardManager.näitaKiirsisestusKlavitatuuri();
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the system soft keyboard so that only the quick-entry keyboard is visible.
		imm.hideSoftInputFromWindow(editKogus.getApplicationWindowToken(), 0);
		// Posted so the listener runs after this method has finished and the focus request has
		// been made.
		editKogus.post(() -> {
            if (listener != null)
                listener.koguseLahtriNäitamine(kaup);
        });
		editKogus.requestFocus();
	}

	protected void peidaKoguseLahter()
	{
		if ( editKogus != null )
		{
			editKogus.setError(null);
			editKogus.setVisibility(GONE);
		}
		if ( keyboardManager != null )
			keyboardManager.peidaKiirsisestusKlavitatuur();
	}

	/**
	 * Opens the cell when it is hidden or sunnita is true, unless the line is marked out of stock;
	 * otherwise closes the cell, clears the open marker and rebinds the row.
	 */
	public void kuvaKiirsisestus(boolean sunnita)
	{
		adapter.peidaTeisedLahtrid(OOSRidaView.this);
	
		if ( editKogus.getVisibility() == GONE || sunnita )
		{
			if ( dokumendiRida == null || !dokumendiRida.puudubMüügilt )
			{
				näitaKoguseLahrtit();
				avatudLahtriKaup = kaup;
			}
		}
		else
		{
			peidaKoguseLahter();
			avatudLahtriKaup = null;
			setKaup(kaup);
		}
	}

	private void kuvaOOSReasonValik()
	{
		// Reasons come from the user's "OOSReason" setting; with none configured, no dialog is
		// shown.
		ArrayList<String> OOSReasons = Seaded.kasutaja.getSeadistused("OOSReason");
		if ( OOSReasons.size() == 0 )
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setItems(OOSReasons.toArray(new String[OOSReasons.size()]), (DialogInterface dialog, int which) -> {
			// The chosen reason is written to the line and saved at once.
			dokumendiRida.OOSReason = OOSReasons.get(which);
			salvesta();
		});
		AlertDialog dlg = builder.create();
		dlg.show();
	}
}
