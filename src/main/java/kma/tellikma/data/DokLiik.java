/*
 * Describes a document type by numeric ID and display name. getLiikTekst maps IDs 1–12 to built-in
 * localized labels. It then lets a name configured in Olekud override that label, and the Context
 * constructor uses it to fill nimetus.
 */
package kma.tellikma.data;

import android.content.Context;

import kma.tellikma.Olekud;
import kma.tellikma.R;

public class DokLiik {
    public int liikID = 0;
    public String nimetus = "";
    public boolean saadavuseSkännimine = false;

    public DokLiik() {
    }

    /**
     * Fills nimetus through getLiikTekst, so a configured name takes precedence over the built-in
     * string.
     */
    public DokLiik(Context context, int liikID) {
        this.liikID = liikID;
        this.nimetus = getLiikTekst(context, liikID);
    }

    /**
     * An ID outside 1–12 yields "" unless a configured type with a non-empty name exists. A
     * configured type whose name is empty does not replace the built-in text.
     */
    public static String getLiikTekst(Context context, int liik) {
        String liigiTekst = "";
        switch (liik) {
            case 1:
                liigiTekst = context.getString(R.string.tellimus);
                break;
            case 2:
                liigiTekst = context.getString(R.string.soovituslikTellimus);
                break;
            case 3:
                liigiTekst = context.getString(R.string.arve);
                break;
            case 4:
                liigiTekst = context.getString(R.string.tagastusTaotlus);
                break;
            case 5:
                liigiTekst = context.getString(R.string.tagastus);
                break;
            case 6:
                liigiTekst = context.getString(R.string.laoseisuRegistreerimine);
                break;
            case 7:
                liigiTekst = context.getString(R.string.küsitlus);
                break;
            case 8:
                liigiTekst = context.getString(R.string.klientSuur);
                break;
            case 9:
                liigiTekst = context.getString(R.string.läbiMüüdudKaubad);
                break;
            case 10:
                liigiTekst = context.getString(R.string.väljapanekuRegistreerimine);
                break;
            case 11:
                liigiTekst = context.getString(R.string.oos);
                break;
            case 12:
                liigiTekst = context.getString(R.string.hinnauuring);
                break;
        }
        // Seadistatud nimetus on vaikimisi tekstist eelistatud
        DokLiik dokLiik = Olekud.getDokLiik(context, liik);
        if (dokLiik != null && dokLiik.nimetus.length() > 0) {
            liigiTekst = dokLiik.nimetus;
        }
        return liigiTekst;
    }

    /**
     * Returning nimetus means any display based on toString shows the type's name.
     */
    @Override
    public String toString() {
        return nimetus;
    }
}
