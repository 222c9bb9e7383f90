/*
 * Builds the screen's views: it inflates the layout and wires the date picker, the three filter
 * radio buttons, buttonSaada and a CrmAdapter list. Row events from the adapter are forwarded
 * unchanged to AjaluguViewListener, which the fragment sets only while it is started. Every
 * forwarded call is dropped while no listener is set. dokumendiMenüü decides which popup actions
 * to offer, using the document's own rules and, for the Ootel item, data read from TellikmaDB.
 */
package kma.tellikma;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.radiobutton.MaterialRadioButton;

import java.util.ArrayList;

import kma.tellikma.controls.BaseViewMVC;
import kma.tellikma.controls.KuupaevaValik;
import kma.tellikma.data.Crm;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.Gallup;
import kma.tellikma.data.GallupiVastus;
import kma.tellikma.data.Klient;
import kma.tellikma.data.Pilt;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.kliendid.CrmAdapter;

public class AjaluguView extends BaseViewMVC implements CrmAdapter.CrmAdapterListener {

    View rootView;
    Context context;

    KuupaevaValik kuupäevaValik;
    MaterialButton buttonSaada;
    MaterialRadioButton radioKõik;
    MaterialRadioButton radioPooleli;
    MaterialRadioButton radioSaatmata;
    RecyclerView listAjalugu;

    CrmAdapter ajaluguAdapter;

    AjaluguViewListener listener;

    public AjaluguView(LayoutInflater inflater, ViewGroup container) {
        // The layout is inflated without being attached. The fragment returns rootView from
        // onCreateView.
        rootView = inflater.inflate(R.layout.view_ajalugu, container, false);
        context = inflater.getContext();

        // findViews must run before the wiring below, because the wiring dereferences every field
        // it sets.
        findViews(rootView);

        kuupäevaValik.setListener(date -> {
            if (listener != null) listener.filterMuutus();
        });

        radioKõik.setOnClickListener(view -> {
            if (listener != null) listener.filterMuutus();
            // buttonSaada is visible only while radioSaatmata is checked. The same check runs
            // after every radio click and once at the end of the constructor.
            buttonSaada.setVisibility(radioSaatmata.isChecked() ? View.VISIBLE : View.GONE);
        });

        radioPooleli.setOnClickListener(view -> {
            if (listener != null) listener.filterMuutus();
            buttonSaada.setVisibility(radioSaatmata.isChecked() ? View.VISIBLE : View.GONE);
        });

        radioSaatmata.setOnClickListener(view -> {
            if (listener != null) listener.filterMuutus();
            buttonSaada.setVisibility(radioSaatmata.isChecked() ? View.VISIBLE : View.GONE);
        });

        buttonSaada.setOnClickListener(view -> {
            if (listener != null) {
                // The button is disabled for 500 ms after a tap, so a quick second tap cannot call
                // saada twice.
                buttonSaada.setEnabled(false);
                listener.saada();
                buttonSaada.postDelayed(() -> buttonSaada.setEnabled(true),500);
            }
        });
        buttonSaada.setVisibility(radioSaatmata.isChecked() ? View.VISIBLE : View.GONE);

        ajaluguAdapter = new CrmAdapter();
        ajaluguAdapter.setListener(this);
        ajaluguAdapter.kuvaKlient = true;
        listAjalugu.setAdapter(ajaluguAdapter);
        listAjalugu.setLayoutManager(new LinearLayoutManager(context));
    }

    private void findViews(View rootView) {
        kuupäevaValik = rootView.findViewById(R.id.kuupäevaValik);
        buttonSaada = rootView.findViewById(R.id.buttonSaada);
        radioKõik = rootView.findViewById(R.id.radioKõik);
        radioPooleli = rootView.findViewById(R.id.radioPooleli);
        radioSaatmata = rootView.findViewById(R.id.radioSaatmata);
        listAjalugu = rootView.findViewById(R.id.listAjalugu);
    }

    public void setListener(AjaluguViewListener listener) {
        this.listener = listener;
    }

    public void bindAjalugu(ArrayList<Crm> data) {
        ajaluguAdapter.bind(data);
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public void dokumentValitud(Dokument dokument) {
        if (listener != null) listener.dokumentValitud(dokument);
    }

    @Override
    public void dokumendiMenüü(Dokument dokument, View viewUserClicked) {
        PopupMenu popup = new PopupMenu(context, viewUserClicked);
        popup.getMenuInflater().inflate(R.menu.dokument_context_menu, popup.getMenu());

        // Editing the header or content, printing and sharing are never offered from this list.
        popup.getMenu().findItem(R.id.menuItemMuudaDokPealdist).setVisible(false);
        popup.getMenu().findItem(R.id.menuItemMuudaDokSisu).setVisible(false);
        popup.getMenu().findItem(R.id.menuItemPrint).setVisible(false);
        popup.getMenu().findItem(R.id.menuItemJaga).setVisible(false);

        popup.getMenu().findItem(R.id.menuItemKustutaDokument).setVisible(dokument.kasVõibMuuta());
        popup.getMenu().findItem(R.id.menuItemSaadaDokument).setVisible(dokument.kasVõibSaata());
        popup.getMenu().findItem(R.id.menuItemKasutaUueAlusena).setVisible(dokument.kasVõibKopeerida());


        // This first visibility of the Ootel item is overwritten further down by nupuNaitaOotel.
        popup.getMenu().findItem(R.id.menuItemOotel).setVisible(dokument.kasVõibMuuta());

        boolean nupuNaitaOotel = dokument.kasVõibMuuta();

        // Documents of liik 8 never get the Ootel item. The database checks below run only while
        // the item is still possible.
        if(dokument.liik == 8) nupuNaitaOotel = false;
        Klient klient = null;
        try {

            TellikmaDB db = TellikmaDB.getInstance(context);


            if (nupuNaitaOotel) {
                // The client and the document's rows are loaded before the checks that follow, and
                // setRead stores the rows on the document itself.
                klient = db.getKlient(dokument.kliendikood);
                dokument.setRead(db.getDokumendiRead(dokument.ID));

                if(dokument.liik != 11 && dokument.liik != 12) {
                    // For any liik other than 11 and 12, the item is shown only if kasSummaPiisav
                    // accepts the document for this client.
                    nupuNaitaOotel = dokument.kasSummaPiisav(klient);
                }

                // küsitlusega dokumendi puhul otsustavad vastused, mitte summa
                if (dokument.gallupID > 0 ) {
                    // With Mobec, every question must have an answer. For example, 5 questions and
                    // 4 answers hides the item, while 5 and 5 shows it. Without Mobec, the item is
                    // always shown for survey documents.
                    if(Seaded.kasMobec()) {
                        Gallup küsitlus = db.getKüsitlus(dokument.gallupID, true);
                        ArrayList<GallupiVastus> vastused = db.getGallupiVastused(dokument.ID);
                        int küsimusteArv = küsitlus.küsimused.size();
                        int vastuseteArv = vastused.size();
                        nupuNaitaOotel = küsimusteArv == vastuseteArv;
                    } else {
                        nupuNaitaOotel = true;
                    }
                }
            }

        } catch (Exception e) {
        }

        // If any lookup above throws, the exception is ignored and the item keeps whatever value
        // nupuNaitaOotel had reached. The checkmark shows olek == 1.
        popup.getMenu().findItem(R.id.menuItemOotel).setChecked(dokument.olek == 1);
        popup.getMenu().findItem(R.id.menuItemOotel).setVisible(nupuNaitaOotel);

        popup.getMenu().findItem(R.id.menuItemKustutaDokument).setOnMenuItemClickListener(menuItem -> {
            if (listener != null) listener.kustutaDokument(dokument);
            return true;
        });

        popup.getMenu().findItem(R.id.menuItemSaadaDokument).setOnMenuItemClickListener(menuItem -> {
            if (listener != null) listener.saadaDokument(dokument);
            return true;
        });

        popup.getMenu().findItem(R.id.menuItemKasutaUueAlusena).setOnMenuItemClickListener(menuItem -> {
            if (listener != null) listener.kopeeriDokument(dokument);
            return true;
        });

        popup.getMenu().findItem(R.id.menuItemOotel).setOnMenuItemClickListener(menuItem -> {
            // The checkmark is flipped by hand first, and its new state is what mustand receives.
            menuItem.setChecked(!menuItem.isChecked());
            if (listener != null) listener.mustand(dokument,menuItem.isChecked());
            return true;
        });

        popup.show();

    }

    @Override
    public void crmValitud(Crm crm) {
        if (listener != null) listener.crmValitud(crm);
    }

    @Override
    public void piltValitud(Pilt pilt) {
        if (listener != null) listener.piltValitud(pilt);
    }

    @Override
    public void kustutaCrm(Crm crm) {
        if (listener != null) listener.kustutaCrm(crm);
    }

    @Override
    public void lõpetaCrm(Crm crm) {
        if (listener != null) listener.lõpetaCrm(crm);
    }

    public ArrayList<Crm> getVisiidid() {
        // Returns the adapter's own read list, not a copy.
        return ajaluguAdapter.read;
    }

    /**
     * AjaluguFragment implements this interface. filterMuutus comes from the date picker and the
     * radio buttons, saada comes from buttonSaada, and the other methods come from adapter rows or
     * the document menu.
     */
    public interface AjaluguViewListener {
        void filterMuutus();
        void kustutaDokument(Dokument dokument);
        void saadaDokument(Dokument dokument);
        void kopeeriDokument(Dokument dokument);
        void mustand(Dokument dokument, boolean olek);
        void kustutaCrm(Crm crm);
        void dokumentValitud(Dokument dokument);
        void crmValitud(Crm crm);
        void lõpetaCrm(Crm crm);
        void saada();
        void piltValitud(Pilt pilt);
    }
}
