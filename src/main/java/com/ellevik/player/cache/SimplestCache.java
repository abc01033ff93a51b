/*
 * Keeps bitmaps as image files in one directory, one file per key, and tracks their total byte
 * count in a "size" file that holds a single long. add writes each image to a ".tmp" file, renames
 * it to the key, then queues a background size update; remove queues a negative update. When the
 * running total passes 200 MB, the oldest files are deleted until it drops below 160 MB. If a
 * legacy "journal" file is present, importCacheIfNeeded starts a service, and performImport
 * renames legacy entries for every media-store artist and album, deletes everything else, and
 * trims the rest. All cache mutations and size checks synchronize on the static sLock.
 */
package com.ellevik.player.cache;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.classes.PrefsUtils;
import com.ellevik.player.classes.Utils;
import com.ellevik.player.coverart.CoverArtWorkerService;
import com.ellevik.player.encoding.EncodingUtils;
import com.ellevik.player.settings.PrefsHolder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class SimplestCache {
	/**
	 * Static, so every instance serializes on the same lock, even instances that use different
	 * directories.
	 */
	static final Object sLock = new Object();
	private File dir;
	private Context mContext;
	/**
	 * Orders files by oldest modification time first, so ensureSize deletes the oldest files
	 * first.
	 */
	private static final Comparator<? super File> Comparator_DATE = new Comparator<File>() {
		@Override
		public int compare(File arg0, File arg1) {
			final Long first = arg0.lastModified();
			final Long second = arg1.lastModified();
			return first.compareTo(second);
		}
	};

	public SimplestCache(final  File path, Context ctx) {
		dir = path;
		mContext = ctx;
	}

	/**
	 * Returns null when no file exists for the key. The lock is re-entrant, so addLocked can call
	 * this while already holding sLock.
	 */
	public File getDirect(final String key) {
		synchronized (sLock) {
			File result = null;
			result = new File(dir, key);
			if (!result.exists())
				result = null;
			return result;
		}
	}

	public void add(final String key, final Bitmap bitmap) {
		synchronized (sLock) {
			addLocked(key,bitmap);
		}
	}

	/**
	 * The caller must hold sLock. Writing to key.tmp and then renaming means the key file appears
	 * only once it is fully written. The finally block removes any leftover temp file, whether the
	 * write failed or not.
	 */
	private void addLocked(String key, Bitmap bitmap) {
		// If the key is not already in the cache, proceed.
		if (getDirect(key) == null) {
			final File keyFile = new File(dir, key);
			final File tmpFile = new File (dir, key + ".tmp");
			OutputStream sos = null;
			try {
				sos = new FileOutputStream(tmpFile);
				bitmap.compress(ImageCache.COMPRESS_FORMAT, 98, sos);
				sos.flush();
				sos.close();
				sos = null;
				tmpFile.renameTo(keyFile);
				// Uses the length of the renamed file; the size update itself runs later on a
				// background thread.
				adjustSize(keyFile.length());
			} catch (IOException e) {
				Log.e(getClass().getSimpleName(), "addBitmapToCache - " + e);
			}  finally {
				try {
					if (tmpFile.exists())
						tmpFile.delete();
					if (sos != null) sos.close();
				} catch (IOException e) {
					Log.e(getClass().getSimpleName(), "addBitmapToCache - "+ e);
				} catch (IllegalStateException ise) {
					Log.e(getClass().getSimpleName(), "addBitmapToCache - "+ ise);
				}
			}
		}
	}

	public void remove(final String key) {
		synchronized (sLock) {
			final File f = getDirect(key);
			if (f != null) {				
				// The length is read before delete, because a deleted file reports length 0.
				adjustSize(-f.length());
				f.delete();
			}
		}
	}

	/**
	 * Only checks for the legacy journal here; the migration work is handed to
	 * CoverArtWorkerService.
	 */
	public void importCacheIfNeeded() {
		final File j = new File(dir, "journal");
		final File jtmp = new File(dir, "journal.tmp");
		if (j.exists() || jtmp.exists()) {
			final Intent intent = new Intent(mContext, CoverArtWorkerService.class);
			intent.setAction("com.ellevik.player.import_artworks");
			mContext.startService(intent);
		}
	}

	public void performImport() {
		synchronized (sLock) {
			final File j = new File(dir, "journal");
			final File jtmp = new File(dir, "journal.tmp");
			boolean legacymode = j.exists() || jtmp.exists();
			if (legacymode) {
				final ArrayList<File> VaildFiles = new ArrayList<File>();
				// Each stage runs only if the previous one returned true. A null or empty
				// media-store cursor returns false, so cleanup and trimming are skipped and
				// existing files stay untouched.
				legacymode = importArtistsLegacy(VaildFiles);
				if (legacymode)
					legacymode = importAlbumsLegacy(VaildFiles);
				if (legacymode) {
					cleanUp(VaildFiles);
					Collections.sort(VaildFiles, Comparator_DATE);
					saveSize(ensureSize(VaildFiles, false));
				}
			}
		}
	}

	/**
	 * Artist entries move from a key built with the artist id to one built with the literal
	 * "ARTIST". For example, artist 42 named X goes from generateAlbumCacheKey(X, "42") to
	 * generateAlbumCacheKey(X, "ARTIST").
	 */
	private boolean importArtistsLegacy(final ArrayList<File> validentries) {
		final boolean enablecharsetrecog = PrefsHolder.getInstance(mContext)
				.enableCyrillicTagsRecog();
		boolean result = false;
		final Uri uri2 = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
		final String[] cols2 = new String[] { "_id", "artist" };
		final Cursor c2 = MusicUtils.query(mContext, uri2, cols2, null, null,
				PrefsUtils.getArtistSortOrder(mContext));
		if (c2 == null)
			return result;
		int len = c2.getCount();
		if (len == 0) {
			c2.close();
			return result;
		}
		for (int i = 0; i < len; i++) {
			c2.moveToPosition(i);
			long artistId = c2.getLong(0);
			String s;
			if (enablecharsetrecog)
				s = EncodingUtils.checkAndDecodeIfNeeded(c2.getString(1), null,
					null);
			else
				s = c2.getString(1);
			final String oldkey = ImageFetcher.generateAlbumCacheKey(s,
					String.valueOf(artistId));
			final String newkey = ImageFetcher.generateAlbumCacheKey(s,
					"ARTIST");
			final File imported = ImageCache.importLegacyFile(dir, oldkey, newkey);
			if (imported != null && imported.exists()) {
				validentries.add(imported);
			}
		}
		c2.close();
		result = true;
		return result;
	}

	private boolean importAlbumsLegacy(ArrayList<File> validentries) {
		final boolean enablecharsetrecog = PrefsHolder.getInstance(mContext)
				.enableCyrillicTagsRecog();
		boolean result = false;
		final Uri uri2 = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
		final String[] cols2 = new String[] { "album", "artist" };
		final Cursor c2 = MusicUtils.query(mContext, uri2, cols2, null, null,
				PrefsUtils.getArtistSortOrder(mContext));
		if (c2 == null)
			return result;
		int len = c2.getCount();
		if (len == 0) {
			c2.close();
			return result;
		}
		for (int i = 0; i < len; i++) {
			c2.moveToPosition(i);
			String artistName;
			if (enablecharsetrecog)
				artistName = EncodingUtils.checkAndDecodeIfNeeded(
						c2.getString(1), null, null);
			else
				artistName = c2.getString(1);
			String albumName;
			if (enablecharsetrecog)
				albumName = EncodingUtils.checkAndDecodeIfNeeded(
						c2.getString(0), null, null);
			else
				albumName = c2.getString(0);
			final String newkey = ImageFetcher.generateAlbumCacheKey(albumName,
					artistName);

			// Album keys keep the same name, so the same key is passed as both old and new.
			final File imported = ImageCache.importLegacyFile(dir, newkey, newkey);
			if (imported != null && imported.exists()) {
				validentries.add(imported);
			}
		}
		c2.close();
		result = true;
		return result;
	}

	/**
	 * Deletes every directory entry missing from validentries, including the journal files and the
	 * old size file. performImport then writes a fresh size file.
	 */
	private void cleanUp(ArrayList<File> validentries) {
		final File[] files = dir.listFiles();
		if (files != null) {
			int len = files.length;
			for (int i = 0; i < len; i++) {
				if (!validentries.contains(files[i])) {
					files[i].delete();
				}
			}
		}
	}

	public void delete() {
		synchronized (sLock) {
			final File[] files = dir.listFiles();
			if (files != null) {
				int len = files.length;
				for (int i = 0; i < len; i++) {
					files[i].delete();
				}
			}
		}
	}

	/**
	 * Sums the lengths, then deletes from the front of the list (oldest first once sorted) while
	 * the total is at or above the threshold. With ahead set to true, 210 MB of 30 MB files goes
	 * 210 → 180 → 150 and then stops. A file whose delete fails stays counted.
	 */
	private long ensureSize (final ArrayList<File> validentries, final boolean ahead) {
		int len;
		long deltrash;
		len = validentries.size();
		long size = 0;
		for (int i = 0; i < len; i++) {
			final File cur = validentries.get(i);
			size += cur.length();
		}
		if (ahead) {
			deltrash = 160l * 1024l * 1024l;
		} else {
			deltrash = 200l * 1024l * 1024l;
		}
		long curSize;
		File cur;
		for (int i = 0; i < len; i++) {
			if (size >= deltrash) {
				cur = validentries.get(i);
				curSize = cur.length();
				if (cur.delete()) {
					size -= curSize;
				}
			} else {
				break;
			}
		}
		return size;
	}

	/**
	 * Runs adjustSizeCheck off the calling thread, so add and remove do not wait for the size file
	 * or for trimming.
	 */
	private void adjustSize(final long size) {
		Utils.execute(false,new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				adjustSizeCheck(size);
				return null;
			}

		},(Void[])null);

	}

	/**
	 * When the stored total exceeds 200 MB, trimming goes down to 160 MB instead of 200 MB. This
	 * leaves headroom, so the next few adds do not each trigger a full directory scan.
	 */
	private void adjustSizeCheck(final long adjsize) {
		synchronized (sLock) {
			long size = readSize();
			// A missing size file is rebuilt from the directory, which already holds this change.
			if (size < 0l)
				size = getSize();
			else
				size += adjsize;
			if (size > 200l * 1024l * 1024l) {
				ArrayList<File> VaildFiles = new ArrayList<File>();
				File[] content = dir.listFiles();
				VaildFiles.addAll(Arrays.asList(content));
				Collections.sort(VaildFiles, Comparator_DATE);
				size = ensureSize(VaildFiles, true);
			}
			saveSize(size);
		}
	}

	/**
	 * Falls back to measuring the directory and persists the result, so later reads hit the size
	 * file.
	 */
	private long getSize() {
		long s = readSize();
		if (s < 0l) {
			s = calculateSize();
			saveSize(s);
		}
		return s;
	}

	private void saveSize(final long size) {
		File sizeFile = new File(dir, "size");
		writeTheFile(sizeFile, size);
	}

	private long readSize() {
		File sizeFile = new File(dir, "size");
		return readTheFile(sizeFile);
	}

	/**
	 * Returns -1 when the directory cannot be listed. Measuring here also trims the directory to
	 * under 200 MB as a side effect.
	 */
	private long calculateSize() {
		File[] content = dir.listFiles();
		if (content == null) {
			return -1l;
		}
		ArrayList<File> VaildFiles = new ArrayList<File>();
		VaildFiles.addAll(Arrays.asList(content));
		Collections.sort(VaildFiles, Comparator_DATE);
		return ensureSize(VaildFiles,false);
	}

	/**
	 * Any failure, including a missing or short file, yields -1, which callers treat as "size
	 * unknown".
	 */
	private long readTheFile(File f) {
		FileInputStream is = null;
		DataInputStream dis = null;
		long result = -1l;
		try {
			is = new FileInputStream(f);
			dis = new DataInputStream(is);
			result = dis.readLong(); 
		} catch (Exception e) {

		} finally {
			try{
				if (is != null)
					is.close();
				if (dis != null)
					dis.close();
			} catch (Exception e){
			}
		}
		return result;
	}

	/**
	 * Stores the value as an 8-byte long that readTheFile reads back. Write errors are swallowed,
	 * which leaves a possibly truncated file that later reads as -1.
	 */
	private void writeTheFile(File f, long val){
		FileOutputStream fos = null;
		DataOutputStream dos = null;
		try {
			fos = new FileOutputStream(f);
			dos = new DataOutputStream(fos);
			dos.writeLong(val); 
		} catch (Exception e) {

		} finally {
			try{
				if (fos != null)
					fos.close();
				if (dos != null)
					dos.close();
			} catch (Exception e){
			}
		}
	}
}
