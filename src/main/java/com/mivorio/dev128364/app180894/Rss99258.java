/*
 * Turns RSSActivityBase into a concrete feed screen by returning fixed settings: the feed URL
 * resource, adapter, layout grid, theme, analytics names and navigation classes. onCreate hooks
 * the swipe container's pull gesture to loadFeed(true). The base signals loading through
 * onFeedStarted and onFeedStopped, which set the refresh spinner. Both callbacks skip the work
 * while the swipe field is still null.
 */
package com.mivorio.dev128364.app180894;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;

public class Rss99258 extends RSSActivityBase
{
   /**
    * Null before onCreate assigns it, and left null if the layout has no swipe_container.
    */
   private SwipeRefreshLayout swipeRefreshLayout;
   /**
    * Shared by isMediaSupported and the adapter constructor, keeping the two in agreement.
    */
   private boolean imageEnabled = true;
   /**
    * The base reads SHOW_RSS_CONTENT through getLinkOpenMode.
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
      return getString(R.string.Rss99258_rss_feed_url);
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
      return getString(R.string.Rss99258_activity_title);
   }

   @Override
   protected final void onFeedStopped()
   {
      // Without the null check, a load finishing before the view lookup would throw.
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
    * Static and lazily built, so there is one instance for every Rss99258 activity.
    */
   private static ItemBindingUtilsImpl cachedItemBindingUtils;

   @Override
   public ItemBindingUtils getItemBindingUtils()
   {
      if(null == cachedItemBindingUtils) cachedItemBindingUtils = new ItemBindingUtilsImpl();
      return cachedItemBindingUtils;
   }

   /**
    * Layout numbers consumed by the base: 4 columns, a minimum of 4 spans, at most 4 spans
    * portrait and 5 landscape, and a minimum span size of 180.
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
      // The intent for up navigation names Rss99258 as its target.
      return ContentHelper.createIntent(this, Rss99258.class);
   }

   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.isParentReachable(this, "material");
   }

   @Override
   protected final int getThemeResourceId()
   {
      return R.style.ActivityTheme_Rss99258;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // The lookup follows super.onCreate since the view must already be inflated; if it is
      // absent, the refresh listener is never set.
      setToolbarTitle(R.string.Rss99258_activity_title);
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
      // Inflating before the super call lets the base see these items; its boolean decides whether
      // the menu is displayed.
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
      // swipe_container must exist in rss_main or refreshing by gesture is unavailable.
      setContentView(R.layout.rss_main);
   }}
