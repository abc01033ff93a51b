package com.ellevik.player.musiclibrary;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

import com.ellevik.player.classes.Utils;

import java.util.ArrayList;

/**
 * Fragment that enters and leaves with an animation. Without a shared element its root fades and
 * slides. With one, the view named by SHARED_ID morphs from or to the bounds of an ImageView of the
 * screen below, while the FADING_IDS views fade and the SCALING_IDS views scale. isAnimating() is
 * true from the request until the enter animation ends, and again from the exit on.
 */
public abstract class AnimatedFragment extends Fragment {

    public static final String SHARED_ID = "anim_shared_id";
    public static final String FADING_IDS = "anim_fading_ids";
    public static final String SCALING_IDS = "anim_scaling_ids";
    private static final int DURATION = 350;

    private boolean mAnimating;
    private boolean mEnterPending;
    private Rect mSharedBounds;
    private Runnable mCleanUpAction;
    private ValueAnimator mAnimator;

    public boolean isAnimating() {
        return mAnimating;
    }

    public void requestAnimation() {
        mAnimating = true;
        mEnterPending = true;
        mSharedBounds = null;
    }

    public void setSharedElement(ImageView iv) {
        requestAnimation();
        mSharedBounds = iv != null ? getScreenBounds(iv) : null;
    }

    /**
     * The action runs once, after the next enter or exit animation; a later call replaces it.
     */
    public void setCleanUpAction(Runnable r) {
        mCleanUpAction = r;
    }

    /**
     * Called when the enter animation has ended, after isAnimating() turned false and before the
     * clean-up action. Not called after an exit.
     */
    public abstract void onEndAnimation();

    public abstract boolean wannaExitTransition();

    public abstract void generateSharedTransitionParams(Bundle animaParams);

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mEnterPending) {
            mEnterPending = false;
            // Bounds are known only once the view is laid out.
            Utils.doInPreDraw(view, new Runnable() {
                public void run() {
                    animate(view, mSharedBounds, true);
                }
            });
        }
    }

    /**
     * A null target, or wannaExitTransition() false, gives the plain exit.
     */
    public void dispatchExitAnimation(ImageView target) {
        mAnimating = true;
        mEnterPending = false;
        cancelAnimation();
        final View root = getView();
        if (root == null)
            runCleanUp();
        else
            animate(root, target != null && wannaExitTransition() ? getScreenBounds(target) : null, false);
    }

    @Override
    public void onDestroyView() {
        cancelAnimation();
        super.onDestroyView();
    }

    private void animate(final View root, Rect bounds, final boolean enter) {
        // Views or background drawables that fade, and views that scale.
        final ArrayList<Object> fading = new ArrayList<Object>();
        final ArrayList<View> scaling = new ArrayList<View>();
        View shared = null;
        Rect own = null;
        if (bounds != null) {
            final Bundle params = new Bundle();
            generateSharedTransitionParams(params);
            shared = root.findViewById(params.getInt(SHARED_ID));
            own = shared != null ? getScreenBounds(shared) : null;
            if (own != null) {
                // The root, and a fading view that holds the shared view, fade only their
                // background, so the shared view stays visible while it moves.
                fadeBackground(root, fading);
                final int[] ids = params.getIntArray(FADING_IDS);
                for (int i = 0; ids != null && i < ids.length; i++) {
                    final View v = root.findViewById(ids[i]);
                    if (v != null && isAncestor(v, shared))
                        fadeBackground(v, fading);
                    else if (v != null)
                        fading.add(v);
                }
                collect(root, params.getIntArray(SCALING_IDS), scaling);
                shared.setPivotX(0);
                shared.setPivotY(0);
            }
        }
        final boolean plain = own == null;
        if (plain)
            fading.add(root);
        final View sv = shared;
        final float dx = plain ? 0 : bounds.left - own.left;
        final float dy = plain ? root.getHeight() / 8f : bounds.top - own.top;
        final float sx = plain ? 1 : bounds.width() / (float) own.width();
        final float sy = plain ? 1 : bounds.height() / (float) own.height();
        final float[] alphas = new float[fading.size()];
        for (int i = 0; i < alphas.length; i++)
            alphas[i] = fading.get(i) instanceof View ? ((View) fading.get(i)).getAlpha() : 1;
        final ValueAnimator.AnimatorUpdateListener updater = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // f is 0 at the far end (off screen or at the other view's bounds) and 1 at rest.
                final float f = (Float) animation.getAnimatedValue();
                for (int i = 0; i < alphas.length; i++) {
                    if (fading.get(i) instanceof View)
                        ((View) fading.get(i)).setAlpha(alphas[i] * f);
                    else
                        ((Drawable) fading.get(i)).setAlpha((int) (255 * f));
                }
                for (int i = 0; i < scaling.size(); i++) {
                    scaling.get(i).setScaleX(f);
                    scaling.get(i).setScaleY(f);
                }
                final View moving = plain ? root : sv;
                moving.setTranslationX(dx * (1 - f));
                moving.setTranslationY(dy * (1 - f));
                moving.setScaleX(1 + (sx - 1) * (1 - f));
                moving.setScaleY(1 + (sy - 1) * (1 - f));
            }
        };
        mAnimator = enter ? ValueAnimator.ofFloat(0, 1) : ValueAnimator.ofFloat(1, 0);
        mAnimator.setDuration(DURATION);
        mAnimator.addUpdateListener(updater);
        mAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mCancelled)
                    return;
                mAnimator = null;
                if (enter) {
                    mAnimating = false;
                    onEndAnimation();
                }
                runCleanUp();
            }
        });
        // start() applies the start values at once, before this frame draws.
        mAnimator.start();
    }

    private void runCleanUp() {
        final Runnable r = mCleanUpAction;
        mCleanUpAction = null;
        if (r != null)
            r.run();
    }

    private void cancelAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    private static void collect(View root, int[] ids, ArrayList<View> out) {
        if (ids != null)
            for (int id : ids) {
                final View v = root.findViewById(id);
                if (v != null)
                    out.add(v);
            }
    }

    private static void fadeBackground(View v, ArrayList<Object> out) {
        if (v.getBackground() != null)
            out.add(v.getBackground().mutate());
    }

    private static boolean isAncestor(View v, View child) {
        for (ViewParent p = child.getParent(); p != null; p = p.getParent())
            if (p == v)
                return true;
        return false;
    }

    /**
     * Null while the view has no size.
     */
    private static Rect getScreenBounds(View v) {
        if (v.getWidth() == 0 || v.getHeight() == 0)
            return null;
        final int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        return new Rect(loc[0], loc[1], loc[0] + v.getWidth(), loc[1] + v.getHeight());
    }
}
