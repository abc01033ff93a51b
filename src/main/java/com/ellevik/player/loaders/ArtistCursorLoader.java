/*
 * Loads artists from a query given by the caller. When the Cyrillic-tag preference is on, it
 * copies the result into a MatrixCursor with column 1 passed through
 * EncodingUtils.checkAndDecodeIfNeeded. The constructor stores uri, projection, selection,
 * arguments and sort order in the class's own fields, which the overridden getters and setters use
 * and getCursor queries with. loadInBackground then registers mObserver and sets mUri as the
 * notification URI on whatever cursor comes back.
 */
package com.ellevik.player.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.ellevik.player.encoding.EncodingUtils;
import com.ellevik.player.settings.PrefsHolder;

import java.util.ArrayList;

public class ArtistCursorLoader extends CursorLoader {

	Uri mUri;
	String[] mProjection;
	String mSelection;
	String[] mSelectionArgs;
	String mSortOrder;
	Cursor mCursor;

	final Loader.ForceLoadContentObserver mObserver = new Loader.ForceLoadContentObserver();

	@Override
	public Cursor loadInBackground() {
		Cursor cursor = getCursor();
		if (cursor != null) {
			// Ensure the cursor window is filled
			cursor.getCount();
			cursor.registerContentObserver(mObserver);
			cursor.setNotificationUri(getContext().getContentResolver(), mUri);
		}
		return cursor;
	}

	/**
	 * Leaves the query fields null, so they must be set through the setters before a load.
	 */
	public ArtistCursorLoader(Context context) {
		super(context);
	}

	public ArtistCursorLoader(Context context, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		super(context, uri, projection, selection, selectionArgs, sortOrder);
		mUri = uri;
		mProjection = projection;
		mSelection = selection;
		mSelectionArgs = selectionArgs;
		mSortOrder = sortOrder;
	}

	/**
	 * These overrides keep the query parts in this class's own fields, which getCursor reads, so
	 * changes made through them apply to the next load.
	 */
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

	private Cursor getCursor()
	{
		Cursor cursor =	getContext().getContentResolver().query(mUri, mProjection,
						mSelection, mSelectionArgs, mSortOrder);
		
		// With the preference off, the provider's cursor, or its null, is returned as it is.
		if (!PrefsHolder.getInstance(getContext()).enableCyrillicTagsRecog())
			return cursor;
		
		// With recognition on, a failed query gives null; an empty one gives an empty copy, which
		// still reloads on a change.
		if (cursor == null)
			return null;
		
		int cnt = cursor.getCount();
		
		MatrixCursor matrixCursor = new MatrixCursor(cursor.getColumnNames());
		byte[] decoded = null;
		String decodedName = null;

		for(int i = 0; i < cnt ; i++)
		{
			cursor.moveToPosition(i);

			ArrayList<Object> values = new ArrayList<Object>();
			// addRow needs one value per column, so the projection must have exactly four columns,
			// with 0, 2 and 3 readable as longs and only column 1 decoded again.
			values.add(cursor.getLong(0));
			String sudgestedName;
			sudgestedName = EncodingUtils.checkAndDecodeIfNeeded(cursor.getString(1), decodedName, decoded);
			values.add(sudgestedName);

			values.add(cursor.getLong(2));
			values.add(cursor.getLong(3));
			matrixCursor.addRow(values);
		}

		cursor.close();
		return matrixCursor;
	}
}
