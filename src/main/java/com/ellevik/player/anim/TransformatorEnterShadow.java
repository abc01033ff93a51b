package com.ellevik.player.anim;

import com.ellevik.player.uicomponents.FloatingShadow;

/**
 * Enter, first step: the shadow under the growing header deepens with it.
 */
public class TransformatorEnterShadow extends Transformator {

	private final FloatingShadow mShadow;

	public TransformatorEnterShadow(FloatingShadow shadow) {
		mShadow = shadow;
	}

	@Override
	public void transform(float fraction) {
		mShadow.setShadowDepth(fraction);
	}
}
