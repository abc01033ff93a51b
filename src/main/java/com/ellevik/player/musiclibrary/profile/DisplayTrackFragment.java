/*
 * Lists the tracks of one album from the media store, matched on the "albumid" argument and the
 * music flag and sorted by the user's song-in-album order. Each row shows the title and the
 * artist, with album art when the layout has an icon. A click plays the whole loaded list from
 * that row, and a long click opens the track's context dialog. Subclasses reuse TRACK_COLS and
 * concat to load other track lists in the same column order, so the fixed indexes used here stay
 * valid.
 */
package com.ellevik.player.musiclibrary.profile;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellevik.player.R;
import com.ellevik.player.adapters.LibraryCursorAdapter;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.classes.PrefsUtils;
import com.ellevik.player.dialogs.PlaylistMemberContextDialog;
import com.ellevik.player.loaders.TracksCursorLoader;

/**
 * The tracks of an album (argument "albumid"). Rows come from TracksCursorLoader: _id, title,
 * data, album, artist, album id, duration, then the optional columns. A click plays the list from
 * that track.
 */
public class DisplayTrackFragment extends ProfileListFragment {

	/**
	 * The projection TracksCursorLoader expects, in its order.
	 */
	static final String[] TRACK_COLS = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
			MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST,
			MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DURATION };

	public DisplayTrackFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only an album's artwork can be changed.
		setHasOptionsMenu(getArguments().containsKey("albumid"));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.album_profile_menu, menu);
	}

	@Override
	protected LibraryCursorAdapter makeAdapter(int itemLayout) {
		final String unknown = getString(R.string.unknown_artist_name);
		return new LibraryCursorAdapter(getActivity(), itemLayout, null, new String[] {}, new int[] {}, 0) {
			@Override
			protected void bindRow(Cursor c, TextView line1, TextView line2, ImageView icon) {
				// Column 4 is the artist in TRACK_COLS; a null or MediaStore "<unknown>" artist is
				// shown as the app's unknown artist text, but the raw value still goes to the
				// image loader.
				String artist = c.getString(4);
				setLines(line1, line2, c.getString(1),
						artist == null || artist.equals(MediaStore.UNKNOWN_STRING) ? unknown : artist);
				if (icon != null)
					mFetcher.loadAlbumImage(artist, c.getString(3), c.getLong(5), icon);
			}
		};
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The single ? takes the album id as a string; TRACK is added after the seven fixed
		// columns, so it lands at index 7 and indexes 0 to 6 keep their meaning.
		return new TracksCursorLoader(getActivity(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				concat(TRACK_COLS, MediaStore.Audio.Media.TRACK),
				MediaStore.Audio.Media.ALBUM_ID + "=? AND " + MediaStore.Audio.Media.IS_MUSIC + "=1",
				new String[] { getArguments().getString("albumid") },
				PrefsUtils.getSongInAlbumSortOrder(getActivity()));
	}

	/**
	 * Appends more after cols in a new array, for example seven TRACK_COLS plus PLAY_ORDER and
	 * AUDIO_ID gives nine columns with the extras at 7 and 8.
	 */
	static String[] concat(String[] cols, String... more) {
		String[] all = new String[cols.length + more.length];
		System.arraycopy(cols, 0, all, 0, cols.length);
		System.arraycopy(more, 0, all, cols.length, more.length);
		return all;
	}

	@Override
	protected void onRowClick(View row, int position) {
		// The parent has already subtracted the header placeholder, so position counts from the
		// first cursor row and lines up with the track list built from mCursor.
		MusicUtils.playAll(getActivity(), MusicUtils.getSongListForCursor(mCursor), position);
	}

	@Override
	protected void onRowLongClick(int position) {
		mCursor.moveToPosition(position);
		// getColumnIndex gives -1 when the cursor has no AUDIO_ID column, and then the track's own
		// _id in column 0 is passed instead.
		int audioId = mCursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
		// On the album's own page its album and artist entries are left out.
		PlaylistMemberContextDialog.newInstance(mCursor.getString(1),
				mCursor.getString(audioId >= 0 ? audioId : 0), mCursor.getString(3), mCursor.getString(4),
				getArguments().containsKey("albumid"), position, getTag())
				.show(getFragmentManager(), "track_context_menu");
	}
}
