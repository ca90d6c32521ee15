/*
 * Robolectric tests for the web-view screens, the Website and Custompage classes. Each test opens
 * a screen from home, then calls its WebViewClient, download listener, menu or back key directly.
 * It checks the results through the WebView shadow's last loaded URL, the next started activity,
 * and the latest toast or dialog. Link handling is tested twice: once with activities resolvable,
 * and once after noAppTakesActivities makes starts fail. This covers both the outgoing intent and
 * the fallback toast.
 */
package com.mivorio.dev128364.app180894;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    private static WebView webView(Activity screen) {
        return (WebView) screen.findViewById(R.id.webView1);
    }

    /**
     * Robolectric's shadow keeps the client that the screen set, so tests can call its callbacks
     * the way the WebView would.
     */
    private static WebViewClient client(Activity screen) {
        return shadowOf(webView(screen)).getWebViewClient();
    }

    /**
     * With checkActivities on, starting an intent that no activity resolves throws
     * ActivityNotFoundException. The tests below show the screens turning that failure into
     * toasts.
     */
    private static void noAppTakesActivities() {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    /**
     * Lists every web screen. The loops over it check the behaviour they all share.
     */
    private static final Class<?>[] SCREENS = { Website81341.class, Website81342.class, Custompage932223.class,
            Custompage932224.class, Custompage932227.class, Custompage932238.class, Custompage932239.class };

    @Test
    public void eachScreenShowsItsTitleAndLoadsItsPage() throws IOException {
        // Each screen's title and start URL come from string resources named after the class,
        // <name>_activity_title and <name>_webview_content, looked up by name at run time.
        for (Class<?> screenClass : SCREENS) {
            Activity screen = Screens.openFromHome(screenClass.asSubclass(Activity.class)).get();
            String name = screenClass.getSimpleName();
            assertEquals(screen.getString(screen.getResources().getIdentifier(name + "_activity_title", "string", screen.getPackageName())),
                    screen.getTitle().toString());
            String url = shadowOf(webView(screen)).getLastLoadedUrl();
            assertEquals(screen.getString(screen.getResources().getIdentifier(name + "_webview_content", "string", screen.getPackageName())), url);
            // Custompage screens load a page bundled in assets, so the file itself is read and
            // must carry the same title.
            if (name.startsWith("Custompage")) {
                assertTrue(bundledPage(screen, url).contains("<title>" + screen.getTitle() + "</title>"));
            }
        }
        // A second bundled page must link back to index.html by a relative path.
        assertTrue(bundledPage(RuntimeEnvironment.getApplication(), "file:///android_asset/Custompage932224/about.html")
                .contains("<a href=\"index.html\">"));
    }

    private static String bundledPage(Context context, String url) throws IOException {
        try (Scanner page = new Scanner(context.getAssets().open(url.substring("file:///android_asset/".length())), "UTF-8")) {
            return page.useDelimiter("\\A").next();
        }
    }

    @Test
    public void appLinkOpensTheCustomPageOnItsBundledPage() {
        Custompage932223 screen = Screens.openFromHome(Custompage932223.class).get();

        // An app-scheme link is taken over (the call returns true) and becomes a start of the
        // screen named by its host, with the path naming the page.
        assertTrue(client(screen).shouldOverrideUrlLoading(webView(screen), "mivorio://Custompage932224/about.html"));
        Intent started = shadowOf(screen).getNextStartedActivity();
        // The started intent is fed to a new Custompage932224, which must load the named page from
        // its own asset folder.
        Custompage932224 page = Screens.open(Custompage932224.class, started).get();
        assertEquals("file:///android_asset/Custompage932224/about.html", shadowOf(webView(page)).getLastLoadedUrl());
    }

    @Test
    public void appLinkToNoScreenToastsAndStays() {
        Website81342 screen = Screens.openFromHome(Website81342.class).get();

        // A host that names no screen is still taken over, but nothing starts and a toast names
        // the link.
        assertTrue(client(screen).shouldOverrideUrlLoading(webView(screen), "mivorio://Nothing/x.html"));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("Failed to open mivorio://Nothing/x.html", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void spinnerShowsWhileLoadingAndRefreshReloadsTheCurrentPage() {
        Website81341 screen = Screens.openFromHome(Website81341.class).get();
        WebView view = webView(screen);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);

        // The spinner is the refresh item's action view: it is set when a page starts and cleared
        // when the page finishes.
        client(screen).onPageStarted(view, "http://localhost:8089/pages/Website81341/other.html", null);
        assertNotNull(refresh.getActionView());
        client(screen).onPageFinished(view, "http://localhost:8089/pages/Website81341/other.html");
        assertNull(refresh.getActionView());

        // Loading about:blank afterwards shows that refresh goes back to the page the client last
        // reported, not to the WebView's latest URL.
        view.loadUrl("about:blank");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertEquals("http://localhost:8089/pages/Website81341/other.html", shadowOf(view).getLastLoadedUrl());
    }

    /**
     * Sends both halves of a back press, then runs queued main-thread work so that finishing or a
     * history step done through the looper can be seen.
     */
    private static void pressBack(Activity screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backWalksTheWebHistoryThenLeaves() {
        Custompage932227 screen = Screens.openFromHome(Custompage932227.class).get();
        WebView view = webView(screen);
        // Two history entries allow one step back. The first press goes back, and the second finds
        // no history left and finishes the screen.
        shadowOf(view).pushEntryToHistory("file:///android_asset/Custompage932227/index.html");
        shadowOf(view).pushEntryToHistory("file:///android_asset/Custompage932227/other.html");

        pressBack(screen);
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(screen.isFinishing());

        pressBack(screen);
        assertTrue(screen.isFinishing());

        // After the render process is gone, every screen reports the event as handled, and a back
        // press must then finish the screen.
        for (Class<?> screenClass : SCREENS) {
            Activity crashed = Screens.openFromHome(screenClass.asSubclass(Activity.class)).get();
            assertTrue(client(crashed).onRenderProcessGone(webView(crashed), null));
            pressBack(crashed);
            assertTrue(screenClass.getSimpleName(), crashed.isFinishing());
        }
    }

    @Test
    public void linksToOtherAppsStartThem() {
        Website81341 screen = Screens.openFromHome(Website81341.class).get();
        WebView view = webView(screen);

        // A phone link opens the dialer with spaces, brackets and dashes stripped from the number
        // and the plus kept.
        assertTrue(client(screen).shouldOverrideUrlLoading(view, "tel:+1 (555) 123-4567"));
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+15551234567"), dial.getData());

        // Mail, map, store and video links become VIEW intents that carry the link unchanged as
        // data.
        String[] links = { "mailto:info@example.com", "geo:52.37,4.89", "market://details?id=x", "vnd.youtube:abc" };
        for (String link : links) {
            assertTrue(client(screen).shouldOverrideUrlLoading(view, link));
            Intent started = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(Uri.parse(link), started.getData());
        }

        // An smsto: link is started with SENDTO.
        assertTrue(client(screen).shouldOverrideUrlLoading(view, "smsto:5551234"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(screen).getNextStartedActivity().getAction());

        // Ordinary web links return false, so the WebView loads them itself and nothing is
        // started.
        assertFalse(client(screen).shouldOverrideUrlLoading(view, "https://example.com/page"));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void linksThatNoAppTakesToastTheirMessage() {
        Website81342 screen = Screens.openFromHome(Website81342.class).get();
        WebView view = webView(screen);
        noAppTakesActivities();

        // Each pair is a link and the toast expected when no app can take it. Schemes without a
        // message of their own share the generic one.
        String[][] cases = {
                { "tel:5551234", "No dialer is available" },
                { "mailto:a@example.com", "No email clients are configured" },
                { "geo:1,2", "No app found to open this map location" },
                { "market://details?id=x", "No app found to open this store link" },
                { "vnd.youtube:abc", "No app found to open this link" },
                { "sms:5551234", "No app found to open this link" } };
        for (String[] linkAndToast : cases) {
            assertTrue(client(screen).shouldOverrideUrlLoading(view, linkAndToast[0]));
            assertEquals(linkAndToast[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void customPagesKeepWebAndBundledPagesAndHandOtherLinksToApps() {
        Custompage932239 screen = Screens.openFromHome(Custompage932239.class).get();
        WebView view = webView(screen);

        // Custom pages keep both web URLs and asset URLs inside the WebView (the call returns
        // false). Any other scheme, even an unknown one, goes out as a VIEW intent.
        assertFalse(client(screen).shouldOverrideUrlLoading(view, "https://example.com/"));
        assertFalse(client(screen).shouldOverrideUrlLoading(view, "file:///android_asset/Custompage932239/index.html"));

        assertTrue(client(screen).shouldOverrideUrlLoading(view, "sms:5551234"));
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("sms:5551234"), started.getData());

        noAppTakesActivities();
        assertTrue(client(screen).shouldOverrideUrlLoading(view, "spotify:track:1"));
        assertEquals("No app found to open this link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mainPageErrorShowsTheDialogAndRetryLoadsThePageAgain() {
        Custompage932238 screen = Screens.openFromHome(Custompage932238.class).get();
        WebView view = webView(screen);
        String page = "file:///android_asset/Custompage932238/index.html";
        client(screen).onPageStarted(view, page, null);

        // An error on another resource, such as an image, must not show the dialog; only an error
        // on the page's own URL does.
        client(screen).onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", "http://elsewhere/x.png");
        assertNull(ShadowDialog.getLatestDialog());

        // On an error for the page itself, the view is blanked with about:blank and an AlertDialog
        // is shown. Its positive button reloads the failed page once the looper runs.
        client(screen).onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", page);
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void downloadOpensAViewerOrElseTheBrowser() {
        Custompage932224 screen = Screens.openFromHome(Custompage932224.class).get();
        String file = "http://localhost:8089/files/guide.pdf";

        // While a viewer is available, a download starts a VIEW of the file with its MIME type
        // set.
        shadowOf(webView(screen)).getDownloadListener().onDownloadStart(file, "agent", "attachment", "application/pdf", 100);
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals("application/pdf", viewer.getType());
        assertEquals(Uri.parse(file), viewer.getData());

        // From here on every start fails except the one registered browser activity, whose filter
        // takes VIEW for http. The fallback intent carries no type, which a filter that lists no
        // types needs in order to match.
        noAppTakesActivities();
        ComponentName browser = new ComponentName("browser", "browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(screen.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(screen.getPackageManager()).addIntentFilterForActivity(browser, web);
        shadowOf(webView(screen)).getDownloadListener().onDownloadStart(file, "agent", "attachment", "application/pdf", 100);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertNull(opened.getType());
        assertEquals(Uri.parse(file), opened.getData());
    }

    @Test
    public void upReturnsToTheHomeScreen() {
        Website81342 screen = Screens.openFromHome(Website81342.class).get();

        // The up item starts the home screen and finishes this one.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
