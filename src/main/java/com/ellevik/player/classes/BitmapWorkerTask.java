package com.ellevik.player.classes;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.ellevik.player.R;
import com.ellevik.player.cache.ImageCache;
import com.ellevik.player.cache.ImageFetcher;
import com.ellevik.player.cache.ImageWorker;
import com.ellevik.player.uicomponents.drawables.PalettureDrawable;

import java.lang.ref.WeakReference;

/**
 * Loads one image for an ImageView in the background. Albums come from the disk cache or the
 * stored album art; artists, playlists, genres and album artists from the disk cache or four tiles
 * of their albums' art. The result is kept in the memory cache; without art, a marked default
 * placeholder is used and kept under the placeholder key. The parameter is the id (or, for album
 * artists, the query name) of the item.
 */
public class BitmapWorkerTask extends AsyncTask<String, Void, BitmapDrawable> {
    public String mKey;
    private final WeakReference<ImageView> mImageViewReference;
    private final Context mContext;
    private final ImageWorker.ImageType mType;
    private final boolean mLimitRes;
    private final String mPlaceholderKey;

    public BitmapWorkerTask(Context context, ImageView imageView, ImageWorker.ImageType type, String key,
            boolean limitres, String placeholderKey) {
        mContext = context.getApplicationContext();
        mImageViewReference = new WeakReference<ImageView>(imageView);
        mType = type;
        mKey = key;
        mLimitRes = limitres;
        mPlaceholderKey = placeholderKey;
    }

    @Override
    protected BitmapDrawable doInBackground(String... params) {
        final ImageFetcher worker = ImageFetcher.getInstance(mContext);
        final ImageCache cache = worker.getImageCache();
        if (cache == null || isCancelled())
            return null;
        final Resources res = mContext.getResources();
        final String aid = params != null && params.length > 0 ? params[0] : null;
        // Reduced images are sized for a grid cell, full ones for a header.
        final int size = mLimitRes ? res.getDimensionPixelSize(R.dimen.grid_view_cell_size)
                : Utils.calculateHeaderImageSize(mContext);
        try {
            Bitmap bitmap = mLimitRes ? cache.getSizedBitmapFromDiskCache(mKey, size) : cache.getBitmapFromDiskCache(mKey);
            if (bitmap == null && !isCancelled()) {
                if (mType == ImageWorker.ImageType.ALBUM) {
                    final long id = parseId(aid);
                    if (id >= 0)
                        bitmap = mLimitRes ? cache.getSizedArtworkFromFile(mContext, id, size)
                                : cache.getArtworkFromFile(mContext, id);
                } else {
                    bitmap = makeTiles(worker, aid, size);
                }
            }
            if (isCancelled())
                return null;
            if (bitmap != null) {
                final PalettureDrawable drawable = new PalettureDrawable(res, bitmap);
                cache.addDrawableToMemCache(mLimitRes ? mKey : mKey + mLimitRes, drawable);
                return drawable;
            }
            final BitmapDrawable cached = cache.getDrawableFromMemCache(
                    ImageWorker.generatePlaceholderCacheKey(mKey, mType, mLimitRes));
            if (cached instanceof MarkedBitmapDrawable)
                return cached;
            final MarkedBitmapDrawable placeholder = mLimitRes ? worker.getSizedMarkedRandomDefaultArtwork(size)
                    : worker.getNextMarkedDefaultArtwork();
            if (mPlaceholderKey != null)
                cache.addDrawableToMemCache(mPlaceholderKey, placeholder);
            return placeholder;
        } catch (OutOfMemoryError e) {
            cache.evictAll();
            return null;
        }
    }

    /**
     * Four tiles of the item's albums, or null when the item has no albums.
     */
    private Bitmap makeTiles(ImageWorker worker, String aid, int size) {
        Cursor c = null;
        switch (mType) {
        case ARTIST:
            c = worker.GetCursorForArtist(parseId(aid));
            break;
        case PLAYLIST:
            c = worker.GetCursorForPlaylist(parseId(aid));
            break;
        case GENRE:
            c = worker.GetCursorForGenre(parseId(aid));
            break;
        case ALBUM_ARTIST:
            c = worker.GetCursorForAlbumArtist(aid);
            break;
        default:
            break;
        }
        if (c == null)
            return null;
        try {
            return c.getCount() > 0 ? worker.createFourTileBitmapforCursor(c, size, mLimitRes, mKey) : null;
        } finally {
            c.close();
        }
    }

    private static long parseId(String aid) {
        try {
            return Long.parseLong(aid);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable result) {
        if (isCancelled() || result == null)
            return;
        final ImageView imageView = mImageViewReference.get();
        // Only the view's current task may set its image; a rebound view has another task.
        if (imageView != null && ImageWorker.getBitmapWorkerTask(imageView) == this) {
            final Resources res = imageView.getResources();
            imageView.setImageDrawable(result instanceof MarkedBitmapDrawable
                    ? new MarkedBitmapDrawable(res, (MarkedBitmapDrawable) result)
                    : new PalettureDrawable(res, result));
        }
    }
}
