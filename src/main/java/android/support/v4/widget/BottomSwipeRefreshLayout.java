/*
 * Turns SwipeRefreshLayout's pull into an upward pull at the end of the content.
 * dispatchTouchEvent measures each gesture from its down point. Once the content can no longer
 * scroll down, it shows the spinner and calls the listener a single time. The bottomRefreshing
 * flag, kept in step by setRefreshing, blocks a second call until the owner clears it. onLayout
 * parks the spinner at the bottom edge.
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The app's own widget (it keeps the support package name its callers use): a SwipeRefreshLayout
 * that pulls from the bottom. Dragging up once its list is at the end shows the spinner at the
 * bottom and calls the listener.
 */
public class BottomSwipeRefreshLayout extends SwipeRefreshLayout {

    /** Called when the list is pulled up at its end. */
    public interface OnBottomRefreshListener {
        void onBottomRefresh();
    }

    /** Whether the bottom spinner shows. */
    public boolean bottomRefreshing;

    private OnBottomRefreshListener listener;
    private float downY;
    private final float pullDistance;

    public BottomSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public BottomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The pull threshold is 64 dp in pixels; at density 2.0 the finger must rise more than 128
        // px above where it went down.
        pullDistance = 64 * context.getResources().getDisplayMetrics().density;
        // The top pull belongs to the SwipeRefreshLayout around this one.
        setEnabled(false);
    }

    public void setOnBottomRefreshListener(OnBottomRefreshListener listener) {
        this.listener = listener;
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        // Updated before the spinner changes, because the gesture check reads this flag to fire
        // only once per refresh.
        bottomRefreshing = refreshing;
        super.setRefreshing(refreshing);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !bottomRefreshing && listener != null
                && downY - event.getY() > pullDistance && !canScrollVertically(1)) {
            setRefreshing(true);
            listener.onBottomRefresh();
        }
        // Every event still reaches the superclass, so the content keeps scrolling while the
        // bottom refresh starts.
        return super.dispatchTouchEvent(event);
    }

    /** Scrolls as its list does, so the SwipeRefreshLayout around it pulls only at the top. */
    @Override
    public boolean canScrollVertically(int direction) {
        for (int i = 0; i < getChildCount(); i++) {
            // The spinner is a CircleImageView child, and the first other child is the content;
            // with no content this reports false.
            if (!(getChildAt(i) instanceof CircleImageView)) {
                return getChildAt(i).canScrollVertically(direction);
            }
        }
        return false;
    }

    /** The spinner rests at the bottom edge. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            int diameter = getProgressCircleDiameter();
            // The spinner travels from just below the bottom to two diameters above it; a 1000 px
            // tall layout with a 40 px circle gives offsets 1000 and 920.
            setProgressViewOffset(false, bottom - top, bottom - top - 2 * diameter);
        }
    }
}
