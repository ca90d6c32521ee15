/*
 * Checks that the home screen lists all 22 screens in order and that tapping one starts the
 * matching activity.
 */
package com.mivorio.dev128364.app180894;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void listsEveryScreenAndStartsTheTappedOne() {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.list);

        assertEquals(22, list.getAdapter().getCount());
        assertEquals("RSS 22921", list.getAdapter().getItem(0));
        assertEquals("Podcast 38852", list.getAdapter().getItem(21));

        // Position 13, id 13, maps to Twitter21171; the started intent is only recorded by the
        // shadow, not launched.
        list.performItemClick(null, 13, 13);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals("com.mivorio.dev128364.app180894.Twitter21171", started.getComponent().getClassName());
    }
}
