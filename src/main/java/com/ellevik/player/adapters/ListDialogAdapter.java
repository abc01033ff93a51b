package com.ellevik.player.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ellevik.player.themes.Themer;

import java.util.List;

/**
 * The label list of the context dialogs. getItem returns the label itself, so the dialogs can
 * match the tapped row against their string resources. Rows take the primary text colour of the
 * host's theme when the host is Themeable.
 */
public class ListDialogAdapter extends ArrayAdapter<String> {

	private final int mTextId;
	private final Integer mTextColor;

	public ListDialogAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
		super(context, resource, textViewResourceId, objects);
		mTextId = textViewResourceId;
		mTextColor = context instanceof Themer.Themeable
				? ((Themer.Themeable) context).getThemer().getColor("text_color_primary") : null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		if (mTextColor != null)
			((TextView) row.findViewById(mTextId)).setTextColor(mTextColor);
		return row;
	}
}
