/*
 * Hosts a web screen whose WebView gets JavaScript, storage, zoom and download settings in
 * onCreate, then loads a bundled asset page named by the launching intent, a saved state, or a URL
 * from string resources. WebPageClient decides for each navigation whether to hand the link to
 * another app (dialer, SMS, mail, maps, store, video or browser) or let the WebView load it. It
 * records the last URL so that an about:blank navigation can replay it, and it swaps failed pages
 * for about:blank plus a retry dialog. WebChromeEventClient answers geolocation prompts, parking
 * the WebView callback in shared fields until a dialog choice or onRequestPermissionsResult
 * settles it. The lifecycle methods pause and resume the WebView and cookie sync, and keep the
 * resumed flag that gates the error dialog.
 */
package com.mivorio.dev128364.app180894;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website81341 extends MivorioActivity {
    /**
     * Static, so every instance of this class shares it; it is consulted only by
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    WebView webView;
    MenuItem refreshItem;
    /**
     * True between onResume and onPause; showNetworkError shows its dialog only while this is
     * true.
     */
    private boolean resumed;
    private int savedCode = -1;

    /**
     * The last URL other than about:blank whose load started; refresh and Retry reload it, and
     * showNetworkError acts only on errors for this exact URL.
     */
    private String currentUrl;

    /**
     * Stays false in this class; if it were true, ordinary web links would go to an external
     * browser and sms/smsto links would lose their dedicated branch.
     */
    private boolean openExternally = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created mid-load can show the
     * progress view straight away.
     */
    private boolean pageLoading = false;
    /**
     * Stays false in this class, so the WebView setting in onCreate is skipped and every
     * geolocation prompt is refused at once.
     */
    private boolean geolocationEnabled = false;

    /**
     * Drives all four zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;

    /**
     * Together with pendingGeoOrigin, this holds one outstanding geolocation request between the
     * prompt and its answer; a second prompt arriving before that overwrites both.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    // Calls a WebView lifecycle method by name, ignoring failures
    private void invokeWebViewMethod(String methodName) {
        // The method is looked up by name at runtime, so a missing method, an access failure or an
        // exception inside it is swallowed; a null webView, as after onRenderProcessGone, is
        // skipped.
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    /**
     * Replaces the refresh item's icon with the refresh_progress layout; onPageFinished restores
     * it by setting a null action view. It does nothing before onCreateOptionsMenu has stored
     * refreshItem.
     */
    protected final void showRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    /**
     * Both permissions are requested in one call with request code 1, the code
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = {
        android.Manifest.permission.ACCESS_FINE_LOCATION,
        android.Manifest.permission.ACCESS_COARSE_LOCATION
    };

    final class WebChromeEventClient extends WebChromeClient {
        /**
         * Other quota figures are ignored; for example an estimatedSize of 5,000,000 bytes gives a
         * quota of 10,000,000.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                            long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grant twice the estimated size
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The third argument, false, means the WebView keeps no memory of the decision and
            // will prompt again on the next request.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Access counts as held only when both fine and coarse location are granted; the
            // coarse check runs only if the fine check passed.
            boolean hasPermission = true;
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Website81341.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                hasPermission = false;
            }
            if (hasPermission && android.support.v4.content.ContextCompat.checkSelfPermission(Website81341.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                hasPermission = false;
            }

            if (hasPermission) {
                callback.invoke(origin, true, false);
                return;
            }

            // Stored so that a later dialog button or onRequestPermissionsResult can answer this
            // prompt.
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;

            // An explanation dialog appears first only when the system says a rationale is due for
            // either permission; otherwise the system request is made directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Website81341.this, android.Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Website81341.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                String message = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel refuses at once; OK starts the system request, whose outcome
                        // arrives in onRequestPermissionsResult.
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Website81341.this, locationPermissions, 1);
                                return;
                        }
                    }
                };
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website81341.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, onClickListener)
                        .setNegativeButton(android.R.string.cancel, onClickListener)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog with Back or an outside touch refuses the
                            // origin, just as Cancel does.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        });

                builder.create().show();
            } else {
                ActivityCompat.requestPermissions(Website81341.this, locationPermissions, 1);
            }
        }
    }

    /**
     * A single instance is attached in onCreate, so lastUrl persists across every navigation of
     * that WebView.
     */
    final class WebPageClient extends WebViewClient {
        /**
         * The most recent URL this client routed, whether the WebView loaded it or another app
         * received it; the about:blank branch replays it.
         */
        String lastUrl = "";

        private void showNetworkError(final WebView view, final String url) {
            // Errors for any URL other than the page currently loading, such as sub-resources or
            // earlier loads, are ignored.
            if (currentUrl == null || !currentUrl.equals(url)) {
                return;
            }

            // onPageStarted leaves currentUrl untouched for about:blank, so Retry still points at
            // the failed page, and onPageFinished clears the back history once the blank page
            // finishes.
            view.loadUrl("about:blank");

            // The blank page is loaded either way; only the dialog is skipped when the activity is
            // in the background or finishing.
            if (!resumed || Website81341.this.isFinishing()) {
                return;
            }

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website81341.this);

            builder.setTitle("No Internet connection");
            builder.setMessage("Please check your connection and try again.");

            builder.setPositiveButton("Retry",
                      new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int whichButton) {
                              if (currentUrl != null) {
                                  view.loadUrl(currentUrl);
                              }
                          }
                      });

            builder.setNegativeButton("Cancel",
                      new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int whichButton) {
                              dialog.dismiss();
                          }
                      });

            android.support.v7.app.AlertDialog alert = builder.create();

            alert.show();
        }

        /**
         * lastUrl is set before the attempt, so it changes even when the launch fails. Any
         * exception becomes a toast with the fallback string resource, and 0 means no toast. The
         * return value reports success, but the callers here discard it.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int fallback) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (fallback != 0) {
                    Toast.makeText(getApplicationContext(), fallback, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        /**
         * Like launchIntentWithFallback, but IntentUtils.createSmsIntent builds the intent from
         * the URI and its scheme, and a failure always shows the no_app_found_to_open_url toast.
         */
        private boolean launchExternalIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createSmsIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed so the WebView loads nothing, and lastUrl takes that
            // value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrlLoading(view, Uri.parse(url));
        }

        /**
         * Used on API 24 and up; it passes the request's parsed Uri into the same routing as the
         * String version.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlLoading(view, request.getUrl());
        }

        private boolean handleUrlLoading(WebView view, final Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriUtils.isAppUri(uri)) {
                if (!IntentUtils.openAppUri(Website81341.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_DIAL, UriHelper.prepareUri(UriUtils.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchExternalIntent(UriHelper.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (openExternally) {
                Uri actualUri = null;
                String actualUrl = null;
                try {
                    if (UriUtils.shouldOpenInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    // A missing browser shows only a toast; lastUrl still becomes the resolved URL
                    // and the navigation is consumed.
                    actualUri = UriHelper.resolveUri(uri);
                    actualUrl = actualUri.toString();
                    try {
                        IntentUtils.openUrlInBrowser(view.getContext(), actualUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = actualUrl;
                    return true;
                } catch (Exception e) {
                    // The toast names the most specific URI available: the original when it was
                    // meant for the WebView, the resolved one if resolution succeeded, otherwise
                    // the original.
                    if (UriUtils.shouldOpenInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    } else if (actualUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(actualUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = actualUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(lastUrl);
                boolean isSpecialUrl = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("mivorio".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme)) {
                        isSpecialUrl = true;
                    }
                }

                if (isSpecialUrl) {
                    handleUrlLoading(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }

                return true;
            }

            // Every remaining URL loads in the WebView and becomes the replay target.
            lastUrl = url;
            return false;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Passes the failing request's URL to showNetworkError, which acts only when it matches
         * currentUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            webResourceError.getErrorCode();
            showNetworkError(view, webResourceRequest.getUrl().toString());
        }

        /**
         * Older-API error callback, routed through the same currentUrl check.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showNetworkError(view, failingUrl);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true tells the system the app has handled the lost renderer; nulling
            // webView makes the refresh, Back-key, lifecycle and save-state code skip the
            // destroyed view.
            if (webView != null) {
                // Release the crashed WebView
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the loading flag, restores the refresh icon and flushes cookies through
            // CookieSyncManager, which onCreate must have created.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }
            CookieSyncManager.getInstance().sync();

            // This removes all back history, so after an error page Back leaves the screen rather
            // than revisiting the failed load.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so that currentUrl keeps the last real page for refresh and
            // Retry.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            showRefreshing();
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website81341_activity_title);
    }

    /**
     * -1 until onCreate fills it from ContentHelper.
     */
    int screenIndex = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Navigate back inside the WebView when possible
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        // Other keys, and Back with no WebView history, fall through to the superclass.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // If a load is already under way when the menu is built, the progress view is applied at
        // once, because onPageStarted ran before refreshItem existed.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            showRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // currentUrl is preferred over reload() because after an error the WebView
                    // shows about:blank, and reload() would only reload the blank page.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // -1 marks the screen index as not yet looked up.
        if (screenIndex == -1) {
            screenIndex = ContentHelper.getScreenIndex(this);
        }

        setToolbarTitle(R.string.Website81341_activity_title);

        // CookieSyncManager must exist before onResume, onPause and onPageFinished call
        // getInstance, and onCreate runs before all three.
        CookieSyncManager.createInstance(this);
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new WebChromeEventClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebPageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Builds the database path from the package name, for example
        // /data/data/<package>/databases/.
        String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content and third-party cookie settings exist only from API 21, so they are
        // guarded by the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // The on-screen zoom buttons stay hidden, while pinch zoom follows zoomEnabled.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is offered to any app that handles its URL and MIME type; if none exists, the
        // URL is opened in a browser instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    IntentUtils.openUrlInBrowser(webView.getContext(), url);
                }
            }
        });

        String assetUrl = "";
        Intent intent = getIntent();
        if (intent != null) {
            assetUrl = intent.getStringExtra("com.mivorio.dev128364.app180894.NAVIGATION_PAGE");
        }
        if (assetUrl != null && !assetUrl.equals("")) {
            assetUrl = "file:///android_asset/Website81341" + assetUrl;
            webView.loadUrl(assetUrl);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website81341_webview_content));
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // Skipped after onRenderProcessGone has already destroyed the view and nulled the
            // field.
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView, stops cookie sync and clears resumed, so error dialogs are
        // suppressed until onResume.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a parked geolocation callback is handled here; every other
        // result goes to the superclass.
        if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Permission is granted only if at least one result exists and every result is granted; an
        // empty array, as from an interrupted request, counts as refusal.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
        // Cleared so that a later result cannot answer the same prompt twice.
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView, restarts cookie sync and sets resumed.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // onCreate restores from this same bundle when no asset extra is present.
            webView.saveState(outState);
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
}
