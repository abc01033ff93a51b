/*
 * Frame layout forced to a square: both sides take the measured size of either the width or the
 * height, chosen by the ajustMode XML attribute.
 */
package com.ellevik.player.uicomponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ellevik.player.R;

public class SquareFrameLayout extends FrameLayout {

    public int mAjustMode;
    public static final int ajustModeHeightAsWidth = 0;
    public static final int ajustModeWidthAsHeight = 1;
    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(attrs != null)
        {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SquareFrame, 0, 0);
            String mode = a.getString(R.styleable.SquareFrame_ajustMode);
            // A missing value or HeightAsWidth keeps the height following the width, and any other
            // string makes the width follow the height. Without attrs the field stays 0, which is
            // HeightAsWidth.
            if (mode != null && !mode.equals("HeightAsWidth")) {
                mAjustMode = ajustModeWidthAsHeight;
            } else {
                mAjustMode = ajustModeHeightAsWidth;
            }
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Both sides take the size of the chosen dimension
        int childWidthSize = MeasureSpec.getSize(mAjustMode != ajustModeHeightAsWidth ? heightMeasureSpec : widthMeasureSpec);

        // Both specs become EXACTLY, so an AT_MOST width of 300 yields a 300 x 300 frame whatever
        // the children ask for.
        heightMeasureSpec = widthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize,MeasureSpec.EXACTLY);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
