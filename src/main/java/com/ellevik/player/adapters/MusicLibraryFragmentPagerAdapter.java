package com.ellevik.player.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages built by class name. A FragmentPagerAdapter on the activity's manager, so every page gets a
 * tag that dialogs and the activity can find it by.
 */
public class MusicLibraryFragmentPagerAdapter extends FragmentPagerAdapter {

	private final FragmentActivity mActivity;
	private final ArrayList<String> mClasses = new ArrayList<String>();
	private final ArrayList<Integer> mTitles = new ArrayList<Integer>();
	private final ArrayList<Bundle> mArgs = new ArrayList<Bundle>();

	public MusicLibraryFragmentPagerAdapter(FragmentActivity activity) {
		super(activity.getSupportFragmentManager());
		mActivity = activity;
	}

	public void add(String fragmentClassName, int titleResId) {
		add(fragmentClassName, titleResId, null);
	}

	/**
	 * A title of 0 gives the page no title.
	 */
	public void add(String fragmentClassName, int titleResId, Bundle args) {
		mClasses.add(fragmentClassName);
		mTitles.add(titleResId);
		mArgs.add(args);
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		return Fragment.instantiate(mActivity, mClasses.get(position), mArgs.get(position));
	}

	@Override
	public int getCount() {
		return mClasses.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		int title = mTitles.get(position);
		return title != 0 ? mActivity.getString(title) : "";
	}
}
