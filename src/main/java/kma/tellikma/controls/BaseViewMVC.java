/*
 * Base for view wrappers; subclasses assign rootView and callers read it.
 */
package kma.tellikma.controls;

import android.view.View;

public abstract class BaseViewMVC {
    protected View rootView;

    public View getRootView() {
        return rootView;
    }
}
