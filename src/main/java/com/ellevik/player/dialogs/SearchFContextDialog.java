/*
 * Shows five fixed actions for one folder path and runs the tapped one. The path and title come
 * from the arguments on every creation; only the item list is saved and restored. A tap is
 * dispatched by its position, so the switch in onItemClick depends on the order in which InitItems
 * adds entries. Each folder action runs a MusicFolderLoaderTask on the path, and the dialog then
 * dismisses itself.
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
import com.ellevik.player.classes.PrefsUtils;
import com.ellevik.player.musicfold.MusicFolderLoaderTask;
import com.ellevik.player.themes.Themer;

import java.util.ArrayList;

public class SearchFContextDialog extends DialogFragment implements
	AdapterView.OnItemClickListener {
	/**
	 * Folder path handed to every action; read from the arguments, not from saved state.
	 */
	private String mPath;
	private ArrayList<String> Items;
	private ArrayAdapter<String> mAdapter;
	private String mTitle;
	
	private static final String ListItems = "listitems";
	private static final String FilePath = "filepath";
	private static final String dName = "dfilena";
	
	public static SearchFContextDialog newInstance(String path, String name) {
		SearchFContextDialog fragment = new SearchFContextDialog();
		Bundle arguments = new Bundle();
		arguments.putString(FilePath, path);
		arguments.putString(dName, name);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Arguments survive recreation, so the path and title are read again here on both paths.
		Bundle args = getArguments();
		mPath = args.getString(FilePath);
		mTitle = args.getString(dName);
		if (savedInstanceState != null) {
			Items = savedInstanceState.getStringArrayList(ListItems);
		} else {
		InitItems();
		}
		mAdapter = new ListDialogAdapter(getActivity(),
				R.layout.simple_list_item, android.R.id.text1, Items);
        Themer theme = ((Themer.Themeable)getActivity()).getThemer();
        
        MaterialDialog.Builder adb = new MaterialDialog.Builder(getActivity())
        .title(mTitle)
        .titleColor(theme.getColor("text_color_primary"))
        .theme(theme.isThemeDark() ? Theme.DARK : Theme.LIGHT)
        .adapter(mAdapter);
        
        MaterialDialog d  = adb.build();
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
	 * Positions 0 to 4 of this list are the cases in onItemClick; reordering or inserting an entry
	 * means changing the switch to match.
	 */
	private void InitItems() {
		Items = new ArrayList<String>();
		Items.add(getString(R.string.make_root));
		Items.add(getString(R.string.play_folder));
		Items.add(getString(R.string.play_folder_and_subs));
		Items.add(getString(R.string.enqueue));
		Items.add(getString(R.string.add_to_queue));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Cases 1 and 2 differ only in the final flag, false for the folder alone and true for the
		// folder with its subfolders; cases 3 and 4 pass other task modes with that flag false.
		switch (position) {
		case 0:
			// Stores the path as the default folder preference.
			PrefsUtils.setDefaulFolder(getActivity(), mPath);
			break;
		case 1:
			new MusicFolderLoaderTask(getActivity(), mPath,
					MusicFolderLoaderTask.PLAY, 0, false).execute();
			break;
		case 2:
			new MusicFolderLoaderTask(getActivity(), mPath,
					MusicFolderLoaderTask.PLAY, 0, true).execute();
			break;
		case 3:
			new MusicFolderLoaderTask(getActivity(), mPath,
					MusicFolderLoaderTask.SHEDULE, 0, false)
					.execute();
			break;
		case 4:
			new MusicFolderLoaderTask(getActivity(), mPath,
					MusicFolderLoaderTask.ADDTOQUEUE, 0, false)
					.execute();
			break;
		}
		// Dismisses after any position, and a position outside 0 to 4 does nothing else.
		dismiss();
	}
}
