/*
 * Shows a dialog that edits the sorting and list-display options held on Seaded.kasutaja and
 * writes them back through KasutajadDB. The constructor opens the database. näita fills the dialog
 * from the current settings and, when the save button is pressed, calls salvesta, then the
 * listener, then dismisses the dialog. The view fields are assigned only inside näita, so salvesta
 * depends on näita having run first.
 */
package kma.tellikma;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatDialog;

import kma.tellikma.data.KasutajadDB;

public class SorteerimiseSeaded
{
	Context context = null;
	RadioButton radioNimetus;
	RadioButton radioKood;
	RadioButton radioKasvav;
	RadioButton radioKahanev;
	CheckBox checkSortiment;
	CheckBox checkSaadaval;
	View viewPildid;
	CheckBox checkPildid;
	View viewHinnad;
	RadioButton radioKliendihind;
	RadioButton radioBaashind;
	Button buttonSalvesta;
	
	/**
	 * Created once in the constructor and reused by every salvesta call.
	 */
	KasutajadDB db = null;

	public SorteerimiseSeaded(Activity activity)
	{
		this.context = activity;
		db = new KasutajadDB(this.context);
	}

	/**
	 * Called only after salvesta has stored the new values, so the caller can react to them.
	 */
	public interface SorteerimisSeadedListener
	{
		public void seadedMuutusid();
	}

	/** näitab sorteerimise seadeid */
	public void näita(final SorteerimisSeadedListener listener)
	{
		final AppCompatDialog dialog = new AppCompatDialog(context);
		dialog.setContentView(R.layout.sorteerimine);
		dialog.setTitle(context.getString(R.string.sorteerimine));
		dialog.setCancelable(true);
		
		radioNimetus = dialog.findViewById(R.id.radioNimetus);
		radioKood = dialog.findViewById(R.id.radioKood);
		radioKasvav = dialog.findViewById(R.id.radioKasvav);
		radioKahanev = dialog.findViewById(R.id.radioKahanev);
		
		checkSortiment = dialog.findViewById(R.id.checkSortiment);
		checkSaadaval = dialog.findViewById(R.id.checkSaadaval);
		viewPildid = dialog.findViewById(R.id.viewPildid);
		checkPildid = dialog.findViewById(R.id.checkPildid);
		viewHinnad = dialog.findViewById(R.id.viewHinnad);
		radioKliendihind = dialog.findViewById(R.id.radioKliendihind);
		radioBaashind = dialog.findViewById(R.id.radioBaashind);
		buttonSalvesta = dialog.findViewById(R.id.buttonSalvesta);
		
		// sortVäli 0 checks radioNimetus and 1 checks radioKood. Any other stored value leaves
		// both unchecked, and salvesta would then write 0.
		radioNimetus.setChecked(Seaded.kasutaja.sortVäli == 0);
		radioKood.setChecked(Seaded.kasutaja.sortVäli == 1);
		radioKasvav.setChecked(Seaded.kasutaja.sortKasvav);
		radioKahanev.setChecked(!Seaded.kasutaja.sortKasvav);
		checkSortiment.setChecked(Seaded.kasutaja.sortSortiment);
		checkSaadaval.setChecked(Seaded.kasutaja.sortSaadaval);
		// The checkbox is only hidden here. It is still bound, and salvesta still stores its
		// state.
		if (!Seaded.kasTridens())
		{
			checkSaadaval.setVisibility(View.GONE);
		}
			
		checkPildid.setChecked(Seaded.kasutaja.kaubalistPiltidega);
		viewPildid.setVisibility(Seaded.kasutaja.piltidegaKaubakataloog ? View.VISIBLE : View.GONE);

		radioKliendihind.setChecked(Seaded.kasutaja.kaubalistKliendihindadega);
		radioBaashind.setChecked(!Seaded.kasutaja.kaubalistKliendihindadega);
		
		// The price rows are hidden when Seaded.kasTelema is set, but the radio state is still
		// saved.
		viewHinnad.setVisibility(Seaded.kasTelema ? View.GONE : View.VISIBLE);

		buttonSalvesta.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				salvesta();
				if (listener != null)
				{
					listener.seadedMuutusid();
				}
				dialog.dismiss();
			}

		});

		dialog.show();
	}

	/** salvestab valitud seaded */
	protected void salvesta()
	{
		// Only radioKood yields 1, so radioNimetus and an unchecked pair both store 0.
		if (radioKood.isChecked())
		{
			Seaded.kasutaja.sortVäli = 1;
		}
		else
		{
			Seaded.kasutaja.sortVäli = 0;
		}
		
		Seaded.kasutaja.sortKasvav = radioKasvav.isChecked();
		Seaded.kasutaja.sortSortiment = checkSortiment.isChecked();
		Seaded.kasutaja.sortSaadaval = checkSaadaval.isChecked();
		Seaded.kasutaja.kaubalistPiltidega = checkPildid.isChecked();
		Seaded.kasutaja.kaubalistKliendihindadega = radioKliendihind.isChecked();
		// A failed write is only logged. Seaded.kasutaja already holds the new values, and the
		// listener still runs after this returns.
		try
		{
			db.salvestaKasutaja(Seaded.kasutaja);
		}
		catch (Exception ex)
		{
			Util.log(ex.getMessage());
		}
		
	}
}
