/*
 * Rotates the canvas by the stored angle about the centre of the bounds, then lets BitmapDrawable
 * draw. Because setRotation invalidates, calling it repeatedly animates a spin.
 */
package com.ellevik.player.uicomponents.drawables;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

/**
 * Draws its bitmap rotated about its centre. A null bitmap draws nothing.
 */
public class RotatorBitmapDrawable extends BitmapDrawable {
    private float mRotation = 0f;

    public RotatorBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    public void setRotation(float degrees) {
        mRotation = degrees;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        canvas.save();
        // At angles that are not multiples of 90, the corners of the bitmap reach past the bounds.
        canvas.rotate(mRotation, bounds.exactCenterX(), bounds.exactCenterY());
        super.draw(canvas);
        canvas.restore();
    }
}
