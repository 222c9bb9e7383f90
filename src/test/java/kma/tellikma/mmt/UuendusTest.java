package kma.tellikma.mmt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

import kma.tellikma.HomeActivity;
import kma.tellikma.R;
import kma.tellikma.login.SeadedFragment;

public class UuendusTest extends TelemaAppTest {

	/** Main menu, settings, version: the upgrade package comes from Telema's mmt?action=update and is offered for install. */
	@Test
	public void versiooniUuendusLaebPaketiTelemast() {
		HomeActivity home = käivitaTelema("mari", "mari123");
		menüü(praegune(home), R.id.menuSeaded);
		oota(() -> praegune(home) instanceof SeadedFragment && praegune(home).getView() != null);
		praegune(home).getView().findViewById(R.id.textViewVersioon).performClick();
		jah();
		oota(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertTrue(telema.requests().stream().anyMatch(r -> r.contains("/mmt?action=update&platform=android&mmtu=mari&mmtp=mari123")));
		assertNotNull(intent.getData());
	}
}
