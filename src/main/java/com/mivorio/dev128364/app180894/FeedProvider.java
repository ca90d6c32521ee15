/*
 * Serves the feed tables from one SQLite database, taking the table name from the URI's first path
 * segment and an optional row id from a second segment. Queries get a default order per table and
 * watch their URI, and every write notifies that URI so open cursors reload.
 */
package com.mivorio.dev128364.app180894;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * SQLite behind FeedContract: content://.../&lt;table&gt; and content://.../&lt;table&gt;/&lt;id&gt;.
 * Inserting a channel whose link is already stored gives back that channel.
 */
public class FeedProvider extends ContentProvider {

    private SQLiteOpenHelper database;

    @Override
    public boolean onCreate() {
        // Opening the database waits until the first getReadableDatabase or getWritableDatabase
        // call.
        database = new SQLiteOpenHelper(getContext(), "feeds.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The UNIQUE constraints keep one channel per link, one item per channel and link,
                // and one video per channel and video id.
                db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY, title TEXT, link TEXT UNIQUE, last_update TEXT)");
                db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY, channel_id INTEGER, title TEXT, summary TEXT,"
                        + " description TEXT, content TEXT, link TEXT, media_link TEXT, pubdate TEXT, _data TEXT, thumb TEXT,"
                        + " last_update TEXT, UNIQUE (channel_id, link))");
                db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY, channel_id INTEGER, video_id TEXT, title TEXT,"
                        + " summary TEXT, pubdate TEXT, thumb TEXT, position INTEGER, last_update TEXT, UNIQUE (channel_id, video_id))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        // Any first segment is used as the table name as it stands.
        return uri.getPathSegments().get(0);
    }

    private static String withId(Uri uri, String selection) {
        // …/items/7 with selection title=? becomes (title=?) AND (_id=7); the id is taken from the
        // last segment.
        return uri.getPathSegments().size() > 1 ? DatabaseUtils.concatenateWhere(selection, "_id=" + ContentUris.parseId(uri)) : selection;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (sortOrder == null && table(uri).equals("items")) {
            // pubdate is stored as sortable text, so DESC lists newest first; _id breaks ties.
            sortOrder = "pubdate DESC, _id";
        } else if (sortOrder == null && table(uri).equals("videos")) {
            sortOrder = "position";
        }
        Cursor cursor = database.getReadableDatabase().query(table(uri), projection, withId(uri, selection), selectionArgs, null, null, sortOrder);
        // Lets the cursor learn of later changes notified for this URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = database.getWritableDatabase();
        if (table(uri).equals("channels")) {
            Cursor existing = db.query("channels", new String[] { "_id" }, "link=?", new String[] { values.getAsString("link") }, null, null, null);
            try {
                if (existing.moveToFirst()) {
                    // A known link returns the stored channel without inserting or notifying.
                    return ContentUris.withAppendedId(uri, existing.getLong(0));
                }
            } finally {
                existing.close();
            }
        }
        // Throws SQLException when the insert fails, for instance on a repeated channel and link
        // in items.
        long id = db.insertOrThrow(table(uri), null, values);
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = database.getWritableDatabase().update(table(uri), values, withId(uri, selection), selectionArgs);
        // Observers are notified even when no row changed.
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = database.getWritableDatabase().delete(table(uri), withId(uri, selection), selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any URI.
        return null;
    }
}
