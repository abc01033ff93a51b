/*
 * Process-wide holder for user settings. Typed getters read the default SharedPreferences on every
 * call, with a fixed default for each key. Some getters override the stored value depending on the
 * platform level or screen size. The holder also keeps in-memory refresh flags: settings screens
 * such as MusLibPrefs set them, and other code can read and reset them. There is one lazily
 * created instance, bound to the application context.
 */
package com.ellevik.player.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;

import com.ellevik.player.R;
import com.ellevik.player.classes.PrefsUtils;
import com.ellevik.player.classes.Utils;

public class PrefsHolder {

	/**
	 * Created on the first getInstance call and shared by every caller after that.
	 */
	private static PrefsHolder sInstance;
	/**
	 * These refresh flags live only in this object; they start false and are not persisted.
	 */
	private boolean mNeedUpdateAlbums = false;
	private boolean mNeedUpdateArtists = false;
	private boolean mNeedUpdatePlaylists = false;
	private boolean mNeedTabs = false;
	private SharedPreferences mMyPreferences;
	private Context mContext;
	private boolean mIsSmallScreen;

	private PrefsHolder(Context context) {
		// Uses the application context, so the static instance doesn't keep the caller's activity
		// alive.
		Initialize(context.getApplicationContext());
	}

	public static PrefsHolder getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PrefsHolder(context);
		}
		return sInstance;
	}

	/**
	 * Public, so calling it again points the holder at a new context and its default preferences.
	 */
	public void Initialize(Context ctxt) {
		this.mContext = ctxt;
		this.mMyPreferences = PreferenceManager
				.getDefaultSharedPreferences(this.mContext);

		this.mIsSmallScreen = this.mContext.getResources().getBoolean(R.bool.small_screen);
	}
	
	public final boolean isScreenSmall()
	{
		return this.mIsSmallScreen;
	}

	
	public int getPreferedOrientation(){
        // On small screens this always returns sensor portrait, ignoring the stored choice.
        return this.mIsSmallScreen ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT :
                PrefsUtils.getScreenOrientation(this.mContext);
	}

	public boolean RefreshAlbums() {
		return this.mNeedUpdateAlbums;
	}

	public void SetRefreshAlbums(boolean refresh) {
		this.mNeedUpdateAlbums = refresh;
	}

	public void SetRefreshArtists(boolean refresh) {
		this.mNeedUpdateArtists = refresh;
	}

	public boolean RefreshArtists() {
		return this.mNeedUpdateArtists;
	}

	/**
	 * MusLibPrefs sets this on every preference change except screen_orientation and the tab-set
	 * callbacks it rejects or skips.
	 */
	public void SetRefreshTabs(boolean refresh) {
		this.mNeedTabs = refresh;
	}

	public boolean RefreshTabs() {
		return this.mNeedTabs;
	}

	public boolean RefreshPlaylists() {
		return this.mNeedUpdatePlaylists;
	}

	public void SetRefreshPlaylists(boolean refresh) {
		this.mNeedUpdatePlaylists = refresh;
	}

	public final boolean onlyOnWifi() {
		// Each getter reads storage on every call, so a change is seen at once; the second
		// argument applies only when the key is absent.
		return this.mMyPreferences.getBoolean("only_on_wifi", true);
	}

	public final boolean downloadMissingArtwork() {
		return this.mMyPreferences.getBoolean("album_images", false);
	}

	public final boolean useExternalSoundFx() {
		return this.mMyPreferences.getBoolean("use_ext_fx", false);
	}

	public final boolean enableVisualization() {
		return this.mMyPreferences.getBoolean("enable_visualizer", true);
	}

	public final boolean enableGapless() {
		return this.mMyPreferences.getBoolean("enable_gapless", false);
	}

	public final boolean uselockscreencontrols() {
		// On Lollipop and later this always returns true, whatever is stored.
		return !Utils.hasLollipop() ? this.mMyPreferences.getBoolean("use_lock_cntr", true) : true;
	}

	public final boolean showlockscreensong() {
		return this.mMyPreferences.getBoolean("use_lock_sng_title", true);
	}

	public final boolean showlockscreenalbum() {
		return this.mMyPreferences.getBoolean("use_lock_alb_title", false);
	}

	public final boolean showlockscreenartist() {
		return this.mMyPreferences.getBoolean("use_lock_art_title", true);
	}

	public final boolean showlockscreenalbumart() {
		return this.mMyPreferences.getBoolean("use_lock_alb_cover", true);
	}

	public final boolean hidenotification() {
		return this.mMyPreferences.getBoolean("noty_hide_foreground", true);
	}

	public final boolean donotexpandnotificationfloat() {
		return this.mMyPreferences.getBoolean("noty_dont_expand_float", true);
	}

	public final boolean pauseonheadsetunplug() {
		return this.mMyPreferences.getBoolean("headst_pause_disc", true);
	}

	public final boolean resumeonheadsetplug() {
		return this.mMyPreferences.getBoolean("headst_resume_conn", true);
	}

	public final boolean resumeonlyafterunplug() {
		return this.mMyPreferences.getBoolean("headst_resume_only_disc", true);
	}

	public final boolean enableScrobbling() {
		return this.mMyPreferences.getBoolean("enable_srblng", false);
	}

    public final boolean enableCyrillicTagsRecog(){
        // When nothing is stored, the default depends on whether the context's locale is Cyrillic.
        return this.mMyPreferences.getBoolean("local_encoding", Utils.isCyrillicLocale(this.mContext));
    }

	public final boolean enableShake() {
		return this.mMyPreferences.getBoolean("enable_shake_actions", false);
	}

	public final boolean enableShakeWhenNotPlaying() {
		return this.mMyPreferences.getBoolean("shake_start_play", false);
	}

	public final boolean enableFlipToPause() {
		return this.mMyPreferences.getBoolean("flip_to_pause", false);
	}

	public final boolean enableSbTint() {
        // Always false below KitKat; otherwise the stored value, defaulting to true. The
        // navigation bar getter below defaults to false.
        return !Utils.hasKitKat()
                ? false
                : this.mMyPreferences.getBoolean("sbar_tint", true);
	}

	public final boolean enablenNbTint() {
        return Utils.hasKitKat()
                ? this.mMyPreferences.getBoolean("nbar_tint", false)
                : false;
	}

	public final boolean enableNowPlayingAnim() {
		return this.mMyPreferences.getBoolean("npsse_anim", true);
	}

    public final boolean enableProfileAnim(){
        return this.mMyPreferences.getBoolean("psse_anim", true);
    }

	public final boolean enableProfileColors(){
        return this.mMyPreferences.getBoolean("psdce", true);
    }

	public final boolean enableNowPlayingColors() {
		return this.mMyPreferences.getBoolean("npsdce", true);
	}

    public final boolean preferTrackArtwork(){
        return this.mMyPreferences.getBoolean("always_built_in", false);
    }

    public final boolean isNotyControlsInverted(){
        return this.mMyPreferences.getBoolean("noty_invert_controls", false);
    }


    public final boolean showLClose(){
        return this.mMyPreferences.getBoolean("noty_show_close", false);
    }

    public final boolean showNotyFloat(){
        return this.mMyPreferences.getBoolean("noty_float_button", false);
    }

    public final boolean launchNotyFloat(){
        return this.mMyPreferences.getBoolean("noty_float_ifs", false);
    }

    public final boolean LNotyColorize(){
        return this.mMyPreferences.getBoolean("noty_use_colors", false);
    }

	public final boolean backFolderNav(){
		return this.mMyPreferences.getBoolean("back_folders_nav", false);
	}


}
