/*
 * Opens an existing document or creates a new one of kind 12 for a client, then shows its goods in
 * a HinnauuringuDokumentView and reacts to that view's callbacks. onCreate resolves the document
 * from the arguments, and onCreateView starts an async goods query whose result may be grouped by
 * product group before it is bound. Barcode scans, filter changes and sort events all lead either
 * to a new goods query through kuvaKaubadAsync or to navigation to a single product. The options
 * menu reloads the document from the database to decide what to show, and finishing either goes
 * back or sends the document to the server.
 */
package kma.tellikma.muugiedendus;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;

import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.SorteerimiseSeadedDialog;
import kma.tellikma.Util;
import kma.tellikma.Viga;
import kma.tellikma.common.BaseFragment;
import kma.tellikma.common.MessageEvent;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.Filter;
import kma.tellikma.data.Kaubagrupp;
import kma.tellikma.data.Kaup;
import kma.tellikma.data.Klient;
import kma.tellikma.data.TelliKmaServer;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.data.TellikmaDBAsync;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HinnauuringFragment extends BaseFragment implements HinnauuringuDokumentView.HinnauuringuDokumentViewListener {

	/**
	 * newInstance writes only non-null values under these keys, so onCreate can use containsKey to
	 * tell an absent value from zero.
	 */
	private static final String PARAM_DOK = "dok";
	private static final String PARAM_KLIENT = "klient";
	private static final String PARAM_CRM = "crm";

	HinnauuringuDokumentView dokumentView;

	TellikmaDB db;
	Klient klient;

	Dokument dokument;

	TellikmaDBAsync kaubadDb;
	TelliKmaServer saadaServer;

	public HinnauuringFragment() {
		// Required empty public constructor
	}

	/**
	 * Any argument may be null; for example, newInstance(null, "K1", null) stores only the client
	 * key, so onCreate builds a new document for client K1 with crm 0.
	 */
	public static HinnauuringFragment newInstance(Long dokId, String klient, Long crm) {
		HinnauuringFragment fragment = new HinnauuringFragment();
		Bundle bundle = new Bundle();
		if(dokId != null) bundle.putLong(PARAM_DOK, dokId);
		if(klient != null) bundle.putString(PARAM_KLIENT, klient);
		if(crm != null) bundle.putLong(PARAM_CRM, crm);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		db = TellikmaDB.getInstance(getContext());

		Bundle arguments = getArguments();
		if (arguments != null) {
			if (arguments.containsKey(PARAM_DOK)) {
				long dokId = arguments.getLong(PARAM_DOK);
				// A document id takes precedence: if that document is found, the client argument
				// is ignored and the client is loaded later from the document's client code.
				dokument = db.getDokument(dokId);
			}
			if (dokument == null && arguments.containsKey(PARAM_KLIENT)) {
				klient = db.getKlient(arguments.getString(PARAM_KLIENT));
				if (klient == null) {
					// When the client code is unknown, dokument stays null, so onCreateView
					// returns no view while the fragment navigates back.
					tagasi();
					return;
				} else {
					dokument = new Dokument();
					// hinnauuringu dokumendi liik
					dokument.liik = 12;
					dokument.kliendikood = klient.kood;
					dokument.kliendigln = klient.gln;
					dokument.kliendinimi = klient.nimi;
					dokument.crm = arguments.containsKey(PARAM_CRM) ? arguments.getLong(PARAM_CRM) : 0;
					// The new document is saved at once because later steps, such as
					// onPrepareOptionsMenu and deletion, work with it by dokument.ID.
					db.salvestaDokument(dokument);
				}
			}
		}

		if (dokument == null) {
			tagasi();
			return;
		}
		// This is reached when the document came from the id argument and the client still has to
		// be looked up.
		if (klient == null) klient = db.getKlient(dokument.kliendikood);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// This matches the early returns in onCreate, where navigation back has already been
		// requested.
		if(dokument == null) return null;

		dokumentView = new HinnauuringuDokumentView(getContext());
		dokumentView.setDokument(dokument);
		dokumentView.setListener(this);
		setTitle(getString(R.string.hinnauuring));
		kuvaKaubadAsync();

		return dokumentView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The fragment is registered only between onStart and onStop, so sort events are handled
		// only while it is started.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		// Detaching the listeners means that a query or send which finishes after the stop is not
		// delivered to this fragment.
		if(kaubadDb != null) kaubadDb.setListener(null);
		if(saadaServer != null) saadaServer.setListener(null);
		super.onStop();
	}

	@Override
	public void onPop() {
		super.onPop();
		// When this screen is back on top, the rows are redrawn and the title is restored.
		dokumentView.uuendaKaupa();
		setTitle(getString(R.string.hinnauuring));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// parseActivityResult returns null for request codes that do not belong to a scan, and a
		// scan with empty contents is ignored.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

		if (scanResult != null && scanResult.getContents()!= null && scanResult.getContents().length() > 0) {
			skänn(scanResult.getContents());
		}
	}

	// menu
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.oos_menu, menu);
		menu.findItem(R.id.menuGrupiVaade).setChecked(Seaded.grupiVaadeDokumendis);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem grupiVaadeItem = menu.findItem(R.id.menuGrupiVaade);
		grupiVaadeItem.setTitle(grupiVaadeItem.isChecked() ? R.string.grupiVaadeValitud : R.string.grupiVaade);

		// The document is reloaded every time the menu is prepared, so the rules below use the
		// stored olek and crm.
		dokument = db.getDokument(dokument.ID);
		// Finish is visible when olek is 1, or when crm is 0 and olek is 0 or 3; for example, crm
		// 5 with olek 0 hides it.
		menu.findItem(R.id.menuLõpeta).setVisible(dokument.olek == 1 || (dokument.crm == 0 && (dokument.olek == 0 || dokument.olek == 3)));
		menu.findItem(R.id.menuLõpeta).setTitle(dokument.crm == 0 ? R.string.lõpetaSaada : R.string.lõpeta);
		menu.findItem(R.id.menuKustuta).setVisible(dokument.ID > 0);

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menuGrupiVaade) {
			item.setChecked(!item.isChecked());

			Seaded.grupiVaadeDokumendis = item.isChecked();
			kuvaKaubadAsync();

			return true;
		}
		if (item.getItemId() == R.id.menuLõpeta) {
			// An editable document is set to olek 0 and saved before the fragment decides whether
			// to send it.
			if(dokument.kasVõibMuuta()) {
				dokument.olek = 0;
				db.salvestaDokument(dokument);
			}

			// For example, crm 0 with olek 0 after saving sends the document, while any non-zero
			// crm only goes back without sending.
			if (dokument.crm  != 0 || (dokument.olek != 0 && dokument.olek != 3))
				tagasi();
			else
				saadaDokumentAsync();

			return true;
		}
		if (item.getItemId() == R.id.menuKustuta) {
			// If the deletion fails, kustutaDokument shows the error and the screen stays open.
			küsiKinnitust(R.string.teade_kustutadaDokument, () -> {
				if(kustutaDokument()) tagasi();
			});
			return true;
		}
		if (item.getItemId() == R.id.menuSorteerimine) {
			SorteerimiseSeadedDialog.newInstance().show(getChildFragmentManager(), "sorteerimisseaded");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@SuppressWarnings("unused")
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(MessageEvent event) {
		// sorteerimise muutus
		if(event.liik == 24)
			kuvaKaubadAsync();
	}

	/**
	 * The listener of the previous loader is cleared and a fresh loader is used, so a slower
	 * earlier query cannot overwrite newer results; both callbacks stop the waiting indicator.
	 */
	private void kuvaKaubadAsync() {
		if (kaubadDb != null) kaubadDb.setListener(null);
		kaubadDb = getUusTellikmaDB();
		kaubadDb.setListener(new TellikmaDBAsync.TellikmaDBListener() {
			@Override
			public void onResult(Object result) {
				Util.lõpetaOotamine(dokumentView.listKaubad);
				kuvaKaubad((ArrayList<Kaup>) result);
			}

			@Override
			public void onError(Exception e) {
				Util.lõpetaOotamine(dokumentView.listKaubad);
			}
		});

		Filter kaubaFiltrid = dokumentView.kaubaFiltrid.getFilter();
		kaubaFiltrid.filtridNõutud = false;
	
		Util.alustaOotamist(dokumentView.listKaubad, false, 2);
		// The query uses the price date that Seaded.kasutaja derives for this document, and it
		// also gets the grouping flag.
		kaubadDb.getKaubad_MMT(kaubaFiltrid, Seaded.kasutaja.getHinnaKpv(dokument), Seaded.grupiVaadeDokumendis);
	}

	public void kuvaKaubad(ArrayList<Kaup> kaubad) {
		// Groups A, A, B become the rows: header A, item, item, header B, item. Header rows have
		// an empty kood, which the view uses to skip them; a header's name stays unset when the
		// group is not found.
		if(Seaded.grupiVaadeDokumendis) {
			ArrayList<Kaup> grupeeritudKaubad = new ArrayList<>();

			Kaup viimane = null;
			for (Kaup kaup : kaubad) {
				// A header is added whenever the group changes, so items of one group have to
				// arrive one after another, or that group gets more than one header.
				if (viimane == null || !viimane.grupp.equals(kaup.grupp)) {
					Kaup grupp = new Kaup();
					grupp.kood = "";
					Kaubagrupp kaubagrupp = db.getKaubagrupp(kaup.grupp);
					if (kaubagrupp != null) grupp.nimetus = kaubagrupp.nimetus;
					grupeeritudKaubad.add(grupp);
				}
				grupeeritudKaubad.add(kaup);
				viimane = kaup;
			}
			kaubad = grupeeritudKaubad;
		}

		dokumentView.bindKaubad(kaubad);
	}

	/**
	 * Exactly one match opens that product. Several matches reset the filters and search by the
	 * barcode. No match shows a toast.
	 */
	private void skänn(String joonkod) {
		try {
			if (joonkod != null && joonkod.length() > 0) {
				ArrayList<Kaup> kaubad = db.getKaubadJoonkoodiga(joonkod);
				if (kaubad.size() == 1) {
					kuvaValitudKaup(kaubad.get(0));
				} else {
					if (kaubad.size() > 1) {
						dokumentView.kaubaFiltrid.puhastaFilter();
						dokumentView.kaubaFiltrid.setOtsing(joonkod);
						kuvaKaubadAsync();
					} else {
						Util.toast(getContext(), getString(R.string.teade_eiLeidnud));
					}
				}
			}
		} catch (Exception e) {
			Viga.Näita(getContext(), e);
		}
	}

	private void kuvaValitudKaup(Kaup kaup) {
		getScreenNavigator().navigateHinnaKaup(dokument.ID, kaup.kood);
	}

	private boolean kustutaDokument() {
		try {
			db.kustutaDokument(dokument.ID);
			return true;
		} catch (Exception e) {
			Viga.Näita(getContext(), e);
			return false;
		}
	}

	// TelliKmaServer
	private void saadaDokumentAsync() {
		if (saadaServer != null) saadaServer.setListener(null);
		// As with the goods loader, the old listener is detached first; on success the fragment
		// goes back, and on error the error is shown.
		saadaServer = getUusTelliKmaServer(true);
		saadaServer.setListener(new TelliKmaServer.VeebiserverListener() {
			@Override
			public void onResult(Object result) {
				tagasi();
			}

			@Override
			public void onError(Exception e) {
				Viga.Näita(getContext(), e);
			}
		});
		näitaOotamiseAkent();
		saadaServer.saadaTelemaMüügiedendusDokument(dokument);
	}

	private void tagasi() {
		getScreenNavigator().navigateBack();
	}

	@Override
	public void kaameraSkänner() {
		// The scan result comes back through onActivityResult.
		IntentIntegrator.forSupportFragment(this).initiateScan();
	}

	@Override
	public void filterMuutus() {
		kuvaKaubadAsync();
	}

	@Override
	public void kaupKlikk(Kaup kaup) {
		kuvaValitudKaup(kaup);
	}

	@Override
	public void scroll() {
		// Called when the user starts dragging the goods list.
		dokumentView.peidaFiltrid();
	}

}
