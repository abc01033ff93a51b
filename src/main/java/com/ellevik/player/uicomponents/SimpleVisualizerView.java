/*
 * Draws audio levels as columns of stacked square dots, one column per array entry, growing up
 * from the bottom edge. Callers set the dot and step sizes with setVizualiserParams, then push
 * level arrays through updateVisualizer. Because updateVisualizer uses postInvalidate, it may be
 * called off the UI thread, and onDraw renders the latest array. After stop() both updates and
 * drawing are skipped, and no shown code clears that flag.
 */
package com.ellevik.player.uicomponents;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class SimpleVisualizerView extends View
{
    Canvas mCanvas;
    Bitmap mCanvasBitmap;

    private Rect mRect = new Rect();
    private Rect mBlockRect = new Rect();
    private Matrix mMatrix = new Matrix();
    private Paint mPaint = new Paint();
    private int[] mLevels = null;
    private boolean mIsStopped;

    private int dotsize;
    private int blocksize;


    public SimpleVisualizerView(Context context)
    {
        this(context, null, 0);
    }

    public SimpleVisualizerView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public SimpleVisualizerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs);
    }

    public void stop()
    {
        this.mIsStopped = true;
    }

    public void updateVisualizer(int[] levels)
    {
        if (!mIsStopped) {
            // The array is kept by reference, not copied, so a caller that rewrites it in place
            // changes what the next frame draws.
            mLevels = levels;
            postInvalidate();
        }
    }

    public void setVizualiserParams(int dot, int block)
    {
        this.dotsize = dot;
        this.blocksize = block;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (!mIsStopped) {
            mRect.set(0, 0, getWidth(), getHeight());
            if (mCanvasBitmap == null) {
                mCanvasBitmap = Bitmap.createBitmap(canvas.getWidth(),
                        canvas.getHeight(), Bitmap.Config.ARGB_8888);
            }
            if (mCanvas == null) {
                mCanvas = new Canvas(mCanvasBitmap);
            }

            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            mPaint.reset();

            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setARGB(130, 255,255,255);
            if (mLevels != null) {
                for (int i = 0; i < mLevels.length; ++i) {
                    // Column i starts at x = blocksize * i, and each dot sits blocksize above the
                    // previous one, so blocksize minus dotsize is the gap. Example: blocksize 10,
                    // dotsize 8, height 100 and mLevels[2] = 3 give the rects (20,92,28,100),
                    // (20,82,28,90) and (20,72,28,80).
                    float x1 = 0 + (blocksize * i);

                    float y1 = mRect.height();

                    for (int j = 0; j < mLevels[i]; ++j)
                    {
                        int yoff = (int) (y1 - (blocksize * j));

                        mBlockRect.set((int)x1, yoff - dotsize, (int)(x1 + dotsize), yoff);
                        canvas.drawRect(mBlockRect, mPaint);
                    }

                }
            }

            canvas.drawBitmap(mCanvasBitmap, mMatrix, null);
        }
    }
}
