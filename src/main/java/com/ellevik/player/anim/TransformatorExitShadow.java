package com.ellevik.player.anim;

import com.ellevik.player.uicomponents.FloatingShadow;

/**
 * Exit, last step: the shadow under the header fades as the header shrinks back to the thumbnail.
 */
public class TransformatorExitShadow extends Transformator {

	private final FloatingShadow mShadow;

	public TransformatorExitShadow(FloatingShadow shadow) {
		mShadow = shadow;
	}

	@Override
	public void transform(float fraction) {
		mShadow.setShadowDepth(1f - fraction);
	}
}
