/*
 * Shows a client's credit and payment figures. The constructor inflates the layout and looks up
 * the text fields, and bindKlient fills them. KlientView creates this view and places its root
 * inside its own layout, then calls bindKlient from its own bindKlient.
 */
package kma.tellikma.kliendid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.controls.BaseViewMVC;
import kma.tellikma.data.Klient;

public class KrediidiInfoView extends BaseViewMVC {
    TextView textKrediidilimiit, textMakstaolevSumma, textVõlgnevus, textSaldo
            , textMakseviis, textMaksetingimus, textMinSumma;
    Context context;

    public KrediidiInfoView(LayoutInflater inflater, ViewGroup container) {
        context = inflater.getContext();
        rootView = inflater.inflate(R.layout.view_krediidiinfo, container, false);
        findViews(rootView);
    }

    private void findViews(View view) {
        textKrediidilimiit = view.findViewById(R.id.textKrediidilimiit);
        textMakstaolevSumma = view.findViewById(R.id.textMakstaolevSumma);
        textVõlgnevus = view.findViewById(R.id.textVõlgnevus);
        textSaldo = view.findViewById(R.id.textSaldo);
        textMakseviis = view.findViewById(R.id.textMakseviis);
        textMaksetingimus = view.findViewById(R.id.textMaksetingimus);
        textMinSumma = view.findViewById(R.id.textMinSumma);
    }

    public void bindKlient(Klient klient) {
        // Amounts go through the shared Seaded.numberViewFormat so they match the number format
        // used elsewhere.
        textKrediidilimiit.setText(Seaded.numberViewFormat.format(klient.krediidilimiit));
        textMakstaolevSumma.setText(Seaded.numberViewFormat.format(klient.makstaolevSumma));
        textVõlgnevus.setText(Seaded.numberViewFormat.format(klient.võlgnevus));
        // The debt colour is set only when the debt is above zero; nothing in this method sets any
        // other colour.
        if (klient.võlgnevus > 0.0)
            textVõlgnevus.setTextColor(context.getResources().getColor(R.color.võlgu));
        textSaldo.setText(Seaded.numberViewFormat.format(klient.getSaldo()));
        // The debts block is hidden only when the limit, the amount to pay and the debt are all
        // exactly 0.0. Saldo and the minimum sum do not affect it.
        rootView.findViewById(R.id.viewVõlad).setVisibility(klient.krediidilimiit == 0.0 && klient.makstaolevSumma == 0.0 && klient.võlgnevus == 0.0 ? View.GONE : View.VISIBLE);
        textMakseviis.setText(klient.makseviis);
        textMinSumma.setText(Seaded.numberViewFormat.format(klient.minSumma));
        textMaksetingimus.setText(klient.maksetingimus);
    }
}
