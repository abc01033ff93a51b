/*
 * Shows a tabbed music library and a full-screen player fragment in player_container, switching
 * between them with or without animation. mIsSupposedToShowPlayer records which of the two should
 * be visible. It is set from the launch intent, saved across recreation, and applied through
 * ensurePlayer, setLibraryVisibility and onAttachFragment. mIsTransitionsForbidden is true from
 * onSaveInstanceState until onPostResume, and while it is true the animation cleanups skip their
 * fragment changes. Tabs come from the "user_uses_tabs" preference set. mTabs keeps their keys in
 * pager order so a pager position can be turned into a key for remembering the last tab and for
 * folder back navigation.
 */
package com.ellevik.player.musiclibrary;

import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.ellevik.player.R;
import com.ellevik.player.adapters.MusicLibraryFragmentPagerAdapter;
import com.ellevik.player.cache.ImageFetcher;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.classes.NavigationUtils;
import com.ellevik.player.classes.Utils;
import com.ellevik.player.dialogs.TimerDialog;
import com.ellevik.player.musiclibrary.nowplaying.PlayerFragment;
import com.ellevik.player.settings.FxSettingsActivity;
import com.ellevik.player.settings.Preferences;
import com.ellevik.player.settings.PrefsHolder;
import com.ellevik.player.themes.Themer;
import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MusicPlayerActivity extends MusicServiceActivity implements Themer.Themeable,
        ServiceConnection {

    /**
     * Action that asks the activity to open with the player shown. It is checked in onCreate and
     * onNewIntent.
     */
    public static final String PLAYER_INTENT = "com.ellevik.player.PLAYBACK_VIEWER";
    /**
     * Bundle key under which mIsSupposedToShowPlayer is saved and restored.
     */
    public static final String PLAYER_STATUS = "com.ellevik.player.sattus";
    private boolean mIsSupposedToShowPlayer;
    /**
     * True between onSaveInstanceState and onPostResume. While it is set, tints and fragment
     * changes from animations are deferred or skipped.
     */
    private boolean mIsTransitionsForbidden;
    private Themer mTheme;
    private PrefsHolder mSettings;
    /**
     * Starts at -1 so the preferred orientation read in onCreate always differs from it. onResume
     * compares against it to detect a changed preference.
     */
    private int mOrientation = -1;
    private int Current_PAGE = 0;
    private PlayerFragment mPlayer;

    /**
     * Tab keys in the same order as the pagerAdapter entries, so mTabs.indexOf(key) is that tab's
     * pager position, or -1 when the tab is disabled.
     */
    private final ArrayList<String> mTabs = new ArrayList<String>();
    ImageFetcher mFetcher;
    MusicLibraryFragmentPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme, prefs and the saved player flag are read before super.onCreate. Library fragments
        // that are reattached during super.onCreate then get the right visibility in
        // onAttachFragment.
        mTheme = new Themer(this);
        mPlayerTint = mTheme.getColor("action_bar_dark");
        mSettings = PrefsHolder.getInstance(this);
        Utils.requestTranslucentUi(this,mSettings.enableSbTint(),mSettings.enablenNbTint());
        if (savedInstanceState != null) {
            mIsSupposedToShowPlayer = savedInstanceState.getBoolean(PLAYER_STATUS, false);
        }
        super.onCreate(savedInstanceState);
        mFetcher = Utils.getImageFetcher(this);
        mOrientation=mSettings.getPreferedOrientation();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setRequestedOrientation(mOrientation);
        setContentView(R.layout.base_music_player);
        mTheme.themeLibraryScreen(this);

        // On a fresh start, the player is shown only when launched with PLAYER_INTENT, and the
        // library is hidden to match.
        if (savedInstanceState == null) {
            mIsSupposedToShowPlayer = PLAYER_INTENT.equals(getIntent().getAction());
            if (mIsSupposedToShowPlayer) {
                setLibraryVisibility(false);
            }
        }
        // Adds or removes the player fragment so it agrees with the flag.
        ensurePlayer();


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Set a Toolbar to replace the ActionBar.
        toolbar.setBackgroundColor(mTheme.getColor("action_bar_dark"));
        setSupportActionBar(toolbar);
        // Needs the views from setContentView, so it runs after it.
        initPager(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the orientation if the preference changed while the activity was away.
        if (mOrientation != mSettings.getPreferedOrientation()) {
            mOrientation = mSettings.getPreferedOrientation();
            setRequestedOrientation(mOrientation);
        }
        // The flag is cleared before rebuilding so the pager is rebuilt once per change.
        if (mSettings.RefreshTabs()) {
            mSettings.SetRefreshTabs(false);
            rebuildPager();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The last tab is written only when the activity is finishing. A later fresh start with
        // default tab "last_tab" reopens it.
        if (isFinishing()) {
            savePage();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        // A reused activity may switch either way: the library is shown exactly when the player is
        // not.
        mIsSupposedToShowPlayer = PLAYER_INTENT.equals(intent.getAction());
        ensurePlayer();
        setLibraryVisibility(!mIsSupposedToShowPlayer);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Transitions are allowed again, and the tint that setTintFromPlayer stored while they
        // were forbidden is applied now.
        mIsTransitionsForbidden = false;
        setRecentTint(mPlayerTint);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mIsSupposedToShowPlayer = savedInstanceState.getBoolean(PLAYER_STATUS, false);
        if (mIsSupposedToShowPlayer) {
            openPlayer();
        }
    }

    @Override
    public void onBackPressed() {
        // The player gets the first chance at back. If it neither consumes the event nor is
        // animating, it animates away. Without a player, folder tabs may consume back before the
        // default behavior runs.
        if (mPlayer != null) {
            if (!mPlayer.onBackPressed() && !mPlayer.isAnimating()) {
                animateFromPlayer();
            }
        } else {
            if (!mSettings.backFolderNav() || !propagateBackToFolders()) {
                super.onBackPressed();
            }
        }
    }

    private int mPlayerTint = Color.DKGRAY;

    /**
     * The tint is always stored, but it is applied to the recents screen only while transitions
     * are allowed. Otherwise onPostResume applies it.
     */
    public void setTintFromPlayer(final int tint) {
        if (!mIsTransitionsForbidden) {
            mPlayerTint = tint;
            setRecentTint(tint);
        } else {
            mPlayerTint=tint;
        }
    }

    private void setRecentTint(int tint) {
        Utils.tintRecentScreen(this, tint);
    }

    /**
     * Returns true only when the current page is the "5" or "7" tab and the first fragment of that
     * tab's class consumed back. A disabled tab has index -1, which no pager position matches.
     */
    private boolean propagateBackToFolders() {
        boolean ret = false;
        if (pager != null) {
            int pos = pager.getCurrentItem();
            if (pos == mTabs.indexOf("5")) {
                FragmentManager fm = getSupportFragmentManager();
                List<Fragment> fragments = fm.getFragments();
                for (Fragment f : fragments) {
                    if (f instanceof MusicFolderFragment) {
                        MusicFolderFragment mf = (MusicFolderFragment) f;
                        ret=mf.consumeBack();
                        break;
                    }
                }
            }
            else if (pos == mTabs.indexOf("7")) {
                FragmentManager fm = getSupportFragmentManager();
                List<Fragment> fragments = fm.getFragments();
                for (Fragment f : fragments) {
                    if (f instanceof MusicTreeFragment) {
                        MusicTreeFragment mf = (MusicTreeFragment) f;
                        ret=mf.consumeBack();
                        break;
                    }
                }
            }
        }
        return ret;
    }
     /**
      * Unlike openPlayer, this requests an entrance animation and hides the library once it ends.
      * The hiding is skipped if state was saved in the meantime.
      */
     public void showPlayer() {
        if (mPlayer == null) {
            mIsSupposedToShowPlayer = true;
            FragmentManager fm = getSupportFragmentManager();
            mPlayer = new PlayerFragment();
            mPlayer.requestAnimation();
            mPlayer.setCleanUpAction(new Runnable() {

                @Override
                public void run() {
                    if (!mIsTransitionsForbidden) {
                        setLibraryVisibility(false);
                    }

                }
            });
            fm.beginTransaction().replace(R.id.player_container, mPlayer,
                    PlayerFragment.class.getSimpleName()).commitAllowingStateLoss();
            // Runs the transaction at once, so the fragment is attached before this returns.
            fm.executePendingTransactions();
        }
    }

    private void ensurePlayer() {
        if (mIsSupposedToShowPlayer) {
            openPlayer();
        } else {
            closePlayer();
        }
    }

    /**
     * Opens without animation or cleanup and leaves library visibility unchanged.
     */
    private void openPlayer() {
        mIsSupposedToShowPlayer = true;
        if (mPlayer == null) {
            FragmentManager fm = getSupportFragmentManager();
            mPlayer = new PlayerFragment();
            fm.beginTransaction().replace(R.id.player_container, mPlayer,
                    PlayerFragment.class.getSimpleName()).commitAllowingStateLoss();
            fm.executePendingTransactions();
        }
    }

    private void closePlayer() {
        mIsSupposedToShowPlayer = false;
        if (mPlayer != null) {
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().remove(mPlayer).commitAllowingStateLoss();
            // mPlayer is cleared before the pending removal runs.
            mPlayer = null;
            fm.executePendingTransactions();
        }
    }

    /**
     * With the now-playing animation enabled, iv becomes the shared element. Otherwise a plain
     * animation is requested. Does nothing if a player already exists.
     */
    public void animateToPlayer(ImageView iv) {
        if (mPlayer == null) {
            mIsSupposedToShowPlayer = true;
            mPlayer = new PlayerFragment();
            if (mSettings.enableNowPlayingAnim()) {
                mPlayer.setSharedElement(iv);
            } else {
                mPlayer.requestAnimation();
            }
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction tr=fm.beginTransaction();
            tr.replace(R.id.player_container, mPlayer, PlayerFragment.class
                    .getSimpleName());
            mPlayer.setCleanUpAction(new Runnable() {

                @Override
                public void run() {
                    if (!mIsTransitionsForbidden) {
                        setLibraryVisibility(false);
                    }

                }
            });
            // Plain commit rather than commitAllowingStateLoss, so this must run while the
            // activity state is not saved.
            tr.commit();
            fm.executePendingTransactions();
        }

    }

    /**
     * Expects mPlayer to be non-null, as in onBackPressed. The flag is cleared at once, but while
     * transitions are forbidden the fragment is left in place. The library is shown before the
     * exit animation. The player is removed in the cleanup, after the animation, and only if state
     * has not been saved by then.
     */
    public void animateFromPlayer() {
        mIsSupposedToShowPlayer = false;
        if (!mIsTransitionsForbidden) {
            setLibraryVisibility(true);
            final FragmentManager fm = getSupportFragmentManager();
            NowPlayingBarFragment npb = (NowPlayingBarFragment) fm
                    .findFragmentById(R.id.np_bar);
            mPlayer.setCleanUpAction(new Runnable() {

                @Override
                public void run() {
                    if (!mIsTransitionsForbidden) {
                        fm.beginTransaction().remove(mPlayer)
                                .commitAllowingStateLoss();
                        fm.executePendingTransactions();
                        mPlayer = null;
                    }

                }
            });
            // The animation targets the now-playing bar's art only when the now-playing animation
            // is enabled.
            mPlayer.dispatchExitAnimation(mSettings.enableNowPlayingAnim() ? npb
                    .getArtView() : null);

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Transitions are forbidden before state is saved, so pending cleanups do not change
        // fragments afterward.
        mIsTransitionsForbidden = true;
        super.onSaveInstanceState(outState);
        outState.putBoolean(PLAYER_STATUS, mIsSupposedToShowPlayer);
    }

    @Override
    public Themer getThemer() {
        return mTheme;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Search is offered only when no player is present or it is mid-animation.
        if (mPlayer == null || mPlayer.isAnimating()) {
            menu.add(Menu.NONE, R.id.search, Menu.NONE, R.string.search_title)
                    .setIcon(mTheme.getDrawable("ab_search"))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.sleeptimer:
                showSleepTimer();
                break;
            case R.id.search:
                NavigationUtils.openSearch(this);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }



    public void openSettings() {
        Intent intent = new Intent();
        intent.setClass(this, Preferences.class);
        startActivity(intent);
    }

    /**
     * Opens the system effects panel for the current audio session when external effects are
     * chosen, and the in-app effects screen otherwise.
     */
    public void openAudioSettings() {
        if (mSettings.useExternalSoundFx()) {
            Intent i = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
            i.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, MusicUtils.getAudioSessionId());

            startActivityForResult(i, 13);
        } else {
            Intent i = new Intent(this, FxSettingsActivity.class);
            startActivity(i);
        }

    }



    public void showSleepTimer() {
        TimerDialog timer = new TimerDialog();
        timer.show(getSupportFragmentManager(), "sleep_timer_dialog");
    }

    /**
     * After recreation, this reconnects mPlayer to the restored player fragment. Library fragments
     * receive their visibility as they attach.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        if (fragment instanceof PlayerFragment) {
            mPlayer = (PlayerFragment) fragment;
        } else if (fragment instanceof LibraryFragment) {
            ((LibraryFragment) fragment).setVisible(!mIsSupposedToShowPlayer);
        }

    }

    ViewPager pager;

    private void initPager(Bundle savedInstanceState) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // If the preference is missing, every key except "6" is enabled and persisted.
        Set<String> TabsEnabled = sp.getStringSet("user_uses_tabs", null);
        if (TabsEnabled == null) {
            TabsEnabled = new HashSet<String>();
            TabsEnabled.add("0");
            TabsEnabled.add("1");
            TabsEnabled.add("2");
            TabsEnabled.add("3");
            TabsEnabled.add("4");
            TabsEnabled.add("5");
            TabsEnabled.add("7");
            sp.edit().putStringSet("user_uses_tabs", TabsEnabled).apply();
        }

        pagerAdapter = new MusicLibraryFragmentPagerAdapter(this);

        // The order of these blocks fixes the tab order: "6" first, then "0" to "5", then "7".
        // Each block appends to mTabs and the adapter together to keep their indices equal.
        if (TabsEnabled.contains("6")) {
            mTabs.add("6");
            pagerAdapter.add(AlbumArtistFragment.class.getName(), R.string.album_artists_title);
        }

        if (TabsEnabled.contains("0")) {
            mTabs.add("0");
            pagerAdapter.add(ArtistFragment.class.getName(), R.string.artists_title);
        }
        if (TabsEnabled.contains("1")) {
            mTabs.add("1");
            pagerAdapter.add(AlbumFragment.class.getName(), R.string.albums_title);
        }
        if (TabsEnabled.contains("2")) {
            mTabs.add("2");
            pagerAdapter.add(TrackFragment.class.getName(), R.string.tracks_title);
        }
        if (TabsEnabled.contains("3")) {
            mTabs.add("3");
            pagerAdapter.add(PlaylistFragment.class.getName(), R.string.playlists_title);
        }
        if (TabsEnabled.contains("4")) {
            mTabs.add("4");
            pagerAdapter.add(GenresFragment.class.getName(), R.string.genres_title);
        }

        if (TabsEnabled.contains("5")) {
            mTabs.add("5");
            pagerAdapter.add(MusicFolderFragment.class.getName(), R.string.musfold_title);
        }
        if (TabsEnabled.contains("7")) {
            mTabs.add("7");
            pagerAdapter.add(MusicTreeFragment.class.getName(), R.string.folders_title);
        }
        // Runs on a fresh start and on rebuilds. A default tab that is not among the enabled keys
        // is reset to "last_tab", which means the saved "user_last_tab". Example: with tabs
        // {0,1,5} and last tab "5", mTabs is [0,1,5] and Current_PAGE becomes 2. An unknown key
        // gives -1, which becomes 0.
        if (savedInstanceState == null) {

            String Deftab = sp.getString("user_def_tab", null);
            if (!TabsEnabled.contains(Deftab)) {
                Deftab = "last_tab";
                sp.edit().putString("user_def_tab", Deftab).apply();
            }
            if (Deftab.equals("last_tab"))
                Deftab = sp.getString("user_last_tab", null);

            Current_PAGE = mTabs.indexOf(Deftab);
            if (Current_PAGE < 0)
                Current_PAGE = 0;
        }
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setSaveEnabled(true);
        mTheme.themePagerStrip(tabs);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // After recreation the pager restores its own page, so the page is set only on a fresh
        // start.
        if (Current_PAGE != 0 && savedInstanceState == null) {
            pager.setCurrentItem(Current_PAGE);
        }

        tabs.setViewPager(pager);
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Keeps Current_PAGE on the selected page.
                Current_PAGE = position;

            }
        });
    }




    /**
     * Expects mTabs to hold at least one key. A position past the end falls back to the first tab.
     */
    private void savePage() {
        if (pager != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            Current_PAGE = pager.getCurrentItem();

            if (Current_PAGE >= mTabs.size())
                Current_PAGE = 0;
            String LastTab = mTabs.get(Current_PAGE);
            sp.edit().putString("user_last_tab", LastTab).apply();
        }

    }

    /**
     * savePage must run before unloadPager clears mTabs. Passing null makes initPager reselect the
     * default or last tab.
     */
    private void rebuildPager() {
        // remove pagerAdapter fragments
        savePage();
        unloadPager();
        initPager(null);
    }

    /**
     * Removes every PagerDelegate fragment in a single transaction, committed only if it removed
     * something.
     */
    private void unloadPager() {
        // remove pagerAdapter fragments
        mTabs.clear();
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        int cnt = fragments.size();
        FragmentTransaction unload = fm.beginTransaction();
        for (int i = 0; i < cnt; i++) {
            Fragment currrent = fragments.get(i);
            if (currrent instanceof Utils.PagerDelegate) {
                unload.remove(currrent);
            }
        }
        if (!unload.isEmpty()) {
            unload.commitAllowingStateLoss();
            fm.executePendingTransactions();
        }

    }

    /**
     * Applies the visibility to every LibraryFragment currently in the fragment manager.
     */
    private void setLibraryVisibility(boolean isVisible) {
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        int cnt = fragments.size();
        for (int i = 0; i < cnt; i++) {
            Fragment currrent = fragments.get(i);
            if (currrent instanceof LibraryFragment) {
                ((LibraryFragment) currrent).setVisible(isVisible);
            }
        }
    }

}
