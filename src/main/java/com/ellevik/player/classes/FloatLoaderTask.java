/*
 * Builds a now-playing cursor from the playback service on a background thread and hands it to a
 * floating helper on the main thread. The helper is held only through a weak reference. If the
 * helper has been collected, or the task was cancelled, the cursor is closed here instead of being
 * handed over.
 */
package com.ellevik.player.classes;

import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.ellevik.player.FloatHelper;
import com.ellevik.player.MediaPlaybackService;
import com.ellevik.player.loaders.NowPlayingServiceCursor;

import java.lang.ref.WeakReference;

public class FloatLoaderTask extends AsyncTask<Void,Void,Cursor> {
    private final MediaPlaybackService mService;
    /**
     * Weak, so a pending task does not keep the helper reachable; get() returns null once it has
     * been collected.
     */
    private final WeakReference<FloatHelper> mHelperReference;

    public FloatLoaderTask(MediaPlaybackService sevice, FloatHelper helper) {
        this.mService = sevice;
        this.mHelperReference = new WeakReference<FloatHelper>(helper);
    }

    @Override
    protected Cursor doInBackground(Void... params) {
        // Fixed projection for the now-playing cursor: row id, title, file path, album, artist,
        // artist id and duration.
        String[] Cols = new String[]{BaseColumns._ID,
                MediaStore.Audio.AudioColumns.TITLE,
                MediaStore.Audio.AudioColumns.DATA,
                MediaStore.Audio.AudioColumns.ALBUM,
                MediaStore.Audio.AudioColumns.ARTIST,
                MediaStore.Audio.AudioColumns.ARTIST_ID,
                MediaStore.Audio.AudioColumns.DURATION,
        };
        return new NowPlayingServiceCursor(mService,Cols);
    }

    @Override
    protected void onPostExecute(Cursor result) {
        super.onPostExecute(result);
        FloatHelper fh = mHelperReference.get();
        // If the helper is gone, nobody else will receive the cursor, so it is closed here (a
        // cancelled task closes it in onCancelled). A null result still goes to a live helper.
        if(fh != null && !isCancelled())
            fh.onCursorLoadded(result);
        else if(result != null){
            result.close();
        }
    }

    @Override
    protected void onCancelled(Cursor result) {
        if(result != null)
            result.close();
    }
}
