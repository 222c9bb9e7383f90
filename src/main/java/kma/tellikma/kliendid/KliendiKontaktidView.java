/*
 * Inflates a client contact card into itself and fills it from a Klient through kuvaKlient. Name,
 * code, address, contact person, email and phone chips are set, with empty text when the client is
 * null. The details area starts collapsed; a tap on the name section toggles it and notifies the
 * listener. Taps on the address, the email and each phone chip post a MessageEvent carrying a
 * number and the tapped value to the default EventBus.
 */
package kma.tellikma.kliendid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.chip.Chip;

import kma.tellikma.R;
import kma.tellikma.common.MessageEvent;
import kma.tellikma.data.Klient;

import org.greenrobot.eventbus.EventBus;

public class KliendiKontaktidView extends LinearLayout
{
    public interface KliendiKontaktidViewListener
    {
        void kontaktid(); //kontaktide väli avati või peideti
    }

    TextView textNimi, textKliendikood;
    View viewInfo;
    Chip chipAadress, chipKontaktisik, chipEmail;
    ViewGroup viewTelefonid;

    Klient klient;

    KliendiKontaktidViewListener listener;

    public KliendiKontaktidView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        // Inflates into this view itself, so findViews can look the children up directly and must
        // run after this.
        inflater.inflate(R.layout.view_kliendi_kontaktid, this);
        findViews();
    }

    private void findViews()
    {
        textNimi = findViewById(R.id.textNimi);
        textKliendikood = findViewById(R.id.textKliendikood);
        viewInfo = findViewById(R.id.viewInfo);
        chipAadress = findViewById(R.id.chipAadress);
        chipKontaktisik = findViewById(R.id.chipKontaktisik);
        viewTelefonid = findViewById(R.id.viewTelefonid);
        chipEmail = findViewById(R.id.chipEmail);
    }

    public void setListener(KliendiKontaktidViewListener listener)
    {
        this.listener = listener;
    }

    public void kuvaKlient(Klient klient)
    {
        this.klient = klient;

        textNimi.setText(klient != null ? klient.getHtmlNimi() : "");
        textKliendikood.setText(klient != null ? klient.kood : "");

        chipAadress.setText(klient != null ? klient.getAadress() : "");
        chipKontaktisik.setText(klient != null ? klient.kontaktEesnimi + " " + klient.kontaktPerekonnanimi : "");
        kuvaTelefonid(klient);
        chipEmail.setText(klient != null ? klient.email : "");

        // Each kuvaKlient call collapses the details again and replaces the click listeners, which
        // use the klient passed to this call.
        viewInfo.setVisibility(View.GONE);

        findViewById(R.id.viewNimetus).setOnClickListener(v -> {
            // The visibility is flipped first, so the arrow icon and the listener see the new
            // state: open shows ic_arrow_up, closed shows ic_arrow_down.
            viewInfo.setVisibility(kasAvatud() ? View.GONE : View.VISIBLE);
            ImageButton buttonInfo = findViewById(R.id.buttonInfo);
            buttonInfo.setImageResource(kasAvatud() ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
            if (listener != null) // teatame muutusest
                listener.kontaktid();
        });

        chipAadress.setOnClickListener(view -> {
            if (klient != null)
                EventBus.getDefault().post(new MessageEvent(35,klient.getAadress()));
        });

        chipEmail.setOnClickListener(view -> {
            if (klient != null)
                EventBus.getDefault().post(new MessageEvent(36,klient.email));
        });
    }

    private void kuvaTelefonid(Klient klient)
    {
        // Old chips are removed before the null check, so repeated calls and a null client leave
        // no stale numbers.
        viewTelefonid.removeAllViews();
        if (klient == null)
            return;

        // Numbers may be separated by ; or , and a piece is kept only if at least three characters
        // remain after trimming; "5551234, 5559876; 12" gives chips "5551234" and " 5559876", the
        // second shown and posted untrimmed.
        String[] telefonid = klient.telefon.split("[;,]");

        for (String telefon : telefonid) {
            if (telefon.trim().length() >= 3) {
                Chip chipTelefon = new Chip(getContext());
                chipTelefon.setText(telefon);
                chipTelefon.setChipIconResource(R.drawable.ic_phone);
                chipTelefon.setOnClickListener(view ->
                    EventBus.getDefault().post(new MessageEvent(37,telefon)));
                viewTelefonid.addView(chipTelefon);
            }
        }
    }

    public boolean kasAvatud() {
        return viewInfo.getVisibility() == View.VISIBLE;
    }
}
