/*
 * Holds the flat array of song and folder entries built by MusicTreeLoader and, after
 * listFilesForPath, the sorted entries that belong to one path. The full tree is fixed at
 * construction, while Folders and Files start as empty arrays that only listFilesForPath replaces.
 * root is the platform file separator and serves as the top-level path.
 */
package com.ellevik.player.musicfold;

import android.text.TextUtils;

import com.ellevik.player.classes.FileFolderUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class StorVol {
    final static String root = System.getProperty("file.separator");
    private MusFileFold[] Folders = new MusFileFold[0];
    private MusFileFold[] Files = new MusFileFold[0];
    private final MusFileFold[] mMusicTree;
    /**
     * Tree length cached for the loops below.
     */
    private final int NUM;

    StorVol(MusFileFold[] tree) {
        mMusicTree = tree;
        NUM = mMusicTree.length;
    }

    public boolean isRoot(String path) {
        return TextUtils.equals(root, path);
    }

    public MusFileFold[] getTree() {
        return mMusicTree;
    }

    public MusFileFold[] getFiles() {
        return Files;
    }

    public MusFileFold[] getFolders() {
        return Folders;
    }

    /**
     * Linear scan that returns true at the first non-folder entry belongsToParentPath accepts for
     * path; folder entries never count.
     */
    public boolean isPlayAblePath(String path) {
        boolean result = false;
        MusFileFold cur;
        for (int i = 0; i < NUM; i++) {
            cur = mMusicTree[i];
            if (FileFolderUtils.belongsToParentPath(cur.getFilePath(), path)
                    && !cur.isFolder()) {
                result = true;
                break;
            }
        }
        return result;
    }

    public static MusFileFold getRoot() {
        return new MusFileFold(root, root, root, -1, true);
    }

    /**
     * A null path falls back to the file separator, the same value as root.
     */
    void listFilesForPath(String path) {
        if (path == null)
            path = System.getProperty("file.separator");
        ArrayList<MusFileFold> folders = new ArrayList<MusFileFold>();
        ArrayList<MusFileFold> filse = new ArrayList<MusFileFold>();

        MusFileFold cur;
        for (int i = 0; i < NUM; i++) {
            cur = mMusicTree[i];
            if (FileFolderUtils.belongsToParentPath(cur.getFilePath(), path)) {
                if (cur.isFolder()) {
                    folders.add(cur);
                } else {
                    filse.add(cur);
                }
            }
        }
        // Each array is replaced only when its list is non-empty; otherwise it keeps its current
        // value, which on a fresh volume is the empty initial array. Both arrays are sorted with
        // MusFileFoldComparator.
        if (!folders.isEmpty()) {
            int focnt = folders.size();
            Folders = new MusFileFold[focnt];
            folders.toArray(Folders);
            Arrays.sort(Folders, new MusFileFold.MusFileFoldComparator());
        }
        if (!filse.isEmpty()) {
            int ficnt = filse.size();
            Files = new MusFileFold[ficnt];
            filse.toArray(Files);
            Arrays.sort(Files, new MusFileFold.MusFileFoldComparator());
        }
    }
}
