/*
 * Loads the entries for a music folder browser in the background and keeps them current. An empty
 * path yields one entry per folder that holds music; any other path yields a ".." entry followed
 * by that folder's audio files. The loader caches the last list and delivers it again on restart.
 * From the first start until reset, a content observer on external audio marks the content changed
 * and causes a reload; onReset clears both the cache and the observer.
 */
package com.ellevik.player.musicfold;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.ellevik.player.classes.FileFolderUtils;
import com.ellevik.player.classes.MusicUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class MusFileFoldLoader extends AsyncTaskLoader<List<MusFileFold>>{

	/**
	 * The last delivered list, handed back on restart without a reload.
	 */
	private List<MusFileFold> mData;
	private MusicContentObserver mObserver;
	private String mPath;
	
	public MusFileFoldLoader(Context ctx, String path) {
		super(ctx);
		mPath = path;
	}
	
	@Override
	public List<MusFileFold> loadInBackground() {
		List<MusFileFold> result = new ArrayList<MusFileFold>();
		final String path = mPath;
		if(TextUtils.isEmpty(path))
			makeRootFolders(result);
		else
			listForFolder(result, path);
		return result;
	}
	


    private void makeRootFolders(List<MusFileFold> result){
    	
		String[] ccols = new String[] {             		
				MediaStore.Audio.Media._ID ,
				MediaStore.Audio.Media.DATA
		};
		// Only rows with a non-empty path that are flagged as music are used.
		Cursor cursor = MusicUtils.query(getContext(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				ccols, MediaStore.Audio.Media.DATA + " NOT NULL "
						+ " AND " + MediaStore.Audio.Media.DATA + " != ''"
						+ " AND " + MediaStore.Audio.Media.IS_MUSIC+"=1", null, null);
		
		// If the loader was reset during the query, the cursor is closed and the result stays
		// empty.
		if (isReset() && cursor != null) {
			cursor.close();
			cursor = null;
		}
		if(cursor != null ){
			if(cursor.moveToFirst()){			
				// Each parent folder is added once; its entry takes the audio id of the first row
				// the cursor returns for it, the folder's parent as its display path and a name
				// from makeFileNameByPath.
				HashSet<String> seenFolds = new HashSet<String>();
				String Filepath, path;
				do{
					Filepath = cursor.getString(1);
					path = FileFolderUtils.getParentPath(Filepath);
					if(!seenFolds.contains(path)){
						seenFolds.add(path);
						result.add(new MusFileFold(path,
								FileFolderUtils.getParentPath(path),
								FileFolderUtils.makeFileNameByPath(path), cursor.getLong(0), true));
					}
				}while(cursor.moveToNext());
		}
			cursor.close();
		}
		if(!result.isEmpty())
			Collections.sort(result, new MusFileFold.MusFileFoldComparator());
		
	}
    
    private void listForFolder(List<MusFileFold> result,String Folderpath){

		String[] ccols = new String[] {             		
				MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA
		};
		// The LIKE prefix match returns the whole subtree under the folder; the filter below keeps
		// only the paths that belongsToParentPath accepts for this folder.
		Cursor cursor = MusicUtils.query(getContext(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ccols, MediaStore.Audio.Media.DATA + " LIKE ?"
				,new String[]{Folderpath+"%"}, null);
		
		if (isReset() && cursor != null) {
			cursor.close();
			cursor = null;
		}
	
		
		// The ".." entry with audio id -1 always comes first, even when the query returns nothing.
		result.add(new MusFileFold("..",
				"..",
				"..",-1,true));
		String path;
		if(cursor != null ){
			if(cursor.moveToFirst()){
				List<MusFileFold> musfiles = new ArrayList<MusFileFold>();
				do {
					path = cursor.getString(1);
					if(!TextUtils.isEmpty(path) && FileFolderUtils.belongsToParentPath(path,Folderpath))
						musfiles.add(new MusFileFold(path,
								FileFolderUtils.makeFileNameByPath(Folderpath),
								FileFolderUtils.makeFileNameByPath(path),cursor.getLong(0), false));
				}
				while(cursor.moveToNext());
				if(!musfiles.isEmpty()){
					// Only the files are sorted, so ".." stays at the top.
					Collections.sort(musfiles, new MusFileFold.MusFileFoldComparator());
					result.addAll(musfiles);
				}
			}
			cursor.close();
		}
		
	}
    



	@Override
	public void deliverResult(List<MusFileFold> data) {	
		// Data that arrives after a reset is dropped.
		if (isReset()) {
			// loader was reset: discard the data
			releaseResources(data);
			return;
		}
		List<MusFileFold> oldData = mData;
		mData = data;
		if (isStarted())
			super.deliverResult(data);
		// The replaced list is released only after the new one is delivered, and never when the
		// same list is passed again.
		if (oldData != null && oldData != data)
			releaseResources(oldData);

	}

	@Override
	protected void onStartLoading() {
		if (mData != null)
			deliverResult(mData);
		// The observer is created once and stays registered until onReset, including while the
		// loader is stopped.
		if (mObserver == null) {			
			mObserver = new MusicContentObserver();
			getContext().getContentResolver().registerContentObserver(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					true,mObserver);
		}
		// takeContentChanged picks up a change that was seen while the loader was stopped.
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
		// A reset cancels any load, drops the cache and unregisters the observer, so the next
		// start registers a new observer and reloads.
		onStopLoading();
		if (mData != null) {
			releaseResources(mData);
			mData = null;
		}
		if (mObserver != null) {
			getContext().getContentResolver().unregisterContentObserver(
					mObserver);
			mObserver = null;		
		}

	}

	@Override
	public void onCanceled(List<MusFileFold> data) {
		super.onCanceled(data);
		releaseResources(data);
	}

	/**
	 * Entries hold no cursors or handles, so releasing only drops the cached reference when it is
	 * that list.
	 */
	private void releaseResources(List<MusFileFold> data) {
		if (data == mData)
			mData = null;  		
	}
    
	

	private class MusicContentObserver extends ContentObserver {

		public MusicContentObserver(Handler handler) {
			super(handler);
		}

		public MusicContentObserver() {
			// The main looper handler makes onChange run on the main thread.
			this(new Handler(Looper.getMainLooper()));
		}

		@Override
		public void onChange(boolean selfChange) {
			// onContentChanged reloads at once when the loader is started; otherwise the change is
			// remembered for the next onStartLoading.
			onContentChanged();
		}
	}
}
