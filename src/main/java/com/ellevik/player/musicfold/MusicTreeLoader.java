/*
 * Builds, off the main thread, a StorVol from the audio files in the external media store plus
 * folder entries for the folders above them, then narrows it to the entries under one parent
 * folder. loadInBackground reuses the tree given to the constructor when there is one; otherwise
 * listSongs queries the media store and makeFsForSongs with restoreParents adds the folder
 * entries. A content observer registered in onStartLoading drops that cached tree when media
 * changes, so the next load rebuilds it from the store. mData holds the last delivered volume and
 * is cleared by deliverResult, onCanceled and onReset. The static helpers build folder entries
 * from an item's display path or from the saved default folder.
 */
package com.ellevik.player.musicfold;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore.Audio.Media;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.ellevik.player.classes.FileFolderUtils;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.classes.PrefsUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class MusicTreeLoader extends AsyncTaskLoader<StorVol> {

    private MusicContentObserver mObserver;
    /**
     * Prebuilt tree reused instead of querying the media store; onContentChanged sets it to null
     * so later loads re-query.
     */
    private MusFileFold[] mTree;
    private StorVol mData;
    /**
     * Folder whose children are listed after loading; null means the root.
     */
    private MusFileFold mParent;

    public MusicTreeLoader(Context ctx, MusFileFold[] tree, MusFileFold parent) {
        super(ctx);
        mParent = parent;
        mTree = tree;
    }

    @Override
    public StorVol loadInBackground() {
        String parentPath = null;
        if (mParent != null) {
            parentPath = mParent.getFilePath();
        }
        MusFileFold[] tree = mTree;
        StorVol result;
        if (tree != null) {
            result = new StorVol(tree);
        } else {
            result = makeVolume();
        }

        // makeVolume returns null when no song has a path, and a reset loader throws its work
        // away; otherwise the volume's Folders and Files are filled for the parent path,
        // defaulting to root.
        if (result == null || isReset()) {
            result = null;
        } else {
            if (parentPath == null)
                parentPath = StorVol.root;
            result.listFilesForPath(parentPath);
        }
        return result;
    }

    private StorVol makeVolume() {
        List<MusFileFold> result = new ArrayList<MusFileFold>();
        listSongs(result);
        StorVol vol = null;
        if (!result.isEmpty()) {
            MusFileFold[] fs = makeFsForSongs(result);
            vol = new StorVol(fs);
        }
        return vol;
    }

    private void listSongs(List<MusFileFold> result) {
        // Column 0 is the id and column 1 the file path, matching getLong(0) and getString(1)
        // below.
        String[] ccols = new String[]{Media._ID, Media.DATA};
        Cursor cursor = MusicUtils.query(getContext(), Media.EXTERNAL_CONTENT_URI, ccols, null,
                null, null);
        // A reset during the query closes the cursor and lists nothing, so makeVolume then returns
        // null.
        if (isReset() && cursor != null) {
            cursor.close();
            cursor = null;
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String path = cursor.getString(1);
                    // Rows with a null or empty path are skipped, so the song list can be shorter
                    // than the cursor.
                    if (!TextUtils.isEmpty(path)) {
                        result.add(new MusFileFold(path, FileFolderUtils.getParentPath(path),
                                FileFolderUtils.makeFileNameByPath(path), cursor.getLong(0), false));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    private MusFileFold[] makeFsForSongs(final List<MusFileFold> songs) {
        // seenPaths stops restoreParents from building a second entry for a folder path already
        // handled, so folders gets one entry per distinct path.
        HashSet<String> seenPaths = new HashSet<String>();
        int cnt = songs.size();
        MusFileFold[] musF = new MusFileFold[cnt];
        songs.toArray(musF);
        HashSet<MusFileFold> folders = new HashSet<MusFileFold>();
        for (int i = 0; i < cnt; i++) {
            restoreParents(seenPaths, folders, musF[i]);
        }

        // Songs take indices 0 to cnt-1 and folders follow in HashSet order; e.g. 3 songs whose
        // folder chains give 4 distinct paths make an array of 7 with folders at 3 to 6. Order
        // does not matter because listFilesForPath sorts its results.
        final int total = folders.size() + cnt;
        final MusFileFold[] result = new MusFileFold[total];
        System.arraycopy(musF, 0, result, 0, cnt);
        Iterator<MusFileFold> fIter = folders.iterator();
        while (fIter.hasNext()) {
            result[cnt] = fIter.next();
            cnt++;

        }
        return result;
    }

    private void restoreParents(HashSet<String> seenPaths, HashSet<MusFileFold> folders,
            MusFileFold current) {
        // Walks upward from current's display path, one recursion per new path, and stops at the
        // first path already seen, so folders shared by many songs are built once and the
        // recursion depth is at most the path depth.
        String folder = current.getDisplayPath();
        if (!seenPaths.contains(folder)) {
            seenPaths.add(folder);
            // Folder entries carry id -1 and the folder flag set.
            MusFileFold parent = new MusFileFold(folder, FileFolderUtils.getParentPath(folder),
                    FileFolderUtils.makeFileNameByPath(folder), -1, true);
            folders.add(parent);
            restoreParents(seenPaths, folders, parent);
        }
    }

    @Override
    public void deliverResult(StorVol data) {
        if (isReset()) {
            // A result came in after the loader was reset
            releaseResources(data);
            return;
        }
        // mData is swapped before delivery so the old volume is released only after the new one
        // has gone out.
        StorVol oldData = mData;
        mData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        // The identity check keeps onStartLoading's redelivery of mData from releasing the volume
        // it just delivered.
        if (oldData != null && oldData != data) {
            releaseResources(oldData);
        }
    }

    @Override
    protected void onStartLoading() {
        // A cached volume is handed over at once when loading restarts.
        if (mData != null) {
            deliverResult(mData);
        }
        // Registered only once and kept until onReset; its Handler uses the main looper, so
        // onChange runs on the main thread.
        if (mObserver == null) {
            mObserver = new MusicContentObserver();
            getContext().getContentResolver().registerContentObserver(
                    Media.EXTERNAL_CONTENT_URI, true, mObserver);
        }
        // Reloads when content changed while stopped or when nothing is cached yet.
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();

        if (mData != null) {
            releaseResources(mData);
            mData = null;
        }

        if (mObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }

    }

    @Override
    public void onContentChanged() {
        // Without clearing mTree the next loadInBackground would rebuild from the stale tree given
        // to the constructor.
        mTree = null;
        super.onContentChanged();
    }

    @Override
    public void onCanceled(StorVol data) {
        super.onCanceled(data);
        // releaseResources clears mData only when it is this same volume.
        releaseResources(data);
    }

    private void releaseResources(StorVol data) {
        if (data == mData)
            mData = null;
    }

    private class MusicContentObserver extends ContentObserver {

        public MusicContentObserver(Handler handler) {
            super(handler);
        }

        public MusicContentObserver() {
            this(new Handler(Looper.getMainLooper()));
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }

    }

    /**
     * A null or root item gives a root entry whose three strings are all root; any other item
     * gives a folder entry built from its display path.
     */
    public static final MusFileFold getParent(MusFileFold fold) {
        MusFileFold parent;
        if (fold == null || StorVol.root.equals(fold.getDisplayPath()))
            parent = new MusFileFold(StorVol.root, StorVol.root, StorVol.root, -1, true);
        else {
            String path = fold.getDisplayPath();
            parent = new MusFileFold(path, FileFolderUtils.getParentPath(path),
                    FileFolderUtils.makeFileNameByPath(path), -1, true);
        }
        return parent;
    }

    /**
     * Returns a folder entry for the saved default folder only when a path is stored and
     * IsdirMedia accepts it, else null; a null parent makes loadInBackground list the root.
     */
    public static final MusFileFold restorePrefs(Context c) {
        String path = PrefsUtils.getDefaulFolder(c);
        MusFileFold fold;
        if (path != null && FileFolderUtils.IsdirMedia(c, path))
            fold = new MusFileFold(path, FileFolderUtils.getParentPath(path),
                    FileFolderUtils.makeFileNameByPath(path), -1, true);
        else
            fold = null;
        return fold;
    }
}
