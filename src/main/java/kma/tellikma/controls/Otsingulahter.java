/*
 * Search box with a clear button. It reports the field's raw, untrimmed text to an
 * OtsingMuutusListener whenever the text changes, whether the user typed it, the clear button
 * emptied it, or setText replaced it.
 */
package kma.tellikma.controls;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import kma.tellikma.R;

public class Otsingulahter extends LinearLayout {
    private ImageButton buttonKustuta;
    private EditText editOtsing;
    OtsingMuutusListener listener;

    public Otsingulahter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public interface OtsingMuutusListener {
        void onOtsingMuutus(String otsing);
    }

    private void init(Context context) {
        LayoutInflater infl = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = infl.inflate(R.layout.otsingulahter, this);
        editOtsing = root.findViewById(R.id.editOtsing);
        editOtsing.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                otsingMuutus();
            }
        });
        buttonKustuta = root.findViewById(R.id.buttonKustuta);
        buttonKustuta.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pressing clear on an already empty field does nothing and sends no notification.
                if (editOtsing.getText().length() > 0) {
                    editOtsing.setText("");
                    otsingMuutus();
                }
            }
        });
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The enabled state is passed on to the inner field; the clear button is left as it is.
        editOtsing.setEnabled(enabled);
    }

    private void otsingMuutus() {
        if (listener != null) {
            // The text is passed untrimmed, so leading or trailing spaces reach the listener.
            listener.onOtsingMuutus(editOtsing.getText().toString());
        }
    }

    public void setListener(OtsingMuutusListener listener) {
        this.listener = listener;
    }

    public String getOtsing() {
        return editOtsing.getText().toString();
    }


    /**
     * Setting text fires the watcher, so the listener is notified as if the user had typed.
     */
    public void setText(String text) {
        editOtsing.setText(text);
    }
}
