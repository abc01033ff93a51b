/*
 * Immutable entry for the folder browser, describing either a folder or an audio file by its real
 * path, display path, display name, audio id and folder flag. The nested comparator orders entries
 * by display name, ignoring case.
 */
package com.ellevik.player.musicfold;

import java.util.Comparator;

public class MusFileFold {
	
private final boolean mIsFolder;
private final String mDisplayName;
private final String mDisplayPath;
private final String mRealPath;
/**
 * Holds -1 for the ".." entry the loader builds.
 */
private final long mAudioId;
public MusFileFold(String realpath, String DisplayPath,
String DisplayName,	long audioId,boolean isFolder) {
	mRealPath = realpath;
	mDisplayPath = DisplayPath;
	mDisplayName = DisplayName;
	mAudioId = audioId;
	mIsFolder = isFolder;
}

public final long getAudioId() {
	return mAudioId;
}

public String getName() {
	return mDisplayName;
}

public String getDisplayPath() {
	return mDisplayPath;
}

public String getFilePath() {
	return mRealPath;
}

public boolean isFolder() {
	return mIsFolder;
}
public static final class MusFileFoldComparator
implements Comparator<MusFileFold>{
	@Override
	public int compare(MusFileFold f1, MusFileFold f2) {        

		return f1.getName().compareToIgnoreCase(f2.getName());
	}     
}

}
