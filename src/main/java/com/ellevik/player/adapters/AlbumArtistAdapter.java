package com.ellevik.player.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellevik.player.R;

/**
 * Rows of AlbumArtistCursorLoader: column 1 is the shown name, column 2 the raw tag the image is
 * looked up by.
 */
public class AlbumArtistAdapter extends LibraryCursorAdapter {

	private final String mUnknown;

	public AlbumArtistAdapter(Context ctx, int itemLayout, Cursor c, String[] from, int[] to, int flags) {
		super(ctx, itemLayout, c, from, to, flags);
		mUnknown = ctx.getString(R.string.unknown_artist_name);
	}

	@Override
	protected void bindRow(Cursor c, TextView line1, TextView line2, ImageView icon) {
		String name = c.getString(1);
		setLines(line1, line2, name == null || name.equals(MediaStore.UNKNOWN_STRING) ? mUnknown : name, null);
		if (icon != null)
			mFetcher.loadAlbumArtistTumbnailImage(name, icon, c.getString(2));
	}
}
