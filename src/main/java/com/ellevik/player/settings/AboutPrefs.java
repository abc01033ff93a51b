/*
 * Shows the About settings screen, where two entries each open a dialog displaying a bundled HTML
 * asset in a WebView. onCreate loads the preference layout and routes clicks on both entries to
 * onPreferenceClick, which picks the asset and title by preference key and builds the dialog
 * through createOpenSourceDialog.
 */
package com.ellevik.player.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.webkit.WebView;

import com.ellevik.player.R;

public class AboutPrefs extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    private Preference mNotices;
    private Preference mThanks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_about);
        // findPreference returns null for a key missing from pref_about, so these keys must match
        // the XML or the listener calls below throw.
        mNotices = findPreference("open_licenses");
        mThanks = findPreference("special_thanks");
        mNotices.setOnPreferenceClickListener(this);
        mThanks.setOnPreferenceClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returns true only for the two known keys, so any other click falls through to default
        // handling.
        boolean toReturn = true;
        if (preference.getKey().equals("open_licenses")){
            createOpenSourceDialog(getActivity(), "file:///android_asset/licenses.html", R.string.settings_about_licenses).show();
        }else if (preference.getKey().equals("special_thanks")){
            createOpenSourceDialog(getActivity(), "file:///android_asset/thanks.html", R.string.special_thanks).show();
        }else toReturn = false;
        return toReturn;
    }


    /**
     * Static and needs only a Context, so it uses none of this fragment's state; the caller must
     * call show() on the result. The OK button has a null listener, so pressing it only closes the
     * dialog, and each call loads the page into a new WebView.
     */
    public static final AlertDialog createOpenSourceDialog(Context context, String url,
                                                           int tileres) {
        // Create a webview to display the page
        WebView webview = new WebView(context);
        // Load the page
        webview.loadUrl(url);
        // Create a dialog containing the webview
        return new AlertDialog.Builder(context).setTitle(tileres).setView(webview)
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
