package com.ellevik.player.uicomponents;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * ImageButton that, once held past the long-press timeout, calls its RepeatListener every interval
 * ms: repcnt 0 first, then 1, 2 and so on, and one last time with -1 on release. A short press
 * stays a plain click; a held press does not also click.
 */
public class RepeatingImageButton extends ImageButton {

    public interface RepeatListener {
        /** howlong is the ms since the repeats began; repcnt is -1 on the last call. */
        void onRepeat(View v, long howlong, int repcnt);
    }

    private RepeatListener mListener;
    private long mInterval = 500;
    private long mStartTime;
    private int mRepeatCount;

    public RepeatingImageButton(Context context) {
        this(context, null);
    }

    public RepeatingImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }

    public RepeatingImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLongClickable(true);
    }

    public void setRepeatListener(RepeatListener l, long interval) {
        mListener = l;
        mInterval = interval;
    }

    /** The long press starts the repeats; returning true keeps the release from clicking. */
    @Override
    public boolean performLongClick() {
        if (mListener == null)
            return super.performLongClick();
        mStartTime = SystemClock.elapsedRealtime();
        mRepeatCount = 0;
        post(mRepeater);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            removeCallbacks(mRepeater);
            if (mStartTime != 0) {
                doRepeat(true);
                mStartTime = 0;
            }
        }
        return super.onTouchEvent(event);
    }

    private final Runnable mRepeater = new Runnable() {
        @Override
        public void run() {
            doRepeat(false);
            if (isPressed())
                postDelayed(this, mInterval);
        }
    };

    private void doRepeat(boolean last) {
        if (mListener != null)
            mListener.onRepeat(this, SystemClock.elapsedRealtime() - mStartTime, last ? -1 : mRepeatCount++);
    }
}
