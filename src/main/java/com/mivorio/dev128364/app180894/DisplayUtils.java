/*
 * Converts density-independent pixels to physical pixels by multiplying by the screen density and
 * rounding, e.g. 10 dp at density 1.5 gives 15 px.
 */
package com.mivorio.dev128364.app180894;

import android.content.Context;

/**
 * Screen sizes.
 */
public class DisplayUtils {
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
