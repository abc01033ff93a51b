package com.ellevik.player.musiclibrary.nowplaying;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ellevik.player.R;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.classes.Utils;
import com.ellevik.player.lyrics.Lyrics;
import com.ellevik.player.lyrics.LyricsManager;
import com.ellevik.player.lyrics.Sentence;
import com.ellevik.player.musiclibrary.MusicServiceActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Lyrics of the current track. A .lrc file beside the track (same name, other extension) is shown
 * line by line in time with playback; otherwise the unsynchronised lyrics of the file's ID3v2 tag
 * are shown whole.
 */
public class LiricsFragment extends Fragment implements MusicServiceActivity.MusicEventListener {

	private TextView mText;
	private String mPath;
	private Lyrics mLyrics;
	private LoadTask mTask;
	private final Handler mHandler = new Handler();

	public LiricsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.lyrics, container, false);
		mText = (TextView) view.findViewById(R.id.lyrics_text);
		onMetaChanged();
		((MusicServiceActivity) getActivity()).registerMusicListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		follow();
	}

	@Override
	public void onPause() {
		super.onPause();
		mHandler.removeCallbacks(mFollow);
	}

	@Override
	public void onDestroyView() {
		((MusicServiceActivity) getActivity()).unregisterMusicListener(this);
		if (mTask != null)
			mTask.cancel(false);
		mHandler.removeCallbacks(mFollow);
		super.onDestroyView();
	}

	/**
	 * Reloads the lyrics for the track now playing. Before the view exists onCreateView loads them.
	 */
	void onMetaChanged() {
		if (mText == null)
			return;
		if (mTask != null)
			mTask.cancel(false);
		mHandler.removeCallbacks(mFollow);
		mLyrics = null;
		mText.setText(null);
		mPath = null;
		try {
			mPath = MusicUtils.sService.getPath();
		} catch (Exception ignored) {}
		mTask = new LoadTask();
		Utils.execute(false, mTask, mPath);
	}

	/**
	 * A fragment made while the service was unbound (restored) loads once it binds; track changes
	 * come through onMetaChanged.
	 */
	@Override
	public void dispatchServiceBound() {
		if (mPath == null)
			onMetaChanged();
	}

	@Override
	public void dispatchDataUpdate(Intent intent, String what) {
	}

	private void show(Lyrics lyrics) {
		mLyrics = lyrics;
		if (lyrics == null || lyrics.isEmpty())
			mText.setText(R.string.lyrics_not_found);
		else if (lyrics.isTimeSync()) {
			if (isResumed())
				follow();
		} else
			mText.setText(lyrics.getAllText());
	}

	private void follow() {
		mHandler.removeCallbacks(mFollow);
		mHandler.post(mFollow);
	}

	/**
	 * Shows the line for the playback position and comes back when it ends, or within half a
	 * second so seeks and pauses are followed.
	 */
	private final Runnable mFollow = new Runnable() {
		public void run() {
			if (mLyrics == null || !mLyrics.isTimeSync() || MusicUtils.sService == null)
				return;
			long delay = 500;
			try {
				final long pos = MusicUtils.sService.position();
				final Sentence s = mLyrics.findSentence(pos);
				mText.setText(s == null ? null : s.getContent());
				if (s != null)
					delay = Math.max(20, Math.min(delay, s.getToTime() - pos));
			} catch (Exception ignored) {}
			mHandler.postDelayed(this, delay);
		}
	};

	private class LoadTask extends AsyncTask<String, Void, Lyrics> {

		@Override
		protected Lyrics doInBackground(String... params) {
			final String path = params[0];
			if (path == null)
				return null;
			final int dot = path.lastIndexOf('.');
			final File lrc = new File((dot > path.lastIndexOf('/') ? path.substring(0, dot) : path) + ".lrc");
			if (lrc.isFile()) {
				try {
					final InputStream in = new FileInputStream(lrc);
					try {
						final Lyrics lyrics = LyricsManager.createFromLrc(in);
						if (!lyrics.isEmpty())
							return lyrics;
					} finally {
						in.close();
					}
				} catch (Exception ignored) {}
			}
			return LyricsManager.createFromMp3(path);
		}

		@Override
		protected void onPostExecute(Lyrics lyrics) {
			if (!isCancelled() && mText != null)
				show(lyrics);
		}
	}
}
