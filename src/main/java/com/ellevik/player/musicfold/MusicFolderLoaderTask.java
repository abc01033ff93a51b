/*
 * Collects the MediaStore audio ids for a folder in the background and passes them to MusicUtils.
 * Without subfolders, it keeps the files that belongsToParentPath accepts for the folder, sorted
 * by file name. With subfolders, it takes every audio row whose path lies under the folder. Unless
 * the task is cancelled, onPostExecute clamps the start position and then, by mode, plays the list
 * from that position, schedules it or adds it to the current playlist.
 */
package com.ellevik.player.musicfold;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.ellevik.player.classes.FileFolderUtils;
import com.ellevik.player.classes.MusicUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MusicFolderLoaderTask extends AsyncTask<Void, Void, long[]> {

	/**
	 * These are the mode values for onPostExecute; any value other than PLAY and SHEDULE adds the
	 * songs to the current playlist.
	 */
	final static public int PLAY = 0, ADDTOQUEUE = 1,SHEDULE=2;
	
	private final Context mContext;
	private  String mCurrentFolder;
	private  int mCurrentmode;
	private int mPosition;
	private boolean mLoadSubs = false;


	public MusicFolderLoaderTask(Context context, String folder, int mode,int position, boolean subs) {		
		mContext = context;
		this.mCurrentFolder = folder;
		this.mCurrentmode = mode;
		this.mPosition = position; 
		this.mLoadSubs = subs;
	}
	/**
	 * Defaults to the folder alone, without its subfolders.
	 */
	public MusicFolderLoaderTask(Context context, String folder, int mode,int position){
		this(context,folder,mode,position,false);
	}


	@Override
	protected long[] doInBackground(Void... params) {
		final String path = mCurrentFolder;
		final long [] songlist;
		if(this.mLoadSubs){
			songlist = listForFolderAndSubs(path);
		}else{
			final ArrayList<MusFileFold> songs = new ArrayList<MusFileFold>();
			listForFolder(songs, path);
			final int cnt = songs.size();
			songlist = new long[cnt];
			// Ids are copied in sorted order, so playback follows the file names.
			for(int i=0;i<cnt;i++)
				songlist[i]=songs.get(i).getAudioId();			
		}
		return songlist;
	}

	@Override
	protected void onPostExecute(long[] result) {
		super.onPostExecute(result);
		if(!isCancelled()){

			// A position past the end moves to the last song; for example, position 5 with 3 songs
			// becomes 2, and an empty list gives -1.
			if(mPosition > result.length-1)
				this.mPosition = result.length -1;    
			if(mCurrentmode == PLAY)
				MusicUtils.playAll(mContext, result, mPosition);
			else if(mCurrentmode == SHEDULE)
				MusicUtils.shedulePlayback(mContext, result);
			else
				MusicUtils.addToCurrentPlaylist(mContext, result);
		}			
	}



	private long[] listForFolderAndSubs(String Folderpath){
		// Stays empty when the query returns no cursor or the task was cancelled while it ran.
		long[] result = new long[0];	
		String[] ccols = new String[] {             		
				MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA
		};
		// Prefix match on the folder and its separator, so "/music/rock" leaves out
		// "/music/rockabilly/x.mp3"; the folder's own '%' and '_' are escaped.
		String folder = Folderpath.endsWith(File.separator) ? Folderpath : Folderpath + File.separator;
		String likestatement = MediaStore.Audio.Media.DATA + " LIKE ? ESCAPE '\\' AND " + 
				MediaStore.Audio.Media.DATA + " != ''" + 
				" AND " + MediaStore.Audio.Media.DATA + " NOT NULL ";
		Cursor cursor = MusicUtils.query(mContext,
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,ccols, likestatement,
				new String[]{folder.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")+"%"}, null);
		if (isCancelled() && cursor != null) {
			cursor.close();
			cursor = null;
		}
		if(cursor != null ){
			// The rows keep the provider's order, since no sort order is requested.
			final int cnt = cursor.getCount();	
			result= new long[cnt];
			for(int i=0;i<cnt;i++){
				cursor.moveToPosition(i);
				result[i]=cursor.getLong(0);
			}
			cursor.close();
		}	
		return result;

	}




	private void listForFolder(List<MusFileFold> result,String Folderpath){

		String[] ccols = new String[] {             		
				MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA
		};
		// The prefix query also returns rows in subfolders; belongsToParentPath decides which rows
		// are kept.
		Cursor cursor = MusicUtils.query(mContext, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ccols, MediaStore.Audio.Media.DATA + " LIKE ?"
				,new String[]{Folderpath+"%"}, null);


		if (isCancelled() && cursor != null) {
			cursor.close();
			cursor = null;
		}
		String path;
		if(cursor != null ){
			if(cursor.moveToFirst()){				
				do {
					path = cursor.getString(1);
					// Here the display path is the folder path itself.
					if(!TextUtils.isEmpty(path) && FileFolderUtils.belongsToParentPath(path,Folderpath))
						result.add(new MusFileFold(path,
								Folderpath,
								FileFolderUtils.makeFileNameByPath(path),cursor.getLong(0), false));
				}
				while(cursor.moveToNext());
				if(!result.isEmpty()) 
					Collections.sort(result, new MusFileFold.MusFileFoldComparator());

			}				
			cursor.close();		
		}	
	}


    
}
