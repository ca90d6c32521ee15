/*
 * Shows a scrolling feed of tweets in a RecyclerView and pages through it with twitter4j Paging:
 * loadMore asks for tweets older than the last row, and refresh asks for tweets newer than the
 * first. Both go through fetchTweets, which hands the credentials, the shared pageTokens map and
 * the Paging to a TweetFetchTask. Results come back through the TweetListener callbacks
 * onTweetsLoaded or onRateLimited. The loading flag allows one fetch at a time and is cleared only
 * by those two callbacks, which also stop the swipe and menu spinners. onCreate must run before
 * any fetch, since it reads the screen and list names from resources, builds the adapter and
 * starts the first load.
 */
package com.mivorio.dev128364.app180894;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;

public class Twitter21171 extends MivorioActivity implements RetryWaitTask.TweetListener
{

    private final int apiVersion = 1;
    private String consumerKey = "YOUR_CONSUMER_KEY"; // Consumer Key used in tweet fetching
    private String consumerSecret = "YOUR_CONSUMER_SECRET"; // Consumer Secret used in tweet fetching
    private String accessToken = ""; // Access token used in tweet fetching
    private String accessTokenSecret = ""; // Access Token Secret used in tweet fetching


    /**
     * These are static, so every instance shares them, and onCreate overwrites them from string
     * resources each time an instance is created.
     */
    private static String screenName = ""; // Twitter screen name
    private static String listName = ""; // Twitter list name
    private static String searchString = ""; // Search string


    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected TweetAdapter adapter;
    private MenuItem refreshMenuItem;
    private SwipeRefreshLayout swipeContainer;
    /**
     * -1 marks that the index has not been looked up yet for this instance.
     */
    int screenIndex = -1;

    /**
     * The map is handed to each TweetFetchTask, and onTweetsLoaded merges returned tokens into it,
     * keeping whichever value was stored first for a key.
     */
    private final ConcurrentHashMap<String, String> pageTokens = new ConcurrentHashMap<>(20);

    /**
     * One helper is shared by all instances for the parent-reachability check.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    // Return the activity's name / title. Used by Analytics in MivorioActivity
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Twitter21171_activity_title);
    }

    // Return the activity's type. Used by Analytics in MivorioActivity
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Twitter";
    }

    // Return whether or not the activity should handle setting the window color to match the theme
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    // Return the string array of parent class names from the resources
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Return whether or not the activity is a detail activity
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    // Return if the parent activity is reachable
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isParentReachable(this, "material");
    }

    // Return whether or not the activity includes the toolbar by default
    @Override
    protected boolean isToolbarEnabled()
    {

        return true;
    }
  

    
    private boolean initialized = false;
    private boolean attached = false;

    /**
     * Guards refresh and loadMore so only one fetch runs at a time. It is set before each fetch
     * and cleared in onTweetsLoaded or onRateLimited, and it is read by the scroll listener and
     * onCreateOptionsMenu.
     */
    boolean loading = false;
    private RetryWaitTask retryTask = null;


    private Intent createShareIntent(int position)
    {
        if (position < 0) return null;
        if (adapter == null) return null;
        if (adapter.getItemCount() == 0) return null;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        Tweet tweet = null;
        try
        {
            tweet = adapter.getItem(position);
        }
        catch (IndexOutOfBoundsException ex)
        {
            // ignored
        }
        if (tweet != null)
        {
            String tweetShareText = "";

            if (tweet.isValid())
            {
                tweetShareText = tweet.getText() + " -- " + tweet.getUserName() + " (@" + tweet.getScreenName() + ")";
            }

            if ( (tweetShareText != null) && !tweetShareText.equals("") )
            {
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, tweetShareText);
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }


    /**
     * The descending flag travels to onTweetsLoaded and tells it to prepend the results rather
     * than append them.
     */
    private void fetchTweets(Paging paging, boolean descending)
    {
        TweetFetchTask tweetFetchTask = new TweetFetchTask(pageTokens, this, consumerKey, consumerSecret, accessToken, accessTokenSecret, paging, descending);
        tweetFetchTask.execute(screenName, listName);
    }


    private Toast toast = null;
    private void startRefreshing()
    {
            if (swipeContainer != null) swipeContainer.setRefreshing(true);
            if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
    }

    private void stopRefreshing()
    {
            if (swipeContainer != null) swipeContainer.setRefreshing(false);
            if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
        // Any pending retry task is also cancelled, so pausing the activity or receiving a result
        // ends a scheduled retry.
        if (retryTask != null)
        {
            retryTask.cancel(true);
            retryTask = null;
        }
    }

    /**
     * Returns a Paging whose max id is one below the oldest shown tweet, so the next page starts
     * just past it; for example, a last id of 500 gives a max id of 499. It returns null when the
     * list is empty or the last tweet is invalid, which is the case on the first load from
     * onCreate.
     */
    private Paging buildOlderPaging()
    {
        Paging paging = null;
        if (adapter != null)
        {
            int last = adapter.getItemCount() - 1;
            if (last >= 0)
            {
                try
                {
                    if (last < adapter.getItemCount())
                    {
                        Tweet tweet = adapter.getItem(last);
                        if (tweet != null && tweet.isValid())
                        {
                            paging = new Paging();
                            paging.setMaxId(tweet.getId() - 1);
                        }
                    }
                }
                catch (ArrayIndexOutOfBoundsException ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        return paging;
    }

    /**
     * Unlike buildOlderPaging, this never returns null. With no valid first tweet, the Paging is
     * left without a since id; with a newest id of 900, the request asks for tweets after 900.
     */
    private Paging buildNewerPaging()
    {
        Paging paging = new Paging();
        if (adapter != null)
        {
            try
            {
                if (adapter.getItemCount() > 0)
                {
                    Tweet tweet = adapter.getItem(0);
                    if (tweet != null && tweet.isValid()) paging.setSinceId(tweet.getId());
                }
            }
            catch (ArrayIndexOutOfBoundsException ex)
            {
                ex.printStackTrace();
            }
        }
        return paging;
    }

    final void refresh()
    {
        // Calls made while a fetch is in flight are ignored. The flag is set before the spinner
        // starts, so a second pull or menu tap cannot start another task.
        if (!loading)
        {
            loading = true;
            startRefreshing();
            fetchTweets(buildNewerPaging(), true);
        }
    }

    final void loadMore()
    {
        if (!loading)
        {
            loading = true;
            startRefreshing();
            fetchTweets(buildOlderPaging(), false);
        }
    }

    /**
     * Reads the stored retry time from private preferences and gives an empty string when none was
     * saved.
     */
    @Override
    public final String getRetryTime()
    {
        String result = "";

        SharedPreferences prefs = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
        if (prefs != null)
        {
            result = prefs.getString("RETRY_TIME", "");
        }

        return result;
    }

    @Override
    public final void saveRetryTime(String value)
    {
        // A null value is ignored, which leaves any earlier stored value in place. commit writes
        // synchronously before returning.
        if (value != null)
        {
            SharedPreferences prefs = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putString("RETRY_TIME", value);
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    public final void onRateLimited(Date retryTime)
    {
        String message;
        // A nonzero difference is shown in minutes, truncated by integer division and raised to at
        // least 1. For example, 150000 ms left shows 2 minutes, and a time already past shows 1.
        // Only an exact zero difference shows the clock time instead.
        long timeLeftMillis = retryTime.getTime() - System.currentTimeMillis();
        if (timeLeftMillis != 0)
        {
            long timeLeftMinutes = timeLeftMillis / 60000;
            if (timeLeftMinutes <= 0) timeLeftMinutes = 1;
            message = getString(R.string.twitter_rate_limit_exceeded_minutes, timeLeftMinutes);
        }
        else
        {
            SimpleDateFormat formatter = new SimpleDateFormat("hh:mm:ss aa");
            formatter.setTimeZone(TimeZone.getDefault());
            message = getString(R.string.twitter_rate_limit_exceeded_time, formatter.format(retryTime));
        }
        Toast toast = Toast.makeText(Twitter21171.this, message, Toast.LENGTH_LONG);
        if (toast != null) toast.show();
        // Ends the fetch so that refresh or loadMore can run again.
        stopRefreshing();
        loading = false;
    }

    @Override
    public final void onTweetsLoaded(List<Tweet> newAdapterItems, HashMap<String, String> newPageTokens, boolean descending, Paging requestedPaging)
    {
        if (adapter != null && newAdapterItems != null)
        {
            // Newer tweets are walked from the end, and each is inserted at index 0, so the batch
            // keeps its order on top. Fetched 105, 104, 103 are inserted as 103, then 104, then
            // 105, and the list reads 105, 104, 103.
            if (descending)
            {
                for (ListIterator<Tweet> iter = newAdapterItems.listIterator(newAdapterItems.size()); iter.hasPrevious(); )
                {
                    Tweet t = iter.previous();
                    // Skips the tweet whose id equals the requested since id, so the current
                    // newest row is not added twice. When requestedPaging is null, no tweet passes
                    // this check.
                    if (t != null && t.isValid() && requestedPaging != null && t.getId() != requestedPaging.getSinceId())
                    {
                        adapter.items.add(0, t);
                        adapter.notifyItemInserted(0);
                    }
                }
            }
            else
            {
                // Older tweets are appended in the order received, without the null and validity
                // checks used for newer ones.
                for (Tweet t : newAdapterItems)
                {
                    adapter.items.add(t);
                    adapter.notifyItemInserted(adapter.getItemCount() - 1);
                }
            }
        }

        if (newPageTokens != null)
        {
            for (Map.Entry<String, String> entry : newPageTokens.entrySet())
            {
                // A key already present keeps its existing value; only new keys are added.
                if (pageTokens.get(entry.getKey()) == null)
                {
                    pageTokens.put(entry.getKey(), entry.getValue());
                }
            }
        }

        retryTask = null;
        stopRefreshing();
        loading = false;
    }


    @Override
    public final void showMessage(String message)
    {
        Toast toast = Toast.makeText(Twitter21171.this, message, Toast.LENGTH_LONG);
        if (toast != null) toast.show();
    }


    @Override
    public boolean onContextItemSelected(final MenuItem menuItem)
    {
        Intent shareIntent;

        // The row position is read from the item's group id. For share, a negative position is
        // passed to the superclass instead.
        int position = menuItem.getGroupId();
        switch (menuItem.getItemId())
        {
            case R.id.share:
                if (position < 0) return super.onContextItemSelected(menuItem);
                shareIntent = createShareIntent(position);
                if (shareIntent != null)
                {
                    try
                    {
                        startActivity(shareIntent);
                    }
                    catch (ActivityNotFoundException ex)
                    {
                        // ignored
                    }
                }
                break;
            case R.id.follow_user:
                adapter.followUser(Twitter21171.this, position, 1);
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Twitter21171_activity_title);
        swipeContainer = ((SwipeRefreshLayout) findViewById(R.id.swipe_container));

        // The screen index is looked up only once per instance.
        if (screenIndex == -1) screenIndex = ContentHelper.getScreenIndex(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        Resources resources = getApplicationContext().getResources();
        if (resources != null)
        {
            // These fill the shared static names before the first fetch below reads them.
            screenName = resources.getString(R.string.Twitter21171_screen_name);
            listName = resources.getString(R.string.Twitter21171_list_name);
            searchString = resources.getString(R.string.Twitter21171_search_string);
        }

        adapter = new TweetAdapter(this, new ArrayList<Tweet>());
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public final void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                final int visibleItemCount = layoutManager.getChildCount();
                final int totalItemCount = layoutManager.getItemCount();
                final int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();
                // More tweets load once the last row is visible. For example, 10 items with first
                // visible position 6 and 4 children gives 6 + 4 >= 10.
                if (!loading && (visibleItemCount + pastVisibleItems) >= totalItemCount)
                {
                    loadMore();
                }
            }
        });

        if (swipeContainer != null)
        {
            swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public final void onRefresh()
                {
                    refresh();
                }
            });
        }

        // This is the first load; with the adapter still empty, buildOlderPaging returns null, so
        // the task receives no paging.
        loadMore();

        final LinearLayout adSpace = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adSpace, AdConfig.AdPosition.NONE, false);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.twitter_list_options_menu, menu);

        refreshMenuItem = menu.findItem(R.id.refresh);
        // The menu can be created after the first fetch has already started, so the spinner is put
        // on the new refresh item.
        if (loading) startRefreshing();

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // When the base class signals a delayed load, the ad is loaded again into the same
        // container used in onCreate.
        LinearLayout adSpace = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adSpace, AdConfig.AdPosition.NONE, false);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.refresh:
                refresh();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onPause()
    {
        super.onPause();

        stopRefreshing(); // Stop the refresh indicator
    }


    // Handle when the activity is resumed
    @Override
    public void onResume()
    {
        super.onResume();
    }


    // Sets "twitter_main" as the content view of the activity
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.twitter_main);
    }
    

    // Handle when the activity is started
    @Override
    public void onStart()
    {
        super.onStart();
    }

    // Handle when the activity is stopped
    @Override
    public void onStop()
    {
        super.onStop();
    }

    // Restores the saved instance state
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Saves the instance state
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }

    // Handle when preparing (updating) the options menu
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

}
