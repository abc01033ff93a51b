/*
 * Grid tile that paints its child with id tintable in a dark colour taken from the icon image.
 * After inflation it finds that child and the AdaptiveImageView with id icon. It takes a starting
 * colour from a PalettureDrawable already on the icon, then registers as the icon's
 * drawable-change listener so later images retint it. Both ids must exist in the inflated layout.
 */
package com.ellevik.player.uicomponents;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.ellevik.player.R;
import com.ellevik.player.classes.AsyncDrawable;
import com.ellevik.player.uicomponents.drawables.PalettureDrawable;

public class TintableGridTile extends RelativeLayout implements AdaptiveImageView.OnDrawableChangeListener {

    private static final int defaultTint = 0xFF444444;

    private int mTint = defaultTint;
    private View mTintable;

    public TintableGridTile(Context context) {
        super(context);
    }

    public TintableGridTile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TintableGridTile(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTintable = findViewById(R.id.tintable);
        AdaptiveImageView iv = (AdaptiveImageView) findViewById(R.id.icon);
        Drawable drawable = iv.getDrawable();
        if (drawable instanceof PalettureDrawable) {
            PalettureDrawable pdrawable = (PalettureDrawable) drawable;
            // The starting colour comes from getDarkVi, while later changes use getBestDarkColor;
            // both are given defaultTint.
            mTint = pdrawable.getDarkVi(defaultTint);
        }
        iv.setOnDrawableChangeListener(this);
        mTintable.setBackgroundColor(mTint);
    }

    @Override
    public void OnDrawableChange(Drawable image) {
        // A null image, or an AsyncDrawable without a bitmap, resets to the default grey; any
        // other drawable type leaves the current tint as it is.
        if (image == null) {
            mTint = defaultTint;
            mTintable.setBackgroundColor(mTint);
        }
        else if (image instanceof PalettureDrawable) {
            PalettureDrawable pdrawable = (PalettureDrawable) image;
            int newTint = pdrawable.getBestDarkColor(defaultTint);
            // Comparing first skips repainting when the new image yields the same colour.
            if (newTint != mTint) {
                mTint = newTint;
                mTintable.setBackgroundColor(mTint);
            }
        }
        else if (image instanceof AsyncDrawable) {
            AsyncDrawable adrawable = (AsyncDrawable) image;
            if (adrawable.getBitmap() == null) {
                mTint = defaultTint;
                mTintable.setBackgroundColor(mTint);
            }
        }
    }

}
