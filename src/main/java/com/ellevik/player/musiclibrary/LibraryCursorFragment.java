/*
 * Lifecycle order matters here: onAttach reads the layout style, onCreate builds the adapter from
 * it and starts the loader, and onCreateView attaches that adapter to a list or a grid and
 * registers this fragment for clicks and scrolling. Every loaded cursor is kept in mCursor, but
 * the adapter only holds it while the page is visible; setVisible swaps it in or out. Scroll state
 * pauses and resumes the adapter's image work. Service binding, download broadcasts and
 * PerformUpdate all redraw the rows.
 */
package com.ellevik.player.musiclibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ellevik.player.R;
import com.ellevik.player.adapters.LibraryCursorAdapter;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.classes.PrefsUtils;
import com.ellevik.player.classes.Utils;
import com.ellevik.player.settings.Preferences;
import com.ellevik.player.settings.PrefsHolder;
import com.ellevik.player.themes.Themer;

/**
 * The tabs of artists, albums, tracks, playlists and genres: one cursor loader shown as a list or
 * a grid by the layout style, the way AlbumArtistFragment shows album artists. Subclasses give
 * the style, the adapter, the loader and the clicks.
 */
abstract class LibraryCursorFragment extends LibraryFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener,
		AbsListView.OnScrollListener, Utils.PagerDelegate {

	/**
	 * initLoader and restartLoader both use this id, so reload() replaces the one loader instead
	 * of adding a second.
	 */
	private static final int CursorLoaderId = 1011;
	/**
	 * The latest cursor from the loader, kept even while the page is hidden so that
	 * setVisible(true) can rebind it without a new query.
	 */
	protected Cursor mCursor;
	/**
	 * Only meaningful after onAttach; both onCreate and onCreateView branch on it.
	 */
	protected int LayoutStyle = 0;
	protected PrefsHolder mSettings;
	protected LibraryCursorAdapter mAdapter;

	/**
	 * Style 2 is the grid, 3 the plain list; anything else, as here, the list with images.
	 */
	protected int readLayoutStyle(Context ctx) {
		return 1;
	}

	protected abstract LibraryCursorAdapter makeAdapter(int itemLayout);

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mSettings = PrefsHolder.getInstance(activity);
		// The style has to be known here, before onCreate picks the item layout from it.
		LayoutStyle = readLayoutStyle(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter exists before the loader starts, because onLoadFinished swaps into mAdapter
		// without a null check.
		mAdapter = makeAdapter(PrefsUtils.getItemsLayoutStyle(LayoutStyle));
		getLoaderManager().initLoader(CursorLoaderId, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final Themer t = ((Themer.Themeable) getActivity()).getThemer();
		View root;
		AbsListView page;
		// Every style except 2 uses the list layout; style 3 differs only in its item layout and
		// in iconOf returning null.
		if (LayoutStyle != 2) {
			root = inflater.inflate(R.layout.fragment_common, null);
			page = (ListView) root.findViewById(R.id.lvPage);
			t.themeListView((ListView) page);
			t.themeListSelectorL(page);
		} else {
			root = inflater.inflate(R.layout.fragment_grid, null);
			page = (GridView) root.findViewById(R.id.gvPage);
			t.themeFastScrollerThumb(page);
		}
		page.setAdapter(mAdapter);
		page.setOnItemClickListener(this);
		page.setOnItemLongClickListener(this);
		page.setOnScrollListener(this);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		mAdapter.flush();
	}

	protected void reload() {
		getLoaderManager().restartLoader(CursorLoaderId, null, this);
	}

	/**
	 * The row's image for the profile transition; none for the plain list.
	 */
	protected ImageView iconOf(View row) {
		return LayoutStyle != 3 ? (ImageView) row.findViewById(R.id.icon) : null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.musiclibrary_common_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.shuffle_all:
			// Only the ids of music rows are fetched, in the song sort order; the cursor is closed
			// once shuffleAll has used it.
			Cursor cursor = MusicUtils.query(getActivity(),
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Audio.Media._ID },
					MediaStore.Audio.Media.IS_MUSIC + "=1", null,
					PrefsUtils.getSongSortOrder(getActivity()));
			if (cursor != null) {
				MusicUtils.shuffleAll(getActivity(), cursor);
				cursor.close();
			}
			return true;
		case R.id.settings:
			startActivity(new Intent(getActivity(), Preferences.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void setVisible(boolean isVisible) {
		super.setVisible(isVisible);
		// Hiding the page detaches the cursor from the adapter but leaves it in mCursor. For
		// example, setVisible(false) followed by setVisible(true) rebinds the same cursor.
		if (mAdapter != null)
			mAdapter.swapCursor(isVisible ? mCursor : null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// While the page is hidden, the new cursor is only stored, and setVisible(true) shows it
		// later.
		if (isThisVisible())
			mAdapter.swapCursor(data);
		mCursor = data;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (mAdapter != null)
			mAdapter.swapCursor(null);
		// Clearing mCursor here stops a later setVisible(true) from rebinding a cursor the loader
		// has released.
		mCursor = null;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Image work pauses while flinging or touch-scrolling; the refresh on idle redraws the
		// rows bound meanwhile.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
				|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			mAdapter.SetPaused(true);
		} else {
			mAdapter.SetPaused(false);
			// Rows bound while paused may lack images, so returning to idle redraws them all.
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void dispatchServiceBound() {
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void dispatchDataUpdate(Intent intent, String what) {
		// Redraw when a downloaded image arrives.
		if (what != null && what.startsWith("com.ellevik.player.download."))
			mAdapter.notifyDataSetChanged();
	}

	@Override
	public void PerformUpdate() {
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}
}
