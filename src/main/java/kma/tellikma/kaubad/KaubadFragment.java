/*
 * Shows the goods catalogue as a filterable plain list or as a picture grid and records per-item
 * values (quantity, facings, availability, out-of-stock reason) as lines of the current document.
 * Filter changes, event-bus messages and price imports all end in kuvaKaubadAsync, which queries
 * TellikmaDBAsync and hands the result to kuvaKaubad for whichever view the user setting selects.
 * Edits from the list go through getTellimuseRida, which picks the first stored line for the
 * document and item code, before the line is saved or deleted. Barcodes from the camera scanner, a
 * Bluetooth reader or the event bus all go to skänn, which opens an item card, asks about a
 * duplicate line, or narrows the search. Listeners are registered in onStart and onResume and
 * removed in onStop and onPause.
 */
package kma.tellikma.kaubad;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentResultListener;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import kma.tellikma.BluetoothLugeja;
import kma.tellikma.MainFragment;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.SorteerimiseSeadedDialog;
import kma.tellikma.Util;
import kma.tellikma.Viga;
import kma.tellikma.common.BaseFragment;
import kma.tellikma.common.MessageEvent;
import kma.tellikma.controls.KaubaFiltrid;
import kma.tellikma.data.Crm;
import kma.tellikma.data.DokumendiRida;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.HinnakirjaKaup;
import kma.tellikma.data.Kaup;
import kma.tellikma.data.Klient;
import kma.tellikma.data.Pilt;
import kma.tellikma.data.TelliKmaServer;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.data.TellikmaDBAsync;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Also receives fragment results published under KaupFragment's class name; see onFragmentResult.
 */
public class KaubadFragment extends BaseFragment implements FragmentResultListener {
	private static final String PARAM_DOKID = "dokid";
	private static final String PARAM_KLIENT = "klient";
	private static final String PARAM_OTSING = "otsing";
	private static final String PARAM_KAUBAVALIK = "kaubavalik";
	/**
	 * Bundle key for the chosen item code, posted under this class's name when kaubaValik is set.
	 */
	public static final String RESULT_VALITUD_KAUP = "kaup";

	KaubaFiltrid kaubaFiltrid;
	KaupadeNimekiri kaupadeNimekiri;
	KaupadeNimekiriPiltidega kaupadeNimekiriPiltidega;
	/**
	 * Starts at 0, so the first configuration change that reports a non-zero orientation counts as
	 * a change.
	 */
	int orientation = 0;
	
	TellikmaDB db = null;
	Crm crm;
	Klient klient;
	Dokument tellimus;
	String otsing = "";
	/**
	 * Selection mode: a click returns the item code to the caller instead of opening the item
	 * card.
	 */
	public boolean kaubaValik = false;

	/**
	 * Both async helpers are kept so that a new request, or onStop, can detach the listener of the
	 * previous one.
	 */
	TelliKmaServer hinnakiriServer;
	TellikmaDBAsync kaubadDB;

	public static KaubadFragment newInstance() {
		KaubadFragment f = new KaubadFragment();
		return f;
	}
	
	/**
	 * A dokumendiId of 0 or less means no document is loaded; klientKood is then the only source
	 * of the client.
	 */
	public static Fragment newInstance(long dokumendiId, String klientKood, String otsing, boolean kaubaValik) {
		KaubadFragment f = new KaubadFragment();

		Bundle args = new Bundle();  
		args.putLong(PARAM_DOKID, dokumendiId);  
		args.putString(PARAM_KLIENT, klientKood);
		args.putString(PARAM_OTSING, otsing);
		args.putBoolean(PARAM_KAUBAVALIK, kaubaValik);
		f.setArguments(args);  			
		
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Seaded.kasutaja == null) return;
		
		Bundle args = getArguments();
		// With no arguments each value falls back to a default; otsing can still be null if the
		// key is absent, which setup turns into "".
		long dokumendiId = (args != null) ? args.getLong(PARAM_DOKID) : 0;
		String klientKood = (args != null) ? args.getString(PARAM_KLIENT) : null;
		otsing = (args != null) ? args.getString(PARAM_OTSING) : "";
		kaubaValik = (args != null) ? args.getBoolean(PARAM_KAUBAVALIK) : false;
		
		db = TellikmaDB.getInstance(getContext());
		try {
			// The document's own kliendikood wins; klientKood is used only if no client was found
			// through the document.
			if (dokumendiId > 0) {
				tellimus = db.getDokument(dokumendiId);
				if (tellimus != null)
					klient = db.getKlient(tellimus.kliendikood);
			}
			if (klient == null && klientKood != null) {
				klient = db.getKlient(klientKood);
			}
			// Any exception from these lookups is caught and ignored, so tellimus, klient and crm
			// can each stay null after onCreate.
			crm = db.getCrm(tellimus.crm);
		}
		catch (Exception e) {
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Mirrors the guard in onCreate: without a logged-in user no view is built.
		if (Seaded.kasutaja == null) return null;

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_kaubad, container, false);

		// findViews must run first, because setup and setEvents dereference the views it assigns.
		findViews(view);
		setup();
		setEvents();
		kuvaTiitel();

		return view;
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The list is reloaded only when the picture grid is the active view; the plain list is
		// left as is.
		if (newConfig.orientation != orientation) {
			orientation = newConfig.orientation;

			if (Seaded.kasutaja.kasPiltidegaKaupadeNimkiri())
				kuvaKaubadAsync();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Events are posted as sticky, so a MessageEvent posted before registration is delivered
		// as soon as this runs.
		EventBus.getDefault().register(this);

		// This registers the same key that onStop clears by passing a null listener.
		getActivity().getSupportFragmentManager().setFragmentResultListener(KaupFragment.class.getName(),this,this);

		if (klient != null)
			setTitle(getString(R.string.kaupadeNimekiri));
	}

	@Override
	public void onStop() {
		if (kaubadDB != null)
			kaubadDB.setListener(null);

		if (hinnakiriServer != null)
			hinnakiriServer.setListener(null);

		EventBus.getDefault().unregister(this);

		getActivity().getSupportFragmentManager().setFragmentResultListener(KaupFragment.class.getName(),this,null);

		super.onStop();
	}

	@Override
	public void onPop() {
		// Returning from another screen re-registers the result listener, which onStop cleared.
		// With a document only the plain list's document data is refreshed; otherwise the whole
		// list is reloaded.
		getActivity().getSupportFragmentManager().setFragmentResultListener(KaupFragment.class.getName(),this,this);

		if (tellimus != null)
			kaupadeNimekiri.uuendaDokumendiAndmeid();
		else
			uuenda();
	}

	@Override
	public void uuenda() {
		if (klient != null)
			setTitle(getString(R.string.kaupadeNimekiri));

		kuvaKaubadAsync();
	}

	/**
	 * Event kind 12 carries a barcode and is handled when this fragment or a MainFragment is
	 * current. Kind 23 carries a photo file and is handled only when this fragment is current.
	 * Kinds 6 and 24 reload the list, and 6 also refreshes the filters first.
	 */
	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onMessageEvent(MessageEvent event) {
		Fragment frag = getScreenNavigator().getCurrentFrag();

		if (event.liik == 12) {
			if (frag ==  this || frag instanceof MainFragment)
				skänn((String)event.data);
		} else if (event.liik == 6) {
			kaubaFiltrid.uuendaFiltrid();
			kuvaKaubadAsync();
		} else if (event.liik == 23 && this ==  frag) {
			uusFoto((File)event.data);
		} else if (event.liik == 24) {
			kuvaKaubadAsync();
		}
	}

	private void findViews(View view) {
		kaubaFiltrid = (KaubaFiltrid) view.findViewById(R.id.kaubaFiltrid);
		kaupadeNimekiri = (KaupadeNimekiri) view.findViewById(R.id.kaupadeNimekiri);
		kaupadeNimekiriPiltidega = (KaupadeNimekiriPiltidega) view.findViewById(R.id.kaupadeNimekiriPiltidega);
	}

	private void setEvents() {
		// The scanner callback starts a ZXing scan whose result arrives in onActivityResult. The
		// photo callback builds a target file in the crm picture folder named for the client and
		// posts it as event 22; it needs crm to be non-null.
		kaubaFiltrid.setListener(new KaubaFiltrid.KaubaFiltridListener() {
			@Override
			public void filterMuutus() {
				kuvaKaubadAsync();
			}

			@Override
			public void kaameraSkänner() {
				IntentIntegrator.forSupportFragment(KaubadFragment.this).initiateScan();
			}

			@Override
			public void kaameraFoto() {
				File file = new File(new File(crm.getCrmPildikataloog()), crm.getCrmPildiFailiNimi(klient));
				EventBus.getDefault().post(new MessageEvent(22, file));
			}
		});

		kaupadeNimekiri.setListener(new KaupadeNimekiri.KaupadeNimekiriListener() {
			@Override
			public void kaupKlikk(Kaup kaup) {
				näitaValitudKaupa(kaup);
			}

			@Override
			public void kaupLongKlikk(Kaup kaup) {
				// Short-circuit: with the HammerJack setting on, a long click first tries the
				// similar-goods filter from the item's group. The item opens only if that setting
				// is off or the group gives no usable last part.
				if (!Seaded.kasHammerJack() || !setSarnasedKaubadFilter(kaup.grupp))
					näitaValitudKaupa(kaup);
			}

			@Override
			public void scroll() {
				kaubaFiltrid.peidaFiltrid();
			}

			@Override
			public void salvestaSaadaval(Kaup kaup, Boolean saadaval) {
				KaubadFragment.this.salvestaSaadaval(kaup, saadaval);
			}

			@Override
			public void kogusMuutus(Kaup kaup, double kogus, KaubaRidaView lahter) {
				salvestaKogus(kaup, kogus, lahter);
			}

			@Override
			public void nägudeArvMuutus(Kaup kaup, int nägudeArv) {
				salvestaNägudeArv(kaup, nägudeArv);
			}

			@Override
			public void läbimüüdudMärgistatud(Kaup kaup, boolean läbimüüdud) {
				// The mark is saved at once with an empty reason. Under Estover a reason dialog
				// follows, and a choice saves the same line again with that reason.
				salvestaLäbimüüdud(kaup, läbimüüdud, "");

				if (läbimüüdud && Seaded.kasEstover()) {
					kuvaOOSReasonValik(kaup, läbimüüdud);
				}
			}
		});

		// The picture grid only forwards clicks and scrolling; every edit callback is a no-op, so
		// no values are saved from this view.
		kaupadeNimekiriPiltidega.setListener(new KaupadeNimekiri.KaupadeNimekiriListener() {
			@Override
			public void kaupKlikk(Kaup kaup) {
				näitaValitudKaupa(kaup);
			}

			@Override
			public void kaupLongKlikk(Kaup kaup) {
			}

			@Override
			public void scroll() {
				kaubaFiltrid.peidaFiltrid();
			}

			@Override
			public void salvestaSaadaval(Kaup kaup, Boolean saadaval) {
			}

			@Override
			public void kogusMuutus(Kaup kaup, double kogus, KaubaRidaView lahter) {
			}

			@Override
			public void nägudeArvMuutus(Kaup kaup, int nägudeArv) {
			}

			@Override
			public void läbimüüdudMärgistatud(Kaup kaup, boolean läbimüüdud) {
			}
		});
	}

	/**
	 * Needs a loaded document, because a new line takes tellimus.ID. Callers pass "" or a dialog
	 * choice as the reason, never null, so the length check below cannot fail on null.
	 */
	private void salvestaLäbimüüdud(Kaup kaup, boolean puudubMüügilt, String OOSReason) {
		//tellimusele lisamine andmebaasi
		DokumendiRida tellimuseRida = getTellimuseRida(kaup);
		if (tellimuseRida == null) {
			tellimuseRida = new DokumendiRida();
			tellimuseRida.dokID = tellimus.ID;
			tellimuseRida.kaubakood = kaup.kood;
			tellimuseRida.kaubaNimetus = kaup.nimetus;
		}
		tellimuseRida.puudubMüügilt = puudubMüügilt;
		tellimuseRida.OOSReason = OOSReason;

		try {
			// Clearing the mark on a line with no quantity removes the line. An unsaved line (ID
			// 0) is simply dropped; otherwise the line is stored.
			if (!tellimuseRida.puudubMüügilt && tellimuseRida.kogus == 0)
			{
				if (tellimuseRida.ID > 0) // kustutame ainult salvestatud rea
					db.kustutaDokumendiRida(tellimuseRida.ID);
			}
			else {
				db.salvestaDokumendiRida(tellimuseRida);
			}
			if (tellimuseRida.puudubMüügilt && tellimuseRida.OOSReason.length() > 0) {
				Util.toast(getContext(), tellimuseRida.OOSReason);
			}
		} catch (Exception e) {
			exception(e);
		}
	}

	private void salvestaNägudeArv(Kaup kaup, int nägudeArv) {
		//tellimusele lisamine andmebaasi
		DokumendiRida tellimuseRida = getTellimuseRida(kaup);
		if (tellimuseRida == null) {
			tellimuseRida = new DokumendiRida();
			tellimuseRida.dokID = tellimus.ID;
			tellimuseRida.kaubakood = kaup.kood;
			tellimuseRida.kaubaNimetus = kaup.nimetus;
		}
		// The facings count is always saved, even 0; unlike the other setters, this never deletes
		// the line.
		tellimuseRida.väljapanek = nägudeArv;

		try {
			db.salvestaDokumendiRida(tellimuseRida);
		} catch (Exception e) {
			exception(e);
		}
	}

	private void kuvaOOSReasonValik(Kaup kaup, boolean puudubMüügilt) {
		// The choices come from the user's "OOSReason" settings. With none, no dialog appears and
		// the line keeps its empty reason.
		final ArrayList<String> valikud = Seaded.kasutaja.getSeadistused("OOSReason");
		if (valikud.size() == 0) return;

		AlertDialog.Builder builder1 = new AlertDialog.Builder(getContext());
		builder1.setItems(valikud.toArray(new String[valikud.size()]),
				(dialog, index) -> salvestaLäbimüüdud(kaup, puudubMüügilt, valikud.get(index)));
		AlertDialog elementOper = builder1.create();
		elementOper.show();
	}

	private void salvestaKogus(Kaup kaup, double kogus, KaubaRidaView lahter) {
		try {
			//tellimusele lisamine andmebaasi
			DokumendiRida tellimuseRida = getTellimuseRida(kaup);
			// Two price-list entries are read for the document's price date: the base entry under
			// Klient.baasKliendikood and the client's entry. The client lookup uses the campaign
			// code of an existing line, or else the item's own price-list campaign.
			Long hinnaKpv = Seaded.kasutaja.getHinnaKpv(tellimus);
			HinnakirjaKaup baasKaup = db.getKliendiHinnakirjaKaup(Klient.baasKliendikood, kaup.kood, hinnaKpv);
			HinnakirjaKaup kliendiKaup;
			String kampaaniaKood = "";
			if (tellimuseRida != null)
				kampaaniaKood = tellimuseRida.kampaania;
			else if (kaup.hkaup != null)
				kampaaniaKood = kaup.hkaup.kampaaniakood;

			kliendiKaup = db.getKliendiHinnakirjaKaup(tellimus.kliendikood, kaup.kood, hinnaKpv, kampaaniaKood);

			// A new line is created only for a non-zero quantity. Its base price takes the
			// client's base price when the client entry has one (e.g. 9.5) and otherwise the base
			// list price, so baasKaup must exist here.
			if (tellimuseRida == null) {
				if (kogus == 0) return;
				tellimuseRida = new DokumendiRida();
				tellimuseRida.dokID = tellimus.ID;
				tellimuseRida.kaubakood = kaup.kood;
				tellimuseRida.kaubaNimetus = kaup.nimetus;
				tellimuseRida.kaubaNimetus2 = kaup.nimetus2;
				tellimuseRida.hind = kliendiKaup != null ? kliendiKaup.hind : null;
				tellimuseRida.baasHind = kliendiKaup != null && kliendiKaup.kliendiBaashind != null ? kliendiKaup.kliendiBaashind : baasKaup.hind;
				tellimuseRida.kampaania = kliendiKaup != null ? kliendiKaup.kampaaniakood : "";
				tellimuseRida.km = (Seaded.kasTelema && kliendiKaup != null) ? kliendiKaup.km : kaup.km;
				tellimuseRida.müügiühik = kaup.getVaikimisiÜhik();
			}

			// For Tridens or Estover, a stored line whose quantity is still 0 gets fresh prices
			// and loses any discount before the new quantity is applied.
			if ((Seaded.kasTridens() || Seaded.kasEstover()) && tellimuseRida.kogus == 0) {
				tellimuseRida.hind = kliendiKaup != null ? kliendiKaup.hind : null;
				tellimuseRida.allahindlus = null;
				tellimuseRida.baasHind = kliendiKaup != null && kliendiKaup.kliendiBaashind != null ? kliendiKaup.kliendiBaashind : baasKaup.hind;
			}
			// Under Telema a zero quantity is never written, so an existing quantity is left
			// unchanged. This return, like the others inside the try, also skips kuvaTiitel.
			if (Seaded.kasTelema && kogus == 0) return;

			// The entered quantity is converted to base units before the minimum check and before
			// it is stored.
			kogus = kaup.teisendaKogusPõhiühikutesse(kogus, db);

			// The minimum comes from the client entry only under Telema when that entry exists;
			// otherwise it comes from the base entry. Abestock turns the check off. Example: a
			// minimum of 6 and an entry of 4 puts the error on the cell. If the minimum is
			// mandatory nothing is saved; if not, 4 is saved.
			double miin = kliendiKaup != null && Seaded.kasTelema ? kliendiKaup.minKogus : baasKaup.minKogus;
			if (Seaded.kasAbestock()) miin = 0;

			if (kogus > 0 && miin > 0 && kogus < miin) {
				if (lahter != null)
					lahter.editKogus.setError(getContext().getString(R.string.miinimumKogus) + " " + Seaded.kogusFormat.format(miin) + kaup.põhiÜhik);

				if (Seaded.kasMiinimumKogusKohustuslik()) return;
			}

			tellimuseRida.kogus = kogus;
			db.salvestaDokumendiRida(tellimuseRida);
		} catch (Exception e) {
			exception(e);
		}
		// Runs after a save or a caught exception, so the document total in the menu is
		// recomputed.
		kuvaTiitel();
	}

	/**
	 * saadaval is a Boolean and is stored as passed, including null.
	 */
	private void salvestaSaadaval(Kaup kaup, Boolean saadaval) {
		//tellimusele lisamine andmebaasi
		DokumendiRida tellimuseRida = getTellimuseRida(kaup);
		if (tellimuseRida == null) {
			tellimuseRida = new DokumendiRida();
			tellimuseRida.dokID = tellimus.ID;
			tellimuseRida.kaubakood = kaup.kood;
			tellimuseRida.kaubaNimetus = kaup.nimetus;
		}
		tellimuseRida.saadaval = saadaval;

		try {
			// The line is removed, or not stored if it was never saved, when it has neither
			// display info nor a quantity; otherwise it is saved.
			if (!tellimuseRida.kasVäljapanekuInfo() && tellimuseRida.kogus == 0)
			{
				if (tellimuseRida.ID > 0) // kustutame ainult salvestatud rea
					db.kustutaDokumendiRida(tellimuseRida.ID);
			}
			else {
				db.salvestaDokumendiRida(tellimuseRida);
			}
		} catch (Exception e) {
			exception(e);
		}
	}


	/**
	 * A document can hold several lines for one item code; only the first one returned is edited
	 * here.
	 */
	private DokumendiRida getTellimuseRida(Kaup kaup) {
		List<DokumendiRida> read = getTellimuseRead(kaup);

		if (read.size() > 0)
			return read.get(0);
		else
			return null;
	}

	/**
	 * An empty list is returned when there is no document or the query throws, so callers treat
	 * both cases as "no line yet".
	 */
	private List<DokumendiRida> getTellimuseRead(Kaup kaup) {
		List<DokumendiRida> read = new ArrayList<>();

		try {
			if (tellimus != null)
				read = db.getDokumendiRead(tellimus.ID, kaup.kood);
		}
		catch (Exception e) {
		}

		return read;
	}

	public void setup() {
		kaubaFiltrid.setOtsing(otsing != null ? otsing : "");
		// Filters, list and grid each get the same client and document, any of which may be null.
		kaubaFiltrid.setup(klient, tellimus, crm);
		kaupadeNimekiri.setup(tellimus, klient);
		kaupadeNimekiriPiltidega.setup(tellimus, klient);
	}

	/**
	 * Takes the last " - " separated part of the group name, e.g. "A - B - C" gives "C". An empty
	 * or whitespace-only last part, e.g. from "", returns false and sets no filter.
	 */
	protected boolean setSarnasedKaubadFilter(String grupp) {
		String[] osad = grupp.split(" - ");
		String viimaneOsa = osad.length > 0 ? osad[osad.length - 1] : null; // võtame grupi nimetuse viimasest osast
		if (viimaneOsa != null && viimaneOsa.trim().length() == 0) viimaneOsa = null; // tühja osa ei arvesta
		if (viimaneOsa != null) {
			kaubaFiltrid.setSarnasteKaupadeFilter(viimaneOsa);
			Toast.makeText(getContext(), viimaneOsa, Toast.LENGTH_SHORT).show();
			return true;
		} else
			return false;
	}

	private void näitaValitudKaupa(Kaup kaup) {
		// Any open edit cell in either row type is closed first, so the plain list's adapter hides
		// its cells before navigating away.
		if (KaubaRidaView.avatudLahtriKaup != null || ValjapanekRidaView.avatudLahtriKaup != null) {
			KaubaRidaView.avatudLahtriKaup = null;
			ValjapanekRidaView.avatudLahtriKaup = null;
			kaupadeNimekiri.kaubadAdapter.peidaTeisedLahtrid(null);
		}

		// In selection mode the code is published under this class's name and the screen is
		// closed; no item card opens.
		if (kaubaValik) {
			Bundle bundle = new Bundle();
			bundle.putString(RESULT_VALITUD_KAUP, kaup.kood);
			getParentFragmentManager().setFragmentResult(getClass().getName(), bundle);
			getScreenNavigator().navigateBack();
		}
		else if (tellimus != null) {
			List<DokumendiRida> read = db.getDokumendiRead(tellimus.ID, kaup.kood);
			if (read.size() > 0) {
				// If the item already has lines, a document of liik 10 opens the first line
				// directly. Other kinds ask whether to add a new line or edit the existing one.
				if (tellimus.liik == 10)
					näitaValitudKaubaKaarti(kaup, read.get(0).ID);
				else
					kuvaUueTellimuseReaDialog(kaup);
			}
			else
				näitaValitudKaubaKaarti(kaup);
		} else
			näitaValitudKaubaKaarti(kaup);
	}

	protected void näitaValitudKaubaKaarti(Kaup kaup) {
		näitaValitudKaubaKaarti(kaup, 0);
	}

	protected void näitaValitudKaubaKaarti(Kaup kaup, long dokumendiRidaId) {
		// The campaign code is passed only when there is a document or client and the item carries
		// price-list data. A dokumendiRidaId of 0 opens the card for a new line.
		String kampaaniaKood = (tellimus != null || klient != null) && kaup.hkaup != null ? kaup.hkaup.kampaaniakood : "";
		getScreenNavigator().navigateKaup(kaup.kood, tellimus != null ? tellimus.ID : 0, dokumendiRidaId, kampaaniaKood, Seaded.kasHammerJack(), klient != null ? klient.kood : null);
	}

	/**
	 * "Add" opens a card for a new line; "Change" opens the existing line, but only when exactly
	 * one exists.
	 */
	private void kuvaUueTellimuseReaDialog(final Kaup kaup) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.teade_kasUusTellimuseRida));

		builder.setPositiveButton(getString(R.string.lisa),
				(dialog, id) -> {
					näitaValitudKaubaKaarti(kaup);
					dialog.dismiss();
				});

		builder.setNeutralButton(getString(R.string.muuda),
				(dialog, id) -> {
					List<DokumendiRida> read = db.getDokumendiRead(tellimus.ID, kaup.kood);
					if (read.size() == 1) näitaValitudKaubaKaarti(kaup, read.get(0).ID);

					dialog.dismiss();
				});

		builder.setNegativeButton(getString(R.string.katkesta),
				(dialog, id) -> dialog.dismiss());

		final AlertDialog alert = builder.create();
		alert.show();
		// Buttons exist only after show(), which is why the neutral button is enabled or disabled
		// here and not on the builder.
		if (db.getDokumendiRead(tellimus.ID, kaup.kood).size() == 1)
			alert.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
		else
			alert.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
	}

	private void skänn(String joonkood) {

		// Empty or null codes are ignored. With HammerJack the list gets first go at the code and
		// can consume it.
		if (joonkood == null || joonkood.length() <= 0) return;

		if (Seaded.kasHammerJack() && kaupadeNimekiri.hammerjackSkänn(joonkood))
			return;

		try {
			// This local list shadows the field of the same name. The lookup uses the document's
			// liik, or 0 without a document.
			ArrayList<Kaup> kaupadeNimekiri = db.getKaubadJoonkoodiga(joonkood, tellimus != null ? tellimus.liik : 0);

			// Clients limited to their assortment or price list keep only the items that have a
			// client price-list entry for the price date.
			if (klient != null && (klient.kasAinultSortimendiKaubad() || klient.kasAinultHinnakirjaKaubad())) {
				ArrayList<Kaup> sobivadKaubad = new ArrayList<>();
				for(Kaup kaup : kaupadeNimekiri) {
					HinnakirjaKaup hkaup = db.getKliendiHinnakirjaKaup(klient.kood, kaup.kood, Seaded.kasutaja.getHinnaKpv(tellimus));
					if (hkaup != null)
						sobivadKaubad.add(kaup);
				}
				kaupadeNimekiri = sobivadKaubad;
			}

			if (kaupadeNimekiri.size() == 1) {
				Kaup kaup = kaupadeNimekiri.get(0);
				if (tellimus != null) {
					// In availability scanning mode a single hit is marked available and its code
					// is also shown in the search, with no card opened.
					if (tellimus.kasSaadavuseSkännimine(getContext())) {
						salvestaSaadaval(kaup, true);
						kuvaJoonkoodiOtsing(joonkood); // kuvame skännitud koodi ka otsingus
					} else {
						List<DokumendiRida> read = db.getDokumendiRead(tellimus.ID, kaup.kood);
						if (read.size() > 0)
							kuvaUueTellimuseReaDialog(kaup);
						else
							näitaValitudKaubaKaarti(kaup);
					}
				}
				else
					näitaValitudKaubaKaarti(kaup);
			}
			else if (kaupadeNimekiri.size() > 1)
				kuvaJoonkoodiOtsing(joonkood);
			else {
				Toast.makeText(getContext(), getString(R.string.teade_eiLeidnud),Toast.LENGTH_SHORT).show();
			}
		}
		catch (Exception e) {
			exception(e);
		}
	}

	private void kuvaJoonkoodiOtsing(String joonkood) {
		// lae andmed
		kaubaFiltrid.puhastaFilter();
		kaubaFiltrid.setOtsing(joonkood);
		kuvaKaubadAsync();
	}

	public void kuvaKaubadAsync() {
		// Detaching the old listener means only the latest query's result is shown; a slower
		// earlier query finishes unseen.
		if (kaubadDB != null)
			kaubadDB.setListener(null);
		kaubadDB = getUusTellikmaDB();
		kaubadDB.setListener(new TellikmaDBAsync.TellikmaDBListener() {
			@Override
			public void onResult(Object result) {
				kuvaKaubad((ArrayList<Kaup>) result);
				Util.lõpetaOotamine(Seaded.kasutaja.kasPiltidegaKaupadeNimkiri() ? kaupadeNimekiriPiltidega.gridviewKaubad : kaupadeNimekiri.listKaubad);
			}

			@Override
			public void onError(Exception e) {
				exception(e);
				Util.lõpetaOotamine(Seaded.kasutaja.kasPiltidegaKaupadeNimkiri() ? kaupadeNimekiriPiltidega.gridviewKaubad : kaupadeNimekiri.listKaubad);
			}
		});
		// The wait indicator goes on whichever view the setting selects now and is stopped in both
		// onResult and onError.
		Util.alustaOotamist(Seaded.kasutaja.kasPiltidegaKaupadeNimkiri() ? kaupadeNimekiriPiltidega.gridviewKaubad : kaupadeNimekiri.listKaubad);
		kaubadDB.getKaubad(kaubaFiltrid.getFilter(), Seaded.kasutaja.getHinnaKpv(tellimus), tellimus != null ? tellimus.liik : 0);
	}

	public void kuvaKaubad(ArrayList<Kaup> andmed) {
		// Only one of the two views is visible; the other is unbound with null.
		if (Seaded.kasutaja.kasPiltidegaKaupadeNimkiri()) {
			kaupadeNimekiri.bindKaubad(null);
			kaupadeNimekiri.setVisibility(View.GONE);
			kaupadeNimekiriPiltidega.setVisibility(View.VISIBLE);
			kaupadeNimekiriPiltidega.bindKaubad(andmed);
		} else {
			kaupadeNimekiriPiltidega.bindKaubad(null);
			kaupadeNimekiriPiltidega.setVisibility(View.GONE);
			kaupadeNimekiri.setVisibility(View.VISIBLE);
			kaupadeNimekiri.bindKaubad(andmed);
		}

		if (Seaded.kasHammerJack()) {
			// The HammerJack similar-goods filter is reset after each load, so it narrows only the
			// query that just ran.
			kaubaFiltrid.getFilter().sarnasedKaubadHJ = null;
		}
	}

	public void kuvaTiitel() {
		FragmentActivity activity = getActivity();
		if (tellimus != null && activity != null) {
			// Invalidating the menu makes onCreateOptionsMenu run again, which reads the document
			// total anew.
			getActivity().invalidateOptionsMenu(); // uuendab menüüs dokumendi summat
		}
	}

	private void salvestaPiltAndmebaasi(File f) {
		// Needs a loaded document for the client and crm; the picture is stored as not public and
		// stamped with the current time.
		Pilt pilt = new Pilt();

		pilt.failinimi = f.getName();
		pilt.kliendikood = tellimus.kliendikood;
		pilt.avalik = false;
		pilt.aeg = System.currentTimeMillis();
		pilt.crmID = tellimus.crm;

		try {
			db.salvestaPilt(pilt);
		} catch (Exception e) {
			exception(e);
		}
	}

	private void importHinnakiriAsync() {
		if (hinnakiriServer != null)
			hinnakiriServer.setListener(null);
		hinnakiriServer = getUusTelliKmaServer(true);

		// A successful import refreshes the filters and reloads the goods; errors are ignored.
		hinnakiriServer.setListener(new TelliKmaServer.VeebiserverListener() {
			public void onResult(Object andmed) {
				kaubaFiltrid.uuendaFiltrid();
				kuvaKaubadAsync();
			}

			public void onError(Exception e) {
			}
		});

		// The import runs only for a known client; with no client nothing is requested.
		if (klient != null) {
			näitaOotamiseAkent();
			hinnakiriServer.importKliendiAndmed(klient.kood);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The parent menu is added only when there is neither a document nor a client.
		if (tellimus == null && klient == null)
			super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.kaubad_menu, menu);

		// Price updating is hidden under Telema, or when there is no client and no document to
		// import for.
		if (Seaded.kasTelema || (tellimus == null && klient == null))
			menu.findItem(R.id.menuUuendaHinnad).setVisible(false);

		MenuItem m = menu.findItem(R.id.menuSumma);
		if (tellimus != null) {
			// The total is read from the database each time the menu is built.
			m.setTitle(Seaded.numberViewFormat.format(db.getDokumendiSumma(tellimus.ID, false)));
			m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			m.setVisible(true);
		}
		else
			m.setVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menuUuendaHinnad) {
			importHinnakiriAsync();
			return true;
		} else if (item.getItemId() == R.id.menuSorteerimine) {
			SorteerimiseSeadedDialog.newInstance().show(getChildFragmentManager(), "sorteerimisseaded");
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The result is null for requests that are not ZXing scans, so other results pass through
		// untouched.
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (result != null) {
			String contents = result.getContents();
			if (contents != null && contents.length() > 0) {
				skänn(contents);
			}
		}
	}

	private void uusFoto(File f) {
		// The database record is saved before the optional full-size view; a missing file does
		// nothing.
		if (f == null || !f.exists()) return;
		try {
			salvestaPiltAndmebaasi(f);

			if (Seaded.kasutaja.pildiAken)
				näitaPiltiSuurelt(f);
		} catch (Exception e) {
			Viga.Teade(getContext(), e.getMessage());
		}
	}

	protected void näitaPiltiSuurelt(File f) {
		if (f == null || !f.exists()) return;

		try {
			// The file is opened through its URL form; a malformed URL just leaves the picture
			// unopened.
			getScreenNavigator().navigatePilt(f.toURL().toString(), tellimus.crm, null, false);
		} catch (MalformedURLException e) {
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Filter choices are saved on pause and re-read in onResume.
		kaubaFiltrid.säilitaValikud();

		// The Bluetooth reader delivers to this fragment only while it is resumed, and never under
		// Telema.
		if (!Seaded.kasTelema)
			BluetoothLugeja.setHandler(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		kaubaFiltrid.uuendaFiltrid();

		if (!Seaded.kasTelema)
			BluetoothLugeja.setHandler(skännerHandler);
	}

	// 1 - skännitud joonkood, 2 - veateade
	private final Handler skännerHandler = new Handler() {
		// Message codes other than 1 and 2 are ignored.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					skänn((String) msg.obj);
					break;
				case 2:
					Viga.Teade(getActivity(), (String) msg.obj);
					break;
			}
		}
	};

	@Override
	public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
		// KaupFragment returns a group name under "hj_grupp", which is applied as the
		// similar-goods filter.
		if (requestKey.equals(KaupFragment.class.getName())) {
			String grupp = result.getString("hj_grupp",null);
			setSarnasedKaubadFilter(grupp);
		}
	}
}
