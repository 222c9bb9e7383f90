/*
 * Record for one poll question, with its answer kind, answer options, optional numeric min and
 * max, two categories, an optional weight and an optional flag. The options round-trip through one
 * string via vastusedToString and vastusedFromString. Nullable Doubles mark a limit or weight that
 * is absent.
 */
package kma.tellikma.data;

import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Answer options are stored as one "|"-joined string; an option containing "|" would split on
 * reading back.
 */
public class GallupiKusimus {
    public long küsimuseID;
    public long gallupID;
    public String tekst;
    public String vastuseLiik;
    public ArrayList<String> vastused;
    public Double min;
    public Double max;
    public String kategooria1;
    public String kategooria2;
    public Double kaal;
    public boolean valikuline;

    /**
     * Input fields for the UI, null after construction; the string conversions do not touch them.
     */
    public ArrayList<EditText> textlistLahtrid;

    public GallupiKusimus() {
        küsimuseID = 0;
        gallupID = 0;
        tekst = "";
        vastuseLiik = "";
        vastused = new ArrayList<>();
        min = null;
        max = null;
        kategooria1 = "";
        kategooria2 = "";
        kaal = null;
        valikuline = false;
        textlistLahtrid = null;
    }

    /**
     * Example: ["a", "b"] gives "a|b", and an empty list gives "".
     */
    public String vastusedToString() {
        String _vastused = "";
        for (int i = 0; i < vastused.size(); i++) {
            if (i > 0) _vastused += "|";
            _vastused += vastused.get(i);
        }
        return _vastused;
    }

    /**
     * Replaces the whole list. An empty string gives one empty option, not none. A null argument
     * throws after the list is already cleared.
     */
    public void vastusedFromString(String vastusedString) {
        vastused.clear();
        // -1 keeps trailing empty options, so "a||" reads as three entries.
        vastused.addAll(Arrays.asList(vastusedString.split("\\|", -1)));
    }
}
