/*
 * Keeps one set of audio effects (equalizer, virtualizer, bass boost and preset reverb) attached
 * to a player's audio session, and keeps the chosen settings in static fields so they outlive the
 * effect objects. initEqualizer builds the four effects, and init then pushes the saved settings
 * into them. The setters update the saved value first, and only touch the live effect when it
 * exists and, for strengths and presets, is enabled. An exception from any effect call goes to
 * releaseEqualizer, which frees all four and clears Initialised, so initEqualizer must run again
 * before further changes reach the audio.
 */
package com.ellevik.player.classes;

import android.media.MediaPlayer;

public class SoundFxUtils {
	/**
	 * Session the effects are bound to; initEqualizer rebuilds everything when the player's id
	 * differs from it, and stores 99999 when the player gives none.
	 */
	private static int AudioSessionId = 99999;
	/**
	 * True only between a successful construction of all four effects and the next
	 * releaseEqualizer; the accessors read it instead of null-checking each effect.
	 */
	private static boolean Initialised = false;

	private static android.media.audiofx.Equalizer sEqualizer = null;
	/**
	 * Saved band levels indexed by band, kept across rebuilds; null until set by setValues or
	 * computed by initValues.
	 */
	private static short[] sValues = null;
	/**
	 * -1 means no preset is chosen, which lets init fall back to sValues.
	 */
	private static short sDefPreset = -1;

	private static android.media.audiofx.Virtualizer sVirtualizer = null;
	private static boolean VirtualizerEnabled = false;
	private static short VirtualizerStrength = 0;
	private static android.media.audiofx.BassBoost sBassBoost = null;

	private static boolean BassBoostEnabled = false;
	private static short BassBoostStrength = 0;
	private static android.media.audiofx.PresetReverb sReverb = null;

	private static boolean ReverbEnabled = false;
	private static short ReverbPreset = 0;

	public static void setEnabled(boolean enabled) {
		try {
			if (Initialised)
				sEqualizer.setEnabled(enabled);
		} catch (Exception ex) {
			releaseEqualizer();
		}
	}

	/**
	 * Reports the live equalizer state, not a saved flag; the equalizer queries and band setters
	 * below gate on it, so they return their fallback values while the equalizer is disabled.
	 */
	public static boolean getEnabled() {
		try {
			if (Initialised)
				return sEqualizer.getEnabled();
		} catch (Exception ex) {
			releaseEqualizer();
		}
		return false;
	}

	public static boolean getVirtualEnabled() {
		try {
			if (Initialised)
				return sVirtualizer.getEnabled();
		} catch (Exception ex) {
			releaseEqualizer();
		}
		return false;
	}

	public static boolean getBassEnabled() {
		try {
			if (Initialised)
				return sBassBoost.getEnabled();
		} catch (Exception ex) {
			releaseEqualizer();
		}
		return false;
	}

	public static boolean getReverbEnabled() {
		try {
			if (Initialised)
				return sReverb.getEnabled();
		} catch (Exception ex) {
			releaseEqualizer();
		}
		return false;
	}

	public static void setReverb(boolean enabled) {
		try {
			ReverbEnabled = enabled;
			if (Initialised)
				sReverb.setEnabled(ReverbEnabled);
		} catch (Exception ex) {
			releaseEqualizer();
		}
	}

	/**
	 * The preset is always saved, but reaches the live reverb only while it is enabled; otherwise
	 * init applies it on the next rebuild if ReverbEnabled is set.
	 */
	public static void setReverbPreset(short preset) {
		try {
			ReverbPreset = preset;
			if (getReverbEnabled())
				sReverb.setPreset(ReverbPreset);
		} catch (Exception ex) {
			releaseEqualizer();
		}

	}

	public static void setBass(boolean enabled) {
		try {
			BassBoostEnabled = enabled;
			if (Initialised)
				sBassBoost.setEnabled(BassBoostEnabled);
		} catch (Exception ex) {
			releaseEqualizer();
		}
	}

	/**
	 * As with the reverb preset, a strength set while the effect is off waits for init.
	 */
	public static void setBassStrength(short strength) {
		try {
			BassBoostStrength = strength;
			if (getBassEnabled())
				sBassBoost.setStrength(BassBoostStrength);
		} catch (Exception ex) {
			releaseEqualizer();
		}
	}

	public static void setVirtualizer(boolean enabled) {
		try {
			VirtualizerEnabled = enabled;
			if (Initialised)
				sVirtualizer.setEnabled(VirtualizerEnabled);
		} catch (Exception ex) {
			releaseEqualizer();
		}
	}

	public static void setVirtualizerStrength(short strength) {
		try {
			VirtualizerStrength = strength;
			if (getVirtualEnabled())
				sVirtualizer.setStrength(VirtualizerStrength);
		} catch (Exception ex) {
			releaseEqualizer();
		}
	}

	public static short getnumberofbands() {
		try {
			if (getEnabled())
				return sEqualizer.getNumberOfBands();
		} catch (Exception ex) {
			releaseEqualizer();
		}
		return -1;
	}

	public static short getNumberOfPresets() {
		try {
			if (getEnabled())
				return sEqualizer.getNumberOfPresets();
		} catch (Exception ex) {
			releaseEqualizer();
		}
		return -1;
	}

	public static String getPresetName(short who) {
		try {
			if (getEnabled())
				return sEqualizer.getPresetName(who);
		} catch (Exception ex) {
			releaseEqualizer();
		}
		return null;
	}

	/**
	 * The choice is saved even when it cannot be applied now, and init prefers it over any saved
	 * band levels.
	 */
	public static void applyPreset(short who) {
		try {
			sDefPreset = who;
			if (getEnabled()) {
				if (sDefPreset != -1)
					sEqualizer.usePreset(sDefPreset);
			}
		} catch (Exception ex) {
			releaseEqualizer();
		}
	}

	/**
	 * Keeps the caller's array itself, so later setBandLevel calls write into it.
	 */
	public static void setValues(short[] Values) {
		sValues = Values;
	}

	public static void applyValues() {
		try {
			if (getEnabled()) {
				if (sValues != null) {
					for (short i = 0; i < sValues.length; i++) {
						setBandLevel(i, sValues[i]);
					}
				}
			}
		} catch (Exception ex) {
			releaseEqualizer();
		}
	}

	public static short[] getBandLevelRange() {
		try {
			if (getEnabled())
				return sEqualizer.getBandLevelRange();
		} catch (Exception ex) {
			releaseEqualizer();
		}
		return null;
	}

	public static int getCenterFreq(short who) {
		try {
			if (getEnabled())
				return sEqualizer.getCenterFreq(who);
		} catch (Exception ex) {
			releaseEqualizer();
		}
		return 0;
	}

	public static short getBandLevel(short band) {
		try {
			if (getEnabled())
				return sEqualizer.getBandLevel(band);
		} catch (Exception ex) {
			releaseEqualizer();
		}
		return 0;
	}

	/**
	 * Records the level in sValues before touching the device so the curve survives a rebuild; a
	 * band beyond the length of sValues throws inside the try and releases every effect.
	 */
	public static void setBandLevel(short band, short level) {
		try {
			if (sValues != null) {
				sValues[band] = level;
			}
			if (getEnabled())
				sEqualizer.setBandLevel(band, level);
		} catch (Exception ex) {
			releaseEqualizer();
		}
	}

	/**
	 * Releases all four effects, not only the equalizer, but leaves the saved settings in place so
	 * the next initEqualizer restores them.
	 */
	public static void releaseEqualizer() {
		Initialised = false;
		if (sEqualizer != null) {
			sEqualizer.release();
			sEqualizer = null;
		}
		if (sBassBoost != null) {
			sBassBoost.release();
			sBassBoost = null;
		}
		if (sVirtualizer != null) {
			sVirtualizer.release();
			sVirtualizer = null;
		}
		if (sReverb != null) {
			sReverb.release();
			sReverb = null;
		}
	}

	public static void initEqualizer(MediaPlayer mp) {
		int auid = 0;
		if (mp != null)
			auid = mp.getAudioSessionId();
		// Rebuilds when nothing is live or the player has moved to another session.
		if (!Initialised || auid != AudioSessionId) {
			AudioSessionId = auid != 0 ? auid : 99999;
			// Frees the effects tied to the previous session before new ones are created.
			releaseEqualizer();
			try {
				sEqualizer = new android.media.audiofx.Equalizer(1,
						AudioSessionId);
				sVirtualizer = new android.media.audiofx.Virtualizer(1,
						AudioSessionId);
				sBassBoost = new android.media.audiofx.BassBoost(1,
						AudioSessionId);
				sReverb = new android.media.audiofx.PresetReverb(1,
						AudioSessionId);
				// Set before init because init reaches setBandLevel and initValues, which check
				// getEnabled; if init throws, the catch undoes it.
				Initialised = true;
				init();
			} catch (Exception ex) {
				releaseEqualizer();
				Initialised = false;
			}
		}
	}

	private static void init() {
		sEqualizer.setEnabled(true);
		// Order of preference: saved preset, then saved band levels, then computed defaults.
		if (sDefPreset != -1) {
			sEqualizer.usePreset(sDefPreset);
		} else if (sValues != null) {
			for (short i = 0; i < sValues.length; i++) {
				setBandLevel(i, sValues[i]);
			}
		} else {
			initValues();
		}
		sBassBoost.setEnabled(BassBoostEnabled);

		// Each strength or preset is written only when its effect is switched on.
		if (BassBoostEnabled)
			sBassBoost.setStrength(BassBoostStrength);
		sVirtualizer.setEnabled(VirtualizerEnabled);

		if (VirtualizerEnabled)
			sVirtualizer.setStrength(VirtualizerStrength);
		sReverb.setEnabled(ReverbEnabled);

		if (ReverbEnabled)
			sReverb.setPreset(ReverbPreset);
	}

	public static void initValues() {
		short numberofbands = getnumberofbands();
		short[] RangeLevel = getBandLevelRange();
		sValues = new short[numberofbands];
		for (short i = 0; i < sValues.length; i++) {
			// Each band gets the sum of the two range ends; for a range of {-1500, 1500} that is
			// 0, a flat curve.
			sValues[i] = (short) (RangeLevel[0] + RangeLevel[1]);

		}
	}

}
