package com.ellevik.player.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellevik.player.R;
import com.ellevik.player.cache.ImageFetcher;
import com.ellevik.player.classes.Utils;

/**
 * Cursor adapter of the library tabs. Rows have line1, line2 and an icon; the plain list layout
 * (track_list_item) shows no image, its icon being a drag handle. Subclasses fill one row, loading
 * the image through the shared ImageFetcher.
 */
public abstract class LibraryCursorAdapter extends SimpleCursorAdapter {

	protected final ImageFetcher mFetcher;
	private final int mLayout;

	public LibraryCursorAdapter(Context ctx, int itemLayout, Cursor c, String[] from, int[] to, int flags) {
		super(ctx, itemLayout, c, from, to, flags);
		mLayout = itemLayout;
		mFetcher = Utils.getImageFetcher((FragmentActivity) ctx);
	}

	public int currentLayout() {
		return mLayout;
	}

	/**
	 * Writes the image cache out, e.g. when the page pauses.
	 */
	public void flush() {
		mFetcher.flush();
	}

	/**
	 * Holds image loading back while the list scrolls.
	 */
	public void SetPaused(boolean paused) {
		mFetcher.setPauseDiskCache(paused);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ImageView icon = mLayout != R.layout.track_list_item ? (ImageView) view.findViewById(R.id.icon) : null;
		bindRow(cursor, (TextView) view.findViewById(R.id.line1), (TextView) view.findViewById(R.id.line2), icon);
	}

	/**
	 * A null line2 hides that line.
	 */
	protected static void setLines(TextView line1, TextView line2, String text1, String text2) {
		if (line1 != null)
			line1.setText(text1);
		if (line2 != null) {
			line2.setVisibility(text2 != null ? View.VISIBLE : View.GONE);
			line2.setText(text2);
		}
	}

	/**
	 * icon is null for the plain list layout.
	 */
	protected abstract void bindRow(Cursor c, TextView line1, TextView line2, ImageView icon);
}
