package com.ellevik.player.loaders;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.ellevik.player.MediaPlaybackService;
import com.ellevik.player.classes.MusicUtils;

import java.util.HashMap;

/**
 * The service's queue read straight from the service (the floating player runs in it): row i is
 * queue position i, with the columns cols, of which the first must be _id. A queued id that
 * MediaStore no longer knows keeps its row with only _id set.
 */
public class NowPlayingServiceCursor extends MatrixCursor {

	public NowPlayingServiceCursor(MediaPlaybackService service, String[] cols) {
		super(cols);
		long[] queue;
		try {
			queue = service.getQueue();
		} catch (Exception e) {
			// The queue changed on the main thread while it was copied; the next queuechanged reloads.
			return;
		}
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
			final Cursor c = MusicUtils.query(service, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols,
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
		for (long id : queue) {
			Object[] row = found.get(id);
			if (row == null) {
				row = new Object[cols.length];
				row[0] = id;
			}
			addRow(row);
		}
	}
}
