/*
 * Settings screen for the music library that keeps two preferences consistent: the multi-select
 * set of visible tabs and the single default tab. On creation it fills the tab choices and builds
 * the default-tab choices from whichever tabs are enabled. While resumed it listens for preference
 * changes. An empty tab selection is rejected by restoring the previous set; a valid one rebuilds
 * the default-tab list and sets the PrefsHolder tab-refresh flag. An orientation change is applied
 * to the host activity at once.
 */
package com.ellevik.player.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.ellevik.player.R;
import com.ellevik.player.classes.MusicUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"deprecation", "UnnecessaryLocalVariable"})
public class MusLibPrefs extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		Preference.OnPreferenceClickListener {

	private SharedPreferences mPrefernces;
    private PrefsHolder mSettings;
    private ListPreference mDefTab;
    private CharSequence[] mTabNames;
    // Stored values, paired with mTabNames by index rather than by numeric order: position 6 holds
    // "7" and position 7 holds "6", so the last pair is "6" with the album-artists title.
    private CharSequence[] mTabNamesInternal;
    // Last accepted enabled-tab set; it is what gets restored when the user clears every tab.
    private Set<String> mTabsEnabled;
    private MultiSelectListPreference mTabs;
    // False for exactly one listener callback, the one caused by restoring the tab set after an
    // empty selection; that callback resets it to true.
    private boolean mApply = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_muslib);

        this.mPrefernces = getPreferenceScreen().getSharedPreferences();
        this.mSettings = PrefsHolder.getInstance(getActivity());

        initTabs();
	}

    private void initTabs(){
        // Built once per fragment instance, so a repeat call to initTabs reuses the arrays.
        if(this.mTabNames == null){
            this.mTabNames = new CharSequence[] {
                    getText(R.string.artists_title),
                    getText(R.string.albums_title),
                    getText(R.string.tracks_title),
                    getText(R.string.playlists_title),
                    getText(R.string.genres_title),
                    getText(R.string.musfold_title),
                    getText(R.string.folders_title),
                    getText(R.string.album_artists_title)
            };
        }

        if(this.mTabNamesInternal == null){
            this.mTabNamesInternal = new CharSequence[] {
                    "0","1","2","3" ,"4", "5","7", "6"
            };
        }

        // Read with a null default so that a missing key can be told apart from a stored set.
        this.mTabsEnabled = this.mPrefernces.getStringSet("user_uses_tabs", null);

        //No stored tab set yet: enable every tab except the last one
        if(this.mTabsEnabled == null){
            this.mTabsEnabled = new HashSet<String>();
            // With 8 values the loop stops before index 7, giving {"0","1","2","3","4","5","7"}.
            for(int i = 0; i < this.mTabNamesInternal.length - 1; i++){
                this.mTabsEnabled.add(this.mTabNamesInternal[i].toString());
            }
        }

        this.mTabs = (MultiSelectListPreference) findPreference("user_uses_tabs");

        this.mTabs.setEntries(this.mTabNames);
        this.mTabs.setEntryValues(this.mTabNamesInternal);
        this.mTabs.setValues(this.mTabsEnabled);

        this.mDefTab = (ListPreference) findPreference("user_def_tab");

        // Default-tab choices: "last_tab" always first, then the enabled tabs in mTabNamesInternal
        // order, not set order. For example, enabled {"2","0"} gives values ["last_tab","0","2"].
        ArrayList<CharSequence> tbs = new ArrayList<CharSequence>();
        ArrayList<CharSequence> tbsn = new ArrayList<CharSequence>();

        tbs.add("last_tab");
        tbsn.add(getText(R.string.settings_general_deftab_lasttab));

        for(int i = 0; i < this.mTabNamesInternal.length; i++){
            if(this.mTabsEnabled.contains(this.mTabNamesInternal[i])){
                tbs.add(this.mTabNamesInternal[i]);
                tbsn.add(this.mTabNames[i]);
            }
        }

        CharSequence[] entries = new CharSequence[tbsn.size()];
        tbsn.toArray(entries);

        CharSequence[] entryValues = new CharSequence[tbsn.size()];
        tbs.toArray(entryValues);

        this.mDefTab.setEntries(entries);
        this.mDefTab.setEntryValues(entryValues);
    }

    private void resolveTabsChange(){
        // Same list rebuild as in initTabs, but from the updated mTabsEnabled, followed by a
        // repair of the current default. For example, if the default is "3" and the user disables
        // "3", both the widget and the stored key fall back to "last_tab".
        String Curtab = this.mDefTab.getValue();

        ArrayList<CharSequence> tbs = new ArrayList<CharSequence>();
        ArrayList<CharSequence> tbsn = new ArrayList<CharSequence>();

        tbs.add("last_tab");
        tbsn.add(getText(R.string.settings_general_deftab_lasttab));

        for(int i = 0; i < this.mTabNamesInternal.length; i++){
            if(this.mTabsEnabled.contains(this.mTabNamesInternal[i])){
                tbs.add(this.mTabNamesInternal[i]);
                tbsn.add(this.mTabNames[i]);
            }
        }

        int numtabs = tbsn.size();

        CharSequence[] entries = new CharSequence[numtabs];
        tbsn.toArray(entries);

        CharSequence[] entryValues = new CharSequence[numtabs];
        tbs.toArray(entryValues);

        this.mDefTab.setEntries(entries);
        this.mDefTab.setEntryValues(entryValues);

        if(!this.mTabsEnabled.contains(Curtab)){
            Curtab = "last_tab";
            this.mDefTab.setValue(Curtab);
            // Writing user_def_tab fires this fragment's listener again, which sets the
            // tab-refresh flag.
            this.mPrefernces.edit().putString("user_def_tab", Curtab).apply();
        }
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
		if(key.equals("screen_orientation")){
			getActivity().setRequestedOrientation(this.mSettings.getPreferedOrientation());
		} else if(key.equals("user_uses_tabs")){

            // Takes the set from the preference widget, not from the sharedPreferences argument.
            Set<String> newTabs = this.mTabs.getValues();

            // Shows a toast, then puts back the previous set in both the widget and storage.
            // mApply is cleared first so the callback caused by that write falls through to the
            // reset branch instead of being applied as a new change.
            if(newTabs.isEmpty()){
                MusicUtils.showToast(getActivity(), R.string.settings_general_use_tabs_error);
                this.mApply = false;
                this.mTabs.setValues(this.mTabsEnabled);
                this.mPrefernces.edit().putStringSet("user_uses_tabs", this.mTabsEnabled).apply();
            } else if(this.mApply){
                // Keeps its own copy so that later edits to the widget's set leave mTabsEnabled
                // unchanged until the next accepted change.
                this.mTabsEnabled = new HashSet<String>(newTabs);
                resolveTabsChange();
                this.mSettings.SetRefreshTabs(true);
            } else {
                this.mApply = true;
            }
        } else if(key.equals("user_def_tab")){
            this.mSettings.SetRefreshTabs(true);
        } else {
			this.mSettings.SetRefreshTabs(true);
		}

	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		return false;
	}

}
