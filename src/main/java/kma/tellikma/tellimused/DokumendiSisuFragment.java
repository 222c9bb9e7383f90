/*
 * Shows the rows of one stored document for the client named in its title, with their totals, and
 * lets the user add, scan or delete products while the document can still be changed. onCreate
 * loads the document and its client by the id passed through newInstance, and the view setup then
 * reads that document. Each refresh goes through getTellimuseRead, which reloads the rows and
 * totals from the database, and then through kuvaTellimuseRead, which filters the rows, optionally
 * adds group headers and fills the adapter. Barcodes arrive either from the ZXing scan result or
 * from an EventBus message, and both go through skänn.
 */
package kma.tellikma.tellimused;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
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

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.ListIterator;

import kma.tellikma.R;
import kma.tellikma.ScreenNavigator;
import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.Viga;
import kma.tellikma.common.BaseFragment;
import kma.tellikma.common.MessageEvent;
import kma.tellikma.data.DokumendiRida;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.Kaubagrupp;
import kma.tellikma.data.Kaup;
import kma.tellikma.data.Klient;
import kma.tellikma.data.TellikmaDB;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DokumendiSisuFragment extends BaseFragment {
    public static final String PARAM_DOKID = "tellimus";
    TellimuseReadAdapter readAdapter;
    /**
     * The last row list loaded from the database. kuvaTellimuseRead filters a copy of it, so
     * typing in the search field never loses rows.
     */
    ArrayList<DokumendiRida> read;
    EditText editOtsing;
    ListView listTellimuseRead;
    Button buttonLisaKaup;
    ImageButton buttonSkänn;
    TextView textViewSumma;
    TextView textViewSummaKM;

    /**
     * These three are filled in onCreate. If getDokument throws, the empty catch leaves tellimus
     * and klient null. If only getKlient throws, klient alone stays null, and skänn checks for
     * that before its price-list filter.
     */
    TellikmaDB db = null;
    Dokument tellimus;
    Klient klient;

    public DokumendiSisuFragment() {
        read = new ArrayList<>();
    }

    /**
     * The document id travels in the fragment arguments under PARAM_DOKID, so it is still there
     * when the system recreates the fragment.
     */
    public static Fragment newInstance(long dokid) {
        DokumendiSisuFragment deet = new DokumendiSisuFragment();
        Bundle args = new Bundle();
        args.putLong(PARAM_DOKID, dokid);
        deet.setArguments(args);

        return deet;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db = TellikmaDB.getInstance(getContext());

        // Without arguments the id stays 0 and the lookup below is made with it.
        long tellimusId = 0;
        Bundle args = getArguments();
        if (args!=null) {
            tellimusId = args.getLong(PARAM_DOKID);
        }

        try {
            tellimus = db.getDokument(tellimusId);
            klient = db.getKlient(tellimus.kliendikood);
        } catch (Exception e) {}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters from the root element of the layout are
        // not applied.
        View view = inflater.inflate(R.layout.tellimusesisu, null);
        listTellimuseRead = view.findViewById(R.id.listViewTellimuseRead);
        buttonLisaKaup = view.findViewById(R.id.buttonLisaKaup);
        buttonSkänn = view.findViewById(R.id.buttonScan);
        textViewSumma = view.findViewById(R.id.textViewSumma);
        textViewSummaKM = view.findViewById(R.id.TextViewSummaKM);
        editOtsing = view.findViewById(R.id.editOtsing);

        // A document that cannot be changed gets no new rows, either by hand or by scanning.
        if (!tellimus.kasVõibMuuta()) {
            buttonLisaKaup.setEnabled(false);
            buttonSkänn.setEnabled(false);
        }

        listTellimuseRead.setOnItemClickListener((parent, itemView, position, id) -> {
            // Documents of kind 9 ignore row taps altogether.
            if (tellimus.liik==9) return;
            DokumendiRida rida = (DokumendiRida)parent.getItemAtPosition(position);
            // Group header rows (ID 0) do not open a product view.
            if (rida.ID == 0) return;
            getScreenNavigator().navigateKaup(null, 0, rida.ID, null, false, null);
        });

        // The adapter is given the document kind along with the context.
        readAdapter = new TellimuseReadAdapter(getContext(), tellimus.liik);
        listTellimuseRead.setAdapter(readAdapter);

        buttonLisaKaup.setOnClickListener(view1 -> getScreenNavigator().navigateKaubad(tellimus.ID, null, null));

        buttonSkänn.setOnClickListener(view1 -> {
            // The scan result comes back through onActivityResult.
            IntentIntegrator.forSupportFragment(DokumendiSisuFragment.this).initiateScan();
        });

        // The search field is shown only when Seaded.kasTelema is set. Each edit re-filters the
        // rows already loaded without going back to the database.
        if(Seaded.kasTelema) {
            // TELEMAAL lisaks otsikastini
            editOtsing.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    kuvaTellimuseRead();
                }
            });

        } else {
            editOtsing.setVisibility(View.GONE);
        }

        // Deleting rows is offered only on editable documents, and onContextItemSelected checks
        // this again before it deletes.
        if (tellimus.kasVõibMuuta()) {
            registerForContextMenu(listTellimuseRead);
        }

        // The first load runs after the views are bound, because getTellimuseRead writes into the
        // total fields and the adapter.
        getTellimuseRead();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means scan events reach this fragment only
        // while it is started.
        EventBus.getDefault().register(this);
        setTitle(getString(R.string.dokumendiSisu) + " (" + Html.fromHtml(tellimus.kliendinimi) + ")");
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onPop() {
        super.onPop();
        // Runs when the user returns to this screen, so rows changed elsewhere are shown.
        uuenda();
        setTitle(getString(R.string.dokumendiSisu) + " (" + Html.fromHtml(tellimus.kliendinimi) + ")");
        getTellimuseRead();
    }

    @Override
    public void uuenda() {
        getTellimuseRead();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Events of kind 12 carry a barcode string in their data. The isVisible check keeps a
        // started but hidden instance from handling the code.
        if (event.liik==12 && isVisible()) {
            skänn((String)event.data);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.dokumendisisu_menu, menu);
        // The check mark mirrors the global setting, because the menu is rebuilt from scratch.
        menu.findItem(R.id.menuGrupiVaade).setChecked(Seaded.grupiVaadeDokumendis);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menuGrupiVaade);
        // The title text changes with the check state, so the user sees whether group view is on.
        item.setTitle(item.isChecked() ? R.string.grupiVaadeValitud : R.string.grupiVaade);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==R.id.menuGrupiVaade) {
            // The choice is stored in a static setting, so it also holds for other documents
            // opened later, and the list is rebuilt with it.
            item.setChecked(!item.isChecked());
            Seaded.grupiVaadeDokumendis = item.isChecked();
            getTellimuseRead();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.kaup_context_menu, menu);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The position refers to the displayed list, which may hold filtered rows and group
        // headers, so the row is taken from the list view and not from read.
        DokumendiRida rida = (DokumendiRida) listTellimuseRead.getItemAtPosition(info.position);

        if (item.getItemId() == R.id.menuKustutaTellimuseRida) {
            if (tellimus.kasVõibMuuta()) {
                db.kustutaDokumendiRida(rida.ID);
                getTellimuseRead();
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult gives null for results that did not come from the scanner. An empty
        // content, as from a cancelled scan, is ignored below.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            String skanitudKood = scanResult.getContents();
            if (skanitudKood != null && skanitudKood.length()>0) {
                skänn(skanitudKood);
            }
        }
    }

    /**
     * Finds the products with this barcode for the document kind and chooses a path by how many
     * there are. For example, if three products match and the client may order only price-list
     * products, but only one of them has a price-list entry at the user's price date, the
     * single-product path is taken. That path asks for confirmation when the document already has
     * a row with that product code.
     */
    private void skänn(String joonkood) {
        if (joonkood != null && joonkood.length()>0) {
            try {
                ArrayList<Kaup> kaubad = db.getKaubadJoonkoodiga(joonkood, tellimus.liik);
                // The filter keeps only those products for which the client's price list has an
                // entry at the price date the user gives for this document.
                if (klient!=null && (klient.kasAinultSortimendiKaubad() || klient.kasAinultHinnakirjaKaubad())) {
                    ArrayList<Kaup> kaubadSret = new ArrayList<Kaup>();
                    for (Kaup k: kaubad) {
                        if (db.getKliendiHinnakirjaKaup(tellimus.kliendikood, k.kood, Seaded.kasutaja.getHinnaKpv(tellimus))!=null) kaubadSret.add(k);
                    }
                    kaubad = kaubadSret;
                }

                if (kaubad.size() == 1) { // kood leitud, käsi külge
                    final Kaup kaup = kaubad.get(0);

                    if (db.getDokumendiRead(tellimus.ID, kaup.kood).size()>0) { // juba on seda koodi tellimuses, kas tahame veel uue rea?
                        küsiKinnitust(R.string.teade_kasUusTellimuseRida, () -> näitaValitudKaubaKaarti(kaup));
                    } else { // selle koodiga pole veel tellimuses ridu
                        näitaValitudKaubaKaarti(kaup);
                    }
                } else {
                    if (kaubad.size() > 1) { // mitu leitud
                        // The barcode is passed on so the product list can narrow down to the
                        // matching products.
                        getScreenNavigator().navigateKaubad(tellimus!=null ? tellimus.ID : 0, null, joonkood);
                    } else { // ühtegi ei leitud
                        Util.toast(getContext(),getString(R.string.teade_eiLeidnud));
                    }
                }
            } catch (Exception e) {
                Viga.Näita(getContext(), e);
            }
        }
    }

    /**
     * Opens the product by its code for this document with row id 0, unlike the row tap, which
     * passes an existing row id and no code.
     */
    protected void näitaValitudKaubaKaarti(Kaup kaup) {
        getScreenNavigator().navigateKaup(kaup.kood, tellimus.ID, 0, null, false, null);
    }

    /**
     * Reloads the rows and both totals, the second total with the flag set to true. If any
     * database call throws, the error is shown; if the row query itself throws, read keeps its
     * previous rows.
     */
    private void getTellimuseRead() {
        try {
            read = db.getDokumendiRead(tellimus.ID);
            kuvaTellimuseRead();
            textViewSumma.setText("");
            textViewSumma.setText(Seaded.numberViewFormat.format(db.getDokumendiSumma(tellimus.ID, false)));
            textViewSummaKM.setText("");
            textViewSummaKM.setText(Seaded.numberViewFormat.format(db.getDokumendiSumma(tellimus.ID, true)));
        } catch (Exception e) {
            Viga.Näita(getContext(), e);
        }
    }

    /**
     * Builds the displayed list in order: zero-quantity filter, search filter, then group headers.
     */
    private void kuvaTellimuseRead() {
        ArrayList<DokumendiRida> naidatavad = new ArrayList<DokumendiRida>(read);

        // Rows with quantity 0 are hidden under Tridens or Estover settings, except in documents
        // of kind 10.
        if ((tellimus.liik != 10) && (Seaded.kasTridens() || Seaded.kasEstover())) {
            // filtreeri nullkogused välja
            ListIterator<DokumendiRida> li = naidatavad.listIterator();
            while (li.hasNext()) {
                DokumendiRida r = li.next();
                if (r.kogus==0) li.remove();
            }
        }

        // The match is a case-insensitive substring test on the product name or the code. For
        // example, "ab" keeps a row whose code is "AB12".
        String otsisonakontekst = editOtsing.getText().toString();
        if(Seaded.kasTelema && otsisonakontekst.length()>0) {
            // filtreeri muulsonad välja
            ListIterator<DokumendiRida> li = naidatavad.listIterator();
            while (li.hasNext()) {
                DokumendiRida r = li.next();
                if (!r.kaubaNimetus.toLowerCase().contains(otsisonakontekst.toLowerCase()) &&
                        !r.kaubakood.toLowerCase().contains(otsisonakontekst.toLowerCase())
                ) li.remove();
            }
        }

        // A header row is inserted whenever a row's group differs from the previous row's group.
        // Rows are not sorted here, so groups A, A, B, A get headers before the 1st, 3rd and 4th
        // row.
        if (Seaded.grupiVaadeDokumendis) {
            ArrayList<DokumendiRida> grupeeritudNaidatavad = new ArrayList<>();
            DokumendiRida eelmineGruppRida = null;
            for (DokumendiRida rida : naidatavad) {
                if (eelmineGruppRida == null || !eelmineGruppRida.kaup.grupp.equals(rida.kaup.grupp)) {
                    // siin koostab grupiriga
                    DokumendiRida gruppRida = new DokumendiRida();
                    // ID 0 marks a header row, which the tap handler skips.
                    gruppRida.ID = 0;
                    Kaubagrupp grupp = db.getKaubagrupp(rida.kaup.grupp);
                    // If the group is not found, the header row has no name.
                    if (grupp!=null) gruppRida.kaubaNimetus = grupp.nimetus;
                    grupeeritudNaidatavad.add(gruppRida);
                }
                grupeeritudNaidatavad.add(rida);
                eelmineGruppRida = rida;
            }
            naidatavad = grupeeritudNaidatavad;
        }

        readAdapter.clear();
        readAdapter.addAll(naidatavad);
        if (Seaded.kasutaja.laoseisuKontroll) {
            // tekitame laos puudu olevate ridade nimekirja
            readAdapter.setOtsasKaubad(db.getTellimuseOtsasKaubad(tellimus.ID));
        }
        readAdapter.notifyDataSetChanged();
    }

}
