/*
 * Shows the lock-screen settings. Its four detail entries (song, album and artist titles and album
 * cover) are enabled when use_lock_cntr is on or the device runs Lollipop or later, checked in
 * onCreate and again on each change. While resumed, each lock-screen key makes
 * MusicUtils.toggleLockscreen apply the lock screen again, and the foreground-notification key
 * re-sends the foreground state.
 */
package com.ellevik.player.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.ellevik.player.R;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.classes.Utils;

public class LockPrefs extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
    private Preference mSongtitle;
    private Preference mAlbumtitle;
    private Preference mArtisttitle;
    private Preference mAlbCover;
    private SharedPreferences mPrefernces;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_lock);
        mPrefernces = getPreferenceScreen().getSharedPreferences();

        mSongtitle = findPreference("use_lock_sng_title");
        mAlbumtitle = findPreference("use_lock_alb_title");
        mArtisttitle = findPreference("use_lock_art_title");
        mAlbCover = findPreference("use_lock_alb_cover");
        // On Lollipop and later the entries stay enabled even with use_lock_cntr off, and an unset
        // key counts as on.
        boolean enabled = mPrefernces.getBoolean("use_lock_cntr", true) || Utils.hasLollipop();
        mSongtitle.setEnabled(enabled);
        mAlbumtitle.setEnabled(enabled);
        mArtisttitle.setEnabled(enabled);
        mAlbCover.setEnabled(enabled);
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
        if (key.equals("use_lock_cntr")) {
            // The same combined value both enables the entries and goes to toggleLockscreen, so on
            // Lollipop the call always receives true.
            boolean show = (sharedPreferences.getBoolean(key, true) || Utils.hasLollipop());
            MusicUtils.toggleLockscreen(getActivity(), show);
            mSongtitle.setEnabled(show);
            mAlbumtitle.setEnabled(show);
            mArtisttitle.setEnabled(show);
            mAlbCover.setEnabled(show);
        } else if (key.equals("use_lock_sng_title")) {
            // Each detail key applies the lock screen again with true, so the new detail choice
            // takes effect.
            MusicUtils.toggleLockscreen(getActivity(), true);
        } else if (key.equals("use_lock_alb_title")) {
            MusicUtils.toggleLockscreen(getActivity(), true);
        } else if (key.equals("use_lock_art_title")) {
            MusicUtils.toggleLockscreen(getActivity(), true);
        } else if (key.equals("use_lock_alb_cover")) {
            MusicUtils.toggleLockscreen(getActivity(), true);
        } else if (key.equals("noty_hide_foreground")) {
            // Sends false and then true, so the foreground state is announced again with the new
            // hide setting in effect.
            MusicUtils.notifyForegroundStateChanged(getActivity(), false);
            MusicUtils.notifyForegroundStateChanged(getActivity(), true);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }
}
