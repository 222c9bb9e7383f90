/*
 * Shows errors and plain messages as Material dialogs with one OK button, all through dialog().
 * Error dialogs take their title from R.string.viga, and Teade shows no title. Without a context
 * the text is only logged, and if building the dialog throws, the text is shown as a toast
 * instead.
 */
package kma.tellikma;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Error and message dialogs.
 */
public class Viga {

	public interface VigaListener {
		void vigaOK();
	}

	/**
	 * Same as the three-argument form, with no OK listener.
	 */
	public static void Näita(Context context, Exception e) {
		Näita(context, e, null);
	}

	/**
	 * Shows the exception's message; OK calls the listener, if any.
	 */
	public static void Näita(Context context, Exception e, VigaListener listener) {
		if (e != null) e.printStackTrace();
		// Falls back from the message to toString(), and to an empty text when e is null.
		String tekst = e == null ? "" : (e.getMessage() != null ? e.getMessage() : e.toString());
		dialog(context, context == null ? null : context.getString(R.string.viga), tekst, listener);
	}

	/**
	 * Plain message with no title; OK only closes it.
	 */
	public static void Teade(Context context, String teade) {
		dialog(context, null, teade, null);
	}

	private static void dialog(Context context, String pealkiri, String tekst, VigaListener listener) {
		// Without a context (detached screen) there is nothing to show the dialog on.
		if (context == null) {
			Util.log(tekst);
			return;
		}
		try {
			AlertDialog.Builder builder = new MaterialAlertDialogBuilder(context);
			if (pealkiri != null) builder.setTitle(pealkiri);
			builder.setMessage(tekst);
			builder.setPositiveButton("OK", (dlg, w) -> {
				if (listener != null) listener.vigaOK();
			});
			builder.show();
		} catch (Exception ex) {
			// A non-activity context cannot show a dialog.
			Util.toast(context, tekst);
		}
	}
}
