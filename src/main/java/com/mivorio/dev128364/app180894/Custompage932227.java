/*
 * Shows one WebView screen and decides, link by link, whether a URL loads in place or goes to
 * another app. onCreate sets up the WebView and installs two inner clients. PageWebViewClient
 * routes URLs by scheme and records the current and last URL. When the current page fails, it
 * swaps in a blank page and offers a retry dialog. PageChromeClient answers database-quota and
 * geolocation prompts. A geolocation prompt that needs a runtime permission parks its callback and
 * origin in fields until onRequestPermissionsResult answers it under request code 1.
 */
package com.mivorio.dev128364.app180894;

import android.Manifest;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage932227 extends MivorioActivity {
	WebView webView;
	MenuItem refreshItem;
	/**
	 * -1 means "not yet set"; onCreate fills it from ContentHelper only while it is still -1.
	 */
	int screenIndex = -1;
	private int pendingFlag = -1;
	/**
	 * When true, any URL not caught by the earlier scheme checks in handleUrl goes through the
	 * intent branch. When false, sms and smsto go to openExternal and the remaining URLs load in
	 * the WebView, with special handling for about:blank.
	 */
	private boolean handleIntentSchemes = true;
	/**
	 * True between onPageStarted and onPageFinished, so a menu created in the middle of a load
	 * still shows the refresh spinner.
	 */
	private boolean loading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and PageChromeClient denies every
	 * geolocation prompt at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch for five zoom and viewport settings applied together in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Requested together under request code 1, which onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
	/**
	 * True between onResume and onPause; showOfflineDialog skips its dialog while this is false.
	 */
	private boolean resumed;
	/**
	 * Last non-blank URL reported by onPageStarted; the refresh item, the Retry button and the
	 * error filter in showOfflineDialog all rely on it.
	 */
	private String currentUrl;
	/**
	 * Together with geoOrigin, holds a geolocation prompt that is waiting on a runtime permission
	 * result; both are cleared once the result is delivered.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	@SuppressLint("SetJavaScriptEnabled")
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (screenIndex == -1) {
		    screenIndex = ContentHelper.getScreenIndex(this);
		}

		setToolbarTitle(R.string.Custompage932227_activity_title);

		// The CookieSyncManager instance must exist before onResume, onPause and onPageFinished
		// call CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());

		// The field is only read here, so WebView geolocation follows whatever value it holds when
		// onCreate runs.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Web databases are stored under the app's own data directory, built from the package
		// name.
		String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookie acceptance exist only from Lollipop (API 21)
		// on, so older devices skip both.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Built-in zoom is on while the on-screen zoom buttons stay hidden, so zooming is by pinch
		// only.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are not saved by the WebView. They go to any app that can view the URL with
        // its MIME type, and if no app matches, the URL is opened in a browser instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, final String userAgent, String contentDisposition, final String mimeType, long contentLength) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);

                try {
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException anfe) {
                    IntentUtils.openUrlInBrowser(webView.getContext(), url);
                    return;
                }
            }
        });

		String targetPage = "";
		Intent intent = getIntent();
			if(intent != null) {
			targetPage = intent.getStringExtra("com.mivorio.dev128364.app180894.NAVIGATION_PAGE");
		}
		if (targetPage != null && !targetPage.equals("")) {
			//launch static content:
			String url = "file:///android_asset/Custompage932227" + targetPage;
			webView.loadUrl(url);
		} else if (savedInstanceState != null){
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Custompage932227_webview_content));
		}

        // Loads an ad into the content layout at creation; onDelayedAdLoad below repeats the same
        // call.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPosition.NONE, false);

	}

	@Override
	public void onDelayedAdLoad() {
	    super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPosition.NONE, false);

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
        // Goes through reflection so that devices lacking WebView.onResume skip the call without
        // failing.
        callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed  = true;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
	   // Stores WebView history in the bundle so onCreate can hand it back to restoreState when no
	   // navigation extra is given.
	   super.onSaveInstanceState(bundle);
	   if (webView != null) {
		   webView.saveState(bundle);
	   }
	}

    @Override
	public void onPause() {
		super.onPause();
        callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onDestroy() {
	    // webView may already be null here if onRenderProcessGone destroyed it.
	    if (webView != null) {
	        webView.destroy();
	    }
	    super.onDestroy();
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
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so onPageStarted and onPageFinished can swap the item's action view between the
		// spinner and the normal icon.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			// Prefers currentUrl over reload() because after a load error the WebView shows
			// about:blank. onPageStarted never records that page, so currentUrl still holds the
			// failed URL, and reload() would only repeat the blank page.
			if (webView != null) {
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Replaces the refresh item's icon with the progress layout. It does nothing before the menu
	 * exists; onCreateOptionsMenu then applies it if a load is still running.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	@SuppressLint("Override")
    @Override
	protected String getActivityTypeForAnalytics(){
		return "Custom Page";
	}

	@SuppressLint("Override")
    @Override
	protected String getActivityTitleForAnalytics(){
		return getString(R.string.Custompage932227_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

	@SuppressLint("Override")
    @Override
	protected boolean isParentReachable() {
		return helper.isParentReachable(this, "material");
	}

	@SuppressLint("Override")
    @Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes); 
	}

    @SuppressLint("Override")
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back steps through WebView history first; only when there is none left does the activity
	    // handle the key.
	    if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	// Invokes a no-argument WebView method by name, ignoring it if unavailable.
	private void callWebViewMethod(String name) {
        if (webView != null) {
            // All three exceptions are swallowed, including one thrown inside the invoked method,
            // so a failed call leaves the lifecycle method to continue.
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

	/**
	 * Decides, for every navigation, whether the WebView loads the URL (return false) or the app
	 * consumes it (return true). It also records lastUrl so a later about:blank can be redirected
	 * back.
	 */
	final class PageWebViewClient extends WebViewClient {
		/**
		 * Starts empty and is updated by nearly every branch of handleUrl. The about:blank
		 * recovery path reparses it.
		 */
		String lastUrl = "";
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			// Empty or null URLs are consumed so nothing loads.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			Uri uri = Uri.parse(url);
			return handleUrl(view, uri);
		}
		
		/**
		 * The request-based callback from Android N on shares the same routing as the string form.
		 */
		@TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final WebResourceRequest request) {
            Uri uri = request.getUrl();

            return handleUrl(view, uri);
        }
		
		/**
		 * Returns true if the activity started and false on any exception; it shows the toast only
		 * when noAppsMessageId is not 0. handleUrl ignores this result and reports the URL as
		 * consumed either way.
		 */
		private boolean startIntent(String action, Uri uri, int noAppsMessageId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (noAppsMessageId != 0) {
					Toast.makeText(getApplicationContext(), noAppsMessageId, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		/**
		 * Same pattern as startIntent, but the intent comes from IntentUtils.createSmsIntent, and
		 * every failure shows the generic no-app toast.
		 */
		private boolean openExternal(Uri uri, String scheme) {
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

		/**
		 * Checks run in a fixed order: app URIs, tel, sms or smsto (only when intent-scheme
		 * handling is off), mailto, geo, market and vnd.youtube. Each of these is consumed even
		 * when no app can take it. Only after these does the handleIntentSchemes switch choose a
		 * branch.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String uriString = uri.toString();
			if (UriUtils.isAppUri(uri)) {
				if (!IntentUtils.openAppUri(Custompage932227.this, uri)) {
					Toast.makeText(getApplicationContext(), 
							getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), 
							Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			if ("tel".equals(scheme)) {
				startIntent(Intent.ACTION_DIAL, UriHelper.prepareUri(UriUtils.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			if (!handleIntentSchemes && ("sms".equals(scheme)|| "smsto".equals(scheme))) {
				openExternal(UriHelper.prepareUri(uri, 5432), scheme);
				return true;
			} 
			if ("mailto".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} 
			if ("geo".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			// URIs that UriUtils.shouldOpenInWebView accepts load in place. Others are resolved
			// and opened outside the app; an ActivityNotFoundException there only shows a toast.
			// Any other exception falls through to the toasts below, which choose the display
			// form: formatted for in-WebView URIs, the resolved URI if resolution worked, else the
			// raw URI. Every path after the first check returns true.
			if (handleIntentSchemes) {
			    Uri processedUri = null;
				try {
				    if (UriUtils.shouldOpenInWebView(uri)) {
	                    lastUrl = uriString;
	                    return false;
				    }
					processedUri = UriHelper.resolveUri(uri);
					uriString = processedUri.toString();
					try {
						IntentUtils.openUrlInBrowser(view.getContext(), uriString);
					} catch (android.content.ActivityNotFoundException anfe) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = uriString;
					return true;
				} catch (Exception e) {
				}
				if (UriUtils.shouldOpenInWebView(uri)) {
					Toast.makeText(getApplicationContext(), 
							getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), 
							Toast.LENGTH_SHORT).show();
					lastUrl = uriString;
					return true;
				}
				if (processedUri != null) {
					Toast.makeText(getApplicationContext(), 
							getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(processedUri)), 
							Toast.LENGTH_SHORT).show();
					lastUrl = uriString;
					return true;
				}
				Toast.makeText(getApplicationContext(), 
						getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), 
						Toast.LENGTH_SHORT).show();
				lastUrl = uriString;
				return true;
			} else {
				// The webkit asset URL loads without touching lastUrl. For about:blank, if lastUrl
				// used one of the handled schemes, for example "tel:123", that URI is routed again
				// through handleUrl; otherwise lastUrl reloads instead of the blank page.
				if (!"file:///android_asset/webkit/".equals(uriString)) {
					if ("about:blank".equalsIgnoreCase(uriString)) {
						Uri lastUri = Uri.parse(lastUrl);
						if (lastUri != null) {
							String lastUrlScheme = lastUri.getScheme();
							if ("mivorio".equals(lastUrlScheme)|| "tel".equals(lastUrlScheme)|| "mailto".equals(lastUrlScheme)
									|| "geo".equals(lastUrlScheme)|| "market".equals(lastUrlScheme)|| "vnd.youtube".equals(lastUrlScheme)
									|| "sms".equals(lastUrlScheme)|| "smsto".equals(lastUrlScheme)) {
								handleUrl(view, lastUri);
								return true;
							}
						}
						view.loadUrl(lastUrl);
						return true;
					}
					lastUrl = uriString;
					return false;
				} else {
					return false;
				}
			}
		}
		
		/**
		 * Both error callbacks end in showOfflineDialog with the failing URL.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request,
				WebResourceError error) {
			showOfflineDialog(view, request.getUrl().toString());

		}

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showOfflineDialog(view, failingUrl);
        }

        private void showOfflineDialog(final WebView view, String urlString) {
            // Only failures of the page in currentUrl react here; errors for other URLs, such as
            // subresources, return at once.
            if (currentUrl == null || !currentUrl.equals(urlString)) {
                return;
            }
            // The blank page replaces the browser's error page. onPageStarted does not record
            // about:blank, so currentUrl keeps the failed URL for Retry, and onPageFinished clears
            // history so Back does not land on the blank page.
            view.loadUrl("about:blank");
            // The blank page still loads, but the dialog appears only while the activity is
            // resumed and not finishing.
            if (!resumed || isFinishing()) {
                return;
            }
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage932227.this);
            builder.setTitle("No Internet connection");
            builder.setMessage("Please check your connection and try again.");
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

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so that currentUrl keeps pointing at the real page across the
			// blank page shown after an error.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			startRefreshAnimation();
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Ends the loading state, restores the refresh icon, flushes cookies to storage and,
			// after a blank page, clears history.
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
			}
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}
		
		@SuppressLint("NewApi")
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// The crashed WebView is destroyed and the field nulled, which the null checks in the
			// lifecycle and menu code then honour. Returning true tells the framework the app has
			// handled the render-process loss, so the app process is not killed.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;

		}

		@SuppressLint("NewApi")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}


	}
	
	/**
	 * Answers WebView prompts for database quota and geolocation, asking for runtime location
	 * permission when needed.
	 */
	final class PageChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, so an estimate of 5 MB gets a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
			// With geolocation off, every origin is denied and the denial is not remembered.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}
			// If both location permissions are already held, access is granted for this request
			// only (the retain flag is false).
			if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage932227.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					android.support.v4.content.ContextCompat.checkSelfPermission(Custompage932227.this,
							Manifest.permission.ACCESS_COARSE_LOCATION)
							== PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);

			} else {

				// Stored so the dialog listeners or onRequestPermissionsResult can answer this
				// prompt later.
				geoCallback = callback;
				geoOrigin = origin;

				// If a rationale should be shown, OK requests the permissions, while Cancel or
				// dismissing the dialog denies the origin at once. Otherwise the request goes
				// straight out.
				if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage932227.this,
						Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Custompage932227.this,
						Manifest.permission.ACCESS_COARSE_LOCATION)) {
					//Show an explanation to the user *asynchronously* -- don't block
					//this thread waiting for the user's response! After the user sees
					//the explanation, try again to request the permission.

					String message = getString(R.string.location_permission_request);

					DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Custompage932227.this, locationPermissions, 1);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;
							}
						}
					};

					DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							geoCallback.invoke(geoOrigin, false, false);
						}
					};

					new android.support.v7.app.AlertDialog.Builder(Custompage932227.this).setMessage(message)
							.setPositiveButton(android.R.string.ok, onClickListener)
							.setNegativeButton(android.R.string.cancel, onClickListener)
							.setOnCancelListener(onCancelListener)
							.create().show();


                } else {
					// No explanation needed, we can request the permission.

					ActivityCompat.requestPermissions(Custompage932227.this,
							locationPermissions,
							1);
				}
			}
		}

	}

	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// The prompt is granted only if the result array is non-empty and every entry is granted,
		// so an empty array from an interrupted request means denied. Both fields are then cleared
		// so a later result cannot answer the same prompt twice. Any other request code goes to
		// the superclass.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			boolean gotPermission = grantResults.length > 0;
			for (int i : grantResults) {
				if (i != PackageManager.PERMISSION_GRANTED) {
					gotPermission = false;
					break;
				}
			}
			geoCallback.invoke(geoOrigin, gotPermission, false);
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
