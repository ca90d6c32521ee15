/*
 * super.onCreate inflates the layout. onCreate then finds R.id.recycler and gives it a
 * GridLayoutManager whose span count comes from the screen width and the subclass's layout
 * getters. It adds optional uniform spacing and sets the adapter from createAdapter(). swapCursor
 * later hands new data to that adapter.
 */
package com.mivorio.dev128364.app180894;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Base of the list screens: a grid of items from a cursor, laid out by the layout getters.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {

    protected RecyclerView recyclerView;
    /** Kept here: DetachingRecyclerView drops the adapter from the view when it is detached. */
    private RecyclerView.Adapter adapter;

    protected abstract RecyclerView.Adapter createAdapter();

    /** What binds one row of the list. */
    public abstract ItemBindingUtils getItemBindingUtils();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This must come first, because it inflates the layout that holds R.id.recycler.
        super.onCreate(savedInstanceState);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(this, getSpanCount()));
        if (getDecorationType() == 1) {
            // Converts dp to px with rounding: 4 dp at density 2.625 is 10.5, giving 11 px on
            // every side, so neighbouring items sit 22 px apart.
            final int spacing = Math.round(getDecorationSize() * getResources().getDisplayMetrics().density);
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(spacing, spacing, spacing, spacing);
                }
            });
        }
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * As many items a row as fit at the minimum item width (at least those the maximum width
     * needs), but no more than the orientation allows.
     */
    private int getSpanCount() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float widthDp = metrics.widthPixels / metrics.density;
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Example: 1080 px at density 2.625 is about 411 dp. A minimum of 150 dp gives 2, a
        // maximum of 200 dp raises it to ceil(2.06) = 3, and a portrait cap of 2 brings it back to
        // 2.
        int spans = (int) (widthDp / getLayoutMinSpanSize());
        if (getLayoutMaxSpanSize() > 0) {
            spans = Math.max(spans, (int) Math.ceil(widthDp / getLayoutMaxSpanSize()));
        }
        // A minimum span size of 0 makes the division infinite and the cast gives
        // Integer.MAX_VALUE, so the orientation cap decides. Math.max keeps at least one column.
        return Math.max(1, Math.min(spans, landscape ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait()));
    }

    /**
     * The adapter is cast, so createAdapter must return a FeedRecyclerAdapter or this throws
     * ClassCastException.
     */
    protected void swapCursor(Cursor cursor) {
        ((FeedRecyclerAdapter) adapter).swapCursor(cursor);
    }

    // The layout each list screen sets: style 0 is the grid; sizes are in dp, a max span size of 0
    // sets no maximum; decoration type 1 is a spacing of getDecorationSize() dp around each item.
    protected abstract int getLayoutStyle();

    protected abstract int getLayoutColumns();

    protected abstract int getLayoutMinSpans();

    protected abstract float getLayoutMinSpanSize();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getDecorationType();

    protected abstract float getDecorationSize();
}
