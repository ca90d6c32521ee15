/*
 * A thin wrapper that starts the given intent as it is. Callers add any flags their context needs.
 */
package com.mivorio.dev128364.app180894;

import android.content.Context;
import android.content.Intent;

/**
 * Starts a screen of the app.
 */
public class IntentLauncher {
    public static void launch(Context context, Intent intent) {
        context.startActivity(intent);
    }
}
