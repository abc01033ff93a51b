/*
 * Draws layer 0 as it is, then layer 1 over it. Layer 1's alpha runs from the initial alpha up to
 * 255 over the duration given to startTransition. The fade drives itself, because draw invalidates
 * after each frame until it is done.
 */
package com.ellevik.player.uicomponents.drawables;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.SystemClock;

/**
 * Transition whose first layer stays opaque while the second fades in from an initial alpha
 * (0 unless set) to opaque.
 */
public class FadeInDrawable extends TransitionDrawable {
    private int mInitialAlpha = 0;
    private int mDuration = 0;
    /**
     * A value of -1 means not started, so draw treats the fade as 0 done and the top layer shows
     * at the initial alpha.
     */
    private long mStart = -1;

    public FadeInDrawable(Drawable[] layers) {
        super(layers);
    }

    public void setInitialAlpha(int alpha) {
        mInitialAlpha = alpha;
    }

    @Override
    public void startTransition(int durationMillis) {
        mDuration = durationMillis;
        mStart = SystemClock.uptimeMillis();
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        float done = 0f;
        // A duration of zero or less jumps straight to opaque. For example, an initial alpha of 64
        // halfway through gives 64 + 191 * 0.5, which is 159 after truncation.
        if (mStart >= 0)
            done = mDuration <= 0 ? 1f : Math.min(1f, (SystemClock.uptimeMillis() - mStart) / (float) mDuration);
        getDrawable(0).draw(canvas);
        final Drawable top = getDrawable(1);
        top.setAlpha((int) (mInitialAlpha + (255 - mInitialAlpha) * done));
        top.draw(canvas);
        // New frames are requested only while a started fade is unfinished.
        if (mStart >= 0 && done < 1f)
            invalidateSelf();
    }
}
