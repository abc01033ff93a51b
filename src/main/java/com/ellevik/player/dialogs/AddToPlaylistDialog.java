/*
 * Shows a list of playlist targets for song ids passed to newInstance, and adds those songs to the
 * target the user taps. onCreateDialog fills two lists that run in parallel: Items holds the
 * labels and Playlists holds the matching playlist ids. They come from MusicUtils on first
 * creation and from the saved bundle on recreation. A tap maps its row to both lists, then
 * OnItemSelected sends the ids to the queue, to a new-playlist dialog or to an existing playlist,
 * and the dialog closes.
 */
package com.ellevik.player.dialogs;

import android.app.Dialog;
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
import com.ellevik.player.cache.ImageFetcher;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.classes.Utils;
import com.ellevik.player.settings.PrefsHolder;
import com.ellevik.player.themes.Themer;

import java.util.ArrayList;

public class AddToPlaylistDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    private static final String ListItems = "listitems";
    private static final String Songlist = "listsongs";
    private static final String ListPlaylists = "listitemsplaylist";
    private ArrayList<String> Items;
    private ArrayList<String> Playlists;
    private long[] Songs;
    private ArrayAdapter<String> mAdapter;

    public static AddToPlaylistDialog newInstance(long[] idsToAdd) {
        AddToPlaylistDialog fragment = new AddToPlaylistDialog();
        Bundle arguments = new Bundle();
        arguments.putLongArray(Songlist, idsToAdd);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host activity must implement Themer.Themeable; any other host makes this cast throw
        // ClassCastException.
        Themer theme = ((Themer.Themeable) getActivity()).getThemer();

        // On recreation the lists and song ids come from the bundle written by
        // onSaveInstanceState, so the playlist lookup runs only on first creation.
        if (savedInstanceState != null) {
            Items = savedInstanceState.getStringArrayList(ListItems);
            Playlists = savedInstanceState.getStringArrayList(ListPlaylists);
            Songs = savedInstanceState.getLongArray(Songlist);
        } else {
            Songs = getArguments().getLongArray(Songlist);
            Items = new ArrayList<String>();
            Playlists = new ArrayList<String>();
            // Fills Items with labels and Playlists with ids; onItemClick later reads both lists
            // at the same index.
            MusicUtils.makePlaylistListMenu(getActivity(), Items, Playlists);
        }

        mAdapter = new com.ellevik.player.adapters.ListDialogAdapter(getActivity(), R.layout.simple_list_item,
                android.R.id.text1, Items);

        MaterialDialog.Builder adb = new MaterialDialog.Builder(getActivity())
                .title(R.string.add_to_playlist)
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
        outState.putStringArrayList(ListPlaylists, Playlists);
        outState.putLongArray(Songlist, Songs);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

        String ItemName = mAdapter.getItem(position);
        // Relies on the two lists lining up: tapping row 2 takes the label at Items index 2 and
        // the id at Playlists index 2.
        String ItemId = Playlists.get(position);
        OnItemSelected(ItemName, ItemId);
        dismiss();
    }

    private boolean OnItemSelected(String plname, String plid) {

        // Special rows are told apart by comparing the label with localized strings, so a playlist
        // whose name equals one of them takes that branch instead.
        if (getString(R.string.queue).equals(plname)) {
            MusicUtils.addToCurrentPlaylist(getActivity(), Songs);
        } else if (getString(R.string.new_playlist).equals(plname)) {
            CreatePlaylistDialog CreatePlaylist = CreatePlaylistDialog.newInstance(Songs);
            CreatePlaylist.show(getActivity().getSupportFragmentManager(), "fragment_create_playlist");
        } else {
            // Any other row counts as an existing playlist, and its id string is parsed as a
            // decimal long.
            MusicUtils.addToPlaylist(getActivity(), Songs, Long.valueOf(plid));

            ImageFetcher images = Utils.getImageFetcher(getActivity());
            // Drops the cached image stored under a key built from the playlist name and id, and
            // then sets the shared refresh-playlists flag.
            images.removeFromCache(ImageFetcher.generateAlbumCacheKey(plname, plid));

            PrefsHolder settings = PrefsHolder.getInstance(getActivity());
            settings.SetRefreshPlaylists(true);
        }

        // Always returns true; onItemClick does not use the result.
        return true;
    }
}
