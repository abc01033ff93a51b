/*
 * Each change of pressed state records or clears a start time. draw then grows the circle from the
 * time elapsed since that start and invalidates itself until the circle is full. cancel and
 * cancelRipple clear the start time directly, without waiting for the press to end.
 */
package com.ellevik.player.uicomponents.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

/**
 * Row background for systems without RippleDrawable: while pressed, a circle of the given colour
 * grows from the centre until it covers the row.
 */
public class RippleSelector extends Drawable {
    /**
     * The time the circle takes to reach its full radius.
     */
    private static final int GROW_MS = 300;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A value of -1 means no ripple; otherwise it holds the uptime at which the press began.
     */
    private long mStart = -1;

    public RippleSelector(int color) {
        mPaint.setColor(color);
    }

    /**
     * Stops the ripple on v's background, if that is a RippleSelector; otherwise does nothing.
     */
    public static void cancelRipple(View v) {
        if (v != null && v.getBackground() instanceof RippleSelector)
            ((RippleSelector) v.getBackground()).cancel();
    }

    public void cancel() {
        mStart = -1;
        invalidateSelf();
    }

    @Override
    public boolean isStateful() {
        // Returning true makes the view pass its state changes to onStateChange.
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean pressed = false;
        for (int s : state)
            pressed |= s == android.R.attr.state_pressed;
        // An unchanged pressed state returns false, so a press that goes on does not restart the
        // ripple, and no redraw is asked for.
        if (pressed == (mStart >= 0))
            return false;
        mStart = pressed ? SystemClock.uptimeMillis() : -1;
        invalidateSelf();
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mStart < 0)
            return;
        final Rect b = getBounds();
        final float done = Math.min(1f, (SystemClock.uptimeMillis() - mStart) / (float) GROW_MS);
        // Half the diagonal reaches the corners from the centre. For example, a 300x400 row gives
        // a full radius of 250, and 150 ms into the press the radius is 125.
        final float full = (float) Math.hypot(b.width(), b.height()) / 2f;
        canvas.save();
        // The clip keeps the growing circle inside the row's bounds.
        canvas.clipRect(b);
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), full * done, mPaint);
        canvas.restore();
        // Frames keep coming only until the circle is full; after that it stays drawn until the
        // press ends.
        if (done < 1f)
            invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
