package com.ellevik.player.dialogs;

import android.os.Bundle;

import com.ellevik.player.R;
import com.ellevik.player.settings.FxSettingsActivity;

import java.util.ArrayList;

/**
 * Asks for the name of a new equalizer preset and hands it to the host FxSettingsActivity. The
 * names already in the preset list are refused.
 */
public class CreatePresetDialog extends NameInputDialog {

	private static final String ListItems = "listitems";

	public static CreatePresetDialog newInstance(ArrayList<String> items) {
		CreatePresetDialog fragment = new CreatePresetDialog();
		Bundle arguments = new Bundle();
		arguments.putStringArrayList(ListItems, items);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	int getTitle() {
		return R.string.effectspanel_save_prst;
	}

	@Override
	String getInitialName() {
		return "";
	}

	@Override
	boolean isTaken(String name) {
		return getArguments().getStringArrayList(ListItems).contains(name);
	}

	@Override
	void onNameChosen(String name) {
		((FxSettingsActivity) getActivity()).onSavePreset(name);
	}
}
