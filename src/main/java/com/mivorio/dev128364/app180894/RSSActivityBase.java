package com.mivorio.dev128364.app180894;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

/**
 * This is the base activity class for RSS Feeds.
 */
public abstract class RSSActivityBase extends MivorioRecyclerActivity implements LoaderManager.LoaderCallbacks,
        RSSItemListeners.OnItemOpenListener,
        RSSItemListeners.OnItemShareListener {

    public enum LinkOpenMode {
        SHOW_RSS_CONTENT,       // Show details of the RSS item
        OPEN_LINK_IN_APP,       // Open the RSS item web page in an in-app browser
        OPEN_LINK_IN_BROWSER    // Open the RSS item web page in the default browser
    }

    /**
     * Set in onCreate from getFeedUrl(). Both receivers below compare against it.
     */
    private String feedUrl;                // Url of the RSS feed
    /**
     * -1 means no list was chosen, and onCreate then swaps in the default list id.
     */
    int listId = -1;                            // The Id of the feed category
    /**
     * Stays -1 until loadFeed reads back the channel row. The loader queries channel_id with
     * whatever value this holds at that moment.
     */
    private long channelId = -1;                // The Id of the channel containing the feed url, if there is one
    private RSSStartReceiver startReceiver;        // Used to monitor when a feed starts refreshing
    private RSSResponseReceiver responseReceiver;        // Used to monitor when a feed is refreshed
    /**
     * Set only when a refresh starts before onCreateOptionsMenu has supplied the menu item, so the
     * spin can be started once the item exists.
     */
    private boolean refreshing;                    // True if the refresh animation is pending until the menu exists
    private MenuItem refreshMenuItem;            // The RSS Feed refresh menu item

    /***********************************************************************
     * Subclass Abstract Methods
     ***********************************************************************/
    protected abstract String getAnalyticsTitle();// Returns the Activity title for analytics

    protected abstract String getAnalyticsType();// Returns the Activity type for analytics

    protected abstract Class<?> getDetailActivityClass();// Returns the detail activity class

    protected abstract LinkOpenMode getLinkOpenMode();// Returns the link open mode

    protected abstract String getFeedUrl();// Get RSS Feed URI

    protected abstract boolean isMediaSupported();// True if supporting media

    protected abstract void onFeedStarted();// Feed refresh is starting

    protected abstract void onFeedStopped();// Called when the feed refresh has stopped

    protected abstract int getThemeResourceId();

    protected abstract Intent getUpIntent();

    /***********************************************************************
     * Subclass Implemented Methods
     ***********************************************************************/
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Get the RSS content for this activity
        String[] projection = {
                "_id",
                "title",
                "summary",
                "description",
                "content",
                "link",
                "media_link",
                "pubdate",
                "_data",
                "thumb"
        };

        // Return a cursor that will load data from the feeds database
        String[] selectionArgs = {Long.toString(channelId)};
        // Built after loadFeed has run in onCreate, so channelId already holds the channel read
        // there. If that read failed, the query asks for channel_id -1.
        return new CursorLoader(this, FeedContract.Items.CONTENT_URI, projection, "channel_id = ?", selectionArgs, null);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getAnalyticsTitle();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return getAnalyticsType();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /***********************************************************************
     * Basic Overrides
     ***********************************************************************/
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Order matters here. feedUrl must be set before loadFeed and the loader run, because both
     * skip all work when it is null or empty.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the RSS Feed URL to load
        feedUrl = getFeedUrl();

        // Initialise data
        // If no Feed List Id is defined then use the default one
        if (listId == -1)
            listId = ContentHelper.getDefaultListId(this);

        // Register with feed start broadcaster to catch whenever an rss feed starts refreshing
        registerStartReceiver();

        // Start the background loading Feed Service
        loadFeed(false);

        // Call the Loader to initialise
        // This loads the RSS feed items into the recycler view
        if (feedUrl != null && !feedUrl.equals(""))
            getSupportLoaderManager().initLoader(1, null, this);

        // Add ads to layout
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
    }

    /**
     * The menu can be created after a refresh began, so a pending spin is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Get the refresh menu item
        refreshMenuItem = menu.findItem(R.id.refresh);

        // Make the refresh spin if a feed is selected and its refreshing
        if (refreshing) startRefreshAnimation();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Add ads to layout
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        // Swap in the cursor to display this new data
        if (loader.getId() == 1)
            swapCursor(cursor);
    }

    /**
     * The loader is about to release its cursor, so the adapter drops its reference first.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        // Stop using the cursor (via the adapter). This clears out our reference to
        // the cursor.
        swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // A menu item has been selected, determine which it is
        // and perform the relevant action
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                // The user wants to refresh the RSS feeds
                loadFeed(true);
                return true;
        }
        // Let the default menu item handler handle it
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * A refresh stopped here leaves last_update blank, which makes the next loadFeed reload
     * without waiting for the interval. The receivers are cleared so onResume can register fresh
     * ones.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Stop monitoring feeds starting
        if (startReceiver != null) {
            this.unregisterReceiver(startReceiver);
            startReceiver = null;
        }

        // Unregister monitoring feed processing
        unregisterResponseReceiver();

        // Stop the refresh animation
        stopRefreshAnimation();

        // Stop the Rss Service if its running
        stopService(new Intent(this, RssService.class));
    }

    /**
     * On first launch this runs right after onCreate. The second loadFeed returns early if the
     * first started a refresh, because responseReceiver is then set, or skips again because the
     * interval has not passed.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Register with feed start broadcaster to catch whenever an rss feed starts refreshing
        registerStartReceiver();

        // Start the background loading Feed Service
        loadFeed(false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /***********************************************************************
     * Feed Handling
     ***********************************************************************/
// Subscribe to feed started broadcasts

    private void registerStartReceiver() {
        // onCreate and onResume both call this, so the null check stops the receiver being
        // registered twice.
        if (startReceiver == null) {
            // Register with feed start broadcaster to catch whenever an rss feed starts refreshing
            IntentFilter startFilter = new IntentFilter("com.mivorio.dev128364.app180894.intent.action.FEED_STARTING");
            startFilter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new RSSStartReceiver();
            registerReceiver(startReceiver, startFilter);
        }
    }

    // Load the RSS feed in the background
    public final void loadFeed(boolean ignoreInterval) {
        // A non-null responseReceiver means a refresh is already waiting for its result, so only
        // one runs at a time.
        if (responseReceiver != null || feedUrl == null || feedUrl.equals(""))
            return;

        ContentResolver contentResolver = getContentResolver();
        // Add the channel
        ContentValues values = new ContentValues();
        values.put("title", feedUrl);
        values.put("link", feedUrl);
        // The channel row is inserted on every call, and the id of the returned URI becomes
        // channelId.
        Uri uri = contentResolver.insert(FeedContract.Channels.CONTENT_URI, values);

        // Now determine if its time to go and reload the feed
        boolean shouldLoad = true;
        String nowDateString = DateParser.getNowString();
        Cursor c = contentResolver.query(uri, null, null, null, null);
        // If the channel row cannot be read, nothing is loaded and channelId keeps its previous
        // value.
        if (c != null && c.moveToFirst()) {
            // Get the channel id
            channelId = ContentUris.parseId(uri);

            if (!ignoreInterval) {
                // Get the channels last update time
                String lastUpdateString = c.getString(c.getColumnIndexOrThrow("last_update"));
                // An empty last_update was blanked when a refresh started and never completed, so
                // the interval check is skipped and the feed loads.
                if (lastUpdateString != null && !lastUpdateString.equals("")) {
                    Date lastUpdate = DateParser.parse(lastUpdateString);
                    if (lastUpdate != null) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(lastUpdate);
                        // With a last update at 10:00 the next allowed load is 10:05. At 10:04
                        // nothing loads, and at exactly 10:05 still nothing loads because the
                        // compare must be below zero. At 10:06 it loads.
                        cal.add(Calendar.MINUTE, 5);
                        Date nextUpdate = cal.getTime();

                        // Get the date now
                        Date nowDate = DateParser.parse(nowDateString);
                        // If either date fails to parse, the feed loads.
                        if (nextUpdate != null && nowDate != null)
                            // If next update is after now then no load
                            shouldLoad = nextUpdate.compareTo(nowDate) < 0;
                        else
                            shouldLoad = true;
                    }
                }
            }
            c.close();
        } else
            shouldLoad = false;
        if (shouldLoad) {
            // A user refresh passes ignoreInterval true and so skips onFeedStarted.
            if (!ignoreInterval)
                onFeedStarted();    // Only do this if its not a programmed refresh

            // Register with feed response receiver
            IntentFilter startFilter = new IntentFilter("com.mivorio.dev128364.app180894.intent.action.FEED_PROCESSED");
            startFilter.addCategory(Intent.CATEGORY_DEFAULT);
            responseReceiver = new RSSResponseReceiver();
            // Registered before the service starts so the processed broadcast cannot arrive
            // unheard.
            registerReceiver(responseReceiver, startFilter);

            // Set the last update as blank
            values = new ContentValues();
            // Blank until the response receiver writes the finish time. An interrupted refresh is
            // therefore retried on the next loadFeed.
            values.put("last_update", "");
            contentResolver.update(FeedContract.Channels.CONTENT_URI, values, "_id=?",
                    new String[]{"" + channelId});

            // Start the Rss Service to load the current feed
            Intent serviceIntent = new Intent(this, RssService.class);
            serviceIntent.putExtra("URL", feedUrl);
            serviceIntent.putExtra("CHANNEL_ID", channelId);
            serviceIntent.putExtra("MEDIA_SUPPORT", isMediaSupported());
            serviceIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
            startService(serviceIntent);
        } else
            unregisterResponseReceiver();
    }

    // Detach the response handler
    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    protected final void startRefreshAnimation() {
        // Spin the refresh menu item to indicate things are happening
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        // False once the spin has started. True only when there is no menu item yet, so
        // onCreateOptionsMenu can start the spin later.
        refreshing = refreshMenuItem == null;
    }

    protected final void stopRefreshAnimation() {
        // Stop the refresh menu item spinning
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
        // Runs on every stop, including the one from onPause when no refresh was running.
        onFeedStopped();
        refreshing = false;
    }

    /***********************************************************************
     * Detection of when feed starts refreshing
     ***********************************************************************/
    public class RSSStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Get the master feed url. Only process starts for items within this feed
            String url = intent.getStringExtra("URL");
            // Start broadcasts for other feeds are ignored.
            if (url != null && url.equals(feedUrl))
                // Start the refresh animation
                startRefreshAnimation();
        }
    }

    // Detect when a feed is loaded
    public class RSSResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {

            // Get the current feed url and starting flag
            String url = intent.getStringExtra("URL");
            // A missing STARTING extra counts as false, so the broadcast is handled as a finished
            // load.
            boolean starting = intent.getBooleanExtra("STARTING", false);

            // Determine what's going on
            if (!intent.getAction().equals("com.mivorio.dev128364.app180894.intent.action.FEED_STARTING")) {
                // Only process broadcasts for the current feed
                if (url == null || !url.equals(feedUrl))
                    return;

                // A broadcast with STARTING true falls through and only starts the spin.
                if (!starting) {
                    // Its finished loading. Clean up, including the spinner
                    stopRefreshAnimation();

                    // Detach the response handler
                    unregisterResponseReceiver();

                    // Set the last update on the channel
                    String nowDateString = DateParser.getNowString();
                    ContentResolver contentResolver = getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put("last_update", nowDateString);
                    // Writing the finish time restarts the five-minute wait checked in loadFeed.
                    contentResolver.update(FeedContract.Channels.CONTENT_URI, values, "_id=?",
                            new String[]{"" + channelId});
                    // Returning here stops the spin from being restarted below.
                    return;
                }
            }

            // Start the refresh animation
            startRefreshAnimation();
        }
    }

    /**
     * Open the selected RSS item
     *
     * @param cursor The RSS item cursor
     * @param index  The position of the item within the cursor to be opened
     */
    @Override
    public final void openItem(Cursor cursor, int index) {

        // Determine what to do when the user clicks on an RSS item
        // It may be displaying the RSS item's content which can be paged through,
        // or it may be opening a browser to display the web page
        if (index >= 0) {
            String url;
            // Left null in browser mode so the detail-activity extras and launch are skipped.
            Intent intent = null;

            // Get the url of the webpage in case the user wants to open it in a browser
            url = cursor.getString(cursor.getColumnIndexOrThrow("link"));

            // Display the RSS content if that's what we need to do
            switch (getLinkOpenMode()) {
                case SHOW_RSS_CONTENT:
                    // User clicked on an rss item, so get the rss content activity
                    intent = new Intent(this, getDetailActivityClass());
                    // If the detail activity is already in the task, the activities above it are
                    // cleared rather than a second copy being stacked.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // Don't open the item's link in the app
                    intent.putExtra("OPEN_LINK_IN_APP", false);
                    break;

                case OPEN_LINK_IN_APP:
                    // Let the WebView open links itself
                    intent = new Intent(this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // Open the item's link in the app
                    intent.putExtra("OPEN_LINK_IN_APP", true);
                    break;

                case OPEN_LINK_IN_BROWSER:
                    // Open a browser to display the item's web page
                    try {
                        IntentUtils.openUrlInBrowser(this, url);
                    } catch (ActivityNotFoundException ignored) {
                        // Display a suitable message
                        Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }

            // Tell the detail activity about the current item
            if (intent != null) {
                // The detail activity reruns the same channel_id query with no sort order, and
                // ONLY_SHOW_ITEMS_IN_FEED is false, so this index refers to the same set of rows.
                intent.putExtra("POSITION", index);
                intent.putExtra("CHANNELID", channelId);
                intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ContentHelper.getListTitle(this, listId));
                intent.putExtra("SUPPRESS_ADMOB", false);
                intent.putExtra("SUPPRESS_ADS", false);
                intent.putExtra("UP_INTENT", getUpIntent());
                intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);

                intent.putExtra("ThemeResourceId", getThemeResourceId());

                // Finally display the relevant feed item details
                try {
                    IntentLauncher.launch(this, intent);
                } catch (ActivityNotFoundException ignored) {
                }
            }
        }
    }

    /**
     * Share the selected URL
     *
     * @param cursor The RSS item cursor
     * @param index  The position of the item within the cursor to be shared
     */
    @Override
    public final void shareItem(Cursor cursor, int index) {
        // User wants to share the item
        if (index >= 0) {
            // A negative index means nothing is selected, and nothing is shared.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            String title = String.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("title")));
            if (!title.equals(""))
                title += ": ";
            intent.putExtra(Intent.EXTRA_TEXT, title + cursor.getString(cursor.getColumnIndexOrThrow("link")));
            // The chooser is shown every time, even if the user has set a default app for sharing.
            startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
        }
    }
}
