/*
 * Searches the media store in a background AsyncTask on each text change, building one flat list
 * of Result rows in which a title row (kind 0) heads each non-empty kind. The mode and folder are
 * read once from the launching intent, and wants() and mFolder then decide which queries find()
 * runs. Only the newest task's results are shown, because starting a search cancels the previous
 * task and a cancelled AsyncTask skips onPostExecute. The adapter draws title rows and result rows
 * with two view types, and clicks act on a row by its kind.
 */
package com.ellevik.player.search;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellevik.player.R;
import com.ellevik.player.cache.ImageFetcher;
import com.ellevik.player.cache.ImageWorker;
import com.ellevik.player.classes.FileFolderUtils;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.classes.NavigationUtils;
import com.ellevik.player.classes.PrefsUtils;
import com.ellevik.player.classes.Utils;
import com.ellevik.player.dialogs.AlbumContextDialog;
import com.ellevik.player.dialogs.SearchFContextDialog;
import com.ellevik.player.musiclibrary.MusicServiceActivity;
import com.ellevik.player.settings.PrefsHolder;
import com.ellevik.player.themes.Themer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Searches the media library for tracks (by title), albums, artists and folders (by name) as the
 * text is typed. "do_srach" opens an empty box. "do_srach_extended" types extra_sconstr in and
 * lists only the kind extra_smode names; MODE_FOLDER instead lists the tracks right inside the
 * folder extra_sconstr, titled search_folder, and the text filters their titles. A plain search
 * lists the kinds whose "search_*" setting is on. A track plays the listed tracks from itself; an
 * album, artist or folder opens.
 */
public class SearchActivity extends MusicServiceActivity implements Themer.Themeable, TextWatcher,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Modes 1 to 4 double as Result kinds and as indexes into KINDS and TITLES; MODE_FOLDER lies
	 * far outside both arrays and is never used to index them, since find() tests mFolder before
	 * calling wants().
	 */
	public static final int MODE_ALL = 0, MODE_TRACKS = 1, MODE_ALBUMS = 2, MODE_ARTISTS = 3, MODE_FOLDERS = 4,
			MODE_FOLDER = Integer.MAX_VALUE;
	// Settings per kind, indexed by mode.
	private static final String[] KINDS = { null, "search_tracks", "search_albums", "search_artists", "search_folders" };
	/**
	 * Index 0 is never read, because section() is called only with kinds 1 to 4.
	 */
	private static final int[] TITLES = { 0, R.string.tracks_title, R.string.albums_title, R.string.artists_title,
			R.string.search_folders };

	private Themer mTheme;
	private int mMode = MODE_ALL;
	/**
	 * Set only in MODE_FOLDER; while it is non-null, find() lists tracks alone, without section
	 * titles.
	 */
	private String mFolder;
	private ResultsAdapter mAdapter;
	private TextView mEmpty;
	/**
	 * The latest search started; onDestroy and each new search cancel it.
	 */
	private SearchTask mTask;
	private ImageFetcher mFetcher;

	/**
	 * One row: a section title (kind 0) or a result of the kind given by its mode number, with the
	 * names as the library holds them.
	 */
	static class Result {
		final int kind;
		final long id, albumId;
		final String name, artist, album, path;

		Result(int kind, long id, long albumId, String name, String artist, String album, String path) {
			this.kind = kind;
			this.id = id;
			this.albumId = albumId;
			this.name = name;
			this.artist = artist;
			this.album = album;
			this.path = path;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mTheme = new Themer(this);
		mTheme.setCommTheme(this);
		super.onCreate(savedInstanceState);
		setRequestedOrientation(PrefsHolder.getInstance(this).getPreferedOrientation());
		setContentView(R.layout.search_screen);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mTheme.themeActionBar(getSupportActionBar());
		mTheme.themeActionBarUp(getSupportActionBar());
		mTheme.themeWindowBackground(this);

		EditText text = (EditText) findViewById(R.id.search_text);
		mTheme.ThemeEditTextCmpt(text);
		mEmpty = (TextView) findViewById(R.id.search_empty);
		mTheme.ThemeTextViewComm(mEmpty);
		ListView list = (ListView) findViewById(R.id.search_list);
		mTheme.themeListView(list);
		mFetcher = Utils.getImageFetcher(this);
		mAdapter = new ResultsAdapter();
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);

		Intent intent = getIntent();
		String title = getString(R.string.search_title);
		if ("do_srach_extended".equals(intent.getAction())) {
			mMode = intent.getIntExtra("extra_smode", MODE_ALL);
			String constraint = intent.getStringExtra("extra_sconstr");
			// In folder mode the constraint is a path, not text, so the box stays empty, and an
			// empty text lists every track in that folder.
			if (mMode == MODE_FOLDER) {
				mFolder = constraint;
				title = intent.getStringExtra("search_folder");
			} else if (constraint != null) {
				text.setText(constraint);
				// Puts the cursor after the preset text.
				text.setSelection(constraint.length());
			}
		}
		getSupportActionBar().setTitle(title);
		// The listener is added after the preset text is set, so setText starts no search of its
		// own; the explicit call below runs the first one.
		text.addTextChangedListener(this);
		search(text.getText().toString());
	}

	@Override
	protected void onDestroy() {
		if (mTask != null)
			mTask.cancel(false);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public Themer getThemer() {
		return mTheme;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		search(s.toString());
	}

	/**
	 * Runs the search off the UI thread; a newer text cancels the one still running.
	 */
	private void search(String text) {
		if (mTask != null)
			mTask.cancel(false);
		mTask = new SearchTask();
		// Trimmed, so text made only of spaces counts as empty.
		Utils.execute(false, mTask, text.trim());
	}

	private boolean wants(int kind) {
		// With MODE_ALL each kind follows its "search_*" setting, which defaults to on; any other
		// mode accepts only its own kind, for example MODE_ALBUMS makes wants(2) true and
		// wants(1), wants(3) and wants(4) false.
		return mMode == MODE_ALL ? PrefsUtils.getDefaultBoolPref(this, KINDS[kind], true) : mMode == kind;
	}

	/**
	 * The rows for text, each kind under its title. An empty text finds nothing but a folder's tracks.
	 */
	ArrayList<Result> find(String text) {
		ArrayList<Result> out = new ArrayList<Result>();
		if (mFolder == null && text.length() == 0)
			return out;
		// LIKE takes the text literally: its own wildcards and the escape char are escaped.
		String like = "%" + escape(text) + "%";
		// A folder search always lists tracks, whatever the mode.
		if (mFolder != null || wants(MODE_TRACKS)) {
			String sel = MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + MediaStore.Audio.Media.TITLE + " LIKE ? ESCAPE '\\'";
			String[] args = { like };
			if (mFolder != null) {
				sel += " AND " + MediaStore.Audio.Media.DATA + " LIKE ? ESCAPE '\\'";
				// Adding a separator before the % stops "/music/rock" from also matching
				// "/music/rocksteady"; the folder is escaped so a literal _ or % in its name is
				// not a wildcard.
				args = new String[] { like, escape(mFolder.endsWith(File.separator) ? mFolder : mFolder + File.separator) + "%" };
			}
			Cursor c = MusicUtils.query(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
							MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATA },
					sel, args, mFolder != null ? MediaStore.Audio.Media.DATA : PrefsUtils.getSongSortOrder(this));
			ArrayList<Result> rows = new ArrayList<Result>();
			// The path prefix also matches files in subfolders, so only rows that
			// belongsToParentPath accepts for mFolder are kept.
			while (c != null && c.moveToNext())
				if (mFolder == null || FileFolderUtils.belongsToParentPath(c.getString(5), mFolder))
					rows.add(new Result(MODE_TRACKS, c.getLong(0), c.getLong(4), c.getString(1), c.getString(2),
							c.getString(3), c.getString(5)));
			close(c);
			section(out, MODE_TRACKS, rows);
		}
		// A folder search ends after its tracks.
		if (mFolder != null)
			return out;
		if (wants(MODE_ALBUMS)) {
			Cursor c = MusicUtils.query(this, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST },
					MediaStore.Audio.Albums.ALBUM + " LIKE ? ESCAPE '\\'", new String[] { like },
					PrefsUtils.getAlbumSortOrder(this));
			ArrayList<Result> rows = new ArrayList<Result>();
			while (c != null && c.moveToNext())
				rows.add(new Result(MODE_ALBUMS, c.getLong(0), c.getLong(0), c.getString(1), c.getString(2),
						c.getString(1), null));
			close(c);
			section(out, MODE_ALBUMS, rows);
		}
		if (wants(MODE_ARTISTS)) {
			Cursor c = MusicUtils.query(this, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST },
					MediaStore.Audio.Artists.ARTIST + " LIKE ? ESCAPE '\\'", new String[] { like },
					PrefsUtils.getArtistSortOrder(this));
			ArrayList<Result> rows = new ArrayList<Result>();
			while (c != null && c.moveToNext())
				rows.add(new Result(MODE_ARTISTS, c.getLong(0), -1, c.getString(1), c.getString(1), null, null));
			close(c);
			section(out, MODE_ARTISTS, rows);
		}
		if (wants(MODE_FOLDERS)) {
			// Folders holding music whose own name holds the text.
			Cursor c = MusicUtils.query(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Audio.Media.DATA },
					MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + MediaStore.Audio.Media.DATA + " LIKE ? ESCAPE '\\'",
					new String[] { like }, null);
			// Case-insensitive ordering both sorts the folders and drops paths that differ only in
			// case.
			TreeSet<String> folders = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
			String lower = text.toLowerCase(Locale.getDefault());
			// Walks up from each file's parent until the root separator, keeping each ancestor
			// whose last segment holds the text: for "/sdcard/Music/Jazz/a.mp3" and "mu",
			// "/sdcard/Music" is kept and "/sdcard/Music/Jazz" is not.
			while (c != null && c.moveToNext())
				for (String p = FileFolderUtils.getParentPath(c.getString(0)); !p.equals(File.separator);
						p = FileFolderUtils.getParentPath(p))
					if (FileFolderUtils.makeFileNameByPath(p).toLowerCase(Locale.getDefault()).contains(lower))
						folders.add(p);
			close(c);
			ArrayList<Result> rows = new ArrayList<Result>();
			for (String p : folders)
				rows.add(new Result(MODE_FOLDERS, -1, -1, FileFolderUtils.makeFileNameByPath(p), null, null, p));
			section(out, MODE_FOLDERS, rows);
		}
		return out;
	}

	private static String escape(String text) {
		// The backslash is escaped first; otherwise the backslashes added before % and _ would be
		// doubled again. "50%_off" becomes "50\%\_off".
		return text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}

	private static void close(Cursor c) {
		if (c != null)
			c.close();
	}

	// A title row ahead of the rows of a kind, when there are any; a folder's tracks need none.
	private void section(ArrayList<Result> out, int kind, ArrayList<Result> rows) {
		if (!rows.isEmpty() && mFolder == null)
			out.add(new Result(0, -1, -1, getString(TITLES[kind]), null, null, null));
		out.addAll(rows);
	}

	// The library's "<unknown>" (or no name) shown as the app's own text.
	private String shown(String name, int unknown) {
		return name == null || name.equals(MediaStore.UNKNOWN_STRING) ? getString(unknown) : name;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Result r = mAdapter.getItem(position);
		switch (r.kind) {
			case MODE_TRACKS:
				// Plays every listed track, from this one on.
				long[] list = new long[mAdapter.getCount()];
				int n = 0, at = 0;
				for (int i = 0; i < list.length; i++) {
					if (i == position)
						at = n;
					if (mAdapter.getItem(i).kind == MODE_TRACKS)
						list[n++] = mAdapter.getItem(i).id;
				}
				MusicUtils.playAll(this, Arrays.copyOf(list, n), at);
				break;
			case MODE_ALBUMS:
				// Only the album name is swapped for the unknown-album text; the artist is passed
				// as stored.
				NavigationUtils.displayAlbum(this, shown(r.album, R.string.unknown_album_name), r.artist,
						String.valueOf(r.id), null);
				break;
			case MODE_ARTISTS:
				NavigationUtils.displayArtist(this, shown(r.artist, R.string.unknown_artist_name), String.valueOf(r.id), null);
				break;
			case MODE_FOLDERS:
				// Opens a new search in folder mode, with the folder's path as the constraint and
				// its name as the title.
				NavigationUtils.openExtendedSearch(this, r.path, MODE_FOLDER, r.name);
				break;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Result r = mAdapter.getItem(position);
		if (r.kind == MODE_TRACKS)
			FileFolderUtils.ShowMusFileMenu(r.id, this);
		else if (r.kind == MODE_ALBUMS)
			AlbumContextDialog.newInstance(r.album, String.valueOf(r.id), r.artist, false)
					.show(getSupportFragmentManager(), "album_context_menu");
		else if (r.kind == MODE_FOLDERS)
			SearchFContextDialog.newInstance(r.path, r.name).show(getSupportFragmentManager(), "search_folder_menu");
		else
			return false;
		return true;
	}

	private class SearchTask extends AsyncTask<String, Void, ArrayList<Result>> {
		private boolean mTyped;

		@Override
		protected ArrayList<Result> doInBackground(String... text) {
			// Computed in the background and read in onPostExecute, which AsyncTask runs after
			// doInBackground on the UI thread.
			mTyped = text[0].length() > 0;
			return find(text[0]);
		}

		@Override
		protected void onPostExecute(ArrayList<Result> results) {
			// Stops clear() and each add() from redrawing the list; the notifyDataSetChanged call
			// after them draws once.
			mAdapter.setNotifyOnChange(false);
			mAdapter.clear();
			for (Result r : results)
				mAdapter.add(r);
			mAdapter.notifyDataSetChanged();
			// The "nothing found" text stays hidden for an empty box, which finds nothing by
			// design, and shows only after a real search or a folder listing comes back empty.
			mEmpty.setVisibility(results.isEmpty() && (mTyped || mFolder != null) ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Titles in the dialogs' list row, results in the library's image row.
	 */
	private class ResultsAdapter extends ArrayAdapter<Result> {
		ResultsAdapter() {
			// Resource 0 is never inflated, since getView inflates its own layouts.
			super(SearchActivity.this, 0);
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// With two view types a recycled title view always comes from simple_list_item, so the
			// TextView cast holds.
			return getItem(position).kind == 0 ? 0 : 1;
		}

		@Override
		public boolean isEnabled(int position) {
			// Title rows are disabled, so they take no clicks.
			return getItem(position).kind != 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Result r = getItem(position);
			if (r.kind == 0) {
				TextView title = (TextView) (convertView != null ? convertView : LayoutInflater.from(getContext())
						.inflate(R.layout.simple_list_item, parent, false));
				title.setText(r.name);
				title.setTextColor(mTheme.getColor("tint"));
				return title;
			}
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.track_list_item_image_view, parent, false);
				mTheme.themeListViewItemBg(convertView);
			}
			TextView line1 = (TextView) convertView.findViewById(R.id.line1);
			TextView line2 = (TextView) convertView.findViewById(R.id.line2);
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			line1.setTextColor(mTheme.getColor("text_list_primary"));
			line2.setTextColor(mTheme.getColor("text_list_secondary"));
			// Artists show one line; every other kind shows a second line.
			line2.setVisibility(r.kind != MODE_ARTISTS ? View.VISIBLE : View.GONE);
			if (r.kind == MODE_FOLDERS) {
				line1.setText(r.name);
				line2.setText(r.path);
				// Folders have no image, so any image work still pending on the recycled icon is
				// cancelled before the icon is cleared.
				ImageWorker.cancelWork(icon);
				icon.setImageDrawable(null);
			} else if (r.kind == MODE_ARTISTS) {
				line1.setText(shown(r.artist, R.string.unknown_artist_name));
				mFetcher.loadArtistTumbnailImage(r.artist, icon, r.id);
			} else {
				// A track shows its own title; an album shows its album name.
				line1.setText(r.kind == MODE_TRACKS ? r.name : shown(r.album, R.string.unknown_album_name));
				line2.setText(shown(r.artist, R.string.unknown_artist_name));
				mFetcher.loadAlbumImage(r.artist, r.album, r.albumId, icon);
			}
			return convertView;
		}
	}
}
