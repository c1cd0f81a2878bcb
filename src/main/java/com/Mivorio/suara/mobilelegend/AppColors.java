/*
 * Static helpers with no state that read values from a Context: one reads the theme's accent
 * colour and the other the application label.
 */
package com.Mivorio.suara.mobilelegend;

import android.content.Context;

/**
 * The app's accent colour and label, looked up once by each screen for the share text used when
 * nothing else can be shared ("Listening to <label>").
 */
public final class AppColors {

    /**
     * Private so the class is only used through its static methods.
     */
    private AppColors() {
    }

    /** The theme's accent colour (R.attr.colorAccent). */
    public static int getAccentColor(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorAccent);
    }

    /**
     * The label that names the app in the fallback share text: its application label. The accent
     * colour the screens pass does not change the text.
     */
    public static String getLabel(Context context, int accentColor) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
