/*
 * KeyboardView subclass with only the attribute constructor, so it can be declared in XML layouts.
 */
package kma.tellikma.controls;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

public class OmaKeyboardView extends KeyboardView {
    public OmaKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
