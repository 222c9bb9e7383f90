package kma.tellikma;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.UnderlineSpan;
import android.transition.TransitionManager;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.IOException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.WeakHashMap;

import kma.tellikma.data.Kaup;
import kma.tellikma.data.Klient;
import kma.tellikma.data.Punkt;
import kma.tellikma.data.Tag;
import kma.tellikma.usecase.FailiHaldus;

/**
 * Üldised abimeetodid: logi, kuupäevad, dialoogid, failid, pildid, jagamise ja kaamera intentid.
 */
public class Util {

	public interface LihtneDialogListener {
		void jah();
	}

	public interface JahKatkestaDialogListener extends LihtneDialogListener {
		void katkesta();
	}

	public interface JahEiDialogListener {
		void jah();
		void ei();
	}

	private static final String LOGI_TAG = "TelliKMA";
	private static String seadmeID = "";

	// ootamise olekus vaated: ootamise algust näitav Runnable ja kas vaade keelati
	private static final WeakHashMap<View, Object[]> ootamised = new WeakHashMap<>();

	public static void log(String tekst) {
		Log.d(LOGI_TAG, "" + tekst);
	}

	/** Päeva alguse (kesköö) millisekundid. */
	public static long getDateOnlyMillis(long aeg) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(aeg);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	public static void jooniAlla(TextView view, String tekst) {
		jooniAlla(view, tekst, 0);
	}

	/** Joonib teksti alla alates märgist algus (nt "- " / "+ " eesliide jääb alla joonimata). */
	public static void jooniAlla(TextView view, String tekst, int algus) {
		if (tekst == null) tekst = "";
		SpannableString s = new SpannableString(tekst);
		s.setSpan(new UnderlineSpan(), Math.min(algus, tekst.length()), tekst.length(), 0);
		view.setText(s);
	}

	public static void alustaOotamist(View view) {
		alustaOotamist(view, false, 1);
	}

	/**
	 * Ootamise olek: keela = vaade keelatakse kohe, viivitus = sekundid, mille järel vaade
	 * tuhmistatakse (kiire vastuse korral ei vilgu).
	 */
	public static void alustaOotamist(View view, boolean keela, int viivitus) {
		if (view == null) return;
		lõpetaOotamine(view);
		boolean keelati = keela && view.isEnabled();
		if (keelati) view.setEnabled(false);
		Runnable tuhmista = () -> view.setAlpha(0.4f);
		ootamised.put(view, new Object[]{tuhmista, keelati});
		view.postDelayed(tuhmista, viivitus * 1000L);
	}

	public static void lõpetaOotamine(View view) {
		if (view == null) return;
		Object[] ootamine = ootamised.remove(view);
		if (ootamine != null) {
			view.removeCallbacks((Runnable) ootamine[0]);
			if ((Boolean) ootamine[1]) view.setEnabled(true);
		}
		view.setAlpha(1f);
	}

	public static String eemaldaFailiNimesKeelatudMärgid(String nimi) {
		if (nimi == null) return "";
		return nimi.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "");
	}

	public static void toast(Context context, String tekst) {
		if (context == null) return;
		Toast.makeText(context, tekst, Toast.LENGTH_LONG).show();
	}

	public static void Teade(Context context, String tekst) {
		Viga.Teade(context, tekst);
	}

	public static void transition(ViewGroup view) {
		if (view != null)
			TransitionManager.beginDelayedTransition(view);
	}

	public static boolean päevaAlustamiseHoiatus(Context context) {
		return päevaAlustamiseHoiatus(context, false);
	}

	/**
	 * false = tööpäev on alustamata ja kasutajal on päeva alustamise hoiatus (või alati=true):
	 * näidatakse hoiatust ja tegevus jääb ära.
	 */
	public static boolean päevaAlustamiseHoiatus(Context context, boolean alati) {
		if ((alati || Seaded.kasutaja.päevaAlustamiseHoiatus) && Seaded.kasutaja.päevAlustatud <= 0) {
			Teade(context, context.getString(R.string.teade_päevAlustamata));
			return false;
		}
		return true;
	}

	/** Tühi või vigane tekst annab null; koma loetakse kümnendkohtade eraldajaks. */
	public static Double parseDouble(String tekst) {
		try {
			return Double.parseDouble(tekst.trim().replace(',', '.'));
		} catch (Exception e) {
			return null;
		}
	}

	/** Tühi või vigane tekst annab 0. */
	public static int parseInt(String tekst) {
		try {
			return Integer.parseInt(tekst.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static String kpvTeisendus(String kpv) {
		return kpvTeisendus(kpv, true);
	}

	/** "yyyy-MM-dd..." -> "dd.MM.yyyy" (aasta=false: "dd.MM"); muu kuju jääb samaks. */
	public static String kpvTeisendus(String kpv, boolean aasta) {
		if (kpv == null || kpv.length() < 10 || kpv.charAt(4) != '-' || kpv.charAt(7) != '-') return kpv == null ? "" : kpv;
		String päevKuu = kpv.substring(8, 10) + "." + kpv.substring(5, 7);
		return aasta ? päevKuu + "." + kpv.substring(0, 4) : päevKuu;
	}

	public static String formatKpv(long aeg) {
		return DateFormat.format("dd.MM.yyyy", aeg).toString();
	}

	/** Kestus kujul h:mm. */
	public static String perioodiFormaat(long ms) {
		long minutid = ms / 60000;
		return String.format("%d:%02d", minutid / 60, minutid % 60);
	}

	/** Kaamera intent, foto salvestatakse faili (manifestis FileProvider puudub: Uri.fromFile). */
	public static Intent getKaameraIntent(Context context, File fail) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fail));
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		return intent;
	}

	/** true kui kaamera õigus on olemas; muidu küsitakse õigust ja tagastatakse false. */
	public static boolean kaameraÕigus(Activity activity) {
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
			return true;
		ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 0);
		return false;
	}

	public static boolean kasBluetoothÕigused(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
		return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED;
	}

	public static void enableBluetooth(Activity activity) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null && !adapter.isEnabled())
			activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
	}

	public static Activity getActivity(View view) {
		Context context = view.getContext();
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity)
				return (Activity) context;
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	/** Kui spinneril pole kehtivat valikut, valitakse esimene rida. */
	public static void vaikimisiValik(Spinner spinner) {
		if (spinner.getAdapter() == null) return;
		int arv = spinner.getAdapter().getCount();
		int valik = spinner.getSelectedItemPosition();
		if (arv > 0 && (valik < 0 || valik >= arv))
			spinner.setSelection(0, false);
	}

	public static void küsiKinnitust(int küsimuseResursiID, Activity activity, LihtneDialogListener callback) {
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
		builder.setMessage(küsimuseResursiID);
		builder.setPositiveButton(R.string.jah, (dlg, w) -> {
			if (callback != null)
				callback.jah();
		});
		builder.setNegativeButton(R.string.katkesta, (dlg, w) -> {
			if (callback instanceof JahKatkestaDialogListener)
				((JahKatkestaDialogListener) callback).katkesta();
		});
		builder.create().show();
	}

	/** Faili jagamise intent (ACTION_SEND); manifestis FileProvider puudub: Uri.fromFile. */
	public static Intent getFailiJagamisIntent(Context context, File fail) {
		String laiend = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(fail).toString());
		String tüüp = laiend == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(laiend.toLowerCase());
		return getJagamisIntent(context, fail, tüüp != null ? tüüp : "*/*");
	}

	public static Intent getJagamisIntent(Context context, File fail, String tüüp) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(tüüp);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fail));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}

	/** Kliendi fotode saatmine e-postiga (aadressid kasutaja seadetest). */
	public static Intent getPildiEmailActivity(ArrayList<File> failid, String klient, Context context) {
		ArrayList<Uri> uried = new ArrayList<>();
		for (File fail : failid)
			uried.add(Uri.fromFile(fail));
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_SUBJECT, klient);
		intent.putExtra(Intent.EXTRA_EMAIL, Seaded.kasutaja.getFotoEmailid());
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uried);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}

	public static Intent getInstallikaIntent(Context context, File fail) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(fail), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}

	public static String getVeainfo(Throwable e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static String getFileBase64(File fail) throws Exception {
		byte[] andmed = new byte[(int) fail.length()];
		FileInputStream fis = new FileInputStream(fail);
		int loetud = 0;
		while (loetud < andmed.length) {
			int n = fis.read(andmed, loetud, andmed.length - loetud);
			if (n < 0) break;
			loetud += n;
		}
		fis.close();
		return Base64.encodeToString(andmed, Base64.NO_WRAP);
	}

	/** Seadme ID; kontekstita kuju annab varem loetud väärtuse. */
	public static String getSeadmeID(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		seadmeID = id != null ? id : "";
		return seadmeID;
	}

	public static String getSeadmeID() {
		return seadmeID;
	}

	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) return;
		int laius = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
		int kõrgus = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View rida = adapter.getView(i, null, listView);
			rida.measure(laius, View.MeasureSpec.UNSPECIFIED);
			kõrgus += rida.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = kõrgus + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
		listView.setLayoutParams(params);
		listView.requestLayout();
	}

	/** dp -> px */
	public static int getMargin(Context context, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/** Lisab HTML-ile teema (hele/tume) teksti- ja taustavärvi. */
	public static String htmlThemeVärvid(Context context, String html) {
		if (html == null) html = "";
		boolean tume = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
		String stiil = "<style>body{color:" + (tume ? "#FFFFFF" : "#000000") + ";background-color:" + (tume ? "#121212" : "#FFFFFF") + ";}</style>";
		int head = html.toLowerCase().indexOf("<head>");
		if (head >= 0)
			return html.substring(0, head + 6) + stiil + html.substring(head + 6);
		return stiil + html;
	}

	/** Kaardi HTML (Google Maps) punktidega; punktid on Location või Punkt (x = laius, y = pikkus). */
	public static String getPunktidegaKaardiHtml(Context context, List<?> punktid) {
		StringBuilder märgid = new StringBuilder();
		for (Object p : punktid) {
			double laius, pikkus;
			if (p instanceof Location) {
				laius = ((Location) p).getLatitude();
				pikkus = ((Location) p).getLongitude();
			} else {
				laius = ((Punkt) p).x;
				pikkus = ((Punkt) p).y;
			}
			märgid.append("[").append(laius).append(",").append(pikkus).append("],");
		}
		return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"initial-scale=1.0, user-scalable=no\"/>"
				+ "<style>html,body,#kaart{height:100%;margin:0;padding:0;}</style>"
				+ "<script src=\"https://maps.googleapis.com/maps/api/js\"></script>"
				+ "<script>var punktid=[" + märgid + "];"
				+ "function init(){var kaart=new google.maps.Map(document.getElementById('kaart'),{zoom:7,center:{lat:58.6,lng:25.0}});"
				+ "var piirid=new google.maps.LatLngBounds();"
				+ "for(var i=0;i<punktid.length;i++){var p=new google.maps.LatLng(punktid[i][0],punktid[i][1]);"
				+ "new google.maps.Marker({position:p,map:kaart});piirid.extend(p);}"
				+ "if(punktid.length>0)kaart.fitBounds(piirid);}</script>"
				+ "</head><body onload=\"init()\"><div id=\"kaart\"></div></body></html>";
	}

	/** Leiab fragmendihaldurist esimese antud klassi fragmendi. */
	public static Fragment getFragment(FragmentManager fm, Class<?> klass) {
		for (Fragment f : fm.getFragments())
			if (klass.isInstance(f))
				return f;
		return null;
	}

	/** Loeb pildi, vähendatuna ligikaudu suuruseni (pikem külg px). */
	public static Bitmap getBitmap(File fail, int suurus) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fail.getPath(), o);
		int samm = 1;
		while (Math.max(o.outWidth, o.outHeight) / (samm * 2) >= suurus)
			samm *= 2;
		o = new BitmapFactory.Options();
		o.inSampleSize = samm;
		return BitmapFactory.decodeFile(fail.getPath(), o);
	}

	public static Bitmap getBitmapThumb(File fail, Context context) {
		return getBitmap(fail, getMargin(context, 96));
	}

	/** Muudab pildi (JPEG) pikema külje suuruseks; suurus <= 0 jätab pildi nagu on. */
	public static void muudaPildiSuurust(String failitee, int suurus) {
		if (suurus <= 0) return;
		try {
			Bitmap pilt = BitmapFactory.decodeFile(failitee);
			if (pilt == null) return;
			int pikem = Math.max(pilt.getWidth(), pilt.getHeight());
			if (pikem <= suurus) return;
			float suhe = (float) suurus / pikem;
			Bitmap uus = Bitmap.createScaledBitmap(pilt, Math.max(1, Math.round(pilt.getWidth() * suhe)), Math.max(1, Math.round(pilt.getHeight() * suhe)), true);
			salvestaJpeg(uus, new File(failitee));
		} catch (Exception e) {
			log(e.getMessage());
		}
	}

	private static void salvestaJpeg(Bitmap pilt, File fail) throws IOException {
		FileOutputStream fos = new FileOutputStream(fail);
		pilt.compress(Bitmap.CompressFormat.JPEG, 90, fos);
		fos.close();
	}

	/** Kirjutab foto alaserva kliendi, kauba ja kommentaari andmed. */
	public static void kirjutaAndmedFotole(File fail, Klient klient, Kaup kaup, String kommentaar) throws IOException {
		ArrayList<String> read = new ArrayList<>();
		read.add(DateFormat.format("dd.MM.yyyy HH:mm", fail.lastModified()).toString());
		if (klient != null) read.add(klient.kood + " " + klient.nimi);
		if (kaup != null) read.add(kaup.kood + " " + kaup.nimetus);
		if (kommentaar != null && kommentaar.length() > 0) read.add(kommentaar);
		kirjutaFotole(fail, read);
	}

	public static void kirjutaAndmedGaleriiFotole(File fail, long aeg, Klient klient, Tag brand) throws IOException {
		ArrayList<String> read = new ArrayList<>();
		read.add(DateFormat.format("dd.MM.yyyy HH:mm", aeg).toString());
		if (klient != null) read.add(klient.kood + " " + klient.nimi);
		if (brand != null) read.add(brand.nimetus);
		kirjutaFotole(fail, read);
	}

	private static void kirjutaFotole(File fail, ArrayList<String> read) throws IOException {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inMutable = true;
		Bitmap pilt = BitmapFactory.decodeFile(fail.getPath(), o);
		if (pilt == null) return;
		Canvas canvas = new Canvas(pilt);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(Math.max(12, pilt.getHeight() / 30f));
		paint.setColor(Color.YELLOW);
		paint.setShadowLayer(2f, 1f, 1f, Color.BLACK);
		float y = pilt.getHeight() - paint.getTextSize() * read.size();
		for (String rida : read) {
			canvas.drawText(rida, paint.getTextSize() / 2, y, paint);
			y += paint.getTextSize();
		}
		salvestaJpeg(pilt, fail);
	}

	/** Teeb faili galeriis nähtavaks. */
	public static void scanMedia(File fail) {
		FailiHaldus.scanMedia(fail, TelliKmaApplication.getApp());
	}

	public static void peidaKlaviatuur(IBinder token, Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(token, 0);
	}

	public static boolean kasInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void hoiatusHeli() {
		ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
		tg.startTone(ToneGenerator.TONE_PROP_BEEP2, 300);
	}

	public static String getBundleString(Bundle bundle, String võti) {
		return bundle != null ? bundle.getString(võti) : null;
	}

	public static void kustutaWebViewCookied(Context context) {
		CookieManager.getInstance().removeAllCookies(null);
	}

	/** Salvestab teksti faili kataloogi (rakenduse kataloogi kõrval) ja tagastab faili. */
	public static File salvestaSdcardFaili(String tekst, String kataloog, String failinimi, Context context) throws Exception {
		File dir = new File(new File(FailiHaldus.getExternalAppDir()).getParentFile(), kataloog);
		dir.mkdirs();
		File fail = new File(dir, failinimi);
		FailiHaldus.salvestaFaili(tekst.getBytes("UTF-8"), fail);
		return fail;
	}

	public static void salvestaBitmapCache(Bitmap pilt, String nimi, Context context) {
		try {
			FileOutputStream fos = new FileOutputStream(new File(context.getCacheDir(), "pilt_" + eemaldaFailiNimesKeelatudMärgid(nimi)));
			pilt.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
		} catch (Exception e) {
			log(e.getMessage());
		}
	}

	public static Bitmap getBitmapCache(String nimi, Context context) {
		File fail = new File(context.getCacheDir(), "pilt_" + eemaldaFailiNimesKeelatudMärgid(nimi));
		return fail.exists() ? BitmapFactory.decodeFile(fail.getPath()) : null;
	}
}
