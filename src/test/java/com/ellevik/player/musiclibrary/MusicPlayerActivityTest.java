/*
 * Builds MusicPlayerActivity with Robolectric over the stubs/music folder given to Host, and
 * checks which tabs the preferences choose and which rows each page lists. It also checks that
 * clicking a track or a folder file fills the service queue, and tests the FileFolderUtils path
 * rules. start() sets mController and mPager, and tabs(), page() and click() rely on it having
 * run. page() selects a pager position and finds its fragment. texts() gathers the visible strings
 * under a view. awaitRows() polls them until the wanted rows appear in order.
 */
package com.ellevik.player.musiclibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ellevik.player.MediaPlaybackService;
import com.ellevik.player.R;
import com.ellevik.player.classes.FileFolderUtils;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.host.Host;
import com.ellevik.player.settings.PrefsHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The launcher over the stand-in media library (see PlaybackServiceTest for its ids). Loaders and
 * folder tasks run on real background threads, so the looper is run until their rows show.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerActivityTest {
	/**
	 * Titles in display order when no tab preference is set. The saved ids for them are "0" to "5"
	 * and "7"; the id "6" (Album artists) is not among the defaults.
	 */
	private static final String[] DEFAULT_TABS = { "Artists", "Albums", "Tracks", "Playlists", "Genres",
			"Music folders", "Folder tree" };
	private SharedPreferences mPrefs;
	private ActivityController<MusicPlayerActivity> mController;
	/**
	 * Set by start(); null until then.
	 */
	private ViewPager mPager;

	@Before
	public void setUp() {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// The holder outlives a test's application: bind it to this one's preferences.
		PrefsHolder.getInstance(RuntimeEnvironment.getApplication()).Initialize(RuntimeEnvironment.getApplication());
		Host.install(new File("stubs/music"));
		Host.bindService(MediaPlaybackService.class);
	}

	@After
	public void tearDown() {
		// Null when a test never starts the activity, as folderPathRules does.
		if (mController != null)
			mController.pause().stop().destroy();
	}

	private MusicPlayerActivity start() {
		// setup() takes the activity through create, start and resume. idle(0) then runs what
		// those steps posted to the main looper, before the pager is looked up.
		mController = Robolectric.buildActivity(MusicPlayerActivity.class).setup();
		idle(0);
		mPager = (ViewPager) mController.get().findViewById(R.id.pager);
		return mController.get();
	}

	private void idle(long ms) {
		// The main looper is paused, so posted tasks run only here. Its clock moves by ms, and
		// every task due by then runs; 0 runs only those already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void until(Callable<Boolean> done) throws Exception {
		// Fails with "timed out" once the condition has been false 3000 times, after about 30 s of
		// 10 ms sleeps. Each pass also advances the looper clock by 1 ms, so delayed main-thread
		// work moves forward too.
		for (int i = 0; !done.call(); i++) {
			assertTrue("timed out", i < 3000);
			Thread.sleep(10);
			idle(1);
		}
	}

	private List<String> tabs() {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < mPager.getAdapter().getCount(); i++)
			titles.add(mPager.getAdapter().getPageTitle(i).toString());
		return titles;
	}

	/** The page at position, shown. */
	private View page(int position) {
		// false skips the smooth scroll, so the page is current at once, and idle(0) lets the
		// adapter add its fragment. The tag has the form FragmentPagerAdapter uses for a page
		// whose item id is its position.
		mPager.setCurrentItem(position, false);
		idle(0);
		Fragment f = mController.get().getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
		return f.getView();
	}

	/**
	 * Walks the tree depth first, parent before children, so the order matches the screen's
	 * top-to-bottom order. A view that is not VISIBLE is skipped with everything under it. Empty
	 * TextViews add nothing.
	 */
	private static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v.getVisibility() != View.VISIBLE)
			return out;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	/** Waits until the page lists all the texts, in that order. */
	private void awaitRows(final View page, final String... rows) throws Exception {
		until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				List<String> seen = texts(page);
				// retainAll keeps the wanted texts in the order seen, duplicates included. So seen
				// [A, x, B, A] against rows (A, B) gives [A, B, A], which does not yet match.
				// Texts other than the wanted rows are ignored.
				seen.retainAll(Arrays.asList(rows));
				return seen.equals(Arrays.asList(rows));
			}
		});
	}

	private void click(View page, String text) {
		ListView list = (ListView) page.findViewById(R.id.lvPage);
		// Only rows currently laid out are searched, so a row scrolled off screen is not found.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				// Child indexes count from the first visible row. If that row is adapter position
				// 3, child 1 is position 4.
				int pos = list.getFirstVisiblePosition() + i;
				list.performItemClick(list.getChildAt(i), pos, list.getItemIdAtPosition(pos));
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	@Test
	public void startsWithTheDefaultTabsEachListingTheLibrary() throws Exception {
		start();
		assertEquals(Arrays.asList(DEFAULT_TABS), tabs());
		// The chosen tabs are saved as a set of tab ids when none were set before.
		assertEquals(new HashSet<String>(Arrays.asList("0", "1", "2", "3", "4", "5", "7")),
				mPrefs.getStringSet("user_uses_tabs", null));
		assertEquals(0, mPager.getCurrentItem());
		awaitRows(page(0), "Mira Falk", "Nordlys Band", "Tomas Eng");
		awaitRows(page(1), "Paper Roads", "Various Artists", "Quiet Harbor", "Nordlys Band");
		awaitRows(page(2), "Gravel Line", "Lantern Song", "Morning Tide", "Open Field", "Salt Wind");
		awaitRows(page(3), "Recently added", "Podcasts");
		awaitRows(page(4), "Ambient", "Folk");
		awaitRows(page(5), "Paper Roads", "Quiet Harbor");
		// The tree starts at the top folder, the first segment of the music's absolute path.
		awaitRows(page(6), new File("stubs/music").getAbsolutePath().split("/")[1]);
	}

	@Test
	public void tabPrefsChooseTheTabsAndTheStartTab() throws Exception {
		mPrefs.edit().putStringSet("user_uses_tabs", new HashSet<String>(Arrays.asList("5", "2", "6")))
				.putString("user_def_tab", "2").apply();
		start();
		// Album artists always come first; the others keep the fixed order.
		assertEquals(Arrays.asList("Album artists", "Tracks", "Music folders"), tabs());
		// user_def_tab holds a tab id, not a position. Id 2 (Tracks) is at position 1 because
		// Album artists comes first.
		assertEquals(1, mPager.getCurrentItem());
		// The album-artists page lists only album-artist names.
		awaitRows(page(0), "Nordlys Band", "Various Artists");
	}

	@Test
	public void disabledDefaultTabFallsBackToTheLastTabWhichFinishingSaves() {
		mPrefs.edit().putStringSet("user_uses_tabs", new HashSet<String>(Arrays.asList("0", "2", "5")))
				.putString("user_def_tab", "1").putString("user_last_tab", "5").apply();
		MusicPlayerActivity activity = start();
		// The saved default tab "1" (Albums) is not enabled, so the last tab "5" (Music folders)
		// is used. That tab sits at position 2, after Artists and Tracks.
		assertEquals(2, mPager.getCurrentItem());
		assertEquals("last_tab", mPrefs.getString("user_def_tab", null));

		mPager.setCurrentItem(1);
		activity.finish();
		mController.pause();
		// On finish, pausing stores the current tab's id, not its position: position 1 is Tracks,
		// id "2".
		assertEquals("2", mPrefs.getString("user_last_tab", null));
	}

	@Test
	public void refreshTabsRebuildsThePagerKeepingTheTab() throws Exception {
		MusicPlayerActivity activity = start();
		page(4);
		mPrefs.edit().putStringSet("user_uses_tabs", new HashSet<String>(Arrays.asList("4", "2"))).apply();
		// The flag is read when the activity resumes, so a pause and resume rebuild the pager. The
		// selected Genres tab moves from position 4 to 1.
		PrefsHolder.getInstance(activity).SetRefreshTabs(true);
		mController.pause().resume();
		idle(0);
		assertEquals(Arrays.asList("Tracks", "Genres"), tabs());
		assertEquals(1, mPager.getCurrentItem());
		assertFalse(PrefsHolder.getInstance(activity).RefreshTabs());
		// The old pages are gone: position 1 is a new genres page, not the old albums one.
		awaitRows(page(1), "Ambient", "Folk");
	}

	@Test
	public void cyrillicRecognitionRereadsOnlyLatin1Names() throws Exception {
		mPrefs.edit().putBoolean("local_encoding", true).apply();
		// Titles are changed before start() so that the first load reads them.
		retitle(5, "Ìîðå");
		retitle(2, "Ay ışığı");
		start();
		// windows-1251 bytes read as ISO-8859-1 are read again; Turkish letters beyond it stay.
		awaitRows(page(2), "Ay ışığı", "Море");
	}

	private static void retitle(long id, String title) {
		// Updates the MediaStore row of one audio id through the content resolver.
		ContentValues v = new ContentValues();
		v.put(MediaStore.Audio.Media.TITLE, title);
		RuntimeEnvironment.getApplication().getContentResolver()
				.update(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id), v, null, null);
	}

	@Test
	public void trackClickPlaysItAndTheBarShowsIt() throws Exception {
		MusicPlayerActivity activity = start();
		View tracks = page(2);
		awaitRows(tracks, "Salt Wind");
		click(tracks, "Salt Wind");
		idle(0);
		assertTrue(MusicUtils.isPlaying());
		assertEquals(2, MusicUtils.getCurrentAudioId());
		assertArrayEquals(new long[] { 4, 3, 1, 5, 2 }, MusicUtils.sService.getQueue());
		// The now-playing bar shows the current track's title and then its artist.
		List<String> bar = texts(activity.getSupportFragmentManager().findFragmentById(R.id.np_bar).getView());
		assertEquals(Arrays.asList("Salt Wind", "Nordlys Band"), bar);
	}

	@Test
	public void folderOpensAndItsFilePlaysAndBackLeavesIt() throws Exception {
		// With this preference, back leaves an opened folder instead of closing the activity;
		// onBackPressed below depends on it.
		mPrefs.edit().putBoolean("back_folders_nav", true).apply();
		MusicPlayerActivity activity = start();
		View folders = page(5);
		awaitRows(folders, "Paper Roads", "Quiet Harbor");
		click(folders, "Quiet Harbor");
		// Opening the folder and starting the file involve delayed main-thread work, hence the 300
		// ms advance before polling.
		idle(300);
		awaitRows(folders, "..", "01 Morning Tide.mp3", "02 Salt Wind.mp3", "03 Lantern Song.mp3");
		click(folders, "02 Salt Wind.mp3");
		idle(300);
		until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return MusicUtils.isPlaying();
			}
		});
		assertEquals(2, MusicUtils.getCurrentAudioId());
		// The queue is the folder's files in file-name order, starting at the clicked one.
		assertArrayEquals(new long[] { 1, 2, 3 }, MusicUtils.sService.getQueue());

		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		awaitRows(folders, "Paper Roads", "Quiet Harbor");
	}

	@Test
	public void treeFileAtTheStorageRootPlaysThatFile() throws Exception {
		// Paper Roads' tracks listed at the root, where the tree has no ".." row above its folder.
		for (long id = 4; id <= 5; id++) {
			ContentValues v = new ContentValues();
			// Gives "/04.mp3" for id 4 and "/05.mp3" for id 5.
			v.put(MediaStore.Audio.Media.DATA, "/0" + id + ".mp3");
			RuntimeEnvironment.getApplication().getContentResolver()
					.update(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id), v, null, null);
		}
		start();
		View tree = page(6);
		awaitRows(tree, "04.mp3", "05.mp3");
		click(tree, "05.mp3");
		idle(300);
		until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// -1 is the audio id read while nothing is current; the loop waits for playback to
				// start.
				return MusicUtils.getCurrentAudioId() != -1;
			}
		});
		// The queue is the files of the root folder, and the clicked file 05.mp3 is current.
		assertArrayEquals(new long[] { 4, 5 }, MusicUtils.sService.getQueue());
		assertEquals(5, MusicUtils.getCurrentAudioId());
	}

	@Test
	public void folderPathRules() {
		// The parent of a top-level path, and of the root itself, is "/".
		assertEquals("/", FileFolderUtils.getParentPath("/music"));
		assertEquals("/", FileFolderUtils.getParentPath("/"));
		assertEquals("/music/a", FileFolderUtils.getParentPath("/music/a/b.mp3"));
		assertEquals("/", FileFolderUtils.makeFileNameByPath("/"));
		assertEquals("b.mp3", FileFolderUtils.makeFileNameByPath("/music/a/b.mp3"));
		// Only direct children count: "/music" is under "/", while "/" is not under itself and a
		// file two levels below "/music" is not under it.
		assertTrue(FileFolderUtils.belongsToParentPath("/music", "/"));
		assertFalse(FileFolderUtils.belongsToParentPath("/", "/"));
		assertFalse(FileFolderUtils.belongsToParentPath("/music/a/b.mp3", "/music"));
	}
}
