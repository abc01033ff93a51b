/*
 * Offers the artist, album and folder of one item and, depending on a flag stored at creation,
 * either queues their songs or navigates to them. newInstance packs the path, album and artist
 * names and ids, and the flag into the arguments. onCreateDialog restores or builds the three
 * labels and picks the title from the flag. A tap passes its list position to handleAction, which
 * reads the arguments again and branches on the flag and then on the position; the dialog then
 * dismisses.
 */
package com.ellevik.player.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.ellevik.player.R;
import com.ellevik.player.adapters.ListDialogAdapter;
import com.ellevik.player.classes.FileFolderUtils;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.classes.NavigationUtils;
import com.ellevik.player.musicfold.MusicFolderLoaderTask;
import com.ellevik.player.themes.Themer;

import java.util.ArrayList;

public class GotoENQDialog extends DialogFragment implements AdapterView.OnItemClickListener {

	private static final String FilePath = "filepath";
	private static final String arName = "artismene";
	private static final String arID = "arid";
	private static final String alName = "albumane";
	private static final String alID = "alid";
	private static final String enqM = "enqM";
	private static final String ListItems = "listitems";
	private ArrayList<String> Items;
	private ArrayAdapter<String> mAdapter;
	
	public static GotoENQDialog newInstance(String path, String ALname, String Artname, long Alid, long Arid, boolean enq) {
		GotoENQDialog fragment = new GotoENQDialog();
		Bundle arguments = new Bundle();
		arguments.putString(FilePath, path);
		arguments.putString(alName, ALname);
		arguments.putString(arName, Artname);
		arguments.putLong(alID, Alid);
		arguments.putLong(arID, Arid);
		arguments.putBoolean(enqM, enq);
		fragment.setArguments(arguments);
		return fragment;
	}
	
	/**
	 * A public no-argument constructor lets the framework recreate the fragment, so all input has
	 * to travel through the arguments bundle.
	 */
	public GotoENQDialog(){}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Only the labels are saved; the flag and ids are read from the arguments each time they
		// are needed.
		if (savedInstanceState != null) {
			Items = savedInstanceState.getStringArrayList(ListItems);
		} else {
			InitItems();
		}
		mAdapter = new ListDialogAdapter(getActivity(), R.layout.simple_list_item,
				android.R.id.text1, Items);
		boolean enqueue = getArguments().getBoolean(enqM);
		Themer theme = ((Themer.Themeable)getActivity()).getThemer();
		MaterialDialog.Builder adb = new MaterialDialog.Builder(getActivity())
			.title(enqueue ? R.string.enqueue_dialog_title : R.string.goto_dialog_title)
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
		outState.putStringArrayList(ListItems, Items);
	}

	/**
	 * The positions 0, 1 and 2 here are the indexes that handleAction switches on, so reordering
	 * or inserting labels changes which action runs.
	 */
	private void InitItems() {
		Items = new ArrayList<String>();
		Items.add(getString(R.string.artist_current));
		Items.add(getString(R.string.album_current));
		Items.add(getString(R.string.folder_current));
	}
	
	/**
	 * Maps a list position to an action. A position outside 0 to 2 matches no case in either
	 * switch and does nothing.
	 */
	private void handleAction(int action) {
		Bundle args = getArguments();
		boolean enqueue = args.getBoolean(enqM);
		if (enqueue) {
			switch (action) {
			case 0:
				// The artist and album cases fetch song ids and pass them to shedulePlayback. The
				// folder case instead starts a MusicFolderLoaderTask in SHEDULE mode and returns
				// before the task finishes.
				final long[] artistList = MusicUtils.getSongListForArtist(getActivity(), args.getLong(arID));
				MusicUtils.shedulePlayback(getActivity(), artistList);
				break;
			case 1:
				final long[] albumList = MusicUtils.getSongListForAlbum(getActivity(), args.getLong(alID));
				MusicUtils.shedulePlayback(getActivity(), albumList);
				break;
			case 2:
				// Uses the parent of FilePath, so the folder is the one holding the item rather than
				// the path itself.
				MusicFolderLoaderTask task = new MusicFolderLoaderTask(getActivity(),
					FileFolderUtils.getParentPath(args.getString(FilePath)), MusicFolderLoaderTask.SHEDULE, 0, false);
				task.execute();
				break;
			}
		} else {
			String path;
			String name;
			switch (action) {
			case 0:
				// Navigation receives the ids as strings, while the enqueue branch passes them as
				// longs.
				NavigationUtils.displayArtist(getActivity(),
					args.getString(arName), String.valueOf(args.getLong(arID)), null);
				break;
			case 1:
				NavigationUtils.displayAlbum(getActivity(), args.getString(alName), 
					args.getString(arName), String.valueOf(args.getLong(alID)), null);
				break;
			case 2:
				// This uses the same parent-folder lookup as the enqueue branch, so both modes act
				// on the folder that holds the item. A display name is derived from that folder
				// path for the search screen.
				path = FileFolderUtils.getParentPath(args.getString(FilePath));
				name = FileFolderUtils.makeFileNameByPath(path);
				NavigationUtils.openExtendedSearch(getActivity(), path, Integer.MAX_VALUE, name);
				break;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The raw position is passed on, not the label, so it must match the order in InitItems.
		handleAction(position);
		dismiss();
	}
}
