/*
 * Shows a filterable product list for an order or a client, and sends each picked product either
 * to a caller's listener or to the product card activity. A product can be picked by tap, by long
 * tap, or by barcode from a hardware-scanner broadcast, a Bluetooth reader or the camera. setup
 * loads the order, client and CRM from TellikmaDB and passes them to the filter view and both list
 * views. Filter changes, sorting changes and price updates all end in kuvaKaubad, which shows only
 * the list type the user setting selects. The scanner receiver and Bluetooth handler are attached
 * in onResume and detached in onPause, so scans only arrive while the fragment is resumed.
 */
package kma.tellikma.controls;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.barcodescandemo.ScannerInerface;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import kma.tellikma.BluetoothLugeja;
import kma.tellikma.Olekud;
import kma.tellikma.PiltActivity;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.SorteerimiseSeaded;
import kma.tellikma.Util;
import kma.tellikma.VeebiServer;
import kma.tellikma.Viga;
import kma.tellikma.data.Crm;
import kma.tellikma.data.DokumendiRida;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.Kaup;
import kma.tellikma.data.Klient;
import kma.tellikma.data.Pilt;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.kaubad.KaubakaartActivity;

public class KaubadFragment extends Fragment {

    /**
     * Used only in selection mode: the picked product is handed to kaupValitud instead of opening
     * the product card.
     */
    public interface KaubadFragmentListener {
        void kaupValitud(Kaup kaup);
    }

    /**
     * Request codes that let onActivityResult tell a product card return from a camera photo
     * return; a ZXing barcode result is checked before either.
     */
    protected static final int KAUBAKAART_ACTIVITY = 1;
    protected static final int FOTO = 2;

    KaubadFragmentListener listener;

    TellikmaDB db = null;
    VeebiServer server;
    /**
     * When true and a listener is set, picking a product only reports it and opens nothing.
     */
    public boolean kaubaValik = false;
    Dokument tellimus;
    /**
     * Product being handled between the pick and the return from the product card; cleared after
     * that return, or when the duplicate-row dialog is cancelled.
     */
    Kaup valitudKaup = null;
    Klient klient;
    Crm crm;
    KaubaFiltrid kaubaFiltrid;
    KaupadeNimekiri kaupadeNimekiri;
    KaupadeNimekiriPiltidega kaupadeNimekiriPiltidega;
    /**
     * Target file of the pending camera photo; it is set before the camera starts and read when
     * the FOTO result arrives.
     */
    File fotoFail;
    BroadcastReceiver iDataReceiver = null;
    ScannerInerface iDataScanner;

    /**
     * Receives Bluetooth reader messages while resumed: what 1 carries a barcode string for skänn,
     * what 2 an error text to show; other codes are ignored.
     */
    private final Handler skännerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    // skänn
                    String joonkood = (String) msg.obj;
                    skänn(joonkood);
                    break;
                case 2:
                    // viga
                    Viga.Teade(getActivity(), (String) msg.obj);
                    break;
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = TellikmaDB.getInstance(getContext());
        server = new VeebiServer(getContext());
        // Opened in initBroadcast and closed in onDestroy.
        iDataScanner = new ScannerInerface(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_kaubad, container, false);
        findViews(view);
        setEvents();
        // First setup runs with no order, client, filter or listener, so the views get nulls until
        // the host calls setup again.
        setup(0, "", "", false, null);
        // Only opens the scanner and creates the receiver; registering it is left to onResume.
        initBroadcast();
        kuvaTiitel();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called, so the sum and menu items would never
        // appear.
        setHasOptionsMenu(true);
    }

    private void findViews(View view) {
        kaubaFiltrid = view.findViewById(R.id.kaubaFiltrid);
        kaupadeNimekiri = view.findViewById(R.id.kaupadeNimekiri);
        kaupadeNimekiriPiltidega = view.findViewById(R.id.kaupadeNimekiriPiltidega);
    }

    private void setEvents() {

        // Filter changes reload the visible list, puhasta empties both lists, and the two camera
        // actions start a ZXing scan or a photo.
        kaubaFiltrid.setListener(new KaubaFiltrid.KaubaFiltridListener() {
            @Override
            public void filterMuutus() {
                kuvaKaubad();
            }

            @Override
            public void puhasta() {
                kaupadeNimekiri.puhasta();
                kaupadeNimekiriPiltidega.puhasta();
            }

            @Override
            public void kaameraSkänner() {
                // The scan result comes back through onActivityResult, where
                // IntentIntegrator.parseActivityResult picks it out.
                IntentIntegrator.forSupportFragment(KaubadFragment.this).initiateScan();
            }

            @Override
            public void kaameraFoto() {
                // The photo goes into the CRM picture folder, under a name built for the current
                // client; mkdirs creates any missing folders. Any exception is shown through
                // Viga.Näita, and the camera is not started.
                try {
                    File folder = new File(crm.getCrmPildikataloog());
                    folder.mkdirs();

                    String pildiFailiNimi = crm.getCrmPildiFailiNimi(klient);
                    fotoFail = new File(folder, pildiFailiNimi);

                    Intent intent = Util.getKaameraIntent(getActivity(), fotoFail);
                    startActivityForResult(intent, FOTO);
                } catch (Exception e) {
                    Viga.Näita(getContext(), e);
                }
            }
        });

        kaupadeNimekiri.setListener(new KaupadeNimekiri.KaupadeNimekiriListener() {
            @Override
            public void kaupKlikk(Kaup kaup) {
                näitaValitudKaupa(kaup);
            }

            @Override
            public void kaupLongKlikk(Kaup kaup) {
                // For HammerJack users a long tap first narrows the list to the product's group;
                // it falls back to a normal pick only when the group gives no usable filter.
                if (Seaded.kasutaja.kasHammerJack() && kuvaSarnasedKaubad(kaup.grupp))
                    return;

                näitaValitudKaupa(kaup);
            }

            @Override
            public void kogusMuutus() {
                kuvaTiitel();
            }

            @Override
            public void scroll() {
                kaubaFiltrid.peidaFiltrid();
            }
        });
        // Picture list handlers match the plain list, except that a long tap does nothing.
        kaupadeNimekiriPiltidega.setListener(new KaupadeNimekiri.KaupadeNimekiriListener() {
            @Override
            public void kaupKlikk(Kaup kaup) {
                näitaValitudKaupa(kaup);
            }

            @Override
            public void kogusMuutus() {
                kuvaTiitel();
            }

            @Override
            public void scroll() {
                kaubaFiltrid.peidaFiltrid();
            }

            @Override
            public void kaupLongKlikk(Kaup kaup) {

            }
        });

    }

    /**
     * Binds the fragment to an order and/or client. An id above 0 loads the order and that order's
     * client; a client code is used only if no client is set yet, so a client from an earlier call
     * is kept. Lookup exceptions are swallowed. When tellimus is null, reading tellimus.crm
     * throws, and crm keeps its previous value.
     */
    public void setup(long tellimusId, String kliendiKood, String filtriTekst, boolean kaubaValik, KaubadFragmentListener listener) {
        this.listener = listener;
        this.kaubaValik = kaubaValik;
        // A null filter text becomes an empty search.
        kaubaFiltrid.setOtsing(filtriTekst == null ? "" : filtriTekst);

        try {
            if (tellimusId > 0) {
                tellimus = db.getDokument(tellimusId);
                if (tellimus != null) klient = db.getKlient(tellimus.kliendikood);
            }
            if (klient == null && kliendiKood != null) {
                klient = db.getKlient(kliendiKood);
            }
            crm = db.getCrm(tellimus.crm);
        } catch (Exception ignored) {
        }

        // The filter view and both lists are set up even when lookups failed, so they must accept
        // null order, client or CRM.
        kaubaFiltrid.setup(klient, tellimus, crm);
        kaupadeNimekiri.setup(tellimus, klient);
        kaupadeNimekiriPiltidega.setup(tellimus, klient);
    }

    /**
     * Takes the last " - " segment of the group name as the similar-products filter. "Joogid -
     * Mahlad" gives "Mahlad", and a group without the separator is used whole. "" or "   " trims
     * to empty and yields no filter. Returns true only when a filter was applied and the list
     * reloaded.
     */
    protected boolean kuvaSarnasedKaubad(String grupp) {
        String sarnasteKaupadeFilter = null;
        String[] gruppNimetus = grupp.split(" - ");

        if (gruppNimetus.length > 0)
            sarnasteKaupadeFilter = gruppNimetus[gruppNimetus.length - 1];
        if (sarnasteKaupadeFilter != null && sarnasteKaupadeFilter.trim().length() == 0)
            sarnasteKaupadeFilter = null;

        if (sarnasteKaupadeFilter != null) {
            //rühma filtri seadmine
            kaubaFiltrid.setSarnasteKaupadeFilter(sarnasteKaupadeFilter);
            kuvaKaubad();

            Toast.makeText(getContext(), sarnasteKaupadeFilter, Toast.LENGTH_SHORT).show();

            return true;
        }
        return false;
    }

    /**
     * Selection mode with a listener only reports the pick. With an order and existing rows for
     * the product, document kind 10 opens the card on the first existing row, and other kinds ask
     * through the dialog. With no rows, or no order, a fresh card opens.
     */
    private void näitaValitudKaupa(Kaup kaup) {
        valitudKaup = kaup;

        if (kaubaValik && listener != null) {
            listener.kaupValitud(valitudKaup);
        } else if (tellimus != null) {
            List<DokumendiRida> olemasolevadRead = db.getDokumendiRead(tellimus.ID, valitudKaup.kood);
            if (olemasolevadRead.size() > 0) {
                if (tellimus.liik == 10) näitaValitudKaubaKaarti(olemasolevadRead.get(0).ID);
                else kuvaUueTellimuseReaDialog();
            } else näitaValitudKaubaKaarti();
        } else {
            näitaValitudKaubaKaarti();
        }
    }

    /**
     * Sets the scanner to output mode 1 and builds the receiver only once. Later calls reuse the
     * same object, so onPause unregisters exactly what onResume registered. The barcode is read
     * from the "value" extra.
     */
    private void initBroadcast() {
        iDataScanner.open();
        iDataScanner.setOutputMode(1);
        if (iDataReceiver == null) {
            iDataReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String joonkood = intent.getStringExtra("value");
                    skänn(joonkood);
                }
            };
        }
    }

    public void uuendaFiltrid() {
        kaubaFiltrid.uuendaFiltrid();
    }


    protected void näitaValitudKaubaKaarti() {
        näitaValitudKaubaKaarti(0);
    }

    /**
     * The product code is always sent, and the order id takes precedence over the client code. A
     * row id is added only when above 0, which opens that row for editing. The campaign code is
     * added only with an order or client, and only when the product has an hkaup.
     */
    protected void näitaValitudKaubaKaarti(long tellimusereaId) {
        Intent intent = new Intent();
        intent.setClass(getContext(), KaubakaartActivity.class);
        intent.putExtra("kaubakood", valitudKaup.kood);
        if (tellimus != null) intent.putExtra("tellimus", tellimus.ID);
        else if (klient != null) intent.putExtra("kliendikood", klient.kood);
        if (tellimusereaId > 0) intent.putExtra("tellimuserida", tellimusereaId);
        if ((tellimus != null || klient != null) && valitudKaup.hkaup != null)
            intent.putExtra("kampaania", valitudKaup.hkaup.kampaaniakood);
        startActivityForResult(intent, KAUBAKAART_ACTIVITY);
    }

    /**
     * Kui valitud kaup on juba tellimuse ridades
     */
    private void kuvaUueTellimuseReaDialog() {
        // Offers three choices: add a new row, edit the existing row, or cancel. dismiss does not
        // fire the cancel listener, so only a back-press or outside-tap cancel clears valitudKaup;
        // the Katkesta button leaves it set.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.teade_kasUusTellimuseRida));
        builder.setPositiveButton(getString(R.string.lisa), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogi, int which) {
                näitaValitudKaubaKaarti();
                dialogi.dismiss();
            }
        });
        //kui on vaid üks rida, saab seda muuta
        builder.setNeutralButton(getString(R.string.muuda), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogi, int which) {
                // Rows are read again at click time, and the card opens only if there is still
                // exactly one row.
                List<DokumendiRida> olemasolevadRead = db.getDokumendiRead(tellimus.ID, valitudKaup.kood);
                if (olemasolevadRead.size() == 1) näitaValitudKaubaKaarti(olemasolevadRead.get(0).ID);
                dialogi.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.katkesta), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogi, int which) {
                dialogi.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                valitudKaup = null;
            }
        });
        // The neutral button can be enabled or disabled only after show, because
        // AlertDialog.getButton returns null before the dialog is shown.
        AlertDialog dialog = builder.create();
        dialog.show();
        //muutmine lubatud ainult siis, kui on täpselt üks rida
        if (db.getDokumendiRead(tellimus.ID, valitudKaup.kood).size() == 1)
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
        else
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
    }

    /**
     * Ignores null or empty codes, and for HammerJack users first lets the plain list consume the
     * scan. When the client uses an assortment, matches are kept only if the client's price list
     * has them at the order's price date. For example, 3 barcode matches with 1 in the price list
     * open that product's card directly. Several matches turn into a search, and none shows a
     * toast. Selection mode is not consulted here.
     */
    private void skänn(String joonkood) {
        if (joonkood != null && joonkood.length() > 0) {
            //HammerJacki puhul kõigepealt nimekirja skänn
            if (Seaded.kasutaja.kasHammerJack() && kaupadeNimekiri.hammerjackSkänn(joonkood))
                return;

            try {
                ArrayList<Kaup> kaubad = db.getKaubadJoonkoodiga(joonkood);
                if (klient != null && klient.kasutabSortimenti) {
                    ArrayList<Kaup> sortimendisisesed = new ArrayList<>();
                    for (Kaup kaup : kaubad)
                        if (db.getKliendiHinnakirjaKaup(klient.kood, kaup.kood, Seaded.kasutaja.getHinnaKpv(tellimus)) != null)
                            sortimendisisesed.add(kaup);
                    kaubad = sortimendisisesed;
                }

                if (kaubad.size() == 1) {
                    valitudKaup = kaubad.get(0);
                    if (tellimus != null) {
                        if (db.getDokumendiRead(tellimus.ID, valitudKaup.kood).size() > 0)
                            kuvaUueTellimuseReaDialog();
                        else
                            näitaValitudKaubaKaarti();
                    } else {
                        näitaValitudKaubaKaarti();
                    }
                } else if (kaubad.size() > 1) {
                    // The other filters are cleared first so they cannot hide barcode matches from
                    // the search.
                    kaubaFiltrid.puhastaFilter();
                    kaubaFiltrid.setOtsing(joonkood);
                    kuvaKaubad();
                } else {
                    Toast.makeText(getContext(), getString(R.string.teade_eiLeidnud), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Viga.Näita(getActivity(), e);
            }
        }
    }

    /**
     * The picture-list setting is read on each call, so switching it takes effect at the next
     * reload. Only the shown list is loaded, asynchronously, with the current filter.
     */
    public void kuvaKaubad() {
        if (Seaded.kasutaja.kasPiltidegaKaupadeNimkiri()) {
            kaupadeNimekiri.setVisibility(View.GONE);
            kaupadeNimekiriPiltidega.setVisibility(View.VISIBLE);
            kaupadeNimekiriPiltidega.kuvaKaubadAsync(kaubaFiltrid.getFilter());
        } else {
            kaupadeNimekiriPiltidega.setVisibility(View.GONE);
            kaupadeNimekiri.setVisibility(View.VISIBLE);
            kaupadeNimekiri.kuvaKaubadAsync(kaubaFiltrid.getFilter());
        }
    }

    /**
     * Only with an order: invalidating the menu rebuilds it, so the order sum item picks up
     * changed quantities.
     */
    public void kuvaTiitel() {
        FragmentActivity activity = getActivity();
        if (tellimus != null && activity != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Records only the file name, the order's client and CRM, the current time in milliseconds,
     * and nähtav false. Save errors are shown, not rethrown.
     */
    private void salvestaPiltAndmebaasi(File pilt) {
        Pilt p = new Pilt();
        p.failinimi = pilt.getName();
        p.kliendikood = tellimus.kliendikood;
        p.nähtav = false;
        p.aeg = System.currentTimeMillis();
        p.crmID = tellimus.crm;

        try {
            db.salvestaPilt(p);
        } catch (Exception e) {
            Viga.Näita(getContext(), e);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While the fragment is not visible it adds no items.
        if (!isVisible()) return;
        if (tellimus == null && klient == null) super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.kaubad_menu, menu);
        // The price update item is hidden when Seaded.kasTelema is set, or when there is neither
        // an order nor a client to fetch prices for.
        if (Seaded.kasTelema || (tellimus == null && klient == null))
            menu.findItem(R.id.menuUuendaHinnad).setVisible(false);
        MenuItem summaMenu = menu.findItem(R.id.menuSumma);
        // The order sum comes from getDokumendiSumma, is formatted with Seaded.numberViewFormat
        // and is always shown as an action.
        if (tellimus != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            summaMenu.setTitle(Seaded.numberViewFormat.format(db.getDokumendiSumma(tellimus.ID, false)));
            summaMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            summaMenu.setVisible(true);
        } else {
            summaMenu.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuUuendaHinnad) {
            // Fetching and importing run off the UI thread, and the list refreshes when the task
            // ends.
            new ImportHinnakiriAsyncTask().execute(0);
            return true;
        } else if (item.getItemId() == R.id.menuSorteerimine) {
            // Only a changed sort setting reloads the list.
            SorteerimiseSeaded sorteerimiseSeaded = new SorteerimiseSeaded(getActivity());
            sorteerimiseSeaded.näita(new SorteerimiseSeaded.SorteerimisSeadedListener() {
                @Override
                public void seadedMuutusid() {
                    kuvaKaubad();
                }
            });
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The barcode result is tried first for every request code; only non-empty contents count
        // as a scan.
        IntentResult joonkoodiTulemus = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (joonkoodiTulemus != null && joonkoodiTulemus.getContents() != null && joonkoodiTulemus.getContents().length() > 0) {
            skänn(joonkoodiTulemus.getContents());
        } else if (requestCode == KAUBAKAART_ACTIVITY) {
            // The row quantity is refreshed only in plain list mode with an order, then the pick
            // is cleared.
            if (valitudKaup != null && tellimus != null && !Seaded.kasutaja.kasPiltidegaKaupadeNimkiri()) {
                kaupadeNimekiri.uuendaTellitudKogust(valitudKaup);
                valitudKaup = null;
            }

            //HammerJacki puhul kuvatakse sama grupi kaubad
            if (Seaded.kasutaja.kasHammerJack() && resultCode == 1)
                kuvaSarnasedKaubad(data.getExtras().getString("grupp"));
            kuvaTiitel();
        } else if (requestCode == FOTO && resultCode == Activity.RESULT_OK) {
            // The photo is resized only when a size above 0 is set, then recorded in the database
            // and shown full size.
            if (Seaded.kasutaja.fotoSuurus > 0)
                Util.muudaPildiSuurust(fotoFail.getPath(), Seaded.kasutaja.fotoSuurus);

            salvestaPiltAndmebaasi(fotoFail);
            näitaPiltiSuurelt(fotoFail);
        }
    }

    /**
     * Returns silently when the file is null or was never written. The viewer gets the file's URL
     * string and the order's CRM.
     */
    protected void näitaPiltiSuurelt(File fail) {
        if (fail == null || !fail.exists()) return;
        try {
            Intent intent = new Intent();
            intent.setClass(getActivity(), PiltActivity.class);
            intent.putExtra("pilt", fail.toURL().toString());
            intent.putExtra("crm", tellimus.crm);
            startActivity(intent);
        } catch (MalformedURLException e) {
            Util.log(e.getMessage());
        }
    }

    /**
     * Undoes onResume: saves filter choices, stops broadcast scans and, unless Seaded.kasTelema,
     * stops Bluetooth scans.
     */
    @Override
    public void onPause() {
        super.onPause();
        kaubaFiltrid.säilitaValikud();
        getActivity().unregisterReceiver(iDataReceiver);
        if (!Seaded.kasTelema)
            BluetoothLugeja.setHandler(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Publishes this instance in Olekud as the current products fragment.
        Olekud.kaubadFragment = this;
        kaubaFiltrid.uuendaFiltrid();
        // Scanner results arrive as this broadcast action while the fragment is resumed.
        getActivity().registerReceiver(iDataReceiver, new IntentFilter("android.intent.action.SCANRESULT"));
        if (!Seaded.kasTelema)
            BluetoothLugeja.setHandler(skännerHandler);
    }

    @Override
    public void onDestroy() {
        // Closes the scanner opened in initBroadcast.
        iDataScanner.close();
        super.onDestroy();
    }

    /**
     * AsyncTask, millega imporditakse hinnakiri
     */
    private class ImportHinnakiriAsyncTask extends AsyncTask<Integer, Integer, Boolean> {
        /**
         * A wait window shows while the client's price list is fetched from the server and
         * imported; without a client nothing is fetched. Exceptions are swallowed and the result
         * is always true, so the window always closes and the filters and list are refreshed
         * either way.
         */
        @Override
        protected void onPreExecute() {
            OotamiseAken.andmeteLaadimine(getActivity());
        }

        @Override
        protected Boolean doInBackground(Integer... uksed) {
            try {
                if (klient != null)
                    db.importHinnakiri(klient.kood, server.importHinnakiri(klient.kood));
            } catch (Exception e) {
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean tulemus) {
            OotamiseAken.peida();

            kaubaFiltrid.uuendaFiltrid();
            kuvaKaubad();
        }
    }

}
