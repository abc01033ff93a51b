/*
 * Shows a themed list of actions for one folder and reports the chosen label back to the fragment
 * whose tag was passed in. newInstance stores the folder path, display path, name and that tag in
 * the arguments. onCreate rebuilds a MusFileFold from those arguments and builds the item list,
 * either restored or fresh, before onCreateDialog plugs the adapter into a MaterialDialog. A tap
 * looks up the caller by tag, hands it the folder and the label text, and then dismisses the
 * dialog.
 */
package com.ellevik.player.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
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

public class FolderContextDialog extends DialogFragment implements AdapterView.OnItemClickListener {

	/**
	 * Implemented by the fragment registered under the tag given to newInstance. It receives the
	 * label text, not an index, so it must compare against the same string resources that
	 * InitItems uses.
	 */
	public interface FoldDialogCallback {
		boolean OnDialogActionSelected(MusFileFold mSelectedFile, String action);
	}
	
	private static final String FilePath = "filepath";
	private static final String dPath = "dfilepath";
	private static final String dName = "dfilepathnam";
	private static final String Parent = "parentfragmenttag";
	private static final String ListItems = "listitems";
	private MusFileFold mSelectedFile;
	private FoldDialogCallback mCallBack;
	private ArrayList<String> Items;
	private String Tag;
	private ArrayAdapter<String> mAdapter;
	
	public static FolderContextDialog newInstance(String path, String diplayPath, String name, String tag) {
		FolderContextDialog fragment = new FolderContextDialog();
		Bundle arguments = new Bundle();
		arguments.putString(FilePath, path);
		arguments.putString(dPath, diplayPath);
		arguments.putString(dName, name);
		arguments.putString(Parent, tag);
		fragment.setArguments(arguments);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		Tag = args.getString(Parent);
		// The folder is rebuilt from the arguments on every creation, so it survives recreation
		// without being written to the saved state.
		mSelectedFile = new MusFileFold(args.getString(FilePath), args.getString(dPath), args.getString(dName), -1, true);
		// Restoring the saved list keeps the labels unchanged across recreation; InitItems runs
		// only when there is no saved state.
		if (savedInstanceState != null) {
			Items = savedInstanceState.getStringArrayList(ListItems);
		} else {
			InitItems();
		}
		// The adapter is built here so that it already exists when onCreateDialog, which runs
		// later in the fragment lifecycle, passes it to the builder.
		mAdapter = new ListDialogAdapter(getActivity(), R.layout.simple_list_item,
				android.R.id.text1, Items);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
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
	 * The order sets where each entry appears on screen. The callback gets the label text, so
	 * reordering does not change which action is reported.
	 */
	private void InitItems() {
		Items = new ArrayList<String>();
		Items.add(getString(R.string.open_folder));
		Items.add(getString(R.string.play_folder));
		Items.add(getString(R.string.enqueue));
		Items.add(getString(R.string.add_to_queue));
	}
	
	@Override
    public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
    }
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final String action = mAdapter.getItem(position);		
		// The callback is resolved once and cached. The tagged fragment must implement
		// FoldDialogCallback or the cast throws. If no fragment carries Tag, the action is dropped
		// but the dialog still closes.
		if (mCallBack == null) {
			mCallBack = (FoldDialogCallback) getActivity().getSupportFragmentManager().findFragmentByTag(Tag);
		}
		if (mCallBack != null) {
			mCallBack.OnDialogActionSelected(mSelectedFile, action);
		}
		dismiss();
	}
}
