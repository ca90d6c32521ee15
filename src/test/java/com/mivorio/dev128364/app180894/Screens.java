/*
 * Opens a screen the way a tap on the home list would. It installs Host, builds the home activity
 * and finds the wanted class's simple name in the home list's class array. It then clicks the row
 * at that index and builds the screen from the intent that the click started. open on its own
 * builds a screen from any given intent.
 */
package com.mivorio.dev128364.app180894;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Opens a screen as a user does: from its entry on the home screen. */
final class Screens {

    static <T extends Activity> ActivityController<T> openFromHome(Class<T> screen) {
        Host.install();
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        String[] classes = home.getResources().getStringArray(R.array.activity_000_classes);
        int position = Arrays.asList(classes).indexOf(screen.getSimpleName());
        ((ListView) home.findViewById(R.id.list)).performItemClick(null, position, position);
        return open(screen, shadowOf(home).getNextStartedActivity());
    }

    static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private Screens() {
    }
}
