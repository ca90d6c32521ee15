/*
 * Shows a feed item in a WebView built from the fragment's arguments. It either loads the item's
 * URL directly with JavaScript enabled, or renders a small HTML page of the item's title and date
 * followed by its content. In the second case the item URL serves as base URL, so relative links
 * and images in the content resolve against it. The fragment joins the options menu, and the
 * refresh entry reloads whatever the view currently holds.
 */
package com.mivorio.dev128364.app180894;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * One feed item in a web view: its content under its title and date, or its web page when the
 * link opens in the app. The menu's refresh reloads it.
 */
public class RSSContentFragment extends Fragment {

    private WebView webView;

    /**
     * The values travel in the arguments Bundle, so they are still available when the system
     * recreates the fragment.
     */
    public static Fragment newInstance(String title, String url, String content, String relDate, boolean openLinkInApp) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("url", url);
        args.putString("content", content);
        args.putString("relDate", relDate);
        args.putBoolean("openLinkInApp", openLinkInApp);
        Fragment fragment = new RSSContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        webView = (WebView) inflater.inflate(R.layout.rss_content_fragment, container, false);
        // With a WebViewClient set, links the user follows load inside this view instead of being
        // handed to another app.
        webView.setWebViewClient(new WebViewClient());
        Bundle args = getArguments();
        if (args.getBoolean("openLinkInApp")) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(args.getString("url"));
        } else {
            // String.valueOf turns a missing title into the text "null" before encoding. The title
            // and date are escaped as text, while the content is inserted as markup.
            String page = "<html><body><h2>" + TextUtils.htmlEncode(String.valueOf(args.getString("title"))) + "</h2><p><small>"
                    + TextUtils.htmlEncode(args.getString("relDate")) + "</small></p>" + args.getString("content") + "</body></html>";
            webView.loadDataWithBaseURL(args.getString("url"), page, "text/html", "utf-8", null);
        }
        return webView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other fragments that joined the menu also receive this event, so the visibility hint
        // limits the reload to the fragment the user is looking at.
        if (item.getItemId() == R.id.refresh && getUserVisibleHint()) {
            webView.reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
