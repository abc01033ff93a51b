/*
 * Flips the canvas vertically about the centre of the bounds before BitmapDrawable draws, so the
 * upside-down image fills the same rectangle.
 */
package com.ellevik.player.uicomponents.drawables;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

/**
 * Draws its bitmap flipped upside down, as a reflection shown below the artwork.
 */
public class MirroredBitmapDrawable extends BitmapDrawable {

    public MirroredBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        canvas.save();
        // Scaling by -1 about the centre swaps the top and bottom edges of the bounds; restore
        // keeps the flip off later drawing.
        canvas.scale(1f, -1f, bounds.exactCenterX(), bounds.exactCenterY());
        super.draw(canvas);
        canvas.restore();
    }
}
