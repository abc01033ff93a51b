package com.ellevik.player.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.provider.MediaStore;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellevik.player.R;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.themes.Themer;

/**
 * Rows of the play queue: title, artist and the drag handle. The current track's title is bold,
 * read at bind time. Unconstrained, a row's position is its queue position; constrained (filtered), rows are
 * matched to the current track by audio id.
 */
public class QueueTrackAdapter extends SimpleCursorAdapter {

	private final Themer mTheme;
	private boolean mConstrainted;
	private final boolean mMarkCurrent;

	public QueueTrackAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags,
			boolean constrainted, boolean markCurrent) {
		super(context, layout, c, from, to, flags);
		mTheme = context instanceof Themer.Themeable ? ((Themer.Themeable) context).getThemer() : null;
		mConstrainted = constrainted;
		mMarkCurrent = markCurrent;
	}

	public void setConstrainted(boolean constrainted) {
		mConstrainted = constrainted;
		notifyDataSetChanged();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View v = super.newView(context, cursor, parent);
		final ViewHolder holder = new ViewHolder();
		holder.line1 = (TextView) v.findViewById(R.id.line1);
		holder.line2 = (TextView) v.findViewById(R.id.line2);
		holder.icon = (ImageView) v.findViewById(R.id.icon);
		if (mTheme != null) {
			mTheme.themeListViewItemBgNp(v);
			holder.line1.setTextColor(mTheme.getColor("text_list_primary"));
			holder.line2.setTextColor(mTheme.getColor("text_list_secondary"));
		}
		v.setTag(holder);
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final ViewHolder holder = (ViewHolder) view.getTag();
		holder.line1.setText(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE)));
		holder.line2.setText(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST)));
		// The handle only means something while rows can be dragged.
		holder.icon.setVisibility(mConstrainted ? View.INVISIBLE : View.VISIBLE);
		final boolean current = mMarkCurrent && (mConstrainted
				? cursor.getLong(0) == MusicUtils.getCurrentAudioId()
				: cursor.getPosition() == MusicUtils.getCurrentPlayPosition());
		holder.line1.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
	}

	static class ViewHolder {
		TextView line1;
		TextView line2;
		ImageView icon;
	}
}
