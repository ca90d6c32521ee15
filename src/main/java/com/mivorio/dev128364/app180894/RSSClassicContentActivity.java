package com.mivorio.dev128364.app180894;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

/***
 Displays an RSS item's content. The user can swipe left and right to move through
 the items in the RSS feed.
 ***/
public class RSSClassicContentActivity extends RSSContentActivity
{

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.rss_details_main);
	}


	@Override
	protected final ViewPager createPager()
	{
		// The layout must hold a WebViewPager under R.id.pager, or this cast throws.
		return (WebViewPager) findViewById(R.id.pager);
	}


	@Override
	protected final CursorPagerAdapter createAdapter()
	{
		return new FeedPagerAdapter(RSSClassicContentActivity.this, RSSClassicContentActivity.this.getSupportFragmentManager());
	}


	@Override
	protected final int getMenuResId()
	{
		// Get the cursor which connects to the RSS item content
		String url = "";
		Cursor c = pagerAdapter.getCursor();
		// This moves the shared adapter cursor to the current page, so other readers must position
		// it again themselves.
		if (c != null && viewPager != null)
		{
			// get link to current article
			c.moveToPosition(viewPager.getCurrentItem());
			url = c.getString(c.getColumnIndexOrThrow("link"));
		}
		// The menu with refresh is used only when links open in the app and the current item has a
		// link.
		return openLinkInApp && url != null && !url.equals("") ? R.menu.rss_content_options_menu : R.menu.rss_content_options_menu_no_refresh;
	}


	public final class FeedPagerAdapter extends CursorPagerAdapter
	{
		public FeedPagerAdapter(Context context, FragmentManager fragmentManager)
		{
			super(context, fragmentManager);
		}


		@Override
		public final Fragment createFragment(Cursor cursor)
		{
			// Get the text
			String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));

			// Get the url
			String url = cursor.getString(cursor.getColumnIndexOrThrow("link"));

			// Get the content text
			String content = RSSClassicContentActivity.getContentText(cursor);

			// Get the relative date
			String relDate = "";
			String pubDate = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
			if (pubDate != null && !pubDate.equals(""))
			{
				Date postDate = DateParser.parse(pubDate);
				Date now = new Date();
				// relDate stays empty when pubdate is missing or cannot be parsed.
				relDate = postDate != null ? DateParser.getRelativeDate(postDate, now) : "";
			}

			// Get a new fragment for the item
			return RSSContentFragment.newInstance(title, url, content, relDate, openLinkInApp);
		}
	}


	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

    @Override
    protected boolean isParentReachable() {
        return true;
    }


    @Override
    public String[] getParentClassNamesArray()
    {
        return new String[]{};
    }


    @Override
    protected String getActivityTypeForAnalytics()
	{
		return "RSS Content";
	}
}
