/*
 * Moves business data between the app and a remote server over HTTP. Downloads are zipped XML
 * exports: master data, customer-specific data, stock levels, the company profile and the
 * installer. They are unpacked into the app's private files directory, parsed with pull parsers
 * into model objects and handed to TellikmaDB. Outgoing documents (orders, invoices, stock
 * reports, surveys, contact updates, CRM visits and notes) are built with XmlSerializer and
 * posted. getUrl turns an integer request kind into a full URL from the profile's server,
 * credentials and language. Imports run kustutaFailid, downloadFile, extractZipfile and the
 * parsers in that order, and they share the global Seaded.kasutaja profile, which supplies header
 * fields and is overwritten by the company import.
 */
package kma.tellikma;

import android.content.Context;
import android.net.Uri;
import android.os.PowerManager;
import android.text.format.DateFormat;
import android.util.Pair;
import android.util.Xml;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import java.net.HttpURLConnection;

import kma.tellikma.common.BaseServer;
import kma.tellikma.data.Crm;
import kma.tellikma.data.DokumendiRida;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.Gallup;
import kma.tellikma.data.GallupiKusimus;
import kma.tellikma.data.GallupiVastus;
import kma.tellikma.data.HinnakirjaKaup;
import kma.tellikma.data.Kasutaja;
import kma.tellikma.data.KasutajadDB;
import kma.tellikma.data.Kaubagrupp;
import kma.tellikma.data.Kaubainfo;
import kma.tellikma.data.Kaup;
import kma.tellikma.data.Klient;
import kma.tellikma.data.Kaibemaks;
import kma.tellikma.data.MaksmataArve;
import kma.tellikma.data.Pakend;
import kma.tellikma.data.Pank;
import kma.tellikma.data.Parbal;
import kma.tellikma.data.Parhis;
import kma.tellikma.data.Pilt;
import kma.tellikma.data.PlaneeritudCrm;
import kma.tellikma.data.Tag;
import kma.tellikma.data.Task;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.usecase.FailiHaldus;

import okhttp3.Request;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Extends BaseServer for getRequest, getOkHttpClient and salvestaFail, which downloadFile calls.
 * Downloads go through that OkHttp client, while uploads in saadaAndmed open a plain
 * HttpURLConnection. For that reason there are two handleResponseErrors overloads that map the
 * same server messages.
 */
public class TelemaServer extends BaseServer {

    /**
     * Request kinds passed to getUrl; the value picks both the base path and the suffix.
     * MASTERDATA, LAOSEISUD, KLIENDIANDMED and COMPANY share the downloadMD.do path and differ
     * only in the data parameter appended later. UPGRADE and RECENTORDERS return early with their
     * own paths. The SAADA kinds append an action name to mmt?action=.
     */
    public static final int MASTERDATA = 1;
    public static final int SAADATELLIMUS = 2;
    public static final int SAADAARVE = 3;
    public static final int SAADACRM = 4;
    public static final int SAADAGALLUP = 5;
    public static final int LAOSEISUD = 6;
    public static final int KLIENDIANDMED = 7;
    public static final int SAADAINVRPT = 8;
    public static final int SAADAKLIENDIKONTAKT = 9;
    public static final int COMPANY = 10;
    public static final int RECENTORDERS = 11;
    public static final int UPGRADE = 12;

    /**
     * Tag given to PowerManager.newWakeLock in downloadFile; it labels the lock in the system's
     * wake lock reports.
     */
    public static final String TAG_WAKE = "MMT:wake";

    /**
     * Used for resource strings, private file paths, the power service and KasutajadDB. Nearly
     * every method dereferences it, so the object is only usable with a non-null context.
     */
    private Context context;
    /**
     * Database singleton fetched once in the constructor. All parse results are written through
     * it, and outgoing documents read their customers, totals, pictures and survey answers from
     * it.
     */
    private TellikmaDB db;


    public TelemaServer(Context context) {
        this.context = context;
        db = TellikmaDB.getInstance(context);
    }

    /**
     * Builds the URL for the active profile in Seaded.kasutaja. importProfile uses the
     * two-argument overload to query a profile that is not active yet.
     */
    public static String getUrl(int dokument) throws MalformedURLException {
        return getUrl(dokument, Seaded.kasutaja);
    }

    public static String getUrl(int dokument, Kasutaja profiil) throws MalformedURLException {
        String vastus = "";
        URL url = new URL(profiil.server);
        String baasurl = url.getProtocol() + "://" + url.getAuthority() + "/";

        // The upgrade URL carries the credentials as mmtu and mmtp query parameters plus the app
        // version. It returns at once, so it skips the masked logging at the end.
        if (dokument == UPGRADE) {
            vastus = baasurl + "mmt?action=update&platform=android&mmtu=" + URLEncoder.encode(profiil.kasutajanimi) + "&mmtp=" + URLEncoder.encode(profiil.parool) + "&curversion=" + Seaded.versioon;
            return  vastus;
        } else if (dokument == RECENTORDERS) {
            // Returns before the logging, and the language is only upper-cased, e.g. et becomes
            // ET. It has none of the EN fallback used for the download endpoint below.
            vastus = baasurl + "service/mobile/documents/recentOrders.do?siteLanguage=" + profiil.keel.toUpperCase();
            return  vastus;
        } else if (dokument == MASTERDATA || dokument == LAOSEISUD || dokument == KLIENDIANDMED || dokument == COMPANY) {
            vastus = baasurl + "service/masterdata/mobile/downloadMD.do?platform=android&version=" + Seaded.versioon;
            vastus = vastus + "&username=" + URLEncoder.encode(profiil.kasutajanimi);
            vastus = vastus + "&password=" + URLEncoder.encode(profiil.parool);
            // Only et, lv, lt and fi, compared ignoring case, are passed through. Any other
            // language, e.g. de, is sent as EN.
            if (profiil.keel.equalsIgnoreCase("et")) {
                vastus = vastus + "&lang=ET";
            } else if (profiil.keel.equalsIgnoreCase("lv")) {
                vastus = vastus + "&lang=LV";
            } else if (profiil.keel.equalsIgnoreCase("lt")) {
                vastus = vastus + "&lang=LT";
            } else if (profiil.keel.equalsIgnoreCase("fi")) {
                vastus = vastus + "&lang=FI";
            } else {
                vastus = vastus + "&lang=EN";
            }
            // An empty asendatav leaves the substitute parameter out. A non-empty one is sent
            // URL-encoded, so names with spaces or symbols survive.
            if (profiil.asendatav.length() > 0) {
                vastus = vastus + "&substitute=" + URLEncoder.encode(profiil.asendatav);
            }
        } else {
            // Upload kinds end in action= so that the word appended below completes the parameter.
            // Example: SAADACRM gives mmt?action=crm.
            vastus = baasurl + "mmt?action=";
        }

        // Only MASTERDATA looks at syncMode. The value 0 adds all_data=0 and 1 adds data=base; any
        // other value adds neither parameter.
        if (dokument == MASTERDATA) {
            //All data or by modify time
            if (profiil.syncMode == 0) {
                vastus += "&all_data=0";
            }
            //Base data only
            if (profiil.syncMode == 1) {
                vastus += "&data=base";
            }
        }

        // Exactly one branch matches any given kind. Upload kinds get a bare word because the
        // string already ends with action=. Download kinds get a full &data= parameter.
        // MASTERDATA, UPGRADE and RECENTORDERS add nothing here.
        if (dokument == KLIENDIANDMED) {
            vastus = vastus + "&data=customer-specific";
        } else if (dokument == LAOSEISUD) {
            vastus = vastus + "&data=invrpt";
        } else if (dokument == SAADATELLIMUS) {
            vastus = vastus + "order";
        } else if (dokument == SAADAARVE) {
            vastus = vastus + "invoice";
        } else if (dokument == SAADACRM) {
            vastus = vastus + "crm";
        } else if (dokument == SAADAGALLUP) {
            vastus = vastus + "gallup";
        } else if (dokument == SAADAINVRPT) {
            vastus = vastus + "invrpt";
        } else if (dokument == SAADAKLIENDIKONTAKT) {
            vastus = vastus + "partner";
        } else if (dokument == COMPANY) {
            vastus = vastus + "&data=company";
        }

        // Masks the password in both its URL-encoded and raw forms before logging. The download
        // URLs contain the encoded form, which can differ from the raw one, e.g. a space becomes
        // +.
        Util.log(vastus.replace(URLEncoder.encode(profiil.parool), "***").replace(profiil.parool,"***"));

        return vastus;
    }

    /**
     * Full master data refresh. The order of steps matters: temp files are cleared, pending notes
     * are pushed, and the archive is downloaded and unpacked. Then each XML is parsed and
     * imported. A parse error in any file throws the localized read error, while imports already
     * done stay written. A file that is absent parses to an empty list.
     */
    public void importMasterdata() throws Exception {
        // Without this, an XML file left from an earlier download could be imported again if the
        // new archive did not contain it.
        kustutaFailid(); //kustutab varasemad tmp failid

        //Notes
        try {
            // Notes go out before crm.xml is imported further down. Any failure is only logged, so
            // the download still proceeds.
            saadaNotes();
        } catch (Exception e) {
            Util.log("saadaNotes: " + e.getMessage());
        }

        //Masterdata laadimine zip failina
        File zipfail = downloadFile(new URL(getUrl(MASTERDATA)), getTempZipFile());
        // Stops without importing anything when there is no target file to download into.
        if (zipfail == null) {
            return;
        }
        // Unpacks into the private files directory, where each getFileStreamPath call below finds
        // its file by name.
        extractZipfile(zipfail);

        //Company
        try {
            // Any exception from reading company.xml is swallowed, including FileNotFoundException
            // when the archive lacked it, so the rest of the import still runs. Profile fields
            // written before a failure stay changed.
            importKasutajaSeaded(context.getFileStreamPath("company.xml"));
        } catch (Exception e) {
        }

        db.importKliendid(parseKliendidXml(context.getFileStreamPath("partner.xml")));
        // Filled as a side effect of parseKaubadXml, which is why importPakendid must come after
        // that call.
        ArrayList<Pakend> pakendid = new ArrayList<Pakend>();
        // Prices are parsed before products because parseKaubadXml copies each product's VAT rate
        // from the matching price rows.
        ArrayList<HinnakirjaKaup> hinnakirjaKaubad = parseHinnadXml(context.getFileStreamPath("pricat.xml"));
        ArrayList<Kaup> kaubad = parseKaubadXml(context.getFileStreamPath("prodat.xml"), pakendid, hinnakirjaKaubad);
        db.importKaubad(kaubad);
        db.importKaubainfo(kaubad);
        db.importPakendid(pakendid);
        db.importHinnakirjad(hinnakirjaKaubad);
        // prodat.xml is read a second time just for the group records. parseKaubagrupidXml stops
        // at the first product, so this second pass stays short.
        db.importKaubagrupid(parseKaubagrupidXml(context.getFileStreamPath("prodat.xml")));
        db.importGallupid(parseGallupidXml(context.getFileStreamPath("gallup.xml")));
        // Customer balances and open invoices come from parbal.xml; a missing file gives an empty
        // list.
        db.importParbal(parseParbal(context.getFileStreamPath("parbal.xml")));

        //Laoseisud
        db.importLaoseisud(parseLaoseisudXml(context.getFileStreamPath("invrpt.xml")));

        //Varasemate ostude info
        if (context.getFileStreamPath("parhis.xml").exists()) {
            db.importParhis(parseParhisXml(context.getFileStreamPath("parhis.xml")));
        }

        //Planeeritud visiidid
        if (context.getFileStreamPath("crm.xml").exists()) {
            // Planned visits and tasks are both read from crm.xml. The tasks are imported with a
            // null customer code, unlike importKliendiAndmed, which scopes them to one customer.
            db.importTelemaPlaneeritudCrm(parseCrmXml(context.getFileStreamPath("crm.xml")));
            //Taskid
            db.importTaskid(parseCrmTaskidXml(context.getFileStreamPath("crm.xml")), null);
        }
    }


    /**
     * Returns data.zip in the private files directory, or null when there is no context.
     * kustutaFailid deletes this same name before each download.
     */
    private File getTempZipFile() {
        File vastus = null;
        if (context != null) {
            vastus = new File(context.getFilesDir(), "data.zip");
        }
        return vastus;
    }

    /**
     * Sends every Note task whose olek is not 1. After a successful send, a note with olek 2 is
     * deleted and any other note gets olek 1, so it is skipped next time. A failed send changes
     * nothing, so the note is retried on the next import. Example: notes with olek 0, 1 and 2 give
     * two sends, one update and one delete.
     */
    private void saadaNotes() {
        ArrayList<Task> ootelNotes = db.getTaskid(null, "Note");
        for (Task note : ootelNotes) {
            if (note.olek != 1) {
                try {
                    saadaNote(note);
                    //Kui käsitletud, siis enam ei saadeta
                    if (note.olek == 2) {
                        db.kustutaTask(note.ID);
                    } else {
                        note.olek = 1;
                        db.salvestaTask(note);
                    }

                } catch (Exception e) {
                    Util.log(e.getMessage());
                }
            }
        }
    }

    /**
     * Collects Task records from crm.xml. The latest PartnerCode text is copied into every Task
     * started after it until its PartnerEntry closes. A Task is kept only if that code is
     * non-empty. Any error is logged and rethrown as the localized read error, e.g. a non-numeric
     * TaskID or a date that does not fit the pattern, so one bad task fails the whole file.
     */
    private ArrayList<Task> parseCrmTaskidXml(File xmlFail) throws Exception {
        ArrayList<Task> vastus = new ArrayList<Task>();
        // A missing file yields an empty list rather than an error; every parse method here
        // follows this rule.
        if (!xmlFail.exists()) {
            return vastus;
        }

        try  {
            // First, create a new XmlPullParserFactory
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(true);
            // Now, create the XmlPullParser
            XmlPullParser parser = pullParserFactory.newPullParser();

            // Parsing the XML from a FileInputStream, although, it equally applies to a StringReader
            parser.setInput(new FileInputStream(xmlFail), "UTF-8");

            int eventType = parser.getEventType();
            Task task = null;
            // Current customer code. It is reset to empty when a PartnerEntry ends, so a Task
            // outside any entry gets no code and is dropped.
            String kliendikood = "";


            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // After nextText the parser sits on the element's end tag, whose name is
                        // the same. The later checks in this pass therefore still compare the same
                        // name, and the next call to next moves past that end tag.
                        if (parser.getName().equals("PartnerCode")) {
                            kliendikood = parser.nextText();
                        }
                        if (parser.getName().equals("Task")) {
                            task = new Task();
                            task.kliendikood = kliendikood;
                            // The type is taken from the first attribute by position, not by name,
                            // so whatever attribute comes first on Task becomes liik.
                            task.liik = parser.getAttributeValue(0);
                        }
                        if (parser.getName().equals("TaskID")) {
                            // TaskID and the other fields assume a Task has already been started;
                            // they fill the most recent one.
                            task.taskID = Integer.parseInt(parser.nextText());
                        }
                        if (parser.getName().equals("TaskName")) {
                            task.nimetus = parser.nextText();
                        }
                        if (parser.getName().equals("TaskMandatory")) {
                            task.kohustuslik = parser.nextText().equalsIgnoreCase("YES");
                        }
                        if (parser.getName().equals("TaskDueDate")) {
                            // The pattern includes the time, is parsed in the device's default
                            // time zone and is stored as epoch milliseconds.
                            task.tähtaeg = (new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss").parse(parser.nextText())).getTime();
                        }
                        if (parser.getName().equals("TaskUpdateTime")) {
                            task.muudetud = (new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss").parse(parser.nextText())).getTime();
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        // Tasks are added on their end tag, so all child fields are already
                        // filled.
                        if (parser.getName().equals("Task") && task.kliendikood.length() > 0) {
                            vastus.add(task);
                        }
                        if (parser.getName().equals("PartnerEntry")) {
                            kliendikood = "";
                        }
                        break;
                }

                eventType = parser.next();
            }
        } catch (Exception e) {
            Util.log(e.getMessage());
            throw new Exception(context.getString(R.string.teade_vigaAndmeteLugemisel));
        }

        return vastus;

    }

    /**
     * Builds planned visits from each PartnerCREntry's NextPartnerCREntry date and marks them as
     * imported. The customer code is tracked as in parseCrmTaskidXml. A date not in yyyy-MM-dd
     * form aborts the whole parse with the localized read error.
     */
    private ArrayList<PlaneeritudCrm> parseCrmXml(File xmlFail) throws Exception {
        ArrayList<PlaneeritudCrm> vastus = new ArrayList<PlaneeritudCrm>();
        if (!xmlFail.exists()) {
            return vastus;
        }

        try  {
            // First, create a new XmlPullParserFactory
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(true);
            // Now, create the XmlPullParser
            XmlPullParser parser = pullParserFactory.newPullParser();

            // Parsing the XML from a FileInputStream, although, it equally applies to a StringReader
            parser.setInput(new FileInputStream(xmlFail), "UTF-8");

            int eventType = parser.getEventType();
            PlaneeritudCrm crm = null;
            String kliendikood = "";


            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("PartnerCode")) {
                            kliendikood = parser.nextText();
                        }

                        if (parser.getName().equals("NextPartnerCREntry")) {
                            crm = new PlaneeritudCrm();
                            crm.kliendikood = kliendikood;
                            // nextText consumes the element, so the entry is created and dated in
                            // one step. The parsed date is local midnight of that day.
                            crm.järgmine = new SimpleDateFormat("yyyy-MM-dd").parse(parser.nextText()).getTime();
                            crm.imporditud = true;
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        // Added only when the enclosing PartnerCREntry closes, after a
                        // NextPartnerCREntry was seen and while a customer code is known.
                        if (crm != null && parser.getName().equals("PartnerCREntry") && crm.kliendikood.length() > 0) {
                            vastus.add(crm);
                        }
                        if (parser.getName().equals("PartnerEntry")) {
                            kliendikood = "";
                        }
                        break;
                }

                eventType = parser.next();
            }
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.teade_vigaAndmeteLugemisel));
        }

        return vastus;

    }

    /**
     * Produces one Parhis row per ItemSLSEntry. Document number, source number, date, type and
     * customer code are held in locals and copied into each row. They are cleared when their
     * DocEntry or PartnerEntry ends, so they never leak into the next document. Example: a
     * DocEntry with two ItemSLSEntry elements gives two rows with the same dokNr and kpv.
     */
    private ArrayList<Parhis> parseParhisXml(File xmlFail) throws Exception {
        ArrayList<Parhis> vastus = new ArrayList<Parhis>();
        if (!xmlFail.exists()) {
            return vastus;
        }

        try  {
            // First, create a new XmlPullParserFactory
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(true);
            // Now, create the XmlPullParser
            XmlPullParser parser = pullParserFactory.newPullParser();

            // Parsing the XML from a FileInputStream, although, it equally applies to a StringReader
            parser.setInput(new FileInputStream(xmlFail), "UTF-8");

            int eventType = parser.getEventType();
            Parhis parhis = null;
            String kliendikood = "";
            String dokNr = "";
            String algDokNr = "";
            // The date is kept as raw text here; unlike the task and price dates, it is not
            // parsed.
            String kpv = "";
            String liik = "";


            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("PartnerCode")) {
                            kliendikood = parser.nextText();
                        }
                        if (parser.getName().equals("DocumentNum")) {
                            dokNr = parser.nextText();
                        }
                        if (parser.getName().equals("SourceDocumentNum")) {
                            algDokNr = parser.nextText();
                        }
                        if (parser.getName().equals("DateIssued")) {
                            kpv = parser.nextText();
                        }
                        if (parser.getName().equals("DocumentType")) {
                            liik = parser.nextText();
                        }
                        // The document fields must appear before the item entries inside a
                        // DocEntry, because they are copied when each item starts.
                        if (parser.getName().equals("ItemSLSEntry")) {
                            parhis = new Parhis();
                            parhis.kliendikood = kliendikood;
                            parhis.dokNr = dokNr;
                            parhis.algDokNr = algDokNr;
                            parhis.kpv = kpv;
                            parhis.liik = liik;
                        }
                        if (parser.getName().equals("SellerItemCode")) {
                            parhis.kaubakood = parser.nextText();
                        }
                        if (parser.getName().equals("Amount")) {
                            // A non-numeric Amount is ignored, and the row keeps its default
                            // quantity instead of failing the file.
                            try {
                                parhis.kogus = Double.parseDouble(parser.nextText());
                            } catch (Exception e) {
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("ItemSLSEntry")) {
                            vastus.add(parhis);
                        }
                        // Clearing on DocEntry end means a document missing, say,
                        // SourceDocumentNum gets an empty value rather than the previous
                        // document's.
                        if (parser.getName().equals("DocEntry")) {
                            dokNr = "";
                            algDokNr = "";
                            kpv = "";
                            liik = "";
                        }
                        if (parser.getName().equals("PartnerEntry")) {
                            kliendikood = "";
                        }
                        break;
                }

                eventType = parser.next();
            }
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.teade_vigaAndmeteLugemisel));
        }

        return vastus;

    }

    /**
     * Downloads the export for one customer and refreshes that customer's prices, purchase
     * history, tasks and stock levels. A null or empty code returns before any files are touched.
     */
    public void importKliendiAndmed(String kliendikood) throws Exception {
        if (kliendikood == null || kliendikood.length() == 0) {
            return;
        }


        kustutaFailid(); //kustutab varasemad tmp failid

        //Kliendi andmete laadimine zip failina
        File zipfail = null;
        // The customer code is appended URL-encoded as the client parameter to the KLIENDIANDMED
        // URL.
        zipfail = downloadFile(new URL(getUrl(KLIENDIANDMED) + "&client=" + URLEncoder.encode(kliendikood)), getTempZipFile());
        if (zipfail == null) {
            return;
        }
        extractZipfile(zipfail);

        //Kliendispetsiifilised hinnad
        ArrayList<HinnakirjaKaup> uuedHinnad = parseHinnadXml(context.getFileStreamPath("pricat.xml"));
        // Groups price rows by customer code so each group is imported with one importHinnakiri
        // call. A linear search compares against each group's first row, and groups keep
        // first-seen order. Example: rows for A, B, A give groups [A, A] and [B].
        ArrayList<ArrayList<HinnakirjaKaup>> hinnakirjalisedUuedHinnad = new ArrayList<ArrayList<HinnakirjaKaup>>();
        for (HinnakirjaKaup uusHind : uuedHinnad) {
            ArrayList<HinnakirjaKaup> grupp = null;
            for (ArrayList<HinnakirjaKaup> grupiHinnad : hinnakirjalisedUuedHinnad) {
                if (grupiHinnad.get(0).kliendikood.equals(uusHind.kliendikood)) {
                    grupp = grupiHinnad;
                    break;
                }
            }
            if (grupp == null) {
                grupp = new ArrayList<HinnakirjaKaup>();
                hinnakirjalisedUuedHinnad.add(grupp);
            }
            grupp.add(uusHind);
        }
        // Each group's code is read from its first row, which always exists because a group is
        // created only when a row is added to it.
        for (ArrayList<HinnakirjaKaup> grupiHinnad : hinnakirjalisedUuedHinnad) {
            db.importHinnakiri(grupiHinnad.get(0).kliendikood, grupiHinnad);
        }

        //Müügiinfo
        ArrayList<ArrayList<Parhis>> parhisListides = new ArrayList<ArrayList<Parhis>>();
        for (Parhis ost : parseParhisXml(context.getFileStreamPath("parhis.xml"))) {
            ArrayList<Parhis> grupp = null;
            for (ArrayList<Parhis> grupiAndmed : parhisListides) {
                if (grupiAndmed.get(0).kliendikood.equals(ost.kliendikood)) {
                    grupp = grupiAndmed;
                    break;
                }
            }
            if (grupp == null) {
                grupp = new ArrayList<Parhis>();
                parhisListides.add(grupp);
            }
            grupp.add(ost);
        }
        for (ArrayList<Parhis> grupiAndmed : parhisListides) {
            db.importKliendiParhis(grupiAndmed.get(0).kliendikood, grupiAndmed);
        }

        //Taskid
        if (context.getFileStreamPath("crm.xml").exists()) {
            // Tasks are scoped to the requested customer, unlike the full import, which passes
            // null.
            db.importTaskid(parseCrmTaskidXml(context.getFileStreamPath("crm.xml")), kliendikood);
        }

        //Laoseisud
        db.importLaoseisud(parseLaoseisudXml(context.getFileStreamPath("invrpt.xml")));
    }

    /**
     * Refreshes stock levels only. An empty download returns quietly here, where extractZipfile
     * would otherwise throw on a zero-length file.
     */
    public void importLaoseisud() throws Exception {
        kustutaFailid(); //kustutab varasemad tmp failid

        // Removing invrpt.xml first guarantees the parse below reads only what this download
        // unpacked.
        File invrptFail = context.getFileStreamPath("invrpt.xml");
        if (invrptFail != null) {
            invrptFail.delete();
        }

        File zipfail = downloadFile(new URL(getUrl(LAOSEISUD)), getTempZipFile());
        if (zipfail == null || zipfail.length() == 0) {
            return;
        }
        extractZipfile(zipfail);

        db.importLaoseisud(parseLaoseisudXml(context.getFileStreamPath("invrpt.xml")));
    }

    /**
     * Reads stock rows as bare Kaup objects that hold just the item code and the actual amount.
     * Rows without a code are dropped, and a non-numeric amount leaves the default.
     */
    private ArrayList<Kaup> parseLaoseisudXml(File xmlFail) throws Exception {
        ArrayList<Kaup> vastus = new ArrayList<Kaup>();
        if (!xmlFail.exists()) {
            return vastus;
        }

        try  {
            // First, create a new XmlPullParserFactory
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(true);
            // Now, create the XmlPullParser
            XmlPullParser parser = pullParserFactory.newPullParser();

            // Parsing the XML from a FileInputStream, although, it equally applies to a StringReader
            parser.setInput(new FileInputStream(xmlFail), "UTF-8");

            int eventType = parser.getEventType();
            Kaup kaup = null;


            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Each ItemEntry starts a fresh Kaup, so SellerItemCode and AmountActual
                        // apply to the current entry only.
                        if (parser.getName().equals("ItemEntry")) {
                            kaup = new Kaup();
                        }
                        if (parser.getName().equals("SellerItemCode")) {
                            kaup.kood = parser.nextText();
                        }
                        if (parser.getName().equals("AmountActual")) {
                            try {
                                kaup.laoseis = Double.parseDouble(parser.nextText());
                            } catch (Exception e) {}
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("ItemEntry") && kaup.kood.length() > 0) {
                            vastus.add(kaup);
                        }
                        break;
                }

                eventType = parser.next();
            }
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.teade_vigaAndmeteLugemisel));
        }

        return vastus;
    }

    /**
     * Reads customer balances. Each PartnerEntry starts a Parbal, and each BalanceInfoRecord
     * inside it starts an open invoice that is attached when the record closes. Only the two
     * totals are parsed as numbers; invoice amounts and dates stay text. A Parbal is added when
     * its PartnerEntry closes, with no filter on the code.
     */
    private ArrayList<Parbal> parseParbal(File xmlFail) throws Exception {
        ArrayList<Parbal> vastus = new ArrayList<Parbal>();
        if (!xmlFail.exists()) {
            return vastus;
        }

        try  {
            // First, create a new XmlPullParserFactory
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(true);
            // Now, create the XmlPullParser
            XmlPullParser parser = pullParserFactory.newPullParser();

            // Parsing the XML from a FileInputStream, although, it equally applies to a StringReader
            parser.setInput(new FileInputStream(xmlFail), "UTF-8");

            int eventType = parser.getEventType();
            Parbal parbal = null;
            MaksmataArve arve = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("PartnerEntry")) {
                            parbal = new Parbal();
                        }
                        if (parser.getName().equals("PartnerCode")) {
                            parbal.kliendikood = parser.nextText();
                        }
                        if (parser.getName().equals("Restricted")) {
                            parbal.restricted = parser.nextText();
                        }
                        if (parser.getName().equals("OpenInvoices")) {
                            parbal.openInvoices = parser.nextText();
                        }
                        if (parser.getName().equals("OverdueInvoices")) {
                            parbal.overdueInvoices = parser.nextText();
                        }
                        if (parser.getName().equals("OutstandingAmount")) {
                            // An unparseable total is skipped and keeps its default, so one bad
                            // amount does not drop the customer.
                            try {
                                parbal.outstandingAmount = Double.parseDouble(parser.nextText());
                            } catch (Exception e) {}
                        }
                        if (parser.getName().equals("OverdueAmount")) {
                            try {
                                parbal.overdueAmount = Double.parseDouble(parser.nextText());
                            } catch (Exception e) {}
                        }
                        if (parser.getName().equals("Currency")) {
                            parbal.currency = parser.nextText();
                        }
                        if (parser.getName().equals("BalanceDate")) {
                            parbal.balanceDate = parser.nextText();
                        }
                        // Invoice fields fill the most recent record, so the invoice number and
                        // amounts must sit inside a BalanceInfoRecord.
                        if (parser.getName().equals("BalanceInfoRecord")) {
                            arve = new MaksmataArve();
                        }
                        if (parser.getName().equals("OpenInvoiceNo")) {
                            arve.arveNr = parser.nextText();
                        }
                        if (parser.getName().equals("OpenInvoiceAmount")) {
                            arve.openInvoiceAmount = parser.nextText();
                        }
                        if (parser.getName().equals("OpenInvoiceAmountOpen")) {
                            arve.openInvoiceAmountOpen = parser.nextText();
                        }
                        if (parser.getName().equals("OpenInvoiceDueDate")) {
                            arve.openInvoiceDueDate = parser.nextText();
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("BalanceInfoRecord")) {
                            parbal.maksmataArved.add(arve);
                        }
                        if (parser.getName().equals("PartnerEntry")) {
                            vastus.add(parbal);
                        }
                        break;
                }

                eventType = parser.next();
            }
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.teade_vigaAndmeteLugemisel));
        }

        return vastus;
    }

    /**
     * Reads survey definitions. Each GallupEntry becomes a Gallup, and each GallupQuestion inside
     * it becomes a question with its answer options, added when the question closes. A non-numeric
     * gallup or question id leaves the default. The survey is added when its GallupEntry closes.
     */
    private ArrayList<Gallup> parseGallupidXml(File xmlFail) throws Exception {
        ArrayList<Gallup> vastus = new ArrayList<Gallup>();
        if (!xmlFail.exists()) {
            return vastus;
        }

        try {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(true);
            XmlPullParser parser = pullParserFactory.newPullParser();

            parser.setInput(new FileInputStream(xmlFail), "UTF-8");

            int eventType = parser.getEventType();
            Gallup gallup = null;
            GallupiKusimus küsimus = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("GallupEntry")){
                            gallup = new Gallup();
                        }
                        if (parser.getName().equals("GallupId")){
                            try {
                                gallup.gallupID = Integer.parseInt(parser.nextText());
                            } catch (Exception e){}
                        }
                        if (parser.getName().equals("PartnerCode")){
                            gallup.kliendikood = parser.nextText();
                        }
                        if (parser.getName().equals("GallupName")) {
                            gallup.nimetus = parser.nextText();
                        }
                        if (parser.getName().equals("GallupQuestion")){
                            küsimus = new GallupiKusimus();
                        }
                        if (parser.getName().equals("QuestionId")){
                            try {
                                küsimus.küsimuseID = Integer.parseInt(parser.nextText());
                            } catch (Exception e){}
                        }
                        if (parser.getName().equals("QuestionText")){
                            küsimus.tekst = parser.nextText();
                        }
                        if (parser.getName().equals("AnswerType")){
                            küsimus.vastuseLiik = parser.nextText();
                        }
                        if (parser.getName().equals("AnswerText")) {
                            // Each AnswerText adds one selectable option, kept in document order.
                            küsimus.vastused.add(parser.nextText());
                        }
                        if (parser.getName().equals("GallupQuestion")){
                            küsimus = new GallupiKusimus();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // A question is attached to the Gallup that is open when the question
                        // closes, so questions must be nested inside their GallupEntry.
                        if (parser.getName().equals("GallupQuestion")){
                            gallup.küsimused.add(küsimus);
                        }
                        if (parser.getName().equals("GallupEntry")){
                            vastus.add(gallup);
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.teade_vigaAndmeteLugemisel));
        }

        return vastus;
    }

    /**
     * Applies company.xml directly to the active profile. Company and contact fields are written
     * into Seaded.kasutaja as they are read. Permission flags are collected in a separate Kasutaja
     * and applied only when CompanyEntry closes, when profile, bank accounts and settings are also
     * saved. Parser errors are thrown; errors while saving are shown through Viga.Näita instead.
     */
    private void importKasutajaSeaded(File xmlFail) throws XmlPullParserException, IOException {
        XmlPullParserFactory pullParserFactory;
        // First, create a new XmlPullParserFactory
        pullParserFactory = XmlPullParserFactory.newInstance();
        pullParserFactory.setNamespaceAware(true);
        // Now, create the XmlPullParser
        XmlPullParser parser = pullParserFactory.newPullParser();

        // Parsing the XML from a FileInputStream, although, it equally applies to a StringReader
        parser.setInput(new FileInputStream(xmlFail), "UTF-8");
        int eventType = parser.getEventType();
        // Bank accounts and setting pairs are gathered across the whole entry and stored together
        // at CompanyEntry end.
        ArrayList<Pank> pangad = new ArrayList<Pank>();
        ArrayList<Pair<String,String>> kasutajaSeadeted = new ArrayList<Pair<String, String>>();

        String elemendiNimi = "";
        Kasutaja andmed = new Kasutaja();
        Pank arveldusarve = null;
        // True while inside UserEntry. It routes PhoneNum, FaxNum and MobileNum between the user's
        // own fields and the company's.
        boolean kasutajaSeaded = false;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("Name")) {
                        Seaded.kasutaja.ettevõtteNimi = parser.nextText();
                    }
                    if (parser.getName().equals("GLN")) {
                        Seaded.kasutaja.GLN = parser.nextText();
                    }
                    if (parser.getName().equals("RegNum")) {
                        Seaded.kasutaja.regNr = parser.nextText();
                    }
                    if (parser.getName().equals("VATRegNum")) {
                        Seaded.kasutaja.kmRegNr = parser.nextText();
                    }
                    if (parser.getName().equals("Address1")) {
                        Seaded.kasutaja.aadress = parser.nextText();
                    }
                    if (parser.getName().equals("City")) {
                        Seaded.kasutaja.linn = parser.nextText();
                    }
                    if (parser.getName().equals("PostalCode")) {
                        Seaded.kasutaja.postiIndeks = parser.nextText();
                    }
                    if (parser.getName().equals("County")) {
                        Seaded.kasutaja.maakond = parser.nextText();
                    }
                    if (parser.getName().equals("Country")) {
                        Seaded.kasutaja.riik = parser.nextText();
                    }
                    if (parser.getName().equals("CountryCode")) {
                        Seaded.kasutaja.riigikood = parser.nextText();
                    }
                    if (parser.getName().equals("FirstName")) {
                        Seaded.kasutaja.eesnimi = parser.nextText();
                    }
                    if (parser.getName().equals("LastName")) {
                        Seaded.kasutaja.perekonnanimi = parser.nextText();
                    }
                    // Inside UserEntry the number is the user's own phone, outside it is the
                    // company phone. FaxNum is read only outside UserEntry and MobileNum only
                    // inside it.
                    if (parser.getName().equals("PhoneNum")) {
                        if (kasutajaSeaded) {
                            Seaded.kasutaja.telefon = parser.nextText();
                        } else {
                            Seaded.kasutaja.jurTelefon = parser.nextText();
                        }
                    }
                    if (parser.getName().equals("FaxNum") && !kasutajaSeaded) {
                        Seaded.kasutaja.fax = parser.nextText();
                    }
                    if (parser.getName().equals("MobileNum") && kasutajaSeaded) {
                        Seaded.kasutaja.mobiiltelefon = parser.nextText();
                    }
                    if (parser.getName().equals("EmailAddress")) {
                        Seaded.kasutaja.email = parser.nextText();
                    }
                    if (parser.getName().equals("URL")) {
                        Seaded.kasutaja.url = parser.nextText();
                    }
                    if (parser.getName().equals("BranchCode")) {
                        Seaded.kasutaja.BranchCode = parser.nextText();
                    }
                    // Each AccountInfo starts a new bank account that the following account fields
                    // fill.
                    if (parser.getName().equals("AccountInfo")) {
                        arveldusarve = new Pank();
                    }
                    if (parser.getName().equals("AccountNum")) {
                        arveldusarve.arveNr = parser.nextText();
                    }
                    if (parser.getName().equals("BankName")) {
                        arveldusarve.nimi = parser.nextText();
                    }
                    if (parser.getName().equals("IBAN")) {
                        arveldusarve.IBAN = parser.nextText();
                    }
                    if (parser.getName().equals("BIC")) {
                        arveldusarve.BIC = parser.nextText();
                    }
                    // Each permit name sets one flag, and unknown names are ignored. The pictures
                    // permit turns on both the picture catalogue flag and the product picture
                    // flag.
                    if (parser.getName().equals("PermitName")) {
                        String permit = parser.nextText();
                        if (permit.equalsIgnoreCase("SFA_SALES_ORDER_MANAGE")) {andmed.dokTellimus = true;}
                        if (permit.equalsIgnoreCase("SFA_SALES_OFFER_MANAGE")) {andmed.dokSoovituslikTellimus = true;}
                        if (permit.equalsIgnoreCase("SFA_SALES_INVOICE_MANAGE")) {andmed.dokArve = true;}
                        if (permit.equalsIgnoreCase("SFA_SALES_SURVEY_MANAGE")) {andmed.dokGallup = true;}
                        if (permit.equalsIgnoreCase("SFA_SALES_PARTNER_MANAGE")) {andmed.dokKliendikontakt = true;}
                        if (permit.equalsIgnoreCase("SFA_SALES_CRM_MANAGE")) {andmed.visiitKohustuslik = true;}
                        if (permit.equalsIgnoreCase("SFA_SALES_STOCK_CHECK")) {andmed.laoseisuKontroll = true;}
                        if (permit.equalsIgnoreCase("SFA_SALES_INVRPT_MANAGE")) {andmed.väljapanekuinfo = true;}
                        if (permit.equalsIgnoreCase("SFA_SALES_PICTURES_MANAGE")) {
                            andmed.piltidegaKaubakataloog = true;
                            andmed.kaubaPilt = true;
                        }
                        if (permit.equalsIgnoreCase("SFA_SALES_SUBSTITUTE_MANAGE")) {andmed.asendamine = true;}
                        if (permit.equalsIgnoreCase("SFA_SALES_HISTORY_MANAGE")) {andmed.müügiAjalugu = true;}
                        if (permit.equalsIgnoreCase("SFA_SALES_PIC_GALLERY")) {
                            andmed.telemaGalerii = true;
                        }
                    }
                    // SettingName is remembered, and each following SettingValue is stored under
                    // it. A setting with several values gives several pairs with the same name.
                    if (parser.getName().equals("SettingName")) {
                        elemendiNimi = parser.nextText();
                    }
                    if (parser.getName().equals("SettingValue")) {
                        String kood = parser.getAttributeValue(null, "code");
                        String väärtus = parser.nextText();

                        //Tag ja Brand puhul hoitakse väärtust koos koodiga
                        if (kood != null && (elemendiNimi.equalsIgnoreCase("Tag") || elemendiNimi.equalsIgnoreCase("Brand"))) {
                            väärtus = kood + "|" + väärtus;
                        }

                        kasutajaSeadeted.add(new Pair<String, String>(elemendiNimi, väärtus));
                    }
                    // Contact tags read after this point describe the user rather than the
                    // company, until UserEntry closes.
                    if (parser.getName().equals("UserEntry")) {
                        kasutajaSeaded = true;
                    }
                    break;

                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("AccountInfo")) {
                        // An account is added only once its children are read, which keeps partly
                        // filled records out of the list.
                        pangad.add(arveldusarve);
                    }
                    if (parser.getName().equals("CompanyEntry")) {
                        try {
                            // Reset before the comparison so the flag describes only this import.
                            // It becomes true when any compared permission differs from the stored
                            // profile.
                            Seaded.õigusedMuutusid = false;
                            if (Seaded.kasutaja.dokTellimus != andmed.dokTellimus
                                || Seaded.kasutaja.dokSoovituslikTellimus != andmed.dokSoovituslikTellimus
                                || Seaded.kasutaja.dokArve != andmed.dokArve
                                || Seaded.kasutaja.dokGallup != andmed.dokGallup
                                || Seaded.kasutaja.dokKliendikontakt != andmed.dokKliendikontakt
                                || Seaded.kasutaja.visiitKohustuslik != andmed.visiitKohustuslik
                                || Seaded.kasutaja.laoseisuKontroll != andmed.laoseisuKontroll
                                || Seaded.kasutaja.piltidegaKaubakataloog != andmed.piltidegaKaubakataloog
                                || Seaded.kasutaja.asendamine != andmed.asendamine
                                || Seaded.kasutaja.müügiAjalugu != andmed.müügiAjalugu
                                || Seaded.kasutaja.telemaGalerii != andmed.telemaGalerii) {
                                Seaded.õigusedMuutusid = true;
                            }
                            Seaded.kasutaja.dokTellimus =  andmed.dokTellimus;
                            Seaded.kasutaja.dokSoovituslikTellimus =  andmed.dokSoovituslikTellimus;
                            Seaded.kasutaja.dokArve =  andmed.dokArve;
                            Seaded.kasutaja.dokGallup =  andmed.dokGallup;
                            Seaded.kasutaja.dokKliendikontakt =  andmed.dokKliendikontakt;
                            Seaded.kasutaja.visiitKohustuslik =  andmed.visiitKohustuslik;
                            Seaded.kasutaja.laoseisuKontroll =  andmed.laoseisuKontroll;
                            Seaded.kasutaja.väljapanekuinfo =  andmed.väljapanekuinfo;
                            Seaded.kasutaja.piltidegaKaubakataloog =  andmed.piltidegaKaubakataloog;
                            Seaded.kasutaja.kaubaPilt =  andmed.kaubaPilt;
                            Seaded.kasutaja.asendamine =  andmed.asendamine;
                            Seaded.kasutaja.müügiAjalugu =  andmed.müügiAjalugu;
                            Seaded.kasutaja.telemaGalerii = andmed.telemaGalerii;
                            // Persists the updated profile, banks and settings in one place. The
                            // settings are also put on the in-memory profile so they take effect
                            // without a reload.
                            KasutajadDB kasutajadDB = new KasutajadDB(context);
                            kasutajadDB.salvestaKasutaja(Seaded.kasutaja);
                            kasutajadDB.salvestaKasutajaPangad(Seaded.kasutaja, pangad);
                            kasutajadDB.salvestaKasutajaSettings(Seaded.kasutaja, kasutajaSeadeted);
                            Seaded.kasutaja.userSettings = kasutajaSeadeted;
                        } catch (Exception e) {
                            Viga.Näita(context, e);
                        }
                    }
                    if (parser.getName().equals("UserEntry")) {
                        kasutajaSeaded = false;
                    }
                    break;
            }
            eventType = parser.next();
        }
    }

    /**
     * Deletes the downloaded archives and extracted XML before a new download. Both upper- and
     * lowercase names are removed because extractZipfile writes each entry under the archive's own
     * name, while the importers open the lowercase names. Each delete has its own try, so one
     * failure does not stop the rest. A missing file is not an error, since File.delete just
     * returns false.
     */
    private void kustutaFailid() {
        //Kustutame tmp failid
        try {
            File md = context.getFileStreamPath("md.zip");
            if (md != null) {
                md.delete();
            }
        } catch (Exception e) {}
        try {
            File data = context.getFileStreamPath("data.zip");
            if (data != null) {
                data.delete();
            }
        } catch (Exception e) {}
        try {
            File partner = context.getFileStreamPath("PARTNER.xml");
            if (partner != null) {
                partner.delete();
            }
        } catch (Exception e) {}
        try {
            File prodat = context.getFileStreamPath("PRODAT.xml");
            if (prodat != null) {
                prodat.delete();
            }
        } catch (Exception e) {}
        try {
            File pricat = context.getFileStreamPath("PRICAT.xml");
            if (pricat != null) {
                pricat.delete();
            }
        } catch (Exception e) {}
        try {
            File crm = context.getFileStreamPath("CRM.xml");
            if (crm != null) {
                crm.delete();
            }
        } catch (Exception e) {}
        try {
            File gallup = context.getFileStreamPath("GALLUP.xml");
            if (gallup != null) {
                gallup.delete();
            }
        } catch (Exception e) {}

        //Company
        try {
            File company = context.getFileStreamPath("COMPANY.xml");
            if (company != null) {
                company.delete();
            }
        } catch (Exception e) {}

        //Parbal
        try {
            File parbal = context.getFileStreamPath("PARBAL.xml");
            if (parbal != null) {
                parbal.delete();
            }
        } catch (Exception e) {}

        //Lowercase failinimed
        try {
            File partner = context.getFileStreamPath("partner.xml");
            if (partner != null) {
                partner.delete();
            }
        } catch (Exception e) {}
        try {
            File prodat = context.getFileStreamPath("prodat.xml");
            if (prodat != null) {
                prodat.delete();
            }
        } catch (Exception e) {}
        try {
            File pricat = context.getFileStreamPath("pricat.xml");
            if (pricat != null) {
                pricat.delete();
            }
        } catch (Exception e) {}
        try {
            File crm = context.getFileStreamPath("crm.xml");
            if (crm != null) {
                crm.delete();
            }
        } catch (Exception e) {}
        try {
            File gallup = context.getFileStreamPath("gallup.xml");
            if (gallup != null) {
                gallup.delete();
            }
        } catch (Exception e) {}

        //Company
        try {
            File company = context.getFileStreamPath("company.xml");
            if (company != null) {
                company.delete();
            }
        } catch (Exception e) {}

        //Parbal
        try {
            File parbal = context.getFileStreamPath("parbal.xml");
            if (parbal != null) {
                parbal.delete();
            }
        } catch (Exception e) {}

        // invrpt.xml and parhis.xml are cleared too, so stock and purchase history never come from
        // an older archive.
        try {
            File invrpt = context.getFileStreamPath("invrpt.xml");
            if (invrpt != null) {
                invrpt.delete();
            }
        } catch (Exception e) {}

        try {
            File parhis = context.getFileStreamPath("parhis.xml");
            if (parhis != null) {
                parhis.delete();
            }
        } catch (Exception e) {}
    }

    /**
     * Builds customers from PartnerEntry elements. Two flags route tags that share a name. Inside
     * PartnerAddress, the address tags fill the delivery address. Inside CompanyInfo, Name and the
     * address tags fill the legal fields. Customers without a code are dropped when their entry
     * closes.
     */
    private ArrayList<Klient> parseKliendidXml(File xmlFail) throws Exception {
        ArrayList<Klient> vastus = new ArrayList<Klient>();
        if (!xmlFail.exists()) {
            return vastus;
        }

        try  {
            // First, create a new XmlPullParserFactory
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(true);
            // Now, create the XmlPullParser
            XmlPullParser parser = pullParserFactory.newPullParser();

            // Parsing the XML from a FileInputStream, although, it equally applies to a StringReader
            parser.setInput(new FileInputStream(xmlFail), "UTF-8");

            int eventType = parser.getEventType();
            Klient klient = null;
            boolean jurInfo = false;
            boolean aadressInfo = false;


            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("PartnerEntry")) {
                            klient = new Klient();
                        }
                        if (parser.getName().equals("PartnerCode")) {
                            klient.kood = parser.nextText();
                        }
                        if (parser.getName().equals("GLN")) {
                            klient.gln = parser.nextText();
                        }
                        // This check runs before CompanyInfo sets jurInfo. Only a Name outside
                        // CompanyInfo becomes the display name, and a Name inside it fills jurNimi
                        // instead.
                        if (!jurInfo && parser.getName().equals("Name")) {
                            klient.nimi = parser.nextText();
                        }
                        // The flag is set on the start tag and cleared on the end tag, so only
                        // tags nested inside PartnerAddress count as delivery address.
                        if (parser.getName().equals("PartnerAddress")) {
                            aadressInfo = true;
                        }
                        if (aadressInfo) {
                            if (parser.getName().equals("Address1")) {
                                klient.aadress = parser.nextText();
                            }
                            if (parser.getName().equals("Address2")) {
                                klient.aadress2 = parser.nextText();
                            }
                            if (parser.getName().equals("City")) {
                                klient.linn = parser.nextText();
                            }
                            if (parser.getName().equals("PostalCode")) {
                                klient.post = parser.nextText();
                            }
                            if (parser.getName().equals("County")) {
                                klient.maakond = parser.nextText();
                            }
                            if (parser.getName().equals("Country")) {
                                klient.riik = parser.nextText();
                            }
                            if (parser.getName().equals("CountryCode")) {
                                klient.riigikood = parser.nextText();
                            }
                        }
                        if (parser.getName().equals("CompanyInfo")) {
                            jurInfo = true;
                        }
                        if (jurInfo) {
                            if (parser.getName().equals("Name")) {
                                klient.jurNimi = parser.nextText();
                            }
                            if (parser.getName().equals("Address1")) {
                                klient.jurAadress = parser.nextText();
                            }
                            if (parser.getName().equals("Address2")) {
                                klient.jurAadress2 = parser.nextText();
                            }
                            if (parser.getName().equals("City")) {
                                klient.jurLinn = parser.nextText();
                            }
                            if (parser.getName().equals("PostalCode")) {
                                klient.jurPost = parser.nextText();
                            }
                            if (parser.getName().equals("County")) {
                                klient.jurMaakond = parser.nextText();
                            }
                            if (parser.getName().equals("Country")) {
                                klient.jurRiik = parser.nextText();
                            }
                            if (parser.getName().equals("CountryCode")) {
                                klient.jurRiigikood = parser.nextText();
                            }
                            if (parser.getName().equals("RegNum")) {
                                klient.regNr = parser.nextText();
                            }
                            if (parser.getName().equals("VATRegNum")) {
                                klient.kmRegNr = parser.nextText();
                            }
                        }
                        // Contact, payment and credit fields are read wherever they appear in the
                        // entry, regardless of the two flags.
                        if (parser.getName().equals("ContactFirstName")) {
                            klient.kontaktEesnimi = parser.nextText();
                        }
                        if (parser.getName().equals("ContactLastName")) {
                            klient.kontaktPerekonnanimi = parser.nextText();
                        }
                        if (parser.getName().equals("PhoneNum")) {
                            klient.telefon = parser.nextText();
                        }
                        if (parser.getName().equals("FaxNum")) {
                            klient.fax = parser.nextText();
                        }
                        if (parser.getName().equals("EmailAddress")) {
                            klient.email = parser.nextText();
                        }
                        if (parser.getName().equals("PaymentMethod")) {
                            klient.makseviis = parser.nextText();
                        }
                        if (parser.getName().equals("PaymentTerm")) {
                            klient.maksetingimus = parser.nextText();
                        }
                        if (parser.getName().equals("CreditLimit")) {
                            // A numeric field that fails to parse keeps its default and does not
                            // fail the customer.
                            try {
                                klient.krediidilimiit = Double.parseDouble(parser.nextText());
                            } catch (Exception e) {}
                        }
                        if (parser.getName().equals("AdditionalContractInfo")) {
                            try {
                                klient.lepinguLisainfo = parser.nextText();
                            } catch (Exception e) {}
                        }
                        if (parser.getName().equals("OverdueAmount")) {
                            try {
                                klient.võlgnevus = Double.parseDouble(parser.nextText());
                            } catch (Exception e) {
                            }
                        }
                        if (parser.getName().equals("OutstandingAmount")) {
                            try {
                                klient.makstaolevSumma = Double.parseDouble(parser.nextText());
                            } catch (Exception e) {
                            }
                        }
                        if (parser.getName().equals("PricatPartyCode")) {
                            klient.hinnaKatKood = parser.nextText();
                        }
                        // nextText runs only when the name matches. Only the exact lowercase text
                        // yes turns the flag on; YES leaves it off.
                        if (parser.getName().equals("AssortmentProductsOnly") && parser.nextText().equals("yes")) {
                            klient.kasutabSortimenti = true;
                        }
                        if (parser.getName().equals("MinimumOrderSum")) {
                            try {
                                klient.minSumma = Double.parseDouble(parser.nextText());
                            } catch (Exception e) {}
                        }
                        if (parser.getName().equals("InfoName")) {
                            klient.lisainfo = parser.nextText();
                        }
                        if (parser.getName().equals("InfoContent")) {
                            klient.lisainfo2 = parser.nextText();
                        }
                        if (parser.getName().equals("NextDelivery")) {
                            // A missing or malformed date is stored as 0 rather than aborting the
                            // parse.
                            try {
                                klient.järgmineTarneKpv = (new SimpleDateFormat("yyyy-MM-dd").parse(parser.nextText())).getTime();
                            } catch (Exception e) {
                                klient.järgmineTarneKpv = 0L;
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        // End tags of elements read with nextText never arrive here, since the
                        // parser already moved past them. Only container end tags like these are
                        // seen.
                        if (parser.getName().equals("PartnerAddress")) {
                            aadressInfo = false;
                        }
                        if (parser.getName().equals("CompanyInfo")) {
                            jurInfo = false;
                        }
                        if (parser.getName().equals("PartnerEntry") && klient.kood.length() > 0) {
                            vastus.add(klient);
                        }
                        break;
                }

                eventType = parser.next();
            }
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.teade_vigaAndmeteLugemisel));
        }

        return vastus;
    }

    /**
     * Builds products from ItemEntry elements. As side effects it appends every package unit to
     * pakendid and attaches extension info to its product. hinnad must already hold the parsed
     * price rows, because VAT is copied from them. A product is kept only with both a code and a
     * name, while its package records are kept either way.
     */
    private ArrayList<Kaup> parseKaubadXml(File xmlFail, ArrayList<Pakend> pakendid, ArrayList<HinnakirjaKaup> hinnad) throws Exception {
        ArrayList<Kaup> vastus = new ArrayList<Kaup>();
        if (!xmlFail.exists()) {
            return vastus;
        }

        try  {
            // First, create a new XmlPullParserFactory
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(true);
            // Now, create the XmlPullParser
            XmlPullParser parser = pullParserFactory.newPullParser();

            // Parsing the XML from a FileInputStream, although, it equally applies to a StringReader
            parser.setInput(new FileInputStream(xmlFail), "UTF-8");

            int eventType = parser.getEventType();
            Kaup kaup = null;
            Pakend pakend = null;
            Kaubainfo kaubainfo = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("ItemEntry")) {
                            kaup = new Kaup();
                        }
                        if (parser.getName().equals("SellerItemCode")) {
                            kaup.kood = parser.nextText();
                        }
                        if (parser.getName().equals("GTIN")) {
                            kaup.joonkood = parser.nextText();
                        }
                        if (parser.getName().equals("ItemDescription")) {
                            kaup.nimetus = parser.nextText();
                        }
                        if (parser.getName().equals("ItemDetailedDescription")) {
                            kaup.nimetus2 = parser.nextText();
                        }
                        if (parser.getName().equals("ItemGroupCode")) {
                            kaup.grupp = parser.nextText();
                        }
                        if (parser.getName().equals("BaseUnit")) {
                            kaup.põhiÜhik = parser.nextText();
                        }
                        if (parser.getName().equals("SalesUnit")) {
                            kaup.müügiÜhik = parser.nextText();
                        }
                        if (parser.getName().equals("ItemUnitRecord")) {
                            // The package takes the current product's code, so SellerItemCode must
                            // come before ItemUnitRecord within an ItemEntry.
                            pakend = new Pakend();
                            pakend.kaubakood = kaup.kood;
                        }
                        if (parser.getName().equals("ItemUnit")) {
                            pakend.nimetus = parser.nextText();
                        }
                        if (parser.getName().equals("UnitNumerator")) {
                            // The package size is numerator divided by denominator. Example:
                            // UnitNumerator 12 and UnitDenumerator 2 give kogus 6, and a
                            // non-numeric denominator leaves 12.
                            try {
                            pakend.kogus = Double.parseDouble(parser.nextText());
                            } catch (Exception e) {}
                        }
                        if (parser.getName().equals("UnitDenumerator")) {
                            try {
                                pakend.kogus /= Double.parseDouble(parser.nextText());
                            } catch (Exception e) {}
                        }
                        if (parser.getName().equals("AmountActual")) {
                            try {
                                pakend.laoseis = Double.parseDouble(parser.nextText());
                            } catch (Exception e) {}
                        }
                        if (parser.getName().equals("Extension")) {
                            // Extension info takes the product code at its start, so it is bound
                            // to the product being read.
                            kaubainfo = new Kaubainfo();
                            kaubainfo.kaubakood = kaup.kood;
                        }
                        if (parser.getName().equals("InfoName")) {
                            kaubainfo.infoNimi = parser.nextText();
                        }
                        if (parser.getName().equals("InfoContent")) {
                            kaubainfo.infoSisu = parser.nextText();
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        // The null check covers an ItemUnitRecord end tag before any record
                        // started, which would otherwise add null.
                        if (parser.getName().equals("ItemUnitRecord") && pakend != null) {
                            pakendid.add(pakend);
                        }
                        // Final values are set when the product closes, after all of its packages
                        // are known.
                        if (parser.getName().equals("ItemEntry") && kaup.kood.length() > 0 && kaup.nimetus.length() > 0) {
                            //km
                            for (HinnakirjaKaup hind : hinnad) {
                                if (hind.kaubakood.equals(kaup.kood)) {
                                    kaup.km = hind.km;
                                }
                            }
                            //laoseis
                            for (Pakend pak : pakendid) {
                                if (pak.kaubakood.equals(kaup.kood) && pak.nimetus.equalsIgnoreCase(kaup.põhiÜhik)) {
                                    kaup.laoseis = pak.laoseis;
                                }
                            }

                            vastus.add(kaup);
                        }

                        // Attached only when both name and content are non-empty, so half-filled
                        // extensions are dropped.
                        if (parser.getName().equals("Extension")) {
                            if (kaubainfo != null && kaubainfo.infoNimi.length() > 0 && kaubainfo.infoSisu.length() > 0) {
                                kaup.kaubaInfo.add(kaubainfo);
                            }
                        }
                        break;
                }

                eventType = parser.next();
            }

        } catch (Exception e) {
            throw new Exception(context.getString(R.string.teade_vigaAndmeteLugemisel));
        }

        return vastus;
    }

    /**
     * Reads the product group tree from prodat.xml, keeping parent codes so the hierarchy can be
     * rebuilt. Returning at the first ItemEntry skips the item section entirely. Groups need both
     * a code and a name.
     */
    private ArrayList<Kaubagrupp> parseKaubagrupidXml(File xmlFail) throws Exception {
        ArrayList<Kaubagrupp> vastus = new ArrayList<Kaubagrupp>();
        if (!xmlFail.exists()) {
            return vastus;
        }

        try  {
            // First, create a new XmlPullParserFactory
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(true);
            // Now, create the XmlPullParser
            XmlPullParser parser = pullParserFactory.newPullParser();

            // Parsing the XML from a FileInputStream, although, it equally applies to a StringReader
            parser.setInput(new FileInputStream(xmlFail), "UTF-8");

            int eventType = parser.getEventType();
            Kaubagrupp kaubagrupp = null;


            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("ItemEntry")) {
                            return vastus; //Kaubagrupid on faili alguses
                        }
                        if (parser.getName().equals("GroupEntry")) {
                            kaubagrupp = new Kaubagrupp();
                        }
                        if (parser.getName().equals("GroupCode")) {
                            kaubagrupp.kood = parser.nextText();
                        }
                        if (parser.getName().equals("GroupDescription")) {
                            kaubagrupp.nimetus = parser.nextText();
                        }
                        if (parser.getName().equals("GroupParentCode")) {
                            kaubagrupp.ülemgrupp = parser.nextText();
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        // A GroupEntry without code or name is dropped when it closes.
                        if (parser.getName().equals("GroupEntry") && kaubagrupp.kood.length() > 0 && kaubagrupp.nimetus.length() > 0) {
                            vastus.add(kaubagrupp);
                        }
                        break;
                }

                eventType = parser.next();
            }
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.teade_vigaAndmeteLugemisel));
        }

        return vastus;
    }

    /**
     * Reads price list rows, one HinnakirjaKaup per ItemPartyEntry, with item code, customer code,
     * prices, minimum quantity, VAT rate, type and validity dates. Rows without an item code are
     * dropped. A numeric or date field that fails to parse keeps its default instead of failing
     * the row.
     */
    private ArrayList<HinnakirjaKaup> parseHinnadXml(File xmlFail) throws Exception {
        ArrayList<HinnakirjaKaup> vastus = new ArrayList<HinnakirjaKaup>();
        if (!xmlFail.exists()) {
            return vastus;
        }

        try  {
            // First, create a new XmlPullParserFactory
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(true);
            // Now, create the XmlPullParser
            XmlPullParser parser = pullParserFactory.newPullParser();

            // Parsing the XML from a FileInputStream, although, it equally applies to a StringReader
            parser.setInput(new FileInputStream(xmlFail), "UTF-8");

            int eventType = parser.getEventType();
            HinnakirjaKaup kaup = null;


            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("ItemPartyEntry")) {
                            kaup = new HinnakirjaKaup();
                        }
                        if (parser.getName().equals("SellerItemCode")) {
                            kaup.kaubakood = parser.nextText();
                        }
                        if (parser.getName().equals("PartyCode")) {
                            kaup.kliendikood = parser.nextText();
                        }
                        if (parser.getName().equals("ItemPartyPrice")) {
                            try {
                                kaup.hind = Double.parseDouble(parser.nextText());
                            } catch (Exception e){}
                        }
                        if (parser.getName().equals("ItemPartyBasePrice")) {
                            try {
                                kaup.kliendiBaashind = Double.parseDouble(parser.nextText());
                            } catch (Exception e){}
                        }
                        if (parser.getName().equals("ItemMinAmount")) {
                            try {
                                kaup.minKogus = Double.parseDouble(parser.nextText());
                            } catch (Exception e){}
                        }
                        if (parser.getName().equals("VATRate")) {
                            try {
                                kaup.km = Double.parseDouble(parser.nextText());
                            } catch (Exception e){}
                        }
                        if (parser.getName().equals("ProductTypeCode")) {
                            kaup.tüübikood = parser.nextText();
                        }
                        if (parser.getName().equals("ProductTypeName")) {
                            kaup.tüübinimi = parser.nextText();
                        }
                        if (parser.getName().equals("BeginDate")) {
                            try {
                                // Validity dates are date-only, parsed to local midnight of the
                                // given day.
                                kaup.algusAeg = (new SimpleDateFormat("yyyy-MM-dd").parse(parser.nextText())).getTime();
                            } catch (Exception e) {}
                        }
                        if (parser.getName().equals("EndDate")) {
                            try {
                                kaup.lõppAeg = (new SimpleDateFormat("yyyy-MM-dd").parse(parser.nextText())).getTime();
                            } catch (Exception e) {}
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("ItemPartyEntry") && kaup.kaubakood.length() > 0) {
                            vastus.add(kaup);
                        }
                        break;
                }

                eventType = parser.next();
            }
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.teade_vigaAndmeteLugemisel));
        }

        return vastus;
    }

    /**
     * Serializes a document according to its liik and posts it. liik 7 uses the survey XML, 8 the
     * contact XML, and all other values the order and invoice XML. The URL is chosen separately: 1
     * goes to order, 3 to invoice, 7 to gallup and 8 to partner.
     */
    public void saadaDokument(Dokument dokument, ArrayList<DokumendiRida> dokumendiRead) throws Exception {
        String xmlStr = "";
        URL url = null;

        if (dokument.liik == 7) {
            xmlStr = getGallupiXml(dokument);
        } else if (dokument.liik == 8) {
            xmlStr = getKliendikontaktXml(dokument);
        } else {
            xmlStr = getDokumendiXml(dokument, dokumendiRead);
        }

        if (dokument.liik == 1) {
            url = new URL(getUrl(SAADATELLIMUS));
        } else if (dokument.liik == 3) {
            url = new URL(getUrl(SAADAARVE));
        } else if (dokument.liik == 7) {
            url = new URL(getUrl(SAADAGALLUP));
        } else if (dokument.liik == 8) {
            url = new URL(getUrl(SAADAKLIENDIKONTAKT));
        }

        saadaAndmed(url, xmlStr);
    }

    /**
     * Stock and shelf reports take their own path, with the invrpt XML and the invrpt action.
     */
    public void saadaInvrpt(Dokument dokument, ArrayList<DokumendiRida> dokumendiRead) throws Exception {
        String xmlStr = getInvrptXml(dokument, dokumendiRead);
        saadaAndmed(new URL(getUrl(SAADAINVRPT)), xmlStr);
    }

    /**
     * Builds the invrpt XML for a shelf check. It contains the header, the seller, the customer as
     * delivery party, and one ItemEntry per row. Optional fields are written only when they carry
     * a value.
     */
    private String getInvrptXml(Dokument dokument, ArrayList<DokumendiRida> dokumendiRead) throws Exception {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", true);
        serializer.startTag("", "E-Document");

        //Header
        serializer.startTag("", "Header");
        telemaHeaderFields(serializer, dokument.aeg);
        serializer.endTag("", "Header");

        //Document
        serializer.startTag("", "Document");
        serializer.startTag("", "DocumentType").text("invrpt").endTag("", "DocumentType");
        serializer.startTag("", "DocumentFunction").text("original").endTag("", "DocumentFunction");

        //DocumentParties
        serializer.startTag("", "DocumentParties");

        //SellerParty
        serializer.startTag("", "SellerParty");
        telemaSellerPartyFields(serializer);
        serializer.endTag("", "SellerParty");

        //DeliveryParty
        serializer.startTag("", "DeliveryParty");
        // Sets the attribute right after the start tag, because XmlSerializer accepts attributes
        // only before any content.
        serializer.attribute("", "context", "partner");
        serializer.startTag("", "PartyCode").text(dokument.kliendikood).endTag("", "PartyCode");
        serializer.startTag("", "Name").text(dokument.kliendinimi).endTag("", "Name");
        serializer.startTag("", "GLN").text(dokument.kliendigln).endTag("", "GLN");
        serializer.endTag("", "DeliveryParty");
        serializer.endTag("", "DocumentParties");

        //DocumentInfo
        serializer.startTag("", "DocumentInfo");
        serializer.startTag("", "DocumentSubType").text("MMT").endTag("", "DocumentSubType");
        serializer.startTag("", "DocumentName").text("MMT-INVRPT").endTag("", "DocumentName");
        serializer.startTag("", "DocumentTelemaID").text(dokument.telemaID).endTag("", "DocumentTelemaID");
        serializer.startTag("", "CreatedBy").text(Seaded.kasutaja.kasutajanimi).endTag("", "CreatedBy");
        telemaDokumentInfoCreatedByContact(serializer);
        //DateInfo
        serializer.startTag("", "DateInfo");
        serializer.startTag("", "IssueDate").text(DateFormat.format("yyyy-MM-ddTkk:mm:ss", dokument.aeg).toString())
                .endTag("", "IssueDate");
        serializer.endTag("", "DateInfo");
        serializer.endTag("", "DocumentInfo");

        //DocumentItem
        serializer.startTag("", "DocumentItem");
        for (DokumendiRida rida : dokumendiRead) {
            serializer.startTag("", "ItemEntry");
            serializer.startTag("", "SellerItemCode").text(rida.kaubakood).endTag("", "SellerItemCode");
            serializer.startTag("", "GTIN").text(rida.kaup.joonkood).endTag("", "GTIN");
            serializer.startTag("", "BaseUnit").text(rida.kaup.põhiÜhik).endTag("", "BaseUnit");

            // Zero facings are left out rather than sent as 0.
            if (rida.väljapanek != 0) {
                serializer.startTag("", "Face").text(rida.väljapanek + "").endTag("", "Face");
            }

            // Written when there is a shelf count or the item is missing from sale. A missing item
            // always reports 0; otherwise the count is truncated to an integer. Example: 4.7 on
            // the shelf gives 4, and the same row marked puudubMüügilt gives 0.
            if (rida.kogusRiiulil != 0 || rida.puudubMüügilt) {
                serializer.startTag("", "AmountOnShelf")
                        .text((rida.puudubMüügilt ? 0 : (int) (rida.kogusRiiulil)) + "")
                        .endTag("", "AmountOnShelf");
            }

            // Prices go through hindXmlFormat, and any comma becomes a dot. Locales with a decimal
            // comma therefore still give a dot-separated number, e.g. 1,25 becomes 1.25.
            if (rida.väljapandudHind != 0) {
                serializer.startTag("", "ItemPrice")
                        .text(Seaded.hindXmlFormat.format(rida.väljapandudHind).replace(',', '.'))
                        .endTag("", "ItemPrice");
            }

            // Only liik 12 sends the changed price, and only when it is set and non-zero.
            if (dokument.liik == 12 && rida.hind != null && rida.hind.doubleValue() != 0) {
                serializer.startTag("", "ItemModifiedPrice")
                        .text(Seaded.hindXmlFormat.format(rida.hind).replace(',', '.'))
                        .endTag("", "ItemModifiedPrice");
            }

            // AdditionalInfo is opened only when at least one remark exists, so no empty container
            // is written.
            if (rida.OOSReason.length() > 0 || rida.väljapanekuKommentaar.length() > 0) {
                serializer.startTag("", "AdditionalInfo");

                if (rida.OOSReason.length() > 0) {
                    serializer.startTag("", "Extension").attribute("", "extensionId", "Remarks");
                    serializer.startTag("", "InfoName").text("OOSReason").endTag("", "InfoName");
                    serializer.startTag("", "InfoContent").text(rida.OOSReason).endTag("", "InfoContent");
                    serializer.endTag("", "Extension");
                }

                if (rida.väljapanekuKommentaar.length() > 0) {
                    serializer.startTag("", "Extension").attribute("", "extensionId", "Remarks");
                    // The same comment field is labelled SellingPriceComment for liik 12 and
                    // OOSComment otherwise.
                    String muutusTyyp = (dokument.liik == 12 ? "SellingPriceComment" : "OOSComment");
                    serializer.startTag("", "InfoName").text(muutusTyyp).endTag("", "InfoName");
                    serializer.startTag("", "InfoContent").text(rida.väljapanekuKommentaar).endTag("", "InfoContent");
                    serializer.endTag("", "Extension");
                }
                serializer.endTag("", "AdditionalInfo");
            }
            serializer.endTag("", "ItemEntry");
        }
        serializer.endTag("", "DocumentItem");
        serializer.endTag("", "Document");

        //Footer
        serializer.startTag("", "Footer").startTag("", "TotalNumDocuments").text("1").endTag("", "TotalNumDocuments")
                .endTag("", "Footer");
        serializer.endDocument();

        return writer.toString();
    }

    /**
     * Builds the order (liik 1) or invoice (liik 3) XML; other liik values get the order layout
     * without the buyer and bank sections. Customer details come from the database. An unknown
     * customer is logged and replaced by a new Klient, so the document can still be built.
     */
    private String getDokumendiXml(Dokument dokument, ArrayList<DokumendiRida> dokumendiRead) throws Exception {
        Klient klient = db.getKlient(dokument.kliendikood);
        if (klient == null) {
            klient = new Klient();
            Util.log("dokumendi klient puudub:" + dokument.kliendikood);
        }
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", true);
        serializer.startTag("", "E-Document");

        //Header
        serializer.startTag("", "Header");
        telemaHeaderFields(serializer, dokument.aeg);
        serializer.endTag("", "Header");

        //Document
        serializer.startTag("", "Document");
        if (dokument.liik == 3) {
            serializer.startTag("", "DocumentType").text("invoice").endTag("", "DocumentType");
        } else {
            serializer.startTag("", "DocumentType").text("order").endTag("", "DocumentType");
        }
        serializer.startTag("", "DocumentFunction").text("ORIGINAL").endTag("", "DocumentFunction");

        //DocumentParties
        serializer.startTag("", "DocumentParties");

        //SellerParty
        serializer.startTag("", "SellerParty");
        telemaSellerPartyFields(serializer);
        // Orders and invoices list every saved bank account of the user inside SellerParty, before
        // its end tag.
        if (dokument.liik == 3 || dokument.liik == 1) {
            //AccountInfo
            KasutajadDB kDb = new KasutajadDB(context);
            for (Pank pank : kDb.getKasutajaPangad()) {
                serializer.startTag("", "AccountInfo");
                serializer.startTag("", "AccountNum").text(pank.arveNr).endTag("", "AccountNum");
                serializer.startTag("", "IBAN").text(pank.IBAN).endTag("", "IBAN");
                serializer.startTag("", "BIC").text(pank.BIC).endTag("", "BIC");
                serializer.startTag("", "BankName").text(pank.nimi).endTag("", "BankName");
                serializer.endTag("", "AccountInfo");
            }
        }
        serializer.endTag("", "SellerParty");

        // BuyerParty is written only for orders and invoices and carries the customer's legal
        // address. DeliveryParty below is always written.
        if (dokument.liik == 3 || dokument.liik == 1) {
            //BuyerParty
            serializer.startTag("", "BuyerParty");
            telemaBuyerPartyFields(serializer, dokument, klient);
            serializer.endTag("", "BuyerParty");
        }

        //DeliveryParty
        serializer.startTag("", "DeliveryParty");
        telemaDeliveryPartyFields(serializer, dokument, klient);
        serializer.endTag("", "DeliveryParty");
        serializer.endTag("", "DocumentParties");

        //DocumentInfo
        serializer.startTag("", "DocumentInfo");
        // Invoices carry their number and payment method. Other types are sent as MMT orders
        // without a document number.
        if (dokument.liik == 3) {
            serializer.startTag("", "DocumentSubType").text("DEB").endTag("", "DocumentSubType");
            serializer.startTag("", "DocumentName").text("invoice").endTag("", "DocumentName");
            serializer.startTag("", "DocumentNum").text(dokument.dokNr).endTag("", "DocumentNum");
            serializer.startTag("", "PaymentMethod").text(dokument.makseviis).endTag("", "PaymentMethod");
        } else {
            serializer.startTag("", "DocumentSubType").text("MMT").endTag("", "DocumentSubType");
            serializer.startTag("", "DocumentName").text("MMT-ORDER").endTag("", "DocumentName");
            // Cash is marked only on orders flagged kasSularaha.
            if (dokument.liik == 1 && dokument.kasSularaha) {
                serializer.startTag("", "PaymentMethod").text("cash").endTag("", "PaymentMethod");
            }
        }
        serializer.startTag("", "PaymentTerm").text(dokument.maksetingimus).endTag("", "PaymentTerm");
        serializer.startTag("", "DocumentTelemaID").text(dokument.telemaID).endTag("", "DocumentTelemaID");
        serializer.startTag("", "CreatedBy").text(Seaded.kasutaja.kasutajanimi).endTag("", "CreatedBy");
        telemaDokumentInfoCreatedByContact(serializer);

        //RefInfo
        serializer.startTag("", "RefInfo");
        if (dokument.liik == 3) {
            serializer.startTag("", "PaymentRefNum").text("").endTag("", "PaymentRefNum");
        }
        // Links the document to its CRM visit with an ID derived from the visit's start time.
        // getCrmXml derives PartnerCREntryID the same way, so both refer to one visit.
        if (dokument.crm > 0) {
            Crm crm = null;
            try {
                crm = db.getCrm(dokument.crm);
            } catch (Exception e) {
            }
            serializer.startTag("", "CREntryReferenceID").text(Crm.getStringID(crm.algus))
                    .endTag("", "CREntryReferenceID");
        }
        // Invoices reference the order they came from by algDokNr.
        if (dokument.liik == 3) {
            serializer.startTag("", "SourceDocument");
            serializer.attribute("", "type", "order");
            serializer.startTag("", "SourceDocumentNum").text(dokument.algDokNr).endTag("", "SourceDocumentNum");
            serializer.endTag("", "SourceDocument");
        }
        serializer.endTag("", "RefInfo");

        //DateInfo
        serializer.startTag("", "DateInfo");
        if (dokument.liik == 1) {
            serializer.startTag("", "IssueDate").text(DateFormat.format("yyyy-MM-ddTkk:mm:ss", dokument.aeg).toString())
                    .endTag("", "IssueDate");
            serializer.startTag("", "OrderDate").text(DateFormat.format("yyyy-MM-dd", dokument.saatmiseAeg).toString())
                    .endTag("", "OrderDate");
            String tarneaegStr = "";
            // A tarneaeg of 0 or less sends an empty DeliveryDateRequested instead of a formatted
            // 1970 date.
            if (dokument.tarneaeg > 0) {
                tarneaegStr = DateFormat.format("yyyy-MM-dd", dokument.tarneaeg).toString();
            }
            serializer.startTag("", "DeliveryDateRequested").text(tarneaegStr).endTag("", "DeliveryDateRequested");
        }
        if (dokument.liik == 3) {
            long makseajahulk = 0;
            try {
                // Text that is not a whole number counts as 0 days, which makes the due date equal
                // to the invoice date. Example: 14 adds 14 × 86,400,000 ms to aeg.
                makseajahulk = Long.parseLong(dokument.maksetingimus);
            } catch (Exception e){}
            //Maksetähtaeg päevades
            long erakuup = dokument.aeg + makseajahulk * 24L * 60L * 60L * 1000L;
            serializer.startTag("", "InvoiceDate").text(DateFormat.format("yyyy-MM-dd", dokument.aeg).toString())
                    .endTag("", "InvoiceDate");
            serializer.startTag("", "DueDate").text(DateFormat.format("yyyy-MM-dd", erakuup).toString())
                    .endTag("", "DueDate");
            serializer.startTag("", "DeliveryDateActual").text(DateFormat.format("yyyy-MM-dd", dokument.aeg).toString())
                    .endTag("", "DeliveryDateActual");
        }
        serializer.endTag("", "DateInfo");
        serializer.endTag("", "DocumentInfo");

        //DocumentSumGroup
        double summaKmga = db.getDokumendiSumma(dokument.ID, true);
        double summaKmeta = db.getDokumendiSumma(dokument.ID, false);
        serializer.startTag("", "DocumentSumGroup");
        serializer.startTag("", "DocumentSum").text(Seaded.arvTellimusele(Double.valueOf(summaKmeta)))
                .endTag("", "DocumentSum");
        for (Kaibemaks kmRida : Kaibemaks.getKäibemaksud(dokumendiRead)) {
            serializer.startTag("", "VAT");
            serializer.startTag("", "SumBeforeVAT").text(Seaded.arvTellimusele(Double.valueOf(kmRida.summaEnne)))
                    .endTag("", "SumBeforeVAT");
            serializer.startTag("", "VATRate").text(Seaded.arvTellimusele(Double.valueOf(kmRida.määr)))
                    .endTag("", "VATRate");
            serializer.startTag("", "VATSum").text(Seaded.arvTellimusele(Double.valueOf(kmRida.kmSumma)))
                    .endTag("", "VATSum");
            serializer.startTag("", "Currency").text(Seaded.kasutaja.valuuta).endTag("", "Currency");
            serializer.endTag("", "VAT");
        }
        // Only invoices get a VAT total, computed as the difference of the two database totals.
        if (dokument.liik == 3) {
            serializer.startTag("", "TotalVATSum")
                    .text(Seaded.arvTellimusele(Double.valueOf(summaKmga - summaKmeta)))
                    .endTag("", "TotalVATSum");
        }
        serializer.startTag("", "TotalSum").text(Seaded.arvTellimusele(Double.valueOf(summaKmga)))
                .endTag("", "TotalSum");
        serializer.startTag("", "Currency").text(Seaded.kasutaja.valuuta).endTag("", "Currency");
        serializer.endTag("", "DocumentSumGroup");

        //DocumentItem
        serializer.startTag("", "DocumentItem");
        // Line numbers start at 1 and follow the order of dokumendiRead.
        int rea = 1;
        for (DokumendiRida rida : dokumendiRead) {
            serializer.startTag("", "ItemEntry");
            serializer.startTag("", "LineItemNum").text(Integer.toString(rea)).endTag("", "LineItemNum");
            serializer.startTag("", "SellerItemCode").text(rida.kaubakood).endTag("", "SellerItemCode");
            serializer.startTag("", "GTIN").text(rida.kaup.joonkood).endTag("", "GTIN");
            serializer.startTag("", "ItemDescription").text(rida.kaubaNimetus).endTag("", "ItemDescription");
            serializer.startTag("", "ItemUnitRecord");
            serializer.startTag("", "ItemUnit").text(rida.kaup.põhiÜhik).endTag("", "ItemUnit");
            serializer.endTag("", "ItemUnitRecord");
            serializer.startTag("", "BaseUnit").text(rida.kaup.põhiÜhik).endTag("", "BaseUnit");

            if (dokument.liik == 1) {
                serializer.startTag("", "AmountOrdered").text(Seaded.arvTellimusele(Double.valueOf(rida.kogus)))
                        .endTag("", "AmountOrdered");
            }

            if (dokument.liik == 3) {
                serializer.startTag("", "AmountInvoiced").text(Seaded.arvTellimusele(Double.valueOf(rida.kogus)))
                        .endTag("", "AmountInvoiced");
            }

            // Both prices are formatted the same way so they can be compared as text.
            // ItemModifiedPrice is left empty when the formatted values match, so a difference
            // below the format's precision counts as unchanged.
            String hind = Seaded.arvTellimusele(rida.getHind());
            String baasHind = Seaded.arvTellimusele(rida.baasHind);
            //Muudetud hind ainult siis, kui erineb baashinnast
            String muudetudHind = hind.equals(baasHind) ? "" : hind;

            serializer.startTag("", "ItemPrice").text(hind).endTag("", "ItemPrice");
            serializer.startTag("", "ItemModifiedPrice").text(muudetudHind).endTag("", "ItemModifiedPrice");
            serializer.startTag("", "ItemBasePrice").text(baasHind).endTag("", "ItemBasePrice");
            serializer.startTag("", "ItemSum").text(Seaded.arvTellimusele(Double.valueOf(rida.getHind() * rida.kogus)))
                    .endTag("", "ItemSum");

            // Addition is always written. A non-negative getAllahindlus is a discount (DSC) and a
            // negative one a charge (CHR); rate and sum use its absolute value on the base total.
            // Example: baasHind 10, kogus 3, allahindlus 5 give AddBase 30, AddRate 5 and AddSum
            // 1.5. An allahindlus of -5 gives CHR with the same numbers.
            double allahindlus = rida.getAllahindlus();
            serializer.startTag("", "Addition");
            serializer.attribute("", "addCode", allahindlus >= 0 ? "DSC" : "CHR");
            serializer.startTag("", "AddContent").text(allahindlus >= 0 ? "DISCOUNT" : "CHARGE")
                    .endTag("", "AddContent");
            double baassumme = rida.baasHind * rida.kogus;
            serializer.startTag("", "AddBase").text(Seaded.arvTellimusele(Double.valueOf(baassumme))).endTag("", "AddBase");
            serializer.startTag("", "AddRate").text(Seaded.arvTellimusele(Double.valueOf(Math.abs(allahindlus))))
                    .endTag("", "AddRate");
            double allahindlus_suurus = baassumme * Math.abs(allahindlus) / 100;
            serializer.startTag("", "AddSum").text(Seaded.arvTellimusele(Double.valueOf(allahindlus_suurus)))
                    .endTag("", "AddSum");
            serializer.endTag("", "Addition");

            serializer.startTag("", "VAT");
            serializer.attribute("", "vatID", "TAX");
            serializer.startTag("", "SumBeforeVAT")
                    .text(Seaded.arvTellimusele(Double.valueOf(rida.getHind() * rida.kogus))).endTag("", "SumBeforeVAT");
            serializer.startTag("", "VATRate").text(Seaded.arvTellimusele(Double.valueOf(rida.km)))
                    .endTag("", "VATRate");
            // VAT is computed on the effective price, not the base price. Example: km 20, kogus 3,
            // hind 9.5 give SumBeforeVAT 28.5 and VATSum 5.7, and for an invoice ItemTotal 34.2.
            double kmsumma = rida.km / 100 * rida.kogus * rida.getHind();
            serializer.startTag("", "VATSum").text(Seaded.arvTellimusele(Double.valueOf(kmsumma))).endTag("", "VATSum");
            serializer.endTag("", "VAT");

            if (dokument.liik == 3) {
                double reasumma = rida.getHind() * rida.kogus + kmsumma;
                serializer.startTag("", "ItemTotal").text(Seaded.arvTellimusele(Double.valueOf(reasumma)))
                        .endTag("", "ItemTotal");
            }

            // Each line always gets a Remark1 extension, even when the row's lisainfo is empty.
            serializer.startTag("", "AdditionalInfo");
            serializer.startTag("", "Extension").attribute("", "extensionId", "remarks");
            serializer.startTag("", "InfoName").text("Remark1").endTag("", "InfoName");
            serializer.startTag("", "InfoContent").text(rida.lisainfo).endTag("", "InfoContent");
            serializer.endTag("", "Extension");
            serializer.endTag("", "AdditionalInfo");
            serializer.endTag("", "ItemEntry");
            rea++;
        }
        serializer.endTag("", "DocumentItem");

        // Three document-level remarks are always sent, even when empty.
        serializer.startTag("", "AdditionalInfo");
        serializer.startTag("", "Extension").attribute("", "extensionId", "remarks");
        serializer.startTag("", "InfoName").text("Remark1").endTag("", "InfoName");
        serializer.startTag("", "InfoContent").text(dokument.lisainfo).endTag("", "InfoContent");
        serializer.endTag("", "Extension");
        serializer.startTag("", "Extension").attribute("", "extensionId", "remarks");
        serializer.startTag("", "InfoName").text("Remark2").endTag("", "InfoName");
        serializer.startTag("", "InfoContent").text(dokument.lisainfo2).endTag("", "InfoContent");
        serializer.endTag("", "Extension");
        serializer.startTag("", "Extension").attribute("", "extensionId", "remarks");
        serializer.startTag("", "InfoName").text("Remark3").endTag("", "InfoName");
        serializer.startTag("", "InfoContent").text(dokument.lisainfo3).endTag("", "InfoContent");
        serializer.endTag("", "Extension");
        serializer.endTag("", "AdditionalInfo");
        serializer.endTag("", "Document");

        //Footer
        serializer.startTag("", "Footer").startTag("", "TotalNumDocuments").text("1").endTag("", "TotalNumDocuments")
                .endTag("", "Footer");
        serializer.endDocument();

        return writer.toString();
    }


    /**
     * Builds the survey response: header, seller, creator, document number, and then one
     * GallupQuestion per stored answer. Every chosen answer text becomes its own Answer element.
     */
    private String getGallupiXml(Dokument dokument) throws Exception {
        Klient klient = db.getKlient(dokument.kliendikood);
        if (klient == null) {
            klient = new Klient();
        }
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", true);
        serializer.startTag("", "E-Document");

        //Header
        serializer.startTag("", "Header");
        telemaHeaderFields(serializer, dokument.aeg);
        serializer.endTag("", "Header");

        //Document
        serializer.startTag("", "Document");
        serializer.startTag("", "DocumentType").text("GALLUPRSP").endTag("", "DocumentType");

        //DocumentParties
        serializer.startTag("", "DocumentParties");
        //SellerParty
        serializer.startTag("", "SellerParty");
        telemaSellerPartyFields(serializer);
        serializer.endTag("", "SellerParty");
        serializer.endTag("", "DocumentParties");

        //DocumentInfo
        serializer.startTag("", "DocumentInfo");
        serializer.startTag("", "CreatedBy").text(Seaded.kasutaja.kasutajanimi).endTag("", "CreatedBy");
        telemaDokumentInfoCreatedByContact(serializer);
        //DateInfo
        serializer.startTag("", "DateInfo");
        serializer.startTag("", "IssueDate").text(DateFormat.format("yyyy-MM-ddTkk:mm:ss", dokument.aeg).toString())
                .endTag("", "IssueDate");
        serializer.endTag("", "DateInfo");
        //DocumentNum
        serializer.startTag("", "DocumentNum").text(dokument.dokNr).endTag("", "DocumentNum");
        serializer.endTag("", "DocumentInfo");

        //DocumentItem
        serializer.startTag("", "DocumentItem");
        serializer.startTag("", "GallupEntry");
        serializer.startTag("", "GallupId").text(dokument.gallupID + "").endTag("", "GallupId");
        serializer.startTag("", "PartnerCode").text(dokument.kliendikood + "").endTag("", "PartnerCode");
        serializer.startTag("", "GallupQuestions");
        // Answers are read from the database by document ID, so they must be saved before the
        // send.
        for (GallupiVastus vastus : db.getGallupiVastused(dokument.ID)) {
            serializer.startTag("", "GallupQuestion");
            serializer.startTag("", "QuestionId").text(vastus.küsimuseID + "").endTag("", "QuestionId");
            for (String vastusTekst : vastus.vastused) {
                serializer.startTag("", "Answer").text(vastusTekst + "").endTag("", "Answer");
            }
            serializer.endTag("", "GallupQuestion");
        }
        serializer.endTag("", "GallupQuestions");
        serializer.endTag("", "GallupEntry");
        serializer.endTag("", "DocumentItem");
        serializer.endTag("", "Document");

        //Footer
        serializer.startTag("", "Footer").startTag("", "TotalNumDocuments").text("1").endTag("", "TotalNumDocuments")
                .endTag("", "Footer");
        serializer.endDocument();

        return writer.toString();
    }

    /**
     * Builds a partner update with the customer's edited contact person, phone and e-mail from the
     * document. The values are trimmed before sending.
     */
    private String getKliendikontaktXml(Dokument dokument) throws Exception {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", true);
        serializer.startTag("", "E-Document");

        //Header
        serializer.startTag("", "Header");
        telemaHeaderFields(serializer, dokument.aeg);
        //Version
        serializer.startTag("", "Version").text("2.7.0").endTag("", "Version");
        serializer.endTag("", "Header");

        //Document
        serializer.startTag("", "Document");
        serializer.startTag("", "DocumentType").text("PARTNER").endTag("", "DocumentType");
        serializer.startTag("", "DocumentFunction").text("update").endTag("", "DocumentFunction");

        //DocumentParties
        serializer.startTag("", "DocumentParties");
        //SellerParty
        serializer.startTag("", "SellerParty");
        telemaSellerPartyFields(serializer);
        serializer.endTag("", "SellerParty");
        serializer.endTag("", "DocumentParties");

        //DocumentInfo
        serializer.startTag("", "DocumentInfo");
        serializer.startTag("", "DocumentSubType").text("MMT").endTag("", "DocumentSubType");
        serializer.startTag("", "DocumentName").text("MMT-PARTNER").endTag("", "DocumentName");
        //DocumentNum
        serializer.startTag("", "DocumentNum").text(dokument.dokNr).endTag("", "DocumentNum");
        //DateInfo
        serializer.startTag("", "DateInfo");
        serializer.startTag("", "IssueDate").text(DateFormat.format("yyyy-MM-ddTkk:mm:ss", dokument.aeg).toString())
                .endTag("", "IssueDate");
        serializer.endTag("", "DateInfo");
        serializer.startTag("", "CreatedBy").text(Seaded.kasutaja.kasutajanimi).endTag("", "CreatedBy");
        telemaDokumentInfoCreatedByContact(serializer);
        serializer.endTag("", "DocumentInfo");

        //DocumentItem
        serializer.startTag("", "DocumentItem");
        serializer.startTag("", "PartnerEntry");
        serializer.startTag("", "LineFunction").text("update").endTag("", "LineFunction");
        serializer.startTag("", "PartnerCode").text(dokument.kliendikood + "").endTag("", "PartnerCode");
        serializer.startTag("", "Name").text(dokument.kliendinimi + "").endTag("", "Name");
        serializer.startTag("", "ContactFirstName").text(dokument.kontaktEesnimi.trim() + "")
                .endTag("", "ContactFirstName");
        serializer.startTag("", "ContactLastName").text(dokument.kontaktPerekonnanimi.trim() + "")
                .endTag("", "ContactLastName");
        serializer.startTag("", "PhoneNum").text(dokument.kontaktTelefon.trim() + "").endTag("", "PhoneNum");
        serializer.startTag("", "EmailAddress").text(dokument.kontaktEmail.trim() + "").endTag("", "EmailAddress");
        serializer.endTag("", "PartnerEntry");
        serializer.endTag("", "DocumentItem");
        serializer.endTag("", "Document");

        //Footer
        serializer.startTag("", "Footer").startTag("", "TotalNumDocuments").text("1").endTag("", "TotalNumDocuments")
                .endTag("", "Footer");
        serializer.endDocument();

        return writer.toString();
    }



    //RESURSSIDE TAASTAMINE
    public File downloadFile(URL url, File failinimi) throws Exception {
        // Takes a wake lock with a 120 000 ms timeout, after which it lapses on its own, so the
        // download is not interrupted by sleep. salvestaFail writes the response to failinimi, and
        // the same File is returned.
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock serverWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG_WAKE);
        serverWakeLock.acquire(120000);

        Request request = getRequest(url.toString());
        // try-with-resources closes the Response even when handleResponseErrors throws. A response
        // rejected there never reaches salvestaFail.
        try (Response response = getOkHttpClient().newCall(request).execute()) {
            handleResponseErrors(response);
            salvestaFail(failinimi, response);
        }

        return failinimi;
    }

    public void extractZipfile(File zipfail) throws Exception {
        // A zero-length archive is treated as a read error before it is opened.
        if (zipfail.length() == 0) {
            throw new Exception(context.getString(R.string.teade_vigaAndmeteLugemisel));
        }

        FileInputStream fileInputStream = null;
        ZipInputStream zipInputStream = null;

        try  {
            fileInputStream = new FileInputStream(zipfail);
            zipInputStream = new ZipInputStream(fileInputStream);

            ZipEntry zipEntry;
            // Every non-directory entry is written flat into the private files directory under its
            // entry name, overwriting any file of that name. Directory entries are skipped.
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if (!zipEntry.isDirectory()) {
                    FileOutputStream fout = new FileOutputStream(context.getFileStreamPath(zipEntry.getName()));
                    // Copies in 1 KB chunks until read returns -1 at the end of the entry.
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = zipInputStream.read(buffer)) != -1) {
                        fout.write(buffer, 0, read);
                    }
                    // Each entry is closed and its output file flushed and closed before the next
                    // entry is opened.
                    zipInputStream.closeEntry();
                    fout.close();
                }
            }
            zipInputStream.close();
        } catch (Exception e) {
            // Any I/O or archive failure becomes the localized read error, dropping the original
            // message.
            throw new Exception(context.getString(R.string.teade_vigaAndmeteLugemisel));
        }

     }

    //RESURSI SAATMINE
    public void saadaEvent(Crm crm) throws Exception {
        // Sends a finished CRM visit. When the profile has a gallery upload location, each photo
        // is first annotated with time, customer and brand, and annotation failures are ignored.
        // The photos are then uploaded through SFtpServer. An exception from the upload stops the
        // method before the CRM XML is posted.
        ArrayList<Pilt> pildid = db.getPildid(crm.ID);

        String kataloog = Seaded.kasutaja.getTelemaGaleriiFtp();
        if (kataloog.length() > 0) {
            ArrayList<File> failid = new ArrayList<File>();
            for (Pilt pilt : pildid) {
                File f = new File(Seaded.getGaleriiFotoKataloog(), pilt.failinimi);
                failid.add(f);
                //Kirjutame pildile kliendi ja brändi andmed
                try {
                    Util.kirjutaAndmedGaleriiFotole(f, pilt.aeg, db.getKlient(crm.kliendikood), pilt.getBrand());
                } catch (Exception e) {}
            }
            // Uploads only when the visit has pictures; otherwise no connection is opened.
            if (failid.size() > 0) {
                Uri uri = Uri.parse(kataloog);
                SFtpServer.upload(uri, failid, context);
            }
        }

        // Posted after the upload, because the XML lists the same file names in its Photo
        // elements.
        saadaAndmed(new URL(getUrl(SAADACRM)), getCrmXml(crm, pildid));
    }

    /**
     * Builds the CRM XML for one visit. The header date is the current time, while entry start and
     * end come from the visit. telemaCrmHeader leaves Document open, and this method also leaves
     * DocumentItem, PartnerEntry and PartnerCREntry open for endDocument.
     */
    private String getCrmXml(Crm crm, ArrayList<Pilt> pildid) throws Exception {
        Date kuup = new Date(System.currentTimeMillis());
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", true);
        serializer.startTag("", "E-Document");

        //Header ja Document algus
        telemaCrmHeader(serializer, kuup, crm.telemaID);

        //DocumentItem
        serializer.startTag("", "DocumentItem");
        serializer.startTag("", "PartnerEntry");
        serializer.startTag("", "LineFunction").text("ORIGINAL").endTag("", "LineFunction");
        serializer.startTag("", "PartnerCode").text(crm.kliendikood).endTag("", "PartnerCode");
        serializer.startTag("", "UserID").text(Seaded.kasutaja.kasutajanimi).endTag("", "UserID");
        serializer.startTag("", "PartnerCREntry");
        serializer.startTag("", "PartnerCREntryID").text(Crm.getStringID(crm.algus)).endTag("", "PartnerCREntryID");
        serializer.startTag("", "PartnerCREntryStart")
                .text(DateFormat.format("yyyy-MM-ddTkk:mm:ss", crm.algus).toString()).endTag("", "PartnerCREntryStart");
        serializer.startTag("", "PartnerCREntryEnd")
                .text(DateFormat.format("yyyy-MM-ddTkk:mm:ss", crm.lõpp).toString()).endTag("", "PartnerCREntryEnd");
        serializer.startTag("", "PartnerCREntryType");
        // liik 1 writes visit and 2 writes phonecall. Any other value leaves the type element
        // empty.
        if (crm.liik == 1) {
            serializer.text("visit");
        }
        if (crm.liik == 2) {
            serializer.text("phonecall");
        }
        serializer.endTag("", "PartnerCREntryType");
        serializer.startTag("", "PartnerCREntryStatus").text("1").endTag("", "PartnerCREntryStatus");
        // Without a planned next contact (järgmine 0 or less), both next-entry elements are
        // written empty.
        serializer.startTag("", "NextPartnerCREntry")
                .text(crm.järgmine > 0 ? DateFormat.format("yyyy-MM-dd", crm.järgmine).toString() : "")
                .endTag("", "NextPartnerCREntry");
        serializer.startTag("", "NextPartnerCREntryType");
        if (crm.järgmine > 0 && crm.järgmiseLiik == 1) {
            serializer.text("visit");
        }
        if (crm.järgmine > 0 && crm.järgmiseLiik == 2) {
            serializer.text("phonecall");
        }
        serializer.endTag("", "NextPartnerCREntryType");
        // The odometer reading is sent as plain number text, whatever its value.
        serializer.startTag("", "OdometerValue").text(crm.läbisõit + "").endTag("", "OdometerValue");
        serializer.startTag("", "Extension");
        serializer.attribute("", "extensionId", "cr_entry_remarks");
        serializer.startTag("", "InfoName").text("CRM").endTag("", "InfoName");
        serializer.startTag("", "InfoContent").text(crm.lisainfo).endTag("", "InfoContent");
        serializer.endTag("", "Extension");

        //Photos
        if (pildid != null && pildid.size() > 0) {
            serializer.startTag("", "Extension");
            serializer.attribute("", "extensionId", "photo");
            serializer.startTag("", "InfoName").text("CRM photo").endTag("", "InfoName");
            serializer.startTag("", "InfoContent").text("Photos made during customer visit").endTag("", "InfoContent");
            serializer.startTag("", "CustomContent");
            for (Pilt pilt : pildid) {
                serializer.startTag("", "Photo");
                serializer.startTag("", "FileName").text(pilt.failinimi).endTag("", "FileName");
                Tag brand = pilt.getBrand();
                if (brand != null) {
                    serializer.startTag("", "Brand");
                    serializer.attribute("", "code", brand.id);
                    serializer.text(brand.nimetus);
                    serializer.endTag("", "Brand");
                }
                for (Tag tag : pilt.getTagid()) {
                    serializer.startTag("", "Tag");
                    serializer.attribute("", "code", tag.id);
                    serializer.text(tag.nimetus);
                    serializer.endTag("", "Tag");
                }
                if (pilt.kommentaar != null && pilt.kommentaar.trim().length() > 0) {
                    serializer.startTag("", "Remarks").text(pilt.kommentaar.trim()).endTag("", "Remarks");
                }
                serializer.endTag("", "Photo");
            }
            serializer.endTag("", "CustomContent");
            serializer.endTag("", "Extension");
        }

        //Avatud elemendid suletakse endDocument käigus
        serializer.endDocument();

        return writer.toString();
    }

    /**
     * Downloads company data for a profile that need not be the active one, using that profile's
     * own server and credentials. It returns a new Kasutaja holding only the substitution flag and
     * the users it may act for. It returns null when there is no target file.
     */
    public Kasutaja importProfile(Kasutaja profiil) throws Exception {
        Util.log("importProfile:" + profiil.kasutajanimi);
        kustutaFailid(); //kustutab varasemad tmp failid

        // company.xml is removed before the download, so an archive without it makes parseProfile
        // throw FileNotFoundException instead of reading stale data.
        File companyFail = context.getFileStreamPath("company.xml");
        if (companyFail != null) {
            companyFail.delete();
        }

        File zipfail = downloadFile(new URL(getUrl(COMPANY, profiil)), getTempZipFile());
        if (zipfail == null) {
            return null;
        }
        extractZipfile(zipfail);

        return parseProfile(context.getFileStreamPath("company.xml"));
    }

    /**
     * Reads only what profile setup needs. The substitution permit sets asendamine, and every
     * SettingValue inside the Setting named Users is added to asendatavad. The flag is cleared
     * when that Setting ends, so values of later settings are not collected.
     */
    private Kasutaja parseProfile(File xmlFail) throws XmlPullParserException, IOException {
        XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
        pullParserFactory.setNamespaceAware(true);
        XmlPullParser parser = pullParserFactory.newPullParser();

        parser.setInput(new FileInputStream(xmlFail), "UTF-8");
        int eventType = parser.getEventType();
        Kasutaja profiil = new Kasutaja();
        // Starts as an empty list, so a profile without a Users setting returns no substitutes
        // rather than null.
        profiil.asendatavad = new ArrayList<>();
        boolean kasutajad = false;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // The && short-circuits, so nextText consumes text only for a matching
                    // element. The parser then sits on the end tag, and the checks below still see
                    // the same name.
                    if (parser.getName().equals("PermitName")
                            && parser.nextText().equalsIgnoreCase("SFA_SALES_SUBSTITUTE_MANAGE")) {
                        profiil.asendamine = true;
                    }
                    if (parser.getName().equals("SettingName") && parser.nextText().equals("Users")) {
                        kasutajad = true;
                    }
                    if (parser.getName().equals("SettingValue") && kasutajad) {
                        profiil.asendatavad.add(parser.nextText());
                    }
                    break;

                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("Setting")) {
                        kasutajad = false;
                    }
                    break;
            }
            eventType = parser.next();
        }

        return profiil;
    }

    /**
     * Posts XML over HttpURLConnection with the credentials in the mmtu and mmtp headers and 30 s
     * connect and read timeouts. Failures are mapped by phase: opening the connection or writing
     * the body gives ühendusPuudub, and configuring it gives ühenduseViga. The answer is checked
     * by handleResponseErrors.
     */
    public void saadaAndmed(URL url, String xmlStr) throws Exception {
        // Turns off HTTP keep-alive for the whole process, so every post opens a fresh connection.
        System.setProperty("http.keepAlive", "false");
        HttpURLConnection yhendus;
        try {
            yhendus = (HttpURLConnection) url.openConnection();
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.teade_ühendusPuudub));
        }
        try {
            yhendus.setConnectTimeout(30000);
            yhendus.setReadTimeout(30000);
            yhendus.setRequestMethod("POST");
            yhendus.setRequestProperty("mmtu", Seaded.kasutaja.kasutajanimi);
            yhendus.setRequestProperty("mmtp", Seaded.kasutaja.parool);
            yhendus.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            yhendus.setUseCaches(false);
            yhendus.setDoOutput(true);
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.teade_ühenduseViga));
        }
        try {
            DataOutputStream väljund = new DataOutputStream(yhendus.getOutputStream());
            // The body is encoded as UTF-8, matching the Content-Type charset and the encoding
            // declared by startDocument.
            väljund.write(xmlStr.getBytes("UTF-8"));
            väljund.flush();
            väljund.close();
        } catch (Exception e) {
            throw new Exception(context.getString(R.string.teade_ühendusPuudub));
        }
        // Reading the response header and code completes the request and waits for the server's
        // answer.
        handleResponseErrors(yhendus);
    }

    /**
     * The Telema-Response-Message header takes priority over the status code. Known values map to
     * localized messages, e.g. PERMIT_MISSING gives puudubÕigus even with status 200. An unknown
     * header value throws nothing, whatever the status. Without the header, any status other than
     * 200 gives the generic server error.
     */
    private void handleResponseErrors(HttpURLConnection yhendus) throws Exception {
        //Server annab veateate headeris
        String veateade = yhendus.getHeaderField("Telema-Response-Message");
        Util.log("Telema-Response-Message:" + veateade);
        Util.log("getResponseCode:" + yhendus.getResponseCode());
        if (veateade != null) {
            if (veateade.equals("INVALID_USER_CREDENTIALS")) {throw new Exception(context.getString(R.string.teade_valeKasutajaVõiParool));}
            if (veateade.equals("PERMIT_MISSING")) {throw new Exception(context.getString(R.string.teade_puudubÕigus));}
            if (veateade.equals("CLIENT_NOT_SPECIFIED")) {throw new Exception(context.getString(R.string.teade_andmedPuuduvad));}
            if (veateade.equals("USER_LOCKED")) {throw new Exception(context.getString(R.string.teade_kasutajaLukustatud));}
            if (veateade.equals("FILE_INVALID")) {throw new Exception(context.getString(R.string.teade_viganeDokument));}
        } else if (yhendus.getResponseCode() != 200) {
            throw new Exception(context.getString(R.string.teade_telemaServeriViga));
        }
    }

    /**
     * Same mapping for the OkHttp responses of downloads. A new message needs adding to both
     * overloads to behave the same on both paths.
     */
    private void handleResponseErrors(Response response) throws Exception {
        //Server annab veateate headeris
        String veateade = response.header("Telema-Response-Message");
        Util.log("Telema-Response-Message:" + veateade);
        Util.log("getResponseCode:" + response.code());
        if (veateade != null) {
            if (veateade.equals("INVALID_USER_CREDENTIALS")) {throw new Exception(context.getString(R.string.teade_valeKasutajaVõiParool));}
            if (veateade.equals("PERMIT_MISSING")) {throw new Exception(context.getString(R.string.teade_puudubÕigus));}
            if (veateade.equals("CLIENT_NOT_SPECIFIED")) {throw new Exception(context.getString(R.string.teade_andmedPuuduvad));}
            if (veateade.equals("USER_LOCKED")) {throw new Exception(context.getString(R.string.teade_kasutajaLukustatud));}
            if (veateade.equals("FILE_INVALID")) {throw new Exception(context.getString(R.string.teade_viganeDokument));}
        } else if (response.code() != 200) {
            throw new Exception(context.getString(R.string.teade_telemaServeriViga));
        }
    }

    /**
     * Common header for the order, invoice, invrpt, survey and contact documents. DateIssued comes
     * from the document's own time, and the branch code is used as both sender and receiver.
     */
    private void telemaHeaderFields(XmlSerializer serializer, long aeg) throws Exception {
        serializer.startTag("", "DateIssued").text(DateFormat.format("yyyy-MM-dd", aeg).toString())
                .endTag("", "DateIssued");
        serializer.startTag("", "SenderID").text(Seaded.kasutaja.BranchCode).endTag("", "SenderID");
        serializer.startTag("", "ReceiverID").text(Seaded.kasutaja.BranchCode).endTag("", "ReceiverID");
        serializer.startTag("", "Charset").text("UTF-8").endTag("", "Charset");
        serializer.startTag("", "Channel").text("MMT").endTag("", "Channel");
    }

    /**
     * Must be called right after the SellerParty start tag, because the attribute has to precede
     * any child content. Writes the active profile's company fields, which importKasutajaSeaded
     * fills from company.xml.
     */
    private void telemaSellerPartyFields(XmlSerializer serializer) throws Exception {
        serializer.attribute("", "context", "receiver-self");
        serializer.startTag("", "PartyCode").text(Seaded.kasutaja.BranchCode).endTag("", "PartyCode");
        serializer.startTag("", "Name").text(Seaded.kasutaja.ettevõtteNimi).endTag("", "Name");
        serializer.startTag("", "GLN").text(Seaded.kasutaja.GLN).endTag("", "GLN");
        serializer.startTag("", "RegNum").text(Seaded.kasutaja.regNr).endTag("", "RegNum");
        serializer.startTag("", "VATRegNum").text(Seaded.kasutaja.kmRegNr).endTag("", "VATRegNum");
        //ContactData
        serializer.startTag("", "ContactData");
        serializer.startTag("", "PhoneNum").text(Seaded.kasutaja.jurTelefon).endTag("", "PhoneNum");
        serializer.startTag("", "FaxNum").text(Seaded.kasutaja.fax).endTag("", "FaxNum");
        serializer.startTag("", "MobileNum").text(Seaded.kasutaja.mobiiltelefon).endTag("", "MobileNum");
        serializer.startTag("", "EmailAddress").text(Seaded.kasutaja.email).endTag("", "EmailAddress");
        serializer.startTag("", "URL").text(Seaded.kasutaja.url).endTag("", "URL");
        //ActualAddress
        serializer.startTag("", "ActualAddress");
        serializer.startTag("", "Address1").text(Seaded.kasutaja.aadress).endTag("", "Address1");
        serializer.startTag("", "City").text(Seaded.kasutaja.linn).endTag("", "City");
        serializer.startTag("", "PostalCode").text(Seaded.kasutaja.postiIndeks).endTag("", "PostalCode");
        serializer.startTag("", "County").text(Seaded.kasutaja.maakond).endTag("", "County");
        serializer.startTag("", "Country").text(Seaded.kasutaja.riik).endTag("", "Country");
        serializer.startTag("", "CountryCode").text(Seaded.kasutaja.riigikood).endTag("", "CountryCode");
        serializer.endTag("", "ActualAddress");
        serializer.endTag("", "ContactData");
    }

    /**
     * Uses the customer's legal address fields, while DeliveryParty uses the delivery address.
     * Like the seller helper, it sets an attribute and must directly follow the start tag.
     */
    private void telemaBuyerPartyFields(XmlSerializer serializer, Dokument dokument, Klient klient) throws Exception {
        serializer.attribute("", "context", "receiver-self");
        serializer.startTag("", "PartyCode").text(dokument.kliendikood).endTag("", "PartyCode");
        serializer.startTag("", "Name").text(dokument.kliendinimi).endTag("", "Name");
        serializer.startTag("", "RegNum").text(klient.regNr).endTag("", "RegNum");
        serializer.startTag("", "VATRegNum").text(klient.kmRegNr).endTag("", "VATRegNum");
        //ContactData
        serializer.startTag("", "ContactData");
        //ActualAddress
        serializer.startTag("", "ActualAddress");
        serializer.startTag("", "Address1").text(klient.jurAadress).endTag("", "Address1");
        serializer.startTag("", "City").text(klient.jurLinn).endTag("", "City");
        serializer.startTag("", "PostalCode").text(klient.jurPost).endTag("", "PostalCode");
        serializer.startTag("", "County").text(klient.jurMaakond).endTag("", "County");
        serializer.startTag("", "Country").text(klient.jurRiik).endTag("", "Country");
        serializer.startTag("", "CountryCode").text(klient.jurRiigikood).endTag("", "CountryCode");
        serializer.endTag("", "ActualAddress");
        serializer.endTag("", "ContactData");
    }

    private void telemaDeliveryPartyFields(XmlSerializer serializer, Dokument dokument, Klient klient) throws Exception {
        serializer.attribute("", "context", "receiver-self");
        serializer.startTag("", "PartyCode").text(dokument.kliendikood).endTag("", "PartyCode");
        serializer.startTag("", "Name").text(dokument.kliendinimi).endTag("", "Name");
        serializer.startTag("", "GLN").text(dokument.kliendigln).endTag("", "GLN");
        //Optional fields
        if (klient.regNr.length() > 0) {
            serializer.startTag("", "RegNum").text(klient.regNr).endTag("", "RegNum");
        }
        if (klient.kmRegNr.length() > 0) {
            serializer.startTag("", "VATRegNum").text(klient.kmRegNr).endTag("", "VATRegNum");
        }
        //ContactData
        serializer.startTag("", "ContactData");
        if (klient.telefon.length() > 0) {
            serializer.startTag("", "PhoneNum").text(klient.telefon).endTag("", "PhoneNum");
        }
        if (klient.kontaktEesnimi.length() > 0) {
            serializer.startTag("", "ContactFirstName").text(klient.kontaktEesnimi).endTag("", "ContactFirstName");
        }
        if (klient.kontaktPerekonnanimi.length() > 0) {
            serializer.startTag("", "ContactLastName").text(klient.kontaktPerekonnanimi).endTag("", "ContactLastName");
        }
        if (klient.fax.length() > 0) {
            serializer.startTag("", "FaxNum").text(klient.fax).endTag("", "FaxNum");
        }
        if (klient.email.length() > 0) {
            serializer.startTag("", "EmailAddress").text(klient.email).endTag("", "EmailAddress");
        }
        //ActualAddress
        serializer.startTag("", "ActualAddress");
        if (klient.aadress.length() > 0) {
            serializer.startTag("", "Address1").text(klient.aadress).endTag("", "Address1");
        }
        if (klient.linn.length() > 0) {
            serializer.startTag("", "City").text(klient.linn).endTag("", "City");
        }
        if (klient.post.length() > 0) {
            serializer.startTag("", "PostalCode").text(klient.post).endTag("", "PostalCode");
        }
        if (klient.maakond.length() > 0) {
            serializer.startTag("", "County").text(klient.maakond).endTag("", "County");
        }
        if (klient.riik.length() > 0) {
            serializer.startTag("", "Country").text(klient.riik).endTag("", "Country");
        }
        if (klient.riigikood.length() > 0) {
            serializer.startTag("", "CountryCode").text(klient.riigikood).endTag("", "CountryCode");
        }
        serializer.endTag("", "ActualAddress");
        serializer.endTag("", "ContactData");
    }

    /**
     * Describes the user who created the document. Each field is omitted when empty, so an empty
     * profile gives an empty CreatedByContact element.
     */
    private void telemaDokumentInfoCreatedByContact(XmlSerializer serializer) throws Exception {
        serializer.startTag("", "CreatedByContact");
        if (Seaded.kasutaja.eesnimi.length() > 0) {
            serializer.startTag("", "ContactFirstName").text(Seaded.kasutaja.eesnimi).endTag("", "ContactFirstName");
        }
        if (Seaded.kasutaja.perekonnanimi.length() > 0) {
            serializer.startTag("", "ContactLastName").text(Seaded.kasutaja.perekonnanimi).endTag("", "ContactLastName");
        }
        if (Seaded.kasutaja.telefon.length() > 0) {
            serializer.startTag("", "PhoneNum").text(Seaded.kasutaja.telefon).endTag("", "PhoneNum");
        }
        if (Seaded.kasutaja.mobiiltelefon.length() > 0) {
            serializer.startTag("", "MobileNum").text(Seaded.kasutaja.mobiiltelefon).endTag("", "MobileNum");
        }
        serializer.endTag("", "CreatedByContact");
    }

    /**
     * Sends one Note through the CRM action. saadaNotes updates the note's local state only if
     * this returns without throwing.
     */
    public void saadaNote(Task note) throws Exception {
        Util.log("saadaNote:" + note.taskID + ":" + note.kliendikood);
        saadaAndmed(new URL(getUrl(SAADACRM)), getNoteXml(note));
    }

    /**
     * Builds a CRM document with a single Note task. The entry ID and start time derive from the
     * task's muudetud time, and the note is reported completed only when olek is 2. Document,
     * DocumentItem, PartnerEntry and PartnerCREntry stay open for endDocument to close.
     */
    private String getNoteXml(Task task) throws Exception {
        Date kuup = new Date(System.currentTimeMillis());
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", true);
        serializer.startTag("", "E-Document");

        //Header ja Document algus
        telemaCrmHeader(serializer, kuup, "");

        //DocumentItem
        serializer.startTag("", "DocumentItem");
        serializer.startTag("", "PartnerEntry");
        serializer.startTag("", "LineFunction").text("ORIGINAL").endTag("", "LineFunction");
        serializer.startTag("", "PartnerCode").text(task.kliendikood).endTag("", "PartnerCode");
        // UserID prefers the task's author, then the user being substituted, then the logged-in
        // user.
        if (task.koostaja.length() > 0) {
            serializer.startTag("", "UserID").text(task.koostaja).endTag("", "UserID");
        } else if (Seaded.kasutaja.asendatav.length() > 0) {
            serializer.startTag("", "UserID").text(Seaded.kasutaja.asendatav).endTag("", "UserID");
        } else {
            serializer.startTag("", "UserID").text(Seaded.kasutaja.kasutajanimi).endTag("", "UserID");
        }
        serializer.startTag("", "PartnerCREntry");
        serializer.startTag("", "PartnerCREntryID").text(Crm.getStringID(task.muudetud)).endTag("", "PartnerCREntryID");
        serializer.startTag("", "PartnerCREntryStart")
                .text(DateFormat.format("yyyy-MM-ddTkk:mm:ss", task.muudetud).toString())
                .endTag("", "PartnerCREntryStart");
        serializer.startTag("", "PartnerCREntryType").text("Note").endTag("", "PartnerCREntryType");
        serializer.startTag("", "PartnerCREntryStatus").text("1").endTag("", "PartnerCREntryStatus");
        serializer.startTag("", "Tasks");
        serializer.startTag("", "Task");
        serializer.attribute("", "tasktype", "Note");
        serializer.startTag("", "TaskID").text(Long.toString(task.taskID)).endTag("", "TaskID");
        serializer.startTag("", "TaskName").text(task.nimetus).endTag("", "TaskName");
        serializer.startTag("", "TaskDueDate").text(DateFormat.format("yyyy-MM-ddTkk:mm:ss", task.tähtaeg).toString())
                .endTag("", "TaskDueDate");
        serializer.startTag("", "TaskUpdateTime")
                .text(DateFormat.format("yyyy-MM-ddTkk:mm:ss", task.muudetud).toString()).endTag("", "TaskUpdateTime");
        if (task.olek == 2) {
            serializer.startTag("", "TaskCompleted").text("YES").endTag("", "TaskCompleted");
        } else {
            serializer.startTag("", "TaskCompleted").text("NO").endTag("", "TaskCompleted");
        }
        serializer.endTag("", "Task");
        serializer.endTag("", "Tasks");

        //Avatud elemendid suletakse endDocument käigus
        serializer.endDocument();

        return writer.toString();
    }

    /**
     * Writes the CRM header and opens Document, leaving it open so the caller can append
     * DocumentItem. DocumentTelemaID is written only for a non-empty telemaID; getNoteXml passes
     * an empty one, so notes never carry it.
     */
    private void telemaCrmHeader(XmlSerializer serializer, Date kuup, String telemaID) throws Exception {
        //Header
        serializer.startTag("", "Header");
        serializer.startTag("", "DateIssued").text(DateFormat.format("yyyy-MM-dd", kuup).toString())
                .endTag("", "DateIssued");
        serializer.startTag("", "Standard").text("Telema").endTag("", "Standard");
        serializer.startTag("", "Version").text("2.3.0").endTag("", "Version");
        serializer.startTag("", "Charset").text("UTF-8").endTag("", "Charset");
        serializer.startTag("", "Channel").text("MMT").endTag("", "Channel");
        serializer.endTag("", "Header");

        //Document
        serializer.startTag("", "Document");
        serializer.startTag("", "DocumentType").text("CRM").endTag("", "DocumentType");
        serializer.startTag("", "DocumentFunction").text("ORIGINAL").endTag("", "DocumentFunction");
        //DocumentParties
        serializer.startTag("", "DocumentParties");
        //SellerParty
        serializer.startTag("", "SellerParty");
        telemaSellerPartyFields(serializer);
        serializer.endTag("", "SellerParty");
        serializer.endTag("", "DocumentParties");

        //DocumentInfo
        serializer.startTag("", "DocumentInfo");
        serializer.startTag("", "DocumentSubType").text("MMT").endTag("", "DocumentSubType");
        serializer.startTag("", "DocumentName").text("CRM").endTag("", "DocumentName");
        if (telemaID.length() > 0) {
            serializer.startTag("", "DocumentTelemaID").text(telemaID).endTag("", "DocumentTelemaID");
        }
        serializer.startTag("", "DateInfo");
        serializer.startTag("", "IssueDate").text(DateFormat.format("yyyy-MM-ddTkk:mm:ss", kuup).toString())
                .endTag("", "IssueDate");
        serializer.endTag("", "DateInfo");
        serializer.startTag("", "CreatedBy").text(Seaded.kasutaja.kasutajanimi).endTag("", "CreatedBy");
        telemaDokumentInfoCreatedByContact(serializer);
        serializer.endTag("", "DocumentInfo");
    }

    /**
     * Downloads the installer from the upgrade URL to the path given by FailiHaldus and returns
     * that file.
     */
    public File getInstallikas() throws Exception {
        return downloadFile(new URL(getUrl(UPGRADE)), FailiHaldus.getInstallikaFail());
    }

}
