/*
 * Sets up one RSS feed screen on top of RSSActivityBase, which calls the overrides here for the
 * feed URL, list adapter, grid numbers, theme, analytics strings and navigation targets. onCreate
 * finds the swipe container and makes a pull gesture call loadFeed(true). The base then reports
 * progress through onFeedStarted and onFeedStopped, which turn the spinner on and off. The swipe
 * field is null until onCreate runs, so both callbacks check it first.
 */
package com.mivorio.dev128364.app180894;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;

public class Rss99256 extends RSSActivityBase
{
   /**
    * Stays null before onCreate, and also afterwards if the layout has no swipe_container view.
    */
   private SwipeRefreshLayout swipeRefreshLayout;
   /**
    * The same flag feeds isMediaSupported and the adapter, so both agree on whether images are
    * used.
    */
   private boolean imageEnabled = true;
   /**
    * Set to SHOW_RSS_CONTENT; getLinkOpenMode returns this field as is.
    */
   RSSActivityBase.LinkOpenMode linkOpenMode = RSSActivityBase.LinkOpenMode.SHOW_RSS_CONTENT;

        // RSS additions /////////////////////////////////////////////////////////////////

   @Override
   protected final RSSActivityBase.LinkOpenMode getLinkOpenMode()
   {
      return linkOpenMode;
   }

   @Override
   protected final String getFeedUrl()
   {
      return getString(R.string.Rss99256_rss_feed_url);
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
      return getString(R.string.Rss99256_activity_title);
   }

   @Override
   protected final void onFeedStopped()
   {
      // The null check means a stopped-feed report that comes before onCreate finds the view is
      // simply ignored.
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
    * Static, so the first call builds one instance and every Rss99256 object reuses it afterwards.
    */
   private static ItemBindingUtilsImpl cachedItemBindingUtils;

   @Override
   public ItemBindingUtils getItemBindingUtils()
   {
      if(null == cachedItemBindingUtils) cachedItemBindingUtils = new ItemBindingUtilsImpl();
      return cachedItemBindingUtils;
   }

   /**
    * Grid numbers read by the base class: 4 columns, at least 4 spans, at most 4 in portrait and 5
    * in landscape, and a minimum span size of 180.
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
      // Up navigation builds an intent that points back at this same class.
      return ContentHelper.createIntent(this, Rss99256.class);
   }

   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.isParentReachable(this, "material");
   }

   @Override
   protected final int getThemeResourceId()
   {
      return R.style.ActivityTheme_Rss99256;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // The lookup runs only after super.onCreate, so it depends on the content view being set by
      // then; otherwise it returns null and pull to refresh stays off.
      setToolbarTitle(R.string.Rss99256_activity_title);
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
      // Items are inflated before delegating, so the base call sees them, and its result decides
      // whether the menu is shown.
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
      // This layout must contain swipe_container for pull to refresh to work.
      setContentView(R.layout.rss_main);
   }}
