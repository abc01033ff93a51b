/*
 * Turns accelerometer shakes and orientation flips into playback commands on the service.
 * Listeners are attached or detached from the play state given to setPlayState and from the
 * settings, which onSettingsChanged re-reads. The attach flags make each register and unregister
 * happen at most once. Shake listens while playing when enabled, and also while not playing when
 * shake-when-not-playing is on, while flip listens only during playback. reliase unregisters both.
 */
package com.ellevik.player;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.ellevik.player.settings.PrefsHolder;

/**
 * Listens to the shake and flip sensors and controls playback.
 * Shake skips to the next track (or starts playback), flip pauses.
 */
public class SensetiveHelper {
	private boolean mIsShakeAttached;
	private boolean mIsFlipAttached;
	private boolean mIsPlaying;
	private final MediaPlaybackService mService;
	private PrefsHolder mSettings;
	private SensorManager mSensorManager;

	private static final int SHAKE = 0;
	private static final int FLIP = 1;

	public SensetiveHelper(MediaPlaybackService s){
		mIsShakeAttached = false;
		mIsFlipAttached = false;
		mService = s;
		mSettings = PrefsHolder.getInstance(mService);
		mSensorManager = (SensorManager) mService.getSystemService(Context.SENSOR_SERVICE);
		// mIsPlaying starts false, so at construction shake is attached only if it may also work
		// while not playing.
		if(mSettings.enableShake() && mSettings.enableShakeWhenNotPlaying())
			onAttachShakeSensor();
	}

	public void setPlayState(boolean isPlaying){
		mIsPlaying = isPlaying;
		if(mIsPlaying){
			if(mSettings.enableShake())
				onAttachShakeSensor();
			if(mSettings.enableFlipToPause())
				onAttachFlipSensor();
		}
		else{
			// On pause, shake detaches unless allowed while not playing, and flip always detaches.
			if(!mSettings.enableShakeWhenNotPlaying())
				onDeAttachShakeSensor();
			onDeAttachFlipSensor();
		}
	}

	public void onSettingsChanged(){
		if(mSettings.enableShake()){
			if(mSettings.enableShakeWhenNotPlaying())
				onAttachShakeSensor();
			else if(mIsPlaying)
				onAttachShakeSensor();
			else
				onDeAttachShakeSensor();
		}
		else{
			onDeAttachShakeSensor();
		}

		if(mSettings.enableFlipToPause()){
			// With flip enabled while paused, the listener stays detached until
			// setPlayState(true).
			if(mIsPlaying)
				onAttachFlipSensor();
		}
		else{
			onDeAttachFlipSensor();
		}
	}

	private final SensorEventListener mShakeListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int acc) {}
		// SENSITIVITY is compared with the mean of the summed absolute linear accelerations over
		// BUFFER events.
		private static final float SENSITIVITY = 16;
		private static final int BUFFER = 5;
		private float[] gravity = new float[3];
		private float average = 0;
		private int fill = 0;
		@Override
		public void onSensorChanged(SensorEvent event){
			for(int i=0; i<3; i++)
				gravity[i] = 0.8F * gravity[i] + (1 - 0.8F) * event.values[i];
			float x = event.values[0] - gravity[0];
			float y = event.values[1] - gravity[1];
			float z = event.values[2] - gravity[2];
			// Each event while fill is below BUFFER adds to the sum. The next event only tests
			// the sum and starts a new window.
			if(fill < BUFFER){
				average += (Math.abs(x) + Math.abs(y) + Math.abs(z));
				fill++;
			}
			else{
				// For example, five events summing 85 give a mean of 17, at least 16, so a shake
				// fires. Each window spans six events.
				if(average / BUFFER >= SENSITIVITY)
					handleEvent(SHAKE);
				average = 0;
				fill = 0;
			}
		} 
	}; 

	private final SensorEventListener mFlipListener = new SensorEventListener() {
		// Ring of the last SENSOR_SAMPLES readings, indexed by mSampleIndex.
		private boolean[] mSamples;
		private int mSampleIndex;
		private boolean mWasFaceUp;
		private static final int SENSOR_SAMPLES = 3;
		private static final int TILT_LOWER_LIMIT = -45;
		private static final int TILT_UPPER_LIMIT = 45;
		private static final int FACE_UP_LOWER_LIMIT = -45;
		private static final int FACE_UP_UPPER_LIMIT = 45;
		private static final int FACE_DOWN_LOWER_LIMIT = -135;
		private static final int FACE_DOWN_UPPER_LIMIT = 135;

		{
			mSamples = new boolean[SENSOR_SAMPLES];
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int acc) {}

		@Override
		public void onSensorChanged(SensorEvent event){
			final float y = event.values[1];
			final float z = event.values[2];

			// Two phases: three consecutive face-up readings arm the detector, then three
			// consecutive face-down readings fire FLIP.
			if (mWasFaceUp == false) {
				// Face up means pitch y and roll z both lie strictly between -45 and 45 degrees.
				mSamples[mSampleIndex] = (y > TILT_LOWER_LIMIT && y < TILT_UPPER_LIMIT)
				&& (z > FACE_UP_LOWER_LIMIT && z < FACE_UP_UPPER_LIMIT);

				boolean faceUp = true;

				for (boolean sample : mSamples) {
					faceUp = faceUp && sample;
				}

				if (faceUp == true) {
					mWasFaceUp = true;

					// Reset array of tested samples
					for (int i = 0; i < SENSOR_SAMPLES; i++) {
						// Cleared so the face-down phase needs three fresh readings. mSampleIndex
						// keeps advancing regardless.
						mSamples[i] = false;
					}
				}
			} else {
				// Face down means pitch y is beyond 135 or below -135 while roll z stays within
				// -45 to 45.
				mSamples[mSampleIndex] = (y > FACE_DOWN_UPPER_LIMIT || y < FACE_DOWN_LOWER_LIMIT)
				&& (z > TILT_LOWER_LIMIT && z < TILT_UPPER_LIMIT);

				boolean faceDown = true;

				for (boolean sample : mSamples) {
					faceDown = faceDown && sample;
				}

				if (faceDown == true) {
					// The next pause needs the face-up phase again.
					mWasFaceUp = false;
					mSamples = new boolean[SENSOR_SAMPLES];
					handleEvent(FLIP);
				}
			}

			// Index cycles 0, 1, 2, so the ring always holds the latest three results.
			mSampleIndex = (mSampleIndex + 1) % SENSOR_SAMPLES;
		}
	};

	public void reliase(){
		onDeAttachShakeSensor();
		onDeAttachFlipSensor();
	}

	private void onAttachShakeSensor(){
		// The flag keeps repeated calls from registering the listener twice.
		if(!mIsShakeAttached){
			mSensorManager.registerListener(mShakeListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
			mIsShakeAttached = true;
		}
	}

	private void onDeAttachShakeSensor(){
		if(mIsShakeAttached){
			mSensorManager.unregisterListener(mShakeListener);
			mIsShakeAttached = false;
		}
	}

	private void onAttachFlipSensor(){
		if(!mIsFlipAttached){
			mSensorManager.registerListener(mFlipListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_NORMAL);
			mIsFlipAttached = true;
		}
	}

	private void onDeAttachFlipSensor(){
		if(mIsFlipAttached){
			mSensorManager.unregisterListener(mFlipListener);
			mIsFlipAttached = false;
		}
	}

	private void handleEvent(int type){
		switch(type){
		case SHAKE:
			// Shake skips ahead only while this helper's own play flag is set, otherwise it asks
			// the service to play.
			if(mIsPlaying)
				mService.gotoNext(true);
			else
				mService.play();
			break;
		case FLIP:
			mService.pause();
			break;
		}
	}
}
