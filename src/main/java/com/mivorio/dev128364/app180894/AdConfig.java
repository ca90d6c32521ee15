/*
 * Carries the banner position enum, whose only value is NONE.
 */
package com.mivorio.dev128364.app180894;

/**
 * Stand-in for the ad service's settings: only the banner position that the screens pass.
 */
public class AdConfig {
    public enum AdPosition {
        NONE
    }
}
