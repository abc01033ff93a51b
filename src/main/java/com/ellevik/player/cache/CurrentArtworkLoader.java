package com.ellevik.player.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.ellevik.player.MediaPlaybackService;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.classes.Utils;
import com.ellevik.player.settings.PrefsHolder;
import com.ellevik.player.uicomponents.drawables.PalettureDrawable;

import java.util.ArrayList;

/**
 * Loads the artwork of the current track in the background and hands it, then its palette, to the
 * callbacks on the UI thread. The art is the album's (cache or stored art) or the picture embedded
 * in the track, the embedded one first when the "always_built_in" setting is on. No art gives a
 * null bitmap and the palette of the default artwork. It reloads when the track changes while
 * callbacks are registered, and once the service is bound.
 */
public class CurrentArtworkLoader {

    public interface LoaderCallback {
        void OnImageLoaded(Bitmap art);

        void OnPaletteLoaded(PalettureDrawable image);
    }

    private static final int BIND_CHECK_MS = 500;
    private static CurrentArtworkLoader sInstance;
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<LoaderCallback> mCallbacks = new ArrayList<LoaderCallback>();
    private Bitmap mArt;
    private PalettureDrawable mArtwork;
    private long mLoadedId = -1;
    private LoadTask mTask;

    private final Runnable mBindCheck = new Runnable() {
        @Override
        public void run() {
            if (!mCallbacks.isEmpty() && mTask == null) {
                if (MusicUtils.sService == null)
                    mHandler.postDelayed(this, BIND_CHECK_MS);
                else if (MusicUtils.getCurrentAudioId() != mLoadedId)
                    requestReload();
            }
        }
    };

    private CurrentArtworkLoader(Context context) {
        mContext = context;
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (!mCallbacks.isEmpty() && MusicUtils.getCurrentAudioId() != mLoadedId)
                    requestReload();
            }
        }, new IntentFilter(MediaPlaybackService.META_CHANGED));
    }

    public static CurrentArtworkLoader getInstance(Context context) {
        if (sInstance == null)
            sInstance = new CurrentArtworkLoader(context.getApplicationContext());
        return sInstance;
    }

    public boolean isLoading() {
        return mTask != null;
    }

    /**
     * The palette of the last loaded art; null only before the first load.
     */
    public PalettureDrawable getArtwork() {
        return mArtwork;
    }

    /**
     * A callback added while the loaded art is current gets it at once; otherwise a load starts.
     */
    public void addCallback(LoaderCallback callback) {
        if (!mCallbacks.contains(callback))
            mCallbacks.add(callback);
        if (mTask != null)
            return;
        if (mArtwork != null && MusicUtils.getCurrentAudioId() == mLoadedId) {
            callback.OnImageLoaded(mArt);
            callback.OnPaletteLoaded(mArtwork);
            mHandler.removeCallbacks(mBindCheck);
            mHandler.post(mBindCheck);
        } else {
            requestReload();
        }
    }

    public void removeCallback(LoaderCallback callback) {
        mCallbacks.remove(callback);
    }

    public void requestReload() {
        if (mTask != null)
            mTask.cancel(false);
        mTask = new LoadTask(MusicUtils.getCurrentAudioId(), MusicUtils.getCurrentAlbumId(),
                MusicUtils.getAlbumName(), MusicUtils.getArtistName());
        Utils.execute(false, mTask, (Void[]) null);
    }

    private class LoadTask extends AsyncTask<Void, Void, PalettureDrawable> {
        private final long mAudioId, mAlbumId;
        private final String mAlbum, mArtist;
        private Bitmap mResult;

        LoadTask(long audioId, long albumId, String album, String artist) {
            mAudioId = audioId;
            mAlbumId = albumId;
            mAlbum = album;
            mArtist = artist;
        }

        @Override
        protected PalettureDrawable doInBackground(Void... params) {
            final ImageFetcher fetcher = ImageFetcher.getInstance(mContext);
            if (fetcher.getImageCache() == null)
                fetcher.setImageCache(ImageCache.getInstance(mContext));
            final boolean preferTrack = PrefsHolder.getInstance(mContext).preferTrackArtwork();
            Bitmap art = preferTrack ? getTrackArtwork(fetcher) : null;
            if (art == null && mAudioId >= 0)
                art = fetcher.getCachedArtwork(mAlbum, mArtist, mAlbumId);
            if (art == null && !preferTrack)
                art = getTrackArtwork(fetcher);
            mResult = art;
            return new PalettureDrawable(mContext.getResources(), art != null ? art : fetcher.getDefaultArtwork());
        }

        private Bitmap getTrackArtwork(ImageFetcher fetcher) {
            if (mAudioId < 0)
                return null;
            final Cursor c = MusicUtils.query(mContext, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Audio.Media.DATA }, MediaStore.Audio.Media._ID + "=?",
                    new String[] { String.valueOf(mAudioId) }, null);
            if (c == null)
                return null;
            final String path = c.moveToFirst() ? c.getString(0) : null;
            c.close();
            return fetcher.decodeBinnaryData(ImageCache.getEmbeddedArtwork(path));
        }

        @Override
        protected void onPostExecute(PalettureDrawable palette) {
            if (mTask != this)
                return;
            mTask = null;
            mArt = mResult;
            mArtwork = palette;
            mLoadedId = mAudioId;
            // A callback removed by an earlier one in this loop is not called.
            for (LoaderCallback callback : new ArrayList<LoaderCallback>(mCallbacks)) {
                if (mCallbacks.contains(callback))
                    callback.OnImageLoaded(mArt);
                if (mCallbacks.contains(callback))
                    callback.OnPaletteLoaded(mArtwork);
            }
            mHandler.removeCallbacks(mBindCheck);
            mHandler.post(mBindCheck);
        }
    }
}
