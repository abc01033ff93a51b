package com.ellevik.player.loaders;

import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.AsyncTaskLoader;

import com.ellevik.player.IMediaPlaybackService;
import com.ellevik.player.classes.MusicUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Loads the playback queue. Without a constraint it delivers a NowPlayingCursor, whose row i is
 * queue position i. With one it delivers a plain cursor of the queued tracks whose title, artist
 * or album contains the constraint, in queue order. Column 0 of the projection must be _id. The
 * loader owns its cursors and closes them the way CursorLoader does.
 */
public class NowPlayingCursorLoader extends AsyncTaskLoader<Cursor> {

	private final IMediaPlaybackService mService;
	private final String[] mProjection;
	private final String mConstraint;
	private Cursor mCursor;

	public NowPlayingCursorLoader(Context context, IMediaPlaybackService service, String[] projection, String constraint) {
		super(context);
		mService = service;
		mProjection = projection;
		mConstraint = constraint;
	}

	@Override
	public Cursor loadInBackground() {
		if (mService == null)
			return null;
		final long[] queue;
		try {
			queue = mService.getQueue();
		} catch (Exception e) {
			return null;
		}
		final ArrayList<Object[]> rows = loadQueueRows(getContext(), queue, mProjection);
		if (mConstraint == null)
			return new NowPlayingCursor(mService, mProjection, rows);
		final String constraint = mConstraint.toLowerCase(Locale.getDefault());
		final int[] searched = new int[] { indexOf(MediaStore.Audio.AudioColumns.TITLE),
				indexOf(MediaStore.Audio.AudioColumns.ARTIST), indexOf(MediaStore.Audio.AudioColumns.ALBUM) };
		final MatrixCursor filtered = new MatrixCursor(mProjection);
		for (Object[] row : rows)
			for (int col : searched)
				if (col >= 0 && row[col] != null
						&& row[col].toString().toLowerCase(Locale.getDefault()).contains(constraint)) {
					filtered.addRow(row);
					break;
				}
		return filtered;
	}

	private int indexOf(String column) {
		for (int i = 0; i < mProjection.length; i++)
			if (column.equals(mProjection[i]))
				return i;
		return -1;
	}

	/**
	 * One row per queue position. A queued id that MediaStore no longer knows keeps its row, with
	 * only _id set, so rows stay aligned with positions. Columns are read as longs or strings.
	 */
	static ArrayList<Object[]> loadQueueRows(Context context, long[] queue, String[] cols) {
		final HashMap<Long, Object[]> found = new HashMap<Long, Object[]>();
		// Ids go in as parameters, in chunks below SQLite's parameter limit.
		for (int start = 0; start < queue.length; start += 500) {
			final int n = Math.min(500, queue.length - start);
			final String[] args = new String[n];
			final StringBuilder where = new StringBuilder(BaseColumns._ID + " IN (");
			for (int i = 0; i < n; i++) {
				args[i] = String.valueOf(queue[start + i]);
				where.append(i == 0 ? "?" : ",?");
			}
			where.append(")");
			final Cursor c = MusicUtils.query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols,
					where.toString(), args, null);
			if (c == null)
				continue;
			while (c.moveToNext()) {
				final Object[] row = new Object[cols.length];
				for (int i = 0; i < cols.length; i++)
					row[i] = c.getType(i) == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getLong(i) : c.getString(i);
				found.put(c.getLong(0), row);
			}
			c.close();
		}
		final ArrayList<Object[]> rows = new ArrayList<Object[]>(queue.length);
		for (long id : queue) {
			Object[] row = found.get(id);
			if (row == null) {
				row = new Object[cols.length];
				row[0] = id;
			}
			rows.add(row);
		}
		return rows;
	}

	@Override
	public void deliverResult(Cursor cursor) {
		if (isReset()) {
			if (cursor != null)
				cursor.close();
			return;
		}
		final Cursor old = mCursor;
		mCursor = cursor;
		if (isStarted())
			super.deliverResult(cursor);
		if (old != null && old != cursor && !old.isClosed())
			old.close();
	}

	@Override
	protected void onStartLoading() {
		if (mCursor != null)
			deliverResult(mCursor);
		if (takeContentChanged() || mCursor == null)
			forceLoad();
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor cursor) {
		if (cursor != null && !cursor.isClosed())
			cursor.close();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (mCursor != null && !mCursor.isClosed())
			mCursor.close();
		mCursor = null;
	}

	/**
	 * The queue as rows. removeItem and moveItem change the service queue and these rows at once,
	 * so the list can redraw before the reload that the service's broadcast brings.
	 */
	public static class NowPlayingCursor extends AbstractCursor {

		private final IMediaPlaybackService mService;
		private final String[] mCols;
		private final ArrayList<Object[]> mRows;

		NowPlayingCursor(IMediaPlaybackService service, String[] cols, ArrayList<Object[]> rows) {
			mService = service;
			mCols = cols;
			mRows = rows;
		}

		public void removeItem(int which) {
			if (which < 0 || which >= mRows.size())
				return;
			try {
				mService.removeTracks(which, which);
			} catch (Exception e) {
				return;
			}
			mRows.remove(which);
		}

		public void moveItem(int from, int to) {
			if (from == to || from < 0 || to < 0 || from >= mRows.size() || to >= mRows.size())
				return;
			try {
				mService.moveQueueItem(from, to);
			} catch (Exception e) {
				return;
			}
			mRows.add(to, mRows.remove(from));
		}

		private Object get(int column) {
			return mRows.get(getPosition())[column];
		}

		@Override
		public int getCount() {
			return mRows.size();
		}

		@Override
		public String[] getColumnNames() {
			return mCols;
		}

		@Override
		public String getString(int column) {
			final Object v = get(column);
			return v == null ? null : v.toString();
		}

		@Override
		public short getShort(int column) {
			return (short) getLong(column);
		}

		@Override
		public int getInt(int column) {
			return (int) getLong(column);
		}

		@Override
		public long getLong(int column) {
			final Object v = get(column);
			return v instanceof Number ? ((Number) v).longValue() : v == null ? 0 : Long.parseLong(v.toString());
		}

		@Override
		public float getFloat(int column) {
			return (float) getDouble(column);
		}

		@Override
		public double getDouble(int column) {
			final Object v = get(column);
			return v instanceof Number ? ((Number) v).doubleValue() : v == null ? 0 : Double.parseDouble(v.toString());
		}

		@Override
		public boolean isNull(int column) {
			return get(column) == null;
		}
	}
}
