/*
 * Shows one configured page in a WebView inside a toolbar activity, and for each navigation
 * decides whether the WebView loads the URL or hands it to another app through an intent. onCreate
 * wires a PageClient for navigation, load errors and the refresh spinner, and a ChromeClient for
 * storage quota and geolocation prompts. It then loads a navigation page from the intent extra,
 * the saved state, or the page's default content string. The clients share activity fields:
 * currentUrl drives retry and refresh, loading and refreshMenuItem drive the spinner, and
 * locationCallback with locationOrigin hold a geolocation prompt until onRequestPermissionsResult
 * answers it.
 */
package com.mivorio.dev128364.app180894;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Custompage932223 extends MivorioActivity {

    /**
     * Starts at -1 to mean "not looked up yet"; onCreate fills it from ContentHelper only while it
     * still holds -1.
     */
    int screenIndex = -1;
    private int requestCode = -1;
    WebView webView;
    MenuItem refreshMenuItem;
    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this is true.
     */
    private boolean resumed;
    /**
     * When true, every URL that no earlier scheme branch in handleUrl matches goes through the
     * external-app check, including sms and smsto URLs, whose own branch then never runs.
     */
    private boolean handleIntentUrls = true;
    /**
     * Set true in onPageStarted and false in onPageFinished; onCreateOptionsMenu reads it to
     * restart the spinner if the menu is built while a page is loading.
     */
    private boolean loading = false;
    /**
     * While false, onCreate never turns on WebView geolocation and ChromeClient denies every
     * geolocation prompt at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the zoom, overview-mode and wide-viewport settings together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * URL of the last page load that started with anything other than about:blank; used for retry,
     * refresh and to tell main-page errors apart from other failing URLs.
     */
    private String currentUrl;
    /**
     * Pending WebView geolocation answer, kept with its origin while the rationale dialog or
     * runtime permission request is open; onRequestPermissionsResult invokes it and clears both
     * fields.
     */
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;

    /**
     * Shared by all instances; isParentReachable delegates to it.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    // storage for permission to be granted
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
            };

    /**
     * Passes the result of the location permission request to the pending
     * geolocation callback.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 1 is the request code ChromeClient passes to requestPermissions for location; other
        // codes, or a result with no pending prompt, go to the superclass.
        if (requestCode == 1) {
            if (locationCallback != null && locationOrigin != null) {
                // Starts true only when results exist, so an empty array counts as denied; for
                // results [GRANTED, DENIED] the loop sets false at the second entry and stops.
                boolean allPermissionsGranted = grantResults.length > 0;
                for(int result : grantResults) {
                    if(result != PackageManager.PERMISSION_GRANTED) {
                        allPermissionsGranted = false;
                        break;
                    }
                }

                // The third argument false means the WebView does not retain the decision, so the
                // page's next request prompts again.
                locationCallback.invoke(locationOrigin, allPermissionsGranted, false);

                // Clearing both fields stops a later result from answering the same callback
                // twice.
                locationCallback = null;
                locationOrigin = null;

                return;
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Routes every navigation through handleUrl, tracks load start and finish for the spinner and
     * currentUrl, and turns main-page load errors into a blank page plus a retry dialog.
     */
    final class PageClient extends WebViewClient {
        /**
         * Last URL that handleUrl or one of the intent launchers dealt with; when the WebView
         * lands on about:blank, handleUrl uses it to reopen or reload. Starts empty.
         */
        String lastUrl = "";

        /**
         * Reacts only when the failing URL equals currentUrl, so failed images or scripts do not
         * blank the page. The dialog is skipped while the activity is in the background or
         * finishing.
         */
        private void handleLoadError(WebView view, String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                // Replaces the WebView's error page. onPageStarted does not copy about:blank into
                // currentUrl, so currentUrl still names the failed page, and onPageFinished clears
                // history so back does not return to it.
                view.loadUrl("about:blank");

                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                            Custompage932223.this);

                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    // Retry loads currentUrl, which still holds the failed URL because the blank
                    // page never replaced it.
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            }
        }

        /**
         * Try to open a URL in an external app. If no app is found, a toast
         * is shown.
         * 
         * @param url
         *            The URL to try to open
         * @param scheme
         *            The URL's scheme, passed on to the intent
         * @return <code>true</code> if intent was launched.
         */
        private boolean openExternalApp(Uri url, String scheme) {
            // Recorded before the launch, so lastUrl is set even when no app can take the intent.
            lastUrl = url.toString();

            try {
                // Any exception from building or starting the intent lands in the catch, which
                // shows a toast and returns false.
                Intent intent = IntentUtils.createSmsIntent(url, scheme);

                startActivity(intent);

                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(),
                        R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();

                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URL itself, because it was handed
         * elsewhere or blocked, and false to let the WebView load it. Branches are tested in order
         * and the first match wins.
         */
        private boolean handleUrl(WebView view, Uri url) {
            String scheme = url.getScheme();
            String uri = url.toString();

            // App URIs go through IntentUtils; on failure a toast names the URL's display form,
            // and the method returns true either way.
            if (UriUtils.isAppUri(url)) {

                if (!IntentUtils.openAppUri(Custompage932223.this, url)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(
                                    R.string.failed_to_open_url,
                                    UriUtils
                                            .getDisplayUrl(url)),
                            Toast.LENGTH_SHORT).show();
                }

                lastUrl = url.toString();

                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the normalized number filled in and does not
                // place the call.
                launchIntent(
                        Intent.ACTION_DIAL,
                        UriHelper
                                .prepareUri(UriUtils.normalizeTelUri(url),
                                        5432),
                        R.string.dialer_not_available);
                return true;
            } else if (!handleIntentUrls
                    && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Only reached while handleIntentUrls is false; otherwise sms and smsto URLs fall
                // through to the handleIntentUrls branch below.
                Uri newUrl = UriHelper.prepareUri(url, 5432);

                openExternalApp(newUrl, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntent(
                        Intent.ACTION_VIEW,
                        UriHelper
                                .prepareUri(url, 5418),
                        R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent(
                        Intent.ACTION_VIEW,
                        UriHelper
                                .prepareUri(url, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent(
                        Intent.ACTION_VIEW,
                        UriHelper
                                .prepareUri(url, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri youtubeUri = UriHelper.prepareUri(url,
                        5383);

                launchIntent(Intent.ACTION_VIEW, youtubeUri,
                        R.string.no_app_found_to_open_url);
                return true;
            } else if (handleIntentUrls) {
                Uri externalUri = null;
                String externalUrl = null;

                try {
                    // open URLs that are not web URLs outside the web view
                    if (!UriUtils.shouldOpenInWebView(url)) {
                        externalUri = UriHelper
                                .resolveUri(url);
                        externalUrl = externalUri.toString();

                        // Only ActivityNotFoundException is caught here, so the method still
                        // records lastUrl and returns true; other exceptions go to the outer
                        // catch.
                        try {
                            IntentUtils
                                    .openUrlInBrowser(view.getContext(),
                                            externalUrl);
                        } catch (ActivityNotFoundException ex) {
                            // no app can receive the intent
                            Toast.makeText(
                                    getApplicationContext(),
                                    R.string.no_app_found_to_open_url,
                                    Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = externalUrl;

                        return true;
                    } else {
                        lastUrl = uri;

                        return false;
                    }
                } catch (Exception e) {
                    // do nothing
                }

                // Reached only when something in the try threw. The toast names the formatted URL
                // if it was meant for the WebView, or the resolved URL if resolution succeeded, in
                // which case lastUrl becomes that resolved URL; otherwise it names the original
                // URL. Every path returns true, so the WebView does not load it.
                String message = null;

                if (UriUtils.shouldOpenInWebView(url)) {
                    message = getString(R.string.failed_to_open_url,
                            UriUtils.formatForDisplay(UriUtils.getDisplayUrl(url)));
                } else if (externalUri != null) {
                    message = getString(R.string.failed_to_open_url, UriUtils
                            .getDisplayUrl(externalUri));

                    Toast.makeText(getApplicationContext(), message,
                            Toast.LENGTH_SHORT).show();

                    lastUrl = externalUrl;

                    return true;
                } else {
                    message = getString(R.string.failed_to_open_url, UriUtils
                            .getDisplayUrl(url));
                }

                Toast.makeText(getApplicationContext(), message,
                        Toast.LENGTH_SHORT).show();

                lastUrl = uri;

                return true;
            } else if ("file:///android_asset/webkit/".equals(uri)) {
                // do nothing
            } else if ("about:blank".equalsIgnoreCase(uri)) {
                // if the user has previously opened some other URL, like a
                // youtube link, we want to re-open it
                Uri lastUri = Uri.parse(lastUrl);

                // Replays lastUrl when the WebView lands on a blank page. For example, lastUrl
                // "tel:123" has a listed scheme and goes back through handleUrl to the dialer,
                // while an http lastUrl is loaded into the WebView.
                boolean openLastUrl = false;

                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();

                    openLastUrl = "mivorio".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme);
                }

                if (openLastUrl) {
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }

                // note: don't record about:blank in the history (lastUrl)
                return true;
            } else {
                // show in this page
                lastUrl = uri;

                return false;
            }

            // Reached only by the android_asset webkit URL, whose empty branch lets the WebView
            // load it.
            return false;
        }

        /**
         * Launch an intent when the WebView doesn't support the given URL
         * scheme
         * 
         * @param action
         *            The intent action
         * @param url
         *            The URL to open
         * @param messageResourceId
         *            The resource ID of the message to show in a toast when
         *            there is no matching app.
         */
        private boolean launchIntent(String action, Uri url,
                int messageResourceId) {
            // Recorded before the attempt, so a failed launch still updates lastUrl.
            lastUrl = url.toString();

            try {
                Intent intent = new Intent(action, url);

                startActivity(intent);

                return true;
            } catch (Exception ex) {
                // A message id of 0 suppresses the toast.
                if (messageResourceId != 0) {
                    Toast.makeText(getApplicationContext(), messageResourceId,
                            Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the loading state; a null action view restores the plain refresh icon in
            // place of the spinner.
            loading = false;

            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
            }

            // Flushes cookies to persistent storage after each page.
            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                // After an error blanks the page, clearing history makes canGoBack false, so back
                // in onKeyDown leaves the activity instead of stepping through older pages.
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so retry and refresh still target the real page.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            loading = true;

            // Has no effect until the menu exists; onCreateOptionsMenu then starts the spinner
            // from the loading flag.
            startRefreshAnimation();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            // Both onReceivedError variants go to handleLoadError; this one gets the URL as a
            // string, the other from the request.
            handleLoadError(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request,
                WebResourceError error) {

            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view,
                RenderProcessGoneDetail detail) {
            // The dead WebView is destroyed and the field nulled, so methods that check webView
            // for null skip it. Returning true tells the system the app handled the loss, so the
            // app process is not killed.
            if (webView != null) {
                webView.destroy();

                webView = null;
            }

            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                String url) {
            // No interception; requests load as usual.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view,
                WebResourceRequest request) {
            // The request-based variant passes its Uri straight to handleUrl, so both variants
            // share one decision path.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is stored as lastUrl and blocked by returning true.
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);

                return this.handleUrl(view, uri);
            } else {
                lastUrl = url;

                return true;
            }
        }
    };

    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url,
                String databaseIdentifier, long currentQuota,
                long estimatedSize, long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                final GeolocationPermissions.Callback callback) {
            // Denied at once when geolocation is off. If both location permissions are already
            // granted, the prompt is allowed at once. Otherwise the callback is stored and the
            // permissions are requested, after a rationale dialog when the system suggests one;
            // the answer arrives in onRequestPermissionsResult with code 1.
            if (geolocationEnabled) {
            	if(ContextCompat.checkSelfPermission(Custompage932223.this, Manifest.permission.ACCESS_FINE_LOCATION)
            		== PackageManager.PERMISSION_GRANTED
            		&& ContextCompat.checkSelfPermission(Custompage932223.this, Manifest.permission.ACCESS_COARSE_LOCATION)
            		== PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
            	} else {
            		locationCallback = callback;
            		locationOrigin = origin;

            		// The system suggests a rationale when the user has denied the permission
            		// before without choosing not to be asked again.
            		if(ActivityCompat.shouldShowRequestPermissionRationale(Custompage932223.this, 
            				Manifest.permission.ACCESS_FINE_LOCATION)
            				|| ActivityCompat.shouldShowRequestPermissionRationale(Custompage932223.this, 
            				Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    	// Requests both permissions with code 1, the code
                                    	// onRequestPermissionsResult checks.
                                    	ActivityCompat.requestPermissions(Custompage932223.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    	// Cancel, like dismissing the dialog in onCancel, denies
                                    	// the stored prompt without asking the system.
                                    	locationCallback.invoke(locationOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                            	locationCallback.invoke(locationOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Custompage932223.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(cancelListener).create().show();
                    } else {
                    	ActivityCompat.requestPermissions(Custompage932223.this, locationPermissions, 1);
                    }
            	}
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Calls a public no-argument WebView method by name through reflection. A missing method or a
     * failure inside it is ignored, and nothing happens when webView is null, for example after
     * the render process is gone.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException ex) {

            } catch (IllegalAccessException ex) {

            } catch (InvocationTargetException ex) {

            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen index is looked up only once, on the first create.
        if (this.screenIndex == -1) {
            this.screenIndex = ContentHelper.getScreenIndex(this);
        }

        setToolbarTitle(R.string.Custompage932223_activity_title);

        // Must run before any CookieSyncManager.getInstance call in onPageFinished, onPause or
        // onResume, which need the instance to exist.
        CookieSyncManager.createInstance(this);

        // The view comes from the webview_main layout that setContentView() supplies.
        webView = (WebView) findViewById(R.id.webView1);

        ChromeClient chromeClient = new ChromeClient();

        webView.setWebChromeClient(chromeClient);

        // Only turns on the WebView setting; each site's prompt is still decided by ChromeClient.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);

        // Database storage goes under the app's own databases directory.
        webView.getSettings().setDatabasePath(
                "/data/data/" + getPackageName() + "/databases/");

        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookie control exist only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { 
            webView.getSettings().setMixedContentMode(
                    android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView,
                    true);
        }

        // The plugin setting is applied only on versions after ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) { 
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);

        // Zoom works by gesture without drawing on-screen zoom buttons.
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is offered to an app that can view its URL and MIME type; if none exists, the
        // URL opens in a browser.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);

                viewIntent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(viewIntent);
                } catch (ActivityNotFoundException ex) {
                    IntentUtils.openUrlInBrowser(webView.getContext(), url);
                }
            }
        });

        // Test to see if there is a navigation page request. If so, then load
        // the navigation page.
        Intent intent = getIntent();
        String navigationPage = "";

        if (intent != null) {
            // getStringExtra returns null when the extra is absent, which the next check treats
            // like an empty value.
            navigationPage = intent.getStringExtra("com.mivorio.dev128364.app180894.NAVIGATION_PAGE");
        }

        if (navigationPage != null && !navigationPage.equals("")) {
            String target = "file:///android_asset/Custompage932223" + navigationPage;

            webView.loadUrl(target);
        } else if (savedInstanceState != null) {
            // Restores the pages saved by onSaveInstanceState only when no navigation page was
            // requested.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Custompage932223_webview_content));
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        // onDelayedAdLoad repeats this same call into the same layout.
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPosition.NONE, false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // Kept so page callbacks can swap its action view. A load that began before the menu
        // existed found no item in onPageStarted, so the spinner is started here instead.
        refreshMenuItem = menu.findItem(R.id.refresh);

        if (loading) {
            this.startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPosition.NONE, false);
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Prevent the back button from closing the app if the web view can go
        // back a page
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            // Back steps through WebView history first and leaves the activity only when there is
            // none.
            webView.goBack();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called when the user selects a menu option.
     * 
     * @param item
     *            The menu item to handle.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Test to see if the Refresh option was selected.
        if (item.getItemId() == R.id.refresh) {
            // Ask the web view to reload the current URL.
            if (webView != null) {
                // Loading currentUrl rather than reloading means that after an error replaced the
                // page with about:blank, refresh returns to the failed page. reload() is used only
                // before any page has started.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses the WebView and cookie syncing with the activity; resumed goes false so later
        // load errors show no dialog.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Mirrors onPause: resumes the WebView, restarts cookie syncing and allows error dialogs
        // again.
        invokeWebViewMethod("onResume");

        // Ensure that the cookies are sync'd when app first loads
        CookieSyncManager.getInstance().startSync();

        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // persist the webview state
        if (webView != null) {
            // onCreate feeds this state to restoreState when it is recreated without a navigation
            // extra.
            webView.saveState(outState);
        }
    }

    /**
     * Starts the refresh animation.
     */
    protected final void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            // The progress layout replaces the refresh icon until onPageFinished sets the action
            // view back to null.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that holds webView1 and contentAdLayout, which onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage932223_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label reported to analytics.
        return "Custom Page";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
