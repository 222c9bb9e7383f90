/*
 * A compound view that holds a search field, a group button, camera and scan buttons and a
 * collapsible panel of filter check boxes, and keeps every choice in one Filter object. The host
 * calls setup with the client, the document and the kiri first. setup sets which boxes are shown
 * and their start values, then uuendaFiltrid builds the database-driven box lists. Each user
 * change updates the filter or a box and calls the listener's filterMuutus. The host then reads
 * the result with getFilter, which copies the search text and the checked dynamic boxes into the
 * filter. Static fields carry choices from one instance to the next: säilitaValikud writes them,
 * and setup and the rebuild methods read them back.
 */
package kma.tellikma.controls;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;

import kma.tellikma.Olekud;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.TellikmaTheme;
import kma.tellikma.Util;
import kma.tellikma.data.Crm;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.Filter;
import kma.tellikma.data.HinnakirjaKaup;
import kma.tellikma.data.Kaubagrupp;
import kma.tellikma.data.Klient;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.kaubad.KaubaRidaView;
import kma.tellikma.kaubad.KaubagrupidAvatudDialog;
import kma.tellikma.kaubad.KaubagrupidDialog;
import kma.tellikma.kaubad.ValjapanekRidaView;

public class KaubaFiltrid extends RelativeLayout implements KaubagrupidDialog.KaubaGruppListener
{
	/**
	 * Static, so every instance shares them. They hold the product filter texts and the campaign
	 * tags checked when säilitaValikud last ran, and they are matched when the boxes are rebuilt.
	 */
	static ArrayList<String> valitudKaupadeFltreeringud = new ArrayList<String>();
	static ArrayList<String> valitudKampaaniateFltreeringud = new ArrayList<String>();
	/**
	 * Static carry-over of the sortiment and viimased5 choices. Click handlers and säilitaValikud
	 * write them, and setup reads them back, but only after checking that the current client still
	 * supports them.
	 */
	static boolean filterSortiment;
	static boolean filterLisasortiment;
	static boolean filterViimased5;
	/**
	 * While true, the next uuendaFiltrid rebuilds the three dynamic box lists and then clears the
	 * flag. setup sets it, and any other code can set it too because it is public and static.
	 */
	public static boolean uuendaFiltreid = true;
	TellikmaDB db = null;
	KaubaFiltridListener listener;

	MaterialButton buttonGrupid;
	ImageButton buttonKaamera;
	ImageButton buttonSänn;
	ImageButton buttonFiltrid;
	ImageButton buttonPuhasta;
	EditText editOtsing;
	View viewFiltrid;
	CheckBox checkBoxMärgitud, checkBoxMärkimata, checkBoxSortiment, checkBoxLisasortiment, checkBoxViimased5, checkBoxUudistoode, checkBoxSaadaval, checkBoxSooduspartiid;
	ViewGroup viewKaupadeFiltreeringud;
	ViewGroup viewKampaaniateFiltreeringud;
	ViewGroup viewKaupadeTüübid;
	Klient klient;
	Dokument dokument;
	/**
	 * One Filter mutated in place. getFilter returns this same object on every call.
	 */
	Filter filter = new Filter();

	public interface KaubaFiltridListener {
		void filterMuutus();

		void kaameraFoto();
		void kaameraSkänner();
	}

	/**
	 * Handlers are attached only when Seaded.kasutaja is set. Without it the controls are shown
	 * but clicks change nothing.
	 */
	public KaubaFiltrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		db = TellikmaDB.getInstance(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as the root adds the layout's children straight to this
		// RelativeLayout, which findViews then searches.
		View view = inflater.inflate(R.layout.view_kaubafiltrid, this);
		findViews(view);
		if(Seaded.kasutaja != null)
			setEvents();
	}

	private void findViews(View view) {
		buttonGrupid = view.findViewById(R.id.buttonGrupid);
		buttonFiltrid = view.findViewById(R.id.buttonFiltrid);
		buttonPuhasta = view.findViewById(R.id.buttonPuhasta);
		editOtsing = view.findViewById(R.id.editTextOtsing);
		buttonKaamera = view.findViewById(R.id.buttonKaamera);
		buttonSänn = view.findViewById(R.id.buttonScan);
		viewFiltrid = view.findViewById(R.id.viewFiltrid);
		checkBoxMärgitud = view.findViewById(R.id.checkBoxMärgitud);
		checkBoxMärkimata = view.findViewById(R.id.checkBoxMärkimata);
		checkBoxSortiment = view.findViewById(R.id.checkBoxSortiment);
		checkBoxLisasortiment = view.findViewById(R.id.checkBoxLisasortiment);
		checkBoxViimased5 = view.findViewById(R.id.checkBoxViimased5);
		checkBoxUudistoode = view.findViewById(R.id.checkBoxUudistoode);
		checkBoxSaadaval = view.findViewById(R.id.checkBoxSaadaval);
		checkBoxSooduspartiid = view.findViewById(R.id.checkBoxSooduspartiid);
		viewKaupadeFiltreeringud = view.findViewById(R.id.viewKaupadeFiltreeringud);
		viewKampaaniateFiltreeringud = view.findViewById(R.id.viewKampaaniateFiltreeringud);
		viewKaupadeTüübid = view.findViewById(R.id.viewKaupadeTüübid);
	}

	private void setEvents() {
		// For a client outside kasTelema, the group list is limited to the client's sortiment
		// groups when exactly one of sortiment (1) or lisasortiment (2) is on. When both or
		// neither is on, null is passed. Under kasTelema the dialog opens at the parent of the
		// current group, or at "" when no group is set.
		buttonGrupid.setOnClickListener( view -> {
			ArrayList<String> sortimendiGrupid = null;
			if(!Seaded.kasTelema && klient != null) {
				if (filter.sortiment && !filter.lisasortiment) {
					sortimendiGrupid = db.getKliendiSortimendiGrupid(klient, 1);
				} else if (!filter.sortiment && filter.lisasortiment) {
					sortimendiGrupid = db.getKliendiSortimendiGrupid(klient, 2);
				}
			}			if(Seaded.kasTelema) {
				new KaubagrupidDialog().Näita(getContext(), filter.grupp != null ? filter.grupp.ülemgrupp : "", sortimendiGrupid, this);
			} else {
				new KaubagrupidAvatudDialog().Näita(getContext(), sortimendiGrupid, this);
			}
		});

		editOtsing.addTextChangedListener(otsingMuutus);

		// Returning false lets the EditText still handle the touch itself (focus, cursor). The
		// static open-cell fields on both row views are cleared first.
		editOtsing.setOnTouchListener((view, motionEvent) -> {
			// kui otsingu koha puhul on vaja seda sulgeda.
			KaubaRidaView.avatudLahtriKaup = null;
			ValjapanekRidaView.avatudLahtriKaup = null;
			return false;
		});

		buttonKaamera.setOnClickListener(view -> {
			// The button is disabled for 500 ms so that quick repeated taps call kaameraFoto only
			// once.
			buttonKaamera.setEnabled(false);
			buttonKaamera.postDelayed(() -> buttonKaamera.setEnabled(true), 500);

			if (listener != null)
				listener.kaameraFoto();
		});

		buttonSänn.setOnClickListener(view -> {
			if (listener != null)
				listener.kaameraSkänner();
		});

		// puhastaFilter does not notify on its own, so the listener is told once here.
		buttonPuhasta.setOnClickListener(view -> {
			puhastaFilter();
			filterMuutus();
		});

		buttonFiltrid.setOnClickListener(view -> {
			if(viewFiltrid.getVisibility() == View.GONE)
				viewFiltrid.setVisibility(View.VISIBLE);
			else
				viewFiltrid.setVisibility(View.GONE);
		});

		checkBoxMärgitud.setOnClickListener(view -> {
			filter.märgitud = checkBoxMärgitud.isChecked();
			kuvaFiltriteNupp();
			filterMuutus();
		});

		checkBoxMärkimata.setOnClickListener(view -> {
			filter.märkimata = checkBoxMärkimata.isChecked();
			kuvaFiltriteNupp();
			filterMuutus();
		});

		// If the client allows only sortiment goods, the box is forced back to checked and no
		// change is reported. With no client, the click toggles the box but leaves the filter
		// alone.
		checkBoxSortiment.setOnClickListener(view -> {
			if(klient != null) {
				if (klient.kasAinultSortimendiKaubad())
					checkBoxSortiment.setChecked(true);
				else {
					filter.sortiment = checkBoxSortiment.isChecked();
					// Static copy so that the next setup can restore this choice.
					filterSortiment = checkBoxSortiment.isChecked();
					filterMuutus();
				}
				kuvaFiltriteNupp();
			}
		});

		checkBoxLisasortiment.setOnClickListener(view -> {
			if(klient != null) {
				filter.lisasortiment = checkBoxLisasortiment.isChecked();
				filterLisasortiment = checkBoxLisasortiment.isChecked();
				kuvaFiltriteNupp();
				filterMuutus();
			}
		});

		checkBoxViimased5.setOnClickListener(view -> {
			if(klient != null) {
				filter.viimased5 = checkBoxViimased5.isChecked();
				kuvaFiltriteNupp();
				filterMuutus();
			}
		});

		checkBoxUudistoode.setOnClickListener(view -> {
			filter.uudistoode = checkBoxUudistoode.isChecked();
			kuvaFiltriteNupp();
			filterMuutus();
		});


		// These two listeners exist only under these settings. Otherwise a click toggles the box
		// but never reaches the filter.
		if(Seaded.kasKaubaSaadavus()) {
			checkBoxSaadaval.setOnClickListener(view -> {
				filter.saadaval = checkBoxSaadaval.isChecked();
				kuvaFiltriteNupp();
				filterMuutus();
			});
		}

		if(Seaded.kasEstover()) {
			checkBoxSooduspartiid.setOnClickListener(view -> {
				filter.sooduspartiid = checkBoxSooduspartiid.isChecked();
				kuvaFiltriteNupp();
				filterMuutus();
			});
		}
	}

	/**
	 * Setup order matters: database facts about the client are read first, stored static choices
	 * are checked against them, then the result goes into the filter and the boxes, and the
	 * dynamic lists are rebuilt last.
	 */
	public void setup(Klient klient, Dokument dokument, Crm kiri) {
		this.klient = klient;
		this.dokument = dokument;

		int viimasteArv = 0;
		boolean hinnakiriOn = false;
		try {
			if(klient != null) {
				// If either query throws, viimasteArv stays 0 and hinnakiriOn stays false. Those
				// boxes are then hidden and the stored choices are reset below.
				viimasteArv = db.getViimaseViieTellimuseKaubakoodid(klient.kood).size();
				hinnakiriOn = db.kasHinnakiriOn(klient.kood);
			}

		} catch (Exception e) {
		}

		checkBoxViimased5.setVisibility(klient != null && viimasteArv != 0 ? VISIBLE : GONE);
		// Shown outside kasTelema only for a client with a price list, a client limited to
		// sortiment goods, or under kasNicorex.
		checkBoxSortiment.setVisibility(!Seaded.kasTelema && klient != null && (hinnakiriOn || klient.kasAinultSortimendiKaubad() || Seaded.kasNicorex()) ? VISIBLE : GONE);
		checkBoxLisasortiment.setVisibility(Seaded.kasEstover() && klient != null ? VISIBLE : GONE);
		checkBoxSaadaval.setVisibility(Seaded.kasKaubaSaadavus() && klient != null? VISIBLE : GONE);

		checkBoxMärgitud.setVisibility(dokument != null && (dokument.liik == 11 || dokument.liik == 12) ? VISIBLE : GONE);
		checkBoxMärkimata.setVisibility(dokument != null && (dokument.liik == 11 || dokument.liik == 12) ? VISIBLE : GONE);

		if(klient != null) {
			// A stored choice is dropped when this client has no recent orders or no price list,
			// so it does not carry over from another client.
			if (viimasteArv == 0)
				filterViimased5 = false;
			if (!hinnakiriOn)
				filterSortiment = false;

			filter.viimased5 = filterViimased5;
			checkBoxViimased5.setChecked(filter.viimased5);
			filter.kliendikood = klient.kood;
			filter.klient = klient;
			// filter.sortiment is only ever set to true here. Otherwise it keeps whatever value it
			// had before in this instance.
			if (klient.kasAinultSortimendiKaubad())
				filter.sortiment = true;
			// lisasortiment always starts off, whatever filterLisasortiment holds.
			filter.lisasortiment = false;
			// && binds tighter than ||. Example: with kasTelema false, filterSortiment false and
			// kasNicorex true, sortiment is still switched on and checked.
			if (!Seaded.kasTelema && (filterSortiment && hinnakiriOn || (Seaded.kasNicorex()))) {
				filter.sortiment = true;
				checkBoxSortiment.setChecked(true);
			}
		} else {
			// With no client, the filter falls back to Klient.baasKliendikood.
			filter.kliendikood = Klient.baasKliendikood;
		}

		if(dokument != null) {
			filter.tellimus = dokument.ID;
			// For a document of liik 11 or 12 with olek 2, the märgitud filter starts switched on.
			if((dokument.liik == 11 || dokument.liik == 12) && dokument.olek == 2) {
				filter.märgitud = true;
				checkBoxMärgitud.setChecked(true);
			}
		}

		checkBoxSooduspartiid.setVisibility(Seaded.kasEstover() ? VISIBLE : GONE);

		viewFiltrid.setVisibility(GONE);
		// Seaded.kasutaja is dereferenced here, so setup needs a user set. The camera is hidden
		// under kasTelema, when pildistamine <= 0, with no kiri, or when the kiri forbids photos.
		buttonKaamera.setVisibility(Seaded.kasTelema || Seaded.kasutaja.pildistamine <= 0 || kiri == null || !kiri.kasVõibPildistada() ? GONE : VISIBLE);

		// Forces uuendaFiltrid to rebuild every dynamic list for the new client and document.
		uuendaFiltreid = true;

		uuendaFiltrid();
	}

	public void setListener(KaubaFiltridListener listener) {
		this.listener = listener;
	}

	/**
	 * Resets the filter and the boxes without notifying the listener. It leaves the static saved
	 * choices, sarnasedKaubadHJ and the client fields unchanged. Sortiment stays on for a client
	 * limited to sortiment goods.
	 */
	public void puhastaFilter() {
		filter.grupp = null;
		filter.viimased5 = false;
		filter.uudistoode = false;
		filter.saadaval = false;
		filter.sooduspartiid = false;
		filter.lisasortiment = false;
		filter.märgitud = false;
		filter.märkimata = false;
		buttonGrupid.setText(getResources().getString(R.string.kõikKaubad));
		checkBoxViimased5.setChecked(filter.viimased5);
		checkBoxUudistoode.setChecked(filter.uudistoode);
		checkBoxSaadaval.setChecked(filter.saadaval);
		checkBoxSooduspartiid.setChecked(filter.sooduspartiid);
		checkBoxLisasortiment.setChecked(filter.lisasortiment);
		checkBoxMärgitud.setChecked(filter.märgitud);
		checkBoxMärkimata.setChecked(filter.märkimata);

		if(klient != null && !klient.kasAinultSortimendiKaubad()) {
			filter.sortiment = false;
			checkBoxSortiment.setChecked(false);
		}

		for(int i1 = 0; i1 < viewKaupadeFiltreeringud.getChildCount(); i1++) {
			CheckBox checkBox = (CheckBox) viewKaupadeFiltreeringud.getChildAt(i1);
			checkBox.setChecked(false);
		}

		for(int i1 = 0; i1 < viewKaupadeTüübid.getChildCount(); i1++) {
			CheckBox checkBox = (CheckBox) viewKaupadeTüübid.getChildAt(i1);
			checkBox.setChecked(false);
		}

		for(int i1 = 0; i1 < viewKampaaniateFiltreeringud.getChildCount(); i1++) {
			CheckBox checkBox = (CheckBox) viewKampaaniateFiltreeringud.getChildAt(i1);
			checkBox.setChecked(false);
		}

		// The watcher is detached while the text is cleared, so clearing does not call
		// filterMuutus. Callers notify if they need to.
		editOtsing.removeTextChangedListener(otsingMuutus);
		editOtsing.setText("");
		editOtsing.addTextChangedListener(otsingMuutus);

		kuvaFiltriteNupp();
	}

	/**
	 * The watcher reports only while the field has focus, so this call notifies the listener only
	 * when the field is focused.
	 */
	public void setOtsing(String otsing) {
		editOtsing.setText(otsing);
	}

	/**
	 * Clears the group and sets the HJ value without notifying. The caller is expected to refresh.
	 */
	public void setSarnasteKaupadeFilter(String hj) {
		filter.grupp = null;
		buttonGrupid.setText(getResources().getString(R.string.kõikKaubad));
		filter.sarnasedKaubadHJ = hj;
	}

	/**
	 * The uudistoode box is rechecked on every call. The costly rebuild runs only while
	 * uuendaFiltreid is set.
	 */
	public void uuendaFiltrid() {
		checkBoxUudistoode.setVisibility(!Seaded.kasTelema && Olekud.uudistoodeteArv != 0 ? View.VISIBLE : View.GONE);

		if(Olekud.uudistoodeteArv == 0) {
			filter.uudistoode = false;
			checkBoxUudistoode.setChecked(false);
		}

		if(uuendaFiltreid) {
			uuendaFiltreid = false;
			kuvaDünaamilisedFiltreeringud();
			kuvaKampaaniateFiltreeringud();
			kuvaKaubatüüpideFiltreeringud();
			kuvaFiltriteNupp();
		}
	}

	/**
	 * Boxes come from the database for the document's liik, or 0 when there is no document. A box
	 * starts checked when its visible text is in the static list. The container is hidden when the
	 * list is empty, and also when the query throws.
	 */
	private void kuvaDünaamilisedFiltreeringud() {
		View.OnClickListener tagasiside = view -> {
			kuvaFiltriteNupp();
			filterMuutus();
		};
		viewKaupadeFiltreeringud.removeAllViews();
		try     {
			ArrayList<String> filtreeringud = db.getKaupadeFiltreeringud(dokument != null ? dokument.liik : 0);
			for (String filtreering : filtreeringud) {
				CheckBox checkBox = new AppCompatCheckBox(getContext());
				checkBox.setTextAppearance(getContext(), TellikmaTheme.getStyleFilter());
				checkBox.setOnClickListener(tagasiside);
				checkBox.setText(filtreering);
				if(valitudKaupadeFltreeringud.contains(filtreering)) {
					checkBox.setChecked(true);
				}
				viewKaupadeFiltreeringud.addView(checkBox);
			}
		}
		catch(Exception e) {
			Util.log(e.getMessage());
		}
		if(viewKaupadeFiltreeringud.getChildCount() > 0)
			viewKaupadeFiltreeringud.setVisibility(View.VISIBLE);
		else
			viewKaupadeFiltreeringud.setVisibility(View.GONE);
	}

	/**
	 * With no client, the old boxes are removed and the method returns, leaving the container
	 * empty. Its visibility is not changed here.
	 */
	private void kuvaKampaaniateFiltreeringud() {
		View.OnClickListener tagasiside = view -> {
			kuvaFiltriteNupp();
			filterMuutus();
		};

		viewKampaaniateFiltreeringud.removeAllViews();

		if(klient == null)
			return;
			
		try {
			ArrayList<String> filtreeringud = db.getKampaaniateFiltreeringud(klient.kood, dokument != null ? dokument.liik : 0);
			for (String filtreering : filtreeringud) {

				// "#" eesliide märgib eraldi värviga kuvatavat kampaaniat
				boolean valikuline = false;
				// Example: "#Sale" becomes "Sale" and is marked valikuline. It gets the võlgu
				// color only under kasEstover; otherwise the color is chosen by the prefix check
				// below.
				if(filtreering.length() > 0 && filtreering.substring(0, 1).compareTo("#") == 0) {
					filtreering = filtreering.substring(1);
					valikuline = true;
				}

				CheckBox checkBox = new AppCompatCheckBox(getContext());
				checkBox.setTextAppearance(getContext(), TellikmaTheme.getStyleFilter());
				if(valikuline && Seaded.kasEstover()) {
					checkBox.setTextColor(getResources().getColor(R.color.võlgu));
				} else if(filtreering.startsWith(Seaded.valikuliseKampaaniaTunnus)) {
					checkBox.setTextColor(getResources().getColor(R.color.valik_kampaania));
				} else {
					checkBox.setTextColor(getResources().getColor(R.color.kampaania));
				}
				checkBox.setOnClickListener(tagasiside);
				// The tag keeps the full name, including valikuliseKampaaniaTunnus. Only the label
				// has it removed, and the tag is what säilitaValikud and getFilter collect.
				checkBox.setTag(filtreering);
				if(valitudKampaaniateFltreeringud.contains(filtreering)) {
					checkBox.setChecked(true);
				}

				String nimi = filtreering.replace(Seaded.valikuliseKampaaniaTunnus,"");
				// A label of one character or fewer gets the word kampaania. Example: stripped
				// name "2" among three campaigns shows "<kampaania> 2", while a single campaign
				// shows only the word.
				if(nimi.length() > 1) {
					checkBox.setText(nimi);
				} else {
					if(filtreeringud.size() > 1)
						checkBox.setText(getContext().getString(R.string.kampaania) + " " + nimi);
					else
						checkBox.setText(getContext().getString(R.string.kampaania));
				}

				viewKampaaniateFiltreeringud.addView(checkBox);
			}
		}
		catch(Exception e) {
			Util.log(e.getMessage());
		}
	}
		
	/**
	 * Each box's tag is the HinnakirjaKaup itself. Checked state is restored from
	 * filter.kaupadeTüübid by tüübikood, not from the static lists. Any exception is swallowed,
	 * and the container is never hidden.
	 */
	private void kuvaKaubatüüpideFiltreeringud() {
		View.OnClickListener tagasiside = view -> {
            kuvaFiltriteNupp();
            filterMuutus();
        };
        viewKaupadeTüübid.removeAllViews();
		try {
			ArrayList<HinnakirjaKaup> tüübid = db.getKaupadeTüübid(klient);
			for (HinnakirjaKaup tüüp : tüübid) {
				CheckBox checkBox = new AppCompatCheckBox(getContext());
				checkBox.setTextAppearance(getContext(), TellikmaTheme.getStyleFilter());
				checkBox.setOnClickListener(tagasiside);
				checkBox.setText(tüüp.tüübinimi);
				checkBox.setTag(tüüp);
				// Codes "1" to "5" each get their own color. Any other code keeps the theme text
				// color.
				if(tüüp.tüübikood.equals("1"))
					checkBox.setTextColor(getResources().getColor(R.color.kaubatüüp1));
				if(tüüp.tüübikood.equals("2"))
					checkBox.setTextColor(getResources().getColor(R.color.kaubatüüp2));
				if(tüüp.tüübikood.equals("3"))
					checkBox.setTextColor(getResources().getColor(R.color.kaubatüüp3));
				if(tüüp.tüübikood.equals("4"))
					checkBox.setTextColor(getResources().getColor(R.color.kaubatüüp4));
				if(tüüp.tüübikood.equals("5"))
					checkBox.setTextColor(getResources().getColor(R.color.kaubatüüp5));

				viewKaupadeTüübid.addView(checkBox);
				for (HinnakirjaKaup hinnakirjaKaup : filter.kaupadeTüübid) {
					if (hinnakirjaKaup.tüübikood.equals(tüüp.tüübikood)) {
						checkBox.setChecked(true);
						break;
					}
				}
			}
		}
		catch(Exception e) {
		}
	}

	// KaubagrupidDialog.KaubaGruppListener
	@Override
	public void kaubaGruppValitud(Kaubagrupp grupp) {
		// The group is looked up again by kood, so the filter holds the database's record. If the
		// lookup returns null, the button falls back to all goods.
		if(grupp != null)
			filter.grupp = db.getKaubagrupp(grupp.kood);
		else
			filter.grupp = null;
		if(filter.grupp != null)
			buttonGrupid.setText(filter.grupp.nimetus);
		else
			buttonGrupid.setText(getResources().getText(R.string.kõikKaubad));

		filterMuutus();
	}

	/**
	 * Single place where changes reach the listener. Nothing happens before setListener is called.
	 */
	private void filterMuutus() {
		if(listener != null)
			listener.filterMuutus();
	}

	/**
	 * The filter button is tinted with the campaign color when any panel filter is active,
	 * otherwise with the accent color. Search text and group do not count.
	 */
	protected void kuvaFiltriteNupp() {
		boolean filter2 = false;
		for(int i = 0; i < viewKaupadeFiltreeringud.getChildCount(); i++) {
			CheckBox checkBox = (CheckBox) viewKaupadeFiltreeringud.getChildAt(i);
			if(checkBox.isChecked()) {
				filter2 = true;
				break;
			}
		}
		for(int i = 0; i < viewKampaaniateFiltreeringud.getChildCount(); i++) {
			CheckBox checkBox = (CheckBox) viewKampaaniateFiltreeringud.getChildAt(i);
			if(checkBox.isChecked()) {
				filter2 = true;
				break;
			}
		}
		for(int i = 0; i < viewKaupadeTüübid.getChildCount(); i++) {
			CheckBox checkBox = (CheckBox) viewKaupadeTüübid.getChildAt(i);
			if(checkBox.isChecked()) {
				filter2 = true;
				break;
			}
		}

		if(filter.uudistoode || filter.viimased5 || filter.sortiment || filter.lisasortiment || filter.saadaval || filter.sooduspartiid || filter2 || filter.märgitud || filter.märkimata)
			buttonFiltrid.setColorFilter(getResources().getColor(R.color.kampaania));
		else
			buttonFiltrid.setColorFilter(TellikmaTheme.getAttrColor(getContext(), R.attr.colorAccent));
	}

	/**
	 * Hides the soft keyboard and collapses the filter panel.
	 */
	public void peidaFiltrid() {
		InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.hideSoftInputFromWindow(editOtsing.getApplicationWindowToken(), 0);
		viewFiltrid.setVisibility(View.GONE);
	}

	/**
	 * Product filters are saved by visible text and campaigns by tag, matching how the rebuild
	 * methods compare them. Types and sortiment are not saved here.
	 */
	public void säilitaValikud() {
		valitudKaupadeFltreeringud.clear();
		for(int i1 = 0; i1 < viewKaupadeFiltreeringud.getChildCount(); i1++) {
			CheckBox checkBox = (CheckBox) viewKaupadeFiltreeringud.getChildAt(i1);
			if (checkBox.isChecked()) {
				String nimi = checkBox.getText().toString();
				valitudKaupadeFltreeringud.add(nimi);
			}
		}
		valitudKampaaniateFltreeringud.clear();
		for(int i1 = 0; i1 < viewKampaaniateFiltreeringud.getChildCount(); i1++) {
			CheckBox checkBox = (CheckBox) viewKampaaniateFiltreeringud.getChildAt(i1);
			if (checkBox.isChecked()) {
				String nimi = (String) checkBox.getTag();
				valitudKampaaniateFltreeringud.add(nimi);
			}
		}
		filterViimased5 = filter.viimased5;
	}

	/**
	 * Blank or whitespace-only search text becomes null. Example: "  " trims to "", so otsing is
	 * null. The three lists are rebuilt from the current boxes on every call.
	 */
	public Filter getFilter() {
		filter.otsing = editOtsing.getText().toString().trim();
		
		if(filter.otsing.length() == 0)
			filter.otsing = null;
			
		filter.kaupadeFiltreeringud.clear(); 
		for(int i1 = 0; i1 < viewKaupadeFiltreeringud.getChildCount(); i1++) {
			CheckBox checkBox = (CheckBox) viewKaupadeFiltreeringud.getChildAt(i1);
			if (checkBox.isChecked()) {
				String nimi = checkBox.getText().toString();
				filter.kaupadeFiltreeringud.add(nimi);
			}
		}
		
		filter.kampaaniad.clear(); 
		for(int i1 = 0; i1 < viewKampaaniateFiltreeringud.getChildCount(); i1++) {
			CheckBox checkBox = (CheckBox) viewKampaaniateFiltreeringud.getChildAt(i1);
			if (checkBox.isChecked()) {
				String nimi = (String) checkBox.getTag();
				filter.kampaaniad.add(nimi);
			}
		}
		
		filter.kaupadeTüübid.clear(); 
		for(int i1 = 0; i1 < viewKaupadeTüübid.getChildCount(); i1++) {
			CheckBox checkBox = (CheckBox) viewKaupadeTüübid.getChildAt(i1);
			if (checkBox.isChecked()) {
				HinnakirjaKaup tüüp = (HinnakirjaKaup) checkBox.getTag();
				filter.kaupadeTüübid.add(tüüp);
			}
		}
		
		return filter;
	}

	/**
	 * Reports changes only while the field has focus, so text set from code on an unfocused field
	 * does not notify the listener.
	 */
	TextWatcher otsingMuutus = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			if (editOtsing.isFocused()) {
				filterMuutus();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};
}
