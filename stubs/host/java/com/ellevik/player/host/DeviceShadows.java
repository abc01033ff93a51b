// Stand-in for what the device's system services do and Robolectric leaves out; never shipped.
// Listed in src/test/resources/robolectric.properties, so every test and the start command get them.
package com.ellevik.player.host;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowVisualizer;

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

	/** Hands what the session is given to its controller, as the system's session service does. */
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
			shadowOf(mSession.getController()).setPlaybackState(state);
			shadowOf(mSession.getController()).executeOnPlaybackStateChanged(state);
		}
	}
}
