/*
 * Load, save and expand states of the playlist manager, with error outcomes for every phase and
 * cancel outcomes for loading and expanding.
 */
package com.mivorio.dev128364.app180894;

/**
 * What the playlist manager is doing or last did; the names are stored in its preferences.
 */
public enum PlaylistManagerStatus {
    UNKNOWN, STALE, FRESH, NOT_FOUND, ERROR_LOADING, ERROR_SAVING, SAVING, SAVED, LOADING, CANCELLED_LOADING,
    EXPANDING, ERROR_EXPANDING, CANCELLED_EXPANDING, EXPANDED
}
