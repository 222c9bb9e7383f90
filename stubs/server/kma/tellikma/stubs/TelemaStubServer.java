/*
 * Stands in for the Telema MMT server that TelemaServer reaches when Seaded.kasTelema is set (its base is
 * scheme://authority/ of the user's Kasutaja.server):
 * - GET service/masterdata/mobile/downloadMD.do?username&password&...: a ZIP of XML files built from stubs/data/telema
 *   (partner, prodat, pricat, gallup, parbal, invrpt, company, parhis, crm); &data=customer-specific&client=X gives
 *   that client's pricat, parhis, crm and invrpt, &data=invrpt the stock, &data=company the company profile.
 * - POST mmt?action=order|invoice|crm|gallup|invrpt|partner (headers mmtu, mmtp; body an E-Document XML): stored;
 *   orders and invoices show in later parhis.xml answers, a partner document changes the client's contact in
 *   partner.xml, a crm document's next date shows in crm.xml, and every document shows on the recent-orders page.
 * - GET service/mobile/documents/recentOrders.do?siteLanguage&client=X (HTTP basic auth): an HTML page.
 * - GET mmt?action=update&mmtu&mmtp&curversion: the upgrade package (a small ZIP).
 * Errors come as the header Telema-Response-Message (INVALID_USER_CREDENTIALS, USER_LOCKED, CLIENT_NOT_SPECIFIED,
 * FILE_INVALID) as the real server gives them. Users: stubs/data/telema/kasutajad.txt. In data files {TÄNA+n} is a
 * date (yyyy-MM-dd) n days from today.
 */
package kma.tellikma.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import static java.nio.charset.StandardCharsets.UTF_8;

public class TelemaStubServer {
    private static final Pattern KPV = Pattern.compile("\\{TÄNA([+-]\\d+)?\\}");
    private static final List<String> FAILID = List.of("partner", "prodat", "pricat", "gallup", "parbal", "invrpt", "company", "parhis", "crm");
    private static final Set<String> TEGEVUSED = Set.of("order", "invoice", "crm", "gallup", "invrpt", "partner");

    private final File andmeKaust;
    private HttpServer http;
    private final List<String> päringud = new ArrayList<>();
    private final Map<String, List<String>> saadetud = new HashMap<>();
    private final Map<String, String> vead = new HashMap<>();

    public TelemaStubServer() {
        this(new File(new File(System.getProperty("stubs.dir", "stubs"), "data"), "telema"));
    }

    public TelemaStubServer(File andmeKaust) {
        this.andmeKaust = andmeKaust;
    }

    // ---- API for tests
    public synchronized TelemaStubServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", this::käsitle);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "telema-stub");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        return this;
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    /** The address to put in Kasutaja.server. */
    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** E-Document bodies received for an action (order, invoice, crm, gallup, invrpt, partner). */
    public synchronized List<String> received(String tegevus) {
        return new ArrayList<>(saadetud.getOrDefault(tegevus, List.of()));
    }

    /** Every request as "METHOD path?query". */
    public synchronized List<String> requests() {
        return new ArrayList<>(päringud);
    }

    /** The next answers of op ("downloadMD", "recentOrders", "update" or an upload action) carry this error header. */
    public synchronized void setViga(String op, String telemaResponseMessage) {
        vead.put(op, telemaResponseMessage);
    }

    public synchronized void clear() {
        päringud.clear();
        saadetud.clear();
        vead.clear();
    }

    // ---- HTTP
    private void käsitle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] keha = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                päringud.add(ex.getRequestMethod() + " " + ex.getRequestURI());
            }
            if (path.endsWith("/service/masterdata/mobile/downloadMD.do")) {
                if (kontroll(ex, "downloadMD", q.get("username"), q.get("password"))) masterdata(ex, q);
            } else if (path.endsWith("/service/mobile/documents/recentOrders.do")) {
                String[] auth = basicAuth(ex);
                if (auth == null) {
                    ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"MMT\"");
                    vasta(ex, 401, "text/plain", new byte[0]);
                } else if (kontroll(ex, "recentOrders", auth[0], auth[1])) {
                    vasta(ex, 200, "text/html; charset=utf-8", viimasedTellimused(q.getOrDefault("client", "")).getBytes(UTF_8));
                }
            } else if (path.endsWith("/mmt") && "update".equals(q.get("action"))) {
                if (kontroll(ex, "update", q.get("mmtu"), q.get("mmtp"))) vasta(ex, 200, "application/vnd.android.package-archive", uuendus());
            } else if (path.endsWith("/mmt") && TEGEVUSED.contains(q.get("action")) && ex.getRequestMethod().equals("POST")) {
                String tegevus = q.get("action");
                if (!kontroll(ex, tegevus, ex.getRequestHeaders().getFirst("mmtu"), ex.getRequestHeaders().getFirst("mmtp"))) return;
                String xml = new String(keha, UTF_8);
                Document dok;
                try {
                    dok = parse(xml);
                } catch (Exception e) {
                    viga(ex, "FILE_INVALID");
                    return;
                }
                if (!dok.getDocumentElement().getNodeName().equals("E-Document")) {
                    viga(ex, "FILE_INVALID");
                    return;
                }
                synchronized (this) {
                    saadetud.computeIfAbsent(tegevus, k -> new ArrayList<>()).add(xml);
                }
                vasta(ex, 200, "text/plain", "OK".getBytes(UTF_8));
            } else {
                vasta(ex, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            vasta(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Injected errors, then the user's name and password, as the real server checks them. */
    private boolean kontroll(HttpExchange ex, String op, String nimi, String parool) throws IOException {
        String viga;
        synchronized (this) {
            viga = vead.get(op);
        }
        if (viga != null) {
            viga(ex, viga);
            return false;
        }
        for (String rida : Files.readAllLines(new File(andmeKaust, "kasutajad.txt").toPath(), UTF_8)) {
            String[] osad = rida.trim().split("\\s+");
            if (osad.length >= 2 && osad[0].equals(nimi) && osad[1].equals(parool)) {
                if (osad.length > 2 && osad[2].equals("LOCKED")) {
                    viga(ex, "USER_LOCKED");
                    return false;
                }
                return true;
            }
        }
        viga(ex, "INVALID_USER_CREDENTIALS");
        return false;
    }

    private void masterdata(HttpExchange ex, Map<String, String> q) throws Exception {
        String data = q.getOrDefault("data", "");
        List<String> failid;
        String klient = null;
        if (data.equals("customer-specific")) {
            klient = q.get("client");
            if (klient == null || klient.isEmpty()) {
                viga(ex, "CLIENT_NOT_SPECIFIED");
                return;
            }
            failid = List.of("pricat", "parhis", "crm", "invrpt");
        } else if (data.equals("invrpt")) {
            failid = List.of("invrpt");
        } else if (data.equals("company")) {
            failid = List.of("company");
        } else {
            failid = FAILID;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bos)) {
            for (String nimi : failid) {
                Document dok = fail(nimi, klient);
                zip.putNextEntry(new ZipEntry(nimi + ".xml"));
                zip.write(tekst(dok).getBytes(UTF_8));
                zip.closeEntry();
            }
        }
        vasta(ex, 200, "application/zip", bos.toByteArray());
    }

    /** A data file with what was sent before applied; with a client, only that client's entries. */
    private synchronized Document fail(String nimi, String klient) throws Exception {
        Document dok = parse(loe(nimi + ".xml"));
        Element juur = dok.getDocumentElement();
        if (nimi.equals("parhis")) {
            for (String tegevus : List.of("order", "invoice"))
                for (String xml : saadetud.getOrDefault(tegevus, List.of())) lisaParhis(dok, parse(xml), tegevus);
        } else if (nimi.equals("partner")) {
            for (String xml : saadetud.getOrDefault("partner", List.of())) {
                Element saadetudKlient = (Element) parse(xml).getElementsByTagName("PartnerEntry").item(0);
                Element kirje = partnerEntry(dok, väärtus(saadetudKlient, "PartnerCode"));
                if (kirje == null) continue;
                for (String väli : List.of("ContactFirstName", "ContactLastName", "PhoneNum", "EmailAddress"))
                    if (!väärtus(saadetudKlient, väli).isEmpty()) seaLaps(kirje, väli, väärtus(saadetudKlient, väli));
            }
        } else if (nimi.equals("crm")) {
            for (String xml : saadetud.getOrDefault("crm", List.of())) {
                Element saadetudKlient = (Element) parse(xml).getElementsByTagName("PartnerEntry").item(0);
                String järgmine = saadetudKlient == null ? "" : väärtus(saadetudKlient, "NextPartnerCREntry");
                if (järgmine.length() < 10) continue;
                String kood = väärtus(saadetudKlient, "PartnerCode");
                Element kirje = partnerEntry(dok, kood);
                if (kirje == null) {
                    kirje = dok.createElement("PartnerEntry");
                    seaLaps(kirje, "PartnerCode", kood);
                    juur.appendChild(kirje);
                }
                Element cr = dok.createElement("PartnerCREntry");
                seaLaps(cr, "NextPartnerCREntry", järgmine.substring(0, 10));
                NodeList vanad = kirje.getElementsByTagName("PartnerCREntry");
                for (int i = vanad.getLength() - 1; i >= 0; i--) kirje.removeChild(vanad.item(i));
                kirje.appendChild(cr);
            }
        }
        if (klient != null && (nimi.equals("parhis") || nimi.equals("crm") || nimi.equals("pricat"))) {
            Element k = partnerEntry(parse(loe("partner.xml")), klient);
            String hinnaKat = k == null ? klient : väärtus(k, "PricatPartyCode");
            String silt = nimi.equals("pricat") ? "ItemPartyEntry" : "PartnerEntry";
            String koodiSilt = nimi.equals("pricat") ? "PartyCode" : "PartnerCode";
            NodeList kirjed = dok.getElementsByTagName(silt);
            for (int i = kirjed.getLength() - 1; i >= 0; i--) {
                String kood = väärtus((Element) kirjed.item(i), koodiSilt);
                if (!kood.equals(klient) && !kood.equals(hinnaKat)) kirjed.item(i).getParentNode().removeChild(kirjed.item(i));
            }
        }
        return dok;
    }

    /** An order or invoice becomes a DocEntry of its buyer in parhis.xml. */
    private void lisaParhis(Document parhis, Document saadetud, String tegevus) {
        Element ostja = (Element) saadetud.getElementsByTagName("BuyerParty").item(0);
        if (ostja == null) return;
        String kood = väärtus(ostja, "PartyCode");
        Element kirje = partnerEntry(parhis, kood);
        if (kirje == null) {
            kirje = parhis.createElement("PartnerEntry");
            seaLaps(kirje, "PartnerCode", kood);
            parhis.getDocumentElement().appendChild(kirje);
        }
        Element doc = parhis.createElement("DocEntry");
        seaLaps(doc, "DocumentNum", väärtus(saadetud.getDocumentElement(), "DocumentNum"));
        seaLaps(doc, "DateIssued", väärtus(saadetud.getDocumentElement(), "DateIssued"));
        seaLaps(doc, "DocumentType", tegevus);
        NodeList read = saadetud.getElementsByTagName("ItemEntry");
        for (int i = 0; i < read.getLength(); i++) {
            Element rida = (Element) read.item(i);
            Element sls = parhis.createElement("ItemSLSEntry");
            seaLaps(sls, "SellerItemCode", väärtus(rida, "SellerItemCode"));
            String kogus = väärtus(rida, tegevus.equals("order") ? "AmountOrdered" : "AmountInvoiced");
            seaLaps(sls, "Amount", kogus);
            doc.appendChild(sls);
        }
        kirje.appendChild(doc);
    }

    private synchronized String viimasedTellimused(String klient) throws Exception {
        StringBuilder sb = new StringBuilder("<html><body><h1>").append(html(klient)).append("</h1><table>");
        NodeList dokid = fail("parhis", klient).getElementsByTagName("DocEntry");
        for (int i = 0; i < dokid.getLength(); i++) {
            Element d = (Element) dokid.item(i);
            sb.append("<tr><td>").append(html(väärtus(d, "DocumentType"))).append("</td><td>").append(html(väärtus(d, "DocumentNum")))
                    .append("</td><td>").append(html(väärtus(d, "DateIssued"))).append("</td></tr>");
        }
        for (String tegevus : List.of("gallup", "invrpt", "crm", "partner"))
            for (String xml : saadetud.getOrDefault(tegevus, List.of()))
                if (xml.contains(">" + klient + "<"))
                    sb.append("<tr><td>").append(tegevus).append("</td><td>").append(html(väärtus(parse(xml).getDocumentElement(), "DocumentNum")))
                            .append("</td><td>").append(html(väärtus(parse(xml).getDocumentElement(), "DateIssued"))).append("</td></tr>");
        return sb.append("</table></body></html>").toString();
    }

    /**
     * The upgrade package: an uncompressed ZIP naming the version it brings (stubs/data/telema/versioon.txt) and
     * holding the master-data files, so that it has the size of a package (the app refuses one under 10000 bytes).
     */
    private byte[] uuendus() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bos)) {
            zip.setLevel(0);
            zip.putNextEntry(new ZipEntry("versioon.txt"));
            zip.write(loe("versioon.txt").getBytes(UTF_8));
            zip.closeEntry();
            for (String nimi : FAILID) {
                zip.putNextEntry(new ZipEntry("assets/" + nimi + ".xml"));
                zip.write(loe(nimi + ".xml").getBytes(UTF_8));
                zip.closeEntry();
            }
        }
        return bos.toByteArray();
    }

    // ---- helpers
    private String loe(String nimi) throws IOException {
        String tekst = new String(Files.readAllBytes(new File(andmeKaust, nimi).toPath()), UTF_8);
        Matcher m = KPV.matcher(tekst);
        StringBuilder sb = new StringBuilder();
        while (m.find())
            m.appendReplacement(sb, LocalDate.now().plusDays(m.group(1) == null ? 0 : Integer.parseInt(m.group(1))).toString());
        m.appendTail(sb);
        return sb.toString();
    }

    private static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(UTF_8)));
    }

    private static String tekst(Document dok) throws Exception {
        StringWriter w = new StringWriter();
        var t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        t.transform(new DOMSource(dok), new StreamResult(w));
        return w.toString();
    }

    private static Element partnerEntry(Document dok, String kood) {
        NodeList kirjed = dok.getElementsByTagName("PartnerEntry");
        for (int i = 0; i < kirjed.getLength(); i++)
            if (väärtus((Element) kirjed.item(i), "PartnerCode").equals(kood)) return (Element) kirjed.item(i);
        return null;
    }

    private static String väärtus(Element e, String silt) {
        NodeList l = e.getElementsByTagName(silt);
        return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
    }

    private static void seaLaps(Element e, String silt, String väärtus) {
        NodeList l = e.getElementsByTagName(silt);
        Node laps = l.getLength() > 0 ? l.item(0) : e.appendChild(e.getOwnerDocument().createElement(silt));
        laps.setTextContent(väärtus);
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String[] basicAuth(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.startsWith("Basic ")) return null;
        String s = new String(Base64.getDecoder().decode(h.substring(6).trim()), UTF_8);
        int i = s.indexOf(':');
        return i < 0 ? null : new String[]{s.substring(0, i), s.substring(i + 1)};
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String osa : raw.split("&")) {
            if (osa.isEmpty()) continue;
            int i = osa.indexOf('=');
            String k = i < 0 ? osa : osa.substring(0, i);
            String v = i < 0 ? "" : osa.substring(i + 1);
            m.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
        }
        return m;
    }

    private static void viga(HttpExchange ex, String teade) throws IOException {
        ex.getResponseHeaders().add("Telema-Response-Message", teade);
        vasta(ex, 200, "text/plain", new byte[0]);
    }

    private static void vasta(HttpExchange ex, int status, String tüüp, byte[] keha) throws IOException {
        ex.getResponseHeaders().add("Content-Type", tüüp);
        ex.sendResponseHeaders(status, keha.length == 0 ? -1 : keha.length);
        if (keha.length > 0) ex.getResponseBody().write(keha);
    }
}
