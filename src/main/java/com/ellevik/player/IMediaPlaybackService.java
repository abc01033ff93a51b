package com.ellevik.player;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * What the UI asks of MediaPlaybackService through MusicUtils.sService. The service hands out a
 * local Binder implementing it. Queue positions index getQueue(), which is the enqueued list while
 * isQueueOverriden() is true and the normal queue otherwise.
 */
public interface IMediaPlaybackService extends IInterface {
	/** Replaces the queue with list and loads position; play() starts it. */
	void open(long[] list, int position) throws RemoteException;
	/** action is MediaPlaybackService.NOW, NEXT or LAST. */
	void enqueue(long[] list, int action) throws RemoteException;
	/** Plays list now, ahead of the queue, which resumes when the list ends or is skipped. */
	void shedule(long[] list) throws RemoteException;
	boolean isQueueOverriden() throws RemoteException;
	void skipEnqueued() throws RemoteException;
	long[] getQueue() throws RemoteException;
	int getQueuePosition() throws RemoteException;
	/** Jumps to index and plays it. */
	void setQueuePosition(int index) throws RemoteException;
	/** Moves the entry at index to play right after the current track. */
	void setNextTrack(int index) throws RemoteException;
	void moveQueueItem(int from, int to) throws RemoteException;
	/** Removes the entries first..last (inclusive) and returns how many went. */
	int removeTracks(int first, int last) throws RemoteException;
	/** Removes every entry holding this audio id and returns how many went. */
	int removeTrack(long id) throws RemoteException;
	/** Clears the normal queue; an enqueued list that is playing goes on. */
	void clearQueue() throws RemoteException;
	boolean isPlaying() throws RemoteException;
	void stop() throws RemoteException;
	void pause() throws RemoteException;
	void play() throws RemoteException;
	void prev() throws RemoteException;
	void next() throws RemoteException;
	long duration() throws RemoteException;
	long position() throws RemoteException;
	long seek(long pos) throws RemoteException;
	String getTrackName() throws RemoteException;
	String getAlbumName() throws RemoteException;
	long getAlbumId() throws RemoteException;
	String getArtistName() throws RemoteException;
	long getArtistId() throws RemoteException;
	long getAudioId() throws RemoteException;
	String getPath() throws RemoteException;
	/** 0 off, 1 on, 2 auto (random tracks from the whole library). */
	void setShuffleMode(int mode) throws RemoteException;
	int getShuffleMode() throws RemoteException;
	/** 0 none, 1 current track, 2 all. */
	void setRepeatMode(int mode) throws RemoteException;
	int getRepeatMode() throws RemoteException;
	int getAudioSessionId() throws RemoteException;
	boolean getFloatingMode() throws RemoteException;
	void toggleFloatingMode() throws RemoteException;
	/** Remaining ms of the sleep timer, 0 when none runs. */
	int getSleepTime() throws RemoteException;
	boolean getTimerEndmode() throws RemoteException;
	/** ms of 0 cancels; untilEnd lets the current track finish when the time is up. */
	void SetSleepTimer(int ms, boolean untilEnd) throws RemoteException;
	void setTimerEndmode(boolean untilEnd) throws RemoteException;
}
