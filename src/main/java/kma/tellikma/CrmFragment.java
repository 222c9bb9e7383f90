/*
 * Shows and edits one Crm record for a client. The record is either loaded by id or built new from
 * a client code and kind passed as fragment arguments. onCreate resolves crm and klient from the
 * Bundle that newInstance builds, and onCreateView wires the widgets. Most edits write straight
 * back through db.salvestaCrm, so the record is stored before any child screen opens and receives
 * crm.ID. Ending the record sets lõpp through lõpetaEvent. Sending requires lõpp > 0 and runs
 * through a TelliKmaServer listener guarded by saatminePooleli. Both document lists are rebuilt
 * from the database when the fragment returns to view or an activity result arrives.
 */
package kma.tellikma;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;

import kma.tellikma.common.BaseFragment;
import kma.tellikma.controls.DokumendiKopeerimiseDialog;
import kma.tellikma.controls.KuupaevaValik;
import kma.tellikma.data.Crm;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.Klient;
import kma.tellikma.data.Pilt;
import kma.tellikma.data.Task;
import kma.tellikma.data.TelliKmaServer;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.galerii.GaleriiActivity;

public class CrmFragment extends BaseFragment
{
	/**
	 * The client of the record; it can be a placeholder holding only the code and name stored on
	 * crm when the database has no such client.
	 */
	Klient klient = null;
	/**
	 * Stays null when the arguments resolve to no record; onCreate then navigates back and
	 * onCreateView returns no view.
	 */
	Crm crm = null;
	TextView textKlient;
	ImageButton buttonGalerii;
	TextView textGaleriiArv;
	KuupaevaValik kuupäevaValik;
	EditText editLisainfo;
	EditText editLäbisõit;
	View viewLäbisõit;
	ListView listCrmDokumendid;
	ListView listKliendiDokumendid;
	TextView textCrmDokumendid;
	TextView textMuudDokumendid;
	Button buttonUusTellimus;
	Button buttonVäljapanek;
	Button buttonUusKüsitlus;
	Button buttonUusOOS;
	Button buttonUusHinnauuring;
	Button buttonLõpeta;
	Button buttonSaada;
	TellikmaDB db = null;
	VeebiServer server;
	/**
	 * The request currently sending; its listener is cleared in onStop and before a new request
	 * replaces it, so a late result does not reach this fragment.
	 */
	TelliKmaServer saadaEventServer;

	/**
	 * Document under the last long press on listKliendiDokumendid; set in onCreateContextMenu and
	 * read in onContextItemSelected.
	 */
	Dokument contextMenuTellimus = null;

	OmaKeyboardManager keyboardManager;

	/**
	 * Image file checked when a FOTO result arrives; it is resized, then recorded as a Pilt.
	 */
	File fotoFail;

	/**
	 * Makes the unended-record prompt in onBackPressed appear at most once, so a second back press
	 * falls through to the default handling.
	 */
	boolean väljumisKinnitusKüsitud = false;
	/**
	 * True while a send is outstanding so that a second tap cannot start another; the listener
	 * callbacks and onStop reset it.
	 */
	boolean saatminePooleli = false;

	/**
	 * Request codes for onActivityResult; a FOTO_SUURELT result skips the list refresh.
	 */
	private static final int FOTO = 1;
	private static final int FOTO_SUURELT = 2;

	private static final String PARAM_ID = "id";
	private static final String PARAM_KLIENT = "kliendikood";
	private static final String PARAM_LIIK = "liik";

	/**
	 * Each argument is stored only when non-null, so onCreate tests keys with containsKey rather
	 * than reading defaults. Example: newInstance(null, "K1", 1) stores only kliendikood and liik,
	 * which makes onCreate build a new record.
	 */
	public static Fragment newInstance(Long id, String kliendikood, Integer liik)
	{
		CrmFragment f = new CrmFragment();
		Bundle args = new Bundle();
		if (id != null)
			args.putLong(PARAM_ID, id);
		if (kliendikood != null)
			args.putString(PARAM_KLIENT, kliendikood);
		if (liik != null)
			args.putInt(PARAM_LIIK, liik);

		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		db = TellikmaDB.getInstance(getContext());
		server = new VeebiServer(getContext());
		// An id takes priority. A new Crm is built only when no record came from the id, both
		// client code and kind are present, and the client exists. Any exception leaves crm as far
		// as it had got.
		Bundle args = getArguments();
		if (args != null)
		{
			try
			{
				if (args.containsKey(PARAM_ID))
				{
					long crmID = args.getLong(PARAM_ID);
					crm = db.getCrm(crmID);
					if (crm != null)
					{
						klient = db.getKlient(crm.kliendikood);
						// A placeholder keeps the stored code and name available for display and
						// for the client-based queries.
						if (klient == null) {
							klient = new Klient();
							klient.kood = crm.kliendikood;
							klient.nimi = crm.kliendiNimi;
						}
					}
				}
				if (crm == null && args.containsKey(PARAM_KLIENT) && args.containsKey(PARAM_LIIK))
				{
					klient = db.getKlient(args.getString(PARAM_KLIENT));
					if (klient != null)
					{
						crm = new Crm();
						crm.kliendikood = klient.kood;
						crm.kliendiNimi = klient.nimi;
						crm.liik = args.getInt(PARAM_LIIK);
						// Start time is now; start coordinates are taken only when the user's gps
						// setting is 1 and a location is known.
						crm.algus = System.currentTimeMillis();
						if (Seaded.kasutaja.gps == 1 && Olekud.gpsAsukoht != null)
						{
							crm.algusLaiuskraad = Olekud.gpsAsukoht.getLatitude();
							crm.algusPikkuskraad = Olekud.gpsAsukoht.getLongitude();
						}
					}
				}
			}
			catch (Exception e)
			{
			}
		}

		if (crm == null)
			tagasi();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (crm == null)
			return null;
		View view = inflater.inflate(R.layout.crm, container, false);
		findViews(view);

		buttonGalerii.setVisibility(Seaded.kasutaja.telemaGalerii ? View.VISIBLE : View.GONE);
		// Saving first gives the record an ID to pass as the "crm" extra. The result returns with
		// request code 0, which refreshes the photo count and both lists.
		buttonGalerii.setOnClickListener(view1 -> {
			db.salvestaCrm(crm);
			Intent i = new Intent();
			i.setClass(getContext(), GaleriiActivity.class);
			i.putExtra("crm", crm.ID);
			startActivityForResult(i, 0);
		});
		textGaleriiArv.setVisibility(Seaded.kasutaja.telemaGalerii ? View.VISIBLE : View.GONE);
		kuvaGaleriiArv();

		buttonUusTellimus.setOnClickListener(view1 -> uusTellimus());
		buttonVäljapanek.setOnClickListener(view1 -> avaVäljapanek());
		buttonUusKüsitlus.setOnClickListener(view1 -> uusKüsitlus());
		buttonUusOOS.setOnClickListener(view1 -> uusOOS());
		buttonUusHinnauuring.setOnClickListener(view1 -> uusHinnauuring());

		// The leading "- " or "+ " shows whether the list below is open; CRM documents start open
		// and the other documents start collapsed.
		Util.jooniAlla(textCrmDokumendid, "- "+getString(R.string.dokumendid), 2);
		textCrmDokumendid.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (listCrmDokumendid.getVisibility() == View.GONE)
				{
					listCrmDokumendid.setVisibility(View.VISIBLE);
					Util.jooniAlla(textCrmDokumendid,"- "+getString(R.string.dokumendid), 2);
				}
				else
				{
					listCrmDokumendid.setVisibility(View.GONE);
					Util.jooniAlla(textCrmDokumendid,"+ "+getString(R.string.dokumendid), 2);
				}
			}
		});
		// Both lists open items through näitaDokumenti, which picks the screen from the document's
		// fields.
		listCrmDokumendid.setOnItemClickListener((adapterView, view12, i, l) -> näitaDokumenti((Dokument) adapterView.getItemAtPosition(i)));
		listKliendiDokumendid.setOnItemClickListener((adapterView, view13, i, l) -> näitaDokumenti((Dokument) adapterView.getItemAtPosition(i)));

		listKliendiDokumendid.setVisibility(View.GONE);
		Util.jooniAlla(textMuudDokumendid,"+ "+getString(R.string.muudDokumendid), 2);
		textMuudDokumendid.setOnClickListener(view1 -> {
			if(listKliendiDokumendid.getVisibility() == View.GONE)
			{
				listKliendiDokumendid.setVisibility(View.VISIBLE);
				Util.jooniAlla(textMuudDokumendid,"- "+getString(R.string.muudDokumendid), 2);
			}
			else
			{
				listKliendiDokumendid.setVisibility(View.GONE);
				Util.jooniAlla(textMuudDokumendid,"+ "+getString(R.string.muudDokumendid), 2);
			}
		});

		if(crm.kasVõibMuuta())
		{
			// A null date clears järgmine to 0. A date earlier than today, compared on date-only
			// millis, is refused with a toast and the picker reopens. In that case järgmine keeps
			// its value, yet the record is still saved. Today itself is accepted.
			kuupäevaValik.setListener((date) -> {
				if (date == null)
					crm.järgmine = 0;
				else
				{
					long järgmine = Util.getDateOnlyMillis(date != null ? date.getTime() : 0);

					if(järgmine >= Util.getDateOnlyMillis(System.currentTimeMillis()))
						crm.järgmine = järgmine;
					else
					{
						Util.toast(getContext(), getString(R.string.teade_kuupäevMöödas));
						kuupäevaValik.näitaKpvValikut();
					}
				}
				try
				{
					db.salvestaCrm(crm);
				}
				catch (Exception e)
				{
					Viga.Näita(getContext(), e);
				}
			});
		}

		editLisainfo.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// kuvaCrm's setText also fires this callback; the focus test keeps such fills from
				// being copied back unless the field holds focus. Each keystroke saves the whole
				// record.
				if (editLisainfo.isFocused() && crm.kasVõibMuuta())
				{
					crm.lisainfo = editLisainfo.getText().toString();
					try { db.salvestaCrm(crm); } catch (Exception e) { Viga.Näita(getContext(), e); }
				}
			}
		});

		editLäbisõit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Mileage is kept as the typed text, with the same focus rule and per-keystroke
				// save as the notes field.
				if (editLäbisõit.isFocused() && crm.kasVõibMuuta())
				{
					crm.läbisõit = editLäbisõit.getText().toString();
					try { db.salvestaCrm(crm); } catch (Exception e) { Viga.Näita(getContext(), e); }
				}
			}
		});

		buttonLõpeta.setOnClickListener(view1 -> {
			// The photo rule is checked before lõpetaEvent, so a visit with no photos is not ended.
			if (crm.liik == 1 && Seaded.kasutaja.visiidiFotoKohustuslik && crm.getPiltideArv() == 0) {
				Util.toast(getContext(), getString(R.string.teade_fotodPuuduvad));
				return;
			}
			// lõpetaEvent can refuse when required questionnaires are missing; the screen then
			// stays open.
			if(lõpetaEvent())
			{
				getScreenNavigator().navigateBack2();
			}
		});
		buttonSaada.setOnClickListener(view12 -> {
			// The photo rule is checked before sending as well. An unended record is ended only
			// after the user confirms, and is sent only if ending succeeds. An already ended
			// record is sent directly.
			if (crm.liik == 1 && Seaded.kasutaja.visiidiFotoKohustuslik && crm.getPiltideArv() == 0)
			{
				Util.toast(getContext(),getString(R.string.teade_fotodPuuduvad));
				return;
			}
			if(crm.lõpp <= 0)
				küsiKinnitust(R.string.teade_lõpetadaSaata, () -> {
					if(lõpetaEvent())
					{
						saadaEventAsync();
					}
				});
			else
				saadaEventAsync();
		});

		kuvaPealkiri();

		// Kind 1 shows the mileage block and kind 2 hides it; other kinds keep the layout default.
		// The odometer setting, when off, hides it in every case.
		if (crm.liik == 1)
			viewLäbisõit.setVisibility(View.VISIBLE);
		else if (crm.liik == 2)
			viewLäbisõit.setVisibility(View.GONE);
		if (!Seaded.kasutaja.odomeeter)
			viewLäbisõit.setVisibility(View.GONE);

		// Hidden unless the database has gallups for this client; a lookup error keeps it hidden.
		// The dokGallup check below can still make it invisible.
		buttonUusKüsitlus.setVisibility(View.GONE);
		try
		{
			if (db.getGallupid(klient.kood).size() > 0)
				buttonUusKüsitlus.setVisibility(View.VISIBLE);
		}
		catch (Exception e)
		{
			Util.log(e.getMessage());
		}

		// With väljapanekuinfo and no document rights, the order button is removed and the display
		// button stays. Otherwise the display button is removed and the order button shows only
		// with rights. So at most one of the two is visible.
		if (!Seaded.kasutaja.kasVõibDokumentiTeha())
			buttonUusTellimus.setVisibility(View.INVISIBLE);
		if (Seaded.kasVäljapanekuinfo() && !Seaded.kasutaja.kasVõibDokumentiTeha())
		{
			buttonUusTellimus.setVisibility(View.GONE);
		}
		else
		{
			buttonVäljapanek.setVisibility(View.GONE);
		}
		if (!Seaded.kasutaja.dokGallup)
			buttonUusKüsitlus.setVisibility(View.INVISIBLE);
		if (!Seaded.kasutaja.kasVõibVisiitiTeha())
			buttonSaada.setVisibility(View.INVISIBLE);

		buttonUusOOS.setVisibility(Seaded.kasutaja.väljapanekuinfo && Seaded.kasTelema ? View.VISIBLE : View.GONE);
		buttonUusHinnauuring.setVisibility(Seaded.kasutaja.väljapanekuinfo && Seaded.kasTelema ? View.VISIBLE : View.GONE);

		if (Seaded.kasTelema)
		{
			keyboardManager = new OmaKeyboardManager(getContext());
			keyboardManager.lisaLahter(editLäbisõit, view.findViewById(R.id.viewLäbisõitKlaviatuuriga));
		}

		// Fields are filled after the listeners are attached; the focus test in the text watchers
		// keeps these fills from saving.
		kuvaCrm();

		// Only the other-documents list gets a context menu; onCreateContextMenu checks for it.
		registerForContextMenu(listKliendiDokumendid);
		return view;
	}

	/**
	 * Kinds 1 and 2 get their own title string followed by the client name in parentheses; any
	 * other kind leaves the title unchanged.
	 */
	private void kuvaPealkiri()
	{
		if (crm.liik == 1)
		{
			setTitle(getString(R.string.visiit) + " (" + crm.kliendiNimi + ")");
		}
		else if (crm.liik == 2)
		{
			setTitle(getString(R.string.telefonikõne) + " (" + crm.kliendiNimi + ")");
		}
	}

	/**
	 * On return from a child screen, the lists, title and photo count are reloaded, because those
	 * screens may have added documents or photos linked to crm.ID. The edit fields are not re-read
	 * here.
	 */
	@Override
	public void onPop()
	{
		super.onPop();
		uuenda();
		kuvaPealkiri();
		kuvaGaleriiArv();
	}

	@Override
	public void onStop()
	{
		// Clearing the listener stops a result that arrives after stop from touching this view;
		// resetting the flag allows a new send later.
		if (saadaEventServer != null)
			saadaEventServer.setListener(null);
		saatminePooleli = false;
		super.onStop();
	}

	@Override
	public void uuenda()
	{
		kuvaCrmDokumendid();
		kuvaKliendiDokumendid();
	}

	private void findViews(View view)
	{
		textKlient = view.findViewById(R.id.textKliendinimi);
		buttonGalerii = view.findViewById(R.id.buttonGalerii);
		textGaleriiArv = view.findViewById(R.id.textGaleriiArv);
		kuupäevaValik = view.findViewById(R.id.kuupäevaValik);
		textCrmDokumendid = view.findViewById(R.id.textCrmDokumendid);
		textMuudDokumendid = view.findViewById(R.id.textMuudDokumendid);
		editLisainfo = view.findViewById(R.id.editLisainfo);
		editLäbisõit = view.findViewById(R.id.editLäbisõit);
		buttonUusTellimus = view.findViewById(R.id.buttonTellimus);
		buttonVäljapanek = view.findViewById(R.id.buttonVäljapanek);
		buttonUusKüsitlus = view.findViewById(R.id.buttonKüsitlus);
		buttonUusOOS = view.findViewById(R.id.buttonOOS);
		buttonUusHinnauuring = view.findViewById(R.id.buttonHinnauuring);
		buttonLõpeta = view.findViewById(R.id.buttonLõpeta);
		buttonSaada = view.findViewById(R.id.buttonSaada);
		viewLäbisõit = view.findViewById(R.id.viewLäbisõit);
		listCrmDokumendid = view.findViewById(R.id.listCrmDokumendid);
		listKliendiDokumendid = view.findViewById(R.id.listKliendiDokumendid);
	}

	/**
	 * Saves first so the new document can be linked by ID; null is passed when the ID is not
	 * positive.
	 */
	private void uusTellimus()
	{
		if (!crm.kasVõibMuuta())
			return;
		db.salvestaCrm(crm);
		getScreenNavigator().navigateUusDokument(klient.kood, 1, crm.ID > 0 ? crm.ID : null);
	}

	private void avaVäljapanek()
	{
		// Creates and stores a kind-10 Dokument linked to this client and crm.ID, then opens the
		// goods screen for it. If storing fails, the error is shown and nothing opens.
		db.salvestaCrm(crm);
		Dokument väljapanek = new Dokument();
		väljapanek.liik = 10;
		väljapanek.kliendikood = klient.kood;
		väljapanek.kliendinimi = klient.nimi;
		väljapanek.kliendigln = klient.gln;
		väljapanek.crm = crm.ID;
		try
		{
			db.salvestaDokument(väljapanek);
		}
		catch (Exception e)
		{
			Viga.Näita(getContext(), e);
			return;
		}
		getScreenNavigator().navigateKaubad(väljapanek.ID, null, null);
	}

	/**
	 * Like the order and OOS and price-survey creators, this runs only while the record is
	 * editable, saves it, and passes crm.ID to the next screen.
	 */
	private void uusKüsitlus()
	{
		if (!crm.kasVõibMuuta())
			return;
		db.salvestaCrm(crm);
		getScreenNavigator().navigateKüsitlused(null, crm.ID);
	}

	private void uusOOS()
	{
		if (!crm.kasVõibMuuta())
			return;
		db.salvestaCrm(crm);
		getScreenNavigator().navigateOOSDokument(null, klient.kood, crm.ID);
	}

	private void uusHinnauuring()
	{
		if (!crm.kasVõibMuuta())
			return;
		db.salvestaCrm(crm);
		getScreenNavigator().navigateHinnauuring(null, klient.kood, crm.ID);
	}

	protected void näitaPiltiSuurelt(File piltFail)
	{
		// A missing file is ignored. The file is passed on as a URL string, and a
		// MalformedURLException leaves nothing opened.
		if (piltFail == null || !piltFail.exists())
			return;
		try
		{
			getScreenNavigator().navigatePilt(piltFail.toURL().toString(), crm.ID, null, false);
		}
		catch (MalformedURLException e)
		{
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// Edit, delete, send, pending, print and share entries are always hidden here. Copying is
		// offered only for kinds other than 7, 8 and 11, when the user has document rights and
		// crm.olek is 0. Header editing is offered for the same kinds.
		if (v == listKliendiDokumendid)
		{
			getActivity().getMenuInflater().inflate(R.menu.dokument_context_menu, menu);
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			contextMenuTellimus = (Dokument) listKliendiDokumendid.getItemAtPosition(info.position);
			menu.findItem(R.id.menuItemMuudaDokSisu).setVisible(false);
			menu.findItem(R.id.menuItemKustutaDokument).setVisible(false);
			menu.findItem(R.id.menuItemSaadaDokument).setVisible(false);
			menu.findItem(R.id.menuItemOotel).setVisible(false);
			menu.findItem(R.id.menuItemPrint).setVisible(false);
			menu.findItem(R.id.menuItemJaga).setVisible(false);
			menu.findItem(R.id.menuItemKasutaUueAlusena).setVisible(contextMenuTellimus.liik != 7 && contextMenuTellimus.liik != 11 && contextMenuTellimus.liik != 8 &&
					Seaded.kasutaja.kasVõibDokumentiTeha() && crm.olek == 0);
			menu.findItem(R.id.menuItemMuudaDokPealdist).setVisible(contextMenuTellimus.liik != 7 && contextMenuTellimus.liik != 11 && contextMenuTellimus.liik != 8);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Only the two entries shown above are handled; every other id goes to the superclass.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		if (item.getItemId() == R.id.menuItemMuudaDokPealdist)
		{
			näitaDokumenti(contextMenuTellimus);
			return true;
		}
		if (item.getItemId() == R.id.menuItemKasutaUueAlusena)
		{
			dokumendiKopeerimiseAlustamine(contextMenuTellimus);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	private void dokumendiKopeerimiseAlustamine(Dokument d)
	{
		DokumendiKopeerimiseDialog dialog = DokumendiKopeerimiseDialog.newInstance(d.kliendikood, d.liik);
		// A null client means the dialog was cancelled. Otherwise the copy is stored from d.ID and
		// opened, or the CRM list is refreshed when the copy comes back null.
		dialog.setListener((klient, valik, kuupäev) -> {
			if (klient != null)
			{
				Dokument uusDok = db.salvestaUusDokument(d.ID, kuupäev, valik, klient.kood);
				if (uusDok != null)
				{
					näitaDokumenti(uusDok);
				}
				else
					kuvaCrmDokumendid();
			}
		});
		dialog.show(getChildFragmentManager(), "dokumendi_kopeerimis_dialog");
	}

	protected void näitaDokumenti(Dokument d)
	{
		// Order matters: a non-zero gallupID wins over the kind. For example, gallupID 5 with kind
		// 10 opens the questionnaire. Kinds 8, 10, 11 and 12 have their own screens, and the rest
		// open the generic document screen.
		if (d.gallupID != 0)
			getScreenNavigator().navigateKüsitlus(d.gallupID, d.crm);
		else if (d.liik == 8)
			getScreenNavigator().navigateKlientEdit(d.ID, null);
		else if (d.liik == 10)
			getScreenNavigator().navigateDokumendiSisu(d.ID);
		else if (d.liik == 11)
			getScreenNavigator().navigateOOSDokument(d.ID, null, null);
		else if (d.liik == 12)
			getScreenNavigator().navigateHinnauuring(d.ID, null, null);
		else if (d.gallupID == 0)
			getScreenNavigator().navigateDokument(d.ID);
	}

	protected boolean lõpetaEvent()
	{
		try
		{
			// For kasTelema and kind 1, each mandatory "gallup" task whose questionnaire exists
			// needs a gallup document for this crm. The first one missing stops the loop, shows a
			// toast and returns false with lõpp unchanged.
			if (Seaded.kasTelema && crm.liik == 1)
			{
				ArrayList<Task> taskid = db.getTaskid(crm.kliendikood);
				boolean küsimustikudTäidetud = true;
				for (Task t : taskid)
				{
					if (t.kohustuslik && t.liik.equals("gallup") && db.getKüsitlus(t.taskID, false) != null)
						if (db.getGallupiDokument(crm.ID, crm.kliendikood, t.taskID) == null)
						{
							küsimustikudTäidetud = false;
							break;
						}
				}
				if (!küsimustikudTäidetud)
				{
					Util.toast(getContext(), getString(R.string.teade_täidaKüsimustik));
					return false;
				}
			}

			// Ending again moves lõpp to the new time. End coordinates follow the same gps rule as
			// the start.
			crm.lõpp = System.currentTimeMillis();
			if (Seaded.kasutaja.gps == 1 && Olekud.gpsAsukoht != null)
			{
				crm.lõppLaiuskraad = Olekud.gpsAsukoht.getLatitude();
				crm.lõppPikkuskraad = Olekud.gpsAsukoht.getLongitude();
			}
			db.salvestaCrm(crm);
			return true;
		}
		catch (Exception e)
		{
			Util.log(e.getMessage());
			return false;
		}
	}

	private void saadaEventAsync()
	{
		// Only ended records are sent. A record with olek 1, or one whose send is already running,
		// is not sent again; that case is logged as "crm topeltsaatmine".
		if (crm.lõpp <= 0)
		{
			teade(getString(R.string.teade_eventLõpetamata));
			return;
		}
		if (crm.olek != 1 && !saatminePooleli)
		{
			saatminePooleli = true;
			if (saadaEventServer != null)
				saadaEventServer.setListener(null);
			saadaEventServer = getUusTelliKmaServer(true);
			saadaEventServer.setListener(new TelliKmaServer.VeebiserverListener()
			{
				@Override
				public void onResult(Object result)
				{
					// On success the fragment leaves. On error it shows the error and refreshes
					// the fields and list, so the send button state reflects crm.olek for a retry.
					saatminePooleli = false;
					Util.toast(getContext(), getString(R.string.valmis));
					tagasi();
				}

				@Override
				public void onError(Exception error)
				{
					saatminePooleli = false;
					Viga.Näita(getContext(), error);
					kuvaCrm();
					kuvaCrmDokumendid();
				}
			});
			näitaOotamiseAkent();
			saadaEventServer.saadaEvent(crm);
		}
		else
			server.logAsync("crm topeltsaatmine");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// тут обрабатываем результат перехода в др. активность
		if (requestCode == FOTO)
		{
			// A FOTO result is resized when fotoSuurus > 0, stored as a Pilt and optionally shown
			// large. Any exception shows only its message.
			if (resultCode == Activity.RESULT_OK)
			{
				try
				{
					if (Seaded.kasutaja.fotoSuurus > 0)
						Util.muudaPildiSuurust(fotoFail.getPath(), Seaded.kasutaja.fotoSuurus);
					salvestaPiltAndmebaasi(fotoFail);
					if (Seaded.kasutaja.pildiAken)
						näitaPiltiSuurelt(fotoFail);
				}
				catch (Exception e)
				{
					Viga.Teade(getContext(), e.getMessage());
				}
			}
		}

		// The photo count is refreshed for every result, since the gallery also returns here.
		kuvaGaleriiArv();

		// call list views refresh
		if (requestCode != FOTO_SUURELT)
		{
			kuvaCrmDokumendid();
			kuvaKliendiDokumendid();
		}
	}

	private void kuvaGaleriiArv()
	{
		// A zero count shows as blank text; nothing changes when the gallery is off.
		if (Seaded.kasutaja.telemaGalerii)
		{
			int pildiArv = db.getPildid(crm.ID).size();
			textGaleriiArv.setText(pildiArv > 0 ? ""+pildiArv : "");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.crm_menu, menu);
		menu.findItem(R.id.menuUusTask).setVisible(!Seaded.kasTelema);
		menu.findItem(R.id.menuViimasedTellimused).setVisible(!Seaded.kasTelema && Seaded.kasutaja.müügiAjalugu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menuKustutaEvent)
		{
			// A record with ID 0 is simply left. Otherwise the user confirms, and the screen
			// closes only when the database reports the delete done.
			if (crm.ID == 0)
				tagasi();
			else
				küsiKinnitust(R.string.teade_kustutadaEvent, () -> {
					if (kustutaEvent(crm.ID))
						tagasi();
				});
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void tagasi()
	{
		getScreenNavigator().navigateBack();
	}

	@Override
	public boolean onBackPressed()
	{
		if (crm != null)
		{
			// Re-reading picks up lõpp saved elsewhere. If the record no longer exists, crm
			// becomes null and the default back handling runs.
			crm = db.getCrm(crm.ID);	// lae värskem versioon
			if (crm != null && crm.lõpp <= 0 && !väljumisKinnitusKüsitud)
			{
				väljumisKinnitusKüsitud = true;
				küsiKinnitust(getString(R.string.teade_lõpetadaEvent), getString(R.string.jah), getString(R.string.ei),
						new Util.JahEiDialogListener()
				{
					@Override
					public void jah() {
						if(lõpetaEvent())
							tagasi();
					}
					@Override
					public void ei() {
						tagasi();
					}
				});
				return true;
			}
		}
		return super.onBackPressed();
	}

	protected boolean kustutaEvent(long crmID)
	{
		try
		{
			return db.kustutaCrm(crmID);
		}
		catch (Exception e)
		{
			Viga.Näita(getContext(), e);
			return false;
		}
	}

	private void kuvaCrm()
	{
		// Every editing control follows kasVõibMuuta. Send stays enabled unless olek is 1, and its
		// label shows whether sending will also end the record.
		textKlient.setText(klient.nimi);
		kuupäevaValik.setKpv(crm.järgmine > 0 ? new Date(crm.järgmine) : null);
		editLisainfo.setText(crm.lisainfo);
		editLäbisõit.setText(crm.läbisõit);
		buttonUusTellimus.setEnabled(crm.kasVõibMuuta());
		buttonUusOOS.setEnabled(crm.kasVõibMuuta());
		buttonUusHinnauuring.setEnabled(crm.kasVõibMuuta());
		buttonVäljapanek.setEnabled(crm.kasVõibMuuta());
		buttonUusKüsitlus.setEnabled(crm.kasVõibMuuta());
		buttonLõpeta.setEnabled(crm.kasVõibMuuta());
		editLäbisõit.setEnabled(crm.kasVõibMuuta());
		editLisainfo.setEnabled(crm.kasVõibMuuta());
		kuupäevaValik.setEnabled(crm.kasVõibMuuta());
		buttonSaada.setEnabled(crm.olek != 1);

		if (crm.lõpp <= 0)
			buttonSaada.setText(getString(R.string.lõpetaSaada));
		else
			buttonSaada.setText(getString(R.string.saada));

		kuvaCrmDokumendid();
		kuvaKliendiDokumendid();
	}

	private void kuvaCrmDokumendid()
	{
		// An unstored record has no linked documents, so the list is left as is. Otherwise a new
		// adapter replaces the old one each time, and the height is recomputed even after an
		// error.
		if(crm.ID == 0)
			return;
		try
		{
			DokumentAdapter listAdapter = new DokumentAdapter(getContext(), R.layout.item_kliendi_tellimus);
			listAdapter.addAll(db.getDokumendid(crm.ID));
			listCrmDokumendid.setAdapter(listAdapter);
		}
		catch (Exception e)
		{
			Viga.Näita(getContext(), e);
		}
		Util.setListViewHeightBasedOnChildren(listCrmDokumendid);
	}

	private void kuvaKliendiDokumendid()
	{
		if(crm.ID == 0)
			return;
		try
		{
			// Documents already linked to this crm are skipped so none appears in both lists.
			ArrayList<Dokument> dokumendid = db.getTellimused(klient.kood);
			DokumentAdapter listAdapter = new DokumentAdapter(getContext(), R.layout.item_kliendi_tellimus);
			for (Dokument d: dokumendid)
				if (d.crm != crm.ID)
					listAdapter.add(d);

			listKliendiDokumendid.setAdapter(listAdapter);
		}
		catch (Exception e)
		{
			Viga.Näita(getContext(), e);
		}
		Util.setListViewHeightBasedOnChildren(listKliendiDokumendid);
	}

	private void salvestaPiltAndmebaasi(File pildiFail)
	{
		// The photo is recorded as not public, stamped now, and linked to both the client and
		// crm.ID; a storage error is shown and not rethrown.
		Pilt pilt = new Pilt();
		pilt.failinimi = pildiFail.getName();
		pilt.kliendikood = klient.kood;
		pilt.avalik = false;
		pilt.aeg = System.currentTimeMillis();
		pilt.crmID = crm.ID;
		try
		{
			db.salvestaPilt(pilt);
		}
		catch (Exception e)
		{
			Viga.Näita(getContext(), e);
		}
	}
}
