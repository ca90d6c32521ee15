/*
 * Provides the settings RSSActivityBase asks for to show one RSS feed: URL, adapter, grid layout,
 * theme, analytics labels and navigation targets. It differs from its sibling screens in opening
 * links in the app. onCreate attaches a pull gesture on the swipe container that calls
 * loadFeed(true). The start and stop callbacks from the base then update the spinner, skipping it
 * while no swipe view is known.
 */
package com.mivorio.dev128364.app180894;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;

public class Rss99259 extends RSSActivityBase
{
   /**
    * Null until onCreate looks it up, and null afterwards too if the layout lacks swipe_container.
    */
   private SwipeRefreshLayout swipeRefreshLayout;
   /**
    * isMediaSupported and createAdapter both read this, so they never disagree about images.
    */
   private boolean imageEnabled = true;
   /**
    * OPEN_LINK_IN_APP, unlike SHOW_RSS_CONTENT in the other feed screens; getLinkOpenMode returns
    * it.
    */
   RSSActivityBase.LinkOpenMode linkOpenMode = RSSActivityBase.LinkOpenMode.OPEN_LINK_IN_APP;

        // RSS additions /////////////////////////////////////////////////////////////////

   @Override
   protected final RSSActivityBase.LinkOpenMode getLinkOpenMode()
   {
      return linkOpenMode;
   }

   @Override
   protected final String getFeedUrl()
   {
      return getString(R.string.Rss99259_rss_feed_url);
   }

   @Override
   protected final boolean isMediaSupported()
   {
      return imageEnabled;
   }

   @Override
   protected RecyclerView.Adapter createAdapter()
   {
      return new FeedRecyclerAdapter(this, this, this, imageEnabled, "16:9");
   }

   @Override
   protected final String getAnalyticsType()
   {
      return "RSS";
   }

   @Override
   protected final String getAnalyticsTitle()
   {
      return getString(R.string.Rss99259_activity_title);
   }

   @Override
   protected final void onFeedStopped()
   {
      // A feed stop reported before the view is found is quietly ignored.
      if(null != swipeRefreshLayout) swipeRefreshLayout.setRefreshing(false);
   }

   @Override
   protected final void onFeedStarted()
   {
      if(null != swipeRefreshLayout) swipeRefreshLayout.setRefreshing(true);
   }

   @Override
   protected float getDecorationSize()
   {
      return 4.0f;
   }

   @Override
   protected int getDecorationType()
   {
      return 1;
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   /**
    * Static cache: built on first request, then reused by every Rss99259 instance.
    */
   private static ItemBindingUtilsImpl cachedItemBindingUtils;

   @Override
   public ItemBindingUtils getItemBindingUtils()
   {
      if(null == cachedItemBindingUtils) cachedItemBindingUtils = new ItemBindingUtilsImpl();
      return cachedItemBindingUtils;
   }

   /**
    * The base reads these: 4 columns, at least 4 spans, at most 4 in portrait and 5 in landscape,
    * and a minimum span size of 180.
    */
   @Override
   protected int getLayoutColumns() { return 4;}

   @Override
   protected boolean getLayoutMatchNaturalSpanSize(){ return true; }

   @Override
   protected float getLayoutMaxSpanSize(){ return 0.0f; }

   @Override
   protected int getLayoutMaxSpansLandscape(){ return 5; }

   @Override
   protected int getLayoutMaxSpansPortrait(){ return 4; }

   @Override
   protected float getLayoutMinSpanSize(){ return 180; }

   @Override
   protected int getLayoutMinSpans(){ return 4; }

   @Override
   protected int getLayoutStyle(){ return 0; }

   private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected final Class<?> getDetailActivityClass()
   {
      return RSSClassicContentActivity.class;
   }

   @Override
   protected final Intent getUpIntent()
   {
      // Up navigation returns an intent for Rss99259 itself.
      return ContentHelper.createIntent(this, Rss99259.class);
   }

   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.isParentReachable(this, "material");
   }

   @Override
   protected final int getThemeResourceId()
   {
      return R.style.ActivityTheme_Rss99259;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // This has to follow super.onCreate so the view tree exists; if swipe_container is missing
      // the result is null and no listener is attached.
      setToolbarTitle(R.string.Rss99259_activity_title);
      swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
      if(null != swipeRefreshLayout) swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
         @Override
         public final void onRefresh(){ loadFeed(true); }
      });
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      // Items are added first so the base call works on a filled menu, and its return value
      // decides visibility.
      inflater.inflate(R.menu.rss_list_options_menu, menu);
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
   {
      super.onSaveInstanceState(savedInstanceState);
   }

   @Override
   protected void setContentView()
   {
      // rss_main needs a swipe_container for the refresh gesture.
      setContentView(R.layout.rss_main);
   }}
