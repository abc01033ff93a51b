/*
 * Shows a menu of album-art sources, titled with the album name, and passes the chosen source to
 * the host profile activity. InitItems builds the option labels once, and they are kept in the
 * saved state. A recreated dialog therefore shows the same list without checking installed apps
 * again. A tap looks up the row's label, calls the matching MusicLibraryProfileActivity method,
 * then dismisses.
 */
package com.ellevik.player.dialogs;

import android.app.Dialog;
import android.content.Intent;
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
import com.ellevik.player.musiclibrary.profile.MusicLibraryProfileActivity;
import com.ellevik.player.themes.Themer;

import java.util.ArrayList;

public class AlbumArtEditDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    private static final String ListItems = "listitems";
    private static final String Album = "cur_alb";
    private ArrayList<String> Items;
    private String mAlbumname;
    private ArrayAdapter<String> mAdapter;

    public static AlbumArtEditDialog newInstance(String albumTitle) {
        AlbumArtEditDialog fragment = new AlbumArtEditDialog();
        Bundle arguments = new Bundle();
        arguments.putString(Album, albumTitle);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host must implement Themer.Themeable, or this cast throws ClassCastException.
        Themer theme = ((Themer.Themeable) getActivity()).getThemer();

        // After recreation both the labels and the title come from the bundle; the arguments are
        // read only on first creation.
        if (savedInstanceState != null) {
            Items = savedInstanceState.getStringArrayList(ListItems);
            mAlbumname = savedInstanceState.getString(Album);
        } else {
            mAlbumname = getArguments().getString(Album);
            InitItems();
        }

        mAdapter = new com.ellevik.player.adapters.ListDialogAdapter(getActivity(), R.layout.simple_list_item,
                android.R.id.text1, Items);

        MaterialDialog.Builder adb = new MaterialDialog.Builder(getActivity())
                .title(mAlbumname)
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
        outState.putString(Album, mAlbumname);
    }

    /**
     * The list holds three or four labels: gallery, web search, the fetch option only if the check
     * below finds a matching activity, and the old photo last. With no downloader installed,
     * position 2 is the old photo rather than fetch.
     */
    private void InitItems() {
        Items = new ArrayList<String>();

        Items.add(getString(R.string.gallery_photo));
        Items.add(getString(R.string.google_search));

        // Offer cover fetching only when an app handling the downloader intent is installed
        Intent CoverFetcherIntent = new Intent("com.ellevik.coverdownloader");
        CoverFetcherIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (getActivity().getPackageManager().resolveActivity(CoverFetcherIntent, 0) != null) {
            Items.add(getString(R.string.context_menu_fetch_album_art));
        }

        Items.add(getString(R.string.old_photo));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

        String ItemName = mAdapter.getItem(position);
        OnItemSelected(ItemName);
        dismiss();
    }

    private boolean OnItemSelected(String name) {

        // The host activity must be a MusicLibraryProfileActivity; any other host makes this cast
        // throw ClassCastException.
        MusicLibraryProfileActivity profile = (MusicLibraryProfileActivity) getActivity();

        // Actions are matched by label rather than position because the fetch row may be absent
        // and shift the positions after it.
        if (getString(R.string.gallery_photo).equals(name)) {
            profile.selectNewPhoto();
        } else if (getString(R.string.google_search).equals(name)) {
            profile.googleSearch();
        } else if (getString(R.string.context_menu_fetch_album_art).equals(name)) {
            profile.fetchAlbumArt();
        } else {
            // Any label not matched above, which in the built list is only the old-photo row,
            // falls through to selectOldPhoto.
            profile.selectOldPhoto();
        }

        return true;
    }
}
