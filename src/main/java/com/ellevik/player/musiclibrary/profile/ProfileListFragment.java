package com.ellevik.player.musiclibrary.profile;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ellevik.player.R;
import com.ellevik.player.adapters.LibraryCursorAdapter;
import com.ellevik.player.classes.PrefsUtils;
import com.ellevik.player.classes.Utils;
import com.ellevik.player.musiclibrary.LibraryFragment;
import com.ellevik.player.themes.Themer;

/**
 * The one page of a profile: a cursor list under the profile's header. Its first row is an empty
 * placeholder as tall as the header, and scrolling moves the header along. Rows are handed to the
 * subclass by cursor position. While the profile animates, a loaded cursor waits, so the list
 * binds no rows until the animation ends.
 */
abstract class ProfileListFragment extends LibraryFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, AbsListView.OnScrollListener,
		Utils.ProfileFragmentInterface, MusicLibraryProfileActivity.onChildInsetsListener {

	private static final int CursorLoaderId = 1021;
	protected LibraryCursorAdapter mAdapter;
	protected Cursor mCursor;
	private ListView mList;
	private boolean mAnimating;

	protected abstract LibraryCursorAdapter makeAdapter(int itemLayout);

	protected abstract void onRowClick(View row, int position);

	protected abstract void onRowLongClick(int position);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter = makeAdapter(PrefsUtils.getItemsLayoutStyle(1));
		getLoaderManager().initLoader(CursorLoaderId, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final Themer t = ((Themer.Themeable) getActivity()).getThemer();
		View root = inflater.inflate(R.layout.fragment_common, container, false);
		mList = (ListView) root.findViewById(R.id.lvPage);
		t.themeListView(mList);
		t.themeListSelectorL(mList);
		// The header size as the activity computes it: pr_img_size in landscape, else the width.
		View placeholder = new View(getActivity());
		placeholder.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				getResources().getBoolean(R.bool.wide_layots) ? getResources().getDimensionPixelSize(R.dimen.pr_img_size)
						: getResources().getDisplayMetrics().widthPixels));
		mList.addHeaderView(placeholder, null, false);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
		mList.setOnItemLongClickListener(this);
		mList.setOnScrollListener(this);
		((MusicLibraryProfileActivity) getActivity()).addChildInsetsListener(this);
		return root;
	}

	@Override
	public void onPause() {
		super.onPause();
		mAdapter.flush();
	}

	@Override
	public void applyInsets(Rect insets) {
		// The last rows can scroll up from under the translucent navigation bar.
		mList.setClipToPadding(false);
		mList.setPadding(0, 0, 0, insets.bottom);
	}

	@Override
	public void dispatchAnimationStart() {
		mAnimating = true;
	}

	@Override
	public void dispatchAnimationEnd() {
		mAnimating = false;
		if (mAdapter != null)
			mAdapter.swapCursor(mCursor);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mCursor = data;
		if (!mAnimating)
			mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mCursor = null;
		mAdapter.swapCursor(null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		onRowClick(view, position - mList.getHeaderViewsCount());
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		onRowLongClick(position - mList.getHeaderViewsCount());
		return true;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		((Utils.TranslationListener) getActivity()).OnTranslationY(view);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Image work pauses while the list flings or is dragged.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			mAdapter.SetPaused(false);
			mAdapter.notifyDataSetChanged();
		} else {
			mAdapter.SetPaused(true);
		}
	}

	@Override
	public void dispatchDataUpdate(Intent intent, String what) {
		// Redraw when a downloaded image arrives.
		if (what != null && what.startsWith("com.ellevik.player.download."))
			mAdapter.notifyDataSetChanged();
	}
}
