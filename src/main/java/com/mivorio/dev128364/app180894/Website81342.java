/*
 * Shows one WebView screen that loads a bundled asset page, a saved state or a configured start
 * URL, and routes links it can't show to other apps. PageClient decides for each URL whether the
 * WebView loads it or an intent is launched, tracking its own currentUrl and the activity-level
 * lastUrl. ChromeClient answers storage-quota and geolocation prompts; a geolocation prompt may
 * finish later in onRequestPermissionsResult through the shared geoCallback and geoOrigin pair.
 * Lifecycle methods forward pause and resume to the WebView and stop or start cookie sync, and the
 * resumed flag they set decides whether the offline dialog may appear.
 */
package com.mivorio.dev128364.app180894;

import android.annotation.SuppressLint;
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

public class Website81342 extends MivorioActivity {

	/**
	 * Static, so one helper serves every instance; isParentReachable passes it "material".
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	/**
	 * -1 means the index has not been looked up yet; onCreate fills it once.
	 */
	int screenIndex = -1;
	WebView webView;
	MenuItem refreshItem;

	/**
	 * The most recent page URL started other than about:blank; refresh, the Retry button and the
	 * error filter in showOfflineDialog all rely on it.
	 */
	private String lastUrl;
	/**
	 * True only between onResume and onPause; showOfflineDialog skips its dialog while this is
	 * false.
	 */
	private boolean resumed;
	private int requestCode = -1;
	/**
	 * While false, sms and smsto links go to an SMS intent and the generic custom-scheme branch of
	 * handleUrlOverride is skipped.
	 */
	private boolean customSchemeHandling = false;
	private boolean loading = false;
	/**
	 * While false, every geolocation prompt is denied at once and onCreate leaves WebView
	 * geolocation off.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Holds the pending prompt from the WebView until the rationale dialog or
	 * onRequestPermissionsResult answers it; the result handler clears both fields.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	
	/**
	 * Requested together under request code 1, the code onRequestPermissionsResult checks for.
	 */
	private static String[] locationPermissions = {
		android.Manifest.permission.ACCESS_FINE_LOCATION,
		android.Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * Looks up a public no-argument WebView method by name and calls it; lookup, access and
	 * invocation failures are swallowed, and nothing happens when webView has been nulled by
	 * onRenderProcessGone.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				WebView.class.getMethod(name).invoke(webView);
			} catch (NoSuchMethodException e) {
				// Ignore
			} catch (IllegalAccessException e) {
				// Ignore
			} catch (InvocationTargetException e) {
				// Ignore
			}
		}
	}
	
	class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
		    // Grants twice the estimate, e.g. an estimatedSize of 5,000,000 bytes yields a quota
		    // of 10,000,000.
		    quotaUpdater.updateQuota(estimatedSize * 2);
		}

		/**
		 * Checks in order: geolocation disabled denies, both permissions already granted allows,
		 * otherwise the prompt is stored and either a rationale dialog or the system request
		 * follows. Each answer passes retain=false, so the page is asked again next time.
		 */
		@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				DialogInterface.OnClickListener listener;
				DialogInterface.OnCancelListener cancelListener;

				// If we don't allow geolocation, reject automatically
				if (!geolocationEnabled) {
					callback.invoke(origin, false, false);
					return;
				}
				
				// If we already have permissions, return true immediately
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Website81342.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						android.support.v4.content.ContextCompat.checkSelfPermission(Website81342.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
					return;
				}
					
				// Stored before either branch so the dialog buttons, cancel and
				// onRequestPermissionsResult can all answer this same prompt.
				geoCallback = callback;
				geoOrigin = origin;
				
				// If a permission was denied before, explain why it's needed
				if (ActivityCompat.shouldShowRequestPermissionRationale(Website81342.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Website81342.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

					String msg = getString(R.string.location_permission_request);

					listener = new DialogInterface.OnClickListener() {

						@Override public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
							// OK leads to the system permission dialog, whose answer arrives later
							// in onRequestPermissionsResult with code 1.
							case DialogInterface.BUTTON_POSITIVE:
								// Show the permissions dialog
								ActivityCompat.requestPermissions(Website81342.this, locationPermissions, 1);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								geoCallback.invoke(geoOrigin, false, false);
								break;
							}
						}
					};
					
					cancelListener = new DialogInterface.OnCancelListener() {
						@Override public final void onCancel(DialogInterface dialog) {
							// Dismissing the dialog without a button also denies, so the page is
							// not left waiting for an answer.
							geoCallback.invoke(geoOrigin, false, false);
						}
					};
					
					new android.support.v7.app.AlertDialog.Builder(Website81342.this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
					return;
				}

				// Try to get the permissions, which will display the permissions dialog
				ActivityCompat.requestPermissions(Website81342.this, locationPermissions, 1);
			}
	}

	class PageClient extends WebViewClient {

		/**
		 * The last URL handled by the override logic, including non-web schemes that were sent to
		 * other apps; the about:blank branch re-dispatches it.
		 */
		String currentUrl = "";

		/**
		 * Reacts only when the failing URL equals lastUrl, so errors for other URLs are ignored;
		 * the view is blanked even when no dialog can be shown.
		 */
		private void showOfflineDialog(final WebView view, String url) {

			// If the failing url isn't the current one, ignore the error
			if (lastUrl == null || !lastUrl.equals(url)) {
				return;
			}

			// Clear the view
			view.loadUrl("about:blank");

			// Don't show the offline dialog if the activity is paused or dying, just change to a blank page
			if (!resumed || isFinishing()) {
				return;
			}

			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website81342.this);
			builder.setTitle("No Internet connection");
			builder.setMessage("Please check your connection and try again.");
			builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (lastUrl != null) {
						// lastUrl still holds the failed page because onPageStarted does not
						// overwrite it for about:blank.
						view.loadUrl(lastUrl);
					}
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}

		/**
		 * Returns true when the URI was handed off or swallowed and false to let the WebView load
		 * it. Order: app URIs, tel, sms and smsto when custom handling is off, mailto, geo,
		 * market, vnd.youtube, the custom-scheme branch, the asset path, about:blank, then a plain
		 * load.
		 */
		private boolean handleUrlOverride(final WebView view, Uri uri) {

			String scheme, uriString;

			scheme = uri.getScheme();
			uriString = uri.toString();

			if (UriUtils.isAppUri(uri)) {
				if (!IntentUtils.openAppUri(Website81342.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}

				// Recorded even though the WebView never loads it, so the about:blank branch can
				// hand it off again.
				currentUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				launchActivity(Intent.ACTION_DIAL, UriHelper.prepareUri(UriUtils.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}

			if (!customSchemeHandling) {
				if ("sms".equals(scheme) || "smsto".equals(scheme)) {
					launchIntentForUri(UriHelper.prepareUri(uri, 5432), scheme);
					return true;
				}
			}

			if ("mailto".equals(scheme)) {
				launchActivity(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				launchActivity(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				launchActivity(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				launchActivity(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// Every path through this branch returns, so the checks after it run only when
			// customSchemeHandling is false. Any exception while resolving falls through to the
			// toast report below.
			if (customSchemeHandling) {
				Uri newUri = null;
				String newUriString = null;
				try {

					// If this scheme is already the web, load it
					if (UriUtils.shouldOpenInWebView(uri)) {
						currentUrl = uriString;
						return false;
					}

					newUri = UriHelper.resolveUri(uri);
					newUriString = newUri.toString();

					try {
						IntentUtils.openUrlInBrowser(view.getContext(), newUriString);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					currentUrl = newUriString;
					return true;

				} catch (Exception e) {
					// Ignore
				}

				// Opening the uri failed, so report it
				if (UriUtils.shouldOpenInWebView(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
				} else if (newUri != null) {
					// A non-null newUri means resolution succeeded but a later step threw, so the
					// resolved form is shown and kept as currentUrl.
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(newUri)), Toast.LENGTH_SHORT).show();
					currentUrl = newUriString;
					return true;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				currentUrl = uriString;
				return true;
			}

			// Loaded in the WebView as is, ahead of the about:blank handling.
			if ("file:///android_asset/webkit/".equals(uriString)) {
				return false;
			} 

			// Rather than stay on the blank page, this re-dispatches currentUrl: if its scheme is
			// one the handler sends to other apps, handleUrlOverride runs again, e.g. "mailto:x"
			// reopens the mail intent; otherwise currentUrl is loaded in the view.
			if ("about:blank".equalsIgnoreCase(uriString)) {

				uri = Uri.parse(currentUrl);
				if (uri != null) {
					scheme = uri.getScheme();
				}

				if ("mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) ||
						"geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) ||
						"sms".equals(scheme) || "smsto".equals(scheme)) {
					handleUrlOverride(view, uri);
				} else {
					view.loadUrl(currentUrl);
				}

				// Go back to the current page
				return true;
			}

			currentUrl = uriString;
			return false;
		}

		/**
		 * currentUrl is set before the attempt, so it records the URI whether or not an app opens
		 * it; any exception ends in a toast and false.
		 */
		private boolean launchIntentForUri(Uri uri, String scheme) {
			currentUrl = uri.toString();
			try {
				Intent action = IntentUtils.createSmsIntent(uri, scheme);
				startActivity(action);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		/**
		 * Catches every exception from startActivity, not only a missing activity; a
		 * failMessageResId of 0 suppresses the toast.
		 */
		private boolean launchActivity(String action, Uri uri, int failMessageResId) {

			currentUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (failMessageResId != 0) {
					Toast.makeText(getApplicationContext(), failMessageResId, Toast.LENGTH_SHORT).show();
				}
			}

			return false;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			// Ends the loading state that onPageStarted began and removes the progress view from
			// the refresh item.
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
			}
			CookieSyncManager.getInstance().sync();

			if (url.equals("about:blank")) {
				// Clearing history here means the back key can't step from the blank page into
				// pages before it.
				view.clearHistory();
			}
		}

		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is excluded so lastUrl keeps the real page for Retry, refresh and the
			// error match.
			if (!url.equals("about:blank")) {
				lastUrl = url;
			}

			loading = true;
			invalidateRefreshItem();
		}

		/**
		 * Older error callback; it and the request-based variant below both funnel into
		 * showOfflineDialog.
		 */
		@Override
		public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
			showOfflineDialog(view, failingUrl);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
			// This variant can also fire for URLs other than the main page; the lastUrl check in
			// showOfflineDialog filters those out.
			showOfflineDialog(view, request.getUrl().toString());
		}

		/**
		 * Destroys and nulls webView and returns true so the render-process loss counts as
		 * handled; the null checks in onKeyDown, onOptionsItemSelected, onSaveInstanceState,
		 * onDestroy and invokeWebViewMethod depend on this.
		 */
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrlOverride(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is swallowed, and currentUrl takes that value.
			if (url == null || url.equals("")) {
				currentUrl = url;
				return true;
			}

			return handleUrlOverride(view, Uri.parse(url));
		}
	}
	
	/**
	 * Swaps the refresh item's view for a progress layout; onPageFinished removes it.
	 */
	protected final void invalidateRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website81342_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The screen index is looked up only once per instance.
		if (screenIndex == -1) {
			// The -1 sentinel skips the lookup when the index is already set.
			screenIndex = ContentHelper.getScreenIndex(this);
		}

		setToolbarTitle(R.string.Website81342_activity_title);
		// Must run before onResume, onPause and onPageFinished call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		
		webView.setWebChromeClient(new ChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookies are set only from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Setup zooming
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Downloads are offered to an app matching the MIME type first and fall back to the
		// browser when none exists.
		webView.setDownloadListener(new DownloadListener() {
		    @Override 
		    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		    	Intent intent = new Intent(Intent.ACTION_VIEW);
		        intent.setDataAndType(Uri.parse(url), mimetype);
		        try {
		        	startActivity(intent);
		        } catch (ActivityNotFoundException e) {
		        	IntentUtils.openUrlInBrowser(webView.getContext(), url);
		        }
		    }
		});

		// Check incoming link
		String pageUrl = "";
		Intent myLaunchIntent = getIntent();
		if (myLaunchIntent != null) {
			pageUrl = myLaunchIntent.getStringExtra("com.mivorio.dev128364.app180894.NAVIGATION_PAGE");
		}

		if (pageUrl != null && !pageUrl.equals("")) {
			pageUrl = "file:///android_asset/Website81342" + pageUrl;
			webView.loadUrl(pageUrl);
		} else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Website81342_webview_content));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// If a load began before the menu existed, onPageStarted found no item, so the progress
		// view is applied here.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			invalidateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	}
	
	@Override
	public void onDestroy() {
		// webView is null after onRenderProcessGone has already destroyed it.
		if (webView != null) {
			webView.destroy();
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first and only falls back to the activity when there
		// is none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// lastUrl is preferred because after an error the view shows about:blank, and reload would
		// only reload that blank page.
		if (item.getItemId() == R.id.refresh) {
			if (webView != null) {
				if (lastUrl != null) {
					webView.loadUrl(lastUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pauses the WebView, and stopping cookie sync and clearing resumed keep the offline
		// dialog from showing while paused.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only code 1 with a pending prompt; an empty grantResults array counts as denied.
        // The pending pair is cleared after answering so it is not answered twice, and other codes
        // go to super.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			boolean allGranted = true;
			if (grantResults.length > 0) {
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						allGranted = false;
						break;
					}
				}
			} else {
				allGranted = false;
			}
			
			geoCallback.invoke(geoOrigin, allGranted, false);
			geoCallback = null;
			geoOrigin = null;
			return;
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
	
	@Override
	public void onResume() {
		super.onResume();

		// Resumes the WebView, and resumed is set again so the offline dialog may appear.
		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (webView != null) {
			// Pairs with restoreState in onCreate, which runs only when no NAVIGATION_PAGE extra
			// is given.
			webView.saveState(state);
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
		// The layout must contain webView1, which onCreate casts to a WebView.
		setContentView(R.layout.webview_main);
	}
}
