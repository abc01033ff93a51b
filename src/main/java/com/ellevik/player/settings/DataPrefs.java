/*
 * Shows the data and artwork settings: starting or stopping bulk downloads of album covers and
 * artist pictures, clearing the image cache, and flagging albums for refresh. onCreate decides
 * which entries exist by checking whether any activity handles the "com.ellevik.coverdownloader"
 * action and which loader version Utils reports. Each download entry's title mirrors a running
 * flag kept in the separate "ImgLoader" preferences file. onPreferenceClick flips those flags and
 * starts or stops the matching download, while onSharedPreferenceChanged and the cache dialog tell
 * PrefsHolder that albums need refreshing.
 */
package com.ellevik.player.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.ellevik.player.R;
import com.ellevik.player.cache.ImageCache;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.classes.SharedPreferencesCompat;
import com.ellevik.player.classes.Utils;

public class DataPrefs extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    private Preference mDownload;
    private Preference mGetFetcher;
    private Preference mDownload2;
    /**
     * Separate "ImgLoader" store holding the mass_load_covers and mass_load_artpics running flags;
     * it is not the store the preference screen writes to.
     */
    private SharedPreferences mDownloadPrefs;
    /**
     * Shared instance; SetRefreshAlbums(true) is how this screen requests an album refresh.
     */
    private PrefsHolder mSettings;
    private ImageCache mImageCache;
    private CheckBoxPreference mOnWifi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSettings = PrefsHolder.getInstance(getActivity());
        mImageCache = ImageCache.getInstance(getActivity());
        mDownloadPrefs = getActivity().getSharedPreferences("ImgLoader", Context.MODE_MULTI_PROCESS);
        // The layout must be inflated before the findPreference calls below, which would otherwise
        // return null.
        addPreferencesFromResource(R.xml.pref_data);
        // Checks for an activity handling "com.ellevik.coverdownloader". Whether one exists decides
        // which download entries are shown.
        Intent CoverFetcherIntent = new Intent("com.ellevik.coverdownloader");
        CoverFetcherIntent.addCategory(Intent.CATEGORY_DEFAULT);
        PackageManager pm = getActivity().getPackageManager();
        ResolveInfo info = pm.resolveActivity(CoverFetcherIntent, 0);
        mDownload = findPreference("downloading_covers");
        mDownload2 = findPreference("downloading_pics");
        mOnWifi = (CheckBoxPreference) findPreference("only_on_wifi");
        mGetFetcher = findPreference("get_cover_fetcher");
        // With a handler installed, get_cover_fetcher is removed and the cover download entry gets
        // a click listener and a start or stop label.
        if (info != null) {
            getPreferenceScreen().removePreference(mGetFetcher);
            // Artist pictures need loader version 2 or higher; with version 1, for example,
            // downloading_pics is removed and never gets a click listener.
            if (Utils.getAlbumArtLoaderVersion(getActivity()) < 2)
                getPreferenceScreen().removePreference(mDownload2);
            else {
                mDownload2.setOnPreferenceClickListener(this);
                // Labels follow the stored flag, so reopening the screen while a download runs
                // shows the stop title.
                if (mDownloadPrefs.getBoolean("mass_load_artpics", false)) {
                    mDownload2.setTitle(R.string.settings_download_missing_artwork_stop_title);
                    mDownload2.setSummary(R.string.settings_download_missing_artwork_stop_sum);
                } else {
                    mDownload2.setTitle(R.string.settings_download_missing_artpic_title);
                    mDownload2.setSummary(R.string.settings_download_missing_artpic_sum);
                }
            }
            if (mDownloadPrefs.getBoolean("mass_load_covers", false)) {
                mDownload.setTitle(R.string.settings_download_missing_artwork_stop_title);
                mDownload.setSummary(R.string.settings_download_missing_artwork_stop_sum);
            } else {
                mDownload.setTitle(R.string.settings_download_missing_artwork_title);
                mDownload.setSummary(R.string.settings_download_missing_artwork_sum);
            }
            mDownload.setOnPreferenceClickListener(this);
        } else {
            mOnWifi.setEnabled(false);
            mDownload.setTitle(R.string.settings_download_missing_artwork_title);
            mDownload.setSummary(R.string.settings_download_missing_artwork_sum);
            mDownload.setEnabled(false);
            getPreferenceScreen().removePreference(mDownload2);
        }
        // Only attaches the confirmation dialog to delete_cache; nothing is cleared until the user
        // confirms.
        deleteCache();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on the screen's own store, so writes to the ImgLoader flags never reach
        // onSharedPreferenceChanged.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

    }

    private void deleteCache() {
        final Preference deleteCache = findPreference("delete_cache");
        deleteCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            // Returns true so the click counts as handled whether the user confirms or cancels.
            @Override
            public boolean onPreferenceClick(Preference pref) {

                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.delete_warning)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        // Clears the image caches first, then marks albums for
                                        // refresh so their art is loaded again.
                                        mImageCache.clearCaches();
                                        mSettings.SetRefreshAlbums(true);
                                    }
                                }).setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
                return true;
            }
        });
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only enabling album_images requests a refresh; disabling it does nothing here.
        if (key.equals("album_images")) {
            if (sharedPreferences.getBoolean(key, false)) {
                mSettings.SetRefreshAlbums(true);
            }
        }
        // The opposite direction: only turning only_on_wifi off, with an absent key read as true,
        // requests a refresh.
        if (key.equals("only_on_wifi")) {
            if ((!sharedPreferences.getBoolean(key, true))) {
                mSettings.SetRefreshAlbums(true);
            }
        }
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        boolean toReturn = true;
        if (pref.getKey().equals("downloading_covers")) {
            // A click toggles: a set flag means a download is running, so it is stopped, the flag
            // cleared and the start label restored.
            if (mDownloadPrefs.getBoolean("mass_load_covers", false)) {
                Utils.StopDownLoadingCovers(getActivity());
                SharedPreferences.Editor edit = mDownloadPrefs.edit();
                edit.putBoolean("mass_load_covers", false);
                SharedPreferencesCompat.apply(edit);
                mDownload.setTitle(R.string.settings_download_missing_artwork_title);
                mDownload.setSummary(R.string.settings_download_missing_artwork_sum);
            } else {
                // Starting needs a connection; offline, the flag stays false, the label is
                // unchanged and a network error toast is shown, yet the click still returns true.
                if (Utils.isOnline(getActivity())) {
                    SharedPreferences.Editor edit = mDownloadPrefs.edit();
                    edit.putBoolean("mass_load_covers", true);
                    SharedPreferencesCompat.apply(edit);
                    Utils.StartDownLoadingCovers(getActivity());
                    mDownload.setTitle(R.string.settings_download_missing_artwork_stop_title);
                    mDownload.setSummary(R.string.settings_download_missing_artwork_stop_sum);
                } else
                    MusicUtils.showToast(getActivity(), R.string.network_error_title);
            }
        } else if (pref.getKey().equals("downloading_pics")) {
            // Same toggle for artist pictures, using mass_load_artpics and the
            // StartDownLoadingArtists and StopDownLoadingArtists calls.
            if (mDownloadPrefs.getBoolean("mass_load_artpics", false)) {
                Utils.StopDownLoadingArtists(getActivity());
                SharedPreferences.Editor edit = mDownloadPrefs.edit();
                edit.putBoolean("mass_load_artpics", false);
                SharedPreferencesCompat.apply(edit);
                mDownload2.setTitle(R.string.settings_download_missing_artpic_title);
                mDownload2.setSummary(R.string.settings_download_missing_artpic_sum);
                Utils.StopDownLoadingArtists(getActivity());
            } else {
                if (Utils.isOnline(getActivity())) {
                    SharedPreferences.Editor edit = mDownloadPrefs.edit();
                    edit.putBoolean("mass_load_artpics", true);
                    SharedPreferencesCompat.apply(edit);
                    Utils.StartDownLoadingArtists(getActivity());
                    // While running, the artist entry shows the same stop title and summary as the
                    // cover entry.
                    mDownload2.setTitle(R.string.settings_download_missing_artwork_stop_title);
                    mDownload2.setSummary(R.string.settings_download_missing_artwork_stop_sum);
                } else
                    MusicUtils.showToast(getActivity(), R.string.network_error_title);
            }
        } else toReturn = false;
        return toReturn;
    }
}
