/*
 * Draws a stretched top shade image whose height covers the status bar and the action bar, plus a
 * fifth. The constructor reads whether the window asked for a translucent status bar and gets the
 * action bar height from Utils. Each measure pass adds the status bar inset from the nearest
 * ancestor that implements Utils.InsetsProvider. The inflating context must be an Activity, since
 * the constructor casts it.
 */
package com.ellevik.player.uicomponents;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ellevik.player.R;
import com.ellevik.player.classes.Utils;

public class ShadeOfBar extends ImageView
{
    private boolean mIsBarEnabled;
    private int mSBarHeight = 0;
    private int mABarHeight;

    public ShadeOfBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        super.setScaleType(ImageView.ScaleType.FIT_XY);
        super.setImageResource(R.drawable.top_shade);

        init((Activity) context, attrs);

    }

    private void init(Activity activity, AttributeSet attrs)
    {
        mIsBarEnabled = resolveEnabled(activity);
        mABarHeight = Utils.getActionBarHeight(activity);
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec)
    {

        int width = getDefaultSize(getSuggestedMinimumWidth(), widthSpec);
        // Example: a 24 px status inset and a 56 px action bar give (24 + 56) * 1.2 = 96 px. With
        // the translucent flag off, the status part is 0, so the result is 67 px for the action
        // bar alone.
        int height = (int) ((calculateBarHeight() + mABarHeight) * 1.2f);

        setMeasuredDimension(width, height);
    }

    @SuppressLint("InlinedApi")
    private boolean resolveEnabled(Activity activity)
    {
            if (Utils.hasKitKat()) {

                Window win = activity.getWindow();

                WindowManager.LayoutParams winParams = win.getAttributes();

                return (winParams.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
            }

        return false;

    }

    private int calculateBarHeight()
    {
                if(!mIsBarEnabled)
                    return 0;

                // Zero also means "not found yet": a missing provider or a top inset of 0 leaves
                // the cache empty, so the lookup repeats on every measure.
                if(mSBarHeight != 0)
                    return mSBarHeight;

                Utils.InsetsProvider insetsOwner = getInsetsProvider();

                if (insetsOwner != null) {
                    Rect instets = insetsOwner.getInsets();

                    mSBarHeight = instets.top;
                }

                return mSBarHeight;
    }

    private Utils.InsetsProvider getInsetsProvider()
    {
        View current = this;
        Utils.InsetsProvider result = null;
        // Stops at the first ancestor implementing Utils.InsetsProvider; reaching a parent that is
        // not a View ends the walk with null.
        while (current.getParent() instanceof View) {
            current = (View) current.getParent();
            if (current instanceof Utils.InsetsProvider) {
                result = (Utils.InsetsProvider) current;
                break;
            }
        }
        return result;
    }

}
