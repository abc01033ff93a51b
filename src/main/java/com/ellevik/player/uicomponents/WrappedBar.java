/*
 * Spacer view sized to the system status bar or navigation bar and filled with the theme's
 * action_bar_dark colour. The isStatusBar attribute, true by default, picks which bar. At
 * construction the window flags decide whether that bar is translucent; if not, the view is GONE.
 * When enabled, each measure takes the top or bottom inset from the nearest ancestor implementing
 * Utils.InsetsProvider and caches it. The context must be an Activity that also implements
 * Themer.Themeable.
 */
package com.ellevik.player.uicomponents;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ellevik.player.R;
import com.ellevik.player.classes.Utils;
import com.ellevik.player.themes.Themer;

public class WrappedBar extends View {

	private boolean mIsStatus;
	private boolean mIsBarEnabled;
	private int mBarHeight;
	
	public WrappedBar(Context context,AttributeSet attrs)
    {
		super(context,attrs);
        setBackgroundColor(((Themer.Themeable)context).getThemer().getColor("action_bar_dark"));
		init((Activity) context,attrs);
		
	}

	private void init(Activity activity, AttributeSet attrs)
    {
		TypedArray a = activity.obtainStyledAttributes(attrs, R.styleable.wrapped_bars_attrs);
		
		mIsStatus = a.getBoolean(R.styleable.wrapped_bars_attrs_isStatusBar, true);
		a.recycle();
		mIsBarEnabled = resolveEnabled(activity, mIsStatus);

        if(!mIsBarEnabled)
            setVisibility(View.GONE);
	}

    /**
     * Reports whether the bar is shown rather than View's own enabled state, so setEnabled does
     * not change what this returns.
     */
    @Override
    public boolean isEnabled()
    {
        return mIsBarEnabled;
    }

	@Override
	public void onMeasure(int widthSpec, int heightSpec)
    {
		if(!mIsBarEnabled)
            super.onMeasure(widthSpec, heightSpec);
        else {

            int width = getDefaultSize(getSuggestedMinimumWidth(), widthSpec);
            int height = calculateBarHeight();

            setMeasuredDimension(width, height);
        }
    }

	private boolean resolveEnabled(Activity activity, boolean isStatus)
    {
        boolean result = true;

        // When Utils.hasKitKat() holds, a status bar needs FLAG_TRANSLUCENT_STATUS and a
        // navigation bar needs FLAG_TRANSLUCENT_NAVIGATION; otherwise the bar is disabled.
        if (Utils.hasKitKat()) {

            Window win = activity.getWindow();

            WindowManager.LayoutParams winParams = win.getAttributes();

            if(isStatus)
                result = (winParams.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
            else
                result = (winParams.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0;
        } else {
            result = false;
        }

        return result;
    }

	private int calculateBarHeight()
    {
			// Zero means not yet cached, so a missing provider or a zero inset repeats the search
			// on the next measure.
			if(this.mBarHeight != 0)
                return this.mBarHeight;

			Utils.InsetsProvider insetsOwner = getInsetsProvider();
			if (insetsOwner != null) {
				Rect instets = insetsOwner.getInsets();

                this.mBarHeight = this.mIsStatus ? instets.top : instets.bottom;
			}

			return this.mBarHeight;
	}

	public Utils.InsetsProvider getInsetsProvider()
    {
		View current = this;
		Utils.InsetsProvider result = null;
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
