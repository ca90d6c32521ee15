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
}
