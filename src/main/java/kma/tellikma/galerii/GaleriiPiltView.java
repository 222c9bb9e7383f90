/*
 * Shows a photo in a WebView together with an editable comment, a checkbox list of tags and a
 * brand spinner, and reports each change through GaleriiPiltViewListener.salvesta. kuvaPilt fills
 * all controls from a Pilt and from the tag and brand lists in Seaded.kasutaja. While filling, it
 * detaches the comment and spinner listeners so that loading values does not trigger saves, then
 * attaches them again. The getters read the current state back as strings that the listener copies
 * into the Pilt. The enabled flag set by kuvaPilt decides whether any control can be edited.
 */
package kma.tellikma.galerii;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;

import kma.tellikma.R;
import kma.tellikma.Seaded;
import kma.tellikma.Util;
import kma.tellikma.data.Pilt;
import kma.tellikma.data.Tag;

public class GaleriiPiltView extends LinearLayout {
    GaleriiPiltViewListener listener;
    TextInputEditText editKommentaar;
    ListView listTag;
    Spinner listBrand;
    WebView webview;
    TagAdapter tagAdapter;
    BrandAdapter brandAdapter;
    /**
     * Set by kuvaPilt and read by TagAdapter each time a row is drawn, so rows become clickable
     * only after kuvaPilt has run with enabled true.
     */
    boolean enabled = false;

    public GaleriiPiltView(Context context) {
        super(context);

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_galeriipilt, this, true);

        findViews();

        tagAdapter = new TagAdapter(getContext());
        listTag.setAdapter(tagAdapter);

        brandAdapter = new BrandAdapter(getContext());
        listBrand.setAdapter(brandAdapter);

        // A transparent background, plus a wide viewport with overview mode, fits the image to the
        // view width, and zoom lets the user enlarge it. File access is needed because the image
        // is loaded by a file URI. Caching is off and the cache is cleared, so the image is read
        // from disk each time.
        webview.setBackgroundColor(0x00000000);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webview.getSettings().setAllowFileAccess(true);
        webview.clearCache(true);

        setEvents();
    }

    public interface GaleriiPiltViewListener {
        void salvesta();
    }

    /**
     * Draws each Tag as a checkbox. A click writes the new state into the Tag object itself, which
     * getTagid reads later, and then asks the listener to save.
     */
    public class TagAdapter extends ArrayAdapter<Tag> {
        public TagAdapter(@NonNull Context context) {
            super(context, 0);
        }

        @Override
        @NonNull
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.item_tag, null);
            }

            Tag tag = getItem(position);
            CheckBox check = v.findViewById(R.id.checkBox);
            check.setText(tag!=null?tag.nimetus:"");
            check.setChecked(tag!=null?tag.märgitud:false);
            check.setEnabled(enabled);

            // The click listener captures this row's tag, so a recycled view gets a new listener
            // each time it is bound while editing is allowed.
            if (enabled) {
                check.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tag.märgitud = check.isChecked();
                        if (listener!=null)
                            listener.salvesta();
                    }
                });
            }
            return v;
        }

    }

    /**
     * Brand choices are Tag objects too. The same layout shows the name both in the closed spinner
     * and in its dropdown, so the dropdown flag does not change the drawing.
     */
    public class BrandAdapter extends ArrayAdapter<Tag> {

        public BrandAdapter(@NonNull Context context) {
            super(context, 0);
        }

        @Override
        @NonNull
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            return getCustomView(position, convertView, parent, false);
        }

        @Override
        @NonNull
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            return getCustomView(position, convertView, parent, true);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent, boolean dropdown) {
            View v = convertView;
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.item_lihtne, null);
            }

            Tag m = getItem(position);
            TextView name = v.findViewById(R.id.textNimetus);
            name.setText(m.nimetus);

            return v;
        }
    }

    private void findViews() {
        editKommentaar = (TextInputEditText)findViewById(R.id.editKommentaar);
        listTag = (ListView)findViewById(R.id.listTag);
        listBrand = (Spinner)findViewById(R.id.listBrand);
        webview = (WebView)findViewById(R.id.webViewPilt);
    }

    /**
     * Saves after every change to the comment, so typing a word saves once per keystroke.
     */
    TextWatcher kommentaarTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            salvesta();
        }
    };

    private void setEvents() {
        editKommentaar.addTextChangedListener(kommentaarTextWatcher);
        listBrand.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                salvesta();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Detaches the comment and spinner listeners so that setText and setSelection in kuvaPilt do
     * not cause saves.
     */
    private void clearEvents() {
        editKommentaar.removeTextChangedListener(kommentaarTextWatcher);
        listBrand.setOnItemSelectedListener(null);
    }

    private void salvesta() {
        if (listener!=null) {
            listener.salvesta();
        }
    }

    public void setListener(GaleriiPiltViewListener listener) {
        this.listener = listener;
    }

    public void kuvaPilt(Pilt pilt, boolean enabled) {
        this.enabled = enabled;

        clearEvents();

        try {
            // The image is embedded in a small HTML page by its file URI and stretched to 100%
            // width, and the WebView then handles zoom.
            String body = "<style type='text/css'>img {width:100%;height:initial;} div,p,span,a {width: 100%;}</style>" +
                    "<html><head></head><body><img src=\"" + pilt.getGaleriiFail().toURI().toString() + "\"></body></html>";
            webview.loadDataWithBaseURL("", body, "text/html", "utf-8", "");

            // Runs while the text watcher is detached, so loading the comment does not save it
            // back.
            editKommentaar.setText(pilt.kommentaar);
            editKommentaar.setEnabled(enabled);
            listBrand.setEnabled(enabled);

            tagAdapter.clear();
            ArrayList<Tag> tagid = Seaded.kasutaja.getTagid();
            // märgitud is set on the Tag objects taken from the user's list, marking those the
            // Pilt already has.
            for (Tag tag:tagid)
                tag.märgitud = pilt.kasTag(tag);
            tagAdapter.addAll(tagid);
            tagAdapter.notifyDataSetChanged();

            brandAdapter.clear();
            tagid = Seaded.kasutaja.getBrandid();
            // A blank entry is put first so that the spinner can show no brand.
            tagid.add(0, new Tag("", "", false));
            brandAdapter.addAll(tagid);
            brandAdapter.notifyDataSetChanged();

            // Searches linearly for the entry whose id equals pilt.brand and selects it without
            // animation; a null pilt.brand matches nothing, because equals(null) is false.
            for (int i = 0; i < brandAdapter.getCount(); i++) {
                Tag p = brandAdapter.getItem(i);
                if (p.id.equals(pilt.brand)) {
                    listBrand.setSelection(i, false);
                    break;
                }
            }
        } catch (Exception e) { }

        setEvents();
        // Runs after the tag adapter is filled, so the list height is worked out from the current
        // tags.
        Util.setListViewHeightBasedOnChildren(listTag);
    }

    public String getKommentaar() {
        // Surrounding whitespace is trimmed, so a comment of only spaces is stored as an empty
        // string.
        return editKommentaar.getText().toString().trim();
    }

    /**
     * Joins the ids of the checked tags, each followed by "|"; with ids a and b checked the result
     * is "a|b|", and with none checked it is "".
     */
    public String getTagid() {
        String tag = "";

        for (int i = 0; i < tagAdapter.getCount(); i++) {
            Tag t = tagAdapter.getItem(i);
            if (t.märgitud) {
                tag += t.id+"|";
            }
        }

        return tag;
    }

    public String getBrand() {
        // Returns the selected entry's id, so the blank first entry gives its own id as the brand.
        Tag tag = (Tag)listBrand.getSelectedItem();
        return tag.id;
    }
}
