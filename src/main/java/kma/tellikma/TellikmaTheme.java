/*
 * Static helpers that read colors, style attribute values and resource ids from the context's
 * theme, along with a few fixed style ids. The web view text size follows the current user's
 * tekstisuurus setting, so it needs Seaded.kasutaja to be set.
 */
package kma.tellikma;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

public class TellikmaTheme {

	public static int getAttrColor(Context context, int attribute) {
		TypedValue typedvalueattr = new TypedValue();
		// Resolves references, so the attribute must point to a color resource for the resourceId
		// passed to getColor to be valid.
		context.getTheme().resolveAttribute(attribute, typedvalueattr, true);
		return ContextCompat.getColor(context, typedvalueattr.resourceId);
	}

	public static int getStyleAttribute(Context context, int attribute) {
		TypedValue typedvalueattr = new TypedValue();
		context.getTheme().resolveAttribute(attribute, typedvalueattr, true);
		// Returns the raw resolved data, not a resource id, which suits values stored inline in
		// the theme.
		return typedvalueattr.data;
	}

	public static int getStyleAttributeID(Context context, int attribute) {
		TypedValue typedvalueattr = new TypedValue();
		context.getTheme().resolveAttribute(attribute, typedvalueattr, true);
		return typedvalueattr.resourceId;
	}

	public static int getColorTegeletud(Context context) {
		return context.getResources().getColor(R.color.tegeletud_color);
	}

	public static int getWebViewTekstiSuurus(Context context) {
		int suurus;
		Resources resources = context.getResources();
		// Normal size is the fallback; tekstisuurus 2 picks the large dimension, 1 the small one,
		// and any other value keeps normal. getDimension gives pixels and the cast drops any
		// fraction.
		suurus = (int) resources.getDimension(R.dimen.suurus1_norm);
		if (Seaded.kasutaja.tekstisuurus == 2) {
			suurus = (int) resources.getDimension(R.dimen.suurus1_suur);
		}

		if (Seaded.kasutaja.tekstisuurus == 1) {
			suurus = (int) resources.getDimension(R.dimen.suurus1_väike);
		}
		return suurus;
	}

	public static int getStyleFilter() {
		return R.style.filter;
	}

	public static int getStyleLabel() {
		return R.style.label1;
	}

	public static int getStyleTekst2() {
		return R.style.tekst2;
	}

}
