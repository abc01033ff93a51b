// Stand-in for what the device's system services do and Robolectric leaves out; never shipped.
// Listed in src/test/resources/robolectric.properties, so every test and the start command get them.
package com.ellevik.player.host;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

public final class DeviceShadows {

	private DeviceShadows() {
	}

	/** The capture size range a device reports; Robolectric's Visualizer has none. */
	@Implements(android.media.audiofx.Visualizer.class)
	public static class CaptureRange extends ShadowVisualizer {
		@Implementation
		protected static int[] getCaptureSizeRange() {
			return new int[] { 128, 1024 };
		}
	}

	/**
	 * Hands what the session is given to its controller, as the system's session service does; the
	 * playback state also stays on the session, whose media-key handling reads its actions.
	 */
	@Implements(MediaSession.class)
	public static class SessionRelay extends ShadowMediaSession {
		@RealObject
		private MediaSession mSession;

		@Implementation
		protected void setMetadata(MediaMetadata metadata) {
			shadowOf(mSession.getController()).setMetadata(metadata);
			shadowOf(mSession.getController()).executeOnMetadataChanged(metadata);
		}

		@Implementation
		protected void setPlaybackState(PlaybackState state) {
			ReflectionHelpers.setField(mSession, "mPlaybackState", state);
			shadowOf(mSession.getController()).setPlaybackState(state);
			shadowOf(mSession.getController()).executeOnPlaybackStateChanged(state);
		}
	}

	/**
	 * A device equaliser's fixed properties, which Robolectric's Equalizer lacks: a level range of
	 * -15..15 dB, band centres from 60 Hz up by factors of four, and two presets.
	 */
	@Implements(android.media.audiofx.Equalizer.class)
	public static class Equalizer extends ShadowEqualizer {
		@Override
		protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer key) {
			ByteBuffer k = key.duplicate().order(ByteOrder.nativeOrder());
			ByteBuffer v = ByteBuffer.allocate(32).order(ByteOrder.nativeOrder());
			switch (k.getInt(0)) {
			case android.media.audiofx.Equalizer.PARAM_LEVEL_RANGE:
				v.putShort((short) -1500).putShort((short) 1500);
				break;
			case android.media.audiofx.Equalizer.PARAM_BAND_LEVEL:
				v.putShort((short) 0);
				break;
			case android.media.audiofx.Equalizer.PARAM_CENTER_FREQ:
				v.putInt(60000 << (2 * k.getInt(4)));
				break;
			case android.media.audiofx.Equalizer.PARAM_GET_NUM_OF_PRESETS:
				v.putShort((short) 2);
				break;
			case android.media.audiofx.Equalizer.PARAM_GET_PRESET_NAME:
				v.put((k.getInt(4) == 0 ? "Rock" : "Jazz").getBytes());
				v.position(32);
				break;
			default:
				return super.getDefaultParameter(key);
			}
			v.flip();
			return Optional.of(v);
		}
	}
}
