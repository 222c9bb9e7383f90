package kma.tellikma.mmt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import kma.tellikma.HomeActivity;
import kma.tellikma.R;
import kma.tellikma.RecentOrdersActivity;
import kma.tellikma.kliendid.mmt.KliendikaartEditFragment;
import kma.tellikma.kliendid.mmt.KliendikaartFragment;

public class KliendikaartTest extends TelemaAppTest {

	@Test
	public void kontaktiMuudatusSaadetakseTelemasse() {
		HomeActivity home = laeTelemaAndmed(käivitaTelema("mari", "mari123"));
		KliendikaartFragment kaart = kliendikaart(home, "TK002");
		menüü(kaart, R.id.menuMuuda);
		oota(() -> praegune(home) instanceof KliendikaartEditFragment && praegune(home).getView() != null);
		android.view.View v = praegune(home).getView();
		((EditText) v.findViewById(R.id.editTelefon)).setText("5559999");
		v.findViewById(R.id.buttonSaada).performClick();
		oota(() -> !telema.received("partner").isEmpty());
		assertTrue(telema.received("partner").get(0).contains("<PhoneNum>5559999</PhoneNum>"));
	}

	@Test
	public void parhisLaebKliendiAjalooJaAvabSelle() {
		HomeActivity home = laeTelemaAndmed(käivitaTelema("mari", "mari123"));
		KliendikaartFragment kaart = kliendikaart(home, "TK001");
		menüü(kaart, R.id.menuParhis);
		oota(() -> telema.requests().stream().anyMatch(r -> r.contains("data=customer-specific") && r.contains("client=TK001")));
		oota(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(ParhisListActivity.class.getName(), intent.getComponent().getClassName());
		ParhisListActivity parhis = Robolectric.buildActivity(ParhisListActivity.class, intent).setup().get();
		assertTrue(tekstid(parhis.findViewById(R.id.tableParhis)).contains("T-900"));
	}

	@Test
	public void viimasedTellimusedAvabTelemaLehe() {
		HomeActivity home = laeTelemaAndmed(käivitaTelema("mari", "mari123"));
		menüü(kliendikaart(home, "TK001"), R.id.menuRecentOrders);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(RecentOrdersActivity.class.getName(), intent.getComponent().getClassName());
		RecentOrdersActivity a = Robolectric.buildActivity(RecentOrdersActivity.class, intent).setup().get();
		android.webkit.WebView web = findWebView(a.getWindow().getDecorView());
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(telema.getUrl() + "service/mobile/documents/recentOrders.do?siteLanguage="));
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("&client=TK001"));
	}

	private static android.webkit.WebView findWebView(android.view.View v) {
		if (v instanceof android.webkit.WebView) return (android.webkit.WebView) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				android.webkit.WebView w = findWebView(((android.view.ViewGroup) v).getChildAt(i));
				if (w != null) return w;
			}
		return null;
	}
}
