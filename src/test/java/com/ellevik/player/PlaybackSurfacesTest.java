/*
 * Exercises the player's surfaces outside the main screen against the running service: the
 * floating window, notification actions, lock-screen and widget settings, the sleep timer dialog,
 * shake and flip sensors, headset broadcasts and media keys. Several reactions arrive as start
 * commands, so tests call Host.deliverStartCommands after actions that may queue one, and setPref
 * and settings do the same. freshProcess clears static state in PrefsHolder and MusicUtils before
 * and after each test, so no binding, counter or preference holder carries over into the next
 * test. Sensor, headset and media-key input is injected through Robolectric shadows or reflection.
 * The main looper is then idled so the service's handlers have run before the assertions.
 */
package com.ellevik.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.CursorAdapter;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.host.Host;
import com.ellevik.player.musiclibrary.MusicPlayerActivity;
import com.ellevik.player.remotecontrols.RemoteControlsManager;
import com.ellevik.player.settings.GeneralPrefs;
import com.ellevik.player.settings.LockPrefs;
import com.ellevik.player.settings.Preferences;
import com.ellevik.player.settings.PrefsHolder;
import com.ellevik.player.settings.SnsrsPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playback surfaces outside the main screen: floating player, notification, lock screen,
 * widget, sleep timer, shake and headset. mIds lists the test music by title: 4, 3, 1, 5, 2.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackSurfacesTest {
	/**
	 * Same title order as the library: position 0 is id 4, position 1 is id 3 and position 2 is id
	 * 1.
	 */
	private final long[] mIds = { 4, 3, 1, 5, 2 };
	private Application mApp;
	private MediaPlaybackService mService;
	private MusicUtils.ServiceToken mToken;

	@Before
	public void setUp() {
		// Cleared before binding, so MusicUtils starts with no connections and a null sService.
		freshProcess();
		mApp = RuntimeEnvironment.getApplication();
		Host.install(new File("stubs/music"));
		mService = Host.bindService(MediaPlaybackService.class).get();
		mToken = MusicUtils.bindToService(mApp, null);
		// Runs any start commands queued while binding, so the service is in its started state
		// before a test acts.
		Host.deliverStartCommands(mService);
	}

	@After
	public void tearDown() {
		MusicUtils.unbindFromService(mToken);
		freshProcess();
	}

	/** Robolectric keeps the app's statics between tests; a device starts a new process. */
	private static void freshProcess() {
		// Resets four statics: the preference holder singleton, the foreground counter, the map of
		// bound contexts and the bound service, so a test sees none of the previous test's
		// bindings or counts.
		ReflectionHelpers.setStaticField(PrefsHolder.class, "sInstance", null);
		ReflectionHelpers.setStaticField(MusicUtils.class, "sForegroundCount", 0);
		ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(MusicUtils.class, "sConnectionMap").clear();
		MusicUtils.sService = null;
	}

	private void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void setPref(String key, Object value) {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(mApp).edit();
		// Only Boolean and String values are handled; any other type fails the String cast.
		if (value instanceof Boolean)
			e.putBoolean(key, (Boolean) value);
		else
			e.putString(key, (String) value);
		e.commit();
		// Preference reactions may reach the service as start commands; delivering them here lets
		// the change take effect before the caller asserts.
		Host.deliverStartCommands(mService);
	}

	/** The settings screen showing one page, as its header list opens it. */
	private ActivityController<Preferences> settings(Class<?> page) {
		// EXTRA_SHOW_FRAGMENT opens the given page directly, as tapping its header would.
		ActivityController<Preferences> c = Robolectric.buildActivity(Preferences.class,
				new Intent().putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, page.getName())).setup();
		Host.deliverStartCommands(mService);
		return c;
	}

	private List<Notification> notifications() {
		// Every notification currently posted through the shadowed NotificationManager.
		return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void floatingPlayerShowsBehindTheAppAndDrivesPlayback() {
		// Runs AsyncTasks inline on the calling thread, so background loads such as the queue
		// cursor finish before the list is read.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ActivityController<MusicPlayerActivity> screen = Robolectric.buildActivity(MusicPlayerActivity.class).setup();
		Host.deliverStartCommands(mService);
		MusicUtils.playAll(mApp, mIds, 0);
		// Turns on the floating player; its window is added through the service's WindowManager.
		MusicUtils.toggleFloatingMode();
		WindowManager wm = (WindowManager) mService.getSystemService(Context.WINDOW_SERVICE);
		View window = null;
		// The floating window is whichever added view contains the collapsed layout.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
			if (v.findViewById(R.id.float_collapsed) != null)
				window = v;
		// While the main activity is visible the floating window stays hidden; stopping the
		// activity shows it.
		assertEquals(View.GONE, window.getVisibility());
		screen.pause().stop();
		Host.deliverStartCommands(mService);
		assertEquals(View.VISIBLE, window.getVisibility());

		// Collapsed controls: next goes from id 4 to 3, play toggles to paused and prev returns to
		// id 4.
		window.findViewById(R.id.control_next_min).performClick();
		assertEquals(3, mService.getAudioId());
		window.findViewById(R.id.control_play_min).performClick();
		assertFalse(mService.isPlaying());
		window.findViewById(R.id.control_prev_min).performClick();
		assertEquals(4, mService.getAudioId());
		// Expands the window and opens its queue list.
		window.findViewById(R.id.control_float_expand).performClick();
		window.findViewById(R.id.control_max_queue).performClick();
		idle(0);
		ListView queue = (ListView) window.findViewById(android.R.id.list);
		// Row 2 of the queue is id 1, Morning Tide; clicking it jumps there and starts playback.
		View row = queue.getAdapter().getView(2, null, queue);
		assertEquals("Morning Tide", ((TextView) row.findViewById(R.id.line1)).getText().toString());
		row.performClick();
		assertEquals(1, mService.getAudioId());
		assertTrue(mService.isPlaying());
		// Keeps the cursor the list was showing; a queue change must close it.
		Cursor shown = ((CursorAdapter) queue.getAdapter()).getCursor();
		mService.moveQueueItem(0, 1);
		idle(0);
		assertTrue(shown.isClosed());

		// Bringing the activity back hides the floating window again.
		screen.restart();
		Host.deliverStartCommands(mService);
		assertEquals(View.GONE, window.getVisibility());
	}

	@Test
	public void notificationActionsDriveThePlayer() throws Exception {
		// noty_show_close adds a fourth action, stop, after previous, play/pause and next.
		setPref("noty_show_close", true);
		MusicUtils.playAll(mApp, mIds, 0);
		idle(0);
		Notification n = notifications().get(0);
		ArrayList<String> titles = new ArrayList<String>();
		for (Notification.Action a : n.actions)
			titles.add(a.title.toString());
		assertEquals(Arrays.asList("previous", "pause", "next", "stop"), titles);
		// Actions are pending intents to the service, so each send is followed by delivering start
		// commands; next moves from id 4 to 3.
		n.actions[2].actionIntent.send();
		Host.deliverStartCommands(mService);
		assertEquals(3, mService.getAudioId());
		// Pausing rebuilds the notification, and the middle action of the new one reads play.
		n.actions[1].actionIntent.send();
		Host.deliverStartCommands(mService);
		assertFalse(mService.isPlaying());
		assertEquals("play", notifications().get(0).actions[1].title.toString());
		// Previous returns to id 4 and resumes playback.
		n.actions[0].actionIntent.send();
		Host.deliverStartCommands(mService);
		assertEquals(4, mService.getAudioId());
		assertTrue(mService.isPlaying());
		// Stop halts playback and removes the notification.
		n.actions[3].actionIntent.send();
		Host.deliverStartCommands(mService);
		assertFalse(mService.isPlaying());
		assertEquals(0, notifications().size());
	}

	@Test
	public void lockPrefsPickTheSessionFieldsAndCanKeepTheNotificationInFront() {
		MusicUtils.playAll(mApp, mIds, 1);
		// With the settings screen open and noty_hide_foreground at its default, no notification
		// is posted; setting it to false posts one.
		settings(LockPrefs.class);
		assertEquals(0, notifications().size());
		setPref("noty_hide_foreground", false);
		// Without the song title and with the album title, the title is empty and the text joins
		// artist and album with a space, Mira Falk Quiet Harbor for id 3.
		setPref("use_lock_sng_title", false);
		setPref("use_lock_alb_title", true);
		Notification n = notifications().get(0);
		assertEquals("", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Mira Falk Quiet Harbor", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void widgetTakesTheStyleGeneralPrefsPick() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(mApp));
		// Creates a widget instance so the provider's updates land in a view the shadow can
		// inflate.
		int id = widgets.createWidget(MediaAppWidgetProvider.class, R.layout.appwidget);
		MusicUtils.playAll(mApp, mIds, 1);
		TextView title = (TextView) widgets.getViewFor(id).findViewById(R.id.appwidget_title);
		// The default style draws the title in 0xff212121; style 2 switches it to white, and the
		// title shows the current track, id 3.
		assertEquals(0xff212121, title.getCurrentTextColor());
		settings(GeneralPrefs.class);
		setPref("widgets_style", "2");
		title = (TextView) widgets.getViewFor(id).findViewById(R.id.appwidget_title);
		assertEquals(0xffffffff, title.getCurrentTextColor());
		assertEquals("Lantern Song", title.getText().toString());
	}

	@Test
	public void sleepTimerDialogSetsShowsAndCancelsTheTimer() {
		MusicUtils.playAll(mApp, mIds, 0);
		MusicPlayerActivity screen = Robolectric.buildActivity(MusicPlayerActivity.class).setup().get();
		// A fresh dialog with zero minutes keeps the start button disabled until a time is picked.
		MaterialDialog d = timerDialog(screen);
		View start = d.getActionButton(DialogAction.POSITIVE);
		assertFalse(start.isEnabled());
		((TimePicker) d.findViewById(R.id.timePickerSleep)).setCurrentMinute(2);
		assertTrue(start.isEnabled());
		((CheckBox) d.findViewById(R.id.checkBoxSlepOpt)).performClick();
		// Two minutes with the end-mode checkbox ticked set a 120000 ms timer in end mode.
		start.performClick();
		assertEquals(120000, mService.getSleepTime());
		assertTrue(mService.getTimerEndmode());

		// Reopening with a timer running shows the countdown: 500 ms after 120000 ms were set,
		// 119.5 s remain, shown as 00:01:59, and the button reads stop.
		d = timerDialog(screen);
		idle(500);
		assertEquals("00:01:59", ((TextView) d.findViewById(R.id.slep_time_left)).getText().toString());
		assertEquals(screen.getString(R.string.timer_stop), ((TextView) d.getActionButton(DialogAction.POSITIVE)).getText().toString());
		((CheckBox) d.findViewById(R.id.checkBoxSlepOpt)).performClick();
		// The checkbox changes the running timer's end mode at once, without pressing the button.
		assertFalse(mService.getTimerEndmode());
		// The positive button now cancels, so the remaining time reads 0.
		d.getActionButton(DialogAction.POSITIVE).performClick();
		assertEquals(0, mService.getSleepTime());
	}

	private MaterialDialog timerDialog(MusicPlayerActivity screen) {
		// showSleepTimer posts the dialog fragment, and idling commits it before the lookup by
		// tag.
		screen.showSleepTimer();
		idle(0);
		return (MaterialDialog) ((DialogFragment) screen.getSupportFragmentManager()
				.findFragmentByTag("sleep_timer_dialog")).getDialog();
	}

	/** Seven accelerometer readings, one window of the shake detector. */
	private void move(float swing) {
		SensorManager sm = (SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE);
		// Readings alternate +swing and -swing on x with gravity on z, for example 30, -30, 30; a
		// swing of 0 leaves the device still.
		for (int i = 0; i < 7; i++)
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
					.setValues(new float[] { i % 2 == 0 ? swing : -swing, 0, 9.81f }).build());
		idle(0);
	}

	@Test
	public void shakeSkipsOnlyAfterSnsrsPrefsTurnItOn() {
		MusicUtils.playAll(mApp, mIds, 0);
		settings(SnsrsPrefs.class);
		// Shake actions are off by default, so a strong shake leaves id 4 current.
		move(30);
		assertEquals(4, mService.getAudioId());
		setPref("enable_shake_actions", true);
		// With the feature on, a still device does nothing and a shake skips from id 4 to 3.
		move(0);
		assertEquals(4, mService.getAudioId());
		move(30);
		assertEquals(3, mService.getAudioId());

		mService.pause();
		// While paused, a shake neither skips nor resumes until shake_start_play is set; after
		// that it resumes the same track, id 3.
		move(30);
		assertFalse(mService.isPlaying());
		setPref("shake_start_play", true);
		move(30);
		assertTrue(mService.isPlaying());
		assertEquals(3, mService.getAudioId());
	}

	/** Three orientation readings of one pitch: 0 lies face up, 180 face down. */
	private void lie(float pitch) {
		SensorManager sm = (SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE);
		// The pitch is the second value of each orientation reading; azimuth and roll stay 0.
		for (int i = 0; i < 3; i++)
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION))
					.setValues(new float[] { 0, pitch, 0 }).build());
		idle(0);
	}

	@Test
	public void flipPausesOnlyAfterTheDeviceLayFaceUp() {
		MusicUtils.playAll(mApp, mIds, 0);
		settings(SnsrsPrefs.class);
		setPref("flip_to_pause", true);
		// Starting face down does not pause; the device must first lie face up and then turn over.
		lie(180);
		assertTrue(mService.isPlaying());
		lie(0);
		lie(180);
		assertFalse(mService.isPlaying());
		// Resumed while face down, it plays on until the device has been face up again.
		mService.play();
		lie(180);
		assertTrue(mService.isPlaying());
		lie(0);
		lie(180);
		assertFalse(mService.isPlaying());
	}

	@Test
	public void expandedNotificationBeforeLollipopShowsTrackAlbumAndArtist() {
		MusicUtils.playAll(mApp, mIds, 1);
		// Builds the notification with NotificationHelper16 directly and inflates its big content
		// view.
		new NotificationHelper16(mService).OnBuildNotification();
		View v = shadowOf(mService).getLastForegroundNotification().bigContentView.apply(mApp, null);
		// The three expanded lines hold the track, album and artist of id 3.
		assertEquals("Lantern Song", ((TextView) v.findViewById(R.id.notification_expanded_base_line_one)).getText().toString());
		assertEquals("Quiet Harbor", ((TextView) v.findViewById(R.id.notification_expanded_base_line_two)).getText().toString());
		assertEquals("Mira Falk", ((TextView) v.findViewById(R.id.notification_expanded_base_line_three)).getText().toString());
	}

	private void headset(boolean plugged) {
		// Plugging in sends ACTION_HEADSET_PLUG with state 1; unplugging is sent as
		// AUDIO_BECOMING_NOISY.
		mApp.sendBroadcast(plugged ? new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1)
				: new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		idle(0);
	}

	@Test
	public void headsetPlugResumesOnlyAsHeadsetPrefsSay() {
		MusicUtils.playAll(mApp, mIds, 0);
		// Unplugging pauses, and the next plug resumes because the pause came from the disconnect.
		headset(false);
		assertFalse(mService.isPlaying());
		headset(true);
		assertTrue(mService.isPlaying());
		mService.pause();
		// A manual pause is not resumed by plugging in while headst_resume_only_disc is at its
		// default; setting it to false lets any plug resume.
		headset(true);
		assertFalse(mService.isPlaying());
		setPref("headst_resume_only_disc", false);
		headset(true);
		assertTrue(mService.isPlaying());
		// With headst_resume_conn false, plugging in resumes nothing, even after a pause caused by
		// a disconnect.
		setPref("headst_resume_conn", false);
		headset(false);
		headset(true);
		assertFalse(mService.isPlaying());
	}

	/** Hands the service's media session a headset key, as the system's session service does. */
	private void mediaKey(int keyCode) {
		// Reads the service's RemoteControlsManager through its field and takes the framework
		// MediaSession from it.
		MediaSession session = (MediaSession) ((RemoteControlsManager) ReflectionHelpers.getField(mService, "mRemotes")).getSession();
		Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
				new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		// Calls the session's callback stub directly, naming the system UI package as sender and
		// passing no result receiver; idling then lets the session dispatch the key to the
		// service.
		ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(session, "mCbStub"), "onMediaButton",
				ClassParameter.from(String.class, "com.android.systemui"), ClassParameter.from(int.class, 0),
				ClassParameter.from(int.class, 1000), ClassParameter.from(Intent.class, press),
				ClassParameter.from(int.class, 0), ClassParameter.from(ResultReceiver.class, null));
		idle(0);
	}

	@Test
	public void headsetMediaKeysReachTheServiceThroughItsSession() {
		MusicUtils.playAll(mApp, mIds, 0);
		// MEDIA_NEXT skips from id 4 to 3 and keeps playing; MEDIA_PAUSE then pauses.
		mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertEquals(3, mService.getAudioId());
		assertTrue(mService.isPlaying());
		mediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
		assertFalse(mService.isPlaying());
	}
}
