/*
 * Shows the headset settings and keeps headst_resume_only_disc enabled only while
 * headst_resume_conn is on. The dependency is applied once in onCreate and again on each change
 * while the screen is resumed; both reads treat an unset key as true.
 */
package com.ellevik.player.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.ellevik.player.R;

public class HeadsetPrefs extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
    private Preference mResumeAfterUnplug;
    private SharedPreferences mPrefernces;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_headset);
        mPrefernces = getPreferenceScreen().getSharedPreferences();
        mResumeAfterUnplug = findPreference("headst_resume_only_disc");
        // Set here from the stored value, since the change listener is not registered until
        // onResume.
        mResumeAfterUnplug.setEnabled(mPrefernces.getBoolean("headst_resume_conn", true));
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
        if (key.equals("headst_resume_conn")) {
            // Reads through mPrefernces rather than the argument; the listener is registered on
            // that same store.
            mResumeAfterUnplug.setEnabled(mPrefernces.getBoolean(key, true));
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // No click listener is attached, so false leaves default handling.
        return false;
    }
}
