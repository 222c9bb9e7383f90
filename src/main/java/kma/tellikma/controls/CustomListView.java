/*
 * A ListView whose height can be capped: when maxHeight is positive, measurement is limited to
 * that many pixels, while zero leaves the normal measurement unchanged.
 */
package kma.tellikma.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class CustomListView extends ListView {
    public int maxHeight = 0;
    public CustomListView(Context context) {
        super(context);
    }
    public CustomListView(Context context, AttributeSet ats, int def) {
        super(context, ats, def);
    }
    public CustomListView(Context context, AttributeSet ats) {
        super(context, ats);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxHeight > 0) {
            // Replaces the parent's height constraint completely with AT_MOST maxHeight, so the
            // list is never measured taller than the cap, even when the parent allows more.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
