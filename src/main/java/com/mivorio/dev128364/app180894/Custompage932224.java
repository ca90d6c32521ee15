/*
 * Hosts one WebView page that loads either a bundled asset named by an intent extra, a restored
 * saved state or a configured start URL. CustomWebViewClient routes every navigation through
 * handleUri, which hands tel, mailto, geo, market, vnd.youtube, sms and app links to other
 * activities and decides whether web links stay in the view or open in a browser. The lastUrl
 * field records each routing decision so that a later about:blank load can replay it.
 * CustomChromeClient gates page geolocation on runtime location permissions, parking the WebView
 * callback in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult answers it.
 * The loading flag and refreshItem keep a progress spinner on the refresh menu item in step with
 * page loads.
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
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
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

public class Custompage932224 extends MivorioActivity {

	/**
	 * Static, so it is shared by every instance of this activity; here it is only used to answer
	 * isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	@Override
	public String[] getParentClassNamesArray() {
		// Classes of parent Activity.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * onRequestPermissionsResult matches this code; results for any other code go to the
	 * superclass.
	 */
	private static final int REQUEST_ID_FOR_LOCATION = 1;

	/**
	 * Both permissions are requested together, and a grant needs every entry in the result to be
	 * granted.
	 */
	private static String[] LOCATION_PERMISSIONS = new String[]{
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * Null before onCreate and again after onRenderProcessGone drops it, which is why the menu,
	 * key and lifecycle methods check it first.
	 */
	WebView webView;

	/**
	 * Last URL whose load started, excluding about:blank. Refresh, load-error matching and the
	 * Retry button all use it.
	 */
	private String currentUrl;
	/**
	 * True only between onResume and onPause; handleLoadError uses it to decide whether the error
	 * dialog may be shown.
	 */
	private boolean activityResumed;

	int screenIndex = -1;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, so spinner updates before that are
	 * skipped.
	 */
	MenuItem refreshItem;

	private int scrollPosition = -1;
	/**
	 * While true, sms and smsto links skip openExternalIntent and reach the block that either
	 * keeps the link in the WebView or opens it in a browser. That block always returns, so the
	 * about:blank replay in handleUri runs only when this is false.
	 */
	private boolean externalHandling = true;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu created mid-load can show the
	 * spinner at once.
	 */
	private boolean loading = false;
	/**
	 * When false, onCreate leaves WebView geolocation off, and every page prompt is denied
	 * immediately.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the five zoom and viewport settings applied in onCreate.
	 */
	private boolean zoomEnabled = true;
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Calls a public no-argument WebView method looked up by name. onPause and onResume use it for
	 * the matching WebView calls.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			// Failures are ignored: the method may not be available on this platform
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage932224_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	final class CustomWebViewClient extends WebViewClient {

		/**
		 * Starts empty and is updated by each routing decision. The about:blank branch parses it
		 * to know what to replay.
		 */
		String lastUrl = "";

		/**
		 * Returns true when the app has consumed the navigation and false to let the WebView load
		 * it. The checks run in a fixed order: app URIs first, then the special schemes, then
		 * external web handling, then the asset and about:blank cases.
		 */
		private boolean handleUri(WebView view, Uri uri) {

			String url = uri.toString();
			String scheme = uri.getScheme();

			final String PROTO_MIVORIO = "mivorio";

			String mivorioUrl = null;
			Uri mivorioUri = null;

			// App URIs are always consumed, even when opening them fails; the failure only
			// produces a toast.
			if (UriUtils.isAppUri(uri)) {
				if (!IntentUtils.openAppUri(Custompage932224.this, uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			// Phone links always open the dialer, whatever externalHandling says.
			if ("tel".equals(scheme)) {
				// Phone number links Android event
				Uri telUri = UriHelper.prepareUri(UriUtils.normalizeTelUri(uri), 5432);
				openWithAction(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
				return true;
			}
			if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// SMS handled in app
				Uri smsUri = UriHelper.prepareUri(uri, 5432);
				openExternalIntent(smsUri, scheme);
				return true;
			}
			if ("mailto".equals(scheme)) {
				// Email links Android event
				Uri mailUri = UriHelper.prepareUri(uri, 5418);
				openWithAction(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
				// Send user to the Maps application
				Uri mapUri = UriHelper.prepareUri(uri, 5418);
				openWithAction(Intent.ACTION_VIEW, mapUri, R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				Uri marketUri = UriHelper.prepareUri(uri, 5432);
				openWithAction(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				Uri youtubeUri = UriHelper.prepareUri(uri, 5383);
				openWithAction(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
				return true;
			}
			if (externalHandling) {
				try {
					// If UriUtils says the link belongs in the WebView, returning false lets the
					// view load it itself.
					if (UriUtils.shouldOpenInWebView(uri)) {
						lastUrl = url;
						return false;
					}
					// External web view
					mivorioUri = UriHelper.resolveUri(uri);
					mivorioUrl = mivorioUri.toString();

					// A missing browser is caught here, so the method still returns true and
					// records the resolved URL.
					try {
						IntentUtils.openUrlInBrowser(view.getContext(), mivorioUrl);
					}
					catch (ActivityNotFoundException anfe) {
						// Add toast with error message
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = mivorioUrl;
					return true;
				} catch (Exception e) {
					// Report the link that could not be opened
					if (UriUtils.shouldOpenInWebView(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					} else if (mivorioUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(mivorioUri)), Toast.LENGTH_SHORT).show();
						lastUrl = mivorioUrl;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
					return true;
				}
			}
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}
			// Replays the previous decision when the page navigates to about:blank. For example,
			// after a tel link sets lastUrl to a tel URI, the tel scheme matches and handleUri
			// dispatches it again. If lastUrl was an http page, that page is loaded back into the
			// view instead.
			if ("about:blank".equalsIgnoreCase(url)) {
				// First check last url scheme
				Uri lastUri = Uri.parse(lastUrl);
				boolean redirectionNecessary = (lastUri != null) && (
						   PROTO_MIVORIO.equals(lastUri.getScheme()) // Mivorio event handling
						|| "tel".equals(lastUri.getScheme()) // Phone number links handling
						|| "mailto".equals(lastUri.getScheme()) // Email links handling
						|| "geo".equals(lastUri.getScheme()) // Map location links handling
						|| "market".equals(lastUri.getScheme()) // Google Play links handling
						|| "vnd.youtube".equals(lastUri.getScheme()) // YouTube links and app handling
						|| "sms".equals(lastUri.getScheme())
						|| "smsto".equals(lastUri.getScheme())
						);
				if (redirectionNecessary) {
					 handleUri(view, lastUri);
				}
				else {
					view.loadUrl(lastUrl);
				}

				return true;
			}

			lastUrl = url;
			return false;
		}

		/**
		 * Used from API 24 on; it takes the Uri straight from the request.
		 */
		@Override
		@TargetApi(android.os.Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {

			return handleUri(webView, request.getUrl());
		}

		/**
		 * Older overload. A null or empty URL is consumed so nothing loads, and lastUrl is set to
		 * that same value.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			
			return handleUri(webView, Uri.parse(url));
			
		}

		@Override
		public void onLoadResource(WebView webView, String url) {
		}

		/**
		 * Clears the spinner and syncs cookies. When the finished page is about:blank, it clears
		 * the whole back history so the back key cannot return to the blank page.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
			}

			CookieSyncManager.getInstance().sync();

			// After page load -> clear webview history item
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		/**
		 * Skipping about:blank keeps currentUrl on the real page, so Refresh and Retry reload what
		 * failed rather than the blank placeholder.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			
			// About:blank is not processed
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			
			loading = true;
			refreshMenuItem();
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Drop the WebView whose renderer is gone and report the crash as handled
			if (webView != null) {
				// Afterwards the field is null, so refresh, back-key and onDestroy handling skip
				// the view.
				webView.destroy();
				webView = null;
			}
			
			return true;
		}
		
		/**
		 * Both error callbacks, the legacy one and the API 24 request-based one, funnel into
		 * handleLoadError with the failing URL.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			handleLoadError(view, failingUrl);
		}

		@TargetApi(android.os.Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			handleLoadError(view, request.getUrl().toString());
		}

		/**
		 * Reacts only when the failing URL equals currentUrl, so errors on subresources are
		 * ignored. Loading about:blank replaces the error page without changing currentUrl, and
		 * Retry then reloads the page that failed.
		 */
		private void handleLoadError(final WebView view, String failingUrl) {
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				// The dialog is shown only while the activity is in the foreground and not
				// finishing; otherwise the view is just blanked.
				if (activityResumed && !isFinishing()) {
					AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(Custompage932224.this);
					alertDlgBuilder.setTitle("No Internet connection");
					alertDlgBuilder.setMessage("Please check your connection and try again.");
					alertDlgBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					alertDlgBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					AlertDialog alertDialog = alertDlgBuilder.create();
					alertDialog.show();
				}
			}
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url){
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * lastUrl is set before the attempt, so an about:blank replay still sees the sms scheme
		 * even if starting the activity fails.
		 */
		private boolean openExternalIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent i = IntentUtils.createSmsIntent(uri, scheme);
				startActivity(i);
				return true;
			} 
			catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Records lastUrl, then starts an activity for the action and URI. A resource id of 0
		 * suppresses the failure toast; every caller here passes a real message.
		 */
		private boolean openWithAction(String action, Uri uri, int errorToastStringResource) {
			lastUrl = uri.toString();
			try {
				Intent i = new Intent(action, uri);
				startActivity(i);
				return true;
			} 
			catch (Exception e) {
				if(errorToastStringResource != 0) {
					Toast.makeText(getApplicationContext(), errorToastStringResource, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}
	}

	final class CustomChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the requested estimate; for example, an estimate of 5 MB becomes a 10
			// MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		/**
		 * Grants at once when both location permissions are held. Otherwise it parks the callback
		 * and either requests the permissions or first shows a rationale dialog. The answer
		 * reaches the page later, through onRequestPermissionsResult or the dialog's deny paths.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
											final GeolocationPermissions.Callback callback) {

			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Custompage932224.this,
						Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Custompage932224.this,
								Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

					// The arguments are origin, allow and retain; false means the decision is not
					// remembered for later requests.
					callback.invoke(origin, true, false);
				}
				else {
					// Stored before asking so onRequestPermissionsResult can reply to the same
					// page origin.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// Should we show an explanation?
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage932224.this,
							Manifest.permission.ACCESS_FINE_LOCATION) &&
							!ActivityCompat.shouldShowRequestPermissionRationale(Custompage932224.this,
									Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// request the permission.
						ActivityCompat.requestPermissions(Custompage932224.this, LOCATION_PERMISSIONS, REQUEST_ID_FOR_LOCATION);
					} else {
						// Show an explanation to the user *asynchronously* -- don't block
						// this thread waiting for the user's response! After the user
						// sees the explanation, try again to request the permission.
						String txt = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which){
									case DialogInterface.BUTTON_POSITIVE:
										//Yes button clicked
										ActivityCompat.requestPermissions(Custompage932224.this, LOCATION_PERMISSIONS, REQUEST_ID_FOR_LOCATION);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										//No button clicked
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};

						// Dismissing the rationale dialog with back or an outside tap counts as a
						// denial.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};

						AlertDialog.Builder builder = new AlertDialog.Builder(Custompage932224.this);
						builder.setMessage(txt)
								.setPositiveButton(android.R.string.ok, dialogClickListener)
								.setNegativeButton(android.R.string.cancel, dialogClickListener)
								.setOnCancelListener(cancelListener)
								.create().show();
					}
				}
			}
			else {
				// With geolocation disabled, every request is denied without asking the user.
				callback.invoke(origin, false, false);
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// -1 marks the screen index as not yet looked up.
		if (screenIndex == -1) {
			screenIndex = ContentHelper.getScreenIndex(this);
		}

		setToolbarTitle(R.string.Custompage932224_activity_title);
		// The instance must exist before onPageFinished, onPause and onResume call
		// CookieSyncManager.getInstance.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new CustomChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		CustomWebViewClient customWebViewClient = new CustomWebViewClient();
		webView.setWebViewClient(customWebViewClient);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web databases are stored under this app's own data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// From Lollipop on, mixed content is allowed in compatibility mode, and third-party
		// cookies are accepted for this view.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager cookieManager = android.webkit.CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// On-screen zoom buttons stay hidden, so zooming is done only by pinch while zoomEnabled
		// is true.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads first try a VIEW intent carrying the URL and its MIME type. If no activity
		// handles it, the URL is opened in a browser instead.
		webView.setDownloadListener(new DownloadListener() {
		
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				 Intent i = new Intent(Intent.ACTION_VIEW);
				    i.setDataAndType(Uri.parse(url), mimetype);
				    try {
				    	Custompage932224.this.startActivity(i);
					} catch (ActivityNotFoundException anfe) {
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
			String url = "file:///android_asset/Custompage932224" + navigationPage;
			webView.loadUrl(url);
		}
		else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			}
			else {
				webView.loadUrl(getString(R.string.Custompage932224_webview_content));
			}
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// If a load is already in progress when the menu is built, the spinner is shown at once.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			refreshMenuItem();
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Replaces the refresh icon with a progress layout; onPageFinished restores it by setting a
	 * null action view.
	 */
	protected final void refreshMenuItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Prefers currentUrl over reload(). After an error the view holds about:blank, and
			// reload() would only reload that blank page.
			case R.id.refresh:
				if (webView != null) {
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history; the activity handles the key only when there is no
		// page to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		if (webView != null) {
			webView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses the view, stops cookie syncing and marks the activity as not resumed, so later
		// load errors raise no dialog.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		activityResumed = false;
	}

	/**
	 * A grant needs a non-empty result array in which every entry is granted. For example,
	 * [GRANTED, DENIED] denies, and an empty array, as from an interrupted request, also denies.
	 * The pending pair is then cleared, so a later result with nothing pending goes to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_ID_FOR_LOCATION: {
				if (pendingGeoCallback != null && pendingGeoOrigin != null) {
					boolean granted = false;
					if (grantResults.length > 0) {
						granted = true;
						for (int result : grantResults)
						{
							if (result != PackageManager.PERMISSION_GRANTED)
							{
								granted = false;
							}
						}
					}

					pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
				} else {
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Mirrors onPause: resumes the view, restarts cookie syncing and re-enables the error
		// dialog.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		activityResumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// The saved WebView state is restored in onCreate only when no navigation extra is
			// given.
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

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		// Repeats the ad request from onCreate into the same layout.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, false);
	}
}
