/*
 * Keeps one CacheItem per key in insertion order, guarded by the map's own lock. The setters
 * create missing items through item(), which trims the oldest entries once size passes capacity
 * and deletes their downloaded files, telling mapListener of each deletion. State changes go to
 * statusListener. toJson and fromJson give the saved form, and mergeFrom folds another map in.
 */
package com.mivorio.dev128364.app180894;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache in memory: an item per episode URI, at most capacity of them (the oldest goes,
 * with its file, to make room). Its files are in the app's external Podcasts folder. It is saved
 * as JSON.
 */
public class AudioCacheMap {

    /** Told after the cache tried to delete the file of an item. */
    public interface MapListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Capacity 0: any item added is evicted at once, so reads always return the defaults for
     * unknown keys.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheApi.StatusListener statusListener;
    public MapListener mapListener;
    private final int capacity;
    /**
     * Insertion order, not access order: reading or updating an item never moves it, so eviction
     * follows the order in which keys were first added.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, MapListener mapListener) {
        this.capacity = capacity;
        this.mapListener = mapListener;
    }

    /** The item, added when it is new. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            evictBeyondCapacity();
        }
        return item;
    }

    private void evictBeyondCapacity() {
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        // Walks from the front, the oldest key, until size is back at capacity; with capacity 3,
        // adding a fourth key removes the first.
        while (items.size() > capacity && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            // Only an item marked downloaded has a file to delete; the listener hears only of
            // those, with the path and whether the delete succeeded.
            if (entry.getValue().downloaded) {
                String path = new File(getDirectory(), entry.getValue().fileName).getPath();
                boolean deleted = new File(path).delete();
                if (mapListener != null) {
                    mapListener.onFileDeleted(entry.getKey(), path, deleted);
                }
            }
        }
    }

    /** ms; -1 for an unknown item. */
    public synchronized int getPosition(String key) {
        CacheItem item = items.get(key);
        return item == null ? -1 : item.position;
    }

    public synchronized void setPosition(String key, int position) {
        item(key).position = position;
    }

    public synchronized void setPositionAndState(String key, int position, CacheItem.CacheState state) {
        setPosition(key, position);
        setState(key, state);
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        // The listener runs while this map's lock is held.
        item(key).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.CacheState.NONE : item.state;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** Whether the item's file is marked downloaded; the file itself is not checked. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /** The app's external Podcasts folder. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/" + R.class.getPackage().getName() + "/files/"
                + Environment.DIRECTORY_PODCASTS).getPath();
    }

    /** The path of the item's file; a key that is no item is taken as a file name. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // A key with no item, or an item without a file name, uses the key itself as the file
        // name.
        return new File(getDirectory(), item != null && item.fileName != null ? item.fileName : key).getPath();
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item == null || item.fileName == null ? "" : item.fileName;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /** A file name of its own for the URI, ending as the URI's file does. */
    public String createFileName(String uri) {
        // Keeps the URI's last path segment, turning every character other than letters, digits,
        // dot, underscore and dash into '_'. It prefixes the hex hash of the whole URI so equal
        // names from different URIs rarely clash; '.../ep 1.mp3' becomes '<hex>-ep_1.mp3'.
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(uri.hashCode()) + "-" + name;
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    /** Takes in the other map's items; where both have one, what the other knows wins. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        // The other map is copied under its own lock and then applied under this one, so the two
        // locks are never held together.
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                CacheItem from = entry.getValue();
                CacheItem to = item(entry.getKey());
                // For each field the other map wins only where it knows something. downloaded is
                // ORed; a null file name, a NONE state or a position of 0 or less keeps this map's
                // value. E.g. position 5000 here and 0 there stays 5000.
                to.downloaded |= from.downloaded;
                to.fileName = from.fileName != null ? from.fileName : to.fileName;
                to.state = from.state != CacheItem.CacheState.NONE ? from.state : to.state;
                to.position = from.position > 0 ? from.position : to.position;
            }
        }
    }

    public synchronized String toJson() {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // The position is saved under 'index', which fromJson reads back; org.json drops a
                // key put with a null value, so an item with no file name is saved without
                // fileName.
                json.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("downloaded", item.downloaded)
                        .put("fileName", item.fileName).put("index", item.position));
            }
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static AudioCacheMap fromJson(String text) throws JSONException {
        // Items are added through item() with the default capacity. A file with more entries than
        // that capacity therefore has the earliest iterated ones evicted while it is read, and
        // their downloaded files deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        JSONObject json = new JSONObject(text);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject saved = json.getJSONObject(key);
            CacheItem item = map.item(key);
            item.state = CacheItem.CacheState.valueOf(saved.getString("state"));
            item.downloaded = saved.getBoolean("downloaded");
            // A missing fileName reads back as null, matching what toJson leaves out.
            item.fileName = saved.optString("fileName", null);
            item.position = saved.getInt("index");
        }
        return map;
    }
}
