/*
 * Gives dialog fragments shared helpers: it builds database and server objects from the
 * application's background and UI thread posters, shows a yes/cancel confirmation dialog, and asks
 * for a wait window by posting an EventBus event. Only one confirmation dialog is tracked, in
 * kinnituseDialog. A new request dismisses the old one, either button clears the field, and
 * onDestroy dismisses whatever is still open. The poster getters cast the hosting activity's
 * application, so they need the fragment to be attached.
 */
package kma.tellikma.common;

import android.text.Html;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.normetec.threadposter.BackgroundThreadPoster;
import com.normetec.threadposter.UiThreadPoster;

import kma.tellikma.R;
import kma.tellikma.TelliKmaApplication;
import kma.tellikma.Util;
import kma.tellikma.data.TelliKmaServer;
import kma.tellikma.data.TellikmaDBAsync;

import org.greenrobot.eventbus.EventBus;

public class BaseDialogFragment extends DialogFragment {

    /**
     * The confirmation dialog shown by küsiKinnitust. It becomes null after either button is
     * pressed or in onDestroy.
     */
    AlertDialog kinnituseDialog;

    protected UiThreadPoster getUIThreadPoster() {
        TelliKmaApplication application = (TelliKmaApplication) getActivity().getApplication();
        return application.getUIThreadPoster();
    }

    protected BackgroundThreadPoster getBackgroundThreadPoster() {
        TelliKmaApplication application = (TelliKmaApplication) getActivity().getApplication();
        return application.getBackgroundThreadPoster();
    }

    /**
     * Each call returns a new TellikmaDBAsync built from the application's two posters and the
     * current context.
     */
    public TellikmaDBAsync getUusTellikmaDB() {
        BackgroundThreadPoster backgroundThreadPoster = getBackgroundThreadPoster();
        UiThreadPoster uiThreadPoster = getUIThreadPoster();
        return new TellikmaDBAsync(backgroundThreadPoster, uiThreadPoster, getContext());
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

    /**
     * The old dialog is dismissed before the context check, so it closes even when a detached
     * fragment cannot show a new one. The cancel button calls katkesta only if the callback is
     * also a JahKatkestaDialogListener; a plain LihtneDialogListener is not told about a cancel.
     */
    public void küsiKinnitust(String küsimus, Util.LihtneDialogListener callback) {
        if (kinnituseDialog != null) {
            kinnituseDialog.dismiss();
        }

        if (getContext() == null)
            return;

        // The question is parsed as HTML, so only \r\n pairs turn into line breaks, and a lone \n
        // collapses like other HTML whitespace.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        //reavahetused HTML-i kujule
        builder.setMessage(Html.fromHtml(küsimus.replace("\r\n", "<br>")));
        builder.setPositiveButton(R.string.jah, (dlg, w) -> {
            if (callback != null)
                callback.jah();
            kinnituseDialog = null;
        });
        builder.setNegativeButton(R.string.katkesta, (dlg, w) -> {
            if (callback != null && callback instanceof Util.JahKatkestaDialogListener)
                ((Util.JahKatkestaDialogListener) callback).katkesta();
            kinnituseDialog = null;
        });
        kinnituseDialog = builder.create();
        kinnituseDialog.show();
    }

    /**
     * Posts OOTAMISE_ALUSTAMINE with no data. The BaseFragment version sends text as well.
     */
    public void näitaOotamiseAkent() {
        EventBus.getDefault().post(new MessageEvent(MessageEvent.OOTAMISE_ALUSTAMINE));
    }

    @Override
    public void onDestroy() {
        // Closes a still-open confirmation dialog, so it does not stay on screen after the
        // fragment is gone.
        if (kinnituseDialog != null) {
            kinnituseDialog.dismiss();
            kinnituseDialog = null;
        }
        super.onDestroy();
    }
}
