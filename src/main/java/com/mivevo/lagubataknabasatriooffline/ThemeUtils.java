/*
 * Static helpers that read attributes from a context's theme and derive colours from them.
 * resolveThemeColor overlays a theme through ContextThemeWrapper and reads its colorPrimary
 * through resolveColorAttr. contrastColor and blendColor work on packed ARGB ints.
 */
package com.mivevo.lagubataknabasatriooffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours from themes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id a theme attribute refers to (a style, say), or 0. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute
        // resolves to the final resource; an attribute the theme lacks gives 0.
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;

        return value.resourceId;
    }

    /** The primary colour of the context's theme with the given theme overlaid. */
    public static int resolveThemeColor(Context context, int themeRes) {
        return resolveColorAttr(new ContextThemeWrapper(context, themeRes), R.attr.colorPrimary);
    }

    /** The colour of a theme attribute (a colour state list gives its default colour), or 0. */
    public static int resolveColorAttr(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        try {
            // The default 0 for a missing attribute is also fully transparent black.
            return array.getColor(0, 0);
        } finally {
            // TypedArrays are pooled, so recycling in finally returns it to the pool even when
            // getColor throws.
            array.recycle();
        }
    }

    /** White on a dark colour, black on a light one. */
    public static int contrastColor(int color) {
        // Weighted sum of the 0 to 255 channels using the Rec. 601 luma weights; pure red gives
        // 76.2, which is under 128, so it gets white.
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color);
        return (luminance < 128) ? Color.WHITE : Color.BLACK;
    }

    /** The colour halfway between the two, alpha included. */
    public static int blendColor(int color1, int color2) {
        // Integer division truncates each channel, so 255 and 0 give 127.
        return Color.argb((Color.alpha(color1) + Color.alpha(color2)) / 2,
                (Color.red(color1) + Color.red(color2)) / 2,
                (Color.green(color1) + Color.green(color2)) / 2,
                (Color.blue(color1) + Color.blue(color2)) / 2);
    }
}
