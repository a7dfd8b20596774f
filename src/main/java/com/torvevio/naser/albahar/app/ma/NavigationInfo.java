/*
 * Looks up the title of a screen listed in the activity_000_classes resource array from its
 * manifest entry, falling back to the app's label.
 */
package com.torvevio.naser.albahar.app.ma;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class NavigationInfo {

    private NavigationInfo() {
    }

    /**
     * The manifest label of the screen at activityIndex in the activity_000_classes array; the
     * app's name when there is no such screen.
     */
    static String getActivityTitle(Context context, int activityIndex) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager pm = context.getPackageManager();

        if (activityIndex >= 0 && activityIndex < classNames.length) {
            try {
                // Entries are taken as class names relative to the package name: an entry Foo is
                // looked up as the package name plus .Foo, so an already fully qualified entry is
                // not found.
                ComponentName name = new ComponentName(context,
                        context.getPackageName() + "." + classNames[activityIndex]);
                // A class the manifest doesn't declare throws NameNotFoundException and falls
                // through to the app label, as does an index outside the array.
                return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // fall back to the app's name
            }
        }

        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
