/*
 * Shows one customer's card: contact details, credit and debt figures, open invoices split into
 * overdue and upcoming, the customer's document list, and buttons that start orders, display
 * checks, surveys, visits, calls, OOS and price-survey documents. The customer is looked up in
 * onCreate from the code passed to newInstance, and onCreateView then wires the buttons, sets
 * their visibility from flags in Seaded, and fills every view through kuvaKlient, which ends by
 * loading the document list. Some actions first import fresh customer data through
 * getKliendiAndmedAsync and continue in its callback whether the import succeeded or failed. A
 * photo taken from the options menu returns through onActivityResult, where it is stamped, added
 * to the media store, uploaded or shared, and the user is then asked again whether to send it.
 * onStop detaches both server listeners so that no callbacks reach the fragment after it stops.
 */
package kma.tellikma.kliendid.mmt;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import kma.tellikma.DokumentAdapter;
import kma.tellikma.R;
import kma.tellikma.RecentOrdersActivity;
import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.Viga;
import kma.tellikma.common.BaseFragment;
import kma.tellikma.controls.DokumendiKopeerimiseDialog;
import kma.tellikma.data.Crm;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.Klient;
import kma.tellikma.data.MaksmataArve;
import kma.tellikma.data.Task;
import kma.tellikma.data.TelliKmaServer;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.mmt.ParhisListActivity;
import kma.tellikma.usecase.FailiHaldus;

/**
 * Through Viga.VigaListener, vigaOK brings the user back to the photo-sending confirmation after
 * an error has been acknowledged.
 */
public class KliendikaartFragment extends BaseFragment implements Viga.VigaListener {

    /**
     * Bundle key for the customer code that newInstance stores and onCreate reads.
     */
    private static final String PARAM_KLIENT = "klient";

	    /**
	     * Set in onCreate from the database; almost every method reads klient.kood or other
	     * fields, so they all need this to be loaded first.
	     */
	    private Klient klient = null;
		TextView textKliendikood;
		TextView textRegNo;
		TextView textKliendiNimi;
		TextView textAadress;
		TextView textKontaktisik;
		TextView textTelefon;
		TextView textEmail;
		TextView textKrediidilimiit;
		TextView textMakstaolevSumma;
		TextView textVõlgnevus;
		TextView textSaldo;
		TextView textMinSumma;
		TextView textMakseviis;
		TextView textMaksetingimus;
		TextView textLisainfo;
		Button buttonUusTellimus;
		Button buttonVäljapanek;
		Button buttonUusKüsitlus;
		ListView listDokumendid;
		View viewDokumendid;

		//PARHIS
		View viewParbal;
		TextView textMaksmataArvedKuupäeval;
		TextView textSaldoKpv;
		TextView textMaksmataArved;
		TableLayout tableMaksmataArved;
		TextView textMaksmataArvedKuupäeval2;
		TextView textSaldoKpv2;
		TextView textMaksmataArved2;
		TableLayout tableEsitatudArved;
		//PARHIS

		View viewVisiidid;
		Button buttonVisiit;
		Button buttonTelefonikõne;
		/**
		 * Server object of the latest customer-data import; each new request clears the old
		 * listener before replacing it, so only the newest request's result acts.
		 */
		TelliKmaServer klientServer;
		Button buttonUusOOS;
		Button buttonUusHinnauuring;
		TextView textDokumendid;
		View viewVõlgnevus;
	    TellikmaDB db = null;
		/**
		 * Document under the long-pressed list row; onCreateContextMenu sets it and
		 * onContextItemSelected acts on it.
		 */
		Dokument contextMenuTellimus = null;
		/**
		 * Server object of the latest photo upload, replaced the same way as klientServer.
		 */
		TelliKmaServer saadaPiltServer;
	public KliendikaartFragment() {
		// Required empty public constructor
	}

	/**
	 * Stores only the customer code in the arguments; the full customer is read from the database
	 * in onCreate.
	 */
	public static Fragment newInstance(String klientKood) {
		KliendikaartFragment fragment = new KliendikaartFragment();
		Bundle args = new Bundle();
		args.putString(PARAM_KLIENT, klientKood);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = TellikmaDB.getInstance(getContext());
		Bundle bundle = getArguments();
		if (bundle != null && bundle.containsKey(PARAM_KLIENT)) {
			try {
				// A failed lookup is ignored, which leaves klient null.
				klient = db.getKlient(bundle.getString(PARAM_KLIENT));
			} catch (Exception e) {
			}
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {


		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.kliendikaart, container, false);
		findViews(v);
		buttonUusTellimus.setOnClickListener(k -> uusTellimus());
		buttonVäljapanek.setOnClickListener(k -> avaVäljapanek());
		buttonUusKüsitlus.setOnClickListener(k -> uusKüsitlus());
	   	listDokumendid.setOnItemClickListener((p, vw, pos, id) -> {
			Dokument tellimus = (Dokument) p.getItemAtPosition(pos);
			näitaDokumenti(tellimus);
		});
		// When syncMode is 1 and the visit data has not been imported for today, the customer data
		// is fetched first and uusCrm(1) runs in the callback; otherwise the CRM screen opens
		// straight away. The visit button passes kind 1.
		buttonVisiit.setOnClickListener(k -> {
			if (Seaded.kasutaja.syncMode == 1 && !db.kasImporditudTänaseksVisiit(klient.kood))
				getKliendiAndmedAsync(1,  false, false);
			else
				uusCrm(1);
		});
		// Same flow as the visit button, but with kind 2.
		buttonTelefonikõne.setOnClickListener(k -> {
			if (Seaded.kasutaja.syncMode == 1 && !db.kasImporditudTänaseksVisiit(klient.kood))
				getKliendiAndmedAsync(2,  false, false);
			else
				uusCrm(2);
		});
		setTitle(getString(R.string.kliendikaart));
		// The visits section is hidden only when a visit is not mandatory and kasTelema is set; in
		// every other case it is shown.
		if (!Seaded.kasutaja.visiitKohustuslik && Seaded.kasTelema)
			viewVisiidid.setVisibility(View.GONE);
		else
			viewVisiidid.setVisibility(View.VISIBLE);
		// When a visit is mandatory, the document list is hidden and only the visit actions
		// remain.
		if (Seaded.kasutaja.visiitKohustuslik) {
			viewDokumendid.setVisibility(View.GONE);
		}
		else {
			viewDokumendid.setVisibility(View.VISIBLE);
		}
		// The "- " prefix marks the list as expanded; the click handler below switches between "-
		// " and "+ " as it toggles the list.
		Util.jooniAlla(textDokumendid, "- " + getString(R.string.dokumendid), 2);
		textDokumendid.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listDokumendid.getVisibility() == View.GONE) {
					listDokumendid.setVisibility(View.VISIBLE);
					Util.jooniAlla(textDokumendid, "- " + getString(R.string.dokumendid), 2);
				}
				else {
					listDokumendid.setVisibility(View.GONE);
					Util.jooniAlla(textDokumendid, "+ " + getString(R.string.dokumendid), 2);
				}
			}
		});
		// INVISIBLE keeps the button's space in the layout, unlike GONE, so the other buttons do
		// not shift.
		if (!Seaded.kasutaja.kasVõibDokumentiTeha()) {
			buttonUusTellimus.setVisibility(View.INVISIBLE);
		}
		// At most one of the order and display buttons is left: the order button goes when display
		// info is enabled and the user has no order right, and otherwise the display button goes.
		if (Seaded.kasVäljapanekuinfo() && !Seaded.kasutaja.dokTellimus)
			buttonUusTellimus.setVisibility(View.GONE);
		else
			buttonVäljapanek.setVisibility(View.GONE);
		if (!Seaded.kasutaja.dokGallup || Seaded.kasMobec())
			buttonUusKüsitlus.setVisibility((View.INVISIBLE));
		if (!Seaded.kasutaja.kasVõibVisiitiTeha()) {
			buttonVisiit.setVisibility(View.INVISIBLE);
			buttonTelefonikõne.setVisibility(View.INVISIBLE);
		}
		// OOS and price-survey buttons appear only when the user has display info and kasTelema is
		// set.
		buttonUusOOS.setVisibility(Seaded.kasutaja.väljapanekuinfo && Seaded.kasTelema ? View.VISIBLE : View.GONE);
		buttonUusHinnauuring.setVisibility(Seaded.kasutaja.väljapanekuinfo && Seaded.kasTelema ? View.VISIBLE : View.GONE);

		buttonUusOOS.setOnClickListener(k -> uusOOS());
		buttonUusHinnauuring.setOnClickListener(k -> uusHinnauuring());
		// Must run after findViews, because it writes into the fields that findViews fills.
		kuvaKlient();
		// Long-pressing a document row opens the menu built in onCreateContextMenu.
		registerForContextMenu(listDokumendid);
		if (Seaded.kasHammerJack()) {
			textMinSumma.setVisibility(View.INVISIBLE);
			textMakstaolevSumma.setVisibility(View.INVISIBLE);
		}
		// May move straight on to a note screen, depending on how many notes are due.
		if (Seaded.kasTelema)
            popupNote();
		return v;
	}


	@Override
	public void onStop() {
		// Detaching the listeners keeps results that arrive after the stop from navigating or
		// showing dialogs.
		if (klientServer != null)
			klientServer.setListener(null);
		if (saadaPiltServer != null)
			saadaPiltServer.setListener(null);
		super.onStop();
	}

	@Override
	public void onPop() {
		super.onPop();
		uuenda();
		setTitle(getString(R.string.kliendikaart));
	}

	@Override
	public void uuenda() {
		kuvaKliendiDokumendid();
	}

	private void uusTellimus() {
		getScreenNavigator().navigateUusDokument(klient.kood, 1, null);
	}

	/**
	 * Creates a document of kind 10 for this customer and saves it so that it gets an ID; the
	 * product screen then opens for that ID. If saving fails, the error is shown and nothing
	 * opens.
	 */
	private void avaVäljapanek() {
		Dokument dokument = new Dokument();
		dokument.liik = 10;
		dokument.kliendikood = klient.kood;
		dokument.kliendinimi = klient.nimi;
		dokument.kliendigln = klient.gln;
		try {
			db.salvestaDokument(dokument);
		} catch (Exception e) {
			Viga.Näita(getContext(), e);
			return;
		}

		getScreenNavigator().navigateKaubad(dokument.ID, null, null);

	}

	private void uusKüsitlus() {
		// 0L is passed as the second argument to the survey navigation.
		getScreenNavigator().navigateKüsitlused(klient.kood, 0L);

	}

	private void uusOOS() {
		getScreenNavigator().navigateOOSDokument(null, klient.kood, null);

	}

	private void uusHinnauuring() {
		getScreenNavigator().navigateHinnauuring(null, klient.kood, null);

	}

	/**
	 * Binds every view field from the inflated layout and must run before any field is used.
	 */
	private void findViews(View v) {
		textKliendikood = (TextView) v.findViewById(R.id.textKliendikood);
		textRegNo = (TextView) v.findViewById(R.id.textRegNo);
		textKliendiNimi = (TextView) v.findViewById(R.id.textViewKliendiNimi);
		textAadress = (TextView) v.findViewById(R.id.textViewAadress);
		textKontaktisik = (TextView) v.findViewById(R.id.textViewKontaktisik);
		textTelefon = (TextView) v.findViewById(R.id.textTelefon);
		textEmail = (TextView) v.findViewById(R.id.textEmail);
		textKrediidilimiit = (TextView) v.findViewById(R.id.textKrediidilimiit);
		textMakstaolevSumma = (TextView) v.findViewById(R.id.textMakstaolevSumma);
		textVõlgnevus = (TextView) v.findViewById(R.id.textVõlgnevus);
		textSaldo = (TextView) v.findViewById(R.id.textSaldo);
		textMinSumma = (TextView) v.findViewById(R.id.textMinSumma);
		textMakseviis = (TextView) v.findViewById(R.id.textMakseviis);
		textMaksetingimus= (TextView) v.findViewById(R.id.textMaksetingimus);
		textLisainfo = (TextView) v.findViewById(R.id.textLisainfo);
		buttonUusTellimus = (Button) v.findViewById(R.id.buttonUusTellimus);
		buttonVäljapanek = (Button) v.findViewById(R.id.buttonVäljapanek);
		buttonUusKüsitlus = (Button) v.findViewById(R.id.buttonKüsitlus);
		viewDokumendid = v.findViewById(R.id.layoutDokumendid);
		listDokumendid = (ListView) v.findViewById(R.id.listViewDokumendid);
		viewVisiidid = v.findViewById(R.id.layoutVisiidid);
		buttonVisiit = (Button) v.findViewById(R.id.buttonVisiit);
		buttonTelefonikõne = (Button) v.findViewById(R.id.buttonTelefonikõne);
		buttonUusOOS = (Button)v.findViewById(R.id.buttonOOS);
		buttonUusHinnauuring = (Button)v.findViewById(R.id.buttonHinnauuring);

		//PARHIS
		viewParbal = v.findViewById(R.id.viewParbal);
		textMaksmataArvedKuupäeval = (TextView) v.findViewById(R.id.textMaksmataArvedKuupäeval);
		textSaldoKpv = (TextView) v.findViewById(R.id.textSaldoKpv);
		textMaksmataArved = (TextView) v.findViewById(R.id.textMaksmataArved);
		tableMaksmataArved = (TableLayout) v.findViewById(R.id.tableMaksmataArved);
		textMaksmataArvedKuupäeval2 = (TextView) v.findViewById(R.id.textMaksmataArvedKuupäeval2);
		textSaldoKpv2 = (TextView) v.findViewById(R.id.textSaldoKpv2);
		textMaksmataArved2 = (TextView) v.findViewById(R.id.textMaksmataArved2);
		tableEsitatudArved = (TableLayout) v.findViewById(R.id.tableEsitatudArved);
		viewVõlgnevus = v.findViewById(R.id.viewVõlgnevus);
		textDokumendid = (TextView) v.findViewById(R.id.textDokumendid);
		//PARHIS
	}





	/**
	 * Called when the fragment is no longer in use.  This is called
	 * after {@link #onStop()} and before {@link #onDetach()}.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Counts "Note" tasks whose due date is on or before today's date value from
	 * Util.getDateOnlyMillis. With two or more due, the notes list opens; with exactly one, that
	 * note opens directly, using taskID, which holds the ID of the last match. For example, three
	 * notes of which two are due open the list. Any exception is only logged.
	 */
	private void popupNote() {
		try {
			Date dat = new Date(System.currentTimeMillis());
			long num = 0;
			long taskID = 0;
			long klK = Util.getDateOnlyMillis(dat.getTime());
			for (Task task : db.getTaskid(klient.kood, "Note")) {
				if( task.tähtaeg <= klK) {
					taskID = task.ID;
					num++;
				}
			}
			if (num > 1)
				näitaNotes();
			else if (num == 1)
				getScreenNavigator().navigateNote(taskID, null);
		} catch (Exception e) {
			Util.log(e.getMessage());
		}
	}

	/**
	 * Resumes an unfinished CRM record of the given kind for this customer if one exists;
	 * otherwise a null ID is passed, so a new one is started.
	 */
	protected void uusCrm(int liik) {
		Crm uusCrm = db.getLõpetamataCrm(klient.kood, liik);
		getScreenNavigator().navigateCrm(uusCrm != null ? Long.valueOf(uusCrm.ID) : null, klient.kood, liik);
	}

	/**
	 * Request codes that tell onActivityResult whether the camera or the share activity returned.
	 */
	public static final int FOTO = 1;
	public static final int JAGA = 2;

	/**
	 * Once the user confirms through küsiKinnitust, the photo is shared with the user's photo
	 * email addresses set as recipients. Because a JAGA result leads back here, the user is asked
	 * again after every share, until they decline.
	 */
	private void küsiUuestiSaatmiseKinnitust() {
		küsiKinnitust(R.string.teade_fotoSaatmine,()-> {
			// Nothing is shared if the photo file no longer exists.
			if (fotoFail.exists()) {
				Intent intent = Util.getFailiJagamisIntent(getContext(), fotoFail);
				intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_SUBJECT, fotoFail.getName());
				intent.putExtra(Intent.EXTRA_EMAIL, Seaded.kasutaja.getFotoEmailid());
				startActivityForResult(intent, JAGA);
			}

		});

	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful camera result is processed, and only when kasTelema is set; a
		// cancelled capture does nothing.
		if (requestCode == FOTO) {
			if (Seaded.kasTelema && resultCode == Activity.RESULT_OK) {
				try {
					// The customer data is written onto the photo before the media scan and the
					// upload, so both use the stamped file.
					Util.kirjutaAndmedFotole(fotoFail, klient, null, null);
					FailiHaldus.scanMedia(fotoFail, getContext());
					saadaPiltServerisse(fotoFail);
				} catch (IOException e) {
					Viga.Näita(getContext(), e);
				}
			}
		}
		// The share result code is not checked, so returning from the share screen in any way asks
		// about sending again.
		if((requestCode == JAGA) && Seaded.kasTelema) {
			küsiUuestiSaatmiseKinnitust();
		}


	}

	//MENUU ----------------------------------
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.kliendikaart_menu, menu);
		// Each item's visibility follows a user right or flag; items not named here keep the
		// visibility given by the menu resource.
		menu.findItem(R.id.menuMuuda).setVisible(Seaded.kasutaja.dokKliendikontakt);
		menu.findItem(R.id.menuMärkmed).setVisible(Seaded.kasTelema && Seaded.kasutaja.kasVõibVisiitiTeha());
		menu.findItem(R.id.menuRecentOrders).setVisible(Seaded.kasTelema && Seaded.kasutaja.müügiAjalugu);
		menu.findItem(R.id.menuFoto).setVisible(Seaded.kasTelema && Seaded.kasutaja.väljapanekuinfo && !Seaded.kasutaja.telemaGalerii);
		menu.findItem(R.id.menuParhis).setVisible(Seaded.kasTelema);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menuMuuda) {
			getScreenNavigator().navigateKlientEdit(null, klient.kood);
			return true;
		}
		if (item.getItemId() == R.id.menuSortiment) {
			// The assortment opens only after fresh customer data has been imported, or after that
			// import fails.
			getKliendiAndmedAsync(0, true, false);
			return true;
		}

		if (item.getItemId() == R.id.menuMärkmed) {
			näitaNotes();
			return true;
		}
		if (item.getItemId() == R.id.menuRecentOrders) {
			näitaRecentOrders();
			return true;
		}
		if (item.getItemId() == R.id.menuFoto) {
			pildista();
			return true;
		}
		if (item.getItemId() == R.id.menuParhis) {
				// The PARHIS list also opens only after the import has finished, with success or
				// failure.
				getKliendiAndmedAsync(0, false, true);
			return true;
		}
		return super.onOptionsItemSelected(item);

	}

	private void näitaKliendiSortimenti() {
		getScreenNavigator().navigateKaubad(0L, klient.kood, null);
	}

	/**
	 * Opens ParhisListActivity with the customer code passed as an extra.
	 */
	private void näitaParhist() {
		Intent intent = new Intent();
		intent.setClass(getContext(), ParhisListActivity.class);
		intent.putExtra("kliendikood", klient.kood);
		startActivity(intent);
	}

	/**
	 * Returns quietly when camera permission is missing. fotoFail is set before the camera starts
	 * so that onActivityResult can find the same file; errors from creating the file or intent are
	 * shown to the user.
	 */
	private void pildista() {
		try {
			if (!Util.kaameraÕigus(getActivity()))
				return;
			try {
				fotoFail = FailiHaldus.getLayoutPhotoFile(klient.nimi);
				Intent intent = Util.getKaameraIntent(getContext(), fotoFail);
				startActivityForResult(intent, FOTO);
			} catch (Exception e) {
				Viga.Näita(getContext(), e);
			}
		} catch (Exception e) {}

	}

	/**
	 * Passes the customer code, the kasTelema flag and the user ID to RecentOrdersActivity as
	 * extras.
	 */
	private void näitaRecentOrders() {
		Intent intent = new Intent();
		intent.setClass(getContext(), RecentOrdersActivity.class);
		intent.putExtra("kliendikood", klient.kood);
		intent.putExtra("kastelema", Seaded.kasTelema);
		intent.putExtra("kasutajaid", Seaded.kasutaja.ID);
		startActivity(intent);
	}


	private void näitaNotes() {
		getScreenNavigator().navigateNotes(klient.kood);
	}
	//---------------------MENUU

	//KONTEKSTMENUU
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Uses the document context menu shared with other screens, then hides the items this
		// screen does not offer.
		getActivity().getMenuInflater().inflate(R.menu.dokument_context_menu, menu);
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		contextMenuTellimus = (Dokument) listDokumendid.getItemAtPosition(adapterMenuInfo.position);
		menu.findItem(R.id.menuItemMuudaDokSisu).setVisible(false);
		menu.findItem(R.id.menuItemKustutaDokument).setVisible(false);
		menu.findItem(R.id.menuItemSaadaDokument).setVisible(false);
		menu.findItem(R.id.menuItemOotel).setVisible(false);
		menu.findItem(R.id.menuItemPrint).setVisible(false);
		menu.findItem(R.id.menuItemJaga).setVisible(false);
		// Copying is offered for every kind except 7, 8, 11 and 12, and only when the user may
		// create documents; header editing excludes the same kinds.
		menu.findItem(R.id.menuItemKasutaUueAlusena).setVisible(contextMenuTellimus.liik != 7 && contextMenuTellimus.liik != 11 && contextMenuTellimus.liik != 12 && contextMenuTellimus.liik != 8 && Seaded.kasutaja.kasVõibDokumentiTeha());
		menu.findItem(R.id.menuItemMuudaDokPealdist).setVisible(contextMenuTellimus.liik != 7 && contextMenuTellimus.liik != 11 && contextMenuTellimus.liik != 12 && contextMenuTellimus.liik != 8);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menuItemMuudaDokPealdist) {
			näitaDokumenti(contextMenuTellimus);
			return true;
		}
		if (item.getItemId() == R.id.menuItemKasutaUueAlusena) {
			kopeerimiDokument(contextMenuTellimus);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * The dialog returns a customer, a copy-items flag and a new date. With no customer chosen,
	 * nothing happens. Otherwise a copy of the document is saved for the chosen customer: if a new
	 * document comes back it opens, and if not the list is reloaded.
	 */
	private void kopeerimiDokument(Dokument dokument) {
		DokumendiKopeerimiseDialog dialog = DokumendiKopeerimiseDialog.newInstance(dokument.kliendikood, dokument.liik);
		dialog.setListener((k, kopeeriKaubad, uusKpv)-> {
			if (k != null) {
				Dokument uusDokument = db.salvestaUusDokument(dokument.ID, uusKpv, kopeeriKaubad, k.kood);
				if (uusDokument != null)
					näitaDokumenti(uusDokument);
				else
					kuvaKliendiDokumendid();
			}
		});
		dialog.show(getChildFragmentManager(), "dokumendi_kopeerimis_dialog");
	}
	//--------------------KONTEKSTMENUU


	private void kuvaKlient() {
		textKliendikood.setText(klient.kood);
		textRegNo.setText(klient.regNr);
		textKliendiNimi.setText(klient.nimi);
		// Builds a map search link from the address, with spaces turned into plus signs; for
		// example "Main St 5" becomes q=Main+St+5. LinkMovementMethod makes the link tappable.
		textAadress.setText(Html.fromHtml("<a href=\"http://maps.google.com/maps?q=" + klient.getAadress().replace(' ', '+')+"\">" + klient.getAadress() + "</a>"));
		textAadress.setMovementMethod(LinkMovementMethod.getInstance());
		textKontaktisik.setText(klient.kontaktEesnimi + " " + klient.kontaktPerekonnanimi);
		String telefon = klient.telefon;
		// The phone field is split on ';' or ','. Each part with at least three characters after
		// trimming becomes a tel: link with parentheses, spaces and hyphens removed, so "(5)
		// 123-45, 12" links "(5) 123-45" as tel:512345 and leaves "12" as plain text.
		for (String nr : telefon.split("[;,]")) {
			if (nr.trim().length() >= 3) {
				String lingiNr = nr.replace("(", "").replace(")", "").replace(" ", "").replace("-","");
				telefon = telefon.replace(nr.trim(), "<a href=tel:" + lingiNr + ">" + nr.trim() + "</a>");
			}
		}
		textTelefon.setText(Html.fromHtml(telefon));
		textTelefon.setMovementMethod(LinkMovementMethod.getInstance());
		textEmail.setText(klient.email);
		textKrediidilimiit.setText(Seaded.numberViewFormat.format(klient.krediidilimiit));
		textMakstaolevSumma.setText(Seaded.numberViewFormat.format(klient.makstaolevSumma));
		textVõlgnevus.setText(Seaded.numberViewFormat.format(klient.võlgnevus));
		// Debt is coloured only when it is above zero; zero or negative debt keeps the default
		// colour.
		if (klient.võlgnevus > 0)
			textVõlgnevus.setTextColor(getResources().getColor(R.color.võlgu));
		textSaldo.setText(Seaded.numberViewFormat.format(klient.getSaldo()));
		textMinSumma.setText(Seaded.numberViewFormat.format(klient.minSumma));
		textMakseviis.setText(klient.makseviis);
		textMaksetingimus.setText(klient.maksetingimus);

		//PARHIS
		viewParbal.setVisibility(View.GONE);
		// The debt breakdown is built only when kasTelema is set and the customer has parbal data;
		// in that case tapping the debt row shows or hides it.
		if (Seaded.kasTelema && klient.parbal != null) {
			// Underlining the debt value marks it as tappable.
			Util.jooniAlla(textVõlgnevus, Seaded.numberViewFormat.format(klient.võlgnevus));
			viewVõlgnevus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (viewParbal.getVisibility() == View.GONE)
						viewParbal.setVisibility(View.VISIBLE);
					else
						viewParbal.setVisibility(View.GONE);
				}
			});
			textSaldoKpv.setText(Util.kpvTeisendus(klient.parbal.balanceDate) + ":");
			textMaksmataArvedKuupäeval.setText(Seaded.numberViewFormat.format(klient.parbal.overdueAmount));
			textMaksmataArved.setText(klient.parbal.overdueInvoices);
			// Invoices are split by comparing their yyyy-MM-dd due date, parsed as local midnight,
			// with the current moment. An invoice due today therefore counts as overdue as soon as
			// the day has started, and invoices with dates that fail to parse are left out.
			ArrayList<MaksmataArve> tahtaegKulunud = new ArrayList<>();
			ArrayList<MaksmataArve> tulevased = new ArrayList<>();
			Calendar praegu = Calendar.getInstance();
			for (MaksmataArve arve : klient.parbal.maksmataArved) {
				Date kpv = null;
				try {
					kpv = (new SimpleDateFormat("yyyy-MM-dd")).parse(arve.openInvoiceDueDate);
				} catch (ParseException ex) {
				}
				if (kpv == null)
					continue;
				if (kpv.getTime() < praegu.getTimeInMillis())
					tahtaegKulunud.add(arve);
				else
					tulevased.add(arve);
			}
			if (tahtaegKulunud.size() > 0) {
				tableMaksmataArved.setVisibility(View.VISIBLE);
				// The first row is the header. Keeping it, clearing the table and adding it back
				// stops rows from piling up when the card is shown again.
				TableRow headRow = (TableRow) tableMaksmataArved.getChildAt(0);
				tableMaksmataArved.removeAllViews();
				tableMaksmataArved.addView(headRow);
				for (MaksmataArve arve : tahtaegKulunud)
					kuvaMaksmataArveTabelisse(tableMaksmataArved, arve);
			} else
				tableMaksmataArved.setVisibility(View.GONE);

			textSaldoKpv2.setText(Util.kpvTeisendus(klient.parbal.balanceDate) + ":");
			textMaksmataArvedKuupäeval2.setText(Seaded.numberViewFormat.format(klient.parbal.outstandingAmount));
			textMaksmataArved2.setText(klient.parbal.openInvoices);
			if (tulevased.size() > 0) {
				tableEsitatudArved.setVisibility(View.VISIBLE);
				TableRow headRow = (TableRow) tableEsitatudArved.getChildAt(0);
				tableEsitatudArved.removeAllViews();
				tableEsitatudArved.addView(headRow);
				for (MaksmataArve arve : tulevased)
					kuvaMaksmataArveTabelisse(tableEsitatudArved, arve);
			} else
				tableEsitatudArved.setVisibility(View.GONE);

		}
		else
			viewParbal.setVisibility(View.GONE);
		//PARHIS

		textLisainfo.setText(klient.lisainfo2);
		kuvaKliendiDokumendid();
	}

	/**
	 * Adds one row with invoice number, amount, open amount and due date. Column weights 5, 4, 4
	 * and 4 with zero width split the row 5/17, 4/17, 4/17 and 4/17. Amounts that do not parse as
	 * doubles are shown as raw text.
	 */
	private void kuvaMaksmataArveTabelisse(TableLayout tableMaksmataArved, MaksmataArve arve) {
		TableRow newRow = new TableRow(getContext());
		TextView view = new TextView(getContext());
		TableRow.LayoutParams params = new TableRow.LayoutParams(
				0,
				TableRow.LayoutParams.WRAP_CONTENT, 5);
		params.setMargins(4, 2, 4, 2);
		view.setLayoutParams(params);
		view.setText(arve.arveNr);
		newRow.addView(view);
		view = new TextView(getContext());
		view.setGravity(Gravity.RIGHT);
		params = new TableRow.LayoutParams(
				0,
				TableRow.LayoutParams.WRAP_CONTENT, 4);
		params.setMargins(4, 2, 4, 2);
		view.setLayoutParams(params);
		String summa = arve.openInvoiceAmount;
		try {
			summa = Seaded.numberViewFormat.format(Double.parseDouble(summa));
		}
		catch (Exception e) {

		}
		view.setText(summa);
		newRow.addView(view);
		view = new TextView(getContext());
		view.setGravity(Gravity.RIGHT);
		params = new TableRow.LayoutParams(
				0,
				TableRow.LayoutParams.WRAP_CONTENT, 4);
		params.setMargins(4, 2, 4, 2);
		view.setLayoutParams(params);
		summa = arve.openInvoiceAmountOpen;
		try {
			summa = Seaded.numberViewFormat.format(Double.parseDouble(summa));
		} catch (Exception e) {
		}
		// Two trailing spaces set the open-amount column apart from the due-date column.
		view.setText(summa + "  ");
		newRow.addView(view);
		view = new TextView(getContext());
		view.setGravity(Gravity.RIGHT);
		params = new TableRow.LayoutParams(0,
				TableRow.LayoutParams.WRAP_CONTENT, 4);
		params.setMargins(4, 2, 4, 2);
		view.setLayoutParams(params);
		view.setText(Util.kpvTeisendus(arve.openInvoiceDueDate));
		newRow.addView(view);
		tableMaksmataArved.addView(newRow);
	}

	/**
	 * Builds a new adapter on each call, so the list always shows the database's current
	 * documents; load errors are shown to the user.
	 */
	private void kuvaKliendiDokumendid() {
		try {
			DokumentAdapter adapter = new DokumentAdapter(getContext(), R.layout.item_kliendi_tellimus);
			adapter.addAll(db.getTellimused(klient.kood));
			listDokumendid.setAdapter(adapter);
		} catch (Exception e) {
			Viga.Näita(getContext(), e);
		}
		// The list height is recalculated even when loading failed, so its size always matches its
		// current contents.
		Util.setListViewHeightBasedOnChildren(listDokumendid);
	}

	/**
	 * Routing order matters: a survey ID wins over kind. After that, kind 8 opens customer
	 * editing, 10 the document contents, 11 the OOS document, 12 the price survey, and any other
	 * kind the general document screen.
	 */
	protected void näitaDokumenti(Dokument tellimus) {
		if (tellimus.gallupID != 0)
			getScreenNavigator().navigateKüsitlus(tellimus.gallupID, tellimus.crm, tellimus.kliendikood);
		else {
			Intent intent = new Intent();
			if (tellimus.liik == 8)
				getScreenNavigator().navigateKlientEdit(tellimus.ID, null);
			else if (tellimus.liik == 10)
				getScreenNavigator().navigateDokumendiSisu(tellimus.ID);
			else if (tellimus.liik == 11)
				getScreenNavigator().navigateOOSDokument(tellimus.ID, null, null);
			else if (tellimus.liik == 12)
				getScreenNavigator().navigateHinnauuring(tellimus.ID, null, null);
			else if (tellimus.gallupID == 0) {
				getScreenNavigator().navigateDokument(tellimus.ID);
			}
		}
	}

	/**
	 * With no upload server configured, the upload is skipped and the user goes straight to the
	 * share confirmation.
	 */
	private void saadaPiltServerisse(File fotoFail) {
		String pildiUploadServer = Seaded.kasutaja.getPildiUploadServer();
		if (pildiUploadServer.length() > 0)
			saadaPiltAsync( fotoFail);
		else
			küsiUuestiSaatmiseKinnitust();
	}
	private void saadaPiltAsync(File fail) {
		if (saadaPiltServer != null)
			saadaPiltServer.setListener(null);
		// The old listener is cleared first, so a late result from an earlier upload cannot start
		// a second share prompt.
		saadaPiltServer = getUusTelliKmaServer(true);
		saadaPiltServer.setListener(new TelliKmaServer.VeebiserverListener() {
			@Override
			public void onResult(Object result) {
					// After a successful upload the user is still offered sharing; after a failure
					// the same offer follows once the error is closed.
					Util.toast(getContext(), getString(R.string.saadetud));
					küsiUuestiSaatmiseKinnitust();
			}

			@Override
			public void onError(Exception e) {
				Viga.Näita(getContext(), e, ()-> küsiUuestiSaatmiseKinnitust());
			}
		});
		String pildiUploadServer = Seaded.kasutaja.getPildiUploadServer();
		if (pildiUploadServer.length() > 0) {
			näitaOotamiseAkent();
			// The FTP target is the upload server address with the user name appended; the waiting
			// indicator is shown before the transfer starts.
			saadaPiltServer.saadaFtpFail(getContext(), Uri.parse(pildiUploadServer + Seaded.kasutaja.kasutajanimi), fail);
		}
	}


	/**
	 * After the import, one action runs in this order of priority: assortment, then PARHIS, then a
	 * CRM of kind 1 or 2. onError runs the same steps, so the user goes on with local data when
	 * the import fails. With kind 0 and both flags false, nothing follows.
	 */
	private void getKliendiAndmedAsync(int visiitLiik, boolean näitaSortimenti, boolean näitaParhist) {
		if (klientServer != null)
			klientServer.setListener(null);
		klientServer = getUusTelliKmaServer(true);
		klientServer.setListener(new TelliKmaServer.VeebiserverListener() {
			@Override
			public void onResult(Object result) {
				if (näitaSortimenti)
					näitaKliendiSortimenti();
				else if (näitaParhist) {
					näitaParhist();
				}
				else if (visiitLiik == 1 || visiitLiik == 2)
					uusCrm(visiitLiik);
			}

			@Override
			public void onError(Exception e) {
				if (näitaSortimenti)
					näitaKliendiSortimenti();
				else if (näitaParhist)
					näitaParhist();
				else if (visiitLiik == 1 || visiitLiik == 2)
					uusCrm(visiitLiik);
			}
		});
		näitaOotamiseAkent();
		// Starts the import for this customer; the listener set above handles the outcome.
		klientServer.importKliendiAndmed(klient.kood);
	}

	@Override
	public void vigaOK() {
		Util.log("viga oli, saada veel");
		küsiUuestiSaatmiseKinnitust();
	}
}
