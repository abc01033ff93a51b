/*
 * Opens MusicLibraryProfileActivity pages the way the main screen does: a NavigationUtils display
 * call on the main activity records a started intent, and openStarted() builds the profile from
 * that intent. The helpers then wait for the page's ProfileListFragment to receive a cursor.
 * rows() reads column 1 of each row after the header placeholder at position 0, and click() builds
 * a row view through the adapter before clicking it. Every controller is kept in mControllers, so
 * tearDown can destroy them newest first. A test can call tearDown and start again to switch to
 * another music folder.
 */
package com.ellevik.player.musiclibrary.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ellevik.player.MediaPlaybackService;
import com.ellevik.player.R;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.classes.NavigationUtils;
import com.ellevik.player.classes.PrefsUtils;
import com.ellevik.player.host.Host;
import com.ellevik.player.musiclibrary.MusicPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * Profile pages opened from the main screen as the lists open them, over the stand-in library:
 * album 1 "Quiet Harbor" (1 Morning Tide, 2 Salt Wind, 3 Lantern Song), album 2 "Paper Roads"
 * (4 Gravel Line, 5 Open Field); artist 2 Mira Falk sings 3 and 5; genres 1 Ambient, 2 Folk.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicLibraryProfileActivityTest {
	/**
	 * A fresh folder each test, deleted afterwards; it holds the copied music of the
	 * recently-added test.
	 */
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	/**
	 * Every built activity, in build order; the main activity is first.
	 */
	private final List<ActivityController<?>> mControllers = new ArrayList<ActivityController<?>>();
	private MediaPlaybackService mService;
	private MusicPlayerActivity mMain;

	@Before
	public void setUp() {
		start(new File("stubs/music"));
	}

	private void start(File music) {
		Host.install(music);
		mService = Host.bindService(MediaPlaybackService.class).get();
		mMain = track(Robolectric.buildActivity(MusicPlayerActivity.class).setup()).get();
		idle(0);
	}

	@After
	public void tearDown() {
		// Newest first, so profiles go before the main activity that opened them.
		for (int i = mControllers.size() - 1; i >= 0; i--)
			mControllers.get(i).pause().stop().destroy();
		// Clearing lets tearDown be called mid-test, before start() is run again, without
		// destroying those controllers twice.
		mControllers.clear();
	}

	private <T extends ActivityController<?>> T track(T controller) {
		mControllers.add(controller);
		return controller;
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Builds the profile from the intent the caller's navigation started. */
	private MusicLibraryProfileActivity openStarted() throws Exception {
		// Takes the intent the last navigation started; each call consumes it.
		Intent started = shadowOf(mMain).getNextStartedActivity();
		assertEquals(MusicLibraryProfileActivity.class.getName(), started.getComponent().getClassName());
		MusicLibraryProfileActivity profile = track(Robolectric.buildActivity(MusicLibraryProfileActivity.class, started).setup()).get();
		await(profile, null);
		return profile;
	}

	private static ListView list(MusicLibraryProfileActivity profile) {
		return (ListView) profile.findViewById(R.id.lvPage);
	}

	/** Column 1 (title or album) of each row under the header placeholder. */
	private static List<String> rows(MusicLibraryProfileActivity profile) {
		ListAdapter adapter = list(profile).getAdapter();
		List<String> rows = new ArrayList<String>();
		// Starts at 1 to skip the header placeholder at position 0.
		for (int i = 1; i < adapter.getCount(); i++)
			rows.add(((Cursor) adapter.getItem(i)).getString(1));
		return rows;
	}

	private static void click(MusicLibraryProfileActivity profile, int position) {
		ListView list = list(profile);
		ListAdapter adapter = list.getAdapter();
		// getView with no recycled view builds the row even if it is not laid out.
		list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
		idle(0);
	}

	/**
	 * Runs the main looper until the page's loader, whose query runs on a pool thread, has handed
	 * over a cursor other than old.
	 */
	private static ProfileListFragment await(MusicLibraryProfileActivity profile, Cursor old) throws Exception {
		ProfileListFragment page = null;
		// Stops once a page exists whose cursor is set and differs from old; with old null, any
		// cursor will do. At most 3000 passes of about 10 ms each. If several pages exist, the
		// last one found is returned.
		for (int i = 0; i < 3000 && (page == null || page.mCursor == null || page.mCursor == old); i++) {
			idle(0);
			for (Fragment f : profile.getSupportFragmentManager().getFragments())
				if (f instanceof ProfileListFragment)
					page = (ProfileListFragment) f;
			Thread.sleep(10);
		}
		idle(0);
		return page;
	}

	@Test
	public void albumPageListsItsTracksAndPlaysTheClickedOne() throws Exception {
		NavigationUtils.displayAlbum(mMain, "Quiet Harbor", "Nordlys Band", "1", null, null);
		MusicLibraryProfileActivity profile = openStarted();
		assertEquals("Quiet Harbor", profile.getSupportActionBar().getTitle());
		// Rows are sorted by title: Lantern Song 3, Morning Tide 1, Salt Wind 2.
		assertEquals(Arrays.asList("Lantern Song", "Morning Tide", "Salt Wind"), rows(profile));

		// Position 2 is the second track row after the header, Morning Tide (id 1). The queue is
		// the whole list in shown order.
		click(profile, 2);
		assertTrue(mService.isPlaying());
		assertEquals(1, mService.getAudioId());
		assertArrayEquals(new long[] { 3, 1, 2 }, mService.getQueue());
	}

	@Test
	public void animatedOpenBindsRowsOnceTheHeaderArrivesAndBackShrinksItThenFinishes() throws Exception {
		ImageView thumbnail = new ImageView(mMain);
		// A thumbnail view makes the intent carry the animation extra, and the profile then shows
		// rows only once its header is in place.
		NavigationUtils.displayAlbum(mMain, "Paper Roads", "Various Artists", "2", thumbnail, null);
		Intent started = shadowOf(mMain).getNextStartedActivity();
		assertTrue(started.hasExtra("anim_orientation"));
		MusicLibraryProfileActivity profile = track(Robolectric.buildActivity(MusicLibraryProfileActivity.class, started).setup()).get();
		await(profile, null);
		assertEquals(View.VISIBLE, profile.mPager.getVisibility());
		assertEquals(1f, profile.mHeader.getScaleX(), 0f);
		assertEquals(Arrays.asList("Gravel Line", "Open Field"), rows(profile));

		// Back first shrinks the header, and the activity finishes only after that animation,
		// within 1000 ms.
		profile.onBackPressed();
		assertFalse(profile.isFinishing());
		idle(1000);
		assertTrue(profile.isFinishing());
	}

	@Test
	public void optionsMenuOffersTheSleepTimerEverywhereAndNewArtworkOnlyOnAlbumPages() throws Exception {
		NavigationUtils.displayAlbum(mMain, "Quiet Harbor", "Nordlys Band", "1", null, null);
		MusicLibraryProfileActivity album = openStarted();
		Menu menu = album.mABV.getMenu();
		// The artwork entry shows the "albart_context_menu" dialog and the sleep timer shows
		// "sleep_timer_dialog", as checked below.
		assertTrue(menu.performIdentifierAction(R.id.change_artwork, 0));
		assertTrue(menu.performIdentifierAction(R.id.sleeptimer, 0));
		idle(0);
		assertNotNull(album.getSupportFragmentManager().findFragmentByTag("albart_context_menu"));
		assertNotNull(album.getSupportFragmentManager().findFragmentByTag("sleep_timer_dialog"));

		// Playlist id "-1" opens the recently-added list, which offers no artwork entry.
		NavigationUtils.displayPlayList(mMain, "Recently added", "-1", null, null);
		menu = openStarted().mABV.getMenu();
		assertNotNull(menu.findItem(R.id.sleeptimer));
		assertNull(menu.findItem(R.id.change_artwork));
	}

	@Test
	public void artworkMenuRestoredFromAParcelRunsTheTappedEntry() throws Exception {
		NavigationUtils.displayAlbum(mMain, "Quiet Harbor", "Nordlys Band", "1", null, null);
		Intent started = shadowOf(mMain).getNextStartedActivity();
		// Not tracked, because it is destroyed below before tearDown runs.
		ActivityController<MusicLibraryProfileActivity> album = Robolectric.buildActivity(MusicLibraryProfileActivity.class, started).setup();
		album.get().mABV.getMenu().performIdentifierAction(R.id.change_artwork, 0);
		idle(0);
		// The app killed and restored: the saved entries come back from a parcel as new strings.
		Bundle state = new Bundle();
		album.pause().stop().saveInstanceState(state).destroy();
		MusicLibraryProfileActivity profile = track(Robolectric.buildActivity(MusicLibraryProfileActivity.class, started)
				.setup(Host.restoredAfterKill(state))).get();
		idle(0);
		DialogFragment menu = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("albart_context_menu");
		ListView entries = ((MaterialDialog) menu.getDialog()).getListView();
		// The first entry is compared with the resource string.
		assertEquals(profile.getString(R.string.gallery_photo), entries.getItemAtPosition(0));
		// Tapping the gallery entry starts an ACTION_GET_CONTENT pick.
		entries.performItemClick(null, 0, 0);
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(profile).getNextStartedActivity().getAction());
	}

	@Test
	public void artistPageListsAlbumsWithHerTracksAndOpensTheClickedOne() throws Exception {
		NavigationUtils.displayArtist(mMain, "Mira Falk", "2", null, null);
		MusicLibraryProfileActivity profile = openStarted();
		// Her albums are sorted by name; position 1 after the header is Paper Roads, album id 2.
		assertEquals(Arrays.asList("Paper Roads", "Quiet Harbor"), rows(profile));

		click(profile, 1);
		Intent album = shadowOf(profile).getNextStartedActivity();
		assertEquals("Album", album.getStringExtra("content_type"));
		assertEquals("2", album.getStringExtra("contentid"));
		assertEquals("Paper Roads", album.getStringExtra("profilename"));
	}

	@Test
	public void albumArtistPageListsAlbumsByTheirAlbumArtistName() throws Exception {
		// The album artist's name serves as its id too.
		NavigationUtils.displayAlbumArtist(mMain, "Various Artists", "Various Artists", null, null);
		assertEquals(Arrays.asList("Paper Roads"), rows(openStarted()));
	}

	@Test
	public void genrePageListsTheAlbumsOfItsMembers() throws Exception {
		NavigationUtils.displayGenre(mMain, "Ambient", "1", null, null);
		assertEquals(Arrays.asList("Quiet Harbor"), rows(openStarted()));
	}

	@Test
	public void playlistPagePlaysMembersByAudioIdAndRemovesOne() throws Exception {
		ContentValues v = new ContentValues();
		v.put(MediaStore.Audio.Playlists.NAME, "Road");
		long id = ContentUris.parseId(mMain.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v));
		// Members are added in the order 2, 4, 1, which the rows keep rather than sorting by
		// title.
		MusicUtils.addToPlaylist(mMain, new long[] { 2, 4, 1 }, id);
		NavigationUtils.displayPlayList(mMain, "Road", String.valueOf(id), null, null);
		MusicLibraryProfileActivity profile = openStarted();
		assertEquals(Arrays.asList("Salt Wind", "Gravel Line", "Morning Tide"), rows(profile));

		// Position 2 is the second member, id 4; playback queues all members in playlist order.
		click(profile, 2);
		assertArrayEquals(new long[] { 2, 4, 1 }, mService.getQueue());
		assertEquals(4, mService.getAudioId());

		PlaylistTrackFragment page = (PlaylistTrackFragment) await(profile, null);
		Cursor before = page.mCursor;
		// remove takes the member's index in the playlist: 1 drops Gravel Line, which the list
		// shows at position 2.
		page.remove(1);
		// Waits for a cursor other than the one before the removal.
		await(profile, before);
		assertEquals(Arrays.asList("Salt Wind", "Morning Tide"), rows(profile));
	}

	@Test
	public void recentlyAddedKeepsTheFilesOfTheLastNumweeksWeeks() throws Exception {
		File music = mTemp.newFolder("music");
		Path from = new File("stubs/music").toPath();
		long now = System.currentTimeMillis();
		try (Stream<Path> files = Files.walk(from)) {
			// Files.walk visits a directory before its entries, so each folder exists before its
			// files are copied into it.
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = music.toPath().resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
					// Paper Roads came about 3 weeks ago, Quiet Harbor about a day ago; each higher
					// track number an hour later.
					long age = (to.toString().contains("Paper Roads") ? 21 * 24 : 24) - (p.getFileName().toString().charAt(1) - '0');
					to.toFile().setLastModified(now - age * 3600 * 1000);
				}
			}
		}
		// Restarts the main activity and the service over the copied folder.
		tearDown();
		start(music);

		NavigationUtils.displayPlayList(mMain, "Recently added", "-1", null, null);
		// The default window leaves out the 3-week-old album. Rows come newest first: Lantern Song
		// 21 h, Salt Wind 22 h, Morning Tide 23 h.
		assertEquals(Arrays.asList("Lantern Song", "Salt Wind", "Morning Tide"), rows(openStarted()));

		// Four weeks is 672 hours, which takes in Open Field (502 h) and Gravel Line (503 h).
		PrefsUtils.setIntPref(mMain, "numweeks", 4);
		NavigationUtils.displayPlayList(mMain, "Recently added", "-1", null, null);
		assertEquals(Arrays.asList("Lantern Song", "Salt Wind", "Morning Tide", "Open Field", "Gravel Line"),
				rows(openStarted()));
	}
}
