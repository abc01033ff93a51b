/*
 * Builds a MediaStyle notification for Lollipop and later from the media session held by the
 * remote controls manager, not from the service getters. The constructor reads the session's
 * current playback state and metadata and registers a controller callback, so each later state or
 * metadata change rebuilds the notification through OnBuildFromMetadata. Two flags gate
 * rebuilding: isEnabled turns on at the first explicit build or the first playing state, and
 * isCanceled is set by killNotification and cleared by the next OnBuildNotification, so session
 * events after a kill post nothing.
 */
package com.ellevik.player;

import android.annotation.TargetApi;
import android.app.Notification;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;

import com.ellevik.player.remotecontrols.RemoteControlsManager;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NotificationHelper21 extends NotificationHelper {
	private RemoteControlsManager mRemotes;
	private boolean isEnabled;
	private boolean isCanceled;
	private MediaSession mSession;
	private MediaController mController;
	private PlaybackState mState;
	private MediaMetadata mData;
	private final MediaController.Callback mCallback = new MediaController.Callback() {
		@Override
		public void onPlaybackStateChanged(PlaybackState state) {
			super.onPlaybackStateChanged(state);
			mState = state;
			if (!isEnabled)
				isEnabled = state != null && state.getState() == PlaybackState.STATE_PLAYING;
			OnBuildFromMetadata();
		}

		@Override
		public void onMetadataChanged(MediaMetadata metadata) {
			super.onMetadataChanged(metadata);
			mData = metadata;
			OnBuildFromMetadata();
		}

		@Override
		public void onSessionDestroyed() {
			super.onSessionDestroyed();
			// Unregistering stops a destroyed session's controller from calling back.
			mController.unregisterCallback(this);
		}
	};

	public NotificationHelper21(MediaPlaybackService s, RemoteControlsManager manager){
		super(s);
		mRemotes = manager;
		mSession = (MediaSession) mRemotes.getSession();
		mController = mSession.getController();
		mState = mController.getPlaybackState();
		mData = mController.getMetadata();
		mController.registerCallback(mCallback);
	}

	@Override
	public void OnBuildNotification(){
		isCanceled = false;
		if(!isEnabled)
			isEnabled = true;
		OnBuildFromMetadata();
	}

	/**
	 * Left empty because play state changes already arrive through the session callback, which
	 * rebuilds the whole notification.
	 */
	@Override
	public void OnUpdatePlayState(){
		// Nothing
	}

	@Override
	public void killNotification(){
		super.killNotification();
		isCanceled = true;
	}

	private void OnBuildFromMetadata(){
		// Nothing is posted after a kill, before enabling, or while either metadata or state is
		// still unknown.
		if(isCanceled || !isEnabled || mData == null || mState == null)
			return;

		boolean isPlaying = mState.getState() == PlaybackState.STATE_PLAYING;
		Notification.Builder builder = new Notification.Builder(mService);
		builder.setShowWhen(false);
		builder.setSmallIcon(R.drawable.stat_noty_mp);
		// Previous
		builder.addAction(R.drawable.notification_panel_prev, "previous", super.retreivePlaybackActions(3));
		// Play/Pause
		if(isPlaying)
			builder.addAction(R.drawable.notification_panel_pause, "pause", super.retreivePlaybackActions(1));
		else
			builder.addAction(R.drawable.notification_panel_play, "play", super.retreivePlaybackActions(1));

		builder.addAction(R.drawable.notification_panel_next, "next", super.retreivePlaybackActions(2));
		if(mSettings.showLClose())
			builder.addAction(R.drawable.notification_panel_stop, "stop", super.retreivePlaybackActions(4));
		if(mSettings.showNotyFloat())
			builder.addAction(R.drawable.ic_ab_multiwindow_enabled, "floating player", super.retreivePlaybackActions(5));
		// Default accent; the color is only applied when it differs from this value
		int accentColor = 0x444444;
		// Actions are added as previous, play/pause, next, then the optional stop and float, so
		// compact indices 1 and 2 are always play/pause and next.
		builder.setStyle(new Notification.MediaStyle()
				.setMediaSession(mSession.getSessionToken())
				.setShowActionsInCompactView(1,2)); // play, next
		builder.setContentTitle(mData.containsKey(MediaMetadata.METADATA_KEY_TITLE) ? mData.getString(MediaMetadata.METADATA_KEY_TITLE) : "");
		// The text becomes "artist album". With only an artist it keeps a trailing space, and with
		// neither key it is empty.
		StringBuilder content = new StringBuilder();
		if(mData.containsKey(MediaMetadata.METADATA_KEY_ARTIST)){
			content.append(mData.getString(MediaMetadata.METADATA_KEY_ARTIST));
			content.append(" ");
		}
		if(mData.containsKey(MediaMetadata.METADATA_KEY_ALBUM))
			content.append(mData.getString(MediaMetadata.METADATA_KEY_ALBUM));
		builder.setContentText(content.toString());		
		if(mData.containsKey(MediaMetadata.METADATA_KEY_ART)){
			Bitmap albumArt = mData.getBitmap(MediaMetadata.METADATA_KEY_ART);
			if(albumArt != null && !albumArt.isRecycled()){
				builder.setLargeIcon(albumArt);
				// Colour comes from the metadata long, cast to int. It is read only when usable
				// art is present and colorizing is enabled.
				if(mSettings.LNotyColorize() && mData.containsKey(RemoteControlsManager.METADATA_KEY_ART_COLOR))
					accentColor = (int) mData.getLong(RemoteControlsManager.METADATA_KEY_ART_COLOR);
			}
		}
		if(accentColor != 0x444444)
			builder.setColor(accentColor);
		builder.setContentIntent(getPendingIntent());
		builder.setVisibility(Notification.VISIBILITY_PUBLIC);
		mNotification = builder.build();
		// Same foreground or plain-notify split as the base updatePlayState.
		if (isPlaying)
			mService.startForeground(PLAYBACKSERVICE_STATUS, mNotification);
		else
			mNotificationManager.notify(PLAYBACKSERVICE_STATUS, mNotification);
	}
}
