/*
 * Keeps a channel's video list on screen: onCreate inserts a channel row for the feed URL,
 * registers for the service's start and finish broadcasts, starts a cursor loader over that
 * channel's videos and asks YouTubeService for the feed. Rows reach the list through swapCursor,
 * while the broadcasts drive the subclass's onLoadStarted and onLoadFinished hooks. feedUrl and
 * channelId are set once in onCreate and read by the receiver, the loader and every request, so
 * none of these may run earlier.
 */
package com.mivorio.dev128364.app180894;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.MenuItem;

import java.util.Date;

/**
 * Base of the YouTube lists: the videos of the channel of getFeedUrl(), loaded by YouTubeService,
 * with onLoadStarted/onLoadFinished as the service announces a load of this feed.
 */
public abstract class YouTubeActivityBase extends MivorioRecyclerActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Five minutes, 300000 ms; requestFeed skips an unforced first-page load when the last refresh
     * is newer than this.
     */
    private static final long REFRESH_INTERVAL_MILLIS = 5 * 60 * 1000;

    private String feedUrl;
    private long channelId;

    protected abstract String getFeedUrl();

    protected abstract void onLoadStarted();

    /**
     * Unrelated to the loader callback onLoadFinished(Loader, Cursor) below; the parameter lists
     * keep the two apart.
     */
    protected abstract void onLoadFinished();

    private final BroadcastReceiver feedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for other feeds are dropped; feedUrl is set before the receiver is
            // registered, so equals is never called on null.
            if (!feedUrl.equals(intent.getStringExtra("URL"))) {
                return;
            }
            // A broadcast without the STARTING extra reads as false and counts as finished.
            if (intent.getBooleanExtra("STARTING", false)) {
                onLoadStarted();
            } else {
                onLoadFinished();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        feedUrl = getFeedUrl();
        ContentValues channel = new ContentValues();
        channel.put("title", feedUrl);
        channel.put("link", feedUrl);
        // parseId takes the last path segment of the returned row URI, so .../channels/12 gives
        // 12.
        channelId = ContentUris.parseId(getContentResolver().insert(FeedContract.Channels.CONTENT_URI, channel));

        IntentFilter filter = new IntentFilter("com.mivorio.dev128364.app180894.intent.action.FEED_STARTING");
        filter.addAction("com.mivorio.dev128364.app180894.intent.action.FEED_PROCESSED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(feedReceiver, filter);

        // channelId is already set here, which the selection in onCreateLoader needs.
        getSupportLoaderManager().initLoader(1, null, this);
        requestFeed(false, false);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(feedReceiver);
        super.onDestroy();
    }

    /** Loads the feed again from its first page. */
    public void refreshFeed() {
        requestFeed(false, true);
    }

    /**
     * Starts YouTubeService for the next page or the first one. Without force, the first page is
     * loaded only when the last refresh is more than five minutes old.
     */
    public void requestFeed(boolean nextPage, boolean force) {
        if (!force && !nextPage) {
            // Refresh dates are kept per channel, with the channel id as the preference key.
            Date lastRefresh = DateParser.parse(getSharedPreferences("com.mivorio.dev128364.app180894.YouTubeRefreshDates", MODE_PRIVATE)
                    .getString(String.valueOf(channelId), null));
            // A refresh three minutes ago gives 180000 < 300000 and returns; one six minutes ago
            // gives 360000 and the load goes ahead.
            if (lastRefresh != null && System.currentTimeMillis() - lastRefresh.getTime() < REFRESH_INTERVAL_MILLIS) {
                return;
            }
        }
        Intent intent = new Intent(this, YouTubeService.class);
        intent.putExtra("URL", feedUrl);
        intent.putExtra("CHANNEL_ID", channelId);
        intent.putExtra("NEXT_PAGE", nextPage);
        intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
        startService(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            refreshFeed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, YouTubeContract.Videos.CONTENT_URI, null, "channel_id = ?", new String[] { String.valueOf(channelId) }, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        swapCursor(null);
    }
}
