/*
 * Models a task for a client whose pictures are stored as one semicolon-joined string of file
 * names. getPildidString and setPildid convert between that string and the pildid list.
 * eemaldaPuuduvadPildid drops entries whose file is missing or empty on disk.
 */
package kma.tellikma.data;

import java.io.File;
import java.util.ArrayList;

import kma.tellikma.usecase.FailiHaldus;

public class Task {
    public static final int OLEK_SAADETUD = 1;
    public static final int OLEK_TEHTUD = 2;
    public static final String NOTE = "Note";

    //region klassimeetodid
    @Override
    public String toString() {
        // Falls back to the numeric taskID only when nimetus is null; an empty nimetus still
        // yields an empty string.
        return nimetus != null ? nimetus : "" + taskID;
    }

    /**
     * Joins file names with ";" and no trailing separator, e.g. a.jpg and b.jpg give
     * "a.jpg;b.jpg".
     */
    public String getPildidString() {
        String s="";
        for (Pilt p : pildid) {
            if (s.length() > 0)
                s += ";";
            s += p.failinimi;
        }

        return s;
    }

    /**
     * Replaces the whole list. Blank pieces, such as the gap in "a.jpg;;b.jpg", are skipped, but
     * kept names are not trimmed, and only failinimi is set on each new Pilt.
     */
    public void setPildid(String failid) {
        pildid.clear();
        for (String f : failid.split(";")) {
            if (f.trim().length() == 0)
                continue;

            Pilt p = new Pilt();
            p.failinimi = f;

            pildid.add(p);
        }
    }

    public void eemaldaPuuduvadPildid() {
        // Collects the kept pictures first, then refills the same list object, so anyone holding
        // pildid sees the result.
        ArrayList<Pilt> failid = new ArrayList<>();
        for (Pilt p : pildid) {
            File f = FailiHaldus.getTaskiPildiFail(p);
            if (!f.exists() || f.length() == 0)
                continue;
            failid.add(p);
        }

        pildid.clear();
        pildid.addAll(failid);
    }
    //endregion

    //region väljad
    public long ID=0;
    public long taskID=0;
    public String kliendikood = "";
    public String liik = "";
    public String nimetus = "";
    public boolean kohustuslik = false;
    public String kommentaar = "";
    public boolean täidetud = false;
    public long tähtaeg=0;
    public long muudetud=0;
    public int olek = 0;
    public String kasutaja="";
    public String koostaja="";
    public String grupp="";
    public Klient klient;

    public ArrayList<Pilt> pildid = new ArrayList<>();
    //endregion
}
