package com.ellevik.player.loaders;

import android.database.MatrixCursor;

import com.ellevik.player.MediaPlaybackService;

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
		for (Object[] row : NowPlayingCursorLoader.loadQueueRows(service, queue, cols))
			addRow(row);
	}
}
