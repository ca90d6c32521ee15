/*
 * Robolectric tests of the video list screens, which are subclasses of YouTubeActivityBase and
 * load through YouTubeService. Opening a screen only queues the service, so
 * Host.runStartedServices must run it before the list fills, and each test then waits for an exact
 * adapter count. Refreshes are checked through the NEXT_PAGE extra of the queued service intent.
 * The copied videos file lets a test rename rows or add new ones. Rows are read with helpers
 * shared from RssListsTest.
 */
package com.mivorio.dev128364.app180894;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.widget.BottomSwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class YouTubeListsTest {

    @Rule
    public StubData stubs = new StubData();

    /**
     * Waits for an exact item count, so a load that adds more or fewer rows makes waitFor time out
     * and the assert fail.
     */
    private static <T extends YouTubeActivityBase> T openList(Class<T> screenClass, int videos) throws Exception {
        T screen = Screens.openFromHome(screenClass).get();
        Host.runStartedServices();
        assertTrue(Host.waitFor(() -> RssListsTest.list(screen).getAdapter().getItemCount() == videos));
        return screen;
    }

    private static String title(Activity screen, int position) {
        return RssListsTest.text(RssListsTest.row(screen, position), R.id.title_text);
    }

    /**
     * Checks only the top pull-down layout; the bottom layout has its own bottomRefreshing flag.
     */
    private static boolean topSpinning(Activity screen) {
        return ((SwipeRefreshLayout) screen.findViewById(R.id.swipe_container)).isRefreshing();
    }

    @Test
    public void eachKindOfFeedShowsItsVideos() throws Exception {
        // Channel uploads, a playlist and a search are the three kinds of feed, and each shows 4
        // videos on its first page.
        Youtube185685 uploads = openList(Youtube185685.class, 4);
        assertEquals("Harbour tour", title(uploads, 0));
        assertEquals("Harbour at night", title(uploads, 3));
        // Thumbnails load after the rows, so the test waits for the drawable.
        assertTrue(Host.waitFor(() -> ((ImageView) RssListsTest.row(uploads, 0).findViewById(R.id.thumb)).getDrawable() != null));
        assertFalse(topSpinning(uploads));

        Youtube19247 playlist = openList(Youtube19247.class, 4);
        assertEquals("Cooking lesson", title(playlist, 0));

        Youtube19249 search = openList(Youtube19249.class, 4);
        assertEquals("Harbour tour", title(search, 0));
        assertEquals("Harbour festival", title(search, 2));
        assertEquals("Harbour walk", title(search, 3));
    }

    @Test
    public void pullDownAndTheRefreshItemReloadFromTheFirstPage() throws Exception {
        File videos = stubs.copy("youtube/videos.tsv");
        Youtube19247 screen = openList(Youtube19247.class, 4);
        // The file is read once, and each later change starts from that original text. The second
        // write therefore replaces the first title rather than stacking on it.
        String data = new String(Files.readAllBytes(videos.toPath()), StandardCharsets.UTF_8);
        Files.write(videos.toPath(), data.replace("Cooking lesson", "Cooking class").getBytes(StandardCharsets.UTF_8));

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh item queues the service with NEXT_PAGE false. Because the default passed
        // here is true, a missing extra would fail the check too.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertFalse(request.getBooleanExtra("NEXT_PAGE", true));
        Host.runStartedServices();
        assertTrue(Host.waitFor(() -> title(screen, 0).equals("Cooking class")));
        assertFalse(topSpinning(screen));

        Files.write(videos.toPath(), data.replace("Cooking lesson", "Cooking course").getBytes(StandardCharsets.UTF_8));
        // refreshFeed must also reload the first page, picking up the second rename.
        screen.refreshFeed();
        Host.runStartedServices();
        assertTrue(Host.waitFor(() -> title(screen, 0).equals("Cooking course")));
    }

    @Test
    public void aRefreshListsTheNewFirstPageInOrderAboveTheOlderVideos() throws Exception {
        File videos = stubs.copy("youtube/videos.tsv");
        Youtube19247 screen = openList(Youtube19247.class, 4);
        String data = new String(Files.readAllBytes(videos.toPath()), StandardCharsets.UTF_8);
        // Inserts two new rows before the pl01 row. After a refresh, 6 videos show in the given
        // order, and the next page adds the last 2 below to make 8.
        Files.write(videos.toPath(), data.replace("pl01\t", "pl08\tPLstub19247\tUCstub19247\t2026-11-30T10:00:00Z\tPasta night\tLearn about pasta night.\titem1.png\n"
                + "pl07\tPLstub19247\tUCstub19247\t2026-11-29T10:00:00Z\tTea time\tLearn about tea time.\titem2.png\npl01\t").getBytes(StandardCharsets.UTF_8));
        String[] order = { "Pasta night", "Tea time", "Cooking lesson", "Harbour boats", "Bread baking", "Cheese market", "Soup recipe", "Cake decorating" };

        screen.refreshFeed();
        Host.runStartedServices();
        assertTrue(Host.waitFor(() -> RssListsTest.list(screen).getAdapter().getItemCount() == 6));
        for (int i = 0; i < 6; i++) {
            assertEquals(order[i], title(screen, i));
        }

        // Uses the same call the pull-up test below treats as a further pull for the next page.
        screen.requestFeed(true, true);
        Host.runStartedServices();
        assertTrue(Host.waitFor(() -> RssListsTest.list(screen).getAdapter().getItemCount() == 8));
        for (int i = 0; i < 8; i++) {
            // Each row is scrolled into view first, since only bound rows can be read.
            RssListsTest.list(screen).scrollToPosition(i);
            assertEquals(order[i], title(screen, i));
        }
    }

    @Test
    public void pullingUpAtTheEndLoadsTheNextPageBelow() throws Exception {
        Youtube185685 screen = openList(Youtube185685.class, 4);
        BottomSwipeRefreshLayout bottom = (BottomSwipeRefreshLayout) screen.findViewById(R.id.bottom_swipe_container);

        // A down at y 500 followed by a move to y 300 is an upward drag of 200 pixels. It starts
        // the bottom refresh, which queues the service with NEXT_PAGE true.
        long now = SystemClock.uptimeMillis();
        bottom.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 500, 0));
        bottom.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100, 300, 0));
        assertTrue(bottom.bottomRefreshing);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getBooleanExtra("NEXT_PAGE", false));
        Host.runStartedServices();

        // The next page adds 3 videos below the first 4, and the bottom spinner stops once they
        // arrive.
        assertTrue(Host.waitFor(() -> RssListsTest.list(screen).getAdapter().getItemCount() == 7));
        assertTrue(Host.waitFor(() -> !bottom.bottomRefreshing));
        assertEquals("Harbour tour", title(screen, 0));
        assertEquals("Bridge repair", title(screen, 4));
        assertEquals("Harbour walk", title(screen, 6));

        // The last page is shown: another pull adds nothing.
        screen.requestFeed(true, true);
        Host.runStartedServices();
        assertEquals(7, RssListsTest.list(screen).getAdapter().getItemCount());
    }

    @Test
    public void tappingAVideoOpensItsWatchPage() throws Exception {
        Youtube19249 screen = openList(Youtube19249.class, 4);

        // Row 1 of the search list is video up04, and a tap opens its watch URL with a VIEW
        // intent.
        RssListsTest.row(screen, 1).performClick();
        Intent watch = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, watch.getAction());
        assertEquals(Uri.parse("https://www.youtube.com/watch?v=up04"), watch.getData());
    }

    @Test
    public void withoutNetworkTheErrorShowsAndTheSpinnerStops() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the screen reports that there is no connection instead of
        // loading, so the list stays empty and the spinner stays off.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Youtube185685 screen = Screens.openFromHome(Youtube185685.class).get();

        Host.runStartedServices();
        assertEquals("No data connection", ShadowToast.getTextOfLatestToast());
        assertFalse(topSpinning(screen));
        assertEquals(0, RssListsTest.list(screen).getAdapter().getItemCount());
    }

    @Test
    public void anUnknownKindOfFeedUrlReportsTheError() throws Exception {
        Host.install();
        // The service is started directly with a videos request, which is none of the three kinds
        // it accepts.
        Intent load = new Intent(RuntimeEnvironment.getApplication(), YouTubeService.class)
                .putExtra("URL", "http://localhost:8089/youtube/v3/videos?id=up01").putExtra("CHANNEL_ID", 9L);
        RuntimeEnvironment.getApplication().startService(load);

        Host.runStartedServices();
        assertEquals("The feed is not a channels, playlistItems or search request", ShadowToast.getTextOfLatestToast());
        // The processed broadcast still goes out after the error, as the second broadcast sent.
        Intent processed = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(1);
        assertEquals("com.mivorio.dev128364.app180894.intent.action.FEED_PROCESSED", processed.getAction());
    }
}
