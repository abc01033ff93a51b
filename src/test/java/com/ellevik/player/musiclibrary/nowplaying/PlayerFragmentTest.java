/*
 * Starts MusicPlayerActivity with a MediaPlaybackService bound through Host, plays a fixed queue
 * and pauses it, then drives PlayerFragment through its toolbar menu and its child fragments.
 * Those children are found by tag: ControlContainerMp for the transport buttons,
 * NowPlayingTrackFragment for the queue list and VizContainerMp for the visualizer. start() must
 * run first, because every helper uses mActivity and mService. Each test checks the shown text,
 * the bold current row or the service queue after an action, pausing the service whenever an
 * action restarts playback.
 */
package com.ellevik.player.musiclibrary.nowplaying;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.ListView;
import android.widget.TextView;

import com.ellevik.player.MediaPlaybackService;
import com.ellevik.player.R;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.classes.VisualizerUtils;
import com.ellevik.player.host.Host;
import com.ellevik.player.musiclibrary.MusicPlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The player screen in the real MusicPlayerActivity over the stand-in library (ids 1-3 "Quiet
 * Harbor", 4-5 "Paper Roads"; 4 "Gravel Line" has an .lrc, 2 "Salt Wind" USLT lyrics). Tracks last
 * 1-3 s, so playback is paused before the clock is moved.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerFragmentTest {
	private ServiceController<MediaPlaybackService> mServiceController;
	private MediaPlaybackService mService;
	private ActivityController<MusicPlayerActivity> mController;
	private MusicPlayerActivity mActivity;

	/** Starts the activity with the queue 4, 3, 1, 5, 2 at position, paused; intent may be null. */
	private void start(Intent intent, int position) {
		Host.install(new File("stubs/music"));
		// The service is bound before the activity is built, so the activity connects to this
		// instance.
		mServiceController = Host.bindService(MediaPlaybackService.class);
		mService = mServiceController.get();
		mController = Robolectric.buildActivity(MusicPlayerActivity.class, intent).setup();
		mActivity = mController.get();
		idle(0);
		// Position indexes the queue: 0 is id 4, 1 is id 3, 2 is id 1.
		MusicUtils.playAll(mActivity, new long[] { 4, 3, 1, 5, 2 }, position);
		mService.pause();
		idle(0);
	}

	/** Opens the player through the PLAYBACK_VIEWER intent, without animation. */
	private void startInPlayer(int position) {
		start(new Intent(MusicPlayerActivity.PLAYER_INTENT), position);
	}

	@After
	public void tearDown() {
		// Null when start() never ran. The activity is destroyed before the service it is bound
		// to.
		if (mController != null)
			mController.pause().stop().destroy();
		// Releases the player and the visualizer the test may have fed.
		if (mServiceController != null)
			mServiceController.destroy();
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** For work on real background threads (the queue loader, the visualizer's handler). */
	private static void await(Callable<Boolean> done) throws Exception {
		// Polls up to 3000 times with 10 ms sleeps, then asserts the condition once more, so a
		// timeout fails here rather than at a later check. Each idle(0) runs main-looper tasks
		// that background threads posted.
		for (int i = 0; i < 3000 && !done.call(); i++) {
			Thread.sleep(10);
			idle(0);
		}
		assertTrue(done.call());
	}

	private PlayerFragment player() {
		// Null once the player has been closed, as after the queue is cleared.
		return (PlayerFragment) mActivity.getSupportFragmentManager().findFragmentByTag("PlayerFragment");
	}

	private Fragment child(String tag) {
		return player().getChildFragmentManager().findFragmentByTag(tag);
	}

	/** Picks an item of the player's toolbar menu. */
	private void menu(int id) {
		// Asserting the item first makes a missing or hidden item fail clearly;
		// performIdentifierAction alone would just return false.
		assertNotNull(player().getBar().getMenu().findItem(id));
		player().getBar().getMenu().performIdentifierAction(id, 0);
		idle(0);
	}

	private String text(int id) {
		return ((TextView) player().getView().findViewById(id)).getText().toString();
	}

	private ListView openQueue() throws Exception {
		menu(R.id.show_nowplaying);
		final ListView list = (ListView) child("NowPlayingTrackFragment").getView().findViewById(android.R.id.list);
		// Waits until every queue entry has a laid-out row, so row() and bold() can reach any
		// index.
		await(() -> list.getChildCount() == mService.getQueue().length);
		return list;
	}

	private static String row(ListView list, int i) {
		return ((TextView) list.getChildAt(i).findViewById(R.id.line1)).getText().toString();
	}

	private static boolean bold(ListView list, int i) {
		final Typeface tf = ((TextView) list.getChildAt(i).findViewById(R.id.line1)).getTypeface();
		// The row of the current track is drawn bold; the other rows are not.
		return tf != null && tf.getStyle() == Typeface.BOLD;
	}

	@Test
	public void playerShowsTheCurrentTrackAndFollowsNextAndPrevious() {
		start(null, 0);
		mActivity.showPlayer();
		// 400 ms lets the opening animation finish.
		idle(400);
		assertFalse(player().isAnimating());
		assertEquals("Tomas Eng - Gravel Line", text(R.id.audiosubtitle));
		// The subtitle is position plus one over queue length: index 0 of 5 gives "1/5".
		assertEquals("1/5", player().getBar().getSubtitle().toString());

		child("ControlContainerMp").getView().findViewById(R.id.control_next).performClick();
		// Next and previous start playback, so the service is paused again before the clock moves.
		mService.pause();
		idle(0);
		assertEquals("Mira Falk - Lantern Song", text(R.id.audiosubtitle));
		assertEquals("2/5", player().getBar().getSubtitle().toString());

		child("ControlContainerMp").getView().findViewById(R.id.control_prev).performClick();
		mService.pause();
		idle(0);
		assertEquals("Tomas Eng - Gravel Line", text(R.id.audiosubtitle));
		assertEquals("1/5", player().getBar().getSubtitle().toString());

		// Another list of the same length, from the same position.
		MusicUtils.playAll(mActivity, new long[] { 5, 3, 1, 4, 2 }, 0);
		mService.pause();
		idle(0);
		// Position and length are unchanged, yet the screen shows id 5, which the new list has at
		// index 0.
		assertEquals("Mira Falk - Open Field", text(R.id.audiosubtitle));
	}

	@Test
	public void queueIsReorderedAndAnItemRemovedInTheServiceAndTheList() throws Exception {
		startInPlayer(1);
		final ListView list = openQueue();
		final NowPlayingTrackFragment npt = (NowPlayingTrackFragment) child("NowPlayingTrackFragment");
		assertEquals("Gravel Line", row(list, 0));
		assertTrue(bold(list, 1));
		assertFalse(bold(list, 0));

		// Dragging the current track (3) to the end keeps it playing at its new position; the
		// list's rows change at once, before any reload.
		npt.drop(1, 4);
		assertArrayEquals(new long[] { 4, 1, 5, 2, 3 }, mService.getQueue());
		assertEquals(4, mService.getQueuePosition());
		// Item ids are audio ids, so the rows already follow the new queue order.
		assertEquals(3, list.getItemIdAtPosition(4));
		assertEquals(1, list.getItemIdAtPosition(1));
		idle(0);
		await(() -> "Lantern Song".equals(row(list, 4)) && bold(list, 4) && !bold(list, 1));

		// Removing id 4 at index 0 gives [1, 5, 2, 3]; the current track 3 stays current and its
		// position drops from 4 to 3.
		npt.remove(0);
		assertArrayEquals(new long[] { 1, 5, 2, 3 }, mService.getQueue());
		assertEquals(3, MusicUtils.getCurrentAudioId());
		// The adapter's count changes at once, before the list reloads.
		assertEquals(4, list.getCount());
		assertEquals(1, list.getItemIdAtPosition(0));
		idle(0);
		await(() -> list.getChildCount() == 4 && "Morning Tide".equals(row(list, 0)));
	}

	@Test
	public void tapOnAQueueRowPlaysIt() throws Exception {
		startInPlayer(0);
		final ListView list = openQueue();
		// Row 3 of [4, 3, 1, 5, 2] is id 5.
		list.performItemClick(list.getChildAt(3), 3, list.getItemIdAtPosition(3));
		idle(300);
		mService.pause();
		assertEquals(5, MusicUtils.getCurrentAudioId());
		assertEquals("Mira Falk - Open Field", text(R.id.audiosubtitle));
	}

	@Test
	public void lyricsFollowTheLrcAndReloadForTheNextTrack() {
		startInPlayer(0);
		// AsyncTasks run inline on the calling thread, so the lyrics load before menu() returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		mService.seek(600);
		menu(R.id.lyrics);
		// Showing the lyrics replaces the visualizer child.
		assertNull(child("VizContainerMp"));
		// 600 ms lies before the third line's start at 1200 ms, so the second line is shown; after
		// 1300 ms the third is.
		assertEquals("The long road bends", text(R.id.lyrics_text));
		mService.seek(1300);
		idle(500);
		assertEquals("Dust on the window", text(R.id.lyrics_text));

		// Position 4 is 2 "Salt Wind", with no .lrc but USLT lyrics.
		MusicUtils.setQueuePlayPosition(4);
		mService.pause();
		idle(0);
		// trim() drops whitespace around the tag's text.
		assertEquals("Salt wind over the harbor\nLights along the pier\nWe wait for the morning",
				text(R.id.lyrics_text).trim());
	}

	@Test
	public void visualizerShowsTheCapturedSpectrum() throws Exception {
		start(null, 0);
		mActivity.showPlayer();
		mService.play();
		idle(400);
		final VizualizerFragment viz = (VizualizerFragment) child("VizContainerMp");
		final Object view = viz.getView().findViewById(R.id.visualizerView);
		// The visualizer is created inside VisualizerUtils and read from its static field, so the
		// test can feed its shadow.
		Visualizer visualizer = ReflectionHelpers.getStaticField(VisualizerUtils.class, "sVisualizer");
		ShadowVisualizer shadow = Shadow.extract(visualizer);
		shadow.setSource(new ShadowVisualizer.VisualizerSource() {
			@Override
			public int getSamplingRate() {
				// Visualizer reports its sampling rate in milliHertz, so this value stands for
				// 44.1 kHz.
				return 44100000;
			}

			@Override
			public int getFft(byte[] fft) {
				// Every FFT byte is 40, so each band has a level above zero.
				Arrays.fill(fft, (byte) 40);
				return Visualizer.SUCCESS;
			}
		});
		await(() -> {
			idle(20);
			// mLevels is read by reflection; a positive first level shows a capture reached the
			// view.
			int[] levels = ReflectionHelpers.getField(view, "mLevels");
			return levels != null && levels.length > 0 && levels[0] > 0;
		});

		// The view made again, in a container narrower than the padding, animates again.
		FragmentManager fm = player().getChildFragmentManager();
		fm.beginTransaction().detach(viz).commitNow();
		player().getView().findViewById(R.id.vizualizer_container).getLayoutParams().width = 10;
		fm.beginTransaction().attach(viz).commitNow();
		final Object view2 = viz.getView().findViewById(R.id.visualizerView);
		await(() -> {
			idle(20);
			int[] levels = ReflectionHelpers.getField(view2, "mLevels");
			// A width of 10 leaves room for a single level.
			return levels != null && levels.length == 1 && levels[0] > 0;
		});
		mService.pause();
	}

	@Test
	public void clearQueueLeavesThePlayerAndSkipEnqueuedAppearsWithAnOverride() throws Exception {
		startInPlayer(0);
		// The skip item is absent while nothing is scheduled.
		assertNull(player().getBar().getMenu().findItem(R.id.skip_enqueued));
		// Scheduling id 2 overrides the queue, which makes the item appear; picking it drops the
		// override and leaves the 5-entry queue unchanged.
		MusicUtils.shedulePlayback(mActivity, new long[] { 2 });
		mService.pause();
		idle(0);
		menu(R.id.skip_enqueued);
		assertFalse(MusicUtils.isQueueOverriden());
		assertEquals(5, mService.getQueue().length);

		openQueue();
		// Clear playlist lives in the queue view's menu, so the queue is opened first.
		menu(R.id.clear_playlist);
		assertEquals(0, mService.getQueue().length);
		// Clearing the queue closes the player after 400 ms, so player() then finds no fragment.
		idle(400);
		assertNull(player());
	}

	@Test
	public void shareSendsTheCurrentTrackAndAddToPlaylistOpensItsDialog() {
		// Index 2 of the queue is id 1, which the shared stream URI ends with.
		startInPlayer(2);
		menu(R.id.share);
		Intent chooser = shadowOf(mActivity).getNextStartedActivity();
		// The share starts a chooser that wraps the ACTION_SEND intent.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.parse("content://media/external/audio/media/1"), send.getParcelableExtra(Intent.EXTRA_STREAM));

		menu(R.id.add_to_playlist);
		// Showing the dialog commits a transaction that runs only when pending transactions are
		// executed.
		mActivity.getSupportFragmentManager().executePendingTransactions();
		DialogFragment dialog = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("fragment_add_to_playlist");
		assertNotNull(dialog);
		assertTrue(dialog.getDialog().isShowing());
	}
}
