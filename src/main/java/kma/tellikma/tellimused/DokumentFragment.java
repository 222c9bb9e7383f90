/*
 * Shows and edits one order document for one customer. onCreate reloads a stored document by ID,
 * taking the saved state before the arguments, or builds a new one from a customer code. It then
 * starts server requests for customer data, delivery methods and problem reasons. DokumentView
 * reports user edits back through the listener methods, which change fields of the shared dokument
 * and store them through TellikmaDB while the document may still be changed. Finishing sets the
 * state and time, may assign an invoice number, and can send the document through TelliKmaServer.
 * Sharing and printing build text or a PDF and hand it to other apps through intents.
 */
package kma.tellikma.tellimused;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import kma.tellikma.Printimine;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.TelemaServer;
import kma.tellikma.Util;
import kma.tellikma.Viga;
import kma.tellikma.common.BaseFragment;
import kma.tellikma.data.DokProbleem;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.KasutajadDB;
import kma.tellikma.data.Klient;
import kma.tellikma.data.Tarneviis;
import kma.tellikma.data.TelliKmaServer;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.usecase.DokProbleemid;
import kma.tellikma.usecase.FailiHaldus;

/**
 * Most handlers read dokument and klient without a null check, so they rely on onCreate having set
 * both; when it cannot, it navigates back and onStart skips binding.
 */
public class DokumentFragment extends BaseFragment implements DokumentView.DokumentViewListener {

    /**
     * PARAM_DOKID also serves as the key in the saved instance state, so one key covers both
     * restore paths in onCreate.
     */
    public static final String PARAM_KLIENT = "kliendikood";
    public static final String PARAM_DOKID = "tellimus";
    public static final String PARAM_LIIK = "liik";
    public static final String PARAM_CRM = "crm";

    Klient klient;
    Dokument dokument;
    /**
     * Line count cached by kuvaSumma and read by kuvaDokumendiSisu to choose between the contents
     * screen and the product picker; it stays 0 until kuvaSumma first runs.
     */
    int dokRidadeArv = 0;

    //UI
    DokumentView dokumentView;

    //DB
    TellikmaDB db = null;

    /**
     * One server object per kind of request. Before a new request replaces one, its old listener
     * is detached, and onStop detaches all of them.
     */
    TelliKmaServer kliendiAndmedServer, laoseisudServer, tarneviisidServer, probleemidServer, saadaDokumentServer, dokumendiFailiServer;

    /**
     * Only the ID travels in the arguments; onCreate rereads the document from TellikmaDB.
     */
    public static Fragment newInstance(long dokId) {
        Fragment fragment = new DokumentFragment();
        Bundle parameetrid = new Bundle();
        parameetrid.putLong(PARAM_DOKID, dokId);
        fragment.setArguments(parameetrid);

        return fragment;
    }

    /**
     * crm is stored only when non-null, so onCreate uses containsKey to tell a missing CRM link
     * from a value.
     */
    public static Fragment newInstance(String kliendikood, int liik, Long crm) {
        Fragment fragment = new DokumentFragment();
        Bundle parameetrid = new Bundle();
        parameetrid.putString(PARAM_KLIENT, kliendikood);
        parameetrid.putInt(PARAM_LIIK, liik);
        if (crm != null) parameetrid.putLong(PARAM_CRM, crm);
        fragment.setArguments(parameetrid);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db = TellikmaDB.getInstance(getContext());
        long dokId = 0;

        Bundle b = getArguments();

        // The saved ID wins over the arguments. A fragment that was opened with a customer code
        // but whose document has since got an ID then reloads that document instead of building a
        // second new one.
        if (savedInstanceState != null && savedInstanceState.containsKey(PARAM_DOKID)) dokId = savedInstanceState.getLong(PARAM_DOKID, 0);
        else if (b != null) dokId = b.getLong(PARAM_DOKID);

        // An ID of 0 means no stored document. A failed lookup also leaves dokument null, and then
        // the customer-code path below is used.
        if (dokId > 0) {
            dokument = db.getDokument(dokId);
        }
        if (dokument !=  null) {
            klient = db.getKlient(dokument.kliendikood);
            // If the customer is missing from the local database, a minimal Klient is built from
            // the code and name kept on the document, so a stored document still opens.
            if (klient == null) {
                klient = new Klient();
                klient.kood = dokument.kliendikood;
                klient.nimi = dokument.kliendinimi;
            }
        }
        else {
            String kliendikood = b != null ? b.getString(PARAM_KLIENT) : null;

            if (kliendikood != null) klient = db.getKlient(kliendikood);
        }

        // Without a customer nothing can be shown, so the fragment goes back and returns early,
        // possibly leaving dokument null; onStart checks for that.
        if (klient == null) {
            tagasi();
            return;
        }

        if (dokument == null)
        {
            // Without arguments the new document gets liik 1.
            dokument = new Dokument(klient, b != null ? b.getInt(PARAM_LIIK) : 1);
            if (b != null && b.containsKey(PARAM_CRM)) dokument.crm = b.getLong(PARAM_CRM);
        }

        // Documents with liik 11 or 12 are not opened on this screen; it navigates back at once.
        if (dokument.liik == 11 || dokument.liik == 12) {
            tagasi();
            return;
        }

        if (dokument.ID == 0)
        {
            //Pole veel salvestatud, uuendame kliendi andmeid
            importKliendiAndmedAsync();
        }

        // Delivery methods and problem reasons are fetched only outside Telema mode.
        if (!Seaded.kasTelema) getTarneviisidAsync();
        if (!Seaded.kasTelema) getProbleemidAsync();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        dokumentView = new DokumentView(getLayoutInflater(), null);
        return dokumentView.getRootView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onCreate may have returned before any document was set, so there is nothing to bind.
        if (dokument == null) return;

        kuvaDokument();
        dokumentView.setListener(this);

        // The customer name goes through Html.fromHtml so that markup or entities in it are
        // rendered rather than shown as raw text.
        setTitle(getString(R.string.dokument) + " (" + Html.fromHtml(dokument.kliendinimi) + ")");
    }

    @Override
    public void onStop() {
        // Detaching listeners here keeps replies that arrive after the fragment stops from
        // reaching its callbacks and views.
        if (saadaDokumentServer != null) saadaDokumentServer.setListener(null);
        if (dokumendiFailiServer != null) dokumendiFailiServer.setListener(null);
        if (kliendiAndmedServer != null) kliendiAndmedServer.setListener(null);
        if (laoseisudServer != null) laoseisudServer.setListener(null);
        if (tarneviisidServer != null) tarneviisidServer.setListener(null);
        if (probleemidServer != null) probleemidServer.setListener(null);

        // Only stored documents that may still be changed are saved on stop. Errors are only
        // logged here, unlike salvestaDokument, which shows them.
        if (dokument != null && dokument.ID > 0 && dokument.kasVõibMuuta()) {
            try {
                db.salvestaDokument(dokument);
            } catch (Exception e) {
                Util.log(e.getMessage());
            }
        }

        super.onStop();
    }

    @Override
    public void onPop() {
        // Rereads the document by ID, so changes saved on another screen (contents, products)
        // appear with fresh sums and title.
        dokument = db.getDokument(dokument.ID);
        kuvaDokument();
        setTitle(getString(R.string.dokument) + " (" + Html.fromHtml(dokument.kliendinimi) + ")");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A new document with ID 0 is not saved; after recreation it is rebuilt from the
        // arguments.
        if (dokument != null && dokument.ID > 0) outState.putLong(PARAM_DOKID, dokument.ID);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void lõpetaDokumentTelliKMA() {
        // The two checks are independent. A document finished in the first block can then satisfy
        // kasSaatmataJaVõibSaata and be sent in the same call, unless the send-later box is
        // ticked, in which case the screen just closes.
        if (dokument.kasVõibMuuta()) {
            if (kasSummaPiisav())
                lõpetaDokument();
            else if (Seaded.kasLiviko()) {
                // In the Liviko configuration the user may confirm finishing below the minimum
                // sum; elsewhere a short message is shown and the document stays open.
                küsiKinnitust(R.string.teade_summaOnAllaMiinimumi, () -> lõpetaDokument());
            }
            else Toast.makeText(getContext(), getString(R.string.teade_summaOnAllaMiinimumi), Toast.LENGTH_SHORT).show();
        }

        if (dokument.kasSaatmataJaVõibSaata()) {
            if (!dokumentView.checkSaadaHiljem.isChecked()) saadaDokumentAsync();
            else tagasi();
        }
    }

    @Override
    public void saada() {
        // A document in state 3 is sent again directly, without finishing it a second time.
        if (dokument.olek == 3) {
            saadaDokumentAsync();
        }
        else if (dokument.kasVõibMuuta()) {
            if (dokument.crm > 0 && !Seaded.kasEstover() && !Seaded.kasNicorex()) {
                //CRM-iga seotud dokumenti siit ei saadeta
            }
            else if (kasSummaPiisav()) {
                // Sending starts only if finishing succeeded. lõpetaDokument returns false on a
                // save error or on a duplicate invoice number.
                if (lõpetaDokument()) saadaDokumentAsync();
            }
            else Toast.makeText(getContext(), getString(R.string.teade_summaOnAllaMiinimumi), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void kontrolliSaada() {
        // Works like saada but first refreshes stock levels from the server. The stock answer
        // decides whether to send at once or to ask.
        if (dokument.olek == 3) {
            saadaDokumentAsync();
        }
        else if (dokument.kasVõibMuuta()) {
            if (kasSummaPiisav()) {
                if (lõpetaDokument())
                {
                    // Detaches the previous stock request before a new one replaces it.
                    if (laoseisudServer != null) laoseisudServer.setListener(null);

                    laoseisudServer = getUusTelliKmaServer(true);
                    laoseisudServer.setListener(new TelliKmaServer.VeebiserverListener() {
                        @Override
                        public void onResult(Object data) {
                            try {
                                // If the database lists no items for this document after the
                                // import, it is sent at once. Otherwise the user chooses between
                                // editing the contents and sending anyway.
                                if (db.getTellimuseOtsasKaubad(dokument.ID).size() == 0) saadaDokumentAsync();
                                else {
                                    küsiKinnitust(getString(R.string.teade_laosPolePiisavaltKaupa), getString(R.string.muudaDokSisu), getString(R.string.saada), new Util.JahEiDialogListener() {
                                        @Override
                                        public void jah() {
                                            //Avame dokumendi sisu muutmiseks
                                            if (dokument.kasVõibMuuta()) kuvaDokumendiSisu();
                                        }

                                        @Override
                                        public void ei() {
                                            saadaDokumentAsync();
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                Viga.Näita(getContext(), e);
                            }
                        }

                        @Override
                        public void onError(Exception error) {
                            Viga.Näita(getContext(), error);
                        }
                    });
                    näitaOotamiseAkent();
                    laoseisudServer.importLaoseisud();
                }
            }
            else Util.toast(getContext(), getString(R.string.teade_summaOnAllaMiinimumi));
        }
    }

    @Override
    public void checkSularaha(boolean kasSularaha) {
        // For an unsaved document (ID 0) or one that can no longer be changed, the checkbox change
        // is ignored and the field keeps its value.
        if (dokument.ID > 0 && dokument.kasVõibMuuta()) {
            dokument.kasSularaha = kasSularaha;
            salvestaDokument();
        }
    }

    @Override
    public void checkPrint(boolean chkState) {
        if (dokument.ID > 0 && dokument.kasVõibMuuta()) {
            dokument.kasPrindi = chkState;
            salvestaDokument();
        }
    }

    @Override
    public void liikMuutus(int liik) {
        // A real change of type resets the state to 1 and clears the problem, because the list of
        // problem reasons depends on liik (see probleem). A liik of 0 or the current one only
        // saves and refreshes the view.
        if (liik > 0 && dokument.liik != liik) {
            dokument.liik = liik;
            dokument.olek = 1;
            dokument.probleem = "";
        }

        if (dokument.ID > 0 && dokument.kasVõibMuuta()) salvestaDokument();

        dokumentView.dokumendiLiikMuutus(liik);
        dokumentView.kuvaprobleem(dokument);
    }

    @Override
    public void tekstMuutus() {
        // Copies only the focused field, so values written into the other fields by binding are
        // not fed back. Nothing is saved here; the text is stored on the next salvestaDokument or
        // in onStop.
        if (dokumentView.editLisainfo.isFocused() || dokumentView.editLisainfo2.isFocused() || dokumentView.editLisainfo3.isFocused() ||
                dokumentView.editMaksetingimus.isFocused() || dokumentView.editMakseviis.isFocused() || dokumentView.editAlgDok.isFocused()) {
            if (dokumentView.editLisainfo.isFocused()) dokument.lisainfo = dokumentView.editLisainfo.getText().toString();
            if (dokumentView.editLisainfo2.isFocused()) dokument.lisainfo2 = dokumentView.editLisainfo2.getText().toString();
            if (dokumentView.editLisainfo3.isFocused()) dokument.lisainfo3 = dokumentView.editLisainfo3.getText().toString();
            if (dokumentView.editMaksetingimus.isFocused()) dokument.maksetingimus = dokumentView.editMaksetingimus.getText().toString();
            if (dokumentView.editMakseviis.isFocused()) dokument.makseviis = dokumentView.editMakseviis.getText().toString();
            if (dokumentView.editAlgDok.isFocused()) dokument.algDokNr = dokumentView.editAlgDok.getText().toString();
        }
    }

    @Override
    public void dokumentValmis() {
        // Passing false keeps the minimum-sum check in force.
        buttonValmisClick(false);
    }

    @Override
    public void tarneviisMuutus(Tarneviis t) {
        // A null choice keeps the previous code. The leading "-" entry added in
        // getTarneviisidAsync has code "", so picking it clears the delivery method.
        if (t != null) dokument.tarneviis = t.kood;

        if (dokument.ID > 0 && dokument.kasVõibMuuta()) salvestaDokument();
    }

    @Override
    public void probleem() {
        if (dokument == null) return;

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        ArrayList<String> probleemid = DokProbleemid.getProbleemid(dokument.liik);

        CharSequence[] nimed = probleemid.toArray(new CharSequence[probleemid.size()]);
        builder.setItems(nimed, (dialog, which) -> {
            // Index 0 clears the problem, so the first list entry acts as "none". For example,
            // which = 0 gives "", and which = 2 gives probleemid.get(2).
            String valik = which > 0 ? probleemid.get(which) : "";
            dokument.probleem = valik;
            salvestaDokument();
            dokumentView.kuvaprobleem(dokument);
        });

        AlertDialog probleemiDialog = builder.create();
        probleemiDialog.show();
    }

    private void saadaDokumentAsync() {
        // Detaches the previous send request's listener before replacing it.
        if (saadaDokumentServer != null) saadaDokumentServer.setListener(null);

        saadaDokumentServer = getUusTelliKmaServer(true);
        saadaDokumentServer.setListener(new TelliKmaServer.VeebiserverListener() {
            @Override
            public void onResult(Object data) {
                // Only in the Estover configuration, and only for liik 2, is a returned file
                // emailed to the customer. In every case the screen then goes back.
                if (data instanceof File && Seaded.kasEstover() && dokument.liik == 2) saadaTellimuseEmail((File)data);

                tagasi();
            }

            @Override
            public void onError(Exception error) {
                Viga.Näita(getContext(), error);
            }
        });
        näitaOotamiseAkent();
        saadaDokumentServer.saadaDokument(dokument);

        // The Telema stock import runs on a background thread after sending has started; its
        // errors are only logged.
        if (Seaded.kasTelema) {
            //Laoseisud uuendatakse taustal
            getBackgroundThreadPoster().post(() -> {
                try {
                    TelemaServer timp = new TelemaServer(getContext());
                    timp.importLaoseisud();
                } catch (Exception e) {
                    Util.log(e.getMessage());
                }
            });
        }
    }

    public void saadaTellimuseEmail(File failiFail) {
        // Builds a share intent for the file, typed as PDF and addressed to the customer's email.
        Intent email = Util.getFailiJagamisIntent(getContext(), failiFail);
        email.setType("application/pdf");
        email.putExtra(Intent.EXTRA_EMAIL, new String[] {klient.email});
        email.putExtra(Intent.EXTRA_SUBJECT, "Näidisettevõte Soovituslik tellimus");

        startActivity(email);
    }

    /**
     * summa = true skips the minimum-sum check. The confirmation dialog uses it after the user
     * agrees to finish below the minimum.
     */
    protected void buttonValmisClick(boolean summa) {
        if (dokument.kasVõibMuuta()) {
            if (kasSummaPiisav() || summa)
            {
                if (lõpetaDokument()) tagasi();
            }
            else if (Seaded.kasLiviko()) näitaMiinimumSummaDialoogi();
            else Toast.makeText(getContext(), getString(R.string.teade_summaOnAllaMiinimumi), Toast.LENGTH_SHORT).show();
        }
    }

    private void näitaMiinimumSummaDialoogi() {
        // The positive button calls buttonValmisClick(true). That second pass skips kasSummaPiisav
        // and goes straight to lõpetaDokument and back. The negative button leaves everything
        // unchanged.
        küsiKinnitust(getString(R.string.teade_summaOnAllaMiinimumi) + "?", getString(R.string.lõpeta), getString(R.string.katkesta), new Util.JahEiDialogListener() {
            @Override
            public void jah() {
                buttonValmisClick(true);
            }

            @Override
            public void ei() {
            }
        });
    }

    /**
     * Returns true only when the state, time and number were set and the save was attempted; an
     * exception shows an error and returns false.
     */
    private boolean lõpetaDokument() {
        try {
            //Arve järjekorranumber
            if (dokument.liik == 3 && (dokument.dokNr == null || dokument.dokNr.length() == 0)){
                KasutajadDB kasDB = new KasutajadDB(getContext());

                String arveNr = kasDB.getJärgmineArveNr();

                // In Telema mode a number already used by another document stops finishing: it
                // returns false and leaves the document open.
                if (Seaded.kasTelema && !db.kasArveUnikaalne(dokument, arveNr)) return false;

                dokument.dokNr = "" + arveNr;
            }

            //Dokument lõpetatud
            dokument.olek = 0;
            // The finishing time is stored together with state 0.
            dokument.aeg = System.currentTimeMillis();

            salvestaDokument();
        } catch (Exception e) {
            Viga.Näita(getContext(), e);
            return false;
        }

        return true;
    }

    private boolean kasSummaPiisav() {
        try {
            // Lines are reloaded from the database first, so the check sees contents edited on
            // other screens. Any error counts as an insufficient sum.
            dokument.setRead(db.getDokumendiRead(dokument.ID));
            return dokument.kasSummaPiisav(klient);
        } catch (Exception e) {
            Viga.Näita(getContext(), e);
            return false;
        }
    }

    /**
     * Errors are shown but not rethrown, so callers carry on as if the save succeeded.
     */
    private void salvestaDokument() {
        try {
            db.salvestaDokument(dokument);
        } catch (Exception e) {
            Viga.Näita(getContext(), e);
        }
    }

    private void importKliendiAndmedAsync() {
        boolean kasImpordi = false;

        if (Seaded.kasTelema) {
            // In Telema mode an import happens only with sync mode 1, for an unsaved document,
            // when a visit is not mandatory and no visit import was done today for this customer.
            kasImpordi = Seaded.kasutaja.syncMode == 1 && dokument.ID == 0 && !Seaded.kasutaja.visiitKohustuslik && !db.kasImporditudTänaseksVisiit(klient.kood);
        }
        else {
            //Salvestatud hinnakirja aegumise kontroll
            Long hkAeg = db.getHinnakirjaAeg(dokument.kliendikood);
            // Otherwise the price list is refreshed when none is stored or it is older than the
            // limit. For example, with a 4-hour limit, a price list stored 5 hours ago triggers an
            // import. Math.abs also treats a stored time in the future as expired.
            kasImpordi = hkAeg == null || (Math.abs(System.currentTimeMillis() - hkAeg) > Seaded.hinnakirjaAegumisAeg);
        }

        if (kasImpordi) {
            if (kliendiAndmedServer != null) kliendiAndmedServer.setListener(null);
            kliendiAndmedServer = getUusTelliKmaServer(true);
            kliendiAndmedServer.setListener(new TelliKmaServer.VeebiserverListener() {
                @Override
                public void onResult(Object data) {
                }

                @Override
                public void onError(Exception error) {
                    if (Seaded.kasTelema) {
                        //Dialoogi katkestamisel kustutatakse salvestatud dokument
                        AlertDialog diag = new AlertDialog.Builder(getContext()).create();
                        diag.setTitle(R.string.viga);
                        diag.setMessage(error.getMessage());
                        diag.setOnCancelListener(dialogInterface -> {
                            // Cancelling deletes only a stored document and then leaves. For an
                            // unsaved one (ID 0) the dialog just closes and the screen stays.
                            if (dokument != null && dokument.ID > 0) {
                                db.kustutaDokument(dokument.ID);
                                tagasi();
                            }
                        });
                        diag.show();
                    }
                    else Viga.Näita(getContext(), error);
                }
            });
            näitaOotamiseAkent(getString(R.string.andmeteLaadimine));
            kliendiAndmedServer.importKliendiAndmed(klient.kood);
        }
    }

    private void getTarneviisidAsync() {
        if (tarneviisidServer != null) tarneviisidServer.setListener(null);
        tarneviisidServer = getUusTelliKmaServer();
        tarneviisidServer.setListener(new TelliKmaServer.VeebiserverListener() {
            @Override
            public void onResult(Object result) {
                // The server result is cast unchecked; null binds nothing and leaves the selector
                // as it was.
                ArrayList<Tarneviis> _tarneviisid = (ArrayList<Tarneviis>) result;

                if (_tarneviisid != null) {
                    _tarneviisid.add(0, new Tarneviis("", "-"));
                    dokumentView.bindTarneviisid(_tarneviisid, dokument.tarneviis);
                }
            }

            @Override
            public void onError(Exception error) {
            }
        });
        tarneviisidServer.getTarneviisid(klient.kood);
    }

    private void getProbleemidAsync() {
        // No request is made while the cached problem list is still current.
        if (!DokProbleemid.kasVajabUuendust())return;

        if (probleemidServer != null) probleemidServer.setListener(null);
        probleemidServer = getUusTelliKmaServer();
        probleemidServer.setListener(new TelliKmaServer.VeebiserverListener() {
            @Override
            public void onResult(Object result) {
                ArrayList<DokProbleem> _probleemid = (ArrayList<DokProbleem>) result;

                DokProbleemid.setProbleemid(_probleemid);
                // The problem button depends on liik; 0 is passed when there is no document.
                dokumentView.kuvaProbleemiNupp(dokument != null ? dokument.liik : 0);
            }

            @Override
            public void onError(Exception error) {
            }
        });
        probleemidServer.getDokProbleemid();
    }

    //UI
    protected void kuvaDokument() {
        dokumentView.bind(dokument, klient);
        // Sums and the line count are refreshed after every bind.
        kuvaSumma();
    }

    private void kuvaSumma() {
        //Dokumendi summa
        double dokSumma = 0;
        try {
            // Asks for the document total twice with different flags; the call with true gives the
            // value shown as VAT. The line count is cached here for kuvaDokumendiSisu.
            dokSumma = db.getDokumendiSumma(dokument.ID, false);
            double käibemaks = db.getDokumendiSumma(dokument.ID, true);
            dokRidadeArv = (db.getDokumendiRead(dokument.ID)).size();

            dokumentView.bindSumma(dokSumma, käibemaks, dokRidadeArv);
        } catch (Exception e) {
            Viga.Näita(getContext(), e);
        }
    }

    /**
     * Returns whether the deletion succeeded, so the caller goes back only when it did.
     */
    protected boolean kustutaTellimus(long dokid) {
        boolean ok = false;
        try {
            db.kustutaDokument(dokid);
            ok = true;
        } catch (Exception e) {
            Viga.Näita(getContext(), e);
        }

        return ok;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tellimus_menu, menu);
        // Printing is offered only in Telema mode. Sharing is offered in Telema mode or the
        // Nicorex configuration. Both also need user permission and a shareable document.
        menu.findItem(R.id.menuPrint).setVisible(Seaded.kasTelema && Seaded.kasutaja.kasVõibDokumentiTeha() && dokument.kasVõibJagada());
        menu.findItem(R.id.menuJaga).setVisible((Seaded.kasTelema || Seaded.kasNicorex()) && Seaded.kasutaja.kasVõibDokumentiTeha() && dokument.kasVõibJagada());

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuKustutaTellimus) {
            // After confirmation the document is deleted, and the screen goes back only if the
            // deletion succeeded.
            küsiKinnitust(R.string.teade_kustutadaDokument, () -> {
                    if (kustutaTellimus(dokument.ID)) tagasi();
            });
            return true;
        }
        else if (item.getItemId() == R.id.menuPrint) {
            prindiDokumentBlueTxt();
            return true;
        }
        else if (item.getItemId() == R.id.menuJaga) {
            jagaDokument();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void jagaDokument() {
        if (dokument == null || !dokument.kasVõibJagada()) return;

        if (Seaded.kasTelema) {
            //Genereerime faili sdcard'ile
            try {
                // The plain-text version (false) goes into the attached file; an empty text means
                // there is nothing to share. The HTML version (true) below becomes the mail body.
                String dokTelema = Printimine.getTelemaDokPrint(dokument.ID, getContext(), false);
                if (dokTelema.length() == 0) return;

                File file = FailiHaldus.salvestaSdcardFaili(dokTelema, "invoice.txt");

                String msgHtml = "<html><body style=\"margin:0;padding:0\"><pre><span style=\"font-size: 20px\">" + Printimine.getTelemaDokPrint(dokument.ID, getContext(), true);
                msgHtml += "</span></pre></body></html>";

                Intent email = Util.getJagamisIntent(getContext(), file, "text/html");

                //Arve sisu kehateksti HTML-ina
                email.putExtra(Intent.EXTRA_TEXT, msgHtml);

                startActivity(email);
                // The document is marked printed as soon as the share intent starts, whether or
                // not the user completes the share.
                dokument.kasPrinditud = true;
                salvestaDokument();
            } catch (Exception e) {
                Viga.Näita(getContext(), e);
            }
        }
        else importDokumendiFailAsync();
    }

    /**
     * The server returns the document as a Base64 string, which jagaDokumendiFail writes to a PDF
     * and opens.
     */
    private void importDokumendiFailAsync() {
        if (dokumendiFailiServer != null) dokumendiFailiServer.setListener(null);
        dokumendiFailiServer = getUusTelliKmaServer(true);
        dokumendiFailiServer.setListener(new TelliKmaServer.VeebiserverListener() {
            @Override
            public void onResult(Object data) {
                jagaDokumendiFail((String)data);
            }

            @Override
            public void onError(Exception error) {
                Viga.Näita(getContext(), error);
            }
        });
        näitaOotamiseAkent();
        dokumendiFailiServer.getDokumendiFailBase64(dokument);
    }

    private void jagaDokumendiFail(String failiBase64) {
        String path = FailiHaldus.getExternalAppDir() + File.separator
                + "arve.pdf";
        File file = new File(path);

        // Any earlier file is removed first. The exists check below then opens only a file written
        // in this call, not a leftover from a previous document.
        if (file.exists()) file.delete();

        try
        {
            // Flag 0 is Base64.DEFAULT. Decoding or writing errors are shown and stop before any
            // viewer is started.
            byte[] pdfAsBytes = Base64.decode(failiBase64, 0);
            FailiHaldus.salvestaFaili(pdfAsBytes, file);
        } catch (Exception e)
        {
            Viga.Näita(getContext(), e);
            return;
        }

        if (file.exists()) {
            Uri fileUri = Uri.fromFile(file);
            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setDataAndType(fileUri, "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // this will only work when you have a pdf reader app
            if (intent.resolveActivity(getActivity().getPackageManager()) != null)
                startActivity(intent);
        }
    }

    private void prindiDokumentBlueTxt() {
        if (dokument == null || !dokument.kasVõibJagada()) return;

        try {
            // Two service intents go to the printing app in order: first the text to print, then
            // the stop command.
            final String CMD_STOP = "com.mymobilegear.bluetxt.intent.action.ACTION_STOP";
            final String CMD_SEND_TEXT = "com.mymobilegear.bluetxt.intent.action.ACTION_PRINT_TEXT";

            // Bluetooth is switched on before the print intent is sent.
            Util.enableBluetooth(getActivity());
            Intent intent = new Intent(CMD_SEND_TEXT);
            intent.setPackage("com.mymobilegear.bluetxt");
            intent.putExtra("text", Printimine.getTelemaDokPrint(dokument.ID, getContext(), false));

            getActivity().startService(intent);
            getActivity().startService(new Intent(CMD_STOP).setPackage("com.mymobilegear.bluetxt"));

        } catch (Exception e) {
            Viga.Näita(getContext(), e);
        }
    }

    @Override
    public void tarneKpvMuutus(Date kpv) {
        // A null date resets the picker to the stored delivery date.
        if (kpv == null) dokumentView.tarneKuupäevaValik.setKpv(new Date(dokument.tarneaeg));
        else {
            // Only calendar days are compared. A date later today counts as today and is accepted;
            // yesterday is rejected with a message, and the picker opens again with tarneaeg
            // unchanged.
            long uuesKp = Util.getDateOnlyMillis(kpv.getTime());
            long tananeKp = Util.getDateOnlyMillis(System.currentTimeMillis());

            boolean uuendaTellimusHinnad = false;

            if (uuesKp >= tananeKp) {
                //Hinnad uuendatakse, kui salvestatud tarnekuupäev muutus
                uuendaTellimusHinnad = Seaded.kasTelema && dokument.liik == 1 && dokument.ID > 0 && Seaded.kasutaja.hinnaKpv == 1
                        && (Util.getDateOnlyMillis(db.getDokument(dokument.ID).tarneaeg) != uuesKp);
                dokument.tarneaeg = kpv.getTime();
            }
            else {
                Toast.makeText(getContext(), getString(R.string.teade_kuupäevMöödas), Toast.LENGTH_SHORT).show();
                dokumentView.tarneKuupäevaValik.näitaKpvValikut();
            }

            // The document is saved even when the date was rejected, keeping any other pending
            // edits.
            if (dokument.ID > 0 && dokument.kasVõibMuuta()) {
                salvestaDokument();

                if (uuendaTellimusHinnad)
                {
                    try {
                        // The sums are refreshed and the user is told only if updating the prices
                        // changed something.
                        if (db.uuendaTellimuseHinnad(dokument)) {
                            kuvaSumma();
                            Toast.makeText(getContext(), getString(R.string.teade_hinnadTellimuselMuutusid), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Viga.Näita(getContext(), e);
                    }
                }
            }
        }
    }

    @Override
    public void kuvaDokumendiSisu() {
        // Without a customer code there is nothing to open.
        if (dokument.kliendikood.trim().length() == 0) {
            Viga.Teade(getContext(), getString(R.string.teade_valiklient));
            return;
        }
        // Saving first lets the next screen read the current header from the database.
        if (dokument.kasVõibMuuta()) salvestaDokument();

        // dokRidadeArv comes from the last kuvaSumma. A document with lines opens its contents; an
        // empty editable one opens product selection, and an empty locked one opens nothing.
        if (dokRidadeArv > 0) getScreenNavigator().navigateDokumendiSisu(dokument.ID);
        //Ridadeta dokumendi korral avatakse kaupade valik
        else if (dokument.kasVõibMuuta()) getScreenNavigator().navigateKaubad(dokument.ID, null, null);
    }

    /**
     * All exits from this screen go through the screen navigator's back step.
     */
    void tagasi() {
        getScreenNavigator().navigateBack();
    }
}
