/*
 * Provides a signature pad: an InkView to draw on and a button that clears it. Each stroke or
 * clear is reported to one optional listener, and the drawing can be exported as a Base64 JPEG.
 * The constructor inflates the layout into this view and wires both listeners, so the pad is
 * usable once it has been built from XML.
 */
package kma.tellikma.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.simplify.ink.InkView;

import java.io.ByteArrayOutputStream;

import kma.tellikma.R;

public class AllkirjaTahvel extends RelativeLayout {

    public interface AllkirjaTahvelListener {
        void muutus();
    }

    public InkView viewAllkiri;

    ImageButton buttonKustuta;

    /**
     * Optional; while it is null, draw and clear events are dropped.
     */
    AllkirjaTahvelListener listener;

    public void setListener(AllkirjaTahvelListener listener) {
        this.listener = listener;
    }

    public AllkirjaTahvel(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.view_allkirja_tahvel, this);

        viewAllkiri = (InkView) v.findViewById(R.id.viewInk);
        buttonKustuta = (ImageButton) v.findViewById(R.id.buttonKustuta);

        buttonKustuta.setOnClickListener(view -> {
            viewAllkiri.clear();
        });

        viewAllkiri.addListener(new InkView.InkListener() {
            @Override
            public void onInkDraw() {
                if (listener != null) {
                    listener.muutus();
                }
            }

            @Override
            public void onInkClear() {
                if (listener != null) {
                    // The clear notification is posted to run on a later pass of the message loop
                    // rather than inside the clear call itself.
                    viewAllkiri.post(() -> {
                        listener.muutus();
                    });
                }
            }
        });
    }

    /**
     * True once anything has been drawn; a clear makes it false again.
     */
    public boolean kasOnAllkiri() {
        return !viewAllkiri.isViewEmpty();
    }

    /**
     * Returns an empty string for a blank pad; otherwise it renders the strokes on white, encodes
     * them as JPEG at quality 85 and returns the bytes as Base64 text, which Base64.DEFAULT wraps
     * with line breaks.
     */
    public String getAllkiriBase64() throws Exception {
        if (viewAllkiri.isViewEmpty()) {
            return "";
        }

        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        Bitmap bmp = viewAllkiri.getBitmap(Color.WHITE);
        // A missing or zero-height bitmap is reported as an exception that carries a localized
        // message, not as an empty result.
        if (bmp == null || bmp.getHeight() <= 0) {
            throw new Exception(getContext().getString(R.string.allkiri));
        }
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, byteArrayOS);
        byteArrayOS.flush();
        byte[] data = byteArrayOS.toByteArray();
        return Base64.encodeToString(data, Base64.DEFAULT);
    }
}
