/*
 * Lets other code follow the image shown here through one optional listener. The listener hears
 * the drawable after each setImageDrawable and setImageResource call, and hears null when
 * setImageBitmap gets null. Each override calls the ImageView method first, so the view already
 * shows the new image when the listener hears of it.
 */
package com.ellevik.player.uicomponents;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that tells a listener about every change of its drawable, including to null. A null
 * bitmap clears the drawable.
 */
public class AdaptiveImageView extends ImageView {

    /**
     * Passed the drawable that was just set, which may be null.
     */
    public interface OnDrawableChangeListener {
        void OnDrawableChange(Drawable image);
    }

    /**
     * There is only one listener: setting another replaces it, and setting null stops the reports.
     */
    private OnDrawableChangeListener mListener;

    public AdaptiveImageView(Context context) {
        super(context);
    }

    public AdaptiveImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdaptiveImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnDrawableChangeListener(OnDrawableChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (mListener != null)
            mListener.OnDrawableChange(drawable);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // A null bitmap goes through this class's setImageDrawable rather than the super class, so
        // the listener hears null.
        if (bm == null)
            setImageDrawable(null);
        else
            super.setImageBitmap(bm);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // A resource id is not a drawable, so the drawable the super class resolved is read back
        // and reported.
        if (mListener != null)
            mListener.OnDrawableChange(getDrawable());
    }
}
