package kma.tellikma.data;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import kma.tellikma.Seaded;

public class TellikmaDB extends BaseDB {

    public ArrayList<Kaup> getKaubad_MMT(Filter filter, Long kuupäev, boolean kuvaGrupeerituna) {
        ArrayList<Kaup> tagastada = new ArrayList<>();

        // If no client record is found, the client code itself is used as the price category code.
        String hinnakiriToode = filter.kliendikood;
        Klient klient = getKlient(filter.kliendikood);
        if (klient != null)
            hinnakiriToode = klient.hinnaKatKood;

        // Twice the current time stands in for an open end date, so that among rows with the same
        // start time a row without lõppaeg sorts after every row that has an end date.
        String nüüdaeg = Long.toString(System.currentTimeMillis() * 2);
        ArrayList<String> veerud = new ArrayList<>();
        ArrayList<String> parameetrid = new ArrayList<>();
        // kuupäeva korral eelistatakse kliendi, siis hinnakategooria ja viimasena baashinnakirja rida
        String hinnakirjad;
        if (kuupäev != null) {
            // Each copy of this subquery yields at most one price list rowid for one price source.
            // The jrk value ranks the source, and rows where no match exists are dropped so that
            // they cannot win.
            String hinnakiri = "select (select rowid from hinnakirjad where kliendikood='<kliendikood>' and kaubakood=k.kood and (algusaeg<=<kpv> or algusaeg is null) and (lõppaeg >= <kpv> or lõppaeg is null) order by algusaeg desc, ifnull(lõppaeg, " + nüüdaeg + ")) as hid, <jrk> as jrk where hid is not null";
            // The three unions are ranked 1 for the client's own rows, 2 for the price category
            // and 3 for the base price list. The outer "order by jrk limit 1" then takes the
            // highest-ranked source that has a row valid on kuupäev.
            hinnakirjad = "select hid from(" + hinnakiri.replace("<kliendikood>", sqlTekst(filter.kliendikood)).replace("<kpv>", kuupäev.toString()).replace("<jrk>", "1") + " union ";
            hinnakirjad += hinnakiri.replace("<kliendikood>", sqlTekst(hinnakiriToode)).replace("<kpv>", kuupäev.toString()).replace("<jrk>", "2") + " union ";
            hinnakirjad += hinnakiri.replace("<kliendikood>", Klient.baasKliendikood).replace("<kpv>", kuupäev.toString()).replace("<jrk>", "3");
        } else {
            // Without a date only the base price list is searched, and start and end dates are
            // ignored apart from ordering. There is no jrk column here, so the ordering is added
            // only for the dated branch.
            hinnakirjad = "select hid from(" + ("select (select rowid from hinnakirjad where kliendikood='<kliendikood>' and kaubakood=k.kood order by algusaeg desc, ifnull(lõppaeg, " + nüüdaeg + ")) as hid where hid is not null").replace("<kliendikood>", Klient.baasKliendikood);
        }
        hinnakirjad += ")";
        if (kuupäev != null)
            hinnakirjad += " order by jrk";
        hinnakirjad += " limit 1";

        veerud.add("k.kood");
        veerud.add("(" + hinnakirjad + ") as hinnakirjaid");
        veerud.add("k.nimetus");
        veerud.add("k.nimetus2");
        veerud.add("joonkood");
        veerud.add("kastis");
        veerud.add("k.km");
        veerud.add("k.laoseis");
        veerud.add("pilt");
        veerud.add("põhiühik");
        veerud.add("müügiühik");
        veerud.add("minhind");
        veerud.add("h.hind");
        veerud.add("h.kliendikood");
        veerud.add("ifnull(h.kampaaniakood, '') as kampkood");
        veerud.add("ifnull(h.tüübikood, '') as tüüp");
        veerud.add("ifnull(k.grupp, '') as grupp");
        // The count column is needed only when exactly one of märgitud and märkimata is set. When
        // both or neither are set, the XOR is false and no marking filter applies.
        if (filter.märgitud ^ filter.märkimata)
            veerud.add("(select counT(*) from tellimuseread t where k.kood=t.kaubakood and t.tellimus=" + Long.toString(filter.tellimus) + ") as märgitud");

        String filtrid = "";

        if (filter.grupp != null) {
            parameetrid.add(filter.grupp.kood);
            filtrid = "(grupp=?";
            for (Kaubagrupp g : getAlamKaubagrupid(filter.grupp.kood, false)) {
                filtrid += " or grupp=?";
                parameetrid.add(g.kood);
            }
            filtrid += ")";
        }

        if (filter.otsing != null) {
            if (filter.otsing.length() > 1) {
                // "=" is the LIKE escape character, so "=" and "_" in the search text are doubled
                // or escaped to match literally. Lower- and upper-case variants are both bound
                // because SQLite LIKE folds case only for ASCII letters.
                String otsing1 = "%" + filter.otsing.toLowerCase().replaceAll("=", "==").replaceAll("_", "=_") + "%";
                String otsing2 = "%" + filter.otsing.toUpperCase().replaceAll("=", "==").replaceAll("_", "=_") + "%";

                if (filtrid.length() > 0) filtrid += " and ";
                // The six placeholders are filled in order: three with otsing1, then three with
                // otsing2.
                filtrid += "(k.nimetus like ? escape '=' or k.kood like ? escape '=' or joonkood like ? escape '=' or k.nimetus like ? escape '=' or k.kood like ? escape '=' or joonkood like ? escape '=')";
                parameetrid.add(otsing1);
                parameetrid.add(otsing1);
                parameetrid.add(otsing1);
                parameetrid.add(otsing2);
                parameetrid.add(otsing2);
                parameetrid.add(otsing2);
            }
        }
        if (filter.sortiment) {
            if (filtrid.length() > 0) filtrid += " and ";
            // Only rows from the client's own list or the price category count as assortment. Base
            // list rows are excluded.
            filtrid += "(h.sortiment=1 and (h.kliendikood='" + filter.kliendikood.replace("'", "''") + "' or h.kliendikood='" + sqlTekst(hinnakiriToode) + "'))";
        }
        if (filter.viimased5 && filter.kliendikood != null) {
            String kaubakoodid = "";
            for (String k : getViimaseViieTellimuseKaubakoodid(filter.kliendikood)) {
                if (kaubakoodid.length() > 0) kaubakoodid += ", ";
                kaubakoodid += "'" + k.replace("'", "''") + "'";
            }
            if (filtrid.length() > 0) filtrid += " and ";
            // If the last orders give no item codes, the list is empty and this condition matches
            // nothing.
            filtrid += "k.kood in (" + kaubakoodid + ")";
        }
        if (filter.uudistoode) {
            if (filtrid.length() > 0) filtrid += " and ";
            filtrid += "uudistoode > 0";
        }
        if (filter.kaupadeFiltreeringud.size() > 0) {
            for (String k : filter.kaupadeFiltreeringud) {
                if (filtrid.length() > 0) filtrid += " and ";
                filtrid += "filtreering like ?";
                parameetrid.add("%" + k + "%");
            }
        }
        if (filter.kaupadeTüübid.size() > 0) {
            String kaubatüübid = "";
            for (HinnakirjaKaup hk : filter.kaupadeTüübid) {
                if (kaubatüübid.length() > 0) kaubatüübid += " or ";
                kaubatüübid += "tüüp=?";
                parameetrid.add(hk.tüübikood);
            }
            if (filtrid.length() > 0) filtrid += " and ";
            filtrid += "(" + kaubatüübid + ")";
        }

        if (filter.märgitud ^ filter.märkimata) {
            if (filtrid.length() > 0) filtrid += " and ";
            // This uses the märgitud count column, which was added only under the same XOR
            // condition.
            filtrid += "märgitud " + (filter.märgitud ? ">" : "=") + "0";
        }

        // When filters are required and none were given, an empty list is returned instead of
        // querying the whole catalogue.
        if (filtrid.length() == 0 && Seaded.kasTelema && filter.filtridNõutud)
            return tagastada;

        if (filtrid.length() > 0) filtrid += " and ";
        // Items with no matching price row in any source are always left out.
        filtrid += "hinnakirjaid is not null";

        SQLiteDatabase db = this.getReadableDatabase();

        String sort = "";
        if (kuvaGrupeerituna)
            sort = "kg.nimetus";
        // Rows priced from the client's or category's list come before base-price rows.
        if (Seaded.kasutaja.sortSortiment)
            sort += ((sort.length() > 0) ? ", " : "") + "case when (h.kliendikood='" + filter.kliendikood.replace("'", "''") + "' or h.kliendikood='" + sqlTekst(hinnakiriToode) + "') then 1 else 0 end desc";
        if (Seaded.kasutaja.sortVäli == 1)
            sort += ((sort.length() > 0) ? ", k.kood" : "k.kood");
        else sort += ((sort.length() > 0) ? ", k.nimetus" : "k.nimetus");
        sort += " COLLATE NOCASE " + (Seaded.kasutaja.sortKasvav ? "asc" : "desc");

        int ridu = Seaded.kasutaja.ridadeArv;
        // In this mode, when filters are not required, the user's row setting is replaced by a
        // fixed cap of 500.
        if (Seaded.kasTelema && !filter.filtridNõutud) ridu = 500;
        String limit = (ridu > 0) ? " limit " + ridu : "";

        // The hinnakirjaid alias from the column list is used both in the join condition and in
        // the WHERE clause.
        try (Cursor c = db.query("kaubad k left join hinnakirjad h on (h.rowid=hinnakirjaid) left join kaubagrupid kg on (k.grupp=kg.kood)",
                veerud.toArray(new String[0]),
                filtrid,
                parameetrid.toArray(new String[parameetrid.size()]),
                null,
                null,
                sort + limit
        )) {
            if (c.moveToFirst()) {
                do {
                    Kaup kaup = new Kaup();
                    kaup.kood = getString(c, "kood");
                    kaup.nimetus = getString(c, "nimetus");
                    kaup.nimetus2 = getString(c, "nimetus2");
                    kaup.joonkood = getString(c, "joonkood");
                    kaup.kastis = getInt(c, "kastis");
                    kaup.km = getDouble(c, "km");
                    kaup.laoseis = getDoubleNull(c, "laoseis");
                    kaup.pilt = getString(c, "pilt");
                    kaup.põhiÜhik = getString(c, "põhiühik");
                    kaup.müügiÜhik = getString(c, "müügiühik");
                    kaup.hkaup = new HinnakirjaKaup();
                    kaup.hkaup.hind = getDouble(c, "hind");
                    kaup.hkaup.kliendikood = getString(c, "kliendikood");
                    kaup.hkaup.kampaaniakood = getString(c, "kampkood");
                    kaup.hkaup.tüübikood = getString(c, "tüüp");
                    kaup.minHind = getDouble(c, "minhind");
                    kaup.grupp = getString(c, "grupp");
                    tagastada.add(kaup);
                } while (c.moveToNext());
            }
        }

        return tagastada;
    }

    private ArrayList<Kaup> getKaubad_TelliKMA(Filter filter, Long kuupäev, int dokliik) {
        ArrayList<Kaup> tagastada = new ArrayList<>();

        ArrayList<String> veerud = new ArrayList<>();
        veerud.add("distinct k.kood");
        veerud.add("k.nimetus");
        veerud.add("k.nimetus2");
        veerud.add("k.lisainfo");
        veerud.add("k.joonkood");
        veerud.add("min(h.hind) as kliendihind");
        veerud.add("bh.hind as baashind");
        veerud.add("k.km");
        veerud.add("k.laoseis");
        veerud.add("k.uudistoode");
        veerud.add("k.pilt");
        veerud.add("k.põhiühik");
        veerud.add("k.müügiühik");
        veerud.add("k.grupp");
        veerud.add("ifnull(h.kampaaniakood, '') as kampkood");
        veerud.add("h.saadaval");
        veerud.add("h.lisainfo as hlisainfo");
        if (Seaded.kasKaubaTunnused() && filter.kliendikood != null) {
            veerud.add("kt.värv as kaubatunnus");
        }

        String filtrid = "";
        ArrayList<String> parameetrid = new ArrayList<>();

        if (filter.grupp != null) {
            parameetrid.add(filter.grupp.kood);
            filtrid = "(k.grupp=?";
            for (Kaubagrupp g : getAlamKaubagrupid(filter.grupp.kood, false)) {
                filtrid += " or k.grupp=?";
                parameetrid.add(g.kood);
            }
            filtrid += ")";
        }
        if (filter.otsing != null && filter.otsing.length() > 1) {
            // The search text is split on spaces. Every non-empty word must match one of the
            // fields, because the word conditions are joined with "and".
            String[] sõnad = filter.otsing.trim().split(" ");
            for (int s = 0; s < sõnad.length; s++) {

                String sõna = sõnad[s].trim();
                if (sõna.length() != 0) {

                    if (filtrid.length() > 0) filtrid += " and ";
                    String otsing1 = "%" + sõna.toLowerCase().replaceAll("=", "==").replaceAll("_", "=_") + "%";
                    String otsing2 = "%" + sõna.toUpperCase().replaceAll("=", "==").replaceAll("_", "=_") + "%";

                    filtrid += "(k.nimetus like ? escape '=' or k.kood like ? escape '=' or k.joonkood like ? escape '=' or k.nimetus like ? escape '=' or k.kood like ? escape '=' or k.joonkood like ? escape '=')";
                    parameetrid.add(otsing1);
                    parameetrid.add(otsing1);
                    parameetrid.add(otsing1);
                    parameetrid.add(otsing2);
                    parameetrid.add(otsing2);
                    parameetrid.add(otsing2);
                }
            }
        }
        if (Seaded.kasHammerJack() && filter.sarnasedKaubadHJ != null) {
            if (filtrid.length() > 0) filtrid += " and ";
            filtrid += "k.grupp like ?";
            // The leading wildcard matches groups whose code ends with the given value.
            parameetrid.add("%" + filter.sarnasedKaubadHJ);
        }
        if (filter.sortiment) {
            if (filtrid.length() > 0) filtrid += " and ";
            filtrid += "h.sortiment=1";
        }
        if (filter.lisasortiment) {
            if (filtrid.length() > 0) filtrid += " and ";
            filtrid += "h.sortiment=2";
        }
        if (filter.viimased5 && filter.kliendikood != null) {
            String kaubakoodid = "";
            for (String k : getViimaseViieTellimuseKaubakoodid(filter.kliendikood)) {
                if (kaubakoodid.length() > 0) kaubakoodid += ", ";
                kaubakoodid += "'" + k.replace("'", "''") + "'";
            }
            if (filtrid.length() > 0) filtrid += " and ";
            filtrid += "k.kood in (" + kaubakoodid + ")";
        }
        if (filter.uudistoode) {
            if (filtrid.length() > 0) filtrid += " and ";
            filtrid += "k.uudistoode > 0";
        }
        if (filter.saadaval) {
            if (filtrid.length() > 0) filtrid += " and ";
            filtrid += "h.saadaval > 0";
        }
        if (filter.sooduspartiid) {
            if (filtrid.length() > 0) filtrid += " and ";
            filtrid += "k.sooduspartiid > 0";
        }

        if (filter.kaupadeFiltreeringud.size() > 0) {
            for (String k : filter.kaupadeFiltreeringud) {
                if (filtrid.length() > 0) filtrid += " and ";
                filtrid += "k.filtreering like ?";
                parameetrid.add("%" + k + "%");
            }
        }
        if (filter.kampaaniad.size() > 0) {
            String k = "";
            for (String kampaania : filter.kampaaniad) {
                if (k.length() > 0) k += ", ";
                k += "'" + kampaania.replace("'", "''") + "'";
            }

            if (filtrid.length() > 0) filtrid += " and ";
            // kampkood is the column alias for the campaign code, with NULL shown as an empty
            // string.
            filtrid += "kampkood in (" + k + ")";
        }

        String ainultHinnakirjaKaubad = "";
        if (!Seaded.kasTelema && filter.kliendikood != null) {
            Klient klient = (filter.klient != null) ? filter.klient : getKlient(filter.kliendikood);
            if (klient != null)
                if (klient.kasAinultHinnakirjaKaubad())
                    ainultHinnakirjaKaubad = "kliendihind is not null";
        }

        if (dokliik > 0) {
            if (filtrid.length() > 0) filtrid += " and ";
            // k.dokliigid is read as a string of flags where character number dokliik (1-based)
            // must be '1'. A shorter string allows the item. For example, with "101", dokliik 2
            // excludes the item, while dokliik 5 includes it because the length 3 is less than 5.
            filtrid += "(substr(k.dokliigid, " + dokliik + ", 1) = '1' or length(k.dokliigid) < " + dokliik + ")";
        }

        SQLiteDatabase db = this.getReadableDatabase();

        // The bh join always brings in the base price, whatever the client.
        String tabel = "kaubad k left join hinnakirjad bh on (bh.kaubakood=k.kood and bh.kliendikood='" + Klient.baasKliendikood + "')";
        // The date window is put in the join rather than in WHERE, so items without a valid client
        // row still appear with a NULL client price.
        tabel += " left join hinnakirjad h on (h.kaubakood=k.kood and h.kliendikood='" + filter.kliendikood.replace("'", "''") + "'";
        if (kuupäev != null)
            tabel += " and (h.algusaeg <= " + kuupäev + " or h.algusaeg is null) and (h.lõppaeg >= " + kuupäev + " or h.lõppaeg is null)";
        tabel += ")";
        if (Seaded.kasKaubaTunnused() && filter.kliendikood != null)
            tabel += " left join kaubatunnused kt on (k.kood=kt.kaubakood and kt.kliendikood='" + filter.kliendikood.replace("'", "''") + "')";

        String sort = "";
        if (Seaded.kasutaja.sortSortiment)
            sort = "case when (ifnull(h.hind, 0) > 0) then 1 else 0 end desc";
        if (Seaded.kasutaja.sortSaadaval)
            sort += ((sort.length() > 0) ? ", h.saadaval desc" : "h.saadaval desc");
        if (Seaded.kasutaja.sortVäli == 1)
            sort += ((sort.length() > 0) ? ", k.kood" : "k.kood");
        else sort += ((sort.length() > 0) ? ", k.nimetus" : "k.nimetus");
        sort += " COLLATE NOCASE " + (Seaded.kasutaja.sortKasvav ? "asc" : "desc");

        String limit = (Seaded.kasutaja.ridadeArv > 0) ? " limit " + Seaded.kasutaja.ridadeArv : "";

        try (Cursor c = db.query(tabel, veerud.toArray(new String[0]),
                filtrid,
                parameetrid.toArray(new String[parameetrid.size()]),
                "k.kood", /* grupeeri dublikaadid */
                ainultHinnakirjaKaubad,
                sort + limit)) {
            if (c.moveToFirst()) {
                do {
                    Kaup kaup = new Kaup();
                    kaup.kood = getString(c, "kood");
                    kaup.nimetus = getString(c, "nimetus");
                    kaup.nimetus2 = getString(c, "nimetus2");
                    kaup.lisainfo = getString(c, "lisainfo");
                    kaup.joonkood = getString(c, "joonkood");
                    kaup.hind = getDouble(c, "baashind");
                    kaup.km = getDouble(c, "km");
                    kaup.laoseis = getDoubleNull(c, "laoseis");
                    kaup.uudistoode = getInt(c, "uudistoode") > 0;
                    kaup.pilt = getString(c, "pilt");
                    kaup.põhiÜhik = getString(c, "põhiühik");
                    kaup.müügiÜhik = getString(c, "müügiühik");
                    kaup.grupp = getString(c, "grupp");
                    String kampkood = getString(c, "kampkood");
                    kaup.hkaup = new HinnakirjaKaup();
                    // The client price is used only when it exists and its campaign is not
                    // optional, or when campaigns were chosen in the filter. Otherwise the base
                    // price and base client code apply.
                    if ((getDoubleNull(c, "kliendihind") != null) && (!kampkood.startsWith(Seaded.valikuliseKampaaniaTunnus) || filter.kampaaniad.size() > 0)) {
                        kaup.hkaup.hind = getDouble(c, "kliendihind");
                        kaup.hkaup.kliendikood = filter.kliendikood;
                    } else {
                        kaup.hkaup.hind = getDouble(c, "baashind");
                        kaup.hkaup.kliendikood = Klient.baasKliendikood;
                    }
                    // An optional campaign's code is kept only when campaigns were chosen in the
                    // filter. Otherwise the default code of the new HinnakirjaKaup stays.
                    if (!kampkood.startsWith(Seaded.valikuliseKampaaniaTunnus) || filter.kampaaniad.size() > 0) {
                        kaup.hkaup.kampaaniakood = kampkood;
                    }
                    kaup.hkaup.saadaval = getBoolNull(c, "saadaval");
                    kaup.hkaup.lisainfo = getString(c, "hlisainfo");
                    // The kaubatunnus column exists only when item markers are enabled and a
                    // client is given. Otherwise kaubaTunnus stays unset.
                    if (getStringNull(c, "kaubatunnus") != null) {
                        kaup.kaubaTunnus = new KaubaTunnus();
                        kaup.kaubaTunnus.värv = getString(c, "kaubatunnus");
                    }
                    tagastada.add(kaup);
                } while (c.moveToNext());
            }
        }

        return tagastada;
    }

    public Kaup getKaup(String kaubakood) {
        Kaup tagastada = null;
        // A null code gives null without touching the database. An unknown code also gives null.
        if (kaubakood == null) return null;
        SQLiteDatabase db = this.getReadableDatabase();

        try (Cursor c = db.query("kaubad", new String[]{
                        "kood",
                        "nimetus",
                        "nimetus2",
                        "joonkood",
                        "kastis",
                        "hind",
                        "km",
                        "laoseis",
                        "uudistoode",
                        "pilt",
                        "põhiühik",
                        "müügiühik",
                        "hindlukus",
                        "minhind",
                        "sooduspartiid",
                        "partiivalik",
                        "grupp",
                        "omahind"

                }, "kood=?",
                new String[]{
                        kaubakood
                }, null, null, null)) {
            if (c.moveToFirst()) {
                tagastada = new Kaup();
                tagastada.kood = getString(c, "kood");
                tagastada.nimetus = getString(c, "nimetus");
                tagastada.nimetus2 = getString(c, "nimetus2");
                tagastada.joonkood = getString(c, "joonkood");
                tagastada.kastis = getInt(c, "kastis");
                tagastada.hind = getDouble(c, "hind");
                tagastada.km = getDouble(c, "km");
                tagastada.laoseis = getDoubleNull(c, "laoseis");
                tagastada.uudistoode = getInt(c, "uudistoode") > 0;
                tagastada.pilt = getString(c, "pilt");
                tagastada.põhiÜhik = getString(c, "põhiühik");
                tagastada.müügiÜhik = getString(c, "müügiühik");
                tagastada.hindlukus = getInt(c, "hindlukus") > 0;
                tagastada.minHind = getDouble(c, "minhind");
                tagastada.sooduspartiid = getInt(c, "sooduspartiid") > 0;
                tagastada.partiivalik = getInt(c, "partiivalik") > 0;
                tagastada.grupp = getString(c, "grupp");
                tagastada.omahind = getDoubleNull(c, "omahind");
            }
        }
        return tagastada;
    }

    public ArrayList<Kaup> getKaubadJoonkoodiga(String joonkoodiJupp) {
        // Dokliik 0 means no document type filter.
        return getKaubadJoonkoodiga(joonkoodiJupp, 0);
    }

    /**
     * Doubles single quotes so the text can sit inside an SQL string literal. Null stays null.
     */
    private static String sqlTekst(String s) {
        return (s == null) ? null : s.replace("'", "''");
    }

    /**
     * Matches every item whose barcode contains the fragment anywhere. Dokliik above 0 adds the
     * same document type rule as the list query.
     */
    public ArrayList<Kaup> getKaubadJoonkoodiga(String joonkoodiJupp, int dokliik) {
        ArrayList<Kaup> tagastada = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        try (Cursor c = db.query("kaubad", new String[]{
                        "kood",
                        "nimetus",
                        "nimetus2",
                        "lisainfo",
                        "joonkood",
                        "kastis",
                        "hind",
                        "km",
                        "laoseis",
                        "uudistoode",
                        "pilt"

                }, (dokliik > 0) ?
                        "joonkood like ? and (substr(dokliigid, " + dokliik + ", 1) = '1' or length(dokliigid) < " + dokliik + ")"
                        : "joonkood like ?", new String[]{
                        "%" + joonkoodiJupp + "%"
                }, null, null, null)) {
            if (c.moveToFirst()) {
                do {
                    Kaup kaup = new Kaup();
                    kaup.kood = getString(c, "kood");
                    kaup.nimetus = getString(c, "nimetus");
                    kaup.nimetus2 = getString(c, "nimetus2");
                    kaup.lisainfo = getString(c, "lisainfo");
                    kaup.joonkood = getString(c, "joonkood");
                    kaup.kastis = getInt(c, "kastis");
                    kaup.hind = getDouble(c, "hind");
                    kaup.km = getDouble(c, "km");
                    kaup.laoseis = getDoubleNull(c, "laoseis");
                    kaup.uudistoode = getInt(c, "uudistoode") > 0;
                    kaup.pilt = getString(c, "pilt");
                    tagastada.add(kaup);
                } while (c.moveToNext());
            }
        }

        return tagastada;
    }

}
