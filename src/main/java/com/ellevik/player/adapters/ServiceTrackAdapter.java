package com.ellevik.player.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.provider.MediaStore;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ellevik.player.MediaPlaybackService;
import com.ellevik.player.R;

/**
 * Queue rows in the service's floating player. Row i is queue position i; the current track, read
 * from the service at bind time, is bold, and a tap on a row plays that position.
 */
public class ServiceTrackAdapter extends SimpleCursorAdapter {

	private final MediaPlaybackService mService;

	public ServiceTrackAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		mService = context instanceof MediaPlaybackService ? (MediaPlaybackService) context : null;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View v = super.newView(context, cursor, parent);
		final ViewHolder holder = new ViewHolder();
		holder.line1 = (TextView) v.findViewById(R.id.line1);
		holder.line2 = (TextView) v.findViewById(R.id.line2);
		// Light text, as elsewhere in the floating player, on its dark background.
		holder.line1.setTextColor(0xFFFFFFFF);
		holder.line2.setTextColor(0xB3FFFFFF);
		v.findViewById(R.id.icon).setVisibility(View.GONE);
		v.setTag(holder);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mService != null)
					mService.setQueuePosition(((ViewHolder) view.getTag()).position);
			}
		});
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final ViewHolder holder = (ViewHolder) view.getTag();
		holder.position = cursor.getPosition();
		holder.line1.setText(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE)));
		holder.line2.setText(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST)));
		final boolean current = mService != null && holder.position == mService.getQueuePosition();
		holder.line1.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
	}

	static class ViewHolder {
		TextView line1;
		TextView line2;
		int position;
	}
}
