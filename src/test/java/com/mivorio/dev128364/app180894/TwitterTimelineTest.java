/*
 * Robolectric tests of the Twitter21171 timeline screen, run against the stub server. Each test
 * opens the screen from home and waits through Host.waitFor until its loading flag drops. It then
 * checks the adapter, the bound rows, the spinner, toasts and started intents. The StubData rule
 * lets a test edit a copied tweets file or set the rate-limit property, and both are undone after
 * the test. The last test drives TweetFetchTask directly with its own listener instead of going
 * through the screen.
 */
package com.mivorio.dev128364.app180894;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import twitter4j.Paging;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class TwitterTimelineTest {

    @Rule
    public StubData stubs = new StubData();

    private static RecyclerView list(Twitter21171 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /**
     * Asserts that the first load finished: if waitFor returns false, the loading flag never
     * cleared.
     */
    private static Twitter21171 openTimeline() {
        Twitter21171 screen = Screens.openFromHome(Twitter21171.class).get();
        assertTrue(Host.waitFor(() -> !screen.loading));
        return screen;
    }

    /**
     * Either spinner counts: the pull-down layout's refreshing state, or any action view set on
     * the refresh menu item.
     */
    private static boolean spinning(Twitter21171 screen) {
        return ((SwipeRefreshLayout) screen.findViewById(R.id.swipe_container)).isRefreshing()
                || shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView() != null;
    }

    @Test
    public void openingTheTimelineShowsTheNewestTweets() {
        Twitter21171 screen = openTimeline();

        // The first page shows 20 tweets, with the newest at position 0.
        assertEquals(20, screen.adapter.getItemCount());
        // Row views are bound only after layout, so the test waits for the view holder before
        // reading its texts.
        assertTrue(Host.waitFor(() -> list(screen).findViewHolderForAdapterPosition(0) != null));
        View newest = list(screen).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Harbour Town", RssListsTest.text(newest, R.id.name_text));
        assertEquals("@harbourtown", RssListsTest.text(newest, R.id.screen_name_text));
        assertEquals("Swimmers brave the cold sea on Sunday.", RssListsTest.text(newest, R.id.tweet_text));
        assertFalse(spinning(screen));
    }

    @Test
    public void refreshAddsOnlyNewerTweetsAtTheTop() throws Exception {
        // The copy is made before opening, so the screen already reads from it and the appended
        // line is the only change a refresh can see.
        File tweets = stubs.copy("twitter/tweets.tsv");
        Twitter21171 screen = openTimeline();

        // Appends one tab-separated row (id, time, screen name, name, text) that is newer than all
        // the others. The refresh should add just this row, making 21 with it at the top.
        Files.write(tweets.toPath(), "1260\t2026-12-16T08:00:00Z\tharbourtown\tHarbour Town\tGood morning!\n".getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The spinner must already be on right after the click, before the load ends.
        assertTrue(spinning(screen));
        assertTrue(Host.waitFor(() -> !screen.loading));
        assertEquals(21, screen.adapter.getItemCount());
        assertEquals("Good morning!", screen.adapter.getItem(0).getText());
        assertEquals("Swimmers brave the cold sea on Sunday.", screen.adapter.getItem(1).getText());
        assertFalse(spinning(screen));

        // A second refresh with no new rows must leave the count at 21, so tweets already shown
        // are not added twice.
        screen.refresh();
        assertTrue(Host.waitFor(() -> !screen.loading));
        assertEquals(21, screen.adapter.getItemCount());
    }

    @Test
    public void scrollingToTheEndAddsOlderTweetsBelow() {
        Twitter21171 screen = openTimeline();

        // Bringing the last of the 20 rows into view triggers the next page. Six older tweets
        // arrive below, making 26, while position 0 keeps the newest.
        list(screen).scrollToPosition(19);
        assertTrue(Host.waitFor(() -> screen.adapter.getItemCount() == 26));
        assertEquals("Swimmers brave the cold sea on Sunday.", screen.adapter.getItem(0).getText());
        assertEquals("Fresh fish at the market until noon.", screen.adapter.getItem(24).getText());
        assertEquals("Morning at the harbour: the ferries run on time.", screen.adapter.getItem(25).getText());
    }

    /**
     * Builds the long-press menu the way the platform would, by calling the row's view holder as
     * the context-menu listener. Returns the item with the given id, or null if the holder did not
     * add it.
     */
    private static MenuItem longPressItem(Twitter21171 screen, int position, int itemId) {
        assertTrue(Host.waitFor(() -> list(screen).findViewHolderForAdapterPosition(position) != null));
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        View row = list(screen).findViewHolderForAdapterPosition(position).itemView;
        ((View.OnCreateContextMenuListener) list(screen).getChildViewHolder(row)).onCreateContextMenu(menu, row, null);
        return menu.findItem(itemId);
    }

    @Test
    public void longPressSharesATweetAndFollowsItsAuthor() {
        Twitter21171 screen = openTimeline();

        // Share goes through a chooser. Its wrapped intent carries the tweet text, then " -- ",
        // then the author's name and handle.
        assertTrue(screen.onContextItemSelected(longPressItem(screen, 2, R.id.share)));
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals("Share using", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("Fireworks over the harbour on New Year's Eve. -- Harbour Town (@harbourtown)",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(screen.onContextItemSelected(longPressItem(screen, 0, R.id.follow_user)));
        // Following completes in the background, so the test waits for the toast instead of
        // checking at once.
        assertTrue(Host.waitFor(() -> "You now follow @harbourtown".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void rateLimitTellsWhenToTryAgainAndWaitsForIt() {
        // A limit of 1 lets the opening load through, and the refresh after it gets the rate-limit
        // answer.
        System.setProperty("stubs.twitter.limit", "1");
        Twitter21171 screen = openTimeline();

        screen.refresh();
        assertTrue(Host.waitFor(() -> !screen.loading));
        // The wait is shown in whole minutes, and the pattern accepts either 14 or 15.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Twitter asks us to wait. Try again in 1[45] minutes."));
        assertFalse(spinning(screen));
        // The saved retry time is a string of epoch milliseconds that lies in the future.
        assertTrue(Long.parseLong(screen.getRetryTime()) > System.currentTimeMillis());

        // The limit is lifted, but the saved retry time keeps the app from asking before it.
        System.setProperty("stubs.twitter.limit", "100");
        ShadowToast.reset();
        // loadMore also obeys the saved time: the same toast comes back and the count stays at 20.
        screen.loadMore();
        assertTrue(Host.waitFor(() -> !screen.loading));
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Twitter asks us to wait. Try again in 1[45] minutes."));
        assertEquals(20, screen.adapter.getItemCount());
    }

    @Test
    public void aListNameFetchesTheListsStatuses() {
        List<List<Tweet>> loaded = new ArrayList<>();
        RetryWaitTask.TweetListener listener = new RetryWaitTask.TweetListener() {
            public String getRetryTime() {
                return "";
            }

            public void saveRetryTime(String value) {
            }

            public void onRateLimited(Date retryTime) {
            }

            public void onTweetsLoaded(List<Tweet> tweets, HashMap<String, String> tokens, boolean descending, Paging paging) {
                loaded.add(tweets);
            }

            public void showMessage(String message) {
            }
        };
        // Given a screen name and a list name, the task loads that list's statuses. Here that is 4
        // tweets whose first and last authors differ from the list owner.
        new TweetFetchTask(new ConcurrentHashMap<>(), listener, "key", "secret", "", "", null, false).execute("harbourtown", "locals");

        assertTrue(Host.waitFor(() -> !loaded.isEmpty()));
        assertEquals(4, loaded.get(0).size());
        assertEquals("tidewatch", loaded.get(0).get(0).getScreenName());
        assertEquals("quaycafe", loaded.get(0).get(3).getScreenName());
        assertNull(ShadowToast.getLatestToast());
    }
}
