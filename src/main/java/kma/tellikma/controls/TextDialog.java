/*
 * Builds and shows a one-field text input Dialog from dialog_text on each näita call, using the
 * title, hint and input type already set through the constructor and setters. The save button is
 * enabled only while the trimmed text is non-empty, or at any time when empty saving is allowed
 * for that call. Save hides the keyboard, passes the trimmed text to the listener and closes the
 * dialog; cancel hides the keyboard and closes.
 */
package kma.tellikma.controls;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import kma.tellikma.R;
import kma.tellikma.Util;

public class TextDialog {
    TextDialogListener listener;
    Context context;
    /**
     * An empty title hides the title view; otherwise it is rendered as HTML.
     */
    String pealkiri = "";
    String nimetus;
    /**
     * 0 keeps the input type defined in the layout.
     */
    int inputType = 0;
    /**
     * Overwritten on every näita call, so the choice applies only to the dialog being shown.
     */
    boolean tühjaSalvestamineLubatud = false;

    public interface TextDialogListener {
        void salvesta(String tekst);
    }

    public TextDialog(Context context, String nimetus) {
        this.context = context;
        this.nimetus = nimetus;
    }

    /**
     * Opens with empty text, and empty saving not allowed.
     */
    public void näita() { näita(""); }

    public void näita(String tekst) { näita(tekst, false); }

    public void näita(String tekst, boolean tühjaSalvestamineLubatud) {
        // Kept in a field so the TextWatcher of this dialog reads the value for this call.
        this.tühjaSalvestamineLubatud = tühjaSalvestamineLubatud;
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_text);

        TextView textPealkiri = (TextView) dialog.findViewById(R.id.textPealkiri);
        textPealkiri.setVisibility( pealkiri.length() > 0 ? View.VISIBLE : View.GONE);
        textPealkiri.setText( Html.fromHtml(pealkiri) );

        TextInputLayout textInputLayout = (TextInputLayout) dialog.findViewById(R.id.inputLayout);

        textInputLayout.setHint(nimetus);
        EditText editText = (EditText) dialog.findViewById(R.id.editText);
        Button buttonSalvesta = (Button) dialog.findViewById(R.id.buttonSalvesta);
        Button buttonKatkesta = (Button) dialog.findViewById(R.id.buttonKatkesta);

        editText.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only text counts as empty: "  " trims to length 0 and keeps save
                // disabled unless empty saving is allowed.
                buttonSalvesta.setEnabled( editText.getText().toString().trim().length() > 0 || tühjaSalvestamineLubatud );
            }
        });

        if (inputType != 0) editText.setInputType(inputType);
        editText.setText(tekst);
        // Selecting the preset text lets typing replace it.
        editText.selectAll();
        editText.requestFocus();
        // The initial enabled state is set directly instead of relying on the watcher.
        buttonSalvesta.setEnabled( editText.getText().toString().trim().length() > 0 || tühjaSalvestamineLubatud);

        buttonSalvesta.setOnClickListener( v -> {
            Util.peidaKlaviatuur(editText.getWindowToken(), context);
            // With no listener the text is dropped, but the dialog still closes.
            if (listener != null) listener.salvesta( editText.getText().toString().trim() );
            dialog.dismiss();
        });

        buttonKatkesta.setOnClickListener( v -> {
            Util.peidaKlaviatuur(editText.getWindowToken(), context);
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * The setters only store values, so they take effect on the next näita call.
     */
    public void setListener(TextDialogListener listener) {
        this.listener = listener;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public void setPealkiri(String pealkiri) {
        this.pealkiri = pealkiri;
    }
}
