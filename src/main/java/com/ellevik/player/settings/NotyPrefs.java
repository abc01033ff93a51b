/*
 * Notification settings screen. It shows the preferences from its XML resource and, while resumed,
 * responds to a change of any shared preference key by reporting the foreground state as false and
 * then as true.
 */
package com.ellevik.player.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.ellevik.player.R;
import com.ellevik.player.classes.MusicUtils;

@SuppressWarnings("deprecation")
public class NotyPrefs extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		Preference.OnPreferenceClickListener {

	private SharedPreferences mPrefernces;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_notify);

        this.mPrefernces = getPreferenceScreen().getSharedPreferences();

	}

	@Override
	public void onResume() {
		super.onResume();
		this.mPrefernces.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		this.mPrefernces.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		// The order matters: the final call reports true, which matches this screen being visible.
		// Swapping the two calls would leave it reported as not in the foreground.
		MusicUtils.notifyForegroundStateChanged(getActivity(), false);
		MusicUtils.notifyForegroundStateChanged(getActivity(), true);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		return false;
	}

}
