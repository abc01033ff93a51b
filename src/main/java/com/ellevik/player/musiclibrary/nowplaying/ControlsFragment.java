/*
 * Connects the views of audio_controls to MusicUtils.sService. Update() reads play state and
 * modes, then runs mRefresh, which redraws the times and bar and posts itself again only while
 * mPaused is false and mIsPlaying is true. onResume calls Update(), onPause drops the pending
 * refresh and setPaused() stops the loop. Broadcasts lead to Update() or updateModes(), and while
 * the user drags the bar mPosOverride holds the dragged position until release.
 */
package com.ellevik.player.musiclibrary.nowplaying;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ellevik.player.IMediaPlaybackService;
import com.ellevik.player.MediaPlaybackService;
import com.ellevik.player.R;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.musiclibrary.MusicServiceActivity;

/**
 * Playback controls of the player screen: play/pause, previous, next, shuffle, repeat and the
 * seek bar with elapsed and total time. The bar runs 0..1000. While the parent PlayerFragment
 * animates nothing is read; Update() starts the time refresh loop and setPaused() stops it.
 */
public class ControlsFragment extends Fragment implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener, MusicServiceActivity.MusicEventListener {

	private ImageButton mPlay;
	private ImageButton mShuffle;
	private ImageButton mRepeat;
	private SeekBar mProgress;
	private TextView mCurrentTime;
	private TextView mTotalTime;
	/**
	 * Posts mRefresh on the looper of the thread that creates the fragment, the main thread for a
	 * fragment.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Starts true so no refresh is posted before the first Update().
	 */
	private boolean mPaused = true;
	private boolean mIsPlaying;
	/**
	 * Position shown while the user drags the bar; -1 means none.
	 */
	private long mPosOverride = -1;
	/**
	 * Time of the last seek sent while dragging, from SystemClock.elapsedRealtime().
	 */
	private long mLastSeekEventTime;

	public ControlsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.audio_controls, container, false);
		mPlay = (ImageButton) view.findViewById(R.id.control_play);
		mShuffle = (ImageButton) view.findViewById(R.id.control_shuffle);
		mRepeat = (ImageButton) view.findViewById(R.id.control_repeat);
		mCurrentTime = (TextView) view.findViewById(R.id.time_current);
		mTotalTime = (TextView) view.findViewById(R.id.time_total);
		mProgress = (SeekBar) view.findViewById(android.R.id.progress);
		// Progress is the position in thousandths of the track: progress = 1000 * pos / duration.
		mProgress.setMax(1000);
		mProgress.setOnSeekBarChangeListener(this);
		mPlay.setOnClickListener(this);
		mShuffle.setOnClickListener(this);
		mRepeat.setOnClickListener(this);
		view.findViewById(R.id.control_prev).setOnClickListener(this);
		view.findViewById(R.id.control_next).setOnClickListener(this);
		((MusicServiceActivity) getActivity()).registerMusicListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		Update();
	}

	@Override
	public void onPause() {
		super.onPause();
		mHandler.removeCallbacks(mRefresh);
	}

	@Override
	public void onDestroyView() {
		((MusicServiceActivity) getActivity()).unregisterMusicListener(this);
		// Stops the loop so no refresh runs against the views being torn down.
		setPaused();
		super.onDestroyView();
	}

	private boolean isParentAnimating() {
		// A parent, when there is one, is taken to be a PlayerFragment; with no parent this
		// returns false.
		final PlayerFragment playerFragment = (PlayerFragment) getParentFragment();
		return playerFragment != null && playerFragment.isAnimating();
	}

	/**
	 * Re-reads play state, modes and position, and restarts the refresh loop while playing.
	 */
	void Update() {
		final IMediaPlaybackService service = MusicUtils.sService;
		// Nothing is read before the view exists, before the service is bound or during the
		// parent's animation; mPaused is then left as it was.
		if (mPlay == null || service == null || isParentAnimating())
			return;
		// Clearing mPaused lets mRefresh post itself again.
		mPaused = false;
		try {
			// If the call fails mIsPlaying keeps its last value.
			mIsPlaying = service.isPlaying();
		} catch (Exception ignored) {}
		mPlay.setImageResource(mIsPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
		updateModes();
		// Removing first keeps a single refresh chain when Update() is called repeatedly.
		mHandler.removeCallbacks(mRefresh);
		mRefresh.run();
	}

	void setPaused() {
		mPaused = true;
		mHandler.removeCallbacks(mRefresh);
	}

	/**
	 * Shuffle and repeat show their state by opacity; repeat of the current track has its own icon.
	 */
	private void updateModes() {
		// Used when the service calls fail, showing both buttons as off.
		int shuffle = MediaPlaybackService.SHUFFLE_NONE;
		int repeat = MediaPlaybackService.REPEAT_NONE;
		try {
			shuffle = MusicUtils.sService.getShuffleMode();
			repeat = MusicUtils.sService.getRepeatMode();
		} catch (Exception ignored) {}
		// 1 means on, 0.4 dims the button for off.
		mShuffle.setAlpha(shuffle != MediaPlaybackService.SHUFFLE_NONE ? 1f : 0.4f);
		mRepeat.setAlpha(repeat != MediaPlaybackService.REPEAT_NONE ? 1f : 0.4f);
		mRepeat.setImageResource(repeat == MediaPlaybackService.REPEAT_CURRENT
				? android.R.drawable.ic_menu_revert : android.R.drawable.ic_menu_rotate);
	}

	private final Runnable mRefresh = new Runnable() {
		public void run() {
			final long next = refreshCurrentTime();
			// When paused or stopped the one refresh above shows the still position and no further
			// refresh is posted.
			if (!mPaused && mIsPlaying)
				mHandler.postDelayed(this, next);
		}
	};

	/**
	 * Returns the delay until the next refresh.
	 */
	private long refreshCurrentTime() {
		try {
			// While dragging, the dragged position is shown instead of the service's.
			final long pos = mPosOverride < 0 ? MusicUtils.sService.position() : mPosOverride;
			final long dur = MusicUtils.sService.duration();
			// Example: pos 90000 ms of dur 180000 ms gives 500; a zero or unknown duration or
			// negative position gives 0.
			mProgress.setProgress(pos >= 0 && dur > 0 ? (int) (1000 * pos / dur) : 0);
			// formatElapsedTime takes seconds, hence the division of milliseconds by 1000.
			mCurrentTime.setText(DateUtils.formatElapsedTime(Math.max(pos, 0) / 1000));
			mTotalTime.setText(DateUtils.formatElapsedTime(Math.max(dur, 0) / 1000));
			// The next whole second, or sooner when the bar would move by a pixel first.
			final int width = mProgress.getWidth() > 0 ? mProgress.getWidth() : 320;
			// Example: pos 12300 ms leaves 700 ms to the next second; dur 180000 ms on a 600 px
			// bar is 300 ms per pixel, so the delay is 300, and never less than 20.
			return Math.max(20, Math.min(1000 - Math.max(pos, 0) % 1000, dur / width));
		} catch (Exception e) {
			// Any service failure, including an unbound service, retries in half a second.
			return 500;
		}
	}

	@Override
	public void onClick(View v) {
		final IMediaPlaybackService service = MusicUtils.sService;
		// Clicks before the service binds do nothing.
		if (service == null)
			return;
		try {
			switch (v.getId()) {
			case R.id.control_play:
				if (service.isPlaying())
					service.pause();
				else
					service.play();
				// Only play/pause redraws at once; prev and next leave the display to the
				// broadcasts handled in dispatchDataUpdate.
				Update();
				break;
			case R.id.control_prev:
				service.prev();
				break;
			case R.id.control_next:
				service.next();
				break;
			case R.id.control_shuffle:
				// Any shuffle mode turns off; off turns normal shuffle on.
				service.setShuffleMode(service.getShuffleMode() != MediaPlaybackService.SHUFFLE_NONE
						? MediaPlaybackService.SHUFFLE_NONE : MediaPlaybackService.SHUFFLE_NORMAL);
				updateModes();
				break;
			case R.id.control_repeat:
				// Off, then all, then the current track, then off again.
				final int repeat = service.getRepeatMode();
				service.setRepeatMode(repeat == MediaPlaybackService.REPEAT_NONE ? MediaPlaybackService.REPEAT_ALL
						: repeat == MediaPlaybackService.REPEAT_ALL ? MediaPlaybackService.REPEAT_CURRENT
						: MediaPlaybackService.REPEAT_NONE);
				updateModes();
				break;
			}
		} catch (Exception ignored) {}
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
		// Resetting to 0 lets the first change of a new drag seek at once.
		mLastSeekEventTime = 0;
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
		if (!fromuser || MusicUtils.sService == null)
			return;
		final long now = SystemClock.elapsedRealtime();
		// Dragging sends at most one seek per 250 ms.
		if (now - mLastSeekEventTime > 250) {
			mLastSeekEventTime = now;
			try {
				// Example: duration 200000 ms and progress 250 seek to 50000 ms.
				mPosOverride = MusicUtils.sService.duration() * progress / 1000;
				MusicUtils.sService.seek(mPosOverride);
			} catch (Exception ignored) {}
			// While playing the loop redraws; when paused the times are redrawn once here.
			if (!mIsPlaying)
				refreshCurrentTime();
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
		// Release drops the override and restarts the loop on the service's real position.
		mPosOverride = -1;
		Update();
	}

	@Override
	public void dispatchServiceBound() {
		Update();
	}

	@Override
	public void dispatchDataUpdate(Intent intent, String what) {
		// Broadcasts during the parent's animation or before the view exists are ignored.
		if (isParentAnimating() || mPlay == null)
			return;
		if (MediaPlaybackService.PLAYSTATE_CHANGED.equals(what)
				|| MediaPlaybackService.META_CHANGED.equals(what))
			Update();
		else if (MediaPlaybackService.REPEATMODE_CHANGED.equals(what)
				|| MediaPlaybackService.SHUFFLEMODE_CHANGED.equals(what))
			updateModes();
	}
}
