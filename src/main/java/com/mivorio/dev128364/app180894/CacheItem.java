/*
 * Holds one episode's cache entry as plain public fields, plus a state whose display labels come
 * from a string array.
 */
package com.mivorio.dev128364.app180894;

import android.content.Context;

/**
 * The audio cache's entry for one episode: its file, whether the file is downloaded, its state
 * and the saved playback position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STOPPED, PLAYING, PAUSED, STREAMING;

        /** The status text shown for the state. */
        public String getLabel(Context context) {
            // The array is indexed by ordinal, so it must hold one label per state in the enum's
            // order, and a new state needs a label at the same index.
            return context.getResources().getStringArray(R.array.cache_state_labels)[ordinal()];
        }
    }

    /**
     * Every empty() call returns this one instance, so its public fields are shared by all
     * callers.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    /** In the cache directory. */
    public String fileName;
    /** The saved playback position in ms. */
    public int position;

    public static CacheItem empty() {
        return EMPTY;
    }
}
