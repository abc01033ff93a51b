package com.ellevik.player.uicomponents;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ellevik.player.classes.Utils;

/**
 * Root layout that keeps the system window insets (with android:fitsSystemWindows) instead of
 * padding itself by them. The bars inside (WrappedBar, ShadeOfBar) and a listener size themselves
 * from them.
 */
public class InsetsFrameLayout extends FrameLayout implements Utils.InsetsProvider {

    private final Rect mInsets = new Rect();
    private Utils.onInsetsChangedListener mListener;

    public InsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected boolean fitSystemWindows(Rect insets) {
        mInsets.set(insets);
        if (mListener != null) {
            mListener.onInsetsChanged(mInsets);
        }
        // The bars measured before the insets came must measure again.
        requestLayout();
        return true;
    }

    @Override
    public Rect getInsets() {
        return mInsets;
    }

    @Override
    public void setOnInsetsChangedListener(Utils.onInsetsChangedListener listener) {
        mListener = listener;
    }
}
