/*
 * Loads the albums of one album artist by narrowing AlbumsCursorLoader's query to that artist's
 * album ids. getCursor asks MusicUtils.getCursorForAlbumArtist for distinct album ids and turns
 * them into an _ID IN (...) selection. It stores that selection with setSelection, then runs the
 * parent's query and optional name decoding.
 */
package com.ellevik.player.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ellevik.player.classes.MusicUtils;

public class AlbumsOfAACursorLoader extends AlbumsCursorLoader {
	
	private String mAlbumArtist;
	
	public AlbumsOfAACursorLoader(Context context, Uri uri,
			String[] projection, String selection, String[] selectionArgs,
			String sortOrder, String albumArtist) {
		// The parent always gets the external Albums URI, whatever uri is passed.
		super(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs,
				sortOrder);		
		mAlbumArtist = albumArtist;
	}

	@Override
	Cursor getCursor() {
		// With no album ids found for mAlbumArtist, the empty list matches no album.
		String selection = MediaStore.Audio.Albums._ID + " IN ()";
		
		String[] cols = new String[] {"DISTINCT " + MediaStore.Audio.Media.ALBUM_ID};
		
        Cursor curs = MusicUtils.getCursorForAlbumArtist(getContext(), mAlbumArtist, cols, cols,  null);
        
        if (curs != null)
        {
        	int cnt = curs.getCount();
        	
        	if (cnt > 0)
        	{
        		StringBuilder whereBuilder = new StringBuilder();

        		whereBuilder.append(MediaStore.Audio.Albums._ID + " IN (");

        		for(int i = 0; i< cnt; i++)
        		{
        			curs.moveToPosition(i);
        			// Example: ids 3 and 7 build "_id IN (3,7)".
        			whereBuilder.append(curs.getLong(0));
        			if (i < cnt - 1)
        				whereBuilder.append(",");
        		}
        		whereBuilder.append(")");
        		selection = whereBuilder.toString();
        	}
        	
        	curs.close();
        }
        
		// Overwrites any selection given to the constructor on every load.
		setSelection(selection);
		return super.getCursor();
	}
}
