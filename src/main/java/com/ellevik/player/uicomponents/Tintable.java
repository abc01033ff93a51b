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
        mVisibilityLevel = 1.0f;
        // The context must implement Themer.Themeable, or this cast throws ClassCastException.
        int colorRes = ((Themer.Themeable)context).getThemer().getColor("action_bar_dark");
        setBgColor(colorRes);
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
            alphaFraction = Color.alpha(color);
            redFraction = Color.red(color);
            greenFraction = Color.green(color);
            blueFraction = Color.blue(color);

            setBg();
    }

    private int alphaFraction;
    private int redFraction;
    private int greenFraction;
    private int blueFraction;

    /**
     * All four channels, alpha included, are scaled by the level. So 1.0 gives the original color
     * and 0 gives fully transparent. For example, 0xFF202020 at 0.5 gives alpha 127 and 16 for
     * each of red, green and blue.
     */
    private void setBg()
    {
        int curAlpha = (int) (alphaFraction * mVisibilityLevel);
        int curRed = (int) (redFraction * mVisibilityLevel);
        int curGreen = (int) (greenFraction * mVisibilityLevel);
        int curBlue = (int) (blueFraction * mVisibilityLevel);

        setBackgroundColor(Color.argb(curAlpha,curRed,curGreen,curBlue));
    }
}
