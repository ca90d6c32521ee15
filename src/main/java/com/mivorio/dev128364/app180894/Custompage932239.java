/*
 * Shows one web page screen in a WebView and routes its links. onCreate sets up the WebView and
 * loads a bundled asset page named by an intent extra, a saved WebView state, or a default URL
 * from resources. ChromeWebViewClient answers database-quota and geolocation prompts. A
 * geolocation prompt can leave its callback in geoCallback and geoOrigin until the dialog or
 * onRequestPermissionsResult answers it under request code 1. LinkWebViewClient keeps pageLoading
 * and pageUrl current, which drive the refresh menu spinner, the refresh action and an offline
 * dialog. It also sends links to external apps by scheme, keeping lastUrl so that an about:blank
 * navigation can replay it.
 */
package com.mivorio.dev128364.app180894;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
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

public class Custompage932239 extends MivorioActivity {
    /**
     * Requested together under request code 1. onRequestPermissionsResult allows the page only if
     * every permission in this array comes back granted.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Shared by all instances. isParentReachable passes it this activity and the "material" tag.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    WebView webView;
    MenuItem refreshItem;
    /**
     * Last URL whose load started, skipping about:blank. Refresh and the offline Retry button load
     * it. The offline dialog appears only for failures on this exact URL.
     */
    private String pageUrl;
    /**
     * True between onResume and onPause. The offline dialog is shown only while it is true.
     */
    private boolean resumed;
    int screenIndex = -1;
    private int navigationIndex = -1;
    /**
     * Starts true. While it is true, handleUrlOverride sends web links through its
     * resolve-or-browser branch and skips the sms branch.
     */
    private boolean deepLinkEnabled = true;
    /**
     * Set in onPageStarted and cleared in onPageFinished. It lets onCreateOptionsMenu restart the
     * spinner when the menu is built during a load.
     */
    private boolean pageLoading = false;
    /**
     * Starts false. While false, the WebView's geolocation setting is left off and every page
     * location prompt is denied.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Pending answer for a page's location prompt, kept while a permission dialog or system
     * request is open. It is paired with geoOrigin below.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    // Calls a no-argument WebView method by reflection, ignoring failures.
    private void invokeWebViewMethod(String methodName) {
        // The method is looked up by name on every call. A name the WebView class lacks, or a call
        // that throws, simply does nothing.
        if (this.webView != null) {
            try {
                Class webViewClass = WebView.class;
                Method method = webViewClass.getMethod(methodName);
                method.invoke(this.webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    protected final void startRefreshAnimation() {
        if (this.refreshItem != null) {
            // Replaces the refresh icon with the progress layout. onPageFinished restores it by
            // setting the action view back to null.
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
        }
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Custompage932239_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 marks the screen index as not yet looked up.
        if (this.screenIndex == -1) {
            this.screenIndex = ContentHelper.getScreenIndex(this);
        }

        this.setToolbarTitle(R.string.Custompage932239_activity_title);
        // The sync manager must exist before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) this.findViewById(R.id.webView1);

        this.webView.setWebChromeClient(new ChromeWebViewClient());
        // The geolocation setting is switched on only when the flag allows it. The chrome client
        // still receives prompts and denies them.
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        this.webView.setWebViewClient(new LinkWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored under the app's own data folder, which is built from its
        // package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an https page load some http content. Third-party cookies
            // are accepted for this WebView on the same API levels.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // The single zoomEnabled flag drives zoom gestures, overview mode and the wide viewport
        // together. The on-screen zoom buttons stay hidden either way.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        this.webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // A download is handed to any app that views this URL and MIME type. If no such
                // app exists, the URL is opened in a browser instead.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrlInBrowser(Custompage932239.this.webView.getContext(), url);
                }

            }
        });

        String pagePath = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent. The check below treats null
            // like an empty string.
            pagePath = intent.getStringExtra("com.mivorio.dev128364.app180894.NAVIGATION_PAGE");
        }

        if (pagePath != null && !pagePath.equals("")) {
            String url = "file:///android_asset/Custompage932239" + String.valueOf(pagePath);
            this.webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(this.getString(R.string.Custompage932239_webview_content));
        }

        LinearLayout contentAdsArray = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        // The same ad load is repeated in onDelayedAdLoad.
        AdLoader.loadAd(this, contentAdsArray, AdConfig.AdPosition.NONE, false);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The refresh item is kept so that the page callbacks can swap its action view between the
        // spinner and the icon.
        this.refreshItem = menu.findItem(R.id.refresh);
        // The menu can be created after a load has already started. In that case the spinner is
        // started here, because onPageStarted found no item to animate.
        if (this.pageLoading) {
            this.startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdsArray = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdsArray, AdConfig.AdPosition.NONE, false);
    }

    public void onDestroy() {
        if (this.webView != null) {
            // webView may already be null if onRenderProcessGone destroyed it.
            this.webView.destroy();
        }
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The WebView history is consumed before the activity handles back.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (this.webView != null) {
                // Loading pageUrl rather than calling reload() matters after an offline failure.
                // The WebView then shows about:blank, and this fetches the failed page again.
                if (this.pageUrl != null) {
                    this.webView.loadUrl(this.pageUrl);
                } else {
                    this.webView.reload();
                }
            }

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void onPause() {
        super.onPause();
        // Forwards the pause to the WebView through reflection. onResume undoes this together with
        // cookie syncing.
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending geolocation callback and origin is handled here.
        // Every other result goes to the superclass.
        if (requestCode == 1 && this.geoCallback != null && this.geoOrigin != null) {
            boolean allGranted = false;
            // An empty result array, as from an interrupted request, leaves allGranted false, so
            // the page is denied.
            if (grantResults.length > 0) {
                allGranted = true;
                int length = grantResults.length;

                for (int index = 0; index < length; ++index) {
                    int result = grantResults[index];
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            }

            // The false last argument tells the WebView not to remember the answer. The pending
            // fields are then cleared, so a later result with code 1 falls through to the
            // superclass.
            this.geoCallback.invoke(this.geoOrigin, allGranted, false);
            this.geoCallback = null;
            this.geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    public void onResume() {
        super.onResume();
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            // Paired with restoreState in onCreate. That restore runs only when no page extra was
            // supplied.
            this.webView.saveState(outState);
        }

    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        this.setContentView(R.layout.webview_main);
    }

    final class ChromeWebViewClient extends WebChromeClient {
        private ChromeWebViewClient() {
        }

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater updater) {
            // Always grants twice the estimated size. For example, an estimate of 5 MB yields a 10
            // MB quota, whatever the current quota is.
            updater.updateQuota(2L * estimatedSize);
        }

        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (Custompage932239.this.geolocationEnabled) {
                // Location is granted at once only when both fine and coarse permissions are
                // already held.
                if(android.support.v4.content.ContextCompat.checkSelfPermission(Custompage932239.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Custompage932239.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored so that onRequestPermissionsResult or the rationale dialog can answer
                    // the page later.
                    Custompage932239.this.geoCallback = callback;
                    Custompage932239.this.geoOrigin = origin;
                    // If neither permission needs a rationale, the system request is made at once.
                    // Otherwise the explanation dialog is shown first, and its OK button makes the
                    // same request.
                    if(!ActivityCompat.shouldShowRequestPermissionRationale(Custompage932239.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Custompage932239.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Custompage932239.this, Custompage932239.locationPermissions, 1);
                    } else {
                        String message = Custompage932239.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener rationaleButtonsListener = new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                // The negative button denies the page. The positive button asks the
                                // system for the permissions.
                                switch(which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Custompage932239.this.geoCallback.invoke(Custompage932239.this.geoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage932239.this, Custompage932239.locationPermissions, 1);
                                    default:
                                }
                            }
                        };
                        // Dismissing the dialog without a button denies the page, the same as
                        // Cancel.
                        DialogInterface.OnCancelListener rationaleCancelListener = new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                Custompage932239.this.geoCallback.invoke(Custompage932239.this.geoOrigin, false, false);
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage932239.this);
                        builder.setMessage(message).setPositiveButton(android.R.string.ok, rationaleButtonsListener).setNegativeButton(android.R.string.cancel, rationaleButtonsListener).setOnCancelListener(rationaleCancelListener).create().show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }

        }
    }

    final class LinkWebViewClient extends WebViewClient {
        /**
         * Last URL this client loaded or handed off. An about:blank navigation replays it in the
         * final branch of handleUrlOverride.
         */
        String lastUrl = "";

        private LinkWebViewClient() {
        }

        /**
         * lastUrl is set before the attempt, so it is updated even when no app can take the
         * intent. The method returns whether an activity was started; current callers ignore that
         * result.
         */
        private boolean launchExternalIntent(Uri uri, String uriScheme) {
            this.lastUrl = uri.toString();

            try {
                Intent intent = IntentUtils.createSmsIntent(uri, uriScheme);
                Custompage932239.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Custompage932239.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * A fallbackMessageID of 0 suppresses the toast when no app can handle the intent.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int fallbackMessageID) {
            this.lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                Custompage932239.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if (fallbackMessageID != 0) {
                    Toast.makeText(Custompage932239.this.getApplicationContext(), fallbackMessageID, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        /**
         * Only a failure of the main page (the URL equal to pageUrl) replaces it with about:blank.
         * That blank load leaves pageUrl unchanged, so Retry can reload the failed page.
         */
        private void showOfflineDialog(final WebView view, String requestUrl) {
            if (Custompage932239.this.pageUrl != null) {
                if (Custompage932239.this.pageUrl.equals(requestUrl)) {
                    view.loadUrl("about:blank");
                    // The dialog is built only while this activity is resumed and not finishing,
                    // because an AlertDialog needs a live activity window.
                    if (Custompage932239.this.resumed && !Custompage932239.this.isFinishing()) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage932239.this);
                        builder.setTitle("No Internet connection");
                        builder.setMessage("Please check your connection and try again.");
                        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                if (Custompage932239.this.pageUrl != null) {
                                    view.loadUrl(Custompage932239.this.pageUrl);
                                }

                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }
                }
            }
        }

        public final void onLoadResource(WebView view, String url) {
        }

        public final void onPageFinished(WebView view, String url) {
            Custompage932239.this.pageLoading = false;
            if (Custompage932239.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(Custompage932239.this.refreshItem, (android.view.View) null);
            }

            // Cookies are flushed after every finished page, not only on pause.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Clearing history on the blank placeholder keeps the back key from returning to
                // the failed or blank page.
                view.clearHistory();
            }
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so that pageUrl keeps the real page for refresh and Retry.
            if (!url.equals("about:blank")) {
                Custompage932239.this.pageUrl = url;
            }

            Custompage932239.this.pageLoading = true;
            Custompage932239.this.startRefreshAnimation();
        }

        /**
         * Older error callback. It and the request-based overload below both funnel into
         * showOfflineDialog.
         */
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            this.showOfflineDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            this.showOfflineDialog(view, request.getUrl().toString());
        }

        /**
         * Returning true reports the crash as handled, so the app process keeps running. The dead
         * WebView is destroyed and nulled, which is why other methods check webView for null
         * first.
         */
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (Custompage932239.this.webView != null) {
                Custompage932239.this.webView.destroy();
                Custompage932239.this.webView = null;
            }

            return true;
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overrides end in handleUrlOverride. A true result means the app handled the
            // link, so the WebView does not load it.
            return this.handleUrlOverride(view, request.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed: it is recorded in lastUrl and not loaded.
            if (url != null && !url.equals("")) {
                Uri parsedUri = Uri.parse(url);
                return this.handleUrlOverride(view, parsedUri);
            } else {
                this.lastUrl = url;
                return true;
            }
        }

        /**
         * Branches are tested in order: app URIs, tel, sms and smsto (only when deep linking is
         * off), mailto, geo, market and vnd.youtube. After those comes either the deep-link branch
         * or plain WebView loading. A false result lets the WebView load the URI itself.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String uriScheme = uri.getScheme();
            String uriString = uri.toString();
            Context ctx;
            Object[] argValues;
            int stringResID;
            if (UriUtils.isAppUri(uri)) {
                // If openAppUri reports failure, a toast shows the display form of the URI. The
                // link is consumed either way.
                if (!IntentUtils.openAppUri(Custompage932239.this, uri)) {
                    ctx = Custompage932239.this.getApplicationContext();
                    stringResID = R.string.failed_to_open_url;
                    argValues = new Object[]{UriUtils.getDisplayUrl(uri)};
                    Toast.makeText(ctx, Custompage932239.this.getString(stringResID, argValues), Toast.LENGTH_SHORT).show();
                }

                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(uriScheme)) {
                // The tel URI is normalized and then prepared. A missing dialer shows the
                // dialer_not_available toast.
                Uri dialUri = UriHelper.prepareUri(UriUtils.normalizeTelUri(uri), 5432);
                this.launchIntentWithFallback(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
                return true;
            } else if (!Custompage932239.this.deepLinkEnabled && ("sms".equals(uriScheme) || "smsto".equals(uriScheme))) {
                Uri smsUri = UriHelper.prepareUri(uri, 5432);
                this.launchExternalIntent(smsUri, uriScheme);
                return true;
            } else if ("mailto".equals(uriScheme)) {
                Uri mailUri = UriHelper.prepareUri(uri, 5418);
                this.launchIntentWithFallback(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(uriScheme)) {
                Uri geoUri = UriHelper.prepareUri(uri, 5418);
                this.launchIntentWithFallback(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(uriScheme)) {
                Uri uriToOpen = UriHelper.prepareUri(uri, 5432);
                this.launchIntentWithFallback(Intent.ACTION_VIEW, uriToOpen, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(uriScheme)) {
                Uri uriToOpen = UriHelper.prepareUri(uri, 5383);
                this.launchIntentWithFallback(Intent.ACTION_VIEW, uriToOpen, R.string.no_app_found_to_open_url);
                return true;
            } else if (Custompage932239.this.deepLinkEnabled) {
                Uri resolvedUri = null;
                String url = null;

                try {
                    // URIs that UriUtils marks for the WebView load in place. All others are
                    // resolved and opened in a browser, and that link is consumed.
                    boolean loadInWebView = UriUtils.shouldOpenInWebView(uri);
                    if (loadInWebView) {
                        this.lastUrl = uriString;
                        return false;
                    }

                    resolvedUri = UriHelper.resolveUri(uri);
                    url = resolvedUri.toString();

                    try {
                        IntentUtils.openUrlInBrowser(view.getContext(), url);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(Custompage932239.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    this.lastUrl = url;
                    return true;
                } catch (Exception e) {
                    if (UriUtils.shouldOpenInWebView(uri)) {
                        ctx = Custompage932239.this.getApplicationContext();
                        stringResID = R.string.failed_to_open_url;
                        argValues = new Object[]{UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))};
                        Toast.makeText(ctx, Custompage932239.this.getString(stringResID, argValues), Toast.LENGTH_SHORT).show();
                        this.lastUrl = uriString;
                        return true;
                    } else if (resolvedUri != null) {
                        Toast.makeText(Custompage932239.this.getApplicationContext(), Custompage932239.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(resolvedUri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                        return true;
                    } else {
                        ctx = Custompage932239.this.getApplicationContext();
                        stringResID = R.string.failed_to_open_url;
                        argValues = new Object[]{UriUtils.getDisplayUrl(uri)};
                        Toast.makeText(ctx, Custompage932239.this.getString(stringResID, argValues), Toast.LENGTH_SHORT).show();
                        this.lastUrl = uriString;
                        return true;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(uriString)) {
                return false;
            } else if (!"about:blank".equalsIgnoreCase(uriString)) {
                this.lastUrl = uriString;
                return false;
            } else {
                // about:blank replays lastUrl. For example, a lastUrl of tel:123 is sent back
                // through the tel branch, while an https page is simply loaded again.
                boolean customUri = false;
                Uri result = Uri.parse(this.lastUrl);
                String scheme;
                if (result != null) {
                    scheme = result.getScheme();
                    if ("mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)) {
                        customUri = true;
                    }
                }

                if (customUri) {
                    // The recursive call's result is ignored. The navigation to about:blank is
                    // always consumed by returning true below.
                    this.handleUrlOverride(view, result);
                } else {
                    view.loadUrl(this.lastUrl);
                }

                return true;
            }
        }
    }
}
