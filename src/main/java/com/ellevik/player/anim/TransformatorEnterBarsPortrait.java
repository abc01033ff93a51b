package com.ellevik.player.anim;

import android.view.View;

import com.ellevik.player.uicomponents.WrappedBar;

/**
 * Enter, second step (portrait): the top shade, the toolbar and the navigation bar fade in.
 */
public class TransformatorEnterBarsPortrait extends Transformator {

	private final View mTopShade;
	private final View mBar;
	private final WrappedBar mNavBar;

	public TransformatorEnterBarsPortrait(View topShade, View actionBar, WrappedBar navBar) {
		mTopShade = topShade;
		mBar = actionBar;
		mNavBar = navBar;
	}

	@Override
	public void transform(float fraction) {
		fade(mTopShade, fraction);
		fade(mBar, fraction);
		if (mNavBar != null && mNavBar.isEnabled()) {
			mNavBar.setAlpha(fraction);
		}
	}

	static void fade(View view, float alpha) {
		if (view != null) {
			view.setAlpha(alpha);
		}
	}
}
