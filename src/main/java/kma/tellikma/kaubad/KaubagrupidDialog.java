/*
 * Shows product groups one level at a time so the user can drill down: valitudPeaGrupp holds the
 * group whose children are listed, and null means the top level. Tapping a group with children
 * makes it the next level. Tapping one without children, or the button for all subgroups, passes
 * that group to the listener and closes the dialog. The all button closes with null at the top
 * level but, inside a group, returns to the top level. Every list shown is narrowed to
 * võimalikudGrupid when that list is set.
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
import kma.tellikma.data.Kaubagrupp;
import kma.tellikma.data.TellikmaDB;

public class KaubagrupidDialog {

    /**
     * Receives the chosen group, or null when the user asked for all groups; both group dialogs
     * report through it.
     */
    public interface KaubaGruppListener {
        void kaubaGruppValitud(Kaubagrupp grupp);
    }
    Context context;
    TellikmaDB db = null;
    AppCompatDialog dialog;
    ArrayList<String> võimalikudGrupid = null;
    Kaubagrupp valitudPeaGrupp = null;
    KaubaGruppListener listener;
    KaubagrupidAdapter kaubagrupidAdapter;
    Button buttonKõik, buttonKõikAlamGrupid;
    ListView listGrupid;
    /**
     * Top-level scroll position, kept across instances and used only while no parent group is
     * selected, since positions inside a group belong to a different list.
     */
    static int scrollPos = 0;
    static int scrollTop = 0;

    public void Näita(Context context, String valitudKood, ArrayList<String> võimalikudGrupid, KaubaGruppListener listener) {
        this.context = context;
        this.võimalikudGrupid = võimalikudGrupid;
        this.listener = listener;

        dialog = new AppCompatDialog(context);
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.kaubagrupid);
        dialog.setCancelable(true);

        this.db = TellikmaDB.getInstance(context);
        // valitudKood must not be null; when it is non-empty the dialog opens inside that group,
        // and if loading throws, the exception is dropped and the top level is shown.
        if (valitudKood.length() > 0)
            try {
                this.valitudPeaGrupp = db.getKaubagrupp(valitudKood);
            } catch (Exception ex) {
            }
        findViews(dialog);
        setEvents();

        kaubagrupidAdapter = new KaubagrupidAdapter(context);
        listGrupid.setAdapter(kaubagrupidAdapter);
        kuvaGrupid(filtreeriLubatudAlamgrupid(db.getAlamKaubagrupid(valitudPeaGrupp == null ? null : valitudPeaGrupp.kood, true)));
        if (valitudPeaGrupp == null)
            listGrupid.setSelectionFromTop(scrollPos, scrollTop);
        dialog.show();
    }

    private void kuvaGrupid(ArrayList<Kaubagrupp> grupid) {
        kaubagrupidAdapter.clear();
        kaubagrupidAdapter.addAll(grupid);
        kaubagrupidAdapter.notifyDataSetChanged();
        // The all-subgroups button is visible only while a parent group is shown, so its
        // visibility is reset from valitudPeaGrupp on every refill.
        buttonKõikAlamGrupid.setVisibility(valitudPeaGrupp == null ? View.GONE : View.VISIBLE);
    }

    private void setEvents() {
        buttonKõik.setOnClickListener(v -> {
            if (valitudPeaGrupp == null) {
                if (listener != null)
                    listener.kaubaGruppValitud(null);
                dialog.dismiss();
            } else {
                // Goes straight back to the top level, not one level up, and restores the saved
                // top-level scroll.
                valitudPeaGrupp = null;
                kuvaGrupid(filtreeriLubatudAlamgrupid(db.getAlamKaubagrupid(null, true)));
                listGrupid.setSelectionFromTop(scrollPos, scrollTop);
            }
        });
        buttonKõikAlamGrupid.setOnClickListener(v -> {
            if (listener != null && valitudPeaGrupp != null) {
                listener.kaubaGruppValitud(valitudPeaGrupp);
            }
            dialog.dismiss();
        });
        listGrupid.setOnItemClickListener((parent, v, position, id) -> {
            // Scroll is saved only at the top level, so returning with the all button lands where
            // the user left the top list.
            if (valitudPeaGrupp == null) {
                scrollPos = listGrupid.getFirstVisiblePosition();
                View v1 = listGrupid.getChildAt(0);
                scrollTop = (v1 == null) ? 0 : v1.getTop();
            }
            Kaubagrupp valitudGrupp = kaubagrupidAdapter.getItem(position);
            ArrayList<Kaubagrupp> alamGrupid = db.getAlamKaubagrupid(valitudGrupp.kood, true);
            // The children decide the branch: a group with any child opens as the next level, and
            // a group with none is the final choice.
            if (alamGrupid.size() > 0) {
                valitudPeaGrupp = valitudGrupp; // jätame grupi meelde, et saaks valida kõik selle alamgrupid korraga
                kuvaGrupid(filtreeriLubatudAlamgrupid(alamGrupid));
            } else {
                if (listener != null)
                    listener.kaubaGruppValitud(valitudGrupp);
                dialog.dismiss();
            }
        });
        listGrupid.setOnItemLongClickListener((parent, v, position, id) -> {
            Kaubagrupp valitudGrupp = (Kaubagrupp) parent.getItemAtPosition(position);
            näitaPopupMenu(v, valitudGrupp);
            return true;
        });
    }

    private void findViews(Dialog dialog) {
        buttonKõik = dialog.findViewById(R.id.buttonKõik);
        buttonKõikAlamGrupid = dialog.findViewById(R.id.buttonKõikAlamGrupid);
        listGrupid = dialog.findViewById(R.id.listViewGrupid);
    }

    // jätame alles ainult lubatud grupid
    private ArrayList<Kaubagrupp> filtreeriLubatudAlamgrupid(ArrayList<Kaubagrupp> grupid) {
        ArrayList<Kaubagrupp> lubatudGrupid = new ArrayList<>();
        if (võimalikudGrupid != null) {
            for (Kaubagrupp grupp : grupid) {
                if (kasVõimalikGrupp(grupp))
                    lubatudGrupid.add(grupp);
            }
            grupid = lubatudGrupid;
        }
        return grupid;
    }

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
                grupp.kasLemmik = item.isChecked();
                db.salvestaLemmikGrupp(grupp);
                // Rebuilds the current level after saving so the rows reflect the new favourite
                // flag.
                kuvaGrupid(filtreeriLubatudAlamgrupid(db.getAlamKaubagrupid(valitudPeaGrupp == null ? null : valitudPeaGrupp.kood, true)));
                return true;
            }
            return false;
        });
        popupMenu.show();
    }
}
