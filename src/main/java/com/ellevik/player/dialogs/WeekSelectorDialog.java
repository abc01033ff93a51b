/*
 * Lets the user pick from 1 to 52 weeks, starting at the stored "numweeks" value or 2 when it is
 * unset. Saving stores the pick and flags playlists for refresh, while cancelling leaves the
 * preference unchanged.
 */
package com.ellevik.player.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.NumberPicker;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.ellevik.player.R;
import com.ellevik.player.classes.PrefsUtils;
import com.ellevik.player.settings.PrefsHolder;
import com.ellevik.player.themes.Themer;

/**
 * Sets how many weeks back the recently added list reaches ("numweeks", 2 by default).
 */
public class WeekSelectorDialog extends DialogFragment implements MaterialDialog.Callback {

	private NumberPicker mWeeks;

	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them.
	 */
	public WeekSelectorDialog(){}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Themer theme = ((Themer.Themeable)getActivity()).getThemer();
		// The picker is kept in a field because onPositive reads it, which relies on
		// onCreateDialog having run first.
		mWeeks = new NumberPicker(theme.makeThemedContext(getActivity()));
		mWeeks.setMinValue(1);
		mWeeks.setMaxValue(52);
		mWeeks.setValue(PrefsUtils.getIntPref(getActivity(), "numweeks", 2));
		return new MaterialDialog.Builder(getActivity())
			.title(R.string.weeks_title)
			.customView(mWeeks)
			.positiveText(getString(R.string.save))
			.negativeText(getString(R.string.cancel))
			.titleColor(theme.getColor("text_color_primary"))
			.theme(theme.isThemeDark() ? Theme.DARK : Theme.LIGHT)
			.positiveColor(theme.getColor("tint"))
			.negativeColor(theme.getColor("tint"))
			.callback(this)
			.build();
	}

	@Override
	public void onPositive(MaterialDialog dialog) {
		PrefsUtils.setIntPref(getActivity(), "numweeks", mWeeks.getValue());
		// The stored count changes which songs qualify, so the playlist lists are told to reload.
		PrefsHolder.getInstance(getActivity()).SetRefreshPlaylists(true);
	}

	@Override
	public void onNegative(MaterialDialog dialog) {
	}
}
