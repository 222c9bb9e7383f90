/*
 * Searchable popup list that stands in for a spinner's own dropdown. koostaSpinnerile binds it to
 * a spinner: it copies the adapter items into read, builds a PopupWindow as wide as the spinner,
 * limits the list height to the screen space below it, and shows the unfiltered list. kuvaPopup
 * then shows the popup under an anchor. Each edit filters read by a case-insensitive substring of
 * toString. Tapping an item selects that same object in the target spinner, closes the popup and
 * reports the item to the listener. koostaSpinnerile must run first, because that is where
 * popupWindow is created.
 */
package kma.tellikma.controls;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;

import java.util.ArrayList;

import kma.tellikma.R;
import kma.tellikma.Util;

public class OtsingListView extends LinearLayout {
    CustomListView listView;
    EditText editOtsing;
    ValikListener listener;
    ArrayList<Object> read = new ArrayList<>();
    PopupWindow popupWindow;
    Spinner spinnerTarget;


    public OtsingListView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater infl = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = infl.inflate(R.layout.view_otsinglist, this);
        editOtsing = root.findViewById(R.id.editOtsing);
        listView = root.findViewById(R.id.listView);

        editOtsing.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                otsingMuutus();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object o = parent.getItemAtPosition(position);
                valikMuutus(o);
            }
        });
    }

    /**
     * Matching uses reference equality. This works because read holds the very objects taken from
     * the spinner's adapter. The popup closes only when a match is found, but the listener is
     * called in either case.
     */
    private void valikMuutus(Object o) {
        ArrayAdapter<Object> adapter = (ArrayAdapter<Object>) spinnerTarget.getAdapter();
        if (adapter == null) return;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (o == adapter.getItem(i)) {
                spinnerTarget.setSelection(i);
                sulgePopup();
                break;
            }
        }
        if (listener != null) listener.onValik(o);
    }

    public interface ValikListener {
        void onValik(Object o);
    }

    public void setListener(ValikListener listener) {
        this.listener = listener;
    }

    private void otsingMuutus() {
        kuvaList();
    }

    private void kuvaList() {
        // A new adapter is built on every keystroke from the full read list, so filtering never
        // narrows an earlier result.
        ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(getContext(), android.R.layout.simple_spinner_dropdown_item);
        String s = editOtsing.getText().toString().trim().toLowerCase();
        for (Object o : read) {
            if (o.toString().toLowerCase().contains(s)) {
                adapter.add(o);
            }
            // The count is checked after adding, so at most 101 items are shown: the loop breaks
            // when the count reaches 101.
            if (adapter.getCount() > 100) break;
        }
        listView.setAdapter(adapter);
    }


    public void koostaSpinnerile(Spinner spinner) {
        this.spinnerTarget = spinner;
        // The target is stored even when binding stops early, and popupWindow then keeps any
        // earlier value.
        if (spinner == null || spinner.getAdapter() == null) return;

        // The focusable flag lets the search field inside the popup receive keyboard input.
        popupWindow = new PopupWindow(this, spinner.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setClippingEnabled(false);

        int[] location = new int[2];
        spinner.getLocationOnScreen(location);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) Util.getActivity(this).getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;

        // Example: a screen 1920 px high, the spinner top at 600 and its height 80 give 1920 − 600
        // − 160 − 40 = 1120 px for the list.
        int maxHeight = screenHeight - location[1] - spinner.getHeight() * 2 - 40;
        listView.maxHeight = maxHeight;

        popupWindow.setBackgroundDrawable(spinner.getPopupBackground());

        ArrayAdapter<Object> adapter = (ArrayAdapter<Object>) spinner.getAdapter();
        // read is rebuilt on each binding, so it matches the spinner's current items.
        if (read == null) read = new ArrayList<>();
        read.clear();
        for (int i = 0; i < adapter.getCount(); i++) {
            read.add(adapter.getItem(i));
        }

        // Clearing the search makes the first listing unfiltered, even when the popup was used
        // before.
        editOtsing.setText("");
        kuvaList();
    }

    public void kuvaPopup(View anchor) {
        if (popupWindow != null) {
            popupWindow.showAsDropDown(anchor);
        }
    }

    public void sulgePopup() {
        if (popupWindow != null) popupWindow.dismiss();
    }

}
