/*
 * Shows a Dokument together with its Klient on one inflated screen and passes every user action to
 * a DokumentViewListener. The constructor inflates the layout, looks up the child views and sets
 * up the two spinner adapters and the lisainfo hints, then attaches the event handlers. bind fills
 * the screen and applies the visibility and enabled rules taken from Seaded, the Dokument state
 * and the client's document types. bindSumma and bindTarneviisid update the totals and the
 * delivery-method spinner separately. Each handler checks whether a listener has been set, so
 * actions before setListener are dropped.
 */
package kma.tellikma.tellimused;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import kma.tellikma.OmaKeyboardManager;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.controls.BaseViewMVC;
import kma.tellikma.controls.KuupaevaValik;
import kma.tellikma.data.DokLiik;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.Klient;
import kma.tellikma.data.Tarneviis;
import kma.tellikma.kliendid.KrediidiInfoView;
import kma.tellikma.usecase.DokLiigiSeadistus;
import kma.tellikma.usecase.DokProbleemid;

/**
 * Builds on BaseViewMVC, whose rootView field the constructor assigns before anything else reads
 * it.
 */
public class DokumentView extends BaseViewMVC {
    Button buttonDokumendiSisu, buttonKontrolliSaada, buttonSaada, buttonValmis, buttonLõpetaTelliKMA;
    /**
     * Public, so the owning code can read whether the send-later box is ticked; this class itself
     * only relabels a button from it.
     */
    public CheckBox checkSaadaHiljem;
    CheckBox checkSularaha, checkPrint;
    View viewArveAdnmed, viewTarneaeg, viewTarneviis;
    ImageButton buttonProbleem;
    /**
     * Public, so code outside the class can read or set these editors directly.
     */
    public EditText editMaksetingimus, editMakseviis, editAlgDok, editLisainfo, editLisainfo2, editLisainfo3;
    Spinner listDokLiigid, listTarneviis;
    KrediidiInfoView viewKrediidiInfo;
    public KuupaevaValik tarneKuupäevaValik;
    /**
     * May be null; every event handler checks it before calling.
     */
    DokumentViewListener listener;
    TextView textViewKliendiNimi, textViewKliendiLisainfo, textDokLiik, textProbleem;
    TextView textViewSumma, textViewSummaKM, textViewRidadeArv;

    Context context;

    /**
     * Starts empty; bind refills it on each call.
     */
    ArrayAdapter<DokLiik> dokLiigidAdapter;
    TarneviisAdapter tarneviisAdapter;

    /**
     * Created only when Seaded.kasTelema is set, and stays null otherwise.
     */
    OmaKeyboardManager keyboardManager;

    public DokumentView(LayoutInflater inflater, ViewGroup viewGroup) {
        context = inflater.getContext();

        // attachToRoot is false, so the caller is responsible for adding rootView to its parent.
        rootView = inflater.inflate(R.layout.tellimus, viewGroup, false);

        // Must exist before findViews runs, because findViews inserts its root view into the
        // layout.
        viewKrediidiInfo = new KrediidiInfoView(inflater, null);

        findViews(rootView);

        rootView.findViewById(R.id.cardKrediidiInfo).setVisibility(Seaded.kasTelema ? View.GONE : View.VISIBLE);

        // The closed spinner uses the bold row layout and the open dropdown uses the plain one.
        dokLiigidAdapter = new ArrayAdapter<>(context, R.layout.item_lihtne_bold);
        dokLiigidAdapter.setDropDownViewResource(R.layout.item_lihtne);
        listDokLiigid.setAdapter(dokLiigidAdapter);

        tarneviisAdapter = new TarneviisAdapter(context);
        tarneviisAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        listTarneviis.setAdapter(tarneviisAdapter);

        if (Seaded.kasTelema) {
            editLisainfo.setHint(context.getString(R.string.dokLisainfo1));
            editLisainfo2.setHint(context.getString(R.string.dokLisainfo2));
            editLisainfo3.setHint(context.getString(R.string.dokLisainfo3));
        } else { // sihitud lisainfo väljadeks
            // Each lisainfo editor is hidden unless its matching user flag is set.
            if (!Seaded.kasutaja.lisainfo1)
                editLisainfo.setVisibility(View.GONE);

            if (!Seaded.kasutaja.lisainfo2)
                editLisainfo2.setVisibility(View.GONE);

            if (!Seaded.kasutaja.lisainfo3)
                editLisainfo3.setVisibility(View.GONE);

            String lisainfoTekst1 = context.getString(R.string.Lattu);
            String lisainfoTekst2 = context.getString(R.string.Komplekteerijale);
            String lisainfoTekst3 = context.getString(R.string.Arvele);
            // A Seaded check swaps in other suffix texts for editors 2 and 3.
            if (Seaded.kasHammerJack()) {
                lisainfoTekst2 = context.getString(R.string.dokLisainfo2_1);
                lisainfoTekst3 = context.getString(R.string.dokLisainfo3_1);
            }
            // Appends a suffix to the hint defined in the layout, so a hint "X" becomes "X
            // (suffix)". Hidden editors get the suffix as well.
            editLisainfo.setHint(editLisainfo.getHint() + " (" + lisainfoTekst1 + ")");
            editLisainfo2.setHint(editLisainfo2.getHint() + " (" + lisainfoTekst2 + ")");
            editLisainfo3.setHint(editLisainfo3.getHint() + " (" + lisainfoTekst3 + ")");
        }

        tarneKuupäevaValik.setTühistatav(false);

        if (Seaded.kasTelema) {
            keyboardManager = new OmaKeyboardManager(context);
            // Only editMaksetingimus gets the custom keyboard, which is placed inside its own
            // container in the layout.
            keyboardManager.lisaLahter(editMaksetingimus, (ViewGroup) rootView.findViewById(R.id.viewMaksetingimusKeyboard));
        }

        // Starts hidden; bind shows it for a non-empty dok.tarneviis, and bindTarneviisid shows it
        // when it receives items.
        viewTarneviis.setVisibility(View.GONE);

        setEvents();
    }

    /**
     * Finds all child views in v. The credit-info container is looked up through rootView, which
     * is the same object when called from the constructor.
     */
    private void findViews(View v) {
        textViewKliendiNimi = v.findViewById(R.id.textViewKliendiNimi);
        textViewKliendiLisainfo = v.findViewById(R.id.textViewKliendiLisainfo);

        ((ViewGroup) rootView.findViewById(R.id.viewKrediidiInfo)).addView(
                viewKrediidiInfo.getRootView(),
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        textViewSumma = v.findViewById(R.id.textViewSumma);
        textViewSummaKM = v.findViewById(R.id.textViewSummaKM);
        textViewRidadeArv = v.findViewById(R.id.TextViewRidadeArv);

        editLisainfo = v.findViewById(R.id.editLisainfo);
        editLisainfo2 = v.findViewById(R.id.editLisainfo2);
        editLisainfo3 = v.findViewById(R.id.editLisainfo3);

        buttonDokumendiSisu = v.findViewById(R.id.buttonTellimuseSisu);
        listDokLiigid = v.findViewById(R.id.spinnerDokLiik);
        textDokLiik = v.findViewById(R.id.textDokLiik);
        buttonProbleem = v.findViewById(R.id.buttonProbleem);
        textProbleem = v.findViewById(R.id.textProbleem);
        buttonLõpetaTelliKMA = v.findViewById(R.id.buttonLõpetaTelliKMA);
        checkSaadaHiljem = v.findViewById(R.id.checkSaadaHiljem);
        buttonValmis = v.findViewById(R.id.buttonValmis);
        buttonSaada = v.findViewById(R.id.buttonSaada);

        buttonKontrolliSaada = v.findViewById(R.id.buttonKontrolliJaSaada);

        viewTarneaeg = v.findViewById(R.id.viewTarneaeg);
        viewArveAdnmed = v.findViewById(R.id.viewArveAndmed);
        editMaksetingimus = v.findViewById(R.id.editMaksetingimus);
        editMakseviis = v.findViewById(R.id.editMakseviis);
        editAlgDok = v.findViewById(R.id.editTellimus);

        checkSularaha = v.findViewById(R.id.checkBoxSularaha);
        checkPrint = v.findViewById(R.id.checkBoxPrint);
        tarneKuupäevaValik = v.findViewById(R.id.kuupäevaValik);

        viewTarneviis = v.findViewById(R.id.viewTarneviis);
        listTarneviis = v.findViewById(R.id.tarneValik);
    }


    /**
     * Wires each control to its listener callback; the only handler that works without a listener
     * is the send-later checkbox.
     */
    private void setEvents() {
        tarneKuupäevaValik.setListener(kpv -> {
            if (listener != null)
                listener.tarneKpvMuutus(kpv);
        });

        buttonDokumendiSisu.setOnClickListener(v -> {
            if (listener != null)
                listener.kuvaDokumendiSisu();
        });

        buttonLõpetaTelliKMA.setOnClickListener(v -> {
            if (listener != null)
                listener.lõpetaDokumentTelliKMA();
        });

        // Never calls the listener; it only switches the finish button's label between send-later
        // and send-now text.
        checkSaadaHiljem.setOnClickListener(v -> {
            buttonLõpetaTelliKMA.setText(context.getString(checkSaadaHiljem.isChecked() ? R.string.lõpetaSaadaHiljem : R.string.lõpetaSaada));
        });

        buttonValmis.setOnClickListener(v -> {
            if (listener != null)
                listener.dokumentValmis();
        });

        buttonSaada.setOnClickListener(v -> {
            if (listener != null)
                listener.saada();
        });

        buttonKontrolliSaada.setOnClickListener(v -> {
            if (listener != null)
                listener.kontrolliSaada();
        });

        checkSularaha.setOnClickListener(v -> {
            if (listener != null)
                listener.checkSularaha(checkSularaha.isChecked());
        });

        checkPrint.setOnClickListener(v -> {
            if (listener != null)
                listener.checkPrint(checkPrint.isChecked());
        });

        listDokLiigid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner holds DokLiik objects, so the cast is safe, and only the numeric
                // liikID is passed on.
                DokLiik liik = (DokLiik) listDokLiigid.getItemAtPosition(position);

                if (listener != null)
                    listener.liikMuutus(liik.liikID);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        buttonProbleem.setOnClickListener(v -> {
            if (listener != null)
                listener.probleem();
        });

        // One watcher is shared by six editors. afterTextChanged also fires for the setText calls
        // in bind, so tekstMuutus reaches an already-set listener while data is being bound.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (listener != null)
                    listener.tekstMuutus();
            }
        };

        editLisainfo.addTextChangedListener(textWatcher);
        editLisainfo2.addTextChangedListener(textWatcher);
        editLisainfo3.addTextChangedListener(textWatcher);
        editMaksetingimus.addTextChangedListener(textWatcher);
        editMakseviis.addTextChangedListener(textWatcher);
        editAlgDok.addTextChangedListener(textWatcher);
    }

    /**
     * Rebuilds the document-type choices, selects dok.liik among them, copies the Dokument fields
     * into the editors and applies button visibility and enabled state.
     */
    public void bind(Dokument dok, Klient klient) {
        ArrayList<DokLiik> dokLiigist = new ArrayList<>();

        // In kasTelema mode only IDs 1 and 3 can appear, gated by user flags. Otherwise the
        // client's dokumendiLiigid decides through DokLiigiSeadistus, and ID 10 depends on a user
        // flag.
        if (Seaded.kasTelema) {
            if (Seaded.kasutaja.dokTellimus) dokLiigist.add(new DokLiik(context, 1));
            if (Seaded.kasutaja.dokArve) dokLiigist.add(new DokLiik(context, 3));
        } else {
            if (DokLiigiSeadistus.dokTellimus(klient.dokumendiLiigid))
                dokLiigist.add(new DokLiik(context, 1));
            if (DokLiigiSeadistus.dokSoovituslikTellimus(klient.dokumendiLiigid))
                dokLiigist.add(new DokLiik(context, 2));
            if (DokLiigiSeadistus.dokArve(klient.dokumendiLiigid))
                dokLiigist.add(new DokLiik(context, 3));
            if (DokLiigiSeadistus.dokTagastusTaotlus(klient.dokumendiLiigid))
                dokLiigist.add(new DokLiik(context, 4));
            if (DokLiigiSeadistus.dokTagastus(klient.dokumendiLiigid))
                dokLiigist.add(new DokLiik(context, 5));
            if (DokLiigiSeadistus.dokLaoseisuReg(klient.dokumendiLiigid))
                dokLiigist.add(new DokLiik(context, 6));
            if (DokLiigiSeadistus.dokLäbiMüüdudKaubad(klient.dokumendiLiigid))
                dokLiigist.add(new DokLiik(context, 9));
            if (Seaded.kasutaja.väljapanekuinfo)
                dokLiigist.add(new DokLiik(context, 10));
        }

        // Clearing before addAll keeps repeated bind calls from piling up duplicate entries.
        dokLiigidAdapter.clear();
        dokLiigidAdapter.addAll(dokLiigist);
        dokLiigidAdapter.notifyDataSetChanged();

        // Selects the entry whose liikID equals dok.liik, without animation. If no entry matches,
        // setSelection is not called.
        for (DokLiik dokLiik : dokLiigist) {
            if (dokLiik.liikID == dok.liik) {
                listDokLiigid.setSelection(dokLiigist.indexOf(dokLiik), false);
            }
        }

        // Applies the section layout for dok.liik right away instead of waiting for the spinner's
        // selection callback.
        dokumendiLiikMuutus(dok.liik);

        // This label replaces the spinner when the document cannot be edited.
        textDokLiik.setText(DokLiik.getLiikTekst(context, dok.liik));

        kuvaProbleemiNupp(dok != null ? dok.liik : 0);
        kuvaprobleem(dok);

        textViewKliendiNimi.setText(klient.getHtmlNimi());
        // The client's lisainfo is rendered as HTML markup, not as plain text.
        textViewKliendiLisainfo.setText(Html.fromHtml(klient.lisainfo));
        viewKrediidiInfo.bindKlient(klient);

        editLisainfo.setText(dok.lisainfo);
        editLisainfo2.setText(dok.lisainfo2);
        editLisainfo3.setText(dok.lisainfo3);
        editMaksetingimus.setText(dok.maksetingimus);
        editMakseviis.setText(dok.makseviis);
        editAlgDok.setText(dok.algDokNr);
        checkSularaha.setChecked(dok.kasSularaha);
        checkPrint.setChecked(dok.kasPrindi);

        // dok.tarneaeg is taken as epoch milliseconds, which is what Date(long) expects.
        tarneKuupäevaValik.setKpv(new Date(dok.tarneaeg));

        // This only ever shows the section; nothing in bind hides it again.
        if (dok.tarneviis.length() > 0)
            viewTarneviis.setVisibility(View.VISIBLE);

        // The finish button, and the send-later box that mirrors it, appear only outside kasTelema
        // mode. Valmis and Saada appear only in kasTelema mode without laoseisuKontroll, and
        // KontrolliSaada appears whenever laoseisuKontroll is on. All of them require
        // kasVõibDokumentiTeha().
        buttonLõpetaTelliKMA.setVisibility(!Seaded.kasTelema && Seaded.kasutaja.kasVõibDokumentiTeha() ? View.VISIBLE : View.GONE);
        checkSaadaHiljem.setVisibility(buttonLõpetaTelliKMA.getVisibility());

        buttonValmis.setVisibility(Seaded.kasTelema && Seaded.kasutaja.kasVõibDokumentiTeha() && !Seaded.kasutaja.laoseisuKontroll ? View.VISIBLE : View.GONE);
        buttonSaada.setVisibility(Seaded.kasTelema && Seaded.kasutaja.kasVõibDokumentiTeha() && !Seaded.kasutaja.laoseisuKontroll ? View.VISIBLE : View.GONE);

        buttonKontrolliSaada.setVisibility(Seaded.kasutaja.kasVõibDokumentiTeha() && Seaded.kasutaja.laoseisuKontroll ? View.VISIBLE : View.GONE);

        // Example: olek 1 enables every button only if kasVõibMuuta() is true. olek 0 or 3 enable
        // Saada and KontrolliSaada regardless, and olek 2 disables them all.
        buttonLõpetaTelliKMA.setEnabled(dok.kasVõibMuuta() && dok.olek == 1);
        checkSaadaHiljem.setEnabled(buttonLõpetaTelliKMA.isEnabled());
        buttonValmis.setEnabled(dok.kasVõibMuuta() && dok.olek == 1);
        buttonSaada.setEnabled((dok.kasVõibMuuta() && dok.olek == 1) || (dok.olek == 0) || (dok.olek == 3));
        buttonKontrolliSaada.setEnabled(((dok.kasVõibMuuta() && dok.olek == 1) || (dok.olek == 0) || (dok.olek == 3)));

        // INVISIBLE keeps the button's space in the layout, and it overrides the visibility set
        // above.
        if (Seaded.kasTelema) {
            if (dok.crm > 0)
                buttonSaada.setVisibility(View.INVISIBLE);
        } else {
            if (Seaded.kasutaja.visiitKohustuslik && !Seaded.kasEstover() && !Seaded.kasNicorex())
                buttonSaada.setVisibility(View.INVISIBLE);
        }

        // The print box is shown only when a Seaded check passes.
        checkPrint.setVisibility(Seaded.kasHammerJack() ? View.VISIBLE : View.GONE);

        // olek 2 shows the stored saatmiseAeg, formatted as day.month.year followed by the time.
        if (dok.olek == 2) {
            rootView.findViewById(R.id.viewSaadetud).setVisibility(View.VISIBLE);
            String saadetudText = (String) DateFormat.format("dd.MM.yyyy   kk:mm:ss", new Date(dok.saatmiseAeg));
            ((TextView) rootView.findViewById(R.id.textSaadetud)).setText(saadetudText);
        } else {
            rootView.findViewById(R.id.viewSaadetud).setVisibility(View.GONE);
        }

        // Controls are only switched off here. Nothing in bind switches them back on, so a later
        // bind on the same view keeps them disabled.
        if (!dok.kasVõibMuuta()) {
            listDokLiigid.setEnabled(false);
            listDokLiigid.setVisibility(View.GONE);
            textDokLiik.setVisibility(View.VISIBLE);
            editMaksetingimus.setEnabled(false);
            editMakseviis.setEnabled(false);
            editAlgDok.setEnabled(false);
            editLisainfo.setEnabled(false);
            editLisainfo2.setEnabled(false);
            editLisainfo3.setEnabled(false);
            checkSularaha.setEnabled(false);
            checkPrint.setEnabled(false);
            tarneKuupäevaValik.setEnabled(false);
            listTarneviis.setEnabled(false);
            buttonProbleem.setEnabled(false);
        }
    }

    /**
     * tarneKpvMuutus is called both from the date picker and when a chosen delivery method carries
     * a date.
     */
    public interface DokumentViewListener {
        void lõpetaDokumentTelliKMA();

        void kuvaDokumendiSisu();

        void dokumentValmis();

        void saada();

        void liikMuutus(int liik);

        void probleem();

        void tarneKpvMuutus(Date kpv);

        void tekstMuutus();

        void kontrolliSaada();

        void tarneviisMuutus(Tarneviis item);

        void checkSularaha(boolean aktiivne);

        void checkPrint(boolean checked);
    }

    public void setListener(DokumentViewListener listener) {
        this.listener = listener;
    }

    /**
     * Both sums are formatted with Seaded.numberViewFormat. With rv equal to 0, the contents
     * button shows the add-goods text instead of the contents text.
     */
    public void bindSumma(double sum, double sumakm, int rv) {
        textViewSumma.setText(Seaded.numberViewFormat.format(sum));
        textViewSummaKM.setText(Seaded.numberViewFormat.format(sumakm));
        textViewRidadeArv.setText(String.valueOf(rv));
        buttonDokumendiSisu.setText(context.getString(rv == 0 ? R.string.lisakaup : R.string.dokumendiSisu));
    }

    /**
     * In kasTelema mode, liik 3 shows viewArveAdnmed and hides viewTarneaeg, and any other liik
     * does the opposite. Outside that mode viewArveAdnmed is always hidden.
     */
    public void dokumendiLiikMuutus(int dokLiik) {
        if (Seaded.kasTelema) {
            if (dokLiik == 3) {
                viewArveAdnmed.setVisibility(View.VISIBLE);
                viewTarneaeg.setVisibility(View.GONE);
            } else {
                viewArveAdnmed.setVisibility(View.GONE);
                viewTarneaeg.setVisibility(View.VISIBLE);
            }
        } else {
            viewArveAdnmed.setVisibility(View.GONE);
        }

        // The cash box is shown only for liik 1 in kasTelema mode.
        if (Seaded.kasTelema && dokLiik == 1) {
            checkSularaha.setVisibility(View.VISIBLE);
        } else {
            checkSularaha.setVisibility(View.GONE);
        }


        kuvaProbleemiNupp(dokLiik);
    }

    public void kuvaProbleemiNupp(int dokLiik) {
        // The problem button is shown only when DokProbleemid lists at least one problem for this
        // type.
        buttonProbleem.setVisibility(DokProbleemid.getProbleemid(dokLiik).size() > 0 ? View.VISIBLE : View.GONE);
    }

    public void kuvaprobleem(Dokument dok) {
        // A null dok leaves the text empty, which hides the view.
        String probleem = "";

        if (dok != null)
            probleem = dok.probleem;

        textProbleem.setText(probleem);
        textProbleem.setVisibility(probleem.length() > 0 ? View.VISIBLE : View.GONE);
    }

    public void bindTarneviisid(ArrayList<Tarneviis> tarneviisid, String valitudID) {
        // A null or empty list returns early, leaving the earlier items and the current visibility
        // unchanged.
        if (tarneviisid == null || tarneviisid.size() == 0) return;

        // Detaching the listener first keeps the repopulation and the restored selection from
        // calling tarneviisMuutus.
        listTarneviis.setOnItemSelectedListener(null);
        tarneviisAdapter.clear();
        tarneviisAdapter.addAll(tarneviisid);
        tarneviisAdapter.notifyDataSetChanged();

        viewTarneviis.setVisibility(View.VISIBLE);

        boolean leitud = false;
        for (Tarneviis tarneviis : tarneviisid) {
            // A null valitudID matches nothing, because String.equals(null) is false.
            if (tarneviis.kood.equals(valitudID)) {
                leitud = true;
                // The selection is applied after the spinner has laid out, and the listener is
                // attached only afterwards, so restoring the saved choice does not fire
                // tarneviisMuutus or overwrite the delivery date. If no item's kood matches
                // valitudID, the listener is attached after layout without changing the selection.
                listTarneviis.post(() -> {
                    listTarneviis.setSelection(tarneviisid.indexOf(tarneviis), false);
                    listTarneviis.setOnItemSelectedListener(tarneviisListener);
                });
            }
        }
        if (!leitud)
            listTarneviis.post(() -> listTarneviis.setOnItemSelectedListener(tarneviisListener));
    }

    /**
     * Forwards the chosen Tarneviis. If the item carries a positive tarneaeg, it also moves the
     * date picker to that date; with tarneaeg 0 the date is left as it was.
     */
    AdapterView.OnItemSelectedListener tarneviisListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Tarneviis item = (Tarneviis) listTarneviis.getItemAtPosition(position);

            if (listener != null)
                listener.tarneviisMuutus(item);

            if (item.tarneaeg > 0) {
                tarneKuupäevaValik.setKpv(new Date(item.tarneaeg));
                if (listener != null) {
                    // Reports the picker's kpv after setKpv, so the listener receives the value
                    // the picker actually holds.
                    listener.tarneKpvMuutus(tarneKuupäevaValik.kpv);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Passes 0 as the row resource because both row methods are overridden and inflate item_lihtne
     * themselves.
     */
    public class TarneviisAdapter extends ArrayAdapter<Tarneviis> {
        public TarneviisAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent, false);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent, true);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent, boolean dropdown) {
            // Reuses convertView when one is given and inflates a new row only when it is null.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_lihtne, null);
            }

            Tarneviis item = getItem(position);

            TextView textNimetus = (TextView) convertView.findViewById(R.id.textNimetus);

            String nimetus = item.toString();

            // Only dropdown rows get the formatted date appended. The closed spinner shows just
            // the name, for example "Name (date)" in the list versus "Name" when closed.
            if (dropdown && item.tarneaeg > 0)
                nimetus += " (" + Util.formatKpv(item.tarneaeg) + ")";

            textNimetus.setText(nimetus);

            return convertView;
        }
    }
}
