package com.ellevik.player.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellevik.player.R;
import com.ellevik.player.cache.ImageFetcher;
import com.ellevik.player.classes.Utils;
import com.ellevik.player.musicfold.MusFileFold;
import com.ellevik.player.uicomponents.drawables.RoundShadowBitmapDrawable;

/**
 * Folders and tracks of the folder views: the name, the path below it and a round image. A tap on
 * the image goes to the OnInternalItemsClickListener with the image view and the row position;
 * the ".." row has none.
 */
public class MusicFoldersAdapter extends ArrayAdapter<MusFileFold> implements View.OnClickListener {

	public interface OnInternalItemsClickListener {
		void OnClicked(View v, int position);
	}

	private final int mLayout;
	private final ImageFetcher mFetcher;
	private Bitmap mFolderArt, mFileArt;
	private OnInternalItemsClickListener mListener;

	public MusicFoldersAdapter(Context context, int rowLayout) {
		super(context, rowLayout);
		mLayout = rowLayout;
		mFetcher = Utils.getImageFetcher((FragmentActivity) context);
	}

	public void setOnInternalItemsClickListener(OnInternalItemsClickListener listener) {
		mListener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(mLayout, parent, false);
		MusFileFold item = getItem(position);
		boolean up = "..".equals(item.getName());
		((TextView) row.findViewById(R.id.line1)).setText(item.getName());
		TextView line2 = (TextView) row.findViewById(R.id.line2);
		line2.setVisibility(up ? View.GONE : View.VISIBLE);
		line2.setText(item.getDisplayPath());
		// One placeholder for folders and one for tracks, made once.
		if (mFolderArt == null) {
			mFolderArt = mFetcher.getPseudoRandomDefaultArtwork("folder");
			mFileArt = mFetcher.getPseudoRandomDefaultArtwork("track");
		}
		ImageView icon = (ImageView) row.findViewById(R.id.icon);
		icon.setImageDrawable(new RoundShadowBitmapDrawable(getContext().getResources(),
				item.isFolder() ? mFolderArt : mFileArt));
		icon.setTag(position);
		icon.setOnClickListener(up ? null : this);
		icon.setClickable(!up);
		return row;
	}

	@Override
	public void onClick(View v) {
		if (mListener != null)
			mListener.OnClicked(v, (Integer) v.getTag());
	}
}
