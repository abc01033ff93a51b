/*
 * A CursorLoader that runs a content query off the main thread and, when the Cyrillic tag
 * preference is on, hands back a row-by-row copy whose text columns have been run through
 * EncodingUtils. The query parameters are kept in this class's own fields, and every overridden
 * getter and setter reads or writes those fields, so getCursor always queries with them.
 * loadInBackground calls getCursor, then attaches the content observer and the notification URI,
 * so a later change at mUri makes the loader load again.
 */
package com.ellevik.player.loaders;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.ellevik.player.encoding.EncodingUtils;
import com.ellevik.player.settings.PrefsHolder;

import java.util.ArrayList;

public class TracksCursorLoader extends CursorLoader {

	/**
	 * Declared but never assigned in this class; the loaded cursor is returned to the loader
	 * rather than stored here.
	 */
	Cursor mCursor;

	Uri mUri;

	String[] mProjection;

	String mSelection;

	String[] mSelectionArgs;

	String mSortOrder;

	/**
	 * Registered on each loaded cursor so that a content change forces a new background load.
	 */
	final Loader<Cursor>.ForceLoadContentObserver mObserver = new Loader.ForceLoadContentObserver();

	@Override
	public Cursor loadInBackground() {
		// The cursor may be the provider's own or the MatrixCursor copy; both get the same
		// observer and notification setup below.
		Cursor c = getCursor();
		if (c != null) {
			// Calling getCount runs the query and fills the cursor here on the background thread,
			// rather than later when the UI first reads it.
			c.getCount();
			c.registerContentObserver(mObserver);
			c.setNotificationUri(getContext().getContentResolver(), mUri);
		}
		return c;
	}

	/**
	 * With only a context, all query fields stay null, so the setters must be called before the
	 * first load.
	 */
	public TracksCursorLoader(Context context) {
		super(context);
	}

	/**
	 * The values go to the superclass as well as to these fields, but getCursor reads only the
	 * fields.
	 */
	public TracksCursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		super(context, uri, projection, selection, selectionArgs, sortOrder);
		mUri = uri;
		mProjection = projection;
		mSelection = selection;
		mSelectionArgs = selectionArgs;
		mSortOrder = sortOrder;
	}

	@Override
	public Uri getUri() {
		return mUri;
	}

	@Override
	public void setUri(Uri uri) {
		mUri = uri;
	}

	@Override
	public String[] getProjection() {
		return mProjection;
	}

	@Override
	public void setProjection(String[] projection) {
		mProjection = projection;
	}

	@Override
	public String getSelection() {
		return mSelection;
	}

	@Override
	public void setSelection(String selection) {
		mSelection = selection;
	}

	@Override
	public String[] getSelectionArgs() {
		return mSelectionArgs;
	}

	@Override
	public void setSelectionArgs(String[] selectionArgs) {
		mSelectionArgs = selectionArgs;
	}

	@Override
	public String getSortOrder() {
		return mSortOrder;
	}

	@Override
	public void setSortOrder(String sortOrder) {
		mSortOrder = sortOrder;
	}

	@SuppressLint("InlinedApi")
	private Cursor getCursor() {
		Cursor cursor = getContext().getContentResolver().query(mUri, mProjection, mSelection, mSelectionArgs,
				mSortOrder);
		// With the preference on, a null result gives null; an empty one gives an empty copy, which
		// still reloads on a change.
		if (PrefsHolder.getInstance(getContext()).enableCyrillicTagsRecog()) {
			// Copy rows into a MatrixCursor, re-decoding the text columns where needed
			if (cursor != null) {
				int cnt = cursor.getCount();
				MatrixCursor matrixCursor = new MatrixCursor(cursor.getColumnNames());
				String encoding = null;

				byte[] content = null;

				for (int i = 0; i < cnt; i++) {
					cursor.moveToPosition(i);

					ArrayList<Object> values = new ArrayList<Object>();

					// Columns are read by position: 0, 5 and 6 as longs, and 1, 3 and 4 as
					// decodable text. Optional columns found by name are appended after them.
					// addRow needs one value per column, so the projection must list columns in
					// this exact order.
					values.add(Long.valueOf(cursor.getLong(0)));

					String sudgestedName = EncodingUtils.checkAndDecodeIfNeeded(cursor.getString(1), encoding, content);

					values.add(sudgestedName);

					values.add(cursor.getString(2));

					sudgestedName = EncodingUtils.checkAndDecodeIfNeeded(cursor.getString(3), encoding, content);

					values.add(sudgestedName);

					sudgestedName = EncodingUtils.checkAndDecodeIfNeeded(cursor.getString(4), encoding, content);

					values.add(sudgestedName);

					values.add(Long.valueOf(cursor.getLong(5)));

					values.add(Long.valueOf(cursor.getLong(6)));

					if (cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TRACK) >= 0)
						values.add(Long.valueOf(cursor.getLong(cursor
								.getColumnIndex(MediaStore.Audio.AudioColumns.TRACK))));

					if (cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.PLAY_ORDER) >= 0) {
						values.add(Long.valueOf(cursor.getLong(cursor
								.getColumnIndex(MediaStore.Audio.Playlists.Members.PLAY_ORDER))));
					}

					if (cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID) >= 0) {
						values.add(Long.valueOf(cursor.getLong(cursor
								.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID))));
					}

					if (cursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC) >= 0) {
						values.add(Integer
								.valueOf(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC))));
					}

					matrixCursor.addRow(values);

				}
				cursor.close();
				return matrixCursor;
			} else {
				if (cursor != null)
					cursor.close();
				return null;
			}
		} else {
			return cursor;
		}
	}

}
