/*
 * Lists up to five of a customer's past history rows for one product, each showing a date, the
 * shelf quantity or "OOS", and a reason. kuva queries the database, shows or hides the view as a
 * whole and each of the five slots by row count, and fills the visible slots in order from the
 * start of the result.
 */
package kma.tellikma.muugiedendus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.data.DokumendiRida;
import kma.tellikma.data.TellikmaDB;

public class OOSViimasedView extends LinearLayout
{
	View viewRida1;
	View viewRida2;
	View viewRida3;
	View viewRida4;
	View viewRida5;
	TextView textKpv1;
	TextView textKpv2;
	TextView textKpv3;
	TextView textKpv4;
	TextView textKpv5;
	TextView textKogus1;
	TextView textKogus2;
	TextView textKogus3;
	TextView textKogus4;
	TextView textKogus5;
	TextView textReason1;
	TextView textReason2;
	TextView textReason3;
	TextView textReason4;
	TextView textReason5;

	/**
	 * Two-argument constructor, so the view can be declared in an XML layout.
	 */
	public OOSViimasedView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	private void init( Context context )
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_oos_viimased, this);
		findViews();
	}

	private void findViews()
	{
		viewRida1 = findViewById(R.id.viewRida1);
		viewRida2 = findViewById(R.id.viewRida2);
		viewRida3 = findViewById(R.id.viewRida3);
		viewRida4 = findViewById(R.id.viewRida4);
		viewRida5 = findViewById(R.id.viewRida5);
		textKpv1 = (TextView) findViewById(R.id.textKpv1);
		textKogus1 = (TextView) findViewById(R.id.textKogus1);
		textReason1 = (TextView) findViewById(R.id.textReason1);
		textKpv2 = (TextView) findViewById(R.id.textKpv2);
		textKogus2 = (TextView) findViewById(R.id.textKogus2);
		textReason2 = (TextView) findViewById(R.id.textReason2);
		textKpv3 = (TextView) findViewById(R.id.textKpv3);
		textKogus3 = (TextView) findViewById(R.id.textKogus3);
		textReason3 = (TextView) findViewById(R.id.textReason3);
		textKpv4 = (TextView) findViewById(R.id.textKpv4);
		textKogus4 = (TextView) findViewById(R.id.textKogus4);
		textReason4 = (TextView) findViewById(R.id.textReason4);
		textKpv5 = (TextView) findViewById(R.id.textKpv5);
		textKogus5 = (TextView) findViewById(R.id.textKogus5);
		textReason5 = (TextView) findViewById(R.id.textReason5);
	}

	public void kuva(String klient, String kaup)
	{
		TellikmaDB db = TellikmaDB.getInstance(getContext());
		// Up to 11 rows are requested, but only the first five can be shown.
		ArrayList<DokumendiRida> read = db.getKaubaViimasedMüügiedendused(klient,kaup,11);
		// The view hides itself when there is no history and shows itself again when there is,
		// so a later call with records makes it visible.
		if ( read.size() == 0 )
			setVisibility(GONE);
		else
			setVisibility(VISIBLE);

		// Slot n is visible only when at least n rows exist; with 3 rows, slots 1 to 3 show and
		// slots 4 and 5 are gone.
		viewRida1.setVisibility(read.size() > 0 ? VISIBLE : GONE);
		viewRida2.setVisibility(read.size() > 1 ? VISIBLE : GONE);
		viewRida3.setVisibility(read.size() > 2 ? VISIBLE : GONE);
		viewRida4.setVisibility(read.size() > 3 ? VISIBLE : GONE);
		viewRida5.setVisibility(read.size() > 4 ? VISIBLE : GONE);

		DokumendiRida rida;
		String s;

		// Each slot shows the formatted shelf quantity when it is nonzero, otherwise "OOS" if
		// marked out of stock, otherwise nothing; an empty reason shows as "-".
		if ( read.size() > 0 )
		{
			rida = read.get(0);
			// Unlike the row view, this uses a four-digit year.
			textKpv1.setText(new SimpleDateFormat( "dd.MM.yyyy" ).format(rida.dokument.aeg));
			if ( rida.kogusRiiulil != 0 )
				s = Seaded.kogusFormat.format(rida.kogusRiiulil);
			else
			{
				if ( rida.puudubMüügilt )
					s = "OOS";
				else
					s = "";
			}
			textKogus1.setText(s);
			textReason1.setText(rida.OOSReason.length() > 0 ? rida.OOSReason : "-");
		}

		// Slot 2 is filled the same way from the second row.
		if ( read.size() > 1 )
		{
			rida = read.get(1);
			textKpv2.setText(new SimpleDateFormat( "dd.MM.yyyy" ).format(rida.dokument.aeg));
			if ( rida.kogusRiiulil != 0 )
				s = Seaded.kogusFormat.format(rida.kogusRiiulil);
			else
			{
				if ( rida.puudubMüügilt )
					s = "OOS";
				else
					s = "";
			}
			textKogus2.setText(s);
			textReason2.setText(rida.OOSReason.length() > 0 ? rida.OOSReason : "-");
		}

		// Slot 3 is filled from the third row.
		if ( read.size() > 2 )
		{
			rida = read.get(2);
			textKpv3.setText(new SimpleDateFormat( "dd.MM.yyyy" ).format(rida.dokument.aeg));
			if ( rida.kogusRiiulil != 0 )
				s = Seaded.kogusFormat.format(rida.kogusRiiulil);
			else
			{
				if ( rida.puudubMüügilt )
					s = "OOS";
				else
					s = "";
			}
			textKogus3.setText(s);
			textReason3.setText(rida.OOSReason.length() > 0 ? rida.OOSReason : "-");
		}

		// Slot 4 is filled from the fourth row.
		if ( read.size() > 3 )
		{
			rida = read.get(3);
			textKpv4.setText(new SimpleDateFormat( "dd.MM.yyyy" ).format(rida.dokument.aeg));
			if ( rida.kogusRiiulil != 0 )
				s = Seaded.kogusFormat.format(rida.kogusRiiulil);
			else
			{
				if ( rida.puudubMüügilt )
					s = "OOS";
				else
					s = "";
			}
			textKogus4.setText(s);
			textReason4.setText(rida.OOSReason.length() > 0 ? rida.OOSReason : "-");
		}

		// Slot 5 is filled from the fifth row; any rows after it are ignored.
		if ( read.size() > 4 )
		{
			rida = read.get(4);
			textKpv5.setText(new SimpleDateFormat( "dd.MM.yyyy" ).format(rida.dokument.aeg));
			if ( rida.kogusRiiulil != 0 )
				s = Seaded.kogusFormat.format(rida.kogusRiiulil);
			else
			{
				if ( rida.puudubMüügilt )
					s = "OOS";
				else
					s = "";
			}
			textKogus5.setText(s);
			textReason5.setText(rida.OOSReason.length() > 0 ? rida.OOSReason : "-");
		}
	}
}
