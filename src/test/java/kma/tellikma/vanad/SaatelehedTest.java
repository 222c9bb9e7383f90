/*
 * Checks under Robolectric that a photo taken for client K001's delivery note on HomeActivity's
 * clients tab can later be opened full-size from SaatelehedActivity and deleted there. The photo
 * is made along the camera path: the camera button is clicked, a small JPEG is written to the file
 * named in the camera Intent, and RESULT_OK is fed back to HomeActivity. The second half follows
 * the thumbnail click into PiltActivity, checks the loaded HTML and deletes the photo through the
 * menu.
 */
package kma.tellikma.vanad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import kma.tellikma.HomeActivity;
import kma.tellikma.PiltActivity;
import kma.tellikma.R;
import kma.tellikma.data.TellikmaDB;
import kma.tellikma.logistika.LogistikaFragment;
import kma.tellikma.logistika.LogistikaTestBase;
import kma.tellikma.logistika.SaatelehedActivity;
import kma.tellikma.logistika.SaatelehtFragment;

/** The older layer's delivery notes screen of a driver (stub user jaan). */
public class SaatelehedTest extends LogistikaTestBase {

	@Test
	public void saatelehePiltAvatakseSuurelt() throws Exception {
		HomeActivity home = juhtLaeb();
		// a photo of note 5001, taken on the clients tab through HomeActivity's camera request
		LogistikaFragment lf = avaKlient(home, "K001");
		// The note screen is a child fragment found by the tag saateleht, so the test waits until
		// it exists before looking it up.
		oota(() -> lf.getChildFragmentManager().findFragmentByTag("saateleht") != null);
		SaatelehtFragment sf = (SaatelehtFragment) lf.getChildFragmentManager().findFragmentByTag("saateleht");
		oota(sf::isResumed);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		sf.getView().findViewById(R.id.buttonKaamera).performClick();
		oota(() -> true);
		Intent kaamera = shadowOf(home).getNextStartedActivityForResult().intent;
		// Robolectric only records the camera Intent and runs no camera app, so the test writes
		// the image itself to the path the app put in EXTRA_OUTPUT, creating the folder first.
		File foto = new File(((Uri) kaamera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		foto.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(foto)) {
			Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		// Robolectric matches the result to the pending request through the same Intent that was
		// started; the data Intent is null because with EXTRA_OUTPUT the image is already in the
		// file.
		shadowOf(home).receiveResult(kaamera, Activity.RESULT_OK, null);
		// The file name is the key the photo is stored, looked up and later deleted by.
		oota(() -> TellikmaDB.getInstance(home).getPilt(foto.getName()) != null);

		// the client's notes as an Activity: the only note opens, its photo opens large in PiltActivity
		SaatelehedActivity a = Robolectric.buildActivity(SaatelehedActivity.class,
				new Intent(home, SaatelehedActivity.class).putExtra("kliendikood", "K001")).setup().get();
		oota(() -> a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SaatelehtFragment);
		SaatelehtFragment leht = (SaatelehtFragment) a.getSupportFragmentManager().findFragmentById(R.id.container);
		oota(leht::isResumed);
		ootaTaustatööd();                                    // its client info dialog has come before the next dialog
		// The list's first child holds the thumbnails, and its first child is the note's only
		// photo.
		ViewGroup pildid = (ViewGroup) ((ViewGroup) leht.getView().findViewById(R.id.piltideNimekiri)).getChildAt(0);
		pildid.getChildAt(0).findViewById(R.id.imageView).performClick();
		Intent suur = shadowOf(a).getNextStartedActivity();
		assertEquals(PiltActivity.class.getName(), suur.getComponent().getClassName());
		PiltActivity pilt = Robolectric.buildActivity(PiltActivity.class, suur).setup().get();
		WebView web = pilt.findViewById(R.id.webViewPilt);
		// The page is set through loadDataWithBaseURL, so the check is that its HTML refers to the
		// photo's file URL.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(foto.toURI().toURL().toString()));
		// as in PiltFragment, the note's photo may be deleted there
		VanadTest.menüü(pilt, R.id.menuKustuta);
		VanadTest.jah();
		assertNull(TellikmaDB.getInstance(home).getPilt(foto.getName()));
		assertFalse(foto.exists());
	}
}
