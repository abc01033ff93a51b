/*
 * Shows actions for one playlist and carries them out directly: play it, delete it from the media
 * store, open a week selector, or open a rename dialog. The name and id come from the arguments on
 * first creation and from saved state afterwards. Negative ids mark built-in lists, which are
 * played by querying the media store instead of a stored playlist. A tap maps the label text back
 * to an action through the same string resources, runs it, and dismisses.
 */
package com.ellevik.player.dialogs;

import android.app.Dialog;
import android.content.ContentUris;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.ellevik.player.R;
import com.ellevik.player.adapters.ListDialogAdapter;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.classes.PrefsUtils;
import com.ellevik.player.themes.Themer;

import java.util.ArrayList;

public class PlaylistContextDialog extends DialogFragment implements AdapterView.OnItemClickListener {

	/**
	 * Ids below zero are never offered delete or rename, because InitItems adds those entries only
	 * for ids of 0 or more.
	 */
	private static final long RECENTLY_ADDED_PLAYLIST = -1;
	private static final long PODCASTS_PLAYLIST = -3;
	private static final String ListItems = "listitems";
	private static final String Playlistname = "playlist_name";
	private static final String Playlistid = "playlist_id";
	private String Name;
	private long Id;
	private ArrayList<String> Items;
	private ArrayAdapter<String> mAdapter;
	
	public static PlaylistContextDialog newInstance(String name, long id) {
		PlaylistContextDialog fragment = new PlaylistContextDialog();
		Bundle arguments = new Bundle();
		arguments.putString(Playlistname, name);
		arguments.putLong(Playlistid, id);
		fragment.setArguments(arguments);
		return fragment;
	}
	
	public PlaylistContextDialog(){}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Themer theme = ((Themer.Themeable)getActivity()).getThemer();
		// Name and Id are saved alongside the items, so a recreated dialog does not depend on
		// reading the arguments again.
		if (savedInstanceState != null) {
			Items = savedInstanceState.getStringArrayList(ListItems);
			Name = savedInstanceState.getString(Playlistname);
			Id = savedInstanceState.getLong(Playlistid);
		} else {
			Name = getArguments().getString(Playlistname);
			Id = getArguments().getLong(Playlistid);
			InitItems();
		}		
		mAdapter = new ListDialogAdapter(getActivity(), R.layout.simple_list_item,
				android.R.id.text1, Items);
		
		MaterialDialog.Builder adb = new MaterialDialog.Builder(getActivity())
			.title(Name)
			.titleColor(theme.getColor("text_color_primary"))
			.theme(theme.isThemeDark() ? Theme.DARK : Theme.LIGHT)
			.adapter(mAdapter);
		
		MaterialDialog d = adb.build();
		ListView lv = d.getListView();
		lv.setDivider(new ColorDrawable(Color.TRANSPARENT));
		lv.setOnItemClickListener(this);
		return d;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(Playlistname, Name);
		outState.putLong(Playlistid, Id);
		outState.putStringArrayList(ListItems, Items);
	}
	
	/**
	 * Worked cases: id 5 gives play, delete and rename; id -1 gives play and edit; id -3 gives
	 * play only.
	 */
	private void InitItems() {
		Items = new ArrayList<String>();
		Items.add(getString(R.string.play_selection));
		if (Id >=0)
		Items.add(getString(R.string.delete_item));
		if (Id == RECENTLY_ADDED_PLAYLIST)
			Items.add(getString(R.string.edit_playlist_menu));
		if (Id >= 0)
			Items.add(getString(R.string.rename_playlist_menu));		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String action = mAdapter.getItem(position);
		OnActionSelected(action);
		dismiss();
	}

	/**
	 * Matching is done on label text. Anything that is not play, delete or edit falls through to
	 * rename, and with the items built here that only happens for ids of 0 or more.
	 */
	private boolean OnActionSelected(String action) {
		if (getString(R.string.play_selection).equals(action)) {
			if (Id == RECENTLY_ADDED_PLAYLIST) {
				playRecentlyAdded();
			} else if (Id == PODCASTS_PLAYLIST) {
				playPodcasts();
			} else {
				MusicUtils.playPlaylist(getActivity(), Id);
			}
		} else if (getString(R.string.delete_item).equals(action)) {
			// This branch is reachable only for ids of 0 or more, since InitItems adds delete only
			// for those.
			Uri uri = ContentUris.withAppendedId(
					MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, Id);
			getActivity().getContentResolver()
			.delete(uri, null, null);
			MusicUtils.showToast(getActivity(), R.string.playlist_deleted_message);
		} else if (getString(R.string.edit_playlist_menu).equals(action)) {
			// The week selector is shown on its own, with nothing linking it back to this dialog,
			// which dismisses right after.
			WeekSelectorDialog WeekSelector = new WeekSelectorDialog();
			WeekSelector.show(getActivity().getSupportFragmentManager(), "week_selector");
		} else {
			RenamePlaylistDialog RenameDialog = RenamePlaylistDialog.newInstance(Id);
			RenameDialog.show(getActivity().getSupportFragmentManager(), "fragment_rename_playlist");
		}
		return true;
	}
	
	private void playRecentlyAdded() {
		// The window is the numweeks preference, default 2, converted to seconds: 2 * 604800 =
		// 1209600.
		int window = PrefsUtils.getIntPref(getActivity(), "numweeks", 2) * (3600 * 24 * 7);
		final String[] ccols = new String[] { MediaStore.Audio.Media._ID };
		final String SortOrder = MediaStore.Audio.Media.DATE_ADDED + " DESC";
        // DATE_ADDED holds seconds, so the current millisecond time is divided by 1000. With the
        // default window this keeps songs added in the last 14 days.
        final String where = MediaStore.MediaColumns.DATE_ADDED + ">"
            + (System.currentTimeMillis() / 1000 - window);
        Cursor cursor = MusicUtils.query(getActivity(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ccols, where, null, SortOrder);
        if (cursor != null) {
            try {
            	// The array is sized from getCount and filled by stepping the cursor once per row,
            	// so the ids keep the newest-first order of the query.
            	int len = cursor.getCount();
            	long[] list = new long[len];
            	for (int i = 0; i < len; i++) {
            		cursor.moveToNext();
            		list[i] = cursor.getLong(0);
            	}
                // Playback starts at index 0. An SQLiteException skips playback, and the finally
                // block still closes the cursor.
                MusicUtils.playAll(getActivity(), list, 0);
            } catch (SQLiteException ex) {

            } finally {
                cursor.close();
            }
        }
    }
	
	private void playPodcasts() {
		final String[] ccols = new String[] { MediaStore.Audio.Media._ID };
		// Selects only rows flagged as podcasts, ordered by TITLE_KEY, then collects the ids and
		// plays them from the first, as playRecentlyAdded does.
		Cursor cursor = MusicUtils.query(getActivity(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ccols, MediaStore.Audio.Media.IS_PODCAST + "=1", null, MediaStore.Audio.Media.TITLE_KEY);
		if (cursor != null) {
			 try {
            	int len = cursor.getCount();
            	long[] list = new long[len];
            	for (int i = 0; i < len; i++) {
            		cursor.moveToNext();
            		list[i] = cursor.getLong(0);
            	}
                MusicUtils.playAll(getActivity(), list, 0);
            } catch (SQLiteException ex) {

            } finally {
                cursor.close();
            }
		}
	}
}
