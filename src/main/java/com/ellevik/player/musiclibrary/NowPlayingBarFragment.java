/*
 * Builds the bar's views in code and keeps them in step with the playback service through
 * update(), which reads track name, artist and play state from MusicUtils.sService and loads the
 * current artwork. update() runs when the view is created, when the service binds and on meta or
 * play-state broadcasts, which arrive only while the fragment is registered with a
 * MusicServiceActivity between onActivityCreated and onDestroy. The play button sends a toggle
 * intent to the service, and a tap anywhere else on the bar opens the player when a track is
 * loaded.
 */
package com.ellevik.player.musiclibrary;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellevik.player.MediaPlaybackService;
import com.ellevik.player.R;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.classes.Utils;
import com.ellevik.player.themes.Themer;

/**
 * The bar under the library: art, title and artist of the current track and a play/pause button.
 * A tap opens the player. It is placed by the np_bar fragment tag of base_music_player and is no
 * pager page, so rebuilding the tabs leaves it in place.
 */
public class NowPlayingBarFragment extends Fragment implements
		MusicServiceActivity.MusicEventListener, View.OnClickListener {

	private ImageView mArt;
	private TextView mTitle;
	private TextView mArtist;
	private ImageButton mPlay;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context ctx = getActivity();
		// One size drives the layout: art and button are this wide and as tall as the bar, and the
		// text column gets a quarter of it as side padding, e.g. 64 px gives 16 px on each side.
		int size = ctx.getResources().getDimensionPixelSize(R.dimen.list_item_height);
		LinearLayout root = new LinearLayout(ctx);
		root.setGravity(Gravity.CENTER_VERTICAL);
		mArt = new ImageView(ctx);
		mArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
		root.addView(mArt, new LinearLayout.LayoutParams(size, ViewGroup.LayoutParams.MATCH_PARENT));
		LinearLayout texts = new LinearLayout(ctx);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setPadding(size / 4, 0, size / 4, 0);
		mTitle = new TextView(ctx);
		mArtist = new TextView(ctx);
		for (TextView tv : new TextView[] { mTitle, mArtist }) {
			tv.setSingleLine();
			tv.setEllipsize(TextUtils.TruncateAt.END);
			texts.addView(tv);
		}
		if (ctx instanceof Themer.Themeable) {
			Themer t = ((Themer.Themeable) ctx).getThemer();
			mTitle.setTextColor(t.getColor("text_color_primary"));
			mArtist.setTextColor(t.getColor("text_color_secondary"));
		}
		// Width 0 with weight 1 makes the text column take all the room left between the art and
		// the button.
		root.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		mPlay = new ImageButton(ctx);
		// Clearing the background leaves only the play/pause icon, without the default button
		// frame.
		Utils.setBackgroundDrawableCompat(mPlay, null);
		root.addView(mPlay, new LinearLayout.LayoutParams(size, ViewGroup.LayoutParams.MATCH_PARENT));
		// The bar and the button share one listener; onClick tells them apart by comparing the
		// view with mPlay.
		root.setOnClickListener(this);
		mPlay.setOnClickListener(this);
		// Runs here because the views now exist; update() returns early while mTitle is still
		// null.
		update();
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Only a MusicServiceActivity host gets the bar registered; in any other activity it is
		// filled only when its view is created.
		if (getActivity() instanceof MusicServiceActivity)
			((MusicServiceActivity) getActivity()).registerMusicListener(this);
	}

	@Override
	public void onDestroy() {
		if (getActivity() instanceof MusicServiceActivity)
			((MusicServiceActivity) getActivity()).unregisterMusicListener(this);
		super.onDestroy();
	}

	/**
	 * The shared element the player leaves to.
	 */
	public ImageView getArtView() {
		return mArt;
	}

	@Override
	public void onClick(View v) {
		if (v == mPlay) {
			// The icon is not switched here; it changes on the next update(), e.g. after a
			// play-state broadcast.
			Intent toggle = new Intent(MediaPlaybackService.TOGGLEPAUSE_ACTION);
			// The explicit component makes the intent go to MediaPlaybackService of this app.
			toggle.setComponent(new ComponentName(getActivity(), MediaPlaybackService.class));
			getActivity().startService(toggle);
		} else if (MusicUtils.getCurrentAudioId() >= 0) {
			// Only a loaded track gives the player something to show.
			if (getActivity() instanceof MusicPlayerActivity)
				((MusicPlayerActivity) getActivity()).animateToPlayer(mArt);
			else
				startActivity(new Intent(MusicPlayerActivity.PLAYER_INTENT).setClass(getActivity(),
						MusicPlayerActivity.class));
		}
	}

	@Override
	public void dispatchServiceBound() {
		update();
	}

	@Override
	public void dispatchDataUpdate(Intent intent, String action) {
		// Any other broadcast leaves the bar as it is.
		if (MediaPlaybackService.META_CHANGED.equals(action)
				|| MediaPlaybackService.PLAYSTATE_CHANGED.equals(action))
			update();
	}

	private void update() {
		// Skips the call before the views exist and once the fragment has no activity, since
		// getString and the image fetcher need one.
		if (mTitle == null || getActivity() == null)
			return;
		// Both stay null while the service is unbound or the call fails, which clears both lines
		// and the art.
		String title = null, artist = null;
		if (MusicUtils.sService != null) {
			try {
				title = MusicUtils.sService.getTrackName();
				artist = MusicUtils.sService.getArtistName();
			} catch (RemoteException e) {
				// Unbound meanwhile: shown as nothing playing.
			}
		}
		// MediaStore's placeholder for a missing artist is replaced by the app's own text; a null
		// artist stays null.
		if (artist != null && artist.equals(android.provider.MediaStore.UNKNOWN_STRING))
			artist = getString(R.string.unknown_artist_name);
		mTitle.setText(title);
		mArtist.setText(artist);
		// The built-in theme's bar is light, so the dark (_light) icons keep the button visible.
		mPlay.setImageResource(MusicUtils.isPlaying() ? R.drawable.notification_panel_pause_light
				: R.drawable.notification_panel_play_light);
		// A null title is taken as no track loaded, so the art is cleared instead of fetched.
		if (title != null)
			Utils.getImageFetcher(getActivity()).loadCurrentArtwork(mArt);
		else
			mArt.setImageDrawable(null);
	}
}
