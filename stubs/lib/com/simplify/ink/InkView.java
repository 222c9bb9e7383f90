// Stand-in for the InkView signature-pad library (com.simplify.ink), which no registry serves.
// Written from this app's callers (kma/tellikma/controls/AllkirjaTahvel.java,
// kma/tellikma/logistika/PiimaautoView.java): touch draws strokes into a Bitmap; only the members
// they use.
package com.simplify.ink;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class InkView extends View {

    public interface InkListener {
        void onInkClear();

        void onInkDraw();
    }

    private final ArrayList<InkListener> listeners = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private Bitmap bitmap;
    private Canvas canvas;
    private boolean empty = true;
    private float lastX, lastY;

    public InkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    public void addListener(InkListener listener) {
        listeners.add(listener);
    }

    public boolean isViewEmpty() {
        return empty;
    }

    public void clear() {
        if (bitmap != null)
            bitmap.eraseColor(Color.TRANSPARENT);
        path.reset();
        empty = true;
        invalidate();
        for (InkListener l : listeners)
            l.onInkClear();
    }

    /** The drawing on the given background colour, the size of the view (null before layout). */
    public Bitmap getBitmap(int backgroundColor) {
        if (bitmap == null)
            return null;
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        c.drawColor(backgroundColor);
        c.drawBitmap(bitmap, 0, 0, null);
        return out;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0)
            return;
        Bitmap uus = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(uus);
        if (bitmap != null)
            canvas.drawBitmap(bitmap, 0, 0, null);
        bitmap = uus;
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (bitmap != null)
            c.drawBitmap(bitmap, 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || canvas == null)
            return false;
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                path.reset();
                path.moveTo(x, y);
                canvas.drawPoint(x, y, paint);
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++)
                    path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                path.lineTo(x, y);
                canvas.drawPath(path, paint);
                path.reset();
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                if (x != lastX || y != lastY)
                    canvas.drawLine(lastX, lastY, x, y, paint);
                path.reset();
                break;
            default:
                return true;
        }
        lastX = x;
        lastY = y;
        empty = false;
        invalidate();
        if (event.getActionMasked() != MotionEvent.ACTION_MOVE)
            for (InkListener l : listeners)
                l.onInkDraw();
        return true;
    }
}
