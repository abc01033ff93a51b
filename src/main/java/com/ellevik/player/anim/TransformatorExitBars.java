package com.ellevik.player.anim;

import android.view.View;

import com.ellevik.player.uicomponents.Tintable;
import com.ellevik.player.uicomponents.WrappedBar;

/**
 * Exit, first step: the top shade, the toolbar, its backing and the navigation bar fade out.
 */
public class TransformatorExitBars extends Transformator {

	private final View mTopShade;
	private final View mBar;
	private final Tintable mHelper;
	private final WrappedBar mNavBar;
	private final float mHelperLevel;

	public TransformatorExitBars(View topShade, View actionBar, Tintable immersiveHelper, WrappedBar navBar) {
		mTopShade = topShade;
		mBar = actionBar;
		mHelper = immersiveHelper;
		mNavBar = navBar;
		// The backing fades from wherever scrolling left it.
		mHelperLevel = immersiveHelper.getVisibilityLevel();
	}

	@Override
	public void transform(float fraction) {
		float alpha = 1f - fraction;
		TransformatorEnterBarsPortrait.fade(mTopShade, alpha);
		TransformatorEnterBarsPortrait.fade(mBar, alpha);
		mHelper.setVisibilityLevel(mHelperLevel * alpha);
		if (mNavBar != null && mNavBar.isEnabled()) {
			mNavBar.setAlpha(alpha);
		}
	}
}
