/*
 * Drives the playlist, name, week, delete, sleep timer and track info dialogs through a real
 * MusicPlayerActivity over a copied music tree. It then checks provider rows, the play queue,
 * files on disk and toasts. setUp copies stubs/music into a temporary folder. start installs that
 * copy, binds the service and builds the activity, so a test can first change modification times,
 * ID3 tags or preferences and have the library see them. Dialogs are shown with show or found with
 * opened and driven with click on rows or press on action buttons; ids, members and title read
 * results back from the provider.
 */
package com.ellevik.player.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ellevik.player.MediaPlaybackService;
import com.ellevik.player.R;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.host.Host;
import com.ellevik.player.mp3agic.Mp3File;
import com.ellevik.player.musiclibrary.MusicPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The playlist, name, weeks, delete and track info dialogs over the real MusicPlayerActivity, on a
 * temporary copy of stubs/music (ids 1-3 "Quiet Harbor", 4-5 "Paper Roads").
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	/**
	 * JUnit removes this folder after each test, so deletes and retags never reach stubs/music.
	 */
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();
	/**
	 * Root of the per-test copy; tests delete, retag and re-date files here.
	 */
	private File mMusic;
	private MediaPlaybackService mService;
	private ActivityController<MusicPlayerActivity> mController;
	private MusicPlayerActivity mActivity;

	@Before
	public void setUp() throws IOException {
		mMusic = mTmp.newFolder("music");
		copy(new File("stubs/music"), mMusic);
	}

	/**
	 * Kept out of setUp so a test can prepare files or preferences first; the library is installed
	 * from mMusic and so sees those changes.
	 */
	private void start() {
		Host.install(mMusic);
		mService = Host.bindService(MediaPlaybackService.class).get();
		mController = Robolectric.buildActivity(MusicPlayerActivity.class).setup();
		mActivity = mController.get();
		idle();
	}

	@After
	public void tearDown() {
		// mController is still null if setUp or a test failed before any activity was built.
		if (mController != null)
			mController.pause().stop().destroy();
	}

	/**
	 * Recursively mirrors a directory tree, creating each target directory before copying its
	 * files; Files.copy fails if a target file already exists.
	 */
	private static void copy(File from, File to) throws IOException {
		to.mkdirs();
		for (File f : from.listFiles()) {
			if (f.isDirectory())
				copy(f, new File(to, f.getName()));
			else
				Files.copy(f.toPath(), new File(to, f.getName()).toPath());
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Shows f under the tag "dialog" and runs the transaction now, so getDialog returns the built
	 * MaterialDialog.
	 */
	private MaterialDialog show(DialogFragment f) {
		f.show(mActivity.getSupportFragmentManager(), "dialog");
		mActivity.getSupportFragmentManager().executePendingTransactions();
		return (MaterialDialog) f.getDialog();
	}

	/** The dialog a dialog's action opened under tag. */
	private MaterialDialog opened(String tag) {
		mActivity.getSupportFragmentManager().executePendingTransactions();
		DialogFragment f = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, f);
		return (MaterialDialog) f.getDialog();
	}

	/**
	 * Taps the first row whose text equals label, then drains the looper. Playlist rows are
	 * matched by their plain names, other rows through the int overload's resolved string.
	 */
	private void click(MaterialDialog d, String label) {
		ListView lv = d.getListView();
		for (int i = 0; i < lv.getCount(); i++) {
			if (label.equals(lv.getItemAtPosition(i))) {
				lv.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		fail("no row " + label);
	}

	private void click(MaterialDialog d, int label) {
		click(d, mActivity.getString(label));
	}

	/**
	 * Clicks one of the dialog's action buttons, then runs whatever that click posted.
	 */
	private static void press(MaterialDialog d, DialogAction which) {
		d.getActionButton(which).performClick();
		idle();
	}

	/**
	 * Inserts an empty playlist row with this name and returns the id parsed from the returned
	 * URI.
	 */
	private long playlist(String name) {
		ContentValues v = new ContentValues();
		v.put(MediaStore.Audio.Playlists.NAME, name);
		return ContentUris.parseId(mActivity.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v));
	}

	/**
	 * Reads one long column from every row in cursor order. The selection arguments come last as
	 * varargs, so callers pass order before them.
	 */
	private long[] ids(Uri uri, String column, String where, String order, String... args) {
		Cursor c = mActivity.getContentResolver().query(uri, new String[] { column }, where, args, order);
		long[] ids = new long[c.getCount()];
		for (int i = 0; c.moveToNext(); i++)
			ids[i] = c.getLong(0);
		c.close();
		return ids;
	}

	/**
	 * A playlist's member audio ids ordered by play order, the order in which added songs must be
	 * kept.
	 */
	private long[] members(long playlist) {
		return ids(MediaStore.Audio.Playlists.Members.getContentUri("external", playlist),
				MediaStore.Audio.Playlists.Members.AUDIO_ID, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
	}

	private String title(long id) {
		Cursor c = mActivity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.TITLE }, "_id=?", new String[] { String.valueOf(id) }, null);
		// Null when no media row has this id.
		String title = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return title;
	}

	/**
	 * Depth-first search that returns v itself or its first descendant of type cls, or null when
	 * there is none.
	 */
	private static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v))
			return cls.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), cls);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void addToPlaylistRowsAppendToTheQueueOrToTheTappedPlaylist() {
		start();
		long road = playlist("Road");
		long attic = playlist("Attic");
		MusicUtils.playAll(mActivity, new long[] { 1 }, 0);
		// The queue row appends the two songs to what is playing: 1 becomes 1, 4, 5.
		click(show(AddToPlaylistDialog.newInstance(new long[] { 4, 5 })), R.string.queue);
		assertArrayEquals(new long[] { 1, 4, 5 }, mService.getQueue());
		// Rows are sorted by name: Attic comes before Road, so the tapped row must pick Road's id.
		click(show(AddToPlaylistDialog.newInstance(new long[] { 2, 3 })), "Road");
		// Road receives 2 then 3 in that order, and Attic stays empty.
		assertArrayEquals(new long[] { 2, 3 }, members(road));
		assertEquals(0, members(attic).length);
	}

	@Test
	public void newPlaylistRowAsksANameThenCreatesThePlaylistWithTheSongs() {
		start();
		click(show(AddToPlaylistDialog.newInstance(new long[] { 5, 2 })), R.string.new_playlist);
		MaterialDialog name = opened("fragment_create_playlist");
		((EditText) name.findViewById(R.id.name_input)).setText("  Evening ");
		// Saving trims the typed name, so exactly one playlist is named Evening, holding 5 then 2
		// in the order passed.
		press(name, DialogAction.POSITIVE);
		long[] lists = ids(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "_id", "name=?", null, "Evening");
		assertEquals(1, lists.length);
		assertArrayEquals(new long[] { 5, 2 }, members(lists[0]));
	}

	@Test
	public void emptyOrTakenNamesAreRefusedAndRenameKeepsItsOwnName() {
		start();
		long road = playlist("Road");
		long attic = playlist("Attic");
		MaterialDialog create = show(CreatePlaylistDialog.newInstance(new long[] { 1 }));
		EditText field = (EditText) create.findViewById(R.id.name_input);
		View save = create.getActionButton(DialogAction.POSITIVE);
		// Save starts disabled because the field is empty.
		assertFalse(save.isEnabled());
		// The trailing space is trimmed before the check, so Road counts as taken: save stays
		// disabled and the field shows an error.
		field.setText("Road ");
		assertFalse(save.isEnabled());
		assertNotNull(field.getError());
		// performClick runs even on the disabled button; the name is refused with a toast and no
		// third playlist is added.
		press(create, DialogAction.POSITIVE);
		assertEquals(mActivity.getString(R.string.name_invalid), ShadowToast.getTextOfLatestToast());
		assertEquals(2, ids(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "_id", null, null).length);

		MaterialDialog rename = show(RenamePlaylistDialog.newInstance(road));
		field = (EditText) rename.findViewById(R.id.name_input);
		assertEquals("Road", field.getText().toString());
		// Rename fills in the current name and accepts it, even though a playlist named Road
		// exists, because that playlist is its own.
		assertTrue(rename.getActionButton(DialogAction.POSITIVE).isEnabled());
		field.setText("Attic");
		// Another playlist's name disables save.
		assertFalse(rename.getActionButton(DialogAction.POSITIVE).isEnabled());
		field.setText("Coast");
		press(rename, DialogAction.POSITIVE);
		// Renaming keeps the row's id: Road's id now carries Coast, and Attic is left as it was.
		assertArrayEquals(new long[] { road }, ids(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "_id", "name=?", null, "Coast"));
		assertArrayEquals(new long[] { attic }, ids(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "_id", "name=?", null, "Attic"));
	}

	@Test
	public void weeksChosenForRecentlyAddedSetHowFarBackItPlays() {
		// Quiet Harbor was added three weeks ago, Paper Roads today.
		long now = System.currentTimeMillis();
		// 21 days is three weeks, beyond the two-week default asserted below, so these three files
		// count as old.
		for (File f : new File(mMusic, "Nordlys Band/Quiet Harbor").listFiles())
			assertTrue(f.setLastModified(now - 21L * 24 * 3600 * 1000));
		for (File f : new File(mMusic, "Various/Paper Roads").listFiles())
			assertTrue(f.setLastModified(now));
		// Started only after the times are set, so the library scan reads them.
		start();
		// -1 is the id passed for the Recently added list; within the default window only Paper
		// Roads, ids 4 and 5, qualify.
		click(show(PlaylistContextDialog.newInstance("Recently added", -1)), R.string.play_selection);
		long[] queue = mService.getQueue();
		Arrays.sort(queue);
		assertArrayEquals(new long[] { 4, 5 }, queue);

		click(show(PlaylistContextDialog.newInstance("Recently added", -1)), R.string.edit_playlist_menu);
		MaterialDialog weeks = opened("week_selector");
		NumberPicker picker = find(weeks.getWindow().getDecorView(), NumberPicker.class);
		// The week picker opens at 2.
		assertEquals(2, picker.getValue());
		picker.setValue(4);
		// Four weeks reaches past the 21-day-old files, so playing the list now queues all five
		// tracks.
		press(weeks, DialogAction.POSITIVE);
		click(show(PlaylistContextDialog.newInstance("Recently added", -1)), R.string.play_selection);
		assertEquals(5, mService.getQueue().length);
	}

	@Test
	public void deleteAsksFirstThenRemovesTheFilesRowsAndQueueEntries() {
		start();
		File gravel = new File(mMusic, "Various/Paper Roads/01 Gravel Line.mp3");
		File open = new File(mMusic, "Various/Paper Roads/02 Open Field.mp3");
		// The queue holds one track of album 1 and both of album 2, so the delete has to strip 4
		// and 5 from it.
		MusicUtils.playAll(mActivity, new long[] { 1, 4, 5 }, 0);
		click(show(AlbumContextDialog.newInstance("Paper Roads", "2", "Various Artists", true)), R.string.delete_item);
		// Cancelling the confirmation leaves both files and all five media rows.
		press(opened("fragment_confirm_delete"), DialogAction.NEGATIVE);
		assertTrue(gravel.exists() && open.exists());
		assertEquals(5, ids(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id", null, null).length);

		click(show(AlbumContextDialog.newInstance("Paper Roads", "2", "Various Artists", true)), R.string.delete_item);
		// Confirming removes both Paper Roads files, their media rows and their queue entries,
		// leaving 1, 2, 3 in the library and 1 in the queue.
		press(opened("fragment_confirm_delete"), DialogAction.POSITIVE);
		assertFalse(gravel.exists() || open.exists());
		assertArrayEquals(new long[] { 1, 2, 3 }, ids(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id", null, "_id"));
		assertArrayEquals(new long[] { 1 }, mService.getQueue());
		assertEquals(mActivity.getString(R.string.tracks_deleted), ShadowToast.getTextOfLatestToast());
	}

	/** Sets the album artist tag of a copied file. */
	private static void albumArtist(File file, String name) throws Exception {
		// mp3agic writes the retagged file to a side path, which then replaces the original.
		Mp3File mp3 = new Mp3File(file.getPath());
		mp3.getId3v2Tag().setAlbumArtist(name);
		File tagged = new File(file.getPath() + ".new");
		mp3.save(tagged.getPath());
		Files.move(tagged.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** The album artists the tab lists, once its loader has delivered count rows. */
	private static List<String> albumArtists(ListView tab, int count) throws InterruptedException {
		// Polls up to 3000 times at 10 ms, about 30 seconds, because the rows arrive
		// asynchronously. Each row is a Cursor whose column 1 holds the name.
		for (int i = 0; tab.getCount() != count; i++) {
			assertTrue("timed out", i < 3000);
			Thread.sleep(10);
			idle();
		}
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < count; i++)
			names.add(((Cursor) tab.getItemAtPosition(i)).getString(1));
		return names;
	}

	private void longPress(ListView tab, int position) {
		// Calls the list's long-click listener directly, with the position as id, as a long press
		// on that row would, then runs what it posts.
		tab.getOnItemLongClickListener().onItemLongClick(tab, null, position, position);
		idle();
	}

	@Test
	public void albumArtistDeleteAsksFirstThenRemovesTheFilesOfAllItsAlbums() throws Exception {
		File[] nordlys = { new File(mMusic, "Nordlys Band/Quiet Harbor/01 Morning Tide.mp3"),
				new File(mMusic, "Nordlys Band/Quiet Harbor/02 Salt Wind.mp3"),
				new File(mMusic, "Various/Paper Roads/01 Gravel Line.mp3"),
				new File(mMusic, "Various/Paper Roads/02 Open Field.mp3") };
		File lantern = new File(mMusic, "Nordlys Band/Quiet Harbor/03 Lantern Song.mp3");
		// Paper Roads is retagged to Nordlys Band, so that album artist spans two albums and the
		// four files above; Lantern Song alone goes to Mira Falk.
		albumArtist(nordlys[2], "Nordlys Band");
		albumArtist(nordlys[3], "Nordlys Band");
		albumArtist(lantern, "Mira Falk");
		// Stored before start so the activity reads this tab set on creation; the album artist
		// list is then found in lvPage.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putStringSet("user_uses_tabs", new HashSet<String>(Arrays.asList("6"))).commit();
		start();
		ListView tab = (ListView) mActivity.findViewById(R.id.lvPage);
		// Names come sorted, which puts Nordlys Band at position 1.
		assertEquals(Arrays.asList("Mira Falk", "Nordlys Band"), albumArtists(tab, 2));

		longPress(tab, 1);
		click(opened("artist_context_menu"), R.string.delete_item);
		// Cancelling keeps all four files.
		press(opened("fragment_confirm_delete"), DialogAction.NEGATIVE);
		for (File f : nordlys)
			assertTrue(f.exists());

		longPress(tab, 1);
		click(opened("artist_context_menu"), R.string.delete_item);
		// Confirming deletes both albums' files but not Lantern Song, whose album artist differs,
		// and the tab reloads with one row.
		press(opened("fragment_confirm_delete"), DialogAction.POSITIVE);
		for (File f : nordlys)
			assertFalse(f.exists());
		assertTrue(lantern.exists());
		assertEquals(Arrays.asList("Mira Falk"), albumArtists(tab, 1));
	}

	@Test
	public void sleepTimerStartedBeforeTheServiceIsBoundClosesTheDialog() {
		// No service is registered, so the activity's binding hands over none.
		Host.install(mMusic);
		mController = Robolectric.buildActivity(MusicPlayerActivity.class).setup();
		mActivity = mController.get();
		idle();
		MaterialDialog timer = show(new TimerDialog());
		find(timer.getWindow().getDecorView(), TimePicker.class).setMinute(30);
		// Setting 30 minutes enables the start button.
		assertTrue(timer.getActionButton(DialogAction.POSITIVE).isEnabled());
		press(timer, DialogAction.POSITIVE);
		// Even with no bound service, pressing start still dismisses the dialog.
		assertFalse(timer.isShowing());
	}

	@Test
	public void savedTrackInfoRewritesTheFilesTagAndTheLibraryReadsItAgain() throws Exception {
		start();
		// Runs the save task inline, so the tag and library updates are done when press returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MaterialDialog info = show(TrackInfoDialog.newInstance("2"));
		EditText title = (EditText) info.findViewById(R.id.tag_title);
		// The form is filled from the library row for id 2.
		assertEquals("Salt Wind", title.getText().toString());
		title.setText("Salt Breeze");
		press(info, DialogAction.POSITIVE);
		// The library row now reads the new title.
		assertEquals("Salt Breeze", title(2));
		File file = new File(mMusic, "Nordlys Band/Quiet Harbor/02 Salt Wind.mp3");
		Mp3File mp3 = new Mp3File(file.getPath());
		// The file's own ID3v2 tag carries the new title and keeps its album.
		assertEquals("Salt Breeze", mp3.getId3v2Tag().getTitle());
		assertEquals("Quiet Harbor", mp3.getId3v2Tag().getAlbum());
		// The folder holds the same three names: the save leaves no side file behind and does not
		// rename the track.
		assertArrayEquals(new String[] { "01 Morning Tide.mp3", "02 Salt Wind.mp3", "03 Lantern Song.mp3" },
				sorted(file.getParentFile().list()));
	}

	@Test
	public void trackInfoSaveForAMissingFileChangesNothing() {
		start();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		File file = new File(mMusic, "Nordlys Band/Quiet Harbor/03 Lantern Song.mp3");
		MaterialDialog info = show(TrackInfoDialog.newInstance("3"));
		// Deleted after the dialog is open, so the form was filled while the file still existed.
		assertTrue(file.delete());
		((EditText) info.findViewById(R.id.tag_title)).setText("Lamp Song");
		press(info, DialogAction.POSITIVE);
		// The library keeps the old title, and no file is recreated under the old name.
		assertEquals("Lantern Song", title(3));
		assertArrayEquals(new String[] { "01 Morning Tide.mp3", "02 Salt Wind.mp3" },
				sorted(file.getParentFile().list()));
	}

	/**
	 * Sorts in place, because File.list gives names in no guaranteed order.
	 */
	private static String[] sorted(String[] names) {
		Arrays.sort(names);
		return names;
	}
}
