// Stand-in for an installed theme package under Robolectric, for tests; never shipped: the package
// manager's entry of a package with an activity answering "com.ellevik.player.THEME", and that
// package's resources, which hold the colours given by name, as Themer and ThemeChooserActivity
// look them up.
package com.ellevik.player.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ThemePackageStandIn extends Resources {

    private static final int FIRST_ID = 0x7f7f0000;
    private final String mPackage;
    private final List<String> mNames = new ArrayList<String>();
    private final List<Object> mValues = new ArrayList<Object>();

    private ThemePackageStandIn(String pkg, Map<String, Object> values) {
        super(RuntimeEnvironment.getApplication().getAssets(),
                RuntimeEnvironment.getApplication().getResources().getDisplayMetrics(),
                RuntimeEnvironment.getApplication().getResources().getConfiguration());
        mPackage = pkg;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            mNames.add(e.getKey());
            mValues.add(e.getValue());
        }
    }

    /**
     * Installs theme package pkg, labelled label. values maps "color/name" (e.g. "color/tint") to an
     * Integer colour; any other resource the package is asked for is missing.
     */
    public static void install(String pkg, String label, Map<String, Object> values) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(pm).installPackage(info);
        ComponentName name = new ComponentName(pkg, pkg + ".ThemeActivity");
        shadowOf(pm).addActivityIfNotPresent(name).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter("com.ellevik.player.THEME");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(name, filter);
        ShadowPackageManager.resources.put(pkg, new ThemePackageStandIn(pkg, values));
    }

    @Override
    public int getIdentifier(String name, String defType, String defPackage) {
        int index = mNames.indexOf(defType + "/" + name);
        return mPackage.equals(defPackage) && index >= 0 ? FIRST_ID + index : 0;
    }

    private Object value(int id) {
        int index = id - FIRST_ID;
        if (index < 0 || index >= mValues.size())
            throw new NotFoundException("Resource ID #0x" + Integer.toHexString(id));
        return mValues.get(index);
    }

    @Override
    public int getColor(int id) {
        return (Integer) value(id);
    }
}
