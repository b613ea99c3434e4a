/*
 * Static helpers that read values from a Context: the accent colour attribute of its theme,
 * through ThemeUtils, and the application label, through the package manager.
 */
package com.mivevo.lagubataknabasatriooffline;

import android.content.Context;

/**
 * The app's own colour and the label that stands for the app where no track can be named.
 */
public final class ColorHelper {

    private ColorHelper() {
    }

    /** The accent colour of the context's theme. */
    public static int getDefaultThemeColor(Context context) {
        return ThemeUtils.resolveColorAttr(context, R.attr.colorAccent);
    }

    /** The app's label; it reads the same in every theme colour. */
    public static String getLabel(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
