/*
 * Shows a modal waiting dialog that is driven by sticky EventBus messages: some message kinds
 * update its description, status, progress or loaded bytes, and one kind closes it. It subscribes
 * only between onStart and onStop, so sticky messages posted while it is hidden are delivered when
 * it reappears. The user's cancel request is stored in the static katkesta flag and is not acted
 * on here.
 */
package kma.tellikma.controls;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kma.tellikma.R;
import kma.tellikma.common.BaseDialogFragment;
import kma.tellikma.common.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AndmeteOotamiseDialog extends BaseDialogFragment implements AndmeteOotamiseView.AndmeteOotamiseViewListener {

    public static final String TAG = "andmeteootamine";
    AndmeteOotamiseView andmeteOotamiseView;
    /**
     * Static, so it is shared by every instance and readable without holding the dialog;
     * newInstance and the closing message reset it to false.
     */
    public static boolean katkesta = false;
    /**
     * Controls whether the cancel button is shown at all.
     */
    boolean katkestatav = true;

    public static AndmeteOotamiseDialog newInstance() {
        return newInstance(true);
    }

    public static AndmeteOotamiseDialog newInstance(boolean katkestatav) {
        AndmeteOotamiseDialog adf = new AndmeteOotamiseDialog();

        adf.katkestatav = katkestatav;
        // Clears any cancel request left over from an earlier dialog.
        katkesta = false;
        return adf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside taps do not close the dialog; in this class only the closing
        // message (kind 33) dismisses it.
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        andmeteOotamiseView = new AndmeteOotamiseView(inflater, container);
        andmeteOotamiseView.buttonKatkesta.setVisibility(katkestatav ? View.VISIBLE : View.GONE);

        return andmeteOotamiseView.getRootView();
    }


    @Override
    public void onStart() {
        super.onStart();
        andmeteOotamiseView.setListener(this);

        // Registering here makes EventBus deliver the latest sticky MessageEvent immediately on
        // the main thread.
        EventBus.getDefault().register(this);
    }



    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        andmeteOotamiseView.setListener(null);

        super.onStop();
    }

    /**
     * Payload types depend on the kind: 29 and 30 carry a String, 28 an int percentage and 31 a
     * Long byte count; other kinds are ignored.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event.liik == 33) {
            // The sticky closing message is removed so that it cannot dismiss the next waiting
            // dialog when that one registers.
            EventBus.getDefault().removeStickyEvent(event);
            katkesta = false;
            dismiss();
        } else if (event.liik == 29) {
            andmeteOotamiseView.textLaadimiselKirjeldus.setText((String)event.data);
        } else if (event.liik == 30) {
            andmeteOotamiseView.textOlek.setText((String)event.data);
        } else if (event.liik == 28) {
            andmeteOotamiseView.kuvaProgress((int)event.data);
        } else if (event.liik == 31) {
            andmeteOotamiseView.kuvaLaetudBaidid((Long)event.data);
        }
    }



    @Override
    public void katkesta() {
        katkesta = true;
        andmeteOotamiseView.buttonKatkesta.setEnabled(false);
        andmeteOotamiseView.textOlek.setText(getString(R.string.katkesta));
    }
}
