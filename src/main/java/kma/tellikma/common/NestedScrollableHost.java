/*
 * Wraps a scrollable child that sits inside a ViewPager2. On each intercepted touch it looks up
 * the enclosing pager through the parent chain. If there is one, it asks its parent not to
 * intercept, then leaves its own interception decision to FrameLayout.
 */
package kma.tellikma.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;

//TEST ViewPageri jaoks koos siseviewPageriga

public class NestedScrollableHost extends FrameLayout {
    public NestedScrollableHost(@NonNull Context context) {
        super(context);
    }

    public NestedScrollableHost(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Lazy cache filled by getViewPager; it is never reset once a pager has been found.
     */
    ViewPager2 viewPager;

    /**
     * Walks up the view parents to the nearest ViewPager2 and caches it; it stays null when there
     * is none and the search runs again next time.
     */
    ViewPager2 getViewPager() {
        if (viewPager == null) {
            ViewParent result = getParent();
            while ((result != null) && !(result instanceof ViewPager2)) {
                result = result.getParent();
            }

            viewPager = (ViewPager2) result;
        }

        return viewPager;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With no ViewPager2 above this view, touches are handled as in a plain FrameLayout.
        ViewPager2 vp = getViewPager();
        if (vp != null) {
            // Stops the outer ViewPager2 from taking the gesture, so a nested scrollable child
            // gets every touch that starts here.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onInterceptTouchEvent(ev);
    }
}
