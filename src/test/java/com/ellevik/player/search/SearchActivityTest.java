/*
 * Drives the search screen the way a user reaches it: the player activity's menu item or
 * NavigationUtils starts it, and opened() builds the SearchActivity from the intent the player
 * sent. Each test types text into the search field and reads back the list rows, which mix section
 * titles and matched names, then checks the order of the rows, the empty-result line, playback on
 * a click, the search settings and the folder mode. After every step the main looper is idled,
 * because the search task's result only reaches the list from there.
 */
package com.ellevik.player.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ellevik.player.MediaPlaybackService;
import com.ellevik.player.R;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.classes.NavigationUtils;
import com.ellevik.player.host.Host;
import com.ellevik.player.musiclibrary.MusicPlayerActivity;
import com.ellevik.player.settings.PrefsHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Search over the stand-in library (ids as in PlaybackServiceTest), opened as the player opens it.
 * The search task runs on the calling thread; its result is posted to the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
	/**
	 * The player activity; the tests start search screens from it.
	 */
	private ActivityController<MusicPlayerActivity> mPlayer;
	/**
	 * Every search screen built, kept so tearDown can destroy each one, since a test may open more
	 * than one.
	 */
	private final List<ActivityController<SearchActivity>> mOpened = new ArrayList<ActivityController<SearchActivity>>();
	/**
	 * The most recently opened screen; type(), list(), rows() and emptyShown() all read from it.
	 */
	private SearchActivity mSearch;

	@Before
	public void setUp() {
		PrefsHolder.getInstance(RuntimeEnvironment.getApplication()).Initialize(RuntimeEnvironment.getApplication());
		Host.install(new File("stubs/music"));
		Host.bindService(MediaPlaybackService.class);
		mPlayer = Robolectric.buildActivity(MusicPlayerActivity.class).setup();
		// Search tasks then run at once on the calling thread, so one idle() after typing is
		// enough to get their result into the list.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		idle();
	}

	@After
	public void tearDown() {
		// Search screens are destroyed before the player that started them.
		for (ActivityController<SearchActivity> c : mOpened)
			c.pause().stop().destroy();
		mPlayer.pause().stop().destroy();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the search screen from the intent the player sent. */
	private SearchActivity opened() {
		// getNextStartedActivity takes the intent off the queue, so each opened() needs its own
		// start of the search screen.
		Intent sent = shadowOf(mPlayer.get()).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), sent.getComponent().getClassName());
		mOpened.add(Robolectric.buildActivity(SearchActivity.class, sent).setup());
		mSearch = mOpened.get(mOpened.size() - 1).get();
		idle();
		return mSearch;
	}

	private void type(String text) {
		((EditText) mSearch.findViewById(R.id.search_text)).setText(text);
		idle();
	}

	private ListView list() {
		return (ListView) mSearch.findViewById(R.id.search_list);
	}

	/** The rows' names: section titles, track titles, album, artist and folder names. */
	private List<String> rows() {
		List<String> out = new ArrayList<String>();
		// The count includes the section-title rows, so a search with matches always has one more
		// row per section than matched names.
		for (int i = 0; i < list().getAdapter().getCount(); i++)
			out.add(((SearchActivity.Result) list().getAdapter().getItem(i)).name);
		return out;
	}

	private String s(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private boolean emptyShown() {
		return mSearch.findViewById(R.id.search_empty).getVisibility() == View.VISIBLE;
	}

	@Test
	public void menuSearchListsTracksAlbumsAndArtistsHoldingTheTypedText() {
		shadowOf(mPlayer.get()).clickMenuItem(R.id.search);
		opened();
		// With no text typed, the list stays empty.
		assertEquals(Arrays.asList(), rows());
		type("o");
		List<String> rows = rows();
		// Folders, matched by name anywhere on the music's path, come last.
		assertEquals(Arrays.asList(s(R.string.tracks_title), "Lantern Song", "Morning Tide", "Open Field",
				s(R.string.albums_title), "Paper Roads", "Quiet Harbor",
				s(R.string.artists_title), "Nordlys Band", "Tomas Eng", s(R.string.search_folders)),
				rows.subList(0, 11));
		// Folder rows follow the Folders title; only their membership is checked, not their order.
		assertTrue(rows.subList(11, rows.size()).containsAll(Arrays.asList("Nordlys Band", "Quiet Harbor", "Paper Roads")));
		assertTrue(!emptyShown());
	}

	@Test
	public void trackSearchListsOnlyTracksAndAClickPlaysThemFromIt() throws Exception {
		NavigationUtils.openExtendedSearch(mPlayer.get(), "o", SearchActivity.MODE_TRACKS);
		opened();
		assertEquals(Arrays.asList(s(R.string.tracks_title), "Lantern Song", "Morning Tide", "Open Field"), rows());
		// Position 2 is Morning Tide, after the Tracks title at 0 and Lantern Song at 1. The click
		// plays that track, id 1, and queues the listed tracks in list order (ids 3, 1 and 5)
		// without the title row.
		list().performItemClick(null, 2, 0);
		idle();
		assertTrue(MusicUtils.isPlaying());
		assertEquals(1, MusicUtils.getCurrentAudioId());
		assertArrayEquals(new long[] { 3, 1, 5 }, MusicUtils.sService.getQueue());
	}

	@Test
	public void textMatchingNothingShowsTheEmptyLineWhichAnEmptyTextHides() {
		NavigationUtils.openSearch(mPlayer.get());
		opened();
		// LIKE's wildcard is taken literally: no name holds a "%".
		type("%");
		assertEquals(Arrays.asList(), rows());
		assertTrue(emptyShown());
		type("");
		assertTrue(!emptyShown());
	}

	@Test
	public void searchSettingLeavesAlbumsOutOfAPlainSearchOnly() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("search_albums", false).putBoolean("search_folders", false).apply();
		NavigationUtils.openSearch(mPlayer.get());
		opened();
		type("o");
		assertEquals(Arrays.asList(s(R.string.tracks_title), "Lantern Song", "Morning Tide", "Open Field",
				s(R.string.artists_title), "Nordlys Band", "Tomas Eng"), rows());

		NavigationUtils.openExtendedSearch(mPlayer.get(), "harbor", SearchActivity.MODE_ALBUMS);
		opened();
		assertEquals(Arrays.asList(s(R.string.albums_title), "Quiet Harbor"), rows());
	}

	@Test
	public void folderViewListsTheFoldersOwnTracksInPathOrderFilteredByText() {
		// In folder mode the search text is the folder's absolute path, and the last argument
		// becomes the action bar title.
		String folder = new File("stubs/music/Nordlys Band/Quiet Harbor").getAbsolutePath();
		NavigationUtils.openExtendedSearch(mPlayer.get(), folder, SearchActivity.MODE_FOLDER, "Quiet Harbor");
		opened();
		assertEquals("Quiet Harbor", mSearch.getSupportActionBar().getTitle().toString());
		// Folder mode lists the tracks without a section title, in path order rather than by name.
		assertEquals(Arrays.asList("Morning Tide", "Salt Wind", "Lantern Song"), rows());
		// Only Lantern Song of the three titles contains "an".
		type("an");
		assertEquals(Arrays.asList("Lantern Song"), rows());
		// A parent folder's view holds no tracks of its subfolders.
		NavigationUtils.openExtendedSearch(mPlayer.get(), new File(folder).getParent(), SearchActivity.MODE_FOLDER, "Nordlys Band");
		opened();
		assertEquals(Arrays.asList(), rows());
		assertTrue(emptyShown());
	}
}
