package com.ellevik.player.musiclibrary;

import android.content.Intent;
import android.view.Menu;

import com.ellevik.player.R;

/**
 * Base of the library's profile screens: a MusicServiceActivity that also hands each broadcast's
 * action to onDataUpdate(String), bound to the service or not, and offers the sleep timer.
 */
public class LibraryActivityBase extends MusicServiceActivity {

	@Override
	public void onDataUpdate(Intent intent) {
		onDataUpdate(intent.getAction());
		super.onDataUpdate(intent);
	}

	/**
	 * Called with the action of every broadcast the activity receives.
	 */
	public void onDataUpdate(String what) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.profile_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
}
