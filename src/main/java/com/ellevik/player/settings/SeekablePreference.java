/*
 * Dialog preference that edits an integer with a seek bar. setSeekBar supplies the bounds, a
 * display factor and label text. The stored value stays within min to max, and the bar's progress
 * is that value minus min. The dialog label shows the factor times the value, framed by the
 * preamble and appendix text. A positive close persists the chosen value if the change listener
 * accepts it.
 */
package com.ellevik.player.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ellevik.player.R;
import com.ellevik.player.themes.Themer;

class SeekablePreference extends DialogPreference {
    /**
     * mMin and mMax bound the stored value; mFactor scales only the displayed number.
     */
    private int mMax;
    private int mMin;
    private int mFactor;
    private String mPreAmbula;
    private String mAppendix;
    private SeekBar mSeekBar;
    private int mValue;
    private int mTextColor;

    public SeekablePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must implement Themer.Themeable, or the cast throws ClassCastException; the
        // secondary-text resource color is the fallback.
        this.mTextColor = ((Themer.Themeable)context).getThemer()
                .getColor("text_list_secondary", context.getResources().getColor(R.color.text_color_secondary));
    }

    public SeekablePreference(Context context) {
       super(context, null);
       this.mTextColor = ((Themer.Themeable)context).getThemer()
               .getColor("text_list_secondary", context.getResources().getColor(R.color.text_color_secondary));
    }

    private String format(int val) {
        // Takes bar progress, not the value. For example, with min 1, factor 5 and progress 3, the
        // number shown is 5 * (1 + 3) = 20.
        return new StringBuilder(String.valueOf(mPreAmbula)).append(": ").append(Integer.toString(mFactor * (mMin + val))).append(mAppendix).toString();
    }

    protected void onDialogClosed(boolean result) {
        super.onDialogClosed(result);
        if (result){
            // Converts progress back to a value: progress 3 with min 1 gives 4.
            int i = this.mSeekBar.getProgress() + this.mMin;
            // If the listener vetoes the change, the value is neither persisted nor updated.
            if (callChangeListener(i)){
                persistInt(i);
                setValue(i);
            }
        }
    }

    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        float density = getContext().getResources().getDisplayMetrics().density;
        final TextView textView = new TextView(getContext());
        // The label fills the width and wraps its height.
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setText(format(mValue - mMin));
        textView.setTextColor(mTextColor);
        // Padding is given in dp and converted with the screen density; 16dp at density 3 is 48px.
        textView.setPadding((int)(16.0f * density), (int)(16.0f * density), (int)(16.0f * density), (int)(density * 8.0f));
        mSeekBar = new SeekBar(getContext());
        mSeekBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The bar runs from 0 to max - min; before setSeekBar is called all three bounds are 0.
        mSeekBar.setMax(mMax - mMin);
        mSeekBar.setProgress(mValue - mMin);
        mSeekBar.setPadding((int)(20.0f * density), 0, (int)(20.0f * density), (int)(16.0f * density));
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textView.setText(SeekablePreference.this.format(progress));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Vertical, so the label sits above the bar.
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(textView);
        linearLayout.addView(mSeekBar);
        builder.setView(linearLayout);
    }

    protected Object onGetDefaultValue(TypedArray typedArray, int index) {
        // An attribute without an integer default falls back to 100.
        return Integer.valueOf(typedArray.getInt(index, 100));
    }

    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, the current mValue is only the fallback used if nothing is persisted
        // yet.
        this.mValue = restoreValue ? getPersistedInt(this.mValue) : ((Integer)defaultValue).intValue();
    }

    /**
     * Must be called before the dialog opens, since the label and bar range read these fields.
     */
    public void setSeekBar(int min, int max, int factor, String preambula, String appendix) {
        this.mMin = min;
        this.mMax = max;
        this.mFactor = factor;
        this.mAppendix = appendix;
        this.mPreAmbula = preambula;
    }

    public void setValue(int value) {
        // Clamps into the range from min to max, for example 150 becomes 100 when max is 100; it
        // does not persist the value.
        if (value > this.mMax) {
            value = this.mMax;
        }
        if (value < this.mMin) {
            value = this.mMin;
        }
        this.mValue = value;
    }
}
