/*
 * Plain view filled with the theme's action_bar_dark colour, which fades by a visibility level
 * that scales every ARGB component. The context must implement Themer.Themeable, since the
 * constructor casts it.
 */
package com.ellevik.player.uicomponents;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.ellevik.player.themes.Themer;

public class Tintable extends View
{
    private float mVisibilityLevel;

	public Tintable(Context context,AttributeSet attrs)
	{
		super(context,attrs);
        // Set before setBgColor so that the first background uses the full colour.
        mVisibilityLevel = 1.0f;
        int color = ((Themer.Themeable)context).getThemer().getColor("action_bar_dark");
        setBgColor(color);
	}

	public void setVisibilityLevel(float newLevel)
    {
        mVisibilityLevel = newLevel;
        setBg();
    }

    public float getVisibilityLevel()
    {
        return  mVisibilityLevel;
    }

    public void setBgColor(int color)
    {
            mAlpha = Color.alpha(color);
            mRed = Color.red(color);
            mGreen = Color.green(color);
            mBlue = Color.blue(color);

            setBg();
    }

    private int mAlpha;
    private int mRed;
    private int mGreen;
    private int mBlue;

    private void setBg()
    {
        // Scaling the colour channels as well as alpha fades toward transparent black: level 0.5
        // turns 0xFF202020 into alpha 127 with each channel at 16.
        int curAlpha = (int) (mAlpha * mVisibilityLevel);
        int curRed = (int) (mRed * mVisibilityLevel);
        int curGreen = (int) (mGreen * mVisibilityLevel);
        int curBlue = (int) (mBlue * mVisibilityLevel);

        setBackgroundColor(Color.argb(curAlpha,curRed,curGreen,curBlue));
    }
}
