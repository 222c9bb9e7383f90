/*
 * A list row for one product in a price survey, showing its name, codes, last surveyed price and
 * date, and an inline price field tied to the document's row for that product. setKaup rebinds the
 * view to a product, loading its row and recent history from the database, so one view can be
 * reused for different products. Typing or copying a price calls salvesta, which stores the row
 * when kasHinnauuringSisestatud holds and otherwise deletes it, then updates the price text and
 * background. The static avatudLahtriKaup records which product's field is open across all rows,
 * so a rebound row reopens its field.
 */
package kma.tellikma.muugiedendus;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kma.tellikma.OmaKeyboardManager;
import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.TellikmaTheme;
import kma.tellikma.Viga;
import kma.tellikma.data.DokumendiRida;
import kma.tellikma.data.Dokument;
import kma.tellikma.data.Kaup;
import kma.tellikma.data.TellikmaDB;

public class HinnaRidaView extends LinearLayout
{
    TellikmaDB db = null;
    OmaKeyboardManager keyboardManager;

    View viewHind;
    View viewTeineRida;

    ViewGroup viewRida;
    TextView textNimetus;
    TextView textJoonkood;
    TextView textKaubakood;
    TextView textViimaneKpv;
    TextView textViimaneHind;
    ImageButton buttonKopeeri;
    TextView textHind;
    EditText editHind;

    /**
     * Gets next-product, field-shown and row-click events; every call is null-checked, so setting
     * it is optional.
     */
    HinnaRidaViewListener listener;
    HinnauuringuDokumentView.HinnaAdapter adapter;

    Dokument dokument;
    Kaup kaup;
    DokumendiRida dokumendiRida;

    // Kaup, mille hinna lahter on praegu avatud
    static Kaup avatudLahtriKaup;

    ColorStateList vaikimisiVärv;

    public HinnaRidaView(Context context, Dokument dokument, HinnauuringuDokumentView.HinnaAdapter adapter)
    {
        super(context);
        this.dokument = dokument;
        this.adapter = adapter;
        init(context);
    }

    private void init(Context context)
    {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.item_hinnauuring, this);

        db = TellikmaDB.getInstance(context);
        findViews();
        setEvents();
        buttonKopeeri.setFocusable(false);

        // keyboardManager is not created yet at this point, which is why peidaHinnaLahter
        // null-checks it.
        peidaHinnaLahter();

        keyboardManager = new OmaKeyboardManager(getContext());
        keyboardManager.lisaKiirsisestusKlaviatuur(viewRida);
        // When the quick-entry keyboard signals next, the listener is told to move on from this
        // product.
        keyboardManager.setListener(() ->
        {
            if(listener != null)
                listener.järgmine(kaup);
        });

        // Nimetuse vaikimisi tekstivärv, kui kaubal oma värvi pole
        if(vaikimisiVärv == null)
            vaikimisiVärv = textNimetus.getTextColors();
    }

    private void findViews()
    {
        viewRida = (ViewGroup)findViewById(R.id.viewRida);
        textNimetus = (TextView) findViewById(R.id.textNimetus);
        textJoonkood = (TextView) findViewById(R.id.textJoonkood);
        textKaubakood = (TextView) findViewById(R.id.textKaubakood);
        textViimaneKpv = (TextView) findViewById(R.id.textViimaneKpv);
        textViimaneHind = (TextView) findViewById(R.id.textViimaneHind);
        buttonKopeeri = (ImageButton) findViewById(R.id.buttonKopeeri);
        textHind = (TextView) findViewById(R.id.textHind);
        editHind = (EditText) findViewById(R.id.editHind);
        viewHind = findViewById(R.id.viewHind);
        viewTeineRida = findViewById(R.id.viewTeineRida);
    }

    private void setEvents()
    {
        if(!dokument.kasVõibMuuta())
            return;

        // kiirSisestus 3 makes a tap on the price area toggle the field, and 1 makes a tap on the
        // whole row do so; other values add no toggle click.
        if(Seaded.kasutaja.kiirSisestus == 3)
            viewHind.setOnClickListener(kiirSisestusClick);

        if(Seaded.kasutaja.kiirSisestus == 1)
            setOnClickListener(kiirSisestusClick);

        buttonKopeeri.setOnClickListener(v ->
        {
            // Copies the shown last price text as it is. Empty text, meaning no history or a zero
            // price, does nothing. salvesta then parses it after replacing any comma.
            String hind = textViimaneHind.getText().toString();
            if(hind.length() > 0)
            {
                editHind.setText(hind);
                salvesta();
            }
        });

        // The event is passed to the field's own handling first, then the quick-entry field is
        // opened. Returning true marks the touch as consumed.
        editHind.setOnTouchListener((v, event) ->
        {
            v.onTouchEvent(event);
            näitaHinnaLahrtit();
            return true;
        });

        editHind.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // The focus check keeps the setText calls in setKaup from saving.
                if(editHind.isFocused())
                    salvesta();
            }
        });
    }

    public void setListener(HinnaRidaViewListener listener)
    {
        this.listener = listener;
    }

    public void setKaup(Kaup kaup)
    {
        this.kaup = kaup;
        dokumendiRida = getDokumendiRida();

        // History is loaded once per product object, up to 12 entries, and cached on
        // kaup.viimased5 for later rebinds.
        if(kaup.viimased5 == null)
            kaup.viimased5 = db.getKaubaViimasedMüügiedendused(dokument.kliendikood, kaup.kood, 12);

        textNimetus.setText(kaup != null ? kaup.getNimetusEkraanile() : "");
        // A color of 0 means the product has none, so the color captured in init is restored;
        // without this a reused view would keep the last product's color.
        int nimetuseVärv = kaup.getTelemaColorID(getContext());
        if(nimetuseVärv != 0)
            textNimetus.setTextColor(nimetuseVärv);
        else
            textNimetus.setTextColor(vaikimisiVärv);

        textJoonkood.setText(kaup != null ? kaup.joonkood : "");
        textKaubakood.setText(kaup != null ? kaup.kood : "");

        if(kaup.viimased5.size() > 0)
        {
            // The first history entry is treated as the latest one.
            DokumendiRida ridaViimane = kaup.viimased5.get(0);

            String hind = ridaViimane.väljapandudHind != 0 ? Seaded.hindEditFormat.format(ridaViimane.väljapandudHind) : "";
            textViimaneHind.setText(hind);

            SimpleDateFormat kpvFormat = new SimpleDateFormat("dd.MM.yy");
            textViimaneKpv.setText(kpvFormat.format(new Date(ridaViimane.dokument.aeg)));

            textViimaneKpv.setVisibility(VISIBLE);
            textViimaneHind.setVisibility(VISIBLE);
        }
        else
        {
            textViimaneHind.setText("");
            textViimaneKpv.setText("");

            textViimaneKpv.setVisibility(INVISIBLE);
            textViimaneHind.setVisibility(INVISIBLE);
        }

        buttonKopeeri.setVisibility(dokument.kasVõibMuuta() && kaup.viimased5.size() > 0 ? VISIBLE : INVISIBLE);

        editHind.setText(dokumendiRida != null && dokumendiRida.väljapandudHind != 0 ? Seaded.hindEditFormat.format(dokumendiRida.väljapandudHind) : "");
        kuvaHindJaTaust();

        // Products are matched by code, so the field reopens even when a different Kaup object has
        // the same code.
        if(avatudLahtriKaup != null  && avatudLahtriKaup.kood.equals(kaup.kood))
            näitaHinnaLahrtit();
        else
            peidaHinnaLahter();

        if(kaup.kood.length() == 0)
        {
            viewHind.setVisibility(GONE);
            viewTeineRida.setVisibility(GONE);
            // Rows with an empty code get this highlight regardless of the background set in
            // kuvaHindJaTaust above, and no click listener.
            setBackgroundColor(TellikmaTheme.getColorTegeletud(getContext()));
        }
        else
        {
            viewHind.setVisibility(VISIBLE);
            viewTeineRida.setVisibility(VISIBLE);
        }

        if(kaup.kood.length() > 0)
            viewRida.setOnClickListener(view ->
            {
                if(listener != null)
                    listener.kaupKlikk(kaup);
            });
        else
            viewRida.setOnClickListener(null);
    }

    /**
     * Returns the first row found for this product in the document, or null when none is saved
     * yet, in which case salvesta creates one.
     */
    private DokumendiRida getDokumendiRida()
    {
        List<DokumendiRida> read = db.getDokumendiRead(dokument.ID, kaup.kood);
        if(read.size() > 0)
            return read.get(0);

        return null;
    }

    /**
     * Example: typing "2,5" sets 2.5 and the row is saved if kasHinnauuringSisestatud holds.
     * Clearing the field sets 0; if the check then fails, a stored row is deleted and the
     * reference is set to null, so the next edit starts a new row.
     */
    private void salvesta()
    {
        if(dokumendiRida == null)
        {
            dokumendiRida = new DokumendiRida();
            dokumendiRida.dokID = dokument.ID;
            dokumendiRida.kaubakood = kaup.kood;
            dokumendiRida.kaubaNimetus = kaup.nimetus;
        }

        String uusHind = editHind.getText().toString().trim().replace(',', '.');
        try
        {
            dokumendiRida.väljapandudHind = Double.parseDouble(uusHind);
        }
        catch(Exception ex)
        {
            dokumendiRida.väljapandudHind = 0;
        }

        try
        {
            if(dokumendiRida.kasHinnauuringSisestatud())
            {
                db.salvestaDokumendiRida(dokumendiRida);
            }
            else
            {
                if(dokumendiRida.ID > 0)
                    db.kustutaDokumendiRida(dokumendiRida.ID);
                dokumendiRida = null;
            }

        }
        catch(Exception ex)
        {
            Viga.Näita(getContext(), ex);
        }

        kuvaHindJaTaust();
    }

    private void kuvaHindJaTaust()
    {
        textHind.setText(dokumendiRida != null && dokumendiRida.väljapandudHind != 0 ? Seaded.hindEditFormat.format(dokumendiRida.väljapandudHind) : "");
        // The background is highlighted only once the row has a database id above 0.
        setBackgroundColor(dokumendiRida != null && dokumendiRida.ID > 0 ? TellikmaTheme.getColorTegeletud(getContext()) : Color.TRANSPARENT);
    }

    /**
     * false makes the click toggle the field instead of forcing it open.
     */
    View.OnClickListener kiirSisestusClick = v -> kuvaKiirsisestus(false);

    protected void näitaHinnaLahrtit()
    {
        editHind.setVisibility(VISIBLE);
        keyboardManager.näitaKiirsisestusKlavitatuuri();
        InputMethodManager inputMethodManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The system soft keyboard is hidden so that only the quick-entry keyboard is shown.
        inputMethodManager.hideSoftInputFromWindow(editHind.getApplicationWindowToken(), 0);

        // The listener call is posted to run later on the field's message queue instead of during
        // this method.
        editHind.post(new Runnable()
        {
            @Override
            public void run()
            {
                if(listener != null)
                    listener.hinnaLahtriNäitamine(kaup);
            }
        });

        editHind.requestFocus();
    }

    protected void peidaHinnaLahter()
    {
        if(editHind != null)
        {
            editHind.setError(null);
            editHind.setVisibility(GONE);
        }

        if(keyboardManager != null)
            keyboardManager.peidaKiirsisestusKlavitatuur();
    }

    public void kuvaKiirsisestus(boolean force)
    {
        // When the field is already shown and force is false, it closes, the open product is
        // cleared and the row is rebound to refresh it; force true always opens it.
        if(editHind.getVisibility() != GONE && !force)
        {
            peidaHinnaLahter();
            avatudLahtriKaup = null;
            setKaup(kaup);
        }
        else
        {
            näitaHinnaLahrtit();
            avatudLahtriKaup = kaup;
        }

        // This row is handed to adapter.peidaTeisedLahtrid in both branches.
        adapter.peidaTeisedLahtrid(this);
    }

    public interface HinnaRidaViewListener
    {
        public void järgmine(Kaup kaup);
        public void hinnaLahtriNäitamine(Kaup kaup);
        public void kaupKlikk(Kaup kaup);
    }
}
