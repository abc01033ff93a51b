/*
 * Runs one tag edit off the main thread for an audio file given by a MediaStore id and a path.
 * doInBackground reads the file into an Mp3File and merges the new field values into its ID3v2
 * tag, creating a v2.4 tag if the file has none. It then either saves the file and asks for a
 * media scan or, when the file is unwritable or saving fails, writes the same fields into the
 * MediaStore row. The application context is held from construction until onPostExecute clears it,
 * and both the broadcast and updateMediaStore use it before then.
 */
package com.ellevik.player.mp3tags;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.ellevik.player.R;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.mp3agic.AbstractID3v2Tag;
import com.mpatric.mp3agic.ID3v1;
import com.ellevik.player.mp3agic.ID3v24Tag;
import com.ellevik.player.mp3agic.Mp3File;

import java.io.File;

/**
 * Applies the edited tag fields to an MP3 file's ID3v2 tag and drops any ID3v1 tag. If the file is
 * saved, the media scanner is asked to rescan it; if not, the fields are written into its
 * MediaStore row.
 */
public class TagsWorkerTask extends AsyncTask<String, Void, Void>{

	/**
	 * Edit values copied from the task parameters; null means leave that field as it is, while the
	 * MediaStore path treats an empty string as a request to clear the field.
	 */
	private String mPath;
	private String mID;
	private String mNewTitle;
	private String mNewAlbum;
	private String mNewArtist;
	private String mNewAlbumArtist;
	private String mNewComposer;
	private String mNewYear;
	private String mNewTrackNumber;
	private String mNewGenre;
	private String mNewComment;
	private String mNewLyrics;
	/**
	 * Set when the file is read; controls both the fallbacks from the v1 tag and that tag's
	 * removal.
	 */
	private boolean mHasV1;

	private final static  String BACKUP_EXTENSION = ".bak";
	private final static  String RETAG_EXTENSION = ".retag";
	private ID3v1 mV1Tag = null;
	private AbstractID3v2Tag mV2Tag = null;
	private Context mContext;

	public TagsWorkerTask(Context context) {
		// Only the application context is kept, so the task holds no reference to the caller's own
		// context.
		mContext = context.getApplicationContext();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		MusicUtils.showToast(mContext, R.string.working_tags);
	}
	
	@Override
	protected Void doInBackground(String... params) {
		// Parameters are positional: id, path, title, album, artist, album artist, composer, year,
		// track, genre, comment, lyrics; once id and path are non-null, all twelve are read, so a
		// shorter array throws ArrayIndexOutOfBoundsException.
		mID = params[0];
		mPath = params[1];
		if(mID == null || mPath == null){
			return null;
		}
		mNewTitle = params[2];
		mNewAlbum = params[3];
		mNewArtist = params[4];
		mNewAlbumArtist = params[5];
		mNewComposer = params[6];
		mNewYear = params[7];
		mNewTrackNumber = params[8];
		mNewGenre = params[9];
		mNewComment = params[10];
		mNewLyrics = params[11];

		
		// A file that cannot be opened or parsed yields null, and the task ends without touching
		// the MediaStore either.
		Mp3File musicFile = getFile(mPath);

		if(musicFile == null){
			return null;
		}

		mHasV1 = musicFile.hasId3v1Tag();
		if(mHasV1)
			mV1Tag = musicFile.getId3v1Tag();

		if(musicFile.hasId3v2Tag()){
			mV2Tag = (AbstractID3v2Tag) musicFile.getId3v2Tag();
		}else{
			// With no ID3v2 tag, a new v2.4 tag is attached to the file, so every setter below has
			// a target.
			mV2Tag = new ID3v24Tag();
			musicFile.setId3v2Tag(mV2Tag);
		}

		// With no new value, a field the v2 tag lacks is copied from the v1 tag, so that data
		// survives the v1 removal below; album artist, composer and lyrics have no such fallback
		// and change only when given.
		if(mNewTitle != null){
			mV2Tag.setTitle(mNewTitle);
		}else{
			if(mV2Tag.getTitle() == null && mHasV1){
				mV2Tag.setTitle(mV1Tag.getTitle());
			}
		}

		if(mNewAlbum != null){
			mV2Tag.setAlbum(mNewAlbum);
		}else{
			if(mV2Tag.getAlbum() == null && mHasV1){
				mV2Tag.setAlbum(mV1Tag.getAlbum());
			}
		}

		if(mNewArtist != null){
			mV2Tag.setArtist(mNewArtist);
		}else{
			if(mV2Tag.getArtist() == null && mHasV1){
				mV2Tag.setArtist(mV1Tag.getArtist());
			}
		}

		if(mNewAlbumArtist != null){
			mV2Tag.setAlbumArtist(mNewAlbumArtist);
		}

		if(mNewComposer != null){
			mV2Tag.setComposer(mNewComposer);
		}

		if(mNewYear != null){
			mV2Tag.setYear(mNewYear);
		}else{
			if(mV2Tag.getYear() == null && mHasV1){
				mV2Tag.setYear(mV1Tag.getYear());
			}
		}

		if(mNewTrackNumber != null){
			mV2Tag.setTrack(mNewTrackNumber);
		}else{
			if(mV2Tag.getTrack() == null && mHasV1){
				mV2Tag.setTrack(mV1Tag.getTrack());
			}
		}

		if(mNewGenre != null){
			// When setGenreDescriptionCorrect returns false, setGenreDescriptionAnyway is called
			// with the same text.
			if(!mV2Tag.setGenreDescriptionCorrect(mNewGenre)){
				mV2Tag.setGenreDescriptionAnyway(mNewGenre);
			}
		}else{
			// A v1 genre is carried over only when its code is not -1 and its description is not
			// "Unknown".
			if(mV2Tag.getGenreDescription() == null &&
					mHasV1 && mV1Tag.getGenre()!=-1 && 
					!mV1Tag.getGenreDescription().equals("Unknown")){
				mV2Tag.setGenreDescriptionCorrect(mV1Tag.getGenreDescription());
			}
		}

		if(mNewComment != null){
			mV2Tag.setComment(mNewComment);
		}else{
			if(mV2Tag.getComment() == null && mHasV1){
				mV2Tag.setComment(mV1Tag.getComment());
			}
		}

		if(mNewLyrics != null){
			mV2Tag.setLyrics(mNewLyrics);
		}

		// Removal comes after every fallback has read from mV1Tag.
		if(mHasV1){
			musicFile.removeId3v1Tag();
		}

		File f = new File(mPath).getAbsoluteFile();
		boolean canwr = f.canWrite();

		// Nothing is written and no scan is broadcast unless the file is writable; when the file
		// cannot be saved, the edits go into its media row instead.
		if(!canwr){
			Log.w("TagEditor", "Failed to save tags, the file is not writable");
			updateMediaStore();
		}else if(saveFile(musicFile)){
			// The scan broadcast lets the media database reread the rewritten tags from the file.
			File fl = new File(mPath);
			Uri uri = Uri.fromFile(fl.getAbsoluteFile());
			Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,uri);
			mContext.sendBroadcast(i);
		}else{
			updateMediaStore();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Drops the context reference once the work is done.
		mContext = null;
	}

	/**
	 * Writes the tagged copy to path + ".retag", moves the original to ".bak", renames the copy
	 * over the original, then deletes the backup. If the copy cannot take the original's name,
	 * the backup is moved back and false is returned.
	 */
	private boolean saveFile(Mp3File file) { 
		boolean result = false;
		try {
			File originalFile = new File(mPath);
			File backupFile = new File(mPath + BACKUP_EXTENSION);
			File retaggedFile = new File(mPath + RETAG_EXTENSION);
			// A leftover backup is removed first, so the original can be renamed to that name
			// below.
			if (backupFile.exists()) {
				backupFile.delete();
			}
			// The tagged copy goes to the retag path; the original is left untouched until the
			// renames.
			file.save(retaggedFile.getAbsolutePath());
			originalFile.renameTo(backupFile);
			if (retaggedFile.renameTo(originalFile)) {
				backupFile.delete();
				result = true;
			} else {
				backupFile.renameTo(originalFile);
			}
		} catch (Exception e) {
			// Any exception, including one from save, leaves result false, and the caller then
			// falls back to the MediaStore update.
			Log.w("TagEditor", "Failed to save tags, exeption occured " + e.getMessage());
		}
		return result;
	}

	/**
	 * Returns null instead of throwing when the file cannot be opened or parsed.
	 */
	private Mp3File getFile(String PathFrom){
		Mp3File result = null;
		try {
			result = new Mp3File(PathFrom);	
		} catch (Exception e) {
			Log.w("TagEditor", "Failed to get the file, exeption occured " + e.getMessage());
		}
		return result;
	}


	private void updateMediaStore(){
		Log.i("TagEditor", "While failed to save tags directly, updating mediastore");
		// The column order matters, because the values are read back by index 0 to 6.
		String[] ccols = new String[] { 
				MediaStore.Audio.Media.ALBUM , MediaStore.Audio.Media.ARTIST , MediaStore.Audio.Media.COMPOSER,
				MediaStore.Audio.Media.TITLE , MediaStore.Audio.Media.TRACK , MediaStore.Audio.Media.YEAR,
				MediaStore.Audio.Media.DISPLAY_NAME
		};

		String Album;
		String Artist;
		String Composer;
		String Title;
		String Track;
		String Year;
		String FileName;

		// If no row matches the id, there is nothing to update and the method returns.
		Cursor init = mContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
				ccols, "_id=?", new String[]{mID}, null);
		if (init != null && init.moveToFirst()) {
			Album = init.getString(0);
			Artist = init.getString(1);
			Composer = init.getString(2);
			Title = init.getString(3);
			Track = init.getString(4);
			Year = init.getString(5);
			FileName = init.getString(6);
			init.close();        		  
		}else{
			return;
		}

		// For each field, null keeps the row's value and an empty string clears it: the title
		// falls back to the display name, album, artist and composer become "<unknown>", and year
		// and track become null; genre, comment, lyrics and album artist are not written here.
		if(mNewTitle != null){
			if(mNewTitle.length() != 0){
				Title = mNewTitle;
			}else{
				Title = FileName;
			}
		}
		if(mNewAlbum != null){
			if(mNewAlbum.length() != 0){
				Album = mNewAlbum;
			}else{
				Album = "<unknown>";
			}
		}
		if(mNewArtist != null){
			if(mNewArtist.length() != 0){
				Artist = mNewArtist;
			}else{
				Artist = "<unknown>";
			}
		}
		if(mNewComposer != null){
			if(mNewComposer.length() != 0){
				Composer = mNewComposer;
			}else{
				Composer = "<unknown>";
			}
		}
		if(mNewYear != null){
			if(mNewYear.length() != 0){
				Year = mNewYear;
			}else{
				Year = null;
			}
		}
		if(mNewTrackNumber != null){
			if(mNewTrackNumber.length() != 0){
				Track = mNewTrackNumber;
			}else{
				Track = null;
			}
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.TITLE, Title);
		values.put(MediaStore.Audio.Media.ALBUM, Album);
		values.put(MediaStore.Audio.Media.ARTIST, Artist);
		values.put(MediaStore.Audio.Media.COMPOSER, Composer);
		values.put(MediaStore.Audio.Media.TRACK, Track);
		values.put(MediaStore.Audio.Media.YEAR, Year);        	
		// The update is limited to the single row with this id.
		mContext.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
				values, "_id=?", new String[]{mID});	
	}
}
