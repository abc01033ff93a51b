/*
 * Wraps three things in static calls: the bound playback service, media-store queries, and command
 * intents to that service. bindToService and unbindFromService record each binding in
 * sConnectionMap under its own ContextWrapper. sService is set on connect and cleared on
 * disconnect, or when the last binding goes. Library helpers turn query results into arrays of
 * audio ids through getSongListForCursor, then hand them to playAll, shedulePlayback or enqueue.
 * Calls that change the queue successfully raise sQueueChanged, which takeQueueChange reads and
 * clears. The foreground count and the one-shot sNavigatingInside flag decide which foreground
 * state is sent to the service.
 */
package com.ellevik.player.classes;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.ellevik.player.IMediaPlaybackService;
import com.ellevik.player.MediaAppWidgetProvider;
import com.ellevik.player.MediaPlaybackService;
import com.ellevik.player.R;
import com.ellevik.player.dialogs.GotoENQDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Static access to the playback service and the media library. The playback calls go through
 * sService and do nothing (or give a default) while no client is bound; the settings commands
 * are intents to the service, so they work unbound.
 */
public class MusicUtils {
	/** Set while at least one client is bound, before that client's onServiceConnected runs. */
	public static IMediaPlaybackService sService = null;
	/** Index of the next default-artwork variant. */
	public static int sDefArtCount = 0;
	/**
	 * Keyed by the wrapper created in each bindToService call; a failed bind is never stored.
	 */
	private static final HashMap<Context, ServiceBinder> sConnectionMap = new HashMap<Context, ServiceBinder>();
	/**
	 * The number of started screens, kept from going below 0.
	 */
	private static int sForegroundCount = 0;
	/**
	 * Read and cleared by the next notifyForegroundStateChanged, so it covers one transition only.
	 */
	private static boolean sNavigatingInside = false;
	/**
	 * Raised only after a queue-changing service call returns without a RemoteException.
	 */
	private static boolean sQueueChanged = false;

	public static class ServiceToken {
		/**
		 * The very wrapper the binding was stored under, which unbindFromService uses to find and
		 * unbind it.
		 */
		ContextWrapper mWrappedContext;

		ServiceToken(ContextWrapper context) {
			mWrappedContext = context;
		}
	}

	private static class ServiceBinder implements ServiceConnection {
		private final ServiceConnection mCallback;

		ServiceBinder(ServiceConnection callback) {
			mCallback = callback;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Set before the callback runs, so the callback can already use the static playback
			// calls.
			sService = (IMediaPlaybackService) service;
			if (mCallback != null)
				mCallback.onServiceConnected(className, service);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			if (mCallback != null)
				mCallback.onServiceDisconnected(className);
			// Cleared after the callback, so the callback still sees the old service reference.
			sService = null;
		}
	}

	/** Starts the service, so that it outlives its clients, then binds callback to it. */
	public static ServiceToken bindToService(Context context, ServiceConnection callback) {
		ContextWrapper cw = new ContextWrapper(context);
		// Starting the service first matters because bindService below passes flags 0, without
		// auto-create, and so only attaches to a running service.
		cw.startService(new Intent(cw, MediaPlaybackService.class));
		ServiceBinder sb = new ServiceBinder(callback);
		// When binding fails, nothing is stored and null is returned; unbindFromService(null) does
		// nothing.
		if (cw.bindService(new Intent(cw, MediaPlaybackService.class), sb, 0)) {
			sConnectionMap.put(cw, sb);
			return new ServiceToken(cw);
		}
		return null;
	}

	public static void unbindFromService(ServiceToken token) {
		if (token == null)
			return;
		ContextWrapper cw = token.mWrappedContext;
		// An unknown or already-unbound token finds no entry and returns here, so unbinding twice
		// is harmless.
		ServiceBinder sb = sConnectionMap.remove(cw);
		if (sb == null)
			return;
		cw.unbindService(sb);
		// While any other binding remains, sService stays set.
		if (sConnectionMap.isEmpty())
			sService = null;
	}

	private static void sendCommand(Context context, String action, boolean state) {
		context.startService(new Intent(action).setClass(context, MediaPlaybackService.class)
				.putExtra(MediaPlaybackService.EXTRA_STATE, state));
	}

	/**
	 * Counts the app's started screens: the service hears "foreground" while one is, and
	 * "background" when the last one stops, unless that stop was marked as a move inside the app.
	 */
	public static void notifyForegroundStateChanged(Context context, boolean inForeground) {
		// Two started screens give a count of 2. When one stops, the count is 1 and "foreground"
		// (true) is sent. When the last stops, the count is 0 and "background" (false) is sent,
		// unless setNavigatingInside was called just before, in which case nothing is sent.
		sForegroundCount = Math.max(0, sForegroundCount + (inForeground ? 1 : -1));
		boolean inside = sNavigatingInside;
		sNavigatingInside = false;
		// Sends whenever a screen is still started; at 0, it sends only when the stop was not
		// marked as inside.
		if (sForegroundCount > 0 || !inside)
			sendCommand(context, MediaPlaybackService.FOREGROUND_ACTION, sForegroundCount > 0);
	}

	public static void setNavigatingInside() {
		sNavigatingInside = true;
	}

	/** True once after the queue was changed through MusicUtils. */
	public static boolean takeQueueChange() {
		boolean changed = sQueueChanged;
		sQueueChanged = false;
		return changed;
	}

	/**
	 * Any exception from the resolver gives null, so every caller must handle a null cursor.
	 */
	public static Cursor query(Context context, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		try {
			ContentResolver resolver = context.getContentResolver();
			return resolver == null ? null : resolver.query(uri, projection, selection, selectionArgs, sortOrder);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Audio rows of one album artist; "<unknown>" matches an empty or missing one. Without an
	 * album_artist column the query falls back to the artist column and fallbackProjection.
	 */
	public static Cursor getCursorForAlbumArtist(Context context, String albumArtist, String[] projection,
			String[] fallbackProjection, String sortOrder) {
		Cursor c = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
				albumArtistWhere("album_artist", albumArtist), albumArtistArgs(albumArtist), sortOrder);
		// Because query turns exceptions into null, a failing album_artist query is retried on the
		// artist column.
		if (c == null)
			c = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, fallbackProjection,
					albumArtistWhere(MediaStore.Audio.Media.ARTIST, albumArtist), albumArtistArgs(albumArtist), sortOrder);
		return c;
	}

	private static String albumArtistWhere(String column, String name) {
		// For "Foo" this builds "is_music=1 AND album_artist=?" with args {"Foo"}. For "<unknown>"
		// there is no placeholder and the args are null, so placeholder and argument counts always
		// match.
		return MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + ("<unknown>".equals(name)
				? "(" + column + " IS NULL OR " + column + "='' OR " + column + "='<unknown>')" : column + "=?");
	}

	private static String[] albumArtistArgs(String name) {
		return "<unknown>".equals(name) ? null : new String[] { name };
	}

	private static long[] getSongList(Context context, Uri uri, String column, String selection, String[] args,
			String sortOrder) {
		// A null cursor yields an empty array, and the cursor is closed once its ids are copied.
		Cursor c = query(context, uri, new String[] { column }, selection, args, sortOrder);
		long[] list = getSongListForCursor(c);
		if (c != null)
			c.close();
		return list;
	}

	public static long[] getSongListForAlbum(Context context, long albumId) {
		return getSongList(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.ALBUM_ID + "=? AND " + MediaStore.Audio.Media.IS_MUSIC + "=1",
				new String[] { String.valueOf(albumId) }, PrefsUtils.getSongInAlbumSortOrder(context));
	}

	public static long[] getSongListForArtist(Context context, long artistId) {
		// Ordered by album key and then track number, so each album's tracks stay together in
		// order.
		return getSongList(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.ARTIST_ID + "=? AND " + MediaStore.Audio.Media.IS_MUSIC + "=1",
				new String[] { String.valueOf(artistId) },
				MediaStore.Audio.Media.ALBUM_KEY + "," + MediaStore.Audio.Media.TRACK);
	}

	public static long[] getSongListForAlbumArtist(Context context, String albumArtist) {
		String[] cols = new String[] { MediaStore.Audio.Media._ID };
		// Passes the same one-column projection for both attempts, so _id exists whichever query
		// succeeds.
		Cursor c = getCursorForAlbumArtist(context, albumArtist, cols, cols,
				MediaStore.Audio.Media.ALBUM_KEY + "," + MediaStore.Audio.Media.TRACK);
		long[] list = getSongListForCursor(c);
		if (c != null)
			c.close();
		return list;
	}

	/** The audio ids of the rows: column audio_id for playlist members, else _id. */
	public static long[] getSongListForCursor(Cursor cursor) {
		if (cursor == null)
			return new long[0];
		// Playlist member rows carry the track in audio_id, while their _id identifies the member
		// row, so audio_id is preferred when present.
		int col = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
		if (col < 0)
			col = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
		long[] list = new long[cursor.getCount()];
		// Rewinding to -1 makes a cursor that has already been moved still be read from its first
		// row; the array is sized by getCount.
		cursor.moveToPosition(-1);
		for (int i = 0; cursor.moveToNext(); i++)
			list[i] = cursor.getLong(col);
		return list;
	}

	/** The Albums _id of album by artist, -1 if there is none. */
	public static long getIdForAlbum(Context context, String album, String artist) {
		long id = -1;
		// When several albums match, the first row's id is used.
		Cursor c = query(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Albums._ID },
				MediaStore.Audio.Albums.ALBUM + "=? AND " + MediaStore.Audio.Albums.ARTIST + "=?",
				new String[] { album, artist }, null);
		if (c != null) {
			if (c.moveToFirst())
				id = c.getLong(0);
			c.close();
		}
		return id;
	}

	/**
	 * Fills the add-to-playlist rows: the queue, a new playlist, then every playlist with its id.
	 * The first two labels are the very Strings getString returns, since the dialog compares them
	 * by identity.
	 */
	public static void makePlaylistListMenu(Context context, List<String> labels, List<String> ids) {
		labels.add(context.getString(R.string.queue));
		// "-1" marks the queue and "-2" marks a new playlist, ahead of the real playlist ids.
		ids.add("-1");
		labels.add(context.getString(R.string.new_playlist));
		ids.add("-2");
		Cursor c = query(context, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME },
				MediaStore.Audio.Playlists.NAME + " != ''", null, MediaStore.Audio.Playlists.NAME);
		if (c != null) {
			while (c.moveToNext()) {
				labels.add(c.getString(1));
				ids.add(String.valueOf(c.getLong(0)));
			}
			c.close();
		}
	}

	/** Appends ids to the playlist, after its highest play order. */
	public static void addToPlaylist(Context context, long[] ids, long playlistId) {
		Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
		// If the playlist has members with play orders 1 to 7, base becomes 7 and three new ids
		// get orders 8, 9 and 10; an empty playlist starts at 1.
		int base = 0;
		Cursor c = query(context, uri, new String[] { MediaStore.Audio.Playlists.Members.PLAY_ORDER }, null, null, null);
		if (c != null) {
			while (c.moveToNext())
				base = Math.max(base, c.getInt(0));
			c.close();
		}
		ContentValues[] values = new ContentValues[ids.length];
		for (int i = 0; i < ids.length; i++) {
			values[i] = new ContentValues();
			values[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + i + 1);
			values[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, ids[i]);
		}
		// All rows go in a single bulkInsert, in the order of ids.
		context.getContentResolver().bulkInsert(uri, values);
	}

	/** Makes the track the default ringtone and says so in a toast. */
	public static void setRingtone(Context context, long id) {
		Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
		try {
			ContentValues values = new ContentValues(1);
			values.put(MediaStore.Audio.Media.IS_RINGTONE, "1");
			context.getContentResolver().update(uri, values, null, null);
			RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
		} catch (Exception ex) {
			// Any failure while marking or setting the ringtone returns before the toast, so the
			// toast appears only after both steps succeed.
			return;
		}
		Cursor c = query(context, uri, new String[] { MediaStore.Audio.Media.TITLE }, null, null, null);
		if (c != null) {
			if (c.moveToFirst())
				Toast.makeText(context, context.getString(R.string.ringtone_set, c.getString(0)), Toast.LENGTH_SHORT).show();
			c.close();
		}
	}

	public static void playAll(Context context, long[] list, int position) {
		// An unbound service or an empty list does nothing.
		if (list == null || list.length == 0 || sService == null)
			return;
		try {
			// A negative position is clamped to the first track.
			sService.open(list, Math.max(0, position));
			sService.play();
			// Reached only when both open and play return without a RemoteException.
			sQueueChanged = true;
		} catch (RemoteException ex) {
		}
	}

	/** The "Enqueue" action: list plays ahead of the queue, which then resumes. */
	public static void shedulePlayback(Context context, long[] list) {
		if (list == null || list.length == 0 || sService == null)
			return;
		try {
			sService.shedule(list);
			sQueueChanged = true;
		} catch (RemoteException ex) {
		}
	}

	public static void addToCurrentPlaylist(Context context, long[] list) {
		enqueue(list, MediaPlaybackService.LAST);
	}

	public static void playPlaylist(Context context, long playlistId) {
		// Reads audio_id in play order, which getSongListForCursor also picks for member rows.
		playAll(context, getSongList(context, MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
				MediaStore.Audio.Playlists.Members.AUDIO_ID, null, null,
				MediaStore.Audio.Playlists.Members.PLAY_ORDER), 0);
	}

	/** Turns shuffle on and plays every track of the cursor, from a random one. */
	public static void shuffleAll(Context context, Cursor cursor) {
		long[] list = getSongListForCursor(cursor);
		// Returns before touching shuffle when there is nothing to play or no service.
		if (list.length == 0 || sService == null)
			return;
		try {
			// A failure to set shuffle is ignored, and playback still starts.
			sService.setShuffleMode(MediaPlaybackService.SHUFFLE_NORMAL);
		} catch (RemoteException ex) {
		}
		// The start index is uniform in 0..length-1.
		playAll(context, list, new Random().nextInt(list.length));
	}

	/** Plays the track now: where it is in the queue, or inserted after the current one. */
	public static void playInQueue(long audioId, Context context) {
		// A track already in the queue is jumped to; only otherwise is it inserted.
		if (!setQueuePlayPositionById(audioId))
			enqueue(new long[] { audioId }, MediaPlaybackService.NOW);
	}

	/** "Play next" for a track given by id. */
	public static void sheduleSong(long audioId) {
		enqueue(new long[] { audioId }, MediaPlaybackService.NEXT);
	}

	private static void enqueue(long[] list, int action) {
		if (list == null || list.length == 0 || sService == null)
			return;
		try {
			sService.enqueue(list, action);
			sQueueChanged = true;
		} catch (RemoteException ex) {
		}
	}

	/** "Play next" for the queue entry at pos. */
	public static void setNextTrack(int pos) {
		try {
			if (sService != null)
				sService.setNextTrack(pos);
		} catch (RemoteException ex) {
		}
	}

	public static void setQueuePlayPosition(int pos) {
		try {
			if (sService != null)
				sService.setQueuePosition(pos);
		} catch (RemoteException ex) {
		}
	}

	/** Plays the first queue entry holding audioId; false when there is none. */
	public static boolean setQueuePlayPositionById(long audioId) {
		try {
			if (sService != null) {
				long[] queue = sService.getQueue();
				// Stops at the first match, so with duplicates the earliest entry plays.
				for (int i = 0; i < queue.length; i++)
					if (queue[i] == audioId) {
						sService.setQueuePosition(i);
						return true;
					}
			}
		} catch (RemoteException ex) {
		}
		return false;
	}

	public static void removeQueuePositionById(long audioId) {
		try {
			if (sService != null) {
				sService.removeTrack(audioId);
				sQueueChanged = true;
			}
		} catch (RemoteException ex) {
		}
	}

	public static void clearQueue() {
		try {
			if (sService != null) {
				sService.clearQueue();
				sQueueChanged = true;
			}
		} catch (RemoteException ex) {
		}
	}

	public static boolean isQueueOverriden() {
		try {
			return sService != null && sService.isQueueOverriden();
		} catch (RemoteException ex) {
			return false;
		}
	}

	public static void skipEnqueued() {
		try {
			if (sService != null) {
				sService.skipEnqueued();
				sQueueChanged = true;
			}
		} catch (RemoteException ex) {
		}
	}

	public static long getCurrentAudioId() {
		try {
			if (sService != null)
				return sService.getAudioId();
		} catch (RemoteException ex) {
		}
		// -1 stands for unbound or a failed remote call; 1128 and 1137 use the same default.
		return -1;
	}

	public static int getCurrentPlayPosition() {
		try {
			if (sService != null)
				return sService.getQueuePosition();
		} catch (RemoteException ex) {
		}
		return -1;
	}

	public static long getCurrentAlbumId() {
		try {
			if (sService != null)
				return sService.getAlbumId();
		} catch (RemoteException ex) {
		}
		return -1;
	}

	public static String getAlbumName() {
		try {
			if (sService != null)
				return sService.getAlbumName();
		} catch (RemoteException ex) {
		}
		return null;
	}

	public static String getArtistName() {
		try {
			if (sService != null)
				return sService.getArtistName();
		} catch (RemoteException ex) {
		}
		return null;
	}

	public static boolean isPlaying() {
		try {
			return sService != null && sService.isPlaying();
		} catch (RemoteException ex) {
			return false;
		}
	}

	public static int getCurrentShuffleMode() {
		try {
			if (sService != null)
				return sService.getShuffleMode();
		} catch (RemoteException ex) {
		}
		// When unbound or on failure, this reports shuffle as off.
		return MediaPlaybackService.SHUFFLE_NONE;
	}

	public static int getAudioSessionId() {
		try {
			if (sService != null)
				return sService.getAudioSessionId();
		} catch (RemoteException ex) {
		}
		return 0;
	}

	public static boolean getFloatingMode() {
		try {
			return sService != null && sService.getFloatingMode();
		} catch (RemoteException ex) {
			return false;
		}
	}

	/** Takes effect at once: callers read getFloatingMode right after. */
	public static void toggleFloatingMode() {
		try {
			if (sService != null)
				sService.toggleFloatingMode();
		} catch (RemoteException ex) {
		}
	}

	/** Offers the current track's artist, album or folder, to enqueue or to go to. */
	public static void showGotoENQDialog(FragmentActivity host, boolean enqueue) {
		try {
			// The dialog opens only when a track is loaded; each field is a separate remote call.
			if (sService != null && sService.getAudioId() >= 0)
				GotoENQDialog.newInstance(sService.getPath(), sService.getAlbumName(), sService.getArtistName(),
						sService.getAlbumId(), sService.getArtistId(), enqueue)
						.show(host.getSupportFragmentManager(), "fragment_goto_enq");
		} catch (RemoteException ex) {
		}
	}

	public static void shareCurrentTrack(Activity activity) {
		long id = getCurrentAudioId();
		if (id < 0)
			return;
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("audio/*");
		// Builds the track's media content URI from its audio id.
		sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/audio/media/" + id));
		activity.startActivity(Intent.createChooser(sendIntent, activity.getText(R.string.send_title)));
	}

	/** true turns the built-in effects on, false releases them for an external panel. */
	public static void switchEQ(Context context, boolean enableBuiltIn) {
		sendCommand(context, MediaPlaybackService.SWITCHEQ_ACTION, enableBuiltIn);
	}

	public static void toggleGapless(Context context, boolean enable) {
		sendCommand(context, MediaPlaybackService.GAPLESS_ACTION, enable);
	}

	public static void toggleLockscreen(Context context, boolean show) {
		sendCommand(context, MediaPlaybackService.LOCKSCREEN_ACTION, show);
	}

	public static void notifyShakeSettingsChanged(Context context) {
		// The state extra is always true; the service just receives the action.
		sendCommand(context, MediaPlaybackService.SHAKE_ACTION, true);
	}

	/** Redraws every widget with the current style. */
	public static void refreshWidgets(Context context) {
		// Collects the ids of every widget of this provider, so the update broadcast covers all of
		// them.
		int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(
				new ComponentName(context, MediaAppWidgetProvider.class));
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setClass(context, MediaAppWidgetProvider.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
	}

	public static void showToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static boolean hasJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean hasJellyBeanMR2() {
		return Utils.hasJellyBeanMR2();
	}
}
