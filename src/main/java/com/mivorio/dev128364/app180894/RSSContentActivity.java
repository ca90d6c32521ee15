package com.mivorio.dev128364.app180894;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

/***
 Base class for activities which display the content of RSS items, whether using
 WebView pages or not.
 ***/
public abstract class RSSContentActivity extends MivorioActivity implements LoaderManager.LoaderCallbacks,
        ViewPager.OnPageChangeListener
{
	

	protected ViewPager viewPager;
	protected CursorPagerAdapter pagerAdapter;

	String feedTitle = "";
	boolean openLinkInApp = false;

	private Intent upIntent;

	abstract protected CursorPagerAdapter createAdapter();
	abstract protected ViewPager createPager();
	abstract protected int getMenuResId();


	int selectedPage = -1;

	private boolean suppressAdMob;
	private boolean suppressAds;
	private long channelId = 0;
	private int position = -1;
	private boolean onlyShowFeedItems = false;

	/**
	 * Falls back from content to description to summary. For example, empty content, null
	 * description and summary "x" give "x". An empty summary is returned as "", and only a null is
	 * replaced.
	 */
	protected static String getContentText(Cursor cursor)
	{
		// Get the content
		String contentBody = cursor.getString(cursor.getColumnIndexOrThrow("content"));
		if (contentBody == null || contentBody.equals(""))
			contentBody = cursor.getString(cursor.getColumnIndexOrThrow("description"));

		// Get the summary
		if (contentBody == null || contentBody.equals(""))
			contentBody = cursor.getString(cursor.getColumnIndexOrThrow("summary"));

		// There is still no content, so use an empty string
		if (contentBody == null)
			contentBody = "";

		return contentBody;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return feedTitle;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	public void onClick(View view)
	{
		
	}


	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get the intent with details of which item we need to display
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			// Get the item position and channel
			position = extras.getInt("POSITION", 0);
			// POSITION falls back to 0 and CHANNELID to -1 when an extra is missing. With no
			// extras at all, position stays -1 and channelId stays 0.
			channelId = extras.getLong("CHANNELID", -1);

			// Get the Activity title
			feedTitle = extras.getString("FEED_LIST_ACTIVITY_TITLE");

			// Get open link in app setting
			openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
			suppressAdMob = extras.getBoolean("SUPPRESS_ADMOB", false);
			suppressAds = extras.getBoolean("SUPPRESS_ADS", false);
			upIntent = extras.getParcelable("UP_INTENT");
			onlyShowFeedItems = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
		}

		// getString returns null for a missing key, so the title is set to "" for the toolbar and
		// analytics.
		if (feedTitle == null)
			feedTitle = "";

		// Set the Toolbar title
		setToolbarTitle(feedTitle);

		// Instantiate a ViewPager and a PagerAdapter.
		// Set the view pager adapter
		viewPager = createPager();
		// Keeps two pages on each side of the current one alive.
		viewPager.setOffscreenPageLimit(2);
		// The adapter is attached before the loader starts, so onLoadFinished finds pagerAdapter
		// set.
		pagerAdapter = createAdapter();
		viewPager.setAdapter(pagerAdapter);

		// Set the page change listener
		viewPager.setOnPageChangeListener(this);

		// Call the Loader to initialise
		// This loads the RSS feed items
		getSupportLoaderManager().initLoader(1, null, this);

		// Add ads
		if (!suppressAds)
			AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, suppressAdMob);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Get the RSS content for this activity
		String[] projection = {
				"_id",
				"title",
				"summary",
				"description",
				"content",
				"link",
				"media_link",
				"pubdate",
				"_data",
				"thumb"
		};

		// Return a cursor that will load data from the feeds database
		String selection;
		String[] selectionArgs;
		String channelIdString = Long.toString(channelId);
		selection = "channel_id = ?";
		selectionArgs = new String[]{channelIdString};

		// If we're only supposed to show items in the feed and the feed has a recorded refresh date
		// then reduce the content we show only to items in the feed
		if (onlyShowFeedItems)
		{
			// Dates are stored under the channel id as text. With no stored date, every item in
			// the channel is shown.
			SharedPreferences prefs = getSharedPreferences("com.mivorio.dev128364.app180894.RssRefreshDates", Context.MODE_PRIVATE);
			String refreshDate = null;
			if (prefs != null)
				refreshDate = prefs.getString(channelIdString, null);

			if (refreshDate != null)
			{
				// Set the selection string
				selection += " AND last_update >= ?";

				// Set the refresh date
				selectionArgs = new String[]{channelIdString, refreshDate};
			}
		}

		return new CursorLoader(this, FeedContract.Items.CONTENT_URI, projection, selection, selectionArgs, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the options menu and add the share item
		getMenuInflater().inflate(getMenuResId(), menu);
		// Added after inflating so the share item appears whichever menu getMenuResId picks.
		MenuItem item = menu.add(Menu.NONE, R.id.share, 0, R.string.options_menu_share);
		if (item != null) {
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Add ads to layout
		if (!suppressAds)
			AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE, suppressAdMob);
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onLoadFinished(Loader loader, Object data)
	{
		Cursor cursor = (Cursor) data;
		// Swap in the cursor to display this new data
		if (loader.getId() == 1)
		{
			if (pagerAdapter != null)
				pagerAdapter.swapCursor(cursor);

			if (viewPager != null)
				viewPager.setCurrentItem(position, false);
		}
	}

	@Override
	public void onLoaderReset(Loader loader)
	{
		// Stop using the cursor (via the adapter). This clears out our reference to
		// the cursor.
		pagerAdapter.swapCursor(null);
	}


	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		
	}


	@Override
	public final void onPageSelected(int position)
	{
		
	}


	@Override
	public final void onPageScrollStateChanged(int state)
	{
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		// A menu item has been selected, determine which it is
		// and perform the relevant action
		int menuID = menuItem.getItemId();
		// Home goes to UP_INTENT when the caller supplied one, and otherwise gets the default
		// handling.
		if (menuID == android.R.id.home && upIntent != null) {
			IntentLauncher.launch(this, upIntent);
			return true;
		}
		if (menuID != R.id.share)
			return super.onOptionsItemSelected(menuItem);

		int current = viewPager.getCurrentItem();
		Intent intent = null;

		// Get the cursor which connects to the RSS item content
		Cursor c = pagerAdapter.getCursor();
		// An empty or missing cursor leaves intent null, so nothing is started.
		if (current >= 0 && c != null && c.getCount() > 0)
		{
			c.moveToPosition(current);
			String curTitle = c.getString(c.getColumnIndexOrThrow("title"));
			String curLink = c.getString(c.getColumnIndexOrThrow("link"));
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			String linkText = String.valueOf(curTitle);
			if (!linkText.equals(""))
				linkText += ": ";
			linkText += curLink;
			intent.putExtra(Intent.EXTRA_TEXT, linkText);
		}
		if (intent != null)
			startActivity(intent);

		// Share is always consumed here, even when nothing was sent.
		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}
}
