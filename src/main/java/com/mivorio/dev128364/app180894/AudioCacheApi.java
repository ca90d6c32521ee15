/*
 * Lets podcast screens read an episode's saved position and cache state by key, and be told
 * through StatusListener whenever that state changes.
 */
package com.mivorio.dev128364.app180894;

/**
 * What the podcast screens read from the audio cache.
 */
public interface AudioCacheApi {

    /** Told of every change of an item's state. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    /** The saved playback position of the item in ms; -1 for none. */
    int getItemPosition(String key);

    /** NONE for an unknown item. */
    CacheItem.CacheState getItemState(String key);
}
