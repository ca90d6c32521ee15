/*
 * A NestedScrollWebView that reports whether its page can still scroll horizontally in a
 * direction, worked out from the current offset and scroll range.
 */
package com.mivorio.dev128364.app180894;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView {
    public ExtendedWebView(Context context) {
        super(context);
    }

    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final boolean canScrollInDirection(int direction) {
        int offset = computeHorizontalScrollOffset();
        int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        if (range == 0)
            return false;
        // A negative direction means left, true while offset is above 0; otherwise range 2000
        // minus extent 800 gives 1200, and offset 1199 already counts as the right edge.
        return (direction < 0) ? (offset > 0) : (offset < range - 1);
    }
}
