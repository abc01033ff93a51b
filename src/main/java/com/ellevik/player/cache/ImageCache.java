/*
 * Keeps one image cache per process in two layers. The memory layer is an LruCache of
 * BitmapDrawables, keyed by the caller's key and measured in kilobytes. The disk layer is a
 * SimplestCache, keyed by the MD5 hex of the same key. addBitmapToCache writes to both layers,
 * while getCachedBitmap reads memory first and then disk. The artwork lookups go further, to the
 * media store's album art and then to pictures embedded in the album's tracks. Every file,
 * descriptor or byte decode goes through a two-pass decode that samples toward a target side,
 * which is mMaxSize unless the caller passes a size.
 */
package com.ellevik.player.cache;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.LruCache;

import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.classes.Utils;

import java.io.File;
import java.io.FileDescriptor;
import java.security.MessageDigest;

/**
 * Process-wide image cache: BitmapDrawables in memory (an LruCache of an eighth of the heap) and
 * bitmaps on disk (a SimplestCache). On disk, a key is stored in a file named by the key's MD5 hex,
 * as the legacy DiskLruCache did (which added ".0" to it).
 */
public class ImageCache {
    public static final Bitmap.CompressFormat COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
    private static final String DISK_CACHE_DIR = "images";
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");
    private static ImageCache sInstance;

    private final Context mContext;
    private final LruCache<String, BitmapDrawable> mMemoryCache;
    private final SimplestCache mDiskCache;
    private final int mMaxSize;
    private volatile boolean mPauseDiskCache = false;

    private ImageCache(Context context) {
        mContext = context;
        // The limit is in kilobytes, to match sizeOf: a 256 MB heap gives 262144 KB / 8 = 32768
        // KB.
        mMemoryCache = new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                final Bitmap b = value.getBitmap();
                // Rounds down to whole kilobytes but never below 1, so even tiny or bitmap-less
                // entries count toward the limit. A 100x100 ARGB_8888 bitmap is 40000 bytes, which
                // counts as 39.
                return b == null ? 1 : Math.max(1, b.getByteCount() / 1024);
            }
        };
        final File dir = getDiskCacheDir(context, DISK_CACHE_DIR);
        // The directory must exist before SimplestCache is built and imports into it; the return
        // value of mkdirs is ignored.
        dir.mkdirs();
        mDiskCache = new SimplestCache(dir, context);
        mDiskCache.importCacheIfNeeded();
        // Full-size decodes are limited like ImageFetcher's: the shorter screen side, at most 1200.
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, a 1080x1920 screen gives min(1200, 1080) = 1080.
        mMaxSize = Math.min(1200, Math.min(metrics.widthPixels, metrics.heightPixels));
    }

    /**
     * Synchronized, so concurrent first calls still create a single instance; whichever context
     * comes first is used, reduced to its application context.
     */
    public static synchronized ImageCache getInstance(Context context) {
        if (sInstance == null)
            sInstance = new ImageCache(context.getApplicationContext());
        return sInstance;
    }

    public static ImageCache findOrCreateCache(FragmentActivity activity) {
        return getInstance(activity.getApplicationContext());
    }

    /**
     * The external cache directory when storage is mounted, else the internal one.
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        File base = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? context.getExternalCacheDir() : null;
        if (base == null)
            base = context.getCacheDir();
        return new File(base, uniqueName);
    }

    /**
     * Moves the legacy entry of oldKey (file "&lt;md5&gt;.0") to newKey's file in dir. Returns
     * newKey's file if it exists afterwards, else null.
     */
    public static File importLegacyFile(File dir, String oldKey, String newKey) {
        // The legacy file is named by the same MD5 hex plus ".0", while the new name has no
        // suffix.
        final File legacy = new File(dir, hashKey(oldKey) + ".0");
        final File imported = new File(dir, hashKey(newKey));
        // Never overwrites an existing new-format file; the renameTo result is not checked,
        // because the existence test below decides the return value.
        if (legacy.exists() && !imported.exists())
            legacy.renameTo(imported);
        return imported.exists() ? imported : null;
    }

    private static String hashKey(String key) {
        try {
            // MD5 gives 16 bytes, which become 32 lowercase hex characters.
            final byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            final StringBuilder sb = new StringBuilder();
            for (byte b : digest)
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            // If MD5 or UTF-8 is unavailable, the decimal hashCode becomes the file name instead.
            return String.valueOf(key.hashCode());
        }
    }

    public boolean isCacheInitialized() {
        // mDiskCache is final and assigned in the constructor, so this is true for every
        // constructed instance.
        return mDiskCache != null;
    }

    public void setPauseDiskCache(boolean pause) {
        // Volatile, so a value set on one thread is seen by loader threads without locking.
        mPauseDiskCache = pause;
    }

    public boolean isDiskCachePaused() {
        return mPauseDiskCache;
    }

    public void evictAll() {
        // Clears only the memory layer; disk entries stay.
        mMemoryCache.evictAll();
    }

    /**
     * Empties memory now and the disk in the background.
     */
    public void clearCaches() {
        evictAll();
        // The disk deletion runs in doInBackground, off the calling thread, after the memory layer
        // is already empty.
        Utils.execute(false, new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                mDiskCache.delete();
                return null;
            }
        }, (Void[]) null);
    }

    public void importLegacy() {
        mDiskCache.performImport();
    }

    /**
     * Entries are written through at once, so there is nothing to flush or close.
     */
    public void flush() {
    }

    public void close() {
    }

    public void addDrawableToMemCache(String key, BitmapDrawable drawable) {
        // LruCache rejects null keys and values, so null input is silently dropped here.
        if (key != null && drawable != null)
            mMemoryCache.put(key, drawable);
    }

    public void addBitmapToMemCache(String key, Bitmap bitmap) {
        if (bitmap != null)
            addDrawableToMemCache(key, new BitmapDrawable(mContext.getResources(), bitmap));
    }

    public void addBitmapToDiskCache(String key, Bitmap bitmap) {
        // The disk layer always sees the hashed key, never the raw one.
        if (key != null && bitmap != null)
            mDiskCache.add(hashKey(key), bitmap);
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        addBitmapToMemCache(key, bitmap);
        addBitmapToDiskCache(key, bitmap);
    }

    public void removeFromMemCache(String key) {
        // LruCache.remove throws on a null key, hence the guard.
        if (key != null)
            mMemoryCache.remove(key);
    }

    public void removeFromCache(String key) {
        if (key != null) {
            mMemoryCache.remove(key);
            mDiskCache.remove(hashKey(key));
        }
    }

    public BitmapDrawable getDrawableFromMemCache(String key) {
        return key != null ? mMemoryCache.get(key) : null;
    }

    public Bitmap getBitmapFromMemCache(String key) {
        final BitmapDrawable d = getDrawableFromMemCache(key);
        return d != null ? d.getBitmap() : null;
    }

    public Bitmap getBitmapFromDiskCache(String key) {
        return getSizedBitmapFromDiskCache(key, mMaxSize);
    }

    /**
     * Decoded at the smallest sampling that keeps it at least size wide and high (as far as the
     * image allows).
     */
    public Bitmap getSizedBitmapFromDiskCache(String key, int size) {
        // A null key, or a key with no file on disk, gives null without decoding.
        final File f = key != null ? mDiskCache.getDirect(hashKey(key)) : null;
        return f != null ? decode(f.getPath(), null, null, size) : null;
    }

    /**
     * The full-size image in memory, else the disk's.
     */
    public Bitmap getCachedBitmap(String key) {
        // key + false appends the text "false". BitmapWorkerTask stores full-size drawables under
        // mKey + mLimitRes, which is that same string when mLimitRes is false.
        final Bitmap b = getBitmapFromMemCache(key + false);
        return b != null ? b : getBitmapFromDiskCache(key);
    }

    /**
     * As getCachedBitmap, then the stored art of album id (when it is at least 0).
     */
    public Bitmap getCachedArtwork(Context context, String key, long id) {
        final Bitmap b = getCachedBitmap(key);
        // A negative id means there is no album to fall back to, so a cache miss with id -1
        // returns null.
        return b != null || id < 0 ? b : getArtworkFromFile(context, id);
    }

    public Bitmap getSizedCachedArtwork(Context context, String key, long id, int size) {
        // Unlike getCachedArtwork, this skips the memory layer and starts at the disk.
        final Bitmap b = getSizedBitmapFromDiskCache(key, size);
        return b != null || id < 0 ? b : getSizedArtworkFromFile(context, id, size);
    }

    public Bitmap getArtworkFromFile(Context context, long albumId) {
        return getSizedArtworkFromFile(context, albumId, mMaxSize);
    }

    /**
     * The media store's art for the album, else the first picture embedded in one of its tracks.
     */
    public Bitmap getSizedArtworkFromFile(Context context, long albumId, int size) {
        ParcelFileDescriptor pfd = null;
        try {
            // For example, album 42 opens .../albumart/42. A missing file throws, and the catch
            // below swallows it, so control falls through to the embedded-picture search.
            pfd = context.getContentResolver().openFileDescriptor(
                    ContentUris.withAppendedId(ALBUM_ART_URI, albumId), "r");
            if (pfd != null) {
                final Bitmap b = decode(null, pfd.getFileDescriptor(), null, size);
                if (b != null)
                    return b;
            }
        } catch (Exception ignored) {
        } finally {
            // The descriptor is closed on every path, including the early return of a decoded
            // bitmap.
            try {
                if (pfd != null)
                    pfd.close();
            } catch (Exception ignored) {
            }
        }
        // Next, the file paths of the album's tracks are read, and each one is tried in turn until
        // one yields an embedded picture.
        final Cursor c = MusicUtils.query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Media.DATA }, MediaStore.Audio.Media.ALBUM_ID + "=?",
                new String[] { String.valueOf(albumId) }, null);
        if (c == null)
            return null;
        try {
            while (c.moveToNext()) {
                final byte[] art = getEmbeddedArtwork(c.getString(0));
                if (art != null)
                    return decode(null, null, art, size);
            }
        } finally {
            // Closes the cursor also when a decoded picture is returned from inside the loop.
            c.close();
        }
        return null;
    }

    /**
     * The picture embedded in an audio file, as the media framework reads it, or null.
     */
    static byte[] getEmbeddedArtwork(String path) {
        // A null or unreadable path returns before any retriever is created.
        if (path == null || !new File(path).canRead())
            return null;
        byte[] art = null;
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            art = retriever.getEmbeddedPicture();
        } catch (Exception ignored) {
        } finally {
            try {
                // release runs even when setDataSource or getEmbeddedPicture throws.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return art;
    }

    /**
     * Decodes one of path, fd or data, sampled down toward size.
     */
    private static Bitmap decode(String path, FileDescriptor fd, byte[] data, int size) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image dimensions, without allocating pixels.
        options.inJustDecodeBounds = true;
        decode(path, fd, data, options);
        // A source that cannot be decoded leaves the dimensions unset, and the method returns null
        // before the full decode.
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return null;
        // The sample size is computed from outWidth and outHeight against a size-by-size target,
        // and the same options object is then reused for the real decode.
        options.inSampleSize = ImageFetcher.calculateInSampleSize(options, size, size);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return decode(path, fd, data, options);
    }

    /**
     * The first non-null source wins, in the order path, descriptor, bytes; when both path and fd
     * are null, data must be non-null.
     */
    private static Bitmap decode(String path, FileDescriptor fd, byte[] data, BitmapFactory.Options options) {
        if (path != null)
            return BitmapFactory.decodeFile(path, options);
        if (fd != null)
            return BitmapFactory.decodeFileDescriptor(fd, null, options);
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
