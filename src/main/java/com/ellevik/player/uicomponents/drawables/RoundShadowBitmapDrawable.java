/*
 * When the bounds change, a matrix is built that maps the bitmap's central square onto the
 * circle's square. draw paints a translucent shadow circle, then the bitmap circle, both scaled by
 * the response animation. playResponse only records a start time; draw advances the animation and
 * invalidates until RESPONSE_MS have passed. Without a bitmap, a grey circle is drawn.
 */
package com.ellevik.player.uicomponents.drawables;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Round icon for folder and file rows: the bitmap, centre-cropped into a circle over a soft
 * shadow. playResponse() briefly shrinks and restores it as a touch response.
 */
public class RoundShadowBitmapDrawable extends Drawable {
    private static final int RESPONSE_MS = 300;
    private final Bitmap mBitmap;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 2dp in pixels, kept free on each side of the circle for the shadow.
     */
    private final float mShadow;
    /**
     * A value of -1 means no response is running.
     */
    private long mResponseStart = -1;

    public RoundShadowBitmapDrawable(Resources res, Bitmap bitmap) {
        mBitmap = bitmap;
        mShadow = 2f * res.getDisplayMetrics().density;
        // Black at alpha 0x40.
        mShadowPaint.setColor(0x40000000);
        if (bitmap != null)
            mPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        else
            mPaint.setColor(0xFF888888);
    }

    public void playResponse() {
        mResponseStart = SystemClock.uptimeMillis();
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Without a bitmap the paint has no shader, so there is nothing to map.
        if (mBitmap == null)
            return;
        // The diameter is the short side less the shadow on both sides; for example, 48x48 bounds
        // at density 2 give 48 - 8 = 40.
        final float d = Math.min(bounds.width(), bounds.height()) - 2 * mShadow;
        // Centre crop: a 200x100 bitmap gives a side of 100 and a source square from (50,0) to
        // (150,100).
        final float side = Math.min(mBitmap.getWidth(), mBitmap.getHeight());
        final RectF src = new RectF((mBitmap.getWidth() - side) / 2, (mBitmap.getHeight() - side) / 2,
                (mBitmap.getWidth() + side) / 2, (mBitmap.getHeight() + side) / 2);
        final RectF dst = new RectF(bounds.exactCenterX() - d / 2, bounds.exactCenterY() - d / 2,
                bounds.exactCenterX() + d / 2, bounds.exactCenterY() + d / 2);
        final Matrix m = new Matrix();
        // Both rects are square, so FILL scales evenly and does not stretch the image.
        m.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
        // The shader's local matrix places the bitmap under the circle, which draw then paints
        // with this shader.
        mPaint.getShader().setLocalMatrix(m);
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect b = getBounds();
        final float cx = b.exactCenterX(), cy = b.exactCenterY();
        // Half of the diameter computed in onBoundsChange, so the circle lines up with the mapped
        // square.
        final float radius = Math.min(b.width(), b.height()) / 2f - mShadow;
        float scale = 1f;
        if (mResponseStart >= 0) {
            final float done = (SystemClock.uptimeMillis() - mResponseStart) / (float) RESPONSE_MS;
            if (done >= 1f) {
                // Once the time is up, the start time is cleared and the scale stays 1.
                mResponseStart = -1;
            } else {
                // Sine over one half-period: the scale starts and ends at 1 and is smallest, 0.85,
                // at 150 ms.
                scale = 1f - 0.15f * (float) Math.sin(Math.PI * done);
                invalidateSelf();
            }
        }
        canvas.save();
        canvas.scale(scale, scale, cx, cy);
        // Moved down by half the shadow width and larger by the same amount, so the shadow shows
        // mostly below the icon.
        canvas.drawCircle(cx, cy + mShadow / 2, radius + mShadow / 2, mShadowPaint);
        canvas.drawCircle(cx, cy, radius, mPaint);
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 means the drawable has no intrinsic size.
        return mBitmap != null ? mBitmap.getWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap != null ? mBitmap.getHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        // Invalidates so the new alpha shows on the next draw.
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
