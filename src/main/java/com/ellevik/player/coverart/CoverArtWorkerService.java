/*
 * Intent actions become messages for one background handler, which fetches images through two
 * methods loaded by reflection from a separate plugin package and stores the results in the image
 * caches. Batch downloads walk a MediaStore cursor one row per NEXT message, while single, import
 * and stop requests queue on the same handler between rows. After each finished job the handler
 * calls onJobDone, which stops the service with the latest start id once no batch flag is set and
 * no start message is pending. Broadcasts carrying an album or artist id report each attempt.
 */
package com.ellevik.player.coverart;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;

import com.ellevik.player.cache.ImageCache;
import com.ellevik.player.cache.ImageFetcher;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.classes.PluginUtils;
import com.ellevik.player.classes.PrefsUtils;
import com.ellevik.player.classes.SharedPreferencesCompat;
import com.ellevik.player.classes.Utils;
import com.ellevik.player.encoding.EncodingUtils;
import com.ellevik.player.settings.PrefsHolder;

import java.lang.reflect.Method;

/**
 * Started service that fetches album covers and artist pictures one at a time on a single worker
 * thread, using a plugin loaded from another package. It stops itself once no batch runs and no
 * request is queued.
 */
public class CoverArtWorkerService extends Service {
	/**
	 * Extra key for the album or artist id: a long in broadcasts, but a decimal string in
	 * DOWNLOADTHIS intents.
	 */
	public static final String ALBUM_ID = "com.ellevik.player.download.album_id_downloaded";
	public static final String DOWNLOADALLART = "com.ellevik.player.download_everythingart";
	public static final String DOWNLOADALL = "com.ellevik.player.download_everything";
	public static final String STOPLOADING = "com.ellevik.player.download.stop";
	public static final String STOPLOADINGART = "com.ellevik.player.download.artstop";
	/**
	 * Broadcast sent after each album cover attempt, whether or not a bitmap was found.
	 */
	public static final String IMAGEDOWNLOADED = "com.ellevik.player.download.imagedownloaded";
	public static final String ARTISTDOWNLOADED = "com.ellevik.player.download.artistimagedownloaded";
	/**
	 * Broadcast sent without an id after a single requested image, album or artist, has been
	 * handled.
	 */
	public static final String REQUESTEDIMAGEDOWNLOADED = "com.ellevik.player.download.requested_imagedownloaded";
	/**
	 * Action for one image; ARTIST, ALBUM and ALBUM_ID carry the request, and a missing ALBUM asks
	 * for an artist picture.
	 */
	public static final String DOWNLOADTHIS = "com.ellevik.player.download.this";
	public static final String PERFORMIMPORT = "com.ellevik.player.import_artworks";
	public static final String ALBUM = "com.ellevik.player.download.albumname";
	public static final String ARTIST = "com.ellevik.player.download.artistname";
	private SharedPreferences mDownloadPrefs;
	private ImageFetcher mImageFetcher;
	private RequestHandler mDownloadHandler;
	private ImageCache mImageCache;
	/**
	 * Plugin instance and its two lookup methods; they stay null when the plugin package is
	 * absent, signed with another certificate or fails to load.
	 */
	private Object mAlbumArtParser;
	private Class<?> mAlbumArtParserclazz;
	private Method mAlbumArtGetter;
	private Method mArtistPicGetter;
	/**
	 * Message codes for RequestHandler: INIT and NEXT drive the batch walks, RELEAZE ends them,
	 * and SINGLE_IMAGE and IMPORT are one-off jobs.
	 */
	private static final int INIT_ALBUMS = 1;
	private static final int INIT_ARTISTS = 2;
	private static final int NEXT_ALBUM = 3;
	private static final int NEXT_ARTIST = 4;
	private static final int SINGLE_IMAGE = 5;
	private static final int RELEAZE_ALBUMS = 6;
	private static final int RELEAZE_ARTISTS = 7;
	private static final int IMPORT = 8;
	PrefsHolder mSettings;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread in onJobDone,
	 * hence volatile.
	 */
	private volatile int mLastStartId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mSettings = PrefsHolder.getInstance(this);
		// Every download runs on this one thread, so requests are handled in queue order and the
		// blocking sleeps never stall the main thread.
		HandlerThread WorkerThread = new HandlerThread(
				"CoverArtDowLoaderThread", Process.THREAD_PRIORITY_BACKGROUND);
		WorkerThread.start();
		mDownloadHandler = new RequestHandler(WorkerThread.getLooper());

		// Holds the mass_load flags that the release paths and onDestroy set back to false.
		mDownloadPrefs = getSharedPreferences("ImgLoader",
				Context.MODE_MULTI_PROCESS);

		mImageFetcher = ImageFetcher.getInstance(getApplicationContext());
		mImageCache = ImageCache.getInstance(getApplicationContext());
		mImageFetcher.setImageCache(mImageCache);
		
		// Load the optional cover downloader plugin from its own package
		Context ctx = null;
		// Only a plugin package signed with the same certificate as this app has its code loaded.
		int signatureCheck = getPackageManager().checkSignatures(
				getPackageName(), "com.ellevik.coverdownloader");
		if (signatureCheck == PackageManager.SIGNATURE_MATCH) {
			try {
				ctx = createPackageContext("com.ellevik.coverdownloader",
						Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
			} catch (PackageManager.NameNotFoundException e) {
				Log.w("CoverArtWorker","No Plugin found");
			}
		} else if (signatureCheck == PackageManager.SIGNATURE_UNKNOWN_PACKAGE) {
			Log.w("CoverArtWorker","No Plugin found");
		} else {
			Log.w("CoverArtWorker","Plugin signature does not match");
		}
		
		// If loading the class or resolving either method throws, the service stops itself right
		// away.
		if (ctx != null)
		{
			try {
				mAlbumArtParserclazz = ctx.getClassLoader().loadClass("com.ellevik.coverdownloader.AlbumArtParser");
				mAlbumArtParser = PluginUtils.instantiate(mAlbumArtParserclazz);
				mAlbumArtGetter = PluginUtils.getMethod(mAlbumArtParserclazz, "getImage", String.class,String.class);
				mArtistPicGetter = PluginUtils.getMethod(mAlbumArtParserclazz, "getArtistImage", String.class);
			} catch (Exception e) {
				Log.w("CoverArtWorker", "Failed to load class: "+e.getMessage());
				stopSelf();
			} 
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent.getAction().equals(DOWNLOADALL)) {
			// A batch already in progress is not started again; the request is dropped.
			if (!mDownloadHandler.isWorkingAlbums())
				mDownloadHandler.sendEmptyMessage(INIT_ALBUMS);
		} else if (intent.getAction().equals(STOPLOADING)) {
			mDownloadHandler.sendEmptyMessage(RELEAZE_ALBUMS);
		} else if (intent.getAction().equals(DOWNLOADALLART)) {
			if (!mDownloadHandler.isWorkingArtists())
				mDownloadHandler.sendEmptyMessage(INIT_ARTISTS);
		} else if (intent.getAction().equals(STOPLOADINGART)) {
			mDownloadHandler.sendEmptyMessage(RELEAZE_ARTISTS);
		} else if (intent.getAction().equals(DOWNLOADTHIS)) {
			String Artist = intent.getStringExtra(ARTIST);
			String Album = intent.getStringExtra(ALBUM);
			String AlbumID = intent.getStringExtra(ALBUM_ID);
			Message srqst;
			Bundle params = new Bundle();

			params.putString("Artist", Artist);
			params.putString("Album", Album);
			// Long.valueOf parses the id, so ALBUM_ID must be a decimal string in this intent.
			params.putLong("Id", Long.valueOf(AlbumID));
			srqst = mDownloadHandler.obtainMessage(SINGLE_IMAGE);
			srqst.setData(params);
			mDownloadHandler.sendMessage(srqst);
		} else if (intent.getAction().equals(PERFORMIMPORT)) {
			mDownloadHandler.sendEmptyMessage(IMPORT);
		}
		// Set once the request is queued, so onJobDone never stops with an id whose request it
		// cannot see.
		mLastStartId = startId;
		
		// START_NOT_STICKY means the system does not recreate the service after killing it, so
		// queued work is then lost.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Both mass-load flags are cleared, so a destroyed service leaves neither showing a
		// running batch.
		SharedPreferences.Editor edit = mDownloadPrefs.edit();
		edit.putBoolean("mass_load_covers", false);
		edit.putBoolean("mass_load_artpics", false);
		SharedPreferencesCompat.apply(edit);

		// Pending messages are discarded before the worker's loop is told to quit; a message
		// already being handled runs to its end.
		mDownloadHandler.removeCallbacksAndMessages(null);
		mDownloadHandler.getLooper().quit();

		super.onDestroy();
	}

	/**
	 * hasMessages sees only queued requests, so the one being handled when this is called does not
	 * keep the service alive. The id is read first: a request that arrives during the check has a
	 * later one, and stopSelf then leaves the service running for it.
	 */
	public void onJobDone() {
		int startId = mLastStartId;
		// Only the batch flags and queued start codes keep the service alive; a pending RELAZE or
		// NEXT message does not.
		if (!mDownloadHandler.isWorkingArtists()
				&& !mDownloadHandler.isWorkingAlbums()
				&& !mDownloadHandler.hasMessages(SINGLE_IMAGE)
				&& !mDownloadHandler.hasMessages(INIT_ALBUMS)
				&& !mDownloadHandler.hasMessages(INIT_ARTISTS)
				&& !mDownloadHandler.hasMessages(IMPORT)) {
			stopSelf(startId);
		}
	}

	/**
	 * An id of -1 means the broadcast goes out with no ALBUM_ID extra, as after a single request
	 * or an import.
	 */
	void notifyChange(final String what, long id) {
		Intent intent = new Intent(what);
		if (id != -1)
			intent.putExtra(ALBUM_ID, id);
		sendBroadcast(intent);
	}

	/**
	 * A null album name selects an artist picture; the id is passed through to the broadcast
	 * either way.
	 */
	private void downloadSingle(String Artname, String Albname, long id) {
		if (Albname != null) {
			downloadSingleAlbum(Artname, Albname, id);
		} else {
			downloadSingleArtist(Artname, id);
		}
	}

	/**
	 * Fetches even when a cover is cached, and drops the cached resources for the key before
	 * adding the new bitmap, so the requested image replaces the old one.
	 */
	private void downloadSingleAlbum(String Artist, String Album, long albid) {
		Bitmap bitmap = null;

		// With the 1100 ms pause in requestUrl, each album lookup waits about 2.6 seconds before
		// the plugin is called.
		SystemClock.sleep(1500);
		String ImageUrl = requestUrl(Artist, Album);

		try {
			// On OutOfMemoryError the whole image cache is emptied and bitmap stays null, so
			// nothing is stored but both broadcasts still go out.
			bitmap = mImageFetcher.processBitmap(ImageUrl);
		} catch (OutOfMemoryError evict) {
			Log.e("CoverArtWorker", "OutOfMemoryError - while downloading - ",
					evict);
			mImageCache.evictAll();
		}

		String key = ImageFetcher.generateAlbumCacheKey(Album, Artist);
		if (bitmap != null) {
			mImageFetcher.reliseCachedResources(key);
			mImageFetcher.addBitmapToCache(key, bitmap);
		}
		notifyChange(IMAGEDOWNLOADED, albid);
		notifyChange(REQUESTEDIMAGEDOWNLOADED, -1);
	}

	/**
	 * Column 0 is the album id, 1 the artist and 2 the album name, in the order INIT_ALBUMS
	 * queried them; names may be re-decoded first so the cache key matches the one built
	 * elsewhere.
	 */
	private void downloadEnqueuedAlbum(Cursor c) {
		Bitmap CurrentArtwork;
		String AlbumName, ArtistName;
		long AlbumId = c.getLong(0);

		if (mSettings.enableCyrillicTagsRecog())
			ArtistName = EncodingUtils.checkAndDecodeIfNeeded(c.getString(1),
					null, null);
		else
			ArtistName = c.getString(1);

		if (mSettings.enableCyrillicTagsRecog())
			AlbumName = EncodingUtils.checkAndDecodeIfNeeded(c.getString(2),
					null, null);
		else
			AlbumName = c.getString(2);

		// When artwork is already cached, the row is skipped with no pause, download or broadcast.
		CurrentArtwork = mImageCache.getSizedCachedArtwork(this,
				ImageFetcher.generateAlbumCacheKey(AlbumName, ArtistName),
				AlbumId, 20);

		if (CurrentArtwork == null) {
			SystemClock.sleep(1500);
			String ImageUrl = requestUrl(ArtistName, AlbumName);

			try {
				CurrentArtwork = mImageFetcher.processBitmap(ImageUrl);
			} catch (OutOfMemoryError evict) {
				Log.e("CoverArtWorker",
						"OutOfMemoryError - while downloading - ", evict);
				mImageCache.evictAll();
			}

			String key = ImageFetcher.generateAlbumCacheKey(AlbumName,
					ArtistName);
			// Batch results go only to the disk cache, whereas downloadSingleAlbum uses
			// addBitmapToCache.
			if (CurrentArtwork != null)
				mImageFetcher.addBitmapToDiskCache(key, CurrentArtwork);
			notifyChange(IMAGEDOWNLOADED, AlbumId);
		}
	}

	/**
	 * There is no 1500 ms pause here, so a single artist request waits only the 1100 ms in
	 * requestUrl.
	 */
	private void downloadSingleArtist(String Artname, long ArtID) {
		Bitmap bitmap = null;
		String ImageUrl = requestUrl(Artname, null);

		try {
			bitmap = mImageFetcher.processBitmap(ImageUrl);
		} catch (OutOfMemoryError evict) {
			Log.e("CoverArtWorker", "OutOfMemoryError - while downloading - ",
					evict);
			mImageCache.evictAll();
		}

		// Artist pictures reuse the album key generator with the literal ARTIST in the album slot;
		// downloadEnqueuedArtist builds the same key, so both paths share one cache entry.
		String key = ImageFetcher
				.generateAlbumCacheKey(Artname, "ARTIST");
		if (bitmap != null) {
			mImageFetcher.reliseCachedResources(key);
			mImageFetcher.addBitmapToDiskCache(key, bitmap);
		}
		notifyChange(ARTISTDOWNLOADED, ArtID);
		notifyChange(REQUESTEDIMAGEDOWNLOADED, -1);
	}

	private void downloadEnqueuedArtist(Cursor c) {
		Bitmap CurrentArtwork;
		String ArtistName;
		// Column 0 is the artist id and column 1 the name, matching INIT_ARTISTS; the cache lookup
		// below passes 0 as its id.
		long ArtistId = c.getLong(0);

		if (mSettings.enableCyrillicTagsRecog())
			ArtistName = EncodingUtils.checkAndDecodeIfNeeded(c.getString(1),
					null, null);
		else
			ArtistName = c.getString(1);

		CurrentArtwork = mImageCache.getSizedCachedArtwork(this,
				ImageFetcher.generateAlbumCacheKey(ArtistName, "ARTIST"), 0, 20);

		if (CurrentArtwork == null) {
			SystemClock.sleep(1500);
			String ImageUrl = requestUrl(ArtistName, null);

			try {
				CurrentArtwork = mImageFetcher.processBitmap(ImageUrl);
			} catch (OutOfMemoryError evict) {
				Log.e("CoverArtWorker",
						"OutOfMemoryError - while downloading - ", evict);
				mImageCache.evictAll();
			}

			String key = ImageFetcher.generateAlbumCacheKey(ArtistName,
					"ARTIST");
			if (CurrentArtwork != null)
				mImageFetcher.addBitmapToDiskCache(key, CurrentArtwork);
			notifyChange(ARTISTDOWNLOADED, ArtistId);
		}
	}

	/**
	 * mAlbumCursor walks albums and mArtistCursor walks artists, one row per message, so stop and single
	 * requests can run between rows.
	 */
	private class RequestHandler extends Handler {
		private Cursor mAlbumCursor;
		private Cursor mArtistCursor;
		/**
		 * Set on INIT and cleared by release or a failed query; onStartCommand reads it from the
		 * main thread to skip duplicate batch starts.
		 */
		private boolean mIsWorkingAlbums = false;
		private boolean mIsWorkingArtists = false;

		public RequestHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INIT_ALBUMS:
				mIsWorkingAlbums = true;
				// An existing cursor means a walk is running, so a second INIT only sets the flag
				// again and does not restart from the first row.
				if (mAlbumCursor == null) {
					Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
					String[] cols = new String[] { MediaStore.Audio.Albums._ID,
							MediaStore.Audio.Albums.ARTIST,
							MediaStore.Audio.Albums.ALBUM };
					mAlbumCursor = MusicUtils.query(CoverArtWorkerService.this,
							uri, cols, null, null,
							PrefsUtils.getAlbumSortOrder(CoverArtWorkerService.this));
					// A null cursor and an empty result both end the job at once, and onJobDone
					// lets the service stop if nothing else is pending.
					if (mAlbumCursor == null) {
						Log.w("CoverArtWorker", "Failed to query albums");
						mIsWorkingAlbums = false;
						onJobDone();
						break;
					}
					int cnt = mAlbumCursor.getCount();
					if (cnt <= 0) {
						Log.w("CoverArtWorker", "Failed to query albums");
						mAlbumCursor.close();
						mAlbumCursor = null;
						mIsWorkingAlbums = false;
						onJobDone();
						break;
					}
					// The first row is positioned here; each NEXT_ALBUM handles the current row
					// and then advances.
					mAlbumCursor.moveToFirst();
					sendEmptyMessage(NEXT_ALBUM);
				}
				break;
			case INIT_ARTISTS:
				mIsWorkingArtists = true;
				if (mArtistCursor == null) {
					Uri uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
					String[] cols = new String[] { MediaStore.Audio.Artists._ID,
							MediaStore.Audio.Artists.ARTIST };
					mArtistCursor = MusicUtils.query(CoverArtWorkerService.this,
							uri, cols, null, null,
							PrefsUtils.getArtistSortOrder(CoverArtWorkerService.this));
					if (mArtistCursor == null) {
						Log.w("CoverArtWorker", "Failed to query Artists");
						mIsWorkingArtists = false;
						onJobDone();
						break;
					}
					int cnt = mArtistCursor.getCount();
					if (cnt <= 0) {
						Log.w("CoverArtWorker", "Failed to query Artists");
						mArtistCursor.close();
						mArtistCursor = null;
						mIsWorkingArtists = false;
						onJobDone();
						break;
					}
					mArtistCursor.moveToFirst();
					sendEmptyMessage(NEXT_ARTIST);
				}
				break;
			case NEXT_ALBUM:
				// With no cursor there is nothing to walk, so the flag is cleared and the job
				// counted as done.
				if (mAlbumCursor == null) {
					mIsWorkingAlbums = false;
					onJobDone();
					break;
				}
				downloadEnqueuedAlbum(mAlbumCursor);
				onAlbumRequestHandled();
				break;
			case NEXT_ARTIST:
				if (mArtistCursor == null) {
					mIsWorkingArtists = false;
					onJobDone();
					break;
				}
				downloadEnqueuedArtist(mArtistCursor);
				onArtistRequestHandled();
				break;
			case SINGLE_IMAGE:
				Bundle RequestParams = msg.getData();

				downloadSingle(RequestParams.getString("Artist"),
						RequestParams.getString("Album"),
						RequestParams.getLong("Id"));
				// Each single request ends with onJobDone, so the service can stop right after the
				// last one if no batch is running.
				onJobDone();
				break;
			case RELEAZE_ALBUMS:
				 releaseAlbums();
				break;
			case RELEAZE_ARTISTS:
				 releaseArtists();
				break;
			case IMPORT:
				// The legacy cache import runs on this worker thread like the downloads, then the
				// service may stop.
				importCaches();
				onJobDone();
			}
		}

		private void onAlbumRequestHandled() {

			// The walk goes on only while rows remain and the device is online; going offline ends
			// the whole batch through releaseAlbums rather than pausing it.
			if (mAlbumCursor.moveToNext() && Utils.isOnline(CoverArtWorkerService.this)) {
				sendEmptyMessage(NEXT_ALBUM);
			} else {
				releaseAlbums();
			}
		}

		private void onArtistRequestHandled() {
			
			if (mArtistCursor.moveToNext() && Utils.isOnline(CoverArtWorkerService.this)) {
				sendEmptyMessage(NEXT_ARTIST);
			} else {
				releaseArtists();
			}
		}

		boolean isWorkingAlbums() {
			return mIsWorkingAlbums;
		}

		boolean isWorkingArtists() {
			return mIsWorkingArtists;
		}
		
		private void releaseArtists()
		{
			// Queued NEXT messages are removed first, so a stop request takes effect before the
			// next row even if one was already queued.
			removeMessages(NEXT_ARTIST);
			mIsWorkingArtists = false;
			if (mArtistCursor != null) {
				mArtistCursor.close();
				mArtistCursor = null;
			}
			SharedPreferences.Editor edit = mDownloadPrefs.edit();
			edit.putBoolean("mass_load_artpics", false);
			SharedPreferencesCompat.apply(edit);
			onJobDone();
		}
		private void releaseAlbums()
		{
			// Same as releaseArtists: drops queued rows, closes the cursor, clears the covers flag
			// and gives the service a chance to stop.
			removeMessages(NEXT_ALBUM);
			mIsWorkingAlbums = false;
			if (mAlbumCursor != null) {
				mAlbumCursor.close();
				mAlbumCursor = null;
			}
			SharedPreferences.Editor edit = mDownloadPrefs.edit();
			edit.putBoolean("mass_load_covers", false);
			SharedPreferencesCompat.apply(edit);
			onJobDone();
		}
	}
	/**
	 * Being synchronized and sleeping 1100 ms before each call spaces plugin lookups at least 1.1
	 * seconds apart even across threads; a null album picks the artist getter.
	 */
	synchronized String requestUrl(String artist, String album) {
		SystemClock.sleep(1100);
		return album != null ? (String) PluginUtils.invokeMethod(mAlbumArtGetter, mAlbumArtParser, artist,album) :
			(String) PluginUtils.invokeMethod(mArtistPicGetter, mAlbumArtParser, artist);
	}	
	
	/**
	 * Broadcasts without an id on both channels so listeners refresh all images after the import.
	 */
	private void importCaches() {
	mImageCache.importLegacy();
	notifyChange(ARTISTDOWNLOADED, -1);
	notifyChange(IMAGEDOWNLOADED, -1);
	}
}
