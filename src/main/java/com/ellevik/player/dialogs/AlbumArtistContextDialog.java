/*
 * Offers play, playlist, queue and delete actions for every song of one album artist. newInstance
 * takes two names: one is only shown as the title, and the other is the key passed to
 * MusicUtils.getSongListForAlbumArtist and used in the delete message. The labels are built once
 * and saved across recreation, while both names are read from the arguments on every creation.
 * Each tap resolves its label to an action, looks up the song ids at that moment, performs or
 * hands off the action, and closes the dialog.
 */
package com.ellevik.player.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.ellevik.player.R;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.themes.Themer;

import java.util.ArrayList;

public class AlbumArtistContextDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    private static final String Querryname = "querry_name";
    private static final String Artistname = "artist_name";
    private static final String ListItems = "listitems";
    private String mQuerryName;
    private ArrayList<String> Items;
    private ArrayAdapter<String> mAdapter;

    public static AlbumArtistContextDialog newInstance(String artistname, String querryname) {
        AlbumArtistContextDialog fragment = new AlbumArtistContextDialog();
        Bundle arguments = new Bundle();
        arguments.putString(Artistname, artistname);
        arguments.putString(Querryname, querryname);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Themer theme = ((Themer.Themeable) getActivity()).getThemer();

        // Read from the arguments even after recreation, since onSaveInstanceState stores only the
        // labels.
        mQuerryName = getArguments().getString(Querryname);

        if (savedInstanceState != null) {
            // Only the label list needs restoring; InitItems runs only on first creation.
            Items = savedInstanceState.getStringArrayList(ListItems);
        } else {
            InitItems();
        }

        mAdapter = new com.ellevik.player.adapters.ListDialogAdapter(getActivity(), R.layout.simple_list_item,
                android.R.id.text1, Items);

        MaterialDialog.Builder adb = new MaterialDialog.Builder(getActivity())
                .title(getArguments().getString(Artistname))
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
     * These five labels are the actions offered, and their order sets the list order.
     */
    private void InitItems() {
        Items = new ArrayList<String>();

        Items.add(getString(R.string.play_selection));
        Items.add(getString(R.string.add_to_playlist));
        Items.add(getString(R.string.add_to_queue));
        Items.add(getString(R.string.enqueue));
        Items.add(getString(R.string.delete_item));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

        String action = mAdapter.getItem(position);
        OnActionSelected(action);
        dismiss();
    }

    /**
     * The clicked label is matched against the same strings InitItems used, so the branches do not
     * depend on row positions. Each branch fetches the artist's song ids itself, so the lookup
     * runs only for a matched action. A label matching no branch does nothing.
     */
    private boolean OnActionSelected(String action) {
        long[] list;

        if (getString(R.string.play_selection).equals(action)) {
            list = MusicUtils.getSongListForAlbumArtist(getActivity(), mQuerryName);
            MusicUtils.playAll(getActivity(), list, 0);
        } else if (getString(R.string.enqueue).equals(action)) {
            list = MusicUtils.getSongListForAlbumArtist(getActivity(), mQuerryName);
            MusicUtils.shedulePlayback(getActivity(), list);
        } else if (getString(R.string.add_to_playlist).equals(action)) {
            list = MusicUtils.getSongListForAlbumArtist(getActivity(), mQuerryName);
            // The ids go to a new AddToPlaylistDialog, which lets the user pick the target instead
            // of adding the songs here.
            AddToPlaylistDialog AddToPlaylist = AddToPlaylistDialog.newInstance(list);
            AddToPlaylist.show(getActivity().getSupportFragmentManager(), "fragment_add_to_playlist");
        } else if (getString(R.string.add_to_queue).equals(action)) {
            list = MusicUtils.getSongListForAlbumArtist(getActivity(), mQuerryName);
            MusicUtils.addToCurrentPlaylist(getActivity(), list);
        } else if (getString(R.string.delete_item).equals(action)) {
            list = MusicUtils.getSongListForAlbumArtist(getActivity(), mQuerryName);

            String f;
            // The wording depends on whether primary external storage is removable; when it is
            // not, the nosdcard text is used.
            if (Environment.isExternalStorageRemovable()) {
                f = getString(R.string.delete_artist_desc);
            } else {
                f = getString(R.string.delete_artist_desc_nosdcard);
            }
            // String.format receives the query name as its only argument. Deletion is handed to
            // ConfirmDeleteDialog with this text and the ids, and nothing is removed here.
            String desc = String.format(f, mQuerryName);
            ConfirmDeleteDialog ConfirmDelete = ConfirmDeleteDialog.newInstance(desc, list);
            ConfirmDelete.show(getActivity().getSupportFragmentManager(), "fragment_confirm_delete");

        }

        // Always returns true; onItemClick ignores the result.
        return true;
    }
}
