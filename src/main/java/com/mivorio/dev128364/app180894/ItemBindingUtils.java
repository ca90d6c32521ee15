/*
 * Implementations read whichever row the cursor is on, so the caller positions the cursor before
 * each call.
 */
package com.mivorio.dev128364.app180894;

import android.database.Cursor;
import android.view.View;

/**
 * Binds one row of a list: shows the item at the cursor's position in the row's views.
 */
public interface ItemBindingUtils {
    void bindItem(View row, Cursor cursor);
}
