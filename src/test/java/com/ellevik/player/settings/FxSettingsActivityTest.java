/*
 * Checks the effects panel against the equaliser and bass boost that SoundFxUtils keeps in static
 * fields, built on the bound MediaPlaybackService's audio session. setUp clears those statics and
 * PrefsHolder's instance, binds the service and MusicUtils to it, then each test builds
 * FxSettingsActivity and touches its seek bars, preset spinner, preset menu and bass checkbox.
 * After each action, Host.deliverStartCommands is called before the result is checked on the
 * Equalizer, BassBoost, spinner or saved files. The last test destroys the service and binds a new
 * one after a reset, to show that saved settings are applied again.
 */
package com.ellevik.player.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ellevik.player.MediaPlaybackService;
import com.ellevik.player.R;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.classes.SoundFxUtils;
import com.ellevik.player.host.Host;
import com.ellevik.player.uicomponents.VerticalSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * The effects panel over the service's effects; the device's equaliser (DeviceShadows) has five
 * bands of -15..15 dB and the presets Rock and Jazz.
 */
@RunWith(RobolectricTestRunner.class)
public class FxSettingsActivityTest {
	private Application mApp;
	private ServiceController<MediaPlaybackService> mController;
	private MusicUtils.ServiceToken mToken;

	@Before
	public void setUp() {
		// Robolectric keeps the app's statics between tests; a device starts a new process.
		ReflectionHelpers.setStaticField(PrefsHolder.class, "sInstance", null);
		freshSoundFx();
		mApp = RuntimeEnvironment.getApplication();
		Host.install(new File("stubs/music"));
		mController = Host.bindService(MediaPlaybackService.class);
		// Binding MusicUtils lets calls such as MusicUtils.switchEQ reach the service; no
		// connection callback is needed.
		mToken = MusicUtils.bindToService(mApp, null);
		Host.deliverStartCommands(mController.get());
	}

	@After
	public void tearDown() {
		MusicUtils.unbindFromService(mToken);
		mController.destroy();
		ReflectionHelpers.setStaticField(PrefsHolder.class, "sInstance", null);
	}

	/** SoundFxUtils' effects released and its settings at their defaults, as in a new process. */
	private static void freshSoundFx() {
		// Releases the effects first, then puts back the defaults: no saved values, preset -1,
		// bass boost off at strength 0.
		SoundFxUtils.releaseEqualizer();
		ReflectionHelpers.setStaticField(SoundFxUtils.class, "sValues", null);
		ReflectionHelpers.setStaticField(SoundFxUtils.class, "sDefPreset", (short) -1);
		ReflectionHelpers.setStaticField(SoundFxUtils.class, "BassBoostEnabled", false);
		ReflectionHelpers.setStaticField(SoundFxUtils.class, "BassBoostStrength", (short) 0);
	}

	private FxSettingsActivity open() {
		// setup() runs the activity through create, start and resume.
		FxSettingsActivity a = Robolectric.buildActivity(FxSettingsActivity.class).setup().get();
		Host.deliverStartCommands(mController.get());
		return a;
	}

	/** Lays the bar out 40 x 400 px (400 x 40 when wide) and touches it at 100 px along it. */
	private static <T extends View> T touch(T bar, boolean wide) {
		// The bar is measured and laid out first, because a view with no size cannot map a touch
		// to a progress value.
		int w = wide ? 400 : 40, h = wide ? 40 : 400;
		bar.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		bar.layout(0, 0, w, h);
		long t = SystemClock.uptimeMillis();
		float x = wide ? 100 : 20, y = wide ? 20 : 100;
		// A down and an up at the same point, 100 px along a 400 px bar, which is a quarter of its
		// length.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		return bar;
	}

	/** Touches the band's bar a quarter from its top. */
	private VerticalSeekBar touchBand(FxSettingsActivity a, int band) {
		LinearLayout bars = (LinearLayout) a.findViewById(R.id.eq_bars);
		// Each child of eq_bars is a group whose second child is that band's bar.
		return touch((VerticalSeekBar) ((ViewGroup) bars.getChildAt(band)).getChildAt(1), false);
	}

	@Test
	public void bandsAndPresetsChangeTheServiceEqualizer() {
		FxSettingsActivity a = open();
		// The effects the panel works on are the ones built on the service's audio session.
		Equalizer eq = ReflectionHelpers.getStaticField(SoundFxUtils.class, "sEqualizer");
		assertEquals(mController.get().getAudioSessionId(), (int) ReflectionHelpers.getStaticField(SoundFxUtils.class, "AudioSessionId"));
		assertEquals(5, ((LinearLayout) a.findViewById(R.id.eq_bars)).getChildCount());
		VerticalSeekBar bar = touchBand(a, 1);
		// Progress runs 0..3000 for -1500..1500 millibels (the -15..15 dB range), so 1500 is 0 dB.
		// A touch near the top gives more than 1500, and level = progress - 1500, so a positive
		// band level.
		assertTrue(bar.getProgress() > 1500);
		assertEquals(-1500 + bar.getProgress(), eq.getBandLevel((short) 1));
		Spinner presets = (Spinner) a.findViewById(R.id.eq_pres_spin);
		// Once a band has been moved by hand, the spinner shows Custom.
		assertEquals("Custom", presets.getSelectedItem());
		presets.setSelection(2);
		Host.deliverStartCommands(mController.get());
		// Spinner position 2 gives equaliser preset 1, one less than the position.
		assertEquals(1, eq.getCurrentPreset());
	}

	@Test
	public void createPresetDialogRejectsEmptyAndTakenNamesAndSavesANewOne() {
		FxSettingsActivity a = open();
		touchBand(a, 0);
		a.findViewById(R.id.presets_menu).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// The popup's first item opens the create-preset dialog, which is then found by its
		// fragment tag.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
		Host.deliverStartCommands(mController.get());
		MaterialDialog d = (MaterialDialog) ((DialogFragment) a.getSupportFragmentManager()
				.findFragmentByTag("fragment_create_preset")).getDialog();
		EditText name = (EditText) d.findViewById(R.id.name_input);
		View save = d.getActionButton(DialogAction.POSITIVE);
		assertFalse(save.isEnabled());
		name.setText("Rock");
		// Rock is an existing preset name, so the name is refused with an error and Save stays
		// disabled.
		assertFalse(save.isEnabled());
		assertNotNull(name.getError());
		// performClick still runs the listener on a disabled view, so this checks the dialog's own
		// refusal: a name_invalid toast and still 4 spinner entries.
		save.performClick();
		assertEquals(a.getString(R.string.name_invalid), ShadowToast.getTextOfLatestToast());
		assertEquals(4, ((Spinner) a.findViewById(R.id.eq_pres_spin)).getCount());

		// The spaces are trimmed: the preset is saved as "Evening", selected, and Custom stays the
		// last entry.
		name.setText(" Evening ");
		assertTrue(save.isEnabled());
		save.performClick();
		Host.deliverStartCommands(mController.get());
		Spinner presets = (Spinner) a.findViewById(R.id.eq_pres_spin);
		assertEquals("Evening", presets.getSelectedItem());
		assertEquals("Custom", presets.getItemAtPosition(presets.getCount() - 1));
		// Each saved preset is a file named after it in the app's AudioFxEQ directory.
		assertTrue(new File(a.getDir("AudioFxEQ", Context.MODE_PRIVATE), "Evening").exists());
	}

	@Test
	public void switchEQReleasesAndRebuildsTheEffectsAndThePanelAsksForThem() {
		FxSettingsActivity a = open();
		((CheckBox) a.findViewById(R.id.bass_toggle)).performClick();
		assertTrue(SoundFxUtils.getBassEnabled());
		// Switching the equaliser off releases the effects: the band count reads -1 and bass
		// reports off.
		MusicUtils.switchEQ(a, false);
		Host.deliverStartCommands(mController.get());
		assertEquals(-1, SoundFxUtils.getnumberofbands());
		assertFalse(SoundFxUtils.getBassEnabled());

		// With the effects off the panel has nothing to show: it asks for them and closes.
		assertTrue(open().isFinishing());
		assertEquals(5, SoundFxUtils.getnumberofbands());
		assertTrue(SoundFxUtils.getBassEnabled());
	}

	@Test
	public void savedEffectsAreAppliedByTheServiceOfANewProcess() {
		// The controller is kept so the screen can be finished and destroyed before the service
		// goes.
		ActivityController<FxSettingsActivity> screen = Robolectric.buildActivity(FxSettingsActivity.class).setup();
		Host.deliverStartCommands(mController.get());
		((CheckBox) screen.get().findViewById(R.id.bass_toggle)).performClick();
		// The bass bar is horizontal, so it is touched wide, a quarter along.
		short strength = (short) touch((SeekBar) screen.get().findViewById(R.id.bass_value), true).getProgress();
		VerticalSeekBar band = touchBand(screen.get(), 1);
		short level = (short) (-1500 + band.getProgress());
		assertTrue(strength > 0 && level > 0);
		screen.get().finish();
		screen.pause().stop().destroy();
		mController.destroy();

		// Clearing the statics and binding a new service stands for a new process. Any bass and
		// band values found afterwards must come from the saved settings.
		freshSoundFx();
		mController = Host.bindService(MediaPlaybackService.class);
		BassBoost bass = ReflectionHelpers.getStaticField(SoundFxUtils.class, "sBassBoost");
		assertTrue(bass.getEnabled());
		assertEquals(strength, bass.getRoundedStrength());
		Equalizer eq = ReflectionHelpers.getStaticField(SoundFxUtils.class, "sEqualizer");
		assertEquals(level, eq.getBandLevel((short) 1));
	}
}
