/*
 * Builds a context menu for a folder-tree node whose entries depend on whether the folder holds
 * files and whether subfolders are loaded. It reports the chosen label and a tree position back to
 * a tagged fragment. newInstance packs the path, display path, name, tag, both flags and the
 * position. onCreateDialog unpacks them all, rebuilds the MusFileFold, then restores or builds the
 * items before creating the MaterialDialog. A tap resolves the callback by tag, forwards the
 * folder, label and position, and dismisses.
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
import com.ellevik.player.musicfold.MusFileFold;
import com.ellevik.player.themes.Themer;

import java.util.ArrayList;

public class MusicTreeContextDialog extends DialogFragment implements AdapterView.OnItemClickListener {

	/**
	 * The position is the value given to newInstance, not the index of the tapped dialog entry.
	 * The action is identified by its label text.
	 */
	public interface FoldTreeDialogCallback {
		boolean OnDialogActionSelected(MusFileFold mSelectedFile, String action, int position);
	}
	
	private static final String FilePath = "filepath";
	private static final String dPath = "dfilepath";
	private static final String dName = "dfilena";
	private static final String Parent = "parentfragmenttag";
	private static final String HASFILES = "listfiles";
	private static final String SUBS = "listsubs";
	private static final String ListItems = "listitems";
	private static final String POS = "listcurpos";
	private String Tag;
	private MusFileFold mSelectedFile;
	private boolean mHasFiles;
	private boolean mLoadSubs;
	private int mPosition;
	private ArrayList<String> Items;
	private ArrayAdapter<String> mAdapter;
	
	public static MusicTreeContextDialog newInstance(String path, String diplayPath, String name, String tag, boolean hasFiles, boolean loadSubs, int pos) {
		MusicTreeContextDialog fragment = new MusicTreeContextDialog();
		Bundle arguments = new Bundle();
		arguments.putString(FilePath, path);
		arguments.putString(dPath, diplayPath);
		arguments.putString(dName, name);
		arguments.putString(Parent, tag);
		arguments.putBoolean(HASFILES, hasFiles);
		arguments.putBoolean(SUBS, loadSubs);
		arguments.putInt(POS, pos);
		fragment.setArguments(arguments);
		return fragment;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		Tag = args.getString(Parent);
		// The defaults, false and 0, apply when a key is missing from the arguments.
		mHasFiles = args.getBoolean(HASFILES, false);
		mLoadSubs = args.getBoolean(SUBS, false);
		mPosition = args.getInt(POS, 0);
		mSelectedFile = new MusFileFold(args.getString(FilePath), args.getString(dPath), args.getString(dName), -1, true);
		// Restored items keep the labels built under the original flags, while the flags
		// themselves are reread from the arguments either way.
		if (savedInstanceState != null) {
			Items = savedInstanceState.getStringArrayList(ListItems);
		} else {
			InitItems();
		}
		mAdapter = new ListDialogAdapter(getActivity(), R.layout.simple_list_item,
				android.R.id.text1, Items);
		Themer theme = ((Themer.Themeable)getActivity()).getThemer();
		MaterialDialog.Builder adb = new MaterialDialog.Builder(getActivity())
			.title(mSelectedFile.getName())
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
	 * Worked cases: with files and subfolders loaded, the list is open, make root, play, play
	 * without subfolders, enqueue and add to queue, six entries. With no files and subfolders not
	 * loaded, it is open, make root and play with subfolders, three entries.
	 */
	private void InitItems() {
		Items = new ArrayList<String>();
		Items.add(getString(R.string.open_folder));
		Items.add(getString(R.string.make_root));
		if (mHasFiles) {
			Items.add(getString(R.string.play_folder));
			// The second play entry offers the opposite of the current subfolder setting.
			if (mLoadSubs)
				Items.add(getString(R.string.play_folder_no_subs));
			else
				Items.add(getString(R.string.play_folder_and_subs));
			Items.add(getString(R.string.enqueue));
			Items.add(getString(R.string.add_to_queue));
		} else {
			// With no files, only one play entry is added: the plain label when subfolders are
			// loaded, otherwise the label that names subfolders.
			if (mLoadSubs)
				Items.add(getString(R.string.play_folder));
			else
				Items.add(getString(R.string.play_folder_and_subs));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String action = mAdapter.getItem(position);
		// The callback is looked up on every tap rather than cached. A missing fragment means the
		// action is dropped, and a fragment that does not implement FoldTreeDialogCallback makes
		// the cast throw.
		FoldTreeDialogCallback callback = 
				(FoldTreeDialogCallback) getActivity().getSupportFragmentManager().findFragmentByTag(Tag);
		if (callback != null) {
			callback.OnDialogActionSelected(mSelectedFile, action, mPosition);
		}
		dismiss();
	}	
}
