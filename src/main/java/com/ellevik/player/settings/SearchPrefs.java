/*
 * Search settings screen that shows the preferences from its XML resource and registers a change
 * listener while resumed. The listener takes no action, so changes are only stored by the
 * preference widgets.
 */
package com.ellevik.player.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.ellevik.player.R;

@SuppressWarnings("deprecation")
public class SearchPrefs extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		Preference.OnPreferenceClickListener {

	private SharedPreferences mPrefernces;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_search);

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

	/**
	 * Intentionally empty; the stored value itself is the only effect of a change.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		return false;
	}

}
