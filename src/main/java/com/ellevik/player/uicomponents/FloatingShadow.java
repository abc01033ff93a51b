package com.ellevik.player.uicomponents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ellevik.player.classes.Utils;

/**
 * Draws a soft shadow under another view (the source), wherever the source's moves and scaling
 * put it on screen. It lies below the source, so only the part around the source shows. A null
 * source draws nothing.
 */
public class FloatingShadow extends View {

    private static final int RINGS = 6;
    private static final int RING_ALPHA = 28;

    private View mSource;
    private float mDepth = 1f;
    private final float mRingWidth;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final int[] mSourceLocation = new int[2];
    private final int[] mLocation = new int[2];

    public FloatingShadow(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRingWidth = 2 * context.getResources().getDisplayMetrics().density;
    }

    public void setSource(View source) {
        mSource = source;
        invalidate();
    }

    /**
     * 0 shows no shadow, 1 the full one.
     */
    public void setShadowDepth(float depth) {
        mDepth = Utils.clamp(depth, 0f, 1f);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mSource == null || mDepth == 0f) {
            return;
        }
        // The location on screen includes the source's translation; its scale pivots at the
        // top-left corner, as the profile animation sets it.
        mSource.getLocationOnScreen(mSourceLocation);
        getLocationOnScreen(mLocation);
        float left = mSourceLocation[0] - mLocation[0];
        float top = mSourceLocation[1] - mLocation[1];
        float right = left + mSource.getWidth() * mSource.getScaleX();
        float bottom = top + mSource.getHeight() * mSource.getScaleY();
        // Rings widening outwards and a little downwards overlap, so the shadow darkens towards
        // the source.
        mPaint.setColor((int) (RING_ALPHA * mDepth) << 24);
        for (int i = RINGS; i > 0; i--) {
            float spread = i * mRingWidth * mDepth;
            mRect.set(left - spread, top - spread / 2, right + spread, bottom + spread * 1.5f);
            canvas.drawRoundRect(mRect, spread, spread, mPaint);
        }
    }
}
