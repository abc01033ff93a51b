package com.ellevik.player.uicomponents;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * SeekBar turned by -90 degrees: the bottom is 0 and the top is max. A touch reports fromUser
 * true to the listener; setProgress from code reports false and moves the thumb.
 */
public class VerticalSeekBar extends SeekBar {

    private OnSeekBarChangeListener mListener;
    private boolean mFromTouch;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas c) {
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    /** The thumb is placed from the swapped size, which onSizeChanged hands to the super class. */
    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    /** The listener hears progress set by a touch as fromUser. */
    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        mListener = l;
        super.setOnSeekBarChangeListener(l == null ? null : new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                mListener.onProgressChanged(bar, progress, fromUser || mFromTouch);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                mListener.onStartTrackingTouch(bar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                mListener.onStopTrackingTouch(bar);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                if (mListener != null)
                    mListener.onStartTrackingTouch(this);
                trackTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                break;
            case MotionEvent.ACTION_UP:
                trackTouch(event);
                setPressed(false);
                if (mListener != null)
                    mListener.onStopTrackingTouch(this);
                break;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (mListener != null)
                    mListener.onStopTrackingTouch(this);
                break;
        }
        return true;
    }

    /** The track runs up from the bottom, inset by the left and right padding of the turned bar. */
    private void trackTouch(MotionEvent event) {
        int span = getHeight() - getPaddingLeft() - getPaddingRight();
        if (span <= 0)
            return;
        float scale = (getHeight() - getPaddingLeft() - event.getY()) / span;
        mFromTouch = true;
        setProgress(Math.round(Math.max(0f, Math.min(1f, scale)) * getMax()));
        mFromTouch = false;
    }
}
