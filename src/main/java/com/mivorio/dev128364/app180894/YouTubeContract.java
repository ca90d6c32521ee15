/*
 * Names the videos content URI inside the feeds provider's authority; the class only holds
 * constants.
 */
package com.mivorio.dev128364.app180894;

import android.net.Uri;

/**
 * The videos of the YouTube lists, kept in the feeds store (FeedProvider) per channel of
 * FeedContract.Channels.
 */
public final class YouTubeContract {

    /**
     * _id, channel_id, video_id, title, summary (the description), pubdate, thumb, position (order in
     * the list), last_update.
     */
    public static final class Videos {
        public static final Uri CONTENT_URI = Uri.parse("content://" + FeedContract.AUTHORITY + "/videos");
    }

    /**
     * Private, so the constants holder is never instantiated.
     */
    private YouTubeContract() {
    }
}
