/*
 * Checks that the products tab, after login and data load, lists nothing until search text is
 * typed, then shows the matching imported product.
 */
package kma.tellikma.mmt;

import static org.junit.Assert.*;

import android.widget.EditText;

import org.junit.Test;

import kma.tellikma.HomeActivity;
import kma.tellikma.R;
import kma.tellikma.kaubad.KaubadFragment;

public class KaubadTest extends TelemaAppTest {

	/** Telema asks for a filter before listing products (filtridNõutud): the tab stays empty until a search, then lists the imported match. */
	@Test
	public void kaubadTabKuvabImporditudKaubadOtsinguga() {
		HomeActivity home = laeTelemaAndmed(käivitaTelema("mari", "mari123"));
		KaubadFragment kaubad = tab(home, KaubadFragment.class);
		assertFalse(tekstid(kaubad.getView()).contains("Mahl õun 1l"));
		EditText otsing = kaubad.getView().findViewById(R.id.editTextOtsing);
		otsing.requestFocus();
		otsing.setText("mahl");
		oota(() -> tekstid(kaubad.getView()).contains("Mahl õun 1l"));
		// "mahl" must not also match the chocolate product.
		assertFalse(tekstid(kaubad.getView()).contains("Šokolaad 100g"));
	}
}
