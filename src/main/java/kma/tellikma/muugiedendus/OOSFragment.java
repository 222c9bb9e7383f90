/*
 * Shows and edits one document of kind 11 for a client: a product list, barcode scanning, and menu
 * actions to finish and send, delete or share it. onCreate loads the document by id or creates one
 * from a client code, and onCreateView builds the view and starts an asynchronous product query.
 * Filter changes, scans, group-view toggling and bus events of kind 24 all rerun that query.
 * onStart registers with the event bus, and onStop unregisters and detaches the database and
 * server listeners, so late results are dropped.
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

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import kma.tellikma.Printimine;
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
import kma.tellikma.usecase.FailiHaldus;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OOSFragment extends BaseFragment implements OOSDokumentView.OOSDokumentViewListener {

  private static final String PARAM_DOK = "dok";
  private static final String PARAM_KLIENT = "klient";
  private static final String PARAM_CRM = "crm";

  TellikmaDB db;

  OOSDokumentView dokumentView;

  Dokument dokument;
  Klient klient;

  TellikmaDBAsync kaubadDb;
  TelliKmaServer saadaServer;

  /**
   * Each argument is stored only when non-null. onCreate tries the document id first and falls
   * back to the client code. A missing CRM id becomes 0.
   */
  public static OOSFragment newInstance(Long dokument, String klient, Long crmId) {
    OOSFragment fragment = new OOSFragment();
    Bundle args = new Bundle();
    if (dokument != null) args.putLong(PARAM_DOK, dokument);
    if (klient != null) args.putString(PARAM_KLIENT, klient);
    if (crmId != null) args.putLong(PARAM_CRM, crmId);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    db = TellikmaDB.getInstance(getContext());

    Bundle args = getArguments();
    if (args != null) {
      if (args.containsKey(PARAM_DOK)) {
        long dokId = args.getLong(PARAM_DOK);
        dokument = db.getDokument(dokId);
      }

      // This also runs when an id was given but no stored document matched it. The new document is
      // saved right away, before any view exists.
      if (dokument == null && args.containsKey(PARAM_KLIENT)) {
        klient = db.getKlient(args.getString(PARAM_KLIENT));
        if (klient == null) {
          // Returning leaves dokument null, so onCreateView returns no view while navigation goes
          // back.
          tagasi();
          return;
        }

        dokument = new Dokument();
        dokument.liik = 11;
        dokument.kliendikood = klient.kood;
        dokument.kliendigln = klient.gln;
        dokument.kliendinimi = klient.nimi;
        dokument.crm = (args.containsKey(PARAM_CRM)) ? args.getLong(PARAM_CRM) : 0;

        db.salvestaDokument(dokument);
      }
    }
    if (dokument == null) {
      tagasi();
      return;
    }
    // Covers a document that was loaded by id, where the client is looked up by the document's
    // client code. klient can still stay null here, which jagaDokument checks.
    if (klient == null) {
      klient = db.getKlient(dokument.kliendikood);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Guards the case where onCreate already navigated back.
    if (dokument == null) return null;

    dokumentView = new OOSDokumentView(getContext());
    dokumentView.setDokument(dokument);
    dokumentView.setListener(this);

    setTitle(getString(R.string.oos));

    kuvaKaubadAsync();

    return dokumentView;
  }

  public void onStart() {
    super.onStart();
    EventBus.getDefault().register(this);
  }

  public void onStop() {
    EventBus.getDefault().unregister(this);
    if (kaubadDb != null) kaubadDb.setListener(null);
    if (saadaServer != null) saadaServer.setListener(null);
    super.onStop();
  }

  public void onPop() {
    super.onPop();
    // Rows are refreshed after a pushed screen, such as the one opened by kuvaValitudKaup, is
    // popped.
    dokumentView.uuendaKaupa();
    setTitle(getString(R.string.oos));
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {

    // parseActivityResult returns null for request codes that are not the scanner's. Empty scan
    // contents are ignored as well.
    IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
    if (result != null && result.getContents() != null && result.getContents().length() > 0)
      skänn(result.getContents());
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.oos_menu, menu);
    menu.findItem(R.id.menuGrupiVaade).setChecked(Seaded.grupiVaadeDokumendis);
    menu.findItem(R.id.menuJaga).setVisible(true);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.menuGrupiVaade);
    item.setTitle(item.isChecked() ? R.string.grupiVaadeValitud : R.string.grupiVaade);

    // The document is reloaded so that menu visibility follows the stored state, not the cached
    // object.
    dokument = db.getDokument(dokument.ID);

    // For example, crm 5 with olek 0 hides the item, crm 0 with olek 3 shows it, and olek 1 shows
    // it whatever the crm value.
    menu.findItem(R.id.menuLõpeta).setVisible(
        dokument.olek == 1 ||
        (dokument.crm == 0 && (dokument.olek == 0 || dokument.olek == 3))
    );
    menu.findItem(R.id.menuLõpeta).setTitle(dokument.crm == 0 ? R.string.lõpetaSaada : R.string.lõpeta);

    // Deleting and sharing need a stored document with a positive ID. Sharing also needs olek 0, 2
    // or 3.
    menu.findItem(R.id.menuKustuta).setVisible(!(dokument.ID <= 0));
    boolean jagatav = !(dokument.ID <= 0) && (dokument.olek == 0 || dokument.olek == 2 || dokument.olek == 3);
    menu.findItem(R.id.menuJaga).setVisible(jagatav);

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

      // An editable document is set to olek 0 and saved before the branch below. So an editable
      // document with crm 0 is always sent, and a CRM-linked one only navigates back.
      if (dokument.kasVõibMuuta()){
        dokument.olek = 0;
        db.salvestaDokument(dokument);
      }

      if (dokument.crm == 0 && (dokument.olek == 0 || dokument.olek == 3)) {
        saadaDokumentAsync();
      }
      else {
        tagasi();
      }
      return true;
    }

    if (item.getItemId() == R.id.menuKustuta) {
      // Deletion runs only after the user confirms, and the screen closes only if the delete did
      // not throw.
      küsiKinnitust(R.string.teade_kustutadaDokument, () -> {
        if (kustutaDokument()) tagasi();
      });

      return true;
    }

    if (item.getItemId() == R.id.menuJaga) {
      jagaDokument();
      return true;
    }

    if (item.getItemId() == R.id.menuSorteerimine) {
      SorteerimiseSeadedDialog.newInstance().show(getChildFragmentManager(), "sorteerimisseaded");
      return true;
    }

    return super.onOptionsItemSelected(item);
  }


  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(MessageEvent event) {

    // The event is delivered on the main thread, so the reload may touch the view directly.
    if (event.liik == 24)
      kuvaKaubadAsync();

  }

  private void kuvaKaubadAsync() {

    // Detaching the previous listener means an older, slower query can no longer overwrite the
    // results of a newer one.
    if (kaubadDb != null) kaubadDb.setListener(null);
    kaubadDb = getUusTellikmaDB();
    kaubadDb.setListener(new TellikmaDBAsync.TellikmaDBListener() {
      @Override
      public void onResult(Object tulemus) {
        Util.lõpetaOotamine(dokumentView.listKaubad);

        // The cast relies on getKaubad_MMT delivering an ArrayList of Kaup.
        ArrayList<Kaup> kaubad = (ArrayList<Kaup>) tulemus;
        kuvaKaubad(kaubad);
      }

      @Override
      public void onError(Exception e) {
        Util.lõpetaOotamine(dokumentView.listKaubad);
      }
    });

    Filter kaubafilter = dokumentView.kaubaFiltrid.getFilter();
    kaubafilter.filtridNõutud = false;
    Util.alustaOotamist(dokumentView.listKaubad, false, 2);

    // Prices are taken at the date the user settings derive from this document.
    kaubadDb.getKaubad_MMT(kaubafilter, Seaded.kasutaja.getHinnaKpv(dokument), Seaded.grupiVaadeDokumendis);
  }


  private void kuvaKaubad(ArrayList<Kaup> kaubad) {

    // A header row with an empty kood is inserted each time the group differs from the previous
    // product's group. The list is expected to be ordered by group. For groups A, A, B, A this
    // gives three headers and seven rows. A header's name stays unset if its group is not found.
    if (Seaded.grupiVaadeDokumendis) {
      // age kaupadele otsa grupid
      ArrayList<Kaup> gruppideKaubad = new ArrayList<>();
      Kaup viimaneKaup = null;
      for (Kaup kaup : kaubad) {

        if (viimaneKaup == null || !viimaneKaup.grupp.equals(kaup.grupp)) {
          Kaup grupp = new Kaup();
          grupp.kood = "";
          Kaubagrupp kaubagrupp = db.getKaubagrupp(kaup.grupp);
          if (kaubagrupp != null) grupp.nimetus = kaubagrupp.nimetus;
          gruppideKaubad.add(grupp);
        }

        gruppideKaubad.add(kaup);
        viimaneKaup = kaup;
      }
      kaubad = gruppideKaubad;
    }
    dokumentView.bindKaubad(kaubad);
  }

  private void skänn(String koodid) {

    if (koodid == null || koodid.length() <= 0) return;

    try {
      ArrayList<Kaup> kaubad = db.getKaubadJoonkoodiga(koodid);
      // One match opens that product. Several matches clear the filters and search by the scanned
      // text. No match shows a toast.
      if (kaubad.size() == 1) kuvaValitudKaup(kaubad.get(0));
      else if (kaubad.size() > 1) {
        dokumentView.kaubaFiltrid.puhastaFilter();
        dokumentView.kaubaFiltrid.setOtsing(koodid);
        kuvaKaubadAsync();
      } else {
        Util.toast(getContext(), getString(R.string.teade_eiLeidnud));
      }

    } catch (Exception e) {
      Viga.Näita(getContext(), e);
    }
  }

  private void kuvaValitudKaup(Kaup kaup) {
    // The OOS product screen is opened for this document and product code.
    getScreenNavigator().navigateOOSKaup(dokument.ID, kaup.kood);
  }

  private void jagaDokument() {

    if (dokument == null) return;

    try {
      String sisu = Printimine.getTelemaOOSDokPrint(dokument.ID, getContext(), false);
      // Empty print content ends the share silently.
      if (sisu.length() == 0) return;

      // The file name is the client name plus the document time as day, month, year, hour and
      // minute digits. Characters not allowed in file names are then removed.
      String filename = dokument.kliendinimi + " " + new SimpleDateFormat("ddMMyyyyHHmm").format(dokument.aeg) + ".txt";
      filename = Util.eemaldaFailiNimesKeelatudMärgid(filename);

      File fail = FailiHaldus.salvestaSdcardFaili(sisu, filename);

      Intent intent = Util.getFailiJagamisIntent(getContext(), fail);

      intent.setType("text/html");
      intent.putExtra(Intent.EXTRA_SUBJECT, fail.getName());
      // The recipient is prefilled only when the client is known and has a non-empty email.
      if (klient != null && klient.email.length() > 0)
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{klient.email});
      startActivity(intent);

    } catch (Exception e) {
      Viga.Näita(getContext(), e);
    }
  }


  private boolean kustutaDokument() {
    try {
      // Any exception from the database is shown to the user and reported as a failure.
      db.kustutaDokument(dokument.ID);
      return true;
    } catch (Exception ex) {
      Viga.Näita(getContext(), ex);
      return false;
    }
  }

  private void saadaDokumentAsync() {

    if (saadaServer != null) saadaServer.setListener(null);
    saadaServer = getUusTelliKmaServer(true);
    saadaServer.setListener(new TelliKmaServer.VeebiserverListener() {
      public void onResult(Object tulemus) {
        tagasi();
      }

      public void onError(Exception e) {
        Viga.Näita(getContext(), e);
      }
    });
    // The wait dialog is shown before sending. Success closes the screen, and an error is shown
    // instead.
    näitaOotamiseAkent();
    saadaServer.saadaTelemaMüügiedendusDokument(dokument);
  }

  private void tagasi() {
    getScreenNavigator().navigateBack();
  }

  @Override
  public void kaameraSkänner() {
    // The scanner's result returns through onActivityResult.
    IntentIntegrator.forSupportFragment(OOSFragment.this).initiateScan();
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
    // Scrolling the list hides the filter panel.
    dokumentView.peidaFiltrid();
  }
}
