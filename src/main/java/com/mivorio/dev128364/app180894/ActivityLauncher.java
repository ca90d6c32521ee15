/*
 * Holds an activity and an intent so that starting the screen can be passed around as a Runnable,
 * such as the action given to AdLoader.runAfterAd.
 */
package com.mivorio.dev128364.app180894;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a screen when run, e.g. after an ad.
 */
public class ActivityLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
