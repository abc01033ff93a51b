/*
 * Draws an anti-aliased filled circle, centred and as large as the view allows, with the optional
 * icon bitmap at its own size over the centre. setColor and setIcon only store the value and
 * invalidate, so the next onDraw paints it.
 */
package com.ellevik.player.uicomponents;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round button of one colour with an icon in its middle.
 */
public class FloatingActionButton extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap mIcon;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Opaque white until setColor is called.
        mPaint.setColor(0xFFFFFFFF);
        setClickable(true);
    }

    public void setColor(int argb) {
        mPaint.setColor(argb);
        invalidate();
    }

    /**
     * A null icon leaves the button plain.
     */
    public void setIcon(Bitmap icon) {
        mIcon = icon;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // The radius is the smaller half-side; for example, a 120x80 view gives cx 60, cy 40 and
        // radius 40.
        canvas.drawCircle(cx, cy, Math.min(cx, cy), mPaint);
        // The icon is not scaled; it is shifted by half its own size so that it is centred.
        if (mIcon != null)
            canvas.drawBitmap(mIcon, cx - mIcon.getWidth() / 2f, cy - mIcon.getHeight() / 2f, null);
    }
}
