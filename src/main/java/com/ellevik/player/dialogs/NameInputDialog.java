package com.ellevik.player.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.ellevik.player.R;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.themes.Themer;

/**
 * Asks for a name (of a playlist or a preset). The save button is disabled while the name is
 * empty or taken, and such a name is rejected with a toast if saving is still reached.
 */
abstract class NameInputDialog extends DialogFragment implements MaterialDialog.Callback, TextWatcher {

	private EditText mName;
	private View mSave;

	abstract int getTitle();

	/** The text the field starts with. */
	abstract String getInitialName();

	abstract boolean isTaken(String name);

	/** Runs on save with a trimmed, non-empty name that is not taken. */
	abstract void onNameChosen(String name);

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Themer theme = ((Themer.Themeable)getActivity()).getThemer();
		View view = LayoutInflater.from(theme.makeThemedContext(getActivity())).inflate(R.layout.name_input, null);
		mName = (EditText) view.findViewById(R.id.name_input);
		theme.ThemeEditTextCmpt(mName);
		// On recreation the field restores the text that was typed over this one.
		mName.setText(getInitialName());
		mName.setSelection(mName.length());
		MaterialDialog d = new MaterialDialog.Builder(getActivity())
			.title(getTitle())
			.customView(view)
			.positiveText(getString(R.string.save))
			.negativeText(getString(R.string.cancel))
			.titleColor(theme.getColor("text_color_primary"))
			.theme(theme.isThemeDark() ? Theme.DARK : Theme.LIGHT)
			.positiveColor(theme.getColor("tint"))
			.negativeColor(theme.getColor("tint"))
			.callback(this)
			.build();
		mSave = d.getActionButton(DialogAction.POSITIVE);
		mName.addTextChangedListener(this);
		afterTextChanged(mName.getText());
		return d;
	}

	@Override
	public void afterTextChanged(Editable s) {
		String name = s.toString().trim();
		boolean taken = name.length() != 0 && isTaken(name);
		mSave.setEnabled(name.length() != 0 && !taken);
		mName.setError(taken ? getString(R.string.name_invalid) : null);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onPositive(MaterialDialog dialog) {
		String name = mName.getText().toString().trim();
		if (name.length() == 0 || isTaken(name))
			MusicUtils.showToast(getActivity(), R.string.name_invalid);
		else
			onNameChosen(name);
	}

	@Override
	public void onNegative(MaterialDialog dialog) {
	}
}
