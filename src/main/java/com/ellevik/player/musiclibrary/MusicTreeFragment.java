/*
 * Browses a tree of music folders in a list. The user can step into folders, go up through a ".."
 * row, and start or queue playback of a folder or of a file within its folder. A loader builds a
 * StorVol for mCurrentFold, and onLoadFinished stores it. init then fills the adapter with an
 * optional ".." row, the folders and the files, and shows or hides the floating play button.
 * Navigation sets mCurrentFold, passes the current tree to the next loader through mFSTB, and
 * restarts the same loader. Every playback request goes through MakeFolderPlayback, which runs a
 * MusicFolderLoaderTask.
 */
package com.ellevik.player.musiclibrary;

import android.content.Intent;
import android.graphics.Color;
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
import android.view.ViewPropertyAnimator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ellevik.player.R;
import com.ellevik.player.adapters.MusicFoldersAdapter;
import com.ellevik.player.classes.FileFolderUtils;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.classes.PrefsUtils;
import com.ellevik.player.classes.Utils;
import com.ellevik.player.dialogs.MusicTreeContextDialog;
import com.ellevik.player.musicfold.MusFileFold;
import com.ellevik.player.musicfold.MusicFolderLoaderTask;
import com.ellevik.player.musicfold.MusicTreeLoader;
import com.ellevik.player.musicfold.StorVol;
import com.ellevik.player.settings.Preferences;
import com.ellevik.player.themes.Themer;
import com.ellevik.player.uicomponents.FloatingActionButton;
import com.ellevik.player.uicomponents.drawables.RippleSelector;
import com.ellevik.player.uicomponents.drawables.RoundShadowBitmapDrawable;

public class MusicTreeFragment extends LibraryFragment implements
		MusicTreeContextDialog.FoldTreeDialogCallback, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener,
		MusicFoldersAdapter.OnInternalItemsClickListener, View.OnClickListener, View.OnLongClickListener,
		Utils.PagerDelegate, LoaderManager.LoaderCallbacks<StorVol> {
	/**
	 * One loader ID serves both initLoader and restartLoader, so each navigation replaces the
	 * previous load instead of adding a second loader.
	 */
	private static final int MusFileFoldTreeLoader = 30303022;

	/**
	 * True when the last listed folder held at least one file. It decides FAB visibility and
	 * whether the options menu keeps its play and queue items.
	 */
	private boolean mHasFilesToPlay = false;
	/**
	 * Set by the first finished load, even a null one. Until then the FAB stays INVISIBLE and
	 * setVisible leaves the list alone.
	 */
	private boolean mInitialized;
	/**
	 * Mirrors the "play_subfolders" preference. When true, the FAB is shown even for folders
	 * without files, and folder playback passes the subfolder flag.
	 */
	private boolean mLoadSubs;

	private StorVol mStrorage;
	private MusFileFold mCurrentFold;
	/**
	 * A tree handed to the next loader exactly once, because onCreateLoader reads it and then
	 * clears it.
	 */
	private MusFileFold[] mFSTB;
	private MusicFoldersAdapter mAdapter;
	private ListView mListView;
	private FloatingActionButton mFAB;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLoadSubs = PrefsUtils.getDefaultBoolPref(getActivity(), "play_subfolders", false);
		mAdapter = new MusicFoldersAdapter(getActivity(), R.layout.track_list_item_image_view);
		// After recreation, the folder is rebuilt from the three strings saved in
		// onSaveInstanceState. Otherwise it comes from the stored preference, falling back to the
		// storage root.
		if (savedInstanceState != null) {
			mCurrentFold = new MusFileFold(
					savedInstanceState.getString("filepath_mtf"),
					savedInstanceState.getString("fileppath_mtf"),
					savedInstanceState.getString("filedath_mtf"),
					 0l, true);
		} else {
			mCurrentFold = MusicTreeLoader.restorePrefs(getActivity());
			if (mCurrentFold == null) {
				mCurrentFold = StorVol.getRoot();
			}
		}
		// initLoader reattaches to an existing loader with this ID after a configuration change
		// instead of starting a fresh load.
		getLoaderManager().initLoader(MusFileFoldTreeLoader, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Themer theme = ((Themer.Themeable)getActivity()).getThemer();
		View view = inflater.inflate(R.layout.fragment_list_fab, null);
		mListView = (ListView) view.findViewById(R.id.lvPage);
		mListView.setAdapter(mAdapter);
		mAdapter.setOnInternalItemsClickListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		theme.themeListView(mListView);
		theme.themeListSelectorL(mListView);
		mFAB = (FloatingActionButton) view.findViewById(R.id.fab);
		mFAB.setColor(theme.getColor("fab_color",Color.WHITE));
		mFAB.setIcon(theme.getBitmap("fab_play"));
		mFAB.setOnClickListener(this);
		mFAB.setOnLongClickListener(this);

		// Before the first load, INVISIBLE is used so that MaybeShowFab and MaybeHideFab can
		// switch it without animating. After the load, it follows the files/subfolder state.
		if(mInitialized){
			if(mHasFilesToPlay || mLoadSubs)
				mFAB.setVisibility(View.VISIBLE);
			else
				mFAB.setVisibility(View.GONE);
		} else
			mFAB.setVisibility(View.INVISIBLE);
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Catches a change to the subfolder preference made while the fragment was paused, for
		// example in Preferences. The FAB is updated only when the value actually changed.
		boolean needSubs = PrefsUtils.getDefaultBoolPref(getActivity(), "play_subfolders", false);
		if(mLoadSubs != needSubs) {
			mLoadSubs = needSubs;
			onSubsModeChanged();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read back in onCreate.
		if (mCurrentFold != null) {
			outState.putString("filepath_mtf", mCurrentFold.getFilePath());
			outState.putString("fileppath_mtf", mCurrentFold.getDisplayPath());
			outState.putString("filedath_mtf", mCurrentFold.getName());
		}
	}

	/**
	 * Row order matters: ".." first, then folders, then files. consumeBack looks only at row 0,
	 * and the file-index arithmetic in resolveFileClick depends on this layout. A null data
	 * argument leaves the list empty and the FAB invisible but still taking space.
	 */
	private void init(StorVol data) {
		mAdapter.clear();
		if (data == null) {
			mFAB.setVisibility(View.INVISIBLE);
		} else {
			if (mCurrentFold != null
					&& !data.isRoot(mCurrentFold.getFilePath()))
				mAdapter.add(new MusFileFold("..", "..", "..", -1, true));

			mAdapter.addAll(data.getFolders());
			MusFileFold[] audios = data.getFiles();
			mAdapter.addAll(audios);
			mHasFilesToPlay = (audios.length != 0);
			if (mHasFilesToPlay || mLoadSubs)
				MaybeShowFab();
			else MaybeHideFab();

			// Rebuilds the options menu so onCreateOptionsMenu sees the new mHasFilesToPlay.
			getActivity().invalidateOptionsMenu();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		final MusFileFold selected = mAdapter.getItem(position);
		final int pos = position;
		// The click is handled 300 ms later, after the row's ripple is cancelled. The item and
		// position are captured at click time, so the handler uses them even if the adapter
		// changes in between.
		view.postDelayed(new Runnable(){

			@Override
			public void run() {
				RippleSelector.cancelRipple(view);
				resolveFileClick(selected, pos);
			}

		}, 300);
		
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		MusFileFold selected = mAdapter.getItem(position);
		// Returning false leaves a long press on the ".." row unhandled. For a folder, the
		// position is passed to the dialog so it comes back unchanged in OnDialogActionSelected.
		if ("..".equals(selected.getName())) {
			return false;
		} else if (selected.isFolder()) {
			MusicTreeContextDialog dialog = MusicTreeContextDialog.newInstance(
					selected.getFilePath(), selected.getDisplayPath(), selected.getName(),
					getTag(), mStrorage.isPlayAblePath(selected.getFilePath()), mLoadSubs, position);
			
			 dialog.show(getActivity().getSupportFragmentManager(), "fold_must_menu");
		} else {
			FileFolderUtils.ShowMusFileMenu(selected.getAudioId(), getActivity());
		}

		return true;
	}

	@Override
	public boolean OnDialogActionSelected(MusFileFold chosen_file, String action, int pos) {
		
		// Actions are matched against localized strings. Anything unmatched falls through to
		// ADDTOQUEUE. "Play folder" follows the preference, while the two explicit variants force
		// subfolders off or on.
		if(getString(R.string.open_folder).equals(action))
			resolveFileClick(chosen_file, pos);
		else if(getString(R.string.make_root).equals(action))
			PrefsUtils.setDefaulFolder(getActivity(), chosen_file.getFilePath());
		else if(getString(R.string.play_folder).equals(action))
			MakeFolderPlayback(chosen_file.getFilePath(), MusicFolderLoaderTask.PLAY, 0, mLoadSubs);
		else if(getString(R.string.enqueue).equals(action))
			MakeFolderPlayback(chosen_file.getFilePath(), MusicFolderLoaderTask.SHEDULE, 0, false);
		else if(getString(R.string.play_folder_no_subs).equals(action))
			MakeFolderPlayback(chosen_file.getFilePath(), MusicFolderLoaderTask.PLAY, 0, false);
		else if(getString(R.string.play_folder_and_subs).equals(action))
			MakeFolderPlayback(chosen_file.getFilePath(), MusicFolderLoaderTask.PLAY, 0, true);
		else MakeFolderPlayback(chosen_file.getFilePath(), MusicFolderLoaderTask.ADDTOQUEUE, 0, false);
		
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.folder_fragment_menu, menu);
		// Runs again after every invalidateOptionsMenu. The play and queue items are dropped when
		// the current folder has no files.
		if (!mHasFilesToPlay) {
			menu.removeItem(R.id.play_this_folder);
			menu.removeItem(R.id.add_to_queue);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch(item.getItemId())
		{
		case R.id.play_this_folder:
				// Plays the current folder from its first file, honouring the subfolder
				// preference.
				MakeFolderPlayback(mCurrentFold.getFilePath(), MusicFolderLoaderTask.PLAY, 0, mLoadSubs);
			break;
		case R.id.add_to_queue:
				MakeFolderPlayback(mCurrentFold.getFilePath(), MusicFolderLoaderTask.ADDTOQUEUE, 0, false);
			
			break;
		case R.id.settings:
			Intent intent = new Intent();
			intent.setClass(getActivity(), Preferences.class);
			startActivity(intent);
			break;
		case R.id.make_root:
			PrefsUtils.setDefaulFolder(getActivity(), mCurrentFold.getFilePath());
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	private void resolveFileClick(MusFileFold curfile, int pos) {
		// Both navigation branches save the current tree into mFSTB before restarting, so the new
		// loader receives it. mStrorage must be non-null here.
		if ("..".equals(curfile.getName())) {
			mCurrentFold = MusicTreeLoader.getParent(mCurrentFold);
			mFSTB = mStrorage.getTree();
			getLoaderManager().restartLoader(MusFileFoldTreeLoader, null, this);
		} else if (curfile.isFolder()) {
			mCurrentFold = curfile;
			mFSTB = mStrorage.getTree();
			getLoaderManager().restartLoader(MusFileFoldTreeLoader, null, this);
		} else {
			// Turns the list position into an index among the files by subtracting the folder rows
			// and the ".." row, which the root lacks. With 3 folders, position 5 gives file index 1.
			MakeFolderPlayback(mCurrentFold.getFilePath(), MusicFolderLoaderTask.PLAY, pos - mStrorage.getFolders().length
					- (mStrorage.isRoot(mCurrentFold.getFilePath()) ? 0 : 1), false);
		}
	}

	/**
	 * A null path is ignored, and each call starts its own task. The position is the start index
	 * within the folder's files.
	 */
	private void MakeFolderPlayback(String path, int type, int pos, boolean loadSubs) {
		if (path != null) {
			MusicFolderLoaderTask task = new MusicFolderLoaderTask(
					getActivity(), path, type, pos, loadSubs);
			task.execute();
		}
	}

	/**
	 * Hides the FAB only when subfolders are off and the folder has no files. Turning subfolders
	 * off in a folder that has files leaves it shown.
	 */
	public void onSubsModeChanged() {
		if(mLoadSubs)
			MaybeShowFab();
		else if(!mHasFilesToPlay)
			MaybeHideFab();
	}

	@Override
	public void setVisible(boolean isVisible) {
		super.setVisible(isVisible);
		// Ignored before the first load. Becoming visible refills the list from the last StorVol,
		// and hiding clears it through init(null).
		if(mInitialized) {
			if(isVisible)
				init(mStrorage);
			else init(null);
		}
	}

	/**
	 * Back goes up a level whenever row 0 is "..". It returns false at a storage root or on an
	 * empty list, leaving back handling to the caller.
	 */
	public boolean consumeBack() {
		if(mAdapter != null && !mAdapter.isEmpty())
		{
			MusFileFold firstRow = mAdapter.getItem(0);
			if ("..".equals(firstRow.getName())) {
				resolveFileClick(firstRow, 0);
				return true;
			}
		}
		return false;
	}

	@Override
	public void OnClicked(View v, int position) {
		// Called for a click on a row's image. Folders start playback using the subfolder
		// preference, while files only run the drawable's response animation.
		MusFileFold fold = mAdapter.getItem(position);
		if(fold.isFolder())
			MakeFolderPlayback(fold.getFilePath(), MusicFolderLoaderTask.PLAY, 0, mLoadSubs);
		
		ImageView clicked = (ImageView) v;
		Drawable d = clicked.getDrawable();
		if(d instanceof RoundShadowBitmapDrawable){
			RoundShadowBitmapDrawable rd = (RoundShadowBitmapDrawable) d;
			rd.playResponse();
		}
	}

	@Override
	public Loader<StorVol> onCreateLoader(int id, Bundle args) {
		// The tree is consumed here, so only the loader created right after a navigation gets it.
		// Later loaders start with null.
		MusFileFold[] recvrFS = mFSTB;
		if (mFSTB != null)
			mFSTB = null;
		return new MusicTreeLoader(getActivity(), recvrFS, mCurrentFold);
	}

	@Override
	public void onLoadFinished(Loader<StorVol> loader, StorVol data) {
		mInitialized = true;
		mStrorage = data;
		// init(null) skips the menu refresh, so a null result refreshes it here.
		if(mStrorage == null)
			getActivity().invalidateOptionsMenu();

		// The list is filled only while the fragment is visible. Otherwise it is cleared, and
		// setVisible(true) fills it later from mStrorage.
		init(isThisVisible() ? mStrorage : null);
	}

	@Override
	public void onLoaderReset(Loader<StorVol> loader) {
		// The loader's data is no longer valid, so the reference and the rows built from it are
		// dropped.
		mStrorage = null;
		if(mAdapter != null)
			mAdapter.clear();
	}
	
	private void MaybeShowFab(){
		if(mFAB != null){
			// From INVISIBLE the FAB appears at once. From GONE it starts two widths to the right
			// and slides in over 400 ms while fading to full alpha. An already visible FAB is left
			// as is.
			if(mFAB.getVisibility() == View.INVISIBLE)
				mFAB.setVisibility(View.VISIBLE);
			else if(mFAB.getVisibility() == View.GONE){
				mFAB.setTranslationX(mFAB.getWidth()*2);
				mFAB.setVisibility(View.VISIBLE);
				mFAB.animate().alpha(1.f).translationX(0).setDuration(400);
			}
		}
	}

	private void MaybeHideFab(){
		if(mFAB != null){
			// The reverse of MaybeShowFab: INVISIBLE becomes GONE at once, while a visible FAB
			// slides right and fades out, becoming GONE only after the animation ends.
			if(mFAB.getVisibility() == View.INVISIBLE) 
				mFAB.setVisibility(View.GONE);
			else if(mFAB.getVisibility() == View.VISIBLE){
				ViewPropertyAnimator out = 
						mFAB.animate().alpha(0.f).translationX(mFAB.getWidth()*2).setDuration(400);
				Utils.DoAfterAnimation(out, new Runnable() {
					
					@Override
					public void run() {
						mFAB.setVisibility(View.GONE);
					}
				});
			}
		}
	}

	@Override
	public void PerformUpdate() {
	}

	@Override
	public boolean onLongClick(View view) {
		switch(view.getId())
		{
		case R.id.fab:
			// A long press on the FAB only shows a toast with the name of its action.
			MusicUtils.showToast(getActivity(), R.string.play_folder);
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View view) {
		switch(view.getId())
		{
		case R.id.fab:
			// The FAB plays the current folder from its first file, honouring the subfolder
			// preference.
			MakeFolderPlayback(mCurrentFold.getFilePath(), MusicFolderLoaderTask.PLAY, 0, mLoadSubs);
			break;
		}
	}
}
