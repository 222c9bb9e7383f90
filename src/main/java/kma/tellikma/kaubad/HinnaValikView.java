/*
 * Small price button that opens a popup menu of alternative price-list prices for a product and
 * reports the chosen one to a listener. bind must be called first: it stores the price list and
 * the anchor view and wires the button. The menu is built afresh on each click, so it shows the
 * list last passed to bind.
 */
package kma.tellikma.kaubad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;

import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.data.HinnakirjaKaup;

public class HinnaValikView extends FrameLayout {

    // UI
    ImageButton buttonHind;

    // muutujad
    HinnaValikViewListener listener;
    ArrayList<HinnakirjaKaup> hinnad;
    View viewAnkur;

    public HinnaValikView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewTeinel = inflater.inflate(R.layout.view_kauba_hinna_valik, this);

        buttonHind = viewTeinel.findViewById(R.id.buttonHind);
    }

    public void bind(ArrayList<HinnakirjaKaup> hinnad, View viewAnkur) {
        this.viewAnkur = viewAnkur;
        this.hinnad = hinnad;
        buttonHind.setOnClickListener(view -> {
            kuvaHinnaValik();
        });

    }

    public void setListener(HinnaValikViewListener listener) {
        this.listener = listener;
    }

    private void kuvaHinnaValik() {
        // Without an anchor the popup cannot be placed, so the click does nothing.
        if (viewAnkur == null)
            return;
        PopupMenu popupMenu = new PopupMenu(getContext(), viewAnkur);
        for (HinnakirjaKaup hinnakirjaKaup : hinnad) {
            // Each entry shows the formatted price and the campaign code with the
            // optional-campaign marker removed.
            String menuText = Seaded.hindEditFormat.format(hinnakirjaKaup.hind) + "   " + hinnakirjaKaup.kampaaniakood.replace(Seaded.valikuliseKampaaniaTunnus, "");
            // The item id is the entry's position in hinnad, which the click handler uses to fetch
            // the same entry back and hand it to the listener.
            popupMenu.getMenu().add(0, hinnad.indexOf(hinnakirjaKaup), 0, menuText).setOnMenuItemClickListener(menuItem -> {
                HinnakirjaKaup valitudHind = hinnad.get(menuItem.getItemId());
                if (listener != null)
                    listener.hindValitud(valitudHind);
                return true;
            });
        }
        popupMenu.show();
    }

    interface HinnaValikViewListener {
        void hindValitud(HinnakirjaKaup valitudHind);
    }
}
