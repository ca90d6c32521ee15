/*
 * Static checks of whether a URL needs the network, whether a permission is granted and whether a
 * connected network exists.
 */
package com.mivorio.dev128364.app180894;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

/**
 * Whether the app can reach what it loads.
 */
public class ConnectivityUtils {

    /** Whether the network state permission was looked up, and its answer. */
    public static boolean permissionChecked;
    public static boolean hasNetworkStatePermission;

    /** Whether the URL is reached without a network: a file, or a server on this device (localhost). */
    public static boolean isReachableWithoutNetwork(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        // A file URL has no host, so its scheme decides it; only the host name localhost counts,
        // not a loopback address.
        return "file".equals(uri.getScheme()) || "localhost".equals(host);
    }

    public static boolean hasPermission(Context context, String permission) {
        // Checks the calling process's permission, or this app's own when no other process is
        // calling.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network gives null, which counts as unavailable.
        return network != null && network.isConnected();
    }
}
