/*
 * Readies URIs for intents and other apps: both methods lowercase the scheme through
 * normalizeScheme, and resolveUri first prefixes a scheme-less URI with http.
 */
package com.mivorio.dev128364.app180894;

import android.net.Uri;

/**
 * Hands URIs on in the form that an intent or another app takes.
 */
public class UriHelper {

    /** The URI ready for an intent of the screen's routing; the code is passed on by the callers as it is. */
    public static Uri prepareUri(Uri uri, int code) {
        return uri.normalizeScheme();
    }

    /** The URI for opening in another app; one without a scheme is taken as a web address. */
    public static Uri resolveUri(Uri uri) {
        if (uri.getScheme() == null) {
            return Uri.parse("http://" + uri);
        }
        return uri.normalizeScheme();
    }
}
