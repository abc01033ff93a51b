/*
 * Resolves colors, drawables, dimensions and booleans by name from a theme package chosen in
 * shared preferences, and applies them to activities, action bars, lists, tab strips and form
 * widgets. The constructor reads the package name from preferences, loads that package's Resources
 * through the PackageManager, and falls back to the app's own package and resources when loading
 * fails. The text and tint colors are resolved once at construction. Every later themeX or ThemeX
 * call applies them, or looks up names through the same getColor, getDrawable and
 * getDimensionPixelSize helpers, which return a default when the theme lacks the name.
 */
package com.ellevik.player.themes;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ellevik.player.R;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.classes.Utils;
import com.astuetz.PagerSlidingTabStrip;
import com.ellevik.player.uicomponents.drawables.RotatorBitmapDrawable;

import java.lang.reflect.Field;
import java.util.ArrayList;

/*
 * Themer class implements theming mechanism. Methods fall in three general
 * categories: getters/setters for resources, functions that deal with
 * specific components, functions that deal with screens.
 *
 * Resources are looked up in the selected theme package; default values
 * are used when the theme doesn't define them.
 */

public class Themer {

    /**
     * Implemented by components that can hand out a Themer instance, so callers can reach the
     * shared theming methods.
     */
    public static interface Themeable {
        public Themer getThemer();
    }

    // Constants
    public static final int defPrimColor = 0xFF263237;
    /**
     * Together with defPrimColor, these are the exact values ThemeTextViewComm compares with a
     * TextView's default text color to choose the primary, secondary or tertiary theme text color.
     */
    public static final int defSecColor = 0xDD263237;
    public static final int defTertColor = 0xCC263237;

    /**
     * Fallback package, used both as the preference default and when the stored package cannot be
     * loaded.
     */
    public static final String DEFAULT_PACKAGE = "com.ellevik.player";
    /**
     * Shared-preferences key under which the selected theme package name is stored.
     */
    public static final String PACKAGE_NAME = "theme_package_name";

    // Final fields (set in constructor)

    private final int SCREEN_DENCITY;
    private final PackageManager mPackageManager;
    private String mThemePackage;
    private final SharedPreferences mPreferences;

    /**
     * The app's own action_bar_dark color, used as the fallback by the one-argument getColor and
     * by the text and tint color lookups.
     */
    private final int mCurrentThemeColor;

    // Text color
    private final int mPrimaryTextColor;
    private final int mSecondaryTextColor;
    private final int mTertiaryTextColor;

    // Tint color (color for backgrounds of edittext, checkbox and other
    // components)
    private final int mTint;

    // Non-final fields, set in constructor
    private Resources mResources;
    /**
     * Read from the theme's "isDarkTheme" bool; it keeps its default false when the theme package
     * cannot be loaded.
     */
    private boolean mIsDark;

    // Constructor
    public Themer(Context context) {
        SCREEN_DENCITY = context.getResources().getDisplayMetrics().densityDpi;
        // Preferences must be set before the next line, since getThemePackageName reads from them.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mThemePackage = getThemePackageName();
        mPackageManager = context.getPackageManager();
        mCurrentThemeColor = context.getResources().getColor(R.color.action_bar_dark);

        try {
            // Fails with an exception when the stored package is not installed, which moves
            // execution to the fallback branch.
            mResources = mPackageManager.getResourcesForApplication(mThemePackage);
            mIsDark = getBoolean("isDarkTheme", false);
        } catch (Exception e) {
            // Persists the fallback so later Themer instances do not retry the package that
            // failed.
            setThemePackageName(DEFAULT_PACKAGE);
            mThemePackage = DEFAULT_PACKAGE;
            mResources = context.getResources();
        }

        // Resolved after the try/catch so the lookups use whichever Resources and package were
        // settled on; missing names give mCurrentThemeColor.
        mPrimaryTextColor = getColor("text_color_primary", mCurrentThemeColor);
        mSecondaryTextColor = getColor("text_color_secondary", mCurrentThemeColor);
        mTertiaryTextColor = getColor("text_color_tertiary", mCurrentThemeColor);

        mTint = getColor("tint", mCurrentThemeColor);
    }

    /**
     * Writes asynchronously through apply(); this instance keeps the resources it loaded, so only
     * a Themer built afterwards uses the new package.
     */
    public void setThemePackageName(String newPackage) {
        Editor editor = mPreferences.edit();
        editor.putString(PACKAGE_NAME, newPackage);
        editor.apply();
    }

    public final String getThemePackageName() {
        return mPreferences.getString(PACKAGE_NAME, DEFAULT_PACKAGE);
    }

    /**
     * Screen densityDpi, also passed to getDrawableForDensity so theme drawables match the
     * display.
     */
    public final int getDencity() {
        return SCREEN_DENCITY;
    }

    public final int getTertiaryTextColor() {
        return mTertiaryTextColor;
    }

    // GENERAL METHODS

    public int getColor(String resourceName) {
        int color;
        // getIdentifier returns 0 for a name the package lacks, and getColor(0) throws
        // NotFoundException, which selects mCurrentThemeColor.
        int resourceId = mResources.getIdentifier(resourceName, "color", mThemePackage);
        try {
            color = mResources.getColor(resourceId);
        } catch (NotFoundException e) {
            color = mCurrentThemeColor;
        }
        return color;
    }

    public Drawable getDrawable(String resourceName) {
        Drawable drawable = null;
        int resourceId = mResources.getIdentifier(resourceName, "drawable", mThemePackage);
        try {
            // A missing name resolves to id 0 and throws, so callers receive null and must handle
            // it.
            drawable = mResources.getDrawableForDensity(resourceId, SCREEN_DENCITY);
        } catch (NotFoundException e) {
            // The theme has no such drawable, return null
        }
        return drawable;
    }

    public Bitmap getBitmap(String resourceName) {
        Bitmap bitmap = null;
        Drawable d = getDrawable(resourceName);
        // instanceof is false for null, so a missing drawable or one that is not a BitmapDrawable
        // both yield a null bitmap.
        if (d instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) d).getBitmap();
        }
        return bitmap;
    }

    // Returns a color by resourceName, or defcolor if the theme doesn't define it
    public int getColor(String resourceName, int defcolor) {
        // Same lookup as the one-argument getColor, but the caller chooses the fallback, for
        // example Color.TRANSPARENT for tab underlines.
        int color = defcolor;
        int resourceId = mResources.getIdentifier(resourceName, "color", mThemePackage);
        try {
            color = mResources.getColor(resourceId);
        } catch (NotFoundException e) {
            // There is no color so use default
            color = defcolor;
        }
        return color;
    }

    public int getDimensionPixelSize(String resName, int def) {
        int ret = def;
        int resourceId = mResources.getIdentifier(resName, "dimen", mThemePackage);
        try {
            // Converts the dimension to whole pixels; when the theme lacks it, def is returned
            // unchanged, for example 0 for list divider heights.
            ret = mResources.getDimensionPixelSize(resourceId);
        } catch (NotFoundException e) {
            Log.d(getClass().getSimpleName(), "dimension");
        }
        return ret;
    }

    /**
     * Used by the constructor for "isDarkTheme"; returns def when the theme package has no such
     * bool.
     */
    public boolean getBoolean(String resName, boolean def) {
        boolean ret = def;
        int resourceId = mResources.getIdentifier(resName, "bool", mThemePackage);
        try {
            ret = mResources.getBoolean(resourceId);
        } catch (NotFoundException e) {
            Log.d(getClass().getSimpleName(), "dimension");
        }

        return ret;
    }

    // SCREEN METHODS

    public void themeWindowBackground(Activity activity) {
        // When the theme has no window_background, the decor view keeps its current background.
        Drawable backgroundDrawable = getDrawable("window_background");
        if (backgroundDrawable != null) {
            Utils.setBackgroundDrawableCompat(activity.getWindow().getDecorView(),
                    backgroundDrawable);
        }
    }

    public void themeWindowBackgroundComm(Activity activity) {
        Drawable mainBackground = getDrawable("window_background_common");
        if (mainBackground != null) {
            Utils.setBackgroundDrawableCompat(activity.getWindow().getDecorView(), mainBackground);
        }
    }

    public void themePagerStrip(PagerSlidingTabStrip strip) {
        // Uses the one-argument getColor, so a theme without this color gets mCurrentThemeColor
        // rather than transparent.
        strip.setBackgroundColor(getColor("tabs_background_color"));
        strip.setUnderlineColor(getColor("tabs_underline_color", Color.TRANSPARENT));
        // The divider deliberately reuses the underline color name, so both change together.
        strip.setDividerColor(getColor("tabs_underline_color", Color.TRANSPARENT));
        strip.setIndicatorColor(getColor("tabs_indicator_color", 0xBBFFFFFF));
        strip.setTextColor(getColor("tabs_text_color", 0xBBFFFFFF));
    }

    public void themeActionBar(ActionBar actionBar) {
        // Falls back to the app's own action bar color when the theme does not override it.
        int abColor = getColor("action_bar_dark", mCurrentThemeColor);
        actionBar.setBackgroundDrawable(new ColorDrawable(abColor));
    }

    public void themeActionBar(android.support.v7.app.ActionBar actionBar) {
        int abColor = getColor("action_bar_dark", mCurrentThemeColor);
        actionBar.setBackgroundDrawable(new ColorDrawable(abColor));
    }

    public void themeActionBarUp(ActionBar actionBar) {
        // Below Jelly Bean MR2 the themed "up" drawable is set as the bar icon; from MR2 on it
        // becomes the home-as-up indicator.
        if (!MusicUtils.hasJellyBeanMR2())
        {
            // No home-as-up indicator API, use the icon instead
            actionBar.setIcon(getDrawable("up"));
        } else {
            // Back button; hide the icon before Lollipop
            if (!Utils.hasLollipop())
                actionBar.setIcon(actionBar.getThemedContext().getResources().getDrawable(
                        R.drawable.one_px_transparent));

            actionBar.setHomeAsUpIndicator(getDrawable("up"));
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    public void themeToolbar(Toolbar toolbar) {
        toolbar.setNavigationIcon(getDrawable("up"));
    }

    public void themeActionBarUp(android.support.v7.app.ActionBar actionBar) {
        actionBar.setHomeAsUpIndicator(getDrawable("up"));
    }

    /**
     * Unlike the window methods, this sets the background even when the theme lacks the drawable,
     * passing null.
     */
    public void themeProfilePage(View view) {
        Drawable backgroundDrawable = getDrawable("base_theme_background_light");
        Utils.setBackgroundDrawableCompat(view, backgroundDrawable);
    }


    // TOOLBOX METHODS

    // Tint the drawable with the theme tint color.
    public void tintDrawable(Drawable d) {
        // SRC_IN keeps the drawable's alpha shape and replaces its color with mTint; the filter
        // changes the passed drawable itself.
        d.setColorFilter(mTint, Mode.SRC_IN);
    }

    // Methods to theme commonly used components.
    // By the id of the TextView (preference title or summary) or by its
    // default text color, the matching theme text color is assigned.
    // Must be called before the text color of the view is changed.
    public void ThemeTextViewPref(TextView textView) {
        // Preference rows use the framework title and summary ids; any other id falls through to
        // matching by default color.
        switch (textView.getId()) {
            case android.R.id.summary:
                textView.setTextColor(mSecondaryTextColor);
                break;
            case android.R.id.title:
                textView.setTextColor(mPrimaryTextColor);
                break;
            default:
                ThemeTextViewComm(textView);
                break;
        }
    }

    public void ThemeTextViewComm(TextView textView) {
        // Matches only exact ARGB values; a TextView whose default color is defSecColor gets
        // mSecondaryTextColor, and one whose color equals none of the three constants is left
        // alone.
        int textcol = textView.getTextColors().getDefaultColor();
        switch (textcol) {
            case defPrimColor:
                textView.setTextColor(mPrimaryTextColor);
                break;
            case defSecColor:
                textView.setTextColor(mSecondaryTextColor);
                break;
            case defTertColor:
                textView.setTextColor(mTertiaryTextColor);
                break;
            default:
                // Nothing so leave as it is
                break;
        }
    }

    public void ThemeEditTextCmpt(EditText editText) {

        // On Lollipop the background is replaced with a tinted material edit text drawable
        if (Utils.hasLollipop()) {
            Resources res = editText.getContext().getResources();

            // Loaded from the EditText's own context resources rather than the theme package, then
            // tinted with the theme tint.
            Drawable d = res.getDrawable(R.drawable.abc_edit_text_material);
            d.setColorFilter(mTint, PorterDuff.Mode.SRC_IN);
            editText.setBackground(d);
        } else {
            // Tints the existing background in place.
            editText.getBackground().setColorFilter(mTint, Mode.SRC_IN);
        }
        editText.setTextColor(mPrimaryTextColor);
    }

    public void ThemeEditTextComm(EditText editText) {
        Drawable backgroundDrawable = editText.getBackground();
        // Clearing first ensures a filter set by an earlier call does not remain; setColorFilter
        // then applies the tint.
        backgroundDrawable.clearColorFilter();
        backgroundDrawable.setColorFilter(mTint, Mode.SRC_IN);

    }

    /**
     * The caller supplies the button drawable; it is tinted before being installed, so the
     * caller's instance is changed.
     */
    public void ThemeCheckBox(CheckBox checkbox, Drawable d) {
        checkbox.setTextColor(mPrimaryTextColor);
        d.setColorFilter(mTint, Mode.SRC_IN);
        checkbox.setButtonDrawable(d);
    }

    public void ThemeSpinner(Spinner spinner, Drawable spinnerDrawable) {
        spinnerDrawable.setColorFilter(mTint, Mode.SRC_IN);
        Utils.setBackgroundDrawableCompat(spinner, spinnerDrawable);
    }

    /**
     * Both drawables are tinted, then installed, so the progress track and thumb share the theme
     * tint.
     */
    public void ThemeSeekBar(SeekBar seekbar, Drawable progress, Drawable thumb) {
        progress.setColorFilter(mTint, Mode.SRC_IN);
        thumb.setColorFilter(mTint, Mode.SRC_IN);
        seekbar.setProgressDrawable(progress);
        seekbar.setThumb(thumb);
    }

    public void themeOverFlow(Activity activity) {
        String overflow = activity.getString(R.string.marked_overflow);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        ArrayList<View> Views = new ArrayList<View>();
        // Finds views whose content description contains the marked_overflow string; only views
        // already attached to the decor can be found.
        decor.findViewsWithText(Views, overflow, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);

        if (Views.isEmpty())
            Log.d(getClass().getSimpleName(), "failed to find overflow");
        else {
            // The first match is cast to ImageButton and given the themed overflow icon.
            final ImageButton Overflow = (ImageButton) Views.get(0);
            Overflow.setImageDrawable(getDrawable("ic_overflow_white_16"));
        }
    }

    // Color changing for the pressed state
    public void themeListSelectorL(AbsListView view) {
        // Below Lollipop this does nothing, since RippleDrawable is not available.
        if (Utils.hasLollipop()) {
            // No content layer is given; the white ColorDrawable acts as the mask that bounds the
            // ripple to the item.
            RippleDrawable ripple = new RippleDrawable(ColorStateList.
                    valueOf(getColor("ripple_selector_color")), null, new ColorDrawable(Color.WHITE));
            // Drawing the selector on top keeps the ripple visible over item backgrounds.
            view.setDrawSelectorOnTop(true);
            view.setSelector(ripple);
        }
    }

    public void themeListView(ListView listView) {
        Drawable backgroundDrawable = getDrawable("base_theme_background_list");
        Utils.setBackgroundDrawableCompat(listView, backgroundDrawable);
        listView.setDivider(getDrawable("list_divider"));
        // A theme without list_divider_height gets a divider height of 0.
        listView.setDividerHeight(getDimensionPixelSize("list_divider_height", 0));

        // The fast scroll thumb comes from the app's resources and is tinted, so the theme only
        // controls its color.
        Drawable d = listView.getContext().getResources().getDrawable(R.drawable.fastscroll_thumb_mtrl_alpha);
        tintDrawable(d);
        themeFastScrollerThumb(listView, d);
    }

    /**
     * Same steps as themeListView but with the theme's queue background, divider and divider
     * height names.
     */
    public void themeListViewNp(ListView listView)
    {
        Drawable backgroundDrawable = getDrawable("queue_background_light");
        Utils.setBackgroundDrawableCompat(listView, backgroundDrawable);

        listView.setDivider(getDrawable("qlist_divider"));
        listView.setDividerHeight(getDimensionPixelSize("list_divider_height_np", 0));

        Drawable d = listView.getContext().getResources().getDrawable(R.drawable.fastscroll_thumb_mtrl_alpha);
        tintDrawable(d);
        themeFastScrollerThumb(listView, d);
    }

    public void themeListViewItemBg(View view) {
        Drawable backgroundDrawable = getDrawable("item_list_bg");
        Utils.setBackgroundDrawableCompat(view, backgroundDrawable);
    }

    /**
     * Uses the "song_list" drawable, so queue rows can look different from library rows themed by
     * themeListViewItemBg.
     */
    public void themeListViewItemBgNp(View view) {
        Drawable backgroundDrawable = getDrawable("song_list");
        Utils.setBackgroundDrawableCompat(view, backgroundDrawable);
    }

    /**
     * Convenience overload that builds the tinted default thumb and delegates to the two-argument
     * version.
     */
    public void themeFastScrollerThumb(final AbsListView listView)
    {
        Drawable d = listView.getContext().getResources().getDrawable(R.drawable.fastscroll_thumb_mtrl_alpha);
        tintDrawable(d);
        themeFastScrollerThumb(listView, d);
    }

    // Replaces the fast scroller thumb through reflection on the framework's private fields
    public void themeFastScrollerThumb(final AbsListView listView, final Drawable backgroundDrawable) {
        // A null drawable leaves the list untouched.
        if (backgroundDrawable != null) {
            try {
                Field f;
                Object scroller;

                // The framework's private fast scroller field has one name from Lollipop on and
                // another before it.
                if (Utils.hasLollipop()) {
                    f = AbsListView.class.getDeclaredField("mFastScroll");
                } else {
                    f = AbsListView.class.getDeclaredField("mFastScroller");
                }

                f.setAccessible(true);
                // Field.get on an instance field returns the list's scroller object, which the
                // next step reads through the field's declared type.
                scroller = f.get(listView);


                // From KitKat the thumb is an ImageView whose image is replaced; earlier the
                // scroller holds the thumb drawable directly and the field is overwritten.
                if (Utils.hasKitKat()) {
                    f = f.getType().getDeclaredField("mThumbImage");
                    f.setAccessible(true);
                    ImageView iv = (ImageView) f.get(scroller);
                    iv.setImageDrawable(backgroundDrawable);

                }
                else {
                    f = f.getType().getDeclaredField("mThumbDrawable");
                    f.setAccessible(true);
                    Drawable drawable = (Drawable) f.get(scroller);
                    f.set(scroller, backgroundDrawable);
                }
            } catch (Exception e) {
                // Any reflection failure is printed and ignored, so the list keeps its default
                // thumb.
                e.printStackTrace();
            }
        }
    }

    // MISC METHODS AND CLASSES

    public RotatorBitmapDrawable getQueueButton(Context context){
        Resources res = context.getResources();
        // Null when the theme has no bitmap named ic_ab_queue_enabled; it is passed to
        // RotatorBitmapDrawable as is.
        Bitmap Queueimage = getBitmap("ic_ab_queue_enabled");

        return new RotatorBitmapDrawable(res, Queueimage);
    }

    /**
     * Needs an activity whose layout contains pager, lib_content, np_bar and bottom_shadow;
     * themeLibrary does the same work under a view instead.
     */
    public void themeLibraryScreen(ActionBarActivity activity) {
        Drawable wbg = getDrawable("window_background");
        if (wbg != null) {
            // The pager background is set only when the theme defines window_background.
            final View cv = activity.findViewById(R.id.pager);
            Utils.setBackgroundDrawableCompat(cv, wbg);
        }

        // The content container takes the action bar color, falling back to mCurrentThemeColor.
        View cgc = activity.findViewById(R.id.lib_content);
        cgc.setBackgroundColor(getColor("action_bar_dark", mCurrentThemeColor));

        // Theme the bottom bar container
        View nb = activity.findViewById(R.id.np_bar);
        Drawable nbbg = getDrawable("bars_bottom_bg");
        Utils.setBackgroundDrawableCompat(nb, nbbg);

        // The bottom shadow image is set even when the theme has no such drawable.
        ImageView bs = (ImageView) activity.findViewById(R.id.bottom_shadow);
        Drawable bsd = getDrawable("shadow_bottom_light");
        bs.setImageDrawable(bsd);
    }

    /**
     * Looks the same four views up under the given view instead of the activity window.
     */
    public void themeLibrary(View content) {
        Drawable wbg = getDrawable("window_background");
        if (wbg != null) {
            final View cv = content.findViewById(R.id.pager);
            Utils.setBackgroundDrawableCompat(cv, wbg);
        }

        View cgc = content.findViewById(R.id.lib_content);
        cgc.setBackgroundColor(getColor("action_bar_dark", mCurrentThemeColor));

        // Theme the bottom bar container
        View nb = content.findViewById(R.id.np_bar);
        Drawable nbbg = getDrawable("bars_bottom_bg");
        Utils.setBackgroundDrawableCompat(nb, nbbg);

        ImageView bs = (ImageView) content.findViewById(R.id.bottom_shadow);
        Drawable bsd = getDrawable("shadow_bottom_light");
        bs.setImageDrawable(bsd);
    }

    /**
     * Themes the framework action bar and up indicator, then sets the dark or light base style
     * from mIsDark; setTheme affects only views inflated after it.
     */
    public void themePrefScreen(Activity activity) {
        themeActionBar(activity.getActionBar());
        themeActionBarUp(activity.getActionBar());
        if (mIsDark)
            activity.setTheme(R.style.BaseThemeDark);
        else
            activity.setTheme(R.style.BaseTheme);

    }

    /**
     * Picks BaseThemeDark or BaseTheme from mIsDark; call before inflating views that should use
     * the style.
     */
    public void setCommTheme(Activity activity) {
        if (mIsDark)
            activity.setTheme(R.style.BaseThemeDark);
        else
            activity.setTheme(R.style.BaseTheme);
    }

    /**
     * Reflects the theme's "isDarkTheme" bool, or false when the default package was used.
     */
    public boolean isThemeDark() {
        return mIsDark;
    }

    // Wraps the context with the dark or light base theme
    public Context makeThemedContext(Context context)
    {
        // Lets views inflated with the returned context use the matching dark or light base style
        // without changing the activity's theme.
        return new ContextThemeWrapper(context, mIsDark ? R.style.BaseThemeDark : R.style.BaseTheme);
    }
}
