package com.ellevik.player.classes;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

/**
 * Stand-in drawable shown while a BitmapWorkerTask loads an image. It shows the placeholder's
 * bitmap, if any, keeps the placeholder's mark and links the view to its task.
 */
public class AsyncDrawable extends BitmapDrawable {
    private final WeakReference<BitmapWorkerTask> mTaskReference;
    private final int mPlcMark;

    private AsyncDrawable(Resources res, BitmapDrawable placeholder, BitmapWorkerTask task, int mark) {
        super(res, placeholder != null ? placeholder.getBitmap() : null);
        mTaskReference = new WeakReference<BitmapWorkerTask>(task);
        mPlcMark = mark;
    }

    public static AsyncDrawable CreateSelf(Resources res, BitmapDrawable placeholder, BitmapWorkerTask task) {
        int mark = 0;
        if (placeholder instanceof MarkedBitmapDrawable)
            mark = ((MarkedBitmapDrawable) placeholder).getResMark();
        else if (placeholder instanceof AsyncDrawable)
            mark = ((AsyncDrawable) placeholder).plcmark();
        return new AsyncDrawable(res, placeholder, task, mark);
    }

    public BitmapWorkerTask getBitmapWorkerTask() {
        return mTaskReference.get();
    }

    /**
     * The placeholder's drawable resource id, or 0 when it had none.
     */
    public int plcmark() {
        return mPlcMark;
    }
}
