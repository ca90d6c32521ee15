/*
 * onTouchEvent turns each vertical drag into the nested-scrolling sequence: start on down; on
 * move, let the parent consume first, scroll the page through WebView's own handling and report
 * what remained; stop on up or cancel. Every NestedScrollingChild call goes to one
 * NestedScrollingChildHelper, which tracks the parent and the enabled flag.
 */
package com.mivorio.dev128364.app180894;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView that takes part in nested scrolling: a parent such as a CoordinatorLayout sees its
 * vertical drags before and after the page scrolls.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    private final NestedScrollingChildHelper helper = new NestedScrollingChildHelper(this);
    /**
     * These arrays are reused for every move event so that none allocates. The helper fills them,
     * and index 1 holds the vertical value.
     */
    private final int[] consumed = new int[2];
    private final int[] offsetInWindow = new int[2];
    /**
     * The y of the previous event in view coordinates, corrected for the view's own movement in
     * the window.
     */
    private int lastY;

    public NestedScrollWebView(Context context) {
        super(context);
        // The helper ignores nested calls unless nesting is enabled, so both constructors turn it
        // on.
        setNestedScrollingEnabled(true);
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up. The pre-scroll lets the parent, such as a
                // collapsing bar, take part of the drag first.
                int dy = lastY - y;
                if (dispatchNestedPreScroll(0, dy, consumed, offsetInWindow)) {
                    dy -= consumed[1];
                }
                int before = getScrollY();
                // If the parent's consumption moved this view, the next event's y shifts as well.
                // Subtracting the offset stops that shift from reading as a new drag.
                lastY = y - offsetInWindow[1];
                boolean handled = super.onTouchEvent(event);
                // Example: a 30 px drag up with 10 px taken by the parent leaves 20. If the page
                // scrolls 12, the parent is told 12 were consumed and 8 were not.
                int scrolled = getScrollY() - before;
                dispatchNestedScroll(0, scrolled, 0, dy - scrolled, offsetInWindow);
                // Returning here means super.onTouchEvent sees each move only once.
                return handled;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Execution falls through to super below, so WebView still handles the lift or
                // cancel.
                stopNestedScroll();
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        helper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return helper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return helper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        helper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return helper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return helper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return helper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return helper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return helper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
