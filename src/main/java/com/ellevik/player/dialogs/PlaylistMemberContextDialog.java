/*
 * Shows a themed list of actions for one track, identified by its media id, and runs the chosen
 * one. The factory packs the track's name, id, album, artist, list position, display flag and
 * parent fragment tag into arguments. onCreateDialog copies these, or their saved copies, into
 * fields and builds the item list, and onSaveInstanceState writes the same keys back so a
 * recreated dialog needs no rebuild. The parent fragment, found by its tag, decides which entries
 * appear and receives remove and play-next requests at that position. A tap is matched by its
 * text, run through OnActionSelected, and then dismisses the dialog.
 */
package com.ellevik.player.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.ellevik.player.MediaPlaybackService;
import com.ellevik.player.R;
import com.ellevik.player.adapters.ListDialogAdapter;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.classes.NavigationUtils;
import com.ellevik.player.musiclibrary.nowplaying.NowPlayingTrackFragment;
import com.ellevik.player.musiclibrary.profile.PlaylistTrackFragment;
import com.ellevik.player.themes.Themer;

import java.util.ArrayList;

public class PlaylistMemberContextDialog extends DialogFragment implements
		AdapterView.OnItemClickListener {
	/**
	 * Track title, used as the dialog title and inserted into the delete confirmation text.
	 */
	private String Name;
	/**
	 * Media store id as a decimal string; each action that needs a number parses it with
	 * Long.parseLong, which throws on a non-numeric value.
	 */
	private String Id;
	private String ArtistName;
	private String AlbumName;
	/**
	 * Menu entries in display order; saved and restored as is, so a recreated dialog shows the
	 * same entries even if shuffle mode or the parent has changed.
	 */
	private ArrayList<String> Items;
	private ArrayAdapter<String> mAdapter;
	/**
	 * Fragment manager tag of the list that opened the dialog; the parent is looked up again by
	 * this tag each time it is needed, not held as a reference.
	 */
	private String mParent;
	/**
	 * Row index of the track in the parent's list, passed to the parent's remove and setNextTrack.
	 */
	private int mPos;
	/**
	 * When true, the album and artist navigation entries are left out.
	 */
	private boolean mDisplayMode;
	/**
	 * True when the parent is the now-playing queue; this hides the two queue entries and allows
	 * removal.
	 */
	private boolean mNowPlayIngMode;

	/**
	 * Bundle keys shared by the arguments and the saved state, so both paths read the same names.
	 */
	private static final String Trackname = "trck_name";
	private static final String Trackid = "trck_id";
	private static final String Trackartistname = "trckart_name";
	private static final String Trackalbumname = "trckalb_name";
	private static final String Client = "trck_prnt_clnt";
	private static final String TrackPosition = "trck_position";
	private static final String DisplayMode = "display_mode";
	private static final String ListItems = "listitems";

	public static PlaylistMemberContextDialog newInstance(String name,
			String id, String albname, String artname, boolean displmode,
			int position, String parenttag) {
		PlaylistMemberContextDialog fragment = new PlaylistMemberContextDialog();
		Bundle arguments = new Bundle();
		arguments.putString(Trackname, name);
		arguments.putString(Trackid, id);
		arguments.putString(Trackalbumname, albname);
		arguments.putString(Trackartistname, artname);
		arguments.putString(Client, parenttag);
		arguments.putInt(TrackPosition, position);
		arguments.putBoolean(DisplayMode, displmode);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The hosting activity must implement Themer.Themeable; any other activity makes this cast
        // throw ClassCastException.
        Themer theme = ((Themer.Themeable)getActivity()).getThemer();
		if (savedInstanceState != null) {
			Items = savedInstanceState.getStringArrayList(ListItems);
			Name = savedInstanceState.getString(Trackname);
			Id = savedInstanceState.getString(Trackid);
			mDisplayMode = savedInstanceState.getBoolean(DisplayMode);
			AlbumName = savedInstanceState.getString(Trackalbumname);
			ArtistName = savedInstanceState.getString(Trackartistname);
			mPos = savedInstanceState.getInt(TrackPosition);
			mParent = savedInstanceState.getString(Client);
			// A missing fragment gives null, and instanceof is false for null, so a lost parent
			// just means the dialog is not in now-playing mode.
			Fragment parent = getFragmentManager().findFragmentByTag(mParent);
			mNowPlayIngMode = parent instanceof NowPlayingTrackFragment;
		} else {
			Name = getArguments().getString(Trackname);
			Id = getArguments().getString(Trackid);
			AlbumName = getArguments().getString(Trackalbumname);
			ArtistName = getArguments().getString(Trackartistname);
			mDisplayMode = getArguments().getBoolean(DisplayMode);
			mPos = getArguments().getInt(TrackPosition);
			mParent = getArguments().getString(Client);
			Fragment parent = getFragmentManager().findFragmentByTag(mParent);
			mNowPlayIngMode = parent instanceof NowPlayingTrackFragment;
			// Items is built only on first creation, and only after mNowPlayIngMode is set,
			// because InitItems reads that flag.
			InitItems();
		}
		mAdapter = new ListDialogAdapter(getActivity(), R.layout.simple_list_item,
				android.R.id.text1, Items);
		
        MaterialDialog.Builder adb = new MaterialDialog.Builder(getActivity())
        .title(Name)
        .titleColor(theme.getColor("text_color_primary"))
        .theme(theme.isThemeDark() ? Theme.DARK : Theme.LIGHT)
        .adapter(mAdapter);
        
    	MaterialDialog d = adb.build();
        // The click listener goes on the dialog's ListView, so this fragment handles taps itself
        // and can dismiss afterwards.
        ListView lv = d.getListView();
        lv.setDivider(new ColorDrawable(Color.TRANSPARENT));
        lv.setOnItemClickListener(this);
        
        return d;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(Trackname, Name);
		outState.putString(Trackid, Id);
		outState.putString(Trackalbumname, AlbumName);
		outState.putString(Trackartistname, ArtistName);
		outState.putString(Client, mParent);
		outState.putInt(TrackPosition, mPos);
		outState.putBoolean(DisplayMode, mDisplayMode);
		outState.putStringArrayList(ListItems, Items);
	}

	/**
	 * This order is the display order, and actions are later matched by text, so entries can be
	 * added or skipped without shifting any handler. Example: in now-playing mode with display
	 * mode on, the two queue entries and the two navigation entries are dropped and removal is
	 * kept.
	 */
	private void InitItems() {
		Items = new ArrayList<String>();
		Items.add(getString(R.string.send_file));
		Items.add(getString(R.string.add_to_playlist));
		// "Play next" is left out when shuffle mode is SHUFFLE_AUTO.
		if (MusicUtils.getCurrentShuffleMode() != MediaPlaybackService.SHUFFLE_AUTO)
			Items.add(getString(R.string.play_next));
		Items.add(getString(R.string.enqueue));
		if (!mNowPlayIngMode) {
			Items.add(getString(R.string.add_to_queue));
			Items.add(getString(R.string.play_in_queue));
		}
		// Only a list to remove from offers removal; FileFolderUtils.ShowMusFileMenu passes none.
		if (mNowPlayIngMode || getFragmentManager().findFragmentByTag(mParent) instanceof PlaylistTrackFragment)
			Items.add(getString(R.string.remove_from_playlist));
		Items.add(getString(R.string.ringtone_menu));
		Items.add(getString(R.string.delete_item));
		if (!mDisplayMode) {
			Items.add(getString(R.string.display_album));
			Items.add(getString(R.string.display_artist));
		}
		Items.add(getString(R.string.show_info));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Matching by the entry's text rather than its position keeps clicks correct, since the
		// list length varies with shuffle mode, parent and display mode.
		String action = mAdapter.getItem(position);
		OnActionSelected(action);
		dismiss();
	}

	/**
	 * Compares the chosen text with each string resource in turn; the final else takes everything
	 * not matched above, which in the built list is only the info entry. It always returns true,
	 * and the caller ignores the result.
	 */
	private boolean OnActionSelected(String action) {

		if (getString(R.string.send_file).equals(action))
			Send();
		else if (getString(R.string.add_to_playlist).equals(action)) {
			long[] list = { Long.parseLong(Id) };
			AddToPlaylistDialog AddToPlaylist = AddToPlaylistDialog
					.newInstance(list);
			AddToPlaylist.show(getActivity().getSupportFragmentManager(),
					"fragment_add_to_playlist");
		} else if (getString(R.string.enqueue).equals(action)) {
			long[] list = { Long.parseLong(Id) };
			MusicUtils.shedulePlayback(getActivity(), list);
		} else if (getString(R.string.add_to_queue).equals(action)) {
			long[] list = { Long.parseLong(Id) };
			MusicUtils.addToCurrentPlaylist(getActivity(), list);
		} else if (getString(R.string.play_in_queue).equals(action))
			MusicUtils.playInQueue(Long.parseLong(Id), getActivity());
		else if (getString(R.string.ringtone_menu).equals(action))
			MusicUtils.setRingtone(getActivity(), Long.parseLong(Id));
		else if (getString(R.string.delete_item).equals(action)) {
			long[] list = { Long.parseLong(Id) };
			String f;
			// Picks the confirmation wording by whether the primary external storage is removable;
			// String.format then inserts the track name.
			if (Environment.isExternalStorageRemovable())
				f = getString(R.string.delete_song_desc);
			else
				f = getString(R.string.delete_song_desc_nosdcard);
			String desc = String.format(f, Name);

			ConfirmDeleteDialog ConfirmDelete = ConfirmDeleteDialog
					.newInstance(desc, list);
			ConfirmDelete.show(getActivity().getSupportFragmentManager(),"fragment_confirm_delete");

		} else if (getString(R.string.display_artist).equals(action))
			DisplayArtist();
		else if (getString(R.string.display_album).equals(action))
			DisplayAlbum();
		else if (getString(R.string.remove_from_playlist).equals(action)) {
			Fragment parent = getFragmentManager().findFragmentByTag(mParent);
			// The removal entry exists only when the parent was now-playing or a playlist list at
			// build time, so the else branch casts to PlaylistTrackFragment.
			if (parent instanceof NowPlayingTrackFragment)
				((NowPlayingTrackFragment) parent).remove(mPos);
			else
				((PlaylistTrackFragment) parent).remove(mPos);
		} else if (getString(R.string.play_next).equals(action)) {
			Fragment parent = getFragmentManager().findFragmentByTag(mParent);
			// In the queue the row at this position is set to play next; elsewhere the track is
			// scheduled by its id.
			if (parent instanceof NowPlayingTrackFragment)
				((NowPlayingTrackFragment) parent).setNextTrack(mPos);
			else
				MusicUtils.sheduleSong(Long.parseLong(Id));
		} else {
			TrackInfoDialog TrackInfo = TrackInfoDialog.newInstance(Id);
			TrackInfo.show(getActivity().getSupportFragmentManager(),"fragment_track_info");
		}
		return true;
	}

	private void Send() {
		// Builds a content URI under the external audio media collection from the id and offers it
		// through a chooser to any app that accepts audio.
		Uri uri = Uri.parse("content://media/external/audio/media/" + Id);
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("audio/*");
		sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
		startActivity(Intent.createChooser(sendIntent,
				getText(R.string.send_title)));
	}

	/**
	 * Looks up the track's artist id in the media store and opens that artist; if the cursor is
	 * null or empty, the id stays -1 and is passed as the string "-1".
	 */
	private void DisplayArtist() {
		Cursor c = MusicUtils.query(getActivity(),
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
						MediaStore.Audio.AudioColumns.ARTIST_ID }, "_id="
						+ Id, null, null);
		int id = -1;
		if (c != null) {
			// On an empty cursor moveToFirst leaves it past the last row, and the isAfterLast
			// check catches that before column 0 is read.
			c.moveToFirst();
			if (!c.isAfterLast())
				id = c.getInt(0);
			c.close();
		}
		NavigationUtils.displayArtist(getActivity(), ArtistName, ((Integer) id)
				.toString(), null);
	}

	/**
	 * Same lookup as DisplayArtist but for the album id, which is passed with both the album and
	 * artist names.
	 */
	private void DisplayAlbum() {
		Cursor c = MusicUtils.query(getActivity(),
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
						MediaStore.Audio.AudioColumns.ALBUM_ID }, "_id="
						+ Id, null, null);
		int id = -1;
		if (c != null) {
			c.moveToFirst();
			if (!c.isAfterLast())
				id = c.getInt(0);
			c.close();
		}
		NavigationUtils.displayAlbum(getActivity(), AlbumName, ArtistName,
				((Integer) id).toString(), null);
	}
}
