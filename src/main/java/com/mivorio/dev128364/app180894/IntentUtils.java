/*
 * Builds and fires intents. A web URL goes to whichever app views it, an app URI's host and path
 * become an activity of this package and a page extra, and an SMS scheme picks the action.
 */
package com.mivorio.dev128364.app180894;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Intents that open links in other apps and app URIs in this app's screens.
 */
public class IntentUtils {

    /** The extra that tells a web screen which bundled page to show. */
    public static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev128364.app180894.NAVIGATION_PAGE";

    /** Opens the URL in the app that views it; throws ActivityNotFoundException when there is none. */
    public static void openUrlInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A context that is not an Activity has no task to start into, so FLAG_ACTIVITY_NEW_TASK
        // is required.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * mivorio://Custompage932224/about.html starts that screen on its page /about.html. False when
     * the URI names no screen of this app.
     */
    public static boolean openAppUri(Activity activity, Uri uri) {
        // The host is taken as the class name under the package, with its case kept: host "Foo" in
        // package a.b names a.b.Foo.
        ComponentName screen = new ComponentName(activity, activity.getPackageName() + "." + uri.getHost());
        Intent intent = new Intent().setComponent(screen);
        // A path of "/" or no path adds no page, so the screen opens on its default.
        if (uri.getPath() != null && uri.getPath().length() > 1) {
            intent.putExtra(EXTRA_NAVIGATION_PAGE, uri.getPath());
        }
        try {
            // This throws NameNotFoundException when the manifest declares no such activity, so
            // the URI is rejected before anything starts.
            activity.getPackageManager().getActivityInfo(screen, 0);
            activity.startActivity(intent);
            return true;
        } catch (PackageManager.NameNotFoundException | ActivityNotFoundException e) {
            return false;
        }
    }

    /** sms: views the conversation, smsto: writes a message. */
    public static Intent createSmsIntent(Uri uri, String scheme) {
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }
}
