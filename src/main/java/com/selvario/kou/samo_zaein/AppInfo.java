/*
 * Reads two things the screens show of the app: the theme's accent colour and the launcher name.
 */
package com.selvario.kou.samo_zaein;

import android.content.Context;

/**
 * What the screens show of the app itself.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The theme's accent colour (colorAccent).
     */
    public static int getAccentColor(Context context) {
        return ThemeAttrs.getColor(context, R.attr.colorAccent);
    }

    /**
     * The app's name as the launcher shows it. accentColor is what getAccentColor gave the
     * screen; the name does not depend on it.
     */
    public static String getAppName(Context context, int accentColor) {
        // loadLabel falls back to the package name when the manifest gives the application no
        // label.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
