/*
 * An RSS feed list screen that plugs fixed per-screen values into RSSActivityBase through
 * overridden hooks: its title and feed URL come from string resources named after Rss71308, and
 * its theme and grid numbers are constants. onCreate stores the swipe_container view in
 * swipeRefresh, and a pull gesture calls loadFeed(true). onFeedStarted and onFeedStopped turn the
 * refresh spinner on and off, and do nothing while swipeRefresh is null. The item-binding helper
 * is static, so every Rss71308 instance shares the one created first.
 */
package com.mivorio.dev128364.app180894;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Rss71308 extends RSSActivityBase {

    /**
     * Static, so all instances share it; only isParentReachable uses it.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * Stays null until onCreate runs, and stays null for good if the layout has no
     * swipe_container, which is why each use checks for null.
     */
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Static and created lazily by getItemBindingUtils, so one object serves every Rss71308
     * activity for the life of the process.
     */
    private static ItemBindingUtilsImpl itemBindings = null;

    /**
     * Never reassigned here; it feeds both isMediaSupported and the adapter constructor, so the
     * two stay in agreement.
     */
    private boolean contentEnabled = true;
    /**
     * Package-private and not final, so getLinkOpenMode reports whatever value the field holds at
     * call time.
     */
    LinkOpenMode contentMode = LinkOpenMode.SHOW_RSS_CONTENT;

    @Override
    protected final String getAnalyticsTitle() {
        return getString(R.string.Rss71308_activity_title);
    }

    @Override
    protected final String getAnalyticsType() {
        return "RSS";
    }

    @Override
    protected final String getFeedUrl() {
        return getString(R.string.Rss71308_rss_feed_url);
    }

    @Override
    protected final LinkOpenMode getLinkOpenMode() {
        return contentMode;
    }

    @Override
    protected final boolean isMediaSupported() {
        return contentEnabled;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Builds a new adapter on each call, passes the activity for three parameters, and hands
        // over contentEnabled, so the adapter's media flag matches isMediaSupported.
        return new FeedRecyclerAdapter(this, this, this, contentEnabled, "16:9");
    }

    @Override
    protected final Intent getUpIntent() {
        // The Up intent targets this same class.
        return ContentHelper.createIntent(this, Rss71308.class);
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    /**
     * The grid values below are fixed: min spans and portrait max are both 4, and landscape max is
     * 5.
     */
    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180.0f;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0.0f;
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // The first call on any instance creates the object; later calls on any instance return
        // that same one.
        if (itemBindings == null)
            itemBindings = new ItemBindingUtilsImpl();
        return itemBindings;
    }

    @Override
    protected final Class<?> getDetailActivityClass() {
        return RSSClassicContentActivity.class;
    }

    @Override
    protected final int getThemeResourceId() {
        return R.style.ActivityTheme_Rss71308;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the shared activity_000_classes array instead of a list tied to this screen.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected float getDecorationSize() {
        return 4f;
    }

    @Override
    protected final void onFeedStarted() {
        // Needed because swipeRefresh is null before onCreate runs or when the layout lacks the
        // view.
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }
    }

    @Override
    protected final void onFeedStopped() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void setContentView() {
        // Loads rss_main, which must hold a swipe_container view for pull-to-refresh to be wired
        // up.
        setContentView(R.layout.rss_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Rss71308_activity_title);

        // If the view is missing, findViewById returns null and pull-to-refresh stays off without
        // an error.
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    // Only onFeedStopped clears the spinner that this refresh leaves showing.
                    loadFeed(true);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);

        // The menu is inflated first, so super sees the added items, and its result decides
        // whether the menu shows.
        return super.onCreateOptionsMenu(menu);
    }


}
