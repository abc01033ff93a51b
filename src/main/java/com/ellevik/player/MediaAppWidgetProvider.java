/*
 * Builds one RemoteViews for every widget id: colours from the widget prefs, title, artist, art
 * and play state from a service when one is given, and click intents that send commands to the
 * service or open the playback screen. onUpdate draws the empty state and then broadcasts
 * WIDGETS_ACTION. The service's receiver answers that broadcast by calling update with itself, so
 * one method serves both the system's update and the service's own redraws.
 */
package com.ellevik.player;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.ellevik.player.cache.ImageFetcher;
import com.ellevik.player.classes.PrefsUtils;
import com.ellevik.player.classes.Utils;

/**
 * The home-screen widget: the current track's art, title and artist, with play/pause and next.
 * The service redraws it on every track and play-state change; the widget prefs set its style.
 */
public class MediaAppWidgetProvider extends AppWidgetProvider {
	/**
	 * Edge length, in pixels, given to ImageFetcher.makeWidgetImage for both width and height; the
	 * third argument is derived from it as 192 / 12 = 16.
	 */
	private static final int ART_SIZE = 192;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Drawn without a track first; a running service then redraws it with the current one.
		update(context, appWidgetIds, null);
		// setPackage keeps the broadcast inside this app; if the service is not running, nobody
		// answers and the widget stays in the empty state.
		context.sendBroadcast(new Intent(MediaPlaybackService.WIDGETS_ACTION).setPackage(context.getPackageName()));
	}

	/** Redraws ids (all of this provider's widgets when null) from service, which may be null. */
	static void update(Context context, int[] ids, MediaPlaybackService service) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		if (manager == null)
			return;
		if (ids == null)
			ids = manager.getAppWidgetIds(new ComponentName(context, MediaAppWidgetProvider.class));
		// Still null or empty means no widget of this provider is placed, so there is nothing to
		// draw.
		if (ids == null || ids.length == 0)
			return;
		int[] params = new int[2];
		PrefsUtils.loadWidgetsParams(context, params);
		// light gives a white background with dark text, otherwise black with white text;
		// params[1] goes into the top byte, e.g. 128 with light gives 0x80ffffff, half-transparent
		// white.
		boolean light = PrefsUtils.isWidgetsLight(context);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget);
		// params[1] is the background's alpha.
		views.setInt(R.id.appwidget_root, "setBackgroundColor", (params[1] << 24) | (light ? 0xffffff : 0x000000));
		int text = light ? 0xff212121 : 0xffffffff;
		views.setTextColor(R.id.appwidget_title, text);
		views.setTextColor(R.id.appwidget_artist, text);

		// With no service, or a track whose row had no title or artist, the app label and an empty
		// artist line are shown.
		String title = service != null ? service.getTrackName() : null;
		String artist = service != null ? service.getArtistName() : null;
		views.setTextViewText(R.id.appwidget_title, title != null ? title : context.getString(R.string.musicapplabel));
		views.setTextViewText(R.id.appwidget_artist, artist != null ? artist : "");
		Bitmap art = service != null ? service.getAlbumArt() : null;
		if (art != null) {
			views.setImageViewBitmap(R.id.appwidget_art, ImageFetcher.makeWidgetImage(art, ART_SIZE, ART_SIZE / 12f));
			Utils.setRemoteViewAlpha(views, R.id.appwidget_art, 255);
		} else {
			// The placeholder fades with the background.
			views.setImageViewResource(R.id.appwidget_art, R.drawable.app_music);
			Utils.setRemoteViewAlpha(views, R.id.appwidget_art, PrefsUtils.getWidgetsAlpha(context));
		}
		// No service counts as paused, so the play icon shows.
		boolean playing = service != null && service.isPlaying();
		views.setImageViewResource(R.id.appwidget_play, playing
				? (light ? R.drawable.notification_panel_pause_light : R.drawable.notification_panel_pause)
				: (light ? R.drawable.notification_panel_play_light : R.drawable.notification_panel_play));
		views.setImageViewResource(R.id.appwidget_next,
				light ? R.drawable.notification_panel_next_light : R.drawable.notification_panel_next);

		// Both buttons send explicit intents that onStartCommand dispatches: toggle pauses or
		// plays, next is a forced skip.
		views.setOnClickPendingIntent(R.id.appwidget_play, command(context, MediaPlaybackService.TOGGLEPAUSE_ACTION, 1));
		views.setOnClickPendingIntent(R.id.appwidget_next, command(context, MediaPlaybackService.NEXT_ACTION, 2));
		// NEW_TASK is needed because the context here is not an activity.
		views.setOnClickPendingIntent(R.id.appwidget_art, PendingIntent.getActivity(context, 0,
				new Intent("com.ellevik.player.PLAYBACK_VIEWER").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0));
		// Every id gets the same views.
		manager.updateAppWidget(ids, views);
	}

	/**
	 * The explicit component starts the service if it is not running, and the intent then reaches
	 * onStartCommand.
	 */
	private static PendingIntent command(Context context, String action, int requestCode) {
		Intent intent = new Intent(action).setComponent(new ComponentName(context, MediaPlaybackService.class));
		return PendingIntent.getService(context, requestCode, intent, 0);
	}
}
