/*
 * Static helpers that read theme attributes and style colours, and that give a colour a fixed
 * alpha.
 */
package com.mivorio.dev128364.app180894;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Colours from the app's theme.
 */
public class ThemeUtils {

    /** The resource a theme attribute names; 0 when the theme does not set it. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The text colour of a theme (style) resource; 0 when it sets none. */
    public static int resolveThemeValue(Context context, int themeResId) {
        // Reads textColorPrimary from the given style; the TypedArray is recycled straight after
        // reading, as the platform requires.
        TypedArray values = context.obtainStyledAttributes(themeResId, new int[] { android.R.attr.textColorPrimary });
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** The colour at the alpha of the player's icons and texts. */
    public static int getColorFromValue(int color) {
        // Keeps the RGB bits and sets the alpha to 0xDF (223 of 255), so 0xFF336699 becomes
        // 0xDF336699.
        return (color & 0x00FFFFFF) | 0xDF000000;
    }
}
