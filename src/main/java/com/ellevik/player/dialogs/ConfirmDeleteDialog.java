/*
 * Shows a themed confirmation dialog for a set of song ids. Confirming removes each id from the
 * playing queue, deletes the files MediaStore lists for those ids, then deletes their MediaStore
 * rows and shows a toast. The message and the ids travel in the fragment arguments, so newInstance
 * must be used to create the dialog. Both onCreateDialog and onPositive read those arguments.
 * Cancelling does nothing.
 */
package com.ellevik.player.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.ellevik.player.R;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.themes.Themer;

import java.io.File;

/**
 * Asks before deleting songs. On confirm the songs leave the playing queue, then their files and
 * their media rows are deleted.
 */
public class ConfirmDeleteDialog extends DialogFragment implements MaterialDialog.Callback {

	private static final String DeleteMessage = "delete_message";
	private static final String Songlist = "listsongs";

	public static ConfirmDeleteDialog newInstance(String message, long[] idsToDelete) {
		ConfirmDeleteDialog fragment = new ConfirmDeleteDialog();
		Bundle arguments = new Bundle();
		arguments.putString(DeleteMessage, message);
		arguments.putLongArray(Songlist, idsToDelete);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The host activity must implement Themer.Themeable, or this cast throws.
		Themer theme = ((Themer.Themeable)getActivity()).getThemer();
		TextView message = new TextView(getActivity());
		message.setText(getArguments().getString(DeleteMessage));
		message.setTextColor(theme.getColor("text_list_secondary"));
		return new MaterialDialog.Builder(getActivity())
			.title(R.string.delete_item)
			.customView(message)
			.positiveText(getString(R.string.delete_item))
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
		deleteTracks(getActivity(), getArguments().getLongArray(Songlist));
		// The toast comes after deleteTracks returns, including when the list was empty and
		// nothing was deleted.
		MusicUtils.showToast(getActivity(), R.string.tracks_deleted);
	}

	@Override
	public void onNegative(MaterialDialog dialog) {
	}

	/**
	 * The files go while their paths can still be read, then their rows.
	 */
	private static void deleteTracks(Context context, long[] ids) {
		if (ids.length == 0)
			return;
		// For example, the ids {5, 9} build "_id IN (?,?)" with the args {"5", "9"}.
		StringBuilder where = new StringBuilder(MediaStore.Audio.Media._ID + " IN (");
		String[] args = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			where.append(i == 0 ? "?" : ",?");
			args[i] = String.valueOf(ids[i]);
			// Each id leaves the queue in the same pass that builds the query, before any file or
			// row is touched.
			MusicUtils.removeQueuePositionById(ids[i]);
		}
		where.append(')');
		// Only the DATA column (the file path) is read, because the files must go before the rows
		// that record their paths.
		Cursor c = MusicUtils.query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.DATA }, where.toString(), args, null);
		if (c != null) {
			while (c.moveToNext()) {
				// A row with no path is skipped and only its database row is removed.
				if (c.getString(0) != null)
					new File(c.getString(0)).delete();
			}
			c.close();
		}
		// The same where clause and args are reused, so exactly the id set that was queried is
		// deleted.
		context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, where.toString(), args);
	}
}
