/*
 * Builds the general settings screen and fits it to the device: it drops the orientation entry on
 * small screens and the bar-tint entries before KitKat, adds a local-encoding checkbox for
 * Cyrillic locales, sets up the widget transparency slider and appends a theme chooser entry.
 * While resumed, it applies changes at once: orientation goes to the host activity, the built-in
 * art key requests an artwork reload, and widget keys refresh the widgets.
 */
package com.ellevik.player.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;

import com.ellevik.player.R;
import com.ellevik.player.cache.CurrentArtworkLoader;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.classes.Utils;
import com.ellevik.player.themes.ThemeChooserActivity;

public class GeneralPrefs extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    private PrefsHolder mSettings;
    private SharedPreferences mPrefernces;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_general);
        mPrefernces = getPreferenceScreen().getSharedPreferences();
        mSettings = PrefsHolder.getInstance(getActivity());
        // Entries removed here can never be changed from this screen, so onSharedPreferenceChanged
        // never sees their keys from it.
        if (mSettings.isScreenSmall()) {
            Preference orientation = findPreference("screen_orientation");
            getPreferenceScreen().removePreference(orientation);
        }
        if (!Utils.hasKitKat()) {
            Preference bar = findPreference("sbar_tint");
            getPreferenceScreen().removePreference(bar);
            bar = findPreference("nbar_tint");
            getPreferenceScreen().removePreference(bar);
        }
        if (Utils.isCyrillicLocale(getActivity())) {
            // Created in code so it exists only for Cyrillic locales; its default is the same
            // check, so it starts checked until the user changes it.
            CheckBoxPreference LocalEncoding = new CheckBoxPreference(getActivity());
            LocalEncoding.setKey("local_encoding");
            LocalEncoding.setDefaultValue(Utils.isCyrillicLocale(getActivity()));
            LocalEncoding.setTitle(R.string.settings_general_local_enc_title);
            LocalEncoding.setSummary(R.string.settings_general_local_enc_sum);
            getPreferenceScreen().addPreference(LocalEncoding);
        }
        // The cast requires widgets_transparency in pref_general to be a SeekablePreference; the
        // slider runs 0 to 100 in steps of 1, shown with the level label and a " %" suffix.
        SeekablePreference sbt = (SeekablePreference) findPreference("widgets_transparency");
        sbt.setSeekBar(0, 100, 1, getString(R.string.settings_general_widgetst_lvl),
                " %");

        // Added last, so it sits at the end of the screen, after the Cyrillic checkbox when
        // present; a click launches ThemeChooserActivity through the attached intent.
        Preference Themes = new Preference(getActivity());
        Themes.setKey("theme_manager");
        Themes.setTitle(R.string.settings_themes);
        Themes.setSummary(R.string.settings_theme_chooser);
        Intent t = new Intent(getActivity(), ThemeChooserActivity.class);
        Themes.setIntent(t);
        getPreferenceScreen().addPreference(Themes);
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
        if (key.equals("screen_orientation")) {
            // The orientation is read from PrefsHolder, not from the sharedPreferences argument.
            getActivity().setRequestedOrientation(mSettings.getPreferedOrientation());
        }
        if (key.equals("always_built_in"))
            CurrentArtworkLoader.getInstance(getActivity()).requestReload();
        // Both widget keys trigger a refresh, so each slider change updates the widgets while the
        // screen is resumed.
        if (key.equals("widgets_style") || key.equals("widgets_transparency"))
            MusicUtils.refreshWidgets(getActivity());
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // No click listener from this class is attached in onCreate, so false leaves default
        // handling.
        return false;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
