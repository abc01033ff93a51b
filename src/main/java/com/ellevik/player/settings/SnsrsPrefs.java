/*
 * Shows the sensor settings screen from a preference XML. It keeps the "shake_start_play" entry
 * enabled only while "enable_shake_actions" is true, reading that flag at creation and again on
 * each change. Changes are heard only between onResume and onPause, while the listener is
 * registered.
 */
package com.ellevik.player.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.ellevik.player.R;
import com.ellevik.player.classes.MusicUtils;

public class SnsrsPrefs extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
	private SharedPreferences mPrefernces;
	private Preference mShaketoStart;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_sensor);
		mPrefernces = getPreferenceScreen().getSharedPreferences();
		mShaketoStart = findPreference("shake_start_play");
		// Defaults to false, so the entry starts disabled until the flag has been stored as true.
		mShaketoStart.setEnabled(mPrefernces.getBoolean("enable_shake_actions", false));
	}

	@Override
	public void onResume() {
		super.onResume();
		mPrefernces.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		mPrefernces.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("enable_shake_actions")) {
			mShaketoStart.setEnabled(mPrefernces.getBoolean("enable_shake_actions", false));
		}
		// Runs for every changed key, not only the enable flag.
		MusicUtils.notifyShakeSettingsChanged(getActivity());
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		return false;
	}
}
