/*
 * Handles each intent on the IntentService worker thread, one at a time. It broadcasts the start,
 * records the refresh time for the channel, then downloads the feed and pull-parses it into one
 * ContentValues per item. Each item is upserted, keyed by channel and link, and items the feed no
 * longer lists are optionally deleted before completion is broadcast. readFeed walks the XML
 * events: readItemTag fills columns from the child tags of an item, and finishItem derives the
 * description and summary at its end tag. Download and parse failures are only logged, so those
 * failures still end with the processed broadcast.
 */
package com.mivorio.dev128364.app180894;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Loads one feed (RSS 2.0 or Atom) per intent and stores its items for the channel through
 * FeedContract, announcing the load with the FEED_STARTING and FEED_PROCESSED broadcasts.
 */
public class RssService extends IntentService {

    /**
     * Any tag in this namespace counts as a media tag, whatever its local name.
     */
    private static final String MEDIA_NS = "http://search.yahoo.com/mrss/";
    private static final String CONTENT_NS = "http://purl.org/rss/1.0/modules/content/";

    public RssService() {
        super("RssService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String feedUrl = intent.getStringExtra("URL");
        // Defaults to -1 when the extra is missing, and the items are then stored under that id.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        boolean mediaSupport = intent.getBooleanExtra("MEDIA_SUPPORT", false);
        sendFeedBroadcast("com.mivorio.dev128364.app180894.intent.action.FEED_STARTING", feedUrl, true);

        // One timestamp serves as the refresh date, as every item's last_update and as the
        // deletion cutoff, so rows written in this run carry exactly that value and are not older
        // than it.
        String now = DateParser.getNowString();
        // commit writes synchronously. Because it runs before the download, the refresh date is
        // recorded even when loading then fails.
        getSharedPreferences("com.mivorio.dev128364.app180894.RssRefreshDates", Context.MODE_PRIVATE)
                .edit().putString(String.valueOf(channelId), now).commit();

        try {
            List<ContentValues> items = readFeed(feedUrl, mediaSupport);
            ContentResolver resolver = getContentResolver();
            for (ContentValues item : items) {
                item.put("channel_id", channelId);
                item.put("last_update", now);
                // The update runs first and the insert happens only when no row matched, so a link
                // already stored for this channel is refreshed in place rather than stored twice.
                String[] sameItem = { String.valueOf(channelId), item.getAsString("link") };
                if (resolver.update(FeedContract.Items.CONTENT_URI, item, "channel_id = ? AND link = ?", sameItem) == 0) {
                    resolver.insert(FeedContract.Items.CONTENT_URI, item);
                }
            }
            // Rows of this channel whose last_update is older than this run did not appear in the
            // feed. They are deleted only when the intent asks for it, and only after every item
            // was written without an exception.
            if (intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false)) {
                resolver.delete(FeedContract.Items.CONTENT_URI, "channel_id = ? AND last_update < ?",
                        new String[] { String.valueOf(channelId), now });
            }
        } catch (IOException | XmlPullParserException e) {
            Log.w("RssService", "could not load " + feedUrl, e);
        }

        sendFeedBroadcast("com.mivorio.dev128364.app180894.intent.action.FEED_PROCESSED", feedUrl, false);
    }

    private void sendFeedBroadcast(String action, String feedUrl, boolean starting) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("URL", feedUrl);
        broadcast.putExtra("STARTING", starting);
        sendBroadcast(broadcast);
    }

    /** The items of an RSS 2.0 or Atom feed, as the columns of FeedContract.Items. */
    private static List<ContentValues> readFeed(String feedUrl, boolean mediaSupport) throws IOException, XmlPullParserException {
        // Allows 30 seconds to connect and 60 seconds between reads; a timeout throws an
        // IOException, which ends in the log in onHandleIntent.
        HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(60000);
        List<ContentValues> items = new ArrayList<>();
        try (InputStream in = connection.getInputStream()) {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing on, getName returns the local name and getNamespace the
            // URI, which readItemTag needs to recognise content:encoded and media tags.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser detect the encoding from the XML declaration.
            parser.setInput(in, null);
            ContentValues item = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String name = parser.getName();
                // The end of an item or entry finishes and keeps it. Start tags outside an item,
                // such as the channel's own title, are skipped because item is null.
                if (event == XmlPullParser.END_TAG && ("item".equals(name) || "entry".equals(name))) {
                    finishItem(item);
                    items.add(item);
                    item = null;
                } else if (event != XmlPullParser.START_TAG) {
                    continue;
                } else if ("item".equals(name) || "entry".equals(name)) {
                    item = new ContentValues();
                } else if (item != null) {
                    readItemTag(parser, item, mediaSupport);
                }
            }
        } finally {
            connection.disconnect();
        }
        return items;
    }

    /**
     * Reads one child start tag of an item. Tags read through nextText are consumed up to their
     * end tag; any other tag leaves the parser at its start, so the loop in readFeed goes on to
     * visit its children too.
     */
    private static void readItemTag(XmlPullParser parser, ContentValues item, boolean mediaSupport) throws IOException, XmlPullParserException {
        String name = parser.getName();
        String namespace = parser.getNamespace();
        String url = parser.getAttributeValue(null, "url");
        String type = parser.getAttributeValue(null, "type");
        // Media-namespace tags and enclosures store something only when mediaSupport is on. A
        // thumbnail sets thumb; any other such tag with a url sets media_link, and also thumb when
        // it is an image. Example: an enclosure with url a.jpg and type image/jpeg sets both
        // media_link and thumb to a.jpg.
        if (MEDIA_NS.equals(namespace) || "enclosure".equals(name)) {
            if (mediaSupport && "thumbnail".equals(name)) {
                item.put("thumb", url);
            } else if (mediaSupport && url != null) {
                item.put("media_link", url);
                if ((type != null && type.startsWith("image/")) || "image".equals(parser.getAttributeValue(null, "medium"))) {
                    item.put("thumb", url);
                }
            }
        } else if ("link".equals(name) && parser.getAttributeValue(null, "href") != null) {
            String rel = parser.getAttributeValue(null, "rel");
            if (rel == null || rel.equals("alternate")) {
                item.put("link", parser.getAttributeValue(null, "href"));
            } else if (mediaSupport && rel.equals("enclosure")) {
                item.put("media_link", parser.getAttributeValue(null, "href"));
                if (type != null && type.startsWith("image/")) {
                    item.put("thumb", parser.getAttributeValue(null, "href"));
                }
            }
        } else if ("encoded".equals(name) && CONTENT_NS.equals(namespace)) {
            // The HTML of content:encoded is stored untrimmed, under content.
            item.put("content", parser.nextText());
        } else if (name.equals("title") || name.equals("link") || name.equals("description") || name.equals("summary")
                || name.equals("content")) {
            // Stored under the tag's own name as the column; an Atom content element also lands in
            // content, and a later tag of the same name overwrites an earlier one.
            item.put(name, parser.nextText().trim());
        } else if (name.equals("pubDate") || name.equals("published") || (name.equals("updated") && !item.containsKey("pubdate"))) {
            String text = parser.nextText().trim();
            Date date = DateParser.parse(text);
            item.put("pubdate", date != null ? DateParser.toStoredString(date) : text);
        }
    }

    /** Atom's summary is the item's description; the summary column is its plain text. */
    private static void finishItem(ContentValues item) {
        // An RSS item keeps its own description, while an Atom entry with only a summary takes its
        // description from that summary. The summary column then becomes the description's HTML
        // reduced to trimmed plain text, or empty when neither was present.
        if (!item.containsKey("description")) {
            item.put("description", item.getAsString("summary"));
        }
        String description = item.getAsString("description");
        item.put("summary", description == null ? "" : Html.fromHtml(description).toString().trim());
    }
}
