/*
 * Lists the albums of one artist for a profile page, choosing its loader by the "content_type"
 * argument: "AlbumArtist" queries by album-artist name, any other value parses "artistid" as a
 * MediaStore artist id. Rows are bound by column index in ALBUM_COLS order, with unknown album and
 * artist names shown as localized text. A click opens the album's profile via NavigationUtils, a
 * long click opens the album context dialog.
 */
package com.ellevik.player.musiclibrary.profile;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellevik.player.R;
import com.ellevik.player.adapters.LibraryCursorAdapter;
import com.ellevik.player.classes.NavigationUtils;
import com.ellevik.player.classes.PrefsUtils;
import com.ellevik.player.dialogs.AlbumContextDialog;
import com.ellevik.player.loaders.AlbumsCursorLoader;
import com.ellevik.player.loaders.AlbumsOfAACursorLoader;

/**
 * The albums of an artist ("content_type" "Artist", "artistid" its id) or of an album artist
 * ("AlbumArtist", "artistid" its query name). Rows: _id, album, artist, number of songs. A click
 * opens the album's profile.
 */
public class AlbumsOfArtistFragment extends ProfileListFragment {

	/**
	 * The order is what bindRow and the click handlers index: 0 id, 1 album, 2 artist, 3 song
	 * count.
	 */
	static final String[] ALBUM_COLS = { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,
			MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.NUMBER_OF_SONGS };

	public AlbumsOfArtistFragment() {
	}

	@Override
	protected LibraryCursorAdapter makeAdapter(int itemLayout) {
		// Looked up once when the adapter is made, not for every row.
		final String unknownAlbum = getString(R.string.unknown_album_name);
		final String unknownArtist = getString(R.string.unknown_artist_name);
		return new LibraryCursorAdapter(getActivity(), itemLayout, null, new String[] {}, new int[] {}, 0) {
			@Override
			protected void bindRow(Cursor c, TextView line1, TextView line2, ImageView icon) {
				// The raw names, not the display text, are what the art lookup gets.
				String album = c.getString(1), artist = c.getString(2);
				setLines(line1, line2, isUnknown(album) ? unknownAlbum : album,
						isUnknown(artist) ? unknownArtist : artist);
				if (icon != null)
					mFetcher.loadAlbumImage(artist, album, c.getLong(0), icon);
			}
		};
	}

	/**
	 * A null name counts as unknown as well as MediaStore's placeholder.
	 */
	static boolean isUnknown(String name) {
		return name == null || name.equals(MediaStore.UNKNOWN_STRING);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// For the artist case this must be a number, or Long.parseLong throws a
		// NumberFormatException.
		String artist = getArguments().getString("artistid");
		String sort = PrefsUtils.getAlbumInArtistSortOrder(getActivity());
		// A missing or other content type falls through to the artist-id query.
		if ("AlbumArtist".equals(getArguments().getString("content_type")))
			return new AlbumsOfAACursorLoader(getActivity(), null, ALBUM_COLS, null, null, sort, artist);
		return new AlbumsCursorLoader(getActivity(),
				MediaStore.Audio.Artists.Albums.getContentUri("external", Long.parseLong(artist)),
				ALBUM_COLS, null, null, sort);
	}

	@Override
	protected void onRowClick(View row, int position) {
		mCursor.moveToPosition(position);
		// Only the album name gets the localized text; the artist is passed on as stored.
		String album = mCursor.getString(1);
		if (isUnknown(album))
			album = getString(R.string.unknown_album_name);
		// Column 0 gives the album id as a string; the row's icon is handed on for the transition.
		NavigationUtils.displayAlbum(getActivity(), album, mCursor.getString(2), mCursor.getString(0),
				(ImageView) row.findViewById(R.id.icon), row);
	}

	@Override
	protected void onRowLongClick(int position) {
		// The long-pressed position is used as the cursor row for all three values.
		mCursor.moveToPosition(position);
		// On an artist's page the album's display-artist entry is left out.
		AlbumContextDialog.newInstance(mCursor.getString(1), mCursor.getString(0), mCursor.getString(2),
				getArguments().containsKey("artistid"))
				.show(getFragmentManager(), "album_context_menu");
	}
}
