/*
 * Static checks and display conversions for the URIs the web screens route; none keeps state, so
 * they can be called in any order.
 */
package com.mivorio.dev128364.app180894;

import android.net.Uri;

/**
 * Tests and display forms of the URIs that the web screens route.
 */
public class UriUtils {

    /** An app URI, mivorio://&lt;Screen&gt;/&lt;page&gt;, names a screen of this app. */
    public static boolean isAppUri(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    public static String getDisplayUrl(Uri uri) {
        // Percent escapes are decoded for people to read, so a%20b shows as a b.
        return Uri.decode(uri.toString());
    }

    public static String formatForDisplay(String text) {
        // Quotes already inside the text are left as they are.
        return "\"" + text + "\"";
    }

    /** The number without the separators people write in it: tel:+1 (555) 123-4567 gives tel:+15551234567. */
    public static Uri normalizeTelUri(Uri uri) {
        return Uri.parse("tel:" + uri.getSchemeSpecificPart().replaceAll("[\\s().-]", ""));
    }

    /** Web pages, the bundled pages and about: pages load in the WebView. */
    public static boolean shouldOpenInWebView(Uri uri) {
        String scheme = uri.getScheme();
        // The scheme is compared exactly as written, so an uppercase HTTP matches only after
        // UriHelper's normalizeScheme has lowercased it.
        return "http".equals(scheme) || "https".equals(scheme) || "about".equals(scheme)
                || uri.toString().startsWith("file:///android_asset/");
    }
}
