package kma.tellikma.mmt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import kma.tellikma.InfoActivity;
import kma.tellikma.R;

public class UuendusTest extends TelemaAppTest {

	/** Info screen, version: the upgrade package comes from Telema's mmt?action=update and is offered for install. */
	@Test
	public void versiooniUuendusLaebPaketiTelemast() {
		käivitaTelema("mari", "mari123");
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
		info.findViewById(R.id.viewVersioon).performClick();
		jah();
		oota(() -> shadowOf(info).peekNextStartedActivity() != null);
		Intent intent = shadowOf(info).getNextStartedActivity();
		assertTrue(telema.requests().stream().anyMatch(r -> r.contains("/mmt?action=update&platform=android&mmtu=mari&mmtp=mari123")));
		assertNotNull(intent.getData());
	}
}
