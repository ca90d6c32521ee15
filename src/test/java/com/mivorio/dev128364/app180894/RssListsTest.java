/*
 * Checks the RSS and Atom feed list screens. It covers that opening one starts a single fetch,
 * that rows show title, summary, date and thumbnail, and that pull-to-refresh and the refresh item
 * read the feed again. It also covers the intents that taps and share buttons build. stubs.copy
 * returns the feed file a screen will read, and tests rewrite that file to change what the next
 * fetch returns. A fetch runs only when Host.runStartedServices is called, so tests call it after
 * every action that starts the service. list, openFeed, row and text have package access and are
 * reused by RssPagerTest.
 */
package com.mivorio.dev128364.app180894;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class RssListsTest {

    @Rule
    public StubData stubs = new StubData();

    static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** Opens the feed list from the home screen and lets its feed load. */
    static <T extends RSSActivityBase> T openFeed(Class<T> screenClass) throws Exception {
        T screen = Screens.openFromHome(screenClass).get();
        Host.runStartedServices();
        // The list counts as loaded once any child view has been laid out.
        assertTrue(Host.waitFor(() -> list(screen).getChildCount() > 0));
        return screen;
    }

    static View row(Activity screen, int position) {
        assertTrue(Host.waitFor(() -> list(screen).findViewHolderForAdapterPosition(position) != null));
        return list(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }


    /**
     * A refresh counts as running while the swipe layout spins or the refresh menu item holds an
     * action view, so a finished fetch has to clear both.
     */
    private static boolean spinning(Activity screen) {
        return ((SwipeRefreshLayout) screen.findViewById(R.id.swipe_container)).isRefreshing()
                || shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView() != null;
    }

    @Test
    public void openingAListFetchesTheFeedOnceAndShowsItsItems() throws Exception {
        Rss22921 screen = Screens.openFromHome(Rss22921.class).get();
        // Asking for the feed again right after opening still leaves exactly one started service,
        // so the open and the load share one fetch.
        screen.loadFeed(false);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().size());
        Host.runStartedServices();

        assertTrue(Host.waitFor(() -> list(screen).getAdapter().getItemCount() == 3));
        View newest = row(screen, 0);
        assertEquals("Harbour news 22921", text(newest, R.id.title_text));
        assertEquals("What happened at the harbour this week.", text(newest, R.id.summary_text));
        // Only checks that some date text is shown; its format is not checked.
        assertFalse(text(newest, R.id.date_text).isEmpty());
        assertTrue(Host.waitFor(() -> ((ImageView) row(screen, 0).findViewById(R.id.thumb)).getDrawable() != null));
    }

    @Test
    public void anAtomFeedShowsItsEntriesNewestFirst() throws Exception {
        Rss71307 screen = openFeed(Rss71307.class);

        assertEquals(3, list(screen).getAdapter().getItemCount());
        assertEquals("Harbour news 71307", text(row(screen, 0), R.id.title_text));
        assertEquals("Garden news 71307", text(row(screen, 2), R.id.title_text));
        assertTrue(Host.waitFor(() -> ((ImageView) row(screen, 2).findViewById(R.id.thumb)).getDrawable() != null));
    }

    @Test
    public void pullAndRefreshItemReloadTheFeedAndNewItemsAppear() throws Exception {
        // copy returns the feed file the screen reads, so the edits below change what the next
        // fetch sees.
        File feed = stubs.copy("feeds/Rss99256.xml");
        Rss99256 screen = openFeed(Rss99256.class);
        String xml = new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8);
        // Inserts a new item ahead of the first existing one, so after the refresh the list grows
        // from 3 to 4 items and shows it at row 0.
        Files.write(feed.toPath(), xml.replace("    <item>", "    <item>\n      <title>Fresh news</title>\n"
                + "      <link>http://localhost:8089/pages/articles/fresh.html</link>\n"
                + "      <pubDate>Tue, 15 Dec 2026 09:00:00 GMT</pubDate>\n    </item>\n    <item>").getBytes(StandardCharsets.UTF_8));

        // SwipeRefreshLayout has no getter for its listener, so reflection reads the private
        // mListener field and calls onRefresh the way a pull would.
        Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(screen.findViewById(R.id.swipe_container))).onRefresh();
        Host.runStartedServices();
        assertTrue(Host.waitFor(() -> list(screen).getAdapter().getItemCount() == 4));
        assertFalse(spinning(screen));
        assertEquals("Fresh news", text(row(screen, 0), R.id.title_text));

        // The rewrite starts from the original text and renames Market news; the wait expects the
        // renamed title at row 2 after refreshing through the menu item.
        Files.write(feed.toPath(), xml.replace("Market news", "Market report").getBytes(StandardCharsets.UTF_8));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        Host.runStartedServices();
        assertTrue(Host.waitFor(() -> text(row(screen, 2), R.id.title_text).equals("Market report 99256")));
        assertFalse(spinning(screen));
    }

    @Test
    public void reopeningWithinFiveMinutesDoesNotFetchAgain() throws Exception {
        openFeed(Rss71308.class).finish();

        // Reopening right after the first fetch starts no service, yet the list still shows the
        // three items.
        Rss71308 again = Screens.openFromHome(Rss71308.class).get();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue(Host.waitFor(() -> list(again).getAdapter().getItemCount() == 3));
    }

    @Test
    public void tappingAnItemOpensItsDetailScreen() throws Exception {
        // The controller is kept so the same screen can later be paused, stopped, restarted and
        // resumed.
        ActivityController<Rss99252> controller = Screens.openFromHome(Rss99252.class);
        Rss99252 screen = controller.get();
        Host.runStartedServices();

        row(screen, 1).performClick();
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(RSSClassicContentActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("POSITION", -1));
        // The channel id is only checked to be positive here and, further down, to stay the same.
        assertTrue(detail.getLongExtra("CHANNELID", -1) > 0);
        assertEquals("RSS 99252", detail.getStringExtra("FEED_LIST_ACTIVITY_TITLE"));
        assertFalse(detail.getBooleanExtra("OPEN_LINK_IN_APP", true));
        assertEquals(R.style.ActivityTheme_Rss99252, detail.getIntExtra("ThemeResourceId", 0));
        assertEquals(Rss99252.class.getName(), ((Intent) detail.getParcelableExtra("UP_INTENT")).getComponent().getClassName());

        // Back from another list, the item still opens in this list's channel.
        controller.pause().stop();
        openFeed(Rss99254.class);
        controller.restart().resume();
        row(screen, 1).performClick();
        assertEquals(detail.getLongExtra("CHANNELID", -1), shadowOf(screen).getNextStartedActivity().getLongExtra("CHANNELID", -2));
    }

    @Test
    public void rss99259OpensTheLinkInTheAppAndBrowserModeOpensTheBrowser() throws Exception {
        Rss99259 inApp = openFeed(Rss99259.class);
        row(inApp, 0).performClick();
        assertTrue(shadowOf(inApp).getNextStartedActivity().getBooleanExtra("OPEN_LINK_IN_APP", false));

        Rss99254 browser = openFeed(Rss99254.class);
        // Setting contentMode directly makes this screen open links in the browser with
        // ACTION_VIEW instead of the detail screen.
        browser.contentMode = RSSActivityBase.LinkOpenMode.OPEN_LINK_IN_BROWSER;
        row(browser, 0).performClick();
        Intent opened = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("http://localhost:8089/pages/articles/Rss99254-1.html"), opened.getData());
    }

    @Test
    public void sharingAnItemOffersTitleAndLink() throws Exception {
        Rss99257 screen = openFeed(Rss99257.class);

        // Each row has its own share button, and tapping it starts a chooser that wraps the send
        // intent.
        row(screen, 2).findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share using", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Garden news 99257: http://localhost:8089/pages/articles/Rss99257-3.html", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aFeedThatCannotBeReadEndsTheSpinnerAndKeepsTheList() throws Exception {
        File feed = stubs.copy("feeds/Rss99258.xml");
        Rss99258 screen = openFeed(Rss99258.class);

        // Truncated XML: the refresh has to stop the spinner and keep the three items already
        // shown.
        Files.write(feed.toPath(), "<rss><channel><item><title>Broken".getBytes(StandardCharsets.UTF_8));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        Host.runStartedServices();
        assertFalse(spinning(screen));
        assertEquals(3, list(screen).getAdapter().getItemCount());

        // With the feed file deleted, the refresh fails in the same way and leaves the list
        // unchanged.
        assertTrue(feed.delete());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        Host.runStartedServices();
        assertFalse(spinning(screen));
        assertEquals(3, list(screen).getAdapter().getItemCount());
    }
}
