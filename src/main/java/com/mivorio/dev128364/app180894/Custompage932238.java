/*
 * Hosts one WebView screen that shows a bundled asset page, a restored session or a default URL
 * from a string resource, and sends non-web links out to other apps. onCreate sets up the WebView
 * and attaches two inner clients. The chrome client answers storage-quota and geolocation prompts.
 * The view client decides per URL whether the WebView loads it, tracks loading state for the
 * refresh spinner, and swaps failed main pages for a blank page plus a retry dialog. Shared
 * activity fields link them: currentUrl, pageLoading, refreshItem and isResumed, plus a pending
 * geolocation callback and origin that onRequestPermissionsResult completes for request code 1.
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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
import java.lang.reflect.Method;

public class Custompage932238 extends MivorioActivity {
    WebView webView;
    MenuItem refreshItem;
    /**
     * -1 means the screen index has not been looked up yet; onCreate fills it in.
     */
    int screenIndex = -1;
    private int lastRequestCode = -1;

    /**
     * Replaces the refresh menu item with a progress layout. Before the menu exists, refreshItem
     * is null and nothing happens, so onCreateOptionsMenu calls this again if a load is already
     * under way. onPageFinished removes the action view.
     */
    protected final void startRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage932238_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    final class PageChromeClient extends WebChromeClient {
        private PageChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size and ignores the current and total quotas, so an
            // estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // While geolocationEnabled is false, every prompt is denied at once by the last line
            // of this method.
            if (Custompage932238.this.geolocationEnabled) {
                // Both fine and coarse location must be granted. If
                // either is missing, the request is held and permission is asked for.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage932238.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || android.support.v4.content.ContextCompat.checkSelfPermission(Custompage932238.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // The callback and origin go into activity fields so the dialog or
                    // onRequestPermissionsResult can answer later. A second prompt before then
                    // overwrites the first.
                    Custompage932238.this.pendingGeoCallback = callback;
                    Custompage932238.this.pendingGeoOrigin = origin;
                    // The rationale dialog appears only when the system asks for it for either
                    // permission. Otherwise the request goes straight to the system.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage932238.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Custompage932238.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage932238.this);
                        builder.setMessage(Custompage932238.this.getString(R.string.location_permission_request));
                        DialogInterface.OnClickListener onDialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The negative button denies at once. The positive button goes
                                    // on to the system request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Custompage932238.this.pendingGeoCallback.invoke(Custompage932238.this.pendingGeoOrigin, false, false);
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage932238.this, Custompage932238.locationPermissions, 1);
                                        return;
                                    default:
                                        return;
                                }
                            }
                        };
                        builder.setPositiveButton(android.R.string.ok, onDialogClickListener);
                        builder.setNegativeButton(android.R.string.cancel, onDialogClickListener);
                        // Dismissing the dialog by Back or an outside tap counts as a denial, the
                        // same as the negative button.
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Custompage932238.this.pendingGeoCallback.invoke(Custompage932238.this.pendingGeoOrigin, false, false);
                            }
                        });
                        builder.create().show();
                        return;
                    }
                    // Request code 1 is the only code onRequestPermissionsResult treats as a
                    // location result.
                    ActivityCompat.requestPermissions(Custompage932238.this, Custompage932238.locationPermissions, 1);
                    return;
                }
                // The third argument is false, so the WebView does not keep this grant for later
                // prompts from the origin.
                callback.invoke(origin, true, false);
                return;
            }
            callback.invoke(origin, false, false);
        }
    }

    final class PageWebViewClient extends WebViewClient {
        /**
         * Last URL this client handed off or let load. routeUrl replays it when the WebView asks
         * to load about:blank.
         */
        String lastLoadedUrl;

        private PageWebViewClient() {
            this.lastLoadedUrl = "";
        }


        /**
         * The URI is recorded before the attempt, so a later about:blank still replays it even if
         * the launch failed. The scheme is passed as the type for IntentUtils.createSmsIntent. On
         * any exception a toast is shown and false is returned, though routeUrl ignores the
         * result.
         */
        private boolean launchExternalIntent(Uri uri, String type) {
            this.lastLoadedUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createSmsIntent(uri, type);
                Custompage932238.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Custompage932238.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * A resIdToastText of 0 means a failed launch shows no toast. lastLoadedUrl is updated
         * whether or not an app is found.
         */
        private boolean launchIntent(String action, Uri uri, int resIdToastText) {
            this.lastLoadedUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                Custompage932238.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if (resIdToastText != 0) {
                    Toast.makeText(Custompage932238.this.getApplicationContext(), resIdToastText, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URL itself. The checks run in order: app
         * URIs, tel, sms (only with handleIntentUrls off), mailto, geo, market, vnd.youtube, then
         * the handleIntentUrls branch. That branch returns from every path, so the asset and
         * about:blank cases below run only when handleIntentUrls is false.
         */
        private boolean routeUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();
            if (UriUtils.isAppUri(uri)) {
                if (!IntentUtils.openAppUri(Custompage932238.this, uri)) {
                    Toast.makeText(Custompage932238.this.getApplicationContext(), Custompage932238.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastLoadedUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                launchIntent(Intent.ACTION_DIAL, UriHelper.prepareUri(UriUtils.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Custompage932238.this.handleIntentUrls && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchExternalIntent(UriHelper.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Custompage932238.this.handleIntentUrls) {
                Uri intentUri = null;
                String intentUrl = null;
                try {
                    // URLs marked for in-app display load normally. Anything else is resolved and
                    // opened in an outside browser, and the resolved form is what gets remembered.
                    if (UriUtils.shouldOpenInWebView(uri)) {
                        this.lastLoadedUrl = urlString;
                        return false;
                    }
                    intentUri = UriHelper.resolveUri(uri);
                    intentUrl = intentUri.toString();
                    try {
                        IntentUtils.openUrlInBrowser(view.getContext(), intentUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Custompage932238.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastLoadedUrl = intentUrl;
                    return true;
                } catch (Exception e) {
                    // The toast text depends on how far things got. For a WebView-bound URL it
                    // shows the formatted original. If resolution succeeded it shows the resolved
                    // URI, and otherwise the original. Every path returns true, so the WebView
                    // never loads a URL that failed here.
                    if (UriUtils.shouldOpenInWebView(uri)) {
                        Toast.makeText(Custompage932238.this.getApplicationContext(), Custompage932238.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        this.lastLoadedUrl = urlString;
                        return true;
                    } else if (intentUri != null) {
                        Toast.makeText(Custompage932238.this.getApplicationContext(), Custompage932238.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
                        this.lastLoadedUrl = intentUrl;
                        return true;
                    } else {
                        Toast.makeText(Custompage932238.this.getApplicationContext(), Custompage932238.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        this.lastLoadedUrl = urlString;
                        return true;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            } else {
                // Any other URL except about:blank (in any case) loads normally and is remembered.
                if (!"about:blank".equalsIgnoreCase(urlString)) {
                    this.lastLoadedUrl = urlString;
                    return false;
                }
                // A navigation to about:blank replays the last URL. If it was tel:123, routeUrl
                // opens the dialer again. If it was an https page, the WebView reloads that page
                // instead of the blank one.
                Uri lastUri = Uri.parse(this.lastLoadedUrl);
                boolean shouldRouteUrl = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        shouldRouteUrl = true;
                    }
                }
                if (shouldRouteUrl) {
                    routeUrl(view, lastUri);
                } else {
                    view.loadUrl(this.lastLoadedUrl);
                }
                return true;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Ends the loading state: the flag is cleared, the spinner removed and cookies synced.
            Custompage932238.this.pageLoading = false;
            if (Custompage932238.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(Custompage932238.this.refreshItem, (android.view.View) null);
            }
            CookieSyncManager.getInstance().sync();
            // Once the blank page from handleLoadError shows, the back/forward list is cleared.
            // canGoBack is then false and onKeyDown passes Back to the activity.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is never stored, so currentUrl keeps the real page for refresh, Retry
            // and the error match in handleLoadError.
            if (!url.equals("about:blank")) {
                Custompage932238.this.currentUrl = url;
            }
            Custompage932238.this.pageLoading = true;
            Custompage932238.this.startRefreshAnimation();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The older error callback, fed into the same handler as the newer one.
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // This callback can also fire for subresources. handleLoadError only acts when the URL
            // equals currentUrl, so a failed image or script does not blank the page.
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // After the renderer dies the WebView is destroyed and the field nulled. The menu,
            // key, pause/resume and save-state code all check for null. Returning true keeps the
            // app process running.
            if (Custompage932238.this.webView != null) {
                Custompage932238.this.webView.destroy();
                Custompage932238.this.webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return routeUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed: it is stored as lastLoadedUrl and not loaded.
            if (url == null || url.equals("")) {
                this.lastLoadedUrl = url;
                return true;
            }
            return routeUrl(view, Uri.parse(url));
        }

        /**
         * Only a failure of the current main page counts. It is replaced with about:blank, and the
         * retry dialog shows only while the activity is resumed and not finishing. Retry reloads
         * currentUrl, which still holds the failed page because about:blank is never stored there.
         */
        private void handleLoadError(WebView view, String failingUrl) {
            if (Custompage932238.this.currentUrl != null && Custompage932238.this.currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                if (Custompage932238.this.isResumed && !Custompage932238.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage932238.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            if (Custompage932238.this.currentUrl != null) {
                                view.loadUrl(Custompage932238.this.currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * With this on, every URL not caught by an earlier scheme check goes through the
     * intent/browser branch of routeUrl.
     */
    private boolean handleIntentUrls = true;
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Both permissions are requested together under request code 1.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Set while a geolocation prompt waits on the user or the system, and cleared once
     * onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen index is looked up only once per instance.
        if (screenIndex == -1) {
            screenIndex = ContentHelper.getScreenIndex(this);
        }
        setToolbarTitle(R.string.Custompage932238_activity_title);

        // Must run before onPageFinished, onPause and onResume use
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases go under the app's own data directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies are set only on API 21 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled drives these four settings together. The on-screen zoom buttons stay hidden
        // either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are offered to any app that can view the URL with its MIME type.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Custompage932238.this.startActivity(viewIntent);
                } catch (ActivityNotFoundException e) {
                    // When no app can view the download, IntentUtils.openUrlInBrowser is tried with the
                    // same URL.
                    IntentUtils.openUrlInBrowser(webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev128364.app180894.NAVIGATION_PAGE");
        }

        if (navigationPage != null && !navigationPage.equals("")) {
            String url = "file:///android_asset/Custompage932238" + navigationPage;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Custompage932238_webview_content));
        }
        // The same ad call repeats in onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The item is kept so the page client can start and stop the spinner. A load begun before
        // the menu existed gets its spinner here.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Calls a no-argument public WebView method by name, such as "onPause". A missing method or
     * any failure inside it is silently ignored, and a null webView (after a renderer crash) makes
     * this a no-op.
     */
    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(this.webView);
            } catch (NoSuchMethodException | IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            // onCreate restores this state only when no navigation-page extra was given.
            this.webView.saveState(outState);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Kept in step by onResume and onPause. It gates the error dialog in handleLoadError.
     */
    private boolean isResumed;
    /**
     * Last non-blank URL whose load started. It feeds refresh, Retry and the error match.
     */
    private String currentUrl;

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed before the activity's own teardown. After a renderer crash it
        // is already null.
        if (this.webView != null) {
            this.webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView, stops cookie syncing and marks the activity as not resumed.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.isResumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.isResumed = true;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean permissionGranted = true;
        // Other request codes, or a code 1 with no pending prompt, go to the default handling.
        if (requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Every entry must be granted. An empty result array counts as a denial.
        if (grantResults.length > 0) {
            int length = grantResults.length;
            int i = 0;
            // Stops at the first entry not granted. [GRANTED, DENIED] gives false, and [GRANTED,
            // GRANTED] leaves it true.
            while (true) {
                if (i >= length) {
                    break;
                } else if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = false;
                    break;
                } else {
                    i++;
                }
            }
        } else {
            permissionGranted = false;
        }
        // The prompt is answered once, then forgotten, so a later code-1 result with nothing
        // pending falls through to super.
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, permissionGranted, false);
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history while there is any. Otherwise it uses the default key
        // handling.
        if (keyCode != KeyEvent.KEYCODE_BACK || this.webView == null || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        // currentUrl is loaded rather than reload() being called, so after an error left
        // about:blank showing, refresh retries the failed page. reload() is used only before any
        // page has started.
        if (this.webView != null) {
            if (this.currentUrl != null) {
                this.webView.loadUrl(this.currentUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
    }

    /**
     * Shared by every instance for the parent-reachability check in isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
}
