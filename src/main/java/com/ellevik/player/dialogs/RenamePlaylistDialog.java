/*
 * Renames the playlist whose id is in the arguments. The field starts with the current MediaStore
 * name, and isTaken accepts that playlist's own name. Saving updates the NAME column of that
 * single row and flags playlists for refresh.
 */
package com.ellevik.player.dialogs;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import com.ellevik.player.R;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.settings.PrefsHolder;

/**
 * Renames a MediaStore playlist. The field starts with the current name, which may be kept.
 */
public class RenamePlaylistDialog extends NameInputDialog {

	private static final String Playlistid = "playlist_id";

	public static RenamePlaylistDialog newInstance(long id) {
		RenamePlaylistDialog fragment = new RenamePlaylistDialog();
		Bundle arguments = new Bundle();
		arguments.putLong(Playlistid, id);
		fragment.setArguments(arguments);
		return fragment;
	}

	private long getPlaylistId() {
		// Bundle.getLong yields 0 when the key is absent, so newInstance must supply the id.
		return getArguments().getLong(Playlistid);
	}

	@Override
	int getTitle() {
		return R.string.rename_playlist_menu;
	}

	@Override
	String getInitialName() {
		// Stays empty if the playlist row cannot be read.
		String name = "";
		Cursor c = MusicUtils.query(getActivity(), ContentUris.withAppendedId(
				MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, getPlaylistId()),
				new String[] { MediaStore.Audio.Playlists.NAME }, null, null, null);
		if (c != null) {
			if (c.moveToFirst())
				name = c.getString(0);
			c.close();
		}
		return name;
	}

	@Override
	boolean isTaken(String name) {
		long id = CreatePlaylistDialog.getPlaylistId(getActivity(), name);
		// A name is taken only by another playlist; if playlist 7 is called "Road", typing "Road"
		// finds id 7 and is allowed.
		return id != -1 && id != getPlaylistId();
	}

	@Override
	void onNameChosen(String name) {
		ContentValues values = new ContentValues(1);
		values.put(MediaStore.Audio.Playlists.NAME, name);
		// The row is addressed by its id in the uri, so no selection is needed.
		getActivity().getContentResolver().update(ContentUris.withAppendedId(
				MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, getPlaylistId()), values, null, null);
		PrefsHolder.getInstance(getActivity()).SetRefreshPlaylists(true);
	}
}
