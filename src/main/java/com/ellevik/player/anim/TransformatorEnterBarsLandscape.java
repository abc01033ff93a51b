package com.ellevik.player.anim;

import android.view.View;

import com.ellevik.player.uicomponents.Tintable;

/**
 * Enter, second step (big landscape): the top shade and the toolbar fade in and the toolbar's
 * backing comes up.
 */
public class TransformatorEnterBarsLandscape extends Transformator {

	private final View mTopShade;
	private final View mBar;
	private final Tintable mHelper;

	public TransformatorEnterBarsLandscape(View topShade, View actionBar, Tintable immersiveHelper) {
		mTopShade = topShade;
		mBar = actionBar;
		mHelper = immersiveHelper;
	}

	@Override
	public void transform(float fraction) {
		TransformatorEnterBarsPortrait.fade(mTopShade, fraction);
		TransformatorEnterBarsPortrait.fade(mBar, fraction);
		mHelper.setVisibilityLevel(fraction);
	}
}
