/*
 * Gathers static helpers that share no state. They run AsyncTasks on a parallel or serial
 * executor, check connectivity against a Wi-Fi-only preference, and test API levels. Others run
 * callbacks once after layout, pre-draw or animation end, build tiled header and grid bitmaps from
 * album art, and do color math. The rest start the cover-art service with action strings that
 * select its work. The nested interfaces only declare callback contracts.
 */
package com.ellevik.player.classes;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.RemoteViews;

import com.ellevik.player.R;
import com.ellevik.player.cache.ImageCache;
import com.ellevik.player.cache.ImageFetcher;
import com.ellevik.player.coverart.CoverArtWorkerService;
import com.ellevik.player.settings.PrefsHolder;
import com.ellevik.player.uicomponents.drawables.RotatorBitmapDrawable;

import java.util.Locale;

public final class Utils {
	/**
	 * Runs the task on the shared thread pool so several tasks can run at once, unless forceSerial
	 * is set or the platform predates Honeycomb; then plain execute() is used, which on Honeycomb
	 * and later runs tasks one at a time.
	 */
	@SafeVarargs
	@SuppressLint("NewApi")
	public static <T> void execute(boolean forceSerial, AsyncTask<T, ?, ?> task,
            T... params) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.DONUT) {
            throw new UnsupportedOperationException(
                    "This class can only be used on API 4 and newer.");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && !forceSerial) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            task.execute(params);
        }
    }
	
	/**
	 * Later checks overwrite earlier ones: Wi-Fi first, then mobile, then the active network, the
	 * last two skipped when the Wi-Fi-only preference is on. Example: preference on, Wi-Fi down
	 * and mobile up gives false; with the preference off, the active network decides whenever one
	 * exists.
	 */
	public static final boolean isOnline(Context context) {
		if (context == null) {
			return false;
		}
		boolean NOTallowedMobile = PrefsHolder.getInstance(context).onlyOnWifi();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isOnline = false;
		NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiNetwork != null) {
			isOnline = wifiNetwork.isConnectedOrConnecting();
		}
		NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobileNetwork != null && !NOTallowedMobile) {
			isOnline = mobileNetwork.isConnectedOrConnecting();
		}

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null && !NOTallowedMobile) {
			isOnline = activeNetwork.isConnectedOrConnecting();
		}
		return isOnline;
	}

	/**
	 * Each version check is true on that release and every later one.
	 */
	public final static boolean hasJellyBeanMR1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	public final static boolean hasJellyBeanMR2() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	public final static boolean hasKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public final static boolean hasLollipop() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public static void setBackgroundDrawableCompat(View v, Drawable d) {
		if (MusicUtils.hasJellyBean()) {
			v.setBackground(d);
		} else {
			v.setBackgroundDrawable(d);
		}
	}

	/**
	 * None of the helpers in this class call these callback interfaces.
	 */
	public static interface AlbumsInterface {
		public void PerformUpdate();
	}
	
	public static interface ArtistInterface {
		public void PerformUpdate();
	}
	
	public static interface PagerDelegate {
		public void PerformUpdate();
	}

	public static interface TracksInterface {
		public void PerformUpdate();
	}
	
	public static interface FragmentsInterface {
		public void OnItemSelected(String mimetype, String ids, String position, String isfromgenres,String where);
	};
	
	public static interface ProfileFragmentInterface {
		public void dispatchAnimationStart();
		public void dispatchAnimationEnd();
	};
	
	public static interface TranslationListener {
		public void OnTranslationY(AbsListView list);
	};
	
	public static interface InsetsProvider {
		public Rect getInsets();
		public void setOnInsetsChangedListener(onInsetsChangedListener t);
	}
	
	public static interface onInsetsChangedListener {
		 public void onInsetsChanged(Rect insets);
	}

	
	/**
	 * Asks for a translucent status bar and, where allowed, a translucent navigation bar on KitKat
	 * and later, returning true only when the window attributes were changed. Fullscreen windows
	 * are left alone, and the navigation flag is set only when wide_layots is false or is_big is
	 * true.
	 */
	@SuppressLint("InlinedApi")
	public static boolean requestTranslucentUi(Activity a, boolean top,
			boolean bottom) {
		boolean set = false;
		if (hasKitKat() && (top || bottom)) {
			Window win = a.getWindow();
			WindowManager.LayoutParams winParams = win.getAttributes();
			if ((winParams.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
				if (top) {
					winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
				}
				if (bottom
						&& ((!a.getResources().getBoolean(R.bool.wide_layots))
								|| (a.getResources().getBoolean(
										R.bool.is_big)))) {
					winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
				}
				// Edited params take effect only once they are passed back to the window.
				win.setAttributes(winParams);
				set = true;
			}
		}
		return set;
	}

	/**
	 * Runs the runnable once, after the next global layout pass when view sizes are known; the
	 * listener removes itself first so later layouts do not run it again.
	 */
	@SuppressLint("NewApi")
	public static void doAfterLayout(final View view, final Runnable runnable) {
		ViewTreeObserver.OnGlobalLayoutListener ls = new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				if (MusicUtils.hasJellyBean()) {
					view.getViewTreeObserver().removeOnGlobalLayoutListener(
							this);
				} else {
					view.getViewTreeObserver().removeGlobalOnLayoutListener(
							this);
				}
				runnable.run();
			}
		};
		view.getViewTreeObserver().addOnGlobalLayoutListener(ls);
	}

	public static void doInPreDraw(final View view, final Runnable runnable) {
		final ViewTreeObserver observer = view.getViewTreeObserver();
		// One-shot: the listener removes itself, runs the runnable, and returns true so the
		// pending frame still draws.
		observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				view.getViewTreeObserver().removeOnPreDrawListener(this);
				runnable.run();
				return true;
			}
		});
	}

	/**
	 * A cancelled Animator also reports end, so the runnable runs on cancel as well as on normal
	 * completion.
	 */
	public static void DoAfterAnimation(Animator animator,
			final Runnable runnable) {
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				runnable.run();
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) {
			}
		});
	}

	public static void DoAfterAnimation(Animation animator,
			final Runnable runnable) {
		// setAnimationListener replaces any listener already set on the animation.
		animator.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				runnable.run();
			}
		});
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public static void DoAfterAnimation(ViewPropertyAnimator animator,
			final Runnable runnable) {
		// withEndAction runs only on normal completion; below Jelly Bean, setListener replaces any
		// listener already on the animator.
		if (MusicUtils.hasJellyBean()) {
			animator.withEndAction(runnable);
		} else {
			animator.setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationCancel(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					runnable.run();
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationStart(Animator animation) {
				}
			});
		}
	}

	/**
	 * Attaches the cache found or created for the activity to the fetcher on every call.
	 */
	public static final ImageFetcher getImageFetcher(FragmentActivity activity) {
		ImageFetcher fetcher = ImageFetcher.getInstance(activity);
		fetcher.setImageCache(ImageCache.findOrCreateCache(activity));
		return fetcher;
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public static RotatorBitmapDrawable makeQueueButton(Context ctx) {
		Resources res = ctx.getResources();
		Bitmap Queueimage = BitmapFactory.decodeResource(res,
				R.drawable.ic_ab_queue_enabled);
		return new RotatorBitmapDrawable(res, Queueimage);
	}

	public static final int getActionBarHeight(Context context) {
		TypedValue typedValue = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.actionBarSize, typedValue,
				true);
		return TypedValue.complexToDimensionPixelSize(typedValue.data,
				context.getResources().getDisplayMetrics());
	}

	/**
	 * Half of the longer screen side, rounded down to an even number and capped at 1200. Example:
	 * 1920x1080 gives 960, and 2560x1440 gives 1280, capped to 1200.
	 */
	public static final int calculateHeaderImageSize(Context ctx) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		int size = dm.heightPixels > dm.widthPixels ? dm.heightPixels / 2
				: dm.widthPixels / 2;
		size = (size / 2) * 2;
		if (size >1200) size = 1200;
		return size; 
	}

	/**
	 * When min exceeds max, min is returned.
	 */
	public final static float clamp(float val, float min, float max) {
		return Math.max(Math.min(val, max), min);
	}

	/**
	 * Draws the same art into each quadrant of a square whose side is the mean of the screen
	 * sides, made even and capped at 1200. Example: 1080x1920 gives 1500, capped to 1200, and
	 * 500x500 art scales by 1.2 to tile exactly. The shorter side of the art fills half the
	 * square; the longer one spills past its quadrant, and since quadrants are drawn top-left,
	 * top-right, bottom-right, bottom-left, a later draw covers an earlier one.
	 */
	public static Bitmap makeHeaderImageTemplate(Context ctx,
			Bitmap firstalbumart) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		int size = (dm.heightPixels + dm.widthPixels) / 2;
		size = (size / 2) * 2;
		if (size >1200) size = 1200;
		Bitmap icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(icon);
		Matrix m = new Matrix();
		float scale = 0f;
		// Tile the image into the four quadrants
		for (int i = 0; i < 4; i++) {
			float bitmapWidth = firstalbumart.getWidth();
			float bitmapHeight = firstalbumart.getHeight();
			float sizex = (float) size / bitmapWidth;
			float sizey = (float) size / bitmapHeight;
			scale = Math.max(sizex, sizey);
			scale *= 0.5f;
			m.reset();
			m.postScale(scale, scale);
			if (i == 1) {
				m.postTranslate(size / 2, 0);
			}

			else if (i == 2) {
				m.postTranslate(size / 2, size / 2);
			}

			else if (i == 3) {
				m.postTranslate(0, size / 2);
			}
			{
				canvas.drawBitmap(firstalbumart, m, null);
			}
		}

		return icon;
	}

	/**
	 * Fully transparent square one list row high; ALPHA_8 stores only alpha, one byte per pixel.
	 */
	public static Bitmap makeHeaderTransparentPlc(Context ctx) {
		int size = ctx.getResources().getDimensionPixelSize(R.dimen.list_item_height);
		Bitmap icon = Bitmap.createBitmap(size, size, Bitmap.Config.ALPHA_8);
		Canvas c = new Canvas(icon);
		c.drawARGB(0, 0, 0, 0);

		return icon;
	}

	/**
	 * Same four-quadrant tiling as makeHeaderImageTemplate, sized to one grid cell.
	 */
	public static Bitmap makeGridImageTemplate(Context context,
			Bitmap firstalbumart) {
		int size = context.getResources().getDimensionPixelSize(
				R.dimen.grid_view_cell_size);
		Bitmap icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(icon);
		Matrix m = new Matrix();
		float scale = 0f;
		for (int i = 0; i < 4; i++) {
			float bitmapWidth = firstalbumart.getWidth();
			float bitmapHeight = firstalbumart.getHeight();
			float sizex = (float) size / bitmapWidth;
			float sizey = (float) size / bitmapHeight;
			scale = Math.max(sizex, sizey);
			scale *= 0.5f;
			m.reset();
			m.postScale(scale, scale);
			if (i == 1) {
				m.postTranslate(size / 2, 0);
			}

			else if (i == 2) {
				m.postTranslate(size / 2, size / 2);
			}

			else if (i == 3) {
				m.postTranslate(0, size / 2);
			}
			{
				canvas.drawBitmap(firstalbumart, m, null);
			}
		}
		return icon;
	}

	/**
	 * On Lollipop and later, sets the recents-screen label, icon and color for this task; the cast
	 * requires app_music to be a bitmap drawable.
	 */
	public static final void tintRecentScreen(Activity activity, int color) {

		if (Utils.hasLollipop()) {
			Resources r = activity.getResources();
			ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription(
					r.getString(R.string.musicapplabel), ((BitmapDrawable) r
							.getDrawable(R.drawable.app_music)).getBitmap(),
					color);
			activity.setTaskDescription(taskDesc);
		}

	}

	/**
	 * RemoteViews calls the setter by name: setImageAlpha from Jelly Bean on, setAlpha before it.
	 */
	public static final void setRemoteViewAlpha(RemoteViews view, int id,
			int alpha) {
		if (MusicUtils.hasJellyBean()) {
			view.setInt(id, "setImageAlpha", alpha);
		} else {
			view.setInt(id, "setAlpha", alpha);
		}
	}

	/**
	 * Scales only the HSV value by 0.8, so hue and saturation stay; white becomes grey at 204 per
	 * channel.
	 */
	public static int darkenColor(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] *= 0.8f; // value component
		color = Color.HSVToColor(hsv);
		return color;
	}

	/**
	 * Scales alpha and each RGB channel by level without clamping; level 0.5 on opaque red gives
	 * alpha 127 and red 127.
	 */
	public static int ColorForLevel(int color, float level) {
		return Color.argb((int) (255 * level),
				(int) (Color.red(color) * level),
				(int) (Color.green(color) * level),
				(int) (Color.blue(color) * level));
	}

	public static boolean isCyrillicLocale(Context c) {
		Locale cur = c.getResources().getConfiguration().locale;
		String LocaleName = cur.getLanguage();
		// Uses contains rather than equality, so any language code holding one of these substrings
		// also counts.
		return  LocaleName.contains("be") || 
				LocaleName.contains("ru") ||
				LocaleName.contains("uk");
	}

	/**
	 * Each download and stop helper only sends an intent to CoverArtWorkerService, where the
	 * action string selects the work.
	 */
	public static void StartDownLoadingCovers(Context context) {
		Intent intent = new Intent(context, CoverArtWorkerService.class);
		intent.setAction("com.ellevik.player.download_everything");
		context.startService(intent);
	}

	public static void StartDownLoadingArtists(Context context) {
		Intent intent = new Intent(context, CoverArtWorkerService.class);
		intent.setAction("com.ellevik.player.download_everythingart");
		context.startService(intent);
	}

	public static void DownloadAlbumCover(Context context, String Artist,
			String Album, String AlbumId) {
		Intent intent = new Intent(context, CoverArtWorkerService.class);
		intent.setAction("com.ellevik.player.download.this");
		// The extras name the album to fetch and its id.
		intent.putExtra("com.ellevik.player.download.artistname", Artist);
		intent.putExtra("com.ellevik.player.download.albumname", Album);
		intent.putExtra("com.ellevik.player.download.album_id_downloaded", AlbumId);
		context.startService(intent);
	}

	/**
	 * Version code of the installed cover downloader package, or 0 when it is not installed.
	 */
	public static final int getAlbumArtLoaderVersion(Context context) {
		int versionCode = 0;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					"com.ellevik.coverdownloader", 0);
			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionCode;
	}

	public static void StopDownLoadingCovers(Context context) {
		Intent intent = new Intent(context, CoverArtWorkerService.class);
		intent.setAction("com.ellevik.player.download.stop");
		context.startService(intent);
	}

	public static void StopDownLoadingArtists(Context context) {
		Intent intent = new Intent(context, CoverArtWorkerService.class);
		intent.setAction("com.ellevik.player.download.artstop");
		context.startService(intent);
	}
	
	public static View getActionBarAsView(Activity context) {
        // Looks up the platform's action bar container id by resource name in the android package;
        // the result is null when the decor view holds no such view.
        int action_bar_container = context.getResources().getIdentifier("action_bar_container", "id", "android");
        View action_bar_container_view = context.getWindow().getDecorView()
                .findViewById(action_bar_container);
        return action_bar_container_view;
    }



	/**
	 * Paints the content_main view white and returns the drawable that was set.
	 */
	public static final Drawable ThemeBackground(Activity activity) {
		
		Drawable bgdrawable = new ColorDrawable(Color.WHITE);
		View rootview = activity.findViewById(R.id.content_main);
		setBackgroundDrawableCompat(rootview, bgdrawable);
		return bgdrawable;
	}
	
}
