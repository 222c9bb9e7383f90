/*
 * Stands in for the TelliKMA back-end that the app reaches over HTTP: the data server (the user's Kasutaja.server,
 * ".../tellikma.php", every op of VeebiServer/common.BaseServer) and the admin server (Seaded.adminTelliKMA,
 * ".../admin.php", ops 1, 11, 30, 41), plus the product-image server (op 14 "pildiserver") and barcode.php.
 * One JDK HttpServer on 127.0.0.1 and a free port answers both URLs; the op decides, not the path. Answers come from
 * the JSON files in stubs/data (system property stubs.dir, default "stubs") and from what the app sent before, which
 * is kept in memory and can be read by tests (received, requests).
 */
package kma.tellikma.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class TelliKmaStubServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final DateTimeFormatter EESTI = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final Pattern KPV = Pattern.compile("\\{TÄNA(_ISO)?([+-]\\d+)\\}");
    private static final String JSON = "application/json; charset=utf-8", TEKST = "text/plain; charset=utf-8";
    /** Ops answered without the user's password: admin ops and login (it sends the stored account's envelope). */
    private static final Set<Integer> ILMA_PAROOLITA = Set.of(1, 11, 30, 41, 44);
    /** Query values the app URL-encodes before OkHttp encodes them again (VeebiServer): decoded once more here. */
    private static final Map<Integer, String> TOPELT = Map.of(9, "klient", 12, "crm", 18, "klient", 33, "dokid", 34, "kaup");

    private final File andmeKaust;
    private HttpServer http;
    private ExecutorService lõimed;
    private final List<JsonObject> päringud = new ArrayList<>();
    private final List<JsonObject> saadetud = new ArrayList<>();
    private final Map<String, byte[]> failid = new HashMap<>();
    private final Map<Integer, Integer> httpVead = new HashMap<>();
    private final Map<Integer, String> koodVead = new HashMap<>();
    private final Map<Integer, Long> viivitused = new java.util.concurrent.ConcurrentHashMap<>();
    private final JsonObject seadistused = new JsonObject();
    private long järgmineDokId = 1001;

    public TelliKmaStubServer() {
        this(new File(System.getProperty("stubs.dir", "stubs"), "data"));
    }

    public TelliKmaStubServer(File andmeKaust) {
        this.andmeKaust = andmeKaust;
    }

    // ---- API for tests and the start
    public synchronized TelliKmaStubServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", this::käsitle);
        lõimed = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "tellikma-stub");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(lõimed);
        http.start();
        return this;
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (lõimed != null) lõimed.shutdownNow();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** For Kasutaja.server. */
    public String getUrl() {
        return getBaseUrl() + "tellikma.php";
    }

    /** For Seaded.adminTelliKMA. */
    public String getAdminUrl() {
        return getBaseUrl() + "admin.php";
    }

    /** What the app sent with op and the server took in, oldest first: {op, omanik, kasutaja, kpv, aeg, query, andmed, id?}.
     * andmed = the order (5), answer array (16), crm (12), logi (11), viga (30) or the J envelope's andmed; whole
     * numbers come as Long, others as Double. */
    public synchronized List<Map<String, Object>> received(int op) {
        List<Map<String, Object>> r = new ArrayList<>();
        for (JsonObject k : saadetud) if (k.get("op").getAsInt() == op) r.add(java(k));
        return r;
    }

    /** Every request, also refused ones, with its HTTP "staatus". */
    public synchronized List<Map<String, Object>> requests() {
        List<Map<String, Object>> r = new ArrayList<>();
        for (JsonObject k : päringud) r.add(java(k));
        return r;
    }

    /** Photo or signature bytes the app sent (op 26, 22 pildifailid, 38/52 allkiri) by file name, or null. */
    public synchronized byte[] file(String failinimi) {
        return failid.get(failinimi);
    }

    public synchronized void clearReceived() {
        päringud.clear();
        saadetud.clear();
        failid.clear();
    }

    /** Drops the settings that setSeadistus overrode. */
    public synchronized void clearSeadistused() {
        new ArrayList<>(seadistused.keySet()).forEach(seadistused::remove);
    }

    /** Answer op with this HTTP status (e.g. 403 → the app's "puudub õigus"). */
    public synchronized void setHttpStatus(int op, int status) {
        httpVead.put(op, status);
    }

    /** Answer op with {"kood":2,"tekst":tekst}. */
    public synchronized void setViga(int op, String tekst) {
        koodVead.put(op, tekst);
    }

    public synchronized void clearErrors() {
        httpVead.clear();
        koodVead.clear();
        viivitused.clear();
    }

    /** Answer op only after ms milliseconds, as a slow server does (other ops are answered meanwhile). */
    public void setViivitus(int op, long ms) {
        viivitused.put(op, ms);
    }

    /** Overrides one op-14 setting for every user (null removes the override). */
    public synchronized void setSeadistus(String võti, Object väärtus) {
        if (väärtus == null) seadistused.remove(võti);
        else seadistused.add(võti, GSON.toJsonTree(väärtus));
    }

    // ---- HTTP
    private record Vastus(int staatus, String tüüp, byte[] sisu) {
    }

    private void käsitle(HttpExchange ex) throws IOException {
        Vastus v;
        try {
            Matcher m = Pattern.compile("(?:^|&)op=(\\d+)").matcher(String.valueOf(ex.getRequestURI().getRawQuery()));
            if (m.find()) Thread.sleep(viivitused.getOrDefault(Integer.parseInt(m.group(1)), 0L));
            v = vasta(ex);
        } catch (Exception e) {
            v = new Vastus(500, TEKST, ("viga: " + e).getBytes(UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", v.tüüp());
        ex.sendResponseHeaders(v.staatus(), v.sisu().length == 0 ? -1 : v.sisu().length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(v.sisu());
        }
    }

    private synchronized Vastus vasta(HttpExchange ex) throws Exception {
        String tee = ex.getRequestURI().getPath();
        Map<String, String> q = päring(ex.getRequestURI().getRawQuery());
        Map<String, String> osad = osad(ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes());
        if (tee.endsWith("/barcode/barcode.php"))
            return new Vastus(200, "image/svg+xml", joonkood(q.getOrDefault("code", "")).getBytes(UTF_8));
        if (tee.startsWith("/pildid/")) {
            String nimi = tee.substring(8);
            boolean on = failid.containsKey(nimi) || objektid("kaubad.json").stream().anyMatch(k -> s(k, "pilt").equals(nimi));
            return on ? new Vastus(200, "image/jpeg", failid.getOrDefault(nimi, pilt(nimi)))
                    : new Vastus(404, TEKST, new byte[0]);
        }
        int op;
        try {
            op = Integer.parseInt(q.getOrDefault("op", ""));
        } catch (NumberFormatException e) {
            op = 0;
        }
        if (TOPELT.containsKey(op) && q.containsKey(TOPELT.get(op))) q.put(TOPELT.get(op), dekodeeri(q.get(TOPELT.get(op))));

        JsonObject kirje = new JsonObject();
        kirje.addProperty("op", op);
        kirje.addProperty("meetod", ex.getRequestMethod());
        kirje.addProperty("tee", tee);
        kirje.addProperty("omanik", q.getOrDefault("omanik", ""));
        kirje.addProperty("kasutaja", q.getOrDefault("kasutaja", ""));
        kirje.addProperty("kpv", LocalDate.now().format(EESTI));
        kirje.addProperty("aeg", System.currentTimeMillis());
        kirje.add("query", GSON.toJsonTree(q));
        JsonElement andmed = andmed(op, q, osad);
        if (andmed != null) kirje.add("andmed", andmed);
        päringud.add(kirje);

        Vastus v;
        if (httpVead.containsKey(op)) v = new Vastus(httpVead.get(op), TEKST, "Puudub õigus".getBytes(UTF_8));
        else if (koodVead.containsKey(op)) v = json(sv(2, koodVead.get(op)));
        else if (!ILMA_PAROOLITA.contains(op) && kasutaja(q) == null) v = new Vastus(403, TEKST, "Puudub õigus".getBytes(UTF_8));
        else v = op(op, q, andmed, kirje);
        kirje.addProperty("staatus", v.staatus());
        return v;
    }

    /** The data the app sends with op, in the form VeebiServer builds it. */
    private JsonElement andmed(int op, Map<String, String> q, Map<String, String> osad) {
        if (op == 5 || op == 16) return parse(dekodeeri(osad.getOrDefault("tellimus", "")));
        if (op == 29) return parse(osad.get("json"));
        if (osad.containsKey("json")) {
            JsonElement e = parse(osad.get("json"));
            return e != null && e.isJsonObject() ? e.getAsJsonObject().get("andmed") : null;
        }
        if (op == 12) return parse(q.get("crm"));
        if (op == 11) return parse(q.get("logi"));
        if (op == 30) return parse(q.get("viga"));
        return null;
    }

    // ---- ops
    private Vastus op(int op, Map<String, String> q, JsonElement a, JsonObject kirje) throws Exception {
        JsonObject ao = a != null && a.isJsonObject() ? a.getAsJsonObject() : new JsonObject();
        String klient = q.containsKey("klient") ? q.get("klient") : s(ao, "klient");
        JsonArray r = new JsonArray();
        switch (op) {
            case 1: { // app update: an uncompressed APK (zip) naming its version and holding the data files, so that it
                // has the size of a package (the app takes a file under 10000 bytes for a failed download)
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                try (ZipOutputStream z = new ZipOutputStream(b)) {
                    z.setLevel(0);
                    z.putNextEntry(new ZipEntry("versioon.txt"));
                    z.write(s(objekt("admin.json"), "versioon").getBytes(UTF_8));
                    z.closeEntry();
                    for (File f : Objects.requireNonNull(andmeKaust.listFiles((d, n) -> n.endsWith(".json")))) {
                        z.putNextEntry(new ZipEntry("assets/" + f.getName()));
                        z.write(Files.readAllBytes(f.toPath()));
                        z.closeEntry();
                    }
                }
                return new Vastus(200, "application/vnd.android.package-archive", b.toByteArray());
            }
            case 11: case 30: // usage / error log
                saadetud.add(kirje);
                return tekst("ok");
            case 41: { // company code → data server
                JsonObject f = leia(objekt("admin.json").getAsJsonArray("ettevõtted"), "omanik", q.getOrDefault("omanik", ""));
                if (f == null) return json(sv(2, "Tundmatu ettevõte"));
                JsonObject d = new JsonObject();
                d.add("tellikmaserver", f.get("tellikmaserver"));
                d.add("login", f.get("login"));
                return json(sv(1, null, d));
            }
            case 3: return json(massiiv("kliendid.json"));
            case 4: {
                JsonArray k = massiiv("kaubad.json");
                for (JsonElement e : k) {
                    JsonObject o = e.getAsJsonObject();
                    if (o.has("laoseis")) o.addProperty("laoseis", laoseis(o));
                }
                return json(k);
            }
            case 47:
                for (JsonObject k : objektid("kaubad.json"))
                    if (k.has("laoseis")) r.add(paar("kood", k.get("kood"), "laoseis", new JsonPrimitive(laoseis(k))));
                return json(sv(1, null, r));
            case 49:
                for (JsonObject k : objektid("kliendid.json")) r.add(paar("kood", k.get("kood"), "nimi", k.get("nimi")));
                return json(sv(1, null, r));
            case 5: case 16: { // order / survey answers (the URL-encoded "tellimus" part)
                if (op == 5 && (a == null || !ao.has("read") || leia(massiiv("kliendid.json"), "kood", klient) == null))
                    return json(sv(2, "Tundmatu klient või read puuduvad"));
                if (op == 16 && (a == null || !a.isJsonArray())) return json(sv(2, "Vastused puuduvad"));
                String id = String.valueOf(järgmineDokId++);
                kirje.addProperty("id", id);
                saadetud.add(kirje);
                JsonObject o = sv(1, null);
                o.addProperty("dokid", id);
                return json(o);
            }
            case 6: return html(kliendiInfo(klient));
            case 7: return html(kaubaInfo(q.getOrDefault("kaup", ""), klient));
            case 9:
                for (JsonObject h : objektid("hinnakiri.json")) if (s(h, "klient").equals(klient)) {
                    h.remove("klient");
                    r.add(h);
                }
                return json(r);
            case 12: // visit: the body must be exactly "ok"
                if (!ao.has("klient")) return tekst("viga: crm puudub");
                saadetud.add(kirje);
                return tekst("ok");
            case 13: {
                Set<String> käidud = new HashSet<>();
                for (JsonObject v : visiidid()) käidud.add(s(v, "klient") + "|" + kpv(s(v, "algus")));
                JsonArray p = massiiv("planeeritud.json");
                for (JsonElement e : p) {
                    JsonObject o = e.getAsJsonObject();
                    if (käidud.contains(s(o, "kliendikood") + "|" + s(o, "kpv"))) o.addProperty("staatus", 1);
                }
                return json(p);
            }
            case 14: {
                JsonObject o = objekt("seaded.json"), k = kasutaja(q);
                o.add("agendinimi", k.get("nimi"));
                o.add("agenditelefon", k.get("telefon"));
                o.add("agendiemail", k.get("email"));
                if (k.has("seaded")) k.getAsJsonObject("seaded").entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
                seadistused.entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
                return json(o);
            }
            case 15: return json(massiiv("kysitlused.json"));
            case 17: return json(massiiv("pakendid.json"));
            case 18: { // earlier answers of this client to survey id, latest per question
                Set<String> küsimused = new HashSet<>();
                for (JsonObject g : objektid("kysitlused.json"))
                    if (s(g, "id").equals(q.get("id")))
                        for (JsonElement k : g.getAsJsonArray("küsimused")) küsimused.add(s(k.getAsJsonObject(), "id"));
                Map<String, JsonObject> vastused = new LinkedHashMap<>();
                for (JsonObject k : saadetud(16)) for (JsonElement e : k.getAsJsonArray("andmed")) {
                    JsonObject v = e.getAsJsonObject();
                    if (s(v, "klient").equals(klient) && küsimused.contains(s(v, "küsimuseid")))
                        vastused.put(s(v, "küsimuseid"), paar("küsimus", v.get("küsimuseid"), "vastus", v.get("vastus")));
                }
                vastused.values().forEach(r::add);
                return json(r);
            }
            case 19: case 21:
                for (JsonObject t : taskid())
                    if ((op == 21 || s(t, "liik").equals("gallup")) && (klient.isEmpty() || s(t, "klient").equals(klient)))
                        r.add(t);
                return json(r);
            case 22: {
                long id = (long) d(ao, "id"), suurim = 0;
                boolean leitud = false;
                for (JsonObject t : taskid()) {
                    suurim = Math.max(suurim, (long) d(t, "id"));
                    leitud |= id > 0 && d(t, "id") == id;
                }
                if (id > 0 && !leitud) return json(sv(2, "Taski ei leitud"));
                if (id <= 0) id = suurim + 1;
                kirje.addProperty("id", String.valueOf(id));
                saadetud.add(kirje);
                if (ao.has("pildifailid")) for (JsonElement e : ao.getAsJsonArray("pildifailid"))
                    failid.put(s(e.getAsJsonObject(), "nimi"), base64(s(e.getAsJsonObject(), "fail")));
                JsonObject o = sv(1, null);
                o.addProperty("dokid", String.valueOf(id));
                return json(o);
            }
            case 23: return html(viimasedTellimused(klient, "1".equals(q.get("uusnupp"))));
            case 24: {
                JsonObject t = tellimus(q.getOrDefault("id", ""));
                return json(t == null ? r : t.getAsJsonArray("read"));
            }
            case 25:
                for (JsonObject k : objektid("kasutajad.json"))
                    if (s(k, "omanik").equals(q.get("omanik")))
                        r.add(paar("kasutajakood", k.get("kasutaja"), "nimi", k.get("nimi")));
                return json(r);
            case 26: { // photo, base64
                byte[] b = base64(s(ao, "pilt"));
                if (b.length == 0) return json(sv(2, "Pilt puudub"));
                failid.put(s(ao, "failinimi"), b);
                saadetud.add(kirje);
                return json(sv(1, null));
            }
            case 28: return json(loend("kampaaniad"));
            case 29: { // suggested-order PDF from the raw "json" part
                List<String> read = new ArrayList<>(List.of("Soovituslik tellimus " + s(ao, "kpv"),
                        "Agent: " + s(ao, "agendinimi") + " " + s(ao, "agenditelefon"),
                        "Saaja: " + s(ao, "saajanimi") + ", " + s(ao, "saajaaadress") + " " + s(ao, "saajaemail"), ""));
                if (ao.has("read")) for (JsonElement e : ao.getAsJsonArray("read")) {
                    JsonObject x = e.getAsJsonObject();
                    read.add(s(x, "kaubanimetus") + "  " + s(x, "joonkood") + "  " + s(x, "kogus") + " " + s(x, "ühik")
                            + " (kastis " + s(x, "kastis") + ")");
                }
                saadetud.add(kirje);
                return new Vastus(200, "application/pdf", pdf(read));
            }
            case 31: return json(loend("dokliigid"));
            case 33: { // file of a sent document (its dokid), base64 PDF
                JsonObject t = tellimus(q.getOrDefault("dokid", ""));
                if (t == null) return json(sv(2, "Dokumenti ei leitud"));
                JsonObject o = sv(1, null);
                o.addProperty("fail", Base64.getEncoder().encodeToString(pdf(arve(t))));
                return json(o);
            }
            case 34:
                for (JsonObject p : objektid("partiid.json")) if (s(p, "kaup").equals(q.get("kaup"))) {
                    p.remove("kaup");
                    r.add(p);
                }
                return json(sv(1, null, r));
            case 36: {
                Set<String> lõpetatud = new HashSet<>();
                for (JsonObject k : saadetud(38)) lõpetatud.add(s(k.getAsJsonObject("andmed"), "saateleht"));
                for (JsonObject k : saadetud(52)) lõpetatud.add(s(k.getAsJsonObject("andmed"), "dokid"));
                for (JsonObject o : objektid("saatelehed.json")) if (klient.isEmpty() || s(o, "kliendikood").equals(klient)) {
                    if (lõpetatud.contains(s(o, "dokid"))) o.addProperty("olek", 1);
                    r.add(o);
                }
                return json(sv(1, null, r));
            }
            case 37: return json(sv(1, null, loend("saateleheprobleemid")));
            case 43: return json(sv(1, null, loend("crmprobleemid")));
            case 45: { // a round whose start (visit liik 6) was sent is started; one whose end (liik 7) was sent is gone
                JsonArray v = loend("veoringid");
                for (JsonObject k : saadetud(12)) {
                    JsonObject c = k.getAsJsonObject("andmed"), o = leia(v, "id", s(c, "dokid"));
                    if (o != null && s(c, "liik").equals("6")) o.addProperty("olek", 1);
                    if (o != null && s(c, "liik").equals("7")) v.remove(o);
                }
                return json(sv(1, null, v));
            }
            case 48: return json(sv(1, null, loend("tarneviisid")));
            case 50: return json(loend("tagid"));
            case 51: return json(sv(1, null, loend("dokprobleemid")));
            case 46:
                for (JsonElement e : loend("kaubatunnused"))
                    if (!e.getAsJsonObject().has("klient") || s(e.getAsJsonObject(), "klient").equals(klient)) r.add(e);
                return json(sv(1, null, r));
            case 38: case 52: { // finish delivery note / milk pickup
                String sl = s(ao, "saateleht");
                if (op == 38 && !sl.isEmpty() && leia(massiiv("saatelehed.json"), "dokid", sl) == null)
                    return json(sv(2, "Saatelehte ei leitud"));
                if (op == 52 && leia(massiiv("kliendid.json"), "kood", klient) == null) return json(sv(2, "Tundmatu klient"));
                if (ao.has("allkiri")) failid.put(s(ao, "allkirjafailinimi"), base64(s(ao, "allkiri")));
                saadetud.add(kirje);
                return json(sv(1, null));
            }
            case 39: { // task photo bytes
                String f = s(ao, "failinimi");
                byte[] b = failid.get(f);
                if (b == null && taskid().stream().anyMatch(t -> Arrays.asList(s(t, "pilt").split(";")).contains(f))) b = pilt(f);
                return b == null ? new Vastus(404, TEKST, new byte[0]) : new Vastus(200, "image/jpeg", b);
            }
            case 40: return html(eesmärgid(q));
            case 42: case 53: // GPS, driver registration
                saadetud.add(kirje);
                return json(sv(1, null));
            case 44: { // login by name + password, or by barcode
                String joonkood = s(ao, "joonkood");
                for (JsonObject k : objektid("kasutajad.json")) {
                    if (!s(k, "omanik").equals(q.getOrDefault("omanik", ""))) continue;
                    if (joonkood.isEmpty() ? s(k, "kasutaja").equals(s(ao, "kasutaja")) && s(k, "parool").equals(s(ao, "parool"))
                            : s(k, "joonkood").equals(joonkood)) {
                        double läbisõit = d(k, "läbisõit");
                        for (JsonObject v : saadetud(12)) // the odometer of the user's last visits
                            if (s(v, "kasutaja").equals(s(k, "kasutaja")))
                                läbisõit = Math.max(läbisõit, d(v.getAsJsonObject("andmed"), "läbisõit"));
                        JsonObject d = paar("kasutaja", k.get("kasutaja"), "parool", k.get("parool"));
                        d.add("joonkood", k.get("joonkood"));
                        d.addProperty("läbisõit", (long) läbisõit);
                        return json(sv(1, null, d));
                    }
                }
                return json(sv(2, "Vale kasutajanimi või parool"));
            }
            default: return json(sv(2, "Tundmatu op " + op));
        }
    }

    // ---- state computed from data + what was sent
    private List<JsonObject> saadetud(int op) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject k : saadetud) if (k.get("op").getAsInt() == op && k.has("andmed")) r.add(k);
        return r;
    }

    /** Data stock less sent orders/invoices, plus sent returns. */
    private double laoseis(JsonObject kaup) {
        double l = d(kaup, "laoseis");
        for (JsonObject k : saadetud(5)) {
            JsonObject a = k.getAsJsonObject("andmed");
            int liik = (int) d(a, "liik"), märk = liik == 1 || liik == 3 ? -1 : liik == 5 ? 1 : 0;
            for (JsonElement e : a.getAsJsonArray("read"))
                if (s(e.getAsJsonObject(), "kaubakood").equals(s(kaup, "kood"))) l += märk * d(e.getAsJsonObject(), "kogus");
        }
        return l;
    }

    /** Sent visits: op 12 and the crm of op 38/52. */
    private List<JsonObject> visiidid() {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject k : saadetud) {
            int op = k.get("op").getAsInt();
            JsonObject a = k.has("andmed") && k.get("andmed").isJsonObject() ? k.getAsJsonObject("andmed") : null;
            if (op == 12 && a != null) r.add(a);
            if ((op == 38 || op == 52) && a != null && a.has("crm")) r.add(a.getAsJsonObject("crm"));
        }
        return r;
    }

    /** Tasks of the data file with those sent by op 22 applied (new ones added under their given id). */
    private List<JsonObject> taskid() throws IOException {
        Map<String, JsonObject> m = new LinkedHashMap<>();
        for (JsonObject t : objektid("taskid.json")) m.put(s(t, "id"), t);
        for (JsonObject k : saadetud(22)) {
            JsonObject a = k.getAsJsonObject("andmed"), t = m.get(s(k, "id"));
            if (t == null) {
                m.put(s(k, "id"), t = new JsonObject());
                t.addProperty("id", Long.parseLong(s(k, "id")));
                t.addProperty("liik", "task");
                t.addProperty("grupp", "");
            }
            t.addProperty("klient", s(a, "klient"));
            t.addProperty("kasutaja", s(a, "kasutaja"));
            t.addProperty("task", s(a, "nimetus"));
            t.addProperty("vastus", s(a, "vastus"));
            t.addProperty("pilt", s(a, "pilt"));
            t.addProperty("täidetud", (long) d(a, "täidetud"));
            if (!kpv(s(a, "tähtaeg")).isEmpty()) t.addProperty("tähtaeg", kpv(s(a, "tähtaeg")));
        }
        return new ArrayList<>(m.values());
    }

    /** Orders of the data file and those sent by op 5 as {id, klient, kasutaja, kpv, liik, read:[{kood, kogus, hind}]}. */
    private List<JsonObject> tellimused() throws IOException {
        List<JsonObject> r = objektid("tellimused.json");
        for (JsonObject k : saadetud(5)) {
            JsonObject a = k.getAsJsonObject("andmed"), t = paar("id", k.get("id"), "klient", a.get("klient"));
            t.add("kasutaja", k.get("kasutaja"));
            t.add("kpv", k.get("kpv"));
            t.add("liik", a.get("liik"));
            JsonArray read = new JsonArray();
            for (JsonElement e : a.getAsJsonArray("read")) {
                JsonObject x = e.getAsJsonObject(), y = paar("kood", x.get("kaubakood"), "kogus", x.get("kogus"));
                y.add("hind", x.get("hind"));
                read.add(y);
            }
            t.add("read", read);
            r.add(t);
        }
        return r;
    }

    private JsonObject tellimus(String id) throws IOException {
        for (JsonObject t : tellimused()) if (s(t, "id").equals(id)) return t;
        return null;
    }

    private static double summa(JsonObject tellimus) {
        double s = 0;
        for (JsonElement e : tellimus.getAsJsonArray("read"))
            s += d(e.getAsJsonObject(), "kogus") * d(e.getAsJsonObject(), "hind");
        return s;
    }

    private List<String> arve(JsonObject t) throws IOException {
        JsonObject k = leia(massiiv("kliendid.json"), "kood", s(t, "klient"));
        List<String> r = new ArrayList<>(List.of("Arve " + s(t, "id"), "Kuupäev: " + s(t, "kpv"),
                "Klient: " + (k != null ? s(k, "nimi") + ", " + s(k, "aadress") : s(t, "klient")), ""));
        for (JsonElement e : t.getAsJsonArray("read")) {
            JsonObject x = e.getAsJsonObject(), kaup = leia(massiiv("kaubad.json"), "kood", s(x, "kood"));
            r.add((kaup != null ? s(kaup, "nimetus") : s(x, "kood")) + "   " + s(x, "kogus") + " x " + raha(d(x, "hind"))
                    + " = " + raha(d(x, "kogus") * d(x, "hind")));
        }
        r.add("");
        r.add("Kokku: " + raha(summa(t)));
        return r;
    }

    // ---- HTML pages (ops 6, 7, 23, 40)
    private String kliendiInfo(String kood) throws IOException {
        JsonObject k = leia(massiiv("kliendid.json"), "kood", kood);
        if (k == null) return leht("Klient", "<p>Klienti " + esc(kood) + " ei leitud.</p>");
        List<JsonObject> t = new ArrayList<>();
        for (JsonObject o : tellimused()) if (s(o, "klient").equals(kood)) t.add(o);
        long visiite = visiidid().stream().filter(v -> s(v, "klient").equals(kood)).count();
        return leht(s(k, "nimi"), "<table>" + rida("Kood", kood) + rida("Aadress", s(k, "aadress"))
                + rida("Telefon", s(k, "telefon")) + rida("E-post", s(k, "email")) + rida("Kontaktisik", s(k, "kontaktisik"))
                + rida("Krediidilimiit", raha(d(k, "limiit")))
                + rida("Maksta", raha(d(k, "makstasumma"))) + rida("Võlgnevus", raha(d(k, "võlgnevus")))
                + rida("Makseviis", s(k, "makseviis") + " " + s(k, "maksetingimus")) + rida("Tellimusi", "" + t.size())
                + rida("Viimane tellimus", t.isEmpty() ? "-" : s(t.get(t.size() - 1), "kpv")) + rida("Visiite", "" + visiite)
                + "</table>");
    }

    private String kaubaInfo(String kood, String klient) throws IOException {
        JsonObject k = leia(massiiv("kaubad.json"), "kood", kood);
        if (k == null) return leht("Kaup", "<p>Kaupa " + esc(kood) + " ei leitud.</p>");
        String kliendiHind = "-";
        for (JsonObject h : objektid("hinnakiri.json"))
            if (s(h, "klient").equals(klient) && s(h, "kaup").equals(kood)) kliendiHind = raha(d(h, "hind"));
        double tellitud = 0;
        for (JsonObject t : tellimused()) if (s(t, "klient").equals(klient))
            for (JsonElement e : t.getAsJsonArray("read"))
                if (s(e.getAsJsonObject(), "kood").equals(kood)) tellitud += d(e.getAsJsonObject(), "kogus");
        return leht(s(k, "nimetus"), "<table>" + rida("Kood", kood) + rida("Joonkood", s(k, "joonkood"))
                + rida("Grupp", s(k, "grupp"))
                + rida("Ühik", s(k, "põhiühik") + ", kastis " + s(k, "kastis")) + rida("Hind", raha(d(k, "hind")))
                + rida("Kliendi hind", kliendiHind)
                + rida("Laoseis", k.has("laoseis") ? String.format(Locale.ROOT, "%.0f", laoseis(k)) : "-")
                + rida("Klient tellinud kokku", String.format(Locale.ROOT, "%.0f", tellitud)) + "</table>");
    }

    private String viimasedTellimused(String klient, boolean nupp) throws IOException {
        StringBuilder b = new StringBuilder("<table><tr><th>Kuupäev</th><th>Nr</th><th>Ridu</th><th>Summa</th></tr>");
        List<JsonObject> t = tellimused();
        for (int i = t.size() - 1; i >= 0; i--) {
            JsonObject o = t.get(i);
            if (!s(o, "klient").equals(klient)) continue;
            b.append("<tr><td>").append(esc(s(o, "kpv"))).append("</td><td>").append(esc(s(o, "id"))).append("</td><td>")
                    .append(o.getAsJsonArray("read").size()).append("</td><td>").append(raha(summa(o))).append("</td>");
            if (nupp) // the WebView's JavaScriptInterface "java" (ViimasedTellimusedFragment/Activity)
                b.append("<td><button onclick=\"java.uusDokument('").append(esc(s(o, "id")))
                        .append("')\">Uus tellimus</button></td>");
            b.append("</tr>");
        }
        return leht("Viimased tellimused", b.append("</table>").toString());
    }

    private String eesmärgid(Map<String, String> q) throws IOException {
        JsonObject k = kasutaja(q);
        String kuu = LocalDate.now().format(DateTimeFormatter.ofPattern("MM.yyyy"));
        double tehtud = 0;
        int arv = 0;
        for (JsonObject t : tellimused()) if (s(t, "kasutaja").equals(s(k, "kasutaja")) && s(t, "kpv").endsWith(kuu)) {
            tehtud += summa(t);
            arv++;
        }
        double eesmärk = d(k, "eesmärk");
        return leht("Eesmärgid " + kuu, "<table>" + rida("Müügieesmärk", raha(eesmärk)) + rida("Tehtud", raha(tehtud))
                + rida("Täidetud", eesmärk > 0 ? String.format(Locale.ROOT, "%.0f %%", 100 * tehtud / eesmärk) : "-")
                + rida("Tellimusi", "" + arv) + "</table>");
    }

    private static String leht(String pealkiri, String sisu) {
        return "<html><head><meta charset=\"utf-8\"></head><body><h3>" + esc(pealkiri) + "</h3>" + sisu + "</body></html>";
    }

    private static String rida(String nimi, String väärtus) {
        return "<tr><td>" + esc(nimi) + "</td><td>" + esc(väärtus) + "</td></tr>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String raha(double d) {
        return String.format(Locale.forLanguageTag("et"), "%.2f €", d);
    }

    // ---- generated files
    /** One-page PDF (Helvetica, WinAnsi) with these lines. */
    static byte[] pdf(List<String> read) {
        StringBuilder s = new StringBuilder("BT /F1 11 Tf 14 TL 50 800 Td\n");
        for (String r : read)
            s.append('(').append(r.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)").replace('€', '\u0080')
                    .replace('š', '\u009a').replace('ž', '\u009e').replace('Š', '\u008a').replace('Ž', '\u008e'))
                    .append(") '\n");
        String sisu = new String(s.append("ET").toString().getBytes(ISO_8859_1), ISO_8859_1);
        String[] obj = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Resources<</Font<</F1 4 0 R>>>>/Contents 5 0 R>>",
                "<</Type/Font/Subtype/Type1/BaseFont/Helvetica/Encoding/WinAnsiEncoding>>",
                "<</Length " + sisu.length() + ">>stream\n" + sisu + "\nendstream"};
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        b.writeBytes("%PDF-1.4\n".getBytes(ISO_8859_1));
        for (int i = 0; i < obj.length; i++) {
            xref.append(String.format("%010d 00000 n \n", b.size()));
            b.writeBytes(((i + 1) + " 0 obj\n" + obj[i] + "\nendobj\n").getBytes(ISO_8859_1));
        }
        int algus = b.size();
        b.writeBytes((xref + "trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n" + algus + "\n%%EOF\n").getBytes(ISO_8859_1));
        return b.toByteArray();
    }

    /** A plain JPEG of one colour (from the name) for product images and task photos named in the data. */
    private static byte[] pilt(String nimi) {
        try {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(0x404040 | (nimi.hashCode() & 0xBFBFBF)));
            g.fillRect(0, 0, 64, 64);
            g.dispose();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", b);
            return b.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /** Stand-in for barcode.php: bars drawn from the code's characters, the code under them. */
    private static String joonkood(String kood) {
        StringBuilder b = new StringBuilder("<svg xmlns=\"http://www.w3.org/2000/svg\" height=\"80\" width=\"")
                .append(kood.length() * 14 + 20).append("\">");
        int x = 10;
        for (char c : kood.toCharArray())
            for (int i = 0; i < 7; i++, x += 2)
                if (((c * 53 + i * 7) >> (i % 4) & 1) == 1)
                    b.append("<rect x=\"").append(x).append("\" y=\"5\" width=\"2\" height=\"50\"/>");
        return b.append("<text x=\"10\" y=\"72\" font-size=\"12\">").append(esc(kood)).append("</text></svg>").toString();
    }

    // ---- data files
    private JsonElement loe(String fail) throws IOException {
        String t = new String(Files.readAllBytes(new File(andmeKaust, fail).toPath()), UTF_8)
                .replace("{SERVER}", getUrl()).replace("{BASE}", getBaseUrl());
        Matcher m = KPV.matcher(t);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            LocalDate p = LocalDate.now().plusDays(Long.parseLong(m.group(2)));
            m.appendReplacement(sb, m.group(1) != null ? p.toString() : p.format(EESTI));
        }
        return JsonParser.parseString(m.appendTail(sb).toString()); // lenient: the leading // comment is skipped
    }

    private JsonArray massiiv(String fail) throws IOException {
        return loe(fail).getAsJsonArray();
    }

    private JsonObject objekt(String fail) throws IOException {
        return loe(fail).getAsJsonObject();
    }

    private List<JsonObject> objektid(String fail) throws IOException {
        List<JsonObject> r = new ArrayList<>();
        for (JsonElement e : massiiv(fail)) r.add(e.getAsJsonObject());
        return r;
    }

    private JsonArray loend(String nimi) throws IOException {
        return objekt("loendid.json").getAsJsonArray(nimi);
    }

    /** The user of omanik/kasutaja/parool in the query, or null. */
    private JsonObject kasutaja(Map<String, String> q) throws IOException {
        for (JsonObject k : objektid("kasutajad.json"))
            if (s(k, "omanik").equals(q.get("omanik")) && s(k, "kasutaja").equals(q.get("kasutaja"))
                    && s(k, "parool").equals(q.get("parool")))
                return k;
        return null;
    }

    // ---- small helpers
    private static JsonObject leia(JsonArray a, String võti, String väärtus) {
        for (JsonElement e : a)
            if (e.isJsonObject() && s(e.getAsJsonObject(), võti).equals(väärtus)) return e.getAsJsonObject();
        return null;
    }

    private static JsonObject sv(int kood, String tekst) {
        return sv(kood, tekst, null);
    }

    private static JsonObject sv(int kood, String tekst, JsonElement andmed) {
        JsonObject o = new JsonObject();
        o.addProperty("kood", kood);
        if (tekst != null) o.addProperty("tekst", tekst);
        if (andmed != null) o.add("andmed", andmed);
        return o;
    }

    private static JsonObject paar(String k1, JsonElement v1, String k2, JsonElement v2) {
        JsonObject o = new JsonObject();
        o.add(k1, v1);
        o.add(k2, v2);
        return o;
    }

    private static Vastus json(JsonElement e) {
        return new Vastus(200, JSON, GSON.toJson(e).getBytes(UTF_8));
    }

    private static Vastus html(String s) {
        return new Vastus(200, "text/html; charset=utf-8", s.getBytes(UTF_8));
    }

    private static Vastus tekst(String s) {
        return new Vastus(200, TEKST, s.getBytes(UTF_8));
    }

    private static String s(JsonObject o, String võti) {
        JsonElement e = o == null ? null : o.get(võti);
        if (e == null || e.isJsonNull()) return "";
        return e.isJsonPrimitive() ? e.getAsString().trim() : e.toString();
    }

    private static double d(JsonObject o, String võti) {
        try {
            return Double.parseDouble(s(o, võti));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** "yyyy-MM-dd kk:mm:ss" (or yyyy-MM-dd) as dd.MM.yyyy; the date part is right even when the hour is 24. */
    private static String kpv(String aeg) {
        try {
            return LocalDate.parse(aeg.substring(0, 10)).format(EESTI);
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static byte[] base64(String s) {
        try {
            return Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }

    private static JsonElement parse(String s) {
        if (s == null || s.isEmpty()) return null;
        try {
            return JsonParser.parseString(s);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String dekodeeri(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static Map<String, String> päring(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (!p.isEmpty()) q.put(dekodeeri(i < 0 ? p : p.substring(0, i)), i < 0 ? "" : dekodeeri(p.substring(i + 1)));
        }
        return q;
    }

    /** Text parts of a multipart/form-data body by name. */
    private static Map<String, String> osad(String tüüp, byte[] keha) {
        Map<String, String> m = new HashMap<>();
        Matcher piir = Pattern.compile("boundary=\"?([^\";]+)").matcher(tüüp == null ? "" : tüüp);
        if (tüüp == null || !tüüp.startsWith("multipart/") || !piir.find()) return m;
        for (String osa : new String(keha, ISO_8859_1).split(Pattern.quote("--" + piir.group(1)))) {
            int i = osa.indexOf("\r\n\r\n");
            Matcher nimi = Pattern.compile("name=\"([^\"]*)\"").matcher(i < 0 ? "" : osa.substring(0, i));
            if (!nimi.find()) continue;
            String v = osa.substring(i + 4);
            if (v.endsWith("\r\n")) v = v.substring(0, v.length() - 2);
            m.put(nimi.group(1), new String(v.getBytes(ISO_8859_1), UTF_8));
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> java(JsonObject o) {
        return (Map<String, Object>) javaVäärtus(o);
    }

    private static Object javaVäärtus(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonObject()) {
            Map<String, Object> m = new LinkedHashMap<>();
            e.getAsJsonObject().entrySet().forEach(x -> m.put(x.getKey(), javaVäärtus(x.getValue())));
            return m;
        }
        if (e.isJsonArray()) {
            List<Object> l = new ArrayList<>();
            e.getAsJsonArray().forEach(x -> l.add(javaVäärtus(x)));
            return l;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isString()) return p.getAsString();
        BigDecimal n = p.getAsBigDecimal();
        try {
            return n.longValueExact();
        } catch (ArithmeticException x) {
            return n.doubleValue();
        }
    }
}
