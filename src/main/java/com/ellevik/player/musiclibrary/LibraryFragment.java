package com.ellevik.player.musiclibrary;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Base of the library pages. It registers itself with its MusicServiceActivity once created, so
 * subclasses receive the service and broadcast callbacks, and it keeps the flag the activity sets
 * while the player covers the library. Fragment.isVisible() is final, hence isThisVisible().
 */
public abstract class LibraryFragment extends Fragment implements
		MusicServiceActivity.MusicEventListener {

	// Pages never told otherwise show their data.
	private boolean mIsVisible = true;

	/**
	 * Called by the activity before onCreate too, so it only stores the flag.
	 */
	public void setVisible(boolean isVisible) {
		mIsVisible = isVisible;
	}

	public boolean isThisVisible() {
		return mIsVisible;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// After onCreate, since registering may call dispatchServiceBound at once.
		if (getActivity() instanceof MusicServiceActivity)
			((MusicServiceActivity) getActivity()).registerMusicListener(this);
	}

	@Override
	public void onDestroy() {
		if (getActivity() instanceof MusicServiceActivity)
			((MusicServiceActivity) getActivity()).unregisterMusicListener(this);
		super.onDestroy();
	}

	@Override
	public void dispatchDataUpdate(Intent intent, String action) {
	}

	@Override
	public void dispatchServiceBound() {
	}
}
