/*
 * Fetches YouTube Data API pages over HTTP and stores each video as a row keyed by channel and
 * video id. loadChannels turns a channels request into a playlistItems request for the uploads
 * playlist. That request and search both end in loadVideos, which upserts rows and saves the next
 * page token and starting position in SharedPreferences. Every method reports failure by returning
 * false with errorMessage set, never by throwing.
 */
package com.mivorio.dev128364.app180894;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

/**
 * Loads the videos of a YouTube Data API v3 request (channels, playlistItems or search) into
 * YouTubeContract.Videos, a page at a time; the next page's token is kept per channel.
 */
public class FeedLoader {

    /** The request is not channels, playlistItems or search. */
    static final int ERROR_UNSUPPORTED_REQUEST = 51;

    public String apiKey;
    public String errorMessage;
    private final Context context;
    /**
     * Keyed by channel id: the key itself holds the next page token, and key + ".next" holds the
     * position the next page starts at.
     */
    private final SharedPreferences pageTokens;

    public FeedLoader(Context context) {
        this.context = context;
        // Appended as the key parameter to every request.
        apiKey = context.getString(R.string.youtube_api_key);
        pageTokens = context.getSharedPreferences("com.mivorio.dev128364.app180894.YouTubePageTokens", Context.MODE_PRIVATE);
    }

    public void setError(int code) {
        // Any other code is shown as "error <code>" inside the general message.
        errorMessage = code == ERROR_UNSUPPORTED_REQUEST ? context.getString(R.string.youtube_error_unsupported_request)
                : context.getString(R.string.youtube_error, "error " + code);
    }

    /** The channel's uploads playlist, as playlistItems. */
    public boolean loadChannels(Uri uri, long channelId, ContentResolver resolver, boolean nextPage) {
        try {
            // The key is added for this request only; clearQuery below drops it, and loadVideos
            // adds it again.
            JSONArray channels = get(uri.buildUpon().appendQueryParameter("key", apiKey).build()).getJSONArray("items");
            // An unknown channel id gives an empty items array, which fails like any other error.
            if (channels.length() == 0) {
                throw new IOException("no such channel");
            }
            String uploads = channels.getJSONObject(0).getJSONObject("contentDetails").getJSONObject("relatedPlaylists").getString("uploads");
            String path = uri.getPath();
            // Keeps the path up to its last slash and swaps the final segment, so a path ending in
            // /v3/channels becomes /v3/playlistItems, with only part, playlistId and maxResults as
            // its query.
            Uri.Builder playlist = uri.buildUpon().clearQuery().path(path.substring(0, path.lastIndexOf('/') + 1) + "playlistItems")
                    .appendQueryParameter("part", "snippet").appendQueryParameter("playlistId", uploads);
            if (uri.getQueryParameter("maxResults") != null) {
                playlist.appendQueryParameter("maxResults", uri.getQueryParameter("maxResults"));
            }
            return loadPlaylistItems(playlist.build(), channelId, resolver, nextPage);
        } catch (IOException | JSONException e) {
            return failed(e);
        }
    }

    public boolean loadPlaylistItems(Uri uri, long channelId, ContentResolver resolver, boolean nextPage) {
        return loadVideos(uri, channelId, resolver, nextPage, false);
    }

    public boolean loadSearch(Uri uri, long channelId, ContentResolver resolver, boolean nextPage) {
        return loadVideos(uri, channelId, resolver, nextPage, true);
    }

    private boolean loadVideos(Uri uri, long channelId, ContentResolver resolver, boolean nextPage, boolean search) {
        String channelKey = String.valueOf(channelId);
        Uri.Builder request = uri.buildUpon().appendQueryParameter("key", apiKey);
        int position = 0;
        if (nextPage) {
            String token = pageTokens.getString(channelKey, null);
            if (token == null) {
                // The last page is already shown.
                return true;
            }
            request.appendQueryParameter("pageToken", token);
            // The next page continues the numbering where the previous page stopped.
            position = pageTokens.getInt(channelKey + ".next", 0);
        }
        try {
            JSONObject page = get(request.build());
            // Rows keep the time of the refresh that loaded the first page, which the service
            // compares when it removes what is no longer in the feed.
            String refreshed = context.getSharedPreferences("com.mivorio.dev128364.app180894.YouTubeRefreshDates", Context.MODE_PRIVATE)
                    .getString(channelKey, DateParser.getNowString());
            JSONArray items = page.getJSONArray("items");
            if (!nextPage) {
                // The first page goes above the videos stored before, which keep their order below it.
                Cursor stored = resolver.query(YouTubeContract.Videos.CONTENT_URI, new String[] { "MIN(position)" }, "channel_id = ?", new String[] { channelKey }, null);
                // MIN always returns one row; with stored positions starting at 0 and a page of 50
                // items, the new page takes positions -50 to -1.
                position = stored.moveToFirst() ? stored.getInt(0) - items.length() : 0;
                stored.close();
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                JSONObject snippet = item.getJSONObject("snippet");
                // Search results can be channels or playlists, which have no videoId; these are
                // skipped without using up a position. Playlist items always carry the id in
                // resourceId.
                String videoId = search ? item.getJSONObject("id").optString("videoId", null) : snippet.getJSONObject("resourceId").getString("videoId");
                if (videoId == null) {
                    continue;
                }
                ContentValues video = new ContentValues();
                video.put("channel_id", channelId);
                video.put("video_id", videoId);
                video.put("title", snippet.optString("title"));
                video.put("summary", snippet.optString("description"));
                Date published = DateParser.parse(snippet.optString("publishedAt"));
                // A parsable date is stored in the sortable stored form; otherwise the raw text is
                // kept.
                video.put("pubdate", published != null ? DateParser.toStoredString(published) : snippet.optString("publishedAt"));
                JSONObject thumbnails = snippet.optJSONObject("thumbnails");
                // Prefers the medium thumbnail, then default; if neither exists, thumb is null.
                JSONObject thumb = thumbnails == null ? null : thumbnails.has("medium") ? thumbnails.getJSONObject("medium") : thumbnails.optJSONObject("default");
                video.put("thumb", thumb == null ? null : thumb.getString("url"));
                video.put("position", position++);
                video.put("last_update", refreshed);
                String[] sameVideo = { channelKey, videoId };
                // Updates the existing row for this channel and video and inserts only when none
                // matched, so reloading a page never duplicates a video.
                if (resolver.update(YouTubeContract.Videos.CONTENT_URI, video, "channel_id = ? AND video_id = ?", sameVideo) == 0) {
                    resolver.insert(YouTubeContract.Videos.CONTENT_URI, video);
                }
            }
            // A missing nextPageToken stores null, which removes the key, so the next nextPage
            // call returns at once. In the example above, .next becomes 0.
            pageTokens.edit().putString(channelKey, page.optString("nextPageToken", null)).putInt(channelKey + ".next", position).apply();
            return true;
        } catch (IOException | JSONException e) {
            return failed(e);
        }
    }

    private boolean failed(Exception e) {
        // The exception's message fills the general error text.
        errorMessage = context.getString(R.string.youtube_error, e.getMessage());
        return false;
    }

    private JSONObject get(Uri uri) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(60000);
        try {
            // Any status other than 200 is an error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            // The whole body is read into memory and decoded as UTF-8.
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            // Runs whether the request succeeded or threw.
            connection.disconnect();
        }
    }
}
