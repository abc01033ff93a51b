/*
 * Opens the library profile screen for an album, artist, album artist, playlist or genre, or the
 * search screen, by packing the item's type, id and names into Intent extras. Each profile target
 * has a five-argument form and a four-argument form. The five-argument form, before Lollipop,
 * posts the navigation 250 ms later on the clicked view and cancels that view's ripple first. The
 * four-argument form builds and fires the Intent. When profile animation is enabled in PrefsHolder
 * and a thumbnail view is given, the thumbnail's orientation, screen position and size go into
 * extras and the system transition is switched off; otherwise the normal transition runs.
 */
package com.ellevik.player.classes;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.ellevik.player.cache.ImageFetcher;
import com.ellevik.player.musiclibrary.profile.MusicLibraryProfileActivity;
import com.ellevik.player.search.SearchActivity;
import com.ellevik.player.settings.PrefsHolder;
import com.ellevik.player.uicomponents.drawables.RippleSelector;

public final class NavigationUtils {
    /**
     * On Lollipop and later the call goes straight through and v is not touched. On older versions
     * v must be non-null, because the work is posted to its message queue, and the Runnable holds
     * caller and iv until it runs.
     */
    public static void displayAlbum(final Activity caller, final String albumName,
                                    final String artistName,
                                    final String id, final ImageView iv, final View v) {
        if (Utils.hasLollipop()) {
            displayAlbum(caller, albumName, artistName, id, iv);
        } else {
            // The parameters are final because this anonymous Runnable captures them.
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RippleSelector.cancelRipple(v);
                    displayAlbum(caller, albumName, artistName, id, iv);
                }
            }, 250);
        }
    }

    /**
     * Album is the only profile that also sends the artist as "profilesubname" and the placeholder
     * id taken from iv. With a null iv, or with animation turned off in preferences, no anim_* or
     * placeholder extras are set and the ordinary transition runs.
     */
    public static void displayAlbum(final Activity caller, final String albumName, final String artistName,
                                    final String id, final ImageView iv) {
        Intent intent = new Intent(caller, MusicLibraryProfileActivity.class);
        intent.putExtra("content_type", "Album");
        intent.putExtra("contentid", id);
        intent.putExtra("profilename", albumName);
        intent.putExtra("profilesubname", artistName);
        // The preference is read on every call, so a change takes effect on the next tap.
        boolean shanim = PrefsHolder.getInstance(caller).enableProfileAnim();
        if (iv != null && shanim) {
            // Called only on the animated path, just before launching; the non-animated path
            // leaves it untouched.
            MusicUtils.setNavigatingInside();
            String plcid = ImageFetcher.extractPlcResid(iv);
            intent.putExtra("placeholder_id", plcid);
            // Recorded together with the coordinates below, which are measured in this
            // orientation.
            int orientation = caller.getResources().getConfiguration().orientation;
            intent.putExtra("anim_orientation", orientation);
            final int[] screenLocation = new int[2];
            // getLocationOnScreen fills [x, y] with the view's top-left corner in screen pixels.
            // For example, a 120 by 120 thumbnail at (40, 300) gives anim_bmleft 40, anim_bmtop
            // 300, anim_bmwidth 120 and anim_bmheight 120. Width and height are the laid-out size,
            // which is 0 before layout.
            iv.getLocationOnScreen(screenLocation);
            intent.putExtra("anim_bmleft", screenLocation[0]);
            intent.putExtra("anim_bmtop", screenLocation[1]);
            intent.putExtra("anim_bmwidth", iv.getWidth());
            intent.putExtra("anim_bmheight", iv.getHeight());
            // true switches off the system enter and exit animation for this launch.
            startActivity(caller, intent, true);
        } else
            startActivity(caller, intent, false);
    }

    /**
     * Same scheduling as the album form: immediate on Lollipop and later, otherwise posted 250 ms
     * later on v after cancelling its ripple.
     */
    public static void displayArtist(final Activity caller,final String artistName,final String id,final ImageView iv,final View v){
        if (Utils.hasLollipop()) {
            displayArtist(caller, artistName, id, iv);
        } else {
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RippleSelector.cancelRipple(v);
                    displayArtist(caller, artistName, id, iv);
                }
            }, 250);
        }
    }

    /**
     * Artist profile, built like the album one but with no sub-name and no placeholder id. The
     * same animation extras are added when iv is non-null and animation is enabled.
     */
    public static void displayArtist(final Activity caller, final String artistName, final String id, final ImageView iv) {
        Intent intent = new Intent(caller, MusicLibraryProfileActivity.class);
        intent.putExtra("content_type", "Artist");
        intent.putExtra("contentid", id);
        intent.putExtra("profilename", artistName);
        boolean shanim = PrefsHolder.getInstance(caller).enableProfileAnim();
        if (iv != null && shanim) {
            MusicUtils.setNavigatingInside();
            int orientation = caller.getResources().getConfiguration().orientation;
            intent.putExtra("anim_orientation", orientation);
            final int[] screenLocation = new int[2];
            iv.getLocationOnScreen(screenLocation);
            intent.putExtra("anim_bmleft", screenLocation[0]);
            intent.putExtra("anim_bmtop", screenLocation[1]);
            intent.putExtra("anim_bmwidth", iv.getWidth());
            intent.putExtra("anim_bmheight", iv.getHeight());
            startActivity(caller, intent, true);
        } else
            startActivity(caller, intent, false);
    }

    /**
     * Same delayed-dispatch wrapper, for album-artist profiles.
     */
    public static void displayAlbumArtist(final Activity caller,final String artistName,final String id,final ImageView iv,final View v){
        if (Utils.hasLollipop()) {
            displayAlbumArtist(caller, artistName, id, iv);
        } else {
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RippleSelector.cancelRipple(v);
                    displayAlbumArtist(caller, artistName, id, iv);
                }
            }, 250);
        }
    }

    /**
     * Identical to displayArtist except that content_type is "AlbumArtist".
     */
    public static void displayAlbumArtist(final Activity caller, final String artistName, final String id, final ImageView iv) {
        Intent intent = new Intent(caller, MusicLibraryProfileActivity.class);
        intent.putExtra("content_type", "AlbumArtist");
        intent.putExtra("contentid", id);
        intent.putExtra("profilename", artistName);
        boolean shanim = PrefsHolder.getInstance(caller).enableProfileAnim();
        if (iv != null && shanim) {
            MusicUtils.setNavigatingInside();
            int orientation = caller.getResources().getConfiguration().orientation;
            intent.putExtra("anim_orientation", orientation);
            final int[] screenLocation = new int[2];
            iv.getLocationOnScreen(screenLocation);
            intent.putExtra("anim_bmleft", screenLocation[0]);
            intent.putExtra("anim_bmtop", screenLocation[1]);
            intent.putExtra("anim_bmwidth", iv.getWidth());
            intent.putExtra("anim_bmheight", iv.getHeight());
            startActivity(caller, intent, true);
        } else
            startActivity(caller, intent, false);
    }

    /**
     * Same delayed-dispatch wrapper, for playlists.
     */
    public static void displayPlayList(final Activity caller, final String playlistName,
                                       final String id, final ImageView iv, final View v) {
        if (Utils.hasLollipop()) {
            displayPlayList(caller, playlistName, id, iv);
        } else {
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RippleSelector.cancelRipple(v);
                    displayPlayList(caller, playlistName, id, iv);
                }
            }, 250);
        }
    }

    /**
     * Playlist profile: id and name only, plus the animation extras under the same conditions as
     * the other profiles.
     */
    public static void displayPlayList(final Activity caller, final String playlistName,
                                       final String id, final ImageView iv) {
        Intent intent = new Intent(caller, MusicLibraryProfileActivity.class);
        intent.putExtra("content_type", "Playlist");
        intent.putExtra("contentid", id);
        intent.putExtra("profilename", playlistName);
        boolean shanim = PrefsHolder.getInstance(caller).enableProfileAnim();
        if (iv != null && shanim) {
            MusicUtils.setNavigatingInside();
            int orientation = caller.getResources().getConfiguration().orientation;
            intent.putExtra("anim_orientation", orientation);
            final int[] screenLocation = new int[2];
            iv.getLocationOnScreen(screenLocation);
            intent.putExtra("anim_bmleft", screenLocation[0]);
            intent.putExtra("anim_bmtop", screenLocation[1]);
            intent.putExtra("anim_bmwidth", iv.getWidth());
            intent.putExtra("anim_bmheight", iv.getHeight());
            startActivity(caller, intent, true);
        } else
            startActivity(caller, intent, false);
    }

    /**
     * Same delayed-dispatch wrapper, for genres.
     */
    public static void displayGenre(final Activity caller, final String genreName, final String id, final ImageView iv, final View v) {
        if (Utils.hasLollipop()) {
            displayGenre(caller, genreName, id, iv);
        } else {
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RippleSelector.cancelRipple(v);
                    displayGenre(caller, genreName, id, iv);
                }
            }, 250);
        }
    }

    /**
     * Genre profile, built the same way as the playlist one but with content_type "Genre".
     */
    public static void displayGenre(final Activity caller, final String genreName, final String id, final ImageView iv) {
        Intent intent = new Intent(caller, MusicLibraryProfileActivity.class);
        intent.putExtra("content_type", "Genre");
        intent.putExtra("contentid", id);
        intent.putExtra("profilename", genreName);
        boolean shanim = PrefsHolder.getInstance(caller).enableProfileAnim();
        if (iv != null && shanim) {
            MusicUtils.setNavigatingInside();
            int orientation = caller.getResources().getConfiguration().orientation;
            intent.putExtra("anim_orientation", orientation);
            final int[] screenLocation = new int[2];
            iv.getLocationOnScreen(screenLocation);
            intent.putExtra("anim_bmleft", screenLocation[0]);
            intent.putExtra("anim_bmtop", screenLocation[1]);
            intent.putExtra("anim_bmwidth", iv.getWidth());
            intent.putExtra("anim_bmheight", iv.getHeight());
            startActivity(caller, intent, true);
        } else
            startActivity(caller, intent, false);
    }

    /**
     * Plain search: an action string only, no extras, and the normal transition.
     */
    public static void openSearch(Activity caller) {
        Intent intent = new Intent(caller, SearchActivity.class);
        intent.setAction("do_srach");
        startActivity(caller, intent, false);
    }

    /**
     * Extended search sends the mode and the constraint as extras under the "do_srach_extended"
     * action.
     */
    public static void openExtendedSearch(Activity caller, String constraint, int mode) {
        Intent intent = new Intent(caller, SearchActivity.class);
        intent.setAction("do_srach_extended");
        intent.putExtra("extra_smode", mode);
        intent.putExtra("extra_sconstr", constraint);
        startActivity(caller, intent, false);
    }

    /**
     * Same as the three-argument form, with a folder path added as "search_folder".
     */
    public static void openExtendedSearch(Activity caller, String constraint, int mode, String folder) {
        Intent intent = new Intent(caller, SearchActivity.class);
        intent.setAction("do_srach_extended");
        intent.putExtra("extra_smode", mode);
        intent.putExtra("extra_sconstr", constraint);
        intent.putExtra("search_folder", folder);
        startActivity(caller, intent, false);
    }

    /**
     * Every launch in this class goes through here. When notransitions is true,
     * overridePendingTransition(0, 0) right after startActivity replaces both animations with
     * none; it has to follow the start call to apply to it.
     */
    private static void startActivity(Activity caller, Intent intent, boolean notransitions) {
        caller.startActivity(intent);
        if (notransitions)
            caller.overridePendingTransition(0, 0);
    }
}
