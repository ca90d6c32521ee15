/*
 * Builds a single RSS feed screen by answering the configuration hooks of RSSActivityBase: feed
 * address, adapter, grid sizes, theme, analytics labels and where up and detail navigation lead.
 * After the base onCreate, the swipe container is looked up and its pull gesture triggers
 * loadFeed(true). Feed start and stop callbacks then drive the spinner. They are no-ops until the
 * swipe field has been filled in.
 */
package com.mivorio.dev128364.app180894;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;

public class Rss99257 extends RSSActivityBase
{
   /**
    * Remains null until onCreate, or for good if rss_main lacks swipe_container.
    */
   private SwipeRefreshLayout swipeRefreshLayout;
   /**
    * Read by both isMediaSupported and createAdapter, so image support stays consistent between
    * them.
    */
   private boolean imageEnabled = true;
   /**
    * SHOW_RSS_CONTENT is handed back unchanged by getLinkOpenMode.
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
      return getString(R.string.Rss99257_rss_feed_url);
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
      return getString(R.string.Rss99257_activity_title);
   }

   @Override
   protected final void onFeedStopped()
   {
      // Guarded so the base can report the end of a load even when no swipe view was found.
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
    * Static field: created lazily on the first getItemBindingUtils call, then shared by all
    * Rss99257 instances.
    */
   private static ItemBindingUtilsImpl cachedItemBindingUtils;

   @Override
   public ItemBindingUtils getItemBindingUtils()
   {
      if(null == cachedItemBindingUtils) cachedItemBindingUtils = new ItemBindingUtilsImpl();
      return cachedItemBindingUtils;
   }

   /**
    * The base class reads these values: 4 columns, a minimum of 4 spans, up to 4 spans in portrait
    * or 5 in landscape, and a minimum span size of 180.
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
      // The up intent targets Rss99257 itself.
      return ContentHelper.createIntent(this, Rss99257.class);
   }

   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.isParentReachable(this, "material");
   }

   @Override
   protected final int getThemeResourceId()
   {
      return R.style.ActivityTheme_Rss99257;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Runs after super.onCreate because the view lookup needs the content view in place; a
      // missing view yields null and disables refresh.
      setToolbarTitle(R.string.Rss99257_activity_title);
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
      // The menu is inflated first, then passed to the base, whose return value controls whether
      // it appears.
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
      // Pull to refresh needs a swipe_container view in rss_main.
      setContentView(R.layout.rss_main);
   }}
