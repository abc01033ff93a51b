/*
 * Reads and writes settings in two stores. One is the default shared preferences; the other is a
 * private file named after the package, used by the getIntPref/setIntPref and
 * getStringPref/setStringPref pairs. A value written to one store is not visible through the
 * other's getters. The sort-order getters turn a stored numeric code string into a MediaStore
 * ORDER BY clause. Other getters turn stored codes into an orientation, layout ids, or a widget
 * style and alpha. Writes go through SharedPreferencesCompat.apply.
 */
package com.ellevik.player.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.ellevik.player.R;

public final class PrefsUtils {

    public static String getDefaultStringPref(Context context, String name, String def) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(name, def);
    }

    public static boolean getDefaultBoolPref(Context context, String name, boolean def) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(name, def);
    }

    public static void setDefaultBoolPref(Context context, String name, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(name, value);
        SharedPreferencesCompat.apply(ed);
    }

    /**
     * Reads the package-named private file, not the default store, so it pairs with setIntPref;
     * getDefaultIntPref does not see these values.
     */
    public static int getIntPref(Context context, String name, int def) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getInt(name, def);
    }

    public static int getDefaultIntPref(Context context, String name, int def) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(name, def);
    }

    public static String getStringPref(Context context, String name, String def) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString(name, def);
    }

    public static void setIntPref(Context context, String name, int value) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(name, value);
        SharedPreferencesCompat.apply(ed);
    }

    public static void setStringPref(Context context, String name, String value) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(name, value);
        SharedPreferencesCompat.apply(ed);
    }

    /**
     * Maps the "sonsorord" code, default "1" (title), to an ORDER BY string. For example, "4"
     * gives ARTIST_KEY,TITLE_KEY, so tracks sort by artist and then by title. Any code outside "1"
     * to "8" gives newest-added first.
     */
    public static String getSongSortOrder(Context context) {
        String sonsord = getDefaultStringPref(context, "sonsorord", "1");
        String Order;
        if (sonsord.equals("1"))
            Order = MediaStore.Audio.Media.TITLE_KEY;
        else if (sonsord.equals("2"))
            Order = MediaStore.Audio.Media.ARTIST_KEY;
        else if (sonsord.equals("3"))
            Order = MediaStore.Audio.Media.ALBUM_KEY;
        else if (sonsord.equals("4"))
            Order = MediaStore.Audio.Media.ARTIST_KEY + "," + MediaStore.Audio.Media.TITLE_KEY;
        else if (sonsord.equals("5"))
            Order = MediaStore.Audio.Media.ALBUM_KEY + "," + MediaStore.Audio.Media.TITLE_KEY;
        else if (sonsord.equals("6"))
            Order = MediaStore.Audio.Media.ALBUM_KEY + "," + MediaStore.Audio.Media.TRACK;
        else if (sonsord.equals("7"))
            Order = MediaStore.Audio.Media.ARTIST_KEY + "," + MediaStore.Audio.Media.ALBUM_KEY + "," + MediaStore.Audio.Media.TITLE_KEY;
        else if (sonsord.equals("8"))
            Order = MediaStore.Audio.Media.ARTIST_KEY + "," + MediaStore.Audio.Media.ALBUM_KEY + "," + MediaStore.Audio.Media.TITLE_KEY;
        else
            Order = MediaStore.Audio.Media.DATE_ADDED
                    + " DESC";
        return Order;
    }

    /**
     * Codes other than "1", "2" and "3" fall back to a raw "name" column rather than a MediaStore
     * constant.
     */
    public static String getArtistSortOrder(Context context) {
        String sonsord = getDefaultStringPref(context, "artsorord", "1");
        String Order;
        if (sonsord.equals("1"))
            Order = MediaStore.Audio.Artists.ARTIST_KEY;
        else if (sonsord.equals("2"))
            Order = MediaStore.Audio.Artists.NUMBER_OF_ALBUMS;
        else if (sonsord.equals("3"))
            Order = MediaStore.Audio.Artists.NUMBER_OF_TRACKS;
        else
            Order = "name";
        return Order;
    }

    /**
     * Codes "1" to "6" are mapped; anything else sorts by number of songs. Codes "2", "4" and "5"
     * use the media table's ARTIST_KEY constant inside the album ordering.
     */
    public static String getAlbumSortOrder(Context context) {
        String sonsord = getDefaultStringPref(context, "albsorord", "1");
        String Order;
        if (sonsord.equals("1"))
            Order = MediaStore.Audio.Albums.ALBUM_KEY;
        else if (sonsord.equals("2"))
            Order = MediaStore.Audio.Media.ARTIST_KEY;
        else if (sonsord.equals("3"))
            Order = MediaStore.Audio.Albums.LAST_YEAR;
        else if (sonsord.equals("4"))
            Order = MediaStore.Audio.Media.ARTIST_KEY + "," + MediaStore.Audio.Albums.ALBUM_KEY;
        else if (sonsord.equals("5"))
            Order = MediaStore.Audio.Media.ARTIST_KEY + "," + MediaStore.Audio.Albums.LAST_YEAR;
        else if (sonsord.equals("6"))
            Order = MediaStore.Audio.Albums.LAST_YEAR + "," + MediaStore.Audio.Albums.ALBUM_KEY;
        else
            Order = MediaStore.Audio.Albums.NUMBER_OF_SONGS;
        return Order;
    }

    /**
     * "2" orders by track number, "3" by the plain artist name rather than its key, and any code
     * past "3" by duration.
     */
    public static String getSongInAlbumSortOrder(Context context) {
        String sonsord = getDefaultStringPref(context, "siasorord", "1");
        String Order;
        if (sonsord.equals("1"))
            Order = MediaStore.Audio.Media.TITLE_KEY;
        else if (sonsord.equals("2"))
            Order = MediaStore.Audio.Media.TRACK;
        else if (sonsord.equals("3"))
            Order = MediaStore.Audio.Media.ARTIST;
        else
            Order = MediaStore.Audio.Media.DURATION;
        return Order;
    }

    /**
     * "2" orders by year and then album. Anything other than "1" or "2" orders by number of songs.
     */
    public static String getAlbumInArtistSortOrder(Context context) {
        String sonsord = getDefaultStringPref(context, "aiasorord", "1");
        String Order;
        if (sonsord.equals("1"))
            Order = MediaStore.Audio.Albums.ALBUM_KEY;
        else if (sonsord.equals("2"))
            Order = MediaStore.Audio.Albums.LAST_YEAR + "," + MediaStore.Audio.Albums.ALBUM_KEY;
        else
            Order = MediaStore.Audio.Albums.NUMBER_OF_SONGS;
        return Order;
    }

    /**
     * Stored in the package-named file, so getDefaulFolder returns null until this has been
     * called.
     */
    public static void setDefaulFolder(Context context, String path) {
        setStringPref(context, "ffdefaultfolder", path);
    }

    public static String getDefaulFolder(Context context) {
        return getStringPref(context, "ffdefaultfolder", null);
    }

    public static boolean openOnClick(Context context) {
        return getDefaultBoolPref(context, "open_on_click", false);
    }

    /**
     * "1" and any unknown code give SCREEN_ORIENTATION_UNSPECIFIED.
     */
    public static int getScreenOrientation(Context context) {
        String Preforient = getDefaultStringPref(context, "screen_orientation", "1");
        int orientation;
        if (Preforient.equals("2"))
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        else if (Preforient.equals("3"))
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        else if (Preforient.equals("4"))
            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        else
            orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        return orientation;
    }

    /**
     * params needs at least two slots. The style is stored as a string and parsed, so a
     * non-numeric value throws NumberFormatException.
     */
    public static void loadWidgetsParams(Context context,int[] params) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        params[0] = Integer.valueOf(prefs.getString("widgets_style", "1"));
        params[1] = calculateWidgetsAlpha(prefs.getInt("widgets_transparency", 0));
    }


    private final static int calculateWidgetsAlpha(int tr) {
        // tr is a percentage, and the int cast truncates. For example, tr = 40 gives 255 * 0.4 =
        // 102 and alpha 153. tr = 0 gives opaque 255, and any tr of 100 or more is capped at
        // transparency 255, giving alpha 0.
        int transparency = Math.min(255, (int) (255 * (tr * 1f / 100f)));
        return 255 - transparency;
    }

    /**
     * Light for every style except "2", including when the setting is unset.
     */
    public static boolean isWidgetsLight(Context context) {
        return getDefaultStringPref(context, "widgets_style", "1").equals("2") ? false : true;
    }

    /**
     * Same formula as calculateWidgetsAlpha, but reads the percentage itself from the default
     * store.
     */
    public final static int getWidgetsAlpha(Context context) {
        int transparency = Math.min(255, (int) (255 * (getDefaultIntPref(context, "widgets_transparency", 0) * 1f / 100f)));
        return 255 - transparency;
    }

    /**
     * Takes a numeric code, not a preference key. 2 gives the grid item, 3 the list item without
     * an image, and anything else the list item with an image view.
     */
    public static int getItemsLayoutStyle(int layout) {
        int layoutId;
        switch (layout){
            case 2:
                layoutId = R.layout.grid_track_item;
                break;
            case 3:
                layoutId = R.layout.track_list_item;
                break;
            default:
                layoutId = R.layout.track_list_item_image_view;
                break;
        }
        return layoutId;
    }

    /**
     * Defaults to "1"; Integer.valueOf throws NumberFormatException on a non-numeric stored value.
     */
    public static int getLayoutStyle(String which, Context context) {
        return Integer.valueOf(getDefaultStringPref(context,which, "1"));
    }

    /**
     * Same as getLayoutStyle, but defaults to "2".
     */
    public static int getAlbumLayoutStyle(String which, Context context) {
        return Integer.valueOf(getDefaultStringPref(context,which, "2"));
    }

}
