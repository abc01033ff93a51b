/*
 * Runs the now-playing screen inside MusicPlayerActivity. It inflates the player layout, adds
 * child fragments for controls, the queue and, when enabled, a visualizer or lyrics pane, and
 * keeps a Toolbar in step with the playing track. Track text and queue counts come from
 * MusicUtils.sService when the host reports the service bound or a metadata change. Artwork and
 * palette arrive through CurrentArtworkLoader callbacks, registered in intitUI and removed in
 * onDestroyView. Showing or hiding the queue swaps the visualizer, rebuilds the menus and animates
 * a 0-to-1 fraction that drives icon rotation, bar tint and title alpha. onAttach must run before
 * onCreateView, which reads the host, theme, loader and layout flags it sets.
 */
package com.ellevik.player.musiclibrary.nowplaying;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellevik.player.R;
import com.ellevik.player.cache.CurrentArtworkLoader;
import com.ellevik.player.cache.ImageFetcher;
import com.ellevik.player.classes.AlphaForegroundColorSpan;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.classes.NavigationUtils;
import com.ellevik.player.classes.Utils;
import com.ellevik.player.dialogs.AddToPlaylistDialog;
import com.ellevik.player.dialogs.CreatePlaylistDialog;
import com.ellevik.player.musiclibrary.AnimatedFragment;
import com.ellevik.player.musiclibrary.MusicPlayerActivity;
import com.ellevik.player.musiclibrary.MusicServiceActivity;
import com.ellevik.player.settings.PrefsHolder;
import com.ellevik.player.themes.Themer;
import com.ellevik.player.uicomponents.drawables.FadeInDrawable;
import com.ellevik.player.uicomponents.drawables.MirroredBitmapDrawable;
import com.ellevik.player.uicomponents.drawables.PalettureDrawable;
import com.ellevik.player.uicomponents.drawables.RotatorBitmapDrawable;

import java.util.ArrayList;

/**
 * Receives artwork and palette from the loader and service events from the host activity, and
 * handles clicks on its own title views.
 */
public class PlayerFragment extends AnimatedFragment implements View.OnClickListener,
	CurrentArtworkLoader.LoaderCallback, MusicServiceActivity.MusicEventListener {
    private String mArtistName;
    private String mTrackName;
    private String mAlbumName;
    private String mNowplayingTitle;
    private TextView mTitle;
    private TextView mSubtitle;
    private TextView mSong;
    private TextView mArtist;
    private TextView mAlbum;
    private ImageView mAlbumArt;
    private ImageView mAlbumArt2;
    /**
     * Queue length, queue position and audio id start at -1 so that the first UpdateInfo or
     * service event always counts as a change.
     */
    private int mPlaylist = -1;
    private int mPlaylistPos = -1;
    private long mCurAid = -1;
    private MusicPlayerActivity mHost;
    private FragmentManager fm;
    private View mRoot;
    private Toolbar mTopbar;
    private VizualizerFragment mVizualizer;
    private ControlsFragment mControlls;
    private LiricsFragment mLyricsV;
    private NowPlayingTrackFragment mNPT;
    private View mBottomBar;
    private View mBBottomBar;
    private Themer mTheme;
    private int mThemeTint;
    /**
     * Stays null until validateOptionsMenu runs with fromActivity false; it is then kept so the
     * rotating queue icon can be reassigned.
     */
    private MenuItem QueueTrigger;
    private RotatorBitmapDrawable mQueueRotator;
    private SpannableString mSpannableTitle;
    private SpannableString mSpannableSubTitle;
    private AlphaForegroundColorSpan mABForegroundColorSpan;
    private CurrentArtworkLoader mLoader;
    private ImageFetcher mFetcher;

    /**
     * Only filled in portrait, with the toolbar and seek bar wrapper. Their background follows the
     * queue fraction, so the list stays empty in landscape.
     */
    final ArrayList<View> mFadingTintables = new ArrayList<View>();
    private boolean mQueueVisible;
    private boolean mIsBig;
    private boolean mIsLand;
    /**
     * Set when the track id changes and cleared after one crossfade or on pause, so only the first
     * artwork after a track change fades in.
     */
    private boolean mNeedCrossfade;
    
    /**
     * Current bar colour. It stays dark grey until a palette arrives, and onAttach replaces it
     * with the theme colour when now-playing colours are off.
     */
    private int mTint = DefaultVibrantTint;
    private static final int DefaultVibrantTint = 0xFF444444;
    
    private PrefsHolder mSettings;
    private boolean mTintingEnabled;
    
    private boolean mVisEnabled;
    private int mMaxItems;

    @Override
    public void onAttach(Activity activity) {
	super.onAttach(activity);
	// The cast throws ClassCastException if the fragment is attached to any other activity type.
	// Every later mHost call relies on it.
	mHost = (MusicPlayerActivity) activity;
	mTheme = mHost.getThemer();
	mFetcher = Utils.getImageFetcher((FragmentActivity) activity);
	mLoader = CurrentArtworkLoader.getInstance(activity);
	mSettings = PrefsHolder.getInstance(activity);
	mTintingEnabled = mSettings.enableNowPlayingColors();
	// The theme's dark action bar colour serves both as the fallback tint and as the colour given
	// back to the host on exit.
	mThemeTint = mTheme.getColor("action_bar_dark");
	if(!mTintingEnabled)
	    mTint = mThemeTint;
	Resources res = activity.getResources();
	mIsLand = res.getBoolean(R.bool.wide_layots);
	mIsBig = res.getBoolean(R.bool.is_big);
	mMaxItems = res.getInteger(R.integer.max_ab_items);
	mVisEnabled = mSettings.enableVisualization();
	mQueueRotator = mTheme.getQueueButton(activity);
	mABForegroundColorSpan = new AlphaForegroundColorSpan(Color.WHITE);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    	Bundle savedInstanceState) {
	// Inflated without a parent; the fragment framework attaches the returned root.
	mRoot = inflater.inflate(R.layout.audioplayer_screen, null);
	mTopbar = (Toolbar) mRoot.findViewById(R.id.atoolbar);
	initToolbar();
	// Portrait registers the views that fade with the queue. Landscape instead gives the controls
	// container a shadow background, which setTextBoxesTint later colour-filters.
	if (!mIsLand) {
	    mFadingTintables.add(mTopbar);
	    final View sbwrapper = mRoot.findViewById(R.id.sb_wrapper);
	    mFadingTintables.add(sbwrapper);
	    mBBottomBar = mRoot.findViewById(R.id.bb_wrapper);
	} else {
	    Utils.setBackgroundDrawableCompat(
		mRoot.findViewById(R.id.conrolls_container),
		getResources().getDrawable(R.drawable.txtshadow));
	}
	intitTitle();
	// Restored values must be applied after intitTitle, because SetText writes into the text views
	// found there. The keys match those written in onSaveInstanceState.
	if(savedInstanceState != null) {
	    mPlaylist = savedInstanceState.getInt("playlist", 0);
	    mPlaylistPos = savedInstanceState.getInt("playlistposition", 0);
	    mArtistName = savedInstanceState.getString("artist_name_pl");
	    mAlbumName = savedInstanceState.getString("album_name_pl");
	    mTrackName = savedInstanceState.getString("track_name_pl");
	    mNowplayingTitle = savedInstanceState.getString("now_playing_pl");
	    mQueueVisible = savedInstanceState.getBoolean("queue_lst_pl");
	    mCurAid = savedInstanceState.getLong("playlistaudioid");
	    SetText();
	}
	// initToolbar has already set QueueTrigger, so a queue restored as visible shows its icon
	// turned 180 degrees at once.
	setQueueRotation(mQueueVisible ? 180 : 0);
	// intitUI then initFragments: the fragment setup reads the restored mQueueVisible. The
	// listener added here is removed in onDestroyView.
	intitUI();
	initFragments();
	mHost.registerMusicListener(this);
	return mRoot;
    }

    /**
     * Runs after the enter animation: the child fragments start their work, the menu is enabled
     * and the title view is selected, all deferred from onCreateView.
     */
    @Override
    public void onEndAnimation() {
	if (mVizualizer != null)
	    mVizualizer.UpdateState();
	mControlls.Update();
	mNPT.initLoader();
	setHasOptionsMenu(true);
	if(mIsLand)
	    mSong.setSelected(true);
	else
	    mSubtitle.setSelected(true);
    }

    /**
     * Undoes onEndAnimation when leaving: menu hidden, host tint returned to the theme colour,
     * visualizer stopped, controls paused and title deselected.
     */
    @Override
    public void dispatchExitAnimation(ImageView SharedIV) {
	super.dispatchExitAnimation(SharedIV);
	setHasOptionsMenu(false);
	mHost.setTintFromPlayer(mThemeTint);
	if(mVizualizer != null)
	    mVizualizer.stop();
	mControlls.setPaused();
	if(mIsLand)
	    mSong.setSelected(false);
	else
	    mSubtitle.setSelected(false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	// With no enter animation the menu appears now; otherwise onEndAnimation enables it.
	if (!isAnimating())
	    setHasOptionsMenu(true);
    }
    
    /**
     * Returns true only when the queue filter was active and has been stopped; on false the host
     * handles back itself.
     */
    public boolean onBackPressed() {
	    boolean isProcessed = false;
	    if (mNPT.isFiltering()) {
		mNPT.stopFiltering();
		isProcessed = true;
	    }
	return isProcessed;
    }

    /**
     * Looks each child up by tag first, so fragments that the child manager restores after
     * recreation are reused rather than added twice. executePendingTransactions runs the
     * transaction at once, so the children exist when the method returns.
     */
    public void initFragments() {
	fm = getChildFragmentManager();
	FragmentTransaction tr = fm.beginTransaction();
	tr.setCustomAnimations(0, 0);
	mControlls = (ControlsFragment) fm
		.findFragmentByTag("ControlContainerMp");
	if (mControlls == null) {
	    mControlls = new ControlsFragment();
	    tr.add(R.id.conrolls_container, mControlls,
		    "ControlContainerMp");
	}
	mLyricsV = (LiricsFragment) fm
		.findFragmentByTag("LyrcContainerMp");
	// The visualizer is added only when enabled, the queue is hidden and no lyrics fragment was
	// restored; otherwise mVizualizer stays null, which every later use checks.
	if (mVisEnabled && !mQueueVisible && mLyricsV == null) {
	    mVizualizer = (VizualizerFragment) fm
		    .findFragmentByTag("VizContainerMp");
	    if (mVizualizer == null) {
		mVizualizer = new VizualizerFragment();
		tr.add(R.id.vizualizer_container, mVizualizer,
			"VizContainerMp");
	    }
	}
	mNPT = (NowPlayingTrackFragment) fm
		.findFragmentByTag("NowPlayingTrackFragment");
	if (mNPT == null) {
	    mNPT = new NowPlayingTrackFragment();
	    tr.add(R.id.queue_container, mNPT, "NowPlayingTrackFragment");
	}
	if (!mQueueVisible)
	    tr.hide(mNPT);
	 else
	    tr.show(mNPT);
	tr.commit();
	fm.executePendingTransactions();
    }

    /**
     * The fragment's own Toolbar gets the same menu resource as the activity. The fromActivity
     * false variant puts its actions there, and clicks route through onOptionsItemSelected.
     */
    public void initToolbar() {
	mTopbar.inflateMenu(R.menu.nowplaying_activity_menu);
	Menu tmenu = mTopbar.getMenu();
	validateOptionsMenu(tmenu, false);
	mTopbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
	    public boolean onMenuItemClick(MenuItem item) {
		return onOptionsItemSelected(item);
	    }
	});
	mTopbar.setNavigationIcon(mTheme.getDrawable("up"));
	mTopbar.setNavigationOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		mHost.onBackPressed();
	    }
	});
    }

    @Override
    public void onPause() {
	super.onPause();
	// Artwork that arrives after a resume is set directly instead of crossfaded.
	mNeedCrossfade = false;
    }
    
    @Override
    public void onResume() {
	super.onResume();
	// Picks up settings changed while the fragment was paused. The tint is reapplied from the
	// current artwork only when the loader is idle; otherwise the pending palette callback handles
	// it.
	if(mVisEnabled != mSettings.enableVisualization()) {
	    mVisEnabled = mSettings.enableVisualization();
	    toggleVisualization();
	}
	if(mTintingEnabled != mSettings.enableNowPlayingColors()) {
	    mTintingEnabled = mSettings.enableNowPlayingColors();
	    if(!mLoader.isLoading())
        	OnPaletteLoaded(mLoader.getArtwork());
	}
    }
    
    @Override
    public void onDestroyView() {
	// The callback is removed before the view is torn down, so loader results no longer reach
	// released views.
	mLoader.removeCallback(this);
	super.onDestroyView();
	mHost.unregisterMusicListener(this);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
	outState.putInt("playlist", mPlaylist);
	outState.putInt("playlistposition", mPlaylistPos);
	outState.putLong("playlistaudioid", mCurAid);
	outState.putString("artist_name_pl", mArtistName);
	outState.putString("now_playing_pl", mNowplayingTitle);
	outState.putString("album_name_pl", mAlbumName);
	outState.putString("track_name_pl", mTrackName);
	outState.putBoolean("queue_lst_pl", mQueueVisible);
	super.onSaveInstanceState(outState);
    }

    /**
     * Adds a visualizer only when the queue is hidden and no lyrics or visualizer is present. It
     * removes one only when the queue is hidden, since ShowQueue has already removed it in the
     * other case.
     */
    private void toggleVisualization() {
	if (mVisEnabled) {
	    if(!mQueueVisible && mVizualizer == null && mLyricsV == null) {
		mVizualizer = new VizualizerFragment();
		fm.beginTransaction()
		.add(R.id.vizualizer_container,
			mVizualizer, "VizContainerMp").commit();
	    }
	} else {
	    if(!mQueueVisible && mVizualizer != null) {
		fm.beginTransaction().remove(mVizualizer).commit();
		mVizualizer = null;
	    }
	}
    }

    private void intitUI() {
	mAlbumArt = (ImageView) mRoot.findViewById(R.id.art);
	mAlbumArt2 = (ImageView) mRoot.findViewById(R.id.art2);
	if (!mIsLand) {
	    // Tint level 1 with the queue shown and 0 without matches the end values of the queue
	    // animation.
	    setTintablesTint(Utils.ColorForLevel(mTint, mQueueVisible ? 1 : 0));
	    // Puts the second artwork's vertical pivot at its top edge, so scaling keeps it anchored
	    // there.
	    mAlbumArt2.setPivotY(0);
	}
	mBottomBar = mRoot.findViewById(R.id.title_container);
	if (mBottomBar != null)
	    mBottomBar.setBackgroundColor(mTint);
	if (mBBottomBar != null)
	    mBBottomBar.setBackgroundColor(mTint);
	// show the default artwork until the loader delivers one
	if ((!mHost.isServiceBound() || isAnimating())
		&& mLoader.getArtwork() == null) {
	    final BitmapDrawable defaultArt = mFetcher
		    .getDefaultArtworkDrawable();
	    OnImageLoaded(defaultArt.getBitmap());
	}
	// Registered after the optional default art, so real artwork delivered by the loader replaces
	// it.
	mLoader.addCallback(this);
    }

    /**
     * Landscape wires three separate clickable fields; portrait uses one subtitle. Selection is
     * left off during an animation, and onEndAnimation turns it on later.
     */
    private void intitTitle() {
	if (mIsLand) {
	    mSong = (TextView) mRoot.findViewById(R.id.songtitle);
	    mSong.setSelected(!isAnimating());
	    mSong.setOnClickListener(this);
	    mArtist = (TextView) mRoot.findViewById(R.id.artisttitle);
	    mArtist.setOnClickListener(this);
	    mAlbum = (TextView) mRoot.findViewById(R.id.albumtitle);
	    mAlbum.setOnClickListener(this);
	} else {
	    mSubtitle = (TextView) mRoot.findViewById(R.id.audiosubtitle);
	    if(mTitle != null) {
		mTitle.setSelected(true);
		mTitle.setOnClickListener(this);
	    } else
		mSubtitle.setSelected(!isAnimating() ? true : false);
	    mSubtitle.setOnClickListener(this);
	}
    }

    @Override
    public boolean wannaExitTransition() {
	// Portrait with the queue open returns false; landscape always returns true.
	return !mQueueVisible || mIsLand;
    }
    
    /**
     * Stores the shared view id, the views that fade and the views that scale for the base class
     * transition. Portrait shares the art wrapper, landscape the second artwork.
     */
    @Override
    public void generateSharedTransitionParams(Bundle animaParams) {
	int[] ids1;
	int[] ids2;
	if (mIsLand) {
	    animaParams.putInt(SHARED_ID, R.id.art2);
	    ids1 = new int[] { R.id.atoolbar, R.id.shade,
		    R.id.audiplayer_content};
	    ids2 = new int[] { R.id.art, R.id.audio_details,
		    R.id.conrolls_container };
	} else {
	    animaParams.putInt(SHARED_ID, R.id.artwrpr);
	    ids1 = new int[] { R.id.bb_wrapper, R.id.sb_wrapper,
		    R.id.shade, R.id.title_container, R.id.audiplayer_content};
	    ids2 = new int[] { R.id.art2 };
	}
	animaParams.putIntArray(FADING_IDS, ids1);
	animaParams.putIntArray(SCALING_IDS, ids2);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	super.onCreateOptionsMenu(menu, inflater);
	inflater.inflate(R.menu.nowplaying_activity_menu, menu);
	// The activity menu keeps only items the toolbar does not already show.
	validateOptionsMenu(menu, true);
    }

    /**
     * A visible queue removes lyrics; a hidden one removes the queue-only filter, save and clear
     * items. The effects item is dropped when external effects are preferred but no activity
     * resolves the standard control-panel intent. Example with mMaxItems 3: search is forced onto
     * the toolbar and removed from the activity menu, while the sleep timer keeps its default
     * placement in both.
     */
    private void validateOptionsMenu(Menu menu, boolean fromActivity) {
	if (mQueueVisible)
	    menu.removeItem(R.id.lyrics);
	else {
	    menu.removeItem(R.id.filter_playlist);
	    menu.removeItem(R.id.save_as_playlist);
	    menu.removeItem(R.id.clear_playlist);
	}
	final Intent i = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
	if (mSettings.useExternalSoundFx()  && mHost.getPackageManager()
	    .resolveActivity(i, 0) == null)
	    menu.removeItem(R.id.effects_panel);
	if (fromActivity) {
	    menu.removeItem(R.id.skip_enqueued);
	    menu.removeItem(R.id.enable_float);
	    menu.removeItem(R.id.show_nowplaying);
	    if (mMaxItems > 2)
		menu.removeItem(R.id.search);
	    if (mMaxItems > 4)
		menu.removeItem(R.id.sleeptimer);
	} else {
	    // The floating item's title and icon show the current mode, so the same item switches it
	    // either way.
	    if (MusicUtils.getFloatingMode()) {
		menu.findItem(R.id.enable_float)
			.setTitle(R.string.floating_mode_off)
			.setIcon(mTheme.getDrawable("ic_ab_multiwindow_enabled"))
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    } else {
		menu.findItem(R.id.enable_float)
			.setTitle(R.string.floating_mode_on)
			.setIcon(mTheme.getDrawable("ic_ab_multiwindow_disabled"))
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    }
	    // The skip item exists only while MusicUtils reports an overridden queue;
	    // dispatchDataUpdate rebuilds the menu when that may change.
	    if (MusicUtils.isQueueOverriden())
		menu.findItem(R.id.skip_enqueued)
			.setIcon(mTheme.getDrawable("ic_ab_skip_enqueued"))
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    else
		menu.removeItem(R.id.skip_enqueued);
	    
	    QueueTrigger = menu.findItem(R.id.show_nowplaying);
	    QueueTrigger.setIcon(mQueueRotator)
	    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    if(mMaxItems > 2)
		menu.findItem(R.id.search)
			.setIcon(mTheme.getDrawable("ab_search"))
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    if(mMaxItems > 4)
		menu.findItem(R.id.sleeptimer)
		.setIcon(mTheme.getDrawable("ic_ab_sleep_enabled"))
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
    }

    /**
     * Rebuilds both menus. The toolbar menu is cleared before inflating, or its items would be
     * added twice.
     */
    private void invalidateOptionsMenu() {
	mHost.invalidateOptionsMenu();
	mTopbar.getMenu().clear();
	mTopbar.inflateMenu(R.menu.nowplaying_activity_menu);
	validateOptionsMenu(mTopbar.getMenu(), false);
    }

    /**
     * Cases that return early report true without calling super. Cases that break, and any
     * RemoteException from a service call, fall through to super, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	boolean handled = true;
	try {
	    final int itemId = item.getItemId();
	    switch (itemId) {
	    case R.id.enqueue:
		MusicUtils.showGotoENQDialog(mHost, true);
		break;
	    case R.id.sleeptimer:
		mHost.showSleepTimer();
		break;
	    case R.id.settings:
		mHost.openSettings();
		return handled;
	    case R.id.search:
		NavigationUtils.openSearch(getActivity());
		break;
	    case R.id.filter_playlist:
		mNPT.startFiltering();
		return handled;
	    case R.id.share:
		MusicUtils.shareCurrentTrack(getActivity());
		return handled;
	    case R.id.lyrics:
		if (mLyricsV == null)
		    ShowLyrics();
		else
		    HideLyrics();
		return handled;
	    case R.id.add_to_playlist:
		long[] list = new long[] { MusicUtils.getCurrentAudioId() };
		AddToPlaylistDialog AddToPlaylist = AddToPlaylistDialog
			.newInstance(list);
		AddToPlaylist.show(getActivity()
			.getSupportFragmentManager(), "fragment_add_to_playlist");
		return handled;
	    case R.id.save_as_playlist:
		long[] playlist = MusicUtils.getSongListForCursor(mNPT
			.getNpCursor());
		CreatePlaylistDialog CreatePlaylistDialogFragment = CreatePlaylistDialog
			.newInstance(playlist);
		CreatePlaylistDialogFragment.show(getActivity()
			.getSupportFragmentManager(),
			"fragment_create_playlist");
		return handled;
	    // After clearing, the player closes unless an overridden queue remains.
	    case R.id.clear_playlist:
		MusicUtils.clearQueue();
		if (!MusicUtils.isQueueOverriden())
		    mHost.animateFromPlayer();
		return handled;
	    case R.id.use_as_ringtone:
		if (MusicUtils.sService != null)
		    MusicUtils.setRingtone(getActivity(),
			    MusicUtils.sService.getAudioId());
		return handled;
	    case R.id.goto_menu_item:
		MusicUtils.showGotoENQDialog(mHost, false);
		return handled;
	    case R.id.effects_panel:
		mHost.openAudioSettings();
		return handled;
	    // Turning floating mode off only refreshes the menu; turning it on finishes the host
	    // activity.
	    case R.id.enable_float:
		MusicUtils.toggleFloatingMode();
		if (!MusicUtils.getFloatingMode())
		    invalidateOptionsMenu();
		else
		    mHost.finish();
		break;
	    case R.id.skip_enqueued:
		// The queue fragment's cursor is released before the enqueued tracks are skipped.
		mNPT.releaseCursor();
		MusicUtils.skipEnqueued();
		return handled;
	    case R.id.show_nowplaying:
		if (mQueueVisible)
		    HideQueue();
		else
		    ShowQueue();
		break;
	    default:
		break;
	    }
	} catch (RemoteException ignored) {}
	handled = super.onOptionsItemSelected(item);
	return handled;
    }

    /**
     * Compares the service's queue length, position and current audio id against the cached values
     * and rebuilds the display text only on a difference.
     */
    private void UpdateInfo() {
	int numsongs = 0;
	int currentposition = 0;
	try {
	    numsongs = MusicUtils.sService.getQueue().length;
	    currentposition = MusicUtils.sService.getQueuePosition();
	} catch (Exception ignored) {}

	// The -1 starting values force the first call to fill in the text. After that, text is rebuilt
	// only when the queue length, position or track changes; callers update mCurAid afterwards. If
	// the service call fails, both counts stay 0.
	if (mPlaylist != numsongs || mPlaylistPos != currentposition
		|| mCurAid != MusicUtils.getCurrentAudioId()) {
	    mPlaylist = numsongs;
	    mPlaylistPos = currentposition;
	    // Position is shown one-based: index 4 in a 20-track queue is formatted with 5 and 20.
	    mNowplayingTitle = getString(R.string.audio_player_title,
		    mPlaylistPos + 1, mPlaylist);
	    // If a metadata call fails, the remaining names keep their previous values.
	    try {
		mTrackName = MusicUtils.sService.getTrackName();
		mAlbumName = MusicUtils.sService.getAlbumName();
		mArtistName = MusicUtils.sService.getArtistName();
	    } catch (Exception ignored) {}
	    SetText();
	}
    }

    private void SetText() {
	// Alpha 1 with the queue shown and 0 without, so the toolbar title is visible only over the
	// queue. This matches the fraction animation's end points.
	mABForegroundColorSpan.setAlpha(mQueueVisible ? 1 : 0);
	// Big or landscape layouts show the full title with counts; others show a short title with a
	// "5/20" subtitle for index 4 of 20.
	if (mIsBig || mIsLand){
	    mSpannableTitle = new SpannableString(mNowplayingTitle);
	    mSpannableTitle.setSpan(mABForegroundColorSpan, 0,
		    mSpannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    mTopbar.setTitle(mSpannableTitle);
	        
	} else {
	    mSpannableTitle = new SpannableString(getString(R.string.audio_player_title_short));
	    mSpannableTitle.setSpan(mABForegroundColorSpan, 0,
		    mSpannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    mSpannableSubTitle = new SpannableString(mPlaylistPos + 1 + "/" + mPlaylist);
	    mSpannableSubTitle.setSpan(mABForegroundColorSpan, 0,
		    mSpannableSubTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    mTopbar.setTitle(mSpannableTitle);
	    mTopbar.setSubtitle(mSpannableSubTitle);
	}
	if (mIsLand) {
	    mSong.setText(mTrackName);
	    mArtist.setText(mArtistName);
	    mAlbum.setText(mAlbumName);
	} else {
	    // With a separate title view, track and artist are split between the two views; otherwise
	    // the subtitle shows "artist - track".
	    if(mTitle != null) {
        	mTitle.setText(mTrackName);
        	mSubtitle.setText(mArtistName);
	    } else
		    mSubtitle.setText(mArtistName + " - " + mTrackName);
	}
    }

    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.audiosubtitle:
        	if(mTitle != null)
        	    ShowArtist();
        	else {
        	    // In portrait without a title view, a tap while the queue is shown selects the
        	    // current position in the queue; otherwise it opens the artist.
        	    if(mQueueVisible)
        		mNPT.selectCurrent(mPlaylistPos);
        	    else if(!mIsLand)
        		ShowArtist();
        	}
	    break;
	case R.id.songtitle:
	    ShowAlbum();
	    break;
	case R.id.artisttitle:
	    ShowArtist();
	    break;
	case R.id.albumtitle:
	    ShowAlbum();
	    break;
	default:
	    break;
	}
    }

    /**
     * The flag is set before invalidateOptionsMenu so the rebuilt menu shows queue items. The
     * animator calls setQueueVisibilityFraction through the property name, from 0 to 1 over 400
     * ms.
     */
    private void ShowQueue() {
	mNPT.dispatchAppear();
	FragmentTransaction tr = fm.beginTransaction();
	tr.setCustomAnimations(R.anim.slide_in_right, android.R.anim.fade_out);
	if (mVizualizer != null) {
	    tr.remove(mVizualizer);
	    mVizualizer = null;
	}
	tr.show(mNPT);
	tr.commit();
	mQueueVisible = true;
	invalidateOptionsMenu();
	ObjectAnimator.ofFloat(this, "QueueVisibilityFraction", 0.0f, 1.0f)
	.setDuration(400).start();
    }

    /**
     * A new visualizer is added only when visualization is enabled and no lyrics fragment occupies
     * the screen. The animation then runs the fraction back from 1 to 0.
     */
    private void HideQueue() {
	mNPT.dispatchDisappear();
	FragmentTransaction tr = fm.beginTransaction();
	tr.setCustomAnimations(android.R.anim.fade_in, R.anim.slide_out_right);
	tr.hide(mNPT);
	if (mVisEnabled) {
	    if (mLyricsV == null) {
		mVizualizer = new VizualizerFragment();
		tr.add(R.id.vizualizer_container, mVizualizer,
		    "VizContainerMp");
	    }
	}
	tr.commit();
	if (mVizualizer != null)
	    mVizualizer.UpdateState();
	mQueueVisible = false;
	invalidateOptionsMenu();
	ObjectAnimator.ofFloat(this, "QueueVisibilityFraction", 1.0f, 0.0f)
	.setDuration(400).start();
    }

    /**
     * The visualizer and lyrics never show together, so any visualizer is removed in the same
     * transaction that adds lyrics.
     */
    private void ShowLyrics() {
	FragmentTransaction tr = fm.beginTransaction();
	tr.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
	if (mVizualizer != null) {
	    tr.remove(mVizualizer);
	    mVizualizer = null;
	}
	mLyricsV = new LiricsFragment();
	tr.add(R.id.lyrics_container, mLyricsV, "LyrcContainerMp");
	tr.commit();
    }

    /**
     * The visualizer returns only if visualization is enabled and the queue is hidden.
     */
    private void HideLyrics() {
	FragmentTransaction tr = fm.beginTransaction();
	tr.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
	tr.remove(mLyricsV);
	mLyricsV = null;
	if (mVisEnabled) {
	    if(!mQueueVisible) {
        	mVizualizer = new VizualizerFragment();
        	tr.add(R.id.vizualizer_container, mVizualizer,
        		"VizContainerMp");
	    }
	}
	tr.commit();
	if (mVizualizer != null)
	    mVizualizer.UpdateState();
    }

    /**
     * Stops without navigating when the service reports no artist name or an id of -1. Any
     * exception is swallowed, including a NullPointerException while sService is null.
     */
    private void ShowArtist() {
	try {
	    final String Artistname = MusicUtils.sService.getArtistName();
	    final long Artistid = MusicUtils.sService.getArtistId();
	    if (Artistname == null || Artistid == -1)
		return;
	    NavigationUtils.displayArtist(getActivity(), Artistname,
		    Long.valueOf(Artistid).toString(), null);
	    mControlls.setPaused();
	} catch (Exception ignored) {}
    }

    /**
     * Needs the artist name, album name and album id all present; a missing one means no
     * navigation and no pause of the controls.
     */
    private void ShowAlbum() {
	try {
	    final String Artistname = MusicUtils.sService.getArtistName();
	    final String Albumname = MusicUtils.sService.getAlbumName();
	    final long Albumid = MusicUtils.sService.getAlbumId();
	    if (Artistname == null || Albumid == -1 || Albumname == null)
		return;
	    NavigationUtils.displayAlbum(getActivity(), Albumname,
		    Artistname, Long.valueOf(Albumid).toString(), null);
	    mControlls.setPaused();
	} catch (Exception ignored) {}
    }

    public boolean getQueueVisible() {
	return mQueueVisible;
    }
    
    public Toolbar getBar() {
	    return mTopbar;
    }
    
    // image loader callbacks
    @Override
    public void OnImageLoaded(Bitmap art) {
	BitmapDrawable image;
	if (art == null)
	    image = mFetcher.getDefaultArtworkDrawable();
	else
	    image = new BitmapDrawable(getResources(), art);
	final Drawable send;
	if(mIsLand)
	    send = image.getConstantState().newDrawable(getResources());
	else
	    send = new MirroredBitmapDrawable(getResources(), image.getBitmap());
	if (mNeedCrossfade) {
	    mNeedCrossfade = false;
	    mAlbumArt.setImageDrawable(makeCrossfadeDrawable(
		mAlbumArt.getDrawable(), image)); 
	    mAlbumArt2.setImageDrawable(makeCrossfadeDrawable(
		mAlbumArt2.getDrawable(), send));
	} else {
	    mAlbumArt.setImageDrawable(image);
	    mAlbumArt2.setImageDrawable(send);
	}
    }

    /**
     * The tint is the palette's best dark colour, with grey as fallback, or the theme colour when
     * tinting is off. Portrait applies it to the fading views at the current queue level,
     * landscape to the text box backgrounds, and the host receives it too.
     */
    @Override
    public void OnPaletteLoaded(PalettureDrawable image) {
	mTint = mTintingEnabled ? image
		.getBestDarkColor(DefaultVibrantTint) : mThemeTint;
	if(mBottomBar != null)
	    mBottomBar.setBackgroundColor(mTint);
	if(mBBottomBar != null)
	    mBBottomBar.setBackgroundColor(mTint);
	if (!mIsLand)
	    setTintablesTint(Utils.ColorForLevel(mTint,
		    mQueueVisible ? 1 : 0));
	else
	    setTextBoxesTint(mTint);
	mHost.setTintFromPlayer(mTint);
    }

    /**
     * Builds a two-layer fade with black under the new image, starting at alpha 80 and lasting 300
     * ms.
     */
    private FadeInDrawable makeCrossfadeDrawable(Drawable out, Drawable in) {
	Drawable[] layers = { new ColorDrawable(Color.BLACK), in };
	final FadeInDrawable crossfade = new FadeInDrawable(layers);
	crossfade.setInitialAlpha(80);
	crossfade.startTransition(300);
	return crossfade;
    }

    // called through the "QueueVisibilityFraction" ObjectAnimator property
    @SuppressWarnings("unused")
    public void setQueueVisibilityFraction(float fraction) {
	setQueueRotation(fraction * 180);
	if (!mIsLand)
	    setTintablesTint(Utils.ColorForLevel(mTint, fraction));
	setTitleAlpha(fraction);
    }

    /**
     * The span is set again after its alpha changes and the title reassigned, so the toolbar
     * redraws with the new alpha. The subtitle is null in big or landscape layouts.
     */
    private void setTitleAlpha(float alpha) {
	mABForegroundColorSpan.setAlpha(alpha);
	mSpannableTitle.setSpan(mABForegroundColorSpan, 0,
		mSpannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	if(mSpannableSubTitle != null)
	    mSpannableSubTitle.setSpan(mABForegroundColorSpan, 0,
	    	mSpannableSubTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	mTopbar.setTitle(mSpannableTitle);
	mTopbar.setSubtitle(mSpannableSubTitle);
    }
    
    private void setTintablesTint(int color) {
	for (int i = 0; i < mFadingTintables.size(); i++)
	    mFadingTintables.get(i).setBackgroundColor(color);
    }

    /**
     * SRC_IN paints the tint in place of the background's colours while keeping its shape and
     * transparency.
     */
    private void setTextBoxesTint(int color) {
	mRoot.findViewById(R.id.audio_details).getBackground()
		.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	mRoot.findViewById(R.id.conrolls_container).getBackground()
		.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The icon is reassigned after rotating so the menu item redraws it. Before the toolbar menu
     * exists, only the drawable turns.
     */
    private void setQueueRotation(float degrees) {
	mQueueRotator.setRotation(degrees);
	if(QueueTrigger != null)
	    QueueTrigger.setIcon(mQueueRotator);
    }

    /**
     * The menu is rebuilt because the floating and skip items depend on service state. Lyrics are
     * told only when the audio id differs; no crossfade is requested here.
     */
    @Override
    public void dispatchServiceBound() {
	invalidateOptionsMenu();
	UpdateInfo();
	long newid = MusicUtils.getCurrentAudioId();
	if (newid != mCurAid) {
	    mCurAid = newid;
	    if (mLyricsV != null)
		mLyricsV.onMetaChanged();
	}
    }
    
    /**
     * A metadata change refreshes the text and marks the next artwork for crossfade when the track
     * id changed. A queue change only rebuilds the menu, since the skip and queue items depend on
     * it.
     */
    @Override
    public void dispatchDataUpdate(Intent intent, String what) {
	if ("com.ellevik.player.ncs.metachanged".equals(what)) {
	    UpdateInfo();
	    long newid = MusicUtils.getCurrentAudioId();
	    if (newid != mCurAid) {
		mCurAid = newid;
		if (mLyricsV != null)
		    mLyricsV.onMetaChanged();
		mNeedCrossfade = true;
	    }
	} else if ("com.ellevik.player.ncs.QWTO".equals(what)
		|| "com.ellevik.player.ncs.queuechanged".equals(what)) {
	    invalidateOptionsMenu();
	}
    }
}
