/*
 * Creates views by class name through reflection and then styles them with a Themer, with one
 * styling set for preference screens and another for equalizer screens. Short names such as
 * "TextView" are mapped to full framework class names through a table filled by the first
 * instance. Each class's (Context, AttributeSet) constructor is cached after its first lookup.
 * Both maps are static and shared by all instances.
 */
package com.ellevik.player.themes;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ellevik.player.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class ThemeableViewsHelper {
	private static final HashMap<String, Constructor> sConstructorMap = new HashMap<String, Constructor>();

	private static final HashMap<String, String> sClassNamesMap = new HashMap<String, String>();

	private static final Class[] CONSTRUCTOR_SIGNATURE = new Class[] { Context.class, AttributeSet.class };

	private final Resources mResources;
	private Themer mTheme;

	public ThemeableViewsHelper(Context ctx, Themer theme) {
		mResources = ctx.getResources();
		mTheme = theme;
		if (sClassNamesMap.isEmpty()) {
			initClasses();
		}
	}

	public View createAndThemeViewPref(String name, Context context, AttributeSet attrs) {
		final View v = instantiateView(name, context, attrs);
		// CheckBox is tested before TextView because CheckBox is a TextView subclass; in the other
		// order, check boxes would get text styling only. Any other type, or a null view, is
		// returned unstyled.
		if (v instanceof CheckBox) {
			mTheme.ThemeCheckBox((CheckBox) v, mResources.getDrawableForDensity(R.drawable.theme_btn_check, mTheme.getDencity()));
		} else if (v instanceof TextView) {
			mTheme.ThemeTextViewPref((TextView) v);
		}
		return v;
	}

	public View createAndThemeViewEQ(String name, Context context, AttributeSet attrs) {
		final View v = instantiateView(name, context, attrs);
		return ThemeViewEQ(v);
	}

	public View ThemeViewEQ(View v) {
		// Same CheckBox-before-TextView order as the preference variant; Spinner and SeekBar are
		// not TextViews, so they get their own branches.
		if (v instanceof CheckBox) {
			mTheme.ThemeCheckBox((CheckBox) v, mResources.getDrawableForDensity(R.drawable.theme_btn_check, mTheme.getDencity()));
		} else if (v instanceof TextView) {
			mTheme.ThemeTextViewComm((TextView) v);
		} else if (v instanceof Spinner) {
			mTheme.ThemeSpinner((Spinner) v, mResources.getDrawableForDensity(R.drawable.base_theme_spinner, mTheme.getDencity()));
		} else if (v instanceof SeekBar) {
			mTheme.ThemeSeekBar((SeekBar) v, mResources.getDrawableForDensity(R.drawable.progress_horizontal_alpha, mTheme.getDencity()), mResources.getDrawableForDensity(R.drawable.seek_thumb_alpha, mTheme.getDencity()));
		}
		return v;
	}

	public View instantiateView(String name, Context context, AttributeSet attrs) {
		// A name without a dot is taken as a short framework name, and one missing from the table
		// becomes null and yields no view; dotted names are used as given.
		if (-1 == name.indexOf('.')) {
			name = sClassNamesMap.get(name);
		}

		if (name == null) {
			return null;
		}

		Constructor constructor = sConstructorMap.get(name);
		View view = null;

		try {
			if (constructor == null) {
				// Class not found in the cache, see if it's real, and try to add it
				final Class<?> clazz = context.getClassLoader().loadClass(name);
				constructor = clazz.getConstructor(CONSTRUCTOR_SIGNATURE);
				// Cached only after the constructor is found, so a failed lookup is tried again on
				// the next call.
				sConstructorMap.put(name, constructor);
			}
			view = (View) constructor.newInstance(context, attrs);
		} catch (ClassNotFoundException e) {
			// This class was not found
		} catch (NoSuchMethodException e) {
			// We can't find the right constructor
		} catch (InstantiationException e) {
			// We can't instantiate this class
		} catch (IllegalAccessException e) {
			// The constructor is not accessible
		} catch (IllegalArgumentException e) {
		} catch (InvocationTargetException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Null whenever the class cannot be loaded, lacks the two-argument constructor or throws
		// while being built.
		return view;
	}

	private void initClasses() {
		sClassNamesMap.put("TextView", TextView.class.getName());
		sClassNamesMap.put("CheckBox", CheckBox.class.getName());
		sClassNamesMap.put("Button", Button.class.getName());
		sClassNamesMap.put("CheckedTextView", CheckedTextView.class.getName());
		sClassNamesMap.put("Spinner", Spinner.class.getName());
		sClassNamesMap.put("SeekBar", SeekBar.class.getName());
		sClassNamesMap.put("ImageButton", ImageButton.class.getName());
	}
}
