/*
 * Shows the stored documents in a list filtered by a date picker and a checkbox, and lets the user
 * open, edit, copy, delete, toggle, send, print or share them. Each step that changes data ends in
 * kuvaDokumendid, which rebuilds the list adapter from TellikmaDB and keeps the scroll position.
 * Sending goes through two TelliKmaServer fields, one for a single document and one for a batch.
 * Each new send clears the previous listener, and onStop clears both, so late results do not reach
 * a stopped fragment. The database handle is fetched in onCreate, and every later handler relies
 * on it.
 */
package kma.tellikma;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import kma.tellikma.common.BaseFragment;
import kma.tellikma.controls.DokumendiKopeerimiseDialog;
import kma.tellikma.controls.KuupaevaValik;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.Gallup;
import kma.tellikma.data.GallupiVastus;
import kma.tellikma.data.KasutajadDB;
import kma.tellikma.data.Klient;
import kma.tellikma.data.TelliKmaServer;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.usecase.FailiHaldus;

public class DokumendidFragment extends BaseFragment {

    private ListView listTellimused;
    private Button buttonSaadaTellimused;
    private Button buttonAruanne;
    private CheckBox checkBoxSaatmata;
    private KuupaevaValik kuupäevaValik;

    /**
     * Kept as a field so its listener can be cleared when a new batch starts or the fragment
     * stops; saadaDokumentServer below plays the same role for single sends.
     */
    TelliKmaServer saadaDokumendidServer;
    TelliKmaServer saadaDokumentServer;

    /**
     * Assigned in onCreate; the list, menu and report handlers assume it is already set.
     */
    TellikmaDB db = null;

    public static Fragment newInstance() {
        return new DokumendidFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db = TellikmaDB.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dokumendid, container, false);

        findViews(view);
        setEvents();

        registerForContextMenu(listTellimused);

        // Either rule alone hides the send-all button: the user may neither create documents nor
        // send surveys, or the app is not in Telema mode and a visit is required.
        if (!Seaded.kasutaja.kasVõibDokumentiTeha() &&
                !Seaded.kasutaja.dokGallup) {
            buttonSaadaTellimused.setVisibility(View.INVISIBLE);
        }

        if (!Seaded.kasTelema && Seaded.kasutaja.visiitKohustuslik) {
            buttonSaadaTellimused.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    @Override
    public void onStop() {
        if (saadaDokumentServer != null)
            saadaDokumentServer.setListener(null);
        if (saadaDokumendidServer != null)
            saadaDokumendidServer.setListener(null);
        super.onStop();
    }

    /**
     * Reloads the list on returning to this screen, so changes made in a pushed screen appear.
     */
    @Override
    public void onPop() {
        uuenda();
    }

    private void findViews(View view) {
        // Find views from resources
        listTellimused = view.findViewById(R.id.listViewTellimused);
        buttonSaadaTellimused = view.findViewById(R.id.buttonSaadaTellimused);
        buttonAruanne = view.findViewById(R.id.buttonAruanne);
        checkBoxSaatmata = view.findViewById(R.id.checkBoxSaatmata);
        kuupäevaValik = view.findViewById(R.id.kuupäevaValik);
    }

    private void setEvents() {
        // A nonzero gallupID opens the questionnaire whatever the kind. Otherwise kind 8 opens
        // client editing, kinds 11 and 12 open their own screens, and any other kind opens the
        // general document screen.
        listTellimused.setOnItemClickListener((parent, view, position, id) -> {
            Dokument dok = (Dokument) parent.getItemAtPosition(position);
            if (dok.gallupID != 0) {
                getScreenNavigator().navigateKüsitlus(dok.gallupID, dok.crm, dok.kliendikood);
            } else {
                if (dok.liik == 8) {
                    getScreenNavigator().navigateKlientEdit(dok.ID, null);
                } else if (dok.liik == 11) {
                    getScreenNavigator().navigateOOSDokument(dok.ID, null, null);
                } else if (dok.liik == 12) {
                    getScreenNavigator().navigateHinnauuring(dok.ID, null, null);
                } else if (dok.gallupID == 0) {
                    getScreenNavigator().navigateDokument(dok.ID);
                }
            }
        });

        buttonSaadaTellimused.setOnClickListener(view1 -> {
            // Sending everything runs only after the user confirms.
            küsiKinnitust(R.string.saadaDokumendid, this::saadaDokumendidAsync);
        });

        buttonAruanne.setOnClickListener(view12 -> näitaAruannet());

        // Both the checkbox and the date picker re-query the list, because they are the two
        // filters passed to getDokumendid.
        checkBoxSaatmata.setOnClickListener(view1 -> kuvaDokumendid());

        kuupäevaValik.setListener(date -> kuvaDokumendid());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        getActivity().getMenuInflater().inflate(R.menu.dokument_context_menu, menu);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Dokument dok = (Dokument) listTellimused.getItemAtPosition(info.position);
        // active decides whether the toggle item is shown. It starts from kasVõibMuuta and is
        // forced off for kind 8.
        boolean active = dok.kasVõibMuuta();
        if (dok.liik == 8) active = false;
        if (active) {
            try {
                // The client is loaded and the rows are attached because kasSummaPiisav checks the
                // sum against the client; kinds 11 and 12 skip that check.
                Klient klient = db.getKlient(dok.kliendikood);
                dok.setRead(db.getDokumendiRead(dok.ID));
                if (dok.liik != 11 && dok.liik != 12) {
                    active = dok.kasSummaPiisav(klient);
                }
                // Survey documents override the sum result. In Mobec mode every question must have
                // an answer, so 5 questions with 4 answers gives false; otherwise it is true. If
                // any lookup throws, active keeps the value it had reached.
                if (dok.gallupID > 0) {
                    if (Seaded.kasMobec()) {
                        Gallup küs = db.getKüsitlus(dok.gallupID, true);
                        ArrayList<GallupiVastus> vastused = db.getGallupiVastused(dok.ID);
                        int nKüs = küs.küsimused.size();
                        int nVas = vastused.size();
                        active = nKüs == nVas;
                    } else {
                        active = true;
                    }
                }
            } catch (Exception e) {
            }
        }
        // The item is checked when the state is 1, which matches how onContextItemSelected turns
        // the check mark back into a state.
        menu.findItem(R.id.menuItemOotel).setChecked(dok.olek == 1);
        menu.findItem(R.id.menuItemOotel).setVisible(active);
        menu.findItem(R.id.menuItemSaadaDokument).setVisible(dok.kasVõibSaata());
        // Print and share need Telema mode, document-creation rights and kasVõibJagada. Copy,
        // header edit and content edit are hidden for kinds 7, 8, 11 and 12.
        menu.findItem(R.id.menuItemPrint).setVisible(Seaded.kasTelema && Seaded.kasutaja.kasVõibDokumentiTeha() && dok.kasVõibJagada());
        menu.findItem(R.id.menuItemJaga).setVisible(Seaded.kasTelema && Seaded.kasutaja.kasVõibDokumentiTeha() && dok.kasVõibJagada());
        menu.findItem(R.id.menuItemKasutaUueAlusena).setVisible(dok.liik != 7 && dok.liik != 11 && dok.liik != 12 && dok.liik != 8 && Seaded.kasutaja.kasVõibDokumentiTeha());
        menu.findItem(R.id.menuItemMuudaDokPealdist).setVisible(dok.liik != 7 && dok.liik != 11 && dok.liik != 12 && dok.liik != 8);
        menu.findItem(R.id.menuItemMuudaDokSisu).setVisible(dok.liik != 7 && dok.liik != 11 && dok.liik != 12 && dok.liik != 8);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The document is read from the current adapter at the position where the menu was opened.
        Dokument dok = (Dokument) listTellimused.getAdapter().getItem(info.position);

        if (item.getItemId() == R.id.menuItemMuudaDokPealdist) {
            näitaTellimust(dok);
            return true;
        }

        if (item.getItemId() == R.id.menuItemMuudaDokSisu) {
            getScreenNavigator().navigateDokumendiSisu(dok.ID);
            return true;
        }

        if (item.getItemId() == R.id.menuItemKustutaDokument) {
            // The row is deleted only after the user confirms, and the list is then reloaded.
            küsiKinnitust(R.string.teade_kustutadaDokument, () -> {
                db.kustutaDokument(dok.ID);
                kuvaDokumendid();
            });
            return true;
        }

        if (item.getItemId() == R.id.menuItemOotel) {
            if (dok.kasVõibMuuta()) {
                // Toggling flips the check mark and writes state 1 when checked or 0 when not;
                // nothing happens unless kasVõibMuuta allows it.
                item.setChecked(!item.isChecked());
                dok.olek = item.isChecked() ? 1 : 0;

                //arve puhul anname dokumendile järjekorranumbri.
                if (dok.liik == 3 && dok.olek == 0 && (dok.dokNr == null || dok.dokNr.length() == 0)) {
                    // Only a kind 3 document that is set to state 0 with an empty dokNr takes the
                    // next number from KasutajadDB. In Telema mode, if kasArveUnikaalne rejects
                    // that number, the list is reloaded and nothing is saved, so the toggled state
                    // is dropped.
                    KasutajadDB aDB = new KasutajadDB(getContext());
                    String järgmineArveNr = aDB.getJärgmineArveNr();
                    if (Seaded.kasTelema && !db.kasArveUnikaalne(dok, järgmineArveNr)) {
                        kuvaDokumendid();
                        return true;
                    }

                    dok.dokNr = "" + järgmineArveNr;
                }

                // Setting state 0 stamps the current time as the document time before saving.
                if (dok.olek == 0) dok.aeg = System.currentTimeMillis();

                db.salvestaDokument(dok);
                kuvaDokumendid();
            }
            return true;
        }

        if (item.getItemId() == R.id.menuItemSaadaDokument) {
            // Only states 0 and 3 can be sent; for other states the item just consumes the click.
            if (dok.olek == 0 || dok.olek == 3)
                küsiKinnitust(R.string.saadaDokument, () -> {
                    saadaDokumentAsync(dok);
                });
            return true;
        }
        if (item.getItemId() == R.id.menuItemPrint) {
            prindiDokumentBlueTxt(dok);
            return true;
        }
        if (item.getItemId() == R.id.menuItemJaga) {
            jagaDokument(dok);
            return true;
        }
        if (item.getItemId() == R.id.menuItemKasutaUueAlusena) {
            koopeerimiDokument(dok);
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void uuenda() {
        kuvaDokumendid();
    }

    private void koopeerimiDokument(Dokument dok) {
        // Copying stops when Util.päevaAlustamiseHoiatus returns false.
        if (!Util.päevaAlustamiseHoiatus(getActivity())) return;

        DokumendiKopeerimiseDialog dialog = DokumendiKopeerimiseDialog
                .newInstance(dok.kliendikood, dok.liik);
        // A null client means no target was picked. Otherwise salvestaUusDokument builds a new
        // document from dok.ID with the chosen time and copy flag. The new document is opened if
        // one is returned, and the list is reloaded if not.
        dialog.setListener((klient, kasKoopia, aeg) -> {
            if (klient != null) {
                Dokument uus = db.salvestaUusDokument(dok.ID, aeg, kasKoopia, klient.kood);
                if (uus != null)
                    näitaTellimust(uus);
                else
                    kuvaDokumendid();
            }
        });
        dialog.show(getChildFragmentManager(), "dokumendi_kopeerimis_dialog");
    }

    private void saadaDokumentAsync(final Dokument dokument) {
        if (saadaDokumentServer != null)
            saadaDokumentServer.setListener(null);
        saadaDokumentServer = getUusTelliKmaServer(true);
        saadaDokumentServer.setListener(new TelliKmaServer.VeebiserverListener() {
            @Override
            public void onResult(Object data) {
                kuvaDokumendid();
            }

            @Override
            public void onError(Exception ex) {
                // Unlike the batch send, an error here is only reported and the list is not
                // reloaded.
                exception(ex);
            }
        });

        // The wait window appears before the request starts.
        näitaOotamiseAkent();
        saadaDokumentServer.saadaDokument(dokument);
    }

    private void näitaTellimust(Dokument dok) {
        getScreenNavigator().navigateDokument(dok.ID);
    }

    private void saadaDokumendidAsync() {
        if (saadaDokumendidServer != null)
            saadaDokumendidServer.setListener(null);
        saadaDokumendidServer = getUusTelliKmaServer(true);
        saadaDokumendidServer.setListener(new TelliKmaServer.VeebiserverListener() {
            @Override
            public void onResult(Object data) {
                kuvaDokumendid();
            }

            @Override
            public void onError(Exception ex) {
                kuvaDokumendid();
                exception(ex);
            }
        });

        // A document is sent only if all of these hold: it is in state 0 or 3; it is a survey or
        // the user may create documents; it is not a survey (gallupID <= 0) or the user has
        // dokGallup; and it is not kind 8 unless dokKliendikontakt is set. For example, a state 0
        // kind 8 document with gallupID 0 is skipped when dokKliendikontakt is false.
        ArrayList<Dokument> saadetavad = new ArrayList<>();

        for (Dokument dok : db.getDokumendid()) {
            if (dok.olek == 0 || dok.olek == 3) {
                if (dok.gallupID != 0 || Seaded.kasutaja.kasVõibDokumentiTeha()) {
                    if (dok.gallupID <= 0 || Seaded.kasutaja.dokGallup) {
                        if (dok.liik != 8 || Seaded.kasutaja.dokKliendikontakt) {
                            saadetavad.add(dok);
                        }
                    }
                }
            }
        }

        näitaOotamiseAkent();
        saadaDokumendidServer.saadaDokumendid(saadetavad);
    }

    private void kuvaDokumendid() {
        // The first visible row and its pixel offset are captured before the adapter is replaced
        // and restored afterwards, so the list does not jump. A missing first child counts as
        // offset 0.
        int valitudIndeks = listTellimused.getFirstVisiblePosition();
        View valitudVaade = listTellimused.getChildAt(0);
        int valitudYlaNihe = valitudVaade == null ? 0 : valitudVaade.getTop();

        try {
            // With no date chosen, 0 is passed as the date filter.
            long kpv = kuupäevaValik.kpv == null ? 0 : kuupäevaValik.kpv.getTime();
            DokumentAdapter adapter = new DokumentAdapter(getContext(), R.layout.item_tellimus);
            adapter.addAll(db.getDokumendid(null, 0, checkBoxSaatmata.isChecked(), kpv));

            listTellimused.setAdapter(adapter);
        } catch (Exception e) {
            // On failure the previous adapter stays, and the scroll position is still restored.
            exception(e);
        }

        listTellimused.setSelectionFromTop(valitudIndeks, valitudYlaNihe);
    }

    private void jagaDokument(Dokument dok) {
        // Only documents that kasVõibJagada allows are shared; an empty plain print ends without
        // any message.
        if (dok == null || !dok.kasVõibJagada()) return;

        try {
            String htmlDokument = Printimine.getTelemaDokPrint(dok.ID, getActivity(), false);
            if (htmlDokument.length() == 0) return;

            // The plain print (flag false) is written to a file that is attached to the share
            // intent. The message body uses the flag-true print inside a pre block with a 20px
            // font.
            File fail = FailiHaldus.salvestaSdcardFaili(htmlDokument, "invoice.txt");

            htmlDokument = "<html><body style=\"margin:0;padding:0\"><pre><span style=\"font-size: 20px\">" + Printimine.getTelemaDokPrint(dok.ID, getActivity(), true);
            htmlDokument += "</span></pre></body></html>";

            Intent saadaIntent = Util.getJagamisIntent(getActivity(), fail, "text/html");
            saadaIntent.putExtra(Intent.EXTRA_TEXT, htmlDokument);
            startActivity(saadaIntent);

            // The document is marked printed, saved and the list reloaded as soon as the share
            // activity starts, whether or not the user completes the share.
            dok.kasPrinditud = true;
            db.salvestaDokument(dok);
            kuvaDokumendid();

        } catch (Exception e) {
            exception(e);
        }
    }

    private void prindiDokumentBlueTxt(Dokument dok) {
        if (dok == null || !dok.kasVõibJagada()) return;

        try {
            // Bluetooth is switched on first. The plain print text then goes as a print request to
            // an external service package, followed by a stop request to the same package.
            Util.enableBluetooth(getActivity());
            Intent i = new Intent("com.mymobilegear.bluetxt.intent.action.ACTION_PRINT_TEXT");
            i.setPackage("com.mymobilegear.bluetxt");
            i.putExtra("text", Printimine.getTelemaDokPrint(dok.ID, getActivity(), false));
            getActivity().startService(i);
            i = new Intent("com.mymobilegear.bluetxt.intent.action.ACTION_STOP");
            i.setPackage("com.mymobilegear.bluetxt");
            getActivity().startService(i);
        } catch (Exception e) {
            exception(e);
        }
    }

    protected void näitaAruannet() {
        final AppCompatDialog dialog = new AppCompatDialog(getActivity());
        dialog.setContentView(R.layout.aruanne);
        dialog.setTitle(getString(R.string.aruanne));
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        TextView textPäevaSumma = dialog.findViewById(R.id.textPäevaSumma);
        TextView textNädalaSumma = dialog.findViewById(R.id.textNädalaSumma);
        TextView textKuuSumma = dialog.findViewById(R.id.textKuuSumma);

        Calendar kuupäev = Calendar.getInstance();
        // Today is cut to the start of the day, so the day, week and month totals all begin at
        // midnight.
        long tna = Util.getDateOnlyMillis(System.currentTimeMillis());
        kuupäev.setTimeInMillis(tna);
        // Monday = 1 ... Sunday = 7
        int praegunePäevNädalas = kuupäev.get(Calendar.DAY_OF_WEEK);
        // Calendar counts Sunday as 1 and Monday as 2, so subtracting one and mapping Sunday to 7
        // gives Monday-first numbering. For example, Wednesday is 4 and becomes 3, so the week
        // start is today plus 1 - 3, which is two days back, a Monday. Sunday becomes 7 and moves
        // back six days.
        if (praegunePäevNädalas != Calendar.SUNDAY)
            praegunePäevNädalas -= 1;
        else
            praegunePäevNädalas = 7;

        Calendar nädalaEsimenePäev = (Calendar) kuupäev.clone();
        nädalaEsimenePäev.add(Calendar.DAY_OF_MONTH, 1 - praegunePäevNädalas);
        Calendar kuuEsimenePäev = (Calendar) kuupäev.clone();
        // Subtracting (day of month - 1) lands on the 1st; the 15th moves back 14 days.
        kuuEsimenePäev.add(Calendar.DAY_OF_MONTH, 1 - kuupäev.get(Calendar.DAY_OF_MONTH));

        try {
            // Each total covers documents from the given start onward. On failure only the message
            // is logged, and fields not yet set keep their layout text.
            double summa = db.getDokumentideSummaAlates(kuupäev.getTimeInMillis());
            textPäevaSumma.setText(Seaded.numberViewFormat.format(summa));

            summa = db.getDokumentideSummaAlates(nädalaEsimenePäev.getTimeInMillis());
            textNädalaSumma.setText(Seaded.numberViewFormat.format(summa));

            summa = db.getDokumentideSummaAlates(kuuEsimenePäev.getTimeInMillis());
            textKuuSumma.setText(Seaded.numberViewFormat.format(summa));

        } catch (Exception e) {
            Util.log(e.getMessage());
        }

        dialog.show();
    }
}
