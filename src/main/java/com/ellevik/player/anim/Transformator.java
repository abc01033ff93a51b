package com.ellevik.player.anim;

/**
 * Per-frame callback of a VPACompat animation: drives other views from the animated fraction,
 * 0 at the start and 1 at the end.
 */
public abstract class Transformator {

	public abstract void transform(float fraction);
}
