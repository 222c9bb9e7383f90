/*
 * Runs the app's server exchanges off the UI thread and hands their results back on it. Most
 * public methods post a lambda to bgPoster that builds a VeebiServer, TelemaServer or FtpServer,
 * calls it, often writes the answer through TellikmaDB, and finishes through the private onResult
 * or onError, which repost to uiPoster and reach the one registered listener. Sends move
 * documents, visits and tasks through olek values in the local database before and after the
 * network call, so a send that throws leaves its record at the in-between value. Visit sends share
 * the progress fields, which turn upload steps into a percentage posted on EventBus.
 */
package kma.tellikma.data;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.normetec.threadposter.BackgroundThreadPoster;
import com.normetec.threadposter.UiThreadPoster;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import kma.tellikma.FtpServer;
import kma.tellikma.Olekud;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.TelemaServer;
import kma.tellikma.Util;
import kma.tellikma.VeebiServer;
import kma.tellikma.Vaartused;
import kma.tellikma.common.MessageEvent;
import kma.tellikma.logistika.PiimaautoViewModel;
import kma.tellikma.usecase.FailiHaldus;
import kma.tellikma.usecase.ToopaevaKusitlus;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds one listener at a time. A later setListener replaces the earlier one, and a result
 * delivered after the swap goes to the new listener.
 */
public class TelliKmaServer {
    Context context;
    BackgroundThreadPoster bgPoster;
    UiThreadPoster uiPoster;

    VeebiserverListener listener;
    /**
     * progress adds up the steps reported through uuendaProgress. progressMax is the expected step
     * count, set by saadaCrm or saadaMituCrm before sending starts.
     */
    float progress = 0;
    float progressMax = 0;

    /**
     * Both callbacks run on the UI thread because onResult and onError post through uiPoster. The
     * type of tulemus depends on the method called: for example a list, a String, a File, a
     * ServeriVastus or null.
     */
    public interface VeebiserverListener {
        public abstract void onResult(Object tulemus);
        public abstract void onError(Exception e);
    }

    /**
     * Taken once in the constructor. Several methods still call TellikmaDB.getInstance(context)
     * directly, and saadaSaatmata uses the db it is given.
     */
    TellikmaDB db;

    /**
     * When true, each delivery through onResult or onError is followed by a sticky
     * MessageEvent(33), so a subscriber that registers later still receives it.
     */
    private boolean ootamiseAken;

    /**
     * Delegates with ootamiseAken false, so no sticky event is posted.
     */
    public TelliKmaServer(BackgroundThreadPoster bgPoster, UiThreadPoster uiPoster, Context context) {
        this(bgPoster, uiPoster, context, false);
    }

    public TelliKmaServer(BackgroundThreadPoster bgPoster, UiThreadPoster uiPoster, Context context, boolean ootamiseAken) {
        this.ootamiseAken = ootamiseAken;
        this.context = context;
        this.bgPoster = bgPoster;
        this.uiPoster = uiPoster;
        db = TellikmaDB.getInstance(context);
    }

    public void setListener(VeebiserverListener listener) {
        this.listener = listener;
    }

    /**
     * The listener is read inside the posted lambda, so the one set at delivery time is used. A
     * null listener skips the callback, but the sticky event is still posted.
     */
    private void onResult(Object tulemus) {
        uiPoster.post(() -> {
            if (listener != null)
                listener.onResult(tulemus);
            if (ootamiseAken) EventBus.getDefault().postSticky(new MessageEvent(33));//töö on tehtud
        });
    }

    private void onError(Exception e) {
        uiPoster.post(() -> {
            if (listener != null)
                listener.onError(e);
            if (ootamiseAken) EventBus.getDefault().postSticky(new MessageEvent(33));//töö on tehtud
        });
    }

    /**
     * kuupäev goes both to the server and to importSaatelehed. importPlaneeritudVisiidid calls the
     * same server method with null.
     */
    public void getSaatelehed(final String kuupäev) {
        bgPoster.post(() -> {
            try {
                VeebiServer server = new VeebiServer(context);
                ServeriVastus vastus = server.getSaatelehed(kuupäev);
                // The import runs before the kood check, so rows returned alongside kood 2 are
                // still stored, and then the caller gets onError with vastus.tekst.
                db.importSaatelehed((ArrayList<Saateleht>) vastus.andmed, kuupäev);
                if (vastus.kood == 2)
                    throw new Exception(vastus.tekst);
                onResult(vastus.andmed);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    public void getSaateleheProbleemid() {
        bgPoster.post(() -> {
            try {
                VeebiServer server = new VeebiServer(context);
                ServeriVastus vastus = server.getSaateleheProbleemid();
                if (vastus.kood == 2)
                    throw new Exception(vastus.tekst);
                try {
                    // Key 1 holds the packing-sheet problems as JSON, and the shared value cache
                    // is reloaded straight afterwards. A failure to save is ignored, and the call
                    // still reports success. Reload and set are one step, so that the visit problems'
                    // reload running beside it can't set an older read after it.
                    db.salvestaVäärtus(new Vaartus(
                            1,
                            new Gson().toJson(vastus.andmed))
                    );
                    synchronized (Vaartused.class) { Vaartused.setVäärtused(db.getVäärtused()); }
                } catch (Exception e) {
                }
                onResult(null);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Photos are uploaded only when the answer's kood is 1 and fotod is non-null. A photo whose
     * file is missing on disk is skipped.
     */
    public void lõpetaSaateleht(Saateleht saateleht, ArrayList<SaateleheProbleem> probleemid, ArrayList<Pilt> fotod, Crm crm) {
        bgPoster.post(() -> {
            try {
                VeebiServer server = new VeebiServer(context);
                ServeriVastus vastus = server.lõpetaSaateleht(saateleht, probleemid, crm);
                if (vastus.kood == 1 && fotod != null) {//saadetud ok
                    for (Pilt pilt : fotod) {
                        File f = FailiHaldus.getSaatelehePildiFail(pilt);
                        if (f.exists())
                            server.saadaPiltVeebi(pilt, f, crm);
                    }
                }
                // These Olekud fields are reset after any answer that does not throw, whatever its
                // kood. A photo upload that throws jumps to onError first and skips the reset.
                Olekud.autojuhiVisiidiAlgus = 0;
                Olekud.autojuhiVisiidiKlient = null;
                Olekud.autojuhiImportTehtud = 0;
                Olekud.eesmärkideLaadimiseAeg = 0;

                // The whole ServeriVastus is handed back so the caller can read kood and tekst
                // itself.
                onResult(vastus);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    public void importPlaneeritudVisiidid() {
        bgPoster.post(() -> {
            try {
                VeebiServer server = new VeebiServer(context);
                // Planned visits are imported first. A failure there reaches onError before the
                // saatelehed refresh is tried.
                TellikmaDB.getInstance(context)
                        .importKmaPlaneeritudCrm(
                                server.importPlaneeritudCrm()
                        );
                if (Seaded.kasPiimaautoJuht()) {
                    ServeriVastus vastus = server.getSaatelehed(null);
                    // Unlike getSaatelehed, a null or non-1 answer is passed over quietly here,
                    // and the call still reports success.
                    if (vastus != null && vastus.kood == 1)
                        db.importSaatelehed((ArrayList<Saateleht>) vastus.andmed, null);
                }
                onResult(null);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Thin wrapper: the result is the raw String from the server, with no local storage.
     */
    public void getKliendiInfo(final String kliendikood) {
        bgPoster.post(() -> {
            try {
                VeebiServer server = new VeebiServer(context);
                String vastus = server.getKliendiInfo(kliendikood);
                onResult(vastus);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * The kood is not checked here, so every answer, including failure codes, reaches onResult for
     * the caller to inspect.
     */
    public void saadaTask(final Task task, Crm crm) {
        bgPoster.post(() -> {
            try {
                VeebiServer server = new VeebiServer(context);
                ServeriVastus vastus = server.saadaTask(task, crm);
                onResult(vastus);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    public void getKliendiAgendid(final String kliendikood) {
        bgPoster.post(() -> {
            try {
                VeebiServer server = new VeebiServer(context);
                ArrayList<Kasutaja> ss = server.importKliendiAgendid(kliendikood);
                onResult(ss);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    public void getTaskiPildid(final ArrayList<Pilt> pildid) {
        bgPoster.post(() -> {
            try {
                // The directory is created before the loop so each target file has a place to
                // land. A null pildid list throws inside the try and is reported through onError.
                File kataloog = new File(FailiHaldus.getTaskiPildiKataloog());
                kataloog.mkdirs();

                for (Pilt pilt : pildid) {
                    File fail = new File(kataloog, pilt.failinimi);
                    // A failed download is swallowed so one bad picture does not stop the rest.
                    // The call reports onResult(null) once the loop ends.
                    try {
                        new VeebiServer(context).getPildiFail(fail);
                    } catch (Exception e) {
                    }
                }
                onResult(null);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Neither onResult nor onError is called, so the listener and the sticky event are never
     * reached, and any failure is dropped.
     */
    public void importDokumendiLiigid() {
        bgPoster.post(() -> {
            try {
                VeebiServer server = new VeebiServer(context);
                String vastus = server.importDokumendiLiigid();
                Olekud.setDokLiigid(context, vastus);
            } catch (Exception e) {
            }
        });
    }

    /**
     * The context parameter shadows the field and is the one given to VeebiServer.
     */
    public void getInstallikasAsync(final Context context) {
        bgPoster.post(() -> {
            try {
                VeebiServer server = new VeebiServer(context);
                File vastus = server.getInstallikas();
                onResult(vastus);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    public void saadaCrm(final Crm crm, final boolean kõikDokumendid) {
        bgPoster.post(() -> {
            try {
                // progressMax comes from this one visit only. saadaMituCrm sums it over several
                // visits instead.
                progressMax = crm.getProgressMax();
                saadaCrmSync(crm, kõikDokumendid);
                onResult(null);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Example: with progressMax 4 and progress 0, uuendaProgress(1) makes progress 1 and posts
     * Math.round(1*100/4) = 25; a third such call posts 75. A zero step changes nothing and posts
     * nothing.
     */
    private void uuendaProgress(int samm) {
        progress += samm;
        if (samm > 0)
            EventBus.getDefault().post(new MessageEvent(28, Math.round(progress * 100 / progressMax)));
    }

    /**
     * Documents go before the visit itself. Exceptions are thrown to the caller rather than
     * reported, so saadaCrm, saadaMituCrm and saadaTööpäev decide how to finish.
     */
    private void saadaCrmSync(final Crm crm, final boolean kõikDokumendid) throws Exception {
        VeebiServer server = new VeebiServer(context);
        server.logAsync("crm");
        TellikmaDB db = TellikmaDB.getInstance(context);
        //saadame müügitellimused
        if (crm.ID > 0) {
            ArrayList<Dokument> dokumendid = db.getDokumendid(crm.ID);
            for (Dokument dok : dokumendid) {
                if (!dok.kasSaatmataJaVõibSaata()) continue;
                if (dok.liik == 7 || kõikDokumendid)//muud liigid ainult siis, kui saadetakse kõik dokumendid
                    saadaDokumentSync(dok);
            }
        }

        //seejärel visiit ise
        if (crm.lõpp > 0) {
            // olek 3 is saved before any upload. A throw anywhere before saadaCrm returns leaves
            // the visit stored at 3, and olek 1 is saved only after that call succeeds.
            crm.olek = 3;
            db.salvestaCrm(crm);

            File[] failid = crm.getPiltideFailid();
            if (failid != null) {
                // The client FTP upload runs first, so crm.piltdeAadressidFtps and pildidSaadetud
                // are already set on crm when server.saadaCrm(crm) is called below.
                if (Seaded.kasutaja.kasPiltideSaatmineKliendiServerisse()) {
                    saadaPildidKliendiFtp(crm, failid);
                }
                if (Seaded.kasutaja.kasPiltideSaatmineKmaServerisse()) {
                    // Each file counts one progress step, even when no Pilt record matches its
                    // name and nothing is uploaded.
                    for (File failFail : failid) {
                        Pilt pilt = db.getPilt(failFail.getName());
                        if (pilt != null)
                            server.saadaPiltVeebi(pilt, failFail, crm);
                        uuendaProgress(1);
                    }
                }
            }
            server.saadaCrm(crm);
            crm.olek = 1;
            db.salvestaCrm(crm);
            // The last step accounts for the visit itself, after its pictures.
            uuendaProgress(1);

            Olekud.eesmärkideLaadimiseAeg = 0;
        }
    }

    /**
     * Unlike most public methods, this one runs synchronously on the caller's thread and reports
     * nothing to the listener. saadaCrmSync calls it from the background task.
     */
    public void saadaPildidKliendiFtp(Crm crm, File[] failid) {
        // The list is cleared first so a repeated send does not pile up addresses. It is cleared
        // even when failid is null.
        crm.piltdeAadressidFtps.clear();
        if (failid == null) return;
        FtpServer server = new FtpServer(context);
        for (File failFail : failid) {
            String taskiOlek = crm.getFtpKataloog();
            String failinimi = failFail.getName();
            Uri kataloog = Uri.parse(Seaded.kasutaja.ftpAadress
                    + Seaded.ftpVisiidiPiltideKataloog
                    + File.separator + taskiOlek);
            // For kasEestiPagar, a picture with a database record is named
            // firstWord_clientName_timestamp.jpg. The timestamp uses the yyyyMMddHHmmss pattern,
            // and forbidden characters are stripped by eemaldaFailiNimesKeelatudMärgid. A
            // non-blank kampaania redirects it to the campaign folder. An unknown client leaves
            // the middle empty, giving firstWord__timestamp.jpg.
            if (Seaded.kasEestiPagar()) {
                Pilt pilt = db.getPilt(failFail.getName());
                if (pilt != null) {
                    String klientNimi = "";
                    if (!pilt.kampaania.trim().isEmpty()) {//saadame kampaania kataloogi
                        kataloog = Uri.parse(Seaded.kasutaja.ftpAadress
                                + Seaded.ftpKampaaniaPiltideKataloog
                                + File.separator + pilt.kampaania);
                    }
                    Klient klient = db.getKlient(pilt.kliendikood);
                    if (klient != null) {
                        klientNimi = klient.nimi;
                    }
                    String kasutajaNimi = Seaded.kasutaja.eesnimi;
                    // The length check matters for an eesnimi made only of spaces: split then
                    // returns an empty array, and the whole eesnimi is kept. Otherwise the text
                    // before the first space is used.
                    if (Seaded.kasutaja.eesnimi.split(" ").length > 0) {
                        kasutajaNimi = Seaded.kasutaja.eesnimi.split(" ")[0];
                    }
                    failinimi = Util.eemaldaFailiNimesKeelatudMärgid(
                            kasutajaNimi + "_" + klientNimi + "_" +
                                    new SimpleDateFormat("yyyyMMddHHmmss").format(pilt.aeg) + ".jpg"
                    );
                }
            }
            // A failed upload is only logged with the file name. The loop goes on, and the path
            // and pildidSaadetud are still set below.
            try {
                server.upload(kataloog, failFail, failinimi);
            } catch (Exception e) {
                VeebiServer.vealogAsync(e.getMessage(), "saadaPildid " + failFail.getName());
            }
            // Uri.getPath drops the scheme and host of ftpAadress, so only the folder path plus
            // the file name is recorded.
            crm.piltdeAadressidFtps.add(kataloog.getPath() + File.separator + failinimi);
            crm.pildidSaadetud = true;
            uuendaProgress(1);
        }
    }

    public void saadaMituCrm(final ArrayList<Crm> crmid, final boolean kõikDokumendid) {
        bgPoster.post(() -> {
            try {
                // progressMax is summed before any send, so the percentage spans the whole batch.
                // Example: visits with getProgressMax 3 and 5 give progressMax 8, and each step
                // adds 12.5%.
                progressMax = 0;
                for (Crm crm : crmid) {
                    progressMax += crm.getProgressMax();
                }
                // The first visit that throws stops the loop. Earlier visits stay sent, and the
                // caller gets onError.
                for (Crm crm : crmid) {
                    saadaCrmSync(crm, kõikDokumendid);
                }
                onResult(null);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    private void saadaDokumentSync(Dokument dokument) throws Exception {
        TellikmaDB db = TellikmaDB.getInstance(context);

        // Rows are read before the delivery-date check. A failed tarneKpvKontroll throws
        // R.string.tarneaeg before olek is touched, leaving the document unchanged.
        ArrayList<DokumendiRida> read = db.getDokumendiRead(dokument.ID);

        if (!dokument.tarneKpvKontroll())
            throw new Exception(context.getString(R.string.tarneaeg));

        // olek 3 is stored before the network call, so a throw from saadaDokument leaves the
        // document at 3. saadaEvent and saadaTelemaVisiidid pick up documents at 0 or 3 again.
        dokument.olek = 3;
        db.salvestaDokument(dokument);

        VeebiServer server = new VeebiServer(context);
        ServeriVastus vastus = server.saadaDokument(dokument, read);
        // kmaID is replaced only by a non-empty dokID. Otherwise its earlier value is kept.
        if (vastus != null && vastus.dokID.length() > 0)
            dokument.kmaID = vastus.dokID;
        dokument.olek = 2;
        db.salvestaDokument(dokument);
    }

    public void getTaskid(final String kliendikood) {
        bgPoster.post(() -> {
            try {
                VeebiServer server = new VeebiServer(context);
                ArrayList<Task> vastus = server.importTaskid(kliendikood);
                onResult(vastus);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    public void saadaDokument(Dokument dokument) {
        bgPoster.post(() -> {
            try {
                VeebiServer server = new VeebiServer(context);
                server.logAsync("dokument");

                saadaDokumentSync(dokument);

                // The stock refresh runs after the document is already at olek 2, so a failure
                // here still reports onError for a document that was sent.
                if (Seaded.kasTelema) {
                    new TelemaServer(context).importLaoseisud();
                }
                if (Seaded.kasEstover() && dokument.liik == 2) {
                    server = new VeebiServer(context);
                    server.logAsync("pdf");
                    // For Estover sales documents of kind 2, the result is the PDF file. For
                    // every other document it is null.
                    File pdfByteArray = server.getDokPdf(dokument, TellikmaDB.getInstance(context).getDokumendiRead(dokument.ID));
                    onResult(pdfByteArray);
                } else {
                    onResult(null);
                }
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    public void saadaDokumendid(ArrayList<Dokument> dokumendid) {
        bgPoster.post(() -> {
            VeebiServer server = new VeebiServer(context);
            server.logAsync("dokumendid");
            try {
                // Documents are sent in list order, and the first failure stops the rest. Earlier
                // ones stay at 2, and the failing one stays at 3, or unchanged if its date check
                // failed.
                for (Dokument dokument : dokumendid) {
                    saadaDokumentSync(dokument);
                }
                if (Seaded.kasTelema) {
                    new TelemaServer(context).importLaoseisud();
                }
                onResult(null);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Result is the raw String from the server.
     */
    public void getEesmärgid() {
        bgPoster.post(() -> {
            try {
                VeebiServer server = new VeebiServer(context);
                String v = server.getEesmärgid();
                onResult(v);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    public void getKaubaInfo(final String kood, final String triipkood) {
        bgPoster.post(() -> {
            try {
                VeebiServer server = new VeebiServer(context);
                String v = server.getKaubaInfo(kood, triipkood);
                onResult(v);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    public void getViimasedTellimused(final String kliendikood) {
        bgPoster.post(() -> {
            try {
                VeebiServer server = new VeebiServer(context);
                String v = server.getViimasedTellimused(kliendikood);
                onResult(v);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Rows come straight from the server for dokID and are not written to the local database.
     */
    public void getDokumendiRead(final long dokID) {
        bgPoster.post(() -> {
            try {
                VeebiServer server = new VeebiServer(context);
                ArrayList<DokumendiRida> v = server.importDokumendiRead(dokID);
                onResult(v);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * The parameter named server is passed along with Seaded.getAdminServer(). The caller gets
     * andmed only for kood 1, and null for any other or a null answer.
     */
    public void getAdmin(final String server) {
        bgPoster.post(() -> {
            try {
                VeebiServer s = new VeebiServer(context);
                ServeriVastus vastus = s.getAdmin(Seaded.getAdminServer(), server);
                onResult(vastus != null && vastus.kood == 1 ? vastus.andmed : null);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * A null answer counts as success with a null result. Any kood other than 1 throws tekst,
     * which is stricter than the methods that only test for kood 2.
     */
    public void getDokumendiFailBase64(final Dokument dok) {
        bgPoster.post(() -> {
            try {
                VeebiServer s = new VeebiServer(context);
                ServeriVastus vastus = s.getDokumendiFailBase64(dok);
                if (vastus != null) {
                    if (vastus.kood != 1)
                        throw new Exception(vastus.tekst);
                    onResult(vastus.fail);
                } else {
                    onResult(null);
                }
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Mirrors getSaateleheProbleemid but stores under key 2. It reloads the cache under the same
     * Vaartused.class lock.
     */
    public void getCrmProbleemid() {
        bgPoster.post(() -> {
            try {
                VeebiServer server = new VeebiServer(context);
                ServeriVastus vastus = server.getCrmProbleemid();
                if (vastus.kood == 2)
                    throw new Exception(vastus.tekst);
                try {
                    db.salvestaVäärtus(new Vaartus(
                            2,
                            new Gson().toJson(vastus.andmed))
                    );
                    synchronized (Vaartused.class) { Vaartused.setVäärtused(db.getVäärtused()); }
                } catch (Exception e) {
                }
                onResult(null);
            } catch (Exception e) {
                onError(e);
            }
        });

    }

    /**
     * The whole ServeriVastus goes back for any kood except 2, which becomes onError with tekst.
     */
    public void getKasutaja(String kasutajanimi, String parool, String imei, Kasutaja kasutaja) {
        bgPoster.post(() -> {
            try {
                VeebiServer s = new VeebiServer(context);
                ServeriVastus vastus = s.getLogin(kasutajanimi, parool, imei, kasutaja);
                if (vastus.kood == 2)
                    throw new Exception(vastus.tekst);
                onResult(vastus);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Only values 10 and 20 do any work. Any other value does nothing and still reports
     * onResult(null).
     */
    public void importMasterData(final int andmetüüp) {
        bgPoster.post(() -> {
            try {
                VeebiServer v = new VeebiServer(context);
                switch (andmetüüp) {
                    case 10:
                        v.logAsync("masterdata");
                        // With Telema, masterdata is imported and then kustutaVanadFotod runs.
                        // Otherwise VeebiServer.importData is used.
                        if (Seaded.kasTelema) {
                            new TelemaServer(context).importMasterdata();
                            FailiHaldus.kustutaVanadFotod(context);
                        } else
                            v.importData();
                        break;
                    case 20:
                        v.importKaupadePildid();
                }
                onResult(null);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Uses the db argument rather than the field.
     */
    public void saadaSaatmata(SaatmataParing saatmataPuu4ring, TellikmaDB db) {
        bgPoster.post(() -> {
            try {
                // A null request or an empty sisu counts as done, with a null result and no
                // network call.
                if (saatmataPuu4ring == null || saatmataPuu4ring.sisu.length() == 0) {
                    onResult(null);
                    return;
                }
                VeebiServer server = new VeebiServer(context);
                ServeriVastus vastus = server.korduvSaatmine(saatmataPuu4ring);
                if (vastus.kood == 2)
                    throw new Exception(vastus.tekst);
                // The stored request is deleted only after a non-2 answer, so a failed resend
                // keeps it for the next attempt.
                db.kustutaSaatmataPäring(saatmataPuu4ring.id);
                onResult(vastus);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    public void saadaTööpäev(Crm crm, Dokument dokument) {
        bgPoster.post(() -> {
            try {
                // When a document is given, it is sent first, then the survey pictures are
                // uploaded with crm, and only after all of that is the local document deleted.
                if (dokument != null) {
                    saadaDokumentSync(dokument);
                    VeebiServer s = new VeebiServer(context);
                    for (Pilt pilt : ToopaevaKusitlus.getPildid(context)) {
                        File f = ToopaevaKusitlus.koostaKüsitlusePildiFail(context, pilt.failinimi);
                        if (f.exists())
                            s.saadaPiltVeebi(pilt, f, crm);
                    }
                    db.kustutaDokument(dokument.ID);
                }
                // The visit goes through saadaCrmSync with kõikDokumendid false, and survey
                // pictures are deleted only after it returns.
                saadaCrmSync(crm, false);
                ToopaevaKusitlus.kustutaPildid(context);
                // Toggles the field: a positive päevAlustatud becomes 0, and 0 or a negative value
                // becomes the current time in milliseconds.
                Seaded.kasutaja.päevAlustatud = Seaded.kasutaja.päevAlustatud > 0 ? 0 : System.currentTimeMillis();
                try {
                    // A non-numeric läbisõit, such as "" or "12 km", throws NumberFormatException,
                    // which is swallowed so the previous value is kept.
                    Seaded.kasutaja.läbisõit = Integer.parseInt(crm.läbisõit);
                } catch (Exception e) {
                }
                // Saved after the toggle and mileage update, so both are stored together.
                new KasutajadDB(context).salvestaKasutaja(Seaded.kasutaja);
                if (Seaded.kasG4S())
                    Olekud.sisestatudLäbisõit = 0;
                onResult(null);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    public void importKliendiAndmed(String kliendikood) {
        bgPoster.post(() -> {
            try {
                // Telema handles the whole client import. Otherwise the price list comes from a
                // VeebiServer built without a context.
                if (Seaded.kasTelema) {
                    new TelemaServer(context).importKliendiAndmed(kliendikood);
                } else {
                    TellikmaDB.getInstance(context).importHinnakiri(
                            kliendikood,
                            new VeebiServer().importHinnakiri(kliendikood)
                    );
                    if (Seaded.kasKaubaTunnused()) {
                        VeebiServer v = new VeebiServer(context);
                        ServeriVastus vastus = v.importKaubaTunnused(kliendikood);
                        // Kaubatunnused are stored only for a kood 1 answer with data. Any other
                        // answer is passed over without an error.
                        if (vastus != null && vastus.kood == 1 && vastus.andmed != null)
                            TellikmaDB.getInstance(context).importKaubaTunnused(
                                    kliendikood, (ArrayList) vastus.andmed);
                    }
                }
                onResult(null);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Without Telema this does nothing and still reports success.
     */
    public void importLaoseisud() {
        bgPoster.post(() -> {
            try {
                if (Seaded.kasTelema) {
                    new TelemaServer(context).importLaoseisud();
                }
                onResult(null);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Built with the no-argument VeebiServer constructor, unlike most methods here.
     */
    public void getKüsitluseVastused(String küsitluseKood, long küsitluseEventId) {
        bgPoster.post(() -> {
            try {
                VeebiServer s = new VeebiServer();
                ArrayList<GallupiVastus> vastus = s.getKüsitluseVastused(küsitluseKood, küsitluseEventId);
                onResult(vastus);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * kood 2 becomes onError. Any other kood returns andmed as it is, which may be null.
     */
    public void getVeoringid() {
        bgPoster.post(() -> {
            try {
                VeebiServer server = new VeebiServer(context);
                ServeriVastus vastus = server.getVeoringid();
                if (vastus.kood == 2)
                    throw new Exception(vastus.tekst);
                onResult(vastus.andmed);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    public void getLaoseisud() {
        // Set on the calling thread before posting, so the time is recorded even if the load fails
        // or the answer is not kood 1.
        Olekud.laoseisuLaadimiseAeg = System.currentTimeMillis();
        bgPoster.post(() -> {
            try {
                VeebiServer server = new VeebiServer(context);
                ServeriVastus vastus = server.importLaoseisud();
                if (vastus.kood == 1) {
                    ArrayList<Kaup> kaubad = (ArrayList<Kaup>) vastus.andmed;
                    // Rows are written in batches of 1000, with a 100 ms pause after each full
                    // batch. Example: 2500 rows give 1000 and 1000 inside the loop, then the
                    // remaining 500 after it. A non-1 kood imports nothing and still reports
                    // success.
                    if (kaubad != null && kaubad.size() > 0) {
                        ArrayList<Kaup> reaPakett = new ArrayList<>();
                        for (Kaup kaup : kaubad) {
                            reaPakett.add(kaup);
                            if (reaPakett.size() >= 1000) {
                                TellikmaDB.getInstance(context).importLaoseisud(reaPakett);
                                reaPakett.clear();
                                Thread.sleep(100);
                            }
                        }
                        if (reaPakett.size() > 0) {
                            TellikmaDB.getInstance(context).importLaoseisud(reaPakett);
                        }
                    }
                }
                onResult(null);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    public void getTarneviisid(String kliendikood) {
        bgPoster.post(() -> {
            try {
                VeebiServer server = new VeebiServer(context);
                ServeriVastus vastus = server.getTarneviisid(kliendikood);
                // A non-1 kood gives a null result rather than an error. getPartiid and
                // getDokProbleemid follow the same rule.
                if (vastus.kood == 1) {
                    onResult(vastus.andmed);
                } else {
                    onResult(null);
                }
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Downloads are left to downloadKaupadePildid, and the result is null.
     */
    public void getKaupadePildid(ArrayList<Kaup> kaubad) {
        bgPoster.post(() -> {
            try {
                VeebiServer server = new VeebiServer(context);
                server.downloadKaupadePildid(kaubad);
                onResult(null);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    public void getPartiid(String kaubakood) {
        bgPoster.post(() -> {
            try {
                VeebiServer server = new VeebiServer(context);
                ServeriVastus vastus = server.getPartiid(kaubakood);
                if (vastus.kood == 1) {
                    onResult(vastus.andmed);
                } else {
                    onResult(null);
                }
            } catch (Exception e) {
                onError(e);
            }
        });
    }


    public void saadaNote(Task task) {
        bgPoster.post(() -> {
            try {
                new TelemaServer(context).saadaNote(task);
                // After a Telema send, a task at olek 2 is deleted locally, and any other task is
                // set to 1 and saved. A failed send leaves the task untouched.
                if (task.olek == 2) {
                    db.kustutaTask(task.ID);
                } else {
                    task.olek = 1;
                    db.salvestaTask(task);
                }
                onResult(null);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    public void saadaEvent(Crm crm) {
        bgPoster.post(() -> {
            try {
                VeebiServer server = new VeebiServer(context);
                TelemaServer serverTelema = new TelemaServer(context);
                server.logAsync("crm");
                TellikmaDB db = TellikmaDB.getInstance(context);
                //dokumendid
                try {
                    ArrayList<Dokument> dokumendid = db.getDokumendid(crm.ID);
                    for (Dokument dok : dokumendid) {
                        // Each document at olek 0 or 3 goes through the same steps as
                        // saadaDokumentSync, written inline here with the Telema-aware
                        // VeebiServer.
                        if (dok.olek == 0
                                || dok.olek == 3) {
                            ArrayList<DokumendiRida> read = db.getDokumendiRead(dok.ID);
                            if (!dok.tarneKpvKontroll()) {
                                throw new Exception(context.getString(R.string.tarneaeg));
                            }
                            dok.olek = 3;
                            db.salvestaDokument(dok);

                            ServeriVastus vastus = server.saadaDokument(dok, read);
                            if (vastus != null && vastus.dokID.length() > 0) {
                                dok.kmaID = vastus.dokID;
                            }
                            dok.olek = 2;
                            db.salvestaDokument(dok);
                        }
                        // Any document still not at 2 after this step, for example one at olek 1,
                        // aborts before the visit is sent.
                        if (dok.olek != 2)
                            throw new Exception(context.getString(R.string.teade_crmSaatmineTellimusPooleli));
                    }
                    // The visit is stored at 3 around the Telema send and at 1 once it returns. A
                    // throw leaves it at 3.
                    crm.olek = 3;
                    db.salvestaCrm(crm);
                    //külastus
                    serverTelema.saadaEvent(crm);
                    crm.olek = 1;
                    db.salvestaCrm(crm);
                } catch (Exception e) {
                    // Rethrown unchanged so the outer catch reports it through onError.
                    throw e;
                }
                // A stock refresh failure is swallowed because the visit has already been sent,
                // and the call still succeeds.
                try {
                    if (Seaded.kasTelema)
                        serverTelema.importLaoseisud();
                } catch (Exception e) {
                }
                onResult(null);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Timestamp and batching work as in getLaoseisud, here for client balances.
     */
    public void getKliendiseisud() {
        Olekud.kliendiseisuLaadimiseAeg = System.currentTimeMillis();
        bgPoster.post(() -> {
            try {
                VeebiServer server = new VeebiServer(context);
                ServeriVastus vastus = server.importKliendiSeisud();
                if (vastus.kood == 1) {
                    ArrayList<Klient> kliendid = (ArrayList<Klient>) vastus.andmed;
                    if (kliendid != null && kliendid.size() > 0) {
                        ArrayList<Klient> reaPakett = new ArrayList<>();
                        for (Klient klient : kliendid) {
                            reaPakett.add(klient);
                            if (reaPakett.size() >= 1000) {
                                TellikmaDB.getInstance(context).importKliendiseisud(reaPakett);
                                reaPakett.clear();
                                Thread.sleep(100);
                            }
                        }
                        if (reaPakett.size() > 0) {
                            TellikmaDB.getInstance(context).importKliendiseisud(reaPakett);
                        }
                    }
                }
                onResult(null);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * The context parameter is used for FtpServer, and the upload is given no explicit file name,
     * unlike saadaPildidKliendiFtp.
     */
    public void saadaFtpFail(Context context, Uri kataloog, File fail) {
        bgPoster.post(() -> {
            try {
                new FtpServer(context).upload(kataloog, fail);
                onResult(null);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * The result is whatever importProfile returns for kasutaja.
     */
    public void getTelemaProfiil(Kasutaja kasutaja, Context context) {
        bgPoster.post(() -> {
            try {
                onResult(new TelemaServer(context).importProfile(kasutaja));
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    public void getDokProbleemid() {
        bgPoster.post(() -> {
            try {
                VeebiServer server = new VeebiServer(context);
                ServeriVastus vastus = server.getDokProbleemid();
                if (vastus.kood == 1) {
                    onResult(vastus.andmed);
                } else {
                    onResult(null);
                }
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    public void saadaTelemaMüügiedendusDokument(Dokument dok) {
        bgPoster.post(() -> {
            try {
                TellikmaDB db = TellikmaDB.getInstance(context);
                dok.olek = 3;
                db.salvestaDokument(dok);

                VeebiServer server = new VeebiServer(context);

                ServeriVastus vastus = server.saadaDokument(dok, db.getDokumendiRead(dok.ID));
                // Code 2 leaves the document at state 3, so it can be sent again. Under Telema
                // saadaDokument returns null for every document (liik 11/12 go to TelemaServer.saadaInvrpt).
                if (vastus != null && vastus.kood == 2)
                    throw new Exception(vastus.tekst);

                dok.olek = 2;
                db.salvestaDokument(dok);
                onResult(vastus);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    public void saadaTelemaKliendikaardiDokument(Dokument dok) {
        bgPoster.post(() -> {
            try {
                TellikmaDB db = TellikmaDB.getInstance(context);
                // olek 3 is stored before the Telema send and 2 after it, with an empty row list
                // sent.
                dok.olek = 3;
                db.salvestaDokument(dok);

                new TelemaServer(context).saadaDokument(dok, new ArrayList<DokumendiRida>());
                dok.olek = 2;
                db.salvestaDokument(dok);
                onResult(null);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    public void saadaTelemaVisiidid() {
        bgPoster.post(() -> {
            VeebiServer server = new VeebiServer(context);
            server.logAsync("visiidid");
            try {
                VeebiServer serverVeebi = new VeebiServer(context);
                TellikmaDB db = TellikmaDB.getInstance(context);
                // Each event from getEvents(0) is handled in turn, and the first throw stops the
                // whole run.
                ArrayList<Crm> eventid = db.getEvents(0);
                for (Crm crm : eventid) {
                    // && binds tighter than ||, so a visit is skipped when it has no positive
                    // lõpp, or when photos are mandatory and it has none.
                    if (crm.lõpp <= 0 ||
                            Seaded.kasutaja.visiidiFotoKohustuslik && crm.getPiltideArv() == 0)
                        continue;
                    //dokumendid
                    ArrayList<Dokument> dokumendid = db.getDokumendid(crm.ID);
                    // Same document rules as saadaEvent: 0 or 3 is sent, and any document left off
                    // 2 aborts the run.
                    for (Dokument dok : dokumendid) {
                        if (dok.olek == 0
                                || dok.olek == 3) {
                            ArrayList<DokumendiRida> read = db.getDokumendiRead(dok.ID);
                            if (!dok.tarneKpvKontroll()) {
                                throw new Exception(context.getString(R.string.tarneaeg));
                            }
                            dok.olek = 3;
                            db.salvestaDokument(dok);

                            ServeriVastus vastus = serverVeebi.saadaDokument(dok, read);
                            if (vastus != null && vastus.dokID.length() > 0) {
                                dok.kmaID = vastus.dokID;
                            }
                            dok.olek = 2;
                            db.salvestaDokument(dok);
                        }
                        if (dok.olek != 2)
                            throw new Exception(context.getString(R.string.teade_crmSaatmineTellimusPooleli));
                    }
                    crm.olek = 3;
                    db.salvestaCrm(crm);
                    //külastus
                    new TelemaServer(context).saadaEvent(crm);
                    crm.olek = 1;
                    db.salvestaCrm(crm);
                }
                // Unlike saadaEvent, a stock refresh failure here reaches onError even though
                // every visit was sent.
                if (Seaded.kasTelema)
                    new TelemaServer(context).importLaoseisud();
                onResult(null);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * The local kliendijuures record for crm.kliendikood is deleted only after saadaCrm returns.
     */
    public void saadaKliendiJuures(final Crm crm) {
        bgPoster.post(() -> {
            try {
                VeebiServer server = new VeebiServer(context);
                server.saadaCrm(crm);
                db.kustutaKliendijuures(crm.kliendikood);
                onResult(null);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    public void saadaKaubavedu(PiimaautoViewModel model, ArrayList<Pilt> fotod) {
        bgPoster.post(() -> {
            try {
                VeebiServer server = new VeebiServer(context);
                // Works like lõpetaSaateleht: photos are uploaded only on kood 1 and attached to
                // model.getCrm(). The two Olekud fields are reset for any answer that does not
                // throw.
                ServeriVastus vastus = server.saadaKaubavedu(model);
                if (vastus.kood == 1) {
                    if (fotod != null) {
                        for (Pilt pilt : fotod) {
                            File f = FailiHaldus.getSaatelehePildiFail(pilt);
                            if (f.exists())
                                server.saadaPiltVeebi(pilt, f, model.getCrm());
                        }
                    }
                }
                Olekud.eesmärkideLaadimiseAeg = 0;
                Olekud.autojuhiImportTehtud = 0;
                onResult(vastus);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

    /**
     * Registers the imei with the server, and the result is null.
     */
    public void registreeriPiimaautoJuht(String imei) {
        bgPoster.post(() -> {
            try {
                new VeebiServer(context).registreeriPiimaautoJuht(imei);
                onResult(null);
            } catch (Exception e) {
                onError(e);
            }
        });
    }

}
