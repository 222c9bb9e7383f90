/*
 * Builds the client screen and passes the user's actions to a single KlientViewListener that
 * callers attach with setListener. Callers push data in through bindKlient, bindCrm, bindAjalugu,
 * bindSaatmataDokumendid and bindHtmlInfo. bindCrm switches the visit section between having no
 * active contact (crm null) and having one, which may or may not be editable. The view also
 * listens to its own document adapters, the history adapter and the contacts view, and sends
 * document and picture selections up. Every call to the listener is guarded by a null check, so
 * actions made before setListener are dropped.
 */
package kma.tellikma.kliendid;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.radiobutton.MaterialRadioButton;

import java.util.ArrayList;
import java.util.Date;

import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.TellikmaTheme;
import kma.tellikma.Util;
import kma.tellikma.controls.BaseViewMVC;
import kma.tellikma.controls.DokumentAdapter;
import kma.tellikma.controls.KuupaevaValik;
import kma.tellikma.data.Crm;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.Gallup;
import kma.tellikma.data.GallupiVastus;
import kma.tellikma.data.Klient;
import kma.tellikma.data.Pilt;
import kma.tellikma.data.TellikmaDB;

public class KlientView extends BaseViewMVC implements CrmAdapter.CrmAdapterListener
        , DokumentAdapter.DokumentAdapterListener, KliendiKontaktidView.KliendiKontaktidViewListener {
    /**
     * Null until setListener is called; each handler checks it before forwarding.
     */
    KlientViewListener listener;
    KrediidiInfoView viewKrediidiInfo;
    KliendiKontaktidView viewKontaktid;
    RecyclerView listSaatmataDokumendid, listCrmDokumendid, listCrmKüsitlused, listAjalugu;
    /**
     * Three separate adapters: unsent documents, documents of the active contact, and surveys of
     * the active contact; all three report back to this view.
     */
    DokumentAdapter saatmataDokumendidAdapter, dokumentAdapter, küsitlusedAdapter;
    TextView textAktiivneVisiit;
    Button buttonAlusta, buttonLõpeta;
    ImageButton buttonVisiidiMenüü, buttonUusTellimus, buttonUusKüsitlus;
    MaterialRadioButton radioVisiit, radioKõne;
    EditText editLisainfo;
    KuupaevaValik kuupäevaValik;
    Context context;
    View rootView;
    /**
     * Feeds listAjalugu with past contacts, bound through bindAjalugu.
     */
    CrmAdapter ajaluguAdapter;
    WebView webViewKliendiInfo;

    /**
     * The order matters: viewKrediidiInfo and rootView must exist before findViews, because
     * findViews adds the credit view's root into the layout of rootView.
     */
    public KlientView(LayoutInflater inflater, ViewGroup container) {
        context = inflater.getContext();
        rootView = inflater.inflate(R.layout.view_klient, container, false);
        viewKrediidiInfo = new KrediidiInfoView(inflater, null);

        findViews(rootView);

        // viewKontaktid is only assigned inside findViews, so it cannot be wired up before that
        // call.
        viewKontaktid.setListener(this);

        saatmataDokumendidAdapter = new DokumentAdapter();
        saatmataDokumendidAdapter.setListener(this);
        listSaatmataDokumendid.setAdapter(saatmataDokumendidAdapter);
        listSaatmataDokumendid.setLayoutManager(new LinearLayoutManager(context));

        // The kind of contact to start is read from the radio buttons at click time: 2 for a call,
        // 1 for a visit.
        buttonAlusta.setOnClickListener(view -> {
            if (listener != null)
                listener.alustaCrm(getCrmLiik());
        });

        buttonLõpeta.setOnClickListener(view -> {
            if (listener != null)
                listener.lõpetaCrm();
        });

        // Both radios refresh the start button's label, which depends only on whether radioKõne is
        // checked.
        radioVisiit.setOnCheckedChangeListener((compoundButton, b) -> kuvaAlustamiseNupuTekst());
        radioKõne.setOnCheckedChangeListener((compoundButton, b) -> kuvaAlustamiseNupuTekst());

        // The popup is built fresh on every click. Only the delete item gets a handler; the task
        // and recent-orders items are hidden here.
        buttonVisiidiMenüü.setOnClickListener(view -> {
            PopupMenu popupMenu = new PopupMenu(context, buttonVisiidiMenüü);
            popupMenu.getMenuInflater().inflate(R.menu.crm_menu, popupMenu.getMenu());
            popupMenu.getMenu().findItem(R.id.menuKustutaEvent).setOnMenuItemClickListener(menuItem -> {
                if (listener != null)
                    listener.kustutaAktiivneCrm();
                return true;
            });
            popupMenu.getMenu().findItem(R.id.menuUusTask).setVisible(false);
            popupMenu.getMenu().findItem(R.id.menuViimasedTellimused).setVisible(false);
            popupMenu.show();
        });

        buttonUusTellimus.setOnClickListener(view -> {
            if (listener != null)
                listener.uusTellimus();
        });

        buttonUusKüsitlus.setOnClickListener(view -> {
            if (listener != null)
                listener.uusKüsitlus();
        });

        dokumentAdapter = new DokumentAdapter();
        dokumentAdapter.setListener(this);
        listCrmDokumendid.setAdapter(dokumentAdapter);
        listCrmDokumendid.setLayoutManager(new LinearLayoutManager(context));

        küsitlusedAdapter = new DokumentAdapter();
        küsitlusedAdapter.setListener(this);
        listCrmKüsitlused.setAdapter(küsitlusedAdapter);
        listCrmKüsitlused.setLayoutManager(new LinearLayoutManager(context));

        // Only afterTextChanged does any work; the other two callbacks are required by
        // TextWatcher.
        editLisainfo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The focus check stops setText calls made while the field is unfocused, such as
                // the one in bindCrm, from being reported as user edits.
                if (editLisainfo.isFocused() && listener != null)
                    listener.lisainfoMuutus(editLisainfo.getText().toString());
            }
        });

        kuupäevaValik.setListener(kuupäev -> {
            if (listener != null)
                listener.järgmineVisiit(kuupäev);
        });


        // The tasks section is folded by clicking its title; the arrow icon shows up when the
        // section is open and down when it is closed.
        final View view = rootView.findViewById(R.id.viewTaskid);
        rootView.findViewById(R.id.viewTaskidPealkiri).setOnClickListener(view1 -> {
            Util.transition((ViewGroup) rootView.findViewById(R.id.viewRoot));
            view.setVisibility(view.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            ((ImageButton) rootView.findViewById(R.id.buttonTaskid)).setImageResource(view.getVisibility() == View.VISIBLE ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
        });

        ((ImageButton) rootView.findViewById(R.id.buttonTaskid)).setImageResource(view.getVisibility() == View.VISIBLE ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);

        // online kliendi info
        webViewKliendiInfo.setBackgroundColor(0x00000000);  // läbipaistev
        // The font size comes from the theme helper so the HTML text matches the app's text size.
        webViewKliendiInfo.getSettings().setSupportZoom(false);
        webViewKliendiInfo.getSettings().setDefaultFontSize(TellikmaTheme.getWebViewTekstiSuurus(context));
        webViewKliendiInfo.getSettings().setJavaScriptEnabled(true);
        webViewKliendiInfo.setInitialScale(100);
        webViewKliendiInfo.loadData("", "text/html", "utf-8");
        // Same fold pattern as the tasks section, applied to the online info web view.
        rootView.findViewById(R.id.viewOnlineInfoPealkiri).setOnClickListener(view1 -> {
            Util.transition((ViewGroup) rootView.findViewById(R.id.viewRoot));
            webViewKliendiInfo.setVisibility(webViewKliendiInfo.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            ((ImageButton) rootView.findViewById(R.id.buttonOnlineInfo)).setImageResource(webViewKliendiInfo.getVisibility() == View.VISIBLE ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
        });
        ((ImageButton) rootView.findViewById(R.id.buttonOnlineInfo)).setImageResource(webViewKliendiInfo.getVisibility() != View.VISIBLE ? R.drawable.ic_arrow_down : R.drawable.ic_arrow_up);

        // ajaluugu
        listAjalugu.setVisibility(View.GONE);
        // History always starts hidden, whatever the layout says.
        listAjalugu.setLayoutManager(new LinearLayoutManager(context));
        ajaluguAdapter = new CrmAdapter();
        ajaluguAdapter.setListener(this);
        listAjalugu.setAdapter(ajaluguAdapter);
        rootView.findViewById(R.id.viewAjalooPealkiri).setOnClickListener(view1 -> {
            listAjalugu.setVisibility(listAjalugu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            ((ImageButton) rootView.findViewById(R.id.buttonAjalugu)).setImageResource(listAjalugu.getVisibility() == View.VISIBLE ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);

            // When the history opens, the scroll view is moved by Util.getMargin(context, 150).
            // The move is posted so that it runs after the newly visible list has been laid out.
            if (listAjalugu.getVisibility() == View.VISIBLE) {
                NestedScrollView viewScroll = rootView.findViewById(R.id.viewScroll);
                viewScroll.post(() -> viewScroll.smoothScrollBy(0, Util.getMargin(context, 150)));
            }
        });
    }

    public View getRootView() {
        return rootView;
    }

    public void setListener(KlientViewListener listener) {
        this.listener = listener;
    }

    /**
     * The lookups use the parameter, but the credit container is found through the field
     * this.rootView; the constructor passes the same object, so both refer to one tree. The credit
     * view is added with full width and wrapped height.
     */
    private void findViews(View rootView) {
        viewKontaktid = rootView.findViewById(R.id.viewKontaktid);
        ((ViewGroup) this.rootView.findViewById(R.id.viewKrediidiInfo)).addView(viewKrediidiInfo.getRootView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        listSaatmataDokumendid = rootView.findViewById(R.id.listSaatmataDokumendid);
        textAktiivneVisiit = rootView.findViewById(R.id.textAktiivneVisiit);
        buttonVisiidiMenüü = rootView.findViewById(R.id.buttonVisiidiMenüü);
        buttonAlusta = rootView.findViewById(R.id.buttonAlusta);
        buttonLõpeta = rootView.findViewById(R.id.buttonLõpeta);
        radioVisiit = rootView.findViewById(R.id.radioVisiit);
        radioKõne = rootView.findViewById(R.id.radioKõne);
        buttonUusTellimus = rootView.findViewById(R.id.imageButtonDokument);
        buttonUusKüsitlus = rootView.findViewById(R.id.imageButtonKüsitlus);
        listCrmDokumendid = rootView.findViewById(R.id.listCrmDokumendid);
        listCrmKüsitlused = rootView.findViewById(R.id.listCrmKüsitlused);
        editLisainfo = rootView.findViewById(R.id.editLisainfo);
        kuupäevaValik = rootView.findViewById(R.id.kuupäevaValik);
        webViewKliendiInfo = rootView.findViewById(R.id.webViewKliendiInfo);
        listAjalugu = rootView.findViewById(R.id.listAjalugu);
    }

    /**
     * The online info block appears only when the current user's onlineKliendiInfo setting is on;
     * its content arrives separately through bindHtmlInfo.
     */
    public void bindKlient(Klient klient) {
        viewKontaktid.kuvaKlient(klient);
        viewKrediidiInfo.bindKlient(klient);
        rootView.findViewById(R.id.viewOnlineInfo).setVisibility(Seaded.kasutaja.onlineKliendiInfo ? View.VISIBLE : View.GONE);
    }

    /**
     * A null crm means no contact is running: the start button and kind radios are shown, the
     * finish button and menu are hidden, the lists are bound with null, and the notes field is
     * emptied and disabled. A non-null crm that cannot be edited hides both start and finish, and
     * also hides the new order and new survey buttons.
     */
    public void bindCrm(Crm crm) {
        Util.transition((ViewGroup) rootView.findViewById(R.id.viewRoot));
        String aegStr = crm != null ? crm.getAegStr(context) : "";
        textAktiivneVisiit.setText(aegStr);
        textAktiivneVisiit.setVisibility(aegStr.length() > 0 ? View.VISIBLE : View.GONE);

        buttonVisiidiMenüü.setVisibility(crm != null ? View.VISIBLE : View.GONE);

        buttonAlusta.setEnabled(crm == null);
        buttonAlusta.setVisibility(crm == null ? View.VISIBLE : View.GONE);
        buttonLõpeta.setEnabled(crm != null && crm.kasVõibMuuta());
        buttonLõpeta.setVisibility(crm != null && crm.kasVõibMuuta() ? View.VISIBLE : View.GONE);

        radioVisiit.setEnabled(crm == null);
        radioKõne.setEnabled(crm == null);

        // liik 2 stands for a call, matching getCrmLiik. Setting radioVisiit to the opposite keeps
        // exactly one radio checked, and with no crm the choice resets to visit.
        radioKõne.setChecked(crm != null && crm.liik == 2);
        radioVisiit.setChecked(!radioKõne.isChecked());

        rootView.findViewById(R.id.radioGroupLiik).setVisibility(crm == null ? View.VISIBLE : View.GONE);

        // Called explicitly because the radio listeners fire only when a checked state actually
        // changes.
        kuvaAlustamiseNupuTekst();
        rootView.findViewById(R.id.viewCrmDokumendid).setVisibility(Seaded.kasutaja.kasVõibDokumentiTeha() ? View.VISIBLE : View.GONE);
        // New documents are allowed when there is no contact or the contact is editable, and the
        // user's rights permit it; visibility mirrors that enabled state.
        buttonUusTellimus.setEnabled((crm == null || crm.kasVõibMuuta()) && Seaded.kasutaja.kasVõibDokumentiTeha());
        buttonUusTellimus.setVisibility(buttonUusTellimus.isEnabled() ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.viewCrmKüsitlused).setVisibility(Seaded.kasutaja.dokGallup ? View.VISIBLE : View.GONE);
        buttonUusKüsitlus.setEnabled((crm == null || crm.kasVõibMuuta()) && Seaded.kasutaja.dokGallup);
        buttonUusKüsitlus.setVisibility(buttonUusKüsitlus.isEnabled() ? View.VISIBLE : View.GONE);
        dokumentAdapter.bind(crm != null ? crm.getDokumendid() : null);
        küsitlusedAdapter.bind(crm != null ? crm.getKüsitlused() : null);
        rootView.findViewById(R.id.viewFotod).setVisibility(crm != null ? View.VISIBLE : View.GONE);
        editLisainfo.setText(crm != null ? crm.lisainfo : "");
        editLisainfo.setEnabled(crm != null && crm.kasVõibMuuta());
        // järgmine is treated as epoch milliseconds; 0 or below clears the date picker.
        kuupäevaValik.setKpv(crm != null && crm.järgmine > 0 ? new Date(crm.järgmine) : null);
        // The date picker follows the notes field, so it is editable only for an editable active
        // contact.
        kuupäevaValik.setEnabled(editLisainfo.isEnabled());

        rootView.findViewById(R.id.viewVisiidiLisainfo).setVisibility(crm != null ? View.VISIBLE : View.GONE);
    }

    private void kuvaAlustamiseNupuTekst() {
        buttonAlusta.setText(radioKõne.isChecked() ? context.getString(R.string.alustaKõne) : context.getString(R.string.alustaKülastust));
    }

    /**
     * ajalugu must not be null, since its size is read; an empty list hides the whole history
     * section.
     */
    public void bindAjalugu(ArrayList<Crm> ajalugu) {
        rootView.findViewById(R.id.viewAjalugu).setVisibility(ajalugu.size() > 0 ? View.VISIBLE : View.GONE);
        ajaluguAdapter.bind(ajalugu);
    }

    /**
     * Returns 2 when the call radio is checked and 1 otherwise; bindCrm reads liik == 2 back as a
     * call.
     */
    public int getCrmLiik() {
        return radioKõne.isChecked() ? 2 : 1;
    }

    @Override
    public void dokumentValitud(Dokument dok) {
        if (listener != null)
            listener.dokumentValitud(dok);
    }

    @Override
    public void crmValitud(Crm amidEvent) {

    }

    /**
     * Shows the actions for one document. Delete, send and copy are enabled from the document's
     * own checks, and copy is hidden for liik 7. The pending toggle needs extra database checks
     * below.
     */
    @Override
    public void dokumendiMenüü(Dokument dok, View view) {
        PopupMenu menu = new PopupMenu(context, view);
        menu.getMenuInflater().inflate(R.menu.dokument_context_menu, menu.getMenu());
        menu.getMenu().findItem(R.id.menuItemMuudaDokPealdist).setVisible(false);
        menu.getMenu().findItem(R.id.menuItemMuudaDokSisu).setVisible(false);
        menu.getMenu().findItem(R.id.menuItemPrint).setVisible(false);
        menu.getMenu().findItem(R.id.menuItemJaga).setVisible(false);
        menu.getMenu().findItem(R.id.menuItemKustutaDokument).setEnabled(dok.kasVõibMuuta());
        menu.getMenu().findItem(R.id.menuItemSaadaDokument).setEnabled(dok.kasVõibSaata());
        menu.getMenu().findItem(R.id.menuItemKasutaUueAlusena).setVisible(dok.liik != 7);
        menu.getMenu().findItem(R.id.menuItemKasutaUueAlusena).setEnabled(dok.kasVõibKopeerida());

        // Starts from kasVõibMuuta; liik 8 always disables the pending toggle.
        boolean kasVõibMuuta = dok.kasVõibMuuta();
        if (dok.liik == 8)
            kasVõibMuuta = false;

        try {
            TellikmaDB db = TellikmaDB.getInstance(context);

            // Loads the client and the document rows. setRead stores those rows on the dok object
            // that was passed in.
            if (kasVõibMuuta) {
                Klient klient = db.getKlient(dok.kliendikood);
                dok.setRead(db.getDokumendiRead(dok.ID));

                // Except for liik 11 and 12, the order sum must suffice for the client. For
                // example, an editable liik 5 document whose sum is too small becomes false here.
                if (dok.liik != 11 && dok.liik != 12)
                    kasVõibMuuta = dok.kasSummaPiisav(klient);

                // A survey-linked document overrides the sum result. When Seaded.kasMobec() is
                // true, it must have one answer per question (for example 4 of 5 answers gives
                // false). Otherwise the value is forced to true.
                if (dok.gallupID > 0)
                    if (Seaded.kasMobec()) {
                        Gallup küsitlus = db.getKüsitlus(dok.gallupID, true);
                        ArrayList<GallupiVastus> vastused = db.getGallupiVastused(dok.ID);
                        int küsimusteArv = küsitlus.küsimused.size();
                        kasVõibMuuta = vastused.size() == küsimusteArv;
                    } else
                        kasVõibMuuta = true;
            }
        } catch (Exception ex) {
        }

        // Shown as checked when the document's olek is 1.
        menu.getMenu().findItem(R.id.menuItemOotel).setChecked(dok.olek == 1);
        menu.getMenu().findItem(R.id.menuItemOotel).setEnabled(kasVõibMuuta);
        menu.getMenu().findItem(R.id.menuItemKustutaDokument).setOnMenuItemClickListener(menuItem -> {
            if (listener != null)
                listener.kustutaDokument(dok);
            return true;
        });

        menu.getMenu().findItem(R.id.menuItemSaadaDokument).setOnMenuItemClickListener(menuItem -> {
            if (listener != null)
                listener.saadaDokument(dok);
            return true;
        });
        menu.getMenu().findItem(R.id.menuItemKasutaUueAlusena).setOnMenuItemClickListener(menuItem -> {
            if (listener != null)
                listener.kopeeriDokument(dok);
            return true;
        });

        // The checked state is flipped by hand, and the new state is what gets passed to mustand.
        menu.getMenu().findItem(R.id.menuItemOotel).setOnMenuItemClickListener(menuItem -> {
            menuItem.setChecked(!menuItem.isChecked());
            if (listener != null)
                listener.mustand(dok, menuItem.isChecked());
            return true;
        });

        menu.show();
    }

    @Override
    public void kustutaCrm(Crm crm) {

    }

    @Override
    public void lõpetaCrm(Crm crm) {

    }

    /**
     * Routes to the same listener method as dokumentValitud.
     */
    @Override
    public void valitud(Dokument dokument) {
        if (listener != null)
            listener.dokumentValitud(dokument);
    }

    @Override
    public void piltValitud(Pilt pilt) {
        if (listener != null)
            listener.piltValitud(pilt);
    }

    /**
     * The HTML first goes through Util.htmlThemeVärvid, then loads with a null base URL.
     */
    public void bindHtmlInfo(String html) {
        webViewKliendiInfo.loadDataWithBaseURL(null, Util.htmlThemeVärvid(context, html), "text/html", "utf-8", null);
    }

    /**
     * A null or empty list hides the section, but the adapter is still bound with the value given.
     */
    public void bindSaatmataDokumendid(ArrayList<Dokument> dokumendid) {
        Util.transition((ViewGroup) rootView.findViewById(R.id.viewRoot));
        rootView.findViewById(R.id.viewSaatmataDokumendid).setVisibility(dokumendid != null && dokumendid.size() > 0 ? View.VISIBLE : View.GONE);
        saatmataDokumendidAdapter.bind(dokumendid);
    }

    /**
     * Only runs Util.transition on the root, so the contacts view's layout change goes through it.
     */
    @Override
    public void kontaktid() {
        Util.transition((ViewGroup) rootView.findViewById(R.id.viewRoot));
    }

    public interface KlientViewListener {
        void kopeeriDokument(Dokument dok);

        void kustutaCrm(Crm item);

        void dokumentValitud(Dokument dok);

        void kustutaDokument(Dokument dok);

        /**
         * liik is the value from getCrmLiik: 1 for a visit, 2 for a call.
         */
        void alustaCrm(int liik);

        void lõpetaCrm();

        void kustutaAktiivneCrm();

        void lisainfoMuutus(String toString);

        void uusTellimus();

        void uusKüsitlus();

        /**
         * Called with the date chosen in kuupäevaValik.
         */
        void järgmineVisiit(Date kuupäev);

        void piltValitud(Pilt pilt);

        /**
         * ootel is the pending item's checked state after the toggle.
         */
        void mustand(Dokument dok, boolean ootel);

        void saadaDokument(Dokument dok);
    }
}
