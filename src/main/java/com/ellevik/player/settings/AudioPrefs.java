/*
 * Shows the audio settings and forwards two kinds of change to MusicUtils: switching between the
 * app's own effects and external ones, and toggling gapless playback. The shared-preferences
 * listener is registered only between onResume and onPause, so changes made while the screen is
 * paused are not forwarded. Clicking the equalizer entry opens either FxSettingsActivity or the
 * system effects panel, depending on the stored use_ext_fx flag.
 */
package com.ellevik.player.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.ellevik.player.R;
import com.ellevik.player.classes.MusicUtils;

public class AudioPrefs extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    private Preference mEqualizer;
    private android.content.SharedPreferences mPrefernces;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_audio);
        // Same store the screen's entries write to; kept for listener registration and for reading
        // use_ext_fx on click.
        mPrefernces = getPreferenceScreen().getSharedPreferences();

        mEqualizer = findPreference("simple_eq");
        mEqualizer.setOnPreferenceClickListener(this);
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
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // The flag passed to switchEQ is the inverse of use_ext_fx: turning external effects on
        // sends false, turning them off sends true.
        if (key.equals("use_ext_fx")) {
            if (sharedPreferences.getBoolean(key, true)) {
                MusicUtils.switchEQ(getActivity(), false);
            } else {
                MusicUtils.switchEQ(getActivity(), true);
            }
        }else if (key.equals("enable_gapless")){
            MusicUtils.toggleGapless(getActivity(), sharedPreferences.getBoolean(key, false));
        }
    }


    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean toReturn = true;

        if (preference.getKey().equals("simple_eq")) {
            // use_ext_fx false or unset opens the in-app effects screen; true hands the current
            // audio session to the system control panel.
            if (!mPrefernces.getBoolean("use_ext_fx", false)) {
                Intent i = new Intent(getActivity(), FxSettingsActivity.class);
                startActivity(i);
            } else {// use system EQ

                // bring up the system EQ
                Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                // Stays false unless a panel activity exists and the session id was obtained, so
                // on a device with no effects panel the click is reported as unhandled.
                toReturn = false;
                if (getActivity().getPackageManager().resolveActivity(intent, 0) != null) {
                    try {
                        // The session id comes from sService; a RemoteException skips starting the
                        // panel and leaves the result false.
                        intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION,
                                MusicUtils.sService.getAudioSessionId());
                        startActivityForResult(intent, 13);
                        toReturn = true;
                    } catch (RemoteException e) {
                    }
                }
            }
        }
        else toReturn = false;
        return toReturn;
    }
}
