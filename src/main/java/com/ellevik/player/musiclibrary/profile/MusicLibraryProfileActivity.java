/*
 * Shows one music library profile (album, artist, album artist, playlist or genre), described by
 * the launching intent's extras, as a header image above a ViewPager that holds one fragment
 * chosen by content type. If the launch carries "anim_orientation" and there is no saved state,
 * the header starts scaled and moved onto the thumbnail's recorded screen rectangle and grows to
 * full size, then the pager and bars slide in; back runs the reverse if the orientation is
 * unchanged. List scrolling reported through OnTranslationY moves the header up to a minimum
 * translation and fades in the immersive helper. The header image's palette can tint the helper,
 * nav bar and recents entry, and window insets are forwarded to one child listener.
 */
package com.ellevik.player.musiclibrary.profile;

import android.animation.TimeInterpolator;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;

import com.ellevik.player.R;
import com.ellevik.player.adapters.MusicLibraryFragmentPagerAdapter;
import com.ellevik.player.anim.TransformatorEnterBarsLandscape;
import com.ellevik.player.anim.TransformatorEnterBarsPortrait;
import com.ellevik.player.anim.TransformatorEnterShadow;
import com.ellevik.player.anim.TransformatorExitBars;
import com.ellevik.player.anim.TransformatorExitShadow;
import com.ellevik.player.anim.VPACompat;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.classes.Utils;
import com.ellevik.player.dialogs.AlbumArtEditDialog;
import com.ellevik.player.dialogs.TimerDialog;
import com.ellevik.player.musiclibrary.LibraryActivityBase;
import com.ellevik.player.settings.PrefsHolder;
import com.ellevik.player.themes.Themer;
import com.ellevik.player.uicomponents.FloatingShadow;
import com.ellevik.player.uicomponents.HeaderImageView;
import com.ellevik.player.uicomponents.Tintable;
import com.ellevik.player.uicomponents.WrappedBar;
import com.ellevik.player.uicomponents.drawables.PalettureDrawable;

public class MusicLibraryProfileActivity extends
		LibraryActivityBase implements View.OnClickListener,
		Utils.TranslationListener, HeaderImageView.OnDrawableChangeListener,
		Themer.Themeable, Utils.onInsetsChangedListener {
	
	/**
	 * Decelerate is used for the enter animations, accelerate for the exit ones.
	 */
	private static final TimeInterpolator sDecelerator = new DecelerateInterpolator();
	private static final TimeInterpolator sAccelerator = new AccelerateInterpolator();
	
	/**
	 * Set by the presence of "anim_orientation"; onBackPressed clears it when the orientation has
	 * changed, which also stops finish() from suppressing the window transition.
	 */
	private boolean mAnimate;

	Toolbar mABV;
	private PrefsHolder mSettings;
	View mTopShade;
	
	Tintable mImmersiveHelper;
	
	ViewPager mPager;
	View mHeader;
	FloatingShadow mFlyingShadows;
	HeaderImageView mHeaderImager;
	
	WrappedBar mNavBar;
	/*profile arguments passed by the launching intent*/
	private String mPlcid, mProfileName, mProfileSubName, mType, mContentId;
	
	private boolean mIsLand, mIsBigLand;
	/**
	 * Most negative Y translation of the header: minus its extent plus the action bar height, so a
	 * bar-high strip stays visible. For example, in portrait on a 1080-pixel-wide screen with a
	 * 168-pixel bar it is -1080 + 168 = -912. OnTranslationY recomputes it from the header height
	 * only while it is -1.
	 */
	private int mMinHeaderTranslation = -1;	
	private int mOrientation = -1;
	/**
	 * Orientation at launch, compared with the current one in onBackPressed.
	 */
	private int mOriginalOrientation;
	
	MusicLibraryFragmentPagerAdapter mPagerAdapter;
	private Bundle mArguments;
	
	/**
	 * Set in onCreate when the enter animation is scheduled; fragments attached afterwards get
	 * dispatchAnimationStart, and the flag is passed to the header image's setContent.
	 */
	private boolean mAnimating;
	/**
	 * Last attached fragment implementing ProfileFragmentInterface; both animations call it
	 * directly, so such a fragment must be attached before they run.
	 */
	private Utils.ProfileFragmentInterface mCallback;
	/**
	 * Request code of the image picker, matched in onActivityResult.
	 */
	private static final int NEW_PHOTO = 1;
	
	private Themer mTheme;
	Rect mInsets;
	/**
	 * Single insets consumer; addChildInsetsListener replaces it.
	 */
	onChildInsetsListener mInsetsConsumer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		mTheme = new Themer(this);
		mSettings = PrefsHolder.getInstance(this);
		
		// Runs before super.onCreate, ahead of any content being set.
		Utils.requestTranslucentUi(this, mSettings.enableSbTint(), mSettings.enablenNbTint());
		super.onCreate(savedInstanceState);
		
		mIsLand = getResources().getBoolean(R.bool.wide_layots);
		// Big-landscape also requires the wide layout; in that mode the pager slides horizontally
		// and the header does not follow list scrolling.
		mIsBigLand = getResources().getBoolean(R.bool.is_big) && mIsLand;
		
		mOrientation = mSettings.getPreferedOrientation();
		
		// All profile data comes from these extras; mType must be present because
		// resolveCurrentContent calls equals on it.
		final Bundle data = getIntent().getExtras();	
		
		mContentId = data.getString("contentid");
		mProfileName = data.getString("profilename");
		mProfileSubName = data.getString("profilesubname");
		mType = data.getString("content_type");
		mPlcid = data.getString("placeholder_id");
		// The key's presence, not its value, enables the animation; getInt gives 0 when it is
		// absent.
		mAnimate = data.containsKey("anim_orientation");
		mOriginalOrientation = data.getInt("anim_orientation");
		
		
		setRequestedOrientation(mOrientation);
		// Zero resources disable the default window transition so the header animation is the only
		// one seen.
		if(mAnimate) {overridePendingTransition(0, 0); }
		setContentView(R.layout.music_profile);
		
		mImmersiveHelper = (Tintable)findViewById(R.id.immersive_helper);
		mTopShade = findViewById(R.id.header_shadow);
		mNavBar = (WrappedBar) findViewById(R.id.bb_wrapper);
		mHeaderImager = (HeaderImageView) findViewById(R.id.content_header_image);
		
		mPager = (ViewPager)findViewById(R.id.pager); 

		mFlyingShadows = (FloatingShadow)findViewById(R.id.floating_content);
		mHeader = findViewById(R.id.content_header);
	
		mTheme.themeProfilePage(mPager);
		
		mABV = (Toolbar) findViewById(R.id.toolbar);

		setSupportActionBar(mABV);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mTheme.themeActionBarUp(getSupportActionBar());
		
		mHeaderImager.setOnDrawableChangeListener(this);
		
		// Only a content root implementing InsetsProvider reports insets; otherwise
		// onInsetsChanged is never called.
		View content = findViewById(R.id.content_main);
		if(content instanceof Utils.InsetsProvider) {
			((Utils.InsetsProvider)content).setOnInsetsChangedListener(this);
		}
	
		/*get header translation*/
		mMinHeaderTranslation = -(mIsLand? 
				getResources().getDimensionPixelSize(R.dimen.pr_img_size): getResources().getDisplayMetrics().widthPixels)
				+ Utils.getActionBarHeight(this);
		// Only on a fresh launch; after a restore the views stay in their final state.
		if (savedInstanceState == null && mAnimate) {
			MusicUtils.setNavigatingInside();
			
			mAnimating = true;
			// Helper, pager, shade, nav bar and toolbar are hidden so only the header shows during
			// the first step.
			mImmersiveHelper.setVisibilityLevel(0);
			
			final int thumbnailTop = data.getInt("anim_bmtop");
			final int thumbnailLeft = data.getInt("anim_bmleft");
			final int thumbnailWidth = data.getInt("anim_bmwidth");
			final int thumbnailHeight = data.getInt("anim_bmheight");

			mPager.setVisibility(View.INVISIBLE);
			
			mTopShade.setAlpha(0);
			if(mNavBar != null && mNavBar.isEnabled()) {mNavBar.setAlpha(0);}
			if(mABV != null) {mABV.setAlpha(0);}
			
			// The starting transform needs the header's laid-out size and screen position, so it
			// is computed just before the first draw.
			Utils.doInPreDraw(mHeader, new Runnable() {
			    @Override
			    public void run() {
			    	int[] screenLocation = new int[2];
			    	mHeader.getLocationOnScreen(screenLocation);
			    	// Example: a 1080×1080 header at screen (0, 0) and a 270×270 thumbnail at (40,
			    	// 600) give scale 0.25 and translation (40, 600); with the pivot at the
			    	// top-left, the scaled header covers exactly the thumbnail.
			    	final int deltaLeft = thumbnailLeft - screenLocation[0];
			    	final int deltaTop = thumbnailTop - screenLocation[1];
			    	
			    	final float scaleX = (float)thumbnailWidth / mHeader.getWidth();
			    	final float scaleY = (float)thumbnailHeight / mHeader.getHeight();
			        
			        mHeader.setPivotX(0);
			        mHeader.setPivotY(0);
			        mHeader.setScaleX(scaleX);
			        mHeader.setScaleY(scaleY);
			        mHeader.setTranslationX(deltaLeft);
			        mHeader.setTranslationY(deltaTop);
			        // From Jelly Bean on the animation starts at once; on older versions it is
			        // posted to the header's queue.
			        if(MusicUtils.hasJellyBean()) {
			        	runEnterAnimation();
			        } else {
			        	mHeader.post(new Runnable() {
							
							@Override
							public void run() {
								runEnterAnimation();
								
							}
						});
			        }
			    }
			});
		}
		// Runs on every creation, animated or not, choosing the pager fragment and the header
		// content.
		resolveCurrentContent();
	}
	
	@Override
	public void onAttachFragment(Fragment fragment) {
		// If the fragment attaches while the enter animation is pending, it is told of the start
		// immediately.
		if(fragment instanceof Utils.ProfileFragmentInterface) {
			mCallback = (Utils.ProfileFragmentInterface) fragment;
			if(mAnimating) {mCallback.dispatchAnimationStart();}
		}
		super.onAttachFragment(fragment);
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onBackPressed() {
		// The reverse animation targets the thumbnail position recorded at launch, so it runs only
		// if the orientation matches; otherwise the base back handling runs.
		mAnimate = mAnimate && (getResources().getConfiguration().orientation
			== mOriginalOrientation);
		if(mAnimate) {
			runExitAnimation(new Runnable() {
				
				@Override
				public void run() {
					
					// Runs when the header has shrunk onto the thumbnail; since mAnimate is still
					// true, finish() then suppresses the window transition.
					mHeader.setVisibility(View.INVISIBLE);
					mFlyingShadows.setVisibility(View.INVISIBLE);
					MusicUtils.setNavigatingInside();
					finish();
					
				}
			});
		}else {super.onBackPressed();}
	}

	@Override
	public void onResume()
	{
		super.onResume();		
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();		
	}

	@Override
	public void finish()
	{
		super.finish();
		// Called right after super.finish() so it applies to the closing transition.
		if(mAnimate) {overridePendingTransition(0, 0);} 
	}
	
	/*change header image when updated*/
	@Override
	public void onDataUpdate(String what) {
		// Only this key refreshes the header image; every other update goes to the base class.
		if("com.ellevik.player.download.requested_imagedownloaded".equals(what)) {
			if(mHeaderImager != null) {mHeaderImager.updateHeader();}
		}else {super.onDataUpdate(what);}
	}
	
	/*options menu callback*/
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Defaults to true so the three handled items consume the event; others fall through to
		// the base class.
		boolean handled = true;
		switch(item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				break;

			case R.id.change_artwork:
				AlbumArtEditDialog contextDialog = AlbumArtEditDialog.newInstance(mProfileName);
				contextDialog.show(getSupportFragmentManager(), "albart_context_menu");
				break;

			case R.id.sleeptimer:
				TimerDialog timer = new TimerDialog();
				timer.show(getSupportFragmentManager(), "sleep_timer_dialog");
				break;

			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}
	
	@Override
	public void onClick(final View v) {
	}

	/*moves the header along with the list scroll*/
	@Override
	public void OnTranslationY(final AbsListView absList)
	{
		// In big-landscape the header stays put beside the list.
		if(!mIsBigLand) {
			// No child means an empty or not yet laid-out list, so there is nothing to measure.
			final View c = absList.getChildAt(0);
			if (c == null)
			{
				return;
			}

			final int firstVisiblePosition = absList.getFirstVisiblePosition();
			int top = c.getTop();
			int headerHeight = 0;
			// Once the first row has scrolled past, the header height is added so the result is
			// clamped to the minimum.
			if (firstVisiblePosition >= 1)
			{
				headerHeight = mHeader.getHeight();
			}

			// Scrolled distance, assuming every row is as tall as the first visible child.
			// Example: position 0 with top -300 gives 300, so translation -300; position 2, row
			// height 200, top -50 and header 1080 give 50 + 400 + 1080 = 1530, clamped to the
			// minimum.
			int translation = -top + c.getHeight() * firstVisiblePosition + headerHeight;
			if(mMinHeaderTranslation == -1) {
				// Stays -1 while the header has no height yet.
				mMinHeaderTranslation = mHeader.getHeight() != 0? -mHeader.getHeight() + Utils.getActionBarHeight(this) : -1;
			}

			mHeader.setTranslationY(Math.max(-translation, mMinHeaderTranslation));


			// Ratio runs from 0 at rest to 1 at the minimum; the level stays 0 until ratio 0.8,
			// then rises, e.g. ratio 0.9 gives 5 × 0.9 - 4 = 0.5.
			float ratio = Utils.clamp(mHeader.getTranslationY() / mMinHeaderTranslation, 0.0f, 1.0f);
			float level = Utils.clamp(5f * ratio - 4f, 0.0f, 1.0f);
			mImmersiveHelper.setVisibilityLevel(level);
		}
	}
	
	
	
	/**
	 * Step one returns the header to scale 1 and translation 0 over 416 ms while the shadow
	 * follows it; at its end the pager slides and fades in over 250 ms with a bars transformator
	 * chosen by layout, and the final step resets the header's transform.
	 */
	public void runEnterAnimation()
	{
		mFlyingShadows.setSource(mHeader);
		VPACompat stepOne = VPACompat.withView(mHeader);
		stepOne.setInterpolator(sDecelerator)
		       .setDuration(416)
		       .scaleX(1)
		       .scaleY(1)
		       .withLayer()
		       .translationX(0)
		       .translationY(0)
		       .withTransformator(new TransformatorEnterShadow(mFlyingShadows))
		       .withEndAction(new Runnable() {
			
			@Override
			public void run() {
				
				// Deferred header events are processed and fragments learn the animation ended
				// before the pager appears.
				mHeaderImager.processPostEvents();
				mCallback.dispatchAnimationEnd();
				if(mIsBigLand) {
					// The pager starts one full width to the left or one full height above and
					// animates back to 0.
					mPager.setTranslationX(-mPager.getWidth());
				} else {
					mPager.setTranslationY(-mPager.getHeight());
				}
				
				mPager.setAlpha(0);
				mPager.setVisibility(View.VISIBLE);	
				VPACompat stepTwo = VPACompat.withView(mPager);
				stepTwo.setInterpolator(sDecelerator).setDuration(250)
				.alpha(1);
				if(mIsBigLand) {
					stepTwo.translationX(0).withTransformator(new TransformatorEnterBarsLandscape(mTopShade, mABV, mImmersiveHelper));
				} else {
					stepTwo.translationY(0).withTransformator(new TransformatorEnterBarsPortrait(mTopShade, mABV, mNavBar));
				}
				stepTwo.withEndAction(new Runnable() {
					
					@Override
					public void run() {
						// The shadow source is cleared and the header transform reset to its
						// resting values.
						mFlyingShadows.setSource(null);
						mHeader.setScaleX(1);
						mHeader.setScaleY(1);
						mHeader.setTranslationY(0f);
						mHeader.setTranslationX(0f);
						mHeaderImager.setOnDrawableChangeListener(MusicLibraryProfileActivity.this);
					}
				});
			}
		});
	}
	
	/**
	 * Reverses the enter animation: the pager fades and slides out over 250 ms while the bars
	 * hide, then the header shrinks onto the thumbnail rectangle over 416 ms and endAction runs.
	 * The thumbnail values are read again from the intent extras.
	 */
	public void runExitAnimation(final Runnable endAction)
	{	 
		Bundle data = getIntent().getExtras();
		final int thumbnailTop = data.getInt("anim_bmtop");
		final int thumbnailLeft = data.getInt("anim_bmleft");
		final int thumbnailWidth = data.getInt("anim_bmwidth");
		final int thumbnailHeight = data.getInt("anim_bmheight");
		
		mCallback.dispatchAnimationStart();
		mHeader.setPivotX(0);
        mHeader.setPivotY(0);
        final int []screenLocation = new int[2];
        mHeader.getLocationOnScreen(screenLocation);
        // Captures any scroll translation the header has before the animation starts.
        float startYPosition = mHeader.getTranslationY();
        final int deltaLeft = (int) (thumbnailLeft - screenLocation[0] + mHeader.getTranslationX());
        // getLocationOnScreen already includes the header's current translation, and translations
        // are set absolutely, so that translation is added back. For example,
        // thumbnail top 500, screen y -300 with translation -400 gives 400, which lands the
        // header's top at y 500.
        final int deltaTop = (int) (thumbnailTop - screenLocation[1] + startYPosition);
        final float endWidthScale = (float)thumbnailWidth / mHeader.getWidth();
        final float endHeightScale = (float)thumbnailHeight / mHeader.getHeight();
        
        // The pager leaves in the same direction it entered from: left in big-landscape, up
        // otherwise.
        VPACompat stepOne = VPACompat.withView(mPager).setDuration(250)
        .alpha(0).setInterpolator(sAccelerator)
        ;
        
        /*exit layots differentrly from land and portait*/
    	if(mIsBigLand) {
    		stepOne.translationX(-mPager.getWidth());
    	} else {
    		stepOne.translationY(-mPager.getHeight());
    	}
       		 
        stepOne.withTransformator(new TransformatorExitBars(mTopShade, mABV,
        		mImmersiveHelper, mNavBar))
        		.withEndAction(new Runnable() {
			
			@Override
			public void run() {
				mPager.setVisibility(View.INVISIBLE);
				VPACompat 
					.withView(mHeader)
					.setInterpolator(sAccelerator).setDuration(416)
					.scaleX(endWidthScale)
					.scaleY(endHeightScale)
					.translationX(deltaLeft)
					.translationY(deltaTop)
					.withLayer()
					.withTransformator(new TransformatorExitShadow(mFlyingShadows))
					.withEndAction(endAction);
				
			}
		});
        mFlyingShadows.setSource(mHeader);
        mFlyingShadows.setShadowDepth(0.999f);
        
        mFlyingShadows.setShadowDepth(1);
		
	}
	
	private void resolveCurrentContent()
	{
		getSupportActionBar().setTitle(mProfileName);
		mPagerAdapter = new MusicLibraryFragmentPagerAdapter(this);
		// Each type maps to one fragment and its argument key; any other type adds no page,
		// leaving the pager empty.
		if(mType.equals("Album"))
		{
			mArguments = new Bundle();
			mArguments.putString("albumid", mContentId);
			mPagerAdapter.add(DisplayTrackFragment.class.getName(), 0, mArguments);
		}
		else if(mType.equals("Artist") || mType.equals("AlbumArtist"))
		{
			mArguments = new Bundle();
			mArguments.putString("content_type", mType);
			mArguments.putString("artistid", mContentId);
			mPagerAdapter.add(AlbumsOfArtistFragment.class.getName(), 0, mArguments);
		}
		else if(mType.equals("Playlist"))
		{
			mArguments = new Bundle();
			mArguments.putString("playlist", mContentId);
			mPagerAdapter.add(PlaylistTrackFragment.class.getName(), 0, mArguments);
		}
		else if(mType.equals("Genre"))
		{
			mArguments = new Bundle();
			mArguments.putString("genreid", mContentId);
			mPagerAdapter.add(AlbumsOfGenreFragment.class.getName(), 0, mArguments);
		}

		mPager.setAdapter(mPagerAdapter);
		// The header gets all profile values plus whether the enter animation is pending.
		mHeaderImager.setContent(mType, mProfileName, mProfileSubName,
				mContentId, mPlcid, mAnimating);
	}

	@Override
	public void onActivityResult(int requestCode,
			int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only the image picker's result goes to the header; the base class sees every result
		// first.
		if(requestCode == NEW_PHOTO) {
			mHeaderImager.parseResult(resultCode, data);
		}
	}
	
	/*launch web search*/
	public void googleSearch() {
		// Albums search for name plus sub name, artists and album artists for the name; other
		// types start nothing.
		String query = "";
		Intent googleSearch = null;
		
		if(mType.equals("Album")) {
			query = mProfileName + " " + mProfileSubName;
			googleSearch = new Intent(Intent.ACTION_WEB_SEARCH);
			googleSearch.putExtra(SearchManager.QUERY, query);
	        startActivity(googleSearch);
		}else if(mType.equals("Artist") || mType.equals("AlbumArtist")) {
			query = mProfileName;
			googleSearch = new Intent(Intent.ACTION_WEB_SEARCH);
			googleSearch.putExtra(SearchManager.QUERY, query);
	        startActivity(googleSearch);
		}	
	}
	
	/*download artwork for the current profile*/
	public void fetchAlbumArt()	{
		// Each of the three types checks connectivity first and shows a toast either way. Albums
		// pass the sub name before the name; artists pass the name with null and the content id;
		// album artists pass "-1" instead of the content id.
		if(mType.equals("Album"))
		{
			if(Utils.isOnline(getApplicationContext())) {
				MusicUtils.showToast(this, R.string.working_download);
				Utils.DownloadAlbumCover(this, mProfileSubName, mProfileName, mContentId);
			}else {
				MusicUtils.showToast(this, R.string.network_error_title);
			}
		} else if(mType.equals("Artist")) {
			if(Utils.isOnline(getApplicationContext())) {
				MusicUtils.showToast(this, R.string.working_download);
				Utils.DownloadAlbumCover(this, mProfileName, null, mContentId);
			}else {
				MusicUtils.showToast(this, R.string.network_error_title);
			}
		} else if(mType.equals("AlbumArtist"))	{
			if(Utils.isOnline(getApplicationContext())) {
				MusicUtils.showToast(this, R.string.working_download);	
				Utils.DownloadAlbumCover(this, mProfileName, null, "-1");
			}else {
				MusicUtils.showToast(this, R.string.network_error_title);
			}
		}
	}
	
	/*launch intent to get new photo*/
	public void selectNewPhoto() {
		// The result comes back to onActivityResult under NEW_PHOTO.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		startActivityForResult(intent, NEW_PHOTO);
	}
	
	public void selectOldPhoto() {
		mHeaderImager.selectOldPhoto();
	}

	@Override
	public void OnDrawableChange(PalettureDrawable image) {
		// With profile colors on, a dark palette color (dark gray passed as default) tints the
		// helper, recents entry and enabled nav bar; otherwise only the recents entry is tinted,
		// with the theme color.
		if(mSettings.enableProfileColors()) {
			int tint = image.getBestDarkColor(Color.DKGRAY);
			mImmersiveHelper.setBgColor(tint);
			Utils.tintRecentScreen(this, tint);
			if(mNavBar != null && mNavBar.isEnabled()) {
				mNavBar.setBackgroundColor(tint);
			}
		} else {
			Utils.tintRecentScreen(this, mTheme.getColor("action_bar_dark"));
		}
	}

	@Override
	public Themer getThemer() {
		return mTheme;
	}
	
	@Override
	public void onInsetsChanged(Rect insets) {
		// Only from KitKat on. Outside big-landscape the insets are kept for later listeners, and
		// passed on at once only in non-wide layouts.
		if(Utils.hasKitKat()) {
			/*the top padding should be inccluded always*/
			mABV.setPadding(0, insets.top, 0, 0);
			if(!mIsBigLand) {
				if(mInsets == null) {
					mInsets = new Rect();
				}
				mInsets.set(insets);
				if(!mIsLand && mInsetsConsumer != null) {
					mInsetsConsumer.applyInsets(mInsets);
				}
			}
		}
	}
	
	/**
	 * Replays stored insets to a listener added after they arrived, again only in non-wide
	 * layouts.
	 */
	void addChildInsetsListener(onChildInsetsListener listener) {
		this.mInsetsConsumer = listener;
		if(mInsets != null && !mIsLand) {
			listener.applyInsets(mInsets);
		}
	}
	
	/**
	 * Implemented by children that need the window insets.
	 */
	interface onChildInsetsListener {
		
		void applyInsets(Rect insets);
	}
}
