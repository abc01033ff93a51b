/*
 * Drives the app's context and goto dialogs end to end against a bound MediaPlaybackService and a
 * live MusicPlayerActivity, then checks the resulting play queue, started activities, provider
 * rows and toasts. A test either shows a dialog fragment with show or finds one an earlier action
 * opened with opened. It then taps a list row by its label text with click, which also drains the
 * main looper so posted work finishes before the asserts. setUp binds the service first, then
 * builds the activity and makes AsyncTask work run inline.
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
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ellevik.player.MediaPlaybackService;
import com.ellevik.player.R;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.host.Host;
import com.ellevik.player.musiclibrary.MusicFolderFragment;
import com.ellevik.player.musiclibrary.MusicPlayerActivity;
import com.ellevik.player.musiclibrary.MusicTreeFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The actions of the context dialogs over the real MusicPlayerActivity and the stand-in library:
 * ids 1-3 album 1 "Quiet Harbor" (Nordlys Band; 3 by Mira Falk), 4-5 album 2 "Paper Roads"
 * (Various Artists). Folder playback runs its task on the calling thread.
 */
@RunWith(RobolectricTestRunner.class)
public class ContextDialogsTest {
	/**
	 * Gives the folder test fresh directories for its extra songs; JUnit deletes them after each
	 * test.
	 */
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();
	/**
	 * Taken from the Host binding in setUp; queue and playback assertions read this instance even
	 * after a test rebuilds the activity.
	 */
	private MediaPlaybackService mService;
	/**
	 * Replaced when a test recreates the activity, so tearDown destroys the current one rather
	 * than the first.
	 */
	private ActivityController<MusicPlayerActivity> mController;
	private MusicPlayerActivity mActivity;

	@Before
	public void setUp() {
		Host.install(new File("stubs/music"));
		mService = Host.bindService(MediaPlaybackService.class).get();
		mController = Robolectric.buildActivity(MusicPlayerActivity.class).setup();
		mActivity = mController.get();
		// Every AsyncTask's work then runs on the thread that executes it, so a tapped action's
		// result is in place when click returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Drains messages posted during activity setup before a test begins.
		idle();
	}

	@After
	public void tearDown() {
		mController.pause().stop().destroy();
	}

	/**
	 * Runs the tasks queued on the paused main looper, so work posted by a tap completes before
	 * the next assertion.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Adds the fragment under the tag "dialog" and runs the transaction at once; without
	 * executePendingTransactions, getDialog would still return null here.
	 */
	private MaterialDialog show(DialogFragment f) {
		f.show(mActivity.getSupportFragmentManager(), "dialog");
		mActivity.getSupportFragmentManager().executePendingTransactions();
		return (MaterialDialog) f.getDialog();
	}

	/**
	 * Finds a dialog that another dialog's action showed under tag. Pending transactions run first
	 * so the fragment is registered, and a missing one fails with the tag as the message.
	 */
	private MaterialDialog opened(String tag) {
		mActivity.getSupportFragmentManager().executePendingTransactions();
		DialogFragment f = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, f);
		return (MaterialDialog) f.getDialog();
	}

	/**
	 * Matches rows with equals against the resolved string, so the tap does not depend on row
	 * position. The first match wins, and a label with no row fails the test; the index is passed
	 * as both position and id.
	 */
	private void click(MaterialDialog d, int label) {
		ListView lv = d.getListView();
		for (int i = 0; i < lv.getCount(); i++) {
			if (mActivity.getString(label).equals(lv.getItemAtPosition(i))) {
				lv.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		fail("no row " + mActivity.getString(label));
	}

	/**
	 * getNextStartedActivity consumes the intent, so each call sees the next activity started
	 * after the previous check.
	 */
	private Intent started(String contentType) {
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(contentType, intent.getStringExtra("content_type"));
		return intent;
	}

	/**
	 * Sorts the queue array in place, for assertions that ignore play order.
	 */
	private long[] sortedQueue() {
		long[] queue = mService.getQueue();
		Arrays.sort(queue);
		return queue;
	}

	@Test
	public void albumActionsPlayAppendEnqueueAndShowTheArtist() {
		// Playing album 1 makes it the whole queue, in the order 3, 1, 2 that the service reports.
		click(show(AlbumContextDialog.newInstance("Quiet Harbor", "1", "Nordlys Band", false)), R.string.play_selection);
		assertArrayEquals(new long[] { 3, 1, 2 }, mService.getQueue());
		assertTrue(mService.isPlaying());
		// Add to queue appends album 2's ids 4 and 5 after the current three.
		click(show(AlbumContextDialog.newInstance("Paper Roads", "2", "Various Artists", false)), R.string.add_to_queue);
		assertArrayEquals(new long[] { 3, 1, 2, 4, 5 }, mService.getQueue());
		// Enqueue replaces the queue with album 2 alone and raises the override flag in
		// MusicUtils.
		click(show(AlbumContextDialog.newInstance("Paper Roads", "2", "Various Artists", false)), R.string.enqueue);
		assertTrue(MusicUtils.isQueueOverriden());
		assertArrayEquals(new long[] { 4, 5 }, mService.getQueue());
		// Display artist starts an Artist activity carrying the album's second argument as
		// contentid and the artist name as profilename.
		click(show(AlbumContextDialog.newInstance("Quiet Harbor", "1", "Nordlys Band", false)), R.string.display_artist);
		Intent artist = started("Artist");
		assertEquals("1", artist.getStringExtra("contentid"));
		assertEquals("Nordlys Band", artist.getStringExtra("profilename"));
	}

	@Test
	public void albumArtistActionsTakeEveryAlbumOfThatArtist() {
		// Various Artists owns only album 2, so playing the artist queues 4 and 5.
		click(show(AlbumArtistContextDialog.newInstance("Various Artists", "Various Artists")), R.string.play_selection);
		assertArrayEquals(new long[] { 4, 5 }, mService.getQueue());
		// Add to playlist only opens the picker dialog under its own tag; the queue is not
		// touched.
		click(show(AlbumArtistContextDialog.newInstance("Nordlys Band", "Nordlys Band")), R.string.add_to_playlist);
		assertNotNull(opened("fragment_add_to_playlist"));
	}

	@Test
	public void playlistActionsPlayDeleteAndRename() {
		ContentValues v = new ContentValues();
		v.put(MediaStore.Audio.Playlists.NAME, "Road");
		// The playlist is inserted straight through the content resolver and filled with 2 then 4,
		// the order the play action must keep.
		long road = ContentUris.parseId(mActivity.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v));
		MusicUtils.addToPlaylist(mActivity, new long[] { 2, 4 }, road);
		click(show(PlaylistContextDialog.newInstance("Road", road)), R.string.play_selection);
		assertArrayEquals(new long[] { 2, 4 }, mService.getQueue());
		assertTrue(mService.isPlaying());
		// Rename only opens its name dialog; the playlist stays for the delete step that follows.
		click(show(PlaylistContextDialog.newInstance("Road", road)), R.string.rename_playlist_menu);
		assertNotNull(opened("fragment_rename_playlist"));
		click(show(PlaylistContextDialog.newInstance("Road", road)), R.string.delete_item);
		Cursor c = mActivity.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, null, null, null);
		// Road was the only playlist, so after delete the table holds no rows.
		assertEquals(0, c.getCount());
		c.close();
		assertEquals(mActivity.getString(R.string.playlist_deleted_message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackActionsPlayNextPlayInQueueAndSetTheRingtone() {
		// Starting from 4, 5, 1 at position 0, play next inserts id 3 right after the current
		// track, giving 4, 3, 5, 1.
		MusicUtils.playAll(mActivity, new long[] { 4, 5, 1 }, 0);
		click(show(PlaylistMemberContextDialog.newInstance("Lantern Song", "3", "Quiet Harbor", "Mira Falk", false, 0, null)), R.string.play_next);
		assertArrayEquals(new long[] { 4, 3, 5, 1 }, mService.getQueue());
		// Play in queue jumps to the existing entry for id 5 instead of adding one; in 4, 3, 5, 1
		// that entry is at index 2.
		click(show(PlaylistMemberContextDialog.newInstance("Open Field", "5", "Paper Roads", "Mira Falk", false, 0, null)), R.string.play_in_queue);
		assertEquals(2, mService.getQueuePosition());
		assertEquals(5, mService.getAudioId());
		// Set as ringtone stores the media URI of id 3 as the default ringtone and names the track
		// in a toast.
		click(show(PlaylistMemberContextDialog.newInstance("Lantern Song", "3", "Quiet Harbor", "Mira Falk", false, 0, null)), R.string.ringtone_menu);
		assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 3),
				RingtoneManager.getActualDefaultRingtoneUri(mActivity, RingtoneManager.TYPE_RINGTONE));
		assertEquals(mActivity.getString(R.string.ringtone_set, "Lantern Song"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menusRestoredFromAParcelRunTheTappedAction() {
		// The queue starts as 1; each restored menu then appends in tap order: 4, 5 from the add
		// dialog, 3, 1, 2 from album 1, 4, 5 from Various Artists and 3 from the track. That gives
		// the nine ids asserted below.
		MusicUtils.playAll(mActivity, new long[] { 1 }, 0);
		AddToPlaylistDialog.newInstance(new long[] { 4, 5 }).show(mActivity.getSupportFragmentManager(), "add");
		AlbumContextDialog.newInstance("Quiet Harbor", "1", "Nordlys Band", false).show(mActivity.getSupportFragmentManager(), "album");
		AlbumArtistContextDialog.newInstance("Various Artists", "Various Artists").show(mActivity.getSupportFragmentManager(), "artist");
		PlaylistMemberContextDialog.newInstance("Lantern Song", "3", "Quiet Harbor", "Mira Falk", false, 0, null)
				.show(mActivity.getSupportFragmentManager(), "track");
		// Runs the pending show transactions so all four dialogs are part of the saved state.
		idle();
		// The app killed and restored: the saved labels come back from a parcel as new strings.
		Bundle state = new Bundle();
		// The activity's state, shown dialog fragments included, goes into state before the old
		// activity is destroyed.
		mController.pause().stop().saveInstanceState(state).destroy();
		// The rebuilt activity restores its fragments from that bundle; mService is kept, so the
		// queue carries on from before.
		mController = Robolectric.buildActivity(MusicPlayerActivity.class).setup(Host.restoredAfterKill(state));
		mActivity = mController.get();
		idle();
		click(opened("add"), R.string.queue);
		click(opened("album"), R.string.add_to_queue);
		click(opened("artist"), R.string.add_to_queue);
		click(opened("track"), R.string.add_to_queue);
		assertArrayEquals(new long[] { 1, 4, 5, 3, 1, 2, 4, 5, 3 }, mService.getQueue());
	}

	@Test
	public void gotoDialogEnqueuesTheCurrentArtistOrFolderOrOpensTheAlbum() {
		// Track 2 of Quiet Harbor is the current song when the goto dialog opens.
		MusicUtils.playAll(mActivity, new long[] { 2 }, 0);
		MusicUtils.showGotoENQDialog(mActivity, true);
		// The queue becomes 1, 2, the tracks of Nordlys Band; track 3 is by Mira Falk and is not
		// taken.
		click(opened("fragment_goto_enq"), R.string.artist_current);
		assertArrayEquals(new long[] { 1, 2 }, mService.getQueue());
		MusicUtils.skipEnqueued();
		MusicUtils.showGotoENQDialog(mActivity, true);
		// Current folder takes every file in Quiet Harbor's directory, 1 to 3, whatever their
		// artist.
		click(opened("fragment_goto_enq"), R.string.folder_current);
		assertArrayEquals(new long[] { 1, 2, 3 }, mService.getQueue());
		MusicUtils.showGotoENQDialog(mActivity, false);
		// Opened with false, the dialog's current album row starts the Album activity for album 1.
		click(opened("fragment_goto_enq"), R.string.album_current);
		assertEquals("1", started("Album").getStringExtra("contentid"));
	}

	@Test
	public void folderMenusPlayThroughTheirFragments() throws Exception {
		Fragment folders = new MusicFolderFragment(), tree = new MusicTreeFragment();
		// The fragments are attached under the tags the context dialogs receive as an argument;
		// commitNow makes them findable before any dialog runs.
		mActivity.getSupportFragmentManager().beginTransaction().add(folders, "folders").add(tree, "tree").commitNow();
		String harbor = new File("stubs/music/Nordlys Band/Quiet Harbor").getAbsolutePath();
		click(show(FolderContextDialog.newInstance(harbor, harbor, "Quiet Harbor", "folders")), R.string.play_folder);
		assertArrayEquals(new long[] { 1, 2, 3 }, mService.getQueue());
		String root = new File("stubs/music").getAbsolutePath();
		// The folder's row in the tree is 2; playing a folder still starts at its first track.
		MaterialDialog menu = show(MusicTreeContextDialog.newInstance(root, root, "music", "tree", true, false, 2));
		click(menu, R.string.play_folder_and_subs);
		// Playing the root with its subfolders takes all five library tracks; their order is not
		// asserted, so the queue is sorted first.
		assertArrayEquals(new long[] { 1, 2, 3, 4, 5 }, sortedQueue());
		assertEquals(0, mService.getQueuePosition());
		// The menu dismisses itself once the action has run.
		assertFalse(menu.isShowing());

		// Folders whose names differ only after the played one's, or in place of its '_', stay out.
		for (String name : new String[] { "Live_1", "Live-1", "Live_10" }) {
			// Each name gets its own temporary folder holding a copy of one library song, and the
			// scan broadcast adds it to the library.
			File song = new File(mTmp.newFolder(name), "song.mp3");
			Files.copy(new File("stubs/music/Various/Paper Roads/02 Open Field.mp3").toPath(), song.toPath());
			mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(song)));
		}
		// Lets the three scans finish so the songs are in the library before the menu runs.
		idle();
		String live = new File(mTmp.getRoot(), "Live_1").getPath();
		click(show(MusicTreeContextDialog.newInstance(live, live, "Live_1", "tree", true, false, 0)), R.string.play_folder_and_subs);
		// Only the song inside Live_1 is queued. In a SQL LIKE pattern '_' matches any one
		// character, and Live_10 begins with Live_1, so both other folders would be caught by a
		// bare pattern.
		assertArrayEquals(new long[] { 6 }, mService.getQueue());
	}
}
