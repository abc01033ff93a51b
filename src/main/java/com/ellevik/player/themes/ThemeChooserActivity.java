/*
 * Lists the app's built-in look plus every installed activity that answers the
 * "com.ellevik.player.THEME" action, and applies the one tapped. onCreate fills three parallel
 * arrays of names, package names and preview drawables. Index 0 is reserved for the default, and
 * each query result sits at its index plus one. The inner adapter reads these arrays directly by
 * list position. Tapping a row stores that package name through Themer, restarts
 * MusicPlayerActivity in a new cleared task and closes this screen.
 */
package com.ellevik.player.themes;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellevik.player.R;
import com.ellevik.player.musiclibrary.MusicPlayerActivity;

import java.util.List;

public class ThemeChooserActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {

	private PackageManager mPackageManager;
	private List<ResolveInfo> mThemes;
	private ListView mListView;
	private String mThemePackageName;
	private String mThemeName;
	private Themer mTheme;
	private String[] mEntries;
	private String[] mValues;
	private Drawable[] mThemePreview;
	private Resources mThemeResources;
	private ThemesAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		mTheme = new Themer(this);
		mTheme.themeActionBar(actionBar);
		mTheme.themeActionBarUp(actionBar);
		actionBar.setTitle(R.string.settings_theme_chooser);
		setContentView(R.layout.fragment_common);
		mTheme.themeWindowBackground(this);
		mListView = (ListView) findViewById(R.id.lvPage);
		mListView.setOnItemClickListener(this);
		mTheme.themeListView(mListView);

		Intent searchThemeIntent = new Intent("com.ellevik.player.THEME");
		searchThemeIntent.addCategory(Intent.CATEGORY_DEFAULT);
		mPackageManager = getPackageManager();
		mThemes = mPackageManager.queryIntentActivities(searchThemeIntent, 0);

		// Each array has one extra slot for the default entry at index 0; with two themes found
		// the arrays hold three items and theme i sits at i + 1.
		mEntries = new String[mThemes.size() + 1];
		mValues = new String[mThemes.size() + 1];
		mThemePreview = new Drawable[mThemes.size() + 1];

		mEntries[0] = getString(R.string.item_default);
		// The app's own package stands for the default theme.
		mValues[0] = "com.ellevik.player";
		mThemePreview[0] = getResources().getDrawable(R.drawable.app_music);

		for (int i = 0; i < mThemes.size(); ++i) {
			mThemePackageName = mThemes.get(i).activityInfo.packageName.toString();
			mThemeName = mThemes.get(i).loadLabel(mPackageManager).toString();
			mEntries[i + 1] = mThemeName;
			mValues[i + 1] = mThemePackageName;
			try {
				// Loads the theme package's resources so its preview can be looked up by name
				// inside that package.
				mThemeResources = mPackageManager.getResourcesForApplication(mThemePackageName.toString());
			} catch (PackageManager.NameNotFoundException e) {
				// A package gone since the query keeps its row, without a preview.
				continue;
			}
			int previewId = mThemeResources.getIdentifier("theme_preview", "drawable", mThemePackageName.toString());
			// getIdentifier returns 0 when the package has no drawable named "theme_preview"; the
			// slot then stays null and the row shows no icon.
			if (previewId != 0) {
				mThemePreview[i + 1] = mThemeResources.getDrawable(previewId);
			}
		}
		mAdapter = new ThemesAdapter(this, R.layout.track_list_item_image_view);
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes mValues directly, which holds because the adapter's count and rows come
		// from the same arrays.
		mTheme.setThemePackageName(mValues[position]);
		Intent intent = new Intent(this, MusicPlayerActivity.class);
		// Together these flags drop the existing task and start MusicPlayerActivity as the root of
		// a new one, so screens built under the old theme are not kept on the back stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	/**
	 * Holds no list of its own: super gets no items, and getCount and getView read the outer
	 * arrays, so the row count is the number of themes found plus one.
	 */
	private class ThemesAdapter extends ArrayAdapter<ResolveInfo> {

		private final int mLayoutID;
		private static final int VIEW_TYPE_COUNT = 2;

		public ThemesAdapter(Context context, int layoutID) {
			super(context, 0);
			mLayoutID = layoutID;
		}

		@Override
		public int getCount() {
			return mEntries.length;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Only a freshly inflated row is themed and has its views looked up; a recycled row
			// reuses the holder stored in its tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(mLayoutID, parent, false);
				mTheme.themeListViewItemBg(convertView);
				holder = new ViewHolder();
				holder.line1 = (TextView) convertView.findViewById(R.id.line1);
				holder.line1.setTextColor(mTheme.getColor("text_list_primary"));
				holder.line2 = (TextView) convertView.findViewById(R.id.line2);
				// The second line stays hidden because each entry shows only a name.
				holder.line2.setVisibility(View.GONE);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.icon.setImageDrawable(mThemePreview[position]);
			holder.line1.setText(mEntries[position]);
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public int getViewTypeCount() {
			return VIEW_TYPE_COUNT;
		}
	}

	static class ViewHolder {
		TextView line1;
		TextView line2;
		ImageView play_indicator;
		ImageView icon;
		int position;
	}
}
