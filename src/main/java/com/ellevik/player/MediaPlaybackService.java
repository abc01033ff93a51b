/*
 * Keeps two queues of audio ids: the normal one and an optional enqueued list that overrides it.
 * q() picks the active one, and every position, move and remove works on that one. A track change
 * goes through advanceTo, which keeps the shuffle history and the auto-shuffle window, then
 * through load, which reads the MediaStore row and prepares the player, then through setupNext,
 * which readies a second player for gapless handover. nextPos decides what follows from repeat,
 * shuffle, a pending play-next pick and the override. Changes are published through notifyChange,
 * which broadcasts inside the app and refreshes the session, notification, floating player,
 * sensors and widgets.
 */
package com.ellevik.player;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.ellevik.player.cache.ImageFetcher;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.classes.SoundFxUtils;
import com.ellevik.player.classes.Utils;
import com.ellevik.player.classes.ValuesUtils;
import com.ellevik.player.classes.VisualizerUtils;
import com.ellevik.player.remotecontrols.RemoteControlsManager;
import com.ellevik.player.settings.PrefsHolder;

import java.util.ArrayList;
import java.util.Random;

/**
 * Plays the queue with one MediaPlayer (plus a prepared second one for gapless playback), and
 * drives the media session, notification, floating player, sensors and widgets from its state.
 * Started and bound; UI code reaches it through MusicUtils.sService.
 */
public class MediaPlaybackService extends Service {
	public static final int SHUFFLE_NONE = 0, SHUFFLE_NORMAL = 1, SHUFFLE_AUTO = 2;
	public static final int REPEAT_NONE = 0, REPEAT_CURRENT = 1, REPEAT_ALL = 2;
	/** enqueue actions: play now, play after the current track, add to the end. */
	public static final int NOW = 1, NEXT = 2, LAST = 3;

	public static final String SERVICECMD = "com.ellevik.player.musicservicecommand";
	public static final String TOGGLEPAUSE_ACTION = SERVICECMD + ".togglepause";
	public static final String NEXT_ACTION = SERVICECMD + ".next";
	public static final String PREVIOUS_ACTION = SERVICECMD + ".previous";
	public static final String STOP_ACTION = SERVICECMD + ".stop";
	public static final String TOGGLEFLOAT_ACTION = SERVICECMD + ".togglefloat";
	/** These carry EXTRA_STATE. */
	public static final String FOREGROUND_ACTION = SERVICECMD + ".foreground";
	public static final String SWITCHEQ_ACTION = SERVICECMD + ".switcheq";
	public static final String GAPLESS_ACTION = SERVICECMD + ".gapless";
	public static final String LOCKSCREEN_ACTION = SERVICECMD + ".lockscreen";
	public static final String SHAKE_ACTION = SERVICECMD + ".shakesettings";
	/** Broadcast by the widget provider so that a running service redraws the widgets. */
	public static final String WIDGETS_ACTION = SERVICECMD + ".widgets";
	public static final String EXTRA_STATE = "state";

	/**
	 * Sent with setPackage, so only receivers inside this app get these.
	 */
	public static final String META_CHANGED = "com.ellevik.player.ncs.metachanged";
	public static final String QUEUE_CHANGED = "com.ellevik.player.ncs.queuechanged";
	/**
	 * Sent when an override starts or ends; the floating player gets it as QUEUE_CHANGED.
	 */
	public static final String QWTO = "com.ellevik.player.ncs.QWTO";
	public static final String PLAYSTATE_CHANGED = "com.ellevik.player.ncs.playstatechanged";
	public static final String REPEATMODE_CHANGED = "com.ellevik.player.ncs.repeatmodechanged";
	public static final String SHUFFLEMODE_CHANGED = "com.ellevik.player.ncs.shufflemodechanged";
	/** The Simple Last.fm Scrobbler API's broadcast and its "state" values. */
	public static final String SCROBBLE_ACTION = "com.adam.aslfms.notify.playstatechanged";
	public static final int SCROBBLE_START = 0, SCROBBLE_RESUME = 1, SCROBBLE_PAUSE = 2, SCROBBLE_COMPLETE = 3;

	/**
	 * loadArt appends the album id to this.
	 */
	private static final Uri ALBUMART_URI = Uri.parse("content://media/external/audio/albumart");
	/**
	 * readMeta and pathOf read these by index 1 to 6, so the order must not change.
	 */
	private static final String[] COLS = new String[] { MediaStore.Audio.Media._ID,
			MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
			MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.DATA };

	/** A list of audio ids with the playing index; history holds the indices shuffle has played. */
	private static class Queue {
		/**
		 * May hold the same id more than once; removeTrack handles that.
		 */
		final ArrayList<Long> ids = new ArrayList<Long>();
		/**
		 * Indices into ids, filled only for the normal queue in SHUFFLE_NORMAL; it is cleared
		 * whenever indices shift, since stale indices would point at other tracks.
		 */
		final ArrayList<Integer> history = new ArrayList<Integer>();
		/**
		 * -1 means there is no current track.
		 */
		int pos = -1;
	}

	/** mEnq is the enqueued list while it overrides mMain, null otherwise. */
	private Queue mMain = new Queue(), mEnq;
	private int mShuffleMode = SHUFFLE_NONE, mRepeatMode = REPEAT_NONE;
	/** A queue index "play next" picked, which shuffle plays before any random pick. */
	private int mPlayNext = -1;
	/**
	 * Every music id in the library, filled when auto shuffle is chosen; the pool for its random
	 * picks.
	 */
	private long[] mAutoList;
	private final Random mRandom = new Random();

	private MediaPlayer mPlayer, mNextPlayer;
	/**
	 * The index in the active queue that mNextPlayer was prepared for; it means something only
	 * while mNextPlayer is non-null.
	 */
	private int mNextPos = -1;
	/**
	 * mPrepared says mPlayer holds a prepared source, and duration, position and seek return -1
	 * without it; mIsPlaying is kept here rather than read from the player.
	 */
	private boolean mPrepared, mIsPlaying, mGapless;

	/**
	 * -1 means no track.
	 */
	private long mAudioId = -1, mAlbumId = -1, mArtistId = -1;
	private String mTrack, mArtist, mAlbum, mPath;
	private Bitmap mArt;

	/** elapsedRealtime at which the sleep timer ends, 0 when off. */
	private long mSleepAt;
	/**
	 * mStopAfterCurrent is set by the sleep timer in until-end mode; while it is set, setupNext
	 * prepares nothing and completion stops instead of advancing.
	 */
	private boolean mTimerEndmode, mStopAfterCurrent;

	/**
	 * mPausedByUnplug is set only by an unplug pause and cleared by any play, which is what
	 * resumeonlyafterunplug checks.
	 */
	private boolean mInForeground, mFloatingMode, mPausedByUnplug;
	/**
	 * Bound clients; stop() ends the service only at zero.
	 */
	private int mBound;

	/**
	 * Bound to the looper of the thread that creates the service; art results and the sleep timer
	 * run there.
	 */
	private final Handler mHandler = new Handler();
	private PrefsHolder mSettings;
	private RemoteControlsManager mRemotes;
	private NotificationHelper mNotificationHelper;
	private SensetiveHelper mSensetive;
	private FloatHelper mFloat;
	private final IBinder mBinder = new ServiceStub();

	@Override
	public void onCreate() {
		super.onCreate();
		mSettings = PrefsHolder.getInstance(this);
		mPlayer = newPlayer();
		restoreSoundFx();
		// With external effects chosen, no equalizer is built here; SWITCHEQ_ACTION can build or
		// release it later.
		if (!mSettings.useExternalSoundFx())
			SoundFxUtils.initEqualizer(mPlayer);
		VisualizerUtils.initVisualizer(mPlayer);
		// Read once here; GAPLESS_ACTION changes it later.
		mGapless = mSettings.enableGapless();
		// The notification helper reads the session at once, so the manager comes first.
		if (Utils.hasLollipop())
			mRemotes = new RemoteControlsManager(this);
		// mRemotes stays null below Lollipop, and every use of it checks for that.
		mNotificationHelper = NotificationHelper.getCompatibleInstance(this, mRemotes);
		mSensetive = new SensetiveHelper(this);
		// HEADSET_PLUG is sticky, so it arrives right after registering; the receiver skips that
		// first delivery.
		IntentFilter f = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		f.addAction(Intent.ACTION_HEADSET_PLUG);
		f.addAction(WIDGETS_ACTION);
		registerReceiver(mReceiver, f);
	}

	/** Hands SoundFxUtils the effects FxSettingsActivity saved, before they are built. */
	private void restoreSoundFx() {
		// The keys must match the ones the effects screen writes; missing keys give disabled
		// effects and zero strengths.
		SharedPreferences p = getSharedPreferences("MyMusicAudioFx", MODE_PRIVATE);
		SoundFxUtils.setBass(p.getBoolean("bassboost_enabled", false));
		SoundFxUtils.setBassStrength((short) p.getInt("bassboost_strength", 0));
		SoundFxUtils.setVirtualizer(p.getBoolean("virtualizer_enabled", false));
		SoundFxUtils.setVirtualizerStrength((short) p.getInt("virtualizer_strength", 0));
		SoundFxUtils.setReverb(p.getBoolean("reverb_enabled", false));
		SoundFxUtils.setReverbPreset((short) p.getInt("reverb_preset", 0));
		// The curve the effects screen shows as selected: a built-in preset, a saved one or the
		// hand-made one.
		short preset = (short) p.getInt("curdefpres", -1);
		String file = p.getString("curcustompres", null);
		if (file == null && p.getBoolean("curcustomunsafe", false))
			file = p.getString("unsafecustompath", null);
		// A negative band count gives an empty array; ValuesUtils.Read fills it from file.
		short[] values = new short[Math.max(0, p.getInt("numbands", 0))];
		// -1 means no built-in preset; then the saved curve is used, and nothing is applied when
		// Read reports failure.
		if (preset != -1)
			SoundFxUtils.applyPreset(preset);
		else if (ValuesUtils.Read(file, values))
			SoundFxUtils.setValues(values);
	}

	@Override
	public void onDestroy() {
		// The receiver goes first, so no broadcast arrives mid-teardown; removing handler
		// callbacks stops a pending art post or sleep timer from touching released objects.
		unregisterReceiver(mReceiver);
		mHandler.removeCallbacksAndMessages(null);
		// Before mPlayer.release, because releaseNext calls setNextMediaPlayer on mPlayer.
		releaseNext();
		mPlayer.release();
		SoundFxUtils.releaseEqualizer();
		VisualizerUtils.releaseVisualizer();
		mSensetive.reliase();
		mNotificationHelper.killNotification();
		if (mFloat != null)
			mFloat.killFloat();
		if (mRemotes != null)
			mRemotes.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// onUnbind returns true, so later binds arrive in onRebind and the count stays right.
		mBound++;
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		mBound++;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		mBound--;
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent; a null action matches nothing, and state
		// defaults to false.
		String action = intent != null ? intent.getAction() : null;
		boolean state = intent != null && intent.getBooleanExtra(EXTRA_STATE, false);
		if (TOGGLEPAUSE_ACTION.equals(action)) {
			if (mIsPlaying)
				pause();
			else
				play();
		} else if (NEXT_ACTION.equals(action))
			gotoNext(true);
		else if (PREVIOUS_ACTION.equals(action))
			prev();
		else if (STOP_ACTION.equals(action))
			stop();
		else if (TOGGLEFLOAT_ACTION.equals(action))
			toggleFloatingMode();
		else if (FOREGROUND_ACTION.equals(action)) {
			// While the app is in front, the floating player is hidden.
			mInForeground = state;
			if (mFloat != null) {
				if (state)
					mFloat.hideFloat();
				else
					mFloat.showFloat();
			}
			updateNotification();
		} else if (SWITCHEQ_ACTION.equals(action)) {
			if (state)
				SoundFxUtils.initEqualizer(mPlayer);
			else
				SoundFxUtils.releaseEqualizer();
		} else if (GAPLESS_ACTION.equals(action)) {
			mGapless = state;
			// Prepares or releases the next player to match the new flag.
			setupNext();
		} else if (LOCKSCREEN_ACTION.equals(action)) {
			if (mRemotes != null)
				mRemotes.setLockscreenEnabled(state);
		} else if (SHAKE_ACTION.equals(action))
			mSensetive.onSettingsChanged();
		// The system recreates the service after a kill, with a null intent.
		return START_STICKY;
	}

	/** Headset unplug and plug, following the headset prefs, and widget refresh requests. */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
				// The flag is set only here, so resumeonlyafterunplug resumes only a pause the
				// unplug caused.
				if (mIsPlaying && mSettings.pauseonheadsetunplug()) {
					pause();
					mPausedByUnplug = true;
				}
			} else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
				// The sticky state delivered on registering is not a plug event.
				if (!isInitialStickyBroadcast() && intent.getIntExtra("state", 0) == 1 && !mIsPlaying
						&& mSettings.resumeonheadsetplug()
						&& (mPausedByUnplug || !mSettings.resumeonlyafterunplug()))
					play();
			} else if (WIDGETS_ACTION.equals(action))
				MediaAppWidgetProvider.update(MediaPlaybackService.this, null, MediaPlaybackService.this);
		}
	};

	private MediaPlayer newPlayer() {
		MediaPlayer mp = new MediaPlayer();
		// Every player, the gapless one included, shares this listener, hence the check in
		// onCompletion.
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mp.setOnCompletionListener(mCompletion);
		return mp;
	}

	private final MediaPlayer.OnCompletionListener mCompletion = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// Only the current player's completion counts; a handed-over player reports its own
			// end once it has become mPlayer.
			if (mp != mPlayer)
				return;
			scrobble(SCROBBLE_COMPLETE);
			if (mStopAfterCurrent) {
				// The sleep timer ran out in "until end" mode.
				mStopAfterCurrent = false;
				mIsPlaying = false;
				notifyChange(PLAYSTATE_CHANGED);
			} else if (mNextPlayer != null) {
				// Gapless: the next player has taken over.
				mPlayer.release();
				// The next player carries on in the same audio session, because setupNext gave it
				// mPlayer's session id.
				mPlayer = mNextPlayer;
				mNextPlayer = null;
				// Starts it only if the handover did not already start it.
				if (!mPlayer.isPlaying())
					mPlayer.start();
				// advanceTo runs before readMeta so that pos points at the new track.
				advanceTo(mNextPos);
				readMeta(q().ids.get(q().pos));
				notifyChange(META_CHANGED);
				scrobble(SCROBBLE_START);
				// Prepares the track after this one.
				setupNext();
			} else
				goTo(nextPos(false), true);
		}
	};

	private Queue q() {
		return mEnq != null ? mEnq : mMain;
	}

	/**
	 * The index to play after the current one: -1 at the end of the queue, -2 at the end of the
	 * enqueued list. force is a user's skip, which ignores repeat-current and wraps around.
	 */
	private int nextPos(boolean force) {
		Queue q = q();
		int len = q.ids.size();
		// An empty active list has no next track.
		if (len == 0)
			return -1;
		if (mRepeatMode == REPEAT_CURRENT && !force)
			return q.pos;
		// A play-next pick wins if it is still in range and is not the current track.
		if (mPlayNext >= 0 && mPlayNext < len && mPlayNext != q.pos)
			return mPlayNext;
		// The enqueued list plays straight through, ignoring shuffle and, when no play-next pick
		// is pending, repeat-all; past its end comes -2.
		if (mEnq != null)
			return q.pos + 1 < len ? q.pos + 1 : -2;
		if (mShuffleMode == SHUFFLE_NORMAL) {
			ArrayList<Integer> left = new ArrayList<Integer>();
			for (int i = 0; i < len; i++)
				if (i != q.pos && !q.history.contains(i))
					left.add(i);
			if (left.isEmpty()) {
				// Every track of this round has played.
				if (mRepeatMode != REPEAT_ALL && !force)
					return -1;
				// New round: every index but the current one, unless there is only one track.
				// Example: len 3, pos 1, history {0, 2} leaves nothing; with REPEAT_ALL or force
				// the choice is 0 or 2.
				for (int i = 0; i < len; i++)
					if (i != q.pos || len == 1)
						left.add(i);
			}
			return left.get(mRandom.nextInt(left.size()));
		}
		if (q.pos + 1 < len)
			return q.pos + 1;
		// Example: len 5, pos 4 gives -1 unless repeat-all or force, which wrap to 0.
		return mRepeatMode == REPEAT_ALL || force ? 0 : -1;
	}

	private void advanceTo(int pos) {
		Queue q = q();
		if (mEnq == null && mShuffleMode == SHUFFLE_NORMAL) {
			// Picking a played track starts a new round.
			if (q.history.contains(pos))
				q.history.clear();
			// Example: moving from 3 to 5 pushes 3, which prev later pops.
			if (q.pos >= 0 && q.pos != pos)
				q.history.add(q.pos);
		}
		q.pos = pos;
		// Auto shuffle trims and tops up the window after each move.
		if (mEnq == null && mShuffleMode == SHUFFLE_AUTO)
			doAutoShuffleUpdate();
	}

	private void goTo(int pos, boolean play) {
		// -2 ends the override and resumes the normal queue; -1 only pauses and leaves pos as it
		// is.
		if (pos == -2)
			leaveOverride(play);
		else if (pos < 0) {
			if (mIsPlaying) {
				mIsPlaying = false;
				mPlayer.pause();
				notifyChange(PLAYSTATE_CHANGED);
			}
		} else {
			advanceTo(pos);
			load(play);
		}
	}

	/** Keeps seven random tracks ahead of the current one and at most ten behind it. */
	private void doAutoShuffleUpdate() {
		// Does nothing without a pool.
		if (mAutoList == null || mAutoList.length == 0)
			return;
		// Example: pos 13 drops three ids from the front, leaving pos 10.
		while (mMain.pos > 10) {
			mMain.ids.remove(0);
			mMain.pos--;
		}
		// Example: 12 ids at pos 10 leave one ahead, so six random ids, repeats possible, are
		// added.
		while (mMain.ids.size() - mMain.pos - 1 < 7)
			mMain.ids.add(mAutoList[mRandom.nextInt(mAutoList.length)]);
		notifyChange(QUEUE_CHANGED);
	}

	/**
	 * Opens the current entry of the active list, skipping entries that cannot be played, then
	 * starts it when play is true.
	 */
	private void load(boolean play) {
		// The old next player was prepared for the old position, so it goes first.
		releaseNext();
		// was decides below whether PLAYSTATE_CHANGED must be sent.
		boolean was = mIsPlaying;
		mIsPlaying = false;
		Queue q = q();
		// Each failed open moves pos on, wrapping, for at most size attempts. Example: 3 ids from
		// pos 2 try 2, 0 and 1, then stop unprepared; an empty list tries once, and openCurrent
		// sets pos to -1.
		for (int tries = q.ids.size(); !openCurrent() && --tries > 0;)
			q.pos = q.pos + 1 < q.ids.size() ? q.pos + 1 : 0;
		// Starts only if some entry could be prepared.
		if (play && mPrepared) {
			mPlayer.start();
			mIsPlaying = true;
			mPausedByUnplug = false;
			scrobble(SCROBBLE_START);
		}
		notifyChange(META_CHANGED);
		if (was != mIsPlaying)
			notifyChange(PLAYSTATE_CHANGED);
		// The next choice depends on the new position.
		setupNext();
	}

	private boolean openCurrent() {
		Queue q = q();
		// A failed open leaves neither the old source nor mPrepared behind.
		mPrepared = false;
		mPlayer.reset();
		// Out of range: no track, and the metadata is cleared.
		if (q.pos < 0 || q.pos >= q.ids.size()) {
			q.pos = -1;
			readMeta(-1);
			return false;
		}
		// readMeta must come first, since it sets mPath, the source opened below.
		readMeta(q.ids.get(q.pos));
		try {
			mPlayer.setDataSource(mPath);
			// prepare is synchronous and blocks the calling thread while the file opens.
			mPlayer.prepare();
			mPrepared = true;
		} catch (Exception ex) {
			// Any exception from setting or preparing the source counts as unplayable; the reset
			// lets the player be used again.
			mPlayer.reset();
		}
		return mPrepared;
	}

	private Cursor queryTrack(long id) {
		return MusicUtils.query(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, COLS,
				MediaStore.Audio.Media._ID + "=?", new String[] { String.valueOf(id) }, null);
	}

	/**
	 * Null when the row is missing; column 6 is DATA in COLS.
	 */
	private String pathOf(long id) {
		String path = null;
		Cursor c = queryTrack(id);
		if (c != null) {
			if (c.moveToFirst())
				path = c.getString(6);
			c.close();
		}
		return path;
	}

	/** Reads the track's MediaStore row; a new track also ends a pending "play next" pick. */
	private void readMeta(long id) {
		mPlayNext = -1;
		mAudioId = id;
		// Everything is reset first, so a missing row leaves nulls rather than the previous
		// track's values.
		mAlbumId = mArtistId = -1;
		mTrack = mArtist = mAlbum = mPath = null;
		mArt = null;
		if (id < 0)
			return;
		Cursor c = queryTrack(id);
		if (c != null) {
			if (c.moveToFirst()) {
				mTrack = c.getString(1);
				mArtist = c.getString(2);
				mAlbum = c.getString(3);
				mAlbumId = c.getLong(4);
				mArtistId = c.getLong(5);
				mPath = c.getString(6);
			}
			c.close();
		}
		// mArt stays null until the background decode delivers it.
		loadArt();
	}

	/** Decodes the album art off the main thread; it is dropped if the track changed meanwhile. */
	private void loadArt() {
		// Copied so the background thread works with this track's values.
		final long audioId = mAudioId, albumId = mAlbumId;
		if (albumId < 0)
			return;
		final ImageFetcher fetcher = ImageFetcher.getInstance(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap art = fetcher.decodeUri(ContentUris.withAppendedId(ALBUMART_URI, albumId));
				if (art != null)
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (audioId != mAudioId)
								return;
							mArt = art;
							pushMetadata();
							updateNotification();
							if (mFloat != null)
								mFloat.updateImage(art);
							MediaAppWidgetProvider.update(MediaPlaybackService.this, null, MediaPlaybackService.this);
						}
					});
			}
		}).start();
	}

	/** Prepares the following track in a second player when gapless playback is on. */
	private void setupNext() {
		releaseNext();
		// Nothing is prepared without gapless, without a current source, or while a
		// stop-after-current is pending.
		if (!mGapless || !mPrepared || mStopAfterCurrent)
			return;
		// Same choice as a natural completion, so repeat-current prepares the same track again,
		// and a shuffle pick is fixed now and then used by completion through mNextPos.
		int pos = nextPos(false);
		if (pos < 0)
			return;
		mNextPos = pos;
		try {
			mNextPlayer = newPlayer();
			// Effects and the visualizer, attached to the session, follow the handover.
			mNextPlayer.setAudioSessionId(mPlayer.getAudioSessionId());
			mNextPlayer.setDataSource(pathOf(q().ids.get(pos)));
			mNextPlayer.prepare();
			// The framework starts mNextPlayer when mPlayer completes.
			mPlayer.setNextMediaPlayer(mNextPlayer);
		} catch (Exception ex) {
			// On failure there is no gapless handover, and completion falls back to goTo.
			releaseNext();
		}
	}

	private void releaseNext() {
		if (mNextPlayer != null) {
			try {
				// An exception from detaching is ignored so the release below still runs.
				mPlayer.setNextMediaPlayer(null);
			} catch (Exception ex) {
			}
			mNextPlayer.release();
			mNextPlayer = null;
		}
	}

	private void leaveOverride(boolean play) {
		// The normal queue resumes at its stored pos, which the enqueued playback left untouched.
		mEnq = null;
		load(play);
		notifyChange(QWTO);
	}

	/**
	 * Sends the broadcast to the app's receivers and the floating player, and updates the
	 * session, notification, sensors and widgets it concerns.
	 */
	private void notifyChange(String what) {
		// Other actions, such as QUEUE_CHANGED and the mode changes, only get this broadcast and
		// the floating player's call.
		sendBroadcast(new Intent(what).setPackage(getPackageName()));
		if (mFloat != null)
			mFloat.notifyChange(QWTO.equals(what) ? QUEUE_CHANGED : what);
		// A new track also sends the play state, since the position has reset.
		if (META_CHANGED.equals(what)) {
			pushMetadata();
			pushPlayState();
			updateNotification();
			MediaAppWidgetProvider.update(this, null, this);
		} else if (PLAYSTATE_CHANGED.equals(what)) {
			pushPlayState();
			mSensetive.setPlayState(mIsPlaying);
			mNotificationHelper.OnUpdatePlayState();
			MediaAppWidgetProvider.update(this, null, this);
		}
	}

	/** Tells a scrobbler app the current track and its state, when scrobbling is on. */
	private void scrobble(int state) {
		// duration is sent in whole seconds; unprepared, -1 ms gives -1 / 1000 = 0.
		if (mSettings.enableScrobbling())
			sendBroadcast(new Intent(SCROBBLE_ACTION).putExtra("state", state)
					.putExtra("app-name", getString(R.string.musicapplabel)).putExtra("app-package", getPackageName())
					.putExtra("artist", mArtist).putExtra("album", mAlbum).putExtra("track", mTrack)
					.putExtra("duration", (int) (duration() / 1000)));
	}

	private void pushMetadata() {
		if (mRemotes != null)
			mRemotes.updateMetadata(mTrack, mArtist, mAlbum, mArt);
	}

	private void pushPlayState() {
		if (mRemotes != null)
			mRemotes.updatePlayState(mIsPlaying, Math.max(0, position()));
	}

	/** No notification without a track, nor while the app is in front if the prefs say so. */
	private void updateNotification() {
		if (q().pos < 0 || (mInForeground && mSettings.hidenotification()))
			mNotificationHelper.killNotification();
		else
			mNotificationHelper.OnBuildNotification();
	}

	public void open(long[] list, int position) {
		// Remembered so QWTO goes out only when an override actually ended.
		boolean wasOverriden = mEnq != null;
		mEnq = null;
		// A new list replaces the generated one, so auto shuffle turns into normal shuffle.
		if (mShuffleMode == SHUFFLE_AUTO) {
			mShuffleMode = SHUFFLE_NORMAL;
			notifyChange(SHUFFLEMODE_CHANGED);
		}
		// A fresh Queue also drops the shuffle history.
		mMain = new Queue();
		for (long id : list)
			mMain.ids.add(id);
		// Example: 4 ids with position 9 give 3, -2 give 0, and an empty list gives -1.
		mMain.pos = list.length == 0 ? -1 : Math.max(0, Math.min(position, list.length - 1));
		// Loads without playing; play() starts it.
		load(false);
		notifyChange(QUEUE_CHANGED);
		if (wasOverriden)
			notifyChange(QWTO);
	}

	public void enqueue(long[] list, int action) {
		if (list == null || list.length == 0)
			return;
		// The active list, so during an override the enqueued list grows.
		Queue q = q();
		boolean empty = q.ids.isEmpty();
		// Example: pos 2 with NOW or NEXT inserts at 3, LAST appends, and an empty list appends at
		// 0.
		int at = action == LAST || empty ? q.ids.size() : q.pos + 1;
		for (int i = 0; i < list.length; i++)
			q.ids.add(at + i, list[i]);
		// Indices have shifted, so shuffle history would be wrong.
		q.history.clear();
		notifyChange(QUEUE_CHANGED);
		if (empty) {
			q.pos = 0;
			load(true);
		} else if (action == NOW) {
			// NOW jumps to the first inserted id.
			advanceTo(at);
			load(true);
		} else {
			// NEXT makes the first inserted id the next pick; LAST clears any pick.
			mPlayNext = action == NEXT ? at : -1;
			setupNext();
		}
	}

	public void shedule(long[] list) {
		if (list == null || list.length == 0)
			return;
		// An override already running just grows and keeps playing.
		if (mEnq != null) {
			for (long id : list)
				mEnq.ids.add(id);
			notifyChange(QUEUE_CHANGED);
			setupNext();
			return;
		}
		// mMain is left as it is so it can resume later.
		mEnq = new Queue();
		for (long id : list)
			mEnq.ids.add(id);
		mEnq.pos = 0;
		load(true);
		notifyChange(QWTO);
	}

	public boolean isQueueOverriden() {
		return mEnq != null;
	}

	public void skipEnqueued() {
		// Keeps the current play state on return to the normal queue.
		if (mEnq != null)
			leaveOverride(mIsPlaying);
	}

	public long[] getQueue() {
		Queue q = q();
		// A copy, so later queue changes do not reach the caller's array.
		long[] list = new long[q.ids.size()];
		for (int i = 0; i < list.length; i++)
			list[i] = q.ids.get(i);
		return list;
	}

	public int getQueuePosition() {
		return q().pos;
	}

	public void setQueuePosition(int index) {
		// Out-of-range indices are ignored.
		if (index >= 0 && index < q().ids.size()) {
			advanceTo(index);
			load(true);
		}
	}

	public void setNextTrack(int index) {
		Queue q = q();
		if (index == q.pos || index < 0 || index >= q.ids.size())
			return;
		// Example: pos 4, index 1 gives to 4; removing index 1 shifts the current track to 3, so
		// the moved one lands right after it. Index 7 gives to 5.
		int to = index < q.pos ? q.pos : q.pos + 1;
		move(index, to);
		mPlayNext = to;
		notifyChange(QUEUE_CHANGED);
		setupNext();
	}

	public void moveQueueItem(int from, int to) {
		Queue q = q();
		if (from == to || from < 0 || to < 0 || from >= q.ids.size() || to >= q.ids.size())
			return;
		move(from, to);
		// The pick's index may no longer point at the same track.
		mPlayNext = -1;
		notifyChange(QUEUE_CHANGED);
		setupNext();
	}

	private void move(int from, int to) {
		Queue q = q();
		// Remove, then insert. Example: pos 2 with move 0 to 3 gives pos 1; move 4 to 1 gives pos
		// 3.
		q.ids.add(to, q.ids.remove(from));
		if (q.pos == from)
			q.pos = to;
		else if (from < q.pos && to >= q.pos)
			q.pos--;
		else if (from > q.pos && to <= q.pos)
			q.pos++;
		q.history.clear();
	}

	public int removeTracks(int first, int last) {
		Queue q = q();
		// Example: 5 ids with first -1 and last 9 clamp to 0..4, count 5.
		first = Math.max(first, 0);
		last = Math.min(last, q.ids.size() - 1);
		if (last < first)
			return 0;
		int count = last - first + 1;
		// True when the current track is among the removed.
		boolean current = q.pos >= first && q.pos <= last;
		q.ids.subList(first, last + 1).clear();
		q.history.clear();
		mPlayNext = -1;
		// Entries after the range shift down by count.
		if (q.pos > last)
			q.pos -= count;
		notifyChange(QUEUE_CHANGED);
		// The current track survives, so only the next player is refreshed; an emptied override
		// ends.
		if (!current)
			setupNext();
		else if (q.ids.isEmpty() && mEnq != null)
			leaveOverride(mIsPlaying);
		else {
			// The track after the removed ones takes the current one's place.
			q.pos = q.ids.isEmpty() ? -1 : first < q.ids.size() ? first : 0;
			// Keeps the play state. Example: 6 ids, pos 3, remove 2..4 leave 3 ids and pos 2; with
			// pos 4 and 3..5 removed, first 3 is past the end, so pos is 0.
			load(mIsPlaying);
		}
		return count;
	}

	public int removeTrack(long id) {
		Queue q = q();
		int count = 0;
		// Walks from the end so removals do not shift indices still to be visited.
		for (int i = q.ids.size() - 1; i >= 0; i--)
			if (q.ids.get(i) == id)
				count += removeTracks(i, i);
		return count;
	}

	public void clearQueue() {
		// During an override the enqueued list keeps playing, and the normal queue is empty when
		// it ends.
		mMain = new Queue();
		if (mEnq == null)
			load(false);
		notifyChange(QUEUE_CHANGED);
	}

	public boolean isPlaying() {
		return mIsPlaying;
	}

	public void play() {
		// Unprepared with a position: reload the current entry first.
		if (!mPrepared && q().pos >= 0)
			load(false);
		if (mPrepared && !mIsPlaying) {
			mPlayer.start();
			mIsPlaying = true;
			mPausedByUnplug = false;
			notifyChange(PLAYSTATE_CHANGED);
			scrobble(SCROBBLE_RESUME);
		}
	}

	public void pause() {
		if (mIsPlaying) {
			mPlayer.pause();
			mIsPlaying = false;
			notifyChange(PLAYSTATE_CHANGED);
			scrobble(SCROBBLE_PAUSE);
		}
	}

	/** Pauses at the start of the track and drops the notification; unbound, the service ends. */
	public void stop() {
		// seek works only on a prepared player; the notification is killed after pause's
		// notifyChange has updated it.
		pause();
		seek(0);
		mNotificationHelper.killNotification();
		if (mBound <= 0)
			stopSelf();
	}

	public void gotoNext(boolean force) {
		// force makes the skip ignore repeat-current and wrap around.
		goTo(nextPos(force), true);
	}

	/** Always changes track (the floating player rebases its seek on the new duration). */
	public void prev() {
		Queue q = q();
		if (q.ids.isEmpty())
			return;
		// In shuffle, pops the last played index; prev does not push through advanceTo, so
		// repeated prev walks back through history.
		if (mEnq == null && mShuffleMode == SHUFFLE_NORMAL && !q.history.isEmpty())
			q.pos = q.history.remove(q.history.size() - 1);
		else
			q.pos = q.pos > 0 ? q.pos - 1 : q.ids.size() - 1;
		load(true);
	}

	public long duration() {
		return mPrepared ? mPlayer.getDuration() : -1;
	}

	public long position() {
		return mPrepared ? mPlayer.getCurrentPosition() : -1;
	}

	public long seek(long pos) {
		if (!mPrepared)
			return -1;
		// Example: duration 200000 with seek 250000 gives 200000, and -5 gives 0.
		pos = Math.max(0, Math.min(pos, duration()));
		mPlayer.seekTo((int) pos);
		// The session gets the new position.
		pushPlayState();
		return pos;
	}

	public String getTrackName() {
		return mTrack;
	}

	public String getAlbumName() {
		return mAlbum;
	}

	public long getAlbumId() {
		return mAlbumId;
	}

	public String getArtistName() {
		return mArtist;
	}

	public long getArtistId() {
		return mArtistId;
	}

	public long getAudioId() {
		return mAudioId;
	}

	public String getPath() {
		return mPath;
	}

	/** May be null until the art is decoded, or when the album has none. */
	public Bitmap getAlbumArt() {
		return mArt;
	}

	public void setShuffleMode(int mode) {
		if (mode == mShuffleMode)
			return;
		mShuffleMode = mode;
		// Any mode change starts the shuffle history afresh.
		mMain.history.clear();
		if (mode == SHUFFLE_AUTO) {
			Cursor c = MusicUtils.query(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Audio.Media._ID }, MediaStore.Audio.Media.IS_MUSIC + "=1", null, null);
			mAutoList = MusicUtils.getSongListForCursor(c);
			if (c != null)
				c.close();
			// An empty library falls back to no shuffle.
			if (mAutoList.length == 0)
				mShuffleMode = SHUFFLE_NONE;
			else if (mEnq == null) {
				// Empty queue: the update with pos -1 adds 7 ids, then playback starts at 0 with 6
				// ahead. During an override mMain is filled on its next advance instead.
				boolean empty = mMain.pos < 0;
				doAutoShuffleUpdate();
				if (empty) {
					mMain.pos = 0;
					load(true);
				}
			}
		}
		notifyChange(SHUFFLEMODE_CHANGED);
		// The next choice depends on the mode.
		setupNext();
	}

	public int getShuffleMode() {
		return mShuffleMode;
	}

	public void setRepeatMode(int mode) {
		mRepeatMode = mode;
		notifyChange(REPEATMODE_CHANGED);
		// Repeat changes the next pick, so the gapless player is re-prepared.
		setupNext();
	}

	public int getRepeatMode() {
		return mRepeatMode;
	}

	public int getAudioSessionId() {
		return mPlayer.getAudioSessionId();
	}

	public boolean getFloatingMode() {
		return mFloatingMode;
	}

	public void toggleFloatingMode() {
		mFloatingMode = !mFloatingMode;
		if (mFloatingMode) {
			// A new helper each time the mode goes on, filled with the current track.
			mFloat = new FloatHelper(this);
			mFloat.buildFloat();
			mFloat.updateFloat(mAlbum, mArtist, mTrack, mAlbumId, mIsPlaying);
			if (mInForeground)
				mFloat.hideFloat();
		} else if (mFloat != null) {
			mFloat.killFloat();
			mFloat = null;
		}
		// Rebuilt whenever the mode flips.
		updateNotification();
	}

	public int getSleepTime() {
		// Clamped to 0 once the end time has passed.
		return mSleepAt == 0 ? 0 : (int) Math.max(0, mSleepAt - SystemClock.elapsedRealtime());
	}

	public boolean getTimerEndmode() {
		return mTimerEndmode;
	}

	public void setSleepTimer(int ms, boolean untilEnd) {
		// A new setting always cancels the pending timer.
		mHandler.removeCallbacks(mSleepRunnable);
		mTimerEndmode = untilEnd;
		mSleepAt = ms > 0 ? SystemClock.elapsedRealtime() + ms : 0;
		if (ms > 0)
			mHandler.postDelayed(mSleepRunnable, ms);
		// A pending stop-after-current is dropped, and the gapless player, held back until now, is
		// prepared again.
		if (mStopAfterCurrent) {
			mStopAfterCurrent = false;
			setupNext();
		}
	}

	public void setTimerEndmode(boolean untilEnd) {
		mTimerEndmode = untilEnd;
		// Turning until-end off while waiting for the track's end pauses at once.
		if (!untilEnd && mStopAfterCurrent) {
			mStopAfterCurrent = false;
			pause();
		}
	}

	/** At the end of the sleep time playback stops, or in "until end" mode, with this track. */
	private final Runnable mSleepRunnable = new Runnable() {
		@Override
		public void run() {
			mSleepAt = 0;
			// Until-end applies only while playing; dropping the next player stops the gapless
			// handover, so completion sees the flag.
			if (mTimerEndmode && mIsPlaying) {
				mStopAfterCurrent = true;
				releaseNext();
			} else
				pause();
		}
	};

	/** The local binder MusicUtils.sService holds; every call runs on the caller's thread. */
	private class ServiceStub extends Binder implements IMediaPlaybackService {
		@Override
		public IBinder asBinder() {
			// The binder implements the interface itself, so callers use it directly.
			return this;
		}

		public void open(long[] list, int position) {
			MediaPlaybackService.this.open(list, position);
		}

		public void enqueue(long[] list, int action) {
			MediaPlaybackService.this.enqueue(list, action);
		}

		public void shedule(long[] list) {
			MediaPlaybackService.this.shedule(list);
		}

		public boolean isQueueOverriden() {
			return MediaPlaybackService.this.isQueueOverriden();
		}

		public void skipEnqueued() {
			MediaPlaybackService.this.skipEnqueued();
		}

		public long[] getQueue() {
			return MediaPlaybackService.this.getQueue();
		}

		public int getQueuePosition() {
			return MediaPlaybackService.this.getQueuePosition();
		}

		public void setQueuePosition(int index) {
			MediaPlaybackService.this.setQueuePosition(index);
		}

		public void setNextTrack(int index) {
			MediaPlaybackService.this.setNextTrack(index);
		}

		public void moveQueueItem(int from, int to) {
			MediaPlaybackService.this.moveQueueItem(from, to);
		}

		public int removeTracks(int first, int last) {
			return MediaPlaybackService.this.removeTracks(first, last);
		}

		public int removeTrack(long id) {
			return MediaPlaybackService.this.removeTrack(id);
		}

		public void clearQueue() {
			MediaPlaybackService.this.clearQueue();
		}

		public boolean isPlaying() {
			// Several getters read the fields directly, giving the same values as the service's
			// own getters.
			return mIsPlaying;
		}

		public void stop() {
			MediaPlaybackService.this.stop();
		}

		public void pause() {
			MediaPlaybackService.this.pause();
		}

		public void play() {
			MediaPlaybackService.this.play();
		}

		public void prev() {
			MediaPlaybackService.this.prev();
		}

		public void next() {
			// next is always a forced skip.
			gotoNext(true);
		}

		public long duration() {
			return MediaPlaybackService.this.duration();
		}

		public long position() {
			return MediaPlaybackService.this.position();
		}

		public long seek(long pos) {
			return MediaPlaybackService.this.seek(pos);
		}

		public String getTrackName() {
			return mTrack;
		}

		public String getAlbumName() {
			return mAlbum;
		}

		public long getAlbumId() {
			return mAlbumId;
		}

		public String getArtistName() {
			return mArtist;
		}

		public long getArtistId() {
			return mArtistId;
		}

		public long getAudioId() {
			return mAudioId;
		}

		public String getPath() {
			return mPath;
		}

		public void setShuffleMode(int mode) {
			MediaPlaybackService.this.setShuffleMode(mode);
		}

		public int getShuffleMode() {
			return mShuffleMode;
		}

		public void setRepeatMode(int mode) {
			MediaPlaybackService.this.setRepeatMode(mode);
		}

		public int getRepeatMode() {
			return mRepeatMode;
		}

		public int getAudioSessionId() {
			return MediaPlaybackService.this.getAudioSessionId();
		}

		public boolean getFloatingMode() {
			return mFloatingMode;
		}

		public void toggleFloatingMode() {
			MediaPlaybackService.this.toggleFloatingMode();
		}

		public int getSleepTime() {
			return MediaPlaybackService.this.getSleepTime();
		}

		public boolean getTimerEndmode() {
			return mTimerEndmode;
		}

		public void SetSleepTimer(int ms, boolean untilEnd) {
			// The capitalised interface method maps onto setSleepTimer.
			setSleepTimer(ms, untilEnd);
		}

		public void setTimerEndmode(boolean untilEnd) {
			MediaPlaybackService.this.setTimerEndmode(untilEnd);
		}
	}
}
