/*
 * Keeps one shared audio Visualizer in static fields and exposes its FFT capture and sampling rate
 * to the player. Until initVisualizer succeeds, or after releaseVisualizer, setEnabled does
 * nothing, getFFT returns false and getSamplingRate returns 1.
 */
package com.ellevik.player.classes;

import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;

public class VisualizerUtils {
	private static boolean Initialised = false;
	private static Visualizer sVisualizer = null;
	private static int AudioSessionId = 99999;
	public static void setEnabled(boolean enabled) {
		if (Initialised) {
			try {
				sVisualizer.setEnabled(enabled);
			} catch (Exception e) {
			}
		}
	}

	public static boolean getEnabled() {
		if (Initialised) {
			try {
				return sVisualizer.getEnabled();
			} catch (Exception e) {
			}
		}
		return false;
	}

	public static boolean getFFT(byte[] Fft) {
		boolean result = false;
		if (getEnabled()) {
			try {
				sVisualizer.getFft(Fft);
				result = true;
			} catch (Exception e) {
			}
		}
		return result;
	}

	public static int getSamplingRate()
	{
		if (getEnabled())
		{
			try
			{
				return sVisualizer.getSamplingRate();
			}
			catch (Exception e)
			{
			}
		}
		return 1;
	}
	public static void releaseVisualizer() {
		Initialised = false;
		if (null != sVisualizer) {
			sVisualizer.release();
			sVisualizer = null;
		}
	}

	public static void initVisualizer(MediaPlayer player) {
		int auid;
		if (player != null) {
			auid = player.getAudioSessionId();
		} else {
			auid = 0;
		}

		// A new Visualizer is built only when none is initialised or the session id differs from
		// the stored one.
		if (!Initialised || auid != AudioSessionId) {
			if (auid == 0) {
				auid = 99999;
			}

			AudioSessionId = auid;
			VisualizerUtils.releaseVisualizer();
			try {
				sVisualizer = new Visualizer(AudioSessionId);
			} catch (Exception e) {
				VisualizerUtils.releaseVisualizer();
				return;
			}
			sVisualizer.setEnabled(false);
			// Capture size is set to the upper bound of the supported range, and capture stays off
			// until setEnabled(true).
			sVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
			Initialised = true;
		}
	}
}
