/*
 * Shows the playback queue in a drag-sort list where a tap plays a row, a long press opens a
 * context dialog, dragging reorders and a fling removes, and an action-mode text field filters the
 * rows. Rows come from a NowPlayingCursorLoader under loader id NowPlayingLoader. The loaded
 * cursor goes both into the adapter and into mTrackCursor, which the click, remove and drop
 * handlers read by row position. A non-null mConstraint means filtering is on: sorting and removal
 * are disabled, the adapter is marked constrained, and the loader restarts with the text. Music
 * events from the host activity reload or redraw the list, but not while the parent PlayerFragment
 * is animating. A pending scroll position is applied once after a load.
 */
package com.ellevik.player.musiclibrary.nowplaying;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;

import com.ellevik.player.R;
import com.ellevik.player.adapters.QueueTrackAdapter;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.dialogs.PlaylistMemberContextDialog;
import com.ellevik.player.loaders.NowPlayingCursorLoader;
import com.ellevik.player.musiclibrary.MusicPlayerActivity;
import com.ellevik.player.musiclibrary.MusicServiceActivity;
import com.ellevik.player.themes.Themer;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

public class NowPlayingTrackFragment extends Fragment implements AdapterView.OnItemLongClickListener, DragSortListView.DropListener, DragSortListView.RemoveListener, LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, MusicServiceActivity.MusicEventListener {

	/**
	 * Loader id passed to every initLoader/restartLoader call and matched in onLoadFinished.
	 */
	public final static int NowPlayingLoader = 6;
	
	private DragSortListView mListView;
	private QueueTrackAdapter mAdapter;
	private DragSortController mController;
	private Cursor mTrackCursor;
	/**
	 * Becomes true after the first load finishes. It decides between restartLoader and initLoader
	 * on a queue change, whether a metadata change redraws rows, and whether dispatchAppear
	 * scrolls now or defers.
	 */
	private boolean mInitialized;
	
	private LoaderManager.LoaderCallbacks<Cursor> mCallbacks;
	private LoaderManager lm;
	/**
	 * Null when not filtering; the text watcher maps empty text to null, so an empty string never
	 * reaches the loader.
	 */
	private String mConstraint;
	/**
	 * Row to scroll to after the next load. It is applied only when above zero, then reset by
	 * init.
	 */
	private int mPosOverride = 0;
	private ActionMode mActionMode;
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Cached here because every loader call in this class goes through lm.
        lm = getLoaderManager();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts without a cursor; onLoadFinished supplies one.
		mAdapter = new QueueTrackAdapter(getActivity(), R.layout.track_list_item, null, new String[] {}, new int[] {}, 0, false, true);
		mCallbacks = this;
		if(savedInstanceState != null) {
			mPosOverride = savedInstanceState.getInt("listpos");
			mConstraint = savedInstanceState.getString("cnstrnt");
		}
		// Restored filter state must reach the adapter before the first load.
		mAdapter.setConstrainted(mConstraint == null ? false : true);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Themer theme = ((Themer.Themeable)getActivity()).getThemer();
		final View view = inflater.inflate(R.layout.fragment_list, null);
		mListView = (DragSortListView)view.findViewById(android.R.id.list);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mController = new DragSortController(mListView, R.id.icon, DragSortController.ON_DRAG, DragSortController.FLING_REMOVE, 0, R.id.listtile);
		// Drag sorting and fling removal are enabled only while no constraint is set;
		// onConstraintChanged toggles them the same way.
		mController.setRemoveEnabled(mConstraint == null);
		mController.setSortEnabled(mConstraint == null);
		mController.setBackgroundColor(getResources().getColor(R.color.transparent_white));
		mListView.setFloatViewManager(mController);
		mListView.setOnTouchListener(mController);
		mListView.setRemoveListener(this);
		mListView.setDropListener(this);
		theme.themeListViewNp(mListView);
		theme.themeListSelectorL(mListView);
        ((MusicServiceActivity)getActivity()).registerMusicListener(this);
		return view;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A filter restored from saved state reopens the action mode, whose editor is prefilled
        // with the text.
        if(mConstraint != null)
        	startFiltering();
    }
    
    
    @Override 
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Read back into mPosOverride in onCreate and applied after the next load.
    	outState.putInt("listpos", mListView.getFirstVisiblePosition());
    	outState.putString("cnstrnt", mConstraint);
    }
    
    @Override
    public void onDestroyView() {
        ((MusicServiceActivity)getActivity()).unregisterMusicListener(this);
    	super.onDestroyView();
    }
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
		// For a NowPlayingCursor the row position is used as the queue position; for any other
		// cursor the track is located by its row id. Either way playback changes 300 ms after the
		// tap.
		if(mTrackCursor instanceof NowPlayingCursorLoader.NowPlayingCursor)
			view.postDelayed(new Runnable() {
				public void run() { 
					MusicUtils.setQueuePlayPosition(position); 
				}
			}, 300);
		else
			view.postDelayed(new Runnable() {
				public void run() { 
					MusicUtils.setQueuePlayPositionById(id); 
				}
			}, 300);
	}
	
	public void initLoader() {
		final PlayerFragment playerFragment = (PlayerFragment)getParentFragment();
		// Loading is skipped while the parent animates. A later queue-changed event calls
		// initLoader on the manager while mInitialized is still false.
		if(playerFragment == null || !playerFragment.isAnimating())
			lm.initLoader(NowPlayingLoader, null, mCallbacks);
	}
	
	private void init() {
		if(mListView != null) {
			mListView.setSelection(mPosOverride);
			mPosOverride = 0;
		}
	}

	public void selectCurrent(int curpos) { 
		if(mListView != null)
			mListView.setSelection(curpos);
	}
	
	/**
	 * Before the first load the current position is stored and applied in onLoadFinished;
	 * afterwards the list scrolls at once. Position 0 is not applied on either path.
	 */
	public void dispatchAppear() {
		final int cur = MusicUtils.getCurrentPlayPosition();
		if(!mInitialized)
			mPosOverride = cur;
		else {
			if(cur > 0)
				mListView.setSelection(cur);
		}
	}

	public boolean isFiltering() {
		return mActionMode != null;
	}
	
	public void dispatchDisappear() {
		stopFiltering();
	}
	
	void startFiltering() {
		final PlayerFragment playerFragment = (PlayerFragment)getParentFragment();
		// Requires a parent PlayerFragment; the returned mode is what isFiltering checks.
		mActionMode = playerFragment.getBar().startActionMode(callback);
	}
	
	Cursor getNpCursor() {
		return mTrackCursor;
	}
	
	void stopFiltering() {
		if(mActionMode != null)
			mActionMode.finish();
		if(mConstraint != null)
			onConstraintChanged(null);
	}
	
	private void onConstraintChanged(String constraint) {
		// A null-to-null change is a no-op, so repeated stopFiltering calls don't reload.
		if(mConstraint != constraint) {
			mConstraint = constraint;
			// Empties the list before the restart; onCreateLoader then reads the new mConstraint.
			releaseCursor();
			mController.setRemoveEnabled(mConstraint == null);
			mController.setSortEnabled(mConstraint == null);
			mAdapter.setConstrainted(mConstraint == null ? false : true);
			lm.restartLoader(NowPlayingLoader, null, this);
		}
	}

	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		// Column indices follow onCreateLoader's projection: 0 _ID, 1 TITLE, 3 ALBUM, 4 ARTIST.
		mTrackCursor.moveToPosition(position);
        final PlaylistMemberContextDialog ContextDialog =  
        		PlaylistMemberContextDialog.newInstance(
        				mTrackCursor.getString(1),
        				mTrackCursor.getString(0),
        				mTrackCursor.getString(3), 
        				mTrackCursor.getString(4),
        				false, position, getTag());
        ContextDialog.show(getFragmentManager(), "track_context_menu");
		return true;
	}
	
	private ActionMode.Callback callback = new ActionMode.Callback() {
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        	final EditText editor = new EditText(getActivity());
        	editor.setSingleLine();
        	editor.setImeOptions(EditorInfo.IME_ACTION_DONE);
        	editor.setHint(R.string.filter_playlist_hint);
        	editor.setTextColor(Color.WHITE);
        	editor.setHintTextColor(Color.WHITE);
        	editor.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        	// Reopening with an existing filter shows its text with the cursor at the end.
        	if(mConstraint != null) {
        		editor.setText(mConstraint);
        		editor.setSelection(mConstraint.length());
        	}
        	final TextWatcher Watcher = new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) { }
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
				@Override
				public void afterTextChanged(Editable s) {
					String constr = s.toString();
					if(TextUtils.isEmpty(constr))
						constr = null;
					// Each keystroke reloads the list; clearing the text ends filtering and
					// re-enables sort and remove.
					onConstraintChanged(constr);
				}
			};
			editor.addTextChangedListener(Watcher);
			mode.setCustomView(editor);
			return true;
		}
		
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}
		
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return false;
		}
		
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Cleared first so isFiltering reports false; the constraint is then dropped and the
			// list reloads unfiltered.
			mActionMode = null;
			onConstraintChanged(null);
			hideKeyboard();
		}
	};
	
	
	protected void DoUpdate(String what) 
 	{
		final PlayerFragment playerFragment = (PlayerFragment)getParentFragment();
		if(playerFragment == null || !playerFragment.isAnimating()) {
			// QWTO always restarts the loader, queuechanged restarts it or starts it the first
			// time, and metachanged only redraws rows. The first two need a bound service.
			if (what.equals("com.ellevik.player.ncs.QWTO")) {
				if(MusicUtils.sService != null) {
					lm.restartLoader(NowPlayingLoader, null, mCallbacks);
				}
			} else if(what.equals("com.ellevik.player.ncs.queuechanged")) {
				if(MusicUtils.sService != null) {
					if(mInitialized)
						lm.restartLoader(NowPlayingLoader, null, mCallbacks);
					else
						lm.initLoader(NowPlayingLoader, null, mCallbacks);
				}
			} else if(what.equals("com.ellevik.player.ncs.metachanged")) {
				if(mInitialized)
					mListView.invalidateViews();
			}
		}
 	}
	
	
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final String[] Cols = new String[] {
        	    BaseColumns._ID,
        	    MediaStore.Audio.AudioColumns.TITLE,
        	    MediaStore.Audio.AudioColumns.DATA,
        	    MediaStore.Audio.AudioColumns.ALBUM,
        	    MediaStore.Audio.AudioColumns.ARTIST,
        	    MediaStore.Audio.AudioColumns.ARTIST_ID,
        	    MediaStore.Audio.AudioColumns.DURATION
        	};
		// A null constraint loads the whole queue.
		return new NowPlayingCursorLoader(getActivity(), MusicUtils.sService, Cols, mConstraint);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
    	switch (loader.getId()) {
    		case NowPlayingLoader:
    			mAdapter.swapCursor(data);
    			mTrackCursor = data;
    			// Applies a pending scroll from saved state or dispatchAppear once the rows exist.
    			if(mPosOverride > 0) 
    				init();
    			mInitialized = true;
    		break;
    	}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	       if(mAdapter != null) {
	           mAdapter.swapCursor(null);
	           mTrackCursor = null;
	       }
	}

	@Override
	public void remove(int which) {
		// A NowPlayingCursor removes the row itself. Otherwise the queue entry is removed by the
		// id in column 0.
		if(mTrackCursor instanceof NowPlayingCursorLoader.NowPlayingCursor) {
			((NowPlayingCursorLoader.NowPlayingCursor)mTrackCursor).removeItem(which);
			mAdapter.notifyDataSetChanged();
		} else {
	        mTrackCursor.moveToPosition(which);
	        MusicUtils.removeQueuePositionById(mTrackCursor.getLong(0));
		}
		mAdapter.notifyDataSetChanged();
		// When the list becomes empty and the queue isn't overridden, the activity animates away
		// from the player.
		if(mTrackCursor.getCount() == 0 && !MusicUtils.isQueueOverriden())
			((MusicPlayerActivity)getActivity()).animateFromPlayer();
	}

	@Override
	public void drop(int from, int to) {
		// Only a NowPlayingCursor reorders; drops on other cursors change nothing, and sorting is
		// disabled while filtered.
		if(mTrackCursor instanceof NowPlayingCursorLoader.NowPlayingCursor) {
			((NowPlayingCursorLoader.NowPlayingCursor)mTrackCursor).moveItem(from, to);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	public void setNextTrack(final int pos) {
		// pos is a queue position for a NowPlayingCursor; otherwise it is a row whose column-0 id
		// is scheduled.
		if(mTrackCursor instanceof NowPlayingCursorLoader.NowPlayingCursor)
			MusicUtils.setNextTrack(pos);
		else {
	        mTrackCursor.moveToPosition(pos);
	        MusicUtils.sheduleSong(mTrackCursor.getLong(0));
		}
	}
	
    public void releaseCursor() {
    	// Scrolls to the top and detaches the cursor so no stale rows show while the loader
    	// restarts.
    	mListView.setSelection(0);
    	mAdapter.swapCursor(null);
    	mListView.invalidateViews();
    	mTrackCursor = null;
    }
    
    private void hideKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the focused view's window token; does nothing when nothing has focus.
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    
    @Override
	public void dispatchServiceBound() {
    	// A queue change pending since before binding is consumed first; otherwise the first load
    	// starts if it hasn't run.
    	if(MusicUtils.takeQueueChange())
    		DoUpdate("com.ellevik.player.ncs.queuechanged");
    	else if(!mInitialized)
			initLoader();
	}

	@Override
	public void dispatchDataUpdate(Intent intent, String what) {
		DoUpdate(what);
	}
	
}
