/*
 * Shows one item card and edits its document row. onCreate reads the arguments, loads the row,
 * document, client, CRM record, item, packages and price entries from the database into
 * KaupViewModel, and leaves at once if the model cannot be shown. A found row takes precedence
 * over the passed document id and item code. onStart binds the view once, starts the async online
 * info and batch requests, shows recent orders or history, and adds the photo and image child
 * fragments. salvesta copies the inputs into the row, converting to base units and checking
 * minimums, then saves and goes back.
 */
package kma.tellikma.kaubad;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;

import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.Viga;
import kma.tellikma.common.BaseFragment;
import kma.tellikma.controls.KaubaPiltFragment;
import kma.tellikma.controls.PildidFragment;
import kma.tellikma.data.DokumendiRida;
import kma.tellikma.data.Klient;
import kma.tellikma.data.Pakend;
import kma.tellikma.data.Parhis;
import kma.tellikma.data.TelliKmaServer;
import kma.tellikma.data.TellikmaDB;

public class KaupFragment extends BaseFragment implements KaupView.KaupViewListener {
    public static final String PARAM_KAUP = "kaubakood";
    public static final String PARAM_DOKUMENT = "dokument";
    public static final String PARAM_DOKUMENDI_RIDA = "rida";
    public static final String PARAM_HJ_SARNASTE_VALIMINE = "hj_sarnased";
    public static final String PARAM_KLIENT = "klient";  //kui dokumenti pole, siis selle kliendi järgi
    public static final String PARAM_KAMPAANIA = "kampaania";
    public static final String RESULT_HJ_KAUBA_GRUPP = "hj_grupp";

    KaupView kaupView;
    TellikmaDB db = null;

    /**
     * Two separate server objects, so the info and batch requests can each have their listener
     * replaced or cleared on their own.
     */
    TelliKmaServer onlineInfoServer;  //kauba lisainfo laadimiseks serverist
    TelliKmaServer partiiServer;

    /**
     * Built in onCreate and handed to the view by bind; the view and this fragment read the same
     * model.
     */
    KaupViewModel model;

    /**
     * A document or row id is always stored, even when a caller passes a placeholder; the item
     * code, campaign and client code are stored only when not null.
     */
    public static Fragment newInstance(String kaubakood, long dokID, long dokReaID, String kampaania, boolean hjSarnasteValimine, String kliendikood) {
        Fragment fragment = new KaupFragment();
        Bundle args = new Bundle();
        if (kaubakood != null) args.putString(PARAM_KAUP, kaubakood);
        args.putLong(PARAM_DOKUMENT, dokID);
        args.putLong(PARAM_DOKUMENDI_RIDA, dokReaID);
        if (kampaania != null) args.putString(PARAM_KAMPAANIA, kampaania);
        args.putBoolean(PARAM_HJ_SARNASTE_VALIMINE, hjSarnasteValimine);
        if (kliendikood != null) args.putString(PARAM_KLIENT, kliendikood);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db = TellikmaDB.getInstance(getContext());

        model = new KaupViewModel();
        Bundle args = getArguments();

        model.kampaania = args.getString(PARAM_KAMPAANIA, "");
        model.sarnasteValimine = args.getBoolean(PARAM_HJ_SARNASTE_VALIMINE, false);
        // The row is looked up first; when it exists, its dokID and kaubakood replace the document
        // id and item code from the arguments.
        model.setDokumendiRida(db.getDokumendiRida(args.getLong(PARAM_DOKUMENDI_RIDA)));
        model.dokument = db.getDokument(model.dokumendiRida != null ? model.dokumendiRida.dokID : args.getLong(PARAM_DOKUMENT));
        // With no document the customer comes from PARAM_KLIENT.
        model.klient = db.getKlient(model.dokument != null ? model.dokument.kliendikood : args.getString(PARAM_KLIENT));
        if (model.dokument != null) {
            model.crm = db.getCrm(model.dokument.crm);
        }
        model.kaup = db.getKaup(model.dokumendiRida != null ? model.dokumendiRida.kaubakood : args.getString(PARAM_KAUP));
        // koostaKaup is called only when the item lookup failed but a row exists; the later steps
        // still test kaup for null.
        if (model.kaup == null && model.dokumendiRida != null) {
            model.koostaKaup();
        }
        if (model.kaup != null) {
            model.kaup.kaubaInfo = db.getKaubainfo(model.kaup.kood);
        }
        if (model.kaup != null) model.setPakendid(db.getKaubaPakendid(model.kaup));

        if (model.kaup != null) {
            // The base price list entry uses Klient.baasKliendikood and is always fetched for a
            // known item; the client entry needs a client code.
            model.baasHinnakirjaKaup = db.getKliendiHinnakirjaKaup(Klient.baasKliendikood, model.kaup.kood, Seaded.kasutaja.getHinnaKpv(model.dokument), model.kampaania);
            if (model.getKliendikood() != null) {
                model.hinnakirjaKaup = db.getKliendiHinnakirjaKaup(model.getKliendikood(), model.kaup.kood, Seaded.kasutaja.getHinnaKpv(model.dokument), model.kampaania);
            }
        }
        // Outside Telema the price lists are read only when the item is known.
        if (!Seaded.kasTelema && model.kaup != null) {
            // The base entry is appended after the client's entries, so the list holds both.
            model.hinnad = db.getHinnakirjaKaubad(model.getKliendikood(), model.kaup.kood, Seaded.kasutaja.getHinnaKpv(model.dokument));
            model.hinnad.add(model.baasHinnakirjaKaup);
        }
        model.setup();

        // When the card cannot be shown, onCreateView returns null and onStart stops early because
        // kaupView stays null.
        if (!model.kasSaabKuvada()) {
            getScreenNavigator().navigateBack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        if (!model.kasSaabKuvada()) return null;

        kaupView = new KaupView(inflater, container);

        return kaupView.getRootView();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (kaupView == null) return;

        //setup listeners
        kaupView.setListener(this);

        //täida ekraan asjadega
        if (kaupView.model == null) {
            // Runs only while the view has no model yet, so binding and the loads below happen
            // once per view rather than on each restart.
            kaupView.bind(model);
            if (!Seaded.kasTelema && Seaded.kasutaja.onlineKaubaInfo) {
                loadOnlineInfoAsync(false);
            }
            // Batches are requested only for an editable document and an item with partiivalik
            // set.
            if (model.kasSaabDokumentiMuuta() && model.kaup.partiivalik) getPartiidAsync();
            if (model.getKliendikood() != null) {
                kuvaViimased5();
            }
            if (Seaded.kasTelema && model.getKliendikood() != null) {
                // In Telema the history is shown too, and kuvaParhis hides the recent orders
                // whenever history rows exist.
                kuvaParhis();
            }
        }

        kuvaFotod();

        // The tag lookup keeps each onStart from adding a second image fragment.
        if (model.kasKaubaPilt() && getChildFragmentManager().findFragmentByTag("kaubapilt") == null) {
            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.kaubaPiltContainer, KaubaPiltFragment.newInstance(model.kaup.kood), "kaubapilt")
                    .commit();
        }

        setTitle("");
    }

    @Override
    public void onStop() {
        // Only the listeners are cleared, so a result that arrives after stop no longer touches
        // the view; the requests themselves keep running.
        if (onlineInfoServer != null) onlineInfoServer.setListener(null);
        if (partiiServer != null) partiiServer.setListener(null);

        if (kaupView != null) kaupView.setListener(null);

        super.onStop();
    }

    @Override
    public void onPop() {
        super.onPop();
        setTitle("");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returns null for results that do not belong to the scanner request, and empty contents
        // are ignored as well.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if(result != null) {
            if(result.getContents() != null && result.getContents().length() > 0) {
                skänn(result.getContents());
            }
        }
    }

    private void skänn(String koodinUrl) {
        // Scanned text is used only when the extra-info scan mode is on and the document can be
        // edited; otherwise it is dropped.
        if (model.kasLisainfoSkänn() && model.kasSaabDokumentiMuuta()) {
            kaupView.editLisainfo.setText(koodinUrl);
        }
    }

    private void kuvaFotod() {
        if (!model.kasPildistamine()) return;

        //piltide fragment juba lisatud?
        if (getChildFragmentManager().findFragmentByTag("pildid") == null) {
            // A CRM id of 0 is passed when the document has no CRM record.
            PildidFragment fragment = PildidFragment.newInstance(model.crm != null ? model.crm.ID : 0, model.kaup.kood);
            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.viewFotodFragment, fragment, "pildid")
                    .commit();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu item appears under the same condition that triggers the automatic online load
        // in onStart.
        if (Seaded.kasutaja.onlineKaubaInfo && !Seaded.kasTelema) {
            inflater.inflate(R.menu.kaubakaart_menu, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuOnlineLisainfo) {
            loadOnlineInfoAsync(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void salvesta() {
        try {
            //kogus, mida müüa
            Double ds = Util.parseDouble(kaupView.editKogus.getText().toString());
            // Empty or unparseable input is stored as quantity 0.
            model.dokumendiRida.kogus = ds != null ? ds : 0d;

            //kui valiti pakend, siis arvutame ühikutes kogus
            Pakend p = kaupView.pakendiValik.getValitudPakend();
            if (p != null) {
                // Example: 3 packages of 12 become 36 units, and the package name is saved as the
                // sales unit.
                model.dokumendiRida.kogus = model.dokumendiRida.kogus * p.kogus;
                model.dokumendiRida.müügiühik = p.nimetus;

                // viimati valitud ühik meelde
                KaupViewModel.viimatiValitudPakend = p.nimetus;
            }

            //kauba miinimumkogus (Abestockis ei kontrollita)
            double miinimumkogus = 0;
            if (!Seaded.kasAbestock()) miinimumkogus  = model.getKaubaMinKogus();

            boolean allaMiinimumKogus = false;
            // Example: a minimum of 10 and a quantity of 4 gets flagged. A quantity of 0 is never
            // flagged, so clearing a row always passes this check.
            if (model.dokumendiRida.kogus > 0 && miinimumkogus > 0 && model.dokumendiRida.kogus < miinimumkogus) {
                allaMiinimumKogus = true;
                // When the minimum is mandatory, saving stops and the minimum in the chosen unit
                // is offered rounded up, e.g. 2.5 becomes 3. Otherwise the low quantity only needs
                // confirmation later.
                if (Seaded.kasMiinimumKogusKohustuslik()) {
                    Viga.Teade(getContext(), getString(R.string.teade_kogusOnAllaMiinimumi));
                    //pakume miinimumkoguse üles ümardatuna
                    double min = Math.ceil(model.getKaubaMinKogusÜhikus());
                    if (!Seaded.kasTelema) kaupView.editKogus.setText(Seaded.kogusFormat.format(min));
                    return;
                }
            }

            // The price check uses the batch currently selected and blocks saving outright, with
            // no confirmation step.
            if (model.kasAllaMinHinna(kaupView.partiiValik.getPartii())) {
                Viga.Teade(getContext(), getString(R.string.teade_hindOnAllaMiinimumi));
                return;
            }

            model.dokumendiRida.erisoodus = kaupView.checkErisoodus.isChecked();

            // The row is marked as changed whenever its price differs from the default price.
            model.dokumendiRida.hindmuudetud = !model.kasVaikimisiHind(model.dokumendiRida.getHind());

            if (!Seaded.kasTelema) model.dokumendiRida.partiiID = kaupView.partiiValik.getPartiiID();

            if (Seaded.kasVäljapanekuinfo() && !Seaded.kasTelema) {
                model.dokumendiRida.puudubMüügilt = kaupView.kaubaVäljapanekView.checkPuudubMüügilt.isChecked();
                model.dokumendiRida.saadaval = kaupView.kaubaVäljapanekView.nuppSaadaval.märgistus;
                model.dokumendiRida.väljapanek = Util.parseInt(kaupView.kaubaVäljapanekView.editVäljapanek.getText().toString());

                Double hind = Util.parseDouble(kaupView.kaubaVäljapanekView.editVäljapandudHind.getText().toString());
                model.dokumendiRida.väljapandudHind = hind != null ? hind : 0d;

                Double kampaaniahind = Util.parseDouble(kaupView.kaubaVäljapanekView.editKampaaniaHind.getText().toString());
                model.dokumendiRida.kampaaniahind = kampaaniahind != null ? kampaaniahind : 0d;
            }

            if (Seaded.kasTelema || Seaded.kasutaja.dokumendiReaLisainfo) {
                model.dokumendiRida.lisainfo = kaupView.editLisainfo.getText().toString();
            }

            // In Telema a zero quantity with no display info leaves the screen open without saving
            // and without any message.
            if (Seaded.kasTelema && model.dokumendiRida.kogus == 0 && !model.dokumendiRida.kasVäljapanekuInfo()) {
                return;
            }

            //sulge klaviatuur
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getContext().INPUT_METHOD_SERVICE);
            // The keyboard is closed for both input fields before a dialog appears or the screen
            // is left.
            imm.hideSoftInputFromWindow(kaupView.editKogus.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(kaupView.editAllahindlus.getWindowToken(), 0);

            if (allaMiinimumKogus) {
                // Saving moves into the confirmation callback with its own try block, because it
                // runs after the outer try has already returned.
                küsiKinnitust(R.string.teade_kogusOnAllaMiinimumi, () -> {
                    //kasutaja kinnitas miinimumist väiksema koguse
                    try {
                        db.salvestaDokumendiRida(model.dokumendiRida);
                        getScreenNavigator().navigateBack();
                    } catch (Exception e) {
                        Viga.Näita(getContext(), e);
                    }
                });
            } else {
                db.salvestaDokumendiRida(model.dokumendiRida);
                getScreenNavigator().navigateBack();
            }

        } catch (Exception e) {
            Viga.Näita(getContext(), e);
        }
    }

    @Override
    public void joonkoodiPilt() {
        getScreenNavigator().navigateJoonkoodiPilt(model.kaup.joonkood);
    }

    @Override
    public void sarnasedKaubad() {
        //kauba grupp tagasi eelmisele vaatele
        Bundle bundle = new Bundle();
        bundle.putString(RESULT_HJ_KAUBA_GRUPP, model.kaup.grupp);
        // The result is keyed by this class's name, so the previous screen must listen under the
        // same key.
        getParentFragmentManager().setFragmentResult(getClass().getName(), bundle);
        getScreenNavigator().navigateBack();
    }

    @Override
    public void klaviatuuriAvamine() {
        //avame klaviatuuri
        kaupView.editKogus.postDelayed(() -> {
            // Asks for the keyboard after a 100 ms delay posted on the quantity field, not right
            // away.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getContext().INPUT_METHOD_SERVICE);
            imm.showSoftInput(kaupView.editKogus, 0);
        }, 100);
    }

    @Override
    public void ühikMuutus(Pakend ühik) {
        // Unit changes are acted on only in Telema; elsewhere the call does nothing.
        if (Seaded.kasTelema) {
            model.eelmineÜhik = model.ühik;
            model.ühik = ühik;
            kuvaViimased5();
            kaupView.kuvaKaubaAndmedÜhikus();
            if (model.eelmineÜhik != null && model.ühik != null && model.eelmineÜhik.kogus != 0) {
                Double eelmineÜhikuKogus = Util.parseDouble(kaupView.editKogus.getText().toString());
                if (eelmineÜhikuKogus != null) {
                    // Example: going from a unit of 6 to a unit of 12 gives a ratio of 2, so a
                    // typed 10 becomes 5. A previous unit of 0 skips the conversion.
                    double suhe = model.ühik.kogus / model.eelmineÜhik.kogus;
                    kaupView.editKogus.setText(Seaded.kogusFormat.format(eelmineÜhikuKogus / suhe));
                }
            }
        }
    }

    @Override
    public void kaameraSkänner() {
        IntentIntegrator.forSupportFragment(this).initiateScan();
    }

    private void kuvaViimased5() {
        try {
            // Failures are ignored, so missing data just leaves the recent-orders section as it
            // was.
            kaupView.kaubaViimasedTellimisedView.kuvaViimased5(db.getKaubaViimased5(model.getKliendikood(), model.kaup.kood), model.ühik);
        } catch (Exception ignored) { }
    }

    private void kuvaParhis() {
        try {
            ArrayList<Parhis> parhis = db.getParhis(model.getKliendikood(), model.kaup.kood);
            kaupView.kaubaParhisView.kuvaParhis(parhis);
            if (parhis.size() > 0) {
                kaupView.kaubaViimasedTellimisedView.setVisibility(View.GONE);
            }
        } catch (Exception ignored) { }
    }

    private void loadOnlineInfoAsync (boolean teade) {
        // The old server loses its listener, so only the newest request can update the web view.
        if (onlineInfoServer != null) onlineInfoServer.setListener(null);
        onlineInfoServer = getUusTelliKmaServer();
        onlineInfoServer.setListener(new TelliKmaServer.VeebiserverListener() {
            @Override
            public void onResult(Object resultObject) {
                String html = (String) resultObject;
                // The HTML passes through Util.htmlThemeVärvid and is loaded with a null base URL
                // as UTF-8 text.
                kaupView.webView.loadDataWithBaseURL(null, Util.htmlThemeVärvid(getContext(), html), "text/html", "utf-8", null);
                if (teade) toast(getString(R.string.valmis));
            }

            @Override
            public void onError(Exception error) {
                // Errors are shown only for a load the user asked for from the menu; the automatic
                // load fails silently.
                if (teade) {
                    Viga.Näita(getContext(), error);
                }
            }
        });
        // An empty string is sent when there is no client code.
        onlineInfoServer.getKaubaInfo(model.kaup.kood, model.getKliendikood() == null ? "" : model.getKliendikood());
    }

    private void getPartiidAsync() {
        if (partiiServer != null) partiiServer.setListener(null);
        partiiServer = getUusTelliKmaServer();
        partiiServer.setListener(new TelliKmaServer.VeebiserverListener() {
            @Override
            public void onResult(Object resultObject) {
                // The waiting state on the batch spinner ends on both success and error, matching
                // the start before the request.
                Util.lõpetaOotamine(kaupView.partiiValik.spinnerPartiid);
                ArrayList partiid = (ArrayList) resultObject;
                kaupView.partiiValik.kuvaPartiid(partiid);
            }

            @Override
            public void onError(Exception error) {
                Util.lõpetaOotamine(kaupView.partiiValik.spinnerPartiid);
            }
        });
        Util.alustaOotamist(kaupView.partiiValik.spinnerPartiid, true, 1);
        partiiServer.getPartiid(model.kaup.kood);
    }

}
