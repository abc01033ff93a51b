/*
 * Builds and updates the playback service's foreground notification from the service's current
 * track data. A factory picks a subclass by platform level. OnBuildNotification reads album,
 * artist, track, art and play state from the service, then buildNotification fills a custom
 * RemoteViews layout, wires its buttons to PendingIntents that send command actions back to the
 * service, and puts the service in the foreground. updatePlayState later swaps the play/pause icon
 * on the kept template and re-posts the same notification, so it does nothing until a build has
 * run. killNotification drops foreground state and clears the notification.
 */
package com.ellevik.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.classes.Utils;
import com.ellevik.player.remotecontrols.RemoteControlsManager;
import com.ellevik.player.settings.PrefsHolder;

public class NotificationHelper {
	/**
	 * One id serves both startForeground and notify, so each call replaces the same posted
	 * notification rather than adding another.
	 */
	protected static final int PLAYBACKSERVICE_STATUS = 1;
	protected RemoteViews mNotificationTemplate;
	protected Notification mNotification = null;
	protected final MediaPlaybackService mService;
	PrefsHolder mSettings;
	protected final NotificationManager mNotificationManager;

	public NotificationHelper(MediaPlaybackService s) {
		mService = s;
		mSettings = PrefsHolder.getInstance(mService);
		mNotificationManager = (NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Lollipop and newer get the session-based helper, which needs the remote controls manager.
	 * Jelly Bean and newer get the helper with an expanded view. Older releases use this base
	 * class.
	 */
	public static NotificationHelper getCompatibleInstance(MediaPlaybackService s, RemoteControlsManager manager) {
		return Utils.hasLollipop() ? new NotificationHelper21(s, manager)
						: MusicUtils.hasJellyBean() ? new NotificationHelper16(s)
								: new NotificationHelper(s);
	}

	public void OnBuildNotification() {
		buildNotification(mService.getAlbumName(), mService.getArtistName(), mService.getTrackName(),
				mService.getAlbumId(), mService.getAlbumArt(), mService.isPlaying());
	}

	/**
	 * The template is created first because initCollapsedLayout and initPlaybackActions both write
	 * into it. The buttons are wired after the Notification is built, which still takes effect
	 * because the Notification holds this same RemoteViews object when startForeground posts it.
	 */
	void buildNotification(String albumName, String artistName, String trackName, Long albumId, Bitmap albumArt,
			boolean isPlaying) {
		mNotificationTemplate = new RemoteViews(mService.getPackageName(), R.layout.notification);
		initCollapsedLayout(trackName, artistName, albumArt);
		mNotification = new Notification.Builder(mService)
		.setSmallIcon(R.drawable.stat_noty_mp)
		.setContentIntent(getPendingIntent())
		.setContent(mNotificationTemplate)	
		.getNotification();
		initPlaybackActions(isPlaying);
		mService.startForeground(PLAYBACKSERVICE_STATUS, mNotification);
	}

	/**
	 * stopForeground(true) removes the foreground notification, and cancelAll also clears one
	 * posted through notify while paused. Nulling mNotification makes later updatePlayState calls
	 * return early until the next build.
	 */
	public void killNotification(){
		mService.stopForeground(true);
		mNotificationManager.cancelAll();
		mNotification = null;
	}

	public void OnUpdatePlayState() {
		updatePlayState(mService.isPlaying());
	}

	/**
	 * While playing, startForeground re-posts the notification and keeps the service in the
	 * foreground. When paused, notify only refreshes it and no stopForeground is called here.
	 */
	void updatePlayState(boolean isPlaying) {
		if (mNotification == null || mNotificationManager == null)
			return;

		if(mNotificationTemplate != null){
			// The inverted setting selects the _light drawable variants, the same choice
			// initPlaybackActions makes, so the play icon matches the other buttons.
			if(!mSettings.isNotyControlsInverted()){
				mNotificationTemplate.setImageViewResource(R.id.notification_base_play, isPlaying ? R.drawable.notification_panel_pause: R.drawable.notification_panel_play);
			}
			else{
				mNotificationTemplate.setImageViewResource(R.id.notification_base_play, isPlaying ? R.drawable.notification_panel_pause_light: R.drawable.notification_panel_play_light);
			}
		}

		if (isPlaying)
			mService.startForeground(PLAYBACKSERVICE_STATUS, mNotification);
		else
			mNotificationManager.notify(PLAYBACKSERVICE_STATUS, mNotification);
	}

	/**
	 * With launchNotyFloat set, tapping the notification body sends the togglefloat command
	 * (action 5) to the service instead of opening the playback viewer activity.
	 */
	protected PendingIntent getPendingIntent(){
		return mSettings.launchNotyFloat() ? retreivePlaybackActions(5) : PendingIntent.getActivity(mService, 0, new Intent("com.ellevik.player.PLAYBACK_VIEWER").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
	}

	/**
	 * Each button gets the retreivePlaybackActions code that matches it: 1 play/pause, 2 next, 3
	 * previous, 4 stop, 5 floating. The invert setting picks plain or _light drawables for every
	 * button.
	 */
	void initPlaybackActions(boolean isPlaying) {
		boolean invert = mSettings.isNotyControlsInverted();
		mNotificationTemplate.setOnClickPendingIntent(R.id.notification_base_play, retreivePlaybackActions(1));
		mNotificationTemplate.setOnClickPendingIntent(R.id.notification_base_next, retreivePlaybackActions(2));
		mNotificationTemplate.setImageViewResource(R.id.notification_base_next, !invert ? R.drawable.notification_panel_next : R.drawable.notification_panel_next_light);
		mNotificationTemplate.setOnClickPendingIntent(R.id.notification_base_previous, retreivePlaybackActions(3));
		mNotificationTemplate.setImageViewResource(R.id.notification_base_previous, !invert ? R.drawable.notification_panel_prev : R.drawable.notification_panel_prev_light);
		mNotificationTemplate.setOnClickPendingIntent(R.id.notification_base_stop, retreivePlaybackActions(4));
		mNotificationTemplate.setImageViewResource(R.id.notification_base_stop, !invert ? R.drawable.notification_panel_stop : R.drawable.notification_panel_stop_light);
		if (!invert)
			mNotificationTemplate.setImageViewResource(R.id.notification_base_play, isPlaying ? R.drawable.notification_panel_pause: R.drawable.notification_panel_play);
		else
			mNotificationTemplate.setImageViewResource(R.id.notification_base_play, isPlaying ? R.drawable.notification_panel_pause_light: R.drawable.notification_panel_play_light);
		if(mSettings.showNotyFloat()){
			mNotificationTemplate.setViewVisibility(R.id.notification_base_float, View.VISIBLE);
			mNotificationTemplate.setImageViewResource(R.id.notification_base_float, !invert ? R.drawable.ic_ab_multiwindow_enabled : R.drawable.ic_ab_multiwindow_enabled_light);
			mNotificationTemplate.setOnClickPendingIntent(R.id.notification_base_float, retreivePlaybackActions(5));
		}
		else{
			// GONE rather than INVISIBLE, so the hidden float button takes no room in the row.
			mNotificationTemplate.setViewVisibility(R.id.notification_base_float, View.GONE);
		}
	}

	/**
	 * Every intent names MediaPlaybackService as its component, so the PendingIntent starts that
	 * service with the command action. Any value of which outside 1 to 5 returns null.
	 */
	protected final PendingIntent retreivePlaybackActions(final int which) {
		PendingIntent pendingIntent = null;
		switch (which) {
		case 1:
			// Play and pause
			final Intent toggle = new Intent("com.ellevik.player.musicservicecommand.togglepause");
			toggle.setComponent(new ComponentName(mService, MediaPlaybackService.class));
			pendingIntent =  PendingIntent.getService(mService, 1, toggle, 0);
			break;
		case 2:
			// Skip tracks
			final Intent next = new Intent("com.ellevik.player.musicservicecommand.next");
			next.setComponent(new ComponentName(mService, MediaPlaybackService.class));
			pendingIntent = PendingIntent.getService(mService, 2, next, 0);
			break;
		case 3:
			final Intent previous = new Intent("com.ellevik.player.musicservicecommand.previous");
			previous.setComponent(new ComponentName(mService, MediaPlaybackService.class));
			pendingIntent = PendingIntent.getService(mService, 3, previous, 0);
			break;
		case 4:
			final Intent stop = new Intent("com.ellevik.player.musicservicecommand.stop");
			stop.setComponent(new ComponentName(mService, MediaPlaybackService.class));
			pendingIntent = PendingIntent.getService(mService, 4, stop, 0);
			break;
		case 5:
			final Intent floating = new Intent("com.ellevik.player.musicservicecommand.togglefloat");
			floating.setComponent(new ComponentName(mService, MediaPlaybackService.class));
			pendingIntent = PendingIntent.getService(mService, 4, floating, 0);
			break;
		}
		return pendingIntent;
	}

	/**
	 * The collapsed layout puts the artist on line one and the track on line two. Art is set only
	 * when non-null, otherwise the layout's own image stays.
	 */
	void initCollapsedLayout(String trackName, String artistName, Bitmap albumArt) {
		mNotificationTemplate.setTextViewText(R.id.notification_base_line_one, artistName);
		mNotificationTemplate.setTextViewText(R.id.notification_base_line_two, trackName);
		if (albumArt != null)
			mNotificationTemplate.setImageViewBitmap(R.id.notification_base_image, albumArt);
	}

}
