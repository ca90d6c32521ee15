package com.mivorio.dev128364.app180894;

import android.Manifest;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

/**
 * Loads one channel's feed per intent and stores the items through the content resolver.
 * IntentService handles intents one at a time on a worker thread.
 */
public class YouTubeService extends IntentService
{
	// Used to track active Service requests: the processed broadcast is
	// only sent once there are no more outstanding requests.
    private static int activeRequests = 0;
	private long channelId = -1;
	private String feedUrl = "";
	private Handler handler = null;

    public YouTubeService ()
    {
        super ("YouTubeService");
    }
	
	private void showToast (String statusMessage)
	{
        // The handler only exists once the service has been created.
		if (handler != null)
			handler.post (new ToastRunnable (statusMessage, getApplicationContext()));
	}

	@Override
	public void onCreate ()
	{
		super.onCreate();
		
		// Created here because onCreate runs on the main thread, so toasts posted from the worker
		// thread in onHandleIntent show on the main thread.
		handler = new Handler();
	}

	@Override
	public void onDestroy ()
	{
		super.onDestroy();
	}
	
	@Override
    protected void onHandleIntent (Intent intent)
	{
        // Bundle the data with this Service call
        final Bundle extras = intent.getExtras();

        // Cleared first so a URL from an earlier request never carries into this one.
        feedUrl = "";
        if (extras != null)
        {
            // Get the details of the channel to fetch
			channelId = extras.getLong ("CHANNEL_ID");
			feedUrl = extras.getString ("URL");
			
			// Send out a broadcast with an intent indicating what we're doing
			Intent loadingIntent = new Intent();
			loadingIntent.setAction ("com.mivorio.dev128364.app180894.intent.action.FEED_STARTING");
			loadingIntent.addCategory (Intent.CATEGORY_DEFAULT);
			loadingIntent.putExtra ("URL", feedUrl);
			loadingIntent.putExtra ("STARTING", true);
			sendBroadcast (loadingIntent);
			
			// Counted after the STARTING broadcast. It is decremented before the deletion below,
			// so FEED_PROCESSED is sent after the old rows are gone.
			++activeRequests;

			// Check to see if we're just trying to add more items to the feed
			// by looking for the NEXT_PAGE extra.
			boolean loadNextPage = extras.getBoolean ("NEXT_PAGE", false);

	    	String now = DateParser.getNowString();
	    	
	    	// Next-page loads keep the earlier refresh time, and the deletion below is also
	    	// skipped for them.
	    	if (!loadNextPage)
	    	{
		    	// Reset the update time for the channel to now before we
				// start reading the data so that when we go to clear old
		    	// items not in the feed the current ones are not removed.
		    	final String channelKey = String.valueOf (channelId);
		    	SharedPreferences prefs = getSharedPreferences ("com.mivorio.dev128364.app180894.YouTubeRefreshDates", Context.MODE_PRIVATE);
		    	if (prefs != null)
		    	{
		    		final SharedPreferences.Editor editor = prefs.edit();
		    		if (editor != null)
		    		{
		    			editor.putString (channelKey, now);
		    			// commit writes synchronously, so the new time is stored before any item
		    			// is loaded.
		    			editor.commit();
		    		}
		    	}
	    	}

			// Now get the data.
			ContentResolver cr = getContentResolver();

			// First check for connectivity
			boolean networkAvailable = ConnectivityUtils.isReachableWithoutNetwork ("http://www.youtube.com/");
			if (!networkAvailable)
			{
				// The network state permission is only looked up once
				if (!ConnectivityUtils.permissionChecked)
				{
					ConnectivityUtils.hasNetworkStatePermission = ConnectivityUtils.hasPermission (getApplicationContext(), Manifest.permission.ACCESS_NETWORK_STATE);
					ConnectivityUtils.permissionChecked = true;
				}
				// Without ACCESS_NETWORK_STATE the fallback always reports no network.
				networkAvailable = ConnectivityUtils.hasNetworkStatePermission && ConnectivityUtils.isNetworkAvailable (this);
			}

			if (networkAvailable)
			{
				// We have connectivity so get all the feed data.
				FeedLoader feedLoader = new FeedLoader (this);
				boolean loaded = false;
				// With an empty URL or no API key nothing is loaded; loaded stays false and the
				// loader's errorMessage is shown.
				if (feedUrl != null && !feedUrl.equals ("") && feedLoader.apiKey != null)
				{
					Uri uri = Uri.parse (feedUrl);
					if (uri != null)
					{
						// The last path segment of the feed URL selects the kind of request
						int requestType = -1;
						// For a URL ending in "/v3/search?q=x" this yields "search"; the query
						// string is ignored.
						String lastPathSegment = uri.getLastPathSegment();
						if (lastPathSegment != null && !lastPathSegment.equals (""))
						{
							if (lastPathSegment.equals ("channels"))
								requestType = 0;
							else if (lastPathSegment.equals ("playlistItems"))
								requestType = 1;
							else if (lastPathSegment.equals ("search"))
								requestType = 2;
						}

						switch (requestType)
						{
							case 0:
								loaded = feedLoader.loadChannels (uri, channelId, cr, loadNextPage);
								break;
							case 1:
								loaded = feedLoader.loadPlaylistItems (uri, channelId, cr, loadNextPage);
								break;
							case 2:
								loaded = feedLoader.loadSearch (uri, channelId, cr, loadNextPage);
								break;
							default:
								// An unrecognised path segment records an error so the toast has a
								// message to show.
								feedLoader.setError (51);
								loaded = false;
								break;
						}
					}
				}

				if (!loaded)
					showToast (feedLoader.errorMessage);
			}
			else
			{
				// We don't have connectivity so report it.
				showToast (this.getString (R.string.no_data_connection));
			}

			--activeRequests;
			
			// If required remove items not in the feed
			if (extras.getBoolean ("REMOVE_ITEMS_NOT_IN_FEED", false) && !loadNextPage)
	    	{
				// Remove all expired items for the channel. Should be just the ones
				// not in the most recent load unless we've had a connectivity issue.
		    	String where = "channel_id= ? AND last_update < ?";

		    	// Rows not updated since the time stored above are removed. This also runs when
		    	// the load failed or there was no network.
		    	String whereArgs[] = new String[] 
	    		{
					String.valueOf (channelId),
		    		now
		    	};

		    	cr.delete (YouTubeContract.Videos.CONTENT_URI, where, whereArgs);
	    	}

            // Report that processing is complete so that the data view
			// can be refreshed if necessary.
            if (activeRequests  == 0)
            {
                Intent processedIntent = new Intent();
                processedIntent.setAction ("com.mivorio.dev128364.app180894.intent.action.FEED_PROCESSED");
                processedIntent.addCategory (Intent.CATEGORY_DEFAULT);
                processedIntent.putExtra ("URL", feedUrl);
                processedIntent.putExtra ("STARTING", false);
                sendBroadcast (processedIntent);
            }
        }
    }

    static final class ToastRunnable implements Runnable
	{
		private final String message;
		private final Context context;

		public ToastRunnable (String message, Context context)
		{
			this.message = message;
			this.context = context.getApplicationContext();
		}

		@Override
		public final void run()
		{
			if (context != null)
			{
				Toast.makeText (context, message, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
