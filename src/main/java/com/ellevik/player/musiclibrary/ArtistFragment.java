/*
 * Shows the artist tab. Each row binds the artist name with a thumbnail, a click opens the artist
 * profile, and long presses do nothing. AlbumFragment also uses isUnknown to catch missing names.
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
import com.ellevik.player.classes.NavigationUtils;
import com.ellevik.player.classes.PrefsUtils;
import com.ellevik.player.loaders.ArtistCursorLoader;

/**
 * Artists from ArtistCursorLoader: _id, artist, number of albums, number of tracks.
 */
public class ArtistFragment extends LibraryCursorFragment {

	public ArtistFragment() {
	}

	@Override
	protected LibraryCursorAdapter makeAdapter(int itemLayout) {
		final String unknown = getString(R.string.unknown_artist_name);
		return new LibraryCursorAdapter(getActivity(), itemLayout, null, new String[] {}, new int[] {}, 0) {
			@Override
			protected void bindRow(Cursor c, TextView line1, TextView line2, ImageView icon) {
				String name = c.getString(1);
				// There is no second line: the album and track counts in columns 2 and 3 are
				// loaded but not shown.
				setLines(line1, line2, isUnknown(name) ? unknown : name, null);
				if (icon != null)
					mFetcher.loadArtistTumbnailImage(name, icon, c.getLong(0));
			}
		};
	}

	static boolean isUnknown(String name) {
		// MediaStore stores a missing tag as UNKNOWN_STRING, so both that value and null count as
		// unknown.
		return name == null || name.equals(MediaStore.UNKNOWN_STRING);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The projection order fixes the column indexes that bindRow and onItemClick use.
		return new ArtistCursorLoader(getActivity(), MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST,
						MediaStore.Audio.Artists.NUMBER_OF_ALBUMS, MediaStore.Audio.Artists.NUMBER_OF_TRACKS },
				null, null, PrefsUtils.getArtistSortOrder(getActivity()));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mCursor.moveToPosition(position);
		String artist = mCursor.getString(1);
		if (isUnknown(artist))
			artist = getString(R.string.unknown_artist_name);
		// The id is passed as the string read from column 0, and the row view is passed as in
		// AlbumFragment's list case.
		String artistId = mCursor.getString(0);
		NavigationUtils.displayArtist(getActivity(), artist, artistId, iconOf(view), view);
	}

	/**
	 * No context menu exists for artists.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		return false;
	}
}
