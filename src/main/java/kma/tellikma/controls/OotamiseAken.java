/*
 * Keeps one static progress dialog that spins without end and cannot be cancelled by the user.
 * Each näita call first dismisses the previous dialog, and peida dismisses the current one.
 */
package kma.tellikma.controls;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import kma.tellikma.R;

public class OotamiseAken {
	private static ProgressDialog ootamiseDialog;
	
	public static void andmeteLaadimine(Activity activity) {
		näita(R.string.andmeteLaadimine, activity);
	}

	public static void näita(Context context) {
		näita(0, context);
	}

	public static void näita(int stringResourceID, Context context) {
		peida();

		if(context == null)
			return;
		
		ootamiseDialog = new ProgressDialog(context);
		// An ID of 0 or below falls back to the generic wait text.
		if(stringResourceID > 0)
			ootamiseDialog.setMessage(context.getString(stringResourceID));
		else
			ootamiseDialog.setMessage(context.getString(R.string.oota));
		ootamiseDialog.setIndeterminate(true);
		ootamiseDialog.setCancelable(false);
		ootamiseDialog.show();
	}

	public static void peida() {
		if (ootamiseDialog != null)
			ootamiseDialog.dismiss();
	}
}
