/*
 * Enum.valueOf throws IllegalArgumentException for any stored name other than these two.
 */
package com.mivorio.dev128364.app180894;

/**
 * How Play starts an episode that is not cached: streamed, or downloaded first and then played.
 * The names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType {
    STREAM, DOWNLOAD
}
