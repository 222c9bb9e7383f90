/*
 * Shows the logged-in user's work-day dashboard and lets them start or end the day and change the
 * state of delivery rounds. onStart attaches the view listener, fills the dashboard through
 * kuvaTöölaud and registers on the EventBus. kuvaTöölaud reads the work day and the report from
 * the local database and gets the targets and, for drivers, the rounds from the server. onStop
 * detaches the listener of every async helper and unregisters. Each load of a given kind clears
 * the previous helper's listener before making a new one. A day change either goes first through a
 * survey screen, whose completion arrives as a sticky kind-20 event, or sends a Crm record built
 * straight from the view and the last GPS position.
 */
package kma.tellikma.toolaud;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import kma.tellikma.Olekud;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.Viga;
import kma.tellikma.common.BaseFragment;
import kma.tellikma.common.MessageEvent;
import kma.tellikma.data.Crm;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.Kasutaja;
import kma.tellikma.data.TelliKmaServer;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.data.TellikmaDBAsync;
import kma.tellikma.data.Veoring;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ToolaudFragment extends BaseFragment
        implements ToolaudView.ToolaudViewListener {
    ToolaudView viewTöölaud;
    TellikmaDB db;
    /**
     * Last targets text from the server, bound again without a request while the five-minute
     * window in getEesmärgidAsync holds; it belongs to this instance and starts empty.
     */
    String eesmärgid = "";
    /**
     * One server helper per kind of request, kept so that onStop and the next request of the same
     * kind can clear its listener.
     */
    TelliKmaServer autojuhidServer, tööpäevServer, eesmärgidServer,
            veoringidServer, salvestaVeoringServer;
    /**
     * Local-database helpers for the work-day model and the report, kept for the same reason as
     * the server helpers.
     */
    TellikmaDBAsync tööpäevDB, aruanneDB;

    public static Fragment newInstance() {
        return new ToolaudFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a logged-in user no database is opened; onCreateView then returns no view, and
        // onStart and onStop skip their work.
        if (Seaded.kasutaja == null) {
            return;
        }
        db = TellikmaDB.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Seaded.kasutaja == null) {
            return null;
        }
        viewTöölaud = new ToolaudView(inflater, container);

        return viewTöölaud.getRootView();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (viewTöölaud == null) {
            return;
        }
        viewTöölaud.setListener(this);
        kuvaTöölaud();
        // Registering after the first kuvaTöölaud means a pending sticky MessageEvent arrives only
        // once the view and listener are set, so a kind-20 event left by the survey screen can
        // safely send the day change here.
        EventBus.getDefault().register(this);
        if (Seaded.kasPiimaautoJuht()) {
            getAutojuhidAsync();
        }
    }

    /**
     * Redraws every dashboard part: the report is skipped for G4S users and drivers, and rounds
     * are loaded only for drivers. It runs on start, on return to this screen, on events 10 and
     * 39, and after each work-day change.
     */
    private void kuvaTöölaud() {
        kuvaTööpäevAsync();
        if (!Seaded.kasG4S() && !Seaded.kasutaja.autojuht) {
            kuvaAruanneAsync();
        }
        getEesmärgidAsync();
        if (Seaded.kasutaja.autojuht) {
            getVeoringidAsync();
        }
    }

    @Override
    public void onStop() {
        // onStart returned before registering on the EventBus when there was no view, so only
        // super.onStop runs here.
        if (viewTöölaud == null) {
            super.onStop();
            return;
        }
        viewTöölaud.setListener(null);
        // Each helper is null-checked because it is created only when its request first runs, and
        // some paths never run some requests (for example, rounds only for drivers).
        if (tööpäevServer != null) {
            tööpäevServer.setListener(null);
        }
        if (eesmärgidServer != null) {
            eesmärgidServer.setListener(null);
        }
        if (veoringidServer != null) {
            veoringidServer.setListener(null);
        }
        if (salvestaVeoringServer != null) {
            salvestaVeoringServer.setListener(null);
        }
        if (autojuhidServer != null) {
            autojuhidServer.setListener(null);
        }
        if (aruanneDB != null) {
            aruanneDB.setListener(null);
        }
        if (tööpäevDB != null) {
            tööpäevDB.setListener(null);
        }
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onPop() {
        kuvaTöölaud();
    }

    /**
     * Sticky, so an event posted while this fragment was stopped is delivered when onStart
     * registers. Kinds 10 and 39 only redraw. Kind 20 is removed first so that the next
     * registration does not deliver it again, and then the survey-backed day change is sent.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event.liik == 10) {
            kuvaTöölaud();
        } else if (event.liik == 20) {
            EventBus.getDefault().removeStickyEvent(event);
            päevaKüsitlusTäidetud();
        } else if (event.liik == 39) {
            kuvaTöölaud();
        }
    }

    private void kuvaTööpäevAsync() {
        // The earlier request's listener is cleared so that only the newest request's callback
        // stays attached to this fragment.
        if (tööpäevDB != null) {
            tööpäevDB.setListener(null);
        }
        tööpäevDB = getUusTellikmaDB();
        tööpäevDB.setListener(new TellikmaDBAsync.TellikmaDBListener() {
            @Override
            public void onResult(Object tulemus) {
                viewTöölaud.bindTööpäev((ToopaevViewModel) tulemus);
            }

            // A failed read leaves the work-day part as it was.
            @Override
            public void onError(Exception e) {
            }
        });
        tööpäevDB.getTööpäev();
    }

    private void kuvaAruanneAsync() {
        if (aruanneDB != null) {
            aruanneDB.setListener(null);
        }
        aruanneDB = getUusTellikmaDB();
        aruanneDB.setListener(new TellikmaDBAsync.TellikmaDBListener() {
            @Override
            public void onResult(Object tulemus) {
                TellikmaDBAsync.Aruanne aruanne = (TellikmaDBAsync.Aruanne) tulemus;
                // A null report passes null visits and null days to the view instead of failing on
                // the field access.
                viewTöölaud.kuvaAruanne(aruanne != null ? aruanne.visiidid : null,
                        aruanne != null ? aruanne.päevad : null);
            }

            @Override
            public void onError(Exception e) {
            }
        });
        aruanneDB.getAruanne();
    }

    private void getEesmärgidAsync() {
        // Reloads when more than 5 × 60 × 1000 = 300000 ms have passed since the last successful
        // load, or whenever the user is a milk-truck driver. For example, a load 240000 ms ago
        // gives 240000 > 300000, which is false, so a non-driver sees the cached text.
        if ((System.currentTimeMillis() - Olekud.eesmärkideLaadimiseAeg > 5 * 60 * 1000) |
                Seaded.kasPiimaautoJuht()) {
            if (eesmärgidServer != null) {
                eesmärgidServer.setListener(null);
            }
            eesmärgidServer = getUusTelliKmaServer();
            eesmärgidServer.setListener(new TelliKmaServer.VeebiserverListener() {
                @Override
                public void onResult(Object tulemus) {
                    eesmärgid = (String) tulemus;
                    viewTöölaud.bindEesmärgid(eesmärgid);
                    // The time is stored only on success, so after a failed request the next call
                    // asks again at once.
                    Olekud.eesmärkideLaadimiseAeg = System.currentTimeMillis();
                }

                @Override
                public void onError(Exception e) {
                }
            });
            eesmärgidServer.getEesmärgid();
        } else {
            viewTöölaud.bindEesmärgid(eesmärgid);
        }
    }

    private void getVeoringidAsync() {
        if (veoringidServer != null) {
            veoringidServer.setListener(null);
        }
        veoringidServer = getUusTelliKmaServer();
        veoringidServer.setListener(new TelliKmaServer.VeebiserverListener() {
            @Override
            public void onResult(Object tulemus) {
                // Animates the root view's change before the round list is rebound, then announces
                // the refresh to other subscribers with a kind-6 event.
                Util.transition((ViewGroup) viewTöölaud.getRootView());
                viewTöölaud.viewTööpäev.viewVeoring.bindVeoringid((ArrayList<Veoring>) tulemus);
                EventBus.getDefault().post(new MessageEvent(6));
            }

            @Override
            public void onError(Exception e) {}
        });
        veoringidServer.getVeoringid();
    }

    private void getAutojuhidAsync() {
        if (autojuhidServer != null) {
            autojuhidServer.setListener(null);
        }
        autojuhidServer = getUusTelliKmaServer();
        autojuhidServer.setListener(new TelliKmaServer.VeebiserverListener() {
            @Override
            public void onResult(Object tulemus) {
                ArrayList<Kasutaja> autojuhid = (ArrayList<Kasutaja>) tulemus;
                if (autojuhid != null) {
                    // A blank Kasutaja is inserted at index 0, ahead of the server's drivers,
                    // before the list is bound; a null result binds nothing.
                    autojuhid.add(0, new Kasutaja());
                    viewTöölaud.viewPiimaautojuht.bindAutojuhid(autojuhid);
                }
            }

            @Override
            public void onError(Exception e) {
                exception(e);
            }
        });
        autojuhidServer.getKliendiAgendid(null);
    }

    @Override
    public void muudaTööpäeva() {
        // For G4S users with odometer tracking, a mileage of 0 stops the change with a message,
        // before any survey or request.
        if (Seaded.kasG4S() && Seaded.kasutaja.odomeeter) {
            if (viewTöölaud.viewTööpäev.getLäbisõit() == 0) {
                Util.Teade(getContext(), getString(R.string.läbisõit));
                return;
            }
        }
        // When a start or end survey is shown, nothing is sent now; the change is sent later from
        // päevaKüsitlusTäidetud together with the filled survey document.
        if (!kuvaKüsitlus()) {
            Crm crm = koostaTööpäevaCrm();
            muudaTööpäevaAsync(crm, null);
        }
    }

    @Override
    public void muudaVeoringi(Veoring veoring) {
        Crm crm = koostaTööpäevaCrm();
        // A round in state 1 gives a kind-7 record and any other state a kind-6 record. The rest
        // of the record (times, mileage, comment, position) comes from koostaTööpäevaCrm, with the
        // document id set to the round's id.
        crm.liik = veoring.olek == 1?7:6;
        crm.dokID = veoring.id;
        // Nothing is sent until the user confirms the prompt, which shows the chosen message
        // followed by the round's name.
        küsiKinnitust(
                getString(veoring.olek == 1?R.string.veoringiLõpetamine:R.string.veoringiAlustamine) + "\r\n\r\n" + veoring.nimetus,
        () -> salvestaVeoringAsync(crm));
    }

    private void salvestaVeoringAsync(Crm crm) {
        if (salvestaVeoringServer != null) {
            salvestaVeoringServer.setListener(null);
        }
        salvestaVeoringServer = getUusTelliKmaServer(true);
        // Both outcomes request the round list again, so the list is redrawn after a save whether
        // it succeeded or not.
        salvestaVeoringServer.setListener(new TelliKmaServer.VeebiserverListener() {
            @Override
            public void onResult(Object tulemus) {
                getVeoringidAsync();
            }

            @Override
            public void onError(Exception e) {
                getVeoringidAsync();
            }
        });
        näitaOotamiseAkent();
        salvestaVeoringServer.saadaCrm(crm, false);
    }

    /**
     * Uses the end survey when päevAlustatud is above 0 and the start survey otherwise. It
     * navigates and returns true only when the id is positive and the local database holds that
     * survey; false tells the caller to send the change directly.
     */
    public boolean kuvaKüsitlus() {
        long küsitluse_id = 0;
        if (Seaded.kasutaja.päevAlustatud > 0) {
            küsitluse_id = Seaded.kasutaja.getLõpetamiseKüsitlus();
        } else {
            küsitluse_id = Seaded.kasutaja.getAlustamiseKüsitlus();
        }
        if (küsitluse_id > 0) {
            if (db.getKüsitlus(küsitluse_id, Seaded.kasMobec()) != null) {
                getScreenNavigator().navigatePäevaKüsitlus(küsitluse_id);
                return true;
            }
        }
        return false;
    }

    /**
     * Kind 4 when the day has a start time above 0, else kind 3; start and end times are two
     * separate clock reads, so they may differ slightly.
     */
    private Crm koostaTööpäevaCrm() {
        Crm crm = new Crm();
        if (Seaded.kasutaja.päevAlustatud > 0) {
            crm.liik = 4;
        } else {
            crm.liik = 3;
        }
        crm.algus = System.currentTimeMillis();
        crm.lõpp = System.currentTimeMillis();
        // Mileage is stored as text by string concatenation, so 125 becomes "125".
        crm.läbisõit = viewTöölaud.viewTööpäev.getLäbisõit() + "";
        crm.lisainfo = viewTöölaud.viewTööpäev.getKommentaar();
        // Position is filled only when the user's gps setting is 1 and a last location is known;
        // start and end both get that one point.
        if (Seaded.kasutaja.gps == 1) {
            if (Olekud.gpsAsukoht != null) {
                crm.algusLaiuskraad = Olekud.gpsAsukoht.getLatitude();
                crm.algusPikkuskraad = Olekud.gpsAsukoht.getLongitude();
                crm.lõppLaiuskraad = Olekud.gpsAsukoht.getLatitude();
                crm.lõppPikkuskraad = Olekud.gpsAsukoht.getLongitude();
            }
        }
        return crm;
    }

    /**
     * gallupiDokument is null for a direct change and holds the filled survey document when called
     * from päevaKüsitlusTäidetud.
     */
    private void muudaTööpäevaAsync(Crm crm, Dokument gallupiDokument) {
        if (tööpäevServer != null) {
            tööpäevServer.setListener(null);
        }
        tööpäevServer = getUusTelliKmaServer(true);
        tööpäevServer.setListener(new TelliKmaServer.VeebiserverListener() {
            @Override
            public void onResult(Object tulemus) {
                // A day start (kind 3) posts event 9, while an end shows a toast; both outcomes
                // redraw the dashboard, and a failure also shows the error.
                if (crm.liik == 3) {
                    EventBus.getDefault().post(new MessageEvent(9));
                } else {
                    Util.toast(getContext(), getString(R.string.valmis));
                }
                kuvaTöölaud();
            }

            @Override
            public void onError(Exception e) {
                kuvaTöölaud();
                Viga.Näita(getContext(), e);
            }
        });
        näitaOotamiseAkent();
        tööpäevServer.saadaTööpäev(crm, gallupiDokument);
    }

    /**
     * Looks up the filled document of the same start or end survey that kuvaKüsitlus picked; when
     * none is found, nothing is sent.
     */
    public void päevaKüsitlusTäidetud() {
        Dokument gallupiDokument = null;
        if (Seaded.kasutaja.päevAlustatud > 0) {
            gallupiDokument = db.getGallupiDokument(0, "", Seaded.kasutaja.getLõpetamiseKüsitlus());
        } else {
            gallupiDokument = db.getGallupiDokument(0, "", Seaded.kasutaja.getAlustamiseKüsitlus());
        }
        if (gallupiDokument != null) {
            Crm crm = koostaTööpäevaCrm();
            muudaTööpäevaAsync(crm, gallupiDokument);
        }
    }

}
