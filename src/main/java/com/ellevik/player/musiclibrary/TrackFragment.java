/*
 * Shows all music tracks: the loader keeps rows marked as music that have a non-empty title, in
 * the sort order from the preferences. Each row is bound by column index, with the title as first
 * line, the artist or a localized unknown text as second, and album art looked up by artist, album
 * and album id. A click queues every listed track and starts at the clicked one; a long click
 * opens the file menu for its id.
 */
package com.ellevik.player.musiclibrary;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellevik.player.R;
import com.ellevik.player.adapters.LibraryCursorAdapter;
import com.ellevik.player.classes.FileFolderUtils;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.classes.PrefsUtils;
import com.ellevik.player.loaders.TracksCursorLoader;

/**
 * All music tracks from TracksCursorLoader: _id, title, data, album, artist, album id, duration.
 * A click plays the whole list from the clicked track.
 */
public class TrackFragment extends LibraryCursorFragment {

	public TrackFragment() {
	}

	@Override
	protected LibraryCursorAdapter makeAdapter(int itemLayout) {
		// Looked up once when the adapter is made, not for every row.
		final String unknown = getString(R.string.unknown_artist_name);
		return new LibraryCursorAdapter(getActivity(), itemLayout, null, new String[] {}, new int[] {}, 0) {
			@Override
			protected void bindRow(Cursor c, TextView line1, TextView line2, ImageView icon) {
				String artist = c.getString(4);
				// The display swaps in the unknown text, but the raw artist value is what the art
				// lookup gets.
				setLines(line1, line2, c.getString(1), ArtistFragment.isUnknown(artist) ? unknown : artist);
				if (icon != null)
					mFetcher.loadAlbumImage(artist, c.getString(3), c.getLong(5), icon);
			}
		};
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new TracksCursorLoader(getActivity(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
						MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM,
						MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM_ID,
						MediaStore.Audio.Media.DURATION },
				MediaStore.Audio.Media.TITLE + " != '' AND " + MediaStore.Audio.Media.IS_MUSIC + "=1",
				null, PrefsUtils.getSongSortOrder(getActivity()));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Copies the ids in cursor order; the loop ends when moveToPosition fails past the last
		// row, so list[i] is row i, e.g. rows a, b, c and a click on position 1 play a, b, c
		// starting at b.
		long[] list = new long[mCursor.getCount()];
		for (int i = 0; mCursor.moveToPosition(i); i++)
			list[i] = mCursor.getLong(0);
		// The clicked position indexes the list because both follow the same cursor order.
		MusicUtils.playAll(getActivity(), list, position);
		// "open_on_click" also brings up the player.
		if (PrefsUtils.openOnClick(getActivity()) && getActivity() instanceof MusicPlayerActivity)
			((MusicPlayerActivity) getActivity()).showPlayer();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		mCursor.moveToPosition(position);
		// Column 0 of the clicked row is the track's MediaStore id.
		FileFolderUtils.ShowMusFileMenu(mCursor.getLong(0), getActivity());
		return true;
	}
}
