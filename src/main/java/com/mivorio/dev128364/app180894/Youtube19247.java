/*
 * Shows one video feed in a grid list, built on YouTubeActivityBase. Its feed URL and title come
 * from resources named after this class, and the layout numbers are fixed. A pull down at the top
 * calls refreshFeed, and a pull up at the bottom calls requestFeed(true, true). onLoadStarted and
 * onLoadFinished turn the refresh indicators on and off, and the bottom one is cleared after a
 * short delay followed by a scroll.
 */
package com.mivorio.dev128364.app180894;

import android.os.Bundle;
import android.support.v4.widget.BottomSwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Youtube19247 extends YouTubeActivityBase
{
	private SwipeRefreshLayout swipeRefreshLayout;
	private BottomSwipeRefreshLayout bottomSwipeRefreshLayout;
	/**
	 * Shared by all instances through a static field, and created lazily on first request.
	 */
	private static VideoItemBinder itemBindingUtils = null;
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	@Override
	protected final String getFeedUrl()
	{
		return getString (R.string.Youtube19247_youtube_feed_url);
	}

	@Override
	protected boolean getHandleCustomWindowColor ()
	{
		return false;
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		setToolbarTitle (R.string.Youtube19247_activity_title);

		// Lookup may return null, and the check then skips the top refresh listener.
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById (R.id.swipe_container);
		if (swipeRefreshLayout != null)
		{
			swipeRefreshLayout.setOnRefreshListener (new SwipeRefreshLayout.OnRefreshListener()
			{
				@Override
				public void onRefresh()
				{
					Youtube19247.this.refreshFeed();
				}
			});
		}

		bottomSwipeRefreshLayout = (BottomSwipeRefreshLayout) findViewById (R.id.bottom_swipe_container);
		if (bottomSwipeRefreshLayout != null)
		{
			bottomSwipeRefreshLayout.setOnBottomRefreshListener (new BottomSwipeRefreshLayout.OnBottomRefreshListener()
			{
				@Override
				public void onBottomRefresh()
				{
					// Bottom pull loads through requestFeed with both flags true, not through
					// refreshFeed.
					Youtube19247.this.requestFeed (true, true);
				}
			});
		}
	}

	@Override
	protected RecyclerView.Adapter createAdapter()
	{
		// Adapter receives this activity and the fixed "16:9" string.
		return new VideoAdapter (this, "16:9");
	}

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString (R.string.Youtube19247_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "YouTube";
    }

	@Override
	protected float getDecorationSize()
	{
    	return 4;
	}

	@Override
	protected int getDecorationType()
	{
		return 1;
	}

	@Override
	public ItemBindingUtils getItemBindingUtils()
	{
		// Lazy creation: the first call stores the binder in the static field, and every later
		// call returns that same object.
		if (itemBindingUtils == null)
		{
			itemBindingUtils = new VideoItemBinder();
		}

		return itemBindingUtils;
	}

	@Override
	protected int getLayoutColumns()
	{
		return 4;
	}

	@Override
	protected boolean getLayoutMatchNaturalSpanSize()
	{
		return true;
	}

	@Override
	protected float getLayoutMaxSpanSize()
	{
		return 0;
	}

	@Override
	protected int getLayoutMaxSpansLandscape()
	{
		return 5;
	}

	@Override
	protected int getLayoutMaxSpansPortrait()
	{
		return 4;
	}

	@Override
	protected float getLayoutMinSpanSize()
	{
		return 180;
	}

	@Override
	protected int getLayoutMinSpans()
	{
		return 4;
	}

	@Override
	protected int getLayoutStyle()
	{
		return 0;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray (R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Passes this activity and "material" to the shared helper.
		return parentChecker.isParentReachable (this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected final void onLoadFinished()
	{
		// Stops the top spinner whether the load came from a top or a bottom pull.
		if (swipeRefreshLayout != null)
			swipeRefreshLayout.setRefreshing (false);

		// If this was a load-more operation hide the bottom indicator
		// and scroll the newly loaded items in.
		if (bottomSwipeRefreshLayout != null && bottomSwipeRefreshLayout.bottomRefreshing)
		{
			if (recyclerView != null)
			{
				// After 350 ms the bottom indicator is hidden and the list moves 64 dp further
				// down.
				recyclerView.postDelayed (new Runnable()
				{
					@Override
					public void run()
					{
						bottomSwipeRefreshLayout.setRefreshing (false);
						recyclerView.smoothScrollBy (0, DisplayUtils.dpToPx (Youtube19247.this, 64));
					}
				}, 350);
			}
		}
	}

	@Override
	protected final void onLoadStarted()
	{
		if (swipeRefreshLayout != null)
			swipeRefreshLayout.setRefreshing (true);
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		// Inflation happens before the super call, whose return value decides the result.
		getMenuInflater().inflate (R.menu.youtube_list_options_menu, menu);
		return super.onCreateOptionsMenu (menu);
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState)
	{
		super.onRestoreInstanceState (savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState (outState);
    }

	@Override
    protected void setContentView()
	{
		// Layout must contain both refresh containers that onCreate looks up by id.
		setContentView (R.layout.youtube_main);
	}
}
