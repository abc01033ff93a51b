package com.ellevik.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceActivity.Header;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellevik.player.cache.ImageFetcher;
import com.ellevik.player.classes.MarkedBitmapDrawable;
import com.ellevik.player.classes.Utils;
import com.ellevik.player.coverart.CoverArtWorkerService;
import com.ellevik.player.host.CoverDownloaderStandIn;
import com.ellevik.player.host.Host;
import com.ellevik.player.host.ThemePackageStandIn;
import com.ellevik.player.musiclibrary.MusicPlayerActivity;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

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
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();
	private Application mApp;
	private SharedPreferences mPrefs;
	private ActivityController<?> mScreen;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
		PrefsHolder.getInstance(mApp).Initialize(mApp);
		Host.install(new File("stubs/music"));
		Host.bindService(MediaPlaybackService.class);
	}

	@After
	public void tearDown() {
		CoverDownloaderStandIn.stop();
		if (mScreen != null)
			mScreen.pause().stop().destroy();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Preferences settings() {
		ActivityController<Preferences> c = Robolectric.buildActivity(Preferences.class).setup();
		mScreen = c;
		return c.get();
	}

	/** Clicks the header at position; returns the screen it shows. */
	private static PreferenceFragment open(Preferences prefs, int position) {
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
		orientation.setValue("3");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, mScreen.get().getRequestedOrientation());
		orientation.setValue("1");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, mScreen.get().getRequestedOrientation());
	}

	@Test
	public void libraryScreenRefusesNoTabsAndMovesADroppedStartTabToTheLastUsed() {
		mPrefs.edit().putString("user_def_tab", "1").apply();
		PrefsHolder.getInstance(mApp).SetRefreshTabs(false);
		PreferenceFragment lib = open(settings(), 1);
		MultiSelectListPreference tabs = (MultiSelectListPreference) lib.findPreference("user_uses_tabs");
		ListPreference start = (ListPreference) lib.findPreference("user_def_tab");
		tabs.setValues(new HashSet<String>());
		assertEquals(mApp.getString(R.string.settings_general_use_tabs_error), ShadowToast.getTextOfLatestToast());
		assertEquals(new HashSet<String>(Arrays.asList("0", "1", "2", "3", "4", "5", "7")),
				mPrefs.getStringSet("user_uses_tabs", null));
		assertEquals("1", mPrefs.getString("user_def_tab", null));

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
		colours.put("color/action_bar_dark", 0xFF123456);
		colours.put("color/tint", 0xFF654321);
		ThemePackageStandIn.install("com.example.theme.night", "Night", colours);
		ActivityController<ThemeChooserActivity> chooser = Robolectric.buildActivity(ThemeChooserActivity.class).setup();
		ListView list = (ListView) chooser.get().findViewById(R.id.lvPage);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.line1)).getText().toString());
		assertEquals(Arrays.asList(mApp.getString(R.string.item_default), "Night"), names);

		list.performItemClick(null, 1, 0);
		assertTrue(chooser.get().isFinishing());
		Intent restart = shadowOf(chooser.get()).getNextStartedActivity();
		assertEquals(MusicPlayerActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		ActivityController<MusicPlayerActivity> player = Robolectric.buildActivity(MusicPlayerActivity.class, restart).setup();
		mScreen = player;
		assertEquals(0xFF123456, ((ColorDrawable) player.get().findViewById(R.id.toolbar).getBackground()).getColor());
		assertEquals(0xFF654321, new Themer(mApp).getColor("tint"));
	}

	@Test
	public void themeWhosePackageIsGoneFallsBackToTheBuiltInOne() {
		mPrefs.edit().putString(Themer.PACKAGE_NAME, "com.example.theme.gone").apply();
		Themer theme = new Themer(mApp);
		assertEquals(Themer.DEFAULT_PACKAGE, mPrefs.getString(Themer.PACKAGE_NAME, null));
		assertEquals(mApp.getResources().getColor(R.color.tint), theme.getColor("tint"));
	}

	@Test
	public void unsignedPluginDownloadsNoCoverButTheRequestIsAnsweredAndTheDefaultArtStays() throws Exception {
		File images = mTmp.newFolder();
		new File(images, "Various Artists").mkdir();
		ImageIO.write(new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB), "png", new File(images, "Various Artists/Paper Roads.png"));
		CoverDownloaderStandIn.serve(images);
		CoverDownloaderStandIn.installPlugin();
		final List<Intent> received = new ArrayList<Intent>();
		IntentFilter filter = new IntentFilter(CoverArtWorkerService.IMAGEDOWNLOADED);
		filter.addAction(CoverArtWorkerService.REQUESTEDIMAGEDOWNLOADED);
		mApp.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);

		// Neither the app nor the plug-in is signed here, so the signature check refuses the plug-in.
		Utils.DownloadAlbumCover(mApp, "Various Artists", "Paper Roads", "2");
		ServiceController<CoverArtWorkerService> service = Robolectric.buildService(CoverArtWorkerService.class,
				shadowOf(mApp).getNextStartedService()).create().startCommand(0, 1);
		for (int i = 0; received.size() < 2; i++) {
			assertTrue("timed out", i < 3000);
			Thread.sleep(10);
			idle();
		}
		assertEquals(CoverArtWorkerService.IMAGEDOWNLOADED, received.get(0).getAction());
		assertEquals(2, received.get(0).getLongExtra(CoverArtWorkerService.ALBUM_ID, -1));
		assertEquals(CoverArtWorkerService.REQUESTEDIMAGEDOWNLOADED, received.get(1).getAction());
		ImageFetcher fetcher = ImageFetcher.getInstance(mApp);
		assertNull(fetcher.getCachedArtwork("Paper Roads", "Various Artists", 2));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ImageView art = new ImageView(mApp);
		fetcher.loadAlbumImage("Various Artists", "Paper Roads", 2, art);
		idle();
		assertTrue(art.getDrawable() instanceof MarkedBitmapDrawable);
		service.destroy();
	}
}
