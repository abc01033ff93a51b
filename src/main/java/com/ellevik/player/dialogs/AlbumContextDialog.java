/*
 * Offers actions for one album: play, add to playlist, enqueue, add to queue, delete and,
 * optionally, open its artist. newInstance takes the album's name, id and artist name plus a
 * display flag. On first creation these are copied into fields and the labels are built.
 * onSaveInstanceState stores the fields and labels, so recreation restores them without reading
 * the arguments. A tap maps its label to an action that loads the album's song ids through
 * MusicUtils and plays, queues, forwards or deletes them. The remaining row looks up the album's
 * artist id in MediaStore and opens that artist.
 */
package com.ellevik.player.dialogs;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.ellevik.player.R;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.classes.NavigationUtils;
import com.ellevik.player.themes.Themer;

import java.util.ArrayList;

public class AlbumContextDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    private static final String Albumid = "album_id";
    private static final String Albumname = "album_name";
    private static final String Artistalbumname = "artist_album_name";
    private static final String DisplayMode = "mode_display";
    private static final String Isunknown = "album_unknown";
    private static final String ListItems = "listitems";
    private String Id;
    private String Name;
    private String ArtistName;
    private boolean mDisplayMode;
    private boolean IsUnknownAlbum;
    private ArrayList<String> Items;
    private ArrayAdapter<String> mAdapter;

    public static AlbumContextDialog newInstance(String album_name,
                                                 String album_id, String album_artist_name, boolean displmode) {
        AlbumContextDialog fragment = new AlbumContextDialog();
        Bundle arguments = new Bundle();
        arguments.putString(Albumname, album_name);
        arguments.putString(Albumid, album_id);
        arguments.putString(Artistalbumname, album_artist_name);
        arguments.putBoolean(DisplayMode, displmode);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host must implement Themer.Themeable, or this cast throws ClassCastException.
        Themer theme = ((Themer.Themeable) getActivity()).getThemer();

        // Every field, including IsUnknownAlbum, is taken from the bundle here, so the values
        // computed at first creation are kept.
        if (savedInstanceState != null) {
            Items = savedInstanceState.getStringArrayList(ListItems);
            Name = savedInstanceState.getString(Albumname);
            Id = savedInstanceState.getString(Albumid);
            ArtistName = savedInstanceState.getString(Artistalbumname);
            mDisplayMode = savedInstanceState.getBoolean(DisplayMode);
            IsUnknownAlbum = savedInstanceState.getBoolean(Isunknown);
        } else {
            Name = getArguments().getString(Albumname);
            Id = getArguments().getString(Albumid);
            ArtistName = getArguments().getString(Artistalbumname);
            mDisplayMode = getArguments().getBoolean(DisplayMode);
            // True when the name is missing or is the literal string "<unknown>"; for example, a
            // null Name gives true.
            IsUnknownAlbum = (Name == null) || (Name.equals("<unknown>"));

            InitItems();
        }

        mAdapter = new com.ellevik.player.adapters.ListDialogAdapter(getActivity(), R.layout.simple_list_item,
                android.R.id.text1, Items);

        MaterialDialog.Builder adb = new MaterialDialog.Builder(getActivity())
                .title(Name)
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
        outState.putString(Albumname, Name);
        outState.putString(Albumid, Id);
        outState.putString(Artistalbumname, ArtistName);
        outState.putBoolean(DisplayMode, mDisplayMode);
        outState.putBoolean(Isunknown, IsUnknownAlbum);
        outState.putStringArrayList(ListItems, Items);
    }

    /**
     * Builds five labels, plus the display-artist row only when mDisplayMode is false; passing
     * true to newInstance gives five rows instead of six.
     */
    private void InitItems() {
        Items = new ArrayList<String>();

        Items.add(getString(R.string.play_selection));
        Items.add(getString(R.string.add_to_playlist));
        Items.add(getString(R.string.enqueue));
        Items.add(getString(R.string.add_to_queue));
        Items.add(getString(R.string.delete_item));

        if (!mDisplayMode) {
            Items.add(getString(R.string.display_artist));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

        String action = mAdapter.getItem(position);
        OnActionSelected(action);
        dismiss();
    }

    /**
     * Id must be a decimal number, because each branch parses it with Long.parseLong when its
     * action is chosen.
     */
    private boolean OnActionSelected(String action) {

        long[] list;
        if (getString(R.string.play_selection).equals(action)) {

            list = MusicUtils.getSongListForAlbum(getActivity(), Long.parseLong(Id));
            MusicUtils.playAll(getActivity(), list, 0);
        } else if (getString(R.string.add_to_playlist).equals(action)) {

            list = MusicUtils.getSongListForAlbum(getActivity(), Long.parseLong(Id));
            AddToPlaylistDialog AddToPlaylist = AddToPlaylistDialog.newInstance(list);
            AddToPlaylist.show(getActivity().getSupportFragmentManager(), "fragment_add_to_playlist");
        } else if (getString(R.string.enqueue).equals(action)) {

            list = MusicUtils.getSongListForAlbum(getActivity(), Long.parseLong(Id));
            MusicUtils.shedulePlayback(getActivity(), list);
        } else if (getString(R.string.add_to_queue).equals(action)) {

            list = MusicUtils.getSongListForAlbum(getActivity(), Long.parseLong(Id));
            MusicUtils.addToCurrentPlaylist(getActivity(), list);
        } else if (getString(R.string.delete_item).equals(action)) {

            // Removable external storage selects delete_album_desc, otherwise the nosdcard variant
            // is used. The album name is the format argument, and the actual removal is left to
            // ConfirmDeleteDialog.
            list = MusicUtils.getSongListForAlbum(getActivity(), Long.parseLong(Id));

            String f;
            if (Environment.isExternalStorageRemovable()) {
                f = getString(R.string.delete_album_desc);
            } else {
                f = getString(R.string.delete_album_desc_nosdcard);
            }
            String desc = String.format(f, Name);
            ConfirmDeleteDialog ConfirmDelete = ConfirmDeleteDialog.newInstance(desc, list);
            ConfirmDelete.show(getActivity().getSupportFragmentManager(), "fragment_confirm_delete");
        } else {
            // Every label not matched above reaches here, and in the built list that is only the
            // display-artist row.
            DisplayArtist();
        }

        return true;
    }

    /**
     * Takes the artist id from the first audio row whose album id equals Id, then opens that
     * artist together with the stored artist name.
     */
    private void DisplayArtist() {
        Cursor c = MusicUtils.query(getActivity(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{
                        AudioColumns.ARTIST_ID
                },
                AudioColumns.ALBUM_ID + "="
                        + Id, null, null);

        // Stays -1 when the query returns null or no rows, and is then passed on as the string
        // "-1".
        int id = -1;
        if (c != null) {
            // On an empty cursor moveToFirst moves it past the end, so isAfterLast is true and the
            // read is skipped.
            c.moveToFirst();
            if (!c.isAfterLast()) {
                id = c.getInt(0);
            }
            c.close();
        }

        NavigationUtils.displayArtist(getActivity(), ArtistName, Long.valueOf(id).toString(), null);
    }
}
