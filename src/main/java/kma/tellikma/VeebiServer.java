/*
 * Talks to the back-end server for the sales app: it downloads clients, goods, prices, packages,
 * questionnaires, tasks, visits and delivery sheets, and it uploads orders, visits, task results,
 * pictures, GPS fixes and log lines. Most requests get their URL from getHttpUrlBuilder, which
 * adds op, omanik, kasutaja and parool. Newer calls go through getJson, which wraps a payload in a
 * JSON envelope with the same credentials and posts it as a multipart field; older calls send
 * plain GETs. Replies are parsed into data objects, either directly or through parseServeriVastus,
 * whose op argument picks the parser for the andmed array. importData runs a full sync in a fixed
 * order and reports progress over EventBus. The static AndmeteOotamiseDialog.katkesta flag can
 * cancel it between steps, and also during large downloads.
 */
package kma.tellikma;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import kma.tellikma.common.BaseServer;
import kma.tellikma.common.MessageEvent;
import kma.tellikma.controls.AndmeteOotamiseDialog;
import kma.tellikma.data.Admin;
import kma.tellikma.data.Crm;
import kma.tellikma.data.CrmProbleem;
import kma.tellikma.data.DokLiik;
import kma.tellikma.data.DokProbleem;
import kma.tellikma.data.DokumendiRida;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.Filter;
import kma.tellikma.data.Gallup;
import kma.tellikma.data.GallupiKusimus;
import kma.tellikma.data.GallupiVastus;
import kma.tellikma.data.HinnakirjaKaup;
import kma.tellikma.data.Kampaania;
import kma.tellikma.data.Kasutaja;
import kma.tellikma.data.KasutajadDB;
import kma.tellikma.data.KaubaTunnus;
import kma.tellikma.data.Kaubagrupp;
import kma.tellikma.data.Kaup;
import kma.tellikma.data.Klient;
import kma.tellikma.data.Pakend;
import kma.tellikma.data.Partii;
import kma.tellikma.data.Pilt;
import kma.tellikma.data.PlaneeritudCrm;
import kma.tellikma.data.SaateleheProbleem;
import kma.tellikma.data.Saateleht;
import kma.tellikma.data.SaatmataParing;
import kma.tellikma.data.ServeriVastus;
import kma.tellikma.data.Tarneviis;
import kma.tellikma.data.Task;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.data.Veoring;
import kma.tellikma.logistika.PiimaautoViewModel;
import kma.tellikma.usecase.FailiHaldus;
import kma.tellikma.usecase.KliendiJuuresViibimised;

import okhttp3.ConnectionPool;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VeebiServer extends BaseServer {

    /**
     * Operation codes. Each one is sent as the op query parameter or as the op field of the JSON
     * envelope, and the server uses it to choose a handler. parseServeriVastus also switches on
     * some of these codes to decide how to read the andmed payload, so a code used in both places
     * must keep the same value.
     */
    public static final int VERSIOONI_UUENDUS = 1;

    public static final int IMPORTKLIENDID = 3;
    public static final int IMPORTKAUBAD = 4;
    public static final int SAADATELLIMUS = 5;
    public static final int KLIENDIINFO = 6;
    public static final int KAUBAINFO = 7;

    public static final int KLIENDIHIND = 8;
    public static final int KLIENDIHINNAKIRI = 9;
    public static final int IMPORTMASTERDATA = 10;

    public static final int LOGI = 11;
    public static final int SAADACRM = 12;
    public static final int IMPORTCRM = 13;

    private static final int IMPORTSEADED = 14;
    private static final int IMPORTKÜSITLUSED = 15;
    private static final int SAADAKÜSITLUS = 16;
    private static final int IMPORTPAKENDID = 17;
    public static final int IMPORTPILDID = 20;
    public static final int IMPORTTASKID = 21;
    public static final int SAADATASK = 22;
    public static final int VIIMASEDTELLIMUSED = 23;
    public static final int IMPORTDOKUMENDIREAD = 24;
    public static final int IMPORTKLIENDIAGENDID = 25;
    public static final int SAADAPILT2 = 26;

    private static final int PDF = 29;

    private static final int IMPORTTAGID = 50;

    public static final int EESMÄRGID = 40;

    public static final int PILT = 39;
    public static final int SAATELEHED = 36;
    public static final int SAATELEHEPROBLEEMID = 37;
    public static final int LÕPETA_SAATELEHT = 38;
    public static final int ADMIN = 41;
    public static final int GPS = 42;
    public static final int CRMPROBLEEMID = 43;
    public static final int LOGIN = 44;
    public static final int VEORINGID = 45;
    public static final int KAUBATUNNUSED = 46;
    public static final int LAOSEISUD = 47;
    public static final int TARNEVIISID = 48;
    public static final int KLIENDISEISUD = 49;
    public static final int DOKPROBLEEMID = 51;

    public static final int KAUBA_VEDU = 52;
    public static final int AUTOJUHI_REGISTREERIMINE = 53;

    private static final int KÜSITLUSEVASTUSED = 18;
    private static final int IMPORTDOKUMENDILIIGID = 31;
    private static final int IMPORTDOKUMENDIFAIL = 33;
    private static final int VIGA = 30;
    private static final int PARTIID = 34;

    private static final int IMPORTKAMPAANIAD = 28;
    private static final int IMPORTKLIENDIKÜSITLUSED = 19;

    /**
     * This field is set only when Seaded.kasTelema is true and a context was given. saadaDokument
     * and getInstallikas call it without a null check whenever that flag is set, so the flag and
     * the constructor must agree.
     */
    TelemaServer telemaServer = null;

    /**
     * This field stays null when the instance is built without a context. Any method that reads or
     * stores local data then needs a context-built instance.
     */
    private TellikmaDB db;
    private Context context;

    /**
     * Leaves context, db and telemaServer null. Only members that touch none of them work on an
     * instance built this way.
     */
    public VeebiServer() {

    }

    /**
     * The database handle and the optional telemaServer are both derived from the context. This is
     * why passing null here disables every local-storage path and every localized error message.
     */
    public VeebiServer(Context context) {
        this.context = context;
        if (context != null) {
            db = TellikmaDB.getInstance(context);
        }
        if (Seaded.kasTelema && this.context != null) {
            telemaServer = new TelemaServer(this.context);
        }
    }

    public static String getUrl(int teabuv) {
        String url = Seaded.kasutaja.server + "?op=" + teabuv;
        url += "&omanik=" + URLEncoder.encode(Seaded.kasutaja.ettevõte);
        url += "&kasutaja=" + URLEncoder.encode(Seaded.kasutaja.kasutajanimi);
        // The URL is logged before the password is appended, so the log line holds every parameter
        // except parool.
        Util.log(url);
        url += "&parool=" + URLEncoder.encode(Seaded.kasutaja.parool);
        return url;
    }

    /**
     * kasutaja.server must be an absolute http or https URL, because HttpUrl.parse returns null
     * for anything else. addQueryParameter percent-encodes the values itself, so callers pass them
     * in raw form. Passing a Kasutaja other than Seaded.kasutaja lets getLogin authenticate
     * against a server before the current user is known.
     */
    public static HttpUrl.Builder getHttpUrlBuilder(int op, Kasutaja kasutaja) {
        HttpUrl.Builder httpBuilder = HttpUrl.parse(kasutaja.server).newBuilder();
        httpBuilder.addQueryParameter("op", op + "");
        httpBuilder.addQueryParameter("omanik", kasutaja.ettevõte);
        httpBuilder.addQueryParameter("kasutaja", kasutaja.kasutajanimi);
        httpBuilder.addQueryParameter("parool", kasutaja.parool);
        return httpBuilder;
    }

    public static HttpUrl.Builder getHttpUrlBuilder(int op) {
        return getHttpUrlBuilder(op, Seaded.kasutaja);
    }

    /**
     * Runs a full download in a fixed order. User settings come first, because parseSeaded
     * rewrites Seaded.kasutaja, and later steps read from it (autojuht, the picture server,
     * saabPilteLaadida). After that come clients, then goods, then planned visits, then delivery
     * sheets, then pictures. Each block downloads first and saves afterwards, and posts events 29
     * and 30 so the waiting dialog shows what is happening. Any exception, including a
     * cancellation from kasKatkestatud, aborts the rest of the sequence.
     */
    public void importData() throws Exception {
        setLaadimiseObjekt(context.getString(R.string.seaded));
        setLaadimiseOlek(context.getString(R.string.andmeteLaadimine));
        importKasutajaSeaded();

        // The client block runs when clients are selected or Filter.importKõik is set. The client
        // list, the questionnaires and the client-specific questionnaire tasks are always
        // refreshed together.
        if (Filter.importKliendid || Filter.importKõik) {
            // The timestamp is recorded before the request starts, so it marks when the refresh
            // began and not when it finished.
            Olekud.kliendiseisuLaadimiseAeg = System.currentTimeMillis();
            setLaadimiseObjekt(context.getString(R.string.kliendid));
            setLaadimiseOlek(context.getString(R.string.andmeteLaadimine));
            ArrayList<Klient> kliendud = importKliendid();
            setLaadimiseOlek(context.getString(R.string.salvestamine));
            db.importKliendid(kliendud);
            // Called right after the new client rows are stored, so that anything derived from the
            // old client list can be rebuilt.
            KliendiJuuresViibimised.kliendidMuutusid();
            setLaadimiseObjekt(context.getString(R.string.küsitlused));
            setLaadimiseOlek(context.getString(R.string.andmeteLaadimine));
            ArrayList<Gallup> gallupid = importKüsitlused();
            setLaadimiseOlek(context.getString(R.string.salvestamine));
            db.importGallupid(gallupid);

            setLaadimiseObjekt(context.getString(R.string.küsitlused));
            setLaadimiseOlek(context.getString(R.string.andmeteLaadimine));
            ArrayList<Task> taskid = importKliendiKüsitlused();
            setLaadimiseOlek(context.getString(R.string.salvestamine));
            db.importTaskid(taskid, null);
        }

        // One goods request fills three out-lists besides the goods list: groups, base prices and
        // default packages. The separate package request then adds the server-defined packages.
        // Because of this, default packages are written in a first pass and the explicit ones in a
        // second pass.
        if (Filter.importKaubad || Filter.importKõik) {
            ArrayList<Kaubagrupp> kaubagrupid = new ArrayList<Kaubagrupp>();
            ArrayList<HinnakirjaKaup> hinnakiri = new ArrayList<HinnakirjaKaup>();
            ArrayList<Pakend> pakendid = new ArrayList<Pakend>();
            Olekud.laoseisuLaadimiseAeg = System.currentTimeMillis();
            setLaadimiseObjekt(context.getString(R.string.kaubad));
            setLaadimiseOlek(context.getString(R.string.andmeteLaadimine));
            ArrayList<Kaup> kaubad = importKaubad(kaubagrupid, hinnakiri, pakendid);
            setLaadimiseOlek(context.getString(R.string.salvestamine));
            db.importKaubad(kaubad);
            db.importKaubagrupid(kaubagrupid);
            // Base prices are stored under Klient.baasKliendikood. This matches the client code
            // ParseBaashinnad writes into each row, and it keeps them apart from the per-client
            // price lists loaded by importHinnakiri.
            db.importHinnakiri(Klient.baasKliendikood, hinnakiri);
            db.importPakendid(pakendid);

            setLaadimiseOlek(context.getString(R.string.andmeteLaadimine));
            pakendid = importPakendid();
            setLaadimiseOlek(context.getString(R.string.salvestamine));
            db.importPakendid(pakendid);
        }

        setLaadimiseObjekt("");
        setLaadimiseOlek(context.getString(R.string.andmeteLaadimine));
        // Planned visits are always refreshed, whatever the Filter flags say.
        ArrayList<PlaneeritudCrm> planeeritudCrm = importPlaneeritudCrm();
        setLaadimiseOlek(context.getString(R.string.salvestamine));
        db.importKmaPlaneeritudCrm(planeeritudCrm);

        // Delivery sheets are fetched only for driver accounts. A reply whose kood is not 1 is
        // skipped without an error, and the previously stored sheets stay as they were.
        if (Seaded.kasutaja.autojuht) {
            setLaadimiseObjekt("");
            setLaadimiseOlek(context.getString(R.string.andmeteLaadimine));
            ServeriVastus teade = getSaatelehed(null);
            if (teade != null && teade.kood == 1) {
                // parseServeriVastus was given SAATELEHED, so andmed holds the list built by
                // parseSaatelehed, and this cast matches it.
                ArrayList<Saateleht> saatelehed = (ArrayList<Saateleht>) teade.andmed;
                db.importSaatelehed(saatelehed, null);
            }
            setLaadimiseOlek(context.getString(R.string.salvestamine));
        }

        // Pictures are fetched for every goods row now in the database, not only for the rows just
        // imported, because the list is read back with getKõikKaubad.
        if (Seaded.kasutaja.saabPilteLaadida() && Filter.importPildid) {
            setLaadimiseObjekt(context.getString(R.string.pildid));
            setLaadimiseOlek(context.getString(R.string.andmeteLaadimine));
            ArrayList<Kaup> kaubad = db.getKõikKaubad();
            downloadKaupadePildid(kaubad);
            setLaadimiseObjekt("");
        }

        // Clears both progress texts so the dialog does not keep showing the last step.
        setLaadimiseObjekt("");
        setLaadimiseOlek("");
    }

    /**
     * Picks the transport for goods pictures. The flag-based FTP route is checked first. Next
     * comes an address starting with "sftp", and anything else is downloaded over HTTP per item.
     * Because "sftp".startsWith("ftp") is false, an sftp address never takes the first branch
     * through the Telema test.
     */
    public void downloadKaupadePildid(ArrayList<Kaup> kaubad) throws Exception {
        // The picture directory is prepared before any transport runs, so that each branch can
        // write into it.
        FailiHaldus.koostaPildikataloog();
        if (Seaded.kasSvensky() || Seaded.kasCoolclips() || (Seaded.kasTelema && Seaded.kasutaja.getPildiServer().startsWith("ftp"))) {
            FtpServer ftpServer = new FtpServer(context);
            ftpServer.downloadKaupadePildid(kaubad);
            return;
        }
        if (Seaded.kasutaja.getPildiServer().startsWith("sftp")) {
            SFtpServer.downloadKaupadePildid(kaubad, context);
        } else {
            downloadKaupadePildidVeebist(kaubad);
        }
    }

    /**
     * Downloads one picture per goods row over HTTP. Before each item it posts the percentage of
     * items already handled: with four goods the events read 0, 25, 50 and 75, and none reads 100.
     * Errors on a single item are swallowed so that one bad picture does not stop the others. The
     * cancel check sits outside the try block, so a cancellation does leave the loop.
     */
    private void downloadKaupadePildidVeebist(ArrayList<Kaup> kaubad) throws Exception {
        double eelminee = 0;
        for (Kaup kaup : kaubad) {
            int edenemisProtsent = (int) Math.round(100d * eelminee / (kaubad.size() * 1d));
            EventBus.getDefault().post(new MessageEvent(28, edenemisProtsent));
            eelminee++;

            // Checked once per item, so pressing cancel takes effect before the next download
            // starts.
            kasKatkestatud();

            try {
                // Goods without a picture name are skipped without a request. They still count
                // toward the percentage, because the counter was already incremented.
                if (kaup.getPildiNimi().length() == 0) {
                    continue;
                }
                setLaadimiseObjekt(context.getString(R.string.pildid) + " (" + kaup.getPildiNimi() + ")");
                File fail = FailiHaldus.getKaubaPildiFail(kaup);
                downloadFile(kaup.getPildiUrl(), fail);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Posts event 29 with the text naming what is being loaded. The waiting dialog listens for it.
     */
    private void setLaadimiseObjekt(String laadimiseObjekt) {
        EventBus.getDefault().post(new MessageEvent(29, laadimiseObjekt));
    }

    /**
     * Posts event 30 with the current stage text, either loading or saving.
     */
    private void setLaadimiseOlek(String andmedOotamisePealkiri) {
        EventBus.getDefault().post(new MessageEvent(30, andmedOotamisePealkiri));
    }

    /**
     * Turns the shared dialog flag into an exception with a localized message. Every import entry
     * point calls this first, so a cancel set between steps stops the next request before it is
     * sent.
     */
    private void kasKatkestatud() throws Exception {
        if (AndmeteOotamiseDialog.katkesta) {
            throw new Exception(context.getString(R.string.katkestatud));
        }
    }

    /**
     * GET request through the progress client, so that byte counts reach the UI and a cancel can
     * interrupt the body while it is still downloading.
     */
    public ArrayList<Klient> importKliendid() throws Exception {
        kasKatkestatud();

        HttpUrl.Builder httpBuilder = getHttpUrlBuilder(IMPORTKLIENDID);
        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .build();

        // try-with-resources closes the response even when parsing throws. body().string() reads
        // the whole body into memory before parsing.
        try (Response response = getProgressHttpClient().newCall(request).execute()) {
            vigadeKäsitlus(response);
            String teade = response.body().string();
            return parseKliendid(teade);
        }
    }

    /**
     * A new client is built on every call. Its network interceptor replaces each response body
     * with a ProgressResponseBody, so every read of the body reports progress and checks for
     * cancellation.
     */
    private OkHttpClient getProgressHttpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(5, 30, TimeUnit.SECONDS))
                .readTimeout(60, TimeUnit.SECONDS)
                .addNetworkInterceptor(chain -> {
                    Response originalResponse = chain.proceed(chain.request());
                    return originalResponse.newBuilder()
                            .body(new ProgressResponseBody(originalResponse.body(), context))
                            .build();
                })
                .build();
    }

    /**
     * A response body that delegates type and length to the wrapped body. Its source passes each
     * read through a counting and cancelling ForwardingSource.
     */
    private static class ProgressResponseBody extends ResponseBody {

        private final ResponseBody responseBody;
        /**
         * Created lazily and then reused. A second wrapper around the same underlying source would
         * split the bytes between two buffers.
         */
        private BufferedSource bufferedSource;
        private Context context;

        ProgressResponseBody(ResponseBody responseBody, Context context) {
            this.responseBody = responseBody;
            this.context = context;
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public long contentLength() {
            return responseBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(source(responseBody.source()));
            }
            return bufferedSource;
        }

        /**
         * Counts the bytes read so far and posts event 31 at most once every 200 ms, plus once at
         * end of stream. For example, reads at 0, 50 and 250 ms post at 0 and 250 only, because
         * viimaseTeateAeg starts at 0 and the gap check passes immediately.
         */
        private Source source(Source source) {
            return new ForwardingSource(source) {
                long totalBytesRead = 0L;
                long viimaseTeateAeg = 0l;
                long teatePaus = 200l;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // At end of stream read returns -1. That value is not added, so the running
                    // total stays exact.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    // The end-of-stream case always posts, even inside the 200 ms window, so the
                    // UI gets a final event.
                    if (System.currentTimeMillis() - viimaseTeateAeg > teatePaus || bytesRead == -1) {
                        viimaseTeateAeg = System.currentTimeMillis();
                        // The final event carries 0 rather than the total, so listeners can tell
                        // that the stream has ended.
                        EventBus.getDefault().post(new MessageEvent(31, bytesRead != -1 ? totalBytesRead : 0));
                    }
                    // Throwing IOException from inside read makes OkHttp abort body().string().
                    // Cancellation therefore works in the middle of a large download, not only
                    // between requests.
                    kasKatkestatud();
                    return bytesRead;
                }
            };
        }

        /**
         * With a null context the flag is ignored and the download cannot be cancelled.
         */
        private void kasKatkestatud() throws IOException {
            if (AndmeteOotamiseDialog.katkesta && context != null) {
                throw new IOException(context.getString(R.string.katkestatud));
            }
        }
    }

    /**
     * Plain GET through the base client. There is no status check here, so whatever body the
     * server returns, including an error page, is handed back as text. importKasutajaSeaded relies
     * on this and treats only an empty body as a failure.
     */
    private String importJson(int op) throws IOException {
        HttpUrl.Builder httpBuilder = getHttpUrlBuilder(op);
        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .build();

        try (Response response = getOkHttpClient().newCall(request).execute()) {
            String teade = response.body().string();
            return teade;
        }
    }

    /**
     * Reads a JSON array of clients. If the whole text is not a JSON array, the raw payload is
     * logged and a localized format error is thrown. A single element that lacks kood or nimi
     * makes getString throw, and only that client is dropped.
     */
    public ArrayList<Klient> parseKliendid(String teade) throws Exception {
        ArrayList<Klient> kliendid = new ArrayList<Klient>();
        try {
            JSONArray array = new JSONArray(teade);
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject json = array.getJSONObject(i);
                    if (json != null) {
                        Klient klient = new Klient();
                        klient.kood = json.getString("kood");
                        klient.nimi = json.getString("nimi");
                        klient.aadress = getString(json, "aadress");
                        klient.telefon = getString(json, "telefon");
                        klient.email = getString(json, "email");
                        klient.kontaktEesnimi = getString(json, "kontaktisik");
                        // optDouble returns NaN when the key is missing, so absent numeric fields
                        // become NaN rather than 0.
                        klient.krediidilimiit = json.optDouble("limiit");
                        klient.makstaolevSumma = json.optDouble("makstasumma");
                        klient.võlgnevus = json.optDouble("võlgnevus");
                        klient.lisainfo2 = getString(json, "lisainfo");
                        klient.makseviis = getString(json, "makseviis");
                        klient.maksetingimus = getString(json, "maksetingimus");
                        klient.minSumma = json.optDouble("miinimumsumma");
                        // Only the number 1 turns price locking on. A missing key gives 0 and
                        // therefore false.
                        klient.hinnadLukus = json.optInt("hinnadlukus") == 1;
                        klient.dokumendiLiigid = getString(json, "dokliigid");

                        // The coordinates are set only when present, so the Klient defaults remain
                        // for clients without a location.
                        if (json.has("laiuskraad")) {
                            klient.laiuskraad = json.getDouble("laiuskraad");
                        }
                        if (json.has("pikkuskraad")) {
                            klient.pikkuskraad = json.getDouble("pikkuskraad");
                        }
                        klient.filtreering = getString(json, "filtreering");
                        klient.kasutabSortimenti = json.optBoolean("kasutabsortimenti");

                        kliendid.add(klient);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            // The payload is logged asynchronously before the error is rethrown, so the
            // server-side log still receives it when the caller aborts.
            andmeteImpordiVeaLogAsync(e, teade);
            throw new Exception(context.getString(R.string.teade_viganeAndmeformaat));
        }
        return kliendid;
    }

    /**
     * Reads only kood and nimi for each entry. All errors are swallowed, and the list built up to
     * that point is returned, so a broken entry or a broken array never fails the caller.
     */
    public ArrayList<Klient> parseKliendiSeisud(JSONArray array) {
        ArrayList<Klient> seisud = new ArrayList<Klient>();
        try {
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject json = array.getJSONObject(i);
                    if (json != null) {
                        Klient seis = new Klient();
                        seis.kood = json.getString("kood");
                        seis.nimi = json.getString("nimi");
                        seisud.add(seis);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        return seisud;
    }

    /**
     * The three lists are out-parameters and are appended to, never replaced. The same response
     * text is parsed four times, once for each list and once for the goods themselves. An empty
     * body returns an empty goods list and leaves the out-lists untouched.
     */
    public ArrayList<Kaup> importKaubad(ArrayList<Kaubagrupp> kaubagrupid,
                                        ArrayList<HinnakirjaKaup> hinnakiri, ArrayList<Pakend> pakendid) throws Exception {
        kasKatkestatud();

        HttpUrl.Builder httpBuilder = getHttpUrlBuilder(IMPORTKAUBAD);
        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .build();

        try (Response response = getProgressHttpClient().newCall(request).execute()) {
            vigadeKäsitlus(response);

            String teade = response.body().string();
            ArrayList<Kaup> kaubad = new ArrayList<Kaup>();
            if (teade.length() > 0) {
                kaubad = ParseKaubad(teade);
                kaubagrupid.addAll(ParseKaubagrupid(teade));
                hinnakiri.addAll(ParseBaashinnad(teade));
                pakendid.addAll(ParseVaikimisiPakendid(teade));
            }
            return kaubad;
        }
    }

    /**
     * Builds two packages for each goods row: one piece of quantity 1, and one box with the kastis
     * quantity. The piece is added before kastis is read, so a row without kastis keeps its piece
     * package and loses only the box.
     */
    private ArrayList<Pakend> ParseVaikimisiPakendid(String teade) throws Exception {
        ArrayList<Pakend> pakendid = new ArrayList<Pakend>();
        try {
            JSONArray array = new JSONArray(teade);
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject json = array.getJSONObject(i);
                    if (json != null) {
                        Pakend pakend = new Pakend();
                        pakend.kaubakood = json.getString("kood");
                        pakend.kogus = 1d;
                        pakend.nimetus = context.getString(R.string.tükki);
                        pakendid.add(pakend);

                        pakend = new Pakend();
                        pakend.kaubakood = json.getString("kood");
                        pakend.kogus = json.getDouble("kastis");
                        pakend.nimetus = context.getString(R.string.kasti);
                        pakendid.add(pakend);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            andmeteImpordiVeaLogAsync(e, teade);
            throw new Exception(context.getString(R.string.teade_viganeAndmeformaat));
        }
        return pakendid;
    }

    /**
     * Every row gets the current time and the base client code. Rows without kood or hind make
     * getDouble or getString throw and are dropped. minKogus is set only when present.
     */
    private ArrayList<HinnakirjaKaup> ParseBaashinnad(String teade) throws Exception {
        ArrayList<HinnakirjaKaup> hinnad = new ArrayList<HinnakirjaKaup>();
        try {
            JSONArray array = new JSONArray(teade);
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject json = array.getJSONObject(i);
                    if (json != null) {
                        HinnakirjaKaup v = new HinnakirjaKaup();
                        v.laadimisAeg = System.currentTimeMillis();
                        v.kliendikood = Klient.baasKliendikood;
                        v.kaubakood = json.getString("kood");
                        v.hind = json.getDouble("hind");
                        if (json.has("minkogus")) {
                            v.minKogus = json.getDouble("minkogus");
                        }
                        hinnad.add(v);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            andmeteImpordiVeaLogAsync(e, teade);
            throw new Exception(context.getString(R.string.teade_viganeAndmeformaat));
        }
        return hinnad;
    }

    /**
     * kood and nimetus use the lenient getString, so a row with no kood is still added with an
     * empty code instead of being skipped. Any field read with getDouble or getBoolean that holds
     * the wrong type drops the whole row.
     */
    public ArrayList<Kaup> ParseKaubad(String teade) throws Exception {
        ArrayList<Kaup> kaubad = new ArrayList<Kaup>();
        try {
            JSONArray array = new JSONArray(teade);
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject json = array.getJSONObject(i);
                    if (json != null) {
                        Kaup k = new Kaup();
                        k.kood = getString(json, "kood");
                        k.nimetus = getString(json, "nimetus");
                        k.joonkood = getString(json, "joonkood");
                        k.kastis = json.optInt("kastis");
                        k.põhiÜhik = getString(json, "põhiühik");
                        // An empty or missing base unit falls back to the localized word for
                        // pieces. Every goods row therefore has a unit to show.
                        if (k.põhiÜhik.length() == 0) {
                            k.põhiÜhik = context.getString(R.string.tükki);
                        }
                        k.hind = json.optDouble("hind");
                        k.km = json.optDouble("km");
                        if (json.has("laoseis")) {
                            k.laoseis = json.getDouble("laoseis");
                        }
                        k.grupp = getString(json, "grupp");
                        // The flag fields count as true for any positive number, not only for 1.
                        k.uudistoode = json.optInt("uudistoode") > 0;
                        k.pilt = getString(json, "pilt");
                        k.filtreering = getString(json, "filtreering");
                        k.hindlukus = json.optInt("hindlukus") > 0;
                        k.minHind = json.optDouble("minhind");
                        k.sooduspartiid = json.optInt("sooduspartiid") > 0;
                        k.lisainfo = getString(json, "lisainfo");
                        if (json.has("partiivalik")) {
                            k.partiivalik = json.getBoolean("partiivalik");
                        }
                        if (json.has("omahind")) {
                            k.omahind = json.getDouble("omahind");
                        }
                        k.dokLiigid = getString(json, "dokliigid");

                        kaubad.add(k);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            andmeteImpordiVeaLogAsync(e, teade);
            throw new Exception(context.getString(R.string.teade_viganeAndmeformaat));
        }
        return kaubad;
    }

    /**
     * Derives the groups from the goods rows. kood and nimetus both come from "grupp". A parent
     * named in "ülemgrupp" is added before its child, and duplicates are dropped by code. For
     * example, rows (A, parent P) and (B, parent P) give [P, A, B].
     */
    public ArrayList<Kaubagrupp> ParseKaubagrupid(String teade) throws Exception {
        ArrayList<Kaubagrupp> grupid = new ArrayList<Kaubagrupp>();
        try {
            JSONArray array = new JSONArray(teade);
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject json = array.getJSONObject(i);
                    if (json != null) {
                        Kaubagrupp v = new Kaubagrupp();
                        // A row without "grupp" throws here, before any parent is added, so it
                        // contributes nothing.
                        v.kood = json.getString("grupp");
                        v.nimetus = json.getString("grupp");

                        // ülemgruppi lisamine
                        if (json.has("ülemgrupp")) {
                            // The parent name is trimmed. An empty result after trimming is stored
                            // as "" and does not create a parent group.
                            v.ülemgrupp = json.getString("ülemgrupp").trim();
                            if (v.ülemgrupp.length() > 0) {
                                Kaubagrupp ülemgrupp = new Kaubagrupp();
                                ülemgrupp.kood = v.ülemgrupp;
                                ülemgrupp.nimetus = v.ülemgrupp;
                                lisaGruppKuiPuudub(grupid, ülemgrupp);
                            }
                        } else {
                            v.ülemgrupp = "";
                        }

                        // When a code was already added, possibly as some other row's parent, the
                        // first instance is kept, and this row's ülemgrupp value is discarded.
                        lisaGruppKuiPuudub(grupid, v);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            andmeteImpordiVeaLogAsync(e, teade);
            throw new Exception(context.getString(R.string.teade_viganeAndmeformaat));
        }
        return grupid;
    }

    /**
     * Linear search by kood, so building n groups costs O(n²) comparisons. The first group seen
     * with a code wins.
     */
    private void lisaGruppKuiPuudub(ArrayList<Kaubagrupp> grupid, Kaubagrupp uusGrupp) {
        boolean leitud = false;
        for (Kaubagrupp k : grupid) {
            if (k.kood.equals(uusGrupp.kood)) {
                leitud = true;
                break;
            }
        }
        if (!leitud) {
            grupid.add(uusGrupp);
        }
    }

    /**
     * Goes through getJson, so a network failure is handed to OfflineManager instead of being
     * thrown from here.
     */
    private ArrayList<Pakend> importPakendid() throws Exception {
        kasKatkestatud();
        String teade = getJson(IMPORTPAKENDID, new JSONObject());
        return parsePakendid(teade);
    }

    /**
     * Every element needs kaubakood, pakend and kogus. An element missing any of them is skipped,
     * and an invalid top-level array is logged and raised as a localized format error.
     */
    private ArrayList<Pakend> parsePakendid(String teade) throws Exception {
        ArrayList<Pakend> pakendid = new ArrayList<Pakend>();
        try {
            JSONArray array = new JSONArray(teade);
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject json = array.getJSONObject(i);
                    if (json != null) {
                        Pakend v = new Pakend();
                        v.kaubakood = json.getString("kaubakood");
                        v.nimetus = json.getString("pakend");
                        v.kogus = json.getDouble("kogus");
                        pakendid.add(v);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            andmeteImpordiVeaLogAsync(e, teade);
            throw new Exception(context.getString(R.string.teade_viganeAndmeformaat));
        }
        return pakendid;
    }

    /**
     * The send time is stamped and the document is saved locally before anything is sent. A local
     * save failure is only logged, so sending still goes ahead. In Telema mode the document goes
     * through telemaServer and null is returned. Otherwise it is posted as JSON, and any reply
     * other than "ok" or kood 1 is thrown as a localized error.
     */
    public ServeriVastus saadaDokument(Dokument dokument, ArrayList<DokumendiRida> read) throws Exception {
        dokument.saatmiseAeg = System.currentTimeMillis();

        try {
            db.salvestaDokument(dokument);
        } catch (Exception e) {
            Util.log(e.getMessage());
        }

        // Document kinds 11 and 12 send all their rows through saadaInvrpt. Every other kind is
        // checked and split before it is sent.
        if (Seaded.kasTelema) {
            if (dokument.liik == 11 || dokument.liik == 12) {
                telemaServer.saadaInvrpt(dokument, read);
            } else {
                // Kind 1 is rejected when its delivery date falls before today. Both sides pass
                // through Util.getDateOnlyMillis, so they are reduced in the same way before they
                // are compared.
                if (dokument.liik == 1 && Util.getDateOnlyMillis(dokument.tarneaeg) < Util.getDateOnlyMillis(System.currentTimeMillis())) {
                    throw new Exception(context.getString(R.string.teade_valeTarneaeg));
                }

                // A row can land in both lists. A nonzero quantity makes it sendable, and display
                // information puts it into the inventory report. A zero-quantity row with display
                // data goes only to the report.
                ArrayList<DokumendiRida> saadetavadRead = new ArrayList<DokumendiRida>();
                ArrayList<DokumendiRida> väljapanekuRead = new ArrayList<DokumendiRida>();
                for (DokumendiRida rida : read) {
                    if (rida.kogus != 0) {
                        saadetavadRead.add(rida);
                    }
                    if (rida.kasVäljapanekuInfo()) {
                        väljapanekuRead.add(rida);
                    }
                }
                if (väljapanekuRead.size() > 0) {
                    telemaServer.saadaInvrpt(dokument, väljapanekuRead);
                }
                // A document with no sendable rows is still sent when it has kind 7 or 8. Other
                // kinds with nothing to send are skipped without an error.
                if (saadetavadRead.size() > 0 || dokument.liik == 7 || dokument.liik == 8) {
                    telemaServer.saadaDokument(dokument, saadetavadRead);
                }
            }
            return null;
        }

        // Kind 7 is sent as questionnaire answers read from the local database and uses op
        // SAADAKÜSITLUS. Every other kind is sent as an order built from the given rows.
        String json = dokument.liik == 7 ? getKüsitluseJSON(dokument) : getTellimuseJSON(dokument, read);

        HttpUrl.Builder httpBuilder = getHttpUrlBuilder(dokument.liik == 7 ? SAADAKÜSITLUS : SAADATELLIMUS);

        // The JSON is URL-encoded before it is placed in the multipart field "tellimus", so the
        // server has to decode it.
        MultipartBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("tellimus", URLEncoder.encode(json))
                .build();

        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .post(formBody)
                .build();

        try (Response response = getOkHttpClient().newCall(request).execute()) {
            vigadeKäsitlus(response);
            String teade = response.body().string();

            ServeriVastus vastus;
            // A bare "ok" counts as success. Any other body has to be a JSON reply with kood 1.
            if (teade.equals("ok")) {
                vastus = new ServeriVastus();
                vastus.kood = 1;
            } else {
                vastus = parseServeriVastus(teade, 0);
            }
            if (vastus == null || vastus.kood != 1) {
                throw new Exception(context.getString(R.string.teade_vigaDokumendiSaatmisel));
            }

            return vastus;
        }
    }

    /**
     * Reads kood and the optional tekst, dokid and fail fields. op chooses which parser fills
     * andmed: ops without a branch, such as 0, leave it unset. Every exception is swallowed and
     * the partly filled object is returned, so this method never returns null.
     */
    private ServeriVastus parseServeriVastus(String teade, int op) {
        ServeriVastus vastus = new ServeriVastus();
        try {
            JSONObject json = new JSONObject(teade);
            vastus.kood = json.getInt("kood");
            if (json.has("tekst")) {
                vastus.tekst = json.getString("tekst");
            }
            if (json.has("dokid")) {
                vastus.dokID = json.getString("dokid");
            }
            if (json.has("fail")) {
                vastus.fail = json.getString("fail");
            }
            // Each branch casts andmed to the shape its parser expects: an array for lists, an
            // object for ADMIN and LOGIN. A mismatch throws ClassCastException, which the outer
            // catch swallows, leaving andmed unset.
            if (json.has("andmed")) {
                if (op == PARTIID) {
                    vastus.andmed = parsePartiid((JSONArray) json.get("andmed"));
                }
                if (op == SAATELEHED) {
                    vastus.andmed = parseSaatelehed((JSONArray) json.get("andmed"));
                }
                if (op == SAATELEHEPROBLEEMID) {
                    vastus.andmed = parseSaateleheProbleemid((JSONArray) json.get("andmed"));
                }
                if (op == ADMIN) {
                    vastus.andmed = parseAdmin((JSONObject) json.get("andmed"));
                }
                if (op == CRMPROBLEEMID) {
                    vastus.andmed = parseCrmProbleemid((JSONArray) json.get("andmed"));
                }
                if (op == LOGIN) {
                    vastus.andmed = parseLogin((JSONObject) json.get("andmed"));
                }
                if (op == VEORINGID) {
                    vastus.andmed = parseVeoringid((JSONArray) json.get("andmed"));
                }
                if (op == KAUBATUNNUSED) {
                    vastus.andmed = parseKaubaTunnused((JSONArray) json.get("andmed"));
                }
                if (op == LAOSEISUD) {
                    vastus.andmed = parseLaoseisud((JSONArray) json.get("andmed"));
                }
                if (op == TARNEVIISID) {
                    vastus.andmed = parseTarneviisid((JSONArray) json.get("andmed"));
                }
                if (op == KLIENDISEISUD) {
                    vastus.andmed = parseKliendiSeisud((JSONArray) json.get("andmed"));
                }
                if (op == DOKPROBLEEMID) {
                    vastus.andmed = parseDokProbleemid((JSONArray) json.get("andmed"));
                }
            }
        } catch (Exception ignore) {
        }
        return vastus;
    }

    /**
     * Reads batches with lenient fields. Missing numbers become NaN through optDouble, and missing
     * text becomes "".
     */
    public ArrayList<Partii> parsePartiid(JSONArray array) throws Exception {
        ArrayList<Partii> partiid = new ArrayList<Partii>();
        try {
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject json = array.getJSONObject(i);
                    if (json != null) {
                        Partii v = new Partii();
                        v.id = getString(json, "id");
                        v.kirjeldus = getString(json, "kirjeldus");
                        v.kogus = json.optDouble("kogus");
                        v.hind = json.optDouble("hind");
                        v.minHind = json.optDouble("minhind");
                        partiid.add(v);
                    }
                } catch (Exception ignore) {
                }
            }
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.teade_viganeAndmeformaat));
        }
        return partiid;
    }

    /**
     * Builds the order JSON. The header carries the client, the delivery date as yyyy-MM-dd, the
     * info fields and the kind, and each row becomes a JSON object. vastusjson is always 1. When
     * the document is linked to a visit, the visit's string ID is added as crmid. That is the same
     * ID getCrmJSON sends, which lets the server join the two.
     */
    private String getTellimuseJSON(Dokument dokument, ArrayList<DokumendiRida> read) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("klient", dokument.kliendikood);
        json.put("tarneaeg", DateFormat.format("yyyy-MM-dd", new Date(dokument.tarneaeg)));
        json.put("lisainfo", dokument.lisainfo);
        json.put("lisainfo2", dokument.lisainfo2);
        json.put("lisainfo3", dokument.lisainfo3);
        json.put("liik", dokument.liik);
        json.put("prindi", dokument.kasPrindi);
        json.put("vastusjson", 1);
        json.put("tarneviis", dokument.tarneviis);
        json.put("probleem", dokument.probleem);
        // The visit is looked up locally. If the lookup fails, crmid is left out and the order is
        // still built.
        if (dokument.crm > 0) {
            Crm crm;
            try {
                crm = db.getCrm(dokument.crm);
                json.put("crmid", Crm.getStringID(crm.algus));
            } catch (Exception e) {
            }
        }

        ArrayList<JSONObject> readJSON = new ArrayList<JSONObject>();
        for (DokumendiRida rida : read) {
            JSONObject r = new JSONObject();
            r.put("kaubakood", rida.kaubakood);
            r.put("kogus", rida.kogus);
            r.put("hind", rida.hind);
            r.put("allahindlus", rida.allahindlus);
            r.put("hindmuudetud", rida.hindmuudetud);
            r.put("puudubmüügilt", rida.puudubMüügilt);
            r.put("oospõhjus", rida.OOSReason);
            r.put("väljapanek", rida.väljapanek);
            r.put("väljapandudhind", rida.väljapandudHind);
            r.put("kampaaniahind", rida.kampaaniahind);
            r.put("lisainfo", rida.lisainfo);
            r.put("kampaania", rida.kampaania);
            r.put("partii", rida.partiiID);
            // saadaval is three-state. null writes nothing, and otherwise the key is 1 or 0.
            if (rida.saadaval != null) {
                r.put("saadaval", rida.saadaval == Boolean.TRUE ? 1 : 0);
            }
            // The sales unit is sent only when the user's settings ask for units on documents and
            // the row has one.
            if (Seaded.kasutaja.kaubaÜhikDokumendil == 1 && rida.müügiühik.length() > 0) {
                r.put("müügiühik", rida.müügiühik);

                if (Seaded.kasHammerJack()) {
                    // kui HJ, siis saadan kauba kauba ühikutega
                    Pakend pakend = null;
                    if (rida.kaup != null) {
                        pakend = rida.kaup.getPakend(rida.müügiühik, db);
                    }
                    // In the Seaded.kasHammerJack() branch the quantity is converted into package
                    // units by dividing by the package size. For example, kogus 24 with a package
                    // of 12 sends 2. A missing or zero-size package leaves the original quantity.
                    if (pakend != null && pakend.kogus != 0) {
                        r.put("kogus", rida.kogus / pakend.kogus);
                    }
                }
            }
            r.put("erisoodus", rida.erisoodus ? 1 : 0);
            readJSON.add(r);
        }
        json.put("read", new JSONArray(readJSON));
        return json.toString();
    }

    /**
     * Sends one JSON object per stored answer and repeats the document's user, client and time in
     * each object. ArrayList.toString wraps the objects as "[a, b]", which is a valid JSON array.
     * No answers gives "[]".
     */
    private String getKüsitluseJSON(Dokument dokument) throws Exception {
        ArrayList<GallupiVastus> vastused = db.getGallupiVastused(dokument.ID);
        ArrayList<JSONObject> vastusedJSON = new ArrayList<JSONObject>();
        for (GallupiVastus vastus : vastused) {
            JSONObject json = new JSONObject();
            json.put("kasutaja", dokument.kasutaja);
            json.put("klient", dokument.kliendikood);
            json.put("aeg", DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date(dokument.aeg)));
            json.put("küsimuseid", vastus.küsimuseID);
            json.put("kommentaar", vastus.kommentaar);
            json.put("vastus", vastus.vastusedToString());
            vastusedJSON.add(json);
        }
        return vastusedJSON.toString();
    }

    /**
     * Under the Seaded.kasG4S() flag no price list is requested, and an empty list is returned.
     * The cancel check still runs first.
     */
    public ArrayList<HinnakirjaKaup> importHinnakiri(String kliendikood) throws Exception {
        kasKatkestatud();

        if (Seaded.kasG4S()) {
            return new ArrayList<>();
        }

        HttpUrl.Builder httpBuilder = getHttpUrlBuilder(KLIENDIHINNAKIRI);
        httpBuilder.addQueryParameter("klient", URLEncoder.encode(kliendikood));
        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .build();

        try (Response response = getOkHttpClient().newCall(request).execute()) {
            vigadeKäsitlus(response);
            String teade = response.body().string();
            return parseHinnakiri(teade);
        }
    }

    /**
     * Every element must have kaup and hind. If either is missing, the continue skips that row.
     * All other fields are optional. The dates are parsed only when the string is exactly 10
     * characters in dd.MM.yyyy form, so a form without leading zeros is ignored, and so is an
     * unparsable one.
     */
    public ArrayList<HinnakirjaKaup> parseHinnakiri(String teade) throws Exception {
        ArrayList<HinnakirjaKaup> hinnakiri = new ArrayList<HinnakirjaKaup>();
        JSONArray array = null;
        try {
            array = new JSONArray(teade);
            for (int i = 0; i < array.length(); i++) {
                HinnakirjaKaup h = new HinnakirjaKaup();
                try {
                    JSONObject json = array.getJSONObject(i);
                    if (json != null) {
                        // The inner try separates a broken row, which is skipped, from a broken
                        // array, which is handled by the outer catch.
                        try {
                            h.kaubakood = json.getString("kaup");
                            h.hind = json.getDouble("hind");
                            if (json.has("kampaania")) {
                                h.kampaaniakood = json.getString("kampaania");
                            }
                            if (json.has("sortiment")) {
                                h.sortiment = json.getInt("sortiment");
                            }
                            if (json.has("laoseis")) {
                                h.laoseis = json.getDouble("laoseis");
                            }
                            if (json.has("läbimüüdud")) {
                                h.läbimüüdud = json.getInt("läbimüüdud") == 1;
                            }
                            if (json.has("müügihind")) {
                                h.müügihind = json.getDouble("müügihind");
                            }

                            if (json.has("saadaval")) {
                                h.saadaval = json.getInt("saadaval") == 1;
                            }

                            String kuupäevStr;
                            if (json.has("algus")) {
                                kuupäevStr = json.getString("algus");
                                if (kuupäevStr.length() == 10) {
                                    try {
                                        h.algusAeg = new SimpleDateFormat("dd.MM.yyyy").parse(kuupäevStr).getTime();
                                    } catch (Exception ex) {
                                    }
                                }
                            }
                            if (json.has("lõpp")) {
                                kuupäevStr = json.getString("lõpp");
                                if (kuupäevStr.length() == 10) {
                                    try {
                                        h.lõppAeg = new SimpleDateFormat("dd.MM.yyyy").parse(kuupäevStr).getTime();
                                    } catch (Exception ex) {
                                    }
                                }
                            }
                            if (json.has("minkogus")) {
                                h.minKogus = json.getDouble("minkogus");
                            }
                            if (json.has("lisainfo")) {
                                h.lisainfo = json.getString("lisainfo");
                            }
                        } catch (Exception ignore) {
                            // vigase reaga kaupa ei lisata
                            continue;
                        }
                        try {
                            hinnakiri.add(h);
                        } catch (Exception ignore) {
                        }
                    }
                } catch (Exception ignore) {
                }
            }
        } catch (Exception e) {
            andmeteImpordiVeaLogAsync(e, teade);
            // Unlike the other parsers, this one rethrows the original exception after logging and
            // does not replace it with the localized format message.
            throw e;
        }
        return hinnakiri;
    }

    /**
     * In the non-Telema path the installer is downloaded from the fixed admin address, not from
     * the user's own server. The request carries only op 1 and no credentials.
     */
    public File getInstallikas() throws Exception {
        if (Seaded.kasTelema) {
            return telemaServer.getInstallikas();
        }

        HttpUrl.Builder httpBuilder = HttpUrl.parse(Seaded.adminTelliKMA).newBuilder();
        httpBuilder.addQueryParameter("op", "" + VERSIOONI_UUENDUS);
        String url = httpBuilder.build().toString();

        File file = FailiHaldus.getInstallikaFail();
        return downloadFile(url, file);
    }

    /**
     * The response goes straight to salvestaFail without a status check. The returned File is the
     * same object that was passed in.
     */
    private File downloadFile(String url, File file) throws Exception {
        Request request = getRequest(url);

        try (Response response = getOkHttpClient().newCall(request).execute()) {
            salvestaFail(file, response);
        }
        return file;
    }

    /**
     * Starts a new thread running LogiRunnable, so the caller never waits on the network. A
     * failure to start the thread is swallowed.
     */
    public void logAsync(String teade) {
        try {
            new Thread(new LogiRunnable(teade)).start();
        } catch (Exception e) {
        }
    }

    /**
     * Sends one activity line to the admin address as a GET, with the whole JSON in the logi query
     * parameter. Every error is swallowed, so logging can never break the caller. The response is
     * closed without being read.
     */
    public void log(String teade) {
        try {
            JSONObject json = new JSONObject();
            json.put("kasutaja", Seaded.kasutaja.kasutajanimi);
            json.put("tegevus", teade);
            json.put("versioon", Seaded.versioon);
            if (Seaded.kasTelema) {
                // In Telema mode a fixed owner string replaces the user's company.
                json.put("omanik", "telema");
            } else {
                json.put("omanik", Seaded.kasutaja.ettevõte);
            }
            json.put("seadmeid", Util.getSeadmeID());
            json.put("server", Seaded.kasutaja.server);
            String android = Build.VERSION.RELEASE;
            // On API 30 and above an empty release string falls back to RELEASE_OR_CODENAME. That
            // field exists only from that level on, which is why the SDK check comes first.
            if ((android == null || android.length() == 0) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                android = Build.VERSION.RELEASE_OR_CODENAME;
            }
            android += ";" + Build.MODEL;
            android += ";" + Olekud.ekraaniLaius + "x" + Olekud.ekraaniKõrgus;
            try {
                // maxMemory is reported in whole megabytes. For example, 268435456 bytes gives
                // "256MB".
                android += ";" + (Runtime.getRuntime().maxMemory() / 1048576) + "MB";
            } catch (Exception eignore) {
            }
            json.put("android", android);

            HttpUrl.Builder httpBuilder = HttpUrl.parse(Seaded.adminTelliKMA).newBuilder();
            httpBuilder.addQueryParameter("op", "" + LOGI);
            httpBuilder.addQueryParameter("logi", json.toString());
            Request request = new Request.Builder()
                    .url(httpBuilder.build())
                    .build();
            Response response = getOkHttpClient().newCall(request).execute();
            if (response != null) {
                response.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sends the visit JSON URL-encoded inside a query parameter of a GET. The call succeeds only
     * if the body is exactly "ok". Any other body that is not empty is logged before the generic
     * error is thrown.
     */
    public void saadaCrm(Crm crm) throws Exception {
        String json = getCrmJSON(crm).toString();

        HttpUrl.Builder httpBuilder = getHttpUrlBuilder(SAADACRM);
        httpBuilder.addQueryParameter("crm", URLEncoder.encode(json));
        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .build();

        try (Response response = getOkHttpClient().newCall(request).execute()) {
            vigadeKäsitlus(response);
            String teade = response.body().string();
            // The length test is redundant with the equals check, but it keeps an empty body out
            // of the error log.
            if (teade.length() == 0 || !teade.equals("ok")) {
                if (teade.length() > 0) {
                    vealogAsync("crm saatmine", teade);
                }
                throw new Exception(context.getString(R.string.viga));
            }
        }
    }

    /**
     * Only HTTP 403 is turned into an exception, with a localized no-permission message. All other
     * status codes pass, and their body is parsed as usual. A null response, or a null context,
     * lets even a 403 through.
     */
    private void vigadeKäsitlus(Response response) throws Exception {
        if (response == null) {
            return;
        }
        if (response.code() == 403 && context != null) {
            throw new Exception(context.getString(R.string.teade_puudubÕigus));
        }
    }

    /**
     * Builds the visit JSON shared by saadaCrm, lõpetaSaateleht and saadaKaubavedu. The id comes
     * from Crm.getStringID(crm.algus), the same value used for crmid on orders and crmstring on
     * pictures, so the server can link them. crm must not be null.
     */
    private JSONObject getCrmJSON(Crm crm) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("klient", crm.kliendikood);
        json.put("algus", DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date(crm.algus)));
        json.put("lõpp", DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date(crm.lõpp)));
        json.put("liik", crm.liik);
        json.put("läbisõit", crm.läbisõit);
        json.put("lisainfo", crm.lisainfo);
        // A next-visit time of 0 or less is sent as an empty string instead of a date.
        json.put("järgmine", (crm.järgmine > 0 ? DateFormat.format("yyyy-MM-dd", new Date(crm.järgmine)) : ""));
        json.put("pildid", crm.pildidSaadetud ? 1 : 0);
        json.put("id", Crm.getStringID(crm.algus));
        json.put("alguslaiuskraad", crm.algusLaiuskraad);
        json.put("alguspikkuskraad", crm.algusPikkuskraad);
        json.put("lõpplaiuskraad", crm.lõppLaiuskraad);
        json.put("lõpppikkuskraad", crm.lõppPikkuskraad);
        json.put("pildifailid", crm.pildiFailidString());
        json.put("raha", crm.raha);
        json.put("dokid", crm.dokID);
        json.put("probleem", crm.probleemID);
        return json;
    }

    /**
     * Passing null as the payload makes JSONObject.put remove the andmed key, so the envelope
     * carries only credentials.
     */
    public ArrayList<PlaneeritudCrm> importPlaneeritudCrm() throws Exception {
        String teade = getJson(IMPORTCRM, null);
        return parsePlaneeritudCrm(teade);
    }

    /**
     * Every element needs kliendikood and a kpv date in dd.MM.yyyy form. If either is missing or
     * malformed, that planned visit is skipped. jrk is optional, while staatus, filtreering and
     * lisainfo use the lenient readers.
     */
    private ArrayList<PlaneeritudCrm> parsePlaneeritudCrm(String teade) throws Exception {
        ArrayList<PlaneeritudCrm> crmnimekiri = new ArrayList<PlaneeritudCrm>();
        try {
            JSONArray array = new JSONArray(teade);
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject json = array.getJSONObject(i);
                    if (json != null) {
                        PlaneeritudCrm crm = new PlaneeritudCrm();
                        crm.kliendikood = json.getString("kliendikood");
                        Calendar kuupaev = Calendar.getInstance();
                        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                        // The Calendar round-trip keeps the parsed midnight time, which is stored
                        // in järgmine.
                        kuupaev.setTime(sdf.parse(json.getString("kpv")));
                        crm.järgmine = kuupaev.getTimeInMillis();
                        if (json.has("jrk")) {
                            crm.jrk = json.getInt("jrk");
                        }
                        crm.olek = getInt(json, "staatus");
                        crm.filtreering = getString(json, "filtreering");
                        crm.lisainfo = getString(json, "lisainfo");
                        crmnimekiri.add(crm);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            andmeteImpordiVeaLogAsync(e, teade);
            throw new Exception(context.getString(R.string.teade_viganeAndmeformaat));
        }
        return crmnimekiri;
    }

    /**
     * An empty body counts as missing data and throws. After that, parseSeaded rewrites
     * Seaded.kasutaja in place, and the updated user is saved twice: once as the user record and
     * once as its settings list. The method only ever returns true or throws.
     */
    public boolean importKasutajaSeaded() throws Exception {
        kasKatkestatud();

        String teade = importJson(IMPORTSEADED);
        if (teade.length() <= 0) {
            throw new Exception(context.getString(R.string.teade_andmedPuuduvad));
        }
        parseSeaded(teade);

        new KasutajadDB(context).salvestaKasutaja(Seaded.kasutaja);
        new KasutajadDB(context).salvestaKasutajaSettings(Seaded.kasutaja, Seaded.kasutaja.userSettings);
        return true;
    }

    /**
     * Copies the server flags onto Seaded.kasutaja. An exception partway through leaves the
     * earlier fields already changed before the format error is thrown. õigusedMuutusid is reset
     * first and set again only when the picture catalog or driver flag actually changes, so
     * callers can tell whether the UI needs rebuilding.
     */
    private void parseSeaded(String teade) throws Exception {
        Seaded.õigusedMuutusid = false;
        try {
            JSONObject json = new JSONObject(teade);
            Seaded.kasutaja.dokTellimus = getInt(json, "doktellimus") == 1;
            Seaded.kasutaja.dokSoovituslikTellimus = getInt(json, "doksoovitusliktellimus") == 1;
            Seaded.kasutaja.dokArve = getInt(json, "dokarve") == 1;
            Seaded.kasutaja.dokTagastusTaotlus = getInt(json, "doktagastustaotlus") == 1;
            Seaded.kasutaja.dokTagastus = getInt(json, "doktagastus") == 1;
            Seaded.kasutaja.dokLaoseisuReg = getInt(json, "doklaoseisureg") == 1;
            Seaded.kasutaja.dokLäbimüüdudKaubad = getInt(json, "dokläbimüüdud") == 1;
            Seaded.kasutaja.pildiServer = getString(json, "pildiserver");
            Seaded.kasutaja.väljapanekuinfo = getInt(json, "väljapanekuinfo") == 1;
            Seaded.kasutaja.kaubaPilt = getInt(json, "kaubapilt") == 1;
            Seaded.kasutaja.visiitKohustuslik = getInt(json, "crm") == 1;
            Seaded.kasutaja.onlineKliendiInfo = getInt(json, "onlinekliendiinfo") == 1;
            Seaded.kasutaja.onlineKaubaInfo = getInt(json, "onlinekaubainfo") == 1;
            // The row count is overwritten only by a positive value, so a missing or zero value
            // keeps the previous setting.
            if (getInt(json, "ridadearv") > 0) {
                Seaded.kasutaja.ridadeArv = getInt(json, "ridadearv");
            }
            Seaded.kasutaja.dokGallup = getInt(json, "küsitlus") == 1;
            Seaded.kasutaja.dokumendiReaLisainfo = getInt(json, "dokrealisainfo") == 1;
            Seaded.kasutaja.pildistamine = getInt(json, "pildistamine");
            Seaded.kasutaja.lisainfo1 = getInt(json, "lisainfo1") == 1;
            Seaded.kasutaja.lisainfo2 = getInt(json, "lisainfo2") == 1;
            Seaded.kasutaja.lisainfo3 = getInt(json, "lisainfo3") == 1;
            Seaded.kasutaja.päevaAlustamiseHoiatus = getInt(json, "päevaalustamisehoiatus") == 1;
            Seaded.kasutaja.müügiAjalugu = getInt(json, "viimasedtellimused") == 1;
            Seaded.kasutaja.eesnimi = getString(json, "agendinimi");
            Seaded.kasutaja.telefon = getString(json, "agenditelefon");
            Seaded.kasutaja.email = getString(json, "agendiemail");

            // Cleared first, so an absent or broken FTP address leaves an empty string instead of
            // a stale one.
            Seaded.kasutaja.ftpAadress = "";
            String ftpAadress = getString(json, "ftpaadress");
            if (ftpAadress.length() > 0) {
                try {
                    URI v = URI.create(ftpAadress);
                    ftpAadress = v.getScheme() + "://";
                    ftpAadress += getString(json, "ftpkasutaja") + ":" + getString(json, "ftpparool");
                    ftpAadress += "@" + v.getHost();
                    ftpAadress += ":" + (v.getPort() > 0 ? v.getPort() : ("sftp".equals(v.getScheme()) ? 22 : 21));
                    ftpAadress += v.getPath();

                    if (!ftpAadress.endsWith("/")) {
                        ftpAadress += "/";
                    }
                    Seaded.kasutaja.ftpAadress = ftpAadress;
                } catch (Exception ignore) {
                    Seaded.kasutaja.ftpAadress = "";
                }
            }

            Seaded.kasutaja.taskiPilt = getInt(json, "taskipilt") == 1;
            Seaded.kasutaja.fotoSuurus = getInt(json, "fotosuurus");
            Seaded.kasutaja.gps = getInt(json, "gps");
            Seaded.kasutaja.gpsSagedus = getInt(json, "gpssagedus");
            Seaded.kasutaja.odomeeter = getInt(json, "odomeeter") == 1;
            Seaded.kasutaja.visiidiFotoKohustuslik = getInt(json, "visiidifotokohustuslik") == 1;
            Seaded.kasutaja.taskiLoomine = getInt(json, "taskiloomine") == 1;
            Seaded.kasutaja.laoseisuSagedus = getInt(json, "laoseisusagedus");
            Seaded.kasutaja.kliendiseisuSagedus = getInt(json, "kliendiseisusagedus");

            // The settings list is rebuilt from scratch. It holds one OOSReason pair per array
            // element, followed by the start and end questionnaire pairs, which are always added
            // even when empty.
            Seaded.kasutaja.userSettings = new ArrayList<>();
            if (json.has("oospõhjused")) {
                JSONArray oospõhjused = json.getJSONArray("oospõhjused");
                for (int i = 0; i < oospõhjused.length(); i++) {
                    Seaded.kasutaja.userSettings.add(new Pair<String, String>("OOSReason", oospõhjused.getString(i)));
                }
            }
            Seaded.kasutaja.userSettings.add(new Pair<String, String>("alustamisküsitlus", getString(json, "alustamisküsitlus")));
            Seaded.kasutaja.userSettings.add(new Pair<String, String>("lõpetamisküsitlus", getString(json, "lõpetamisküsitlus")));

            // Compares against the current value before assigning it, so õigusedMuutusid is set
            // only on a real change.
            if ((getInt(json, "piltidegatootekataloog") == 1) != Seaded.kasutaja.piltidegaKaubakataloog) {
                Seaded.kasutaja.piltidegaKaubakataloog = getInt(json, "piltidegatootekataloog") == 1;
                Seaded.õigusedMuutusid = true;
            }
            if (json.optBoolean("autojuht") != Seaded.kasutaja.autojuht) {
                Seaded.kasutaja.autojuht = json.optBoolean("autojuht");
                Seaded.õigusedMuutusid = true;
            }
        } catch (Exception e) {
            andmeteImpordiVeaLogAsync(e, teade);
            throw new Exception(context.getString(R.string.teade_viganeAndmeformaat));
        }
    }

    /**
     * Returns false without doing anything unless the picture server address starts with "ftp".
     * Otherwise the whole remote directory is mirrored into the picture folder.
     */
    public boolean downloadKaupadePildidFtp() throws Exception {
        if (Seaded.kasutaja.getPildiServer().length() == 0 || !Seaded.kasutaja.getPildiServer().startsWith("ftp")) {
            return false;
        }
        Uri ftpUri = Uri.parse(Seaded.kasutaja.getPildiServer());
        FtpServer ftpServer = new FtpServer(context);
        ftpServer.downloadDir(ftpUri, FailiHaldus.koostaPildikataloog());
        return true;
    }

    public ArrayList<Gallup> importKüsitlused() throws Exception {
        kasKatkestatud();

        String teade = getJson(IMPORTKÜSITLUSED, new JSONObject());
        return parseKüsitlused(teade);
    }

    /**
     * Each questionnaire has to have id, nimetus and a küsimused array. Each question has to have
     * id, küsimus, vastuseliik and vastused. A question missing one of these throws out of the
     * inner loop, and the enclosing catch then drops the whole questionnaire, not just that
     * question.
     */
    private ArrayList<Gallup> parseKüsitlused(String teade) throws Exception {
        ArrayList<Gallup> gallupid = new ArrayList<Gallup>();
        try {
            JSONArray array = new JSONArray(teade);
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject json = array.getJSONObject(i);
                    if (json != null) {
                        Gallup v = new Gallup();
                        v.gallupID = json.getLong("id");
                        v.nimetus = json.getString("nimetus");
                        if (json.has("klient")) {
                            v.kliendikood = json.getString("klient");
                        }
                        if (json.has("eeltäidetud")) {
                            v.eeltäidetud = json.getInt("eeltäidetud") == 1;
                        }

                        JSONArray küsimused = json.getJSONArray("küsimused");
                        for (int j = 0; j < küsimused.length(); j++) {
                            JSONObject küsimus = küsimused.getJSONObject(j);
                            if (küsimus != null) {
                                GallupiKusimus k = new GallupiKusimus();
                                k.küsimuseID = küsimus.getLong("id");
                                k.tekst = küsimus.getString("küsimus");
                                k.vastuseLiik = küsimus.getString("vastuseliik");
                                k.vastusedFromString(küsimus.getString("vastused"));
                                if (küsimus.has("min")) {
                                    k.min = küsimus.getDouble("min");
                                }
                                if (küsimus.has("max")) {
                                    k.max = küsimus.getDouble("max");
                                }
                                if (küsimus.has("kategooria1")) {
                                    k.kategooria1 = küsimus.getString("kategooria1");
                                }
                                if (küsimus.has("kategooria2")) {
                                    k.kategooria2 = küsimus.getString("kategooria2");
                                }
                                if (küsimus.has("kaal")) {
                                    k.kaal = küsimus.getDouble("kaal");
                                }
                                if (küsimus.has("valikuline")) {
                                    k.valikuline = küsimus.getInt("valikuline") == 1;
                                }

                                v.küsimused.add(k);
                            }
                        }

                        gallupid.add(v);
                    }
                } catch (Exception ignore) {
                }
            }
        } catch (Exception e) {
            andmeteImpordiVeaLogAsync(e, teade);
            throw new Exception(context.getString(R.string.teade_viganeAndmeformaat));
        }

        return gallupid;
    }

    /**
     * The client questionnaires come back in the task format and are parsed with parseTaskid.
     */
    private ArrayList<Task> importKliendiKüsitlused() throws Exception {
        kasKatkestatud();

        String teade = getJson(IMPORTKLIENDIKÜSITLUSED, new JSONObject());
        return parseTaskid(teade);
    }

    /**
     * Unlike the other parsers, an empty body gives an empty list with no error. Only id is
     * required. A tähtaeg that is missing or not in dd.MM.yyyy form leaves the deadline at its
     * default.
     */
    private ArrayList<Task> parseTaskid(String teade) throws Exception {
        ArrayList<Task> taskid = new ArrayList<Task>();
        if (teade.length() == 0) {
            return taskid;
        }
        try {
            JSONArray array = new JSONArray(teade);
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject json = array.getJSONObject(i);
                    if (json != null) {
                        Task task = new Task();

                        task.taskID = json.getLong("id");
                        task.kliendikood = getString(json, "klient");
                        task.liik = getString(json, "liik");
                        task.kasutaja = getString(json, "kasutaja");
                        task.nimetus = getString(json, "task");
                        task.täidetud = getInt(json, "täidetud") == 1;
                        task.kommentaar = getString(json, "vastus");
                        try {
                            Calendar kalender = Calendar.getInstance();
                            SimpleDateFormat formaat = new SimpleDateFormat("dd.MM.yyyy");
                            Date pval = formaat.parse(getString(json, "tähtaeg"));
                            kalender.setTime(pval);
                            task.tähtaeg = kalender.getTimeInMillis();
                        } catch (Exception e) {
                        }
                        task.setPildid(getString(json, "pilt"));
                        task.grupp = getString(json, "grupp");

                        taskid.add(task);
                    }
                } catch (Exception ignore) {
                }
            }
        } catch (Exception e) {
            andmeteImpordiVeaLogAsync(e, teade);
            throw new Exception(context.getString(R.string.teade_viganeAndmeformaat));
        }

        return taskid;
    }

    /**
     * An empty body gives an empty list. A body that is not empty but is not a JSON array throws
     * JSONException directly to the caller. Elements missing küsimus or vastus are skipped.
     */
    public ArrayList<GallupiVastus> getKüsitluseVastused(String kliendikood, long gallupID) throws Exception {
        ArrayList<GallupiVastus> vastused = new ArrayList<GallupiVastus>();

        HttpUrl.Builder httpBuilder = getHttpUrlBuilder(KÜSITLUSEVASTUSED);
        httpBuilder.addQueryParameter("klient", URLEncoder.encode(kliendikood));
        httpBuilder.addQueryParameter("id", gallupID + "");
        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .build();

        try (Response response = getOkHttpClient().newCall(request).execute()) {
            vigadeKäsitlus(response);
            String teade = response.body().string();
            if (teade.length() > 0) {
                JSONArray array = new JSONArray(teade);
                for (int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject json = array.getJSONObject(i);
                        if (json != null) {
                            GallupiVastus vastus = new GallupiVastus();
                            vastus.küsimuseID = json.getLong("küsimus");
                            vastus.vastusedFromString(json.getString("vastus"));
                            vastused.add(vastus);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        return vastused;
    }

    /**
     * In Telema mode with an FTP server the whole directory is mirrored without any cancel check.
     * Otherwise pictures for all stored goods are fetched through downloadKaupadePildid.
     */
    public void importKaupadePildid() throws Exception {
        if (Seaded.kasTelema && Seaded.kasutaja.getPildiServer().startsWith("ftp")) {
            downloadKaupadePildidFtp();
        } else {
            kasKatkestatud();
            ArrayList<Kaup> kaubad = db.getKõikKaubad();
            downloadKaupadePildid(kaubad);
        }
    }

    /**
     * With a null client code the payload stays empty and every task for the user is requested.
     */
    public ArrayList<Task> importTaskid(String kliendiKood) throws Exception {
        kasKatkestatud();

        JSONObject json = new JSONObject();
        if (kliendiKood != null) {
            json.put("klient", kliendiKood);
        }
        String teade = getJson(IMPORTTASKID, json);
        return parseTaskid(teade);
    }

    /**
     * Sends a task and returns null when the task is null. Under the Seaded.kasMobec() flag, a new
     * task (taskID 0 or less) also embeds its existing picture files as base64 and sets saadamail.
     * Only kood 2 counts as failure, so other codes are returned to the caller.
     */
    public ServeriVastus saadaTask(Task task, Crm crm) throws Exception {
        if (task == null) {
            return null;
        }

        JSONObject json = new JSONObject();
        json.put("id", task.taskID);
        json.put("klient", task.kliendikood);
        json.put("nimetus", task.nimetus);
        json.put("vastus", task.kommentaar);
        json.put("kasutaja", task.kasutaja);
        if (task.tähtaeg > 0) {
            json.put("tähtaeg", DateFormat.format("yyyy-MM-dd", new Date(task.tähtaeg)));
        }
        json.put("pilt", task.getPildidString());
        json.put("täidetud", task.täidetud ? 1 : 0);

        if (Seaded.kasMobec() && task.taskID <= 0) {
            json.put("saadamail", 1);

            if (task.pildid.size() > 0) {
                JSONArray failid = new JSONArray();
                for (Pilt pilt : task.pildid) {
                    File fail = FailiHaldus.getTaskiPildiFail(pilt);
                    if (fail.exists()) {
                        JSONObject failJson = new JSONObject();
                        failJson.put("nimi", fail.getName());
                        failJson.put("fail", Util.getFileBase64(fail));
                        failid.put(failJson);
                    }
                }
                json.put("pildifailid", failid);
            }
        }

        String teade = getJson(SAADATASK, json);
        ServeriVastus teadeObjekt = parseServeriVastus(teade, SAADATASK);
        // parseServeriVastus never returns null. A body that cannot be parsed therefore falls
        // through, unless its kood happens to be 2.
        if (teadeObjekt == null || teadeObjekt.kood == 2) {
            throw new Exception(context.getString(R.string.viga));
        }
        // After the task is saved, each new picture that exists on disk is uploaded separately,
        // and only when a visit is given. The dokid in the reply becomes the picture's taskID when
        // it parses as an integer. Otherwise the old value is kept.
        if (task.pildid.size() > 0 && crm != null) {
            // FTP saatmata variant
            for (Pilt pilt : task.pildid) {
                if (!pilt.kasUus) {
                    continue;
                }
                File fail = FailiHaldus.getTaskiPildiFail(pilt);
                if (!fail.exists()) {
                    continue;
                }
                try {
                    pilt.taskID = Integer.parseInt(teadeObjekt.dokID);
                } catch (Exception e) {
                }
                saadaPiltVeebi(pilt, fail, crm);
            }
        }
        return teadeObjekt;
    }

    /**
     * The id parameter carries the given long value as it is. There is no status check, and a body
     * that cannot be parsed ends as the format error from ParseDokumendiRead.
     */
    public ArrayList<DokumendiRida> importDokumendiRead(long kuupaevLong) throws Exception {
        ArrayList<DokumendiRida> read = new ArrayList<DokumendiRida>();

        HttpUrl.Builder httpBuilder = getHttpUrlBuilder(IMPORTDOKUMENDIREAD);
        httpBuilder.addQueryParameter("id", String.valueOf(kuupaevLong));
        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .build();

        try (Response response = getOkHttpClient().newCall(request).execute()) {
            String teade = response.body().string();
            read = ParseDokumendiRead(teade);
        }

        return read;
    }

    /**
     * Every row needs kood, kogus and hind. A row without them is skipped.
     */
    private ArrayList<DokumendiRida> ParseDokumendiRead(String teade) throws Exception {
        ArrayList<DokumendiRida> read = new ArrayList<DokumendiRida>();
        try {
            JSONArray array = new JSONArray(teade);
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject json = array.getJSONObject(i);
                    if (json != null) {
                        DokumendiRida v = new DokumendiRida();
                        v.kaubakood = json.getString("kood");
                        v.kogus = json.getDouble("kogus");
                        v.hind = json.getDouble("hind");
                        read.add(v);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            andmeteImpordiVeaLogAsync(e, teade);
            throw new Exception(context.getString(R.string.teade_viganeAndmeformaat));
        }
        return read;

    }

    public ArrayList<Kasutaja> importKliendiAgendid(String kliendikood) throws Exception {
        JSONObject json = new JSONObject();
        if (kliendikood != null) {
            json.put("klient", kliendikood);
        }
        String teade = getJson(IMPORTKLIENDIAGENDID, json);
        return ParseAgendid(teade);
    }

    /**
     * Never throws. An invalid array is logged, and whatever was collected so far, usually an
     * empty list, is returned.
     */
    private ArrayList<Kasutaja> ParseAgendid(String teade) {
        ArrayList<Kasutaja> agendid = new ArrayList<Kasutaja>();
        try {
            JSONArray array = new JSONArray(teade);
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject json = array.getJSONObject(i);
                    if (json != null) {
                        Kasutaja kasutaja = new Kasutaja();
                        kasutaja.kasutajanimi = json.getString("kasutajakood");
                        kasutaja.kirjeldus = json.getString("nimi");
                        agendid.add(kasutaja);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            andmeteImpordiVeaLogAsync(e, teade);
        }
        return agendid;
    }

    /**
     * Downloads all tasks for the user, with no client filter, and keeps only the ones that are
     * not completed.
     */
    public ArrayList<Task> importTeavitatavadTaskid() throws Exception {
        ArrayList<Task> kõikTaskid = importTaskid(null);
        ArrayList<Task> teavitatavadTaskid = new ArrayList<>();
        for (Task task : kõikTaskid) {
            if (!task.täidetud) {
                teavitatavadTaskid.add(task);
            }
        }
        return teavitatavadTaskid;
    }

    /**
     * Every error is swallowed. The shared list is cleared only after the parse has succeeded, so
     * a failed request keeps the previous campaigns.
     */
    public void importKampaaniad() {
        try {
            String teade = getJson(IMPORTKAMPAANIAD, new JSONObject());
            ArrayList<Kampaania> kampaaniad = parseKapmaaniad(teade);
            Olekud.kampaaniad.clear();
            for (Kampaania kampaania : kampaaniad) {
                Olekud.kampaaniad.add(kampaania);
            }
        } catch (Exception e) {
        }
    }

    /**
     * An invalid top-level array throws to the caller, where importKampaaniad swallows it.
     * Elements without kood or nimetus are skipped.
     */
    private ArrayList<Kampaania> parseKapmaaniad(String teade) throws Exception {
        ArrayList<Kampaania> kampaaniad = new ArrayList<Kampaania>();
        JSONArray array = new JSONArray(teade);
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject json = array.getJSONObject(i);
                if (json != null) {
                    Kampaania kampaania = new Kampaania();
                    kampaania.kood = json.getString("kood");
                    kampaania.nimetus = json.getString("nimetus");
                    kampaaniad.add(kampaania);
                }
            } catch (Exception e) {
            }
        }
        return kampaaniad;
    }

    /**
     * Works like importKampaaniad: the old tags stay on failure. Event 34 is posted only after the
     * shared list has been replaced.
     */
    public void importTagid() {
        try {
            String teade = getJson(IMPORTTAGID, new JSONObject());
            ArrayList<String> tagid = parseTagid(teade);
            Olekud.tagid.clear();
            Olekud.tagid.addAll(tagid);
            EventBus.getDefault().post(new MessageEvent(34));
        } catch (Exception ignore) {
        }
    }

    /**
     * Keeps only each element's nimetus. Elements without it are skipped.
     */
    private ArrayList<String> parseTagid(String teade) throws Exception {
        ArrayList<String> tagid = new ArrayList<String>();
        JSONArray array = new JSONArray(teade);
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject json = array.getJSONObject(i);
                if (json != null) {
                    tagid.add(json.getString("nimetus"));
                }
            } catch (Exception e) {
            }
        }
        return tagid;
    }

    /**
     * Builds a JSON document from the visit date, agent, client and rows, posts it with op PDF,
     * and writes the reply into a file in the external app directory. The visit and the client may
     * be missing, in which case their fields are left out.
     */
    public File getDokPdf(Dokument dokument, ArrayList<DokumendiRida> read) throws Exception {
        JSONObject json = new JSONObject();

        Crm crm = db.getCrm(dokument.crm);
        Klient klient = db.getKlient(dokument.kliendikood);

        if (crm != null) {
            json.put("kpv", DateFormat.format("dd.MM.yyyy", crm.algus).toString());
        }
        json.put("agendinimi", Seaded.kasutaja.eesnimi);
        json.put("agendinimi", Seaded.kasutaja.eesnimi);
        json.put("agenditelefon", Seaded.kasutaja.telefon);
        if (klient != null) {
            json.put("saajanimi", klient.nimi);
            json.put("saajaaadress", klient.getAadress());
            json.put("saajaemail", klient.email);
        }

        ArrayList<JSONObject> readJSON = new ArrayList<JSONObject>();
        for (DokumendiRida rida : read) {
            // The local goods record is used only for the barcode. An empty Kaup stands in when
            // the code is unknown, so joonkood is still written.
            Kaup kaup = db.getKaup(rida.kaubakood);
            if (kaup == null) {
                kaup = new Kaup();
            }
            JSONObject r = new JSONObject();
            r.put("kaubanimetus", rida.kaubaNimetus);
            r.put("joonkood", kaup.joonkood);
            r.put("kogus", rida.kogus);
            r.put("ühik", rida.kaup.põhiÜhik);
            r.put("kastis", rida.kaup.kastis);
            readJSON.add(r);
        }
        json.put("read", new JSONArray(readJSON));
        String jsonSisu = json.toString();

        // The file name includes only today's date. Calls on the same day overwrite the same file.
        String nimi = "Soovituslik tellimus " + DateFormat.format("dd.MM.yyyy", System.currentTimeMillis()).toString() + ".pdf";
        File fail = new File(FailiHaldus.getExternalAppDir() + File.separator + nimi);

        HttpUrl.Builder httpBuilder = getHttpUrlBuilder(PDF);
        String url = httpBuilder.build().toString();
        Request request = getRequest(url, "json", jsonSisu);
        try (Response response = getOkHttpClient().newCall(request).execute()) {
            salvestaFail(fail, response);
        }
        return fail;
    }

    /**
     * Sends an import failure and its payload to the error log on a background thread. Payloads
     * over 1000 characters are shortened to their first and last 500 characters. For example, 3000
     * characters send characters 0–500, then "...", then 2500–3000. A null payload throws inside
     * the try and nothing is logged.
     */
    private void andmeteImpordiVeaLogAsync(Exception e, String impordiTeade) {
        try {
            String viga = e != null ? e.getMessage() : "null";
            String veainfo;
            if (impordiTeade.length() > 1000) {
                veainfo = "json:" + impordiTeade.substring(0, Math.min(500, impordiTeade.length()));
                veainfo += "..." + impordiTeade.substring(Math.max(0, impordiTeade.length() - 500), impordiTeade.length());
            } else {
                veainfo = "json:" + impordiTeade;
            }
            vealogAsync(viga, veainfo);
        } catch (Exception ignore) {
        }
    }

    /**
     * Static, so it can be called without an instance. The work runs in VeaLogiRunnable on a new
     * thread.
     */
    public static void vealogAsync(String viga, String veainfo) {
        try {
            new Thread(new VeaLogiRunnable(viga, veainfo)).start();
        } catch (Exception ignore) {
        }
    }

    /**
     * Converts the exception with Util.getVeainfo before handing it to the thread, so the caller's
     * stack is captured at the moment of the call.
     */
    public static void vealogAsync(String viga, Exception e) {
        try {
            new Thread(new VeaLogiRunnable(viga, Util.getVeainfo(e))).start();
        } catch (Exception ignore) {
        }
    }

    /**
     * Sends the error to the admin address with op VIGA, as JSON in the viga query parameter. Like
     * log, it swallows every failure and closes the response unread.
     */
    public void vealog(String viga, String veainfo) {
        try {
            JSONObject json = new JSONObject();
            json.put("versioon", Seaded.versioon);
            if (Seaded.kasTelema) {
                json.put("omanik", "telema");
            } else {
                json.put("omanik", Seaded.kasutaja.ettevõte);
            }
            json.put("kasutaja", Seaded.kasutaja.kasutajanimi);
            json.put("viga", viga);
            json.put("veainfo", veainfo);

            HttpUrl.Builder httpBuilder = HttpUrl.parse(Seaded.adminTelliKMA).newBuilder();
            httpBuilder.addQueryParameter("op", "" + VIGA);
            httpBuilder.addQueryParameter("viga", json.toString());
            Request request = new Request.Builder()
                    .url(httpBuilder.build())
                    .build();
            Response response = getOkHttpClient().newCall(request).execute();
            if (response != null) {
                response.close();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Returns the raw text. The caller is expected to pass it to parseDokumendiLiigid, and it can
     * store the text as it is.
     */
    public String importDokumendiLiigid() throws Exception {
        return getJson(IMPORTDOKUMENDILIIGID, new JSONObject());
    }

    /**
     * An invalid top-level array throws to the caller. The fields use the lenient readers, so a
     * missing id becomes 0.
     */
    public ArrayList<DokLiik> parseDokumendiLiigid(String teade) throws Exception {
        ArrayList<DokLiik> liigid = new ArrayList<DokLiik>();
        JSONArray array = new JSONArray(teade);
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject json = array.getJSONObject(i);
                if (json != null) {
                    DokLiik dokLiik = new DokLiik();
                    dokLiik.liikID = getInt(json, "id");
                    dokLiik.nimetus = getString(json, "nimetus");
                    dokLiik.saadavuseSkännimine = json.optBoolean("saadavuseskännimine");
                    liigid.add(dokLiik);
                }
            } catch (Exception e) {
            }
        }
        return liigid;
    }

    /**
     * Lists the subdirectories of the campaign picture folder on the FTP server and turns each
     * name into a campaign whose code and name match. parseSeaded already ends ftpAadress with
     * "/", so concatenation forms the path. If the listing fails, the error message is logged and
     * the previous list is kept, because it is cleared only after the listing has succeeded.
     */
    public void importKampaaniaKataloogid() {
        try {
            String ftpAadress = Seaded.kasutaja.ftpAadress;

            Uri ftpUri = Uri.parse(ftpAadress + Seaded.ftpKampaaniaPiltideKataloog + File.separator);

            FtpServer ftpServer = new FtpServer(context);
            ArrayList<String> failid = ftpServer.listDirs(ftpUri);

            Olekud.kampaaniaKataloogid.clear();
            for (String fail : failid) {
                Kampaania kampaania = new Kampaania();
                kampaania.kood = fail;
                kampaania.nimetus = fail;
                Olekud.kampaaniaKataloogid.add(kampaania);
            }
        } catch (Exception e) {
            logAsync(e.getMessage());
        }
    }

    public ServeriVastus getDokumendiFailBase64(Dokument dokument) throws Exception {
        HttpUrl.Builder httpBuilder = getHttpUrlBuilder(IMPORTDOKUMENDIFAIL);
        httpBuilder.addQueryParameter("dokid", URLEncoder.encode(dokument.kmaID));
        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .build();

        try (Response response = getOkHttpClient().newCall(request).execute()) {
            vigadeKäsitlus(response);

            String teade = response.body().string();
            // With op 0 parseServeriVastus does not read andmed. The file content arrives in the
            // fail field.
            return parseServeriVastus(teade, 0);
        }
    }

    public ServeriVastus getPartiid(String kaubakood) throws Exception {
        HttpUrl.Builder httpBuilder = getHttpUrlBuilder(PARTIID);
        httpBuilder.addQueryParameter("kaup", URLEncoder.encode(kaubakood));
        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .build();

        String responce = getResponseString(request);
        return parseServeriVastus(responce, PARTIID);
    }

    /**
     * Returns "" for a key that is missing or explicitly null. Otherwise it returns optString,
     * trimmed, so {"a":" x "} gives "x" and {"a":5} gives "5".
     */
    private String getString(JSONObject json, String parameeter) {
        if (json.isNull(parameeter)) {
            return "";
        }
        return json.optString(parameeter).trim();
    }

    /**
     * optInt gives 0 for a missing key and converts numeric strings, so "1" reads as 1.
     */
    private int getInt(JSONObject json, String parameeter) {
        return json.optInt(parameeter);
    }

    /**
     * A null client leaves the payload empty, so every sheet for the user is requested.
     */
    public ServeriVastus getSaatelehed(String klient) throws Exception {
        JSONObject json = new JSONObject();
        if (klient != null) {
            json.put("klient", klient);
        }
        String teade = getJson(SAATELEHED, json);
        return parseServeriVastus(teade, SAATELEHED);
    }

    /**
     * Each element becomes one Saateleht row. The fields use the lenient readers, so in practice
     * only a non-object element is skipped.
     */
    private ArrayList<Saateleht> parseSaatelehed(JSONArray array) throws Exception {
        ArrayList<Saateleht> leheküljed = new ArrayList<Saateleht>();
        try {
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject json = array.getJSONObject(i);
                    if (json != null) {
                        Saateleht saateleht = new Saateleht();
                        saateleht.dokID = getString(json, "dokid");
                        saateleht.dokNr = getString(json, "doknr");
                        saateleht.liik = getInt(json, "liik");
                        saateleht.kliendikood = getString(json, "kliendikood");
                        saateleht.dokLisainfo = getString(json, "doklisainfo");
                        saateleht.olek = getInt(json, "olek");
                        saateleht.reaID = getInt(json, "reaid");
                        saateleht.kaubakood = getString(json, "kaubakood");
                        saateleht.nimetus = getString(json, "nimetus");
                        saateleht.kogus = json.optDouble("kogus");
                        saateleht.probleemiValik = json.optBoolean("probleemivalik");
                        saateleht.joonkood = getString(json, "joonkood");
                        saateleht.andmed = getString(json, "andmed");
                        leheküljed.add(saateleht);
                    }
                } catch (Exception ignore) {
                }
            }
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.teade_viganeAndmeformaat));
        }
        return leheküljed;
    }

    private String getJson(int op, JSONObject json) throws Exception {
        return getJson(op, json, Seaded.kasutaja);
    }

    /**
     * Wraps the payload in the credential envelope and posts it as the multipart field "json". Any
     * failure, including the 403 exception from vigadeKäsitlus, is handed to OfflineManager.manage
     * with the same content and op, and its return value is returned as the response text. Callers
     * therefore do not see network errors from this path as exceptions.
     */
    private String getJson(int op, JSONObject json, Kasutaja kasutaja) throws Exception {
        JSONObject jsonObject = initPäringJSON(op, kasutaja);

        // The payload goes under "andmed". A null payload removes the key rather than writing JSON
        // null.
        jsonObject.put("andmed", json);
        String jsonSisu = jsonObject.toString();

        try (Response response = sendJson("json", jsonSisu, op, kasutaja)) {
            vigadeKäsitlus(response);
            String teade = response.body().string();
            return teade;
        } catch (Exception e) {
            return OfflineManager.manage("json", jsonSisu, op, context, e);
        }
    }

    public void saadaPiltVeebi(Pilt pilt, File fail, Crm crm) throws Exception {
        if (pilt == null) {
            return;
        }
        JSONObject json = new JSONObject();
        json.put("klient", pilt.kliendikood);
        json.put("kaup", pilt.kaubakood);
        if (crm != null) {
            json.put("crmstring", Crm.getStringID(crm.algus));
        }
        json.put("aeg", DateFormat.format("yyyy-MM-dd kk:mm:ss", pilt.aeg));
        json.put("failinimi", pilt.failinimi);
        json.put("kommentaar", pilt.kommentaar);
        json.put("kampaania", pilt.kampaania);
        if (pilt.taskID > 0) {
            json.put("task", pilt.taskID);
        }
        json.put("tagid", pilt.tag);
        json.put("avalik", pilt.avalik);

        // The whole picture file is embedded in the JSON as base64, so the request size grows with
        // the file.
        json.put("pilt", Util.getFileBase64(fail));

        String teade = getJson(SAADAPILT2, json);
        ServeriVastus vastus = parseServeriVastus(teade, SAADAPILT2);
        // Only kood 1 counts as success. The server's tekst becomes the exception message.
        if (vastus == null || vastus.kood != 1) {
            throw new Exception(vastus.tekst);
        }
    }

    /**
     * The credentials are sent twice: in the URL query and in the envelope that callers place in
     * the form field. The caller owns the returned Response and must close it.
     */
    private Response sendJson(String json_failinimi, String jsonString, int op, Kasutaja kasutaja) throws Exception {
        MultipartBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(json_failinimi, jsonString)
                .build();

        Request request = new Request.Builder()
                .url(getHttpUrlBuilder(op, kasutaja).build())
                .post(formBody)
                .build();
        return getOkHttpClient().newCall(request).execute();
    }

    /**
     * The envelope sends Seaded.versiooniKood, while log and vealog send Seaded.versioon.
     */
    private JSONObject initPäringJSON(int op, Kasutaja kasutaja) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("op", op);
        jsonObject.put("omanik", kasutaja.ettevõte);
        jsonObject.put("kasutaja", kasutaja.kasutajanimi);
        jsonObject.put("parool", kasutaja.parool);
        jsonObject.put("versioon", Seaded.versiooniKood);
        return jsonObject;
    }

    public ServeriVastus getSaateleheProbleemid() throws Exception {
        String teade = getJson(SAATELEHEPROBLEEMID, new JSONObject());
        return parseServeriVastus(teade, SAATELEHEPROBLEEMID);
    }

    private ArrayList<SaateleheProbleem> parseSaateleheProbleemid(JSONArray array) throws Exception {
        ArrayList<SaateleheProbleem> leheküljed = new ArrayList<SaateleheProbleem>();
        try {
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject json = array.getJSONObject(i);
                    if (json != null) {
                        SaateleheProbleem saateleht = new SaateleheProbleem();
                        saateleht.probleemID = getInt(json, "id");
                        saateleht.nimetus = getString(json, "kirjeldus");
                        leheküljed.add(saateleht);
                    }
                } catch (Exception ignore) {
                }
            }
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.teade_viganeAndmeformaat));
        }
        return leheküljed;
    }

    /**
     * Sends the finished delivery sheet, its signature, the visit and the problem lines. crm must
     * not be null, because getCrmJSON reads it directly. The saateleht and probleemid arguments
     * may each be null, and their keys are then left out.
     */
    public ServeriVastus lõpetaSaateleht(Saateleht saateleht, ArrayList<SaateleheProbleem> probleemid, Crm crm) throws Exception {
        JSONObject json = new JSONObject();
        if (saateleht != null) {
            json.put("saateleht", saateleht.dokID);
            json.put("klient", saateleht.kliendikood);
            json.put("aeg", DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date(System.currentTimeMillis())));
            if (saateleht.allkiriBase64 != null && saateleht.allkiriBase64.length() > 0) {
                json.put("allkiri", saateleht.allkiriBase64);
            }
            json.put("allkirjafailinimi", saateleht.getAllkirjafailinimi());
        }

        JSONObject crmJson = getCrmJSON(crm);
        json.put("crm", crmJson);

        if (probleemid != null) {
            JSONArray problJson = new JSONArray();
            for (SaateleheProbleem probl : probleemid) {
                JSONObject p = new JSONObject();
                // A row id of 0 or less is normalised to 0 so the field is always numeric.
                p.put("reaid", probl.reaID > 0 ? probl.reaID : 0);
                p.put("dokid", probl.dokID);
                p.put("probleem", probl.probleemID);
                p.put("kogus", probl.kogus);

                // When the sheet has the row, its expected barcode is sent as joonkood and the
                // scanned one as joonkood2, so the server receives both for comparison.
                Saateleht rida = saateleht != null ? saateleht.getRida(probl.reaID) : null;
                if (rida != null) {
                    p.put("joonkood", rida.joonkood);
                    p.put("joonkood2", probl.joonkood);
                }
                problJson.put(p);
            }
            json.put("probleemid", problJson);
        }

        String teade = getJson(LÕPETA_SAATELEHT, json);
        return parseServeriVastus(teade, LÕPETA_SAATELEHT);
    }

    /**
     * Returns the server's text unchanged for the caller to show. The client code goes into the
     * query as it is, and the URL builder encodes it.
     */
    public String getKliendiInfo(String klient) throws Exception {
        HttpUrl.Builder httpBuilder = getHttpUrlBuilder(KLIENDIINFO);
        httpBuilder.addQueryParameter("klient", klient);
        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .build();
        return getResponseString(request);
    }

    /**
     * The given File is both the source of the requested name and the destination of the
     * downloaded bytes. salvestaFail writes whatever the server returns into it.
     */
    public void getPildiFail(File fail) throws Exception {
        JSONObject json = new JSONObject();
        json.put("failinimi", fail.getName());
        JSONObject jsonObject = initPäringJSON(PILT, Seaded.kasutaja);
        jsonObject.put("andmed", json);
        String jsonSisu = jsonObject.toString();

        try (Response response = sendJson("json", jsonSisu, PILT, Seaded.kasutaja)) {
            salvestaFail(fail, response);
        }
    }

    /**
     * Plain GET carrying only the credentials. The reply text is returned unparsed.
     */
    public String getEesmärgid() throws Exception {
        HttpUrl.Builder httpBuilder = getHttpUrlBuilder(EESMÄRGID);
        String url = httpBuilder.build().toString();
        Request request = new Request.Builder()
                .url(url)
                .build();
        return getResponseString(request);
    }

    public String getKaubaInfo(String kaubakood, String kliendikood) throws Exception {
        HttpUrl.Builder httpBuilder = getHttpUrlBuilder(KAUBAINFO);
        httpBuilder.addQueryParameter("kaup", kaubakood);
        httpBuilder.addQueryParameter("klient", kliendikood);
        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .build();
        return getResponseString(request);
    }

    /**
     * uusnupp is always 1, and keel comes from the user's settings.
     */
    public String getViimasedTellimused(String kliendikood) throws Exception {
        HttpUrl.Builder httpBuilder = getHttpUrlBuilder(VIIMASEDTELLIMUSED);
        httpBuilder.addQueryParameter("klient", kliendikood);
        httpBuilder.addQueryParameter("keel", Seaded.kasutaja.keel);
        httpBuilder.addQueryParameter("uusnupp", "1");
        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .build();
        return getResponseString(request);
    }

    /**
     * Queries any given base URL with op ADMIN and the company name only, without user
     * credentials. parseServeriVastus turns andmed into an Admin.
     */
    public ServeriVastus getAdmin(String api, String omanik) throws Exception {
        HttpUrl.Builder httpBuilder = HttpUrl.parse(api).newBuilder();
        httpBuilder.addQueryParameter("op", "" + ADMIN);
        httpBuilder.addQueryParameter("omanik", omanik);
        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .build();

        String andmed = getResponseString(request);

        return parseServeriVastus(andmed, ADMIN);
    }

    /**
     * The tellikmaserver value becomes admin.server, and login is true only for 1.
     */
    private Admin parseAdmin(JSONObject json) throws JSONException {
        Admin admin = new Admin();
        admin.server = getString(json, "tellikmaserver");
        admin.login = getInt(json, "login") == 1;
        return admin;
    }

    /**
     * Returns null without a request when no location is known yet. Otherwise the latest
     * coordinates are sent.
     */
    public ServeriVastus saadaGps() throws Exception {
        if (Olekud.gpsAsukoht != null) {
            JSONObject asukoht = new JSONObject();
            asukoht.put("laiuskraad", Olekud.gpsAsukoht.getLatitude());
            asukoht.put("pikkuskraad", Olekud.gpsAsukoht.getLongitude());
            String teade = getJson(GPS, asukoht);
            return parseServeriVastus(teade, GPS);
        }
        return null;
    }

    public ServeriVastus getCrmProbleemid() throws Exception {
        String teade = getJson(CRMPROBLEEMID, new JSONObject());
        return parseServeriVastus(teade, CRMPROBLEEMID);
    }

    /**
     * Reads id and kirjeldus for each problem. Missing values become 0 and "".
     */
    private ArrayList<CrmProbleem> parseCrmProbleemid(JSONArray array) throws Exception {
        ArrayList<CrmProbleem> probleemid = new ArrayList<CrmProbleem>();
        try {
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject json = array.getJSONObject(i);
                    if (json != null) {
                        CrmProbleem crmProbleem = new CrmProbleem();
                        crmProbleem.ID = getInt(json, "id");
                        crmProbleem.nimetus = getString(json, "kirjeldus");
                        probleemid.add(crmProbleem);
                    }
                } catch (Exception ignore) {
                }
            }
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.teade_viganeAndmeformaat));
        }
        return probleemid;
    }

    /**
     * The entered credentials go into andmed, while the envelope and URL come from loginKasutaja.
     * Login can therefore target a server before Seaded.kasutaja is filled in. The LOGIN branch of
     * parseServeriVastus turns andmed into a Kasutaja.
     */
    public ServeriVastus getLogin(String kasutaja, String parool, String joonkood, Kasutaja loginKasutaja) throws Exception {
        JSONObject andmed = new JSONObject();
        andmed.put("kasutaja", kasutaja);
        andmed.put("parool", parool);
        andmed.put("joonkood", joonkood);
        String teade = getJson(LOGIN, andmed, loginKasutaja);
        return parseServeriVastus(teade, LOGIN);
    }

    /**
     * Only four fields are read. The rest of the Kasutaja keeps its defaults.
     */
    private Kasutaja parseLogin(JSONObject json) throws Exception {
        Kasutaja kasutaja = new Kasutaja();
        try {
            kasutaja.kasutajanimi = getString(json, "kasutaja");
            kasutaja.parool = getString(json, "parool");
            kasutaja.joonkood = getString(json, "joonkood");
            kasutaja.läbisõit = getInt(json, "läbisõit");
            return kasutaja;
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.teade_viganeAndmeformaat));
        }
    }

    /**
     * Resends a stored request unchanged, using its saved field name, body and op. Unlike getJson,
     * failures here propagate to the caller and are not handed back to OfflineManager. A bare "ok"
     * counts as kood 1.
     */
    public ServeriVastus korduvSaatmine(SaatmataParing saatmata) throws Exception {
        try (Response response = sendJson(saatmata.nimi, saatmata.sisu, saatmata.op, Seaded.kasutaja)) {
            vigadeKäsitlus(response);

            String teade = response.body().string();
            if (teade.equals("ok")) {
                return new ServeriVastus(1);
            }
            return parseServeriVastus(teade, saatmata.op);
        }
    }

    public ServeriVastus getVeoringid() throws Exception {
        String teade = getJson(VEORINGID, new JSONObject());
        return parseServeriVastus(teade, VEORINGID);
    }

    /**
     * Reads id, nimetus and olek for each route. Missing values become "" or 0.
     */
    private ArrayList<Veoring> parseVeoringid(JSONArray array) throws Exception {
        ArrayList<Veoring> veoringid = new ArrayList<Veoring>();
        try {
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject json = array.getJSONObject(i);
                    if (json != null) {
                        Veoring veoring = new Veoring();
                        veoring.id = getString(json, "id");
                        veoring.nimetus = getString(json, "nimetus");
                        veoring.olek = getInt(json, "olek");
                        veoringid.add(veoring);
                    }
                } catch (Exception ignore) {
                }
            }
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.teade_viganeAndmeformaat));
        }
        return veoringid;
    }

    /**
     * The client code is always written, even when it is null.
     */
    public ServeriVastus importKaubaTunnused(String kliendikood) throws Exception {
        JSONObject andmed = new JSONObject();
        andmed.put("klient", kliendikood);
        String teade = getJson(KAUBATUNNUSED, andmed);
        return parseServeriVastus(teade, KAUBATUNNUSED);
    }

    /**
     * Reads the goods code and the colour for each entry.
     */
    private ArrayList<KaubaTunnus> parseKaubaTunnused(JSONArray array) throws Exception {
        ArrayList<KaubaTunnus> tunnused = new ArrayList<KaubaTunnus>();
        try {
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject json = array.getJSONObject(i);
                    if (json != null) {
                        KaubaTunnus kaubaTunnus = new KaubaTunnus();
                        kaubaTunnus.kaubakood = getString(json, "kaup");
                        kaubaTunnus.värv = getString(json, "värv");
                        tunnused.add(kaubaTunnus);
                    }
                } catch (Exception ignore) {
                }
            }
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.teade_viganeAndmeformaat));
        }
        return tunnused;
    }

    public ServeriVastus importLaoseisud() throws Exception {
        String teade = getJson(LAOSEISUD, new JSONObject());
        return parseServeriVastus(teade, LAOSEISUD);
    }

    /**
     * Never throws. Each element becomes a Kaup holding only kood and laoseis, and laoseis is NaN
     * when missing. An unexpected error logs the array text.
     */
    private ArrayList<Kaup> parseLaoseisud(JSONArray array) {
        ArrayList<Kaup> laoseisud = new ArrayList<Kaup>();
        try {
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject json = array.getJSONObject(i);
                    if (json != null) {
                        Kaup kaup = new Kaup();
                        kaup.kood = getString(json, "kood");
                        kaup.laoseis = json.optDouble("laoseis");
                        laoseisud.add(kaup);
                    }
                } catch (Exception ignore) {
                }
            }
        } catch (Exception e) {
            andmeteImpordiVeaLogAsync(e, array != null ? array.toString() : "");
        }
        return laoseisud;
    }

    public ServeriVastus getTarneviisid(String kliendikood) throws Exception {
        JSONObject andmed = new JSONObject();
        andmed.put("klient", kliendikood);
        String teade = getJson(TARNEVIISID, andmed);
        return parseServeriVastus(teade, TARNEVIISID);
    }

    /**
     * The delivery date is optional and parsed as yyyy-MM-dd. A missing or different format leaves
     * tarneaeg at its default without dropping the entry.
     */
    private ArrayList<Tarneviis> parseTarneviisid(JSONArray array) throws Exception {
        ArrayList<Tarneviis> tarneviisid = new ArrayList<Tarneviis>();
        try {
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject json = array.getJSONObject(i);
                    if (json != null) {
                        Tarneviis tarneviis = new Tarneviis(getString(json, "kood"), getString(json, "nimetus"));
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            tarneviis.tarneaeg = sdf.parse(getString(json, "tarneaeg")).getTime();
                        } catch (Exception ignore) {
                        }
                        tarneviisid.add(tarneviis);
                    }
                } catch (Exception ignore) {
                }
            }
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.teade_viganeAndmeformaat));
        }
        return tarneviisid;
    }

    /**
     * The KLIENDISEISUD branch of parseServeriVastus reuses parseKliendiSeisud. andmed therefore
     * holds Klient objects with only kood and nimi.
     */
    public ServeriVastus importKliendiSeisud() throws Exception {
        String teade = getJson(KLIENDISEISUD, new JSONObject());
        return parseServeriVastus(teade, KLIENDISEISUD);
    }

    public ServeriVastus getDokProbleemid() throws Exception {
        String teade = getJson(DOKPROBLEEMID, new JSONObject());
        return parseServeriVastus(teade, DOKPROBLEEMID);
    }

    private ArrayList<DokProbleem> parseDokProbleemid(JSONArray array) throws Exception {
        ArrayList<DokProbleem> probleemid = new ArrayList<DokProbleem>();
        try {
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject json = array.getJSONObject(i);
                    if (json != null) {
                        DokProbleem dokProbleem = new DokProbleem();
                        dokProbleem.dokLiik = getInt(json, "dokliik");
                        dokProbleem.nimetus = getString(json, "kirjeldus");
                        probleemid.add(dokProbleem);
                    }
                } catch (Exception ignore) {
                }
            }
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.teade_viganeAndmeformaat));
        }
        return probleemid;
    }

    /**
     * Sends one goods transport record with the client, quantity, temperature, tanks, signature
     * and visit. klient and the visit from getCrm must be present, while the delivery sheet is
     * optional. The signature is sent only when it is not empty, but its file name is always sent.
     */
    public ServeriVastus saadaKaubavedu(PiimaautoViewModel piimaautoViewModel) throws Exception {
        JSONObject json = new JSONObject();
        if (piimaautoViewModel.saateleht != null) {
            json.put("dokid", piimaautoViewModel.saateleht.dokID);
        }
        json.put("klient", piimaautoViewModel.klient.kood);

        json.put("kogus", piimaautoViewModel.kogus);
        json.put("temperatuur", piimaautoViewModel.temperatuur);
        json.put("paagid", piimaautoViewModel.getPaagidStr());

        json.put("aeg", DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date(System.currentTimeMillis())));
        if (piimaautoViewModel.allkiriBase64 != null && piimaautoViewModel.allkiriBase64.length() > 0) {
            json.put("allkiri", piimaautoViewModel.allkiriBase64);
        }
        json.put("allkirjafailinimi", piimaautoViewModel.getAllkirjafailinimi());

        JSONObject crmJson = getCrmJSON(piimaautoViewModel.getCrm());
        json.put("crm", crmJson);

        String teade = getJson(KAUBA_VEDU, json);
        return parseServeriVastus(teade, KAUBA_VEDU);
    }

    /**
     * Sends just the driver name. The reply is parsed without any andmed branch.
     */
    public ServeriVastus registreeriPiimaautoJuht(String autojuht) throws Exception {
        JSONObject json = new JSONObject();
        json.put("autojuht", autojuht);
        String teade = getJson(AUTOJUHI_REGISTREERIMINE, json);
        return parseServeriVastus(teade, AUTOJUHI_REGISTREERIMINE);
    }
}
