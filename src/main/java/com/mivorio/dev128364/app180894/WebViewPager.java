/*
 * A ViewPager that, before swiping pages, asks an ExtendedWebView child whether it can scroll that
 * way, so web content scrolls first.
 */
package com.mivorio.dev128364.app180894;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class WebViewPager extends ViewPager
{
    public WebViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public final boolean canScroll(View view, boolean checkV, int dx, int x, int y)
    {
        if (view instanceof ExtendedWebView)
        {
            // The delta is negated before the check, matching ViewPager's own call to
            // canScrollHorizontally.
            return ((ExtendedWebView) view).canScrollInDirection(-dx);
        }

        // Handle all other views in the default fashion.
        return super.canScroll(view, checkV, dx, x, y);
    }
}
