package com.ellevik.player.dialogs;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.ellevik.player.R;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.mp3tags.TagsWorkerTask;
import com.ellevik.player.themes.Themer;

/**
 * Shows a track's file and length and edits its tags. Fields start with the media library's
 * values (genre, comment and lyrics start empty); only the fields changed are written, through
 * TagsWorkerTask.
 */
public class TrackInfoDialog extends DialogFragment implements MaterialDialog.Callback {

	private static final String Trackid = "trck_id";
	/** In the order TagsWorkerTask takes them, after the id and the path. */
	private static final int[] FIELDS = { R.id.tag_title, R.id.tag_album, R.id.tag_artist,
			R.id.tag_album_artist, R.id.tag_composer, R.id.tag_year, R.id.tag_track, R.id.tag_genre,
			R.id.tag_comment, R.id.tag_lyrics };
	/** The first seven prefill the fields of the same index; then the path and the duration. */
	private static final String[] COLUMNS = { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM,
			MediaStore.Audio.Media.ARTIST, "album_artist", MediaStore.Audio.Media.COMPOSER,
			MediaStore.Audio.Media.YEAR, MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.DATA,
			MediaStore.Audio.Media.DURATION };
	private final EditText[] mFields = new EditText[FIELDS.length];
	private final String[] mOld = new String[FIELDS.length];
	private String mPath;

	public static TrackInfoDialog newInstance(String audioId) {
		TrackInfoDialog fragment = new TrackInfoDialog();
		Bundle arguments = new Bundle();
		arguments.putString(Trackid, audioId);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Themer theme = ((Themer.Themeable)getActivity()).getThemer();
		View view = LayoutInflater.from(theme.makeThemedContext(getActivity())).inflate(R.layout.track_info, null);
		long duration = 0;
		Cursor c = MusicUtils.query(getActivity(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, COLUMNS,
				MediaStore.Audio.Media._ID + "=?", new String[] { getArguments().getString(Trackid) }, null);
		if (c != null) {
			if (c.moveToFirst()) {
				for (int i = 0; i < 7; i++)
					mOld[i] = c.getString(i);
				mPath = c.getString(7);
				duration = c.getLong(8);
			}
			c.close();
		}
		// On recreation the fields restore the edited text over these values.
		for (int i = 0; i < FIELDS.length; i++) {
			if (mOld[i] == null)
				mOld[i] = "";
			mFields[i] = (EditText) view.findViewById(FIELDS[i]);
			theme.ThemeEditTextCmpt(mFields[i]);
			mFields[i].setText(mOld[i]);
		}
		TextView details = (TextView) view.findViewById(R.id.track_details);
		details.setText(mPath + "\n" + DateUtils.formatElapsedTime(duration / 1000));
		details.setTextColor(theme.getColor("text_list_secondary"));
		return new MaterialDialog.Builder(getActivity())
			.title(R.string.show_info)
			.customView(view)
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
		// A field left as it started goes as null, which TagsWorkerTask keeps as it is.
		String[] params = new String[FIELDS.length + 2];
		params[0] = getArguments().getString(Trackid);
		params[1] = mPath;
		for (int i = 0; i < FIELDS.length; i++) {
			String value = mFields[i].getText().toString();
			params[i + 2] = value.equals(mOld[i]) ? null : value;
		}
		new TagsWorkerTask(getActivity()).execute(params);
	}

	@Override
	public void onNegative(MaterialDialog dialog) {
	}
}
