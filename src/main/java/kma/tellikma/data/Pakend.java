/*
 * Describes a packaging unit of an item and renders it as a display label built from its name,
 * quantity and base unit.
 */
package kma.tellikma.data;

import kma.tellikma.Seaded;

public class Pakend {
    public String kaubakood="";
    public String nimetus="";
    public Double kogus=1d;
    public Double laoseis=null;
    public String põhiÜhik="";

    @Override
    public String toString() {
        return toString(true);
    }

    public String toString(boolean näitaÜhikut) {
        // If the name equals the base unit ignoring case, only the name is shown. Otherwise the
        // quantity, formatted by Seaded.kogusFormat, follows in parentheses, with the base unit
        // added only when näitaÜhikut is true.
        return nimetus.equalsIgnoreCase(põhiÜhik)?nimetus:nimetus + " (" + Seaded.kogusFormat.format(kogus) + (näitaÜhikut?" " + põhiÜhik:"") + ")";
    }
}
