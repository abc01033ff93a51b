/*
 * Drives MediaPlaybackService through the static MusicUtils helpers and checks queue order, repeat
 * and shuffle modes, the enqueued override list, the sleep timer, library queries, playlists and
 * scrobble broadcasts. setUp installs the music folder with Host and binds the service directly so
 * tests can inspect it. It also binds MusicUtils, whose static sService is set once the main
 * looper idles, and tearDown unbinds that token. Time moves only when a test idles the paused main
 * looper, so track ends and timers fire when a test idles past them; finishTrack does this for the
 * current track. Audio ids in the assertions follow the mIds order, so position 0 is id 4 and
 * position 4 is id 2.
 */
package com.ellevik.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.host.Host;
import com.ellevik.player.settings.PrefsHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * The playback service over the stand-in media library: ids 1-3 are the album "Quiet Harbor",
 * 4-5 "Paper Roads". mIds lists them by title: 4, 3, 1, 5, 2.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
	/**
	 * Queue positions map to ids in this order, so position 3 is id 5 and position 4 is id 2;
	 * every playAll below passes this array with a start position.
	 */
	private final long[] mIds = { 4, 3, 1, 5, 2 };
	private Application mApp;
	private MediaPlaybackService mService;
	/**
	 * Token of the MusicUtils binding made in setUp; a test that unbinds it itself sets it to
	 * null.
	 */
	private MusicUtils.ServiceToken mToken;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		Host.install(new File("stubs/music"));
		mService = Host.bindService(MediaPlaybackService.class).get();
		// Binds with no client callback; the connection is delivered only when the looper runs,
		// which is why idle(0) follows.
		mToken = MusicUtils.bindToService(mApp, null);
		idle(0);
	}

	@After
	public void tearDown() {
		MusicUtils.unbindFromService(mToken);
	}

	private void idle(long ms) {
		// Advances the paused main looper's clock by ms and runs every task due by then; idle(0)
		// runs only tasks already due, such as posted callbacks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Lets the current track play to its end. */
	private void finishTrack() {
		// Idles for the time left in the track plus 20 ms of slack, so the completion handling has
		// run on return; for example, duration 3000 and position 1000 give 2020 ms.
		idle(mService.duration() - mService.position() + 20);
	}

	@Test
	public void bindingSetsServiceBeforeCallbackAndClearsItAfterLastClient() {
		final IMediaPlaybackService[] seen = new IMediaPlaybackService[1];
		MusicUtils.ServiceToken second = MusicUtils.bindToService(mApp, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Recorded inside the client's own callback, so a non-null value shows MusicUtils
				// set sService before calling the client.
				seen[0] = MusicUtils.sService;
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		});
		idle(0);
		assertNotNull(seen[0]);
		// With two clients bound, dropping the first keeps sService; only unbinding the last one
		// clears it.
		MusicUtils.unbindFromService(mToken);
		assertNotNull(MusicUtils.sService);
		MusicUtils.unbindFromService(second);
		assertNull(MusicUtils.sService);
		// That token is already unbound, so tearDown receives null instead of unbinding it a
		// second time.
		mToken = null;
	}

	@Test
	public void queueAdvancesOnCompletionAndStopsAtItsEnd() {
		// Starts at queue position 3, which is id 5.
		MusicUtils.playAll(mApp, mIds, 3);
		assertTrue(MusicUtils.isPlaying());
		assertEquals(5, MusicUtils.getCurrentAudioId());
		assertEquals("Open Field", mService.getTrackName());
		// Completion moves on to position 4, id 2, and keeps playing.
		finishTrack();
		assertEquals(2, MusicUtils.getCurrentAudioId());
		assertTrue(mService.isPlaying());
		// Completing the last track stops playback instead of wrapping, and the position stays at
		// 4.
		finishTrack();
		assertFalse(mService.isPlaying());
		assertEquals(4, MusicUtils.getCurrentPlayPosition());

		// prev steps back from position 4 to 3, id 5.
		mService.prev();
		assertEquals(5, MusicUtils.getCurrentAudioId());
		// A manual skip wraps, unlike completion: from position 3 the first gotoNext reaches 4 (id
		// 2) and the second wraps to 0 (id 4).
		mService.gotoNext(true);
		mService.gotoNext(true);
		assertEquals(4, MusicUtils.getCurrentAudioId());
	}

	@Test
	public void repeatModesReplayTheTrackOrTheQueue() {
		// Position 4 is the last track, so only the repeat mode decides what follows its end.
		MusicUtils.playAll(mApp, mIds, 4);
		mService.setRepeatMode(MediaPlaybackService.REPEAT_CURRENT);
		finishTrack();
		// REPEAT_CURRENT replays id 2 instead of stopping.
		assertEquals(2, MusicUtils.getCurrentAudioId());
		assertTrue(mService.isPlaying());
		mService.setRepeatMode(MediaPlaybackService.REPEAT_ALL);
		finishTrack();
		// REPEAT_ALL wraps from the last position back to 0 and keeps playing.
		assertEquals(0, MusicUtils.getCurrentPlayPosition());
		assertTrue(mService.isPlaying());
	}

	@Test
	public void shufflePlaysEveryTrackOnceThenStops() {
		// Shuffle is set before the queue is given; the five completions below each reach a
		// different id.
		mService.setShuffleMode(MediaPlaybackService.SHUFFLE_NORMAL);
		MusicUtils.playAll(mApp, mIds, 0);
		ArrayList<Long> played = new ArrayList<Long>();
		for (int i = 0; i < 5; i++) {
			assertTrue(mService.isPlaying());
			played.add(mService.getAudioId());
			finishTrack();
		}
		// After the fifth completion the shuffle order is used up and playback stops.
		assertFalse(mService.isPlaying());
		assertEquals(5, new HashSet<Long>(played).size());
		// prev walks back through the shuffle order, from the fifth track played to the fourth,
		// played.get(3), not to the neighbour in the queue.
		mService.prev();
		assertEquals(played.get(3).longValue(), mService.getAudioId());
	}

	@Test
	public void autoShuffleKeepsTracksAhead() {
		mService.setShuffleMode(MediaPlaybackService.SHUFFLE_AUTO);
		// Turning on SHUFFLE_AUTO starts playback by itself, without playAll.
		assertTrue(mService.isPlaying());
		for (int i = 0; i < 12; i++)
			mService.gotoNext(true);
		// After 12 skips at least 7 entries still follow the current position, so the queue has
		// grown past the five library tracks as it was used.
		assertTrue(mService.getQueue().length - mService.getQueuePosition() - 1 >= 7);
		// MusicUtils reports the auto mode as 2.
		assertEquals(2, MusicUtils.getCurrentShuffleMode());
	}

	@Test
	public void playNextAndMovesReorderTheQueue() {
		MusicUtils.playAll(mApp, mIds, 0);
		// The argument is a queue position: position 3 (id 5) moves to just after the current
		// position 0.
		MusicUtils.setNextTrack(3);
		assertArrayEquals(new long[] { 4, 5, 3, 1, 2 }, mService.getQueue());
		// Here the argument is an audio id: id 2 is inserted after the current track even though
		// it is already queued, so it appears twice.
		MusicUtils.sheduleSong(2);
		assertArrayEquals(new long[] { 4, 2, 5, 3, 1, 2 }, mService.getQueue());
		// Removes every entry with audio id 2, both copies, so six entries shrink to four.
		MusicUtils.removeQueuePositionById(2);
		assertArrayEquals(new long[] { 4, 5, 3, 1 }, mService.getQueue());
		// Moving the current item from 0 to 3 gives 5, 3, 1, 4; the queue position follows it to 3
		// and id 4 stays current.
		mService.moveQueueItem(0, 3);
		assertEquals(3, mService.getQueuePosition());
		assertEquals(4, mService.getAudioId());
		// Reading the queue-changed flag clears it, so a second take returns false.
		assertTrue(MusicUtils.takeQueueChange());
		assertFalse(MusicUtils.takeQueueChange());
	}

	@Test
	public void enqueuedListOverridesTheQueueThenResumesIt() {
		final ArrayList<String> received = new ArrayList<String>();
		// Records every broadcast of the QWTO action.
		mApp.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent.getAction());
			}
		}, new IntentFilter(MediaPlaybackService.QWTO));
		MusicUtils.playAll(mApp, mIds, 1);
		// With id 3 current, the list 5, 2 replaces the visible queue and is announced by exactly
		// one QWTO broadcast once the looper runs.
		MusicUtils.shedulePlayback(mApp, new long[] { 5, 2 });
		idle(0);
		assertTrue(MusicUtils.isQueueOverriden());
		assertEquals(1, received.size());
		assertArrayEquals(new long[] { 5, 2 }, mService.getQueue());
		assertEquals(5, MusicUtils.getCurrentAudioId());
		finishTrack();
		assertEquals(2, MusicUtils.getCurrentAudioId());
		// When the enqueued list runs out, the override ends and the saved queue resumes at id 3,
		// the track that was current, still playing.
		finishTrack();
		assertFalse(MusicUtils.isQueueOverriden());
		assertEquals(3, MusicUtils.getCurrentAudioId());
		assertTrue(mService.isPlaying());

		MusicUtils.shedulePlayback(mApp, new long[] { 1 });
		// Clearing the queue does not end a pending override; skipEnqueued does, and it leaves the
		// cleared, empty queue with nothing playing.
		MusicUtils.clearQueue();
		assertTrue(MusicUtils.isQueueOverriden());
		MusicUtils.skipEnqueued();
		assertFalse(MusicUtils.isQueueOverriden());
		assertEquals(0, mService.getQueue().length);
		assertFalse(mService.isPlaying());
	}

	@Test
	public void sleepTimerEndsPlayback() {
		MusicUtils.playAll(mApp, mIds, 2);
		// 500 ms without end mode: playback stops once the time is up, and the remaining time then
		// reads 0.
		mService.setSleepTimer(500, false);
		assertTrue(mService.getSleepTime() > 0);
		idle(510);
		assertFalse(mService.isPlaying());
		assertEquals(0, mService.getSleepTime());

		// "Until end": the track started when the time ran out still plays to its end.
		mService.play();
		// In end mode, after 200 ms the track still plays; when it completes, playback stops at id
		// 1 instead of moving on to position 3.
		mService.setSleepTimer(200, true);
		idle(210);
		assertTrue(mService.isPlaying());
		finishTrack();
		assertFalse(mService.isPlaying());
		assertEquals(1, mService.getAudioId());
	}

	@Test
	public void libraryQueriesGiveSongListsAndNullOnFailure() {
		// Album 1 gives its ids in title order; artist 2 gives 5 then 3; the album-artist name
		// gives album 2's ids, 4 and 5.
		assertArrayEquals(new long[] { 3, 1, 2 }, MusicUtils.getSongListForAlbum(mApp, 1));
		assertArrayEquals(new long[] { 5, 3 }, MusicUtils.getSongListForArtist(mApp, 2));
		assertArrayEquals(new long[] { 4, 5 }, MusicUtils.getSongListForAlbumArtist(mApp, "Various Artists"));
		assertEquals(1, MusicUtils.getIdForAlbum(mApp, "Quiet Harbor", "Nordlys Band"));
		// A matching album title with a non-matching artist gives -1 rather than the id found by
		// title alone.
		assertEquals(-1, MusicUtils.getIdForAlbum(mApp, "Quiet Harbor", "Nobody"));
		// A query the provider rejects, here for an unknown column, yields null instead of
		// throwing.
		assertNull(MusicUtils.query(mApp, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { "no_such_column" }, null, null, null));
	}

	@Test
	public void playlistCreatedAddedToAndPlayed() {
		android.content.ContentValues v = new android.content.ContentValues();
		v.put(MediaStore.Audio.Playlists.NAME, "Road");
		// Creates the playlist through the content resolver and takes its id from the returned
		// URI.
		long id = android.content.ContentUris.parseId(
				mApp.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v));
		MusicUtils.addToPlaylist(mApp, new long[] { 2, 4 }, id);
		// A second add appends after the first, so the playlist reads 2, 4, 1.
		MusicUtils.addToPlaylist(mApp, new long[] { 1 }, id);

		ArrayList<String> labels = new ArrayList<String>(), ids = new ArrayList<String>();
		// Fills two parallel lists: entry 0 is the queue, entry 1 is new playlist, and user
		// playlists follow with their ids as strings.
		MusicUtils.makePlaylistListMenu(mApp, labels, ids);
		assertTrue(labels.get(0) == mApp.getString(R.string.queue));
		assertTrue(labels.get(1) == mApp.getString(R.string.new_playlist));
		assertEquals("Road", labels.get(2));
		assertEquals(String.valueOf(id), ids.get(2));

		// Playing the playlist replaces the queue with its members in stored order and starts
		// playback.
		MusicUtils.playPlaylist(mApp, id);
		assertArrayEquals(new long[] { 2, 4, 1 }, mService.getQueue());
		assertTrue(mService.isPlaying());
	}

	@Test
	public void scrobblerHearsStartsPausesAndCompletionsOnlyWhileScrobblingIsOn() {
		final ArrayList<Intent> sent = new ArrayList<Intent>();
		mApp.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sent.add(intent);
			}
		}, new IntentFilter(MediaPlaybackService.SCROBBLE_ACTION));
		// Initialises PrefsHolder so the service can read the scrobbling preference; while it is
		// still off, play and pause send nothing.
		PrefsHolder.getInstance(mApp).Initialize(mApp);
		MusicUtils.playAll(mApp, mIds, 0);
		mService.pause();
		idle(0);
		assertTrue(sent.isEmpty());

		// Once enable_srblng is on, each event below sends one broadcast carrying an int state
		// extra.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("enable_srblng", true).commit();
		mService.play();
		mService.pause();
		mService.gotoNext(true);
		finishTrack();
		idle(0);
		int[] states = new int[sent.size()];
		for (int i = 0; i < states.length; i++)
			states[i] = sent.get(i).getIntExtra("state", -1);
		// States in order: 1 for play, 2 for pause, 0 for the skip to id 3, 3 when that track
		// completes, and 0 again as id 1 follows.
		assertArrayEquals(new int[] { 1, 2, 0, 3, 0 }, states);
		// The completion broadcast names the finished track, id 3, with its artist, its album and
		// this app's package.
		Intent completed = sent.get(3);
		assertEquals("Lantern Song", completed.getStringExtra("track"));
		assertEquals("Mira Falk", completed.getStringExtra("artist"));
		assertEquals("Quiet Harbor", completed.getStringExtra("album"));
		assertEquals(mApp.getPackageName(), completed.getStringExtra("app-package"));
		assertEquals("Morning Tide", sent.get(4).getStringExtra("track"));
		// The duration is sent in whole seconds, the service's millisecond duration divided by
		// 1000.
		assertEquals(mService.duration() / 1000, sent.get(4).getIntExtra("duration", -1));
	}
}
