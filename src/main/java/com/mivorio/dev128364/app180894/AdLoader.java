/*
 * Gives the screens their ad hooks with no ad behind them: nothing loads, nothing is reset, and
 * waiting actions run straight away.
 */
package com.mivorio.dev128364.app180894;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ads are shown, and an action that waits for an ad runs at once.
 */
public class AdLoader {

    /** The stand-in has no consent or network to wait for. */
    public static boolean mayLoadAds() {
        return true;
    }

    /** Loads no banner: the ad space stays empty. */
    public static void loadAd(Activity activity, LinearLayout adSpace, AdConfig.AdPosition position, boolean suppressAdMob) {
    }

    /** There is no ad to show first: the action runs at once. */
    public static void runAfterAd(Activity activity, Runnable action) {
        // Runs on the caller's thread before this returns, so code after the call already sees the
        // action done.
        action.run();
    }

    /** The stand-in keeps no ad state to reset. */
    public static void reset() {
    }

    /** The stand-in has no ad to pause when a screen stops. */
    public static void onActivityStop(Activity activity) {
    }
}
