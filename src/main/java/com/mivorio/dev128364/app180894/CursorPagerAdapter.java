/*
 * Serves pager pages from cursor rows: swapCursor replaces the rows and forces every page to be
 * rebuilt, and getItem positions the shared cursor before createFragment reads it.
 */
package com.mivorio.dev128364.app180894;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * One page per row of a cursor, each made by createFragment with the cursor at that row.
 */
public abstract class CursorPagerAdapter extends FragmentStatePagerAdapter {

    private Cursor cursor;

    public CursorPagerAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public abstract Fragment createFragment(Cursor cursor);

    public Cursor getCursor() {
        return cursor;
    }

    public void swapCursor(Cursor newCursor) {
        // The old cursor is not closed here, so closing it stays with the caller.
        cursor = newCursor;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        cursor.moveToPosition(position);
        // The cursor is shared, so createFragment must copy the row's values now; later moves
        // change the row it points at.
        return createFragment(cursor);
    }

    @Override
    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    /** The rows may have changed, so every page is made again. */
    @Override
    public int getItemPosition(Object page) {
        return POSITION_NONE;
    }
}
