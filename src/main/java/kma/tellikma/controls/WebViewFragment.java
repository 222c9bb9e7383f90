/*
 * Dialog fragment that renders an HTML string in a WebView inside a Material alert dialog with one
 * OK button.
 */
package kma.tellikma.controls;

import android.app.Dialog;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Dialog that shows the given HTML in a WebView.
 */
public class WebViewFragment extends DialogFragment {

    public static final String PARAM_HTML = "html";

    /**
     * The HTML goes into the arguments Bundle, so it is restored when the fragment is recreated.
     */
    public static WebViewFragment newInstance(String html) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_HTML, html);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing arguments or a missing key both give an empty page.
        String html = getArguments() != null ? getArguments().getString(PARAM_HTML, "") : "";
        WebView webView = new WebView(requireContext());
        // The HTML is passed as a string with utf-8 declared, not loaded from a URL.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        // A null listener on OK means the button only dismisses the dialog.
        return new MaterialAlertDialogBuilder(requireContext())
                .setView(webView)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
