package com.ellevik.player.musiclibrary.profile;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.Loader;

import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.classes.PrefsUtils;
import com.ellevik.player.loaders.AlbumsCursorLoader;

import java.util.LinkedHashSet;

/**
 * The albums holding tracks of a genre ("genreid"), shown and opened as on an artist's page.
 */
public class AlbumsOfGenreFragment extends AlbumsOfArtistFragment {

	public AlbumsOfGenreFragment() {
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new GenreAlbumsLoader(getActivity(), Long.parseLong(getArguments().getString("genreid")),
				PrefsUtils.getAlbumSortOrder(getActivity()));
	}

	/**
	 * AlbumsCursorLoader on the Albums table, limited on every load to the albums of the genre's
	 * members.
	 */
	static class GenreAlbumsLoader extends AlbumsCursorLoader {

		private final long mGenreId;

		GenreAlbumsLoader(Context context, long genreId, String sortOrder) {
			super(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, ALBUM_COLS, null, null, sortOrder);
			mGenreId = genreId;
		}

		@Override
		public Cursor loadInBackground() {
			LinkedHashSet<String> albums = new LinkedHashSet<String>();
			Cursor c = MusicUtils.query(getContext(), MediaStore.Audio.Genres.Members.getContentUri("external", mGenreId),
					new String[] { MediaStore.Audio.Media.ALBUM_ID }, MediaStore.Audio.Media.IS_MUSIC + "=1", null, null);
			if (c != null) {
				while (c.moveToNext())
					albums.add(c.getString(0));
				c.close();
			}
			// -1 matches no album, so a genre without albums gives an empty list.
			StringBuilder where = new StringBuilder(MediaStore.Audio.Albums._ID + " IN (-1");
			for (int i = 0; i < albums.size(); i++)
				where.append(",?");
			setSelection(where.append(")").toString());
			setSelectionArgs(albums.toArray(new String[albums.size()]));
			return super.loadInBackground();
		}
	}
}
