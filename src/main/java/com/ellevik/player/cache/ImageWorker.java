/*
 * Loads artwork into ImageViews and builds fallback and composite artwork for the music library.
 * loadImage checks the shared ImageCache's memory entries first, then a placeholder entry, and
 * otherwise starts a BitmapWorkerTask. That task is tied to the view through an AsyncDrawable, so
 * later calls can find, reuse or cancel it. The tile methods try the disk cache by album key, then
 * the album id, then Defart's generated images. Composite 2x2 images are drawn from cursors of up
 * to four distinct albums returned by the GetCursorFor methods, and cache access is skipped until
 * setImageCache has been called.
 */
package com.ellevik.player.cache;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.ellevik.player.R;
import com.ellevik.player.classes.AsyncDrawable;
import com.ellevik.player.classes.BitmapWorkerTask;
import com.ellevik.player.classes.MarkedBitmapDrawable;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.classes.PrefsUtils;
import com.ellevik.player.classes.Utils;
import com.ellevik.player.encoding.EncodingUtils;
import com.ellevik.player.settings.PrefsHolder;
import com.ellevik.player.uicomponents.drawables.PalettureDrawable;

/**
 * This class wraps up completing some arbitrary long running work when loading
 * a bitmap to an ImageView. It handles things like using a memory and disk
 * cache, running the work in a background thread and setting a placeholder
 * image.
 */
public abstract class ImageWorker {
	
    /**
     * Sentinel id that GetCursorForPlaylist treats as the recently added list instead of a
     * MediaStore playlist id.
     */
    private static final long RECENTLY_ADDED_PLAYLIST = -1;
	protected Context mContext;
    protected ImageCache mImageCache;
    protected String mUnknownAlbum;
    protected String mUnknownArtist;
    private final Resources mResources;
    private final Defart mDefaultArt;

    /**
     * Stores the application context rather than the given one, and reads the unknown album and
     * artist strings once so subclasses can use them.
     */
    protected ImageWorker(Context context) {
        mContext = context.getApplicationContext();
        mResources = mContext.getResources();
        mDefaultArt = new Defart(mContext);
        mUnknownAlbum = mContext.getString(R.string.unknown_album_name);
        mUnknownArtist = mContext.getString(R.string.unknown_artist_name);
    }

    /**
     * Set the {@link ImageCache} object to use with this ImageWorker.
     *
     * @param cacheCallback
     */
    public void setImageCache(ImageCache cacheCallback) {
        // Until this is called mImageCache is null, and every cache helper below silently does
        // nothing.
        mImageCache = cacheCallback;
    }
    
    public ImageCache getImageCache() {
        return mImageCache;
    }

    public Context getWorkerContext() {
        return mContext;
    }
    
    public Resources getResources() {
        return mResources;
    }

    /**
     * Subclasses should override this to define any processing work that must
     * happen to produce the final bitmap.
     *
     * @param data The data to identify which image to process
     * @return The processed bitmap
     */
    protected abstract Bitmap processBitmap(String data);

    protected abstract String processImageUrl(String meta, String album, ImageType type);

    /**
     * Cancels any pending work attached to the provided ImageView.
     * @param imageView
     */
    public static final void cancelWork(ImageView imageView) {
        // Only a task reached through the view's AsyncDrawable can be found here, so a view
        // showing any other drawable is left alone; cancel(true) also asks AsyncTask to interrupt
        // a running thread.
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            bitmapWorkerTask.cancel(true);
        }
    }

    /**
     * @param imageView Any imageView
     * @return Retrieve the currently active work task (if any) associated with this imageView.
     * null if there isn't one
     */
    public static final BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            // The link to the task lives only in the drawable, so replacing the view's drawable
            // with anything else makes the task unreachable from the view.
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }
    
    public void close() {
        if (mImageCache != null) {
        	mImageCache.close();
        }
    }
    
    public void flush() {
        if (mImageCache != null) {
            mImageCache.flush();
        }
    }
    
    /**
     * Like the other forwarding helpers here, the bitmap is dropped without error when no cache
     * has been set.
     */
    public void addBitmapToCache(String data, Bitmap bitmap) {
        if (mImageCache != null) {
        	mImageCache.addBitmapToCache(data, bitmap);
        }
    }
    
    public void addBitmapToDiskCache(String data, Bitmap bitmap) {
        if (mImageCache != null) {
            mImageCache.addBitmapToDiskCache(data, bitmap);
        }
    }
    
    public void addBitmapToMemoryCache(String data, Bitmap bitmap) {
        if (mImageCache != null) {
            mImageCache.addBitmapToMemCache(data, bitmap);
        }
    }
    
    public void addDrawableToMemoryCache(String data, BitmapDrawable bitmap) {
        if (mImageCache != null) {
            mImageCache.addDrawableToMemCache(data, bitmap);
        }
    }
    
    public Bitmap getDefaultArtwork() {
        Bitmap icon;
        // On OutOfMemoryError the whole cache is evicted to free memory and creation is tried once
        // more; a second OutOfMemoryError propagates to the caller.
        try {
            icon = mDefaultArt.createDefaultArt();
        } catch (final OutOfMemoryError e) {
            if (mImageCache != null) {
                mImageCache.evictAll();
            }
            icon = mDefaultArt.createDefaultArt();
        }
        return icon;
    }
    

	public BitmapDrawable getDefaultArtworkDrawable() {
		return new BitmapDrawable(mResources, getDefaultArtwork());
	}

	public Bitmap getSizedDefaultArtwork(int size) {
	    return mDefaultArt.createSizedDefaultArt(size);
	}
    
    public Bitmap getRandomDefaultArtwork() {
        return mDefaultArt.getDefaultArtwork();
    }

    public Bitmap getPseudoRandomDefaultArtwork(String name) {
        return mDefaultArt.getPseudoRndDefaultArtwork(name);
    }

    public Bitmap getSizedPseudoRandomDefaultArtwork(String name,int size) {
        return mDefaultArt.getSizedPseudoRndDefaultArtwork(size,name);
    }

    public Bitmap getSizedRandomDefaultArtwork(int size) {
        return mDefaultArt.getSizedDefaultArtwork(size);
    }

    public MarkedBitmapDrawable getSizedMarkedRandomDefaultArtwork(int size) {
        return mDefaultArt.getSizedMarkedDefaultArtwork(size);
    }

    public Bitmap getSizedDefaultArtworkForId(int id, int size) {
        return mDefaultArt.getSizedDefaultArtworkForID(id,size);
    }

     public Bitmap getDefaultArtworkforId(int id) {
        return mDefaultArt.getDefaultArtworkForID(id);
     }
    
    public Bitmap getNamedDefaultArtwork(int cnt) {
        return mDefaultArt.getExpectedDefaultArtwork(cnt);
    }
    
    public Bitmap getSizedNamedDefaultArtwork(int cnt, int size) {
        return mDefaultArt.getSizedExpectedDefaultArtwork(cnt,size);
    }

   public Bitmap getNextDefaultArtwork() {
       // The index is the shared static MusicUtils.sDefArtCount, so the result follows whatever
       // value that counter holds at call time.
       return mDefaultArt.getExpectedDefaultArtwork(MusicUtils.sDefArtCount);
   }
   
   public MarkedBitmapDrawable getNextMarkedDefaultArtwork() {
       return mDefaultArt.getExpectedMarkedDefaultArtwork(MusicUtils.sDefArtCount);
   }
    
    public Bitmap getTile(String meta, long aid, String album) {
        // The fallback order is the disk cache under generateAlbumCacheKey(meta, album), then the
        // artwork file for the album id when aid is not negative, then a Defart default. The
        // result is non-null whenever Defart returns one, and getSizedTile follows the same order
        // with size passed through.
        Bitmap icon = null;
        if (icon == null && meta != null && mImageCache != null) {
            final String key = generateAlbumCacheKey(meta, album);
            icon = mImageCache.getBitmapFromDiskCache(key);
        }
        if (icon == null && aid >= 0 && mImageCache != null) {
            icon = mImageCache.getArtworkFromFile(mContext, aid);
        }
        if (icon == null) {
            icon = mDefaultArt.getDefaultArtwork();
        }
        return icon;
    }

    public Bitmap getSizedTile(String meta, long aid, String album,int size) {
        Bitmap icon = null;
        if (icon == null && meta != null && mImageCache != null) {
            final String key = generateAlbumCacheKey(meta, album);
            icon = mImageCache.getSizedBitmapFromDiskCache(key,size);
        }
        if (icon == null && aid >= 0 && mImageCache != null) {
            icon = mImageCache.getSizedArtworkFromFile(mContext, aid,size);
        }
        if (icon == null) {
            icon = mDefaultArt.getSizedDefaultArtwork(size);
        }
        return icon;
    }

    public Bitmap getImageTile(String meta, long aid, String album) {
        // This is the same lookup as getTile without the default step, so null means no artwork
        // was found; createFourTileBitmapforCursor relies on that to pick its own default.
        Bitmap icon = null;
        if (icon == null && meta != null && mImageCache != null) {
            final String key = generateAlbumCacheKey(meta, album);
            icon = mImageCache.getBitmapFromDiskCache(key);
        }
        if (icon == null && aid >= 0 && mImageCache != null) {
            icon = mImageCache.getArtworkFromFile(mContext, aid);
        }
        return icon;
    }
    
    public Bitmap getSizedImageTile(String meta, long aid, String album,int size) {
        Bitmap icon = null;
        if (icon == null && meta != null && mImageCache != null) {
            final String key = generateAlbumCacheKey(meta, album);
            icon = mImageCache.getSizedBitmapFromDiskCache(key,size);
        }
        if (icon == null && aid >= 0 && mImageCache != null) {
            icon = mImageCache.getSizedArtworkFromFile(mContext, aid,size);
        }
        return icon;
    }

      
    public Bitmap getCachedPlaceholder(String data, ImageType type) {
        // Placeholder keys differ only by the limitres flag: this full-size lookup uses true, and
        // the two small lookups below use false.
        return data != null && mImageCache != null ? mImageCache.getBitmapFromMemCache(generatePlaceholderCacheKey(data, type, true)) : null;
    }
    
    public Bitmap getSmallCachedPlaceholder(String data, ImageType type) {
        return data != null && mImageCache != null ? mImageCache.getBitmapFromMemCache(generatePlaceholderCacheKey(data, type, false)) : null;
    }
    
    public BitmapDrawable getSmallCachedPlaceholderDrawable(String data, ImageType type) {
        return data != null && mImageCache != null ? mImageCache.getDrawableFromMemCache(generatePlaceholderCacheKey(data, type, false)) : null;
    }
    
    
    /**
     * Draws a SIZE x SIZE ARGB_8888 image in four quadrants, reading the album id from column 0
     * and the two strings from columns 1 and 2, the layout the GetCursorFor queries return. With
     * limitres set, tiles and defaults are fetched at SIZE; otherwise full-size images are scaled
     * down. The cursor is not closed here and is left on the row where the loop stopped.
     */
    public Bitmap createFourTileBitmapforCursor( Cursor pcsr, int SIZE,boolean limitres,String plname) {
		Bitmap background = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888); 
		Bitmap bmp;
        PrefsHolder settings = PrefsHolder.getInstance(mContext);
		Canvas canvas ;
		canvas = new Canvas(background);
		Matrix matrix = new Matrix(); 
		// The loop moves before each read, so with several rows the first tile comes from the
		// second row and the cursor wraps at the end. Three rows give tiles from rows 2, 3, 1, 2;
		// two rows give 2, 1, 2, 1. A cursor with no rows gives no image.
		if (!pcsr.moveToFirst())
			return null;
		// The unbraced for loop is the whole body of this if; a single-row cursor goes to the else
		// branch, which draws one image four times.
		if (pcsr.getCount()>1)
		for (int i=0; i<4;i++){
			if (pcsr.isLast())
				pcsr.moveToFirst();
			else
				pcsr.moveToNext();
			// When Cyrillic tag recognition is enabled, both strings pass through EncodingUtils
			// before they are used to build the disk cache key.
			if (limitres)
				bmp = getSizedImageTile(settings.enableCyrillicTagsRecog() ? EncodingUtils.checkAndDecodeIfNeeded(pcsr.getString(1), (String) null, null) : pcsr.getString(1), pcsr.getLong(0),settings.enableCyrillicTagsRecog() ? EncodingUtils.checkAndDecodeIfNeeded(pcsr.getString(2), (String) null, null) : pcsr.getString(2),SIZE);
			else
				bmp = getImageTile(settings.enableCyrillicTagsRecog() ? EncodingUtils.checkAndDecodeIfNeeded(pcsr.getString(1), (String) null, null) : pcsr.getString(1), pcsr.getLong(0),settings.enableCyrillicTagsRecog() ? EncodingUtils.checkAndDecodeIfNeeded(pcsr.getString(2), (String) null, null) : pcsr.getString(2));
			// A missing tile gets a default chosen by the quadrant index i, so the four fallback
			// images can differ from each other.
			if (bmp == null)
				if (limitres)
					bmp = getSizedNamedDefaultArtwork(i,SIZE);
				else
					bmp =getNamedDefaultArtwork(i);
			// Each factor maps the bitmap onto half of SIZE: SIZE 400 and a 500 px wide bitmap
			// give 400 / 500 * 0.5 = 0.4, which yields a 200 px tile.
			float scaleWidth = ((float) SIZE/bmp.getWidth())*0.5f;
			float scaleHeight = ((float)SIZE/bmp.getHeight())*0.5f;
			// The one matrix is reused for every tile, so it must be reset first, or the previous
			// tile's scale and offset would stack onto this one.
			matrix.reset();
			// RESIZE THE BIT MAP
			matrix.postScale(scaleWidth, scaleHeight); 
			// Quadrants run clockwise from the top left: i 0 stays at the origin, 1 moves right, 2
			// moves right and down, and 3 moves down. The translation is applied after scaling, so
			// offsets are in output pixels, and an odd SIZE such as 201 gives an offset of 100 by
			// integer division.
			if (i==1)
				matrix.postTranslate(SIZE/2, 0);
			else if (i==2)
				matrix.postTranslate(SIZE/2, SIZE/2);
			else if (i==3)
				matrix.postTranslate(0, SIZE/2);

			canvas.drawBitmap( bmp, matrix, null);
		}
		else {
			if (limitres)
				bmp = getSizedImageTile(settings.enableCyrillicTagsRecog() ? EncodingUtils.checkAndDecodeIfNeeded(pcsr.getString(1), (String) null, null) : pcsr.getString(1), pcsr.getLong(0),settings.enableCyrillicTagsRecog() ? EncodingUtils.checkAndDecodeIfNeeded(pcsr.getString(2), (String) null, null) : pcsr.getString(2),SIZE);
			else
				 bmp = getImageTile(settings.enableCyrillicTagsRecog() ? EncodingUtils.checkAndDecodeIfNeeded(pcsr.getString(1), (String) null, null) : pcsr.getString(1), pcsr.getLong(0),settings.enableCyrillicTagsRecog() ? EncodingUtils.checkAndDecodeIfNeeded(pcsr.getString(2), (String) null, null) : pcsr.getString(2));
			// The single-row fallback is picked from plname rather than from a tile index, and
			// that one bitmap then fills all four quadrants.
			if (bmp == null) 
				if (limitres)
					bmp = getSizedPseudoRandomDefaultArtwork(plname,SIZE);
				else
					bmp = getPseudoRandomDefaultArtwork(plname);
			// This uses the same scaling and clockwise placement as the multi-row loop, applied to
			// the single bitmap each time.
			for (int i=0; i<4;i++){
				float scaleWidth = ((float) SIZE/bmp.getWidth())*0.5f;
				float scaleHeight = ((float)SIZE/bmp.getHeight())*0.5f;
				matrix.reset();
				// RESIZE THE BIT MAP
				matrix.postScale(scaleWidth, scaleHeight); 
				if (i==1)
					matrix.postTranslate(SIZE/2, 0);
				else if (i==2)
					matrix.postTranslate(SIZE/2, SIZE/2);
				else if (i==3)
					matrix.postTranslate(0, SIZE/2);
				
				
				canvas.drawBitmap( bmp, matrix, null);
			}
		}
		return background;
    }

    /**
     * Returns up to four rows of album id, album and artist for the playlist, leaving out entries
     * with an empty title. Putting DISTINCT before the first projected column makes the query
     * return distinct album rows.
     */
    public Cursor GetCursorForPlaylist(long plid) {
		final StringBuilder selection = new StringBuilder();
	    String[] CursorCols = null;
		Uri tempuri = null;
		if (plid == RECENTLY_ADDED_PLAYLIST) {
			// "recently added" == added within the number of weeks set in the preferences
			int X = PrefsUtils.getIntPref(mContext, "numweeks", 2) * (3600 * 24 * 7); // X weeks in seconds
			long since = (System.currentTimeMillis() / 1000) - X;
			selection.append(MediaStore.Audio.AudioColumns.TITLE + " != ''"); // remove non-music
			selection.append(" AND " + MediaStore.Audio.AudioColumns.DATE_ADDED +">");
			selection.append(since);
			tempuri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			CursorCols = new String[] {
					"DISTINCT " + MediaStore.Audio.Media.ALBUM_ID,
					MediaStore.Audio.Media.ALBUM,
					MediaStore.Audio.Media.ARTIST};
		} else {
			selection.append(MediaStore.Audio.Media.TITLE + " != ''");
			// Any id other than the sentinel is read as a playlist id and queried through that
			// playlist's members table.
			tempuri = MediaStore.Audio.Playlists.Members.getContentUri("external", plid);
			CursorCols = new String[] { "DISTINCT " + MediaStore.Audio.Media.ALBUM_ID,MediaStore.Audio.Media.ALBUM,MediaStore.Audio.Media.ARTIST};
		}
		// no sort column is given, only the row limit matters
		return MusicUtils.query(mContext, tempuri, CursorCols, selection.toString(), null,
					      "null LIMIT 4");
    }
    
    /**
     * Returns up to four distinct albums that contain tracks by the given artist id, searched
     * across all external audio.
     */
    public Cursor GetCursorForArtist(long aid) {
		final StringBuilder selection = new StringBuilder();
	    String[] CursorCols = null;
		Uri tempuri = null;
		selection.append(MediaStore.Audio.Media.ARTIST_ID + "=" + aid);
		tempuri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		CursorCols = new String[] { "DISTINCT " + MediaStore.Audio.Media.ALBUM_ID,MediaStore.Audio.Media.ALBUM,MediaStore.Audio.Media.ARTIST};
		return MusicUtils.query(mContext,tempuri, CursorCols, selection.toString(), null,
					      "null LIMIT 4");
  }
    
    public Cursor GetCursorForGenre(long gid) {
		final StringBuilder selection = new StringBuilder();
	    String[] CursorCols = null;
		Uri tempuri = null;
		// Genre members are limited to entries flagged as music that have a non-empty title.
		tempuri = MediaStore.Audio.Genres.Members.getContentUri("external", gid);
		selection.append(MediaStore.Audio.Media.IS_MUSIC + "=1");
		selection.append(" AND " + MediaStore.Audio.Media.TITLE + "!=''");
		CursorCols = new String[] { "DISTINCT " + MediaStore.Audio.Media.ALBUM_ID,MediaStore.Audio.Media.ALBUM,MediaStore.Audio.Media.ARTIST};
		return MusicUtils.query(mContext, tempuri, CursorCols, selection.toString(), null,
				   "null LIMIT 4");
    }

    public Cursor GetCursorForAlbumArtist(String querryName) {
        // Delegates to MusicUtils with the same projection passed twice and the row limit attached
        // to an _id sort, so column 2 holds album_artist instead of artist.
        return MusicUtils.getCursorForAlbumArtist(mContext, querryName,                 
        		new String[] { "DISTINCT album_id", "album", "album_artist"},
        		new String[] { "DISTINCT album_id", "album", "album_artist"},
			    "_id LIMIT 4");
    }
    
    /**
     * The constant's name becomes part of placeholder cache keys, because
     * generatePlaceholderCacheKey appends it to the data string.
     */
    public enum ImageType {ARTIST,ALBUM,PLAYLIST,GENRE,ALBUM_ARTIST};

    /**
     * Builds the cache key for an album's artwork, or null if either part is missing.
	 */
    public static String generateAlbumCacheKey(String meta, String album) {
        if (meta == null || album == null) {
			return null;
		}
        // For meta "a" and album "b" the resulting key is "a_b_album".
        final StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append(meta);
        keyBuilder.append("_");
        keyBuilder.append(album);
        keyBuilder.append("_");
        keyBuilder.append("album");
        return keyBuilder.toString();
    }
    
    public static final String Placeholder = "plchdr";
    
    public static String generatePlaceholderCacheKey(String data, ImageType type,boolean limitres) { 
         // For data "x", type ALBUM and limitres true this gives "xALBUM_plchdrtrue_album". The
         // album part is never null here, and a null data becomes the text "null", so this never
         // returns a null key.
         return generateAlbumCacheKey(data+type,Placeholder+limitres);
    }
    
    /**
     * Shows cached art at once when possible, and otherwise attaches a new BitmapWorkerTask
     * through an AsyncDrawable. ignoreUseArt stops cached or placeholder art from being shown
     * directly, except a cached PalettureDrawable, which is always shown. Returns without effect
     * when data, the cache or the view is null.
     */
    protected void loadImage(String data,String meta, String album, String AID, ImageView imageView,ImageType type,boolean limitres, boolean ignoreUseArt) {
        if (data == null || mImageCache == null || imageView == null) {
            return;
        }
        BitmapDrawable value = null;
        // The memory key is data itself when limitres is true and data followed by "false"
        // otherwise, so small and full-size drawables are stored under different keys.
        value = mImageCache.getDrawableFromMemCache(limitres ? data : data+limitres);
        if (value != null) {
        	if (value instanceof PalettureDrawable) {
        		// The view gets a new drawable built from the cached one rather than the cached
        		// instance itself.
        		imageView.setImageDrawable(new PalettureDrawable(mResources, value));
                return;
        	}
        	else if (!ignoreUseArt){
            	imageView.setImageDrawable(value.getConstantState().newDrawable(mResources));
            	return;
        	}
        }
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        // A task already bound to the view for the same data is kept: it is started only if it is
        // still PENDING and the disk cache is not paused, and otherwise this call just returns. A
        // task for different data is cancelled before a new one replaces it.
        if (bitmapWorkerTask != null) {
            final String bitmapData = bitmapWorkerTask.mKey;
            if (data.equals(bitmapData)) {
                if (bitmapWorkerTask.getStatus().equals(AsyncTask.Status.PENDING) && !mImageCache.isDiskCachePaused()) {
                    	Utils.execute(true, bitmapWorkerTask,AID);
                }
                return;
            }
            bitmapWorkerTask.cancel(true);
        }

            // A cached placeholder is shown while the task runs, and its key is then cleared so
            // the task receives null; when art is ignored, the key is passed to the task instead.
            String plckey = generatePlaceholderCacheKey(data,type,limitres);
            value = mImageCache.getDrawableFromMemCache(plckey);
            if (value != null) {
        		if (!ignoreUseArt)
        			imageView.setImageDrawable(new PalettureDrawable(mResources, value));
        		if (!ignoreUseArt)
        			plckey = null;
            }
            else if (limitres) {
            	// With limitres and no placeholder in memory, the view's current drawable is
            	// handed to AsyncDrawable.CreateSelf in place of a placeholder.
            	value = (BitmapDrawable)imageView.getDrawable();
            }
            final BitmapWorkerTask task = new BitmapWorkerTask(mContext,imageView,type,data,limitres,plckey);
            final AsyncDrawable asyncDrawable = AsyncDrawable.CreateSelf(mResources,value, task);
            // Setting the AsyncDrawable is what links the task to the view for getBitmapWorkerTask
            // and cancelWork.
            imageView.setImageDrawable(asyncDrawable);
            // While the disk cache is paused the task stays PENDING, and a later loadImage call
            // with the same data starts it.
            if (!mImageCache.isDiskCachePaused()) {
            		Utils.execute(true, task,AID);
            }
        }
    
    

}
