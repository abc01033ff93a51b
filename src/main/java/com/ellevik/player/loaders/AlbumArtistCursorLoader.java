/*
 * Loads the distinct album artists of the device's music as a cursor of id, display name and
 * stored name. getCursor queries MediaStore audio media for album id and album_artist, or the
 * Albums table's artist column if that query throws. It keeps the first row per name and, when the
 * Cyrillic-tag preference is on, passes each name through EncodingUtils.checkAndDecodeIfNeeded for
 * the display column. loadInBackground ties the result to the external audio media URI so a change
 * there forces a reload.
 */
package com.ellevik.player.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;

import com.ellevik.player.encoding.EncodingUtils;
import com.ellevik.player.settings.PrefsHolder;

import java.util.ArrayList;
import java.util.HashSet;

public class AlbumArtistCursorLoader extends CursorLoader {

	/**
	 * One observer serves the loader's whole life, and each new cursor registers it.
	 */
	final Loader.ForceLoadContentObserver mObserver = new Loader.ForceLoadContentObserver();
	
	@Override
	public Cursor loadInBackground() {
		Cursor cursor = getCursor();
		if (cursor != null) {
			// Ensure the cursor window is filled
			cursor.getCount();
			cursor.registerContentObserver(mObserver);
			cursor.setNotificationUri(getContext().getContentResolver(), 
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		}
		return cursor;
	}

	public AlbumArtistCursorLoader(Context context) {
		super(context);
	}

	private Cursor getCursor()
	{
		Cursor cursor = getAlbumArtistsCursor(getContext().getContentResolver());
		
		boolean cyrillic = PrefsHolder.getInstance(getContext()).enableCyrillicTagsRecog();
		
		MatrixCursor matrixCursor = null;
		
		// Returns null when the query fails; when it finds nothing, an empty cursor, which still
		// reloads on a change.
		if (cursor != null)
		{
			String[] ColumnNames = new String[]{MediaStore.Audio.Media._ID, 
				"album_artist", "real_name"};
			// Columns are read by position: 0 is an album id (Albums._ID in the fallback) and 1
			// the artist name, which both queries give in that order.
			int cnt = cursor.getCount();
			matrixCursor = new MatrixCursor(ColumnNames);
			// Deduplicates on the raw name, so only the first row seen per artist is kept and its
			// album id becomes the row's _ID.
			HashSet<String> AlbumArtists = new HashSet<String>();
			for(int i = 0; i < cnt ; i++)
			{
				cursor.moveToPosition(i);
				String realName = cursor.getString(1);
				// Null, empty and "<unknown>" names merge into one row.
				if (TextUtils.isEmpty(realName) || realName.equals("<unknown>"))
					realName = "<unknown>";
				if (!AlbumArtists.contains(realName))
				{
					AlbumArtists.add(realName);
					String sudgestedName;
					
					if (cyrillic)
						sudgestedName = EncodingUtils.checkAndDecodeIfNeeded(realName, null, null);
					else
						sudgestedName = realName;
						
					ArrayList<Object> values = new ArrayList<Object>();
					values.add(cursor.getLong(0));
					values.add(sudgestedName);
					values.add(realName);
					matrixCursor.addRow(values);
				}
			}
		}
		
		// The copied rows do not depend on the source cursor, so it is closed before returning.
		if (cursor != null)
			cursor.close();
		
		return matrixCursor;
	}
	
	private Cursor getAlbumArtistsCursor(ContentResolver content)
	{
		Cursor cursor = null;
		try
		{
			// Putting "DISTINCT " before the first projected column makes the generated SELECT
			// distinct, so each album and album_artist pair comes back once, and sorting by
			// album_artist keeps rows with the same name together.
			cursor = content.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
									"DISTINCT " + MediaStore.Audio.Media.ALBUM_ID, 
									"album_artist" }, MediaStore.MediaColumns.TITLE	
									+ " != '' AND " + MediaStore.Audio.Media.IS_MUSIC + "=1", null,
									"album_artist");
		}
		catch(Exception ex)
		{
			Log.e(getClass().getSimpleName(), ex.getMessage());
			cursor = getAlbumArtistsFallback(content);
		}
		return cursor; 
	}
	
	private Cursor getAlbumArtistsFallback(ContentResolver content)
	{
		// Returns id and artist in the same column positions as the main query, so getCursor reads
		// both alike.
		return content.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, 
					new String[] { MediaStore.Audio.Albums._ID, 
					MediaStore.Audio.Albums.ARTIST },
					null, null, MediaStore.Audio.Albums.ARTIST);
	}
	
}
