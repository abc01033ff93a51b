/*
 * Loads, decodes, downsizes and caches artwork bitmaps for the player's image worker. The
 * constructor sets a static size cap from the screen, and every decode path here reads it. The
 * download path writes a URL's body to a temp file in a disk cache directory, decodes that file
 * within the cap, then deletes it. The load helpers build a cache key and an ImageType and hand
 * each request to the inherited loadImage. The cache helpers forward to mImageCache when it exists
 * and otherwise return null or do nothing, and an OutOfMemoryError while decoding or copying makes
 * the cache evict everything.
 */
package com.ellevik.player.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.ellevik.player.classes.AsyncDrawable;
import com.ellevik.player.classes.MarkedBitmapDrawable;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.settings.PrefsHolder;
import com.ellevik.player.uicomponents.drawables.FadeInDrawable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The fetch hook is processBitmap, which downloads over HTTP, and processImageUrl hands album
 * requests to the preferences holder. All other work goes through the shared mImageCache inherited
 * from ImageWorker.
 */
public class ImageFetcher extends ImageWorker {
    private static final String DEFAULT_HTTP_CACHE_DIR = "http";
    public static final int IO_BUFFER_SIZE_BYTES = 1024;
    /**
     * Created lazily by getInstance from the application context, so the singleton never keeps an
     * Activity alive.
     */
    private static ImageFetcher sInstance = null;
    /**
     * These are static, so every constructor call overwrites them for all instances and for the
     * static decode helpers. The static decoders use whatever value the most recently built
     * fetcher set.
     */
    private static int DEFAULT_MAX_IMAGE_WIDTH, DEFAULT_MAX_IMAGE_HEIGHT;
    
    public static final ImageFetcher getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ImageFetcher(context.getApplicationContext());
        }
        return sInstance;
    }
    
    public ImageFetcher(Context context) {
        super(context);
        // The cap is the shorter screen side, clamped to 1200. For example, 1080x2340 gives 1080,
        // and a 1600x2560 tablet gives 1600, which is clamped to 1200.
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int max_width;
        if (metrics.heightPixels>metrics.widthPixels)
            max_width= metrics.widthPixels;
        else
            max_width= metrics.heightPixels;
        if (max_width > 1200)
            max_width = 1200;
        DEFAULT_MAX_IMAGE_HEIGHT = max_width;
        DEFAULT_MAX_IMAGE_WIDTH = max_width;
    }
    
    public boolean isInitialized(){
        // Returns false until a cache has been attached to the worker, as well as when the
        // attached cache reports it is not ready.
        return mImageCache == null ? false : mImageCache.isCacheInitialized();
    }
    
    @Override
    public Bitmap processBitmap(String data) {
        Bitmap bitmap = null;
        if (data==null)
            return bitmap;
        // Here data is treated as a URL. The temp file is deleted after decoding whether or not
        // the decode succeeded, so the downloaded copy never outlives this call.
        final File f = downloadBitmapToFile(mContext, data, DEFAULT_HTTP_CACHE_DIR);
        if (f != null) {
            bitmap = decodeSampledBitmapFromFile(f.toString());
            f.delete();
        }
        return bitmap;
    }
    
    public Bitmap copyBitmap(Bitmap src) {
        Bitmap bmp = null;
        if (src != null){
            // getConfig can return null for bitmaps whose format is not one of the public configs,
            // so the copy falls back to ARGB_8888. The copy is immutable because the second
            // argument is false.
            Bitmap.Config conf = src.getConfig(); 
            if (conf == null)
                conf = Bitmap.Config.ARGB_8888;
            try {
                bmp = src.copy(conf, false);
            } catch (OutOfMemoryError e){
                // When memory runs out, the whole cache is dropped and null is returned, so
                // callers must handle a null copy.
                mImageCache.evictAll();
            }
        }
        return bmp;
    }
    
    @Override
    protected String processImageUrl(String artist, String album,ImageType type) {
    	switch(type){
    	case ALBUM:
    	    if (!TextUtils.isEmpty(artist) && !TextUtils.isEmpty(album))
    	        PrefsHolder.getInstance(mContext).downloadMissingArtwork();
    		break;
    	}
        return null;
    }
    

    /**
     * A FadeInDrawable is unwrapped to its layer 1 before the check. The resource mark of a marked
     * or async drawable is returned as a string, and a zero mark, any other drawable type or a
     * null view gives null.
     */
    public static String extractPlcResid(final ImageView imageView) {
        String key = null;
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
        if (drawable instanceof FadeInDrawable) {
            drawable = ((FadeInDrawable) drawable).getDrawable(1);
        }
        if (drawable instanceof MarkedBitmapDrawable) {
            int resid = ((MarkedBitmapDrawable) drawable).getResMark();
            if (resid != 0) {
                key = String.valueOf(resid);
            }
        } else if (drawable instanceof AsyncDrawable) {
            int resid = ((AsyncDrawable) drawable).plcmark();
            if (resid != 0) {
                key = String.valueOf(resid);
            }
        }
        }
        return key;
    }    
    
    /**
     * The background colour is filled as a circle over the whole square. The shader maps the
     * source onto the full 0..size square, not onto the inset oval, so the inset crops the image's
     * edges instead of shrinking it. For example, size 200 with inset 10 draws the image oval from
     * 10 to 190 and leaves a 10 px coloured ring. ScaleToFit.FILL stretches sources that are not
     * square.
     */
    public static Bitmap makeWidgetImage(Bitmap b, int size, int BackgroundColor, float inset)
    {
        //Our final result
        Bitmap output = Bitmap.createBitmap(size,
                size, Bitmap.Config.ARGB_8888);
        output.eraseColor(Color.TRANSPARENT);
        // Now we create a canvas where we draw our two objects onto
        Canvas canvas = new Canvas(output);
        
        //Build a rect of the size of the bitmap we want to show
        RectF BitmapRect = new RectF(0, 0, b.getWidth(), b.getHeight());
        //This is the rect of our final "image", well its still a circle but still :)
        RectF BorderRect = new RectF(0, 0, size, size);

        //Used to draw the background circle
        Paint BorderPaint = new Paint();
        BorderPaint.setStyle(Paint.Style.FILL);
        BorderPaint.setAntiAlias(true);
        BorderPaint.setColor(BackgroundColor);

        //Fill the outer circle with the background color before we draw anything
        canvas.drawOval(BorderRect, BorderPaint);

        //Map the source bitmap onto the target rect through a shader
        BitmapShader shader = new BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix ShaderMatrix = new Matrix();
        ShaderMatrix.setRectToRect(BitmapRect, BorderRect, Matrix.ScaleToFit.FILL);
        shader.setLocalMatrix(ShaderMatrix);
        
        Paint BitmapPaint = new Paint();
        BitmapPaint.setStyle(Paint.Style.FILL);
        BitmapPaint.setAntiAlias(true);
        BitmapPaint.setShader(shader);
        
        //inset our bitmap so the background circle stays visible around it
        BitmapRect.set(inset, inset, size-inset, size-inset);
        
        //draw our bitmap onto our canvas
        canvas.drawOval(BitmapRect, BitmapPaint);
        return output;
    }

    /**
     * This variant draws no background. The source is stretched over the whole square through the
     * shader and clipped to a rounded rectangle, and the pixels outside the corners stay
     * transparent.
     */
    public static Bitmap makeWidgetImage(Bitmap b, int size, float CornerRadius)
    {
        //Our final result
        Bitmap output = Bitmap.createBitmap(size,
                size, Bitmap.Config.ARGB_8888);
        output.eraseColor(Color.TRANSPARENT);
        // Now we create a canvas where we draw onto
        Canvas canvas = new Canvas(output);
        
        //Build a rect of the size of the bitmap we want to show
        RectF BitmapRect = new RectF(0, 0, b.getWidth(), b.getHeight());
        //This is the rect of our final "image"
        RectF BorderRect = new RectF(0, 0, size, size);


        //Map the source bitmap onto the target rect through a shader
        BitmapShader shader = new BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix ShaderMatrix = new Matrix();
        ShaderMatrix.setRectToRect(BitmapRect, BorderRect, Matrix.ScaleToFit.FILL);
        shader.setLocalMatrix(ShaderMatrix);
        
        Paint BitmapPaint = new Paint();
        BitmapPaint.setStyle(Paint.Style.FILL);
        BitmapPaint.setAntiAlias(true);
        BitmapPaint.setShader(shader);
        
        //draw our bitmap onto our canvas
        canvas.drawRoundRect(BorderRect, CornerRadius, CornerRadius, BitmapPaint);
        return output;
    }

    /**
     * The album key is built from (album, artist) and the album id is passed as a string. The
     * plain and ForcePalette variants share a key and differ only in the two boolean flags given
     * to loadImage.
     */
    public void loadAlbumImage(String artistName, String albumName, long albumId,
            ImageView imageView) {
        loadImage(generateAlbumCacheKey(albumName, artistName), artistName, albumName, String.valueOf(albumId), imageView, ImageType.ALBUM, false, false);
    }
    public void loadAlbumImageForcePalette(String artistName, String albumName, long albumId,
            ImageView imageView) {
        loadImage(generateAlbumCacheKey(albumName, artistName), artistName, albumName, String.valueOf(albumId), imageView, ImageType.ALBUM, true, true);
    }

    /**
     * Names and album id come from MusicUtils at call time, so the key follows the track that is
     * playing when this is called.
     */
    public void loadCurrentArtwork(ImageView imageView) {
        loadImage(
                generateAlbumCacheKey(MusicUtils.getAlbumName(),
                        MusicUtils.getArtistName()), MusicUtils.getArtistName(),
                MusicUtils.getAlbumName(), String.valueOf(MusicUtils.getCurrentAlbumId()),
                imageView,ImageType.ALBUM, true, false);
    }

    public void loadArtistTumbnailImage(String ArtistName, ImageView imageView, long artistId) {
        // Artist keys pair the name with the literal "ARTIST". Thumbnail and full loads for an
        // artist therefore share a cache key and differ only in the loadImage flag.
        loadImage(generateAlbumCacheKey(ArtistName, "ARTIST"), ArtistName, null, String.valueOf(artistId), imageView,ImageType.ARTIST, false, false);
    }
    
    public void loadArtistImage(String ArtistName, ImageView imageView, long artistId) {
        loadImage(generateAlbumCacheKey(ArtistName,"ARTIST"), ArtistName, null, String.valueOf(artistId), imageView,ImageType.ARTIST, true, false);
    }
    
    /**
     * ALBUM_ARTIST uses the same ("ARTIST") key scheme as ARTIST, so the same name maps to the
     * same cache entry under both types. The query name takes the place of a numeric id.
     */
    public void loadAlbumArtistTumbnailImage(String ArtistName, ImageView imageView, String querryName) {
        loadImage(generateAlbumCacheKey(ArtistName, "ARTIST"), ArtistName, null, querryName, imageView,ImageType.ALBUM_ARTIST, false, false);
    }
    
    public void loadAlbumArtistImage(String ArtistName, ImageView imageView,  String querryName) {
        loadImage(generateAlbumCacheKey(ArtistName,"ARTIST"), ArtistName, null, querryName, imageView,ImageType.ALBUM_ARTIST, true, false);
    }
    
    public void loadPlaylistImage(String PlaylistName, long PlaylistId, ImageView imageView) {
        // Playlist and genre keys pair the name with the numeric id, so two playlists with the
        // same name still get separate entries.
        loadImage(generateAlbumCacheKey(PlaylistName, String.valueOf(PlaylistId)), PlaylistName, PlaylistName, String.valueOf(PlaylistId), imageView,ImageType.PLAYLIST, true, false);
    }
    
    public void loadPlaylistTumbnailImage(String PlaylistName, long PlaylistId, ImageView imageView) {
        loadImage(generateAlbumCacheKey(PlaylistName, String.valueOf(PlaylistId)), PlaylistName, PlaylistName, String.valueOf(PlaylistId), imageView,ImageType.PLAYLIST, false, false);
    }
    
    public void loadGenreImage(String genreName, long GenreId, ImageView imageView) {
        loadImage(generateAlbumCacheKey(genreName, String.valueOf(GenreId)), genreName, genreName, String.valueOf(GenreId), imageView,ImageType.GENRE, true, false);
    }
    
    public void loadGenreTumbnailImage(String genreName, long GenreId, ImageView imageView) {
        loadImage(generateAlbumCacheKey(genreName, String.valueOf(GenreId)), genreName, genreName, String.valueOf(GenreId), imageView,ImageType.GENRE, false, false);
    }
    
	/**
	 * This and the following forwarders are no-ops, or return null, until a cache is attached.
	 */
	public void setPauseDiskCache(boolean pause) {
		if (mImageCache != null)
			mImageCache.setPauseDiskCache(pause);
	}

    public void clearCaches() {
        if (mImageCache != null)
            mImageCache.clearCaches();
    }

    public void removeFromCache(String bitmapName) {
        if (mImageCache != null)
            mImageCache.removeFromCache(bitmapName);
    }

    public void removeFromMemCache(String bitmapName) {
        if (mImageCache != null)
            mImageCache.removeFromMemCache(bitmapName);
    }

    public Bitmap getCachedBitmap(String bitmapName) {
        return mImageCache != null ? mImageCache.getCachedBitmap(bitmapName) :
            null;
    }
    
    /**
     * Resolves the album id through MusicUtils from the album and artist names, then uses the
     * generated-key overload.
     */
    public Bitmap getCachedArtwork(String album, String artist) {
        return getCachedArtwork(album, artist,
                MusicUtils.getIdForAlbum(mContext, album, artist));
    }

    public Bitmap getCachedArtwork(String album, long albumid) {
        // Unlike the three-argument overload, this one passes the album string to the cache as the
        // key as-is, so callers must supply an already-generated key.
        return mImageCache != null ? mImageCache.getCachedArtwork(mContext, album,
                albumid) :
            null;
    }
    
    public Bitmap getCachedArtwork(String album, String artist, long albumid) {
        return mImageCache != null ? mImageCache.getCachedArtwork(mContext, generateAlbumCacheKey(album, artist),
                albumid) : null;
    }

    /**
     * Decodes in two passes. The first pass, with inJustDecodeBounds, only reads the dimensions,
     * which are used to pick a sample size within the screen cap. inScaled=false keeps the pixel
     * size free of density scaling.
     */
    public Bitmap decodeUri(Uri imageUri) {
        Bitmap bmp = null;
        if (imageUri == null)
            return bmp;
        ParcelFileDescriptor fileDescriptor = null;
        try {
            fileDescriptor = mContext.getContentResolver().openFileDescriptor(imageUri, "r");

            if (fileDescriptor != null) {
                final FileDescriptor imageFileDescriptor = fileDescriptor.getFileDescriptor();
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(imageFileDescriptor, null, options);
                options.inSampleSize = 
                        calculateInSampleSize(options, DEFAULT_MAX_IMAGE_WIDTH,
                                DEFAULT_MAX_IMAGE_HEIGHT);
                options.inJustDecodeBounds = false;
                options.inDither=false;
                options.inScaled=false;
                options.inPreferredConfig=Bitmap.Config.ARGB_8888;
                bmp = BitmapFactory.decodeFileDescriptor(
                        imageFileDescriptor, null, options);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e){
            mImageCache.evictAll();
        } finally{
            if (fileDescriptor != null)
            	try {
            		fileDescriptor.close();
            	} catch (Exception e){
            		e.printStackTrace();
            	}
        }
        return bmp;
    }

    /**
     * Uses the same two-pass, capped decode as decodeUri, but for an in-memory byte array. Only
     * OutOfMemoryError is caught here, and it empties the cache and returns null.
     */
    public Bitmap decodeBinnaryData(byte data[]) {
        Bitmap bmp = null;
        if (data==null)
            return bmp;
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = 
                    calculateInSampleSize(options, DEFAULT_MAX_IMAGE_WIDTH,
                            DEFAULT_MAX_IMAGE_HEIGHT);
            options.inJustDecodeBounds = false;
            options.inDither=false;
            options.inScaled=false;
            options.inPreferredConfig=Bitmap.Config.ARGB_8888;
            bmp = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (OutOfMemoryError e){
            mImageCache.evictAll();
        }
        return bmp;
    }
    
    /**
     * Removes every key a name may be stored under: the name itself, the name with "false"
     * appended, and the placeholder keys built with "plchdr" plus true and plus false. For a name
     * "X", the first two keys are "X" and "Xfalse".
     */
    public void reliseCachedResources(String name){
        removeFromCache(name);
        removeFromCache(name+false);        
        removeFromCache(generateAlbumCacheKey(name, "plchdr"+true));
        removeFromCache(generateAlbumCacheKey(name, "plchdr"+false));
    }
    
    public Bitmap getBitmapFromMemCache(String key) {
        return mImageCache != null ? mImageCache.getBitmapFromMemCache(key) : null;
    }
    public BitmapDrawable getDrawableFromMemCache(String key) {
        return mImageCache != null ? mImageCache.getDrawableFromMemCache(key) : null;
    }

    @Deprecated
    public Bitmap getArtwork(String album, long albumid, String artist) {
            Bitmap bmp;
            String key = generateAlbumCacheKey(album, artist);
            bmp = null;
            if (mImageCache != null)
            	bmp = mImageCache.getBitmapFromMemCache(key);
            if (bmp == null) {
                if (bmp == null && mImageCache != null) {
                    bmp = mImageCache.getBitmapFromDiskCache(key);
                }
                if (bmp == null && albumid >= 0 && mImageCache != null) {
                    bmp = mImageCache.getArtworkFromFile(mContext, albumid);
                }
                if (bmp != null) {
                    addBitmapToMemoryCache(key, bmp);
                } else {
                    // When nothing is found, the placeholder key is derived from the album key,
                    // not from the raw name. The next marked default artwork is cached under that
                    // key, so repeated misses reuse one placeholder bitmap.
                    key = generateAlbumCacheKey(key, "plchdr"+true);
                    bmp = mImageCache != null ? mImageCache.getBitmapFromMemCache(key) : null;
                    if (bmp == null) {
                        MarkedBitmapDrawable c = getNextMarkedDefaultArtwork();
                        bmp = c.getBitmap();
                        addDrawableToMemoryCache(key, c);
                    }
                }
            }
        return bmp;
    }

    /**
     * On success the returned file belongs to the caller, who must delete it. Each failure path
     * deletes the file and returns null.
     */
    public static final File downloadBitmapToFile(Context context, String urlString,String uniqueName) {
        final File cacheDir = ImageCache.getDiskCacheDir(context, uniqueName);
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }

        HttpURLConnection urlConnection = null;
        BufferedOutputStream out = null;
        File tempFile = null;

        try {

            // The temp file is created before connecting. On success the caller owns it and must
            // delete it; on failure it is deleted here.
            tempFile = File.createTempFile("bitmap", null, cacheDir);

            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            // HttpURLConnection keeps the status after the first request, so the repeated
            // getResponseCode calls do not resend it. A 307 is followed once, by hand, to its
            // Location header, and the body of that second connection is read.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK || urlConnection.getResponseCode() == 307) {
                if (urlConnection.getResponseCode() == 307){
                    final String location = urlConnection.getHeaderField("Location");
                    URL redir = new URL(location);
                    urlConnection.disconnect();
                    urlConnection = (HttpURLConnection) redir.openConnection();
                }
                final InputStream in = new BufferedInputStream(urlConnection.getInputStream(), IO_BUFFER_SIZE_BYTES);
                out = new BufferedOutputStream(new FileOutputStream(tempFile), IO_BUFFER_SIZE_BYTES);

                int b;
                // Reads one byte at a time, which stays cheap only because both streams are
                // buffered with IO_BUFFER_SIZE_BYTES.
                while ((b = in.read()) != -1) {
                    out.write(b);
                }
            } else {
                // Any status other than 200 or 307 is logged, and the temp file is removed before
                // returning null. The finally block still disconnects.
                Log.w("CoverArtWorker", "urlConnection.getResponseCode() " + urlConnection.getResponseCode());
                tempFile.delete();
                return null;
            }
            // The finally block closes out before the caller gets the file, which flushes the
            // buffered bytes so the file is complete when it is decoded.
            return tempFile;

        } catch (Exception e) {
            Log.w("CoverArtWorker", "Exception: " + e.getMessage());
            if (tempFile != null)
                tempFile.delete();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (out != null) {
                try {
                    out.close();
                } catch (final IOException ignored) {}
            }
        }
        return null;
    }

    /**
     * If the file cannot be read, the bounds pass leaves outWidth and outHeight at -1. The sample
     * size then stays 1, and the second decodeFile returns null.
     */
    public static Bitmap decodeSampledBitmapFromFile(String filename) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        // Calculate inSampleSize
        options.inSampleSize = 
                calculateInSampleSize(options, DEFAULT_MAX_IMAGE_WIDTH,
                 DEFAULT_MAX_IMAGE_HEIGHT);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inDither=false;
        options.inScaled=false;
        options.inPreferredConfig=Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(filename, options);
    }

    /**
     * Starts from the ratio of the image's shorter side to the requested size, then grows the
     * value until the decoded area is at most twice the requested area. For 4000x3000 at a 1080
     * cap, 3000/1080 rounds to 3, and 12e6/9 = 1.33e6 is within 2,332,800, so the result is 3.
     * BitmapFactory rounds sizes that are not powers of two down, which makes that an effective 2.
     */
    public static final int calculateInSampleSize(final BitmapFactory.Options options, final int reqWidth,
            final int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        float totalPixels;
        float totalReqPixelsCap;
        
        if (height > reqHeight || width > reqWidth) {

            // Start from the ratio of the smaller side to its requested size
            if (width > height){
                // Rounding can give 0 for a very thin image. For 3000x400 at 1080, 400/1080 rounds
                // to 0, and dividing by zero as a float yields Infinity, so the loop raises the
                // value to 1 and then stops because 1.2e6 is within the cap.
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }

            totalPixels = width * height;
            // The cap is twice the requested area. For example, a tall 1000x10000 image at 1080
            // starts at 1, while 1e7 exceeds 2,332,800, so the loop goes to 2 (2.5e6, still over)
            // and then 3 (1.11e6).
            totalReqPixelsCap = reqWidth * reqHeight * 2;

            // Grow the sample size until the decoded area is at most twice the requested one
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }

        return inSampleSize;
    }
}
