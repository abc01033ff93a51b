/*
 * Hosts the sound-effects screen: a row of vertical equalizer band sliders, a preset spinner, and
 * toggles with strength controls for bass boost, virtualizer and reverb, all applied live through
 * SoundFxUtils. initPrefs loads the saved state from the "MyMusicAudioFx" preferences. The setup
 * methods then build the widgets from that state, and initPresets fills the spinner. The spinner
 * lists, in order, the default entry, the built-in presets, the saved preset files and a final
 * "Custom" entry that holds the user's unsaved band levels. onPause writes everything back when
 * the screen is finishing or being recreated.
 */
package com.ellevik.player.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.audiofx.PresetReverb;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import com.ellevik.player.R;
import com.ellevik.player.classes.MusicUtils;
import com.ellevik.player.classes.SharedPreferencesCompat;
import com.ellevik.player.classes.SoundFxUtils;
import com.ellevik.player.classes.Utils;
import com.ellevik.player.classes.ValuesUtils;
import com.ellevik.player.dialogs.CreatePresetDialog;
import com.ellevik.player.themes.ThemeableViewsHelper;
import com.ellevik.player.themes.Themer;
import com.ellevik.player.uicomponents.VerticalSeekBar;

import java.io.File;
import java.util.ArrayList;

public class FxSettingsActivity extends ActionBarActivity implements ServiceConnection, OnItemSelectedListener, OnClickListener, OnMenuItemClickListener,
        Themer.Themeable {
    
    
    /**
     * Item ids for the popup menu built in onClick and dispatched in onMenuItemClick.
     */
    private final static int SAVE = 18;
    private final static int DELETE = 19;
    /**
     * Directory names passed to getDir: the first holds one file per saved preset, and the second
     * holds the single file of unsaved "Custom" band levels.
     */
    private final static String DIR = "AudioFxEQ";
    private final static String DIR_Unsafe = "AudioFxEQDefCustom";
    /**
     * File name of the unsaved "Custom" levels inside the second directory.
     */
    public final static String UnsafeCustom = "AudioFx_cstm_unsafe_prst";
    private static final String BASSBOOST_ENABLED = "bassboost_enabled";
    private static final String BASSBOOST_STRENGTH = "bassboost_strength";
    private static final String VIRTUALIZER_ENABLED = "virtualizer_enabled";
    private static final String VIRTUALIZER_STRENGTH = "virtualizer_strength";
    private static final String REVERB_ENABLED = "reverb_enabled";
    private static final String REVERB_PRESET = "reverb_preset";
    private ImageButton mEqmenu;
    private short minEQLevel;
    private short maxEQLevel;
    private ArrayList<String> Items;
    private Spinner mPresetSpinner;
    private ArrayList<String> CustomPresets;
    private ArrayAdapter<String> mAdapter;
    private File mDir;
    private String Custom;
    private VerticalSeekBar[] mEqBars;
    private short mDefPresets;
    /**
     * Spinner position last reported to onItemSelected or set after a save or delete;
     * invalidateEQMenu, onClick and DeleteCurrentPreset all read it.
     */
    private int mCurpos =0;
    /**
     * Band level range as {min, max}, in hundredths of a dB going by the labels, which divide by
     * 100; null makes initPrefs close the screen.
     */
    short[] mLevelRange;
    private File mDirDefCustom;
    /**
     * Built-in preset index that is in use, or -1 when the current levels do not come from a
     * built-in preset.
     */
    private short mCurenDefPreset = -1;
    private String mCurentCustomPreset;
    private String mCurentDefPresetName;
    private boolean mUnsafeCustom = false;
    /**
     * Band levels behind the last spinner entry ("Custom"), one per band; a slider move overwrites
     * them and onPause persists them.
     */
    private short[] mRestoredValues;
    /**
     * Set by rewriteRestored so onPause only rewrites the "Custom" file when a slider actually
     * moved.
     */
    private boolean mRestoredCanged = false;
    SharedPreferences mPreferences;
    private short mBands = -1;
    private LinearLayout mLinearLayout;
    private MusicUtils.ServiceToken mToken;
    /**
     * False until the first onItemSelected call, so the selection made by initPresets itself does
     * not re-apply a preset over the restored state.
     */
    private boolean mApply=false;
    private Themer mTheme;
    private ThemeableViewsHelper mVh;
    private boolean mBassEnabled = false;
    private short mBassBoostStrength = 0;
    private boolean mVirtualizerEnabled = false;
    private short mVirtualizerStrength = 0;
    private boolean mReverbEnabled = false;
    private short mReverbPreset = 0;
    
    @Override
    public void onCreate(Bundle icicle) {
        // The theme is set before super.onCreate so it is in place when the window is created.
        mTheme = new Themer(this);
        mVh = new ThemeableViewsHelper(this, mTheme);
        mTheme.setCommTheme(this);
        final PrefsHolder settings = PrefsHolder.getInstance(this);
        Utils.requestTranslucentUi(this, settings.enableSbTint(), settings.enablenNbTint());
        super.onCreate(icicle);
        ContextWrapper contextWrapper = new ContextWrapper(this);
        mDir = contextWrapper.getDir(DIR, Context.MODE_PRIVATE);
        mDirDefCustom = contextWrapper.getDir(DIR_Unsafe,Context.MODE_PRIVATE);
        Custom = getString(R.string.effectspanel_custom_prst);
        // initPrefs must run before the UI setup below, since it fills mBands, mLevelRange and the
        // effect fields these read; initPresets runs last because it needs the current-preset
        // fields and the bar array.
        initPrefs();        
        mToken = MusicUtils.bindToService(this, this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        setContentView(R.layout.sound_effects);
        
        mTheme.themeWindowBackgroundComm(this);

        Utils.tintRecentScreen(this, mTheme.getColor("action_bar_dark"));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        mTheme.themeActionBar(getSupportActionBar());
        mTheme.themeActionBarUp(getSupportActionBar());

        mLinearLayout = (LinearLayout) findViewById(R.id.eq_bars);
        mEqmenu = (ImageButton) findViewById(R.id.presets_menu);
        mTheme.tintDrawable(mEqmenu.getDrawable());
        mEqmenu.setOnClickListener(this);

        setupEqualizerFxAndUI();
        setupSFxUI();
        initPresets();

    }
    
    
    /**
     * Loads the saved effect state, closing the screen through MusicUtils.switchEQ and finish when
     * the band count, the stored preset name or the level range cannot be obtained.
     */
    private void initPrefs() {  
        mPreferences = getSharedPreferences("MyMusicAudioFx", MODE_PRIVATE);
        // The band count is cached in preferences after the first successful query, so later
        // openings skip SoundFxUtils.getnumberofbands.
        mBands = (short) mPreferences.getInt("numbands", -1);
        if(mBands == -1){
            mBands = SoundFxUtils.getnumberofbands();
            if(mBands != -1){
                Editor ed = mPreferences.edit();
                ed.putInt("numbands", mBands);
                SharedPreferencesCompat.apply(ed);
            }
            else{
                MusicUtils.switchEQ(this, true);
                finish();
                return;
            }
        }
        mCurenDefPreset = (short)mPreferences.getInt("curdefpres",-1);
        if(mCurenDefPreset!=-1){
            mCurentDefPresetName = SoundFxUtils.getPresetName(mCurenDefPreset);
            if(mCurentDefPresetName == null){
                MusicUtils.switchEQ(this, true);
                finish();
                return;
            }
        }
        mCurentCustomPreset = mPreferences.getString("curcustompres", null);
        mUnsafeCustom = mPreferences.getBoolean("curcustomunsafe", false);
        mLevelRange = SoundFxUtils.getBandLevelRange();
        if (mLevelRange != null) {
            // Only reached with a valid range, because readCustomUnsafe sizes its array by mBands
            // and fills it from mLevelRange when the file can't be read.
            readCustomUnsafe(mPreferences.getString("unsafecustompath", null));
            mBassEnabled = mPreferences.getBoolean(BASSBOOST_ENABLED, false);
            mBassBoostStrength = (short) mPreferences.getInt(BASSBOOST_STRENGTH, 0);
            mVirtualizerEnabled = mPreferences.getBoolean(VIRTUALIZER_ENABLED, false);
            mVirtualizerStrength = (short) mPreferences.getInt(VIRTUALIZER_STRENGTH, 0);
            mReverbEnabled = mPreferences.getBoolean(REVERB_ENABLED, false);
            mReverbPreset = (short) mPreferences.getInt(REVERB_PRESET, 0);
        }
        else{
            MusicUtils.switchEQ(this, true);
            finish();
        }
    }
    
    /**
     * Builds the spinner as: position 0 default, 1..mDefPresets built-ins, then one per saved
     * file, then Custom last. For example, with 5 built-ins and 2 files, Custom sits at position
     * 8.
     */
    private void initPresets() {
        Items = new ArrayList<String>();
        Items.add(getString(R.string.item_default));
        initDefPresets();        
        initCustomPresets();
        Items.add(Custom);
        mAdapter = new ArrayAdapter<String>(this,R.layout.simple_list_item,android.R.id.text1,Items);
        mPresetSpinner = (Spinner) findViewById(R.id.eq_pres_spin);
        mPresetSpinner.setAdapter(mAdapter);
        mPresetSpinner.setPrompt("Presets");
        if(mCurentDefPresetName!=null)
            mPresetSpinner.setSelection(Items.indexOf(mCurentDefPresetName));
        else if(mCurentCustomPreset!=null)
            mPresetSpinner.setSelection(CustomPresets.indexOf(mCurentCustomPreset) + (mDefPresets + 1));
        else if(mUnsafeCustom)
            mPresetSpinner.setSelection(Items.indexOf(Custom));
        else
            mPresetSpinner.setSelection(0);
        // The listener is attached after setSelection; the first callback it gets is consumed by
        // the mApply check in onItemSelected.
        mPresetSpinner.setOnItemSelectedListener(this);
    }
	
	private void initDefPresets() {
        // A count of -1 is treated as no built-in presets, so the position arithmetic elsewhere
        // still works with mDefPresets = 0.
        mDefPresets = SoundFxUtils.getNumberOfPresets();
        if(mDefPresets==-1){
            mDefPresets = 0;
        }
        else{
            for(short i = 0;i < mDefPresets;i++)
                Items.add(SoundFxUtils.getPresetName(i));
        }
        
    }

    
    /**
     * Lists the preset directory, adding each file's full path to CustomPresets and its name to
     * Items in the same order. That shared order lets a spinner position minus (mDefPresets + 1)
     * index CustomPresets. The order is whatever listFiles returns.
     */
    private void initCustomPresets() {
        CustomPresets = new ArrayList<String>();
        File[] CstmPrsts = mDir.listFiles();
        if(CstmPrsts == null || CstmPrsts.length == 0){
            return ;
        }
        for(int i = 0;i< CstmPrsts.length;i++){
            CustomPresets.add(CstmPrsts[i].getAbsolutePath());
            Items.add(CstmPrsts[i].getName());
        }
        
    }
	
	/**
	 * Builds one column per band: max label, slider, min label, frequency label, each column
	 * weighted equally across mLinearLayout.
	 */
	private void setupEqualizerFxAndUI() {
        if (mBands >= 0 && mLevelRange != null) {
            
            mEqBars = new VerticalSeekBar[mBands];
            minEQLevel = mLevelRange[0];
            maxEQLevel = mLevelRange[1];
            int txtcolor = mTheme.getTertiaryTextColor();
            int dencity = mTheme.getDencity();
            Resources res = getResources();
            for (short band = 0; band < mBands; band++) {
                TextView freqTextView = new TextView(this);
                freqTextView.setTextColor(txtcolor);
                freqTextView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                // The centre frequency is divided by 1000 before it is shown as Hz, and again for
                // KHz with integer division: 60000 shows "60 Hz", 14000000 shows "14 KHz", and
                // 3600000 truncates to "3 KHz".
                int freq = SoundFxUtils.getCenterFreq(band) / 1000;
                if (freq < 1000) {
                    freqTextView.setText(freq + " Hz");
                } else {
                    freqTextView.setText(freq / 1000 + " KHz");
                }
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                rowParams.weight = 1;
                row.setLayoutParams(rowParams);
                TextView minDbTextView = new TextView(this);
                minDbTextView.setTextColor(txtcolor);
                minDbTextView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                minDbTextView.setText((minEQLevel / 100) + " dB");
                TextView maxDbTextView = new TextView(this);
                maxDbTextView.setTextColor(txtcolor);
                maxDbTextView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                maxDbTextView.setText((maxEQLevel / 100) + " dB");
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                layoutParams.weight = 1;
                VerticalSeekBar bar = new VerticalSeekBar(this);
                bar.setLayoutParams(layoutParams);
                bar.setMax(maxEQLevel - minEQLevel);
                // Progress runs from 0 to max - min, and a user move writes min + progress, so a
                // level shows as level - min: for a range of -1500..1500, level 0 gives progress
                // 1500, and -1500 + 1500 = 0.
                bar.setProgress(SoundFxUtils.getBandLevel(band) - minEQLevel);
                mTheme.ThemeSeekBar(bar, res.getDrawableForDensity(R.drawable.progress_horizontal_alpha, dencity), res.getDrawableForDensity(
                        R.drawable.seek_thumb_alpha, dencity));

                // Final copy of the loop counter so the listener below can capture it.
                final short tmpband = band;
                bar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags are applied; onValuesCanged sets progress
                        // programmatically, and this check keeps those updates from writing levels
                        // back.
                        if(fromUser){
                            SoundFxUtils.setBandLevel(tmpband,(short) ( minEQLevel + progress));
                            // Each drag snapshots all current band levels into mRestoredValues and
                            // moves the spinner to the last entry. When that selection is applied
                            // through onItemSelected's final branch, it re-applies levels equal to
                            // those already in effect.
                            rewriteRestored();
                            if(mPresetSpinner.getSelectedItemPosition() != (Items.size() -1)){
                                mPresetSpinner.setSelection(Items.size()-1);
                                mUnsafeCustom = true;
                            }
                        }   
                    }
                });
                mEqBars[band] = bar;

                row.addView(maxDbTextView);
                row.addView(bar);
                row.addView(minDbTextView);
                row.addView(freqTextView);

                mLinearLayout.addView(row);
            }
        }
    }
	
	/**
	 * Wires the reverb, bass and virtualizer controls. Each toggle enables its own spinner or
	 * slider and switches the effect through SoundFxUtils, and each value change is stored in a
	 * field that onPause persists.
	 */
	private void setupSFxUI(){
	    CheckBox ReverToggle = (CheckBox) findViewById(R.id.reverb_toggle);
	    ReverToggle.setChecked(mReverbEnabled);
	    final Spinner ReverbItems = (Spinner) findViewById(R.id.reverb_pres_spin);
	    ReverbItems.setSelection(getReverbPos());
	    ReverbItems.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Maps spinner positions 1 to 6 to PresetReverb constants, with any other position
                // meaning PRESET_NONE; getReverbPos holds the inverse mapping, and the two must
                // stay in step with the spinner's item order.
                if (position == 6) {
                    mReverbPreset = PresetReverb.PRESET_LARGEHALL;
                } else if (position == 5) {
                    mReverbPreset = PresetReverb.PRESET_MEDIUMHALL;
                } else if (position == 4) {
                    mReverbPreset = PresetReverb.PRESET_LARGEROOM;
                } else if (position == 3) {
                    mReverbPreset = PresetReverb.PRESET_MEDIUMROOM;
                } else if (position == 2) {
                    mReverbPreset = PresetReverb.PRESET_SMALLROOM;
                } else if (position == 1) {
                    mReverbPreset = PresetReverb.PRESET_PLATE;
                } else {
                    mReverbPreset = PresetReverb.PRESET_NONE;
                }
                SoundFxUtils.setReverbPreset(mReverbPreset);
                
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
	    ReverbItems.setEnabled(mReverbEnabled);
	    ReverToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mReverbEnabled = isChecked;
                SoundFxUtils.setReverb(mReverbEnabled);
                ReverbItems.setEnabled(mReverbEnabled);
                
            }
        });
        CheckBox BassToggle = (CheckBox) findViewById(R.id.bass_toggle);
        BassToggle.setChecked(mBassEnabled);
        final SeekBar BassBar = (SeekBar) findViewById(R.id.bass_value);
        BassBar.setProgress(mBassBoostStrength);
        BassBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The strength only changes on user drags; the initial setProgress from the stored
                // value does not re-send it.
                if(fromUser){
                    mBassBoostStrength = (short) progress;
                    SoundFxUtils.setBassStrength(mBassBoostStrength);
                }
            }
        });
        BassBar.setEnabled(mBassEnabled);
        BassToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mBassEnabled = isChecked;
                SoundFxUtils.setBass(mBassEnabled);
                BassBar.setEnabled(mBassEnabled);
                
            }
        });
        CheckBox VirtualToggle = (CheckBox) findViewById(R.id.virtuslizer_toggle);
        VirtualToggle.setChecked(mVirtualizerEnabled);
        final SeekBar VirtualBar = (SeekBar) findViewById(R.id.virtualizer_value);
        VirtualBar.setProgress(mVirtualizerStrength);
        VirtualBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser){
                    mVirtualizerStrength = (short) progress;
                    SoundFxUtils.setVirtualizerStrength(mVirtualizerStrength);
                }
                
            }
        });
        VirtualBar.setEnabled(mVirtualizerEnabled);
        VirtualToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mVirtualizerEnabled = isChecked;
                SoundFxUtils.setVirtualizer(mVirtualizerEnabled);
                VirtualBar.setEnabled(mVirtualizerEnabled);
                
            }
        });
        
    }
	
	/**
	 * Converts the stored reverb preset back to a spinner position, the inverse of the listener in
	 * setupSFxUI; any unmatched value gives 0.
	 */
	private int getReverbPos() {
        return mReverbPreset == PresetReverb.PRESET_PLATE ? 1 : mReverbPreset == PresetReverb.PRESET_SMALLROOM ? 2 : mReverbPreset == PresetReverb.PRESET_MEDIUMROOM ? 3 : mReverbPreset == PresetReverb.PRESET_LARGEROOM ? 4 : mReverbPreset == PresetReverb.PRESET_MEDIUMHALL ? 5 : mReverbPreset == PresetReverb.PRESET_LARGEHALL ? 6 : 0;
    }


    @Override
	public void onStart() {
	    super.onStart();
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
        // Saving only when the screen is finishing or being recreated skips ordinary
        // backgrounding; the values written here are what initPrefs reads on the next creation.
        if (isFinishing() || isChangingConfigurations()) {
            Editor ed = mPreferences.edit();
            ed.putInt("curdefpres", mCurenDefPreset);
            ed.putString("curcustompres", mCurentCustomPreset);
            ed.putBoolean("curcustomunsafe", mUnsafeCustom);
            ed.putBoolean(BASSBOOST_ENABLED, mBassEnabled);
            ed.putInt(BASSBOOST_STRENGTH, mBassBoostStrength);
            ed.putBoolean(VIRTUALIZER_ENABLED, mVirtualizerEnabled);
            ed.putInt(VIRTUALIZER_STRENGTH, mVirtualizerStrength);
            ed.putBoolean(REVERB_ENABLED, mReverbEnabled);
            ed.putInt(REVERB_PRESET, mReverbPreset);
            SharedPreferencesCompat.apply(ed);
            if (mRestoredCanged) {
                writeCustomUnsafe();
            }
        }
    }
	
	@Override
    protected void onDestroy() {
		
		// Releases the binding made in onCreate with the token MusicUtils.bindToService returned.
		MusicUtils.unbindFromService(mToken);
		super.onDestroy();
	}
	/**
	 * Shows the preset menu button only for saved files and the Custom entry, since neither the
	 * default nor a built-in preset can be saved or deleted; with 5 built-ins, positions 0 to 5
	 * hide it.
	 */
	public void invalidateEQMenu()
	{
		if (mCurpos > mDefPresets )
		{
			mEqmenu.setVisibility(View.VISIBLE);
			mEqmenu.setEnabled(true);
		}
		else
		{
			mEqmenu.setVisibility(View.INVISIBLE);
			mEqmenu.setEnabled(false);
		}
	}
	   @Override
	    public void onClick(View v) {
	    	PopupMenu popup = new PopupMenu(this,v);
	        popup.setOnMenuItemClickListener(this);
	        // Only the Custom entry can be saved, and only saved files (between the built-ins and
	        // Custom) can be deleted, so DeleteCurrentPreset can rely on mCurpos pointing at a
	        // file.
	        if(mCurpos == Items.size() - 1){
	        	
	        	popup.getMenu().add(Menu.NONE, SAVE, Menu.NONE,R.string.effectspanel_save_prst);
	        }
	        if(mCurpos > mDefPresets && mCurpos < Items.size()-1 ){
	        	
	        	popup.getMenu().add(Menu.NONE, DELETE, Menu.NONE,R.string.effectspanel_dlt_prst);
	        }
	        
	        popup.show();
			
		}
   @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case DELETE:
                DeleteCurrentPreset();
                break;
            case SAVE:
            	// The dialog receives the current item names.
            	CreatePresetDialog CreatePreset = CreatePresetDialog.newInstance(Items); 
            	CreatePreset.show(getSupportFragmentManager(), "fragment_create_preset");
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()) {
        case android.R.id.home:
          
            onBackPressed();
            break;
        default:
            handled = super.onOptionsItemSelected(item);
             
        }
        return handled;
    }
    
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		
		
	}
	@Override
	public void onServiceDisconnected(ComponentName name) {
		
	}
	
	/**
	 * Resyncs every slider to the band levels now in effect, using the same level - min offset as
	 * at setup, after a preset or stored values were applied.
	 */
	private void onValuesCanged()
	{
	    for(short i = 0;i<mEqBars.length;i++)
	    {
	        mEqBars[i].setProgress(SoundFxUtils.getBandLevel(i) - minEQLevel);
	    }
	    
	}
	
	/**
	 * Writes the current band levels to a file named after the preset and, only if the write
	 * succeeds, updates the lists and selection. A name already used by a saved file has its old
	 * entry dropped so it is re-added once. Custom is then moved back to the end, so the new entry
	 * is second to last. For example, with 5 built-ins and 2 files, the size goes from 9 to 10 and
	 * the new entry sits at 8.
	 */
	public void onSavePreset(String name)
	{
	    short[] values = new short[mBands];
	    makeSaveableValues(values);
	    File preset = new File(mDir,name);
	    if(ValuesUtils.Write(preset, values)){
	        if(Items.contains(name) && Items.lastIndexOf(name) > mDefPresets && Items.lastIndexOf(name) != (Items.size() - 1) ){
	        	
	        	 CustomPresets.remove(preset.getAbsolutePath());
	        	 Items.remove(Items.lastIndexOf(name));
	        }
	        CustomPresets.add(preset.getAbsolutePath());
	        Items.remove(Custom);
	        Items.add(name);
	        Items.add(Custom);
	    	// mApply is cleared and set back around the programmatic selection of the new entry.
	    	mApply=false;
	        mAdapter.notifyDataSetChanged();
	        mPresetSpinner.setSelection(Items.size() - 2);
	        mApply=true;
	        mCurpos = Items.size() - 2;
	        invalidateEQMenu();
	        // The saved levels now belong to a file, so the unsaved Custom flag is cleared.
	        mCurentCustomPreset = preset.getAbsolutePath();
	        mUnsafeCustom =false;
	        
	    }
	    
	}
	
	/**
	 * Which is an index into CustomPresets, not a spinner position. The sliders and
	 * mCurentCustomPreset change only if the file was read.
	 */
	private void readCustomPreset(int Which)
	{
	    short[] values = new short[mBands];
	    if(ValuesUtils.Read(CustomPresets.get(Which),values)){
	        SoundFxUtils.applyPreset((short)-1);
	        SoundFxUtils.setValues(values);
	        SoundFxUtils.applyValues();
	        onValuesCanged();
	        File realPreset = new File(CustomPresets.get(Which));
	        mCurentCustomPreset = realPreset.getAbsolutePath();
	    }
	    
	    
	}
	
	/**
	 * Fills mRestoredValues from the given path. When reading fails, each band gets the sum of min
	 * and max instead, which is 0 for a -1500..1500 range and 300 for -1200..1500.
	 */
	private void readCustomUnsafe(String path)
	{
	    mRestoredValues = new short[mBands];
	    if(!ValuesUtils.Read(path, mRestoredValues)){
	        for(short i = 0;i < mRestoredValues.length;i++)
	            mRestoredValues[i] = (short)(mLevelRange[0] + mLevelRange[1]);
	    }
	}
	
	/**
	 * Records the file's path in preferences before writing it, so the next initPrefs reads the
	 * Custom levels from the same place.
	 */
	public void writeCustomUnsafe()
	{
	    File preset = new File(mDirDefCustom, UnsafeCustom);
	    Editor ed = mPreferences.edit();
	    ed.putString("unsafecustompath", preset.getAbsolutePath());
	    SharedPreferencesCompat.apply(ed);
	    ValuesUtils.Write(preset,mRestoredValues);
	}
	
	/**
	 * Fills the given array, sized by the caller to mBands, with the live level of each band.
	 */
	private void makeSaveableValues(short[] values)
	{
	    for(short i = 0;i<values.length;i++)
        {
            values[i] = SoundFxUtils.getBandLevel(i);
        }   
	}
	
	private void rewriteRestored()
    {
        mRestoredCanged = true;
        mRestoredValues = new short[mBands];
        for(short i = 0;i<mRestoredValues.length;i++)
        {
            mRestoredValues[i] = SoundFxUtils.getBandLevel(i);
        }
    }
	
	/**
	 * Records the position and updates the menu button, then, once past the first call, applies
	 * the chosen entry. With 5 built-ins and 2 files: 0 resets to initial values, 1 to 5 apply
	 * built-in index position - 1, 6 and 7 load file index position - 6, and 8 restores
	 * mRestoredValues.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
	    mCurpos = position;
		invalidateEQMenu();
		if(mApply){
    		if(position == 0){
    		    SoundFxUtils.applyPreset((short)-1);
    		    SoundFxUtils.initValues();
    		    SoundFxUtils.applyValues();
    		    onValuesCanged();
    		    mCurenDefPreset = -1;
    		    mCurentCustomPreset = null;
    		    mUnsafeCustom = false;
    		    
    		}
    		else
    		if(position > 0 && position <= mDefPresets){
    		    SoundFxUtils.applyPreset((short)(position-1));
    		    mCurenDefPreset = (short)(position-1);
    		    mCurentCustomPreset = null;
    		    onValuesCanged();
    		    mUnsafeCustom = false;
    		}
    		else
    		if(position > mDefPresets && position != Items.size() - 1){
                // readCustomPreset sets mCurentCustomPreset itself, and only when the file could
                // be read.
                readCustomPreset(position - (mDefPresets+1));
                mCurenDefPreset = -1;
                mUnsafeCustom = false;
            }
    		else {
                // The last entry re-applies the stored unsaved levels and marks them as current,
                // so onPause records that Custom was selected.
                mCurenDefPreset = -1;
                mCurentCustomPreset = null;
                mUnsafeCustom = true;
                SoundFxUtils.applyPreset((short)-1);
                SoundFxUtils.setValues(mRestoredValues);
                SoundFxUtils.applyValues();
                onValuesCanged();
    		}
    	}
    	else
    	{
    		mApply=true;
    	}
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	/**
	 * Deletes the selected saved preset file and removes it from both lists. It then returns the
	 * spinner to the default entry, with mApply set so that selection is applied. The list entries
	 * are removed even if the file could not be deleted.
	 */
	public void DeleteCurrentPreset(){
		String path = CustomPresets.get(mCurpos - (mDefPresets + 1) );
		File preset = new File(path);
		if(preset!=null && preset.exists())
			preset.delete();
		
		CustomPresets.remove(path);
		Items.remove(mCurpos);
		mAdapter.notifyDataSetChanged();
		mApply = true;
		mPresetSpinner.setSelection(0);
		mCurpos = 0;
		invalidateEQMenu();
	}
	@Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        if ("fragment".equals(name)) {
            return super.onCreateView(name, context, attrs);
        }
        if (!Utils.hasLollipop()) {
            View v = super.onCreateView(name, context, attrs);
            if (v != null) {
                return mVh.ThemeViewEQ(v);
            }
        }
        return mVh.createAndThemeViewEQ(name, context, attrs);
    }
	@Override
    public Themer getThemer() {
        return mTheme;
    }
}
