/*
 * Shows a one-level dialog of product groups: favourite groups first, then root groups each
 * followed by their subgroups. Everything is narrowed by a search word and by an optional list of
 * allowed group codes. Näita builds the dialog, wires the views and fills the list, and kuvaGrupid
 * rebuilds it from the database whenever the search word or a favourite flag changes. The search
 * word and the scroll position are static, so they carry over to the next time any instance opens.
 * A tapped row, or null from the all button, goes to the listener and the dialog closes.
 */
package kma.tellikma.kaubad;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;

import kma.tellikma.R;
import kma.tellikma.controls.Otsingulahter;
import kma.tellikma.data.Kaubagrupp;
import kma.tellikma.data.TellikmaDB;

// Kuvatakse lemmikgrupid ning juurgrupid koos nende alamgruppidega
public class KaubagrupidAvatudDialog {
    Context context;
    TellikmaDB db = null;
    AppCompatDialog dialog;
    ArrayList<String> võimalikudGrupid = null;
    KaubagrupidDialog.KaubaGruppListener listener;
    KaubagrupidAdapter kaubagrupidAdapter;
    ListView listGrupid;

    Button buttonKõik;
    Otsingulahter otsingulahter;

    /**
     * First visible row and its pixel offset, saved on a row tap and restored by the next Näita;
     * shared by all instances of this class but separate from KaubagrupidDialog's own pair.
     */
    static int scrollPos = 0;
    static int scrollTop = 0;
    /**
     * Lowercased search word used by the filters; the empty string lets every name through,
     * because contains of an empty string is true.
     */
    static String otsing = "";

    public void Näita(Context context, ArrayList<String> võimalikudGrupid, KaubagrupidDialog.KaubaGruppListener listener) {
        this.context = context;
        this.võimalikudGrupid = võimalikudGrupid;
        this.listener = listener;

        dialog = new AppCompatDialog(context);
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.kaubagrupid_avatud);
        dialog.setCancelable(true);

        this.db = TellikmaDB.getInstance(context);
        findViews(dialog);
        setEvents();

        kaubagrupidAdapter = new KaubagrupidAdapter(context);
        listGrupid.setAdapter(kaubagrupidAdapter);
        kuvaGrupid();
        listGrupid.setSelectionFromTop(scrollPos, scrollTop);
        otsingulahter.setText(otsing);
        dialog.show();
    }

    private void findViews(Dialog dialog) {
        buttonKõik = dialog.findViewById(R.id.buttonKõik);
        otsingulahter = dialog.findViewById(R.id.otsingulahter);
        listGrupid = dialog.findViewById(R.id.listViewGrupid);
    }

    private void setEvents() {
        buttonKõik.setOnClickListener(v -> {
            if (listener != null)
                listener.kaubaGruppValitud(null);
            dialog.dismiss();
        });

        otsingulahter.setListener(otsingusõna -> {
            // Lowercasing matches the lowercased names in the filters, making search
            // case-insensitive; the list is rebuilt only when the word really changes.
            otsingusõna = otsingusõna.toLowerCase();
            if (otsingusõna.equals(otsing) == false) {
                otsing = otsingusõna;
                kuvaGrupid();
            }
        });

        listGrupid.setOnItemClickListener((parent, v, position, id) -> {
            // Scroll is stored only when a row is chosen; closing by back or by the all button
            // keeps the earlier values.
            scrollPos = listGrupid.getFirstVisiblePosition();
            View v1 = listGrupid.getChildAt(0);
            scrollTop = (v1 == null) ? 0 : v1.getTop();
            Kaubagrupp valitudGrupp = kaubagrupidAdapter.getItem(position);
            if (listener != null)
                listener.kaubaGruppValitud(valitudGrupp);
            dialog.dismiss();
        });
        listGrupid.setOnItemLongClickListener((parent, v, position, id) -> {
            Kaubagrupp valitudGrupp = (Kaubagrupp) parent.getItemAtPosition(position);
            näitaPopupMenu(v, valitudGrupp);
            return true;
        });
    }

    public void kuvaGrupid() {
        ArrayList<Kaubagrupp> grupid = new ArrayList<>();

        // Lisame esmalt lemmikgrupid
        for (Kaubagrupp pg: filtreeriLubatudGrupid(db.getLemmikKaubagrupid(), true))
            grupid.add(pg);

        // Lisame juurgrupid ja nende otsingule vastavad alamgrupid taandatult
        for (Kaubagrupp pg: filtreeriLubatudGrupid(db.getAlamKaubagrupid("", false), false)) {
            // Roots pass only the allowed-code check, not the search word; whether a root is shown
            // is decided below from its matching subgroups and its own name.
            ArrayList<Kaubagrupp> alamGrupid = new ArrayList<>();
            if (pg.kood.trim().length() > 0) // tühja koodiga grupil alamgruppe ei otsita
                alamGrupid = filtreeriLubatudGrupid(db.getAlamKaubagrupid(pg.kood, false), true);
            // Example with search word "mil": root Drinks with subgroups Milk and Juice is kept
            // because Milk matches, shown as Drinks then indented Milk; root Milk products with no
            // matching subgroups is kept by its own name, unless it is a favourite, which already
            // has its place in the top section.
            if (alamGrupid.size() > 0 || (pg.kasLemmik==false && pg.nimetus.toLowerCase().contains(otsing))) {
                grupid.add(pg);
                for (Kaubagrupp ag : alamGrupid) {
                    ag.kasTaandrida = true;
                    grupid.add(ag);
                }
            }
        }
        kaubagrupidAdapter.clear();
        kaubagrupidAdapter.addAll(grupid);
        kaubagrupidAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps groups whose code is in võimalikudGrupid when that list is set and, when otsimisega is
     * true, whose lowercased name contains otsing; with no code list only the second, name-only
     * pass applies. With neither step it returns the given list itself.
     */
    private ArrayList<Kaubagrupp> filtreeriLubatudGrupid(ArrayList<Kaubagrupp> grupid, boolean otsimisega) {
        ArrayList<Kaubagrupp> lubatudGrupid = new ArrayList<>();
        if (võimalikudGrupid != null) {
            for (Kaubagrupp grupp : grupid) {
                if (kasVõimalikGrupp(grupp) && (otsimisega==false || grupp.nimetus.toLowerCase().contains(otsing)))
                    lubatudGrupid.add(grupp);
            }
            grupid = lubatudGrupid;
        }
        if (otsimisega) {
            lubatudGrupid = new ArrayList<>();
            for (Kaubagrupp grupp : grupid) {
                if (grupp.nimetus.toLowerCase().contains(otsing))
                    lubatudGrupid.add(grupp);
            }
            grupid = lubatudGrupid;
        }
        return grupid;
    }

    /**
     * Exact string match of the group code against each allowed code; a null group is never
     * allowed.
     */
    private boolean kasVõimalikGrupp(Kaubagrupp valitudGrupp) {
        if (valitudGrupp == null)
            return false;
        if (võimalikudGrupid == null) // kasutatakse kõik grupid
            return true;
        for (String g: võimalikudGrupid) {
            if (g.equals(valitudGrupp.kood))
                return true;
        }
        return false;
    }

    // Lahtrile on pikalt vajutatud
    private void näitaPopupMenu(View view, Kaubagrupp grupp) {
        PopupMenu popupMenu = new PopupMenu(context, view);
        popupMenu.getMenuInflater().inflate(R.menu.kaubagrupp_menu, popupMenu.getMenu());
        popupMenu.getMenu().findItem(R.id.menuItemLemmik).setChecked(grupp.kasLemmik);

        popupMenu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.menuItemLemmik) {
                item.setChecked(!item.isChecked());
                // The new check state becomes the favourite flag and is saved, and the rebuild
                // moves the group into or out of the favourites section.
                grupp.kasLemmik = item.isChecked();
                db.salvestaLemmikGrupp(grupp);
                kuvaGrupid();
                return true;
            }
            return false;
        });
        popupMenu.show();
    }
}
