/*
 * Asks for a new playlist name through NameInputDialog and refuses any name an existing MediaStore
 * playlist already uses. It then inserts a playlist row and adds the argument song ids to it.
 * RenamePlaylistDialog also uses getPlaylistId for its taken-name check.
 */
package com.ellevik.player.dialogs;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.ellevik.player.R;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.settings.PrefsHolder;

/**
 * Asks for a name, creates a MediaStore playlist under it and adds the given songs.
 */
public class CreatePlaylistDialog extends NameInputDialog {

	private static final String Songlist = "listsongs";

	public static CreatePlaylistDialog newInstance(long[] idsToAdd) {
		CreatePlaylistDialog fragment = new CreatePlaylistDialog();
		Bundle arguments = new Bundle();
		arguments.putLongArray(Songlist, idsToAdd);
		fragment.setArguments(arguments);
		return fragment;
	}

	/**
	 * The id of the MediaStore playlist with exactly this name, or -1 if there is none.
	 */
	static long getPlaylistId(Context context, String name) {
		// Stays -1 when the query fails or finds no row.
		long id = -1;
		// The match is exact via NAME=?, and if several playlists share the name the first row's
		// id wins.
		Cursor c = MusicUtils.query(context, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Playlists._ID }, MediaStore.Audio.Playlists.NAME + "=?",
				new String[] { name }, null);
		if (c != null) {
			if (c.moveToFirst())
				id = c.getLong(0);
			c.close();
		}
		return id;
	}

	@Override
	int getTitle() {
		return R.string.new_playlist;
	}

	@Override
	String getInitialName() {
		// Starting empty keeps save disabled until a name is typed.
		return "";
	}

	@Override
	boolean isTaken(String name) {
		return getPlaylistId(getActivity(), name) != -1;
	}

	@Override
	void onNameChosen(String name) {
		ContentValues values = new ContentValues(1);
		values.put(MediaStore.Audio.Playlists.NAME, name);
		// A null uri means the insert failed, and then no songs are added and no refresh is
		// requested.
		Uri uri = getActivity().getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
		if (uri != null) {
			// parseId takes the new row id from the uri's last segment, so ".../playlists/42"
			// gives 42.
			MusicUtils.addToPlaylist(getActivity(), getArguments().getLongArray(Songlist), ContentUris.parseId(uri));
			// Flags the playlist lists to reload so the new playlist shows up.
			PrefsHolder.getInstance(getActivity()).SetRefreshPlaylists(true);
		}
	}
}
