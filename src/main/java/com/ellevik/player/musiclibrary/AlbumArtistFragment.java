/*
 * Shows album artists from a cursor that AlbumArtistCursorLoader produces, as a list or a grid
 * chosen by a saved layout style. The loader started in onCreate feeds onLoadFinished, which
 * stores the cursor in mArtistCursor and hands it to the adapter only while the page is visible;
 * setVisible later swaps the adapter between that cursor and null. A tap reads the artist row at
 * the clicked position and opens it through NavigationUtils, and a long press opens a context
 * dialog. The adapter pauses while the view scrolls and is redrawn when scrolling settles, on
 * resume if a settings flag asks, on service binding and on two image-download updates.
 */
package com.ellevik.player.musiclibrary;

import android.app.Activity;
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
import com.ellevik.player.adapters.AlbumArtistAdapter;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.classes.NavigationUtils;
import com.ellevik.player.classes.PrefsUtils;
import com.ellevik.player.classes.Utils;
import com.ellevik.player.dialogs.AlbumArtistContextDialog;
import com.ellevik.player.loaders.AlbumArtistCursorLoader;
import com.ellevik.player.settings.Preferences;
import com.ellevik.player.settings.PrefsHolder;
import com.ellevik.player.themes.Themer;

public class AlbumArtistFragment extends LibraryFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener,
		AbsListView.OnScrollListener, Utils.PagerDelegate {

	private Cursor mArtistCursor;
	/**
	 * Read in onAttach, before onCreate uses it to choose the item layout; 2 selects the grid,
	 * other values the list.
	 */
	private int LayoutStyle = 0;
	private PrefsHolder mSettings;
	private AlbumArtistAdapter mAdapter;
	View mRoot;
	/**
	 * Loader id that onLoadFinished matches before using the cursor.
	 */
	private static final int AlbumArtistLoader = 1010;
	private LoaderManager lm;
	private LoaderManager.LoaderCallbacks<Cursor> mCallbacks;

	public Utils.FragmentsInterface mFragmentCallback;

	public AlbumArtistFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mSettings = PrefsHolder.getInstance(activity);
		LayoutStyle = PrefsUtils.getLayoutStyle("album_artist_layout", activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter = new AlbumArtistAdapter(getActivity(), PrefsUtils.getItemsLayoutStyle(LayoutStyle),
				null, new String[] {}, new int[] {}, 0);
		mCallbacks = this;
		lm = getLoaderManager();
		// The loader starts before any view exists; the adapter is created with a null cursor and
		// gets one in onLoadFinished.
		lm.initLoader(AlbumArtistLoader, null, mCallbacks);		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final Themer t = ((Themer.Themeable) getActivity()).getThemer();
		// Only the list variant gets list selector theming; the grid gets fast-scroll thumb
		// theming.
		if (LayoutStyle != 2) {
			mRoot = inflater.inflate(R.layout.fragment_common, null);
			ListView lvPage = (ListView) mRoot.findViewById(R.id.lvPage);
			lvPage.setAdapter(mAdapter);
			lvPage.setOnItemClickListener(this);
			lvPage.setOnItemLongClickListener(this);
			lvPage.setOnScrollListener(this);
			t.themeListView(lvPage);
			t.themeListSelectorL(lvPage);
		} else {
			mRoot = inflater.inflate(R.layout.fragment_grid, null);
			GridView gvPage = (GridView) mRoot.findViewById(R.id.gvPage);
			gvPage.setAdapter(mAdapter);
			gvPage.setOnItemClickListener(this);
			gvPage.setOnItemLongClickListener(this);
			gvPage.setOnScrollListener(this);
			t.themeFastScrollerThumb(gvPage);
		}
		return mRoot;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);		
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared after one refresh, so a single request redraws once.
		if (mSettings.RefreshArtists()) {
			mAdapter.notifyDataSetChanged();
			mSettings.SetRefreshArtists(false);
		}

	}
    
    @Override
	public void onPause() {
		super.onPause();
		mAdapter.flush();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The clicked position is used as the cursor row, so mArtistCursor must already be set by
		// onLoadFinished.
		mArtistCursor.moveToPosition(position);
		String artist = mArtistCursor.getString(1);
		// A null or MediaStore unknown artist is replaced by the localized unknown-artist text
		// before navigating; the long-press dialog still gets the raw column value.
		if (artist == null || artist.equals(MediaStore.UNKNOWN_STRING))
			artist = getString(R.string.unknown_artist_name);
		// With the grid track item layout the three-argument overload is used; otherwise the row
		// view is passed too, and the icon only when LayoutStyle is not 3.
		if (mAdapter.currentLayout() != R.layout.grid_track_item)
			NavigationUtils.displayAlbumArtist(getActivity(), artist,
					mArtistCursor.getString(2),
					LayoutStyle != 3 ? (ImageView) view.findViewById(R.id.icon)
							: null, view);
		else {
			NavigationUtils.displayAlbumArtist(getActivity(), artist,
					mArtistCursor.getString(2),
					(ImageView) view.findViewById(R.id.icon));
		}
	}

	public void init(Cursor c) {
		// Only the stored reference changes here; callers handle the adapter swap.
		if (c != mArtistCursor) {
			mArtistCursor = c;
		}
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
			// Shuffles the ids of every row with IS_MUSIC=1 in the saved song sort order; a null
			// cursor just skips the shuffle, and the item still counts as handled.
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
			Intent intent = new Intent();
			intent.setClass(getActivity(), Preferences.class);
			startActivity(intent);
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		mArtistCursor.moveToPosition(position);
		AlbumArtistContextDialog ContextDialog = AlbumArtistContextDialog
				.newInstance(mArtistCursor.getString(1),
						mArtistCursor.getString(2));
		ContextDialog.show(getActivity().getSupportFragmentManager(),
				"artist_context_menu");
		return true;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new AlbumArtistCursorLoader(getActivity());
	}
	
    @Override
    public void setVisible(boolean isVisible) {
        super.setVisible(isVisible);

        // mAdapter can be null if visibility changes before onCreate; hiding detaches the cursor
        // from the adapter but keeps mArtistCursor so showing reattaches it.
        if (mAdapter != null)
            mAdapter.swapCursor(isVisible ? mArtistCursor : null);
    }

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
		case AlbumArtistLoader:
			// The cursor is stored even when hidden, so a later setVisible(true) can show it
			// without reloading.
			if (isThisVisible())
				mAdapter.swapCursor(data);
			init(data);
			break;
		default:
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Both references are dropped only when the adapter exists.
		if (mAdapter != null) {
			mAdapter.swapCursor(null);
			mArtistCursor = null;
		}		
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Pauses the adapter while flinging or touch-scrolling; on idle it resumes and redraws so
        // rows shown during the scroll are refreshed.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
                || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			mAdapter.SetPaused(true);
		} else {
			mAdapter.SetPaused(false);
			mAdapter.notifyDataSetChanged();
		}
	}

    @Override
    public void dispatchServiceBound() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void dispatchDataUpdate(Intent intent, String what) {
        // Only these two download actions redraw the rows; other updates are ignored.
        if ("com.ellevik.player.download.artistimagedownloaded".equals(what)
                || "com.ellevik.player.download.requested_imagedownloaded".equals(what))
            mAdapter.notifyDataSetChanged();
    }

    @Override
    public void PerformUpdate() {
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }
}
