package com.ellevik.player.classes;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;

import com.ellevik.player.dialogs.PlaylistMemberContextDialog;

import java.io.File;

/**
 * Path helpers of the folder views. Paths have no trailing separator; the top folder is the
 * separator itself, which is its own parent and its own name.
 */
public final class FileFolderUtils {

    public static String getParentPath(String path) {
        int sep = path.lastIndexOf(File.separatorChar);
        return sep > 0 ? path.substring(0, sep) : File.separator;
    }

    /**
     * The last segment of the path: a file or folder name, never null.
     */
    public static String makeFileNameByPath(String path) {
        int sep = path.lastIndexOf(File.separatorChar);
        return sep < 0 || sep == path.length() - 1 ? path : path.substring(sep + 1);
    }

    /**
     * True only for direct children of parent; parent itself does not count.
     */
    public static boolean belongsToParentPath(String path, String parent) {
        return !path.equals(parent) && parent.equals(getParentPath(path));
    }

    /**
     * True when MediaStore knows tracks somewhere below the folder.
     */
    public static boolean IsdirMedia(Context context, String path) {
        Cursor c = MusicUtils.query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + " LIKE ? ESCAPE '\\'",
                new String[]{path.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + File.separator + "%"}, null);
        boolean result = false;
        if (c != null) {
            result = c.getCount() > 0;
            c.close();
        }
        return result;
    }

    /**
     * The context menu of one track, the one playlists use, with no list behind it. A track that
     * is gone from MediaStore gets no menu.
     */
    public static void ShowMusFileMenu(long audioId, FragmentActivity activity) {
        Cursor c = MusicUtils.query(activity, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.ARTIST}, MediaStore.Audio.Media._ID + "=?",
                new String[]{String.valueOf(audioId)}, null);
        if (c != null) {
            if (c.moveToFirst())
                PlaylistMemberContextDialog.newInstance(c.getString(0), String.valueOf(audioId),
                        c.getString(1), c.getString(2), false, 0, null)
                        .show(activity.getSupportFragmentManager(), "track_context_menu");
            c.close();
        }
    }
}
