package com.ellevik.player.remotecontrols;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;

import com.ellevik.player.MediaPlaybackService;
import com.ellevik.player.settings.PrefsHolder;

/**
 * Owns the playback service's MediaSession: the lock screen, media buttons and the Lollipop
 * notification read the track and play state from it, and its transport controls drive the
 * service. The lock-screen prefs pick which fields of the track the session shows.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class RemoteControlsManager {
	/** ARGB accent colour of the art, stored with putLong; not a framework key. */
	public static final String METADATA_KEY_ART_COLOR = "com.ellevik.player.ART_COLOR";
	private static final long ACTIONS = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
			| PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
			| PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_STOP | PlaybackState.ACTION_SEEK_TO;
	private final MediaSession mSession;
	private final PrefsHolder mSettings;
	private String mTrack, mArtist, mAlbum;
	private Bitmap mArt;

	public RemoteControlsManager(final MediaPlaybackService service) {
		mSettings = PrefsHolder.getInstance(service);
		mSession = new MediaSession(service, "EllevikPlayer");
		mSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
		mSession.setCallback(new MediaSession.Callback() {
			@Override
			public void onPlay() {
				service.play();
			}

			@Override
			public void onPause() {
				service.pause();
			}

			@Override
			public void onSkipToNext() {
				service.gotoNext(true);
			}

			@Override
			public void onSkipToPrevious() {
				service.prev();
			}

			@Override
			public void onStop() {
				service.stop();
			}

			@Override
			public void onSeekTo(long pos) {
				service.seek(pos);
			}
		});
		mSession.setActive(mSettings.uselockscreencontrols());
	}

	/** A MediaSession; typed Object for callers that may run before Lollipop. */
	public Object getSession() {
		return mSession;
	}

	/** Turns the lock-screen controls on or off and pushes the fields the prefs now pick. */
	public void setLockscreenEnabled(boolean show) {
		mSession.setActive(show);
		pushMetadata();
	}

	public void updateMetadata(String track, String artist, String album, Bitmap art) {
		mTrack = track;
		mArtist = artist;
		mAlbum = album;
		mArt = art;
		pushMetadata();
	}

	public void updatePlayState(boolean isPlaying, long position) {
		mSession.setPlaybackState(new PlaybackState.Builder().setActions(ACTIONS)
				.setState(isPlaying ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, position, 1.0f)
				.build());
	}

	public void release() {
		mSession.release();
	}

	private void pushMetadata() {
		MediaMetadata.Builder b = new MediaMetadata.Builder();
		if (mSettings.showlockscreensong() && mTrack != null)
			b.putString(MediaMetadata.METADATA_KEY_TITLE, mTrack);
		if (mSettings.showlockscreenartist() && mArtist != null)
			b.putString(MediaMetadata.METADATA_KEY_ARTIST, mArtist);
		if (mSettings.showlockscreenalbum() && mAlbum != null)
			b.putString(MediaMetadata.METADATA_KEY_ALBUM, mAlbum);
		if (mSettings.showlockscreenalbumart() && mArt != null) {
			b.putBitmap(MediaMetadata.METADATA_KEY_ART, mArt);
			// The art scaled to one pixel gives its average colour.
			b.putLong(METADATA_KEY_ART_COLOR, Bitmap.createScaledBitmap(mArt, 1, 1, true).getPixel(0, 0) | 0xff000000);
		}
		mSession.setMetadata(b.build());
	}
}
