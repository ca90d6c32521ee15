/*
 * A non-instantiable holder for the two callbacks a feed list calls with a row's cursor and index,
 * to open or to share that item.
 */
package com.mivorio.dev128364.app180894;

import android.database.Cursor;

/**
 * What a feed list does with a row. The cursor comes moved to index.
 */
public final class RSSItemListeners {

    public interface OnItemOpenListener {
        void openItem(Cursor cursor, int index);
    }

    public interface OnItemShareListener {
        void shareItem(Cursor cursor, int index);
    }

    private RSSItemListeners() {
    }
}
