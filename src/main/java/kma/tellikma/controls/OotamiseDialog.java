/*
 * Waiting dialog built on AndmeteOotamiseDialog. It turns off katkestatav in its constructor.
 * After the base view is built, it replaces the description text when a "tekst" argument is
 * present.
 */
package kma.tellikma.controls;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Lihtne ootamise aken: AndmeteOotamiseDialog ilma katkestamise nuputa, antud tekstiga (null =
 * vaikimisi "oota"). Sulgub samuti sündmusega 33 (töö on tehtud).
 */
public class OotamiseDialog extends AndmeteOotamiseDialog {

    public OotamiseDialog() {
        // Set in the no-arg constructor, which Android also uses when it recreates the fragment,
        // so the flag is in place before any lifecycle callback.
        katkestatav = false;
    }

    /**
     * The text is kept in the arguments Bundle, so it survives fragment recreation.
     */
    public static OotamiseDialog newInstance(String tekst) {
        OotamiseDialog dialog = new OotamiseDialog();
        Bundle args = new Bundle();
        args.putString("tekst", tekst);
        dialog.setArguments(args);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        String tekst = getArguments() != null ? getArguments().getString("tekst") : null;
        // Depends on super.onCreateView having set andmeteOotamiseView; a null text leaves the
        // base text unchanged.
        if (tekst != null)
            andmeteOotamiseView.textLaadimiselKirjeldus.setText(tekst);
        return view;
    }
}
