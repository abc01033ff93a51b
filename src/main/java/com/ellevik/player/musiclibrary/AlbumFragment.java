/*
 * Shows the album tab. The base class's loader delivers album rows, and the adapter binds album
 * and artist names with cover images. A click opens the album profile, and a long press opens its
 * context dialog. The layout style comes from the album_layout preference, which the base class
 * reads once in onAttach before it builds the adapter and the view, so a changed style applies
 * only to a fragment attached later.
 */
package com.ellevik.player.musiclibrary;

import android.content.Context;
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
import com.ellevik.player.dialogs.AlbumContextDialog;
import com.ellevik.player.loaders.AlbumsCursorLoader;

/**
 * Albums from AlbumsCursorLoader: _id, album, artist, number of songs. A grid unless the layout
 * style says otherwise.
 */
public class AlbumFragment extends LibraryCursorFragment {

	public AlbumFragment() {
	}

	@Override
	protected int readLayoutStyle(Context ctx) {
		return PrefsUtils.getAlbumLayoutStyle("album_layout", ctx);
	}

	@Override
	protected LibraryCursorAdapter makeAdapter(int itemLayout) {
		// Resolved here, outside bindRow, so every bound row reuses the same strings; a name that
		// is null or MediaStore's unknown marker is shown as these instead.
		final String unknownAlbum = getString(R.string.unknown_album_name);
		final String unknownArtist = getString(R.string.unknown_artist_name);
		return new LibraryCursorAdapter(getActivity(), itemLayout, null, new String[] {}, new int[] {}, 0) {
			@Override
			protected void bindRow(Cursor c, TextView line1, TextView line2, ImageView icon) {
				// Indexes 1 and 2 follow the projection in onCreateLoader; the cover lookup gets
				// the raw names and the album id from column 0, not the substituted display text.
				String album = c.getString(1), artist = c.getString(2);
				setLines(line1, line2, ArtistFragment.isUnknown(album) ? unknownAlbum : album,
						ArtistFragment.isUnknown(artist) ? unknownArtist : artist);
				if (icon != null)
					mFetcher.loadAlbumImage(artist, album, c.getLong(0), icon);
			}
		};
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set when the image cache was cleared or album images were turned on.
		if (mSettings.RefreshAlbums()) {
			mAdapter.notifyDataSetChanged();
			// Cleared so that the forced redraw happens once per setting change rather than on
			// every resume.
			mSettings.SetRefreshAlbums(false);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new AlbumsCursorLoader(getActivity(), MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,
						MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.NUMBER_OF_SONGS },
				null, null, PrefsUtils.getAlbumSortOrder(getActivity()));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mCursor.moveToPosition(position);
		// Only the album name is replaced when unknown; the artist goes to the profile as stored.
		String album = mCursor.getString(1), artist = mCursor.getString(2);
		if (ArtistFragment.isUnknown(album))
			album = getString(R.string.unknown_album_name);
		// Grid clicks open the profile at once; list clicks pass the row so the ripple can finish.
		if (mAdapter.currentLayout() == R.layout.grid_track_item)
			NavigationUtils.displayAlbum(getActivity(), album, artist, mCursor.getString(0), iconOf(view));
		else
			NavigationUtils.displayAlbum(getActivity(), album, artist, mCursor.getString(0), iconOf(view), view);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		mCursor.moveToPosition(position);
		// Arguments are album, id and artist, in that order, read raw from the cursor.
		AlbumContextDialog.newInstance(mCursor.getString(1), mCursor.getString(0), mCursor.getString(2), false)
				.show(getActivity().getSupportFragmentManager(), "album_context_menu");
		return true;
	}
}
