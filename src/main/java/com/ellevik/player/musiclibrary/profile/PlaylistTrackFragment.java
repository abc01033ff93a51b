package com.ellevik.player.musiclibrary.profile;

import android.content.ContentUris;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.Loader;

import com.ellevik.player.classes.PrefsUtils;
import com.ellevik.player.loaders.RecentlyAddedLoader;
import com.ellevik.player.loaders.TracksCursorLoader;

/**
 * The tracks of a playlist ("playlist"): -1 is "recently added" (the last "numweeks" weeks, 2 by
 * default), -3 the podcasts, any other id a MediaStore playlist, whose rows carry play_order and
 * audio_id after the usual track columns.
 */
public class PlaylistTrackFragment extends DisplayTrackFragment {

	private static final long RECENTLY_ADDED = -1;
	private static final long PODCASTS = -3;

	public PlaylistTrackFragment() {
	}

	private long playlistId() {
		return Long.parseLong(getArguments().getString("playlist"));
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		final long playlist = playlistId();
		final String titled = MediaStore.Audio.Media.TITLE + " != ''";
		if (playlist == RECENTLY_ADDED) {
			long since = System.currentTimeMillis() / 1000 - PrefsUtils.getIntPref(getActivity(), "numweeks", 2) * (3600 * 24 * 7);
			return new RecentlyAddedLoader(getActivity(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, TRACK_COLS,
					titled + " AND " + MediaStore.Audio.Media.DATE_ADDED + ">?", new String[] { String.valueOf(since) },
					MediaStore.Audio.Media.DATE_ADDED + " DESC");
		} else if (playlist == PODCASTS) {
			return new TracksCursorLoader(getActivity(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, TRACK_COLS,
					titled + " AND " + MediaStore.Audio.Media.IS_PODCAST + "=1", null,
					MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
		}
		return new TracksCursorLoader(getActivity(), MediaStore.Audio.Playlists.Members.getContentUri("external", playlist),
				concat(TRACK_COLS, MediaStore.Audio.Playlists.Members.PLAY_ORDER, MediaStore.Audio.Playlists.Members.AUDIO_ID),
				titled, null, MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER);
	}

	/**
	 * Takes the row at pos (a cursor position) out of the playlist. The built-in lists have no
	 * members to remove.
	 */
	public void remove(int pos) {
		final long playlist = playlistId();
		if (playlist >= 0 && mCursor != null && mCursor.moveToPosition(pos)) {
			getActivity().getContentResolver().delete(ContentUris.withAppendedId(
					MediaStore.Audio.Playlists.Members.getContentUri("external", playlist), mCursor.getLong(0)), null, null);
		}
	}
}
