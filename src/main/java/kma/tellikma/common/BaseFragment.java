/*
 * Base for the app's screens. It keeps a pending photo file across recreation, refreshes content
 * and the title on start and on back-stack pops, and offers the same poster-backed database and
 * server factories, confirmation dialogs and wait-window event as the dialog base. onStart calls
 * the overridable uuenda and then updates the title; onPop updates the title and walks down
 * through child fragments. Each küsiKinnitust call replaces the one dialog held in
 * kinnituseDialog, and onDestroy dismisses it. The other helpers go through the hosting activity
 * for messages, toasts, navigation and fragment results.
 */
package kma.tellikma.common;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.normetec.threadposter.BackgroundThreadPoster;
import com.normetec.threadposter.UiThreadPoster;

import java.io.File;

import kma.tellikma.BaseActivity;
import kma.tellikma.HomeActivity;
import kma.tellikma.R;
import kma.tellikma.ScreenNavigator;
import kma.tellikma.TelliKmaApplication;
import kma.tellikma.Util;
import kma.tellikma.Viga;
import kma.tellikma.data.TelliKmaServer;
import kma.tellikma.data.TellikmaDBAsync;
import kma.tellikma.logistika.PiimaautoFragment;

import org.greenrobot.eventbus.EventBus;

public class BaseFragment extends Fragment {

    /**
     * Photo file kept across recreation under PARAM_FOTOFAIL and stored as its path string.
     */
    protected File fotoFail;
    protected static final String PARAM_FOTOFAIL = "fotofail";

    AlertDialog kinnituseDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns on the options menu for every subclass.
        setHasOptionsMenu(true);
        // The file is rebuilt only when the key is present, and the key is removed after it is
        // read. Any exception is shown through Viga.Näita and does not stop onCreate.
        if (savedInstanceState != null && savedInstanceState.containsKey(PARAM_FOTOFAIL)) {
            try {
                fotoFail = new File(savedInstanceState.getString(PARAM_FOTOFAIL));
                savedInstanceState.remove(PARAM_FOTOFAIL);
            } catch (Exception e) {
                Viga.Näita(getContext(), e);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // A null fotoFail writes nothing, so after recreation onCreate leaves the field null.
        if (fotoFail!=null)
            outState.putString(PARAM_FOTOFAIL, fotoFail.toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // uuenda runs first, so a subclass's refresh finishes before the title is set.
        uuenda();
        uuendaPealkiri();
    }

    /**
     * Empty hook called from onStart; subclasses override it to refresh their content.
     */
    public void uuenda() {

    }

    /**
     * Refreshes the title, then passes onPop to each BaseFragment child, which does the same for
     * its own children. This way a whole nested tree is refreshed.
     */
    public void onPop() {
        uuendaPealkiri();
        if (getChildFragmentManager()==null)
            return;
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof BaseFragment)
                ((BaseFragment) fragment).onPop();
        }
    }

    /**
     * Only PiimaautoFragment gets a title here, and setTitle("") turns that into just the app
     * name. Other fragments keep the activity's current title.
     */
    private void uuendaPealkiri() {
        if (this instanceof PiimaautoFragment) {
            setTitle("");
        }
    }

    /**
     * Shorthand for the overload with infoteated set to false.
     */
    public TelliKmaServer getUusTelliKmaServer() {
        return getUusTelliKmaServer(false);
    }

    public TelliKmaServer getUusTelliKmaServer(boolean infoteated) {
        return new TelliKmaServer(getBackgroundThreadPoster(), getUIThreadPoster(), getContext(), infoteated);
    }

    public TellikmaDBAsync getUusTellikmaDB() {
        BackgroundThreadPoster backgroundThreadPoster = getBackgroundThreadPoster();
        UiThreadPoster uiThreadPoster = getUIThreadPoster();
        return new TellikmaDBAsync(backgroundThreadPoster, uiThreadPoster, getContext());
    }

    /**
     * Both poster getters cast the activity's application to TelliKmaApplication. They need an
     * attached fragment, because getActivity() returns null otherwise.
     */
    protected UiThreadPoster getUIThreadPoster() {
        TelliKmaApplication application = (TelliKmaApplication) getActivity().getApplication();
        return application.getUIThreadPoster();
    }

    protected BackgroundThreadPoster getBackgroundThreadPoster() {
        TelliKmaApplication application = (TelliKmaApplication) getActivity().getApplication();
        return application.getBackgroundThreadPoster();
    }

    /**
     * Uses R.string.oota as the default wait text.
     */
    public void näitaOotamiseAkent() {
        näitaOotamiseAkent(getString(R.string.oota));
    }
    
    public void näitaOotamiseAkent(String sisu) {
        // The text travels as MessageEvent.data.
        EventBus.getDefault().post(new MessageEvent(MessageEvent.OOTAMISE_ALUSTAMINE, sisu));
    }

    /**
     * Returns null when the fragment is detached or its host is not a BaseActivity.
     */
    public ScreenNavigator getScreenNavigator() {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            return ((BaseActivity)activity).screenNavigator;
        }
        return null;
    }

    /**
     * Does nothing when detached. For example, the title "Kliendid" becomes "<app name> -
     * Kliendid", and an empty title leaves only the app name.
     */
    public void setTitle(String title) {
        Activity activity = getActivity();
        if (activity == null)
            return;
        String app_name = getContext().getString(R.string.app_name);
        if (title.length() > 0)
            title = app_name + " - " + title;
        else
            title = app_name;
        activity.setTitle(title);
    }

    protected void restartHomeActivity() {
        ((HomeActivity)getActivity()).restartHomeActivity();
    }

    public void exception(Exception e) {
        Viga.Näita(getContext(), e);
    }

    /**
     * Shows plain text, not HTML as in küsiKinnitust, with an OK button that only closes the
     * dialog. This dialog is not kept in kinnituseDialog, so onDestroy does not dismiss it.
     */
    public void teade(String s) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        builder.setMessage(s);
        builder.setPositiveButton("OK", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns false by default; subclasses can override it to report how they handled the back
     * key.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Listeners must register under this fragment's full class name, for example
     * kma.tellikma.logistika.PiimaautoFragment. A null bundle is sent as an empty Bundle.
     */
    protected void setFragmentResult(String requestKey, Bundle bundle) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.setFragmentResult(this.getClass().getName(), bundle != null ? bundle : new Bundle());
    }

    /**
     * Looks up the string resource and then delegates to the String overload.
     */
    public void küsiKinnitust(int küsimuseResursiID, Util.LihtneDialogListener callback) {
        küsiKinnitust(getString(küsimuseResursiID), callback);
    }

    /**
     * Same steps as the dialog base: the old dialog closes first, and the cancel button calls
     * katkesta only for a JahKatkestaDialogListener.
     */
    public void küsiKinnitust(String küsimus, Util.LihtneDialogListener callback) {
        if (kinnituseDialog != null) {
            kinnituseDialog.dismiss();
        }

        if (getContext()==null)
            return;

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        //reavahetused HTML-i kujule
        builder.setMessage(Html.fromHtml(küsimus.replace("\r\n", "<br>")));
        builder.setPositiveButton(R.string.jah, (dlg, w) -> {
            if (callback!=null)
                callback.jah();
            kinnituseDialog = null;
        });
        builder.setNegativeButton(R.string.katkesta, (dlg, w) -> {
            if (callback!=null && callback instanceof Util.JahKatkestaDialogListener)
                ((Util.JahKatkestaDialogListener) callback).katkesta();
            kinnituseDialog = null;
        });
        kinnituseDialog = builder.create();
        kinnituseDialog.show();
    }

    /**
     * Variant with caller-given button texts. Here a non-null callback is always told about the
     * second button through ei.
     */
    public void küsiKinnitust(String küsimus, String jahTekst, String eiTekst, Util.JahEiDialogListener callback) {
        if (kinnituseDialog != null) {
            kinnituseDialog.dismiss();
        }

        if (getContext()==null)
            return;

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        //reavahetused HTML-i kujule
        builder.setMessage(Html.fromHtml(küsimus.replace("\r\n", "<br>")));
        builder.setPositiveButton(jahTekst, (dlg, w) -> {
            if (callback!=null)
                callback.jah();
            kinnituseDialog = null;
        });
        builder.setNegativeButton(eiTekst, (dlg, w) -> {
            if (callback!=null)
                callback.ei();
            kinnituseDialog = null;
        });
        kinnituseDialog = builder.create();
        kinnituseDialog.show();
    }

    /**
     * Uses the long toast duration.
     */
    public void toast(String teade) {
        Toast.makeText(getContext(), teade, Toast.LENGTH_LONG).show();
    }


    @Override
    public void onDestroy() {
        // Closes a still-open confirmation dialog before the fragment is destroyed.
        if (kinnituseDialog != null) {
            kinnituseDialog.dismiss();
            kinnituseDialog = null;
        }
        super.onDestroy();
    }
}
