/*
 * Browses music folders in a list: a loader fetches the entries of mCurrentPath (null meaning the
 * top level), and each finished load refills the adapter, but only while the fragment is visible.
 * Tapping a folder stores its path and list position and restarts the loader, while "..", back or
 * an open action reset or change the path the same way. Tapping a file plays the current folder
 * from that file. Long presses open a folder dialog whose choice returns through
 * OnDialogActionSelected, or a file menu. Path and return position are saved in the state bundle,
 * and mHasFilesToPlay decides which menu items appear.
 */
package com.ellevik.player.musiclibrary;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ellevik.player.R;
import com.ellevik.player.adapters.MusicFoldersAdapter;
import com.ellevik.player.classes.FileFolderUtils;
import com.ellevik.player.classes.Utils;
import com.ellevik.player.dialogs.FolderContextDialog;
import com.ellevik.player.musicfold.MusFileFold;
import com.ellevik.player.musicfold.MusFileFoldLoader;
import com.ellevik.player.musicfold.MusicFolderLoaderTask;
import com.ellevik.player.settings.Preferences;
import com.ellevik.player.themes.Themer;
import com.ellevik.player.uicomponents.drawables.RippleSelector;
import com.ellevik.player.uicomponents.drawables.RoundShadowBitmapDrawable;

import java.util.List;

public class MusicFolderFragment extends LibraryFragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		MusicFoldersAdapter.OnInternalItemsClickListener, Utils.PagerDelegate,
		FolderContextDialog.FoldDialogCallback,
		LoaderManager.LoaderCallbacks<List<MusFileFold>> {

	/**
	 * Bundle key for mCurrentPath; the return position uses the separate "ret_pos" key.
	 */
	private static final String INTENTEXTRA_SELECTEDFOLDER = "pathfolder";
	private String mCurrentPath = null;
	private MusicFoldersAdapter mAdapter;
	private ListView mListView;
	/**
	 * List position of the folder last entered, restored by setPos on the next top-level load;
	 * zero means nothing to restore.
	 */
	private int mPosToReturn;
	private boolean mHasFilesToPlay;

	private static final int FOLDER_LOADER_ID = 302203;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter = new MusicFoldersAdapter(getActivity(),
				R.layout.track_list_item_image_view);
		// Restoring the path before initLoader matters because onCreateLoader reads mCurrentPath
		// when it builds the loader.
		if (savedInstanceState != null) {
			mCurrentPath = savedInstanceState
					.getString(INTENTEXTRA_SELECTEDFOLDER);
			mPosToReturn = savedInstanceState.getInt("ret_pos", 0);
		}
		getLoaderManager().initLoader(FOLDER_LOADER_ID, null, this);

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Themer theme = ((Themer.Themeable) getActivity()).getThemer();
		View rootView = inflater.inflate(R.layout.fragment_common, null);
		mListView = (ListView) rootView.findViewById(R.id.lvPage);
		mListView.setAdapter(mAdapter);
		mAdapter.setOnInternalItemsClickListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		theme.themeListView(mListView);
		theme.themeListSelectorL(mListView);

		// Restores the position only if top-level entries are already loaded, as when the view is
		// recreated while the adapter keeps its data.
		if (!mAdapter.isEmpty() && mCurrentPath == null) {
			setPos();
		}
		return rootView;

	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.folder_fragment_menu, menu);
		// make_root is always dropped here; the play and queue items are kept only when the last
		// load found playable entries.
		menu.removeItem(R.id.make_root);
		if (!mHasFilesToPlay) {
			menu.removeItem(R.id.play_this_folder);
			menu.removeItem(R.id.add_to_queue);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.add_to_queue:
			MakeFolderPlayback(mCurrentPath, MusicFolderLoaderTask.ADDTOQUEUE, 0);
			break;
		case R.id.settings:
			Intent intent = new Intent();
			intent.setClass(getActivity(), Preferences.class);
			startActivity(intent);
			break;
		case R.id.play_this_folder:
			MakeFolderPlayback(mCurrentPath, MusicFolderLoaderTask.PLAY, 0);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);
		outstate.putString(INTENTEXTRA_SELECTEDFOLDER, mCurrentPath);
		outstate.putInt("ret_pos", mPosToReturn);
	}

	public void setVisible(boolean isVisible) {
		super.setVisible(isVisible);
		if (mAdapter != null) {
			if (isVisible) {
				// initLoader reuses an existing loader, so its last result is delivered again
				// through onLoadFinished and refills the adapter cleared on hide.
				getLoaderManager().initLoader(FOLDER_LOADER_ID, null, this);
			} else {
				mAdapter.clear();
			}
		}

	}

	private void onFileClick(MusFileFold f, int pos) {
		if (f.isFolder()) {
			mListView.setSelection(0);
			mCurrentPath = f.getFilePath();
			mPosToReturn = pos;
			// restartLoader is needed rather than initLoader, which would keep the loader built
			// with the old path.
			getLoaderManager().restartLoader(FOLDER_LOADER_ID, null, this);
		} else {
			// The list position is shifted down by one, so tapping position 3 starts playback at
			// index 2.
			MakeFolderPlayback(mCurrentPath, MusicFolderLoaderTask.PLAY, pos - 1);
		}
	}

	private void MakeFolderPlayback(String folder, int mode, int pos) {
		// A null folder is ignored, so play and queue do nothing at the top level.
		if (folder != null)
			new MusicFolderLoaderTask(getActivity(), folder, mode, pos)
					.execute();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		MusFileFold selfold = (MusFileFold) mAdapter.getItem(position);
		// The ".." entry gets no long-press handling; returning false leaves the event unconsumed.
		if ("..".equals(selfold.getName())) {
			return false;
		}
		if (selfold.isFolder()) {
			FolderContextDialog fd = FolderContextDialog.newInstance(
					selfold.getFilePath(), selfold.getDisplayPath(),
					selfold.getName(), getTag());
			fd.show(getActivity().getSupportFragmentManager(), "fold_mus_menu");
		} else {
			FileFolderUtils.ShowMusFileMenu(selfold.getAudioId(),
					getActivity());
		}
		return true;

	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {
		// Work is posted 300 ms later and the view's ripple is cancelled before the click is
		// resolved; position is read again from the adapter at that time.
		view.postDelayed(new Runnable() {
					@Override
					public void run() {
					RippleSelector.cancelRipple(view);
					resolveFileClick((MusFileFold) mAdapter.getItem(position),
							position);
					}
				}, 300);
	}

	@Override
	public boolean OnDialogActionSelected(MusFileFold file, String action) {
		if (getString(R.string.open_folder).equals(action)) {
			// Passing 0 as position means setPos will restore nothing when the user later returns
			// to the top level.
			onFileClick(file, 0);
		} else if (getString(R.string.play_folder).equals(action)) {
			MakeFolderPlayback(file.getFilePath(), MusicFolderLoaderTask.PLAY, 0);
		} else if (getString(R.string.enqueue).equals(action)) {
			MakeFolderPlayback(file.getFilePath(), MusicFolderLoaderTask.SHEDULE, 0);
		} else {
			MakeFolderPlayback(file.getFilePath(), MusicFolderLoaderTask.ADDTOQUEUE, 0);
		}
		return true;
	}

	private void resolveFileClick(MusFileFold curfile, int pos) {
		if ("..".equals(curfile.getName())) {
			mCurrentPath = null;
			getLoaderManager().restartLoader(FOLDER_LOADER_ID, null, this);
		} else {
			onFileClick(curfile, pos);
		}
	}

	@Override
	public void PerformUpdate() {
	}

	@Override
	public void OnClicked(View v, int position) {
		MusFileFold fold = (MusFileFold) mAdapter.getItem(position);
		// Only folders start playback; the drawable's response runs for files too when the image
		// is a RoundShadowBitmapDrawable.
		if (fold.isFolder()) {
			MakeFolderPlayback(fold.getFilePath(), MusicFolderLoaderTask.PLAY, 0);
		}
		Drawable drawable = ((ImageView) v).getDrawable();
		if (drawable instanceof RoundShadowBitmapDrawable)
			((RoundShadowBitmapDrawable) drawable).playResponse();
	}

	public boolean consumeBack() {
		// Returns false at the top level or before onCreate has made the adapter, leaving back
		// handling to the caller.
		if (mCurrentPath != null && mAdapter != null) {
			mCurrentPath = null;
			getLoaderManager().restartLoader(FOLDER_LOADER_ID, null, this);
			return true;
		}
		return false;
	}

	@Override
	public Loader<List<MusFileFold>> onCreateLoader(int id, Bundle args) {
		return new MusFileFoldLoader(getActivity(), mCurrentPath);
	}

	@Override
	public void onLoadFinished(Loader<List<MusFileFold>> loader,
			List<MusFileFold> data) {
		// Results arriving while hidden are dropped; setVisible later triggers redelivery.
		if (isThisVisible()) {

			switch (loader.getId()) {
			case FOLDER_LOADER_ID:
				mAdapter.clear();
				mAdapter.addAll(data);
				chekHasFilesToPlay(data);
				if (mCurrentPath == null) {
					setPos();
				}
				break;

			}
		}
	}

	@Override
	public void onLoaderReset(Loader<List<MusFileFold>> loader) {
		if (mAdapter != null) {
			mAdapter.clear();
		}

	}

	private void chekHasFilesToPlay(List<MusFileFold> data) {
		boolean hasFilesToPlay = false;
		// True only inside a folder with more than one entry: a folder load of 2 entries gives
		// true, the top level always gives false.
		if (mCurrentPath != null && data.size() > 1) {
			hasFilesToPlay = true;
		}
		// The menu is rebuilt only when the flag changes, not on every load.
		if (hasFilesToPlay != mHasFilesToPlay) {
			mHasFilesToPlay = hasFilesToPlay;
			getActivity().invalidateOptionsMenu();
		}
	}

	private void setPos() {
		if (mListView != null && mPosToReturn != 0) {
			mListView.setSelection(mPosToReturn);
			// Resetting to 0 makes the restore happen once per return to the top level.
			mPosToReturn = 0;
		}
	}
}
