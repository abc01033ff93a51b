/*
 * Shows the genre tab: rows bind the genre name with a thumbnail, sorted by name, and a click
 * opens the genre profile; long presses do nothing.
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

import com.ellevik.player.adapters.LibraryCursorAdapter;
import com.ellevik.player.classes.NavigationUtils;
import com.ellevik.player.loaders.GenresCursorLoader;

/**
 * Genres from GenresCursorLoader: _id, name.
 */
public class GenresFragment extends LibraryCursorFragment {

	public GenresFragment() {
	}

	@Override
	protected LibraryCursorAdapter makeAdapter(int itemLayout) {
		return new LibraryCursorAdapter(getActivity(), itemLayout, null, new String[] {}, new int[] {}, 0) {
			@Override
			protected void bindRow(Cursor c, TextView line1, TextView line2, ImageView icon) {
				// Unlike the artist and album tabs, the name is shown as stored, with no
				// substitution for unknown names.
				setLines(line1, line2, c.getString(1), null);
				if (icon != null)
					mFetcher.loadGenreTumbnailImage(c.getString(1), c.getLong(0), icon);
			}
		};
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Sorted by genre name rather than by a preference, unlike the artist and album tabs.
		return new GenresCursorLoader(getActivity(), MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME },
				null, null, MediaStore.Audio.Genres.NAME);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mCursor.moveToPosition(position);
		// Column 1 is the name and column 0 the id, as in the projection; the row view is passed
		// as it is for artists.
		NavigationUtils.displayGenre(getActivity(), mCursor.getString(1), mCursor.getString(0), iconOf(view), view);
	}

	/**
	 * No context menu exists for genres.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		return false;
	}
}
