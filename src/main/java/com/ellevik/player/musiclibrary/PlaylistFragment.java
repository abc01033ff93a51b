/*
 * Shows the playlist page: PlaylistsLoader queries the MediaStore playlists sorted by name and
 * puts two built-in rows in front of them, so cursor rows 0 and 1 are always the built-ins and the
 * stored playlists follow. Each row is bound by column index, with the name as the only line and a
 * thumbnail looked up by name and id. A click opens the playlist, a long click opens its context
 * dialog, and onResume reloads the list when the settings flag says playlists changed.
 */
package com.ellevik.player.musiclibrary;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellevik.player.R;
import com.ellevik.player.adapters.LibraryCursorAdapter;
import com.ellevik.player.classes.NavigationUtils;
import com.ellevik.player.dialogs.PlaylistContextDialog;

/**
 * The built-in lists "recently added" (id -1) and "podcasts" (id -3), then the MediaStore
 * playlists: _id, name.
 */
public class PlaylistFragment extends LibraryCursorFragment {

	public PlaylistFragment() {
	}

	@Override
	protected LibraryCursorAdapter makeAdapter(int itemLayout) {
		// The empty from/to arrays leave all binding to bindRow, which reads columns by index.
		return new LibraryCursorAdapter(getActivity(), itemLayout, null, new String[] {}, new int[] {}, 0) {
			@Override
			protected void bindRow(Cursor c, TextView line1, TextView line2, ImageView icon) {
				// A playlist row has no second line, so null is passed for it.
				setLines(line1, line2, c.getString(1), null);
				if (icon != null)
					mFetcher.loadPlaylistTumbnailImage(c.getString(1), c.getLong(0), icon);
			}
		};
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set when a playlist was created, renamed or given new members.
		if (mSettings.RefreshPlaylists()) {
			// The flag is cleared before reloading so one change causes one reload.
			mSettings.SetRefreshPlaylists(false);
			reload();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new PlaylistsLoader(getActivity());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clicked position is used as the cursor row; the id goes on as a string, e.g. "-1"
		// for the recently added list.
		mCursor.moveToPosition(position);
		NavigationUtils.displayPlayList(getActivity(), mCursor.getString(1), mCursor.getString(0), iconOf(view), view);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		mCursor.moveToPosition(position);
		// For the built-in rows the id read here is -1 or -3.
		PlaylistContextDialog.newInstance(mCursor.getString(1), mCursor.getLong(0))
				.show(getActivity().getSupportFragmentManager(), "playlist_context_menu");
		return true;
	}

	static class PlaylistsLoader extends CursorLoader {

		/**
		 * Both the query and the built-in rows use these two columns, so index 0 is the id and
		 * index 1 the name in every row of the merged cursor.
		 */
		private static final String[] COLS = { MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME };

		PlaylistsLoader(Context ctx) {
			super(ctx, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, COLS, null, null,
					MediaStore.Audio.Playlists.NAME);
		}

		@Override
		public Cursor loadInBackground() {
			// The built-in rows are made on each load, with names read from resources.
			MatrixCursor builtIn = new MatrixCursor(COLS);
			builtIn.addRow(new Object[] { -1L, getContext().getString(R.string.recently_added) });
			builtIn.addRow(new Object[] { -3L, getContext().getString(R.string.podcasts) });
			Cursor playlists = super.loadInBackground();
			// When the query yields no cursor the page still shows the two built-in lists.
			return playlists == null ? builtIn : new MergeCursor(new Cursor[] { builtIn, playlists });
		}
	}
}
