package com.ellevik.player.anim;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewPropertyAnimator;

import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.classes.Utils;

/**
 * Chainable wrapper over View.animate(). Like the animator it wraps, it starts by itself on the
 * next frame, so calls made after the chain (in the same turn of the UI thread) still count. A
 * Transformator, if given, is fed the animated fraction on every frame.
 */
public class VPACompat implements ValueAnimator.AnimatorUpdateListener {

	private final ViewPropertyAnimator mAnimator;
	private Transformator mTransformator;

	@SuppressLint("NewApi")
	private VPACompat(View view) {
		mAnimator = view.animate();
		// The view's animator is shared by every animation of the view; an update listener left by
		// an earlier one is dropped.
		if (Utils.hasKitKat()) {
			mAnimator.setUpdateListener(this);
		}
	}

	public static VPACompat withView(View view) {
		return new VPACompat(view);
	}

	public VPACompat setInterpolator(TimeInterpolator interpolator) {
		mAnimator.setInterpolator(interpolator);
		return this;
	}

	public VPACompat setDuration(long duration) {
		mAnimator.setDuration(duration);
		return this;
	}

	public VPACompat scaleX(float value) {
		mAnimator.scaleX(value);
		return this;
	}

	public VPACompat scaleY(float value) {
		mAnimator.scaleY(value);
		return this;
	}

	public VPACompat translationX(float value) {
		mAnimator.translationX(value);
		return this;
	}

	public VPACompat translationY(float value) {
		mAnimator.translationY(value);
		return this;
	}

	public VPACompat alpha(float value) {
		mAnimator.alpha(value);
		return this;
	}

	@SuppressLint("NewApi")
	public VPACompat withLayer() {
		if (MusicUtils.hasJellyBean()) {
			mAnimator.withLayer();
		}
		return this;
	}

	public VPACompat withTransformator(Transformator transformator) {
		mTransformator = transformator;
		return this;
	}

	/**
	 * Runs once, when the animation ends. Before KitKat there are no frame updates, so the
	 * Transformator is brought to its end state here.
	 */
	public VPACompat withEndAction(final Runnable action) {
		Utils.DoAfterAnimation(mAnimator, new Runnable() {
			@Override
			public void run() {
				if (!Utils.hasKitKat() && mTransformator != null) {
					mTransformator.transform(1f);
				}
				action.run();
			}
		});
		return this;
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		if (mTransformator != null) {
			mTransformator.transform(animation.getAnimatedFraction());
		}
	}
}
