/*
 * Maps screens to their index in the activity_000_classes array and from there to titles and Up
 * intents; the same index serves as a screen's list id.
 */
package com.mivorio.dev128364.app180894;

import android.content.Context;
import android.content.Intent;

/**
 * Lookups of the app's screens in R.array.activity_000_classes.
 */
public class ContentHelper {

    /** The label of entry index: that screen's "&lt;Class&gt;_activity_title" string. */
    public static String getLabel(Context context, int index) {
        String className = context.getResources().getStringArray(R.array.activity_000_classes)[index];
        // getIdentifier gives 0 for a missing name and getString then throws, so each listed class
        // needs its <Class>_activity_title string.
        return context.getString(context.getResources().getIdentifier(className + "_activity_title", "string", context.getPackageName()));
    }

    /** The screen's position in activity_000_classes, -1 if it is not listed. */
    public static int getScreenIndex(Context context) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classes.length; i++) {
            // Entries are names relative to the package: an entry Foo matches only a context whose
            // class is exactly package.Foo, not a subclass of it.
            if (context.getClass().getName().equals(context.getPackageName() + "." + classes[i])) {
                return i;
            }
        }
        return -1;
    }

    /** The feed list of this screen: its entry in activity_000_classes. */
    public static int getDefaultListId(Context context) {
        return getScreenIndex(context);
    }

    public static String getListTitle(Context context, int listId) {
        return getLabel(context, listId);
    }

    /** Brings the screen back to the top, as Up does. */
    public static Intent createIntent(Context context, Class<?> screen) {
        // CLEAR_TOP finishes the screens above an existing instance, and SINGLE_TOP hands that
        // instance the intent instead of starting a new one.
        return new Intent(context, screen).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /** The app's name, for the screen at screenIndex. */
    public static String getAppName(Context context, int screenIndex) {
        return context.getString(R.string.app_name);
    }
}
