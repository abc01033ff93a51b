/*
 * Settings activity built from header entries. Each header opens a fragment, and only fragments
 * from this package are accepted. It wraps every content view in a themed toolbar layout and
 * routes view inflation through a themeable view helper. It reapplies the preferred orientation
 * whenever that setting has changed. It binds to the playback service and reports the foreground
 * state in onStart, and undoes both in onStop. The Themer is created first and is shared with
 * views that ask for it through getThemer.
 */
package com.ellevik.player.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceActivity;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ellevik.player.R;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.classes.Utils;
import com.ellevik.player.themes.ThemeableViewsHelper;
import com.ellevik.player.themes.Themer;

import java.util.List;

@SuppressWarnings("deprecation")
public class Preferences extends PreferenceActivity implements ServiceConnection, Themer.Themeable {

    private boolean isThemed;
    private ThemeableViewsHelper mVh;
    Themer theme;
	private Toolbar mActionBar;
	private PrefsHolder mSettings;
	private MusicUtils.ServiceToken mToken;
	private int mOrientation = -1;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate because the superclass sets the content view, which calls
        // the overridden setContentView (using theme), and inflation goes through onCreateView
        // (using mVh).
        this.theme = new Themer(this);
        this.mVh = new ThemeableViewsHelper(this, theme);

        this.theme.setCommTheme(this);

		this.mSettings = PrefsHolder.getInstance(this);

		Utils.requestTranslucentUi(this, this.mSettings.enableSbTint(), this.mSettings.enablenNbTint());
		super.onCreate(savedInstanceState);
		// Cached so that onResume can detect a change made in a sub-screen, such as MusLibPrefs.
		this.mOrientation = this.mSettings.getPreferedOrientation();
		setRequestedOrientation(this.mOrientation);

        Utils.tintRecentScreen(this, this.theme.getColor("action_bar_dark"));

	}


	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.pref_heads, target);
	}

	/**
	 * Accepts only classes directly in this class's package. For example,
	 * "com.ellevik.player.settings.MusLibPrefs" passes, while "com.ellevik.player.settings.sub.X"
	 * fails because a '.' follows the prefix. Null is rejected.
	 */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		if (fragmentName == null) {
			return false;
		}
		String ownClass = Preferences.class.getName();
		String settingsPackage = ownClass.substring(0, ownClass.lastIndexOf('.') + 1);
		// The prefix ends with a dot, so a sibling package such as
		// "com.ellevik.player.settingsx.Foo" also fails.
		return fragmentName.startsWith(settingsPackage)
				&& fragmentName.indexOf('.', settingsPackage.length()) < 0;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Calls setRequestedOrientation only when the stored preference differs from the cached
		// one.
		if (this.mOrientation != this.mSettings.getPreferedOrientation()) {
			this.mOrientation = this.mSettings.getPreferedOrientation();
			setRequestedOrientation(this.mOrientation);
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		// Undoes the binding and the foreground report made in onStart, so each start/stop cycle
		// stays paired.
		MusicUtils.unbindFromService(this.mToken);
		MusicUtils.notifyForegroundStateChanged(this, false);
	}

	@Override
	public void onStart() {
		super.onStart();

        // The window background is themed once per activity instance; later onStart calls skip it.
        if(!this.isThemed){
            if(Utils.hasLollipop()){
                // On Lollipop and later, the list view parent's own background is cleared so that
                // it doesn't cover the themed window background.
                View damned = (View) getListView().getParent();
                if(damned != null && damned.getBackground() != null){
                    damned.setBackgroundResource(0);
                }
            }

            this.theme.themeWindowBackgroundComm(this);

            this.isThemed = true;
        }


		MusicUtils.notifyForegroundStateChanged(this, true);
		// A new token is taken on each start and handed back in onStop.
		this.mToken = MusicUtils.bindToService(this, this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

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

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

    @Override
    public void setContentView(int layoutResID) {

        // Every layout passed in is placed inside a wrapper that supplies the toolbar, so the
        // toolbar's up arrow and the android.R.id.home menu item both go back.
        ViewGroup contentView = (ViewGroup)LayoutInflater.from(this).inflate(
                R.layout.toolbar_content_wrapper, null, false);

        this.mActionBar = (Toolbar)contentView.findViewById(R.id.toolbar);
        this.mActionBar.setTitle(getTitle());

        this.mActionBar.setNavigationIcon(this.theme.getDrawable("up"));
        this.mActionBar.setBackgroundColor(this.theme.getColor("action_bar_dark"));

        this.mActionBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();

            }
        });

        ViewGroup contentWrapper = (ViewGroup)contentView.findViewById(R.id.content_wrapper);
        // The requested layout is attached inside content_wrapper, below the toolbar.
        LayoutInflater.from(this).inflate(layoutResID, contentWrapper, true);

        getWindow().setContentView(contentView);


    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {

        // "fragment" tags are left to the framework so that it still creates fragments; every
        // other tag goes through the themeable helper.
        return !"fragment".equals(name)
                ? this.mVh.createAndThemeViewPref(name, context, attrs)
                : super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public void setTitle(CharSequence title){
        super.setTitle(title);

        // mActionBar stays null until setContentView runs, and setTitle may be called before that.
        if(this.mActionBar != null){
            this.mActionBar.setTitle(title);
        }
    }

    @Override
    public void setTitle(int title){
        super.setTitle(title);

        if(this.mActionBar != null){
            this.mActionBar.setTitle(title);
        }
    }

    @Override
    public Themer getThemer() {
        return this.theme;
    }
}
