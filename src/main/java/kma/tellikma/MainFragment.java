/*
 * Hosts the main tabbed screen for the user in Seaded.kasutaja and drives background data loading
 * from it. onCreate and onStart use Seaded flags and the shared static state in Olekud to decide
 * whether to run a full master-data import, refresh the cached campaigns, catalogues and tags, or
 * fetch admin server settings. Requests whose results come back to this fragment go through a
 * fresh TelliKmaServer each time. Its listener is detached before a newer request and in onStop,
 * so late results are dropped. EventBus messages and tab changes from MainView trigger imports and
 * badge updates again, and the options menu items are shown per active tab. When no user is set,
 * no view is created and nothing is loaded.
 */
package kma.tellikma;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import kma.tellikma.common.BaseFragment;
import kma.tellikma.common.MessageEvent;
import kma.tellikma.controls.AndmeteOotamiseDialog;
import kma.tellikma.data.Admin;
import kma.tellikma.data.Filter;
import kma.tellikma.data.KasutajadDB;
import kma.tellikma.data.TelliKmaServer;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.kaubad.KaubadFragment;
import kma.tellikma.kliendid.KliendidFragment;
import kma.tellikma.toolaud.ToolaudFragment;
import kma.tellikma.usecase.DokProbleemid;
import kma.tellikma.usecase.EsiplaaniService;
import kma.tellikma.usecase.KliendiJuuresViibimised;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainFragment extends BaseFragment implements MainView.MainViewListener {
    /**
     * Each of the three fields holds the latest request of its kind, so its listener can be
     * detached before a replacement request or when the fragment stops.
     */
    TelliKmaServer adminServer;
    TelliKmaServer importServer;
    TelliKmaServer piimaautoServer;
    MainView mainView;

    public static Fragment newInstance() {
        return new MainFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // kasutaja puudumisel ei tehta midagi
        if(Seaded.kasutaja == null) {
            // Saved state is discarded when there is no user, so no child fragments are restored
            // for a screen that will have no view.
            super.onCreate(null);
            return;
        }
        super.onCreate(savedInstanceState);

        // The admin lookup runs only when this flag is off; its result overwrites the user's
        // server and login.
        if (!Seaded.kasTelema)
            getKasutajaAdminAsync();

        // sisselogimisel peab olema import tehtud.
        if(Seaded.kasutaja.kasLogin() && !Olekud.sisselogimisImportTehtud) {
            // The filter is chosen before the import starts, and importMasterdada sets
            // Olekud.sisselogimisImportTehtud, so this does not repeat while that flag stays set.
            Filter.setSisselogimisImport();
            importMasterdada();
        }

        // For a kasPiimaautoJuht user, presence tracking starts and EsiplaaniService runs in the
        // foreground; onDestroy stops both.
        if(Seaded.kasPiimaautoJuht())
            KliendiJuuresViibimised.onCreate(getContext());

        if (Seaded.kasPiimaautoJuht())
            startService();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // kasutaja puudumisel vaadet ei looda
        if(Seaded.kasutaja == null)
            return null;

        // The child fragment manager and this fragment's lifecycle are passed so the pager's tab
        // fragments live as children of this fragment.
        mainView = new MainView(inflater, container, getChildFragmentManager(), getLifecycle());
        return mainView.getRootView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // kasutaja puudumisel vaadet pole ja midagi ei tehta
        if(mainView == null) return;
        // This pairs with onStop, which unregisters under the same condition, so the subscription
        // is balanced.
        EventBus.getDefault().register(this);
        mainView.setListener(this);
        // A hidden fragment stays subscribed and keeps its listener, but skips the loading and
        // badge work below.
        if(isHidden()) return;

        automaatneAndmeteImport();
        if(Seaded.kasMobec() || Seaded.kasUrsus())
            importKampaaniadAsync();
        if(Seaded.kasEestiPagar())
            importKampaaniaKataloogidAsync();
        // Document kinds are fetched only when none are stored yet.
        if(Olekud.getDokLiigid(getContext()).size() == 0)
            getUusTelliKmaServer().importDokumendiLiigid();
        // The refresh question needs the storage permission; if it is missing now, the question is
        // asked later when event 16 reports that permission.
        if(Seaded.kasTelema && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            küsiAndmeteUendamist();

        importTagidAsync();
        kuvaSaatmataSündmusteArv();
        kuvaSaatmataDokumentideArv();
        setTitle(Seaded.kasutaja.kasutajanimi);
    }

    public void onStop() {
        // Detaching listeners first means results arriving after stop do not reach this fragment's
        // dialogs or view.
        if(importServer != null)
            importServer.setListener(null);
        if(adminServer != null)
            adminServer.setListener(null);
        if(piimaautoServer != null)
            piimaautoServer.setListener(null);
        if(mainView != null) {
            EventBus.getDefault().unregister(this);
            mainView.setListener(null);
        }
        super.onStop();
    }

    @Override
    public void onPop() {
        // The steps below need a context, so the pop is ignored once the fragment is detached.
        if(!isAdded() || getActivity() == null) return;
        automaatneAndmeteImport();
        kuvaSaatmataSündmusteArv();
        kuvaSaatmataDokumentideArv();
        // The pop is passed on to child BaseFragments so the tab contents refresh as well.
        for (Fragment f: getChildFragmentManager().getFragments()) {
            if (f instanceof BaseFragment) {
                ((BaseFragment)f).onPop();
            }
        }
        setTitle(Seaded.kasutaja.kasutajanimi);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Event 9 starts an import only for a user who is not autojuht, and only when Filter marks
        // clients or goods for import.
        if(event.liik == 9) {
            if (!Seaded.kasutaja.autojuht && (Filter.importKliendid || Filter.importKaubad))
                importMasterdada();
        }
        else if(event.liik == 16 && ((String)event.data).equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && Seaded.kasTelema)
            küsiAndmeteUendamist();
        else if(event.liik == 17)
            kuvaSaatmataSündmusteArv();
        else if(event.liik == 18)
            kuvaSaatmataDokumentideArv();
        else if(event.liik == 39)
            registreeriPiimaautoJuht();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu, menu);
        menu.findItem(R.id.menuMainKaardiVaade).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(R.id.menuSeaded).setVisible(!Seaded.kasG4S());
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.menuMainUuenda);
        // The KliendidFragment imported here is kma.tellikma.kliendid.KliendidFragment, which
        // MainView adds only when the flag is off. So this item shows only on that clients tab,
        // and only for an autojuht user.
        menuItem.setVisible(mainView.getAktiivneFragment() == KliendidFragment.class && Seaded.kasutaja.autojuht);

        menuItem = menu.findItem(R.id.menuKampaaniaKalender);
        menuItem.setVisible(Seaded.kasEestiPagar());

        menuItem = menu.findItem(R.id.menuMärkmed);
        menuItem.setVisible(Seaded.kasTelema && Seaded.kasutaja.kasVõibVisiitiTeha());

        KliendidFragment kliendidFragment = (KliendidFragment) Util.getFragment(getChildFragmentManager(), KliendidFragment.class);
        // The map item needs the clients fragment to be found, visible and currently showing its
        // map, with the flag off.
        boolean kasKaardivaadeNäidatav = !Seaded.kasTelema && kliendidFragment != null && kliendidFragment.isVisible() && kliendidFragment.kasNäitabKaardivaadet();
        menuItem = menu.findItem(R.id.menuMainKaardiVaade);
        menuItem.setVisible(mainView.getAktiivneFragment() == KliendidFragment.class && kasKaardivaadeNäidatav);

        menuItem = menu.findItem(R.id.menuSorteerimine);
        // findItem returns null when the menu has no item with this id, hence the check.
        if(menuItem != null)
            menuItem.setVisible(mainView.getAktiivneFragment() == KaubadFragment.class);

        menuItem = menu.findItem(R.id.menuInfo);
        menuItem.setVisible(!Seaded.kasTelema);

        super.onPrepareOptionsMenu(menu);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            // 200 ms after the change, the pager runs a zero-distance fake drag, so it goes
            // through a drag cycle without changing page; any exception, such as a missing view,
            // is ignored.
            mainView.getRootView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mainView.viewPager.beginFakeDrag();
                    mainView.viewPager.fakeDragBy(0);
                    mainView.viewPager.endFakeDrag();
                }
            }, 200);
        }
        catch (Exception ex){}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuMasterdata) {
            // With the flag on, the import starts at once; otherwise AndmeteLaadimiseDialog is
            // shown and the import runs from its callback.
            if(Seaded.kasTelema)
                importMasterdada();
            else
                new AndmeteLaadimiseDialog().näita(getActivity(), ()->{importMasterdada();});
            return true;
        }
        else if (item.getItemId() == R.id.menuSeaded) {
            getScreenNavigator().navigateKasutaja(Seaded.kasutaja.ID);
            return true;
        }
        else if (item.getItemId() == R.id.menuKampaaniaKalender) {
            Fragment fragment = HtmlFragment.newInstance(null, null);
            // HtmlFragment receives the page address through its arguments bundle.
            fragment.getArguments().putString(HtmlFragment.PARAM_URL, "http://calendar.example:8100/kalender");
            getScreenNavigator().getFragNavController().pushFragment(fragment);
            return true;
        }
        else if(item.getItemId() == R.id.menuMärkmed) {
            getScreenNavigator().navigateNotes(null);
            return true;
        }
        else if(item.getItemId() == R.id.menuMainKaardiVaade) {
            // Posts message 5; this fragment's own subscriber does not handle that kind.
            EventBus.getDefault().post(new MessageEvent(5));
            return true;
        }
        else if(item.getItemId() == R.id.menuInfo) {
            Intent intent = new Intent();
            intent.setClass(getContext(), InfoActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void startService() {
        Intent serviceIntent = new Intent(getActivity(), EsiplaaniService.class);
        // A service started this way must call startForeground shortly after starting on newer
        // Android versions.
        ContextCompat.startForegroundService(getActivity(), serviceIntent);
    }

    public void stopService() {
        Intent serviceIntent = new Intent(getActivity(), EsiplaaniService.class);
        getActivity().stopService(serviceIntent);
    }

    private void kuvaSaatmataSündmusteArv() {
        // Unsent events are counted only with the flag on, the case in which MainView adds the tab
        // that carries this badge.
        if(!Seaded.kasTelema || mainView == null) return;

        int arv = TellikmaDB.getInstance(getContext()).getSaatmataSündmusteArv();
        mainView.bindSündmusteArv(arv);
    }

    private void kuvaSaatmataDokumentideArv() {
        if(mainView == null) return;

        try {
            // The badge shows the size of getDokumendid(0, true); if the database call throws, the
            // badge keeps its old value.
            int arv = TellikmaDB.getInstance(getContext()).getDokumendid(0, true).size();
            mainView.bindDokumentideArv(arv);
        }
        catch (Exception ex){
        }
    }

    private void getKasutajaAdminAsync() {
        if(Seaded.kasutaja == null) return;
        // The previous request's listener is detached, so only the newest admin result is applied.
        if(adminServer != null)
            adminServer.setListener(null);
        adminServer = getUusTelliKmaServer();
        adminServer.setListener(new TelliKmaServer.VeebiserverListener() {
            @Override
            public void onResult(Object objects) {
                Admin admin = (Admin)objects;
                // The result is ignored if it is missing, is not a web-server admin, or arrives
                // after the user was cleared.
                if(admin == null || !admin.kasVeebiserver() || Seaded.kasutaja == null) return;

                // The values are set on the in-memory user first; if saving through KasutajadDB
                // fails, they stay in memory only.
                Seaded.kasutaja.server = admin.server;
                Seaded.kasutaja.login = admin.login;
                try {
                    KasutajadDB kasutajadDB = new KasutajadDB(getContext());
                    kasutajadDB.salvestaKasutaja(Seaded.kasutaja);
                }catch (Exception ex){}
            }

            @Override
            public void onError(Exception ex) {
                VeebiServer.vealogAsync(ex.getMessage(), "admin päring tellikmaserveri kohta");
            }
        });
        adminServer.getAdmin(Seaded.kasutaja.ettevõte);
    }

    private void küsiAndmeteUendamist() {
        // iga kasutaja käest küsitakse ainult üks kord
        for(int i : Olekud.uuendatudKasutajad)
            if(i == Seaded.kasutaja.ID)
                return;

        // The ID is recorded before asking, so a declined prompt also counts as asked.
        Olekud.uuendatudKasutajad.add(new Integer((int)Seaded.kasutaja.ID));
        küsiKinnitust(R.string.teade_uuendadaAndmed, ()->{importMasterdada();});
    }

    private void registreeriPiimaautoJuht() {
        if(piimaautoServer != null)
            piimaautoServer.setListener(null);
        piimaautoServer = getUusTelliKmaServer();
        piimaautoServer.setListener(new TelliKmaServer.VeebiserverListener() {
            @Override
            public void onResult(Object objects) {
                // paneme käima automaatse andmete importi ja tühistame eelmise kontrollimise. lubatakse import uuesti.
                Olekud.autojuhiImportTehtud = 0;
                automaatneAndmeteImport();
            }
            @Override
            public void onError(Exception ex) {  Viga.Näita(getContext(), ex); }
        });
        // On success, the autojuht import stamp is reset, so automaatneAndmeteImport runs the
        // import again.
        piimaautoServer.registreeriPiimaautoJuht(Olekud.getPiimaautojuht(getContext()));
    }

    private void automaatneAndmeteImport() {
        // Without a stored piimaautojuht name, no import is tried and only a toast is shown.
        if(Seaded.kasPiimaautoJuht() && Olekud.getPiimaautojuht(getContext()).length() == 0) {
            toast(getString(R.string.nimi)+" "+getString(R.string.puudub));
            return;
        }
        // kas on vaja teha autojuhi automaatne import
        if(Olekud.kasTehaAutojuhiImport()) {
            // The filter is set to autojuht mode before the import reads the request.
            Filter.setAutojuhiImport();
            importMasterdada();
        }
    }

    public void importMasterdada() {
        // With the flag off, a waiting dialog is shown, and campaigns or catalogues, document
        // kinds and tags are reloaded. Their load times are stamped, so the four-hour checks in
        // onStart skip them.
        if(!Seaded.kasTelema) {
            AndmeteOotamiseDialog.newInstance().show(getChildFragmentManager(), "andmeteootamine");
            if(Seaded.kasMobec() || Seaded.kasUrsus()) {
                Olekud.kampaaniateLaadimiseAeg = System.currentTimeMillis();
                getBackgroundThreadPoster().post(()->{new VeebiServer(getContext()).importKampaaniad();});
            }
            if(Seaded.kasEestiPagar()) {
                Olekud.kampaaniateLaadimiseAeg = System.currentTimeMillis();
                getBackgroundThreadPoster().post(()->{new VeebiServer(getContext()).importKampaaniaKataloogid();});
            }
            getUusTelliKmaServer().importDokumendiLiigid();
            Olekud.tagideLaadimiseAeg = System.currentTimeMillis();
            getBackgroundThreadPoster().post(()->{new VeebiServer(getContext()).importTagid();});
        }
        // Filter 10 is the main import. Errors are shown unless both silent-offline mode is on and
        // an autojuht import is due. For example, kasVaikneOffline true with kasTehaAutojuhiImport
        // true gives !true || !true = false. This check runs before the next lines update the
        // stamps.
        importMasterdadaAsync(10, (!Seaded.kasVaikneOffline() || !Olekud.kasTehaAutojuhiImport()));
        // Both markers are set as soon as the request is sent, not when it succeeds, so a failed
        // import is not retried until the autojuht check allows it.
        Olekud.sisselogimisImportTehtud = true;
        Olekud.autojuhiImportTehtud = System.currentTimeMillis();
    }
    /**
     * importFilter is 10 for the main import or 20 for the follow-up started from the prompt
     * below; veaNäitamine decides whether onError shows the error.
     */
    private void importMasterdadaAsync(int importFilter, boolean veaNäitamine) {
        if(importServer != null) // tühistatakse eelnev listener
            importServer.setListener(null);
        importServer = getUusTelliKmaServer(true);
        importServer.setListener(new TelliKmaServer.VeebiserverListener() {
            @Override
            public void onResult(Object objects) {
                // If rights changed during the import, the home activity is restarted instead of
                // posting message 6.
                if(Seaded.õigusedMuutusid)
                    restartHomeActivity();
                else {
                    EventBus.getDefault().post(new MessageEvent(6));

                    // pärast andmete importi küsitakse piltide laadimist
                    if(importFilter == 10 && Seaded.kasTelema &&
                            Seaded.kasutaja.piltidegaKaubakataloog && Seaded.kasutaja.getPildiServer().length() > 5) {
                        küsiKinnitust(R.string.pildid, () -> {
                            importMasterdadaAsync(20, false);
                        });
                    }
                }
            }
            @Override
            public void onError(Exception ex) {
                if(veaNäitamine)
                    Viga.Näita(getContext(), ex);
            }
        });
        DokProbleemid.laadimiseAeg = 0;
        // With the flag on, a waiting window is shown here; otherwise importMasterdada already
        // showed AndmeteOotamiseDialog.
        if(Seaded.kasTelema)
            näitaOotamiseAkent(getString(R.string.andmeteLaadimine));
        importServer.importMasterData(importFilter);
    }

    private void importKampaaniadAsync() {
        // The load is skipped when campaigns are cached and the last load was less than
        // 4*60*60*1000 = 14,400,000 ms (four hours) ago. The time is stamped before the background
        // post, so a failed load also waits four hours.
        if(Olekud.kampaaniad.size() > 0 && System.currentTimeMillis() - Olekud.kampaaniateLaadimiseAeg < 4*60*60*1000)
            return;
        Olekud.kampaaniateLaadimiseAeg = System.currentTimeMillis();
        getBackgroundThreadPoster().post(()->{new VeebiServer(getContext()).importKampaaniad();});
    }

    private void importKampaaniaKataloogidAsync() {
        // This uses kampaaniateLaadimiseAeg, the same stamp as the campaign load, so loading
        // either one restarts the four-hour window for both.
        if(Olekud.kampaaniaKataloogid.size() > 0 && System.currentTimeMillis() - Olekud.kampaaniateLaadimiseAeg < 4*60*60*1000)
            return;
        Olekud.kampaaniateLaadimiseAeg = System.currentTimeMillis();
        getBackgroundThreadPoster().post(()->{new VeebiServer(getContext()).importKampaaniaKataloogid();});
    }

    private void importTagidAsync() {
        // Tags follow the same four-hour rule with their own stamp, tagideLaadimiseAeg.
        if(Olekud.tagid.size() > 0 && System.currentTimeMillis() - Olekud.tagideLaadimiseAeg < 4*60*60*1000)
            return;
        Olekud.tagideLaadimiseAeg = System.currentTimeMillis();
        getBackgroundThreadPoster().post(()->{new VeebiServer(getContext()).importTagid();});
    }

    @Override
    public void tabVahetus(Class fragmentClass, int tabNr) {
        // Message 10 is posted when entering ToolaudFragment, and message 27 when an autojuht user
        // enters the clients tab.
        if(fragmentClass == ToolaudFragment.class)
            EventBus.getDefault().post(new MessageEvent(10));
        if(fragmentClass == KliendidFragment.class && Seaded.kasutaja.autojuht)
            EventBus.getDefault().post(new MessageEvent(27));

        // The tab index is saved so that MainView.koostaTabid can select it again on the next
        // build.
        Olekud.setAktiivneTab(getContext(), tabNr);
        automaatneAndmeteImport();
    }

    @Override
    public void onDestroy() {
        // onDestroy stops what onCreate started for piimaautojuht, but makes these calls for every
        // role.
        KliendiJuuresViibimised.onDestroy();
        stopService();
        super.onDestroy();
    }
}
