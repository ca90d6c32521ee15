/*
 * Binds cursor rows to feed_item views in a RecyclerView grid and hands text and image binding to
 * the hosting MivorioRecyclerActivity's ItemBindingUtils. Row taps and share taps move the shared
 * cursor to that row and pass it to the open or share listener.
 */
package com.mivorio.dev128364.app180894;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The rows of a list screen from a cursor, bound by the screen's ItemBindingUtils. Images keep the
 * given aspect ratio ("16:9"); a tap opens the item and the share control shares it.
 */
public class FeedRecyclerAdapter extends RecyclerView.Adapter<FeedRecyclerAdapter.RowHolder> {

    private final Context context;
    private final RSSItemListeners.OnItemOpenListener openListener;
    private final RSSItemListeners.OnItemShareListener shareListener;
    private final boolean mediaEnabled;
    private final float heightPerWidth;
    private Cursor cursor;

    public FeedRecyclerAdapter(Context context, RSSItemListeners.OnItemOpenListener openListener,
                               RSSItemListeners.OnItemShareListener shareListener, boolean mediaEnabled, String aspectRatio) {
        this.context = context;
        this.openListener = openListener;
        this.shareListener = shareListener;
        this.mediaEnabled = mediaEnabled;
        String[] ratio = aspectRatio.split(":");
        // Stored as height over width, so "16:9" gives 9 / 16 = 0.5625; text without a colon
        // throws here.
        heightPerWidth = Float.parseFloat(ratio[1]) / Float.parseFloat(ratio[0]);
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        RowHolder(View row) {
            super(row);
            row.setOnClickListener(this);
            View share = row.findViewById(R.id.share);
            // Without a listener the share control is hidden, so onClick never gets a share tap
            // with a null listener.
            if (shareListener == null) {
                share.setVisibility(View.GONE);
            } else {
                share.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // The tap is dropped when the row has no adapter position, for example after removal
            // before layout, or when the cursor has no such row.
            if (position == RecyclerView.NO_POSITION || !cursor.moveToPosition(position)) {
                return;
            }
            if (view.getId() == R.id.share) {
                shareListener.shareItem(cursor, position);
            } else {
                onItemClicked(cursor, position);
            }
        }
    }

    /** A tap on a row; the cursor is at that row. */
    protected void onItemClicked(Cursor cursor, int position) {
        openListener.openItem(cursor, position);
    }

    public void swapCursor(Cursor newCursor) {
        cursor = newCursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(R.layout.feed_item, parent, false);
        View thumb = row.findViewById(R.id.thumb);
        if (mediaEnabled) {
            RecyclerView list = (RecyclerView) parent;
            // Needs the list laid out with a GridLayoutManager: a list 1080 px wide with 2 columns
            // has 540 px columns, giving a 304 px thumbnail at 16:9 (540 × 0.5625 = 303.75).
            int columnWidth = list.getWidth() / ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
            thumb.getLayoutParams().height = Math.round(columnWidth * heightPerWidth);
        } else {
            thumb.setVisibility(View.GONE);
        }
        return new RowHolder(row);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // The context must be a MivorioRecyclerActivity, because it is cast to one to bind the
        // row.
        cursor.moveToPosition(position);
        ((MivorioRecyclerActivity) context).getItemBindingUtils().bindItem(holder.itemView, cursor);
    }
}
