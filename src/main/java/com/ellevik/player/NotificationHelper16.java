/*
 * Extends the base notification helper for Jelly Bean and later by adding an expanded big content
 * view next to the collapsed template. buildNotification builds the collapsed notification as the
 * base class does. Unless the service is in floating mode with donotexpandnotificationfloat on, it
 * then attaches a second RemoteViews as bigContentView, with its own buttons and three text lines,
 * before going foreground. updatePlayState keeps the play/pause icons of both views in step and
 * re-posts the notification.
 */
package com.ellevik.player;

import android.annotation.TargetApi;
import android.app.Notification;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class NotificationHelper16 extends NotificationHelper{
	/**
	 * Stays null until a build attaches an expanded view. A later build that skips the expansion
	 * does not clear it.
	 */
	private RemoteViews mExpandedView;

	public NotificationHelper16(MediaPlaybackService s) {
		super(s);
	}

	/**
	 * Same steps as the base build, but it uses build() with an explicit default priority and may
	 * add the expanded view before startForeground.
	 */
	@Override
	void buildNotification(String albumName, String artistName, String trackName, Long albumId, Bitmap albumArt, boolean isPlaying){
		mNotificationTemplate = new RemoteViews(mService.getPackageName(), R.layout.notification);
		initCollapsedLayout(trackName, artistName, albumArt);
		mNotification = new Notification.Builder(mService)
		.setSmallIcon(R.drawable.stat_noty_mp)
		.setContentIntent(getPendingIntent())	
		.setPriority(Notification.PRIORITY_DEFAULT)
		.setContent(mNotificationTemplate)
		.build();
		initPlaybackActions(isPlaying);
		// Expansion is skipped only when floating mode is active and the setting is on. For
		// example, floating mode on with the setting off still expands.
		if(!mService.getFloatingMode() || !mSettings.donotexpandnotificationfloat()){
			mExpandedView = new RemoteViews(mService.getPackageName(), R.layout.notification_expanded);
			// The view is attached before its buttons and text are filled in. This works because
			// the same object is posted by startForeground below.
			mNotification.bigContentView = mExpandedView;
			initExpandedPlaybackActions(isPlaying);
			initExpandedLayout(trackName, artistName, albumName, albumArt);
		}
		mService.startForeground(PLAYBACKSERVICE_STATUS, mNotification);
	}

	@Override
	void updatePlayState(boolean isPlaying) {
		if (mNotification == null || mNotificationManager == null)
			return;

		boolean inverted = mSettings.isNotyControlsInverted();
		if(mNotificationTemplate != null){
			if(!inverted){
				mNotificationTemplate.setImageViewResource(R.id.notification_base_play, isPlaying ? R.drawable.notification_panel_pause: R.drawable.notification_panel_play);
			}
			else{
				mNotificationTemplate.setImageViewResource(R.id.notification_base_play, isPlaying ? R.drawable.notification_panel_pause_light: R.drawable.notification_panel_play_light);
			}
		}

		// The !isPlaying form picks the same icons as the collapsed branch above: pause while
		// playing, play otherwise.
		if(mExpandedView != null){
			if(!inverted){
				mExpandedView.setImageViewResource(R.id.notification_expanded_base_play, !isPlaying ? R.drawable.notification_panel_play: R.drawable.notification_panel_pause);
			}
			else{
				mExpandedView.setImageViewResource(R.id.notification_expanded_base_play, !isPlaying ? R.drawable.notification_panel_play_light: R.drawable.notification_panel_pause_light);
			}
		}

		if (isPlaying)
			mService.startForeground(PLAYBACKSERVICE_STATUS, mNotification);
		else
			mNotificationManager.notify(PLAYBACKSERVICE_STATUS, mNotification);
	}

	/**
	 * Mirrors initPlaybackActions on the notification_expanded_* ids with the same action codes 1
	 * to 5 and the same invert rule.
	 */
	private void initExpandedPlaybackActions(boolean isPlaying) {
		boolean invert = mSettings.isNotyControlsInverted();
		mExpandedView.setOnClickPendingIntent(R.id.notification_expanded_base_play, retreivePlaybackActions(1));
		mExpandedView.setOnClickPendingIntent(R.id.notification_expanded_base_next, retreivePlaybackActions(2));
		mExpandedView.setImageViewResource(R.id.notification_expanded_base_next, !invert ? R.drawable.notification_panel_next : R.drawable.notification_panel_next_light);
		mExpandedView.setOnClickPendingIntent(R.id.notification_expanded_base_previous, retreivePlaybackActions(3));
		mExpandedView.setImageViewResource(R.id.notification_expanded_base_previous, !invert ? R.drawable.notification_panel_prev : R.drawable.notification_panel_prev_light);
		mExpandedView.setOnClickPendingIntent(R.id.notification_expanded_base_stop, retreivePlaybackActions(4));
		mExpandedView.setImageViewResource(R.id.notification_expanded_base_stop, !invert ? R.drawable.notification_panel_stop : R.drawable.notification_panel_stop_light);
		if (!invert)
			mExpandedView.setImageViewResource(R.id.notification_expanded_base_play, isPlaying ? R.drawable.notification_panel_pause: R.drawable.notification_panel_play);
		else
			mExpandedView.setImageViewResource(R.id.notification_expanded_base_play, isPlaying ? R.drawable.notification_panel_pause_light: R.drawable.notification_panel_play_light);
		if(mSettings.showNotyFloat()){
			mExpandedView.setViewVisibility(R.id.notification_expanded_base_float, View.VISIBLE);
			mExpandedView.setImageViewResource(R.id.notification_expanded_base_float, !invert ? R.drawable.ic_ab_multiwindow_enabled : R.drawable.ic_ab_multiwindow_enabled_light);
			mExpandedView.setOnClickPendingIntent(R.id.notification_expanded_base_float, retreivePlaybackActions(5));
		}
		else{
			mExpandedView.setViewVisibility(R.id.notification_expanded_base_float, View.GONE);
		}
	}

	/**
	 * The expanded layout orders track, album, artist, unlike the collapsed layout's artist then
	 * track.
	 */
	private void initExpandedLayout(String trackName, String artistName, String albumName, Bitmap albumArt) {
		mExpandedView.setTextViewText(R.id.notification_expanded_base_line_one, trackName);
		mExpandedView.setTextViewText(R.id.notification_expanded_base_line_two, albumName);
		mExpandedView.setTextViewText(R.id.notification_expanded_base_line_three, artistName);
		if (albumArt != null)
			mExpandedView.setImageViewBitmap(R.id.notification_expanded_base_image, albumArt);
	}
}
