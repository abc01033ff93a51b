/*
 * Covers the settings activity and its pages, theme packages read by Themer, and cover art fetched
 * by CoverArtWorkerService into ImageCache and ImageFetcher. Pages are opened by clicking headers
 * in Preferences and changed by setting preference values directly, so their change listeners run
 * as they would from the UI. Each cover test first calls servePictures, which resets the cache
 * singletons, writes solid-colour PNGs for the downloader, installs the plug-in and reports Wi-Fi
 * as connected. runCoverService then steps the service's worker looper until the service stops
 * itself. mScreen holds the activity a test built last so tearDown can pause, stop and destroy it.
 */
package com.ellevik.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceActivity.Header;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ellevik.player.cache.ImageCache;
import com.ellevik.player.cache.ImageFetcher;
import com.ellevik.player.classes.MarkedBitmapDrawable;
import com.ellevik.player.classes.NavigationUtils;
import com.ellevik.player.classes.Utils;
import com.ellevik.player.coverart.CoverArtWorkerService;
import com.ellevik.player.host.CoverDownloaderStandIn;
import com.ellevik.player.host.Host;
import com.ellevik.player.host.ThemePackageStandIn;
import com.ellevik.player.musiclibrary.MusicPlayerActivity;
import com.ellevik.player.musiclibrary.profile.MusicLibraryProfileActivity;
import com.ellevik.player.settings.Preferences;
import com.ellevik.player.settings.PrefsHolder;
import com.ellevik.player.themes.ThemeChooserActivity;
import com.ellevik.player.themes.Themer;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Settings screens, theme packages and cover art over the stand-in library (album 2 is "Paper
 * Roads" by Various Artists, without embedded art).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsThemesCoverArtTest {
	/**
	 * Holds the served pictures; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();
	private Application mApp;
	private SharedPreferences mPrefs;
	// Black comes back exactly from the cache's lossy encoding.
	private static final int PICTURE = 0xFF000000;
	/**
	 * The activity a test shows last; tearDown takes it through pause, stop and destroy.
	 */
	private ActivityController<?> mScreen;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
		// PrefsHolder is initialised before any screen or service reads it.
		PrefsHolder.getInstance(mApp).Initialize(mApp);
		Host.install(new File("stubs/music"));
		// Binds the playback service; its instance is not kept here.
		Host.bindService(MediaPlaybackService.class);
	}

	@After
	public void tearDown() {
		CoverDownloaderStandIn.stop();
		if (mScreen != null)
			mScreen.pause().stop().destroy();
	}

	private static void idle() {
		// Runs every task already due on the main looper without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Preferences settings() {
		ActivityController<Preferences> c = Robolectric.buildActivity(Preferences.class).setup();
		mScreen = c;
		return c.get();
	}

	/** Clicks the header at position; returns the screen it shows. */
	private static PreferenceFragment open(Preferences prefs, int position) {
		// The click makes the activity replace its fragment; executing pending transactions
		// commits it, so the first fragment is the page just opened.
		prefs.getListView().performItemClick(null, position, 0);
		prefs.getFragmentManager().executePendingTransactions();
		return (PreferenceFragment) prefs.getFragmentManager().getFragments().get(0);
	}

	@Test
	public void settingsListTheirTenScreensAndEachOpens() {
		Preferences prefs = settings();
		int[] titles = { R.string.pref_header_general, R.string.pref_header_library, R.string.pref_header_audio,
				R.string.pref_header_lock, R.string.pref_header_notify, R.string.pref_header_headset,
				R.string.pref_header_sensors, R.string.pref_header_data, R.string.pref_header_search,
				R.string.pref_header_about };
		// There must be exactly ten headers, in this order, and each opens the fragment class it
		// names, holding at least one preference.
		assertEquals(titles.length, prefs.getListView().getAdapter().getCount());
		for (int i = 0; i < titles.length; i++) {
			Header h = (Header) prefs.getListView().getAdapter().getItem(i);
			assertEquals(mApp.getString(titles[i]), h.getTitle(mApp.getResources()).toString());
			PreferenceFragment f = open(prefs, i);
			assertEquals(h.fragment, f.getClass().getName());
			assertTrue(f.getPreferenceScreen().getPreferenceCount() > 0);
		}
	}

	@Test
	public void orientationChosenInGeneralTurnsTheScreen() {
		ListPreference orientation = (ListPreference) open(settings(), 0).findPreference("screen_orientation");
		// Setting the value runs its change listener, which applies it to the settings activity
		// itself: 3 gives landscape and 1 gives unspecified.
		orientation.setValue("3");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, mScreen.get().getRequestedOrientation());
		orientation.setValue("1");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, mScreen.get().getRequestedOrientation());
	}

	@Test
	public void libraryScreenRefusesNoTabsAndMovesADroppedStartTabToTheLastUsed() {
		// Start tab 1 and a cleared refresh flag, so the assertions below show what the library
		// page changes.
		mPrefs.edit().putString("user_def_tab", "1").apply();
		PrefsHolder.getInstance(mApp).SetRefreshTabs(false);
		PreferenceFragment lib = open(settings(), 1);
		MultiSelectListPreference tabs = (MultiSelectListPreference) lib.findPreference("user_uses_tabs");
		ListPreference start = (ListPreference) lib.findPreference("user_def_tab");
		// An empty tab set is refused with a toast; the stored set stays the default, tabs 0 to 5
		// and 7, and start tab 1 is kept.
		tabs.setValues(new HashSet<String>());
		assertEquals(mApp.getString(R.string.settings_general_use_tabs_error), ShadowToast.getTextOfLatestToast());
		assertEquals(new HashSet<String>(Arrays.asList("0", "1", "2", "3", "4", "5", "7")),
				mPrefs.getStringSet("user_uses_tabs", null));
		assertEquals("1", mPrefs.getString("user_def_tab", null));

		// Tabs 2 and 4 drop start tab 1, so the start tab becomes last_tab, the start list offers
		// last_tab followed by the chosen tabs, and the refresh flag is set.
		tabs.setValues(new HashSet<String>(Arrays.asList("2", "4")));
		assertEquals("last_tab", mPrefs.getString("user_def_tab", null));
		assertArrayEquals(new CharSequence[] { "last_tab", "2", "4" }, start.getEntryValues());
		assertTrue(PrefsHolder.getInstance(mApp).RefreshTabs());

		// An empty choice after an accepted one rolls back to the accepted set.
		tabs.setValues(new HashSet<String>());
		assertEquals(new HashSet<String>(Arrays.asList("2", "4")), mPrefs.getStringSet("user_uses_tabs", null));
	}

	@Test
	public void chosenThemePackageRestartsThePlayerInItsColours() {
		Map<String, Object> colours = new HashMap<String, Object>();
		// Colours are keyed as type/name.
		colours.put("color/action_bar_dark", 0xFF123456);
		colours.put("color/tint", 0xFF654321);
		ThemePackageStandIn.install("com.example.theme.night", "Night", colours);
		ActivityController<ThemeChooserActivity> chooser = Robolectric.buildActivity(ThemeChooserActivity.class).setup();
		ListView list = (ListView) chooser.get().findViewById(R.id.lvPage);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.line1)).getText().toString());
		// The built-in theme is listed first, so the installed package is at position 1.
		assertEquals(Arrays.asList(mApp.getString(R.string.item_default), "Night"), names);

		// Choosing it finishes the chooser and restarts the player with FLAG_ACTIVITY_CLEAR_TASK.
		list.performItemClick(null, 1, 0);
		assertTrue(chooser.get().isFinishing());
		Intent restart = shadowOf(chooser.get()).getNextStartedActivity();
		assertEquals(MusicPlayerActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		// A player built from that intent takes its toolbar colour from action_bar_dark, and
		// Themer reads the package's tint.
		ActivityController<MusicPlayerActivity> player = Robolectric.buildActivity(MusicPlayerActivity.class, restart).setup();
		mScreen = player;
		assertEquals(0xFF123456, ((ColorDrawable) player.get().findViewById(R.id.toolbar).getBackground()).getColor());
		assertEquals(0xFF654321, new Themer(mApp).getColor("tint"));
	}

	@Test
	public void themeWhosePackageIsGoneFallsBackToTheBuiltInOne() {
		// A stored package that is not installed is replaced with DEFAULT_PACKAGE when Themer is
		// built, and colours then come from the app's own resources.
		mPrefs.edit().putString(Themer.PACKAGE_NAME, "com.example.theme.gone").apply();
		Themer theme = new Themer(mApp);
		assertEquals(Themer.DEFAULT_PACKAGE, mPrefs.getString(Themer.PACKAGE_NAME, null));
		assertEquals(mApp.getResources().getColor(R.color.tint), theme.getColor("tint"));
	}

	/**
	 * Serves a cover of album 2 and a picture of its singer Mira Falk, both a solid PICTURE colour,
	 * and lists the plug-in, signed by this app's maker or by another one.
	 */
	private void servePictures(boolean sameMaker) throws Exception {
		// Robolectric keeps the app's statics between tests; a device starts a new process.
		ReflectionHelpers.setStaticField(ImageCache.class, "sInstance", null);
		ReflectionHelpers.setStaticField(ImageFetcher.class, "sInstance", null);
		// Covers are written as artist/album.png and artist pictures as artist.png, under the
		// folder passed to serve.
		File images = mTmp.newFolder();
		new File(images, "Various Artists").mkdir();
		// 48 by 32 pixels, all PICTURE, so any pixel, such as the centre one that pixel reads,
		// identifies a served image.
		BufferedImage image = new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new java.awt.Color(PICTURE));
		g.fillRect(0, 0, 48, 32);
		ImageIO.write(image, "png", new File(images, "Various Artists/Paper Roads.png"));
		ImageIO.write(image, "png", new File(images, "Mira Falk.png"));
		CoverDownloaderStandIn.serve(images);
		// sameMaker decides whether the plug-in carries the app's own signing certificate.
		CoverDownloaderStandIn.installPlugin(sameMaker);
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports a connected Wi-Fi network to ConnectivityManager, so connectivity checks see a
		// network.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// AsyncTasks run inline, so image loads complete within the step that starts them.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * Runs the cover service on the app's requests until it has done them and stopped itself. As on
	 * a device, where each request takes seconds, it is destroyed before its worker goes on.
	 */
	private void runCoverService() throws Exception {
		// Created but not started; the worker looper is taken from the Handler in
		// mDownloadHandler.
		ServiceController<CoverArtWorkerService> service = Robolectric.buildService(CoverArtWorkerService.class).create();
		Looper worker = ((Handler) ReflectionHelpers.getField(service.get(), "mDownloadHandler")).getLooper();
		// With the worker paused, its tasks run only when stepped below.
		shadowOf(worker).pause();
		Host.deliverStartCommands(service.get());
		// Steps one worker task at a time until the service calls stopSelf; more than 3000 steps
		// fails the test.
		for (int i = 0; !shadowOf(service.get()).isStoppedBySelf(); i++) {
			assertTrue("timed out", i < 3000);
			shadowOf(worker).runOneTask();
		}
		// Main-looper work the worker posted runs before the service is destroyed.
		idle();
		service.destroy();
	}

	private static int pixel(Bitmap bitmap) {
		// Centre pixel, (24, 16) for the 48 by 32 pictures.
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	@Test
	public void downloadArtworkOnAnAlbumPageShowsAndCachesTheServersCover() throws Exception {
		servePictures(true);
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		// Starts the album page for album 2 from a plain activity; the captured intent builds the
		// page.
		NavigationUtils.displayAlbum(caller, "Paper Roads", "Various Artists", "2", null);
		ActivityController<MusicLibraryProfileActivity> page = Robolectric.buildActivity(MusicLibraryProfileActivity.class,
				shadowOf(caller).getNextStartedActivity()).setup();
		mScreen = page;
		((Toolbar) page.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.change_artwork, 0);
		// The menu action posts the artwork dialog; idling shows it.
		idle();
		ListView choices = ((MaterialDialog) ((DialogFragment) page.get().getSupportFragmentManager()
				.findFragmentByTag("albart_context_menu")).getDialog()).getListView();
		int download = 0;
		// Finds the download entry by its label rather than by a fixed position.
		while (!mApp.getString(R.string.context_menu_fetch_album_art).equals(choices.getAdapter().getItem(download)))
			download++;
		choices.performItemClick(null, download, 0);
		// Pictures of all artists are asked for while the cover is fetched; that batch still runs.
		Utils.StartDownLoadingArtists(mApp);
		// A single service run handles both the cover request and the artist batch.
		runCoverService();

		ImageView header = (ImageView) page.get().findViewById(R.id.content_header_image);
		// The header shows the served cover, the fetcher returns it from cache for album 2, and
		// Mira Falk's picture is cached under the ARTIST key.
		assertEquals(PICTURE, pixel(((BitmapDrawable) header.getDrawable()).getBitmap()));
		assertEquals(PICTURE, pixel(ImageFetcher.getInstance(mApp).getCachedArtwork("Paper Roads", "Various Artists", 2)));
		assertEquals(PICTURE, pixel(ImageCache.getInstance(mApp).getCachedBitmap(ImageFetcher.generateAlbumCacheKey("Mira Falk", "ARTIST"))));
	}

	@Test
	public void downloadAllInDataSettingsFetchesMissingCoversAndArtistPictures() throws Exception {
		servePictures(true);
		// Header 7 is the data page; both download preferences are clicked through their own
		// listeners.
		PreferenceFragment data = open(settings(), 7);
		for (String key : new String[] { "downloading_covers", "downloading_pics" })
			data.findPreference(key).getOnPreferenceClickListener().onPreferenceClick(data.findPreference(key));
		runCoverService();

		ImageCache cache = ImageCache.getInstance(mApp);
		assertEquals(PICTURE, pixel(cache.getCachedBitmap(ImageFetcher.generateAlbumCacheKey("Paper Roads", "Various Artists"))));
		assertEquals(PICTURE, pixel(cache.getCachedBitmap(ImageFetcher.generateAlbumCacheKey("Mira Falk", "ARTIST"))));
		// No picture is served for Nordlys Band, so nothing is cached for it.
		assertNull(cache.getCachedBitmap(ImageFetcher.generateAlbumCacheKey("Nordlys Band", "ARTIST")));
	}

	@Test
	public void pluginOfAnotherMakerDownloadsNoCoverButTheRequestIsAnsweredAndTheDefaultArtStays() throws Exception {
		servePictures(false);
		// Collects both broadcasts the cover service can send.
		final List<Intent> received = new ArrayList<Intent>();
		IntentFilter filter = new IntentFilter(CoverArtWorkerService.IMAGEDOWNLOADED);
		filter.addAction(CoverArtWorkerService.REQUESTEDIMAGEDOWNLOADED);
		mApp.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);

		// The plug-in's certificate is not the app's, so the signature check refuses it.
		Utils.DownloadAlbumCover(mApp, "Various Artists", "Paper Roads", "2");
		runCoverService();
		// Exactly two broadcasts: IMAGEDOWNLOADED with album id 2, then REQUESTEDIMAGEDOWNLOADED.
		assertEquals(2, received.size());
		assertEquals(CoverArtWorkerService.IMAGEDOWNLOADED, received.get(0).getAction());
		assertEquals(2, received.get(0).getLongExtra(CoverArtWorkerService.ALBUM_ID, -1));
		assertEquals(CoverArtWorkerService.REQUESTEDIMAGEDOWNLOADED, received.get(1).getAction());
		ImageFetcher fetcher = ImageFetcher.getInstance(mApp);
		// Nothing was cached for album 2.
		assertNull(fetcher.getCachedArtwork("Paper Roads", "Various Artists", 2));
		// A fetcher with no cache attached gives the default art as well.
		assertNotNull(new ImageFetcher(mApp).getArtwork("Paper Roads", 2, "Various Artists"));
		ImageView art = new ImageView(mApp);
		// With no cached cover, loading into a view sets a MarkedBitmapDrawable once the looper
		// has run.
		fetcher.loadAlbumImage("Various Artists", "Paper Roads", 2, art);
		idle();
		assertTrue(art.getDrawable() instanceof MarkedBitmapDrawable);
	}
}
