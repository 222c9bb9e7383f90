/*
 * Builds plain-text printouts, 78 characters wide, of an invoice-despatch note and of a
 * shelf-stock (OOS) sheet for one stored document, to be sent to a printer as a single string.
 * Each public builder first stores the page-break flag, resets the shared line counter and calls
 * tekstid() to fill the static label fields for the current user's language. It then reads the
 * document, its client and its rows from TellikmaDB, and lays out every line by padding with
 * getTühikud(). Every line break comes from rv(), which can insert page breaks by counting its
 * calls.
 */
package kma.tellikma;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.ArrayList;

import kma.tellikma.data.DokumendiRida;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.KasutajadDB;
import kma.tellikma.data.Klient;
import kma.tellikma.data.Kaibemaks;
import kma.tellikma.data.Pank;
import kma.tellikma.data.TellikmaDB;

public class Printimine {

    /**
     * Counts line breaks issued by rv() when page breaks are on. It is reset to zero when a new
     * document starts.
     */
    private static int rvLoendaja;
    //kas lisada lehevahed
    private static boolean lkVahed;

    /**
     * Label texts for the invoice layout, filled by tekstid(); they start empty and keep the
     * previous language's values if the user's language matches none of the four codes.
     */
    private static String regNr = "";
    private static String kmRegNr = "";
    private static String telFax = "";
    private static String pangaArve = "";
    private static String arveSaateleht = "";
    private static String maksja = "";
    private static String arveKpv = "";
    private static String tellimuseNr = "";
    private static String tarneAadress = "";
    private static String tasumisViis = "";
    private static String tingimused = "";
    private static String päeva = "";
    private static String makseTähtaeg = "";
    private static String reaPäis = "";
    private static String kokku = "";
    private static String km = "";
    private static String summaKm = "";
    private static String andisÜle = "";
    private static String võttisVastu = "";
    private static String info1 = "";
    private static String info2 = "";

    /**
     * Koostab tekstid vastavalt kasutaja keelele
     */
    private static void tekstid() {
        // Chooses the labels by comparing the user's language code, ignoring case, with "et",
        // "lv", "lt" and "en"; any other code leaves every label as it was.
        if (Seaded.kasutaja.keel.compareToIgnoreCase("et") == 0) {
            regNr = "Reg nr ";
            kmRegNr = "KMKR ";
            telFax = "Tel/Faks   ";
            pangaArve = "a/a ";
            arveSaateleht = "ARVE-SAATELEHT NR ";
            maksja = "Arve maksja          ";
            arveKpv = "Arve kuupäev";
            tellimuseNr = "Tellimus nr ";
            tarneAadress = "Tarneaadress";
            tasumisViis = "Tasumisviis ";
            tingimused = "Tingimused ";
            päeva = " p";
            makseTähtaeg = "Maksetähtaeg ";
            // Column header printed between the two dashed rules above the item rows.
            reaPäis = "EAN kood      Nimetus                 Kogus   Ühik     Hind   Alla%      Summa";
            kokku = "KOKKU EUR";
            km = "KM ";
            summaKm = "Summa koos KMga";
            andisÜle = "Andis üle";
            võttisVastu = "Võttis vastu";
            info1 = "Kuni arve täieliku tasumiseni kuulub kaup müüjale.";
            info2 = "Kinnitan, et olen kauba vastu võtnud vigastamata.";
        } else if (Seaded.kasutaja.keel.compareToIgnoreCase("lv") == 0) {
            regNr = "Reģ.nr. ";
            kmRegNr = "PVN nr. ";
            telFax = "Tel/Faks   ";
            pangaArve = "Konts ";
            arveSaateleht = "Rēķina-Nosūtīšanas paziņojums NR ";
            maksja = "Rēķina maksātājs     ";
            arveKpv = "Rēķina datums";
            tellimuseNr = "Pasūtījums\u00a0nr ";
            tarneAadress = "Piegādes vieta:";
            tasumisViis = "Maksājuma veids ";
            tingimused = "Apmaksas termiņš ";
            päeva = " p";
            makseTähtaeg = "Apmaksāt līdz ";
            reaPäis = "GTIN          Apraksts                Daudz.Vienība    Cena  Atl. %      Summa";
            kokku = "Kopā bez PVN";
            km = "PVN ";
            summaKm = "Kopā (EUR)";
            andisÜle = "Preču piegādātājs";
            võttisVastu = "Preču saņēmējs:";
            info1 = "Es apstiprinu saņemtās preces.";
            info2 = "Preces ir piegādātāja īpašums līdz rēķina pilnai apmaksai.";
        } else if (Seaded.kasutaja.keel.compareToIgnoreCase("lt") == 0) {
            regNr = "Reg nr ";
            kmRegNr = "PVM Nr. ";
            telFax = "Tel/Faks   ";
            pangaArve = "Sąskaita ";
            arveSaateleht = "PVM sąskaita-faktūra NR ";
            maksja = "Mokėtojas             ";
            arveKpv = "Data:";
            tellimuseNr = "Užsakymas nr ";
            tarneAadress = "Tiekimo adresas";
            tasumisViis = "Atsiskaitymo terminai ";
            tingimused = "Mokėjimo laikotarpis (dienos) ";
            päeva = " ";
            makseTähtaeg = "Terminas ";
            reaPäis = "GTIN          Produkto aprašymas     Kiekis   Vnt.    Kaina Nuolaida      Suma";
            kokku = "Suma be PVM";
            km = "PVM suma ";
            summaKm = "Suma su PVM";
            andisÜle = "Pristatė:";
            võttisVastu = "Gavo:";
            info1 = "Tvirtinu, kad prekės buvo gautos.";
            info2 = "Iki galutinio atsiskaitymo pagal sąskaitą, prekės priklauso pardavėjui.";
        } else if (Seaded.kasutaja.keel.compareToIgnoreCase("en") == 0) {
            regNr = "Reg no ";
            kmRegNr = "VAT RegNum ";
            telFax = "Tel/Faks   ";
            pangaArve = "Account/IBAN ";
            arveSaateleht = "INVOICE-DESPATCH ADVICE NO ";
            maksja = "Payer          ";
            arveKpv = "Invoce date:";
            tellimuseNr = "Order no: ";
            tarneAadress = "Delivery location";
            tasumisViis = "Payment method: ";
            tingimused = "Payment term: ";
            päeva = " p";
            makseTähtaeg = "Due date: ";
            reaPäis = "GTIN          Product description       Qty   Unit    Price   Disc%     Amount";
            kokku = "Total without VAT";
            km = "Total VAT sum ";
            summaKm = "Total with VAT";
            andisÜle = "Goods delivered by:";
            võttisVastu = "Goods received by:";
            info1 = "I confirm the recept of goods.";
            info2 = "Untill the final settlement of the invoice the goods belong to the seller.";
        }
    }

    /**
     * Koostab printimiseks arve
     *
     * @param lkVahed     true kui teha lehevahed iga 61 rea järel
     */
    public static String getTelemaDokPrint(long dokumendiID, Context context, boolean lkVahed) {

        // The flag and counter are static and shared by both builders, so they are set here before
        // any rv() call; tekstid() must run before the labels are used below.
        Printimine.lkVahed = lkVahed;
        rvLoendaja = 0;
        tekstid();
        String txt = "";
        Dokument dokument;
        Klient klient = null;
        ArrayList<DokumendiRida> dokumendiRead = null;
        ArrayList<Pank> kasutajaPangad;
        try {
            TellikmaDB db = TellikmaDB.getInstance(context);
            dokument = db.getDokument(dokumendiID);
        // A missing document gives an empty printout instead of an error.
        if (dokument == null) return "";
            KasutajadDB kDb = new KasutajadDB(context);
            kasutajaPangad = kDb.getKasutajaPangad();
            klient = db.getKlient(dokument.kliendikood);
            dokumendiRead = db.getDokumendiRead(dokument.ID);
            //ettevõte ja reg
            String rida = Seaded.kasutaja.ettevõtteNimi;
            // Left block is 44 columns wide, then the label; e.g. a 4-character company name gets
            // 40 spaces, so the label starts at column 44; getTühikud() returns "" for negative
            // counts, so a longer name just pushes the label right.
            rida = rida + getTühikud(44 - rida.length()) + regNr;
            // Right-aligns the value so it ends at column 78: the padding is 78 minus the current
            // length minus the value length.
            rida = rida + getTühikud(78 - (rida.length() + Seaded.kasutaja.regNr.length())) + Seaded.kasutaja.regNr;
            txt = txt + rida + rv();

            //aadress ja kmrg nr
            rida = Seaded.kasutaja.getAadress();
            // The address is cut to 44 characters so the KMKR label stays in its column.
            if (rida.length() > 44) rida = rida.substring(0, 44);
            rida = rida + getTühikud(44 - rida.length()) + kmRegNr;
            rida = rida + getTühikud(78 - (rida.length() + Seaded.kasutaja.kmRegNr.length())) + Seaded.kasutaja.kmRegNr;
            txt = txt + rida + rv();

            //tel/faks ja a/a
            rida = telFax + Seaded.kasutaja.jurTelefon + "/" + Seaded.kasutaja.fax;
            // Only the first bank account shares the phone line; with no banks the line holds just
            // the phone and fax.
            if (kasutajaPangad.size() > 0) {
                rida = rida + getTühikud(44 - rida.length()) + pangaArve;
                rida = rida + getTühikud(78 - (rida.length() + kasutajaPangad.get(0).arveNr.length())) + kasutajaPangad.get(0).arveNr;
            }
            txt = txt + rida + rv();

            //mail
            rida = Seaded.kasutaja.email + "  " + Seaded.kasutaja.url;
            if (kasutajaPangad.size() > 0) {
                // The e-mail line has no label in the right block, so it pads to 44 and
                // right-aligns the first bank's name.
                rida = rida + getTühikud(44 - rida.length());
                rida = rida + getTühikud(78 - (rida.length() + kasutajaPangad.get(0).nimi.length())) + kasutajaPangad.get(0).nimi;
            }
            txt = txt + rida + rv();

            // Each further bank gets two lines of its own: the account label and number, then the
            // bank name, both right-aligned to column 78.
            if (kasutajaPangad.size() > 1) {
                for (int i = 1; i < kasutajaPangad.size(); i++) {
                    //a/a
                    rida = getTühikud(44);
                    rida = rida + pangaArve;
                    rida = rida + getTühikud(78 - (rida.length() + kasutajaPangad.get(i).arveNr.length())) + kasutajaPangad.get(i).arveNr;
                    txt = txt + rida + rv();
                    //panganimi
                    rida = getTühikud(78 - kasutajaPangad.get(i).nimi.length()) + kasutajaPangad.get(i).nimi;
                    txt = txt + rida + rv();
                }
            }
            txt = txt + rv() + rv();

            //arve saateleht nr
            rida = getTühikud(21) + arveSaateleht;
            // The document number is also printed as the order number further down.
            rida = rida + dokument.dokNr + rv() + rv();
            txt = txt + rida;

            //arve maksja ja kuupäev
            rida = maksja + dokument.kliendikood;
            rida = rida + getTühikud(46 - rida.length()) + arveKpv;
            // The date starts at column 68; "dd.MM.yyyy" is 10 characters, so it ends exactly at
            // column 78.
            rida = rida + getTühikud(68 - rida.length()) + DateFormat.format("dd.MM.yyyy", dokument.aeg);
            txt = txt + rida + rv();

            //nimi
            rida = klient.jurNimi;
            txt = txt + rida + rv();

            //aadress
            rida = klient.getJurAadress();
            txt = txt + rida + rv();

            //tellimuse number
            rida = getTühikud(46) + tellimuseNr;
            // Concatenating with "" turns the numeric document number into text so its length can
            // be used for right alignment.
            rida = rida + getTühikud(78 - rida.length() - ("" + dokument.dokNr).length()) + dokument.dokNr;
            txt = txt + rida + rv() + rv();

            //tarneaadress ja tasumisviis
            rida = tarneAadress;
            rida = rida + getTühikud(46 - rida.length()) + tasumisViis;
            rida = rida + getTühikud(78 - rida.length() - dokument.makseviis.length()) + dokument.makseviis;
            txt = txt + rida + rv();

            //klient ja tingimused
            rida = dokument.kliendinimi;
            rida = rida + getTühikud(46 - rida.length()) + tingimused;
            // The payment term and the day suffix are measured together so the suffix also ends at
            // column 78.
            rida = rida + getTühikud(78 - rida.length() - (dokument.maksetingimus + päeva).length()) + dokument.maksetingimus + päeva;
            txt = txt + rida + rv();

            //lepingu aadress ja krediidi tähtaeg
            rida = klient.getAadress();
            // The contract address is cut to 46 characters, the width of the left block on these
            // lines.
            if (rida.length() > 46) rida = rida.substring(0, 46);
            rida = rida + getTühikud(46 - rida.length()) + makseTähtaeg;
            long tähtaeg = 0;
            try {
                // A non-numeric payment term leaves tähtaeg at 0, so the due date then equals the
                // document date.
                tähtaeg = Long.parseLong(dokument.maksetingimus);
            } catch (Exception e) {
            }
            // Converts days to milliseconds in long arithmetic and adds them to the document time;
            // e.g. a term of "14" adds 14 * 86,400,000 = 1,209,600,000 ms.
            tähtaeg = dokument.aeg + tähtaeg * 24 * 3600 * 1000;
            // Subtracting 10, the length of the formatted date, makes the due date end at column
            // 78.
            rida = rida + getTühikud(78 - rida.length() - 10) + DateFormat.format("dd.MM.yyyy", tähtaeg);
            txt = txt + rida + rv();

        } catch (Exception e) {
            // Any failure in the header part is shown to the user and the header text built so far
            // is returned without the rows.
            Viga.Näita(context, e);
            return txt;
        }
        // Second stage uses klient, dokument and dokumendiRead loaded above; any exception here is
        // shown and the text built up to that point is still returned.
        try {
            //lepingu lisainfo
            String rida = getTühikud(78 - klient.lepinguLisainfo.length()) + klient.lepinguLisainfo;
            txt = txt + rida + rv() + rv();

            txt = txt + "------------------------------------------------------------------------------" + rv();
            txt = txt + reaPäis + rv();
            txt = txt + "------------------------------------------------------------------------------" + rv();

            for (DokumendiRida d : dokumendiRead) {
                //EAN kood
                rida = "";
                String kood = d.kaup.joonkood;
                // Barcodes longer than 13 characters are cut, and the code is padded to 14 so the
                // name always starts at column 14.
                if (kood.length() > 13) kood = kood.substring(0, 13);
                rida = rida + kood;
                rida = rida + getTühikud(14 - rida.length());
                //kaup
                String nimetus = d.kaubaNimetus2;
                if (nimetus.length() == 0) nimetus = d.getNimetusEkraanile();
                // Names are capped at 85 characters; anything past 64 goes to lisa and is printed
                // on the next line, indented to column 14.
                if (nimetus.length() > 85) nimetus = nimetus.substring(0, 85);
                String lisa = "";
                if (nimetus.length() > 64) {
                    lisa = nimetus.substring(64);
                    nimetus = nimetus.substring(0, 64);
                }
                rida = rida + nimetus;
                //pikk nimetus jääb omaette reale, numbrid tulevad järgmisele
                if (rida.length() > 37) {
                    txt = txt + rida + rv();
                    rida = "";
                } else {
                    rida = rida + " ";
                }
                // The name overflow, if any, is placed at column 14 of the figures line, before
                // the quantity column.
                if (lisa.length() > 0) {
                    rida = rida + getTühikud(14 - rida.length());
                    rida = rida + lisa;
                }

                //kogus
                String kogus = Seaded.kogusFormat.format(d.kogus);
                // Each figure is right-aligned to its own end column, quantity 43, unit 50, price
                // 59, discount 67 and sum 78, with a space after it.
                rida = rida + getTühikud(43 - rida.length() - kogus.length()) + kogus + " ";
                //ühik
                kogus = d.kaup.põhiÜhik;
                // The unit is cut to 6 characters to fit its column.
                if (kogus.length() > 6) kogus = kogus.substring(0, 6);
                rida = rida + getTühikud(50 - rida.length() - kogus.length()) + kogus + " ";
                //hind
                kogus = Seaded.hindViewFormat.format(d.getHind());
                rida = rida + getTühikud(59 - rida.length() - kogus.length()) + kogus + " ";
                //allahindlus
                if (d.getAllahindlus() == 0) {
                    kogus = "";
                } else {
                    kogus = Seaded.numberViewFormat.format(d.getAllahindlus());
                }
                rida = rida + getTühikud(67 - rida.length() - kogus.length()) + kogus + " ";
                //summa
                kogus = Seaded.numberViewFormat.format(d.kogus * d.getHind());
                rida = rida + getTühikud(78 - rida.length() - kogus.length()) + kogus;
                txt = txt + rida + rv();
            }
            txt = txt + "------------------------------------------------------------------------------" + rv();

            //kokku ilma km
            rida = getTühikud(42) + kokku;
            // The totals come from the document's own summa fields, not from the rows printed
            // above.
            String kogus = Seaded.numberViewFormat.format(dokument.summa);
            rida = rida + getTühikud(78 - rida.length() - kogus.length()) + kogus;
            txt = txt + rida + rv();

            //käibemaksud
            for (Kaibemaks k : Kaibemaks.getKäibemaksud(dokumendiRead)) {
                // VAT rates of 0 get no line; one line is printed for each other rate that
                // Kaibemaks.getKäibemaksud() returns for the rows.
                if (k.määr == 0) continue;
                rida = getTühikud(42) + km + Seaded.kogusFormat.format(k.määr) + " %";
                kogus = Seaded.numberViewFormat.format(k.kmSumma);
                rida = rida + getTühikud(78 - rida.length() - kogus.length()) + kogus;
                txt = txt + rida + rv();
            }
            txt = txt + rv();

            //summa koos km
            txt = txt + "                                          ------------------------------------" + rv();

            rida = getTühikud(42) + summaKm;
            kogus = Seaded.numberViewFormat.format(dokument.summaKäibemaksuga);
            rida = rida + getTühikud(78 - rida.length() - kogus.length()) + kogus;
            txt = txt + rida + rv() + rv() + rv() + rv();

            // Width of the longer signature label, so both signature underlines start in the same
            // column.
            int pikkus = andisÜle.length();
            if (võttisVastu.length() > pikkus) pikkus = võttisVastu.length();

            //allkirjad
            txt = txt + andisÜle + getTühikud(pikkus - andisÜle.length()) + "   _________________________________________" + rv();
            // The user's name and phone sit under the first underline, indented by 3 plus the
            // label width.
            rida = getTühikud(3 + pikkus);
            rida = rida + Seaded.kasutaja.eesnimi + " " + Seaded.kasutaja.perekonnanimi + " " + Seaded.kasutaja.telefon;
            txt = txt + rida + rv() + rv() + rv();
            txt = txt + võttisVastu + getTühikud(pikkus - võttisVastu.length()) + "   _________________________________________" + rv();

            //kinnitus
            txt = txt + info1 + rv();
            // The last line gets no line break.
            txt = txt + info2;

        } catch (Exception e) {
            Viga.Näita(context, e);
        }
        return txt;
    }

    /**
     * Koostab printimiseks OOS lehe
     *
     * @param lkVahed     true kui teha lehevahed iga 61 rea järel
     */
    public static String getTelemaOOSDokPrint(long dokumendiID, Context context, boolean lkVahed) {

        // Same setup order as the invoice: flag, counter reset and labels before any line is
        // built; only tarneAadress and telFax of the labels are used here.
        Printimine.lkVahed = lkVahed;
        rvLoendaja = 0;
        tekstid();
        String txt = "";
        Dokument dokument;
        Klient klient = null;
        ArrayList<DokumendiRida> dokumendiRead = null;
        try {
            TellikmaDB db = TellikmaDB.getInstance(context);
            dokument = db.getDokument(dokumendiID);
        if (dokument == null) return "";
            klient = db.getKlient(dokument.kliendikood);
            dokumendiRead = db.getDokumendiRead(dokument.ID);
            //ettevõte
            String rida = Seaded.kasutaja.ettevõtteNimi;
            txt = txt + rida + rv();

            //aadress
            rida = Seaded.kasutaja.getAadress();
            if (rida.length() > 44) rida = rida.substring(0, 44);
            txt = txt + rida + rv();

            //telefon
            rida = telFax + Seaded.kasutaja.jurTelefon + "/" + Seaded.kasutaja.fax;
            txt = txt + rida + rv();

            //mail
            rida = Seaded.kasutaja.email + "  " + Seaded.kasutaja.url;
            txt = txt + rida + rv();

            txt = txt + rv() + rv();

            //OOS
            rida = getTühikud(21) + context.getResources().getString(R.string.oos);
            txt = txt + rida + rv() + rv();

            //kuupäev
            rida = context.getString(R.string.kuupäev);
            // The date starts at column 15 after the resource label, or right after it if the
            // label is longer.
            rida = rida + getTühikud(15 - rida.length()) + DateFormat.format("dd.MM.yyyy", dokument.aeg);
            txt = txt + rida + rv() + rv();

            //tarneaadress
            rida = tarneAadress;
            txt = txt + rida + rv();

            //klient
            rida = dokument.kliendinimi;
            txt = txt + rida + rv();

            //klient aadress
            rida = klient.getAadress();
            if (rida.length() > 46) rida = rida.substring(0, 46);
            txt = txt + rida + rv() + rv() + rv();

            //pealkiri
            String koguseTekst = context.getString(R.string.kogus);
            String pealkiri = "GTIN" + getTühikud(11) + context.getString(R.string.kaubaNimetus);
            // The quantity header is right-aligned to end at column 70, matching the quantity
            // figures in the rows.
            pealkiri = pealkiri + getTühikud(70 - pealkiri.length() - koguseTekst.length()) + koguseTekst;

            txt = txt + "------------------------------------------------------------------------------" + rv();
            txt = txt + pealkiri + rv();
            txt = txt + "------------------------------------------------------------------------------" + rv();

            for (DokumendiRida d : dokumendiRead) {
                //EAN kood
                rida = "";
                String kood = d.kaup.joonkood;
                if (kood.length() > 13) kood = kood.substring(0, 13);
                rida = rida + kood;
                // Barcode column is 15 wide here, one wider than on the invoice.
                rida = rida + getTühikud(15 - rida.length());
                //kaup
                String nimetus = d.kaubaNimetus2;
                if (nimetus.length() == 0) nimetus = d.getNimetusEkraanile();
                // Names are cut to 45 characters so the row stays on one line.
                if (nimetus.length() > 45) nimetus = nimetus.substring(0, 45);
                rida = rida + nimetus;

                //kogus
                String kogus = Seaded.kogusFormat.format(d.kogusRiiulil);
                // Rows marked as missing from sale show "OOS" instead of the shelf quantity.
                if (d.puudubMüügilt) kogus = "OOS";
                rida = rida + getTühikud(70 - rida.length() - kogus.length()) + kogus + " ";

                txt = txt + rida + rv();
            }
            txt = txt + "------------------------------------------------------------------------------" + rv();
            txt = txt + rv() + rv();
            txt = txt + Seaded.kasutaja.eesnimi + " " + Seaded.kasutaja.perekonnanimi + " " + Seaded.kasutaja.telefon + rv();
        } catch (Exception e) {
            Viga.Näita(context, e);
            return txt;
        }
        return txt;
    }

    /**
     * Tagastab reavahetuse \r\n (lehevahede korral iga 61. kord neli reavahetust)
     */
    private static String rv() {
        String s = "\r\n";

        if (lkVahed) {
            // Counts every call; on the 61st call it returns four line breaks instead of one and
            // starts counting again, e.g. calls 1 to 60 give "\r\n" and call 61 gives
            // "\r\n\r\n\r\n\r\n".
            if (++rvLoendaja >= 61) {
                rvLoendaja = 0;
                s = "\r\n\r\n\r\n\r\n";
            }
        }
        return s;

    }

    /**
     * Tagastab etteantud pikkusega tühikutest stringi
     */
    static String getTühikud(int pikkus) {
        // Zero or negative lengths give an empty string, which the layout code relies on when text
        // already passes a column.
        String s = "";
        for (int i = 0; i < pikkus; i++) s = s + " ";
        return s;
    }

}
