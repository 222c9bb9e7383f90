/*
 * Inflates the login form and exposes the trimmed user name and password, the login button and one
 * listener for login requests. The button is enabled only when both trimmed fields are non-empty,
 * rechecked on every edit, on bind and whenever the fragment calls kuvaLoginNupp. Enter in either
 * field clicks the button only when it is enabled, so login() is always reached through the
 * button's click handler.
 */
package kma.tellikma.login;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import kma.tellikma.R;
import kma.tellikma.controls.BaseViewMVC;
import kma.tellikma.data.Kasutaja;

public class LoginView extends BaseViewMVC {

    TextView tekstKirjeldus;
    EditText editKasutaja;
    EditText editParool;
    Button buttonLogin;

    private LoginViewListener listener;

    interface LoginViewListener {
        void login();
    }

    public LoginView(LayoutInflater inflater, ViewGroup parent) {
        rootView = inflater.inflate(R.layout.view_login, parent, false);

        findViews();

        // One watcher serves both fields, since the enable check reads both anyway.
        editKasutaja.addTextChangedListener(textWatcher);
        editParool.addTextChangedListener(textWatcher);

        enterLogibSisse(editKasutaja);
        enterLogibSisse(editParool);

        buttonLogin.setOnClickListener(v -> {
            if (listener != null)
                listener.login();
        });
    }

    private void findViews() {
        tekstKirjeldus = rootView.findViewById(R.id.tekstKirjeldus);
        editKasutaja = rootView.findViewById(R.id.editKasutaja);
        editParool = rootView.findViewById(R.id.editParool);
        buttonLogin = rootView.findViewById(R.id.buttonLogin);
    }

    public void setListener(LoginViewListener listener) {
        this.listener = listener;
    }

    public void bindKasutaja(Kasutaja kasutaja) {
        // A null account leaves both fields empty; the password is always cleared, so it must be
        // typed again.
        tekstKirjeldus.setText((kasutaja != null) ? kasutaja.kirjeldus : "");
        editKasutaja.setText((kasutaja != null) ? kasutaja.kasutajanimi : "");
        editParool.setText("");
        kuvaLoginNupp();
    }

    public void kuvaLoginNupp()
    {
        // For example, name "mari" with password "   " trims to an empty password, so the button
        // stays disabled.
        buttonLogin.setEnabled(getKasutajanimi().length() > 0 && getParool().length() > 0);
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            kuvaLoginNupp();
        }
    };

    /**
     * Trimmed, so surrounding spaces are ignored both here and when LoginFragment compares with
     * the stored credentials.
     */
    public String getKasutajanimi() {
        return editKasutaja.getText().toString().trim();
    }

    public String getParool() {
        return editParool.getText().toString().trim();
    }

    private void enterLogibSisse(EditText editText)
    {
        editText.setOnKeyListener((v, keyCode, event) -> {
            // Only the Enter release is handled and it is consumed even when the button is
            // disabled; the press and all other keys pass through.
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                if (buttonLogin.isEnabled())
                    buttonLogin.performClick();
                return true;
            }
            return false;
        });
    }



}
