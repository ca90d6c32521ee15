/*
 * Names the content URIs of the feeds provider: a channels table and an items table, both
 * addressed under one authority.
 */
package com.mivorio.dev128364.app180894;

import android.net.Uri;

/**
 * The feeds store (FeedProvider): channels, one per feed URL, and their items.
 */
public final class FeedContract {
    /**
     * Must match the authority the provider is registered under.
     */
    public static final String AUTHORITY = "com.mivorio.dev128364.app180894.feeds";

    /** _id, title, link (the feed URL), last_update. */
    public static final class Channels {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
    }

    /**
     * _id, channel_id, title, summary, description, content, link, media_link, pubdate, _data, thumb,
     * last_update. Listed newest first.
     */
    public static final class Items {
        /**
         * Newest first comes from the provider's default sort by pubdate.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/items");
    }

    private FeedContract() {
    }
}
