/*
 * Runs TellikmaDB queries on the background poster and hands each result or error to one listener
 * through the UI poster. Each public method posts a Runnable that builds its result and ends with
 * onResult. On an exception it ends with onError, which passes the message to
 * VeebiServer.vealogAsync and gives the listener a generic "sql" exception. The listener is read
 * when the UI task runs, so a listener set later still receives a pending result, and a null one
 * drops it. Aruanne and ToopaevViewModel bundle several queries into one result object.
 */
package kma.tellikma.data;

import android.content.Context;

import com.normetec.threadposter.BackgroundThreadPoster;
import com.normetec.threadposter.UiThreadPoster;

import java.util.ArrayList;

import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.VeebiServer;
import kma.tellikma.toolaud.ToopaevViewModel;

/**
 * Andmebaasipäringud taustalõimes, tulemused antakse kuulajale UI lõimes.
 */
public class TellikmaDBAsync {
    /**
     * Set by setListener; it is checked for null on the UI thread before each callback and, in
     * getKliendid and getKaubad, also before querying.
     */
    TellikmaDBListener listener;

    TellikmaDB db;

    Context context;

    BackgroundThreadPoster bgPoster;
    UiThreadPoster uiPoster;

    public TellikmaDBAsync(BackgroundThreadPoster backgroundPoster, UiThreadPoster uiPoster, Context c)
    {
        context = c;
        bgPoster = backgroundPoster;
        this.uiPoster = uiPoster;

        // Shared database object from TellikmaDB.getInstance; every query below runs on it from
        // background tasks.
        db=TellikmaDB.getInstance(c);
    }

    public void setListener(TellikmaDBListener l)
    {
        listener = l;
    }

    /**
     * Posts the callback instead of calling it directly, so the listener runs on the UI poster's
     * thread.
     */
    private void onResult(Object result) {
        uiPoster.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onResult(result);
            }
        });
    }

    /**
     * The real message goes only to the log; the listener sees just an exception whose message is
     * "sql".
     */
    private void onError(Exception ex) {
        VeebiServer.vealogAsync("sql", ex.getMessage());

        uiPoster.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onError(new Exception("sql"));
            }
        });
    }

    /**
     * Gathers events from getEvents for 0, 3 and 1, in that order. It keeps an event if its own
     * flags match or if any of its documents match, and kept events carry only their matching
     * documents.
     */
    public void getAjalugu(final boolean kõik, final boolean pooleli, final boolean saatmata, final long kpv) {
        bgPoster.post(new Runnable() {
            @Override
            public void run() {
            ArrayList<Crm> ajalugu = new ArrayList<>();
            try {
                ArrayList<Crm> l = db.getEvents(0);
                l.addAll(db.getEvents(3));
                l.addAll(db.getEvents(1));

                for (Crm crm : l) {
                    // crm events
                    boolean lisada = kõik
                            | (crm.kasPooleli() && pooleli)
                            | (crm.kasSaatmata() && saatmata);

                    // With kpv above 0, the event's start day must also equal kpv; 0 means no date
                    // filter.
                    if (kpv > 0) {
                        lisada &= Util.getDateOnlyMillis(crm.algus) == kpv;
                    }

                    // sündmust näitame ka siis, kui mõni selle dokument sobib; dokumendid filtreerime

                    // dokumendid
                    crm.dokumendid = db.getDokumendid(crm.ID);

                    ArrayList<Dokument> dd = new ArrayList<>();
                    // Each document is tested with the same flags and with its own aeg day against
                    // kpv.
                    for(Dokument d : crm.dokumendid) {
                        boolean sobib = kõik
                                | (d.kasPooleli() && pooleli)
                                | (d.kasSaatmata() && saatmata);

                        if (kpv > 0) {
                            sobib &= Util.getDateOnlyMillis(d.aeg) == kpv;
                        }

                        if (sobib)
                            dd.add(d);

                        lisada |= sobib;
                    }

                    // Replaces the full list with the filtered one, so an event kept through its
                    // own flags can end up with no documents.
                    crm.dokumendid = dd;

                    if (lisada)
                        ajalugu.add(crm);
                }

                onResult(ajalugu);
            } catch (Exception ex) {
                onError(ex);
            }
            }
        });
    }

    public void getKliendid(final String needle, final boolean aktiivnedAsukohas, final boolean tänasedAsukohas, final long klKpv, final boolean kasVäljaarvatud, final ArrayList<String> väljaarvatavadKliendikoodid, final boolean viivitusega) {
        bgPoster.post(new Runnable() {
            @Override
            public void run() {

        try {
            if (viivitusega)
                Thread.sleep(500); // lühike viivitus enne päringut

            // After the optional wait, the query is skipped entirely when no listener is set at
            // that moment.
            if (listener != null)
                onResult(db.getKliendid(needle, aktiivnedAsukohas, tänasedAsukohas, klKpv, kasVäljaarvatud, väljaarvatavadKliendikoodid));
        } catch (Exception ex) {
            onError(ex);
        }
            }
        });
    }

    public void getKliendiAjalugu(final String kliendikood) {
        bgPoster.post(new Runnable() {
            @Override
            public void run() {
        try {
            ArrayList<Crm> ajalugu = new ArrayList<>();

            ArrayList<Crm> l = null;
            // This inner catch swallows query failures, so the listener receives whatever events
            // were gathered, possibly an empty list, instead of an error.
            try {
                l = db.getEvents(kliendikood, -1, 0);
                for (Crm crm : l) {
                    crm.dokumendid = db.getDokumendid(crm.ID);
                    ajalugu.add(crm);
                }
            }
            catch (Exception ex) { }

            onResult(ajalugu);
        } catch (Exception ex) {
            onError(ex);
        }
            }
        });
    }

    public void getTööpäev() {
        bgPoster.post(new Runnable() {
            @Override
            public void run() {
        ToopaevViewModel t4p = null;
        try {
            t4p = new ToopaevViewModel();
            // tänasedKliendid comes from getKliendid with an empty needle and only the
            // aktiivnedAsukohas flag on.
            t4p.tänasedKliendid = db.getKliendid("", true, false, 0, false, null);

            // Events from getEvents(-1, start of today) add each client code once, e.g. two events
            // for the same client add it a single time.
            for (Crm crm : db.getEvents(-1, Util.getDateOnlyMillis(System.currentTimeMillis()))) {
                if (!t4p.külastatudKliendid.contains(crm.kliendikood))
                    t4p.külastatudKliendid.add(crm.kliendikood);
            }

            // leia, mitut planeeritud klienti tänastest külastasime
            if (t4p.tänasedKliendid.size() == 0) {
                t4p.külastatudKliente = t4p.külastatudKliendid.size(); // kui ei planeeritud külastusi, siis võrdsustame
            }
            else {
                // Counts only visited clients that were also planned, e.g. 5 planned with 3 of
                // them visited plus 2 unplanned visits gives 3.
                for (Klient k : t4p.tänasedKliendid) {
                    if (t4p.külastatudKliendid.contains(k.kood))
                        t4p.külastatudKliente++;
                }
            }

            // pooleli/saatmata dokumendid, summa
            for (Dokument dok : db.getDokumendid(0, true)) {
                // Documents from getDokumendid(0, true) with olek 1 count as pooleli. All others
                // count as saatmata and add their summa to the total.
                if (dok.olek == 1) // pooleli
                    t4p.pooleliDokumente++;
                else
                {
                    t4p.saatmataDokumente++;
                    t4p.summa += dok.summa;
                }
            }

            // The working day's length is the milliseconds since the user's päevAlustatud.
            t4p.päevaPikkus = System.currentTimeMillis() - Seaded.kasutaja.päevAlustatud;
            onResult(t4p);
        } catch (Exception ex) {
            onError(ex);
        }
            }
        });
    }

    public void getAruanne() {
        bgPoster.post(new Runnable() {
            @Override
            public void run() {
        Aruanne a = null;
        try {
            a = new Aruanne();
            // 6048000000 ms is 70 days (6,048,000,000 / 86,400,000), so the report covers the last
            // ten weeks from now.
            long esmaspäev = System.currentTimeMillis() - 6048000000L;
            a.visiidid = db.getEvents(-1, esmaspäev);
            a.päevad = db.getTööpäevad(esmaspäev);

            // lisa sündmusele tellimused
            for (Crm crm : a.visiidid) {
                // Each visit's documents are replaced with only those for which kasTellimus() is
                // true.
                crm.dokumendid = new ArrayList<>();
                for (Dokument d : db.getDokumendid(crm.ID)) {
                    if (d.kasTellimus())
                        crm.dokumendid.add(d);
                }
            }

            onResult(a);
        } catch (Exception ex) {
            onError(ex);
        }
            }
        });
    }

    public void getKaubad(final Filter filter, final Long kategooriaID, final int limiit) {
        bgPoster.post(new Runnable() {
            @Override
            public void run() {
             try {
                // Waits 50 ms, then queries only if a listener is set; limiit goes straight to
                // db.getKaubad.
                Thread.sleep(50);

                if (listener != null)
                    onResult(db.getKaubad(filter, kategooriaID, limiit));
            } catch (Exception ex) {
                onError(ex);
            }
            }
        });
    }

    public void getKaubad_MMT(final Filter filter, final Long kategooriaID, final boolean otsiKõiki) {
        bgPoster.post(new Runnable() {
            @Override
            public void run() {
             try {
                // Unlike getKaubad, this runs with no wait and no listener check before querying.
                onResult(db.getKaubad_MMT(filter, kategooriaID, otsiKõiki));
            } catch (Exception ex) {
                onError(ex);
            }
            }
        });
    }

    /**
     * A non-static inner class, so it can only be created through a TellikmaDBAsync instance, as
     * getAruanne does.
     */
    public class Aruanne {
        public ArrayList<Crm> visiidid = new ArrayList<>();
        public ArrayList<Crm> päevad = new ArrayList<>();
    }

    /**
     * onResult receives an Object whose type depends on the call: a list of Crm, an Aruanne, a
     * ToopaevViewModel, or whatever the database query returns.
     */
    public interface TellikmaDBListener {
        void onResult(Object o);
        void onError(Exception ex);
    }
}
