/*
 * Collapsible display block inflated from view_kauba_valjapanek, with its children cached in
 * findViews. For each row, callers call bindDokument first, which sets editability and attaches
 * the out-of-sale handler. Then they call bindKaubaVäljapanek, which fills the fields from the row
 * or the price list item and decides whether the block is open. A header click toggles the block,
 * notifies the listener and records the choice in a static shared by all instances. The
 * out-of-sale checkbox writes puudubMüügilt and OOSReason straight into the bound row. The edit
 * fields are only filled here, never read back.
 */
package kma.tellikma.kaubad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.controls.MargistusNupp;
import kma.tellikma.data.DokumendiRida;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.HinnakirjaKaup;

/**
 * Collapsible display-info block for one document row. It holds the shelf quantity, the displayed
 * price, the campaign price, the out-of-sale flag with its reason, and the availability mark.
 */
public class KaubaValjapanekView extends FrameLayout {
    public KaubaValjapanekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.view_kauba_valjapanek, this);
        // Must run before the header listener and the arrow setup below, which both use
        // viewVäljapanek.
        findViews();
        // The campaign price field is shown only when Seaded.kasMobec() is true.
        v.findViewById(R.id.viewKampaaniaHind).setVisibility(Seaded.kasMobec() ? View.VISIBLE : View.GONE);

        // The listener is told the new visibility before the block is actually shown or hidden.
        v.findViewById(R.id.viewVäljapanekPealkiri).setOnClickListener(click -> {
            // Any state other than VISIBLE, such as INVISIBLE, toggles to VISIBLE.
            int uusNähtavus = viewVäljapanek.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
            if (listener != null)
                listener.lahtiKlikkimas(uusNähtavus);
            kuvaNähtavus(uusNähtavus);
            // Stored in a static, so opening the block in one row makes every later bound row open
            // as well.
            müügiedendusNäha = uusNähtavus == View.VISIBLE;
        });
        ImageButton button = v.findViewById(R.id.buttonVäljapanek);
        // Sets the arrow to match the block's visibility as inflated. Until kuvaNähtavus runs,
        // nothing else updates it.
        button.setImageResource(viewVäljapanek.getVisibility() == View.VISIBLE ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
    }
    public interface KaubaValjapanekViewListener {
        void lahtiKlikkimas(int nähtavus);
    }
    /**
     * Optional; when null, a header click only toggles the block.
     */
    KaubaValjapanekViewListener listener;
    /**
     * Shared by all instances and kept for the life of the process. Only the header click writes
     * it.
     */
    private static boolean müügiedendusNäha = false;
    View viewVäljapanek;
    ImageButton buttonVäljapanek;
    CheckBox checkPuudubMüügilt;
    MargistusNupp nuppSaadaval;
    TextView textOOSPõhjus;
    EditText editVäljapanek, editVäljapandudHind, editKampaaniaHind;
    Dokument dokument;
    /**
     * Set by bindKaubaVäljapanek and may be null; the checkbox and reason dialog handlers write
     * into it.
     */
    DokumendiRida dokumendiRida;
    /**
     * Called once from the constructor, after inflation, so the ids resolve in the inflated
     * layout.
     */
    private void findViews() {
        viewVäljapanek = findViewById(R.id.viewVäljapanek);
        buttonVäljapanek = findViewById(R.id.buttonVäljapanek);
        checkPuudubMüügilt = findViewById(R.id.checkPuudubMüügilt);
        nuppSaadaval = findViewById(R.id.nuppSaadaval);
        textOOSPõhjus = findViewById(R.id.textOOSPõhjus);
        editVäljapanek = findViewById(R.id.editVäljapanek);
        editVäljapandudHind = findViewById(R.id.editVäljapandudHind);
        editKampaaniaHind = findViewById(R.id.editKampaaniaHind);
    }
    public void setListener(KaubaValjapanekViewListener listener) {
        this.listener = listener;
    }

    private void kuvaNähtavus(int nähtavus) {
        viewVäljapanek.setVisibility(nähtavus);
        buttonVäljapanek.setImageResource(nähtavus == View.VISIBLE ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
    }

    /**
     * All inputs are disabled when there is no document or it cannot be edited. The out-of-sale
     * click handler is attached only for an editable document.
     */
    public void bindDokument(Dokument dokument) {
        this.dokument = dokument;
        // False when dokument is null, so a missing document locks every input.
        boolean kasMuudetav = dokument != null && dokument.kasVõibMuuta();
        editVäljapandudHind.setEnabled(kasMuudetav);
        editKampaaniaHind.setEnabled(kasMuudetav);
        editVäljapanek.setEnabled(kasMuudetav);
        checkPuudubMüügilt.setEnabled(kasMuudetav);
        nuppSaadaval.setEnabled(kasMuudetav);
        // A click listener from an earlier editable bind stays attached, but a disabled checkbox
        // does not fire it.
        if (kasMuudetav == false)
            return;

        // Ticking the box asks for a reason. Unticking clears the reason to an empty string, which
        // hides the reason text.
        checkPuudubMüügilt.setOnClickListener(v -> {
            // Guards against clicks before bindKaubaVäljapanek or while bound to a null row.
            if (dokumendiRida == null)
                return;
            // Writes into the bound row object itself; this view keeps no copy.
            dokumendiRida.puudubMüügilt = checkPuudubMüügilt.isChecked();
            if (dokumendiRida.puudubMüügilt)
                kuvaOOSReasonValik();
            else
                dokumendiRida.OOSReason = "";
            kuvaOOSPõhjus();
        });
    }

    /**
     * dokumendiRida may be null. Each field then shows empty or unchecked, and zero values are
     * also shown as an empty field rather than "0".
     */
    public void bindKaubaVäljapanek(DokumendiRida dokumendiRida, HinnakirjaKaup kaup) {
        this.dokumendiRida = dokumendiRida;
        nuppSaadaval.setVisibility(Seaded.kasKaubaSaadavus() ? View.VISIBLE : View.GONE);
        checkPuudubMüügilt.setChecked(dokumendiRida != null ? dokumendiRida.puudubMüügilt : false);
        // The mark comes from DokumendiRida.getSaadaval, which takes both the row and the item.
        // The button is hidden unless Seaded.kasKaubaSaadavus() is true.
        nuppSaadaval.setMärgistus(DokumendiRida.getSaadaval(dokumendiRida, kaup));
        editVäljapanek.setText(dokumendiRida!=null && dokumendiRida.väljapanek != 0 ? dokumendiRida.väljapanek+"" : "");
        // Prices are formatted with Seaded.hindViewFormat, and a zero price leaves the field
        // empty.
        editVäljapandudHind.setText(dokumendiRida!=null && dokumendiRida.väljapandudHind != 0 ? Seaded.hindViewFormat.format(dokumendiRida.väljapandudHind) : "");
        editKampaaniaHind.setText(dokumendiRida!=null && dokumendiRida.kampaaniahind != 0 ? Seaded.hindViewFormat.format(dokumendiRida.kampaaniahind) : "");
        // Redraws the reason after each bind, so a previous row's reason is never left on screen.
        kuvaOOSPõhjus();
        // Only for a row not yet saved (ID 0) are shelf stock and selling price prefilled from the
        // price list item. This applies only when Seaded.kasEestiPagar() is true. A sold-out item
        // is only ticked as out of sale, and its quantity and price are not filled.
        if (Seaded.kasEestiPagar() && dokumendiRida!=null && dokumendiRida.ID==0 && kaup != null) {
            if (kaup.läbimüüdud)
                checkPuudubMüügilt.setChecked(true);
            if (kaup.laoseis != null && kaup.läbimüüdud==false)
                editVäljapanek.setText(Math.round(kaup.laoseis)+"");
            if (kaup.müügihind != null && kaup.läbimüüdud==false)
                editVäljapandudHind.setText(Seaded.hindViewFormat.format(kaup.müügihind));
        }
        // bindDokument must run first, because without a document the block is always hidden. With
        // a document it opens for document kind 10, when a header click left it open, or when the
        // row already has display info.
        kuvaNähtavus(this.dokument != null && (this.dokument.liik == 10 || müügiedendusNäha || (dokumendiRida != null && dokumendiRida.kasVäljapanekuInfo())) ? View.VISIBLE : View.GONE);
    }

    /**
     * With no configured reasons no dialog appears. The box then stays ticked and the reason stays
     * as it was.
     */
    private void kuvaOOSReasonValik() {
        // The reasons come from the user's settings under the key "OOSReason", in their stored
        // order.
        ArrayList<String> OOSReasons = Seaded.kasutaja.getSeadistused("OOSReason");
        if (OOSReasons.size() == 0)
            return;
        AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
        // The items array is copied from OOSReasons at its exact size, keeping the same order as
        // the list.
        dlg.setItems(OOSReasons.toArray(new String[OOSReasons.size()]), (dialog, which) -> {
            // which is the index into OOSReasons, because the dialog items are built from the same
            // list in the same order.
            dokumendiRida.OOSReason = OOSReasons.get(which);
            kuvaOOSPõhjus();
        });
        dlg.create().show();
    }

    private void kuvaOOSPõhjus() {
        // Shows the reason of the row bound at this moment, or an empty text when no row is bound.
        textOOSPõhjus.setText(dokumendiRida != null ? dokumendiRida.OOSReason : "");
        // The reason label is visible only when the shown text is non-empty.
        textOOSPõhjus.setVisibility(textOOSPõhjus.getText().length() > 0 ? View.VISIBLE : View.GONE);
    }

}
