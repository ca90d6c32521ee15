/*
 * Opens a feed item's detail screen, RSSClassicContentActivity, and checks its ViewPager of
 * WebView pages and its share, up and refresh menu items. It also checks how WebViewPager decides
 * between scrolling a page and turning to the next one. openItem reuses RssListsTest to open the
 * list and tap a row. It then builds the detail screen from the intent that tap started and waits
 * for three pages. page() idles the main looper before asking the adapter for the fragment at the
 * current item, so a page change has taken effect before the tests read what the WebView shows.
 */
package com.mivorio.dev128364.app180894;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class RssPagerTest {

    @Rule
    public StubData stubs = new StubData();

    /** Opens the feed list, taps its item and opens the detail screen that the tap starts. */
    private static RSSClassicContentActivity openItem(Class<? extends RSSActivityBase> feed, int position) throws Exception {
        RSSActivityBase list = RssListsTest.openFeed(feed);
        RssListsTest.row(list, position).performClick();
        RSSClassicContentActivity detail = Screens.open(RSSClassicContentActivity.class, shadowOf(list).getNextStartedActivity()).get();
        // The detail screen is ready once its pager adapter holds all three items of the feed.
        assertTrue(Host.waitFor(() -> detail.pagerAdapter.getCount() == 3));
        return detail;
    }

    private static WebView page(RSSClassicContentActivity detail) {
        Host.idle();
        // instantiateItem returns the fragment for the current position, and that fragment's view
        // is the page's WebView.
        Fragment page = (Fragment) detail.pagerAdapter.instantiateItem(detail.viewPager, detail.viewPager.getCurrentItem());
        return (WebView) page.getView();
    }

    private static String shownHtml(RSSClassicContentActivity detail) {
        // Reads the HTML most recently passed to loadDataWithBaseURL, which is how items that are
        // shown as data get their content.
        return shadowOf(page(detail)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void theTappedItemShowsUnderTheListTitleAndSwipingMovesThroughTheFeed() throws Exception {
        RSSClassicContentActivity detail = openItem(Rss22921.class, 1);

        assertEquals("RSS 22921", detail.getTitle().toString());
        // The pager opens on the position that was tapped.
        assertEquals(1, detail.viewPager.getCurrentItem());
        assertTrue(shownHtml(detail).contains("Market news 22921"));

        detail.viewPager.setCurrentItem(2);
        assertTrue(shownHtml(detail).contains("Garden news 22921"));
        detail.viewPager.setCurrentItem(1);
        detail.viewPager.setCurrentItem(0);
        String first = shownHtml(detail);
        assertTrue(first.contains("Harbour news 22921"));
        assertTrue(first.contains("in full."));
    }

    @Test
    public void shareSendsTitleAndLinkOfThePageShown() throws Exception {
        RSSClassicContentActivity detail = openItem(Rss99256.class, 0);
        detail.viewPager.setCurrentItem(2);

        shadowOf(detail).clickMenuItem(R.id.share);
        Intent share = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Garden news 99256: http://localhost:8089/pages/articles/Rss99256-3.html", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void upReturnsToTheFeedList() throws Exception {
        RSSClassicContentActivity detail = openItem(Rss99260.class, 0);

        shadowOf(detail).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(detail).getNextStartedActivity();
        assertEquals(Rss99260.class.getName(), up.getComponent().getClassName());
        // Up starts the list with FLAG_ACTIVITY_CLEAR_TOP, so an existing list instance is brought
        // back instead of a new one stacking on top.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void anItemOfRss99259ShowsItsWebPageInTheApp() throws Exception {
        File feed = stubs.copy("feeds/Rss99259.xml");
        String xml = new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8);
        // Removing the second item's link leaves that item with no page, which the refresh check
        // below relies on.
        Files.write(feed.toPath(), xml.replace("<link>http://localhost:8089/pages/articles/Rss99259-2.html</link>", "")
                .getBytes(StandardCharsets.UTF_8));
        RSSClassicContentActivity detail = openItem(Rss99259.class, 2);

        // Rss99259 items load their link URL into the WebView instead of HTML data.
        assertEquals("http://localhost:8089/pages/articles/Rss99259-3.html", shadowOf(page(detail)).getLastLoadedUrl());
        // The options menu is rebuilt after each page change, because whether refresh is offered
        // depends on the page shown.
        detail.invalidateOptionsMenu();
        Host.idle();
        assertNotNull(shadowOf(detail).getOptionsMenu().findItem(R.id.refresh));

        // An item with no link has no page to refresh.
        detail.viewPager.setCurrentItem(1);
        detail.invalidateOptionsMenu();
        Host.idle();
        assertNull(shadowOf(detail).getOptionsMenu().findItem(R.id.refresh));
        assertNotNull(shadowOf(detail).getOptionsMenu().findItem(R.id.share));
    }

    @Test
    public void aWidePageTakesTheDragBeforeThePagerTurns() {
        // A page 1000 px wide, scrolled to getScrollX().
        ExtendedWebView wide = new ExtendedWebView(RuntimeEnvironment.getApplication()) {
            @Override
            protected int computeHorizontalScrollRange() {
                return 1000;
            }

            @Override
            protected int computeHorizontalScrollOffset() {
                return getScrollX();
            }
        };
        // Built with a null attribute set, since only canScroll is called and the pager is never
        // laid out.
        WebViewPager pager = new WebViewPager(RuntimeEnvironment.getApplication(), null);

        // At the left edge: a drag to the left (dx < 0) scrolls the page, one to the right turns the pager.
        assertTrue(pager.canScroll(wide, true, -20, 5, 5));
        assertFalse(pager.canScroll(wide, true, 20, 5, 5));
        // Once the page is scrolled to 500 of its 1000 px, it can also move right, so a drag with
        // dx 20 now stays inside the page.
        wide.scrollTo(500, 0);
        assertTrue(pager.canScroll(wide, true, 20, 5, 5));
    }
}
